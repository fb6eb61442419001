/*
 * Shows a manual top-up flow in which a business pays into an account configured by the admin,
 * outside the app, and then reports that payment with a receipt image. Step 1 reads accounts,
 * channel labels and instructions from the config JSON in the shared app state. Step 2 keeps the
 * form fields in local Compose state, turns the picked image into a data URL and posts everything
 * to /biz/deposits. On success the form is partly cleared and onSent runs. On an ApiException the
 * error message is shown to the user.
 */
package com.dormetia.app.ui.screens

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Base64
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dormetia.app.data.ApiException
import com.dormetia.app.data.imageToDataUrl
import com.dormetia.app.data.json
import com.dormetia.app.data.objects
import com.dormetia.app.data.str
import com.dormetia.app.ui.AppState
import com.dormetia.app.ui.components.Field
import com.dormetia.app.ui.components.GhostButton
import com.dormetia.app.ui.components.GradientButton
import com.dormetia.app.ui.localApp
import com.dormetia.app.ui.t
import com.dormetia.app.ui.theme.localT
import kotlinx.coroutines.launch
import org.json.JSONObject
import java.time.LocalDate

@Composable
fun ManualTopUp(onSent: () -> Unit) {
    val state = localApp.current
    val colors = localT.current
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    val clipboard = LocalClipboardManager.current

    val user = state.user
    val payChannels = state.cfg.optJSONObject("payChannels")
    // The channel chips are the keys of the payChannels object. For example,
    // {"mpesa":"M-Pesa","bank":"Bank"} gives ["mpesa","bank"]. When the object is missing or
    // empty, the list falls back to the single key "mpesa", so it is never empty and first() below
    // cannot throw.
    val channelOptions = payChannels?.keys()?.asSequence()?.toList()?.takeIf { it.isNotEmpty() } ?: listOf("mpesa")
    val payment = state.cfg.optJSONObject("payment")
    val accounts = objects(payment?.optJSONArray("accounts"))

    // This remember has no keys, so the chosen channel keeps its first value even if the config
    // later changes the option list.
    var channel by remember { mutableStateOf(channelOptions.first()) }
    var amount by remember { mutableStateOf("") }
    var ref by remember { mutableStateOf("") }
    // LocalDate.toString yields the ISO YYYY-MM-DD form, which matches the hint on the date field.
    var paidAt by remember { mutableStateOf(LocalDate.now().toString()) }
    // The payer name defaults to business_name. It falls back to name only when business_name is
    // empty, and to "" when there is no user.
    var payerName by remember {
        mutableStateOf(
            user?.str("business_name")?.ifEmpty { user.str("name") } ?: ""
        )
    }
    var note by remember { mutableStateOf("") }
    var receipt by remember { mutableStateOf<String?>(null) }
    var preview by remember { mutableStateOf<Bitmap?>(null) }
    var busy by remember { mutableStateOf(false) }

    val pickImage = rememberLauncherForActivityResult(
        ActivityResultContracts.PickVisualMedia()
    ) { uri: Uri? ->
        if (uri != null) {
            // Turn the picked image into a data URL and decode a preview from it.
            scope.launch {
                // The receipt is assigned before the preview is built, because the preview is
                // decoded from this same data URL.
                receipt = imageToDataUrl(context, uri, 1600)
                preview = receipt?.let {
                    // The base64 payload is everything after the first comma of the data URL.
                    // decodeByteArray returns null for bytes it cannot decode, which leaves
                    // preview null while receipt is still set.
                    val bytes = Base64.decode(it.substringAfter(","), Base64.DEFAULT)
                    BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
                }
            }
        }
    }

    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {

        // 1. Pay: the accounts to pay into, each with a Copy button.
        Text(
            "1. " + t("Pay") + " " + t("to one of these accounts:"),
            color = colors.text, fontWeight = FontWeight.SemiBold, fontSize = 14.sp,
        )
        // The notice appears only when there are no accounts and no instructions. Either one on
        // its own hides it.
        if (accounts.isEmpty() && payment?.str("instructions").isNullOrEmpty()) {
            Text(
                t("The admin has not added payment accounts yet. Contact the admin for where to pay."),
                color = colors.muted, fontSize = 13.sp,
            )
        }
        for (a in accounts) {
            val bank = a.str("bank")
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(14.dp))
                    .background(colors.a1.copy(alpha = .07f))
                    .border(1.dp, colors.a1.copy(alpha = .35f), RoundedCornerShape(14.dp))
                    .padding(12.dp),
            ) {
                // The header joins the channel label with the bank when one is given. For example,
                // channel "bank" labelled "Bank transfer" with bank "City" shows "BANK TRANSFER ·
                // CITY".
                Text(
                    (chanName(state, payChannels, a.str("channel")) + if (bank.isNotEmpty()) " · $bank" else "").uppercase(),
                    color = colors.a1, fontSize = 11.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.sp,
                )
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically) {
                    Text(a.str("number"), color = colors.text, fontWeight = FontWeight.Bold, fontSize = 18.sp)
                    GhostButton(t("Copy")) {
                        // The number is copied exactly as stored in the config, so it can be
                        // pasted into a payment app.
                        clipboard.setText(AnnotatedString(a.str("number")))
                        state.say(state.tr("Copied"))
                    }
                }
                Text("${t("Name:")} ${a.str("holder")}", color = colors.muted, fontSize = 13.sp)
            }
        }
        val instructions = payment?.str("instructions")
        if (!instructions.isNullOrEmpty()) {
            Text(instructions, color = colors.muted, fontSize = 13.sp)
        }

        // 2. FILL IN the form: how you paid, details from the payment,
        // and the receipt. The admin checks this before topping up.
        Text(
            "2. " + t("Fill in the payment details") +
                " " + t("and upload the receipt. The admin checks it, then your balance is topped up."),
            color = colors.text, fontWeight = FontWeight.SemiBold, fontSize = 14.sp,
            modifier = Modifier.padding(top = 6.dp),
        )
        Text(t("How you paid"), color = colors.muted, fontSize = 12.sp)
        Row(
            modifier = Modifier.horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.Top,
        ) {
            for (k in channelOptions) {
                // Selection is plain key equality, so tapping a chip just stores its key in
                // channel.
                val sel = k == channel
                Box(
                    modifier = Modifier
                        .clip(RoundedCornerShape(50))
                        .background(if (sel) colors.a1 else colors.glass2)
                        .border(1.dp, if (sel) colors.a1 else colors.line, RoundedCornerShape(50))
                        .clickable { channel = k }
                        .padding(horizontal = 14.dp, vertical = 8.dp),
                ) { Text(chanName(state, payChannels, k), color = if (sel) colors.onGrad else colors.text, fontSize = 13.sp, fontWeight = FontWeight.SemiBold) }
            }
        }
        // Every non-digit is dropped as the user types, so a pasted "1,500" becomes "1500".
        Field(amount, { amount = it.filter(Char::isDigit) }, t("Amount paid"), keyboard = KeyboardType.Number)
        // The reference is upper-cased on every keystroke.
        Field(ref, { ref = it.uppercase() }, t("Transaction ID / reference"))
        // The date is free text. It is only trimmed before sending.
        Field(paidAt, { paidAt = it }, "${t("Date you paid")} (YYYY-MM-DD)")
        Field(payerName, { payerName = it }, t("Name of the person who paid"))

        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(150.dp)
                .clip(RoundedCornerShape(14.dp))
                .background(colors.glass2)
                .border(1.dp, colors.line, RoundedCornerShape(14.dp)),
            contentAlignment = Alignment.TopStart,
        ) {
            // Box draws its children in order, so the cropped preview sits underneath the centred
            // upload button.
            preview?.let {
                Image(
                    bitmap = it.asImageBitmap(),
                    contentDescription = null,
                    contentScale = ContentScale.Crop,
                    modifier = Modifier.fillMaxWidth().height(150.dp),
                )
            }
            GhostButton(
                if (preview != null) t("Change receipt") else t("Upload receipt"),
                modifier = Modifier.align(Alignment.Center),
            ) {
                pickImage.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
            }
        }

        Field(note, { note = it }, t("Note (optional)"), lines = 2)
        GradientButton(
            if (busy) t("Sending...") else t("Send for confirmation"),
            modifier = Modifier.fillMaxWidth(),
        ) {
            // While a request is in flight, further taps return at once, so one report cannot be
            // posted twice.
            if (busy) return@GradientButton
            // The receipt is the only field checked here. An empty amount is sent as 0, because
            // toLongOrNull returns null for "".
            if (receipt == null) {
                state.say(state.tr("Upload a photo of the receipt"), error = true)
                return@GradientButton
            }
            // busy is set synchronously, before the coroutine starts, so the label and the guard
            // change on this same tap.
            busy = true
            scope.launch {
                try {
                    state.api.post(
                        "/biz/deposits", json(
                            "channel" to channel,
                            "amount" to (amount.toLongOrNull() ?: 0L),
                            "ref" to ref.trim(),
                            "paid_at" to paidAt.trim(),
                            "payer_name" to payerName.trim(),
                            "note" to note.trim(),
                            "receipt" to receipt,
                        )
                    )
                    state.say(state.tr("Sent, waiting for the admin"))
                    // Channel, date and payer name keep their values so the next report starts
                    // from them.
                    amount = ""; ref = ""; note = ""
                    receipt = null; preview = null
                    onSent()
                } catch (e: ApiException) {
                    // Only ApiException is caught here. Its message, or an empty string, is shown
                    // as an error.
                    state.say(e.message ?: "", error = true)
                } finally {
                    // finally clears busy after both success and failure, so the button always
                    // becomes usable again.
                    busy = false
                }
            }
        }
    }
}

/** Friendly label for a channel key, translated. */
private fun chanName(state: AppState, payChannels: JSONObject?, key: String): String {
    // optString returns the key itself when payChannels has no entry for it. A null payChannels
    // also falls back to the key, so "mpesa" with no entry is passed to tr as "mpesa".
    val label = payChannels?.optString(key, key) ?: key
    return state.tr(label)
}
