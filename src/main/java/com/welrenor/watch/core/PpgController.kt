package com.welrenor.watch.core

import com.welrenor.shared.Log
import com.welrenor.shared.NullLog
import com.welrenor.shared.Outbox
import com.welrenor.shared.ProtocolJson
import com.welrenor.shared.QueueChannel
import com.welrenor.shared.SocketSink
import java.util.Locale
import kotlin.math.max

// Scheduled PPG recording lifecycle:
//
//   IDLE -> (interval elapsed, worn, battery >= minBatteryPct, wrist still)
//   -> RECORDING: PPG frames and accelerometer norms are appended to
//   in-memory buffers. A stop fires when the watch is no longer worn, the
//   battery drops below the floor, the wrist starts moving, or recordMs has
//   passed -> WAITING_ACCEL: the accelerometer is given up to ACCEL_WAIT_MS
//   to catch up with the last PPG frame -> IDLE.
//
// On finish the buffered recording is analysed; only the derived samples
// (per-run ibi arrays, an hrv summary) and a start/stop collection record
// pair are sent -- the raw PPG is not.

class PpgController(
        private val outbox: Outbox,
        private val socket: SocketSink,
        private val hardware: PpgHardware,
        private var config: PpgConfig,
        private val log: Log = NullLog,
) {
    /**
     * STOPPED is terminal: tick and onAccelerometer return at once, stop() leaves it as is, and
     * nothing here leaves it.
     */
    enum class State { IDLE, RECORDING, WAITING_ACCEL, STOPPED }

    var state = State.IDLE
        private set
    private var batteryPct: Int? = null
    private var lastAttemptMs: Long? = null

    // Stillness gate state: accel norms fed continuously (see
    // onAccelerometer), checked in tick's IDLE arm. Acquisition starts only
    // while the wrist is still; lastWaitLogMs only rate-limits the waiting log.
    private val stillness = StillnessMeter()
    private var lastWaitLogMs: Long? = null
    private var lastAccNs: Long? = null

    private var startMs = 0L
    private var recordMs = 0L

    // Per-recording buffers, filled by onPpg (while RECORDING) and
    // onAccelerometer (while RECORDING or WAITING_ACCEL). Cleared when a
    // recording starts and when finish() takes them over.
    private val g0 = PpgChannelBuffer()
    private val g1 = PpgChannelBuffer()
    private val acc = PpgAccelBuffer()
    private var stopReason = ""
    private var stopMs = 0L
    private var stopWallMs = 0L

    // Last collection record time; record times are kept strictly increasing.
    private var lastRecordMs: Long? = null

    // ---- Live inputs -----------------------------------------------------

    fun onBattery(pct: Int) {
        batteryPct = pct
    }

    // Every accelerometer sample feeds the stillness meter; while RECORDING
    // or WAITING_ACCEL its norm is also kept as the recording's
    // accelerometer stream. NaN samples and equal/regressing timestamps are
    // dropped.
    fun onAccelerometer(elapsedNs: Long, x: Float, y: Float, z: Float) {
        if (state == State.STOPPED) return
        if (x.isNaN() || y.isNaN() || z.isNaN()) return
        val lastAcc = lastAccNs
        // A timestamp equal to the last one is dropped as well. That keeps PpgRecording's strictly
        // increasing check satisfied and stops duplicates reaching the stillness meter.
        if (lastAcc != null && elapsedNs <= lastAcc) return
        val normalised =
                Math.sqrt(
                        x.toDouble() * x.toDouble() +
                                y.toDouble() * y.toDouble() +
                                z.toDouble() * z.toDouble()
                )
        stillness.add(elapsedNs, normalised)
        lastAccNs = elapsedNs
        // WAITING_ACCEL keeps appending so finish() sees the accelerometer
        // catch up to the last PPG frame.
        if (state == State.RECORDING || state == State.WAITING_ACCEL) {
            acc.add(elapsedNs, normalised)
        }
    }

    // ---- Hardware-driven inputs ------------------------------------------

    fun configure(config: PpgConfig) {
        this.config = config
    }

    // Channel must be 0 or 1. Frames are kept only while RECORDING; NaN
    // samples and equal/regressing timestamps are dropped.
    fun onPpg(channel: Int, elapsedNs: Long, pd2: Float, pd3: Float) {
        // This throws IllegalArgumentException for any other channel, even outside RECORDING.
        require(channel == 0 || channel == 1)
        if (state != State.RECORDING) return
        if (pd2.isNaN() || pd3.isNaN()) return
        val buffer = if (channel == 0) g0 else g1
        val last = buffer.lastNs
        // Each channel keeps its own last timestamp, so the two channels may interleave freely.
        if (last != null && elapsedNs <= last) return
        buffer.add(elapsedNs, pd2, pd3)
    }

    // ---- The periodic tick ------------------------------------------------

    fun tick(nowMs: Long, elapsedMs: Long, worn: Boolean?) {
        if (state == State.STOPPED) return
        // Stillness only accumulates while the watch is known to be worn.
        if (worn != true) stillness.reset()

        if (state == State.IDLE) {
            val lastAttempt = lastAttemptMs
            val battery = batteryPct
            // The first attempt after construction is not throttled, because lastAttemptMs starts
            // null.
            if ((lastAttempt == null || elapsedMs - lastAttempt >= config.intervalMs) &&
                            worn == true &&
                            battery != null &&
                            battery >= config.minBatteryPct
            ) {
                // Stillness gate: acquisition starts only while the
                // wrist is still. Until it settles, log why at most once
                // per GATE_LOG_MS and make no attempt; the interval
                // throttle is armed only once the gate opens.
                if (!stillness.still() || stillness.moving()) {
                    val lastLog = lastWaitLogMs
                    if (lastLog == null || elapsedMs - lastLog >= GATE_LOG_MS) {
                        lastWaitLogMs = elapsedMs
                        log.info(
                                "ppg waiting for stillness: std30=${formatStd(stillness.std(StillnessMeter.STILL_SECONDS))} " +
                                        "std10=${formatStd(stillness.std(StillnessMeter.MOVING_SECONDS))} " +
                                        "seconds=${stillness.completedSeconds}"
                        )
                    }
                    return
                }
                // The attempt time is armed before start(), so a failed start also waits a full
                // intervalMs before the next try.
                lastAttemptMs = elapsedMs
                if (hardware.start()) {
                    // Buffers are cleared before entering RECORDING so frames from an earlier
                    // recording cannot leak in.
                    clearBuffers()
                    state = State.RECORDING
                    startMs = elapsedMs
                    recordMs = config.recordMs
                    // The start record carries wall time nowMs, while the recording window is
                    // measured on elapsed time.
                    sendRecord(nowMs, ACTION_START, "schedule", null)
                    log.info(
                            "ppg started: recordMs=$recordMs " +
                                    "std30=${formatStd(stillness.std(StillnessMeter.STILL_SECONDS))} " +
                                    "std10=${formatStd(stillness.std(StillnessMeter.MOVING_SECONDS))}"
                    )
                } else {
                    log.warn("ppg start failed")
                }
            }
        } else if (state == State.RECORDING) {
            val battery = batteryPct
            // The order sets the reported reason when several apply: not_worn, then low_battery,
            // then moving, then done. A null battery reading counts as low.
            val stopReason =
                    when {
                        worn != true -> "not_worn"
                        battery == null || battery < config.minBatteryPct -> "low_battery"
                        // The first moment of motion ends the capture.
                        stillness.moving() -> "moving"
                        (elapsedMs - startMs) >= recordMs -> "done"
                        else -> null
                    }
            if (stopReason != null) {
                if (stopReason == "moving") {
                    log.info("ppg stopping (moving): std10=${formatStd(stillness.std(StillnessMeter.MOVING_SECONDS))}")
                }
                // Leaving RECORDING makes onPpg drop further frames, while accelerometer samples
                // keep being appended.
                hardware.stop()
                this.stopReason = stopReason
                stopWallMs = nowMs
                stopMs = elapsedMs
                state = State.WAITING_ACCEL
            }
        }

        // The accelerometer stream can lag the PPG stream: wait until it has
        // reached the last frame of both channels, or give up after
        // ACCEL_WAIT_MS and analyse what is there.
        if (state == State.WAITING_ACCEL) {
            val stopGreen = g0.lastNs
            val stopIr = g1.lastNs
            // This local copy shadows the field, so it stays fixed for this check.
            val lastAccNs = lastAccNs
            when {
                // After not_worn there is no wait. With no frame on one channel there is nothing
                // to catch up to.
                stopReason == "not_worn" || stopGreen == null || stopIr == null -> finish(nowMs, elapsedMs, State.IDLE)
                // The accelerometer must reach the later of the two channels' last frames.
                lastAccNs != null && lastAccNs >= max(stopGreen, stopIr) -> finish(nowMs, elapsedMs, State.IDLE)
                elapsedMs - stopMs >= ACCEL_WAIT_MS -> {
                    log.info("ppg: accelerometer did not catch up")
                    finish(nowMs, elapsedMs, State.IDLE)
                }
            }
        }
    }

    // Host-side stop. From RECORDING the sensors are stopped and the buffered
    // recording is analysed right away; from WAITING_ACCEL only the catch-up
    // is cut short. The controller then stays STOPPED.
    fun stop(nowMs: Long, elapsedMs: Long, reason: String) {
        when (state) {
            State.RECORDING -> {
                hardware.stop()
                stopReason = reason
                stopWallMs = nowMs
                stopMs = elapsedMs
                // A host stop from RECORDING skips the accelerometer wait entirely.
                finish(nowMs, elapsedMs, State.STOPPED)
            }
            State.WAITING_ACCEL -> finish(nowMs, elapsedMs, State.STOPPED)
            // Stopping from IDLE sends no collection record.
            State.IDLE -> state = State.STOPPED
            State.STOPPED -> Unit
        }
    }

    // ---- Analysis ---------------------------------------------------------

    private fun finish(nowMs: Long, elapsedMs: Long, next: State) {
        val recording =
                PpgRecording(
                        g0 = g0.channel(),
                        g1 = g1.channel(),
                        accTimesNs = acc.times(),
                        accNorms = acc.norms(),
                )
        clearBuffers()
        // State moves to next before the analysis runs.
        state = next

        val started = System.nanoTime()
        val result = PpgAnalysis.analyze(recording)
        val analysisMs = (System.nanoTime() - started) / 1_000_000

        // Device-elapsed observation times -> wall-clock.
        val delta = nowMs - elapsedMs
        // For example, with nowMs 5_000_000 and elapsedMs 2_000_000 the delta is 3_000_000. A beat
        // at 1_500_000_000_000 ns then maps to 1_500_000 + 3_000_000 = 4_500_000 ms. floorDiv
        // rounds negative times downward.
        fun wallclock(ns: Long): Long = Math.floorDiv(ns, 1_000_000L) + delta

        // One ibi sample per run of consecutive valid beats, timed at the
        // run's first beat, so no array spans a gap.
        val samples = ArrayList<String>()
        for (run in result.runs()) {
            samples += ProtocolJson.ibiSample(
                wallclock(result.beatTimesNs[run.first]),
                result.ibiMs.copyOfRange(run.first, run.last + 1)
            )
        }
        // HRV summary sample, anchored at the first valid beat; only emitted
        // once at least MIN_VALID_S seconds of valid beats were captured.
        val hrv = result.hrv()
        if (hrv != null && hrv.validS >= MIN_VALID_S) {
            samples += ProtocolJson.hrvSample(
                wallclock(result.beatTimesNs[hrv.firstIbiIndex]),
                hrv.rmssdMs, hrv.sdnnMs, hrv.meanIbiMs, hrv.ibiCount, hrv.validS,
            )
        }
        // The stop record is timed at stopWallMs, when the sensors stopped, not at analysis time.
        // It is sent even when validCount is 0.
        sendRecord(stopWallMs, ACTION_STOP, stopReason, result.validCount)

        if (samples.isNotEmpty()) {
            outbox.enqueueMany(QueueChannel.SAMPLE, samples, nowMs)
        }
        // This is a Double divide, so it is not truncated. For example, valid ibis of 800 + 800 +
        // 800 give 2.4.
        val validSeconds = result.ibiMs.indices.filter { result.valid[it] }.sumOf { result.ibiMs[it] } / 1000
        val rmssd = hrv?.rmssdMs?.toString() ?: "none"
        log.info(
                "ppg stopped ($stopReason): beats=${result.positions.size} valid=${result.validCount} " +
                        "validS=$validSeconds RMSSD=$rmssd tookMs=$analysisMs"
        )
    }

    private fun clearBuffers() {
        g0.clear()
        g1.clear()
        acc.clear()
    }

    // Renders a missing value as "none" and otherwise rounds to three
    // decimals.
    private fun formatStd(std: Double?): String =
            std?.let { String.format(Locale.ROOT, "%.3f", it) } ?: "none"

    // ---- Record pairing ---------------------------------------------------

    private fun sendRecord(
            at: Long,
            action: String,
            reason: String?,
            validCount: Int?,
    ) {
        // Keep record times strictly increasing: bump a time that is not
        // after the previous record to one past it.
        val last = lastRecordMs
        // For example, with last=1000, an at of 1000 or 999 becomes 1001, while 1005 is kept.
        val eventAt = if (last != null && at <= last) last + 1 else at
        lastRecordMs = eventAt
        socket.sendOrQueue(
                ProtocolJson.collectionRecord(eventAt, "ppg", action, reason, validCount),
        )
    }

    companion object {
        // Minimum span of valid beats (s) before the hrv summary sample is
        // emitted.
        const val MIN_VALID_S = 60.0

        // How long to wait for the accelerometer to catch up with the last
        // PPG frame before analysing the recording anyway.
        const val ACCEL_WAIT_MS = 60_000L

        // Record actions as they are sent.
        private const val ACTION_START = "start"
        private const val ACTION_STOP = "stop"

        // Minimum gap between "waiting for stillness" log lines.
        private const val GATE_LOG_MS = 60_000L
    }
}
