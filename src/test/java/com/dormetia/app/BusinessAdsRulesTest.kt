/*
 * Tests the ad editor's helpers directly, outside any screen: pickVideo's checks on a picked file,
 * the video field saveCampaign sends, commissionText's wording and the number formatters. Picks
 * use PickedMedia content URIs whose size, duration and first frame Robolectric's retriever shadow
 * reports. Saves go to the test server under a business session stored as the app's cookie.
 * Results are read from the editor's mutable state, from AppState.toast and from the campaign the
 * server stores.
 */
package com.dormetia.app

import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Text
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.mutableStateOf
import com.dormetia.app.data.Api
import com.dormetia.app.data.I18n
import com.dormetia.app.data.LocalI18n
import com.dormetia.app.data.Prefs
import com.dormetia.app.data.VideoInfo
import com.dormetia.app.ui.AppState
import com.dormetia.app.ui.LocalApp
import com.dormetia.app.ui.components.compact
import com.dormetia.app.ui.components.money
import com.dormetia.app.ui.components.num
import com.dormetia.app.ui.screens.commissionText
import com.dormetia.app.ui.screens.pickVideo
import com.dormetia.app.ui.screens.saveCampaign
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment

/** The rules the business ads rest on: the video checks, the video a save sends, and how amounts read. */
class BusinessAdsRulesTest : AppHost() {
    private val context get() = RuntimeEnvironment.getApplication()
    private val app by lazy { Prefs(context).let { AppState(Api(context, it), it) } }

    /** The editor's video and image state after picking [uri] for [ad], with [image] already chosen. */
    private inner class Picked(uri: Uri, ad: JSONObject = JSONObject(), image: String? = null) {
        val videoUri = mutableStateOf<Uri?>(null)
        val info = mutableStateOf<VideoInfo?>(null)
        /**
         * Starts with an earlier upload and the removal flag set, so each check shows whether a
         * pick clears them.
         */
        val uploaded = mutableStateOf<String?>("/media/old.mp4")
        val remove = mutableStateOf(true)
        val image = mutableStateOf(image)
        val preview = mutableStateOf<Bitmap?>(null)
        init {
            // The toast is cleared first, so each assertion sees only this pick's message.
            app.toast = null
            runBlocking { pickVideo(app, context, uri, ad, videoUri, info, uploaded, remove, this@Picked.image, preview) }
        }
    }

    @Test
    fun pickVideoRefusesWrongTypeSizeOrLengthAndTakesThePosterOnlyWithoutImage() {
        // The bad picks are a URI with no backing file, a wrong type, one byte over 16,777,216,
        // and 1 ms over 91,000.
        for ((uri, message) in listOf(
            Uri.parse("content://picked.media/missing.mp4") to "This file is not a valid video",
            PickedMedia.video("a.avi", 1000, 10_000, "video/x-msvideo") to "Video must be MP4, WEBM or MOV",
            PickedMedia.video("b.mp4", 16_777_217, 10_000) to "Video is too large (max 16MB)",
            PickedMedia.video("c.mp4", 1000, 91_001) to "The video is too long. Maximum 90 seconds.")) {
            val p = Picked(uri)
            // A refusal shows its message as an error toast and leaves every field as it was.
            assertEquals(message to true, app.toast)
            assertNull(p.videoUri.value)
            assertEquals("/media/old.mp4", p.uploaded.value)
            assertNull(p.image.value)
        }

        // 16,777,216 bytes and 91,000 ms are accepted, while one more of either is refused above.
        val limit = PickedMedia.video("d.webm", 16_777_216, 91_000, "video/webm")
        Picked(limit).run {
            assertNull(app.toast)
            // An accepted pick records the video, drops the earlier upload and the removal flag,
            // and takes the first frame as a JPEG image with a preview.
            assertEquals(limit, videoUri.value)
            assertEquals(VideoInfo("video/webm", 16_777_216, 91_000, image.value), info.value)
            assertNull(uploaded.value)
            assertEquals(false, remove.value)
            assertTrue(image.value!!.startsWith("data:image/jpeg;base64,"))
            assertNotNull(preview.value)
        }
        val mov = PickedMedia.video("e.mov", 1000, 5_000, "video/quicktime")
        // When the ad already has an image, or one is already chosen, the frame is not taken.
        assertNull(Picked(mov, JSONObject().put("image", "/media/ad.jpg")).image.value)
        assertEquals("data:image/png;base64,AA==", Picked(mov, image = "data:image/png;base64,AA==").image.value)
    }

