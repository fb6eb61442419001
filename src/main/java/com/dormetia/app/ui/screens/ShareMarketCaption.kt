/*
 * Shares a promotion to WhatsApp with a localized caption, then shows a paste hint.
 */
package com.dormetia.app.ui.screens

import android.content.Context
import com.dormetia.app.ui.AppState
import org.json.JSONObject

suspend fun shareMarketCaption(context: Context, app: AppState, p: JSONObject?) {
    // p must be non-null; a null p throws before sharing or the hint.
    shareToWhatsApp(
        context, app.api, p!!,
        caption(p, app.currency, app.lang)
    )
    app.say(app.tr("Caption copied too. Paste it if WhatsApp doesn't add it."))
}
