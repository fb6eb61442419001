/*
 * Renders two promoter screens from server JSON. promoHomeContent builds the dashboard from the
 * "s" stats object and the "p" object's promotions list, then draws one card per promoted ad.
 * promoPickDetail shows a single ad and lets the user pick it. The two share the caller's
 * promoViewAd state, which holds the ad whose views dialog is open: reportViews is handed it from
 * a card, and the dialog at the end of the home content reads it and clears it. Picking runs in
 * order pickPromo, then haptic, then onChanged, so the caller can refresh once the server call has
 * returned.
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
private fun promoHomeContent(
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
    ) { k, m -> KpiTile(t(k.label), k.value, k.icon, k.color, m, money = k.label == "Total earned", currency = state.currency) }
    Spacer(Modifier.height(12.dp))

    ConversionCard(s.optDouble("conversion"), t("Conversion"), t("Businesses prefer promoters with high conversion"), rise(Modifier, delay = 6))
    Spacer(Modifier.height(12.dp))

    // The legend pairs Clicks with c.a1 and Sales with c.a3, matching the colours passed to
    // ActivityChart, so a colour change must be made in both places.
    Panel(t("Last 14 days"), rise(Modifier, delay = 7), { Legend(arrayOf(t("Clicks") to c.a1, t("Sales") to c.a3)) }) {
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
                GradientButton(t("Post to WhatsApp Status"), Modifier.fillMaxWidth()) { shareToWhatsAppStatus(scope, ctx, state, ad) }
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    GhostButton(t("Copy"), Modifier.weight(1f)) { copyAdCode(ctx, ad, state) }
                    // Passing promoViewAd lets this card's button open the dialog read further
                    // down, outside the loop.
                    GhostButton(t("Report views"), Modifier.weight(1f)) { reportViews(ad, promoViewAd) }
                }
            }
        }
    }
    // The dialog stays open while promoViewAd holds an ad; dismissing just clears it, while
    // closing goes through closeViewsDialog with onReload.
    promoViewAd.value?.let { ad ->
        ViewsDialog(ad, onDismiss = { promoViewAd.value = null }, onClose = { closeViewsDialog(onReload, promoViewAd) })
    }
}

@Composable
fun promoPickDetail(a: JSONObject, state: AppState, c: TColors, onBack: () -> Unit, onChanged: () -> Unit) {
    // The scope is tied to this composable, so a pick still in flight is cancelled if the screen
    // leaves composition.
    val scope = rememberCoroutineScope()
    Glass(pad = 0.dp) {
        Box {
            RemoteImage(state.api, str(a, "image").ifEmpty { null }, Modifier.fillMaxWidth().aspectRatio(16f / 9f), RoundedCornerShape(0.dp))
            Row(Modifier.align(Alignment.TopStart).padding(14.dp)) { BackButton(onBack) }
            Row(Modifier.align(Alignment.BottomStart).padding(14.dp)) {
                Pill("💸 " + t("You earn {c} on every sale", "c" to commissionText(a)), c.ok)
            }
            VideoBadge(a, Modifier.align(Alignment.TopEnd))
        }
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            AdDetails(a)
            val viewsAd = a.optString("kind") == "views"
            if (viewsAd) {
                ViewTerms(a)
                if (a.optInt("ended") == 1) Banner(t("This ad has ended"), c.bad)
            }
            // Branch order matters: the owner banner wins even for a views ad, then the views
            // warning, and only sales ads reach the commission comparison.
            if (mine(a)) Banner(t("You're the owner — just pick it to promote."))
            else if (viewsAd) Banner(t("Watch 70% of this clip on WhatsApp or another approved app to earn {c}. Don't pick this if you can't do that.", "c" to commissionText(a)), c.warn, icon = "⚠️")
            else {
                // The comparison is made on the num-formatted text, not the raw longs; if
                // commission and commission_auto are both 150, one auto banner is shown, otherwise
                // both banners appear.
                val auto = num(a.optLong("commission_auto"))
                val manual = num(a.optLong("commission"))
                if (auto == manual) Banner(t("You earn {c} on every sale of this product. Pick it once and the app does the rest — no posting, no buying, no selling.", "c" to money(a.optLong("commission_auto"), state.currency)), c.a2, icon = "🤖")
                else {
                    Banner(t("Advertise it for the promoter who buys and sells: {c} per sale.", "c" to money(a.optLong("commission"), state.currency)), c.a1, icon = "🛍️")
                    Banner(t("Or let the app post it for you — {c} per sale. Turn that on when you pick this ad, and tap Post to my Status every day so it comes up first.", "c" to money(a.optLong("commission_auto"), state.currency)), c.a2, icon = "🤖")
                }
            }

            Text(t("Ad info"), color = c.text, fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(top = 8.dp))
            val code = str(a, "code")
            // This note appears only for a views ad that has no code.
            if (viewsAd && code.isEmpty()) {
                Glass(pad = 12.dp) {
                    Text(t("You don't earn on these views for yourself. The chat won't know you picked this — you'll be saving the ad to your Status so others reach you. Every system message, including \"you're saved\", says \"Your client\"; that isn't you."), color = c.muted, fontSize = 12.sp, lineHeight = 16.sp)
                }
            }
            // full(a) is checked only for views ads; a full views ad gets the warning instead of
            // the description and the pick button.
            if (viewsAd && full(a)) {
                Banner(t("This ad is full — all views have been bought."), c.warn, icon = "⚠️")
            } else {
                Text(
                    if (viewsAd) t("Pick it and the app posts this ad to your WhatsApp Status for you — every new person who moves with it earns you {c}.", "c" to commissionText(a)) else t("Pick it and we'll give you a small shop you share with your clients."),
                    color = c.muted, fontSize = 13.sp, lineHeight = 19.sp,
                )
                // The error text is remembered across recompositions but lives inside this branch,
                // so it resets if the branch leaves composition.
                val err = remember { mutableStateOf("") }
                ErrorLine(err.value)
                // The button is disabled when mine(a) is true.
                GradientButton(if (viewsAd) t("Pick this ad") else t("Pick this product"), Modifier.fillMaxWidth(), enabled = !mine(a)) {
                    scope.launch {
                        runBusy(err) {
                            // haptic and onChanged follow pickPromo inside the runBusy block, so
                            // if pickPromo throws, neither runs.
                            state.api.pickPromo(str(a, "id"))
                            haptic(8)
                            onChanged()
                        }
                    }
                }
            }
        }
    }
}
