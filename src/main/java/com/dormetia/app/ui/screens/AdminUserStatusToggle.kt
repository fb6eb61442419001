/*
 * Flips a user's status on the server and reloads the list on success. On an ApiException it shows
 * the server's message and does not reload.
 */
package com.dormetia.app.ui.screens

import com.dormetia.app.data.ApiException
import com.dormetia.app.data.json
import com.dormetia.app.ui.AppState

import kotlinx.coroutines.CoroutineScope

import org.json.JSONObject

suspend fun CoroutineScope.toggleAdminUserStatus(
    app: AppState,
    u: JSONObject,
    active: Boolean,
    reload: () -> Unit
) {
    try {
        // The sent status is the opposite of the flag: true sends blocked, false sends active.
        app.api.patch(
            "/admin/users/${u.optInt("id")}",
            json("status" to (if (active) "blocked" else "active"))
        )
        // No success message is shown here; the reloaded list reflects the change.
        reload()
    } catch (e: ApiException) { app.say(e.message.orEmpty(), true) }
}
