/*
 * Drives MainActivity end to end against the test server for start-up, sign-up, log-in, password
 * reset, settings and error toasts. Each test seeds the server over HTTP through AppHost's Session
 * helpers, launches the activity, then acts through the compose test host and asserts on visible
 * text, stored preferences or server counters. Robolectric's main Looper and the compose clock are
 * stepped by hand where timing matters, as in the ping schedule.
 */
package com.dormetia.app

import android.os.Looper
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toPixelMap
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import com.dormetia.app.ui.theme.LightT
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Start, accounts, settings and messages, through MainActivity. */
class AccountsTest : AppHost() {
    /**
     * Posts to /hit and returns the count the server keeps for that session. The call itself adds
     * one hit, and the expected counts below include it.
     */
    private fun hits(s: Session) = s.call("POST", "/hit", JSONObject().put("ping", 1)).getInt("hits")

    @Test
    fun startShowsTheLogInScreenInSwahili() {
        // Without a stored lang the app falls back to Swahili, overriding the en that AppHost
        // writes.
        prefs.edit().remove("lang").commit()
        launch()
        waitFor("Karibu tena")
        shows("Namba ya simu")
        shows("Ingia")
        shows("Huna akaunti? Jisajili")
    }

    @Test
    fun savedSessionOpensTheShellAndPingsWhileStarted() {
        val promoter = user("promoter", "0711000001")
        launch(promoter)
        waitFor("Find ads")
        // The app pinged once at start; each later minute adds one while it is started.
        assertEquals(2, hits(promoter))
        // Moves Robolectric's main clock past one minute so the periodic ping fires, and the sleep
        // gives its HTTP request time to arrive: 2 + that ping + this call = 4.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61))
        Thread.sleep(800)
        assertEquals(4, hits(promoter))
        // While the activity is stopped no ping is sent, so three idle minutes add nothing and 5
        // is only this call.
        activity.pause().stop()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(3))
        Thread.sleep(800)
        assertEquals(5, hits(promoter))
        // Starting again pings at once: 5 + that ping + this call = 7.
        activity.start()
        idle()
        Thread.sleep(800)
        assertEquals(7, hits(promoter))
    }

    @Test
    fun signUpLogOutAndLogIn() {
        launch()
        click("No account? Sign up")
        type("Your name", "Juma Ally")
        type("Business name", "Juma Hardware")
        type("Phone number", "0722000002")
        type("Password", "secret12")
        // The default role shows the business fields and this approval notice.
        shows("Business accounts are approved by the admin before promoters can see their ads.")
        click("Sign up")
        waitFor("Hello, Juma Hardware")
        waitFor("Your account is waiting for admin approval.")

        // Logging out returns to the log-in screen and removes the stored cookie.
        compose.onNodeWithContentDescription("Log out").performClick()
        waitFor("Welcome back")
        assertNull(prefs.getString("cookie", null))

        type("Phone number", "0722000002")
        type("Password", "wrong")
        toast("Wrong phone number or password") { click("Log in") }
        // A failed log-in keeps the typed phone number in its field.
        shows("0722000002")
        compose.onNodeWithText("0722000002").performTextReplacement("0722000002")
        waitFor("Password").performTextReplacement("secret12")
        click("Log in")
        waitFor("Hello, Juma Hardware")
        // A successful log-in stores a non-empty session cookie.
        assertTrue(prefs.getString("cookie", null)!!.isNotEmpty())
    }

    @Test
    fun promoterSignsUpWithoutBusinessFields() {
        launch()
        click("No account? Sign up")
        click("Promoter")
        gone("Business name")
        type("Your name", "Neema Said")
        type("Phone number", "0733000003")
        type("Password", "secret12")
        click("Sign up")
        // The greeting is matched exactly, so it shows only the first word of the name.
        waitFor("Hello, Neema")
    }

    @Test
    fun forgotPasswordTakesTheCodeFromSmsAndSetsANewPassword() {
        user("promoter", "0766000006")
        launch()
        click("Forgot password?")
        type("Phone number", "0766000006")
        // The stand-in prints the SMS it would send on its console: read the code there.
        val console = java.io.ByteArrayOutputStream()
        val out = System.out
        // System.out is swapped for a buffer only around the click and restored in finally, so a
        // failing toast never leaves output captured.
        System.setOut(java.io.PrintStream(console, true))
        try {
            toast("If 0766000006 is registered, a code is on its way by SMS.") { click("Send code") }
        } finally {
            System.setOut(out)
        }
        // The six-digit code is read from the captured console text.
        val code = Regex("SMS to 0766000006: (\\d{6})").find(console.toString())!!.groupValues[1]
        // The wrong code must differ from the real one, so 654321 is used when the real code
        // happens to be 123456.
        type("Code from SMS", if (code == "123456") "654321" else "123456")
        type("New password", "fresh789")
        toast("Wrong or expired code") { click("Change password") }
        waitFor("Code from SMS").performTextReplacement(code)
        toast("Password changed") { click("Change password") }
        // After the change the app returns to log-in with the phone number filled in.
        waitFor("Welcome back")
        shows("0766000006")
        type("Password", "fresh789")
        click("Log in")
        waitFor("Find ads")
    }

    @Test
    fun settingsChangeLanguageThemeAndServer() {
        // A different server is stored first, so the Settings field shows a value to replace.
        prefs.edit().putString("server", "http://127.0.0.1:9").commit()
        launch()
        waitFor("Welcome back")
        compose.onNodeWithContentDescription("Settings").performClick()
        click("Kiswahili")
        click("Dark")
        // Spaces and a trailing slash are typed around the address, and the saved value is exactly
        // base.
        waitFor("http://127.0.0.1:9").performTextReplacement("  $base/ ")
        shows("Emulator: http://10.0.2.2:3000 · Phone: your computer's IP, e.g. http://192.168.1.20:3000")
        click("Save")
        // Save applies the language at once, so the log-in title turns Swahili.
        waitFor("Karibu tena")
        assertEquals(base, prefs.getString("server", null))
        assertEquals("dark", prefs.getString("theme", null))
        assertEquals("sw", prefs.getString("lang", null))

        user("promoter", "0744000004")
        type("Namba ya simu", "0744000004")
        // The field is found by the label Password even after switching to Swahili.
        type("Password", "pass1234")
        click("Ingia")
        waitFor("Tafuta matangazo")
    }

    @Test
    fun errorsShowAsToastsInTheErrorColourEvenWhenRepeated() {
        launch()
        type("Phone number", "0755000005")
        type("Password", "nope")
        val message = "Wrong phone number or password"
        // Samples the pixel in the middle column one row below the toast's top and compares it,
        // channel by channel, with the light theme's error colour.
        toast(message, inspect = {
            val pixel = it.captureToImage().let { image -> image.toPixelMap()[image.width / 2, 1] }
            assertTrue("toast colour $pixel", pixel.near(LightT.bad))
        }) { click("Log in") }
        // The first toast must disappear before the same message is triggered again, so the second
        // one proves a repeat is shown anew.
        gone(message, substring = true)
        toast(message) { click("Log in") }
    }

    /**
     * Channels are floats in 0..1, so 0.03 allows about 7 of 255 levels either way.
     */
    private fun Color.near(o: Color) = listOf(red - o.red, green - o.green, blue - o.blue).all { kotlin.math.abs(it) < .03f }
}
