/*
 * Pairs a point with a flag marking it as stale.
 */
package com.welrenor.watch.core

data class WatchReading(val point: WatchPoint, val stale: Boolean)
