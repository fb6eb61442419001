/*
 * Renders a promotion's details and terms, and starts the actions a user can take on it.
 * Promotions arrive as JSONObject values, and every piece of a detail row or term is optional. The
 * action helpers launch the open and share tasks in a scope the caller supplies. Copying a caption
 * uses the state's currency and language, then announces the copy through state.say. Both
 * composables read AppState and theme colours from LocalApp and LocalT, so they must run inside
 * those providers.
 */
package com.dormetia.app.ui.screens

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dormetia.app.data.str
import com.dormetia.app.ui.AppState
import com.dormetia.app.ui.LocalApp
import com.dormetia.app.ui.components.Pill
import com.dormetia.app.ui.components.money
import com.dormetia.app.ui.components.num
import com.dormetia.app.ui.theme.LocalT
import com.dormetia.app.ui.t
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * The launched job is not returned, so callers cannot cancel or await it; its lifetime is that of
 * scope.
 */
fun launchPromoOpen(
    scope: CoroutineScope,
    context: Context,
    state: AppState,
    promo: JSONObject,
) {
    scope.launch {
        shareMarketCaption(context, state, promo)
    }
}

fun copyPromoCaption(
    context: Context,
    promo: JSONObject,
    state: AppState,
) {
    copy(context, caption(promo, state.currency, state.lang))
    // The confirmation is shown after copy returns, on the calling thread, with no coroutine
    // involved.
    state.say(state.tr("Copied"))
}

fun launchPromoShare(
    scope: CoroutineScope,
    state: AppState,
    promo: JSONObject,
    onComplete: () -> Unit,
) {
    // onComplete is handed to joinCampaign and is not invoked here.
    scope.launch {
        joinCampaign(state, promo, onComplete)
    }
}

/** Shows the promotion's terms as pills; shows nothing when no term applies. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun ViewTerms(p: JSONObject) {
    val state = LocalApp.current
    val colors = LocalT.current
    val terms = buildList {
        // optLong returns 0 for a missing or non-numeric key, so each term appears only for a
        // positive value.
        if (p.optLong("view_min") > 0) add(t("From {n} views", "n" to num(p.optLong("view_min"))))
        if (p.optLong("view_max") > 0) add(
            t(
                "Up to {m} per report",
                "m" to money(p.optLong("view_max"), state.currency),
            )
        )
        if (p.optLong("budget") > 0) add(
            t(
                "{m} budget left",
                "m" to money(
                    maxOf(
                        0L,
                        p.optLong("budget") - p.optLong("spent")
                    ), state.currency
                ),
            )
        )
        if (str(p, "ends_at").isNotEmpty()) add(t("Ends {d}", "d" to str(p, "ends_at")))
    }
    // Returning early keeps an empty FlowRow out of the layout.
    if (terms.isEmpty()) return
    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        terms.forEach { Pill(it, colors.gold) }
    }
}

/**
 * Shows the business line, title, an optional price and discount pill, and a description that
 * collapses to three lines.
 */
@Composable
fun AdDetails(p: JSONObject) {
    val state = LocalApp.current
    // Both flags are remembered per call site, so they reset when this composable leaves
    // composition.
    var expanded by remember { mutableStateOf(false) }
    var hasOverflow by remember { mutableStateOf(false) }
    Text(
        str(p, "business_name") + if (str(p, "location").isNotEmpty()) "  ·  📍 ${
            str(
                p,
                "location"
            )
        }" else "", color = LocalT.current.muted, fontSize = 12.sp
    )
    Text(
        str(p, "title"),
        style = MaterialTheme.typography.titleMedium,
        color = LocalT.current.text
    )
    if (p.optLong("price") > 0) Text(
        money(p.optLong("price"), state.currency),
        color = LocalT.current.text,
        fontSize = 18.sp,
        fontWeight = FontWeight.ExtraBold
    )
    if (str(p, "discount_text").isNotEmpty()) Pill(
        "🎁 ${str(p, "discount_text")}",
        LocalT.current.gold
    )
    if (str(p, "description").isNotEmpty()) {
        Text(
            str(p, "description"),
            color = LocalT.current.muted,
            fontSize = 13.sp,
            maxLines = if (expanded) Int.MAX_VALUE else 3,
            overflow = TextOverflow.Ellipsis,
            lineHeight = 19.sp,
            onTextLayout = { if (!expanded) hasOverflow = it.hasVisualOverflow },
        )
        // The toggle appears only for truncated text, or to collapse text that is already
        // expanded.
        if (hasOverflow || expanded) {
            Text(
                if (expanded) t("Show less") else t("Read more"),
                modifier = Modifier.clickable { expanded = !expanded },
                color = LocalT.current.a1,
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold,
            )
        }
    }
}
