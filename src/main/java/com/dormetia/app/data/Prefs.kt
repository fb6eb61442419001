/*
 * Persists the server base URL, language, theme, session cookie and a per-install id in the
 * app-private "dormetia" SharedPreferences; each getter reads the stored value with a default, and
 * each setter writes asynchronously with apply().
 */
package com.dormetia.app.data

import android.content.Context
import android.content.SharedPreferences
import java.util.UUID

class Prefs(context: Context) {
    private val p = context.getSharedPreferences("dormetia", Context.MODE_PRIVATE)

    /** Server base URL. Change it for local development
     *  (emulator: http://10.0.2.2:3000,
     *  phone: http://<your computer IP>:3000). */
    var server: String
        get() = p.getString("server", null) ?: "https://server.example"
        set(v) = p.edit().putString("server", v.trim().trimEnd('/')).apply()

    var lang: String
        get() = p.getString("lang", "sw") ?: "sw"
        set(v) = p.edit().putString("lang", v).apply()

    var theme: String
        get() = p.getString("theme", "auto") ?: "auto"
        set(v) = p.edit().putString("theme", v).apply()

    /**
     * Writing null stores no value under "cookie", so the getter returns null again afterwards.
     */
    var cookie: String?
        get() = p.getString("cookie", null)
        set(v) = p.edit().putString("cookie", v).apply()

    /** Stable per-install id, generated and stored on first use. */
    val installId: String
        get() = p.getString("install_id", null) ?: UUID.randomUUID().toString().also {
            // apply() writes to disk in the background but updates the in-memory copy at once, so
            // later reads in the same process get this same id.
            p.edit().putString("install_id", it).apply()
        }
}
