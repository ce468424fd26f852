package com.welrenor.shared

/**
 * Unknown keeps the raw type, so unrecognised messages can be logged and ignored.
 */
sealed interface Incoming {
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
