package com.welrenor.shared

import java.io.IOException

/** Persistent queue of outgoing messages plus key/value state. */
interface Outbox {
    // =========================================================================
    // Key/value state.
    // =========================================================================
    fun getState(key: String): String?

    fun setState(key: String, value: String?)

    /**
     * Whether this store may be used with [config]. When false, the socket stays disconnected.
     */
    fun acceptsConfig(config: ServerConfig): Boolean = true

    // =========================================================================
    // Event outbox, FIFO per channel.
    // =========================================================================
    fun enqueue(channel: QueueChannel, body: String, createdAtMs: Long)

    /** Enqueue all [bodies] as one batch. */
    fun enqueueMany(channel: QueueChannel, bodies: List<String>, createdAtMs: Long)

    /** Count queued rows in [channel] (null = all channels). */
    fun count(channel: QueueChannel? = null): Int

    /**
     * Up to [limit] oldest entries in [channel], WITHOUT deleting. An empty result means the
     * channel is drained.
     */
    fun peek(channel: QueueChannel, limit: Int): List<QueuedItem>

    /** Delete delivered entries. */
    fun delete(ids: Collection<Long>)

    /** Delete entries older than [olderThanMs]. */
    @Throws(IOException::class)
    fun prune(olderThanMs: Long): Int
}

/** Outbox channels; [code] is what the queue stores, so it never changes. */
enum class QueueChannel(val code: Int) { SAMPLE(1), SOCKET(2), SELF_REPORT(3) }

data class QueuedItem(val id: Long, val body: String)
