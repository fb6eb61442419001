// Stands in for androidx.activity.compose's rememberLauncherForActivityResult and ManagedActivityResultLauncher.
package androidx.activity.compose

import android.content.Intent
import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContract
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.platform.LocalContext

/** Starts the contract's intent for a result; the result comes back through the activity's onActivityResult. */
class ManagedActivityResultLauncher<I, O> internal constructor(
    private val activity: ComponentActivity,
    private val contract: ActivityResultContract<I, O>,
    onResult: State<(O) -> Unit>,
) {
    internal val requestCode = activity.registerForResult { code, data: Intent? ->
        onResult.value(contract.parseResult(code, data))
    }

    fun launch(input: I) {
        @Suppress("DEPRECATION")
        activity.startActivityForResult(contract.createIntent(activity, input), requestCode)
    }
}

@Composable
fun <I, O> rememberLauncherForActivityResult(
    contract: ActivityResultContract<I, O>,
    onResult: (O) -> Unit,
): ManagedActivityResultLauncher<I, O> {
    val activity = LocalContext.current as ComponentActivity
    val current = rememberUpdatedState(onResult)
    // The launcher is kept with remember alone, whereas androidx keys its registration through
    // rememberSaveable so a result still reaches it after the activity is recreated.
    val launcher = remember(activity, contract) { ManagedActivityResultLauncher(activity, contract, current) }
    DisposableEffect(launcher) {
        onDispose { activity.unregisterForResult(launcher.requestCode) }
    }
    return launcher
}
