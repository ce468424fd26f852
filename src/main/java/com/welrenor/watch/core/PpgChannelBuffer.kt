/*
 * Collects timestamped pairs of photodiode readings in three parallel arrays that double together
 * when full, then copies the filled part into a PpgChannel. Timestamps must be added strictly
 * increasing, or channel() fails its checks. clear resets the count and shrinks grown arrays back
 * to 4096.
 */
package com.welrenor.watch.core

/** Growable per-group columnar buffer. */
class PpgChannelBuffer {
    private var timestamps = LongArray(4096)
    private var pd2 = FloatArray(4096)
    private var pd3 = FloatArray(4096)
    private var size = 0

    fun add(timestampNs: Long, pd2: Float, pd3: Float) {
        if (size == timestamps.size) {
            timestamps = timestamps.copyOf(size * 2)
            this.pd2 = this.pd2.copyOf(size * 2)
            this.pd3 = this.pd3.copyOf(size * 2)
        }
        timestamps[size] = timestampNs
        this.pd2[size] = pd2
        this.pd3[size] = pd3
        size++
    }

    val lastNs: Long? get() = if (size == 0) null else timestamps[size - 1]

    /**
     * Copies only the first size entries, so later adds leave the returned channel unchanged.
     */
    fun channel() = PpgChannel(timestamps.copyOf(size), pd2.copyOf(size), pd3.copyOf(size))

    fun clear() {
        size = 0
        if (timestamps.size > 4096) {
            timestamps = LongArray(4096); pd2 = FloatArray(4096); pd3 = FloatArray(4096)
        }
    }
}
