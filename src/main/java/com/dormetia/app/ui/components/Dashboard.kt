/*
 * Builds dashboard widgets for Compose: number formatting, a count-up animation, a balance card,
 * KPI tiles, a conversion donut, titled panels and leaderboard rows. Every widget takes its colors
 * from localT.current. MoneyText and the plain-number branch of KpiTile scale the amount by
 * animatedProgress, so a changed amount replays the count-up from zero. ConversionCard runs its
 * own longer, delayed animation. KpiTile, ConversionCard and Panel draw inside Glass.
 */
package com.dormetia.app.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dormetia.app.ui.theme.localT
import java.util.Locale
import kotlin.math.abs
import kotlin.math.pow

/**
 * Suffixes start at 100_000 for K, so 99_999 goes through num unchanged. abs lets negative values
 * take the same suffixes. Example: 1_234_567 is at least 1_000_000, fmt(1.234567) gives "1.23",
 * and the result is "1.23M"; 250_000 gives "250K".
 */
fun compact(n: Double): String = when {
    abs(n) >= 1_000_000_000 -> "${fmt(n / 1_000_000_000)}B"
    abs(n) >= 1_000_000 -> "${fmt(n / 1_000_000)}M"
    abs(n) >= 100_000 -> "${fmt(n / 1_000)}K"
    else -> num(n.toLong())
}
/**
 * Formats with two decimals and then trims trailing zeros and the dot: 2.50 becomes "2.5" and 3.00
 * becomes "3". Locale.US keeps the separator a dot for trimEnd('.'). The format always writes a
 * dot, so trimEnd('0') cannot eat zeros of the integer part, as in "100.00" to "100".
 */
private fun fmt(d: Double): String = String.format(Locale.US, "%.2f", d).trimEnd('0').trimEnd('.')

/** Count-up progress 0f..1f replaying on [key] change. */
@Composable
private fun animatedProgress(key: Any?): Float {
    // remember keeps the same Animatable across recompositions. Only the effect below resets it.
    val p = remember { Animatable(0f) }
    // Keyed on key, so a new key cancels a running animation and starts over.
    LaunchedEffect(key) {
        // Snapping to 0 makes every new value count up from zero, not from the last shown
        // fraction.
        p.snapTo(0f)
        kotlinx.coroutines.delay(200)
        // The easing is an exponential ease-out: x = 0.5 gives 1 - 2^-5 = 0.96875, so most of the
        // rise happens early. x = 1 is special-cased because the formula alone gives about 0.999
        // and would stop just short of the full amount.
        p.animateTo(1f, tween(1800, easing = { x -> if (x == 1f) 1f else 1 - 2f.pow(-10f * x) }))
    }
    // Reading value here makes the caller recompose on every animation frame.
    return p.value
}

/** Number that counts up and shows the currency smaller. */
@Composable
fun MoneyText(amount: Double, currency: String, size: Int, abbreviate: Boolean = false,
              color: Color = localT.current.text) {
    val anim = animatedProgress(amount)
    // Example: an amount of 2_000_000 at progress 0.5 shows 1_000_000, or "1M" when abbreviated.
    val shown = amount * anim
    val t = localT.current
    val text = buildAnnotatedString {
        // toLong truncates the fraction, so the count-up moves in whole units.
        append(if (abbreviate) compact(shown) else num(shown.toLong()))
        // The currency is half the number's size, in the muted color, after two spaces.
        withStyle(SpanStyle(color = t.muted, fontSize = (size * 0.5f).sp, fontWeight = FontWeight.SemiBold)) {
            append("  $currency")
        }
    }
    Text(text, color = color, fontSize = size.sp, fontWeight = FontWeight.ExtraBold, letterSpacing = (-0.5).sp,
        maxLines = 1)
}

