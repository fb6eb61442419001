// Stands in for androidx.activity's ComponentActivity and enableEdgeToEdge (Google's Maven is out of reach).
package androidx.activity

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.View
import androidx.compose.runtime.Composable
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry

/** An Activity that drives a LifecycleRegistry from its callbacks and hands activity results to launchers. */
open class ComponentActivity : Activity(), LifecycleOwner {
    private val registry = LifecycleRegistry(this)
    private val results = HashMap<Int, (Int, Intent?) -> Unit>()
    private var nextRequest = 1

    override val lifecycle: Lifecycle get() = registry

    /** The composable content given to setContent, kept for the host that shows it. */
    var content: (@Composable () -> Unit)? = null
        internal set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        registry.handleLifecycleEvent(Lifecycle.Event.ON_CREATE)
    }

    override fun onStart() {
        super.onStart()
        registry.handleLifecycleEvent(Lifecycle.Event.ON_START)
    }

    override fun onResume() {
        super.onResume()
        registry.handleLifecycleEvent(Lifecycle.Event.ON_RESUME)
    }

    override fun onPause() {
        registry.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE)
        super.onPause()
    }

    override fun onStop() {
        registry.handleLifecycleEvent(Lifecycle.Event.ON_STOP)
        super.onStop()
    }

    override fun onDestroy() {
        registry.handleLifecycleEvent(Lifecycle.Event.ON_DESTROY)
        super.onDestroy()
    }

    /**
     * Request codes count up from 1 and are not saved with the instance state, as androidx's
     * registry saves them, so recreating the activity loses them.
     */
    internal fun registerForResult(onResult: (Int, Intent?) -> Unit): Int =
        nextRequest++.also { results[it] = onResult }

    internal fun unregisterForResult(requestCode: Int) {
        results.remove(requestCode)
    }

    @Deprecated("Activity results reach the launcher that asked for them")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        val onResult = results[requestCode]
        if (onResult != null) onResult(resultCode, data) else super.onActivityResult(requestCode, resultCode, data)
    }
}

/** Lays the window out behind transparent system bars. */
@Suppress("DEPRECATION")
fun ComponentActivity.enableEdgeToEdge() {
    if (Build.VERSION.SDK_INT >= 30) {
        window.setDecorFitsSystemWindows(false)
    } else {
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
    }
    // Both bars become fully transparent with no icon-contrast setting, whereas androidx picks
    // light or dark icons and may keep a scrim behind the navigation bar.
    window.statusBarColor = Color.TRANSPARENT
    window.navigationBarColor = Color.TRANSPARENT
}
