package com.welrenor.shared

/** Where one enrolled device talks to: the cloud's base URL, the device id and its token. */
data class ServerConfig(val baseUrl: String, val deviceId: Long, val token: String?) {
    fun httpUrl(path: String): String = baseUrl.trimEnd('/') + path

    // The device socket lives on the same host: https becomes wss.
    fun wsUrl(): String = httpUrl("/api/v1/devices/ws").replaceFirst(Regex("^http"), "ws")
}

data class SocketSettings(
    val pingMs: Long = 30_000L,
    val backoffMinMs: Long = 1_000L,
    val backoffMaxMs: Long = 300_000L,
    val heartbeatMs: Long = 60_000L,
    val stableSessionMs: Long = 60_000L,
)

/** Where the collector hands its socket messages: sent at once when connected, else queued. */
interface SocketSink {
    fun sendOrQueue(json: String)
}
