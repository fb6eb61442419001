/*
 * Shared Compose building blocks for the app's screens. Load fetches one JSON object through the
 * app's Api and picks loading, error or content, while Screen and ListRow lay out pages and rows,
 * and StatusPill and commissionText turn backend fields into translated labels. Load keeps its
 * result, error and a retry counter in remembered state, and both the content's reload callback
 * and the error's retry button restart the fetch by bumping that counter. The composables read
 * theme colours from LocalT and currency and language from LocalApp, so they must be called inside
 * a composition that provides both.
 */
package com.dormetia.app.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dormetia.app.data.Api
import com.dormetia.app.data.ApiException
import com.dormetia.app.ui.LocalApp
import com.dormetia.app.ui.t
import com.dormetia.app.ui.components.Eyebrow
import com.dormetia.app.ui.components.ErrorState
import com.dormetia.app.ui.components.Glass
import com.dormetia.app.ui.components.Loading
import com.dormetia.app.ui.components.Pill
import com.dormetia.app.ui.components.money
import com.dormetia.app.ui.components.rise
import com.dormetia.app.ui.components.screenPadding
import com.dormetia.app.ui.theme.LocalT
import org.json.JSONObject

/**
 * Fetches one JSON object from the backend and renders [content] once it lands,
 * showing a loading state meanwhile and an error with a retry action on failure.
 *
 * Re-runs when the language changes or a reload is requested. A 401 also drops
 * the session.
 */
@Composable
fun Load(
    fetch: suspend (Api) -> JSONObject,
    content: @Composable (data: JSONObject, reload: () -> Unit) -> Unit,
) {
    val app = LocalApp.current
    // The last good result stays here during a reload and is only replaced when a new fetch
    // succeeds. While it is non-null it outranks any error in the when below.
    var data by remember { mutableStateOf<JSONObject?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    var retry by remember { mutableIntStateOf(0) }
    val lang = app.lang

    // Keyed on retry and lang, so incrementing the counter or switching language cancels any fetch
    // in flight and starts a new one. Only ApiException is caught here.
    LaunchedEffect(retry, lang) {
        try {
            data = fetch(app.api)
            error = null
        } catch (e: ApiException) {
            if (e.status == 401) app.user = null
            error = e.message
        }
    }
    // Copied into locals so the when can smart-cast them to non-null, which delegated vars do not
    // allow.
    val d = data
    val err = error
    when {
        // The reload callback only bumps the counter. The current content stays on screen until
        // the new fetch finishes.
        d != null -> content(d) { retry++ }
        // The error is cleared before retrying, so with no data the when falls through to Loading
        // while the new fetch runs.
        err != null -> ErrorState(err, t("Retry")) { error = null; retry++ }
        else -> Loading()
    }
}

/** A page: an eyebrow over a title clamped to two lines, optional actions beside it, then its body. */
@Composable
fun Screen(
    eyebrow: String,
    title: String,
    actions: (@Composable () -> Unit)? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    val t = LocalT.current
    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(screenPadding),
    ) {
        Row(
            Modifier
                .fillMaxWidth()
                .padding(top = 8.dp, bottom = 16.dp)
                .rise(0),
            verticalAlignment = Alignment.Bottom,
        ) {
            // The weighted column takes whatever width the actions leave, so a long title wraps or
            // ellipsizes rather than pushing the actions off screen.
            Column(Modifier.weight(1f)) {
                Eyebrow(eyebrow)
                Text(
                    title,
                    style = MaterialTheme.typography.headlineMedium,
                    color = t.text,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            if (actions != null) {
                Spacer(Modifier.width(10.dp))
                actions()
            }
        }
        // The body runs in the outer column's scope, so it stacks under the header and scrolls
        // with it.
        content()
    }
}

/**
 * Maps a backend status to a translated label and theme colour. For example, "pending" becomes
 * "Pending" in the warn colour. An unknown status shows its raw text in the muted colour, still
 * passed through t.
 */
@Composable
fun StatusPill(status: String) {
    val colors = LocalT.current
    val (text, color) = when (status) {
        "active" -> "Active" to colors.ok
        "paused" -> "Paused" to colors.muted
        "rejected" -> "Rejected" to colors.bad
        "blocked" -> "Blocked" to colors.bad
        "paid" -> "Paid" to colors.ok
        "approved" -> "Approved" to colors.ok
        "pending" -> "Pending" to colors.warn
        "processing" -> "Processing" to colors.warn
        "failed" -> "Failed" to colors.bad
        else -> status to colors.muted
    }
    Pill(t(text), color)
}

/** Describes how a campaign pays: per 100 views, a percentage of each sale, or a fixed amount per sale. */
@Composable
fun commissionText(c: JSONObject): String {
    val app = LocalApp.current
    // The views check comes first, so commission_type is ignored for view campaigns. Any
    // commission_type other than "percent", including a missing one, is treated as a fixed amount.
    // For example, percent with commission_value 15 gives "15% of sale". Missing numbers read as 0
    // through optLong and optInt.
    return if (c.optString("kind") == "views")
        t("{m} per 100 views", "m" to money(c.optLong("view_rate"), app.currency))
    else if (c.optString("commission_type") == "percent")
        t("{v}% of sale", "v" to c.optInt("commission_value"))
    else
        t("{v} per sale", "v" to money(c.optLong("commission_value"), app.currency))
}

/**
 * One line of a list: the title on top, an optional subtitle under it, and the
 * trailing value on the right in its own colour, with an optional action below.
 */
@Composable
fun ListRow(
    title: String,
    subtitle: String,
    trailing: String,
    trailingColor: Color = LocalT.current.text,
    delay: Int = 0,
    action: (@Composable () -> Unit)? = null,
) {
    val t = LocalT.current
    Glass(
        Modifier
            .fillMaxWidth()
            .padding(bottom = 10.dp)
            .rise(delay),
        14.dp,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The weight lets the trailing value keep its natural width, with the title and
            // subtitle truncating around it.
            Column(Modifier.weight(1f)) {
                Text(title, fontWeight = FontWeight.SemiBold, color = t.text, maxLines = 1, overflow = TextOverflow.Ellipsis)
                // An empty subtitle adds nothing, so single-line rows stay compact.
                if (subtitle.isNotEmpty()) Text(subtitle, fontSize = 12.sp, color = t.muted, maxLines = 2, overflow = TextOverflow.Ellipsis)
            }
            Text(trailing, fontWeight = FontWeight.Bold, color = trailingColor)
        }
        if (action != null) {
            // An empty Spacer with 8dp top padding just leaves an 8dp gap above the action.
            Spacer(Modifier.padding(top = 8.dp))
            action()
        }
    }
}

/** "2026-04-01 11:42:07" -> "04/01 11:42" - short dates for lists. */
fun shortDate(s: String): String =
    if (s.length >= 16) s.substring(5, 16).replace('-', '/') else s
@JvmName("shortDateOf") fun String.shortDate(): String = shortDate(this)
