/*
 * Renders a market of promotable campaigns and lets the user join one. A.promoterMarket supplies a
 * JSON object whose "campaigns" array becomes one card per entry, showing the per-task fee and how
 * many tasks the budget covers. The join button calls A.promoterJoin on the composable's coroutine
 * scope, reports the outcome by toast and, on success, hands the "promoter/my" route to the
 * caller's go callback. The app-wide subLocked flag from LocalApp blocks joining before any
 * request is sent.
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
import com.dormetia.app.data.A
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
        val loader = remember<suspend CoroutineScope.() -> JSONObject> { { A.promoterMarket() } }
        Load(loader) { d, reload ->
            val list = objects(d.optJSONArray("campaigns"))
            // An empty list shows the placeholder, and the forEachIndexed below then draws
            // nothing.
            if (list.isEmpty()) EmptyState(t("No ads right now."))
            list.forEachIndexed { i, c ->
                Glass(Modifier.fillMaxWidth().padding(bottom = 14.dp).rise(i + 1), 0.dp) {
                    // Missing fields fall back to a budget of 2000 and 1000 per task, so a bare
                    // campaign shows 2 tasks.
                    val budget = c.optInt("task_budget", 2000)
                    val per = c.optInt("per_task", 1000)
                    // Integer division drops any remainder: a budget of 2500 at 1000 per task
                    // gives 2. A zero or negative per-task value yields 0 instead of dividing by
                    // zero.
                    val tasks = if (per > 0) budget / per else 0
                    Text(c.optString("title", t("Ad")), fontSize = 16.sp, fontWeight = FontWeight.ExtraBold, color = colors.text)
                    // The category and its " · " separator are appended only when the category
                    // string is non-empty.
                    Text("${c.optString("advertiser_name", t("Advertiser"))}${if (c.optString("category").isNotEmpty()) " · ${c.optString("category")}" else ""}", fontSize = 11.sp, color = colors.subtext)
                    Spacer(Modifier.height(10.dp))
                    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                        Column(Modifier.weight(1f)) {
                            Text("${C.FEE} per task", fontSize = 12.sp, color = colors.subtext)
                            Text(C.FEE.format(per), fontSize = 17.sp, fontWeight = FontWeight.ExtraBold, color = colors.text)
                        }
                        Column(Modifier.weight(1f)) {
                            Text("Tasks", fontSize = 12.sp, color = colors.subtext)
                            Text("$tasks", fontSize = 17.sp, fontWeight = FontWeight.ExtraBold, color = colors.text)
                        }
                    }
                    Spacer(Modifier.height(10.dp))
                    // Each card remembers its own joining flag, so one pending join disables only
                    // that card's button.
                    var joining by remember { mutableStateOf(false) }
                    Button(
                        onClick = {
                            if (state.subLocked) {
                                // With an inactive subscription the user gets only a message, and
                                // no request or state change happens.
                                context.toast(msg("subscription_inactive"))
                            } else {
                                joining = true
                                scope.launch {
                                    try {
                                        val r = A.promoterJoin(objectId(c))
                                        // Navigation happens only when the server reports ok; any
                                        // other reply shows its error code passed through msg.
                                        if (r.optBoolean("ok")) { context.toast(t("Joined — go to your ads to start.")); go("promoter/my") }
                                        else context.toast(msg(r.optString("error")))
                                    } catch (e: Exception) { context.toast(e.message ?: "") }
                                    // Reached after success, a server error or a caught exception
                                    // alike, so the button is re-enabled in each case.
                                    joining = false
                                }
                            }
                        },
                        enabled = !joining,
                        modifier = Modifier.fillMaxWidth().height(46.dp),
                        shape = RoundedCornerShape(15.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = colors.cta),
                        contentPadding = PaddingValues(0.dp)
                    ) {
                        // While a join is pending the label becomes an ellipsis, matching the
                        // disabled button.
                        Text(if (joining) "…" else t("Join ad"), color = ctaInk(colors), fontSize = 13.5.sp, fontWeight = FontWeight.ExtraBold)
                    }
                }
            }
        }
    }
}
