/*
 * A timestamped value with an optional lower and upper bound.
 */
package com.welrenor.watch.core

data class WatchPoint(val at: Long, val value: Double, val lower: Double? = null, val upper: Double? = null)
