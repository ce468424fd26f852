/*
 * Finds the device's raw ECG sensor and forwards each reading to onEvent on the given handler as a
 * lead-off flag, a sample value and the elapsed-realtime milliseconds at which the callback ran.
 * The sensor is looked up once at construction. start registers the listener and stop unregisters
 * it; both are synchronized and guarded by started, so repeated calls are no-ops.
 */
package com.welrenor.watch.platform

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.Handler
import android.os.SystemClock

import com.welrenor.shared.Log

// 订阅 ECG 原始传感器：按名称 ECG_RAW_PRO 查找，找不到时按类型号取默认传感器。
class EcgSensor(
    context: Context,
    private val handler: Handler,
    private val log: Log,
    private val onEvent: (softwareLeadOff: Boolean, value: Double, callbackElapsedMs: Long) -> Unit,
) {
    private val sm = context.applicationContext.getSystemService(Context.SENSOR_SERVICE) as SensorManager
    private val sensor: Sensor? = find(sm)
    private var started = false
    private val listener = object : SensorEventListener {
        override fun onSensorChanged(event: SensorEvent) {
            try {
                // Events with fewer than four values are dropped. values[0] equal to 1 is read as
                // software lead-off and values[3] as the sample, and exceptions from onEvent are
                // logged here so they do not leave the callback.
                if (event.values.size < 4) return
                onEvent(event.values[0] == 1f, event.values[3].toDouble(), SystemClock.elapsedRealtime())
            } catch (e: Exception) {
                log.warn("ecg event failed", e)
            }
        }

        override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) = Unit
    }

    val available: Boolean get() = sensor != null

    @Synchronized
    fun start(): Boolean {
        if (started) return true
        // started stays false when register reports failure, so a later start tries again.
        started = register(sm, sensor, "ecg", handler, log, listener, 0)
        return started
    }

    @Synchronized
    fun stop() {
        if (!started) return
        started = false
        unregister(sm, listener, "ecg", log)
    }

    companion object {
        private const val NAME = "ECG_RAW_PRO"
        private const val TYPE = 69812

        fun exists(context: Context): Boolean {
            val sm = context.applicationContext.getSystemService(Context.SENSOR_SERVICE) as SensorManager
            return find(sm) != null
        }

        /**
         * Any exception during lookup yields null, which makes available false.
         */
        private fun find(sm: SensorManager): Sensor? = try {
            sm.getSensorList(Sensor.TYPE_ALL).firstOrNull { it.name == NAME }
                ?: sm.getDefaultSensor(TYPE)
        } catch (e: Exception) {
            null
        }
    }
}
