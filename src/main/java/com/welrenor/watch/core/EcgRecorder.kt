/*
 * Buffers ECG values with their notification times while a contact-driven state machine moves from
 * WAITING through RECORDING to DONE or TOO_SHORT. onEvent is called once per sample. samples() and
 * startElapsedMs() are read afterwards, and samples() drops the trailing no-contact run counted by
 * releasedRun.
 */
package com.welrenor.watch.core

import kotlin.math.roundToLong

/**
 * Sit-and-measure state machine. Waits for skin contact, records with a
 * hard time cap, then stops on its own when contact has been lost for a
 * few seconds.
 */
class EcgRecorder(
    private val durationS: Double = 60.0,
    private val releaseS: Double = 3.0,
    private val minS: Double = 20.0,
) {
    enum class State { WAITING, RECORDING, DONE, TOO_SHORT }

    private val values = ArrayList<Double>()
    private val callbacks = ArrayList<Long>() // time-of-NOTIFICATION per sample
    private var releasedRun = 0

    var state = State.WAITING
        private set

    val recordedSeconds: Double
        get() = maxOf(values.size - releasedRun, 0) / EcgAnalysis.SAMPLE_RATE_HZ

    /** Feed one sample; returns the current state. */
    fun onEvent(contact: Boolean, value: Double, callbackElapsedMs: Long): State {
        when (state) {
            State.WAITING -> if (contact) {
                state = State.RECORDING
                add(value, callbackElapsedMs)
            }
            State.RECORDING -> {
                add(value, callbackElapsedMs)
                releasedRun = if (contact) 0 else releasedRun + 1
                // With the defaults at 125 Hz, 375 straight no-contact samples end the session,
                // 2500 samples before that run are needed for DONE, and 7500 total samples reach
                // the cap. The release test is checked first.
                if (releasedRun >= samplesFor(releaseS)) {
                    state = if (recordedSeconds >= minS) State.DONE else State.TOO_SHORT
                } else if (values.size >= samplesFor(durationS)) {
                    state = State.DONE
                }
            }
            State.DONE, State.TOO_SHORT -> {}
        }
        return state
    }

    /**
     * The size cannot go negative, because releasedRun is only incremented after a sample has been
     * added.
     */
    fun samples(): DoubleArray = DoubleArray(values.size - releasedRun) { values[it] }

    /**
     * Estimate the recording START time (elapsed-realtime ms) as the
     * intercept at sample index 0 of a least-squares fit of the
     * notifications' callback times against sample index.
     */
    fun startElapsedMs(): Long {
        val n = callbacks.size
        if (n == 0) return 0L
        if (n == 1) return callbacks[0]
        // OLS of callback time vs sample index
        val sx = (0 until n).sumOf { it.toDouble() }
        val sy = callbacks.sumOf { it.toDouble() }
        val mx = sx / n
        val my = sy / n
        var sxy = 0.0
        var sxx = 0.0
        for (i in 0 until n) {
            sxy += (i - mx) * (callbacks[i] - my)
            sxx += (i - mx) * (i - mx)
        }
        // The fit evens out batched delivery. For example, callbacks [100, 100, 140, 140] give
        // slope 16 and intercept 120 - 16 * 1.5 = 96 ms.
        val slope = sxy / sxx // ms per sample in callback time
        return (my - slope * mx).roundToLong()
    }

    private fun add(value: Double, callbackElapsedMs: Long) {
        values.add(value)
        callbacks.add(callbackElapsedMs)
    }

    private fun samplesFor(seconds: Double) = (EcgAnalysis.SAMPLE_RATE_HZ * seconds).toInt()
}
