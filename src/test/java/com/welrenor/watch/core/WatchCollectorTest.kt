/*
 * Drives WatchCollector by hand with sensor, battery, screen and tick calls and checks two
 * outputs: sample rows queued in the outbox and status messages sent to a recording socket sink.
 * Wear is inferred from heart-rate contact and from charging, and wear opens and closes the
 * heart-rate and accelerometer sessions. Other tests cover step-count scheduling, recovery from
 * failing queue writes and socket sends, and SqliteOutbox itself. For the outbox they check
 * per-channel order, deletion, pruning, key-value state and binding to the server config it was
 * opened with.
 */
package com.welrenor.watch.core

import com.welrenor.shared.MemoryOutbox
import com.welrenor.shared.QueueChannel
import com.welrenor.shared.RecordingSink
import com.welrenor.shared.ServerConfig
import com.welrenor.shared.SocketSink
import com.welrenor.shared.brief
import com.welrenor.stubs.AndroidKeyStoreStandIn
import com.welrenor.watch.platform.ConfigStore
import com.welrenor.watch.platform.SqliteOutbox
import java.io.IOException
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * Robolectric supplies the Android application context that SqliteOutbox and ConfigStore are built
 * on.
 */
@RunWith(RobolectricTestRunner::class)
class WatchCollectorTest {
    private val context = RuntimeEnvironment.getApplication()
    private val outbox = SqliteOutbox(context)
    private val sink = RecordingSink()
    /**
     * JUnit makes a new instance for each test, so each test starts with its own collector and
     * recording sink.
     */
    private val collector = WatchCollector(outbox, sink)

    /**
     * Reads back up to 1 000 queued sample rows as JSON, in queue order.
     */
    private fun queued() = outbox.peek(QueueChannel.SAMPLE, 1_000).map { JSONObject(it.body) }
    private fun sent() = sink.sent.map(::brief)

    @Test
    fun collectsSensorsIntoTheQueueAndReportsToTheSocket() {
        collector.start(T0, 0, heartRate = true, steps = true, accelerometer = true)
        // Three contact readings make the watch worn, which opens the accelerometer session.
        for ((i, bpm) in listOf(70f, 71.5f, 72f).withIndex()) collector.onHeartRate(T0 + i * 1_000L, i * 1_000L, bpm, 3)
        collector.onStepCounter(T0, 1_000)
        // One minute moving at 1.1 g (100 mg off gravity); the first sample of the next minute closes it.
        for (i in 0..60) collector.onAccelerometer(T0 + i * 1_000L, 0f, 0f, (1.1 * G).toFloat())
        // 1 100 − 1 000 = 100 steps in that minute; together with the 100 mg, they classify the
        // minute.
        collector.onStepCounter(T0 + 60_000, 1_100)
        // The 150 reported here appears as 100 in the snapshot and the message below.
        collector.onBattery(T0 + 61_000, 61_000, 150, charging = false)
        collector.onScreen(T0 + 61_000, true)
        collector.onScreen(T0 + 61_500, true) // unchanged: no message
        assertEquals(
            """{"type":"device-state","at":"2023-11-14T22:15:01.000Z","battery_pct":100,"charging":false,"worn":true,"screen_on":true}""",
            collector.stateSnapshot(T0 + 61_000))
        assertTrue(collector.tick(T0 + 61_000, 61_000))
        collector.stop(T0 + 62_000)

        val rows = queued()
        assertEquals(listOf("heart_rate", "heart_rate", "heart_rate", "activity_minute", "step_counter", "activity_type"),
            rows.map { it.getString("type") })
        // Whole rates go out as integers.
        assertEquals(listOf("70", "71.5", "72"), rows.take(3).map { it.get("value").toString() })
        assertEquals(100.0, rows[3].getDouble("value"), 0.0)
        assertEquals(1_100L, rows[4].getLong("value"))
        // 100 steps in a 100 mg minute: walking.
        assertEquals("walk", rows[5].getJSONObject("data").getString("activity"))
        // Each session start names its cause (start or worn), and each stop names its cause and a
        // count. The heart-rate and step stop counts, 3 and 1, match the rows those sensors
        // queued.
        assertEquals(listOf(
            "heart_rate start start", "step_counter start start", "worn=true", "accelerometer start worn",
            "battery_pct=100 charging=false", "screen_on=true",
            "heart_rate stop exit 3", "step_counter stop exit 1", "accelerometer stop exit 1",
        ), sent())
        // Records sharing a wall time are pushed 1 ms apart.
        assertEquals("2023-11-14T22:14:00.001Z", JSONObject(sink.sent[1]).getString("at"))
        // After stop there is no state snapshot.
        assertNull(collector.stateSnapshot(T0 + 63_000))
    }

