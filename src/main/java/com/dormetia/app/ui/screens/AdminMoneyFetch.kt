/*
 * Loads the admin money listing whose path segment is whatever kind the shared state holds when
 * called.
 */
package com.dormetia.app.ui.screens

import androidx.compose.runtime.MutableState

import com.dormetia.app.data.Api

import org.json.JSONObject

suspend fun Api.fetchAdminMoney(kind: MutableState<String>): JSONObject = get("/admin/${kind.value}")
