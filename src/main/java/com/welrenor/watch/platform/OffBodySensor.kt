/*
 * Registers for the wake-up variant of the low-latency off-body sensor and only writes each
 * reading's value and accuracy to the log. start and stop follow the same idempotent, synchronized
 * pattern as the other sensor wrappers.
 */
package com.welrenor.watch.platform

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.Handler
import com.welrenor.shared.Log

/** TYPE_LOW_LATENCY_OFFBODY_DETECT (wearable). Logs value + accuracy of each event. */
class OffBodySensor(
    context: Context,
    private val handler: Handler,
    private val log: Log,
) {

    private val sm = context.applicationContext.getSystemService(Context.SENSOR_SERVICE) as SensorManager

    private val listener = object : SensorEventListener {
        override fun onSensorChanged(event: SensorEvent) {
            try {
                // An empty value array is logged as "?" instead of failing on values[0].
                val value = if (event.values.isEmpty()) "?" else event.values[0].toString()
                log.info("LLOB value=$value accuracy=${event.accuracy}")
            } catch (e: Exception) {
                log.warn("offbody event failed", e)
            }
        }

        override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) {}
    }

    private var started = false

    @Synchronized
    fun start(): Boolean {
        if (started) return true
        // The true argument asks for the wake-up variant; a device without one returns null, which
        // register reports as not available.
        val sensor = sm.getDefaultSensor(Sensor.TYPE_LOW_LATENCY_OFFBODY_DETECT, true)
        started = register(sm, sensor, "offbody", handler, log, listener)
        return started
    }

    @Synchronized
    fun stop() {
        // Calling stop without a successful start does nothing.
        if (!started) return
        started = false
        unregister(sm, listener, "offbody", log)
    }
}
