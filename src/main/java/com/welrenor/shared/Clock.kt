package com.welrenor.shared

/** Wall-clock time (epoch ms) and a monotonic elapsed time (ms since boot). */
interface Clock {
    fun wallMs(): Long

    fun elapsedMs(): Long
}

// Sensor timestamps count nanoseconds on the elapsed clock; this moves one onto the wall clock.
fun sensorEventWallMs(timestampNs: Long, clock: Clock): Long =
    clock.wallMs() - clock.elapsedMs() + timestampNs / 1_000_000L
