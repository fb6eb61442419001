/*
 * Renders the business owner's dashboard from a single JSON object fetched from "/business". The
 * response drives everything in order: approval and balance warnings, the wallet hero with top-up
 * and new-ad actions, a two-column KPI grid, a conversion figure, a 14-day activity chart and up
 * to five top promoters. Navigation goes out only through the go callback, using route names such
 * as "confirm", "wallet" and "ads".
 */
package com.dormetia.app.ui.screens

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Send
import androidx.compose.material.icons.filled.ShoppingCart
import androidx.compose.material.icons.filled.ThumbUp
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import com.dormetia.app.data.objects
import com.dormetia.app.data.str
import com.dormetia.app.ui.LocalApp
import com.dormetia.app.ui.t
import com.dormetia.app.ui.theme.LocalT
import com.dormetia.app.ui.components.ActivityChart
import com.dormetia.app.ui.components.Banner
import com.dormetia.app.ui.components.ConversionCard
import com.dormetia.app.ui.components.GhostButton
import com.dormetia.app.ui.components.GradientButton
import com.dormetia.app.ui.components.HeroBalance
import com.dormetia.app.ui.components.KpiTile
import com.dormetia.app.ui.components.LeaderRow
import com.dormetia.app.ui.components.Panel
import com.dormetia.app.ui.components.TwoColumns
import com.dormetia.app.ui.components.money
import com.dormetia.app.ui.components.num
import com.dormetia.app.ui.components.rise

@Composable fun BizHome(go: (String) -> Unit) {
    val app = LocalApp.current; val colors = LocalT.current
    // With no signed-in user the composable returns before drawing anything.
    val u = app.user ?: return
    // The greeting prefers the business name and falls back to the personal name when that field
    // is empty.
    Screen(t("Business"), t("Hello, {n}", "n" to (str(u, "business_name").ifEmpty { str(u, "name") })), {
        GradientButton(t("Confirm")) { go("confirm") }
    }) {
        // Everything below is drawn only after the fetch delivers the object d.
        Load(::fetchBizSummary) { d, _ ->
            // One KPI tile: label, value, icon, accent colour and whether the value is money
            class StatItem(val label: String, val value: Double, val icon: ImageVector, val color: Color, val highlighted: Boolean)
            if (str(d, "status") == "pending") Banner(t("Your account is waiting for admin approval."), modifier = Modifier.padding(bottom = 10.dp).rise(1))
            // optLong yields 0 for a missing "wallet" key, so an absent balance also shows this
            // banner; tapping it opens the wallet route.
            if (d.optLong("wallet") <= 0) Banner(t("No balance: promoters can't see your ads until you top up."), modifier = Modifier.padding(bottom = 10.dp).rise(1)) { go("wallet") }
            HeroBalance(t("Balance"), d.optDouble("wallet"), app.currency, t("Used to pay promoters their commission"), Modifier.rise(1)) {
                GradientButton(t("Top up"), Modifier.weight(1f)) { go("wallet") }
                GhostButton(t("New ad"), Modifier.weight(1f)) { go("ads") }
            }
            Spacer(Modifier.height(12.dp))
            // KPI grid
            TwoColumns(listOf(
                StatItem("Sales", d.optDouble("sales"), Icons.Filled.Check, colors.ok, false),
                StatItem("Revenue", d.optDouble("revenue"), Icons.Filled.ShoppingCart, colors.a2, true),
                StatItem("Commission cost", d.optDouble("cost"), Icons.Filled.Send, colors.a3, true),
                StatItem("Clicks", d.optDouble("clicks"), Icons.Filled.ThumbUp, colors.a1, false)), 2) { it, m ->
                KpiTile(t(it.label), it.value, it.icon, it.color, m, it.highlighted, app.currency)
            }
            Spacer(Modifier.height(12.dp))
            // Conversion is sales as a percentage of clicks, e.g. 8 sales over 200 clicks gives
            // 4.0. Zero clicks gives 0.0 instead of dividing by zero.
            ConversionCard(d.optDouble("clicks").let { c -> if (c > 0) d.optDouble("sales") / c * 100 else 0.0 }, t("Conversion"), t("of clicks became sales"), Modifier.rise(6))
            Spacer(Modifier.height(12.dp))
            // The chart reads the "clicks" and "sales" fields of each daily entry, coloured a1 and
            // a2 to match the legend.
            Panel(t("Last 14 days"), Modifier.rise(7), { Legend(t("Clicks") to colors.a1, t("Sales") to colors.a2) }) { Spacer(Modifier.height(8.dp)); ActivityChart(d.optJSONArray("daily").objects(), "clicks", "sales", colors.a1, colors.a2) }
            Spacer(Modifier.height(12.dp))
            val top = d.optJSONArray("top").objects()
            Panel(t("Top promoters"), Modifier.rise(8)) {
                // The placeholder shows only when the list is empty, in which case no rows follow.
                if (top.isEmpty()) Text(t("None yet"), color = colors.muted, modifier = Modifier.padding(vertical = 16.dp))
                // Only the first five promoters are shown, ranked from 1. The last flag marks the
                // final visible row: with 7 promoters minOf(7,5)-1 is 4, and with 3 promoters it
                // is 2.
                top.take(5).forEachIndexed { i, p -> LeaderRow(i + 1, str(p, "name"), str(p, "code"), str(p, "title"), money(p.optLong("revenue"), app.currency), "${num(p.optLong("sales"))} ${t("Sales").lowercase()}", i == minOf(top.size, 5) - 1) }
            }
        }
    }
}
