package com.welrenor.watch.core

import com.welrenor.shared.MemoryOutbox
import com.welrenor.shared.ProtocolJson
import com.welrenor.shared.QueueChannel
import com.welrenor.shared.RecordingSink
import com.welrenor.shared.brief
import kotlin.math.PI
import kotlin.math.cos
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class PpgControllerTest {
    private class Hardware(var ok: Boolean = true) : PpgHardware {
        var starts = 0
        var stops = 0
        override fun start() = ok.also { starts++ }
        override fun stop() {
            stops++
        }
    }

    private val outbox = MemoryOutbox()
    private val sink = RecordingSink()
    private val hardware = Hardware()
    private var accMs = 0L

    // A wrist at rest: 25 Hz accelerometer reading exactly 1 g, up to and including [untilMs].
    private fun PpgController.restUntil(untilMs: Long) {
        while (accMs <= untilMs) {
            onAccelerometer(accMs * 1_000_000, 0f, 0f, ActivityTracker.GRAVITY.toFloat())
            accMs += 40
        }
    }

    /**
     * Blood volume for beats starting at [beatsMs]: a 150 ms half-cosine rise, then a half-cosine fall
     * until the next beat. The steepest upstroke sits 75 ms after each beat start, so the detected
     * intervals are the beat intervals. Photodiodes read less light as the volume rises.
     */
    private fun volume(tMs: Double, beatsMs: List<Double>): Double {
        val k = beatsMs.indexOfLast { it <= tMs }
        if (k < 0 || k + 1 >= beatsMs.size) return 0.0
        val into = tMs - beatsMs[k]
        val fall = beatsMs[k + 1] - beatsMs[k] - RISE_MS
        return if (into < RISE_MS) 0.5 - 0.5 * cos(PI * into / RISE_MS) else 0.5 + 0.5 * cos(PI * (into - RISE_MS) / fall)
    }

    @Test
    fun scheduledRecordingYieldsIbiAndHrvSamples() {
        val ppg = PpgController(outbox, sink, hardware, PpgConfig(intervalMs = 1_800_000, recordMs = 70_000, minBatteryPct = 30))
        ppg.onBattery(80)
        ppg.restUntil(10_000)
        ppg.tick(W + 10_000, 10_000, worn = true) // only ten still seconds so far
        assertEquals(0, hardware.starts)
        ppg.restUntil(31_000)
        ppg.tick(W + 31_000, 31_000, worn = true)
        assertEquals(PpgController.State.RECORDING, ppg.state)

        // 75 bpm on average, alternating 760 and 840 ms: RMSSD 80 ms, SDNN 40 ms.
        val beats = generateSequence(30_000.0 to 0) { (t, k) -> t + (if (k % 2 == 0) 760.0 else 840.0) to k + 1 }
            .map { it.first }.takeWhile { it < 103_000 }.toList()
        for (ms in 31_000L..101_000L step 10) {
            val v = volume(ms.toDouble(), beats)
            ppg.onPpg(0, ms * 1_000_000, (9_000 - 300 * v).toFloat(), (7_000 - 200 * v).toFloat())
            val v1 = volume(ms + 5.0, beats)
            ppg.onPpg(1, (ms * 1_000_000) + 5_000_000, (8_000 - 250 * v1).toFloat(), (6_000 - 150 * v1).toFloat())
        }
        ppg.restUntil(101_100)
        ppg.tick(W + 101_000, 101_000, worn = true)
        assertEquals(PpgController.State.IDLE, ppg.state)
        assertEquals(1, hardware.stops)

        val (ibi, hrv) = outbox.bodies(QueueChannel.SAMPLE).map(::JSONObject)
        val intervals = ibi.getJSONObject("data").getJSONArray("ibi_ms").let { a -> List(a.length()) { a.getDouble(it) } }
        assertEquals(84, intervals.size)
        // The grid starts 2 s into the recording (33.005 s); the first beat after it starts at 33.2 s.
        assertEquals(W + 33_275.0, java.time.Instant.parse(ibi.getString("t")).toEpochMilli().toDouble(), 2.0)
        intervals.forEachIndexed { i, ms -> assertEquals(if (i % 2 == 0) 760.0 else 840.0, ms, 1.0) }
        assertEquals("hrv", hrv.getString("type"))
        assertEquals(80.0, hrv.getDouble("value"), 1.0)
        val stats = hrv.getJSONObject("data")
        assertEquals(40.0, stats.getDouble("sdnn_ms"), 1.0)
        assertEquals(800.0, stats.getDouble("mean_ibi_ms"), 1.0)
        assertEquals(67.2, stats.getDouble("valid_s"), 0.2)
        assertEquals(listOf("ppg start schedule", "ppg stop done 84"), sink.sent.map(::brief))
    }

    @Test
    fun recordingWaitsForBatteryWearAndIntervalAndStopsWhenTakenOff() {
        hardware.ok = false
        val ppg = PpgController(outbox, sink, hardware, PpgConfig(intervalMs = 60_000, recordMs = 120_000, minBatteryPct = 30))
        ppg.onBattery(29)
        ppg.restUntil(31_000)
        ppg.tick(W + 31_000, 31_000, worn = true) // battery under the floor
        ppg.onBattery(30)
        ppg.tick(W + 31_000, 31_000, worn = null) // wear unknown, which also resets stillness
        ppg.restUntil(40_000)
        ppg.tick(W + 40_000, 40_000, worn = true) // not still for 30 s since the reset
        assertEquals(0, hardware.starts)
        ppg.restUntil(62_000)
        ppg.tick(W + 62_000, 62_000, worn = true) // the start fails
        hardware.ok = true
        ppg.restUntil(121_999)
        ppg.tick(W + 121_999, 121_999, worn = true) // a failed attempt also waits the interval
        assertEquals(1, hardware.starts)
        ppg.restUntil(122_000)
        ppg.tick(W + 122_000, 122_000, worn = true)
        assertEquals(PpgController.State.RECORDING, ppg.state)

        for (ms in 122_000L..125_000L step 10) ppg.onPpg(0, ms * 1_000_000, 1f, 1f)
        ppg.tick(W + 125_000, 125_000, worn = false) // taken off: analysed at once, no accelerometer wait
        assertEquals(PpgController.State.IDLE, ppg.state)
        ppg.stop(W + 126_000, 126_000, "exit") // stopping while idle sends no record
        assertEquals(PpgController.State.STOPPED, ppg.state)
        assertEquals(listOf("ppg start schedule", "ppg stop not_worn 0"), sink.sent.map(::brief))
        assertEquals(0, outbox.count())
    }

    @Test
    fun movementEndsTheRecordingAndTheAnalysisWaitsForTheAccelerometer() {
        val ppg = PpgController(outbox, sink, hardware, PpgConfig(intervalMs = 60_000, recordMs = 120_000, minBatteryPct = 30))
        ppg.onBattery(50)
        ppg.restUntil(31_000)
        ppg.tick(W + 31_000, 31_000, worn = true)
        for (ms in 31_000L..50_000L step 10) for (channel in 0..1) ppg.onPpg(channel, ms * 1_000_000, 1f, 1f)
        ppg.restUntil(35_000)
        // Ten seconds of shaking between 0.92 and 1.08 g; the accelerometer then lags the PPG frames.
        while (accMs <= 45_000) {
            ppg.onAccelerometer(accMs * 1_000_000, 0f, 0f, if (accMs / 40 % 2 == 0L) 9.0f else 10.6f)
            accMs += 40
        }
        ppg.tick(W + 45_000, 45_000, worn = true)
        assertEquals(PpgController.State.WAITING_ACCEL, ppg.state)
        ppg.tick(W + 104_999, 104_999, worn = true)
        assertEquals(PpgController.State.WAITING_ACCEL, ppg.state)
        ppg.tick(W + 105_000, 105_000, worn = true) // gives up after a minute
        assertEquals(PpgController.State.IDLE, ppg.state)
        assertEquals(listOf("ppg start schedule", "ppg stop moving 0"), sink.sent.map(::brief))
        // The stop is dated when the sensors stopped, not when the analysis ran.
        assertEquals(ProtocolJson.timestamp(W + 45_000), JSONObject(sink.sent[1]).getString("at"))
    }

    private companion object {
        const val W = 1_700_000_000_000L
        const val RISE_MS = 150.0
    }
}
