/*
 * Backs Clock with the system wall time and the since-boot elapsed realtime.
 */
package com.welrenor.watch.platform

import android.os.SystemClock
import com.welrenor.shared.Clock

class AndroidClock : Clock {
    override fun wallMs(): Long = System.currentTimeMillis()

    override fun elapsedMs(): Long = SystemClock.elapsedRealtime()
}
