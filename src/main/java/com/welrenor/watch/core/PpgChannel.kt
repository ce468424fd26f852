package com.welrenor.watch.core

/** One PPG sensor group: timestamps and two photodiode channels. */
class PpgChannel(
    val timesNs: LongArray,
    val pd2: FloatArray,
    val pd3: FloatArray,
) {
    init {
        // Timestamps must strictly increase: resampling and searches rely on that order, and
        // duplicates throw.
        require(timesNs.size == pd2.size && timesNs.size == pd3.size)
        for (i in 1 until timesNs.size) require(timesNs[i] > timesNs[i - 1])
    }
}
