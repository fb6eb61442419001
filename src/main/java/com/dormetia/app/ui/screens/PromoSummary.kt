/*
 * Fetches the promo summary, then the promotions, storing them under keys s and p.
 */
package com.dormetia.app.ui.screens

import com.dormetia.app.data.Api
import org.json.JSONObject

suspend fun fetchPromoSummary(api: Api) = JSONObject().apply {
    put("s", api.get("/promo/summary"))
    put("p", api.get("/promo/promotions"))
}
