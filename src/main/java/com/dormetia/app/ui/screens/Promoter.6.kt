/*
 * Draws one ad card inside a column: a 16:9 image with a commission pill and a video badge laid
 * over it, then the ad's details, text that depends on the ad's kind, and action buttons. Whether
 * the ad JSON already holds a non-empty "my_code" decides the actions: sharing and copying with
 * that code, or a single button to start promoting.
 */
package com.dormetia.app.ui.screens

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dormetia.app.data.str
import com.dormetia.app.ui.AppState
import com.dormetia.app.ui.components.GhostButton
import com.dormetia.app.ui.components.GradientButton
import com.dormetia.app.ui.components.Pill
import com.dormetia.app.ui.components.RemoteImage
import com.dormetia.app.ui.components.num
import com.dormetia.app.ui.theme.TColors
import com.dormetia.app.ui.t
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

@Composable
fun ColumnScope.promoCard(state: AppState, ad: JSONObject, colors: TColors, scope: CoroutineScope, context: Context, onPromote: () -> Unit, onNavigate: (String) -> Unit) {
    Box {
        // An empty "image" string is turned into null before it reaches RemoteImage.
        RemoteImage(state.api, str(ad, "image").ifEmpty { null }, Modifier.fillMaxWidth().aspectRatio(16f / 9f))
        Row(Modifier.align(Alignment.BottomStart).padding(12.dp)) {
            Pill("💸 ${commissionText(ad)}", colors.ok)
        }
        VideoBadge(ad, Modifier.align(Alignment.TopEnd))
    }
    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        AdDetails(ad)
        // Only kind "views" shows view terms. Any other kind, including a missing one (optString
        // then gives an empty string), falls through to the sales count.
        if (ad.optString("kind") == "views") {
            Text(t("No sales needed: post it on your status and report your views."), color = colors.muted, fontSize = 12.sp)
            ViewTerms(ad)
        } else {
            // optLong gives 0 when "sales" is absent, so the line still renders.
            Text(t("{s} sales so far", "s" to num(ad.optLong("sales"))), color = colors.muted, fontSize = 12.sp)
        }
        Spacer(Modifier.height(4.dp))

        if (str(ad, "my_code").isNotEmpty()) {
            // A copy of the ad carrying the promoter's own code and share link.
            val done = JSONObject(ad.toString()).put("code", str(ad, "my_code")).put("link", "${state.api.prefs.server}/p/${str(ad, "my_code")}")
            CodeLine(str(done, "code"))
            // Sharing and copying both use the extended copy, so they see the code and link.
            GradientButton(t("Post to WhatsApp Status"), Modifier.fillMaxWidth(), onClick = { launchPromoOpen(scope, context, state, done) })
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                GhostButton(t("Copy"), Modifier.weight(1f), onClick = { copyPromoCaption(context, done, state) })
                GhostButton(t("My ads"), Modifier.weight(1f), onClick = { onNavigate("home") })
            }
        } else {
            // With no code yet, launchPromoShare gets the original ad along with onPromote.
            GradientButton(t("Promote this ad"), Modifier.fillMaxWidth(), onClick = { launchPromoShare(scope, state, ad, onPromote) })
        }
    }
}
