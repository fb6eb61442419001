/*
 * The small building blocks every screen draws with: glass cards, labels, buttons, fields, pills,
 * banners, states for loading, errors and empty lists, a remote image, a two-series chart, a
 * two-column grid, number and money formatting and the staggered entrance animation. Colours come
 * from LocalT.
 */
package com.dormetia.app.ui.components

import android.graphics.Bitmap
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dormetia.app.data.Api
import com.dormetia.app.ui.theme.LocalT
import kotlinx.coroutines.delay
import org.json.JSONObject
import java.util.Locale

/** Fast start, long soft landing: the easing of every entrance. */
val cinematic = CubicBezierEasing(0.16f, 1f, 0.3f, 1f)

/**
 * The outer padding used by screens such as AuthScreen.
 */
val screenPadding = PaddingValues(horizontal = 18.dp, vertical = 12.dp)

/** Whole numbers with thousands separators: 1234567 gives "1,234,567". */
fun num(n: Long): String = String.format(Locale.US, "%,d", n)

/**
 * The grouped number, then a space and the currency: money(1500, "TZS") gives "1,500 TZS".
 */
fun money(n: Long, currency: String): String = "${num(n)} $currency"
/**
 * The extension and the top-level money both compile to a static method taking (long, String). The
 * JvmName keeps their JVM names apart.
 */
@JvmName("moneyOf") fun Long.money(currency: String): String = money(this, currency)

/** Fades and lifts the element in, [delay] steps of 60 ms after it first appears. */
fun Modifier.rise(delay: Int): Modifier = composed {
    // Each element that uses rise keeps its own progress. It starts at 0, so it is invisible and
    // lowered until its delay passes.
    val p = remember { Animatable(0f) }
    // Keyed on Unit, so the entrance plays once when the element enters composition, not on
    // recomposition.
    LaunchedEffect(Unit) {
        // The delay is in steps of 60 ms: a delay of 3 waits 180 ms before the 600 ms animation.
        delay(delay * 60L)
        p.animateTo(1f, tween(600, easing = cinematic))
    }
    // Progress 0 to 1 drives alpha from 0 to 1 and the offset from 24 dp down to 0. It is read
    // inside the layer block, so frames update the layer without recomposing.
    graphicsLayer { alpha = p.value; translationY = (1f - p.value) * 24.dp.toPx() }
}
/**
 * Has the same JVM signature as the extension Modifier.rise, hence the separate JvmName.
 */
@JvmName("riseOf") fun rise(m: Modifier, delay: Int): Modifier = m.rise(delay)

@Composable
fun Glass(modifier: Modifier = Modifier, pad: Dp = 16.dp, radius: Dp = 20.dp, content: @Composable ColumnScope.() -> Unit) {
    val t = LocalT.current
    val shape = RoundedCornerShape(radius)
    // Clip, fill, border, then padding: the content sits inside the border and the fill follows
    // the rounded shape.
    Column(modifier.clip(shape).background(t.glass).border(1.dp, t.line, shape).padding(pad), content = content)
}

@Composable
fun Eyebrow(text: String) {
    // Uppercased with the default locale.
    Text(text.uppercase(), color = LocalT.current.a1, fontSize = 11.sp, fontWeight = FontWeight.SemiBold, letterSpacing = 1.4.sp)
}

@Composable
fun SectionTitle(text: String, modifier: Modifier = Modifier) {
    // The vertical spacing is added to the caller's modifier, so callers can't remove it.
    Text(text, modifier.padding(top = 18.dp, bottom = 10.dp), color = LocalT.current.text, fontSize = 17.sp, fontWeight = FontWeight.Bold)
}

@Composable
fun Loading() {
    Box(Modifier.fillMaxWidth().padding(40.dp), contentAlignment = Alignment.Center) {
        // Uses the first accent so the spinner matches the theme.
        CircularProgressIndicator(color = LocalT.current.a1)
    }
}

