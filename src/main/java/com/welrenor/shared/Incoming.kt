/*
 * Models the server messages DeviceSocket handles: it acts on Push and ConfigDesired and only logs
 * Error and Unknown. vibrationMs clamps to 1–5000 ms, so 9000 gives 5000, 0 gives 1, and
 * unparsable JSON gives 500.
 */
package com.welrenor.shared

sealed interface Incoming {
    /**
     * DeviceSocket delivers only the kinds notification and vibration; it acks any other kind as
     * unsupported.
     */
    data class Push(
        val opId: String,
        val kind: String,
        val notification: PushNotification?,
        val payloadJson: String,
    ) : Incoming

    data class ConfigDesired(
        val opId: String,
        val version: Int,
        val configJson: String?,
    ) : Incoming

    data class Error(val message: String?, val refType: String?) : Incoming

    data class Unknown(val type: String?) : Incoming
}

data class PushNotification(
    val title: String,
    val body: String?,
    val category: String?,
    val dataJson: String?,
)

// A vibration push's length: payload "duration_ms", 500 ms when absent, at most 5 s.
fun vibrationMs(payloadJson: String): Long =
    (runCatching { org.json.JSONObject(payloadJson).optLong("duration_ms", 500L) }.getOrNull() ?: 500L)
        .coerceIn(1L, 5_000L)
