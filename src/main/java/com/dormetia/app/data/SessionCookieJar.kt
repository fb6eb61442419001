/*
 * Keeps one "sid" session cookie in prefs and sends it back on every request, host-only for that
 * request's host with path "/".
 */
package com.dormetia.app.data

import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl

internal class SessionCookieJar(private val prefs: Prefs) : CookieJar {
    override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
        val sid = cookies.firstOrNull { it.name == "sid" }
        // An empty sid clears the stored value, while a response without sid leaves it untouched.
        if (sid != null) prefs.cookie = sid.value.ifEmpty { null }
    }

    override fun loadForRequest(url: HttpUrl): List<Cookie> {
        val v = prefs.cookie ?: return emptyList()
        return listOf(
            Cookie.Builder().name("sid").value(v).hostOnlyDomain(url.host).path("/").build()
        )
    }
}
