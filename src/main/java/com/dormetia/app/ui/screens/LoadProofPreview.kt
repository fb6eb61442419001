/*
 * Converts the picked image into a data URL, saves it as the proof, then decodes its base64
 * payload into the preview Bitmap; a null proof clears the preview.
 */
package com.dormetia.app.ui.screens

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Base64
import androidx.compose.runtime.MutableState
import com.dormetia.app.data.imageToDataUrl

/** Turns the picked image into a data URL, stores it as the proof and decodes
 *  it back into a Bitmap for the preview. */
suspend fun loadProofPreview(
    context: Context, uri: Uri,
    proof: MutableState<String?>, preview: MutableState<Bitmap?>,
) {
    val dataUrl = imageToDataUrl(context, uri, 1000)
    proof.value = dataUrl
    preview.value = proof.value?.let { du ->
        val b = Base64.decode(du.substringAfter(","), Base64.DEFAULT)
        // Gives null if the bytes aren't a decodable image.
        BitmapFactory.decodeByteArray(b, 0, b.size)
    }
}