    @Test
    fun offBodyAndChargingCloseTheWornSession() {
        collector.start(T0, 0, heartRate = true, steps = false, accelerometer = true)
        fun hr(ms: Long, accuracy: Int, bpm: Float = 72.4f) = collector.onHeartRate(T0 + ms, ms, bpm, accuracy)
        for (ms in listOf(0L, 1_000, 2_000)) hr(ms, 3)
        // No contact for 10 s: off-wrist at the third reading, which is itself dropped.
        for (ms in listOf(3_000L, 8_000, 13_000)) hr(ms, -1, 0f)
        assertEquals(false, collector.worn)
        // Three contact readings make the watch worn again and restart both sessions.
        for (ms in listOf(14_000L, 15_000, 16_000)) hr(ms, 3)
        // Going on charge forces off-wrist at once; readings are ignored until unplugged.
        collector.onBattery(T0 + 17_000, 17_000, 50, charging = true)
        hr(18_000, 3); hr(19_000, 3); hr(20_000, 3)
        // Unplugging reports only charging, and wear stays false, as the last assertion shows.
        collector.onBattery(T0 + 21_000, 21_000, 50, charging = false)
        collector.flush(T0 + 22_000)

        assertEquals(listOf(
            "heart_rate start start", "worn=true", "accelerometer start worn",
            "worn=false", "heart_rate stop not_worn 3", "accelerometer stop not_worn 0",
            "worn=true", "heart_rate start worn", "accelerometer start worn",
            "battery_pct=50 charging=true worn=false", "heart_rate stop not_worn 1", "accelerometer stop not_worn 0",
            "charging=false",
        ), sent())
        // 0-2 s (wear unknown), 3 and 8 s (no contact but still worn) and 16 s are kept.
        assertEquals(6, outbox.count(QueueChannel.SAMPLE))
        // A reading of 72.4 bpm shows as 72.
        assertEquals(72, collector.lastHeartRate)
        assertEquals(false, collector.worn)
    }

    @Test
    fun stepCountIsRecordedOnChangeAndHourlyWhenUnchanged() {
        collector.start(T0, 0, heartRate = false, steps = true)
        collector.onStepCounter(T0 + 500, 10)
        // The row is stamped with the reading's own time, T0 + 500, not the tick's.
        collector.tick(T0 + 1_000, 1_000) // first reading goes out at once
        collector.tick(T0 + 301_000, 301_000) // unchanged after 5 min: nothing
        collector.onStepCounter(T0 + 400_000, 25)
        // In this test the checks fall at 1 000 + k × 300 000 ms, and 450 000 is not one of them.
        collector.tick(T0 + 450_000, 450_000) // changed, but the 5-minute check is not due
        collector.tick(T0 + 601_000, 601_000)
        collector.tick(T0 + 3_901_000, 3_901_000) // unchanged, under an hour since the last record
        // 4 201 000 − 601 000 = 3 600 000 ms, a full hour after the check that recorded 25. The
        // repeated 25 is stamped with this tick's time.
        collector.tick(T0 + 4_201_000, 4_201_000)
        collector.stop(T0 + 4_300_000)

        assertEquals(listOf(T0 + 500 to 10L, T0 + 400_000 to 25L, T0 + 4_201_000 to 25L),
            queued().map { java.time.Instant.parse(it.getString("t")).toEpochMilli() to it.getLong("value") })
        // The stop count 3 is the number of step rows queued.
        assertEquals(listOf("step_counter start start", "step_counter stop exit 3"), sent())
    }

