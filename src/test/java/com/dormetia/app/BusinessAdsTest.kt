/*
 * Drives the business home and ads screens through MainActivity against the test server.
 * PickedMedia is a content provider that serves cache files as picked media, taking the type from
 * the URI and registering a duration and first frame with Robolectric's MediaMetadataRetriever
 * shadow. pick answers the system picker the app started with such a URI. Tests seed users,
 * deposits, clicks and sales over HTTP, then check home totals and banners, pausing ads, creating
 * and editing ads with an image, and refusing, uploading and removing a video.
 */
package com.dormetia.app

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.ParcelFileDescriptor
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import okhttp3.Request
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.util.DataSource
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.RandomAccessFile

/** Serves files of the app's cache as picked media, of the type the address names (`?type=`). */
class PickedMedia : ContentProvider() {
    override fun onCreate() = true
    /**
     * The MIME type comes from the type query parameter, so one provider can report whatever type
     * a test needs.
     */
    override fun getType(uri: Uri) = uri.getQueryParameter("type")
    /**
     * Opens the cache file named by the last path segment, which leaves out the query.
     */
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(File(context!!.cacheDir, uri.lastPathSegment!!), ParcelFileDescriptor.MODE_READ_ONLY)
    /**
     * The other operations return null or zero.
     */
    override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?): Cursor? = null
    override fun insert(uri: Uri, v: ContentValues?): Uri? = null
    override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
    override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0

    companion object {
        /** A picked video of [bytes] bytes and [ms] milliseconds with a first frame, as the retriever will read it. */
        fun video(name: String, bytes: Long, ms: Long, type: String = "video/mp4"): Uri {
            val context: Context = RuntimeEnvironment.getApplication()
            // Registers the provider under the picked.media authority before any of its URIs is
            // resolved.
            Robolectric.setupContentProvider(PickedMedia::class.java, "picked.media")
            // Sets the file to the exact length without writing content, so a size check sees the
            // given byte count.
            RandomAccessFile(File(context.cacheDir, name), "rw").use { it.setLength(bytes) }
            val uri = Uri.parse("content://picked.media/$name?type=$type")
            // The retriever shadow keys its metadata by data source, so the app must read the same
            // URI.
            val source = DataSource.toDataSource(context, uri)
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, "$ms")
            // The frame time is a third of the duration in microseconds, capped at one second:
            // 10,000 ms gives 1,000,000 and 1,500 ms gives 500,000.
            ShadowMediaMetadataRetriever.addFrame(source, minOf(1_000_000L, ms * 1000 / 3), Bitmap.createBitmap(320, 180, Bitmap.Config.ARGB_8888))
            return uri
        }
    }
}

/** Business home and ads, through MainActivity. */
class BusinessAdsTest : AppHost() {
    /**
     * Creates an ad priced 5,000 with a 10% commission, with no image when image is empty.
     */
    private fun ad(biz: Session, image: String = "") = biz.call("POST", "/biz/campaigns", JSONObject()
        .put("title", "Soap").put("price", 5000).put("commission_type", "percent").put("commission_value", 10).put("image", image))
        .getJSONObject("campaign")

