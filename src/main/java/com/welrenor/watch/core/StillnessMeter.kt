/*
 * Groups acceleration magnitudes into whole-second buckets holding the count, sum and sum of
 * squares of the gravity-removed residual, and keeps at most thirty consecutive completed seconds.
 * add must receive non-decreasing timestamps. still and moving pool the last thirty or ten
 * completed seconds and return false until that many exist. The second in progress is never
 * included.
 */
package com.welrenor.watch.core

import kotlin.math.max
import kotlin.math.sqrt

/**
 * 加速度模长的逐秒离散度。它不做滤波，也不保存原始波形。
 */
class StillnessMeter {
    private class Second(val second: Long) {
        var count = 0
        var sum = 0.0
        var squares = 0.0
    }

    private var current: Second? = null
    private val completed = ArrayDeque<Second>()

    internal val completedSeconds: Int get() = completed.size

    fun add(timestampNs: Long, norm: Double) {
        // floorDiv puts negative timestamps in the right bucket: -1 ns falls in second -1, where
        // plain division would give 0.
        val second = Math.floorDiv(timestampNs, 1_000_000_000L)
        val before = current
        if (before != null) {
            require(second >= before.second)
            if (second > before.second) {
                if (completed.isNotEmpty() && completed.last().second != before.second - 1) {
                    // 秒之间出现间隙时清空，不把断流当成静止。
                    completed.clear()
                }
                completed.addLast(before)
                // Keeps only the window that still() needs, so older seconds are dropped.
                while (completed.size > STILL_SECONDS) completed.removeFirst()
            }
        }
        val bucket = if (before == null || second > before.second) {
            Second(second).also { current = it }
        } else before
        val residual = norm - ActivityTracker.GRAVITY
        bucket.count += 1
        bucket.sum += residual
        bucket.squares += residual * residual
    }

    fun reset() {
        current = null
        completed.clear()
    }

    /** 最近三十个连续完整秒的离散度不超过 0.05。 */
    fun still(): Boolean = std(STILL_SECONDS)?.let { it <= 0.05 } == true

    fun moving(): Boolean = std(MOVING_SECONDS)?.let { it > 0.05 } == true

    fun std(seconds: Int): Double? {
        require(seconds in 1..STILL_SECONDS)
        if (completed.size < seconds) return null
        var count = 0
        var sum = 0.0
        var squares = 0.0
        completed.takeLast(seconds).forEach {
            count += it.count
            sum += it.sum
            squares += it.squares
        }
        // count is never zero here, because each completed bucket received at least one sample
        // when it was created.
        val mean = sum / count
        // This is the population variance as the mean of squares minus the squared mean; max
        // clamps small negative rounding results to zero.
        return sqrt(max(squares / count - mean * mean, 0.0))
    }

    companion object {
        const val STILL_SECONDS = 30
        const val MOVING_SECONDS = 10
    }
}
