/*
 * Screen states: the form, waiting on an id and amount, then done with a receipt or failed with a
 * reason.
 */
package com.dormetia.app.ui.screens

internal sealed interface Stk {
    data object Form : Stk
    data class Waiting(val id: Int, val amount: Long) : Stk
    data class Done(val amount: Long, val receipt: String) : Stk
    data class Failed(val reason: String) : Stk
}
