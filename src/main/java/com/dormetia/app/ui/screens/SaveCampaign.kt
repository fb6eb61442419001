/*
 * Saves the campaign form by first uploading a newly picked video if needed, then creating or
 * updating the campaign through the API. The busy flag is set before this work and cleared after
 * it, and API failures are shown through app.say.
 */
package com.dormetia.app.ui.screens

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.dormetia.app.data.ApiException
import com.dormetia.app.data.VideoInfo
import com.dormetia.app.data.json
import com.dormetia.app.ui.AppState
import org.json.JSONObject

suspend fun saveCampaign(
    app: AppState, context: Context, isNew: Boolean, c: JSONObject, onSaved: () -> Unit,
    busy: MutableState<Boolean>, videoUri: MutableState<Uri?>, uploaded: MutableState<String?>, status: MutableState<String>,
    vInfo: MutableState<VideoInfo?>, title: MutableState<String>, desc: MutableState<String>, price: MutableState<String>,
    type: MutableState<String>, value: MutableState<String>, offer: MutableState<String>, image: MutableState<String?>, removeVideo: MutableState<Boolean>,
) {
    busy.value = true
    try {
        // An upload result stored in uploaded is reused, so a retry after a failed save does not
        // upload the same video again; vInfo must be set whenever videoUri is.
        videoUri.value?.let { uri ->
            if (uploaded.value == null) {
                status.value = app.tr("Uploading video...")
                // The finally block clears the status text even when the upload throws.
                try { uploaded.value = app.api.uploadVideo(context, uri, vInfo.value!!.type, vInfo.value!!.size) } finally { status.value = "" }
            }
        }
        // Non-numeric price or commission text becomes 0, for example "12a" gives 0.
        val fields = json(
            "title" to title.value, "description" to desc.value, "price" to (price.value.toLongOrNull() ?: 0L),
            "commission_type" to type.value, "commission_value" to (value.value.toIntOrNull() ?: 0),
            "discount_text" to offer.value, "image" to image.value,
        )
        // A newly uploaded video takes precedence over removal, and an empty string signals
        // removal; otherwise the video field is omitted.
        if (uploaded.value != null) fields.put("video", uploaded.value)
        else if (removeVideo.value) fields.put("video", "")
        if (isNew) app.api.post("/biz/campaigns", fields) else app.api.patch("/biz/campaigns/${c.optInt("id")}", fields)
        app.say(app.tr("Ad saved"))
        onSaved()
    } catch (e: ApiException) {
        app.say(e.message ?: "", true)
    }
    // This line is reached after success and after an ApiException.
    busy.value = false
}
