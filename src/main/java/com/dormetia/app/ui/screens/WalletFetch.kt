/*
 * Fetches the wallet as a JSON object from the server through the shared Api client.
 */
package com.dormetia.app.ui.screens

import com.dormetia.app.data.Api

import org.json.JSONObject

suspend fun Api.fetchWallet(): JSONObject = get("/wallet")
