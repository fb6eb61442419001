/*
 * Renders a market of promotable campaigns and lets the user join one. fetchCampaigns supplies a
 * JSON object whose "campaigns" array becomes one card per entry, each drawn by promoCard; joining
 * reloads the list and the card's My ads button hands "home" to the caller's go callback.
 */
package com.dormetia.app.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dormetia.app.data.Api
import com.dormetia.app.data.objects
import com.dormetia.app.ui.LocalApp
import com.dormetia.app.ui.components.EmptyState
import com.dormetia.app.ui.components.Glass
import com.dormetia.app.ui.components.rise
import com.dormetia.app.ui.t
import com.dormetia.app.ui.theme.LocalT
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

// Lists the campaigns available to promote, one glass card per campaign.
@Composable
fun PromoMarket(go: (String) -> Unit) {
    val state = LocalApp.current
    val colors = LocalT.current
    val context = LocalContext.current
    // The scope is tied to this composition, so join requests launched from button clicks belong
    // to the screen rather than to any single card.
    val scope = rememberCoroutineScope()
    Screen(t("Find"), t("Available ads")) {
        // Remembering the loader hands Load the same lambda instance on every recomposition
        // instead of a fresh one each time.
        val loader = remember<suspend (Api) -> JSONObject> { { fetchCampaigns(it) } }
        Load(loader) { d, reload ->
            val list = objects(d.optJSONArray("campaigns"))
            // An empty list shows the placeholder, and the forEachIndexed below then draws
            // nothing.
            if (list.isEmpty()) EmptyState(t("No ads right now."))
            list.forEachIndexed { i, c ->
                Glass(Modifier.fillMaxWidth().padding(bottom = 14.dp).rise(i + 1), 0.dp) {
                    promoCard(state, c, colors, scope, context, reload, go)
                }
            }
        }
    }
}
