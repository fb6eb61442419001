/*
 * Posts a promotion's view count and proof, then confirms or shows the API error; busy is cleared
 * in every case.
 */
package com.dormetia.app.ui.screens

import androidx.compose.runtime.MutableState
import com.dormetia.app.data.ApiException
import com.dormetia.app.data.json
import com.dormetia.app.ui.AppState
import org.json.JSONObject

suspend fun reportViews(
    app: AppState,
    p: JSONObject,
    onSent: () -> Unit,
    views: MutableState<String>,
    proof: MutableState<String?>,
    busy: MutableState<Boolean>
) {
    try {
        // Text that is not a whole number is sent as 0, e.g. "12a" becomes 0.
        app.api.post("/promo/promotions/${p.optInt("id")}/views", json(
            "views" to (views.value.toIntOrNull() ?: 0),
            "proof" to proof.value
        ))
        app.say(app.tr("Report sent"))
        // Skipped when the post throws.
        onSent()
    } catch (e: ApiException) { app.say(e.message ?: "", true) }
    finally { busy.value = false }
}
