package com.welrenor.watch.core

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import kotlin.math.max
import kotlin.math.min

/**
 * The face-overlay arc extraction.
 *
 * Clip every event to the given local-day window AND to the [until] / [since] bounds. Times are
 * minutes past local midnight (0..1440).
 */
object WatchTimeline {

    /**
     * Color by title category. Accepts both the Chinese category names and their English forms;
     * unknown categories get gray.
     */
    fun colorHex(category: String): String = when (category) {
        "工作", "深度工作", "deep", "work" -> "#5DB1FD"
        "事务", "chores", "杂务", "吃饭洗漱", "路上", "life", "meal" -> "#CFC9BD"
        "学习", "study" -> "#24E5A9"
        "娱乐", "娱乐/刷手机", "休闲", "fun" -> "#FD70C7"
        "运动", "exercise" -> "#FE913C"
        "睡眠", "sleep" -> "#7066E0"
        "休息", "rest" -> "#908E89"
        else -> "#7A7C81"
    }

    /**
     * Each event becomes one arc, clipped to both the local day and the since/until bounds; events
     * that leave nothing after clipping are dropped. Example: 23:30 the day before to 01:00 gives
     * an arc of 0.0 to 60.0.
     */
    fun arcs(
        events: List<WatchEvent>,
        day: LocalDate,
        zone: ZoneId,
        until: Long = Long.MAX_VALUE,
        since: Long = Long.MIN_VALUE,
    ): List<WatchArc> {
        // Day bounds come from the zone's start of day, so a day with a clock change spans 23 or
        // 25 hours.
        val from = day.atStartOfDay(zone).toInstant().toEpochMilli()
        val to = day.plusDays(1).atStartOfDay(zone).toInstant().toEpochMilli()
        return events.mapNotNull { ev ->
            val s = max(ev.start, max(from, since))
            val e = min(ev.end, min(to, until))
            // Also drops zero-length arcs.
            if (e <= s) return@mapNotNull null
            WatchArc(
                minute(from, to, zone, s),
                minute(from, to, zone, e),
                ev.category,
            )
        }
    }

    private fun minute(from: Long, to: Long, zone: ZoneId, at: Long): Double = when {
        at <= from -> 0.0
        // An end clipped to the next midnight would read as 00:00 local time, so it is pinned to
        // 1440 instead of 0.
        at >= to -> 1440.0
        else -> Instant.ofEpochMilli(at).atZone(zone).toLocalTime()
            .toSecondOfDay() / 60.0
    }
}
