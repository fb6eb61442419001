/*
 * Shares a promotion to WhatsApp with a caption in the app's currency and language.
 */
package com.dormetia.app.ui.screens

import android.content.Context
import com.dormetia.app.ui.AppState
import org.json.JSONObject

suspend fun shareHomeCaption(context: Context, app: AppState, p: JSONObject) {
    shareToWhatsApp(
        context, app.api, p,
        caption(p, app.currency, app.lang)
    )
    // Shown only after shareToWhatsApp returns without throwing.
    app.say(app.tr("Caption copied too. Paste it if WhatsApp doesn't add it."))
}
