/*
 * Fetches the admin summary as a JSON object through the shared Api client.
 */
package com.dormetia.app.ui.screens

import com.dormetia.app.data.Api

import org.json.JSONObject

suspend fun Api.fetchAdminSummary(): JSONObject = get("/admin/summary")
