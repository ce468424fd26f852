/*
 * Bundles two PPG channels with parallel accelerometer time and norm arrays, checked when built.
 */
package com.welrenor.watch.core

class PpgRecording(
        val g0: PpgChannel,
        val g1: PpgChannel,
        val accTimesNs: LongArray,
        val accNorms: DoubleArray
) {
    init {
        require(accTimesNs.size == accNorms.size)
        // Times must strictly increase, so an equal or earlier neighbour makes require throw
        // IllegalArgumentException.
        for (i in 1 until accTimesNs.size) require(accTimesNs[i] > accTimesNs[i - 1])
    }
}
