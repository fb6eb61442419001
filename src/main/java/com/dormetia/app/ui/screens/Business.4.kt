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

@Composable
private fun bizStat(label: String, value: String, modifier: Modifier, onClick: (() -> Unit)? = null) {
    val colors = tColors()
    // The press-scale effect is added only when onClick is given, so a stat without a handler
    // stays a static card.
    val ratio = if (onClick != null) Modifier.pressableScale(onClick, scaleTo = 0.96f) else Modifier
    GlassCard(modifier.then(ratio).let { if (onClick != null) it.padding(horizontal = 0.dp) else it }) {
        Column(Modifier.padding(12.dp)) {
            Text(label.uppercase(), color = colors.muted, fontSize = 10.sp, fontWeight = FontWeight.Bold,
                letterSpacing = 0.6.sp, fontFamily = FontFamily.Monospace)
            Text(value, color = colors.text, fontSize = 22.sp, fontWeight = FontWeight.ExtraBold, letterSpacing = (-0.8).sp,
                fontFamily = FontFamily.Monospace, modifier = Modifier.padding(top = 4.dp))
        }
    }
}

// Content of one business ad card: image with commission/status pills, title, price, stats and actions.
@Composable
private fun ColumnScope.bizAdsGlassContent(
    state: AppState,
    item: JSONObject,
    colors: TColors,
    scope: CoroutineScope,
    onUpdated: () -> Unit,
    pending: MutableState<Pair<String, JSONObject>?>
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
            GhostButton(t("Edit"), Modifier.weight(1f), onClick = { editBizAd(item, pending) })
            // The label comes from the same status check that toggleBizAdStatus uses to build its
            // request body.
            GhostButton(
                if (str(item, "status") == "active") t("Pause") else t("Resume"),
                Modifier.weight(1f),
                onClick = { toggleBizAdStatus(scope, state, item, onUpdated) }
            )
        }
    }
}

// ---------------- Edit + Pause/Resume ----------------

private fun editBizAd(item: org.json.JSONObject, pending: androidx.compose.runtime.MutableState<Pair<String, org.json.JSONObject>?>) {
    // Only the shared state changes here; any code that reads pending sees the pair ("edit", item)
    // and acts on it.
    pending.value = "edit" to item
}

private fun toggleBizAdStatus(scope: kotlinx.coroutines.CoroutineScope, state: AppState, item: org.json.JSONObject, onUpdated: () -> Unit) {
    // optString returns an empty string when "id" is absent, and that value is sent unchanged.
    val sid = item.optString("id")
    val body = JSONObject().put("id", sid)
    // Only an active ad gets a status field. For example, {"id":"7","status":"active"} sends
    // {"id":"7","status":"paused"}, while any other status sends just {"id":"7"}.
    if (str(item, "status") == "active") body.put("status", "paused")
    // The toast and onUpdated run after bizAdUpdate returns, so the refresh through onUpdated
    // follows the server call.
    scope.launch {
        state.api.bizAdUpdate(body)
        state.toast("Updated ✓")
        onUpdated()
    }
}
