/*
 * Supplies the lambda the root AnimatedContent calls with its target state; the scope argument is
 * ignored and only the integer picks the screen.
 */
package com.dormetia.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable

/** Content of the root AnimatedContent: state 0 shows Splash, 1 shows AuthScreen, anything else Shell. */
object Root {
    @JvmField
    val rootContent: @Composable (AnimatedContentScope, Int) -> Unit = { _, state ->
        when (state) {
            0 -> Splash()
            1 -> AuthScreen()
            else -> Shell()
        }
    }
}