    @Test
    fun failedQueueWritesAreRetriedAndSocketFailuresSwallowed() {
        var failing = true
        // Every enqueueMany throws while failing is set and defers to MemoryOutbox once it is
        // cleared.
        val flaky = object : MemoryOutbox() {
            override fun enqueueMany(channel: QueueChannel, bodies: List<String>, createdAtMs: Long) {
                if (failing) throw IOException("disk full")
                super.enqueueMany(channel, bodies, createdAtMs)
            }
        }
        // Every socket send throws, and none of the calls below lets the exception escape.
        val c = WatchCollector(flaky, object : SocketSink {
            override fun sendOrQueue(json: String) = throw IllegalStateException("socket gone")
        })
        c.start(T0, 0, heartRate = true, steps = true)
        c.onHeartRate(T0, 0, 70f, 3)
        c.onStepCounter(T0, 5)
        assertTrue(c.tick(T0, 0)) // both writes fail; the step sample falls back into the buffer
        failing = false
        c.flush(T0 + 1_000)
        // Both samples survive the failed writes and reach the queue in the order they were read.
        assertEquals(listOf("heart_rate", "step_counter"), flaky.bodies(QueueChannel.SAMPLE).map { JSONObject(it).getString("type") })
    }

    @Test
    fun sqliteOutboxKeepsChannelOrderDeletesAndPrunes() {
        outbox.enqueue(QueueChannel.SOCKET, "s1", 100)
        outbox.enqueueMany(QueueChannel.SAMPLE, listOf("a", "b", "c"), 200)
        outbox.enqueue(QueueChannel.SOCKET, "s2", 300)
        assertEquals(listOf("a", "b"), outbox.peek(QueueChannel.SAMPLE, 2).map { it.body })
        assertEquals(listOf("s1", "s2"), outbox.peek(QueueChannel.SOCKET, 10).map { it.body })
        // count() with no channel spans all channels: three sample rows and two socket rows.
        assertEquals(5, outbox.count())
        outbox.delete(outbox.peek(QueueChannel.SAMPLE, 2).map { it.id })
        assertEquals(listOf("c"), outbox.peek(QueueChannel.SAMPLE, 10).map { it.body })
        // Strictly older rows go; the row created exactly at the cutoff stays.
        assertEquals(1, outbox.prune(200))
        assertEquals(listOf("s2"), outbox.peek(QueueChannel.SOCKET, 10).map { it.body })
        // More ids than one DELETE statement takes.
        outbox.enqueueMany(QueueChannel.SELF_REPORT, List(1_200) { "r$it" }, 400)
        outbox.delete(outbox.peek(QueueChannel.SELF_REPORT, 1_200).map { it.id })
        // Only c and s2 remain.
        assertEquals(2, outbox.count())

        outbox.setState("k", "1")
        outbox.setState("k", "2")
        assertEquals("2", outbox.getState("k"))
        // Setting null removes the key.
        outbox.setState("k", null)
        assertNull(outbox.getState("k"))
    }

    @Test
    fun sqliteOutboxAcceptsOnlyTheConfigItWasOpenedWith() {
        AndroidKeyStoreStandIn.install()
        val trial = ServerConfig(ConfigStore.DEFAULT_BASE_URL, 7, "token")
        // The shared outbox was built before any config was saved.
        assertFalse(outbox.acceptsConfig(trial)) // opened without a config
        outbox.enqueue(QueueChannel.SAMPLE, "unbound", 1)
        ConfigStore(context).save(ConfigStore.DEFAULT_BASE_URL, 7, "token")
        // Opened after the save, this outbox is bound to that base URL, device 7 and token.
        val owned = SqliteOutbox(context)
        assertTrue(owned.acceptsConfig(trial))
        assertFalse(owned.acceptsConfig(trial.copy(deviceId = 8)))
        // Each partition has its own database file.
        assertEquals(0, owned.count())
        ConfigStore(context).clearAccount()
        // Once the account is cleared, the bound outbox rejects its own config.
        assertFalse(owned.acceptsConfig(trial))
    }

    private companion object {
        const val T0 = 1_700_000_040_000L // a whole minute
        const val G = ActivityTracker.GRAVITY
    }
}
