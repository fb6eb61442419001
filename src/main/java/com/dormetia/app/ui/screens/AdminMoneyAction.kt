/*
 * Posts an admin action on one record of the current kind, then shows a translated success note
 * and reloads. On an ApiException it shows the server's message as an error and skips the reload.
 */
package com.dormetia.app.ui.screens

import androidx.compose.runtime.MutableState

import com.dormetia.app.data.ApiException
import com.dormetia.app.data.json
import com.dormetia.app.ui.AppState

import kotlinx.coroutines.CoroutineScope

import org.json.JSONObject

suspend fun CoroutineScope.runAdminMoneyAction(
    app: AppState,
    r: JSONObject,
    action: String,
    reload: () -> Unit,
    kind: MutableState<String>
) {
    try {
        // A record with no id goes into the path as 0, since that is optInt's default.
        app.api.post("/admin/${kind.value}/${r.optInt("id")}", json("action" to action))
        app.say(app.tr("Done"))
        reload()
    } catch (e: ApiException) {
        // A null message becomes an empty error text rather than throwing.
        app.say(e.message.orEmpty(), true)
    }
}
