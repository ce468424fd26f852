/*
 * Vibrates two short pulses when the focus alarm fires, but only if a focus session is still
 * running with at most 1_000 remaining.
 */
package com.welrenor.watch.ui

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.VibrationEffect
import android.os.Vibrator

class FocusAlarmReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val actions = WatchActions(context)
        if (!actions.focusRunning || actions.remaining > 1_000) return
        // Pulse 180, pause 120, pulse 180, with no repeat (−1).
        context.getSystemService(Vibrator::class.java)?.vibrate(
            VibrationEffect.createWaveform(longArrayOf(0, 180, 120, 180), -1)
        )
    }
}
