/*
 * Shared helpers the sensor wrappers use to attach and detach listeners on a handler. Every
 * failure becomes a logged warning, and for register also a false result.
 */
package com.welrenor.watch.platform

import android.hardware.Sensor
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.Handler
import com.welrenor.shared.Log

/**
 * Register [listener] for [sensor], logging the outcome under [name].
 * Returns false if the sensor is missing, registration throws, or the platform
 * rejects it.
 */
internal fun register(
    sm: SensorManager,
    sensor: Sensor?,
    name: String,
    handler: Handler,
    log: Log,
    listener: SensorEventListener,
    samplingPeriodUs: Int = SensorManager.SENSOR_DELAY_NORMAL,
    latencyUs: Int = 0, // no batching
): Boolean {
    // A null sensor, for example from a failed getDefaultSensor lookup, is reported and rejected
    // before touching SensorManager.
    if (sensor == null) {
        log.warn("$name sensor not available")
        return false
    }
    val ok = try {
        when {
            // A positive latency selects the batching overload; zero or less uses the plain one,
            // so the default of 0 delivers events without batching.
            latencyUs > 0 ->
                sm.registerListener(listener, sensor, samplingPeriodUs, latencyUs, handler)
            else ->
                sm.registerListener(listener, sensor, samplingPeriodUs, handler)
        }
    } catch (e: Exception) {
        log.warn("$name registerListener failed", e)
        // Returns here so a thrown exception is logged once and not also as a false return.
        return false
    }
    if (!ok) log.warn("$name registerListener returned false")
    return ok
}

/** Unregister [listener], logging but swallowing any exception. */
internal fun unregister(sm: SensorManager, listener: SensorEventListener, name: String, log: Log) {
    try {
        // This overload removes the listener from every sensor it is registered on.
        sm.unregisterListener(listener)
    } catch (e: Exception) {
        log.warn("$name unregisterListener failed", e)
    }
}
