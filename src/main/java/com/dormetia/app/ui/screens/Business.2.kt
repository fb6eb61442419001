/*
 * Draws a horizontal legend in which each name/colour pair becomes a short rounded colour bar
 * followed by its label in muted text. Entries sit 12 dp apart and are aligned to the top, and
 * each bar is centred vertically against its own label.
 */
package com.dormetia.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dormetia.app.ui.theme.localT
import kotlin.Pair

@Composable
fun Legend(vararg items: Pair<String, Color>) {
    val t = localT.current
    Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
        // Entries are drawn in argument order; with no items the outer Row is empty.
        items.forEach { (name, c) ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Clipping a 12 by 3 dp box to CircleShape fully rounds its short ends, giving a
                // pill-shaped swatch.
                Box(Modifier.size(width = 12.dp, height = 3.dp).clip(CircleShape).background(c))
                Spacer(Modifier.width(6.dp))
                Text(name, color = t.muted, fontSize = 12.sp)
            }
        }
    }
}
