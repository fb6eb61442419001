/*
 * Turns a picked image into a branded data URL, fetching the brand logo first when one exists, and
 * stores the URL and a decoded bitmap preview.
 */
package com.dormetia.app.ui.screens

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Base64
import androidx.compose.runtime.MutableState
import com.dormetia.app.data.imageToDataUrl
import com.dormetia.app.ui.AppState

suspend fun pickCampaignImage(
    app: AppState, context: Context, uri: Uri, image: MutableState<String?>, preview: MutableState<Bitmap?>,
) {
    val brand = app.brand
    val logo = brand.logo?.let { app.api.image(it) }
    image.value = imageToDataUrl(context, uri, brand = brand, logo = logo)
    // Preview is decoded from the base64 payload of the data URL
    preview.value = image.value?.let {
        // Only the text after the first comma is decoded, so "data:image/png;base64,ABC" yields
        // "ABC".
        val bytes = Base64.decode(it.substringAfter(","), Base64.DEFAULT)
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
    }
}
