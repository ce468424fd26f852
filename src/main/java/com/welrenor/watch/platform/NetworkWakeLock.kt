/*
 * Runs a block while holding a partial CPU wake lock, acquired with a timeout so the lock lapses
 * even if it is never released.
 */
package com.welrenor.watch.platform

import android.content.Context
import android.os.PowerManager

/**
 * Partial CPU wake lock held around network operations.
 */
class NetworkWakeLock(context: Context) {
    private val lock = (
        context.applicationContext.getSystemService(Context.POWER_SERVICE) as PowerManager
        ).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "WelreNor:net")

    fun <T> hold(timeoutMs: Long = 30_000L, block: () -> T): T {
        // If acquire throws, the block still runs, only without the lock.
        val held = try { lock.acquire(timeoutMs); true } catch (_: RuntimeException) { false }
        return try {
            block()
        } finally {
            // The isHeld check skips the release when the timeout has already dropped the lock.
            try { if (held && lock.isHeld) lock.release() } catch (_: RuntimeException) {}
        }
    }
}
