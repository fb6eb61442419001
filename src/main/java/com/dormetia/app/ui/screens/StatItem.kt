/*
 * Bundles a label, a Double, an icon, a color and a Boolean into one value.
 */
package com.dormetia.app.ui.screens

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

data class K(
    val label: String,
    val v: Double,
    val icon: ImageVector,
    val c: Color,
    val m: Boolean
)
