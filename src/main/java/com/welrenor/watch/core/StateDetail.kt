/*
 * Builds one local day's chart data for a dashboard at a fixed moment. It merges each metric's
 * history with its latest reading, derives a composite series on a five-minute grid, and cuts
 * history, a shifted copy of yesterday and the forecast to the day containing now. Series are
 * built lazily and cached per metric, with null standing for the composite. Companion helpers
 * interpolate between points, pick a middle value band and fit a padded axis range.
 */
package com.welrenor.watch.core

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min

class StateDetail(
    val dashboard: WatchDashboard,
    val now: Long,
    val zone: ZoneId = ZoneId.systemDefault(),
) {
    /**
     * Day bounds come from the zone, so a day can be 23 or 25 hours long when the clocks change;
     * end is exclusive.
     */
    val day: LocalDate = Instant.ofEpochMilli(now).atZone(zone).toLocalDate()
    val start: Long = day.atStartOfDay(zone).toInstant().toEpochMilli()
    val end: Long = day.plusDays(1).atStartOfDay(zone).toInstant().toEpochMilli()
    private val yesterdayStart: Long = day.minusDays(1).atStartOfDay(zone).toInstant().toEpochMilli()
    private val sources by lazy {
        // Points after now are dropped, and a point sharing a timestamp with an earlier one is
        // discarded, so each list is strictly ascending.
        WatchMetric.entries.associateWith { metric ->
            (dashboard.history[metric].orEmpty() + listOfNotNull(dashboard.readings[metric]?.point))
                .filter { it.at <= now }
                .distinctBy { it.at }
                .sortedBy { it.at }
        }
    }

    // Average of all metrics on a 5-minute grid; load and interruption are inverted so higher is better.
    private val composite by lazy {
        // Each timestamp is rounded down to its five-minute bucket, for example 10:07:30 becomes
        // 10:05:00.
        val times = sources.values.flatten().map { it.at / 300_000L * 300_000L }.distinct().sorted()
        val cursors = IntArray(4) { -1 }
        times.mapNotNull { time ->
            val values = WatchMetric.entries.mapIndexed { index, metric ->
                val points = sources.getValue(metric)
                // Times ascend, so each cursor only moves forward to the last point at or before
                // the bucket, keeping the walk linear.
                while (cursors[index] + 1 < points.size && points[cursors[index] + 1].at <= time) cursors[index] += 1
                points.getOrNull(cursors[index])
                    ?.takeIf { time - it.at <= metric.freshMinutes * 60_000L }
                    ?.let { if (metric == WatchMetric.LOAD || metric == WatchMetric.INTERRUPTION) 100.0 - it.value else it.value }
            }
            // A bucket is emitted only when every metric has a point within its freshness window.
            if (values.all { it != null }) WatchPoint(time, values.filterNotNull().average()) else null
        }
    }
    /**
     * Caches keyed by metric, with the null key holding the composite.
     */
    private val histories = mutableMapOf<WatchMetric?, List<WatchPoint>>()
    private val previous = mutableMapOf<WatchMetric?, List<WatchPoint>>()
    private fun all(metric: WatchMetric?): List<WatchPoint> = if (metric == null) composite else sources.getValue(metric)

    fun history(metric: WatchMetric?): List<WatchPoint> =
        histories.getOrPut(metric) { all(metric).filter { it.at >= start && it.at < end } }

    // Yesterday's points shifted forward by one day for overlaying on today's chart.
    fun yesterday(metric: WatchMetric?): List<WatchPoint> =
        previous.getOrPut(metric) {
            // Shifting through the zone rather than adding 24 hours keeps the wall-clock time
            // across clock changes.
            all(metric)
                .filter { it.at >= yesterdayStart && it.at < start }
                .map { it.copy(at = Instant.ofEpochMilli(it.at).atZone(zone).plusDays(1).toInstant().toEpochMilli()) }
                .distinctBy { it.at }
                .sortedBy { it.at }
        }

    fun forecast(metric: WatchMetric?): List<WatchPoint> {
        if (metric == null || now >= dashboard.forecastValidUntil) return emptyList()
        val remaining = dashboard.forecast[metric].orEmpty().filter { it.at >= now && it.at < end }.sortedBy { it.at }
        if (remaining.isEmpty()) return emptyList()
        // A fresh, non-stale reading is moved to now so the forecast line starts at the present
        // value.
        val reading = dashboard.readings[metric]?.takeIf { !it.stale && now - it.point.at <= metric.freshMinutes * 60_000L }?.point
        return (listOfNotNull(reading?.copy(at = now)) + remaining).distinctBy { it.at } }

    fun current(metric: WatchMetric?): Double? =
        if (metric == null) dashboard.composite else dashboard.readings[metric]?.point?.value

    fun value(metric: WatchMetric?, at: Long?): Double? = when {
        at == null -> current(metric)
        at > now -> interpolate(forecast(metric), at)
        else -> interpolate(history(metric), at)
    }

    /**
     * Capped at end - 1 so the result never leaves today.
     */
    fun latestTime(): Long = maxOf(now, WatchMetric.entries.flatMap(::forecast).maxOfOrNull { it.at } ?: now).coerceAtMost(end - 1)

    companion object {
        const val GAP_MS = 25 * 60_000L
        fun interpolate(points: List<WatchPoint>, at: Long): Double? {
            val right = points.indexOfFirst { it.at >= at }
            if (right < 0) return null
            // With points at 10:00=40 and 10:10=60, asking for 10:05 gives 50.
            if (points[right].at == at) return points[right].value
            if (right == 0) return null
            val previous = points[right - 1]
            val next = points[right]
            // Neighbours more than 25 minutes apart yield null instead of bridging the gap.
            return if (next.at - previous.at > GAP_MS) null
            else previous.value + (next.value - previous.value) * (at - previous.at) / (next.at - previous.at)
        }
        fun commonRange(points: List<WatchPoint>): Pair<Double, Double>? {
            if (points.size < 5) return null
            val sorted = points.map { it.value }.sorted()
            // With nine values, lastIndex 8 picks sorted indices 2 and 6.
            return sorted[(sorted.lastIndex * 0.25).toInt()] to sorted[(sorted.lastIndex * 0.75).toInt()]
        }
        fun domain(points: List<WatchPoint>): Pair<Double, Double> {
            val values = points.flatMap { point ->
                listOfNotNull(
                    point.value,
                    point.lower?.takeIf { it in 0.0..point.value },
                    point.upper?.takeIf { it >= point.value && it <= 100.0 },
                )
            }
            if (values.isEmpty()) return 0.0 to 100.0
            // Values from 43 to 58 give floor((43-6)/10)*10 = 30 and ceil((58+6)/10)*10 = 70.
            var floor = max(floor((values.min() - 6) / 10) * 10, 0.0)
            var ceil = min(ceil((values.max() + 6) / 10) * 10, 100.0)
            // A range of 90 to 100 widens to 80 to 100, so the span is at least 20 within 0 to
            // 100.
            if (ceil - floor < 20) {
                floor = max(min(floor, ceil - 20), 0.0)
                ceil = min(max(ceil, floor + 20), 100.0)
            }
            return floor to ceil
        }
    }
}
