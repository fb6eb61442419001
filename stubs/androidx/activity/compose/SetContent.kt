// Stands in for androidx.activity.compose's setContent: keeps the content on the activity for the host to show.
package androidx.activity.compose

import android.content.ClipData
import android.content.Context
import androidx.activity.ComponentActivity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString

fun ComponentActivity.setContent(content: @Composable () -> Unit) {
    val activity = this
    // Nothing is attached to the window here, unlike androidx's setContent, which builds a
    // ComposeView and makes it the activity's content view.
    this.content = {
        val clipboard = remember { AndroidClipboard(activity) }
        CompositionLocalProvider(LocalContext provides activity, LocalClipboardManager provides clipboard) {
            content()
        }
    }
}

/** Compose's clipboard on Android's ClipboardManager. */
private class AndroidClipboard(context: Context) : ClipboardManager {
    private val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as android.content.ClipboardManager

    override fun setText(annotatedString: AnnotatedString) {
        clipboard.setPrimaryClip(ClipData.newPlainText("text", annotatedString.text))
    }

    override fun getText(): AnnotatedString? =
        clipboard.primaryClip?.takeIf { it.itemCount > 0 }?.getItemAt(0)?.text?.let { AnnotatedString(it.toString()) }
}
