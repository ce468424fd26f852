package com.welrenor.watch.ui

import android.annotation.SuppressLint
import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.SystemClock
import android.provider.Settings
import com.welrenor.watch.WatchApp
import java.time.LocalDate

class WatchActions(private val context: Context) {
    private val alarm = context.getSystemService(AlarmManager::class.java)
    /**
     * This is re-read on each access, so a different partition switches to its own preference
     * file.
     */
    private val prefs: SharedPreferences get() = context.getSharedPreferences("watch-actions-${WatchApp.of(context).configStore.partition()}", Context.MODE_PRIVATE)
    /**
     * The request code and intent are fixed, so cancel() matches the alarm that schedule() set.
     */
    private fun pending() = PendingIntent.getBroadcast(
        context, 20, Intent(context, FocusAlarmReceiver::class.java),
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
    )

    private fun boot() = Settings.Global.getInt(context.contentResolver, Settings.Global.BOOT_COUNT, 0)
    /**
     * The deadline is in elapsedRealtime, which restarts on reboot. A stored boot count that
     * differs from the current one means the deadline is stale.
     */
    val focusRunning get() = prefs.getInt("boot", -1) == boot() && prefs.getLong("deadline", 0) > 0
    val focusPaused get() = prefs.getLong("paused", 0) > 0
    val focusTitle get() = prefs.getString("title", "自由专注") ?: "自由专注"
    val remaining get() = when {
        // While paused, "paused" holds the remaining milliseconds rather than a timestamp. It does
        // not depend on the boot count.
        focusPaused -> prefs.getLong("paused", 0)
        focusRunning -> (prefs.getLong("deadline", 0) - SystemClock.elapsedRealtime()).coerceAtLeast(0)
        else -> 0L
    }
    val duration get() = prefs.getLong("duration", 25 * 60_000L)
    val hasFocus get() = focusRunning || focusPaused

    fun startFocus(title: String, minutes: Int = 25) {
        val duration = minutes * 60_000L
        prefs.edit().putString("title", title).putLong("duration", duration)
            .putLong("deadline", SystemClock.elapsedRealtime() + duration).putLong("paused", 0)
            .putInt("boot", boot()).commit()
        schedule(duration)
    }

    fun togglePause() {
        val left = remaining
        if (focusPaused) {
            prefs.edit().putLong("deadline", SystemClock.elapsedRealtime() + left).putLong("paused", 0)
                .putInt("boot", boot()).commit(); schedule(left)
        } else if (left > 0) {
            // A session that has already run out is never paused.
            prefs.edit().putLong("paused", left).putLong("deadline", 0).commit(); alarm.cancel(pending())
        }
    }

    fun finishFocus(): Int {
        // Elapsed time is floored to minutes: with 25 min planned and 10.5 min left, 14 are added.
        // After expiry, remaining is 0, so the full duration counts.
        val minutes = ((duration - remaining) / 60_000).toInt().coerceAtLeast(0)
        val today = LocalDate.now().toString()
        prefs.edit().putInt("focus-$today", prefs.getInt("focus-$today", 0) + minutes)
            .remove("deadline").remove("paused").commit()
        alarm.cancel(pending())
        return minutes
    }

    fun waterToday() = prefs.getInt("water-${LocalDate.now()}", 0)
    fun addWater(ml: Int) {
        prefs.edit().putInt("water-${LocalDate.now()}", waterToday() + ml).commit()
    }
    fun undoWater(ml: Int) {
        prefs.edit().putInt("water-${LocalDate.now()}", (waterToday() - ml).coerceAtLeast(0)).commit()
    }

    @SuppressLint("ScheduleExactAlarm")
    private fun schedule(left: Long) = alarm.setExactAndAllowWhileIdle(
        AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + left, pending(),
    )
}
