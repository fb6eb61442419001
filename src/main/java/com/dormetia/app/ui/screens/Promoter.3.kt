/*
 * Renders the promoter home from server JSON. promoHomeContent builds the dashboard from the
 * "s" stats object and the "p" object's promotions list, then draws one card per promoted ad.
 * The caller's promoViewAd state holds the ad whose views dialog is open: a card's Report views
 * sets it, and the dialog at the end of the home content reads it and clears it.
 */
package com.dormetia.app.ui.screens

import android.content.Context
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Face
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.ThumbUp
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dormetia.app.data.objects
import com.dormetia.app.data.str
import com.dormetia.app.ui.AppState
import com.dormetia.app.ui.components.*
import com.dormetia.app.ui.theme.TColors
import com.dormetia.app.ui.t
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

@Composable
fun promoHomeContent(
    state: AppState, c: TColors, onAction: (String) -> Unit,
    scope: CoroutineScope, ctx: Context, promoViewAd: MutableState<JSONObject?>, d: JSONObject,
    onReload: () -> Unit,
) {
    // Holds one tile's label, value, icon and colour; the label is both the translation key and
    // the switch for money formatting in the tile lambda below.
    class PromoStat(val label: String, val value: Double, val icon: ImageVector, val color: Color)

    // getJSONObject throws if "s" is absent, while the fields inside fall back to org.json
    // defaults: optDouble gives NaN and optLong gives 0.
    val s = d.getJSONObject("s")
    HeroBalance(t("Balance"), s.optDouble("wallet"), state.currency, t("Total earned: {m}", "m" to money(s.optLong("earned"), state.currency)), rise(Modifier, delay = 1)) {
        GradientButton(t("Withdraw"), Modifier.weight(1f)) { onAction("wallet") }
        GhostButton(t("Find ads"), Modifier.weight(1f)) { onAction("find") }
    }
    Spacer(Modifier.height(12.dp))

    // Only the tile whose label equals "Total earned" is drawn as money and the rest as counts, so
    // renaming that label also changes its formatting.
    TwoColumns(
        listOf(
            PromoStat("Sales", s.optDouble("sales"), Icons.Filled.Check, c.a2),
            PromoStat("Clicks", s.optDouble("clicks"), Icons.Filled.ThumbUp, c.a1),
            PromoStat("Views", s.optDouble("views"), Icons.Filled.Face, c.gold),
            PromoStat("Total earned", s.optDouble("earned"), Icons.Filled.Star, c.ok),
        ),
        2,
    ) { k, m -> KpiTile(t(k.label), k.value, k.icon, k.color, m, abbreviate = k.label == "Total earned", currency = state.currency) }
    Spacer(Modifier.height(12.dp))

    ConversionCard(s.optDouble("conversion"), t("Conversion"), t("Businesses prefer promoters with high conversion"), rise(Modifier, delay = 6))
    Spacer(Modifier.height(12.dp))

    // The legend pairs Clicks with c.a1 and Sales with c.a3, matching the colours passed to
    // ActivityChart, so a colour change must be made in both places.
    Panel(t("Last 14 days"), rise(Modifier, delay = 7), { Legend(*arrayOf(t("Clicks") to c.a1, t("Sales") to c.a3)) }) {
        Spacer(Modifier.height(8.dp))
        ActivityChart(objects(s.optJSONArray("daily")), "clicks", "sales", c.a1, c.a3)
    }
    Spacer(Modifier.height(12.dp))

    Banner(t("Tip: post only 1–2 ads a day. People mute statuses full of ads."), c.a1, rise(Modifier, delay = 9))

    SectionTitle(t("Promoting"), rise(Modifier, delay = 10))
    // A missing "p" throws here, while a missing "promotions" array goes through optJSONArray and
    // arrives as null.
    val promos = objects(d.getJSONObject("p").optJSONArray("promotions"))
    // On an empty list the placeholder is shown and the loop below draws nothing.
    if (promos.isEmpty()) EmptyState(t("You haven't picked an ad yet."))
    promos.forEachIndexed { i, ad ->
        // cards animate in after the header sections above
        Glass(rise(Modifier.fillMaxWidth().padding(bottom = 14.dp), delay = i + 11), pad = 0.dp) {
            Box {
                // An empty image string becomes null, so RemoteImage gets no address rather than a
                // blank one.
                RemoteImage(state.api, str(ad, "image").ifEmpty { null }, Modifier.fillMaxWidth().aspectRatio(16f / 9f))
                Row(Modifier.align(Alignment.BottomStart).padding(12.dp)) {
                    Pill("💸 " + t("You earn {c}", "c" to commissionText(ad)), c.ok)
                }
                VideoBadge(ad, Modifier.align(Alignment.TopEnd))
            }
            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                AdDetails(ad)
                // Only kind "views" switches to view terms and view stats; any other kind,
                // including a missing one (optString gives ""), is shown as a sales ad.
                val viewsAd = ad.optString("kind") == "views"
                if (viewsAd) {
                    ViewTerms(ad)
                    // The ended banner shows only when "ended" is exactly 1.
                    if (ad.optInt("ended") == 1) Banner(t("This ad has ended"), c.bad)
                }
                CodeLine(str(ad, "code"))
                if (viewsAd) {
                    // View ads total views_earned while sales ads total earned; an ad with 120
                    // views, 30 waiting and 500 views_earned reads "120 views · 30 waiting · "
                    // followed by the formatted 500.
                    Text(t("{v} views · {w} waiting", "v" to num(ad.optLong("views")), "w" to num(ad.optLong("views_pending"))) + " · " + money(ad.optLong("views_earned"), state.currency), color = c.muted, fontSize = 12.sp)
                } else {
                    Text(t("{c} clicks · {s} sales · {v} views", "c" to num(ad.optLong("clicks")), "s" to num(ad.optLong("sales")), "v" to num(ad.optLong("views"))) + " · " + money(ad.optLong("earned"), state.currency), color = c.muted, fontSize = 12.sp)
                }
                Spacer(Modifier.height(6.dp))
                GradientButton(t("Post to WhatsApp Status"), Modifier.fillMaxWidth()) { scope.launch { shareHomeCaption(ctx, state, ad) } }
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    GhostButton(t("Copy"), Modifier.weight(1f)) { copyPromoCaption(ctx, ad, state) }
                    // Passing promoViewAd lets this card's button open the dialog read further
                    // down, outside the loop.
                    GhostButton(t("Report views"), Modifier.weight(1f)) { promoViewAd.value = ad }
                }
            }
        }
    }
    // The dialog stays open while promoViewAd holds an ad; dismissing just clears it, while
    // a sent report also reloads the home.
    promoViewAd.value?.let { ad ->
        ViewsDialog(ad, onDismiss = { promoViewAd.value = null }, onSubmit = { promoViewAd.value = null; onReload() })
    }
}
