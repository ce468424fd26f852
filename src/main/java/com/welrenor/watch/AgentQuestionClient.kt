/*
 * Fetches or answers one agent question over HTTP for the current account and returns the server's
 * JSON reply. Both public calls go through request, which checks the id and the account and then
 * sends either a GET, when there is no answer, or a POST with the answer as JSON. It reads no more
 * than 64 KiB of the body. fingerprint hashes the account's URL, device id and token into a hex
 * string.
 */
package com.welrenor.watch

import com.welrenor.shared.ServerConfig
import java.io.ByteArrayOutputStream
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

class AgentQuestionClient(private val app: WatchApp) {
    /**
     * Built from the app's shared client, but it never follows redirects or retries. A 3xx reply
     * therefore fails as a non-2xx code, and each call is a single attempt capped at 8 seconds
     * overall.
     */
    private val client = app.http.newBuilder()
        .followRedirects(false)
        .followSslRedirects(false)
        .retryOnConnectionFailure(false)
        .callTimeout(8, TimeUnit.SECONDS)
        .build()

    fun load(config: ServerConfig, id: String): JSONObject = request(config, id, null)

    /**
     * A null index sends {"kind":"skip"}, while index 2 sends {"kind":"option","index":2}.
     */
    fun answer(config: ServerConfig, id: String, index: Int?): JSONObject = request(
        config,
        id,
        if (index == null) JSONObject().put("kind", "skip")
        else JSONObject().put("kind", "option").put("index", index),
    )

    private fun request(config: ServerConfig, id: String, answer: JSONObject?): JSONObject {
        // Only canonical lowercase UUIDs pass, because fromString followed by toString must give
        // back the same text; an uppercase id fails with IllegalArgumentException.
        require(UUID.fromString(id).toString() == id)
        check(app.configStore.load() == config) { "Account changed" }
        val path =
            "/api/v1/agent/watch/questions/$id${if (answer != null) "/answer" else ""}"
        val builder = Request.Builder()
            .url(config.httpUrl(path))
            .header("Authorization", "Bearer ${config.token}")
        if (answer != null) {
            builder.post(
                answer.toString().toRequestBody(
                    "application/json; charset=utf-8".toMediaType(),
                ),
            )
        }
        client.newCall(builder.build()).execute().use { response ->
            if (!response.isSuccessful) error("HTTP ${response.code}")
            // Checked again after the reply arrives, so a response fetched under a replaced
            // account is never parsed or returned.
            check(app.configStore.load() == config) { "Account changed" }
            val body =
                response.body ?: throw IllegalStateException("Empty question response")
            // contentLength is -1 when the size is unknown, so this only catches declared sizes.
            // The loop below enforces the cap while streaming: for example, 62 KiB already read
            // plus a full 4096-byte chunk exceeds 65536 and throws.
            if (body.contentLength() > 64 * 1024) {
                throw IllegalStateException("Question response too large")
            }
            val output = ByteArrayOutputStream()
            body.byteStream().use { input ->
                val buffer = ByteArray(4096)
                while (true) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    if (output.size() + read > 64 * 1024) {
                        throw IllegalStateException("Question response too large")
                    }
                    output.write(buffer, 0, read)
                }
            }
            return JSONObject(output.toString(Charsets.UTF_8.name()))
        }
    }

    companion object {
        fun fingerprint(config: ServerConfig): String {
            val digest = MessageDigest.getInstance("SHA-256")
                .digest(
                    "${config.baseUrl}|${config.deviceId}|${config.token}"
                        .toByteArray(Charsets.UTF_8),
                )
            // Each byte becomes two lowercase hex digits, which gives a 64-character string.
            return digest.joinToString("") { "%02x".format(it) }
        }
    }
}
