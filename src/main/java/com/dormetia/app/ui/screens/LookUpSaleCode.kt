/*
 * Looks up a sale code and stores the returned details in info. If the user has not entered an
 * amount, it is filled in from the price.
 */
package com.dormetia.app.ui.screens

import androidx.compose.runtime.MutableState
import com.dormetia.app.data.ApiException
import com.dormetia.app.ui.AppState
import org.json.JSONObject

suspend fun lookUpSaleCode(
    app: AppState,
    code: MutableState<String>,
    info: MutableState<JSONObject?>,
    amount: MutableState<String>
) {
    try {
        val o: JSONObject = app.api.get("/biz/code/" + code.value)
        info.value = o
        // An amount the user typed is never overwritten. A zero or missing price (optLong gives 0)
        // leaves the amount empty.
        if (amount.value.isEmpty()) {
            if (o.optLong("price") > 0L) {
                amount.value = o.optLong("price").toString()
            }
        }
    } catch (e: ApiException) {
        // Clears info so that details from an earlier code are not shown after a failed lookup.
        info.value = null
        app.say(e.message.orEmpty(), true)
    }
}
