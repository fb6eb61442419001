/*
 * Bundles one complete theme palette with a dark flag and an aurora alpha, so a whole theme is
 * passed or swapped as one value.
 */
package com.dormetia.app.ui.theme

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

/**
 * As a data class, variants can be made with copy().
 */
data class TColors(
    val dark: Boolean,
    val bg: Color,
    val glass: Color,
    val glass2: Color,
    val line: Color,
    val line2: Color,
    val text: Color,
    val muted: Color,
    val faint: Color,
    val a1: Color,
    val a2: Color,
    val a3: Color,
    val gold: Color,
    val ok: Color,
    val warn: Color,
    val bad: Color,
    val onGrad: Color,
    val auroraAlpha: Float,
) {
    /** Linear gradient through a1, a2 and a3. */
    val grad: Brush get() = Brush.linearGradient(listOf(a1, a2, a3))
}
