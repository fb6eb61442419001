/*
 * Holds the business-side screen code: confirming a sale and listing recent sales, plus helpers
 * that reset and save a campaign (ad) editor. The save path may first upload a picked video
 * through the transcoding upload, then sends the ad fields in a PUT, refreshes app state and
 * flashes a message. BizConfirm keeps its form state in remembered MutableStates and hands them to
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

/**
 * Returns the editor to the ad as stored: it drops any picked file, video info and error.
 */
private fun campaignEditorReset(
    item: JSONObject,
    uri: MutableState<Uri?>,
    info: MutableState<VideoInfo?>,
    error: MutableState<String?>,
    transcoding: MutableState<Boolean>,
) {
    campaignEditorSetUri(uri, null)
    campaignEditorSetInfo(info, null)
    campaignEditorSetText(error, null)
    // The transcoding flag starts true whenever the ad already carries a non-empty "video" value,
    // and false otherwise.
    campaignEditorSetFlag(transcoding, item.str("video").isNotEmpty())
}

private fun campaignEditorSave(
    item: JSONObject,
    scope: kotlinx.coroutines.CoroutineScope,
    state: AppState,
    context: Context,
    uri: MutableState<Uri?>,
    error: MutableState<String?>,
    transcoding: MutableState<Boolean>,
    tSaved: String,
    onSaved: () -> Unit,
    title: MutableState<String>,
    business: MutableState<String>,
    description: MutableState<String>,
    reward: MutableState<Double>,
    goal: MutableState<Int>,
    expiry: MutableState<String>,
    cover: MutableState<String>,
    info: MutableState<VideoInfo?>,
) {
    // Clearing the error first keeps a message from an earlier attempt from outliving this one.
    scope.launch {
        error.value = null
        // newId stays 0 unless a new file was picked and uploaded, and 0 means "keep the current
        // video" in the request below.
        var newId = 0L
        val picked = uri.value
        if (picked != null) {
            transcoding.value = true
            // The flag is lowered before the error check, so a failed upload doesn't leave it
            // stuck on, and the early return sends no PUT at all.
            val progress = uploadWithTranscode(state, context, item.str("id"), picked, purpose = "ad")
            transcoding.value = false
            progress.error?.let {
                error.value = it
                return@launch
            }
            newId = progress.id
        }
        state.busy.value = true
        // Cover falls back to "sky" when empty. For video_id, an upload id of 42 wins, and with
        // newId 0 and info id 7 the request sends 7. With neither present it sends null.
        val res = Api.request(
            "PUT", "/ads/${item.str("id")}", mapOf(
                "title" to title.value,
                "sponsor" to business.value,
                "caption" to description.value,
                "reward_per_view" to reward.value,
                "budget_views" to goal.value,
                "stop_at" to expiry.value,
                "thumb_gradient" to cover.value.ifEmpty { "sky" },
                "video_id" to if (newId != 0L) newId else info.value?.id,
            ), authed = true
        )
        state.busy.value = false
        // On success the app state is refreshed, the saved text is flashed with "s", and then
        // onSaved runs. On failure the message goes into the error state.
        res.fold(
            onSuccess = {
                state.refresh { }
                state.flash(tSaved, "s")
                onSaved()
            },
            onFailure = { error.value = it.msg() },
        )
    }
}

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
            val loader = remember<suspend CoroutineScope.() -> JSONObject> { { Api.authed("/business/sales") } }
            Load(loader) { data, _ ->
                val sales = data.optJSONArray("sales").objects().take(20)
                // With no sales only the empty state shows, since the loop below then does
                // nothing, and at most 20 rows are ever drawn.
                if (sales.isEmpty()) EmptyState(t("None yet"))
                // Row indices start at 3, continuing after the 1 and 2 given to rise above.
                sales.forEachIndexed { i, s ->
                    ListRow(
                        title = s.str("title"),
                        sub = "${s.str("promoter")} · ${s.str("code")} · ${s.str("created_at").shortDate()}",
                        trailing = s.optLong("amount").money(state.currency),
                        idx = i + 3,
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
