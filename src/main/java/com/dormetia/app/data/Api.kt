/*
 * Prepares picked media for upload as base64 JPEG `data:` URLs and can stamp a brand pill onto
 * them, plus small org.json helpers. imageToDataUrl and videoInfo run on the IO dispatcher and
 * shrink a bitmap so its longest side is at most 1280 px. Only when a Brand is passed do they call
 * stampLogo, with the caller's logo or the bitmap from defaultLogo. Any exception in either loader
 * makes the whole result null.
 */
package com.dormetia.app.data

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.util.Base64
import androidx.core.content.ContextCompat
import com.dormetia.app.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import java.io.ByteArrayOutputStream

/**
 * Burn the brand into an image: a rounded pill at the bottom-right holding the logo (or a
 * gradient emblem when no logo is given) followed by the brand name.
 */
fun stampLogo(src: Bitmap, brand: Brand = Brand(), logo: Bitmap? = null): Bitmap {
    val out = src.copy(Bitmap.Config.ARGB_8888, true)
    val c = Canvas(out)
    val w = out.width.toFloat()
    val h = out.height.toFloat()
    // For a 1000×800 image, 800 × 0.075 = 60, so disc is 60 and gap 27; below about 453 px on the
    // short side the 34 px floor takes over.
    val disc = maxOf(34f, minOf(w, h) * 0.075f) // pill height, ~7.5% of the smallest side
    val gap = disc * 0.45f

    val namePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        textSize = disc * 0.44f
        typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
    }
    val nameW = namePaint.measureText(brand.name)
    val pad = disc * 0.16f
    val pillH = disc
    // Left pad, logo square, a 0.22·disc gap, the measured name, then 0.34·disc right padding;
    // with disc 60 and no name that is 9.6 + 40.8 + 13.2 + 20.4 = 84.
    val pillW = pad + disc * 0.68f + disc * 0.22f + nameW + disc * 0.34f
    // Both offsets use gap, so the pill sits equally far from the right and bottom edges; a name
    // wider than the image makes pillX negative.
    val pillX = w - pillW - gap
    val pillY = h - disc - gap

    val bg = Paint(Paint.ANTI_ALIAS_FLAG)
    bg.color = Color.argb(158, 6, 9, 18)
    c.drawRoundRect(pillX, pillY, pillX + pillW, pillY + pillH, pillH / 2f, pillH / 2f, bg)

    // Logo square at the left end of the pill
    val lx = pillX + pad
    val ly = pillY + (pillH - disc * 0.68f) / 2f
    val s = disc * 0.68f
    val fm = namePaint.fontMetrics
    if (logo != null) {
        // The given logo, clipped to a rounded square.
        c.save()
        val clip = Path()
        clip.addRoundRect(RectF(lx, ly, lx + s, ly + s), s * 0.24f, s * 0.24f, Path.Direction.CW)
        // Clipping between save and restore rounds only the logo, and any logo size is stretched
        // into the s×s square.
        c.clipPath(clip)
        c.drawBitmap(logo, null, RectF(lx, ly, lx + s, ly + s), Paint(Paint.FILTER_BITMAP_FLAG))
        c.restore()
    } else {
        // The pill paint is reused, so its translucent alpha also applies to the gradient.
        bg.shader = LinearGradient(
            lx, ly, lx + s, ly + s,
            intArrayOf(brand.primary, brand.secondary), null, Shader.TileMode.CLAMP
        )
        c.drawRoundRect(RectF(lx, ly, lx + s, ly + s), s * 0.24f, s * 0.24f, bg)
        bg.shader = null

        c.save()
        c.translate(lx, ly)
        // The emblem is laid out in a 64×64 unit space, so translating to the square's corner and
        // scaling by s/64 fits it exactly; restore undoes both.
        val k = s / 64f
        c.scale(k, k)
        // Setting an opaque color replaces the paint's alpha, so the emblem shapes are drawn
        // opaque, unlike the gradient.
        bg.color = Color.WHITE
        val body = Path().apply {
            moveTo(14f, 26f); lineTo(14f, 38f); lineTo(20f, 40f)
            lineTo(24f, 50f); lineTo(30f, 50f); lineTo(27f, 41f)
            lineTo(48f, 48f); lineTo(48f, 16f); lineTo(22f, 26f); close()
        }
        c.drawPath(body, bg)
        bg.color = 0xFFFBBF24.toInt()
        c.drawCircle(52f, 32f, 3.5f, bg)
        c.restore()
    }

    // Wordmark after the logo
    val nx = lx + disc * 0.68f + disc * 0.22f
    // Subtracting the mean of ascent (negative) and descent centres the glyphs on the pill's
    // midline rather than putting the baseline there.
    c.drawText(brand.name, nx, pillY + pillH / 2f - (fm.ascent + fm.descent) / 2f, namePaint)
    return out
}

/**
 * The default branding emblem (ic_logo), rendered to a bitmap — used to stamp a logo onto
 * media when no logo of its own is given.
 */
