/*
 * Drives the promoter's side of the app against the server that AppHost provides, and also checks
 * the caption builder and two composables on their own. Helpers create a business with one ad, a
 * promoter's code, an uploaded video and pretend installed apps. Tests then tap through the Home
 * and Find tabs and check the screen, the intents the app starts, the clipboard and the server's
 * records. The helpers share the application's clipboard and package manager and the launched
 * activity's queue of started intents; share() and the video test take intents off that queue one
 * at a time. host() must run before any wait on a lone composable.
 */
package com.dormetia.app

import android.app.Activity
import android.content.ClipboardManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.net.Uri
import android.util.Base64
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import com.dormetia.app.data.Api
import com.dormetia.app.data.I18n
import com.dormetia.app.data.LocalI18n
import com.dormetia.app.data.Prefs
import com.dormetia.app.ui.AppState
import com.dormetia.app.ui.LocalApp
import com.dormetia.app.ui.screens.ViewTerms
import com.dormetia.app.ui.screens.ViewsDialog
import com.dormetia.app.ui.screens.caption
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.io.FileOutputStream

/** A promoter's Home and Find tabs: promoting an ad, the dashboard, sharing, copying, watching and reporting views. */
class PromoterTest : AppHost() {
    /**
     * A getter, so each use reads the current application.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Reads the first clip item as text; the !! makes a test fail if nothing was ever copied.
     */
    private val clip get() = (app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!.getItemAt(0).text.toString()
    /**
     * The share test reads these bytes back through the content URI, which proves the shared file
     * is the ad's image byte for byte.
     */
    private val image = byteArrayOf(1, 2, 3, 4)
    /**
     * Repeated so that the Find card cuts the text short and offers "Read more" and "Show less".
     */
    private val about = "Fresh mango juice pressed every morning from the sweetest mangoes of the coast. ".repeat(6)

    /** An approved business with money and one ad (id 1) with an image. */
    private fun business(): Session = user("business", "0720000001", balance = 50_000).apply {
        // The first ad on the fresh server, so it gets id 1; video() and promoter() both rely on
        // that id.
        call("POST", "/biz/campaigns", JSONObject().put("title", "Mango juice").put("description", about).put("price", 1500)
            .put("commission_type", "percent").put("commission_value", 10).put("discount_text", "2 for 2,500")
            .put("image", "data:image/jpeg;base64," + Base64.encodeToString(image, Base64.NO_WRAP)))
    }

    /** Gives [biz]'s ad a video of [bytes], uploaded the way the ad editor does; returns its path. */
    private fun video(biz: Session, bytes: ByteArray): String {
        // A raw OkHttp request, because the body is the video's bytes and not JSON; the sid cookie
        // makes the upload count as the business's.
        val req = Request.Builder().url("$base/biz/videos").header("Cookie", "sid=${biz.sid}").post(bytes.toRequestBody("video/mp4".toMediaType()))
        // use closes the response once the url is read.
        val url = Session.http.newCall(req.build()).execute().use { JSONObject(it.body!!.string()).getString("url") }
        // Attaches the uploaded path to ad 1, as the editor would.
        biz.call("PATCH", "/biz/campaigns/1", JSONObject().put("video", url))
        return url
    }

    /** A promoter who promotes the ad; returns the promoter and the code. */
    private fun promoter(): Pair<Session, String> = user("promoter", "0711000001").let { it to it.call("POST", "/promo/campaigns/1/join", JSONObject()).getString("code") }

    /** Makes starting an activity fail unless an app answers it; each of [packages] gets one activity matching [filter]. */
    private fun installed(filter: IntentFilter, vararg packages: String) {
        // With checking on, startActivity throws when nothing resolves the intent. Called with no
        // packages, this only switches checking on, so every matching start fails.
        shadowOf(app).checkActivities(true)
        // Implicit starts resolve only to activities that carry the default category.
        filter.addCategory(Intent.CATEGORY_DEFAULT)
        for (p in packages) {
            val c = ComponentName(p, "$p.Main")
            // Filters build up across calls: a later call adds packages beside the earlier ones
            // rather than replacing them.
            shadowOf(app.packageManager).addActivityIfNotPresent(c)
            shadowOf(app.packageManager).addIntentFilterForActivity(c, filter)
        }
    }

    /** Taps [button] and waits for [message]; the button is brought into view first, as scrolling needs the clock toast() stops. */
    private fun tap(button: String, message: String) {
        // The message must be absent before the tap, so the toast awaited next comes from this
        // tap. share() shows the same text on each call.
        gone(message)
        // Any failure of the wait or the scroll is swallowed, so a button that can't be scrolled
        // to is still clicked.
        runCatching { waitFor(button).performScrollTo() }
        toast(message) { click(button) }
    }

    /** Posts the first ad to WhatsApp Status and returns what the app started. */
    private fun share(): Intent {
        tap("Post to WhatsApp Status", "Caption copied too. Paste it if WhatsApp doesn't add it.")
        // Takes the intent off the activity's queue, so each share() returns the next one started.
        return shadowOf(activity.get()).nextStartedActivity
    }

    @Test
    fun findAndPromoteAnAd() {
        val promoter = user("promoter", "0711000001")
        launch(promoter)
        waitFor("You haven't picked an ad yet.")
        click("Find")
        // No business exists yet. Going Home and back to Find makes the list load again and pick
        // up the ad created next.
        waitFor("No ads right now.")
        business()
        click("Home")
        click("Find")
        waitFor("Mango juice")
        shows("Amina Shop  ·  📍 Arusha")
        shows("💸 10% of sale")
        shows("1,500 TZS")
        shows("🎁 2 for 2,500")
        shows("0 sales so far")
        click("Read more")
        click("Show less")
        waitFor("Read more")
        tap("Promote this ad", "You got code ")
        // The code is read from the server and must then appear on the card.
        val code = promoter.call("GET", "/promo/promotions").getJSONArray("promotions").getJSONObject(0).getString("code")
        waitFor(code)
        shows("Your code: ")
        shows("Post to WhatsApp Status")
        shows("Copy")
        click("My ads")
        waitFor("0 clicks · 0 sales · 0 views · 0 TZS")
    }

    @Test
    fun homeShowsTheDashboardAndTheAdsBeingPromoted() {
        val biz = business()
        val (promoter, code) = promoter()
        // Opening the promo link counts one click; the response is only closed.
        Session.http.newCall(Request.Builder().url("$base/p/$code").build()).execute().close()
        // 10% of 10,000 gives the promoter 1,000 TZS.
        biz.call("POST", "/biz/sales", JSONObject().put("code", code).put("amount", 10_000).put("note", ""))
        launch(promoter)
        waitFor("Hello, Amina")
        waitFor("1,000  TZS")
        shows("Total earned: 1,000 TZS")
        for (label in listOf("Sales", "Clicks", "Views", "Total earned", "Conversion", "Last 14 days", "Promoting")) waitFor(label)
        // One sale from one click.
        waitFor("100.0%")
        shows("Tip: post only 1–2 ads a day. People mute statuses full of ads.")
        shows("💸 You earn 10% of sale")
        shows(code)
        shows("1 clicks · 1 sales · 0 views · 1,000 TZS")
        click("Withdraw")
        waitFor("Available to withdraw to M-Pesa")
        click("Home")
        click("Find ads")
        waitFor("Available ads")
    }

    @Test
    fun postToWhatsAppStatusTriesWhatsAppThenBusinessThenAChooser() {
        val biz = business()
        val (promoter, code) = promoter()
        launch(promoter)
        waitFor(code)
        // At first only the system answers a chooser, so the share falls back to one.
        installed(IntentFilter(Intent.ACTION_CHOOSER), "android")
        val chooser = share()
        // With only WhatsApp Business able to send, the share is addressed to it.
        installed(IntentFilter(Intent.ACTION_SEND, "*/*"), "com.whatsapp.w4b")
        assertEquals("com.whatsapp.w4b", share().getPackage())
        // Now both apps are installed, and plain WhatsApp is picked first.
        installed(IntentFilter(Intent.ACTION_SEND, "*/*"), "com.whatsapp")
        assertEquals("com.whatsapp", share().getPackage())
        // The chooser taken by the first share still wraps the full send intent, checked here.
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        val caption = "🔥 Mango juice — 1,500 TZS\n🎁 2 for 2,500\nOrder here 👉 $base/p/$code\nMention code: $code"
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("image/jpeg", send.type)
        assertEquals(caption, send.getStringExtra(Intent.EXTRA_TEXT))
        // This extra is the destination the send intent names for the status post.
        assertEquals("status@broadcast", send.getStringExtra("jid"))
        assertEquals(caption, clip)
        val uri = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        // The image is shared through a content URI under the app's own authority, named after the
        // code.
        assertEquals("content://com.dormetia.app.files/shared/dormetia-$code.jpg", uri.toString())
        // Only the read-grant bit is checked; other flags may be set.
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, send.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION)
        assertArrayEquals(image, app.contentResolver.openInputStream(uri)!!.readBytes())

        // From Find, an ad with a video sends the video instead.
        val movie = byteArrayOf(9, 8, 7)
        // The video is added after launch; opening Find again loads the changed ad.
        video(biz, movie)
        click("Find")
        val sent = share()
        assertEquals("com.whatsapp", sent.getPackage())
        assertEquals("video/mp4", sent.type)
        assertEquals(caption, sent.getStringExtra(Intent.EXTRA_TEXT))
        assertArrayEquals(movie, app.contentResolver.openInputStream(sent.getParcelableExtra(Intent.EXTRA_STREAM)!!)!!.readBytes())
        // The video is copied into the cache's shared folder under a name built from the code.
        assertEquals(movie.size.toLong(), File(app.cacheDir, "shared/dormetia-$code.mp4").length())
    }

