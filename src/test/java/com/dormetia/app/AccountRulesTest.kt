/*
 * Checks the plain rules under accounts and settings without launching any screen: translation
 * with named placeholders, preference defaults and trimming, a cookie jar that keeps only the sid
 * cookie, and brand parsing that falls back one field at a time. Each test builds its objects
 * directly over the Robolectric application and asserts on what they return or store.
 */
package com.dormetia.app

import com.dormetia.app.data.Brand
import com.dormetia.app.data.I18n
import com.dormetia.app.data.Prefs
import com.dormetia.app.data.SessionCookieJar
import okhttp3.Cookie
import okhttp3.HttpUrl.Companion.toHttpUrl
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The rules the accounts, settings and start jobs rest on. */
@RunWith(RobolectricTestRunner::class)
class AccountRulesTest {
    /**
     * Robolectric gives each test a fresh application, so the defaults asserted below are read
     * before anything has been written.
     */
    private val prefs = Prefs(RuntimeEnvironment.getApplication())

    @Test
    fun translationLooksUpSwahiliThenFillsNamedPlaceholders() {
        // A known key is translated for sw, and the number fills the named placeholder.
        assertEquals("malipo 3 ya salio yanasubiri", I18n("sw").t("{n} top-ups waiting", "n" to 3))
        // For en the key itself is the text, with the placeholder still filled.
        assertEquals("3 top-ups waiting", I18n("en").t("{n} top-ups waiting", "n" to 3))
        // A key with no translation comes back as given, and a placeholder with no matching
        // argument stays literal.
        assertEquals("Not translated {x}", I18n("sw").t("Not translated {x}", "y" to 1))
        // With no arguments, {n} stays in place, here under an upper-case language code.
        assertEquals("Hello, {n}", I18n("SW").t("Hello, {n}"))
    }

    @Test
    fun prefsKeepTheServerTrimmedAndForgetAClearedCookie() {
        assertEquals("sw", prefs.lang)
        assertEquals("auto", prefs.theme)
        // Surrounding spaces and the trailing slash are dropped on write, so request paths can be
        // appended with their own leading slash.
        prefs.server = "  http://127.0.0.1:8080/ "
        assertEquals("http://127.0.0.1:8080", prefs.server)
        prefs.cookie = "abc"
        // Setting null removes the stored cookie instead of keeping the earlier value.
        prefs.cookie = null
        assertNull(prefs.cookie)
        // The install id is kept once and read back unchanged by a second Prefs instance.
        assertEquals(prefs.installId, Prefs(RuntimeEnvironment.getApplication()).installId)
    }

    @Test
    fun cookieJarKeepsOnlyTheSessionCookie() {
        val jar = SessionCookieJar(prefs)
        val url = "http://127.0.0.1:8080/login".toHttpUrl()
        fun cookie(name: String, value: String) = Cookie.Builder().name(name).value(value).domain("127.0.0.1").build()

        // Only sid is stored, and the other cookie in the same response is ignored.
        jar.saveFromResponse(url, listOf(cookie("other", "x"), cookie("sid", "s1")))
        assertEquals("s1", prefs.cookie)
        // A response without sid leaves the stored session untouched.
        jar.saveFromResponse(url, listOf(cookie("other", "y")))
        assertEquals("s1", prefs.cookie)
        // A request to another path on the host gets exactly one cookie, rebuilt from the stored
        // sid.
        val sent = jar.loadForRequest("http://127.0.0.1:8080/me".toHttpUrl()).single()
        assertEquals("sid" to "s1", sent.name to sent.value)
        // An empty sid value clears the store, and later requests then carry no cookie.
        jar.saveFromResponse(url, listOf(cookie("sid", "")))
        assertNull(prefs.cookie)
        assertEquals(emptyList<Cookie>(), jar.loadForRequest(url))
    }

    @Test
    fun brandFallsBackFieldByField() {
        // An object with no brand key gives the all-default Brand.
        assertEquals(Brand(), Brand.from(JSONObject()))
        // A blank name and an empty logo count as missing. A hex colour parses to an opaque ARGB
        // int, while the colour name falls back to the default secondary.
        val b = Brand.from(JSONObject("""{"brand": {"name": " ", "logo": "", "primary": "#FF0000", "secondary": "red", "fontKind": "serif"}}"""))
        assertEquals(Brand().name, b.name)
        assertNull(b.logo)
        assertEquals(0xFFFF0000.toInt(), b.primary)
        assertEquals(Brand().secondary, b.secondary)
        assertEquals("serif", b.fontKind)
    }
}
