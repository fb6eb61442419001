/*
 * Draws the campaign editor from state holders the caller owns: each field shows a MutableState
 * value and writes its edits back to that state, so the caller keeps all data across
 * recompositions. The image and video buttons only launch the system media pickers; the caller's
 * launchers handle what is picked. Remove video hands the ad and the video and image states to
 * removeVideo. Save hands every state to saveCampaign, which runs on the given coroutine scope.
 */
package com.dormetia.app.ui.screens

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dormetia.app.data.VideoInfo
import com.dormetia.app.data.str
import com.dormetia.app.ui.AppState
import com.dormetia.app.ui.Segmented
import com.dormetia.app.ui.t
import com.dormetia.app.ui.components.Field
import com.dormetia.app.ui.components.GhostButton
import com.dormetia.app.ui.components.GradientButton
import com.dormetia.app.ui.components.RemoteImage
import com.dormetia.app.ui.theme.TColors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

// Content of the campaign editor: image, optional video, product fields, commission and actions.

@Composable
fun campaignEditorContent(
    colors: TColors, isNew: Boolean, state: AppState, ad: JSONObject,
    imageLauncher: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
    imageState: MutableState<Bitmap?>, hasVideo: Boolean,
    videoState: MutableState<VideoInfo?>,
    videoLauncher: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
    videoUrlState: MutableState<Uri?>, imageUrlState: MutableState<String?>,
    videoInfoState: MutableState<Boolean>, productState: MutableState<String>,
    descriptionState: MutableState<String>, priceState: MutableState<String>,
    commissionTypeState: MutableState<String>, commissionState: MutableState<String>,
    customerOfferState: MutableState<String>, onCancel: () -> Unit,
    scope: CoroutineScope, context: Context, onSave: () -> Unit,
    saveLabelState: MutableState<String>, canSaveState: MutableState<Boolean>,
    saveStatusState: MutableState<String?>
) {
    // The order of modifiers matters here. The first padding is the outer margin, and clip and
    // background apply inside it. heightIn caps the card at 720dp, so verticalScroll lets longer
    // content scroll. The last padding sits inside the scrolling area, so it scrolls with the
    // content.
    Column(
        Modifier.padding(16.dp).fillMaxWidth().heightIn(max = 720.dp)
            .clip(RoundedCornerShape(24.dp))
            .background(if (colors.dark) Color(0xFF0E1426) else Color.White)
            .verticalScroll(rememberScrollState()).padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Text(if (isNew) t("New ad") else t("Edit ad"), color = colors.text,
            style = MaterialTheme.typography.titleLarge)

        // Image preview, 16:9.
        Box(Modifier.fillMaxWidth().aspectRatio(16f / 9f).clip(RoundedCornerShape(16.dp)),
            contentAlignment = Alignment.TopStart) {
            // If the user has picked a bitmap, it is shown instead of the ad's stored image.
            val bmp = imageState.value
            // An empty "image" value becomes null, so RemoteImage gets null rather than an empty
            // path when the ad has no image.
            if (bmp != null) Image(bmp.asImageBitmap(), null, Modifier.matchParentSize(),
                contentScale = ContentScale.Crop)
            else RemoteImage(state.api, str(ad, "image").ifEmpty { null }, Modifier.matchParentSize())
            // The button is declared after the image, so the Box draws it on top. The label is
            // "Choose image" only when there is neither a picked bitmap nor a stored image.
            GhostButton(
                if (imageState.value == null && str(ad, "image").isEmpty()) t("Choose image") else t("Change image"),
                Modifier.align(Alignment.Center)
            ) { imageLauncher.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) }
        }

        // Optional video.
        Column(
            Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp))
                .background(colors.glass2).padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Text("🎬 " + t("Video (optional)"), color = colors.text, fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold)
            // The message is chosen in this order: a newly picked video, then an existing video,
            // then the hint. Duration uses integer division, so 45,500 ms shows as 45 seconds. The
            // size is in bytes divided by 1,048,576, so 5,242,880 bytes shows as "5.0" MB.
            Text(
                videoState.value?.let { t("New video: {s} seconds · {m} MB", "s" to it.durationMs / 1000, "m" to "%.1f".format(it.size / 1_048_576.0)) }
                    ?: if (hasVideo) t("This ad has a video.") else t("MP4, up to {s} seconds and {m}MB. If you add no image, the first frame of the video is used.", "s" to 90, "m" to 16),
                color = colors.muted, fontSize = 12.sp
            )
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // The label follows hasVideo only, not videoState, so picking a video does not
                // change it by itself.
                GhostButton(if (hasVideo) t("Change video") else t("Add video"), Modifier.weight(1f)) {
                    videoLauncher.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.VideoOnly))
                }
                // This button appears only when hasVideo is true, and then it shares the row width
                // equally with the first button.
                if (hasVideo) GhostButton(t("Remove video"), Modifier.weight(1f)) {
                    removeVideo(ad, videoUrlState, videoState, imageUrlState, videoInfoState)
                }
            }
        }

        Field(productState.value, { productState.value = it }, t("Product / service"))
        Field(descriptionState.value, { descriptionState.value = it }, t("Description"), singleLine = false, lines = 2)
        // Only digits are kept, so separators, signs and decimal points are dropped: typing
        // "1,500.50" stores "150050".
        Field(priceState.value, { priceState.value = it.filter(Char::isDigit) }, t("Price ({c})", "c" to state.currency),
            keyboard = KeyboardType.Number)
        // The stored selection is the key "percent" or "fixed", not the translated label.
        Segmented(
            items = listOf("percent" to t("Percentage"), "fixed" to t("Fixed amount")),
            selected = commissionTypeState.value, onSelect = { commissionTypeState.value = it }
        )
        // Digits are filtered the same way as price, so "12.5" becomes "125". The suffix is "(%)"
        // only for "percent"; any other type shows the currency.
        Field(commissionState.value, { commissionState.value = it.filter(Char::isDigit) },
            t("Commission") + if (commissionTypeState.value == "percent") " (%)" else " (${state.currency})",
            keyboard = KeyboardType.Number)

        Field(customerOfferState.value, { customerOfferState.value = it },
            t("Customer offer (optional)"))

        // optInt falls back to 20 when platformFeePercent is missing from the config or is not a
        // number.
        Text(
            t("Platform fee: {f}% on top of each commission.", "f" to state.cfg.optInt("platformFeePercent", 20)),
            color = colors.muted, fontSize = 12.sp
        )

        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            GhostButton(t("Cancel"), Modifier.weight(1f), onClick = onCancel)
            // An empty save label falls back to the translated "Save". canSaveState holds the
            // busy flag, so the button can't be clicked while saving.
            GradientButton(saveLabelState.value.ifEmpty { t("Save") }, Modifier.weight(1f),
                enabled = !canSaveState.value) {
                // Every state holder is passed on, not its value, so saveCampaign reads the field
                // contents at click time and can update the label, the enabled flag and the status
                // itself.
                scope.launch { saveCampaign(state, context, isNew, ad, onSave, canSaveState, videoUrlState,
                    imageUrlState, saveLabelState, videoState, productState, descriptionState,
                    priceState, commissionTypeState, commissionState, customerOfferState,
                    saveStatusState, videoInfoState) }
            }
        }
    }
}
