/*
 * Holds the business-side screen code: confirming a sale and listing recent sales.
 * BizConfirm keeps its form state in remembered MutableStates and hands them to
 * bizConfirmGlassContent, and raising salesReload reloads the sales list. The small accessor
 * functions at the end read and write MutableState values directly.
 */
package com.dormetia.app.ui.screens

import android.content.Context
import android.net.Uri
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.dormetia.app.data.Api
import com.dormetia.app.data.objects
import com.dormetia.app.data.str
import com.dormetia.app.ui.AppState
import com.dormetia.app.ui.LocalApp
import com.dormetia.app.ui.components.EmptyState
import com.dormetia.app.ui.components.Glass
import com.dormetia.app.ui.components.SectionTitle
import com.dormetia.app.ui.components.money
import com.dormetia.app.ui.components.rise
import com.dormetia.app.ui.t
import com.dormetia.app.ui.theme.LocalT
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

@Composable
fun BizConfirm() {
    val state = LocalApp.current
    val T = LocalT.current
    val scope = rememberCoroutineScope()

    // The amount is kept as raw typed text, not a parsed number.
    val ticketCode = remember { mutableStateOf("") }
    val amountCents = remember { mutableStateOf("") }
    val confirmNote = remember { mutableStateOf("") }
    val confirmResult = remember { mutableStateOf<JSONObject?>(null) }
    val busy = remember { mutableStateOf(false) }
    // A counter that rebuilds the keyed sales block below whenever it changes.
    val salesReload = remember { mutableStateOf(0) }

    // Defaults to 20 when the config has no platformFeePercent key.
    val platformFee = state.cfg.optInt("platformFeePercent", 20)

    Screen(t("Confirm"), t("Confirm a sale")) {
        Glass(rise(Modifier.fillMaxWidth(), 1), 20.dp) {
            bizConfirmGlassContent(
                T = T,
                state = state,
                scope = scope,
                ticketCode = ticketCode,
                confirmResult = confirmResult,
                amountCents = amountCents,
                confirmNote = confirmNote,
                platformFee = platformFee,
                busy = busy,
                salesReload = salesReload,
            )
        }

        SectionTitle(t("Recent sales"), rise(Modifier, 2))
        // A new reload count rebuilds the sales list from scratch.
        key(salesReload.value) {
            // Because the loader is remembered inside key, each reload count gets a fresh lambda,
            // and Load runs it again.
            val loader = remember<suspend (Api) -> JSONObject> { { fetchBizSales(it) } }
            Load(loader) { data, _ ->
                val sales = data.optJSONArray("sales").objects().take(20)
                // With no sales only the empty state shows, since the loop below then does
                // nothing, and at most 20 rows are ever drawn.
                if (sales.isEmpty()) EmptyState(t("None yet"))
                // Row indices start at 3, continuing after the 1 and 2 given to rise above.
                sales.forEachIndexed { i, s ->
                    ListRow(
                        title = s.str("title"),
                        subtitle = "${s.str("promoter")} · ${s.str("code")} · ${s.str("created_at").shortDate()}",
                        trailing = s.optLong("amount").money(state.currency),
                        delay = i + 3,
                    )
                }
            }
        }
    }
}

/**
 * These readers return the current value without copying it, and all three behave the same way.
 */
fun readFirstText(textState: MutableState<String>): String = textState.value
fun readSecondText(textState: MutableState<String>): String = textState.value
fun readThirdText(textState: MutableState<String>): String = textState.value
fun readSelectedSale(selectedState: MutableState<JSONObject?>): JSONObject? = selectedState.value
private fun readFlag(flagState: MutableState<Boolean>): Boolean = flagState.value
/**
 * Writes go straight to the state, so composables reading it recompose.
 */
fun setFlag(flagState: MutableState<Boolean>, value: Boolean) {
    flagState.value = value
}
fun readCount(countState: MutableState<Int>): Int = countState.value
fun setCount(countState: MutableState<Int>, value: Int) {
    countState.value = value
}
