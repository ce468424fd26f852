/*
 * Drives two raw PPG sensors as one unit behind PpgHardware. start checks that both sensors were
 * found, takes a wake lock, and registers each sensor at the fastest rate with no batching,
 * undoing earlier steps if a later one fails. Each listener passes values[2] and values[3] to
 * onEvent under a fixed index, 0 or 1, so the caller can tell the two streams apart. stop reverses
 * start, and both methods are synchronized and guarded by started, so repeated calls are harmless.
 */
package com.welrenor.watch.platform

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.Handler
import android.os.PowerManager
import com.welrenor.shared.Log
import com.welrenor.watch.core.PpgHardware

/**
 * Raw PPG sensor built on two vendor sensors:
 *  - PPG_RAW_G0 (type 69801)
 *  - PPG_RAW_G1 (type 69814)
 *
 * Each is looked up by name first, falling back to its type. For every event
 * with at least four values, values[2] and values[3] are forwarded together
 * with the raw event timestamp (ns) and the sensor index (0 or 1).
 *
 * While started, a partial wake lock is held (15-minute timeout); it is
 * released in stop() or when registration fails.
 */
class PpgSensor(
    context: Context,
    private val handler: Handler,
    private val log: Log,
    private val onEvent: (channel: Int, timestampNs: Long, pd2: Float, pd3: Float) -> Unit,
) : PpgHardware {

    private val sm = context.applicationContext.getSystemService(Context.SENSOR_SERVICE) as SensorManager
    /**
     * Looked up once at construction; if either lookup is null, every call to start fails.
     */
    private val g0 = find(sm, "PPG_RAW_G0", 69801)
    private val g1 = find(sm, "PPG_RAW_G1", 69814)

    // Non-reference-counted CPU hold for the whole PPG window.
    private val wakeLock = (context.applicationContext.getSystemService(Context.POWER_SERVICE) as PowerManager)
        .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "WelreNor:ppg")
        .apply { setReferenceCounted(false) }

    private val listener0 = object : SensorEventListener {
        override fun onSensorChanged(event: SensorEvent) {
            try {
                // Events with fewer than four values are skipped so values[3] stays in range.
                if (event.values.size < 4) return
                // The timestamp is forwarded in nanoseconds without conversion.
                onEvent(0, event.timestamp, event.values[2], event.values[3])
            } catch (e: Exception) {
                log.warn("ppg g0 event failed", e)
            }
        }

        override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) {}
    }

    private val listener1 = object : SensorEventListener {
        override fun onSensorChanged(event: SensorEvent) {
            try {
                if (event.values.size < 4) return
                onEvent(1, event.timestamp, event.values[2], event.values[3])
            } catch (e: Exception) {
                log.warn("ppg g1 event failed", e)
            }
        }

        override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) {}
    }

    private var started = false

    @Synchronized
    override fun start(): Boolean {
        if (started) return true
        // Both sensors are required; if only one exists, nothing is acquired or registered.
        if (g0 == null || g1 == null) {
            log.warn("ppg sensors not available")
            return false
        }
        // 15-minute timeout
        wakeLock.acquire(15 * 60 * 1000L)
        // period 0 = as fast as possible; batch latency 0 = no batching.
        if (!register(sm, g0, "ppg g0", handler, log, listener0, 0, 0)) {
            // Released here because started is still false, so stop would return early and leave
            // the lock held.
            wakeLock.release()
            return false
        }
        if (!register(sm, g1, "ppg g1", handler, log, listener1, 0, 0)) {
            // g0 is already registered, so it is unregistered before giving up, leaving no
            // listener or lock behind.
            unregister(sm, listener0, "ppg g0", log)
            wakeLock.release()
            return false
        }
        // Set only after both registrations succeed; stop relies on this to know that there is
        // something to undo.
        started = true
        return true
    }

    @Synchronized
    override fun stop() {
        if (!started) return
        unregister(sm, listener0, "ppg g0", log)
        unregister(sm, listener1, "ppg g1", log)
        // The 15-minute timeout may already have released the lock, hence the isHeld check.
        if (wakeLock.isHeld) wakeLock.release()
        started = false
    }

    companion object {
        /** True if both vendor sensors exist on this device. */
        fun exists(context: Context): Boolean {
            val sm = context.applicationContext.getSystemService(Context.SENSOR_SERVICE) as SensorManager
            // Runs the same name-then-type lookups that the instance uses, so a true result means
            // start will get past its availability check.
            return find(sm, "PPG_RAW_G0", 69801) != null &&
                find(sm, "PPG_RAW_G1", 69814) != null
        }

        // Vendor sensors surface by name first; fall back to the declared type.
        private fun find(sm: SensorManager, name: String, type: Int): Sensor? =
            sm.getSensorList(Sensor.TYPE_ALL).firstOrNull { it.name == name }
                ?: sm.getDefaultSensor(type)
    }
}
