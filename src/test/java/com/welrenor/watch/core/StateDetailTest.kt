/*
 * Builds a watch dashboard model from a state snapshot, history records, an outlook and calendar
 * events with WatchDashboard.parse. It then reads that model back through StateDetail for
 * interpolated values, the composite history and the forecast line. A fixed now of 12:00 UTC
 * decides which rows are future, stale or current. The other tests cover WatchTimeline.arcs, which
 * clips events to the minutes of one local day, and DialCursor, which turns crown rotation into a
 * minute cursor with a refilling allowance and an idle expiry.
 */
package com.welrenor.watch.core

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class StateDetailTest {
    private fun at(hhmm: String) = Instant.parse("2025-03-10T$hhmm:00Z").toEpochMilli()
    /**
     * Stamps each row with the metric's own key, algorithm and version, so it passes the parser's
     * match for that metric; extra is spliced in after the value.
     */
    private fun row(metric: WatchMetric, hhmm: String, value: Any, extra: String = "") =
        """{"metric":"${metric.key}","algorithm":"${metric.algorithm}","algorithmVersion":"${metric.version}",
            "t":"2025-03-10T$hhmm:00Z","value":$value$extra}"""

    @Test
    fun snapshotParsesIntoReadingsHistoryCompositeAndForecast() {
        // Energy appears twice, at 11:50 and at 12:30, after now. The load row carries an
        // algorithm and version unlike those of WatchMetric.LOAD. Among the health rows,
        // steps_daily is a different key from daily_steps.
        val snapshot = JSONObject("""{"state":[
            {"value":${row(WatchMetric.ENERGY, "11:50", 70)}},
            {"value":${row(WatchMetric.FOCUS, "11:00", 60)}},
            {"value":${row(WatchMetric.INTERRUPTION, "11:55", 30)},"stale":true},
            {"value":${row(WatchMetric.ENERGY, "12:30", 90)}},
            {"value":{"metric":"load","algorithm":"carried-pending","algorithmVersion":"2","t":"2025-03-10T11:58:00Z","value":5}}],
            "health":[{"value":{"metric":"daily_steps","t":"2025-03-10T10:00:00Z","value":5234.7}},
                {"value":{"metric":"steps_daily","t":"2025-03-10T09:00:00Z","value":9999}},
                {"value":{"metric":"sleep","t":"2025-03-10T07:00:00Z","value":455}}]}""")
        // FOCUS has two rows at 11:10 (70, then 80), one marked insufficient at 11:20 and an
        // out-of-range 120 at 11:30.
        val records = JSONArray("""[${row(WatchMetric.FOCUS, "11:00", 50)}, ${row(WatchMetric.FOCUS, "11:10", 70)},
            ${row(WatchMetric.FOCUS, "11:10", 80)}, ${row(WatchMetric.FOCUS, "11:20", 10, ""","data":{"state":"insufficient"}""")},
            ${row(WatchMetric.FOCUS, "11:30", 120)}, ${row(WatchMetric.FOCUS, "11:40", 90, ""","data":{"continuity":0.734,"switches":3}""")},
            ${row(WatchMetric.INTERRUPTION, "11:45", 40)}, ${row(WatchMetric.LOAD, "11:50", 20)}]""")
        val outlook = JSONObject("""{"valid_until":"2025-03-10T18:00:00Z","composite":{"status":"available","value":75.5},
            "forecast":{"metrics":[{"metric":"energy","status":"available","points":[{"t":"2025-03-10T12:20:00Z","value":60},
            {"t":"2025-03-10T11:00:00Z","value":50}]}]}}""")
        // Event b uses snake_case start_at/end_at and an empty summary, c is all-day and d is
        // cancelled; a, not c or d, comes out as current below.
        val events = JSONArray("""[{"eventId":"b","summary":"","start_at":"2025-03-10T13:00:00Z","end_at":"2025-03-10T14:00:00Z"},
            {"eventId":"a","summary":"Write","startAt":"2025-03-10T11:30:00Z","endAt":"2025-03-10T12:30:00Z","privateProperties":{"pos_category":"deep"}},
            {"eventId":"c","summary":"Holiday","startAt":"2025-03-10T12:00:00Z","endAt":"2025-03-10T12:30:00Z","allDay":true},
            {"eventId":"d","summary":"Gone","startAt":"2025-03-10T12:00:00Z","endAt":"2025-03-10T12:30:00Z","status":"cancelled"}]""")
        val now = at("12:00")
        val model = WatchDashboard.parse(snapshot, records, outlook, events, now)

        // The future energy row and the load row of another algorithm version are ignored.
        assertEquals(WatchReading(WatchPoint(at("11:50"), 70.0), false), model.readings[WatchMetric.ENERGY])
        assertTrue(model.readings.getValue(WatchMetric.FOCUS).stale) // an hour old, fresh for 10 min
        assertTrue(model.readings.getValue(WatchMetric.INTERRUPTION).stale) // flagged by the server
        assertFalse(WatchMetric.LOAD in model.readings)
        // Duplicates keep the last row; insufficient and out-of-range rows are dropped.
        assertEquals(listOf(at("11:00") to 50.0, at("11:10") to 80.0, at("11:40") to 90.0),
            model.history.getValue(WatchMetric.FOCUS).map { it.at to it.value })
        // 5234.7 under daily_steps gives 5234; the 9999 under steps_daily plays no part.
        assertEquals(5234, model.steps)
        assertEquals(75.5, model.composite!!, 0.0)
        // Continuity 0.734 shows as 73%, and switches 3 shows as a count.
        assertEquals(listOf(WatchFact("连续度", "73%"), WatchFact("切换", "3次")), model.facts[WatchMetric.FOCUS])
        // 455 minutes of sleep is 7 × 60 + 35.
        assertEquals(WatchFact("睡眠", "7h35m"), model.facts.getValue(WatchMetric.ENERGY)[0])
        assertEquals(WatchEvent("a", "Write", at("11:30"), at("12:30"), "deep"), model.currentEvent(now))
        // Without a summary the event takes a fixed placeholder title, and without a category it
        // falls into other.
        assertEquals(WatchEvent("b", "未命名日程", at("13:00"), at("14:00"), "other"), model.nextEvent(now))
        assertFalse(model.timelineBound)

        val detail = StateDetail(model, now, ZoneOffset.UTC)
        // The history point at 11:00 wins over the live reading of the same time.
        assertEquals(65.0, detail.value(WatchMetric.FOCUS, at("11:05"))!!, 1e-9)
        assertNull(detail.value(WatchMetric.FOCUS, at("11:25"))) // 30 min gap: the chart breaks
        // A null time asks for the live reading, 60.
        assertEquals(60.0, detail.value(WatchMetric.FOCUS, null)!!, 0.0)
        // Only 11:50 has a fresh value for all four metrics: (70 + 90 + (100 - 40) + (100 - 20)) / 4.
        assertEquals(listOf(WatchPoint(at("11:50"), 75.0)), detail.history(null))
        // The forecast line starts at the live reading now.
        assertEquals(listOf(at("12:00") to 70.0, at("12:20") to 60.0), detail.forecast(WatchMetric.ENERGY).map { it.at to it.value })
        // Halfway between 70 at 12:00 and 60 at 12:20 gives 65.
        assertEquals(65.0, detail.value(WatchMetric.ENERGY, at("12:10"))!!, 1e-9)
        // This is the last forecast point, later than any reading or history row.
        assertEquals(at("12:20"), detail.latestTime())
    }

    @Test
    fun timelineArcsAreClippedToTheDayAndBounds() {
        val day = LocalDate.of(2025, 3, 10)
        fun ev(from: String, to: String, category: String = "work") = WatchEvent("", "", Instant.parse(from).toEpochMilli(), Instant.parse(to).toEpochMilli(), category)
        // The first event is cut at midnight to 0–60 minutes, and the sleep event runs to 1440.
        // The zero-length event and the one on the next day give no arc.
        val arcs = WatchTimeline.arcs(listOf(
            ev("2025-03-09T23:30:00Z", "2025-03-10T01:00:00Z"),
            ev("2025-03-10T22:00:00Z", "2025-03-11T02:00:00Z", "sleep"),
            ev("2025-03-10T08:00:00Z", "2025-03-10T08:00:00Z"),
            ev("2025-03-11T08:00:00Z", "2025-03-11T09:00:00Z"),
        ), day, ZoneOffset.UTC)
        // In the check below, UTC+8 puts 01:00–03:00Z at 540–660 local minutes; since 01:30Z cuts
        // the start to 570 and until 02:15:30Z cuts the end to 615.5.
        assertEquals(listOf(WatchArc(0.0, 60.0, "work"), WatchArc(1320.0, 1440.0, "sleep")), arcs)
        // since/until cut the arc to the part already lived; the offset zone shifts minutes to local time.
        assertEquals(listOf(WatchArc(570.0, 615.5, "work")), WatchTimeline.arcs(listOf(ev("2025-03-10T01:00:00Z", "2025-03-10T03:00:00Z")),
            day, ZoneOffset.ofHours(8), until = Instant.parse("2025-03-10T02:15:30Z").toEpochMilli(),
            since = Instant.parse("2025-03-10T01:30:00Z").toEpochMilli()))
    }

    @Test
    fun crownCursorRotatesWithinItsAllowanceAndExpiresWhenIdle() {
        val cursor = DialCursor()
        // Zero and NaN turns move nothing and leave the cursor unset.
        assertFalse(cursor.rotate(0f, 600, 1_000))
        assertFalse(cursor.rotate(Float.NaN, 600, 1_000))
        assertNull(cursor.minute)
        // A full step back starts at the current minute and moves 5 minutes into the past.
        assertTrue(cursor.rotate(1f, 600, 1_000))
        // One unit of rotation is five minutes, so 600 − 5 = 595.
        assertEquals(595, cursor.minute)
        assertFalse(cursor.rotate(3f, 600, 1_000)) // the allowance is spent
        // Half a step forward would be 2.5 minutes, but only the 1.8 refilled in 10 ms is
        // available, so the cursor reaches 595 + 1.8 = 596.8.
        assertTrue(cursor.rotate(-0.5f, 600, 1_010)) // 10 ms refill 1.8 minutes
        assertEquals(596.8, cursor.position!!, 1e-9)
        // After 990 ms the full five-minute step fits: 596.8 − 5 = 591.8.
        assertTrue(cursor.rotate(1f, 600, 2_000))
        assertEquals(591.8, cursor.position!!, 1e-9)
        assertFalse(cursor.expire(9_999))
        // Expiry comes at 10 000 ms, 8 000 ms after the last turn at 2 000, and clears the
        // position.
        assertTrue(cursor.expire(10_000))
        assertNull(cursor.position)
        // Past midnight backwards wraps to the previous evening.
        cursor.rotate(1f, 2, 20_000)
        // 2 − 5 = −3, which wraps to 1440 − 3 = 1437.
        assertEquals(1_437, cursor.minute)
    }
}
