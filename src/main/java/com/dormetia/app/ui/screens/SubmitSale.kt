/*
 * Posts a sale with its code, amount and note, then reports the commission in the response. It
 * clears the form and increments refresh so that observers can reload.
 */
package com.dormetia.app.ui.screens

import androidx.compose.runtime.MutableState
import com.dormetia.app.data.ApiException
import com.dormetia.app.data.json
import com.dormetia.app.ui.AppState
import com.dormetia.app.ui.components.money
import org.json.JSONObject

suspend fun submitSale(
    app: AppState,
    amt: Long,
    busy: MutableState<Boolean>,
    code: MutableState<String>,
    note: MutableState<String>,
    amount: MutableState<String>,
    info: MutableState<JSONObject?>,
    refresh: MutableState<Int>
) {
    // Reset comes after the try, so busy clears after success or an ApiException.
    busy.value = true
    try {
        val body = json("code" to code.value, "amount" to amt, "note" to note.value)
        val sale: JSONObject = app.api.post("/biz/sales", body)
        val c = money(sale.optLong("commission"), app.currency)
        app.say(app.tr("Sale confirmed. {c} paid to the promoter", "c" to c))
        // The inputs are cleared only after a successful post, so a failed sale keeps what the
        // user entered.
        code.value = ""
        amount.value = ""
        note.value = ""
        info.value = null
        refresh.value += 1
    } catch (e: ApiException) {
        app.say(e.message.orEmpty(), true)
    }
    busy.value = false
}
