/*
 * Holds the latest step-counter reading and turns it into protocol samples only when tick runs.
 * onReading stores the value and wall time without emitting anything. The first tick after a
 * reading records at once. Later ticks record only when the periodic check is due and the value
 * has changed, or when keepAliveMs has passed since the last record.
 */
package com.welrenor.watch.core

import com.welrenor.shared.Every
import com.welrenor.shared.ProtocolJson

/**
 * 本地计数源到达时钟之间的纯状态机。
 *
 * 传感器只更新最新值，不制造上传；每五分钟固定读取一次。变化立即记录；
 * 稳定一小时仍按同一数值补一条。
 */
class StepTracker(
    private val checkMs: Long = 300_000L,
    private val keepAliveMs: Long = 3_600_000L,
) {
    private val every = Every(checkMs)
    private var latestValue: Long? = null
    private var latestWallMs = 0L
    private var recordedValue: Long? = null
    private var recordedElapsedMs = 0L
    private var count = 0
    val emitted: Int get() = count

    fun onReading(value: Long, wallMs: Long) {
        latestValue = value
        latestWallMs = wallMs
    }

    fun tick(wallMs: Long, elapsedMs: Long): String? {
        val due = every.due(elapsedMs)
        val value = latestValue ?: return null
        if (recordedValue == null) {
            // The first record restarts the periodic schedule from this moment.
            every.reset(elapsedMs)
            return record(value, latestWallMs, elapsedMs)
        }
        if (!due) return null
        if (value != recordedValue) return record(value, latestWallMs, elapsedMs)
        // 从上一次记录起算满一小时才补记同一数值。
        if (elapsedMs - recordedElapsedMs >= keepAliveMs) {
            // A keep-alive record is stamped with the tick's wall time, because the stored reading
            // may be up to an hour old.
            return record(value, wallMs, elapsedMs)
        }
        return null
    }

    private fun record(value: Long, atWallMs: Long, elapsedMs: Long): String {
        recordedValue = value
        recordedElapsedMs = elapsedMs
        count += 1
        return ProtocolJson.stepCounterSample(atWallMs, value)
    }
}
