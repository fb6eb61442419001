/*
 * Renders a form where a business pays a promoter's commission for a sale: it takes a promoter
 * code, can check that code with the server, takes an amount and an optional note, previews the
 * payout, and then submits the payment. All form values live in Compose state owned by the
 * caller. A successful check stores the promoter's JSON, which drives both the
 * confirmation banner and the preview. Editing the code clears that JSON. Submitting goes through
 * submitSale in a coroutine, which resets the form and bumps salesReload, or shows the server's
 * error.
 */
package com.dormetia.app.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dormetia.app.data.str
import com.dormetia.app.ui.AppState
import com.dormetia.app.ui.t
import com.dormetia.app.ui.components.Banner
import com.dormetia.app.ui.components.Field
import com.dormetia.app.ui.components.GhostButton
import com.dormetia.app.ui.components.Glass
import com.dormetia.app.ui.components.GradientButton
import com.dormetia.app.ui.components.money
import com.dormetia.app.ui.theme.TColors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

@Composable
fun ColumnScope.bizConfirmGlassContent(
    T: TColors, state: AppState, scope: CoroutineScope, ticketCode: MutableState<String>,
    confirmResult: MutableState<JSONObject?>, amountCents: MutableState<String>, confirmNote: MutableState<String>,
    platformFee: Int, busy: MutableState<Boolean>, salesReload: MutableState<Int>,
) {
    val c = T
    var code by ticketCode
    var promoter by confirmResult
    var amount by amountCents
    var note by confirmNote
    // An empty amount, or one too long to fit in a Long, becomes 0. That disables the confirm
    // button and hides the preview.
    val amtLong = amount.toLongOrNull() ?: 0L
    val feePct = platformFee

    Text(t("Enter the promoter's code the customer gave you. The commission is paid from your balance instantly."), color = c.muted, fontSize = 14.sp)
    Spacer(Modifier.height(14.dp))

    Row(verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier.weight(1f)) {
            // Dropping the checked promoter here stops the banner and preview from describing
            // a code the user has since changed.
            Field(code, { code = it.uppercase().trim(); promoter = null }, t("Promoter code"))
        }
        Spacer(Modifier.width(10.dp))
        GhostButton(t("Check code")) {
            scope.launch {
                lookUpSaleCode(state, ticketCode, confirmResult, amountCents)
            }
        }
    }

    promoter?.let {
        Spacer(Modifier.height(10.dp))
        Banner("✓ ${t("{t} · promoter {p}", "t" to str(it, "title"), "p" to str(it, "promoter"))} · ${commissionText(it)}", c.a1)
    }

    Spacer(Modifier.height(12.dp))
    // Only digits are kept, so decimals and minus signs cannot be entered.
    Field(amount, { amount = it.filter(Char::isDigit) }, t("Amount paid ({c})", "c" to state.currency), keyboard = KeyboardType.Number)
    Spacer(Modifier.height(12.dp))
    Field(note, { note = it }, t("Note (optional)"))

    // Preview of the promoter's commission, the fee and the total for this payment.
    promoter?.takeIf { amtLong > 0 }?.let {
        // A percent commission scales with the amount: a value of 10 on 2505 gives 250.5,
        // which rounds to 251. Any other type pays the fixed `commission_value` whatever the
        // amount.
        val earn = if (it.optString("commission_type") == "percent") Math.round(it.optInt("commission_value") * amtLong / 100.0) else it.optLong("commission_value")
        // The fee is a share of the commission, not of the amount: 5% of 251 is 12.55, which
        // rounds to 13, for a total of 264.
        val fee = Math.round(feePct * earn / 100.0)
        Text(
            t("Promoter gets {c} · fee {f} · total {t}", "c" to money(earn, state.currency), "f" to money(fee, state.currency), "t" to money(earn + fee, state.currency)),
            color = c.muted, fontSize = 13.sp, modifier = Modifier.padding(top = 10.dp),
        )
    }

    Spacer(Modifier.height(16.dp))
    // Payment does not require the code to have been checked first; the code only has to be
    // non-empty.
    GradientButton(
        t("Confirm and pay"), enabled = code.isNotEmpty() && amtLong > 0, loading = busy.value,
        modifier = Modifier.fillMaxWidth(),
    ) {
        scope.launch {
            submitSale(state, amtLong, busy, ticketCode, confirmNote, amountCents, confirmResult, salesReload)
        }
    }
}