    /**
     * A real JPEG, so the picked image can be decoded.
     */
    private fun jpeg() = ByteArrayOutputStream().also { Bitmap.createBitmap(320, 180, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }.toByteArray()

    /** Answers the system picker the app started with [uri]. */
    private fun pick(uri: Uri) {
        // Takes the intent the activity last started for a result and answers it with uri, as the
        // system picker would.
        val a = shadowOf(activity.get())
        a.receiveResult(a.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(uri))
        idle()
    }

    /**
     * Writes bytes to a cache file and returns its file URI.
     */
    private fun file(name: String, bytes: ByteArray) = Uri.fromFile(File(activity.get().cacheDir, name).apply { writeBytes(bytes) })

    private fun replace(label: String, value: String) {
        waitFor(label).performTextReplacement(value)
        // Typing nothing after the replacement clears focus the way type does.
        type(label, "")
    }

    private fun newAd() {
        compose.onNodeWithContentDescription("New ad").performClick()
        waitFor("New ad")
    }

    @Test
    fun homeShowsBannersThenStoredActivity() {
        val biz = Session(base)
        // Signed up but not approved and with no deposit, so both banners show.
        val u = biz.call("POST", "/signup", JSONObject().put("role", "business").put("name", "Amina Otieno").put("phone", "0711000010")
            .put("password", "pass1234").put("business_name", "Amina Shop")).getJSONObject("user")
        launch(biz)
        waitFor("Hello, Amina Shop")
        shows("Your account is waiting for admin approval.")
        shows("None yet")
        // The no-balance banner opens the top-up history.
        click("No balance: promoters can't see your ads until you top up.")
        waitFor("History")

        // Approved, topped up, one click and one sale of 20,000 at 10%: commission 2,000 and fee 400.
        val admin = admin()
        admin.call("PATCH", "/admin/users/${u.getInt("id")}", JSONObject().put("status", "active"))
        val d = biz.call("POST", "/biz/deposits", JSONObject().put("channel", "mpesa").put("amount", 50000).put("ref", "R1")
            .put("receipt", "data:image/jpeg;base64,AA=="))
        admin.call("POST", "/admin/deposits/${d.getInt("id")}", JSONObject().put("action", "approve"))
        val id = ad(biz).getInt("id")
        val code = user("promoter", "0711000011", "Neema Said").call("POST", "/promo/campaigns/$id/join", JSONObject()).getString("code")
        Session.http.newCall(Request.Builder().url("$base/p/$code").build()).execute().close()
        biz.call("POST", "/biz/sales", JSONObject().put("code", code).put("amount", 20000))

        click("Home")
        // Wallet: 50,000 − 2,000 commission − 400 fee = 47,600.
        waitFor("47,600", substring = true)
        gone("Your account is waiting for admin approval.")
        gone("No balance: promoters can't see your ads until you top up.")
        waitFor("20,000", substring = true)
        // The sale's cost to the business: 2,000 + 400 = 2,400.
        waitFor("2,400", substring = true)
        // One sale over one click converts 100%.
        waitFor("100.0%")
        shows("Neema Said")
        shows(code)
        shows("1 sales")
        shows("Last 14 days")
        // Each home shortcut opens its own screen.
        click("New ad")
        waitFor("My ads")
        click("Home")
        click("Top up")
        waitFor("History")
        click("Home")
        click("Confirm")
        waitFor("Confirm a sale")
    }

    @Test
    fun adsListPauseAndResume() {
        val biz = user("business", "0711000020", balance = 10000)
        ad(biz, "data:image/jpeg;base64," + java.util.Base64.getEncoder().encodeToString(jpeg()))
        launch(biz)
        click("Ads")
        waitFor("Soap")
        // A percent commission reads as a share of the sale.
        shows("💸 10% of sale")
        shows("5,000 TZS")
        shows("0 promoters · 0 clicks · 0 sales")
        gone("Paused")
        // Pause sets the server status to paused and shows a Paused tag until the ad is resumed.
        click("Pause")
        waitFor("Paused")
        waitFor("Resume")
        assertEquals("paused", biz.call("GET", "/biz/campaigns").getJSONArray("campaigns").getJSONObject(0).getString("status"))
        click("Resume")
        waitFor("Pause")
        gone("Paused")
    }

    @Test
    fun createAndEditAnAdWithAnImage() {
        val biz = user("business", "0711000030", balance = 10000)
        launch(biz)
        click("Ads")
        waitFor("No ads yet. Tap + to create one.")
        newAd()
        // Cancel closes the editor without saving.
        click("Cancel")
        gone("Product / service")
        newAd()
        shows("Platform fee: 20% on top of each commission.")
        click("Choose image")
        pick(file("photo.jpg", jpeg()))
        waitFor("Change image")
        type("Product / service", "Soap")
        // The typed 1,500 is kept as digits only, 1500.
        type("Price (TZS)", "1,500")
        shows("1500")
        click("Fixed amount")
        // Typing 2.5 into an amount in TZS keeps digits only, giving 25.
        replace("Commission (TZS)", "2.5")
        shows("25")
        click("Save")
        waitFor("Soap")
        shows("💸 25 TZS per sale")
        val saved = biz.call("GET", "/biz/campaigns").getJSONArray("campaigns").getJSONObject(0)
        assertTrue(saved.getString("image").startsWith("data:image/jpeg;base64,"))
        assertEquals(1500, saved.getInt("price"))

        click("Edit")
        waitFor("Edit ad")
        shows("Change image")
        replace("Product / service", "Soap XL")
        // Switching to Percentage keeps the value 25, which now reads as 25%.
        click("Percentage")
        click("Save")
        waitFor("Soap XL")
        shows("💸 25% of sale")
        // Editing updates the same ad rather than adding another.
        assertEquals(1, biz.call("GET", "/biz/campaigns").getJSONArray("campaigns").length())
    }

    @Test
    fun videoIsRefusedOrAcceptedUploadedAndRemoved() {
        val biz = user("business", "0711000040", balance = 10000)
        ad(biz)
        launch(biz)
        click("Ads")
        click("Edit")
        val hint = "MP4, up to 90 seconds and 16MB. If you add no image, the first frame of the video is used."
        waitFor(hint)
        // The bad picks are a GIF type, 20,000,000 bytes and 120 s. Each one leaves the editor as
        // it was, with the hint and no image.
        for ((uri, message) in listOf(
            PickedMedia.video("a.gif", 1000, 10_000, "image/gif") to "Video must be MP4, WEBM or MOV",
            PickedMedia.video("b.mp4", 20_000_000, 10_000) to "Video is too large (max 16MB)",
            PickedMedia.video("c.mp4", 1000, 120_000) to "The video is too long. Maximum 90 seconds.")) {
            click("Add video")
            toast(message) { pick(uri) }
            shows(hint)
            shows("Choose image")
        }
        click("Add video")
        // 5,242,880 bytes reads as 5.0 MB, and 45,500 ms as 45 seconds with the fraction dropped.
        pick(PickedMedia.video("d.mp4", 5_242_880, 45_500))
        waitFor("New video: 45 seconds · 5.0 MB")
        // The first frame becomes the image, so the button changes.
        shows("Change image")
        click("Save")
        waitFor("Pause")
        val saved = biz.call("GET", "/biz/campaigns").getJSONArray("campaigns").getJSONObject(0)
        assertTrue(saved.getString("video").matches(Regex("/media/video-\\d+\\.mp4")))
        assertTrue(saved.getString("image").startsWith("data:image/jpeg;base64,"))
        // The file served back has every uploaded byte.
        assertEquals(5_242_880, Session.http.newCall(Request.Builder().url(base + saved.getString("video")).build()).execute().use { it.body!!.bytes().size })

        click("Edit")
        waitFor("This ad has a video.")
        // Removing the video makes the save store an empty string.
        click("Remove video")
        waitFor(hint)
        click("Save")
        waitFor("Pause")
        assertEquals("", biz.call("GET", "/biz/campaigns").getJSONArray("campaigns").getJSONObject(0).getString("video"))
    }
}
