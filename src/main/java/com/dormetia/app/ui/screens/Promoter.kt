package com.dormetia.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.dormetia.app.ui.t

// label of the cancel button
internal val cancelButtonLabel: @Composable RowScope.() -> Unit = {
    Text(t("Cancel"))
}

// label of the report views action
internal val reportViewsLabel: @Composable () -> Unit = {
    Text(t("Report views"))
}
