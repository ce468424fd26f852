/*
 * Carries heart-rate-variability summary figures as a plain read-only holder.
 */
package com.welrenor.watch.core

class HrvStats(
    val rmssdMs: Double,
    val sdnnMs: Double,
    val meanIbiMs: Double,
    val ibiCount: Int,
    val pairCount: Int,
    val validS: Double,
    val firstIbiIndex: Int,
)
