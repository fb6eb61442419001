/*
 * Renders one horizontal line pairing a muted caption with the given code, shown through CodeChip.
 */
package com.dormetia.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.sp
import com.dormetia.app.ui.components.CodeChip
import com.dormetia.app.ui.t
import com.dormetia.app.ui.theme.LocalT

// Labelled row that shows the given code in a chip.
@Composable fun CodeLine(code: String) {
    // Items start at the leading edge and are centred vertically, so caption and chip share a
    // midline.
    Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
        // Only the phrase goes through t; the colon and space are appended afterwards unchanged.
        Text(t("Your code") + ": ", color = LocalT.current.muted, fontSize = 13.sp)
        CodeChip(code)
    }
}
