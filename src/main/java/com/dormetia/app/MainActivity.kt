/*
 * Creates one Prefs, Api and AppState per activity creation, hands the state to the Compose root,
 * and runs a ping loop that lives only while the activity is started.
 */
package com.dormetia.app

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.dormetia.app.data.Api
import com.dormetia.app.data.Prefs
import com.dormetia.app.data.json
import com.dormetia.app.ui.AppState
import com.dormetia.app.ui.DormetiaApp
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        val prefs = Prefs(applicationContext)
        // Api and AppState receive the same Prefs instance, so both read and write one shared
        // store.
        val api = Api(applicationContext, prefs)
        val state = AppState(api, prefs)
        setContent { DormetiaApp(state) }

        // Ping the server once a minute while the activity is started; failures are ignored.
        lifecycleScope.launch {
            // The block is cancelled when the activity falls below STARTED and rerun on each
            // return, so every restart sends a ping at once.
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                while (true) {
                    runCatching {
                        state.api.post("/hit", json("ping" to 1, "path" to "app"))
                    }
                    // Suspending here is where cancellation from stopping the activity ends the
                    // loop.
                    delay(60_000)
                }
            }
        }
    }
}
