/*
 * Gathers watch sensor callbacks (heart rate, step counter, accelerometer, battery, screen) under
 * one lock. It turns readings into JSON sample strings held in an in-memory buffer, while
 * device-state changes and start/stop collection records go straight to the socket sink. Call
 * start once before the callbacks take effect; stop is final, and after it every callback returns
 * early. Wear changes detected from heart-rate accuracy or charging open and close heart-rate and
 * accelerometer recording. A periodic tick writes the buffer to the outbox when the flush or
 * upload timer is due and tells the caller whether an upload is due.
 */
package com.welrenor.watch.core

import com.welrenor.shared.DeviceStateTracker
import com.welrenor.shared.Every
import com.welrenor.shared.Log
import com.welrenor.shared.NullLog
import com.welrenor.shared.Outbox
import com.welrenor.shared.ProtocolJson
import com.welrenor.shared.QueueChannel
import com.welrenor.shared.SocketSink
import kotlin.math.roundToInt

class WatchCollector(
    private val outbox: Outbox,
    private val socket: SocketSink,
    private val settings: CollectorSettings = CollectorSettings(),
    private val log: Log = NullLog,
) {
    private val wear = WearDetector(settings.wearNoContactMs, settings.wearContactEvents)
    private val steps = StepTracker(settings.stepCheckMs, settings.stepKeepAliveMs)
    private val deviceState = DeviceStateTracker()
    private var activity = ActivityTracker(false)
    private val flushEvery = Every(settings.heartRateFlushMs)
    /**
     * Unlike the timer built in setUploadInterval, this one is created with immediate set.
     */
    private var uploadEvery = Every(settings.uploadMs, immediate = true)

    private var started = false
    private var stopped = false
    private var heartRateOpened = false
    private var heartRateRecording = false
    private var stepsOpened = false
    private var accelerometerAvailable = false
    private var accelerometerRecording = false
    /**
     * Counts heart-rate samples with accuracy other than -1 and bpm above zero; it is reset when
     * wear resumes and reported in stop records.
     */
    private var heartRateValid = 0
    private var lastHeartRateValue: Int? = null
    /**
     * Minutes the activity tracker had emitted when accelerometer recording last began, so stop
     * records report only the minutes since then.
     */
    private var activityBase = 0
    private var lastRecordAtMs: Long? = null
    private val buffer = ArrayList<String>()

    @get:Synchronized
    val lastHeartRate: Int? get() = lastHeartRateValue

    @get:Synchronized
    val worn: Boolean? get() = wear.worn

    val accelerometerWanted: Boolean
        @Synchronized get() = accelerometerRecording

    @Synchronized
    fun start(wallMs: Long, elapsedMs: Long, heartRate: Boolean, steps: Boolean, accelerometer: Boolean = false) {
        // A collector starts at most once; a second start or a start after stop is only logged.
        if (started || stopped) {
            log.warn("start ignored: already ${if (stopped) "stopped" else "started"}")
            return
        }
        started = true
        heartRateOpened = heartRate
        heartRateRecording = heartRate
        stepsOpened = steps
        accelerometerAvailable = accelerometer
        // Rebuilt here so the tracker knows whether a step counter is available and uses the
        // configured thresholds.
        activity = ActivityTracker(
            stepsAvailable = steps,
            minSpanMs = settings.activityMinSpanMs,
            runStepsPerMinute = settings.runStepsPerMinute,
            stillBelowSteps = settings.stillBelowStepsPerMinute,
            restMg = settings.activityRestMg,
            movingMg = settings.activityMovingMg,
            stepLagMs = settings.activityStepLagMs,
            stepWaitMs = settings.activityStepWaitMs,
        )
        flushEvery.reset(elapsedMs)
        if (heartRate) sendRecord(wallMs, "heart_rate", ACTION_START, "start", null)
        if (steps) sendRecord(wallMs, "step_counter", ACTION_START, "start", null)
        log.info("collector started: heartRate=$heartRate steps=$steps accelerometer=$accelerometer")
    }

    @Synchronized
    fun stop(wallMs: Long, reason: String = "exit") {
        if (stopped) return
        // Closing the tracker first lets its last samples go out in the same write below.
        if (accelerometerRecording) for (sample in activity.close()) addToBuffer(sample)
        writeBuffer(wallMs)
        stopped = true
        // The not_worn path may already have sent a heart-rate stop and cleared the flag, so no
        // second stop is sent.
        if (heartRateOpened && heartRateRecording) {
            sendRecord(wallMs, "heart_rate", ACTION_STOP, reason, heartRateValid)
        }
        if (stepsOpened) sendRecord(wallMs, "step_counter", ACTION_STOP, reason, steps.emitted)
        if (accelerometerRecording) {
            sendRecord(wallMs, "accelerometer", ACTION_STOP, reason, activity.minutesEmitted - activityBase)
        }
        heartRateRecording = false
        accelerometerRecording = false
        log.info("collector stopped ($reason): heartRateValid=$heartRateValid stepsEmitted=${steps.emitted} activityMinutes=${activity.minutesEmitted}")
    }

    @Synchronized
    fun onHeartRate(wallMs: Long, elapsedMs: Long, bpm: Float, accuracy: Int) {
        if (stopped) return
        // A non-null result is the new wear state, passed on to the device state and the recording
        // toggles.
        val toggled = wear.onHeartRate(accuracy, elapsedMs)
        if (toggled != null) {
            deviceState.change(wallMs, worn = toggled)?.let { send(it) }
            onWearChanged(wallMs, toggled)
        }
        // Only a known not-worn state drops the sample; an unknown (null) state still records.
        if (wear.worn == false) return
        if (bpm.isNaN() || bpm.isInfinite()) return
        // Every finite sample is buffered, including no-contact ones; only the valid count and the
        // last value are filtered.
        addToBuffer(ProtocolJson.heartRateSample(wallMs, bpm, accuracy))
        // -1 means the sensor has no skin contact
        if (accuracy != -1 && bpm > 0f) {
            heartRateValid++
            lastHeartRateValue = bpm.roundToInt()
        }
    }

    @Synchronized
    fun onStepCounter(wallMs: Long, value: Long) {
        if (stopped) return
        steps.onReading(value, wallMs)
        for (sample in activity.onSteps(wallMs, value)) addToBuffer(sample)
    }

    @Synchronized
    fun onAccelerometer(wallMs: Long, x: Float, y: Float, z: Float) {
        // Accelerometer data is kept only while wear has opened accelerometer recording.
        if (stopped || !accelerometerRecording || x.isNaN() || y.isNaN() || z.isNaN()) return
        for (sample in activity.onAccel(wallMs, x, y, z)) addToBuffer(sample)
    }

    @Synchronized
    fun onBattery(wallMs: Long, elapsedMs: Long, pct: Int, charging: Boolean) {
        if (stopped) return
        val toggled = wear.onCharging(charging, elapsedMs)
        // The percentage is clamped, so 105 becomes 100 and -3 becomes 0.
        deviceState.change(wallMs, battery = pct.coerceIn(0, 100), charging = charging, worn = toggled)
            ?.let { send(it) }
        if (toggled != null) onWearChanged(wallMs, toggled)
    }

    @Synchronized
    fun onScreen(wallMs: Long, on: Boolean) {
        if (stopped) return
        deviceState.change(wallMs, screenOn = on)?.let { send(it) }
    }

    @Synchronized
    fun tick(wallMs: Long, elapsedMs: Long): Boolean {
        if (stopped) return false
        val flush = flushEvery.due(elapsedMs)
        val upload = uploadEvery.due(elapsedMs)
        if (flush || upload) writeBuffer(wallMs)
        // A step sample from tick is enqueued at once; if that fails it is buffered and retried on
        // the next write.
        steps.tick(wallMs, elapsedMs)?.let { if (!enqueueSamples(listOf(it), wallMs)) addToBuffer(it) }
        // The return value tells the caller that an upload interval has elapsed.
        return upload
    }

    @Synchronized
    fun setUploadInterval(uploadMs: Long, elapsedMs: Long) {
        // The new timer starts counting from now, so its first due comes one full interval later.
        uploadEvery = Every(uploadMs).also { it.reset(elapsedMs) }
    }

    @Synchronized
    fun flush(wallMs: Long) {
        if (stopped) return
        writeBuffer(wallMs)
    }

    @Synchronized
    fun stateSnapshot(wallMs: Long): String? =
        if (stopped) null else deviceState.snapshot(wallMs)

    private fun onWearChanged(wallMs: Long, nowWorn: Boolean) {
        log.info("wear changed: worn=$nowWorn")
        if (heartRateOpened) {
            if (!nowWorn && heartRateRecording) {
                heartRateRecording = false
                sendRecord(wallMs, "heart_rate", ACTION_STOP, "not_worn", heartRateValid)
            } else if (nowWorn && !heartRateRecording) {
                heartRateRecording = true
                heartRateValid = 0
                sendRecord(wallMs, "heart_rate", ACTION_START, "worn", null)
            }
        }
        if (accelerometerAvailable) {
            if (!nowWorn && accelerometerRecording) {
                accelerometerRecording = false
                for (sample in activity.close()) addToBuffer(sample)
                sendRecord(wallMs, "accelerometer", ACTION_STOP, "not_worn", activity.minutesEmitted - activityBase)
            } else if (nowWorn && !accelerometerRecording) {
                accelerometerRecording = true
                activityBase = activity.minutesEmitted
                sendRecord(wallMs, "accelerometer", ACTION_START, "worn", null)
            }
        }
    }

    // Keeps record timestamps strictly increasing
    private fun sendRecord(wallMs: Long, sensor: String, action: String, reason: String, validCount: Int?) {
        val last = lastRecordAtMs
        // Example: with last at 1000, a wallMs of 1000 or 990 both give 1001.
        val at = if (last != null && wallMs <= last) last + 1 else wallMs
        lastRecordAtMs = at
        send(ProtocolJson.collectionRecord(at, sensor, action, reason, validCount))
    }

    private fun send(json: String) {
        // Send failures are logged and swallowed so that sensor callbacks keep running.
        try {
            socket.sendOrQueue(json)
        } catch (e: Exception) {
            log.warn("socket send failed", e)
        }
    }

    // Drops the oldest samples once the buffer is full
    private fun addToBuffer(sample: String) {
        // At 10,000 entries the oldest 1,000 are removed, leaving 9,001 after the add.
        if (buffer.size >= MAX_BUFFERED) buffer.subList(0, 1_000).clear()
        buffer.add(sample)
    }

    private fun writeBuffer(wallMs: Long) {
        if (buffer.isEmpty()) return
        // A copy is enqueued so that on failure the buffer stays intact for the next write.
        if (enqueueSamples(buffer.toList(), wallMs)) buffer.clear()
    }

    /**
     * Returns false instead of throwing, so callers decide whether to keep the samples.
     */
    private fun enqueueSamples(samples: List<String>, wallMs: Long): Boolean =
        try {
            outbox.enqueueMany(QueueChannel.SAMPLE, samples, wallMs)
            true
        } catch (e: Exception) {
            log.warn("enqueue samples failed (${samples.size})", e)
            false
        }

    private companion object {
        const val ACTION_START = "start"
        const val ACTION_STOP = "stop"
        const val MAX_BUFFERED = 10_000
    }
}
