/*
 * Shows a dialog for requesting views on an offer, in which the user picks an image and writes a
 * caption before submitting. The picked image is re-encoded as JPEG and kept in remembered state
 * as Base64 text, next to a Bitmap preview. ViewsDialogText and submitViews get those state
 * holders themselves rather than their values.
 */
package com.dormetia.app.ui.screens

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import com.dormetia.app.ui.LocalApp
import com.dormetia.app.ui.t
import com.dormetia.app.ui.theme.LocalT
import kotlinx.coroutines.launch
import org.json.JSONObject
import java.io.ByteArrayOutputStream

@Composable
private fun ViewsDialog(offer: JSONObject, onDismiss: () -> Unit, onSubmit: () -> Unit) {
    val app = LocalApp.current
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    val colors = LocalT.current
    val captionState = remember { mutableStateOf("") }
    val imageState = remember { mutableStateOf<String?>(null) }
    val previewState = remember { mutableStateOf<Bitmap?>(null) }
    val submittingState = remember { mutableStateOf(false) }
    // Reading through the delegate makes the button label recompose whenever submittingState
    // changes.
    val submitting by submittingState
    // A views offer carries its own rate and minimum; otherwise the configured rate applies.
    val free = offer.optString("kind") == "views"
    // optLong gives 0 for a missing key, so a views offer without view_rate shows a rate of 0
    // rather than the configured one.
    val rate = if (free) offer.optLong("view_rate") else app.cfg.optLong("viewPayPer100")
    // Offers of any other kind impose no minimum.
    val minViews = if (free) offer.optLong("view_min") else 0L
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri != null) {
            scope.launch {
                runCatching {
                    // If the stream can't be opened or the bytes don't decode, the block returns
                    // early and the earlier image and preview stay as they were. runCatching also
                    // swallows read errors.
                    val bytes = context.contentResolver.openInputStream(uri)?.use { it.readBytes() } ?: return@runCatching
                    val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: return@runCatching
                    val out = ByteArrayOutputStream()
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 70, out)
                    // Compressing at quality 70 shrinks the payload, and NO_WRAP keeps the Base64
                    // on a single line without breaks.
                    imageState.value = Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)
                    previewState.value = bitmap
                }
            }
        }
    }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = {
                submitViews(app, scope, submittingState, imageState, offer, onSubmit, captionState)
            }) {
                Text(if (submitting) t("Sending...") else t("Submit"), fontWeight = FontWeight.Bold)
            }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(t("Cancel")) } },
        title = { Text(t("Get Views")) },
        text = {
            ViewsDialogText(colors, rate, app, minViews, free, offer, captionState, picker, previewState)
        }
    )
}
