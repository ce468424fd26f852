/*
 * Streams readings from the default heart-rate sensor to onEvent on the given handler. Each
 * reading carries a wall time from sensorEventWallMs, the event timestamp in milliseconds, the BPM
 * value and the accuracy. start and stop are synchronized and idempotent, and they use the shared
 * register and unregister helpers.
 */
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
 * Standard TYPE_HEART_RATE (BPM) sensor at SENSOR_DELAY_NORMAL. Every reading,
 * including unreliable ones, is forwarded together with its accuracy.
 */
class HeartRateSensor(
    context: Context,
    private val handler: Handler,
    private val clock: Clock,
    private val log: Log,
    private val onEvent: (wallMs: Long, timestampMs: Long, bpm: Float, accuracy: Int) -> Unit,
) {

    private val sm = context.applicationContext.getSystemService(Context.SENSOR_SERVICE) as SensorManager

    private val listener = object : SensorEventListener {
        override fun onSensorChanged(event: SensorEvent) {
            try {
                // Events with no values are dropped rather than failing on values[0].
                if (event.values.isEmpty()) return
                // event.timestamp is in nanoseconds, and dividing by 1,000,000 gives milliseconds;
                // for example, 5,000,000,000 ns becomes 5,000 ms.
                onEvent(
                    sensorEventWallMs(event.timestamp, clock),
                    event.timestamp / 1_000_000L,
                    event.values[0],
                    event.accuracy,
                )
            } catch (e: Exception) {
                // Exceptions thrown by onEvent are logged here so they never escape into the
                // sensor callback.
                log.warn("heart rate event failed", e)
            }
        }

        override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) {}
    }

    private var started = false

    @Synchronized
    fun start(): Boolean {
        if (started) return true
        val sensor = sm.getDefaultSensor(Sensor.TYPE_HEART_RATE)
        // If registration fails, started stays false, so a later start tries again.
        started = register(sm, sensor, "heart rate", handler, log, listener)
        return started
    }

    @Synchronized
    fun stop() {
        if (!started) return
        // Cleared before unregistering, so a failed unregister still leaves the object able to
        // start again.
        started = false
        unregister(sm, listener, "heart rate", log)
    }
}