    @Test
    fun copyTheCaptionAndWatchTheVideo() {
        val path = video(business(), byteArrayOf(9, 8, 7))
        val (promoter, code) = promoter()
        launch(promoter)
        waitFor(code)
        tap("Copy", "Copied")
        assertEquals("🔥 Mango juice — 1,500 TZS\n🎁 2 for 2,500\nOrder here 👉 $base/p/$code\nMention code: $code", clip)
        // A player must accept http data of any video type.
        val player = IntentFilter(Intent.ACTION_VIEW, "video/*").apply { addDataScheme("http") }
        // No package: checking is on and nothing plays video, so the app shows its notice.
        installed(player)
        tap("▶ Watch video", "No video player found")
        installed(player, "org.player")
        click("▶ Watch video")
        val watch = shadowOf(activity.get()).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, watch.action)
        // The stored path is relative, so the app prefixes the server base.
        assertEquals("$base$path", watch.dataString)
        assertEquals("video/*", watch.type)
    }

    @Test
    fun reportViewsWithAScreenshot() {
        business()
        val (promoter, code) = promoter()
        launch(promoter)
        waitFor(code)
        click("Report views")
        // The ad sets no rate, so the dialog shows 500 TZS per 100 views.
        waitFor("You earn 500 TZS for every 100 views once the admin accepts your report.")
        click("Cancel")
        gone("Number of views")
        click("Report views")
        // The field keeps only the digits of "2a50", leaving 250.
        waitFor("Number of views").performTextReplacement("2a50")
        waitFor("250")
        // 250 views hold two whole hundreds: 2 × 500 = 1,000 TZS.
        shows("Expected payout: 1,000 TZS")
        // Submitting without a screenshot is refused.
        tap("Submit", "Upload a screenshot of your status views")

        val shot = File(app.cacheDir, "shot.jpg")
        FileOutputStream(shot).use { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        click("Screenshot (proof)")
        // The picker asks only for images.
        val pick = shadowOf(activity.get()).nextStartedActivityForResult.intent
        assertEquals("image/*", pick.type)
        shadowOf(activity.get()).receiveResult(pick, Activity.RESULT_OK, Intent().setData(Uri.fromFile(shot)))
        idle()
        waitFor("Change screenshot")
        tap("Submit", "Report sent")
        // A sent report closes the dialog.
        gone("Number of views")
        val report = promoter.call("GET", "/promo/promotions").getJSONArray("promotions").getJSONObject(0)
        assertEquals(250, report.getInt("views_pending"))
    }

    @Test
    fun captionOfASaleOrAViewsAdInEnglishOrSwahili() {
        val sale = JSONObject().put("title", "Mango juice").put("price", 1500).put("discount_text", "2 for 2,500")
            .put("link", "http://x/p/AB12CD").put("code", "AB12CD")
        assertEquals("🔥 Mango juice — 1,500 TZS\n🎁 2 for 2,500\nOrder here 👉 http://x/p/AB12CD\nMention code: AB12CD", caption(sale, "TZS", "en"))
        // A zero price and an empty discount drop those parts; "sw" switches the labels.
        sale.put("price", 0).put("discount_text", "")
        assertEquals("🔥 Mango juice\nAgiza hapa 👉 http://x/p/AB12CD\nTaja code: AB12CD", caption(sale, "TZS", "sw"))
        // A views ad gives no code line, and its description is cut to 160 characters.
        val views = JSONObject(sale.toString()).put("kind", "views").put("description", "d".repeat(200))
        assertEquals("🔥 Mango juice\n${"d".repeat(160)}\n👉 http://x/p/AB12CD", caption(views, "TZS", "sw"))
        // An empty description leaves no line for it.
        assertEquals("🔥 Mango juice\n👉 http://x/p/AB12CD", caption(views.put("description", ""), "TZS", "en"))
    }

    /** Shows [content] alone, inside what the app's screens read: its state, English, and an activity. */
    private fun host(content: @Composable () -> Unit) {
        // A fresh activity serves as the context, so intents started from the content go through
        // it.
        activity = Robolectric.buildActivity(MainActivity::class.java).setup()
        // A new state over the application's own prefs, apart from any launched app.
        val state = AppState(Api(app, Prefs(app)), Prefs(app))
        compose.setContent {
            CompositionLocalProvider(LocalContext provides activity.get(), LocalApp provides state, LocalI18n provides I18n("en")) { content() }
        }
    }

    @Test
    fun payoutCountsWholeHundredsFromTheMinimumUpToTheCap() {
        // view_max caps a report's payout in TZS, as the "Up to … per report" pill in the next
        // test shows; here the cap of 200 is lower than one payout step would reach.
        val ad = JSONObject().put("kind", "views").put("view_rate", 50).put("view_min", 300).put("view_max", 200)
        host { ViewsDialog(ad, {}, {}) }
        waitFor("You earn 50 TZS for every 100 views once the admin accepts your report. Your views must reach at least 300.")
        val views = waitFor("Number of views")
        // 299 is below the 300 minimum, so 0. 399 holds three whole hundreds, 3 × 50 = 150. 1000
        // would give 10 × 50 = 500, capped at 200.
        for ((typed, payout) in listOf("299" to "0 TZS", "399" to "150 TZS", "1000" to "200 TZS")) {
            views.performTextReplacement(typed)
            waitFor("Expected payout: $payout")
        }
    }

    @Test
    fun viewTermsShowOnlyTheTermsThatApply() {
        host {
            Column {
                // 10,000 budget less 2,500 spent leaves 7,500.
                ViewTerms(JSONObject().put("view_min", 500).put("view_max", 2000).put("budget", 10_000).put("spent", 2500).put("ends_at", "2027-01-31"))
                // Spending over budget shows 0 left, not a negative amount. A minimum of 0, no cap
                // and no end date give no other pills.
                ViewTerms(JSONObject().put("budget", 1000).put("spent", 1500).put("view_min", 0))
            }
        }
        for (pill in listOf("From 500 views", "Up to 2,000 TZS per report", "7,500 TZS budget left", "Ends 2027-01-31", "0 TZS budget left")) waitFor(pill)
        // Each prefix matches one node only, so the second ViewTerms shows none of those pills.
        for (part in listOf("From", "Up to", "Ends")) assertEquals(1, compose.onAllNodesWithText(part, substring = true).fetchSemanticsNodes().size)
    }
}
