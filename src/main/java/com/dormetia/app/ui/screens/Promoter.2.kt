/*
 * Renders the promoter home screen for the signed-in user, greeting them by first name, offering a
 * Find action, and handing loaded data to promoHomeContent.
 */
package com.dormetia.app.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import com.dormetia.app.data.str
import com.dormetia.app.ui.localApp
import com.dormetia.app.ui.t
import com.dormetia.app.ui.components.GradientButton
import com.dormetia.app.ui.theme.localT
import org.json.JSONObject

@Composable
fun PromoHome(go: (String) -> Unit) { val state = localApp.current; val colors = localT.current
  // With no signed-in user the composable returns early and draws nothing.
  val user = state.user ?: return
  val context = LocalContext.current; val scope = rememberCoroutineScope()
  // Survives recomposition, starts empty, and is shared with promoHomeContent.
  val redeemed = remember { mutableStateOf<JSONObject?>(null) }
  // Only the first word of the name is shown, so "Amina Otieno" becomes "Amina"; a name without a
  // space is shown whole.
  Screen(t("Promoter", arrayOf()), t("Hello, {n}", arrayOf("n" to str(user,"name").substringBefore(" "))),
    actions = { GradientButton(t("Find", arrayOf()), onClick = { go("find") }) }) {
    Load(::fetchPromoSummary) { d, reload -> promoHomeContent(state, colors, go, scope, context, redeemed, d, reload) } }
}
