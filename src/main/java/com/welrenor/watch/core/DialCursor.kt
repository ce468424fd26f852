/*
 * Keeps a minute-of-day cursor that a rotary wheel moves. The first turn starts it at the current
 * minute, and a refilling allowance caps how far each turn moves it. expire clears it after idleMs
 * without input.
 */
package com.welrenor.watch.core

import kotlin.math.abs
import kotlin.math.roundToInt
import kotlin.math.sign

class DialCursor(private val idleMs: Long = 8_000) {
    var position: Double? = null
        private set
    private var lastInput = 0L
    private var allowance = MAX_ALLOWANCE

    /**
     * Wraps into 0..1439, so a position of -3.0 gives 1437.
     */
    val minute: Int? get() = position?.roundToInt()?.mod(24 * 60)

    fun rotate(wheel: Float, nowMinute: Int, elapsed: Long): Boolean {
        if (!wheel.isFinite() || wheel == 0f) return false
        if (position == null) position = nowMinute.toDouble() else {
            // Allowance refills with the time since the previous input, capped at MAX_ALLOWANCE
            val sinceLast = (elapsed - lastInput).coerceAtLeast(0L)
            allowance = minOf(MAX_ALLOWANCE, allowance + sinceLast * ALLOWANCE_PER_MS)
        }
        // The wheel value is clamped to ±1 and negated. For example, wheel 0.4 requests -2.0, but
        // with an allowance of 1.2 it moves -1.2 and leaves 0.
        val requested = -wheel.coerceIn(-1f, 1f).toDouble() * MAX_ALLOWANCE
        val delta = sign(requested) * minOf(abs(requested), allowance)
        allowance -= abs(delta)
        lastInput = elapsed
        position = position!! + delta
        return delta != 0.0
    }

    fun expire(elapsed: Long): Boolean {
        if (position == null || elapsed - lastInput < idleMs) return false
        cancel()
        return true
    }

    fun cancel() {
        position = null
        allowance = MAX_ALLOWANCE
        lastInput = 0L
    }

    private companion object {
        const val MAX_ALLOWANCE = 5.0
        const val ALLOWANCE_PER_MS = 0.18
    }
}
