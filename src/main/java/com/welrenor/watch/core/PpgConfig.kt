package com.welrenor.watch.core

/**
 * The watch-side PPG schedule.
 */
data class PpgConfig(
    val intervalMs: Long,
    val recordMs: Long,
    val minBatteryPct: Int,
)
