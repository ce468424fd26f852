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
 * The watch accelerometer. Streams 3-axis samples to [onEvent], converting the sensor timestamp
 * to wall-clock ms via sensorEventWallMs. start/stop/setPeriod are synchronized so the
 * `started` read-then-act is atomic across callers on different threads; setPeriod re-registers
 * the listener when the period changes while running.
 */
class AccelerometerSensor(
    context: Context,
    private val handler: Handler,
    private val clock: Clock,
    private val log: Log,
    /** Current listener period (µs). Updated via [setPeriod]; the [start] registers at it. */
    private var periodUs: Int,
    /** Max report latency (µs). */
    private val latencyUs: Int,
    /** (wallMs: Long, sensor timestamp: Long, x: Float, y: Float, z: Float). */
    private val onEvent: (Long, Long, Float, Float, Float) -> Unit,
) {
    /**
     * Uses the application context, so the sensor manager is not tied to a shorter-lived context
     * passed in.
     */
    private val sm = context.applicationContext
        .getSystemService(Context.SENSOR_SERVICE) as SensorManager
    private val sensor: Sensor? = sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)

    /** True when the watch exposes an accelerometer. */
    val available: Boolean get() = sensor != null

    private var started = false
    /**
     * One listener instance is kept, so unregister always removes the same object that was
     * registered.
     */
    private val listener = object : SensorEventListener {
        override fun onSensorChanged(event: SensorEvent) {
            try {
                // Skips events with fewer than three values instead of indexing past the array.
                if (event.values.size < 3) return
                onEvent(
                    sensorEventWallMs(event.timestamp, clock),
                    event.timestamp,
                    event.values[0],
                    event.values[1],
                    event.values[2],
                )
            } catch (e: Exception) {
                // Failures in conversion or in onEvent are logged here rather than thrown into
                // sensor delivery on the handler thread.
                log.warn("accelerometer event failed", e)
            }
        }
        override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) {}
    }

    /**
     * Register the listener at the current [periodUs]. Idempotent (returns true if already
     * registered); otherwise returns whether the registration succeeded.
     */
    @Synchronized fun start(): Boolean {
        if (started) return true
        // A failed registration leaves started false, so a later start tries again.
        started = register(sm, sensor, "accelerometer", handler, log, listener, periodUs, latencyUs)
        return started
    }

    /** Unregister the listener. No-op when not started. */
    @Synchronized fun stop() {
        if (!started) return
        started = false
        unregister(sm, listener, "accelerometer", log)
    }

    /**
     * Change the listener period; if already running, re-register so the new period takes effect
     * immediately. No-op if [newPeriodUs] equals the current period.
     */
    @Synchronized fun setPeriod(newPeriodUs: Int) {
        // An unchanged period skips re-registration, avoiding a needless unregister and register.
        if (periodUs == newPeriodUs) return
        periodUs = newPeriodUs
        if (!started) return
        unregister(sm, listener, "accelerometer", log)
        // If re-registration fails, started becomes false, and running and start reflect it.
        started = register(sm, sensor, "accelerometer", handler, log, listener, periodUs, latencyUs)
    }

    /**
     * Synchronized, so a read from another thread sees the latest start, stop or setPeriod result.
     */
    val running: Boolean @Synchronized get() = started
}
