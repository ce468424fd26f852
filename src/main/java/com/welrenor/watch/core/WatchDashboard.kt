/*
 * Builds one immutable watch dashboard from several JSON payloads: a state snapshot, history
 * records, an optional outlook holding a forecast and a composite score, and calendar data. parse
 * is the only builder, and `now` is its cutoff: points later than now are dropped, and invalid or
 * out-of-range values are rejected. Events are sorted by start once, and currentEvent and
 * nextEvent depend on that order. When distinct plan and actual calendars resolve, the plan
 * calendar replaces the full event list as the agenda.
 */
package com.welrenor.watch.core

import java.time.Instant
import org.json.JSONArray
import org.json.JSONObject

data class WatchDashboard(
    val syncedAt: Long = 0L,
    val readings: Map<WatchMetric, WatchReading> = emptyMap(),
    val history: Map<WatchMetric, List<WatchPoint>> = emptyMap(),
    val forecast: Map<WatchMetric, List<WatchPoint>> = emptyMap(),
    val composite: Double? = null,
    val compositeFrom: Long? = null,
    val events: List<WatchEvent> = emptyList(),
    val steps: Int? = null,
    val stateAllowed: Boolean = false,
    val scheduleAllowed: Boolean = false,
    val forecastValidUntil: Long = 0L,
    val planEvents: List<WatchEvent> = emptyList(),
    val actualEvents: List<WatchEvent> = emptyList(),
    val timelineBound: Boolean = false,
    val facts: Map<WatchMetric, List<WatchFact>> = emptyMap(),
) {
    /**
     * planEvents is used only when timelineBound, which parse sets only when both calendars
     * resolve to different ids and events were passed in explicitly.
     */
    private val agenda get() = if (timelineBound) planEvents else events
    /**
     * The interval is half-open, so an event ending exactly at now is no longer current. Because
     * the agenda is sorted by start, the earliest-starting overlapping event wins.
     */
    fun currentEvent(now: Long) = agenda.firstOrNull { it.start <= now && now < it.end }
    /**
     * The agenda is sorted by start, so the first event starting strictly after now is the soonest
     * one.
     */
    fun nextEvent(now: Long) = agenda.firstOrNull { it.start > now }

    companion object {
        fun parse(snapshot: JSONObject, records: JSONArray, outlook: JSONObject?, events: JSONArray?, now: Long, syncedAt: Long = now, calendars: JSONArray? = null): WatchDashboard {
            val readings = linkedMapOf<WatchMetric, WatchReading>()
            val state = snapshot.optJSONArray("state")
            state?.objects()?.forEach { row ->
                val value = row.optJSONObject("value") ?: return@forEach
                val metric = value.domain() ?: return@forEach
                val point = value.point() ?: return@forEach
                if (point.at > now || value.invalid()) return@forEach
                if (readings[metric]?.point?.at ?: Long.MIN_VALUE <= point.at)
                    // A reading is stale if its row is flagged stale or the point is too old. For
                    // example, with freshMinutes 30, a point 31 minutes before now is stale.
                    readings[metric] = WatchReading(point, row.optBoolean("stale") || now - point.at > metric.freshMinutes * 60_000L)
            }
            // Every metric gets a key, possibly with an empty list. Rows sharing a timestamp
            // collapse to the last one in array order, and the result is sorted ascending.
            val history = WatchMetric.entries.associateWith { metric ->
                records.objects().filter { it.domain() == metric && !it.invalid() }
                    .mapNotNull { it.point() }.filter { it.at <= now }
                    .groupBy { it.at }.map { it.value.last() }.sortedBy { it.at }
            }
            val forecast = linkedMapOf<WatchMetric, List<WatchPoint>>()
            // A forecast is kept only for metrics whose status is available and only while
            // valid_until is after now. A missing or unparseable valid_until becomes 0, which
            // drops the forecast, and points before now are discarded.
            outlook?.optJSONObject("forecast")?.optJSONArray("metrics")?.objects().orEmpty().forEach { part ->
                val metric = WatchMetric.entries.firstOrNull { it.key == part.optString("metric") } ?: return@forEach
                if (part.optString("status") == "available") {
                    val validUntil = time(outlook?.optString("valid_until").orEmpty()) ?: 0L
                    if (validUntil <= now) return@forEach
                    forecast[metric] = part.optJSONArray("points").objects()
                        .mapNotNull { it.point() }
                        .filter { it.at >= now }.sortedBy { it.at }
                }
            }
            val composite = outlook?.optJSONObject("composite")
            // Components are read only when the snapshot has state. They replace a reading only if
            // strictly newer, so state rows win ties, and their staleness ignores any stale flag.
            if (state != null) composite?.optJSONArray("components").objects().forEach { part ->
                val metric = WatchMetric.entries.firstOrNull { it.key == part.optString("metric") } ?: return@forEach
                val point = part.point() ?: return@forEach
                if (point.at > now) return@forEach
                if ((readings[metric]?.point?.at ?: Long.MIN_VALUE) < point.at)
                    readings[metric] = WatchReading(point, now - point.at > metric.freshMinutes * 60_000L)
            }
            // The score stays null unless the status is available and the value lies in 0..100.
            val score = composite?.takeIf { it.optString("status") == "available" }
                ?.number("value")?.takeIf { it in 0.0..100.0 }
            // Explicitly passed events take precedence over the schedule's camelCase list, then
            // its snake_case list.
            val rawEvents = events
                ?: snapshot.optJSONObject("schedule")?.optJSONArray("upcomingEvents")
                ?: snapshot.optJSONObject("schedule")?.optJSONArray("upcoming_events")
            val parsedEvents = rawEvents.objects().mapNotNull { event ->
                val start = time(event.text("startAt", "start_at")) ?: return@mapNotNull null
                val end = time(event.text("endAt", "end_at")) ?: return@mapNotNull null
                // Events are skipped if they are all-day, cancelled, declined by self, of zero or
                // negative length, or have a missing or unparseable start or end.
                if (event.optBoolean("allDay", event.optBoolean("all_day")) || event.optString("status") == "cancelled" || event.text("selfResponseStatus", "self_response_status") == "declined" || end <= start) return@mapNotNull null
                val props = event.optJSONObject("privateProperties") ?: event.optJSONObject("private_properties")
                WatchEvent(
                    event.text("eventId", "event_id"),
                    event.optString("summary").ifBlank { "未命名日程" },
                    start, end,
                    props?.optString("pos_category").orEmpty().ifBlank { props?.optString("category", "other") ?: "other" },
                    event.text("calendarId", "calendar_id"),
                )
            }.distinctBy { listOf(it.calendarId, it.id, it.start, it.end) }.sortedBy { it.start }
            val schedule = snapshot.optJSONObject("schedule")
            // An explicit `<role>_calendar_id` wins. Otherwise exactly one enabled calendar must
            // have the given summary; zero or several matches yield null, and a missing enabled
            // flag counts as enabled.
            fun binding(role: String, name: String) = schedule?.optString("${role}_calendar_id").orEmpty().ifBlank {
                calendars?.objects().orEmpty()
                    .filter { it.optString("summary") == name && it.optBoolean("enabled", true) }
                    .takeIf { it.size == 1 }?.firstOrNull()?.optString("id")?.takeIf { it.isNotBlank() }
            }
            val planId = binding("plan", "计划"); val actualId = binding("actual", "实际")
            val timeline = planId != null && actualId != null && planId != actualId && events != null
            // Picks the latest row by timestamp under either metric name; an unparseable t counts
            // as 0 and loses to any dated row. toInt truncates the value.
            val steps = snapshot.optJSONArray("health").objects().mapNotNull { it.optJSONObject("value") }
                .filter { it.optString("metric") in setOf("daily_steps", "steps_daily") }
                .maxByOrNull { time(it.optString("t")) ?: 0L }?.number("value")?.toInt()
            // For each metric, the latest valid, non-future row from records plus state values
            // supplies data fields, formatted as labelled strings with "—" for missing values.
            val facts = WatchMetric.entries.associateWith { metric ->
                val row = (records.objects() + (state?.objects()?.mapNotNull { it.optJSONObject("value") } ?: emptyList()))
                    .filter { it.domain() == metric && !it.invalid() && it.point()?.at?.let { at -> at <= now } == true }
                    .maxByOrNull { time(it.optString("t")) ?: 0L }
                val d = row?.optJSONObject("data")
                when (metric) {
                    // Sleep is read as minutes from health, not from the row: 425 becomes "7h05m".
                    WatchMetric.ENERGY -> listOf(WatchFact("睡眠", now.latestHealth(snapshot, "sleep")?.toInt()?.let { "${it / 60}h${(it % 60).toString().padStart(2, '0')}m" } ?: "—"), now.latestHealth(snapshot, "hrv").amount("HRV", " ms"))
                    // Continuity is scaled to a percentage: 0.834 becomes 83.4, then "83%" after
                    // rounding.
                    WatchMetric.FOCUS -> listOf(d?.number("continuity")?.times(100).amount("连续度", "%"), d?.number("switches").amount("切换", "次"))
                    WatchMetric.INTERRUPTION -> listOf(d?.number("last").amount("最近"), d?.number("p90").amount("P90"))
                    WatchMetric.LOAD -> listOf(d?.optJSONObject("carried")?.number("score").amount("已承载"), d?.number("streak_min").amount("连续工作", "分钟"))
                }
            }
            return WatchDashboard(syncedAt, readings, history, forecast, score, time(composite?.optString("data_from").orEmpty()), parsedEvents, steps, state != null, schedule != null, time(outlook?.optString("valid_until").orEmpty()) ?: 0L, if (timeline) parsedEvents.filter { it.calendarId == planId } else emptyList(), if (timeline) parsedEvents.filter { it.calendarId == actualId } else emptyList(), timeline, facts)
        }
        /**
         * A row matches a metric only when key, algorithm and algorithm version all agree, so rows
         * from another version are ignored.
         */
        private fun JSONObject.domain() = WatchMetric.entries.firstOrNull { optString("metric") == it.key && optString("algorithm") == it.algorithm && text("algorithmVersion", "algorithm_version") == it.version }
        /**
         * Math.rint rounds half to even, so 2.5 shows as "2" and 3.5 as "4".
         */
        private fun Double?.amount(label: String, unit: String = "") = WatchFact(label, this?.let { "${Math.rint(it).toInt()}$unit" } ?: "—")
        // Latest non-stale health value for the key within the 24 hours up to the receiver time.
        private fun Long.latestHealth(snapshot: JSONObject, key: String) = snapshot.optJSONArray("health").objects()
            .filterNot { it.optBoolean("stale") }
            .mapNotNull { it.optJSONObject("value") }
            .filter { it.optString("metric") == key && (time(it.optString("t")) ?: 0L) in this - 86_400_000..this }
            .maxByOrNull { time(it.optString("t")) ?: 0L }
            ?.number("value")
        /**
         * A row without a data object counts as valid. Only listed state or data_state markers
         * make it invalid.
         */
        private fun JSONObject.invalid() = optJSONObject("data")?.let { it.optString("state") in setOf("insufficient", "missing", "stale") || it.optString("data_state") in setOf("missing", "stale") } == true
        private fun JSONObject.point(): WatchPoint? {
            val at = time(optString("t")) ?: return null
            // A non-numeric value or one outside 0..100 drops the whole point; lower and upper
            // only need to be finite numbers.
            val value = number("value")?.takeIf { it in 0.0..100.0 } ?: return null
            return WatchPoint(at, value, number("lower"), number("upper"))
        }
        /**
         * Text that is not an ISO-8601 instant yields null instead of throwing.
         */
        fun time(text: String): Long? = try { Instant.parse(text).toEpochMilli() } catch (e: Exception) { null }
        /**
         * Only JSON numbers count: numeric strings, NaN and infinities give null.
         */
        private fun JSONObject.number(key: String) = (opt(key) as? Number)?.toDouble()?.takeIf { it.isFinite() }
        /**
         * The camelCase key is read first, falling back to the snake_case key when blank.
         */
        private fun JSONObject.text(key: String, fallback: String) = optString(key).ifBlank { optString(fallback) }
        /**
         * A null array gives an empty list, and entries that are not objects are skipped.
         */
        private fun JSONArray?.objects(): List<JSONObject> = if (this == null) emptyList() else (0 until length()).mapNotNull { optJSONObject(it) }
    }
}