/** Hero balance card with gradient background, accent orb and a travelling sheen. */
@Composable
fun HeroBalance(
    label: String, amount: Double, currency: String,
    sub: String, modifier: Modifier = Modifier,
    actions: @Composable (RowScope.() -> Unit)? = null,
) {
    val t = localT.current
    val shape = RoundedCornerShape(24.dp)
    val transition = rememberInfiniteTransition(label = "sweep")
    // The sweep runs linearly from -1 to 2.5 widths every 5 s. Only the part between 0 and 1
    // crosses the card, so the sheen is off-screen for much of each cycle.
    val sweep by transition.animateFloat(-1f, 2.5f,
        infiniteRepeatable(tween(5000, easing = LinearEasing)), label = "s")
    Column(
        modifier
            .fillMaxWidth()
            .clip(shape)
            .background(Brush.linearGradient(listOf(t.a1.copy(.30f), t.a2.copy(.22f), t.a3.copy(.16f))))
            .border(1.dp, t.a1.copy(.40f), shape)
            .drawWithContent {
                // Content is drawn first so the orb and sheen paint over it. The clip above keeps
                // both inside the rounded shape.
                drawContent()
                // soft accent orb
                drawCircle(
                    brush = Brush.radialGradient(listOf(t.a1.copy(.35f), Color.Transparent),
                        center = Offset(size.width, 0f), radius = size.width * .45f),
                    radius = size.width * .45f, center = Offset(size.width, 0f)
                )
                // travelling sweep line
                val x = size.width * sweep
                drawRect(Brush.linearGradient(listOf(Color.Transparent, Color.White.copy(.12f), Color.Transparent),
                    Offset(x - 120f, 0f), Offset(x + 120f, size.height)))
            }
            .padding(22.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.size(8.dp).clip(CircleShape).background(t.ok))
            Spacer(Modifier.width(8.dp))
            Text(label, color = t.text.copy(.8f), fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
        }
        Spacer(Modifier.height(8.dp))
        MoneyText(amount, currency, 34)
        Spacer(Modifier.height(4.dp))
        Text(sub, color = t.muted, fontSize = 13.sp)
        // The actions row and its spacer are only laid out when actions is supplied.
        if (actions != null) {
            Spacer(Modifier.height(18.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top) { actions() }
        }
    }
}

/** KPI tile: icon, label and a counting-up value. */
@Composable
fun KpiTile(
    label: String, amount: Double, icon: ImageVector, color: Color,
    modifier: Modifier = Modifier, abbreviate: Boolean = false, currency: String = "TZS",
) {
    val t = localT.current
    Glass(modifier, radius = 14.dp) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(
                Modifier.size(32.dp).clip(RoundedCornerShape(10.dp))
                    .background(color.copy(.14f))
                    .border(1.dp, color.copy(.30f), RoundedCornerShape(10.dp)),
                contentAlignment = Alignment.Center
            ) { Icon(icon, null, Modifier.size(17.dp), tint = color) }
            Spacer(Modifier.width(10.dp))
            Text(label, color = t.muted, fontSize = 12.sp, fontWeight = FontWeight.Medium,
                lineHeight = 14.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
        }
        Spacer(Modifier.height(12.dp))
        // Only the abbreviated path shows the currency, through MoneyText. The other path shows a
        // plain animated integer with no currency.
        if (abbreviate) MoneyText(amount, currency, 21, abbreviate = true)
        else Text(num((amount * animatedProgress(amount)).toLong()), color = t.text,
            fontSize = 21.sp, fontWeight = FontWeight.ExtraBold, maxLines = 1)
    }
}

/** Donut conversion-rate card with gradient arc and count-up. */
@Composable
fun ConversionCard(pct: Double, label: String, sub: String, modifier: Modifier = Modifier) {
    val t = localT.current
    // Kept separate from animatedProgress so the donut waits 400 ms and runs 2 s with the
    // cinematic easing.
    val anim = remember { Animatable(0f) }
    LaunchedEffect(pct) {
        anim.snapTo(0f); kotlinx.coroutines.delay(400)
        anim.animateTo(1f, tween(2000, easing = cinematic))
    }
    Glass(modifier.fillMaxWidth(), radius = 16.dp) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.size(96.dp), contentAlignment = Alignment.Center) {
                Canvas(Modifier.fillMaxSize()) {
                    // The stroke is 18 px. Both arcs are inset by one stroke on every side, so
                    // their box is the canvas size minus 36 px.
                    val stroke = 18f
                    // A full 360° track in the line color sits under the progress arc.
                    drawArc(t.line, 0f, 360f, false,
                        topLeft = Offset(stroke, stroke),
                        size = Size(size.width - stroke * 2, size.height - stroke * 2),
                        style = Stroke(stroke))
                    drawArc(
                        brush = Brush.sweepGradient(listOf(t.a1, t.a2, t.a1)),
                        startAngle = -90f, sweepAngle = 360f * (pct.coerceIn(0.0, 100.0) / 100.0).toFloat() * anim.value,
                        useCenter = false, topLeft = Offset(stroke, stroke),
                        size = Size(size.width - stroke * 2, size.height - stroke * 2),
                        style = Stroke(stroke, cap = StrokeCap.Round)
                    )
                }
                // The label uses the unclamped pct, so 120 reads "120.0%" while the arc stays a
                // full circle.
                Text("%.1f%%".format(Locale.US, (pct * anim.value)), color = t.text,
                    fontSize = 19.sp, fontWeight = FontWeight.ExtraBold)
            }
            Spacer(Modifier.width(16.dp))
            Column(Modifier.weight(1f)) {
                Text(label, color = t.text, style = MaterialTheme.typography.titleMedium)
                Spacer(Modifier.height(4.dp))
                Text(sub, color = t.muted, fontSize = 13.sp)
            }
        }
    }
}

