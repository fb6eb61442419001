/*
 * Renders a business's ad cards and the actions on them, reading every field from the raw ad JSON
 * through str and optLong. bizAdsGlassContent lays out one card: an image with pills, the title,
 * the price, the counters and two buttons. Edit does not change the ad itself; it writes an
 * "edit"-tagged pair into the caller's shared pending state. Pause/Resume builds an update body,
 * sends it through state.api in the caller's coroutine scope, then shows a toast and calls
 * onUpdated, in that order.
 */
package com.dormetia.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.dormetia.app.data.str
import com.dormetia.app.ui.AppState
import com.dormetia.app.ui.components.GhostButton
import com.dormetia.app.ui.components.Pill
import com.dormetia.app.ui.components.RemoteImage
import com.dormetia.app.ui.components.money
import com.dormetia.app.ui.components.num
import com.dormetia.app.ui.t
import com.dormetia.app.ui.theme.TColors

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import org.json.JSONObject

// =====================================================================
//  BUSINESS SCREEN: UI primitives + small helpers
// =====================================================================

// Content of one business ad card: image with commission/status pills, title, price, stats and actions.
@Composable
fun ColumnScope.bizAdsGlassContent(
    state: AppState,
    item: JSONObject,
    colors: TColors,
    scope: CoroutineScope,
    onUpdated: () -> Unit,
    pending: MutableState<JSONObject?>
) {
    Box {
        // An empty or missing "image" value becomes null, so RemoteImage receives null instead of
        // an empty string; the 16:9 box keeps its size either way.
        RemoteImage(state.api, str(item, "image").ifEmpty { null }, Modifier.fillMaxWidth().aspectRatio(16f / 9f))
        Row(
            Modifier.align(Alignment.BottomStart).padding(12.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Pill("💸 " + commissionText(item), colors.ok)
            // Active ads show only the commission pill, while any other status string adds a
            // StatusPill next to it.
            if (str(item, "status") != "active") {
                StatusPill(str(item, "status"))
            }
        }
    }
    Column(Modifier.padding(16.dp)) {
        Text(str(item, "title"), color = colors.text, style = MaterialTheme.typography.titleMedium)
        // optLong yields 0 for a missing key, so the price line is left out when the price is
        // absent or zero.
        if (item.optLong("price") > 0L) {
            Text(
                money(item.optLong("price"), state.currency),
                color = colors.text,
                fontSize = 18.sp,
                fontWeight = FontWeight.ExtraBold
            )
        }
        // Missing counters read as 0, so a new ad shows its promoter, click and sales counts as
        // zero.
        Text(
            t(
                "{p} promoters · {c} clicks · {s} sales",
                "p" to num(item.optLong("promoters")),
                "c" to num(item.optLong("clicks")),
                "s" to num(item.optLong("sales"))
            ),
            modifier = Modifier.padding(top = 4.dp),
            color = colors.muted,
            fontSize = 12.sp
        )
        Row(Modifier.padding(top = 12.dp), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            GhostButton(t("Edit"), Modifier.weight(1f), onClick = { bizAdsState(item, pending) })
            // The label comes from the same status check that patchCampaignStatus uses to build its
            // request body.
            GhostButton(
                if (str(item, "status") == "active") t("Pause") else t("Resume"),
                Modifier.weight(1f),
                onClick = { bizAdsScope(scope, state, item, onUpdated) }
            )
        }
    }
}
