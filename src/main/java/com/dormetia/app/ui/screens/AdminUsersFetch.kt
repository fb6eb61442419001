/*
 * Loads the admin user list, filtered by the role held in the shared state at call time.
 */
package com.dormetia.app.ui.screens

import androidx.compose.runtime.MutableState

import com.dormetia.app.data.Api

import org.json.JSONObject

suspend fun Api.fetchAdminUsers(role: MutableState<String>): JSONObject = get("/admin/users?role=${role.value}")
