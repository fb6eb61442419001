/*
 * Builds the app's visual theme from two fixed palettes, a dark and a light one. DormetiaTheme
 * picks one by darkTheme and may swap in caller-supplied accent colors. It then maps the palette
 * onto a Material 3 color scheme and builds a typography in one chosen font family. The palette is
 * exposed twice: through LocalT for custom reads, and through MaterialTheme for standard
 * components. Anything reading LocalT outside DormetiaTheme gets DarkT.
 */
package com.dormetia.app.ui.theme

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * Glass, border and line colors are white at low alpha, so they tint whatever lies beneath rather
 * than painting an opaque color; warn and gold share one value.
 */
val DarkT = TColors(
    dark = true,
    bg = Color(0xFF060912),
    glass = Color.White.copy(alpha = 0.05f), glass2 = Color.White.copy(alpha = 0.08f),
    line  = Color.White.copy(alpha = 0.09f), line2  = Color.White.copy(alpha = 0.16f),
    text = Color(0xFFE8EDF7), muted = Color(0xFF8B97AD), faint = Color(0xFF5B667C),
    a1 = Color(0xFF2DD4BF), a2 = Color(0xFF818CF8), a3 = Color(0xFFF472B6),
    warn = Color(0xFFFBBF24), ok = Color(0xFF34D399), gold = Color(0xFFFBBF24),
    bad = Color(0xFFF87171),
    onGrad = Color(0xFF04121A),
    auroraAlpha = 0.30f,
)

/**
 * In light mode, borders and lines use a single slate color at low alpha instead of white, and
 * onGrad is plain white.
 */
val LightT = TColors(
    dark = false,
    bg = Color(0xFFF4F6FB),
    glass = Color.White.copy(alpha = 0.78f), glass2 = Color(0xFF0F172A).copy(alpha = 0.05f),
    line  = Color(0xFF0F172A).copy(alpha = 0.08f), line2  = Color(0xFF0F172A).copy(alpha = 0.14f),
    text = Color(0xFF0F172A), muted = Color(0xFF5B6477), faint = Color(0xFF8A93A6),
    a1 = Color(0xFF0D9488), a2 = Color(0xFF6366F1), a3 = Color(0xFFDB2777),
    warn = Color(0xFFB45309), ok = Color(0xFF059669), gold = Color(0xFFB45309),
    bad = Color(0xFFDC2626),
    onGrad = Color.White,
    auroraAlpha = 0.20f,
)

/**
 * Static local: a new value recomposes the whole subtree under the provider, not just the readers;
 * the DarkT default applies when no DormetiaTheme is above.
 */
val LocalT = staticCompositionLocalOf { DarkT }
@get:JvmName("localT") val localT = LocalT

/**
 * When both accentOverride and accent2Override are given, they replace the
 * palette's accents; in dark mode accent2 is first lifted 55% towards #DBE4FF.
 */
@Composable
fun DormetiaTheme(
    darkTheme: Boolean,
    accentOverride: Color? = null,
    accent2Override: Color? = null,
    fontFamily: String = "sans",
    content: @Composable () -> Unit,
) {
    val base = if (darkTheme) DarkT else LightT
    // Both overrides must be non-null; if only one is given, both are ignored and the base
    // palette's accents stay.
    val t = if (accentOverride != null && accent2Override != null) {
        // Only in dark mode is the second accent pulled 55% of the way toward the light tint, with
        // 0 keeping the override and 1 giving pure #DBE4FF.
        val liftedA2 = if (darkTheme) lerp(accent2Override, Color(0xFFDBE4FF), 0.55f) else accent2Override
        // a3 is set to the same color as a1, and onGrad becomes white in both modes, replacing the
        // dark palette's own onGrad.
        base.copy(a1 = accentOverride, a2 = liftedA2, a3 = accentOverride, onGrad = Color.White)
    } else base

    // Matching is exact and case-sensitive, so "Serif", an empty string or any unknown value all
    // fall back to sans-serif.
    val family: FontFamily = when (fontFamily) {
        "serif" -> FontFamily.Serif
        "mono"  -> FontFamily.Monospace
        else    -> FontFamily.SansSerif
    }

    // Surface and surfaceVariant are fixed here rather than taken from TColors, so editing the
    // palettes does not change them. onPrimary follows onGrad in dark mode but is always white in
    // light mode.
    val scheme: ColorScheme = if (darkTheme) darkColorScheme(
        primary = t.a1, onPrimary = t.onGrad,
        secondary = t.a2,
        tertiary = t.a3,
        background = t.bg, onBackground = t.text,
        surface = Color(0xFF0E1426), onSurface = t.text,
        surfaceVariant = Color(0xFF151C33), onSurfaceVariant = t.muted,
        error = t.bad,
        outline = t.line2,
    ) else lightColorScheme(
        primary = t.a1, onPrimary = Color.White,
        secondary = t.a2,
        tertiary = t.a3,
        background = t.bg, onBackground = t.text,
        surface = Color.White, onSurface = t.text,
        surfaceVariant = Color(0xFFEEF1F7), onSurfaceVariant = t.muted,
        error = t.bad,
        outline = t.line2,
    )

    // Every slot gets a fresh TextStyle, so slots given only a family carry no size or weight of
    // their own instead of Material's defaults.
    val typography = Typography(
        displayLarge = TextStyle(fontFamily = family),
        displayMedium = TextStyle(fontFamily = family),
        displaySmall = TextStyle(fontFamily = family),
        headlineLarge = TextStyle(fontFamily = family, fontSize = 34.sp, fontWeight = FontWeight.ExtraBold, letterSpacing = (-1).sp, lineHeight = 38.sp),
        headlineMedium = TextStyle(fontFamily = family, fontSize = 26.sp, fontWeight = FontWeight.ExtraBold, letterSpacing = (-0.6).sp),
        headlineSmall = TextStyle(fontFamily = family),
        titleLarge = TextStyle(fontFamily = family, fontSize = 20.sp, fontWeight = FontWeight.Bold, letterSpacing = (-0.3).sp),
        titleMedium = TextStyle(fontFamily = family, fontSize = 16.sp, fontWeight = FontWeight.SemiBold),
        titleSmall = TextStyle(fontFamily = family),
        bodyLarge = TextStyle(fontFamily = family, fontSize = 16.sp, lineHeight = 23.sp),
        bodyMedium = TextStyle(fontFamily = family, fontSize = 14.sp, lineHeight = 20.sp),
        bodySmall = TextStyle(fontFamily = family),
        labelLarge = TextStyle(fontFamily = family),
        labelMedium = TextStyle(fontFamily = family),
        labelSmall = TextStyle(fontFamily = family, fontSize = 11.sp, fontWeight = FontWeight.SemiBold, letterSpacing = 1.4.sp),
    )

    // LocalT wraps MaterialTheme, so content can read both the custom palette and the Material
    // scheme, which are derived from the same t.
    CompositionLocalProvider(LocalT provides t) {
        MaterialTheme(colorScheme = scheme, typography = typography, content = content)
    }
}
