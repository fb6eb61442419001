/*
 * Joins a campaign, announces the returned code and reloads; API errors become error messages.
 */
package com.dormetia.app.ui.screens

import com.dormetia.app.data.ApiException
import com.dormetia.app.data.str
import com.dormetia.app.ui.AppState
import org.json.JSONObject

suspend fun joinCampaign(app: AppState, c: JSONObject, reload: () -> Unit) {
    try {
        // optInt gives 0 when id is missing, so the path then uses 0.
        val o = app.api.post("/promo/campaigns/${c.optInt("id")}/join")
        app.say(app.tr("You got code {c}", "c" to o.str("code")))
        // Reached only when the post succeeded.
        reload()
    } catch (e: ApiException) { app.say(e.message ?: "", true) }
}
