package com.welrenor.shared

/**
 * A period on the elapsed clock. An immediate one is due at its first call; otherwise the period
 * counts from the first call or the last reset.
 */
class Every(private val periodMs: Long, private val immediate: Boolean = false) {
    private var lastMs: Long? = null

    fun due(nowMs: Long): Boolean {
        val last = lastMs
        if (last == null) {
            lastMs = nowMs
            return immediate
        }
        if (nowMs - last < periodMs) return false
        lastMs = nowMs
        return true
    }

    fun reset(nowMs: Long) {
        lastMs = nowMs
    }
}

/** Reconnect delays: [minMs] first, doubling on each [next] up to [maxMs]. */
class Backoff(private val minMs: Long, private val maxMs: Long) {
    private var currentMs = minMs

    fun next(): Long = currentMs.also { currentMs = (currentMs * 2).coerceAtMost(maxMs) }

    fun reset() {
        currentMs = minMs
    }

    fun toMax() {
        currentMs = maxMs
    }
}
