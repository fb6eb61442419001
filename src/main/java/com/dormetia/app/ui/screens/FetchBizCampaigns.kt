/*
 * Fetches the campaign list under /biz/campaigns as an unparsed JSONObject.
 */
package com.dormetia.app.ui.screens

import com.dormetia.app.data.Api
import org.json.JSONObject

suspend fun fetchBizCampaigns(api: Api): JSONObject {
    return api.get("/biz/campaigns")
}
