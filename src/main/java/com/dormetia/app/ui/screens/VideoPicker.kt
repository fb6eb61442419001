/*
 * Validates a picked video and, if it passes, writes it into the caller's Compose state holders.
 * Type, size and duration are checked in order, and the first failure shows a translated message
 * and changes no state.
 */
package com.dormetia.app.ui.screens

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Base64
import androidx.compose.runtime.MutableState
import com.dormetia.app.data.VideoInfo
import com.dormetia.app.data.str
import com.dormetia.app.data.videoInfo
import com.dormetia.app.ui.AppState
import org.json.JSONObject

// checks the picked video and, if it is accepted, stores it in the editor state
internal suspend fun pickVideo(
    app: AppState,
    context: Context,
    uri: Uri,
    c: JSONObject,
    videoUri: MutableState<Uri?>,
    vInfo: MutableState<VideoInfo?>,
    uploaded: MutableState<String?>,
    removeVideo: MutableState<Boolean>,
    image: MutableState<String?>,
    preview: MutableState<Bitmap?>,
) {
    val brand = app.brand
    // Without a brand logo, null is passed as the existing image.
    val existingImg = brand.logo?.let { app.api.image(it) }
    val vi = videoInfo(context, uri, brand, existingImg)
    when {
        vi == null -> app.say(app.tr("This file is not a valid video"), true)
        vi.type !in listOf("video/mp4", "video/webm", "video/quicktime") ->
            app.say(app.tr("Video must be MP4, WEBM or MOV"), true)
        vi.size > 16_777_216L -> app.say(app.tr("Video is too large (max 16MB)"), true)
        // The limit is in milliseconds, so 90_500 ms passes and 91_001 ms fails.
        vi.durationMs > 91_000L ->
            app.say(app.tr("The video is too long. Maximum {s} seconds.", "s" to 90), true)
        else -> {
            videoUri.value = uri
            vInfo.value = vi
            // Earlier uploaded and removeVideo values are reset so they don't carry over to the
            // new video.
            uploaded.value = null
            removeVideo.value = false
            // use the video's poster as the image when no image is set yet
            val poster = vi.poster
            if (image.value == null && str(c, "image").isEmpty() && poster != null) {
                image.value = poster
                // Only the text after the first comma is decoded. With no comma, the whole string
                // is decoded.
                val bytes = Base64.decode(poster.substringAfter(","), Base64.DEFAULT)
                // decodeByteArray returns null for bytes that are not an image, which leaves
                // preview null.
                preview.value = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
            }
        }
    }
}

// drops the picked and the stored video; the removal is sent with the next save
internal fun removeVideo(
    c: JSONObject,
    videoUri: MutableState<Uri?>,
    vInfo: MutableState<VideoInfo?>,
    uploaded: MutableState<String?>,
    removeVideo: MutableState<Boolean>,
) {
    videoUri.value = null
    vInfo.value = null
    uploaded.value = null
    removeVideo.value = str(c, "video").isNotEmpty()
}
