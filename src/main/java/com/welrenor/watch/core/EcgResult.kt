/*
 * Holds what EcgAnalysis.analyze returns; valid aligns index-for-index with rrMs.
 */
package com.welrenor.watch.core

class EcgResult(
    val rTimesS: List<Double>,      // R-peak times, seconds from recording start
    val rrMs: List<Double>,
    val valid: List<Boolean>,       // per-RR validity
    val hrBpm: Double?,             // null when too few trusted beats
)
