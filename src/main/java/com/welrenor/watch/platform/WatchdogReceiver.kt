package com.welrenor.watch.platform

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import com.welrenor.watch.CollectorService

/** [BroadcastReceiver] for [WatchdogAlarm]: re-arms the alarm at the default
 *  interval and asks [CollectorService] to start with a tick action. */
class WatchdogReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Re-armed first and outside the try: the alarm fires once, so the next one is set even if
        // starting the service throws.
        WatchdogAlarm.schedule(context)
        try {
            CollectorService.start(context, CollectorService.ACTION_TICK)
        } catch (e: Exception) {
            Log.w("WelreNor", "watchdog: start service failed", e)
        }
    }
}
