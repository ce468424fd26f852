/*
 * Sends JSON requests to the server's /api/v1/ paths with OkHttp and returns the response text.
 * Redirects are not followed and bodies over 1 MiB are refused. A failed status becomes an
 * AccountException carrying the status, the server's error code and a message for the screen.
 * flushSelfReports sends queued self-reports one at a time through this client. It deletes an item
 * once the server accepts it or rejects it for good, and stops early on other failures so the
 * remaining items stay queued.
 */
package com.welrenor.shared

import java.io.IOException

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONObject

class AccountClient(private val http: OkHttpClient, private val baseUrl: String) {
    fun call(method: String, path: String, body: JSONObject? = null, token: String? = null): String {
        // A path outside /api/v1/ or containing ".." throws IllegalArgumentException before any
        // request is built.
        require(path.startsWith("/api/v1/") && !path.contains(".."))
        val requestBuilder = Request.Builder().url(baseUrl.trimEnd('/') + path)
        token?.let { requestBuilder.header("Authorization", "Bearer $it") }
        // GET and DELETE carry no body; every other method sends the given JSON, or "{}" when body
        // is null.
        val requestBody = if (method == "GET" || method == "DELETE") null else (body ?: JSONObject()).toString().toRequestBody("application/json".toMediaType())
        requestBuilder.method(method, requestBody)
        // With redirects off, a 3xx reply comes back unsuccessful and ends as an AccountException,
        // so the bearer header is never replayed to another location.
        val noRedirect = http.newBuilder().followRedirects(false).followSslRedirects(false).build()
        noRedirect.newCall(requestBuilder.build()).execute().use { response ->
            val source = response.body?.source()
            // Reject bodies larger than 1 MiB
            val text = source?.let {
                // request(1_048_577) succeeds only when more than 1,048,576 bytes are available,
                // so a body of exactly 1 MiB is read and one byte more throws.
                if (it.request(1_048_577L)) throw IOException("服务器响应过大")
                it.readUtf8()
            }.orEmpty()
            if (!response.isSuccessful) {
                val error = runCatching { JSONObject(text) }.getOrNull()
                // A non-JSON body or a missing or empty "error" field falls back to the status,
                // e.g. "http_502".
                val code = error?.optString("error")?.ifEmpty { null } ?: "http_${response.code}"
                val message = when (code) {
                    "authorization_pending" -> "等待手机确认"
                    "slow_down" -> ""
                    "expired_token" -> "绑定码已过期，请重新生成"
                    "access_denied" -> ""
                    else -> error?.optString("detail").orEmpty().ifBlank { when (response.code) { 401 -> ""; 403 -> "没有操作权限，或尚未获得邀请"; 429 -> "操作过于频繁，请稍后重试"; else -> "操作未完成（${response.code}" } }
                }
                throw AccountException(response.code, code, message)
            }
            return text
        }
    }
}

fun flushSelfReports(http: OkHttpClient, queue: Outbox, config: ServerConfig) {
    val client = AccountClient(http, config.baseUrl)
    queue.peek(QueueChannel.SELF_REPORT, 100).forEach { item ->
        if (!queue.acceptsConfig(config)) return
        try {
            client.call("POST", "/api/v1/state/self-reports", JSONObject(item.body), config.token)
            // Deletion happens only after the POST returns, so a failure in between leaves the
            // item to be sent again.
            queue.delete(listOf(item.id))
        } catch (error: AccountException) {
            // Statuses 400, 409 and 422 drop the item and continue, and 403 propagates to the
            // caller. Any other status, such as 500, ends the flush with the item kept.
            if (error.status in listOf(400, 409, 422)) queue.delete(listOf(item.id)) else if (error.status == 403) throw error else return
        } catch (_: IOException) {
            return
        }
    }
}

/** A refused account call: HTTP [status], the server's [error] code and a message for the screen. */
class AccountException(val status: Int, val error: String, message: String) : Exception(message)
