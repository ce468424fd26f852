package com.welrenor.watch.core

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test

class ActivityTrackerTest {
    @Test
    fun stepsAreSpreadByMovementAndMinutesClassifiedAfterTheirWait() {
        val tracker = ActivityTracker(stepsAvailable = true)
        val out = mutableListOf<String>()
        fun accel(fromMs: Long, seconds: Int, g: Double) {
            for (i in 0 until seconds) out += tracker.onAccel(T0 + fromMs + i * 1_000L, 0f, 0f, (g * ActivityTracker.GRAVITY).toFloat())
        }
        out += tracker.onSteps(T0, 0) // the first reading is only the base
        accel(0, 60, 1.10) // minute A: 100 mg, fully moving
        accel(60_000, 60, 1.06) // minute B: 60 mg, half moving
        out += tracker.onSteps(T0 + 119_500, 200)
        // Minute C spans only 29 s, so it emits no sample.
        accel(120_000, 30, 1.0)
        // Ten minutes after A ended its wait is over, so A is classified without waiting for close.
        out += tracker.onAccel(T0 + 660_000, 0f, 0f, ActivityTracker.GRAVITY.toFloat())
        val beforeClose = out.size
        out += tracker.close()

        // A moved twice as much as B, so it takes about 2/3 of the 200 steps: 134 (run) and 66 (walk).
        assertEquals(listOf("activity_minute 100 @0", "activity_minute 60 @60000", "activity_type run @0",
            "activity_type walk @60000"), out.map(::describe))
        assertEquals(3, beforeClose)
        assertEquals(2, tracker.minutesEmitted)
    }

    @Test
    fun onlyChangesOfActivityAreEmittedAndWithoutStepsNoTypes() {
        val tracker = ActivityTracker(stepsAvailable = true)
        val out = mutableListOf<String>()
        out += tracker.onSteps(T0, 0)
        for (minute in 0 until 3) for (i in 0 until 60) out += tracker.onAccel(T0 + minute * 60_000L + i * 1_000L, 0f, 0f, 9.9f)
        out += tracker.onSteps(T0 + 180_000, 5) // too few steps to count as walking
        out += tracker.close()
        assertEquals(listOf("activity_type still @0"), out.map(::describe).filter { it.startsWith("activity_type") })

        val noSteps = ActivityTracker(stepsAvailable = false)
        val minutes = (0..60).flatMap { noSteps.onAccel(T0 + it * 1_000L, 0f, 0f, 9.9f) } + noSteps.onSteps(T0 + 61_000, 500) + noSteps.close()
        assertEquals(listOf("activity_minute"), minutes.map { JSONObject(it).getString("type") })
    }

    private fun describe(json: String): String {
        val o = JSONObject(json)
        val at = java.time.Instant.parse(o.getString("t")).toEpochMilli() - T0
        val what = if (o.has("value")) o.get("value").toString() else o.getJSONObject("data").getString("activity")
        return "${o.getString("type")} $what @$at"
    }

    private companion object {
        const val T0 = 1_700_000_040_000L
    }
}
