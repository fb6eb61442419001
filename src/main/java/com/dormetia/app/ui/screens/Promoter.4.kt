package com.dormetia.app.ui.screens

import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import androidx.core.content.FileProvider
import com.dormetia.app.data.Api
import com.dormetia.app.data.str
import com.dormetia.app.ui.AppState
import com.dormetia.app.ui.components.money
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Builds the share caption from promo JSON fields. Promos whose kind is "views" get the title, a
 * description cut to 160 characters and the link. All other promos get the title and price, an
 * optional discount line, an order line with the link, and the promo code. The labels are Swahili
 * when lang is "sw" and English otherwise.
 */
internal fun caption(p: JSONObject, currency: String, lang: String): String {
    if (p.optString("kind") == "views") {
        return buildString {
            append("🔥 ").append(str(p, "title")).append('\n')
            if (str(p, "description").isNotEmpty()) append(str(p, "description").take(160)).append('\n')
            append("👉 ").append(str(p, "link"))
        }
    }
    val order = if (lang == "sw") "Agiza hapa 👉" else "Order here 👉"
    val mention = if (lang == "sw") "Taja code:" else "Mention code:"
    return buildString {
        append("🔥 ").append(str(p, "title"))
        // The price is left out when it is zero, negative or missing, because optLong returns 0
        // for an absent key. For example, price 1500 gives "🔥 Title — " followed by money(1500,
        // currency).
        if (p.optLong("price") > 0) append(" — ").append(money(p.optLong("price"), currency))
        append('\n')
        if (str(p, "discount_text").isNotEmpty()) append("🎁 ").append(str(p, "discount_text")).append('\n')
        append(order).append(' ').append(str(p, "link")).append('\n')
        append(mention).append(' ').append(str(p, "code"))
    }
}

/**
 * Returns a file in the cache's "shared" folder, creating the folder on demand. It returns null
 * when the name resolves to any other directory, for example a code containing "../".
 */
private fun sharedFile(context: Context, name: String): File? {
    val dir = File(context.cacheDir, "shared").apply { mkdirs() }
    return File(dir, name).takeIf { it.canonicalFile.parentFile == dir.canonicalFile }
}

internal fun copy(context: Context, text: String) {
    (context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager)
        .setPrimaryClip(ClipData.newPlainText("DormetiaUlipwe", text))
}

/**
 * Copies the caption and shares it with the promo's video or image. WhatsApp is tried first,
 * then WhatsApp Business, then a chooser.
 */
internal suspend fun shareToWhatsApp(context: Context, api: Api, p: JSONObject, text: String) {
    // This plain-text intent is what gets sent when no media is ready; later steps change its type
    // and attach a stream only once a file exists.
    val send = Intent(Intent.ACTION_SEND).apply {
        putExtra(Intent.EXTRA_TEXT, text)
        type = "text/plain"
    }
    val image = str(p, "image")
    val video = str(p, "video")
    // A video is downloaded into the shared cache folder unless a non-empty copy is already there.
    val mediaFile = if (video.isNotEmpty()) {
        // The name combines the promo code with the video URL's extension, so each promo keeps a
        // single cached video.
        sharedFile(context, "dormetia-${str(p, "code")}${video.substring(video.lastIndexOf('.'))}")
            ?.takeIf { it.exists() && it.length() > 0 || api.download(video, it) }
    } else null

    if (mediaFile != null) {
        // The grant flag lets the receiving app read this content URI.
        val uri = FileProvider.getUriForFile(context, context.packageName + ".files", mediaFile)
        send.type = if (video.endsWith(".webm")) "video/webm" else "video/mp4"
        send.putExtra(Intent.EXTRA_STREAM, uri)
        send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    } else if (image.isNotEmpty()) {
        // The image is fetched only when there is no usable video, and it overwrites any earlier
        // file of the same name.
        val bytes = api.bytes(image)
        if (bytes != null) {
            val file = withContext(Dispatchers.IO) {
                sharedFile(context, "dormetia-${str(p, "code")}.jpg")?.apply { writeBytes(bytes) }
            }
            if (file != null) {
                val uri = FileProvider.getUriForFile(context, context.packageName + ".files", file)
                send.type = "image/jpeg"
                send.putExtra(Intent.EXTRA_STREAM, uri)
                send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
        }
    }

    copy(context, text)
    // Points WhatsApp at the Status broadcast.
    send.putExtra("jid", "status@broadcast")

    val packages = listOf("com.whatsapp", "com.whatsapp.w4b")
    for (pkg in packages) {
        try {
            // Each attempt copies the intent, so setPackage never changes the shared one. The
            // first app that starts ends the function.
            context.startActivity(Intent(send).setPackage(pkg).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            return
        } catch (_: ActivityNotFoundException) {
            // Try the next installed WhatsApp app.
        }
    }
    // Reached only when neither package could start. FLAG_ACTIVITY_NEW_TASK lets the launch work
    // from a non-Activity context.
    context.startActivity(Intent.createChooser(send, "DormetiaUlipwe").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
}
