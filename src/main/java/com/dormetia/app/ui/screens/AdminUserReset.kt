/*
 * Asks the server to reset one user and tells the operator whether the request went through.
 */
package com.dormetia.app.ui.screens

import com.dormetia.app.data.ApiException
import com.dormetia.app.ui.AppState

import kotlinx.coroutines.CoroutineScope

import org.json.JSONObject

/** Asks the server to reset the user's code and send the new one by SMS. */
suspend fun CoroutineScope.resetAdminUser(app: AppState, u: JSONObject) {
    try {
        // The SMS note is shown only if this post returns without an ApiException, and the path
        // uses 0 when the record has no id.
        app.api.post("/admin/users/${u.optInt("id")}/reset")
        app.say(app.tr("Reset code sent by SMS"))
    } catch (e: ApiException) { app.say(e.message.orEmpty(), true) }
}
