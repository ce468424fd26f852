/*
 * Registers one BroadcastReceiver for battery, screen and shutdown broadcasts on the given
 * handler, and turns each broadcast into a call to onBattery, onScreen or onShutdown. start and
 * stop are synchronized and flip the registered flag, so repeated calls do nothing and stop
 * unregisters only after a successful registration. After registering, start reports the current
 * battery and screen state at once rather than waiting for the next broadcast.
 */
package com.welrenor.watch.platform

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager
import android.os.Handler
import android.os.PowerManager
import com.welrenor.shared.Log

/**
 * Watch-local system-state telemetry fed by four broadcasts: BATTERY_CHANGED
 * (battery% + charging), SCREEN_ON/OFF (screen state), and ACTION_SHUTDOWN.
 *
 * Each callback is wrapped in try/catch so a failing callback is logged
 * instead of propagating.
 */
class SystemStateReceiver(
    context: Context,
    private val handler: Handler,
    private val log: Log,
    private val onBattery: (pct: Int, charging: Boolean) -> Unit,
    private val onScreen: (on: Boolean) -> Unit,
    private val onShutdown: () -> Unit,
) {
    /**
     * Register and unregister both go through this same context, which unregisterReceiver
     * requires.
     */
    private val appContext = context.applicationContext
    private var registered = false

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            try {
                // An intent whose action matches no branch is ignored.
                when (intent.action) {
                    Intent.ACTION_BATTERY_CHANGED -> reportBattery(intent)
                    Intent.ACTION_SCREEN_ON -> onScreen(true)
                    Intent.ACTION_SCREEN_OFF -> onScreen(false)
                    Intent.ACTION_SHUTDOWN -> onShutdown()
                }
            } catch (e: Exception) {
                log.warn("system state callback failed", e)
            }
        }
    }

    /** Idempotent; registers the four broadcasts, then reports the initial state:
     *  battery from the sticky intent returned by [Context.registerReceiver], and
     *  screen from [PowerManager.isInteractive]. */
    @Synchronized
    fun start() {
        if (registered) return
        val filter = IntentFilter().apply {
            addAction(Intent.ACTION_BATTERY_CHANGED)
            addAction(Intent.ACTION_SCREEN_ON)
            addAction(Intent.ACTION_SCREEN_OFF)
            addAction(Intent.ACTION_SHUTDOWN)
        }
        // BATTERY_CHANGED is sticky, so registerReceiver returns its last value, or null, for the
        // initial battery report. If registration throws, start returns with registered still
        // false, so a later start tries again.
        val sticky = try {
            appContext.registerReceiver(receiver, filter, null, handler)
        } catch (e: Exception) {
            log.warn("register system state receiver failed", e); return
        }
        // Set before the initial reports, so a failure in them still leaves the receiver
        // registered and removable by stop.
        registered = true
        try {
            sticky?.let(::reportBattery)
            val pm = appContext.getSystemService(Context.POWER_SERVICE) as PowerManager
            onScreen(pm.isInteractive)
        } catch (e: Exception) {
            log.warn("initial system state failed", e)
        }
    }

    /** Idempotent unregister; safe before any [start]. */
    @Synchronized
    fun stop() {
        if (!registered) return
        registered = false
        try {
            appContext.unregisterReceiver(receiver)
        } catch (e: Exception) {
            log.warn("unregister system state receiver failed", e)
        }
    }

    private fun reportBattery(intent: Intent) {
        val level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
        val scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1)
        // Missing extras default to -1; a negative level or a non-positive scale skips the report,
        // which also keeps the division below from dividing by zero.
        if (level < 0 || scale <= 0) return
        // Integer division truncates: level 57 on scale 100 gives 57, and level 2 on scale 3 gives
        // 66.
        val pct = level * 100 / scale
        // EXTRA_PLUGGED is 0 on battery and a nonzero power-source code when plugged in, so any
        // power source counts as charging.
        val charging = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0
        onBattery(pct, charging)
    }
}
