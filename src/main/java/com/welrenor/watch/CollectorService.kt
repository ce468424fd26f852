/*
 * Permissions the collector requires and its timing constants in milliseconds, such as the
 * one-minute retries.
 */
package com.welrenor.watch

import android.Manifest

private val REQUIRED_PERMISSIONS = listOf(
    Manifest.permission.BODY_SENSORS,
    Manifest.permission.ACTIVITY_RECOGNITION,
)

private const val TICK_MIN_GAP_MS = 1_000L
private const val CONFIG_RETRY_MS = 60_000L
private const val ACCEL_RETRY_MS = 60_000L
private const val STATUS_REFRESH_MS = 10_000L