/** Generic panel: header row + divider + content. */
@Composable
fun Panel(
    title: String, modifier: Modifier = Modifier,
    action: (@Composable () -> Unit)? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    val t = localT.current
    Glass(modifier.fillMaxWidth(), radius = 0.dp) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 14.dp),
            verticalAlignment = Alignment.CenterVertically) {
            // weight(1f) lets the title take the spare width, pushing any action to the right
            // edge.
            Text(title, Modifier.weight(1f), color = t.text, style = MaterialTheme.typography.titleMedium)
            action?.invoke()
        }
        HorizontalDivider(color = t.line)
        // Content is placed in a padded Column below the divider, so callers get ColumnScope.
        Column(Modifier.padding(horizontal = 16.dp, vertical = 8.dp), content = content)
    }
}

/** Leaderboard row: rank medal + title + amount. */
@Composable
fun LeaderRow(
    rank: Int, title: String, code: String, sub: String, amount: String, amountSub: String, isLast: Boolean = false,
) {
    val t = localT.current
    // Ranks 1 to 3 get fixed two-color gradients. Every other rank, including zero or negative,
    // gets a flat glass2 fill.
    val medal = when (rank) {
        1 -> Brush.linearGradient(listOf(Color(0xFFFDE68A), Color(0xFFF59E0B)))
        2 -> Brush.linearGradient(listOf(Color(0xFFE5E7EB), Color(0xFF9CA3AF)))
        3 -> Brush.linearGradient(listOf(Color(0xFFFDBA74), Color(0xFFC2410C)))
        else -> Brush.linearGradient(listOf(t.glass2, t.glass2))
    }
    Row(Modifier.fillMaxWidth().padding(vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier.size(28.dp).clip(RoundedCornerShape(8.dp)).background(medal),
            contentAlignment = Alignment.Center) {
            // Medal ranks use a fixed dark text color to read on the light gradients. Others use
            // the theme text color.
            Text("$rank", color = if (rank in 1..3) Color(0xFF1C1302) else t.text,
                fontSize = 13.sp, fontWeight = FontWeight.ExtraBold)
        }
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(title, color = t.text, fontWeight = FontWeight.SemiBold,
                maxLines = 1, overflow = TextOverflow.Ellipsis)
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(code, color = t.a2, fontSize = 11.sp, fontWeight = FontWeight.Bold,
                    letterSpacing = 0.5.sp,
                    modifier = Modifier.clip(RoundedCornerShape(6.dp))
                        .background(t.a2.copy(.14f)).padding(horizontal = 6.dp, vertical = 1.dp))
                Spacer(Modifier.width(6.dp))
                Text(sub, color = t.muted, fontSize = 12.sp, maxLines = 1,
                    overflow = TextOverflow.Ellipsis)
            }
        }
        Spacer(Modifier.width(8.dp))
        Column(horizontalAlignment = Alignment.End) {
            Text(amount, color = t.text, fontSize = 14.sp, fontWeight = FontWeight.Bold)
            Text(amountSub, color = t.muted, fontSize = 11.sp)
        }
    }
    // The divider is skipped for the last row so a list does not end with a trailing line.
    if (!isLast) HorizontalDivider(color = t.line)
}
