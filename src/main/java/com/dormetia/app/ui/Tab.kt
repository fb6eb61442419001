package com.dormetia.app.ui

import androidx.compose.ui.graphics.vector.ImageVector

/** A tab: its key, its label and its icon. */
internal data class Tab(val key: String, val label: String, val icon: ImageVector)
