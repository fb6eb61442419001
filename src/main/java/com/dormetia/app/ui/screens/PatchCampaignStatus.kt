/*
 * Flips a campaign between active and paused through a PATCH, then calls reload. If the API fails,
 * the user sees the error message instead, and reload is not called.
 */
package com.dormetia.app.ui.screens

import com.dormetia.app.data.ApiException
import com.dormetia.app.data.json
import com.dormetia.app.data.str
import com.dormetia.app.ui.AppState
import org.json.JSONObject

suspend fun patchCampaignStatus(app: AppState, c: JSONObject, reload: () -> Unit) {
    try {
        val api = app.api
        val path = "/biz/campaigns/" + c.optInt("id")
        // Any status other than "active" becomes "active".
        val body = json("status" to if (str(c, "status") == "active") "paused" else "active")
        api.patch(path, body)
        reload()
    } catch (e: ApiException) {
        app.say(e.message.orEmpty(), true)
    }
}
