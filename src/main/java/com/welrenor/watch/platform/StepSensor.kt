package com.welrenor.watch.platform

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.Handler
import com.welrenor.shared.Clock
import com.welrenor.shared.Log
import com.welrenor.shared.sensorEventWallMs

/**
 * The on-watch step counter. Registers `TYPE_STEP_COUNTER` and reports every
 * sample to [onEvent] as (wall-clock sample time, step count).
 *
 * [start] is idempotent under the class lock, the callback converts
 * `event.timestamp` to wall-clock ms via [sensorEventWallMs], and any throw from
 * the callback is logged rather than propagated.
 */
class StepSensor(
    context: Context,
    private val handler: Handler,
    private val clock: Clock,
    private val log: Log,
    private val onEvent: (sampledAtMs: Long, stepCount: Long) -> Unit,
) {
    private val sm =
        context.applicationContext.getSystemService(Context.SENSOR_SERVICE) as SensorManager
    /**
     * Read and written only inside the synchronized start and stop.
     */
    private var started = false

    private val listener = object : SensorEventListener {
        override fun onSensorChanged(event: SensorEvent) {
            try {
                // A sample with no values is dropped rather than reported.
                if (event.values.isEmpty()) return
                val sampledAt = sensorEventWallMs(event.timestamp, clock)
                // For TYPE_STEP_COUNTER, values[0] is the running total since the last reboot.
                // toLong drops any fraction.
                onEvent(sampledAt, event.values[0].toLong())
            } catch (e: Exception) {
                log.warn("step event failed", e)
            }
        }

        override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) = Unit
    }

    /** Idempotent: registers on first call, reports true if the step counter is
     *  registered. */
    @Synchronized
    fun start(): Boolean {
        if (started) return true
        // Stays false when registration fails, so a later start tries again.
        started = register(
            sm, sm.getDefaultSensor(Sensor.TYPE_STEP_COUNTER),
            "step counter", handler, log, listener
        )
        return started
    }

    /** Unregisters the step counter; idempotent, safe before any [start]. */
    @Synchronized
    fun stop() {
        if (!started) return
        // Cleared before unregistering, so a second stop returns early.
        started = false
        unregister(sm, listener, "step counter", log)
    }
}
