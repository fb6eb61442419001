/*
 * Shows a dialog for reporting the views of an offer, in which the user types the number of views
 * and picks a screenshot before submitting. loadProofPreview keeps the picked image in remembered
 * state as a data URL, next to a Bitmap preview. viewsDialogContent and viewsDialogSubmit get those
 * state holders themselves rather than their values.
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
fun ViewsDialog(offer: JSONObject, onDismiss: () -> Unit, onSubmit: () -> Unit) {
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
            scope.launch { loadProofPreview(context, uri, imageState, previewState) }
        }
    }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = {
                viewsDialogSubmit(app, scope, submittingState, imageState, offer, onSubmit, captionState)
            }) {
                Text(if (submitting) t("Sending...") else t("Submit"), fontWeight = FontWeight.Bold)
            }
        },
        dismissButton = { TextButton(onClick = onDismiss, content = cancelButtonLabel) },
        title = reportViewsLabel,
        text = {
            viewsDialogContent(colors, rate, free, minViews, app, offer, captionState, picker, previewState)
        }
    )
}
