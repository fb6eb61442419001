/*
 * The app's one HTTP client: JSON requests against the server address in Prefs, read at every call,
 * with the session cookie kept by SessionCookieJar. A refused request or a failed connection becomes
 * an ApiException carrying the HTTP status (0 when no answer came) and the server's message.
 */
package com.dormetia.app.data

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Base64
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okio.BufferedSink
import okio.source
import org.json.JSONException
import org.json.JSONObject
import java.io.File
import java.io.IOException

class ApiException(val status: Int, message: String) : Exception(message)

class Api(context: Context, val prefs: Prefs) {
    private val http = OkHttpClient.Builder().cookieJar(SessionCookieJar(prefs)).build()
    private val jsonType = "application/json; charset=utf-8".toMediaType()

    /** A server path such as "/media/v1.mp4" made absolute; full addresses pass through. */
    fun url(path: String): String = if (path.startsWith("http://") || path.startsWith("https://")) path else prefs.server + path

    suspend fun get(path: String): JSONObject = call(Request.Builder().url(url(path)))

    suspend fun post(path: String, body: JSONObject? = null): JSONObject =
        call(Request.Builder().url(url(path)).post((body ?: JSONObject()).toString().toRequestBody(jsonType)))

    suspend fun patch(path: String, body: JSONObject): JSONObject =
        call(Request.Builder().url(url(path)).patch(body.toString().toRequestBody(jsonType)))

    private suspend fun call(request: Request.Builder): JSONObject = withContext(Dispatchers.IO) {
        val res = try {
            http.newCall(request.build()).execute()
        } catch (e: IOException) {
            throw ApiException(0, e.message ?: e.toString())
        }
        res.use {
            val text = it.body?.string().orEmpty()
            val o = try { JSONObject(text) } catch (e: JSONException) { JSONObject() }
            if (!it.isSuccessful) throw ApiException(it.code, o.str("error").ifEmpty { "HTTP ${it.code}" })
            o
        }
    }

    /** The bytes behind an address, a server path or a `data:` URL; null when they can't be had. */
    suspend fun bytes(url: String): ByteArray? = withContext(Dispatchers.IO) {
        try {
            if (url.startsWith("data:")) Base64.decode(url.substringAfter(","), Base64.DEFAULT)
            else http.newCall(Request.Builder().url(url(url)).build()).execute().use { if (it.isSuccessful) it.body?.bytes() else null }
        } catch (e: Exception) {
            null
        }
    }

    suspend fun image(url: String): Bitmap? = bytes(url)?.let { BitmapFactory.decodeByteArray(it, 0, it.size) }

    suspend fun download(url: String, file: File): Boolean {
        val b = bytes(url) ?: return false
        withContext(Dispatchers.IO) { file.writeBytes(b) }
        return true
    }

    /** Streams a picked video to the server and returns the address it is stored under. */
    suspend fun uploadVideo(context: Context, uri: Uri, type: String, size: Long): String {
        val body = object : RequestBody() {
            override fun contentType() = type.toMediaType()
            override fun contentLength() = size
            override fun writeTo(sink: BufferedSink) {
                context.contentResolver.openInputStream(uri)?.use { sink.writeAll(it.source()) }
            }
        }
        return call(Request.Builder().url(url("/biz/videos")).post(body)).str("url")
    }
}
