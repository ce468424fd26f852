/*
 * Groups default timing, batch and threshold values for collection in one immutable data class.
 * Callers can override single fields through copy.
 */
package com.welrenor.watch.core

/**
 * Suffixes give the units: Ms is milliseconds and Us is microseconds. queueMaxAgeMs is 30 days
 * (2,592,000,000 ms) and pruneMs is 6 hours (21,600,000 ms).
 */
data class CollectorSettings(
    val heartRateFlushMs: Long = 60_000,
    val stepCheckMs: Long = 300_000,
    val stepKeepAliveMs: Long = 3_600_000,
    val wearNoContactMs: Long = 10_000,
    val wearContactEvents: Int = 3,
    val uploadMs: Long = 300_000,
    val queueMaxAgeMs: Long = 30L * 24L * 60L * 60L * 1000L,
    val pruneMs: Long = 6L * 60L * 60L * 1000L,
    val uploadBatchSize: Int = 500,
    val accelerometerPeriodUs: Int = 40_000,
    val accelerometerLatencyUs: Int = 20_000_000,
    val activityMinSpanMs: Long = 30_000,
    val runStepsPerMinute: Int = 130,
    val stillBelowStepsPerMinute: Int = 15,
    val activityRestMg: Double = 30.0,
    val activityMovingMg: Double = 90.0,
    val activityStepLagMs: Long = 300_000,
    val activityStepWaitMs: Long = 600_000,
)
