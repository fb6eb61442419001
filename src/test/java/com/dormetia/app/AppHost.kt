/*
 * What every test of a job shares: the server stand-in on a free port with the app's server
 * address pointed at it, MainActivity built under Robolectric and its content hosted in a compose
 * test host, and a plain HTTP session for setting the stand-in up as other users would.
 */
package com.dormetia.app

import android.content.Context
import android.os.Looper
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.test.IdlingResource
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import com.dormetia.server.Backend
import com.dormetia.server.startServer
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** A user of the stand-in, talking to it over HTTP with its own session cookie. */
class Session(private val base: String) {
    var sid: String? = null

    fun call(method: String, path: String, body: JSONObject? = null): JSONObject {
        val req = Request.Builder().url(base + path)
            .method(method, body?.toString()?.toRequestBody("application/json".toMediaType()))
        sid?.let { req.header("Cookie", "sid=$it") }
        http.newCall(req.build()).execute().use { res ->
            res.headers("Set-Cookie").firstOrNull { it.startsWith("sid=") }?.let { sid = it.substringAfter("sid=").substringBefore(';') }
            val o = JSONObject(res.body!!.string())
            check(res.isSuccessful) { "$method $path: ${res.code} $o" }
            return o
        }
    }

    companion object {
        val http = OkHttpClient()
    }
}

@RunWith(RobolectricTestRunner::class)
abstract class AppHost {
    @get:Rule
    val compose = createComposeRule()
    lateinit var backend: Backend
    lateinit var base: String
    lateinit var activity: ActivityController<MainActivity>
    private lateinit var focus: FocusManager
    val prefs get() = RuntimeEnvironment.getApplication().getSharedPreferences("dormetia", Context.MODE_PRIVATE)

    /** Settings of the stand-in for this test; null keeps its settings file. */
    open val settings: JSONObject? = null

    @Before
    fun startBackend() {
        backend = settings?.let { Backend(it).start(0) } ?: startServer(0)
        base = "http://127.0.0.1:${backend.port}"
        prefs.edit().putString("server", base).putString("lang", "en").commit()
    }

    @After
    fun stopBackend() = backend.stop()

    fun admin() = Session(base).apply { call("POST", "/login", JSONObject().put("phone", "0700000000").put("password", "admin-standin")) }

    /** Signs a user up; a business is approved by the admin and topped up with [balance] when given. */
    fun user(role: String, phone: String, name: String = "Amina Otieno", balance: Long = 0): Session {
        val s = Session(base)
        val u = s.call("POST", "/signup", JSONObject().put("role", role).put("name", name).put("phone", phone)
            .put("password", "pass1234").put("business_name", "Amina Shop").put("location", "Arusha")).getJSONObject("user")
        if (role == "business") {
            val admin = admin()
            admin.call("PATCH", "/admin/users/${u.getInt("id")}", JSONObject().put("status", "active"))
            if (balance > 0) {
                val d = s.call("POST", "/biz/deposits", JSONObject().put("channel", "mpesa").put("amount", balance)
                    .put("ref", "R1").put("receipt", "data:image/jpeg;base64,AA=="))
                admin.call("POST", "/admin/deposits/${d.getInt("id")}", JSONObject().put("action", "approve"))
            }
        }
        return s
    }

    /** Starts the app the way a user does, signed in as [session] when one is given. */
    fun launch(session: Session? = null) {
        session?.sid?.let { prefs.edit().putString("cookie", it).commit() }
        activity = Robolectric.buildActivity(MainActivity::class.java).setup()
        compose.setContent {
            focus = LocalFocusManager.current
            activity.get().content!!()
        }
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * The compose host asks this whenever it waits for idleness: idling the main Looper there lets
     * work that resumes on Dispatchers.Main run while it waits.
     */
    @Before
    fun idleMainLooperWhileWaiting() = compose.registerIdlingResource(object : IdlingResource {
        override val isIdleNow: Boolean
            get() {
                if (Looper.myLooper() == Looper.getMainLooper()) idle()
                return true
            }
    })

    /** Steps frames until [condition] holds; the host's own waitUntil never gives up, which would hang a failing test. */
    private fun until(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "Timed out waiting for $what" }
            idle()
            compose.mainClock.advanceTimeByFrame()
        }
    }

    fun waitFor(text: String, substring: Boolean = false): SemanticsNodeInteraction {
        until(text) { compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }
        return compose.onAllNodesWithText(text, substring).onFirstNode()
    }

    /**
     * Runs [action] and waits for the toast it shows. The host's clock is stepped by hand meanwhile:
     * left to itself, waiting for idleness would run the clock past the toast's few seconds.
     */
    fun toast(text: String, inspect: (SemanticsNodeInteraction) -> Unit = {}, action: () -> Unit) {
        compose.mainClock.autoAdvance = false
        try {
            action()
            val end = System.currentTimeMillis() + 20_000
            while (compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isEmpty()) {
                check(System.currentTimeMillis() < end) { "No toast $text" }
                idle()
                compose.mainClock.advanceTimeByFrame()
            }
            inspect(compose.onAllNodesWithText(text, substring = true).onFirstNode())
        } finally {
            compose.mainClock.autoAdvance = true
        }
    }

    fun gone(text: String, substring: Boolean = false) =
        until("no $text") { compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isEmpty() }

    fun click(text: String) {
        waitFor(text).performScrollToIfPossible().performClick()
        idle()
    }

    /** Types into a field, then lets go of it: a focused field's blinking cursor never lets the host idle. */
    fun type(label: String, value: String) {
        waitFor(label).performScrollToIfPossible().performTextInput(value)
        compose.runOnUiThread { focus.clearFocus(force = true) }
    }

    private fun SemanticsNodeInteraction.performScrollToIfPossible() = apply { runCatching { performScrollTo() } }

    private fun androidx.compose.ui.test.SemanticsNodeInteractionCollection.onFirstNode() = get(0)

    fun shows(text: String) = compose.onNodeWithText(text).assertExists()
}
