/*
 * Fetches the sales list under /biz/sales as an unparsed JSONObject.
 */
package com.dormetia.app.ui.screens

import com.dormetia.app.data.Api
import org.json.JSONObject

suspend fun fetchBizSales(api: Api): JSONObject {
    return api.get("/biz/sales")
}
