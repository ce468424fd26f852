/*
 * Stores timestamp and norm pairs in parallel arrays that double when full, and each read returns
 * a trimmed copy.
 */
package com.welrenor.watch.core

/** Growable accumulator of (timestamp, accel norm) pairs. */
class PpgAccelBuffer {
    private var size = 0
    private var timestamps = LongArray(4096)
    private var values = DoubleArray(4096)

    fun add(ns: Long, norm: Double) {
        if (size == timestamps.size) {
            timestamps = timestamps.copyOf(size * 2)
            values = values.copyOf(size * 2)
        }
        timestamps[size] = ns
        values[size] = norm
        size++
    }

    fun times(): LongArray = timestamps.copyOf(size)
    fun norms(): DoubleArray = values.copyOf(size)

    fun clear() {
        size = 0
        // Clearing resets only the count, and the arrays are reallocated at 4096 only if they had
        // grown.
        if (timestamps.size > 4096) {
            timestamps = LongArray(4096)
            values = DoubleArray(4096)
        }
    }
}
