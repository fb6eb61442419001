/*
 * Builds the dialog in which a promoter reports how many views their status got, and handles its
 * submission. The content composable reads and writes state objects owned by the caller: the
 * digits-only view count, the picked screenshot bitmap and the image picker launcher. It shows an
 * estimated payout from the reward, minimum and cap settings. The submit function checks that a
 * screenshot upload path exists and blocks repeat submissions before handing the work to
 * reportViews in a coroutine.
 */
package com.dormetia.app.ui.screens

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dormetia.app.ui.AppState
import com.dormetia.app.ui.components.GhostButton
import com.dormetia.app.ui.components.money
import com.dormetia.app.ui.components.num
import com.dormetia.app.ui.t
import kotlinx.coroutines.launch
import org.json.JSONObject

@Composable
fun viewsDialogContent(
    colors: com.dormetia.app.ui.theme.TColors,
    reward: Long,
    capViews: Boolean,
    minViews: Long,
    appState: AppState,
    json: JSONObject,
    viewsInput: MutableState<String>,
    picker: androidx.activity.compose.ManagedActivityResultLauncher<androidx.activity.result.PickVisualMediaRequest, android.net.Uri?>,
    screenshot: MutableState<Bitmap?>
) {
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text(t("After 24 hours, check how many people viewed your status and take a screenshot."), color = colors.muted, fontSize = 13.sp)
        // The earnings explanation appears only when a positive reward per 100 views is
        // configured; the minimum-views sentence is appended only when minViews is above zero.
        if (reward > 0) {
            Text(t("You earn {m} for every 100 views once the admin accepts your report.", "m" to money(reward, appState.currency)) + if (minViews > 0) " " + t("Your views must reach at least {n}.", "n" to num(minViews)) else "", color = colors.text, fontSize = 13.sp)
        }
        // Stripping non-digits means the parse below sees only digits; an empty field or a digit
        // string too long for a Long gives null and becomes 0.
        com.dormetia.app.ui.components.Field(viewsInput.value, { v -> viewsInput.value = v.filter { it.isDigit() } }, t("Number of views"), keyboard = KeyboardType.Number)
        val views = viewsInput.value.toLongOrNull() ?: 0L
        // A zero count, whether the field is empty or "0", hides the estimate entirely.
        if (reward > 0 && views > 0) {
            // Payout is zero below the minimum views and capped at view_max when capping applies.
            val est = (views / 100) * reward
            // Integer division drops partial hundreds: 250 views at reward 50 gives 2 × 50 = 100;
            // with capping and view_max 80 it shows 80; with minViews 300 it shows 0.
            val payout = if (views >= minViews) (if (capViews && json.optLong("view_max") > 0) minOf(est, json.optLong("view_max")) else est) else 0L
            Text(t("Expected payout: {m}", "m" to money(payout, appState.currency)), color = colors.ok, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
        }
        Box(Modifier.fillMaxWidth().height(130.dp).clip(RoundedCornerShape(14.dp)), contentAlignment = Alignment.TopStart) {
            // The picked screenshot fills the box behind the button, cropped to the 130 dp height.
            screenshot.value?.let { Image(it.asImageBitmap(), null, Modifier.fillMaxWidth().height(130.dp), contentScale = ContentScale.Crop) }
            // Only images can be picked; the result returns through the launcher the caller passed
            // in.
            GhostButton(if (screenshot.value != null) t("Change screenshot") else t("Screenshot (proof)"), Modifier.align(Alignment.Center)) { picker.launch(androidx.activity.result.PickVisualMediaRequest(androidx.activity.result.contract.ActivityResultContracts.PickVisualMedia.ImageOnly)) }
        }
    }
}

fun viewsDialogSubmit(appState: AppState, scope: kotlinx.coroutines.CoroutineScope, submitting: MutableState<Boolean>, uploadPath: MutableState<String?>, json: JSONObject, onDone: () -> Unit, resultFlag: MutableState<String>) {
    // Ignores repeat taps while a submission is already running.
    if (submitting.value) return
    // The check is on the upload path, not on the screenshot bitmap, so a picked image with no
    // path still shows this error.
    if (uploadPath.value == null) { appState.say(appState.tr("Upload a screenshot of your status views"), true); return }
    // Set before launching so a second tap arriving before the coroutine starts returns at the
    // guard above.
    submitting.value = true
    scope.launch { reportViews(appState, json, onDone, resultFlag, uploadPath, submitting) }
}
