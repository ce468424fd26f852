package com.welrenor.watch.ui

import android.os.SystemClock
import android.view.HapticFeedbackConstants
import android.view.View
import java.util.WeakHashMap

object WatchHaptics {
    /**
     * Weak keys let views that have been discarded drop out of the map.
     */
    private val last = WeakHashMap<View, Long>()

    fun tap(view: View) = play(view, HapticFeedbackConstants.VIRTUAL_KEY)
    fun tick(view: View) = play(view, HapticFeedbackConstants.CLOCK_TICK)
    fun longPress(view: View) = play(view, HapticFeedbackConstants.LONG_PRESS)
    fun confirm(view: View) {
        // The 100 ms delay exceeds the 70 ms throttle, so a confirm right after a tap still plays.
        view.postDelayed({ play(view, HapticFeedbackConstants.CONFIRM) }, 100)
    }
    fun reject(view: View) = play(view, HapticFeedbackConstants.REJECT)

    private fun play(view: View, effect: Int) {
        val now = SystemClock.uptimeMillis()
        // A second effect on the same view within 70 ms is dropped.
        if (now - (last[view] ?: 0L) < 70) return
        last[view] = now
        view.performHapticFeedback(effect)
    }
}
