package com.welrenor.watch.platform

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.SystemClock
import android.util.Log

/** Alarm scheduling for the collector's self-watchdog. The alarm targets
 *  [WatchdogReceiver].
 *
 *  One [PendingIntent] (`WatchdogReceiver::class.java` as its explicit
 *  component, no extras) lets [cancel] and [schedule] always name the same
 *  alarm; re-arming with the same [PendingIntent] replaces the prior one.
 *
 *  `FLAG_IMMUTABLE` because [AlarmManager] only needs to fire this intent, and
 *  `FLAG_UPDATE_CURRENT` so each [schedule] updates the existing pending intent. */
object WatchdogAlarm {
    private const val TAG = "WelreNor"
    /**
     * 5 × 60,000 = 300,000 ms, i.e. five minutes.
     */
    const val INTERVAL_MS = 5 * 60_000L

    private fun pendingIntent(context: Context): PendingIntent {
        val app = context.applicationContext
        // A fixed request code 0 and an identical explicit intent make every call resolve to the
        // same PendingIntent.
        return PendingIntent.getBroadcast(
            app,
            0,
            Intent(app, WatchdogReceiver::class.java),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
    }

    /** Arms the alarm [delayMs] from now (elapsed realtime, allowed while idle);
     *  [INTERVAL_MS] is the default. Failures are logged. */
    fun schedule(context: Context, delayMs: Long = INTERVAL_MS) {
        try {
            val am = context.applicationContext.getSystemService(Context.ALARM_SERVICE)
                as AlarmManager
            // Elapsed realtime is time since boot, so wall-clock changes do not shift the alarm.
            // It fires once, so the receiver must re-arm it.
            am.setAndAllowWhileIdle(
                AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + delayMs,
                pendingIntent(context),
            )
        } catch (e: Exception) {
            Log.w(TAG, "schedule watchdog alarm failed", e)
        }
    }

    /** Cancels the watchdog alarm; failures are logged. */
    fun cancel(context: Context) {
        try {
            val am = context.applicationContext.getSystemService(Context.ALARM_SERVICE)
                as AlarmManager
            // Works because pendingIntent matches the one schedule passed.
            am.cancel(pendingIntent(context))
        } catch (e: Exception) {
            Log.w(TAG, "cancel watchdog alarm failed", e)
        }
    }
}
