/*
 * Shows the campaigns fetched from the app's API as cards and opens an editor for a new or chosen
 * campaign. Load runs the fetch and passes the content both the result and a reload function. The
 * cards, the add button and the editor talk to each other only through the shared selected state,
 * and after a save the stored reload fetches the list again.
 */
package com.dormetia.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.dormetia.app.data.objects
import com.dormetia.app.ui.localApp
import com.dormetia.app.ui.t
import com.dormetia.app.ui.components.EmptyState
import com.dormetia.app.ui.components.Glass
import com.dormetia.app.ui.components.rise
import com.dormetia.app.ui.theme.localT
import org.json.JSONObject

/**
 * “My ads” — the user's own campaigns, one card each. A `+` button opens the
 * campaign editor.
 */
@Composable
fun BizAds() {
    val app = localApp.current; val t = localT.current; val scope = rememberCoroutineScope()
    // Null keeps the editor closed; any non-null object opens it.
    val selectedState = remember { mutableStateOf<JSONObject?>(null) }
    var selected by selectedState
    // Starts as a no-op and is replaced by Load's reload function, so the onSaved callback outside
    // the Load block can still trigger a refetch.
    var reload by remember { mutableStateOf<() -> Unit>({}) }

    Screen(t("Ads"), t("My ads"),
        actions = {
            Box(Modifier.size(48.dp).clip(CircleShape).background(t.grad).padding(0.dp),
                contentAlignment = Alignment.Center) {
                // An empty object marks a new campaign, not an edit.
                IconButton(onClick = { selected = JSONObject() }) {
                    Icon(Icons.Filled.Add, t("New ad"), tint = t.onGrad)
                }
            }
        }) {
        Load(::fetchBizCampaigns) { d, reloadAds ->
            reload = reloadAds
            // A missing campaigns array is handed to objects as null.
            val camps = objects(d.optJSONArray("campaigns"))
            // With no campaigns, only the empty state shows, because the loop below draws nothing.
            if (camps.isEmpty()) EmptyState(t("No ads yet. Tap + to create one."))
            camps.forEachIndexed { i, c ->
                Glass(Modifier.fillMaxWidth().padding(bottom = 14.dp).rise(i + 1), 0.dp) {
                    // Cards get reloadAds directly, and their last callback opens the editor on
                    // that campaign.
                    bizAdsGlassContent(app, c, t, scope, reloadAds, selectedState)
                }
            }
        }
    }

    // Campaign editor: an empty JSONObject creates a new campaign, an existing one edits it.
    selected?.let { c ->
        CampaignEditor(c, onDismiss = { selected = null }, onSave = { selected = null; reload() })
    }
}
