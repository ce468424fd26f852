/*
 * Drains the outbox to the server. runOnce posts sample batches of at most batchSize, deleting
 * each accepted batch, until a batch comes back empty, is refused or fails. It then flushes the
 * self-reports. The three flags are @Volatile so other threads read the latest outcome.
 */
package com.welrenor.shared

import java.io.IOException
import okhttp3.OkHttpClient
import org.json.JSONObject

/** Posts the queued samples in batches, then the queued self-reports. */
class Uploader(
    private val http: OkHttpClient,
    private val outbox: Outbox,
    private val clock: Clock,
    private val log: Log,
    private val batchSize: Int,
) {
    @Volatile var lastSuccessWallMs: Long? = null
        private set
    @Volatile var authFailed = false
        private set
    @Volatile var selfReportForbidden = false
        private set

    fun runOnce(config: ServerConfig) {
        val client = AccountClient(http, config.baseUrl)
        // The loop also stops as soon as the outbox stops accepting this config.
        while (outbox.acceptsConfig(config)) {
            val batch = outbox.peek(QueueChannel.SAMPLE, batchSize)
            if (batch.isEmpty()) break
            try {
                client.call("POST", "/api/v1/samples", JSONObject(ProtocolJson.sampleBatch(batch.map { it.body })), config.token)
            } catch (e: AccountException) {
                // Only 401 and 403 set authFailed. Any other refusal clears it, so the flag
                // follows the latest refusal.
                authFailed = e.status == 401 || e.status == 403
                log.warn("sample upload refused: HTTP ${e.status} ${e.error}")
                break
            } catch (e: IOException) {
                log.warn("sample upload failed", e)
                break
            }
            // Accepted: the batch leaves the queue.
            outbox.delete(batch.map { it.id })
            authFailed = false
            lastSuccessWallMs = clock.wallMs()
        }
        // Any AccountException from the flush counts as forbidden, whatever its status. A flush
        // that completes clears the flag.
        selfReportForbidden = try {
            flushSelfReports(http, outbox, config)
            false
        } catch (e: AccountException) {
            true
        }
    }
}