    @Test
    fun saveSendsAnUploadedVideoBeforeARemovalAndOmitsTheFieldOtherwise() {
        val biz = user("business", "0711000050")
        prefs.edit().putString("cookie", biz.sid).commit()
        val ad = biz.call("POST", "/biz/campaigns", JSONObject().put("title", "Soap").put("commission_value", 10)).getJSONObject("campaign")
        // Saves the ad with the given video state and returns the video path the server then
        // stores.
        fun save(videoUri: Uri? = null, uploaded: String? = null, remove: Boolean = false): String {
            val info = videoUri?.let { VideoInfo("video/mp4", 2048, 5_000, null) }
            runBlocking {
                saveCampaign(app, context, false, ad, {}, mutableStateOf(false), mutableStateOf(videoUri), mutableStateOf(uploaded),
                    mutableStateOf(""), mutableStateOf(info), mutableStateOf("Soap"), mutableStateOf(""), mutableStateOf("5000"),
                    mutableStateOf("percent"), mutableStateOf("10"), mutableStateOf(""), mutableStateOf(null), mutableStateOf(remove))
            }
            assertEquals("Ad saved" to false, app.toast)
            return biz.call("GET", "/biz/campaigns").getJSONArray("campaigns").getJSONObject(0).getString("video")
        }

        // A new upload with removal also set: the upload wins and is stored under /media.
        val uploaded = save(PickedMedia.video("f.mp4", 2048, 5_000), remove = true)
        assertTrue(uploaded.matches(Regex("/media/video-\\d+\\.mp4")))
        // With no new video and no removal the field is omitted, so the stored video stays.
        assertEquals(uploaded, save())
        // With that path already uploaded, the same path is stored again rather than a new one.
        assertEquals(uploaded, save(PickedMedia.video("f.mp4", 2048, 5_000), uploaded, remove = true))
        // Removal alone clears the video to an empty string.
        assertEquals("", save(remove = true))
    }

    @Test
    fun commissionReadsAsViewsPercentOrFixed() {
        compose.setContent {
            CompositionLocalProvider(LocalApp provides app, LocalI18n provides I18n("en")) {
                Column {
                    // A views ad reads by its rate per 100 views, whatever its commission type.
                    Text(commissionText(JSONObject().put("kind", "views").put("view_rate", 500).put("commission_type", "percent")))
                    Text(commissionText(JSONObject().put("commission_type", "percent").put("commission_value", 15)))
                    Text(commissionText(JSONObject().put("commission_type", "fixed").put("commission_value", 2500)))
                    // Missing fields read as a fixed commission of 0.
                    Text(commissionText(JSONObject()))
                }
            }
        }
        shows("500 TZS per 100 views")
        shows("15% of sale")
        shows("2,500 TZS per sale")
        shows("0 TZS per sale")
    }

    @Test
    fun amountsReadWithSeparatorsAndShortSuffixes() {
        assertEquals("1,234,567", num(1_234_567))
        assertEquals("1,500 TZS", money(1500, "TZS"))
        // compact keeps full digits below 100,000, then uses K, M or B with up to two decimals and
        // no trailing zeros: 1,234,567 reads 1.23M.
        assertEquals(listOf("99,999", "100K", "250K", "-150.5K", "1.23M", "1M", "2.5B"),
            listOf(99_999.0, 100_000.0, 250_000.0, -150_500.0, 1_234_567.0, 1_000_000.0, 2_500_000_000.0).map(::compact))
    }
}
