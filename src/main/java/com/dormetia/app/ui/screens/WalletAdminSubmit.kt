/*
 * Sends the entered withdrawal amount and phone to the API, tells the user whether the payout is
 * automatic, clears the amount field and reloads; an ApiException is shown as an error message
 * instead.
 */
package com.dormetia.app.ui.screens

import androidx.compose.runtime.MutableState
import com.dormetia.app.data.ApiException
import com.dormetia.app.data.json
import com.dormetia.app.ui.AppState
import kotlinx.coroutines.delay

/** Posts a withdrawal request to /withdrawals, confirms it and reloads the wallet. */
suspend fun submitWithdrawal(
    app: AppState,
    reload: () -> Unit,
    wdAmount: MutableState<String>,
    wdPhone: MutableState<String>,
) {
    try {
        // Blank or non-numeric amount text is sent as 0 rather than failing here.
        val b = json("amount" to (wdAmount.value.toLongOrNull() ?: 0L), "phone" to wdPhone.value)
        val res = app.api.post("/withdrawals", b)
        val auto = res.optBoolean("auto")
        app.say(
            app.tr(if (auto) "Sending to your M-Pesa now" else "Request sent"),
        )
        wdAmount.value = ""
        if (auto) delay(4500) // automatic payouts wait a moment before refreshing
        reload()
    } catch (e: ApiException) {
        app.say(e.message ?: "", true)
    }
}
