/*
 * Groups a label, a numeric value, an icon and a color as one value.
 */
package com.dormetia.app.ui.screens

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

data class K(val label: String, val v: Double, val icon: ImageVector, val c: Color)
