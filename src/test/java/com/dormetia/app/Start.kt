/*
 * The start: runs the server stand-in on a free 127.0.0.1 port, points the server-address setting
 * at it, builds MainActivity under Robolectric, hosts the content it set in a compose test host and
 * writes what the screen shows to target/start.png. Not a test: run it with -Dtest=Start.
 */
package com.dormetia.app

import android.content.Context
import android.os.Looper
import androidx.compose.ui.graphics.toAwtImage
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onRoot
import com.dormetia.server.startServer
import java.io.File
import javax.imageio.ImageIO
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class Start {
    @get:Rule
    val compose = createComposeRule()

    @Test
    fun start() {
        val backend = startServer(0)
        RuntimeEnvironment.getApplication().getSharedPreferences("dormetia", Context.MODE_PRIVATE)
            .edit().putString("server", "http://127.0.0.1:${backend.port}").commit()

        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        compose.setContent { activity.content!!() }
        // The screen settles once the boot's requests are answered and their results drawn.
        repeat(30) {
            shadowOf(Looper.getMainLooper()).idle()
            compose.waitForIdle()
            Thread.sleep(100)
        }

        val out = File("target/start.png")
        ImageIO.write(compose.onRoot().captureToImage().toAwtImage(), "png", out)
        println("wrote ${out.absolutePath}")
    }
}
