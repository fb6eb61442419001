/*
 * Returns the promo campaigns from one GET request.
 */
package com.dormetia.app.ui.screens

import com.dormetia.app.data.Api

suspend fun fetchCampaigns(api: Api) = api.get("/promo/campaigns")