fun defaultLogo(context: Context, px: Int = 256): Bitmap? {
    // When the drawable cannot be loaded, callers pass null on to stampLogo, which then draws the
    // gradient emblem.
    val d = ContextCompat.getDrawable(context, R.drawable.ic_logo) ?: return null
    val bmp = Bitmap.createBitmap(px, px, Bitmap.Config.ARGB_8888)
    d.setBounds(0, 0, px, px)
    d.draw(Canvas(bmp))
    return bmp
}

/**
 * Decode a picked image (downscaled for upload size) into a `data:` URL, optionally with the
 * logo stamped on. Done off the main thread.
 */
suspend fun imageToDataUrl(
    context: Context, uri: Uri, max: Int = 1280, brand: Brand? = null, logo: Bitmap? = null
): String? = withContext(Dispatchers.IO) {
    try {
        val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, opts) }
        var sample = 1
        // Doubles the sample until both sides fit within 2×max; a 6000×4000 photo with max 1280
        // goes 1, 2, 4 and decodes to about 1500×1000. If the bounds pass failed, outWidth is -1
        // and sample stays 1.
        while (opts.outWidth / sample > max * 2 || opts.outHeight / sample > max * 2) sample *= 2
        // The stream is opened again because the bounds pass consumed the first one.
        val bmp = context.contentResolver.openInputStream(uri)?.use {
            BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply { inSampleSize = sample })
        } ?: return@withContext null
        // Continuing the example, 1280/1500 ≈ 0.853 turns 1500×1000 into 1280×853; images already
        // within max keep ratio 1 and are not rescaled.
        val ratio = minOf(1f, max.toFloat() / maxOf(bmp.width, bmp.height))
        val scaled = if (ratio < 1f) Bitmap.createScaledBitmap(
            bmp, (bmp.width * ratio).toInt(), (bmp.height * ratio).toInt(), true
        ) else bmp
        val stamped = if (brand != null) stampLogo(scaled, brand, logo ?: defaultLogo(context)) else scaled
        val os = ByteArrayOutputStream()
        stamped.compress(Bitmap.CompressFormat.JPEG, 85, os)
        "data:image/jpeg;base64," + Base64.encodeToString(os.toByteArray(), Base64.NO_WRAP)
    } catch (e: Exception) {
        null
    }
}

/** Read a video's size, duration, and an auto cover frame. */
suspend fun videoInfo(
    context: Context, uri: Uri, brand: Brand? = null, logo: Bitmap? = null
): VideoInfo? = withContext(Dispatchers.IO) {
    try {
        val cr = context.contentResolver
        val mime = cr.getType(uri) ?: "video/mp4"
        // -1 when the provider returns no descriptor or reports an unknown length.
        val bytes = cr.openAssetFileDescriptor(uri, "r")?.use { it.length } ?: -1L
        val mmr = MediaMetadataRetriever()
        try {
            mmr.setDataSource(context, uri)
            val dur = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull() ?: 0L
            // Time is in microseconds: a third of the way in, capped at 1 s, so a 2400 ms clip
            // gives 800000 and a zero duration gives 0; CLOSEST_SYNC takes the nearest key frame.
            val frame = mmr.getFrameAtTime(minOf(1_000_000L, dur * 1000 / 3), MediaMetadataRetriever.OPTION_CLOSEST_SYNC)
            // With no extractable frame, cover is null while mime, size and duration are still
            // returned.
            val cover = frame?.let {
                val max = 1280
                val ratio = minOf(1f, max.toFloat() / maxOf(it.width, it.height))
                val scaled = if (ratio < 1f)
                    Bitmap.createScaledBitmap(it, (it.width * ratio).toInt(), (it.height * ratio).toInt(), true)
                else it
                // Stamp the given logo (or the default emblem) on the cover when a brand is given.
                val stamped = if (brand != null) stampLogo(scaled, brand, logo ?: defaultLogo(context)) else scaled
                val os = ByteArrayOutputStream()
                stamped.compress(Bitmap.CompressFormat.JPEG, 85, os)
                "data:image/jpeg;base64," + Base64.encodeToString(os.toByteArray(), Base64.NO_WRAP)
            }
            VideoInfo(mime, bytes, dur, cover)
        } finally {
            mmr.release()
        }
    } catch (e: Exception) {
        null
    }
}

// ── JSON helpers ──────────────────────────────────────────────────────────────

fun JSONArray?.objects(): List<JSONObject> =
    if (this == null) emptyList() else (0 until length()).map { getJSONObject(it) }
@JvmName("objectsOf") fun objects(a: JSONArray?): List<JSONObject> = a.objects()

// optString returns the literal "null" string for a JSON null; this gives "" instead.
fun JSONObject.str(key: String): String = if (isNull(key)) "" else optString(key, "")
@JvmName("strOf") fun str(o: JSONObject, key: String): String = o.str(key)

fun json(vararg pairs: Pair<String, Any?>): JSONObject {
    val o = JSONObject()
    // Kotlin null becomes JSONObject.NULL so the key stays present, since put with a plain null
    // removes it.
    for ((k, v) in pairs) o.put(k, v ?: JSONObject.NULL)
    return o
}