@Composable
fun EmptyState(text: String) {
    // Centred muted text across the full width, with vertical room so an empty list doesn't
    // collapse.
    Text(text, Modifier.fillMaxWidth().padding(vertical = 32.dp), color = LocalT.current.muted, textAlign = TextAlign.Center)
}

@Composable
fun ErrorState(message: String, retry: String, onRetry: () -> Unit) {
    Column(Modifier.fillMaxWidth().padding(vertical = 32.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        // Shown in the error colour above a GhostButton that runs onRetry.
        Text(message, color = LocalT.current.bad, textAlign = TextAlign.Center)
        GhostButton(retry, Modifier.padding(top = 12.dp), onClick = onRetry)
    }
}

@Composable
fun Pill(text: String, color: Color) {
    // Percentage 50 makes a capsule. The fill is the colour at 18% and the border at 45%, with the
    // text in the full colour.
    Text(text, Modifier.clip(RoundedCornerShape(50)).background(color.copy(.18f)).border(1.dp, color.copy(.45f), RoundedCornerShape(50))
        .padding(horizontal = 10.dp, vertical = 4.dp), color = color, fontSize = 12.sp, fontWeight = FontWeight.Bold)
}

/** A tinted notice; with [action] the whole banner is tappable. */
@Composable
fun Banner(text: String, color: Color = LocalT.current.warn, modifier: Modifier = Modifier, action: (() -> Unit)? = null) {
    val shape = RoundedCornerShape(14.dp)
    // clickable comes after clip and before padding, so the whole rounded banner, padding
    // included, takes the tap. Without an action it is plain text.
    Text(text, modifier.fillMaxWidth().clip(shape).background(color.copy(.12f)).border(1.dp, color.copy(.40f), shape)
        .let { if (action != null) it.clickable(onClick = action) else it }.padding(14.dp),
        color = LocalT.current.text, fontSize = 13.sp)
}

@Composable
fun GhostButton(text: String, modifier: Modifier = Modifier, tone: Color? = null, onClick: () -> Unit) {
    val t = LocalT.current
    val shape = RoundedCornerShape(14.dp)
    // tone, when given, colours both border and text. Otherwise the second line colour and the
    // normal text colour are used.
    Box(modifier.heightIn(min = 44.dp).clip(shape).background(t.glass2).border(1.dp, tone ?: t.line2, shape)
        .clickable(onClick = onClick).padding(horizontal = 14.dp, vertical = 10.dp), contentAlignment = Alignment.Center) {
        Text(text, color = tone ?: t.text, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center)
    }
}

/** The main action; while [loading] it shows a spinner and, like a disabled button, ignores taps. */
@Composable
fun GradientButton(text: String, modifier: Modifier = Modifier, enabled: Boolean = true, loading: Boolean = false, onClick: () -> Unit) {
    val t = LocalT.current
    // Disabled and loading are treated alike. Either one fades the button to 45% and turns off the
    // click.
    val active = enabled && !loading
    Box(modifier.heightIn(min = 46.dp).clip(RoundedCornerShape(14.dp)).background(t.grad).graphicsLayer { alpha = if (active) 1f else .45f }
        .clickable(enabled = active, onClick = onClick).padding(horizontal = 18.dp, vertical = 10.dp), contentAlignment = Alignment.Center) {
        // The spinner replaces the label, and the height stays at least 46 dp.
        if (loading) CircularProgressIndicator(Modifier.size(20.dp), color = t.onGrad, strokeWidth = 2.dp)
        else Text(text, color = t.onGrad, fontSize = 15.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
    }
}

@Composable
fun Field(
    value: String, onChange: (String) -> Unit, label: String, modifier: Modifier = Modifier,
    lines: Int = 1, singleLine: Boolean = lines == 1, keyboard: KeyboardType = KeyboardType.Text, password: Boolean = false,
) {
    // password only masks what is shown. The value passed to onChange is the real text.
    OutlinedTextField(value, onChange, modifier.fillMaxWidth(), label = { Text(label) }, singleLine = singleLine, minLines = lines,
        keyboardOptions = KeyboardOptions(keyboardType = keyboard), shape = RoundedCornerShape(14.dp),
        visualTransformation = if (password) PasswordVisualTransformation() else VisualTransformation.None)
}

@Composable
fun CodeChip(code: String) {
    val t = LocalT.current
    // The code is shown in the second accent on a faint tint of that colour.
    Text(code, Modifier.clip(RoundedCornerShape(8.dp)).background(t.a2.copy(.14f)).padding(horizontal = 8.dp, vertical = 3.dp),
        color = t.a2, fontSize = 14.sp, fontWeight = FontWeight.ExtraBold, letterSpacing = 1.sp)
}

/** An image fetched through the Api (an address, a server path or a data URL); a tinted block until it loads. */
@Composable
fun RemoteImage(api: Api, url: String?, modifier: Modifier = Modifier, shape: Shape = RoundedCornerShape(0.dp)) {
    // Keyed by url, so a new address resets to null and the old picture isn't shown while the new
    // one loads.
    var bmp by remember(url) { mutableStateOf<Bitmap?>(null) }
    // A null url, a failed fetch or undecodable bytes all leave the tinted block. Nothing retries
    // until url changes.
    LaunchedEffect(url) { bmp = url?.let { api.image(it) } }
    Box(modifier.clip(shape).background(LocalT.current.glass2)) {
        // matchParentSize takes the Box's size from the caller's modifier, and Crop fills it
        // without distortion.
        bmp?.let { Image(it.asImageBitmap(), null, Modifier.matchParentSize(), contentScale = ContentScale.Crop) }
    }
}

/** Two daily series as lines over the same scale, oldest day first. */
@Composable
fun ActivityChart(days: List<JSONObject>, keyA: String, keyB: String, colorA: Color, colorB: Color) {
    // top is the largest value of either series on any day. With no days, or when every value is 0
    // or less, it is 1.0, so the division below never divides by zero.
    val top = days.maxOfOrNull { maxOf(it.optDouble(keyA, 0.0), it.optDouble(keyB, 0.0)) }?.takeIf { it > 0 } ?: 1.0
    val line = LocalT.current.line
    Canvas(Modifier.fillMaxWidth().height(140.dp).padding(vertical = 8.dp)) {
        // The baseline is drawn even when there is no data.
        drawLine(line, Offset(0f, size.height), Offset(size.width, size.height))
        if (days.isEmpty()) return@Canvas
        // Days are spread over the full width: 5 days on 400 px give 100 px apart. One day gives a
        // step of 0 and a path with only its starting point.
        val step = if (days.size > 1) size.width / (days.size - 1) else 0f
        for ((key, color) in listOf(keyA to colorA, keyB to colorB)) {
            val path = Path()
            days.forEachIndexed { i, d ->
                val y = size.height * (1f - (d.optDouble(key, 0.0) / top).toFloat())
                if (i == 0) path.moveTo(0f, y) else path.lineTo(i * step, y)
            }
            // Series B is drawn after A, so where they cross B lies on top.
            drawPath(path, color, style = Stroke(3.dp.toPx()))
        }
    }
}

/** Lays items out two to a row; each cell gets an equal-width modifier that rises in from [delay] on. */
@Composable
fun <T> TwoColumns(items: List<T>, delay: Int, cell: @Composable (T, Modifier) -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // chunked(2) pairs the items in order: 5 items give rows [0,1], [2,3] and [4].
        items.chunked(2).forEachIndexed { r, pair ->
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                // The delay grows by 2 per row plus the column, so item k of the list rises at
                // delay + k in reading order.
                pair.forEachIndexed { i, item -> cell(item, Modifier.weight(1f).rise(delay + r * 2 + i)) }
                // The empty weighted box keeps a lone last item at half width instead of
                // stretching it across the row.
                if (pair.size == 1) Box(Modifier.weight(1f))
            }
        }
    }
}
