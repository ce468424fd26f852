package com.welrenor.watch.core

import com.welrenor.shared.ProtocolJson
import kotlin.math.exp
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class EcgRecorderTest {
    /** Lead signal in µV at 125 Hz: an R wave every [rrS] from 0.3 s on, with small Q and S dips and a T wave. */
    private fun ecg(i: Int, rrS: Double = 0.8, sign: Double = 1.0): Double {
        val t = i / EcgAnalysis.SAMPLE_RATE_HZ
        val phase = (t - 0.3 + rrS / 2).mod(rrS) - rrS / 2 // seconds from the nearest R wave
        fun bump(at: Double, width: Double, height: Double) = height * exp(-(phase - at) * (phase - at) / (2 * width * width))
        return sign * (bump(0.0, 0.012, 1000.0) + bump(-0.03, 0.01, -120.0) + bump(0.03, 0.01, -180.0) + bump(0.25, 0.04, 250.0))
    }

    @Test
    fun recordingOfThirtySecondsGivesRPeaksAndHeartRate() {
        val recorder = EcgRecorder()
        // Released for 3 s after 30 s of contact; samples arrive in batches of 25 every 200 ms.
        var i = 0
        while (recorder.state != EcgRecorder.State.DONE && i < 5_000) {
            val contact = i < 3_750
            recorder.onEvent(contact, if (contact) ecg(i) else 0.0, 10_000L + 200L * (i / 25 + 1))
            i++
        }
        assertEquals(3_750 + 375, i)
        val samples = recorder.samples()
        assertEquals(3_750, samples.size) // the released tail is dropped
        // The fit puts sample 0 about one batch earlier than its delivery, less half a batch.
        assertEquals(10_104.0, recorder.startElapsedMs().toDouble(), 2.0)

        val result = EcgAnalysis.analyze(samples)
        // R waves at 0.3 + 0.8 k s; those inside the 2 s settling time are not searched.
        val expected = (3..37).map { 0.3 + 0.8 * it }
        assertEquals(expected.size, result.rTimesS.size)
        result.rTimesS.zip(expected).forEach { (got, want) -> assertEquals(want, got, 0.004) }
        result.rrMs.forEach { assertEquals(800.0, it, 4.0) }
        assertEquals(75.0, result.hrBpm!!, 0.5)

        val sample = JSONObject(ProtocolJson.ecgSample(0, 125.0, samples, result.rrMs, result.hrBpm)).getJSONObject("data")
        assertEquals(3_750, sample.getJSONArray("samples").length())
        assertEquals(75.0, sample.getDouble("hr_bpm"), 0.5)

        // A lead placed the other way round (R waves pointing down) gives the same peaks.
        val inverted = EcgAnalysis.analyze(DoubleArray(3_750) { ecg(it, sign = -1.0) })
        inverted.rTimesS.zip(result.rTimesS).forEach { (got, want) -> assertEquals(want, got, 0.004) }
        assertEquals(result.rTimesS.size, inverted.rTimesS.size)
    }

    @Test
    fun shortOrIrregularRecordingsGiveNoHeartRate() {
        val recorder = EcgRecorder()
        assertEquals(EcgRecorder.State.WAITING, recorder.onEvent(false, 0.0, 0))
        var state = recorder.state
        var i = 0
        while (state == EcgRecorder.State.WAITING || state == EcgRecorder.State.RECORDING) {
            state = recorder.onEvent(i < 1_250, ecg(i), i * 8L)
            i++
        }
        // Contact lost after 10 s, under the 20 s minimum.
        assertEquals(EcgRecorder.State.TOO_SHORT, state)
        assertEquals(10.0, recorder.recordedSeconds, 0.0)

        // Capped at 60 s even with contact throughout.
        val capped = EcgRecorder()
        repeat(7_500) { capped.onEvent(true, ecg(it), 0) }
        assertEquals(EcgRecorder.State.DONE, capped.state)

        val tooFew = EcgAnalysis.analyze(DoubleArray(265) { ecg(it) })
        assertEquals(0, tooFew.rTimesS.size)
        // Fewer than five trusted intervals: peaks but no rate.
        val brief = EcgAnalysis.analyze(DoubleArray(750) { ecg(it, rrS = 1.0) })
        assertEquals(listOf(2.3, 3.3, 4.3, 5.3), brief.rTimesS.map { Math.round(it * 100) / 100.0 })
        assertNull(brief.hrBpm)
    }
}
