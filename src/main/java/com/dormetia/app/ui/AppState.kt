/*
 * Keeps app-wide values in Compose snapshot state, so composables that read them recompose when
 * they change. boot loads cfg and user, then sets booted; currency and brand are derived from cfg
 * on every read.
 */
package com.dormetia.app.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.dormetia.app.data.Api
import com.dormetia.app.data.ApiException
import com.dormetia.app.data.Brand
import com.dormetia.app.data.I18n
import com.dormetia.app.data.Prefs
import org.json.JSONObject

/**
 * App-wide state: the API client, the signed-in user (null = signed out), the loaded site config + brand,
 * the UI language, the active theme, and a one-shot toast bus.
 */
class AppState(val api: Api, val prefs: Prefs) {
    var user: JSONObject? by mutableStateOf(null)
    var cfg: JSONObject by mutableStateOf(JSONObject())  // the site config
    var booted by mutableStateOf(false)                  // true once boot() has finished, whether it succeeded or not
    var lang by mutableStateOf(prefs.lang)
    var theme by mutableStateOf(prefs.theme)
    var toast by mutableStateOf<Pair<String, Boolean>?>(null)   // (message, isError) — re-armed via toastId
    var toastId by mutableIntStateOf(0)

    /**
     * Falls back to "TZS" when cfg lacks the key, as before boot or after a failed config load.
     */
    val currency get() = cfg.optString("currency", "TZS")
    val brand get() = Brand.from(cfg)

    /**
     * Bumping toastId makes a repeated identical toast still register as a change.
     */
    fun say(msg: String, error: Boolean = false) { toast = msg to error; toastId++ }
    fun tr(s: String, vararg vars: Pair<String, Any?>) = I18n(lang).t(s, *vars)

    /** Load the site config + current user; an API failure is shown as an error toast. */
    suspend fun boot() {
        try {
            cfg = api.get("/config")
            // Runs after cfg is assigned, so a failing /me keeps the loaded config; a response
            // without a user object leaves user null.
            user = api.get("/me").opt("user") as? JSONObject
        } catch (e: ApiException) { say(e.message ?: "", true) }
        booted = true
    }

    suspend fun logout() {
        // Server errors are ignored so the cookie and user are cleared regardless.
        try { api.post("/logout") } catch (_: Exception) {}
        prefs.cookie = null; user = null
    }
}
