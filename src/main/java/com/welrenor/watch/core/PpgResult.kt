package com.welrenor.watch.core

import kotlin.math.sqrt

/**
 * valid is indexed like ibiMs. The controller reads beatTimesNs at those same indices.
 */
class PpgResult(
        val gridStartNs: Long,
        val gridSize: Int,
        // Fractional grid positions.
        val positions: DoubleArray,
        val beatTimesNs: LongArray,
        val ibiMs: DoubleArray,
        val valid: BooleanArray
) {
    val validCount: Int
        get() = valid.count { it }

    // Maximal runs of consecutive valid beats, as index ranges.
    fun runs(): List<IntRange> {
        val runs = mutableListOf<IntRange>()
        var k = 0
        // For example, valid [T,T,F,T] gives the runs 0..1 and 3..3. An empty array gives no runs.
        while (k < valid.size) {
            if (!valid[k]) {
                k++
                continue
            }
            val start = k
            while (k < valid.size && valid[k]) k++
            runs += start until k
        }
        return runs
    }

    // RMSSD over adjacent valid pairs, SDNN and mean over valid beats, the
    // valid span in seconds and the index of the first valid beat. Null when
    // there is no valid beat or no adjacent valid pair.
    fun hrv(): HrvStats? {
        val nValid = validCount
        if (nValid == 0) return null
        var meanSum = 0.0
        var quadSum = 0.0
        var nQuad = 0
        for (k in ibiMs.indices) {
            if (valid[k]) meanSum += ibiMs[k]
            // Only pairs where both neighbours are valid count, so an invalid beat breaks the
            // chain.
            if (k + 1 < ibiMs.size && valid[k] && valid[k + 1]) {
                val d = ibiMs[k + 1] - ibiMs[k]
                quadSum += d * d
                nQuad++
            }
        }
        // Isolated valid beats with no valid neighbour give null even when validCount is above 0.
        if (nQuad == 0) return null
        val meanIbi = meanSum / nValid
        var devSum = 0.0
        for (k in ibiMs.indices) {
            if (valid[k]) {
                val d = ibiMs[k] - meanIbi
                devSum += d * d
            }
        }
        return HrvStats(
                sqrt(quadSum / nQuad),
                sqrt(devSum / nValid),
                meanIbi,
                nValid,
                nQuad,
                meanSum / 1000,
                // Only a valid beat may anchor the hrv sample's time.
                valid.indexOfFirst { it },
        )
    }
}
