/*
 * Shows a full-width dialog for creating or editing a campaign stored as a JSONObject.
 * CampaignEditor seeds one Compose state holder per field from the campaign and registers two
 * media pickers. Picker results are handled in coroutines on the composable's scope, which write
 * back into those holders. All state then goes to campaignEditorContent for layout and saving.
 */
package com.dormetia.app.ui.screens

import android.graphics.Bitmap
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.dormetia.app.data.VideoInfo
import com.dormetia.app.data.str
import com.dormetia.app.ui.AppState
import com.dormetia.app.ui.LocalApp
import com.dormetia.app.ui.theme.LocalT
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Opens the editor on the campaign by making it the selected one.
 */
fun bizAdsState(campaign: JSONObject, state: androidx.compose.runtime.MutableState<JSONObject?>) {
    state.value = campaign
}

/**
 * Starts patchCampaignStatus on the given scope and returns at once; onDone is handed through, so
 * when it runs is up to patchCampaignStatus.
 */
fun bizAdsScope(scope: CoroutineScope, state: AppState, campaign: JSONObject, onDone: () -> Unit) {
    scope.launch { patchCampaignStatus(state, campaign, onDone) }
}

@Composable
fun CampaignEditor(
    campaign: JSONObject,
    onDismiss: () -> Unit,
    onSave: () -> Unit,
) {
    val app = LocalApp.current
    val t = LocalT.current
    // A campaign without an id has not been saved yet
    val isNew = !campaign.has("id")
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    val title = remember { mutableStateOf(campaign.str("title")) }
    val description = remember { mutableStateOf(campaign.str("description")) }
    // A missing price gives an empty field rather than "0", while a stored price of 0 shows as
    // "0".
    val price = remember { mutableStateOf(if (campaign.has("price")) campaign.optLong("price").toString() else "") }
    // Absent keys fall back to a percent commission of 10.
    val commissionType = remember { mutableStateOf(campaign.optString("commission_type", "percent")) }
    val commissionValue = remember { mutableStateOf(campaign.optInt("commission_value", 10).toString()) }
    val discountText = remember { mutableStateOf(campaign.str("discount_text")) }
    val imageUrl = remember { mutableStateOf<String?>(null) }
    val thumbnail = remember { mutableStateOf<Bitmap?>(null) }
    val isBusy = remember { mutableStateOf(false) }
    val videoUri = remember { mutableStateOf<Uri?>(null) }
    val videoInfo = remember { mutableStateOf<VideoInfo?>(null) }
    val errorMessage = remember { mutableStateOf<String?>(null) }
    val isUploading = remember { mutableStateOf(false) }
    val fileName = remember { mutableStateOf("") }

    // True once a local video is picked; otherwise the campaign's stored video counts only while
    // no upload is running.
    val hasVideo = videoUri.value != null || (campaign.str("video").isNotEmpty() && !isUploading.value)

    // Keyed on campaign so the callback is rebuilt when another campaign is shown; a null uri
    // means the picker was cancelled and nothing happens.
    val onVideoPicked = remember(scope, app, context, campaign) {
        { uri: Uri? ->
            if (uri != null) {
                // The state holders are passed in so pickVideo can write its results back
                // into the editor.
                scope.launch { pickVideo(app, context, uri, campaign, videoUri, videoInfo, errorMessage, isUploading, imageUrl, thumbnail) }
            }
        }
    }
    val videoLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.PickVisualMedia(),
        onVideoPicked,
    )

    val onImagePicked = remember(scope, app, context) {
        { uri: Uri? ->
            if (uri != null) scope.launch { pickCampaignImage(app, context, uri, imageUrl, thumbnail) }
        }
    }
    val imageLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.PickVisualMedia(),
        onImagePicked,
    )

    // Turning off the platform default width lets the content set the dialog's width.
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        campaignEditorContent(t, isNew, app, campaign, imageLauncher, thumbnail, hasVideo, videoInfo, videoLauncher, videoUri, errorMessage, isUploading, title, description, price, commissionType, commissionValue, discountText, onDismiss, scope, context, onSave, fileName, isBusy, imageUrl)
    }
}
