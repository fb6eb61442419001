/*
 * Fetches the summary under /biz/summary as an unparsed JSONObject.
 */
package com.dormetia.app.ui.screens

import com.dormetia.app.data.Api
import org.json.JSONObject

suspend fun fetchBizSummary(api: Api): JSONObject {
    return api.get("/biz/summary")
}
