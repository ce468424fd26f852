package com.welrenor.watch

import android.Manifest
import android.app.NotificationManager
import android.content.Intent
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.BatteryManager
import android.os.Vibrator
import com.welrenor.shared.ProtocolJson
import com.welrenor.shared.Question
import com.welrenor.shared.QueueChannel
import com.welrenor.shared.SelfReportAnswer
import com.welrenor.stubs.CloudStandIn
import com.welrenor.watch.core.CollectionConfig
import com.welrenor.watch.core.CollectionConfigStore
import com.welrenor.watch.ui.AgentQuestionActivity
import com.welrenor.watch.ui.PushActivity
import com.welrenor.watch.ui.ScreenViews.waitFor
import com.welrenor.watch.ui.SelfReportActivity
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor

// The collector service as the app starts it, talking to the cloud stand-in over HTTP and its socket.
@RunWith(RobolectricTestRunner::class)
class CollectorServiceTest {
    /**
     * Read on each use, so it is always the application Robolectric made for the current test.
     */
    private val app get() = RuntimeEnvironment.getApplication() as WatchApp
    /**
     * The shadow lets tests add sensors and hand events to the service's listeners.
     */
    private val sensors get() = shadowOf(app.getSystemService(SensorManager::class.java))
    private lateinit var cloud: CloudStandIn
    /**
     * Null until `startService`, so `stop` destroys a service only if one was started.
     */
    private var service: ServiceController<CollectorService>? = null

    @Before
    fun start() {
        cloud = EnrolledCloud.start(app)
        // `Status` outlives each test, so this clears an old upload time that would let the first
        // wait pass at once.
        Status.lastUploadWallMs = null
        // Granted before any service starts, so it finds both permissions held.
        shadowOf(app).grantPermissions(Manifest.permission.BODY_SENSORS, Manifest.permission.ACTIVITY_RECOGNITION)
    }

    @After
    fun stop() {
        service?.destroy()
        EnrolledCloud.stop(app, cloud)
    }

    /**
     * A null action is the plain start; `ACTION_UPLOAD_NOW` asks for an upload.
     */
    private fun command(action: String? = null) = Intent(app, CollectorService::class.java).setAction(action)

    private fun startService() {
        // Flags 0 and start id 1. Later upload commands use start id 2 on the same controller.
        service = Robolectric.buildService(CollectorService::class.java, command()).create().startCommand(0, 1)
    }

    // An upload asked for while one runs is dropped, so it is asked for again until [done].
    private fun uploadUntil(done: () -> Boolean) =
        waitFor(step = { service!!.withIntent(command(CollectorService.ACTION_UPLOAD_NOW)).startCommand(0, 2) }, done = done)

    /**
     * Adding the sensor to the shadow manager is what lets the service find it.
     */
    private fun heartRateSensor() = ShadowSensor.newInstance(Sensor.TYPE_HEART_RATE).also { sensors.addSensor(it) }

    private fun beat(sensor: Sensor, bpm: Float) = sensors.sendSensorEventToListeners(
        SensorEventBuilder.newBuilder().setSensor(sensor).setValues(floatArrayOf(bpm))
            .setAccuracy(SensorManager.SENSOR_STATUS_ACCURACY_HIGH).setTimestamp(1_000_000_000).build(),
        sensor,
    )

    /**
     * Parsed afresh on each call, so every check sees all messages so far.
     */
    private fun received() = cloud.socketMessages.map(::JSONObject)

    /**
     * Null until the service has acked that op id.
     */
    private fun ack(opId: String) = received().firstOrNull { it.getString("type") == "ack" && it.getString("op_id") == opId }

    // Sends once the stand-in has the watch's socket open.
    private fun toWatch(json: JSONObject) = waitFor { cloud.sendToWatch(json.toString()) }

    @Test
    fun queuedAndCollectedSamplesAreUploadedUntilTheTokenIsRevoked() {
        // One time serves as both the sample time and the row's creation time.
        val now = System.currentTimeMillis()
        app.outbox.enqueue(QueueChannel.SAMPLE, ProtocolJson.stepCounterSample(now, 42), now)
        val report = SelfReportAnswer(mapOf(Question.MOOD to 4), now, null, null)
        app.outbox.enqueue(QueueChannel.SELF_REPORT, ProtocolJson.selfReport(report), now)
        val heartRate = heartRateSensor()
        // What was queued before the service ran goes with its first, immediate upload.
        startService()
        waitFor { Status.lastUploadWallMs != null && cloud.selfReports.isNotEmpty() }
        // `single` also checks that exactly one sample arrived before any beats.
        assertEquals(42, cloud.samples.single().getInt("value"))
        assertEquals(4, cloud.selfReports.single().getJSONObject("answers").getInt("mood"))

        // Readings the service collects go with the next upload it is asked for.
        for (bpm in listOf(70f, 71f, 72f)) beat(heartRate, bpm)
        // Accepted batches leave the queue once the server has answered.
        uploadUntil { cloud.samples.size == 4 && app.outbox.count(QueueChannel.SAMPLE) == 0 }
        // `drop(1)` skips the step sample; the beats arrive in the order sent.
        assertEquals(listOf(70, 71, 72), cloud.samples.drop(1).map { it.getInt("value") })
        assertEquals("heart_rate", cloud.samples.last().getString("type"))
        // The last beat, 72f, is kept as the integer 72.
        assertEquals(72, Status.lastHeartRate)

        // The device was removed on the server: its token is refused and the reading stays queued.
        cloud.devices.clear()
        // This reading is taken after the device was removed, so it cannot be accepted.
        beat(heartRate, 73f)
        uploadUntil { Status.authFailed }
        assertEquals(4, cloud.samples.size)
        assertEquals(1, app.outbox.count(QueueChannel.SAMPLE))
    }

    @Test
    fun socketSaysHelloThenDeliversWhatWasQueuedThenTheState() {
        // An ack queued on the socket channel before start, which must be sent right after hello.
        app.outbox.enqueue(QueueChannel.SOCKET, ProtocolJson.ack("offline-1", true), System.currentTimeMillis())
        app.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED)
            .putExtra(BatteryManager.EXTRA_LEVEL, 40).putExtra(BatteryManager.EXTRA_SCALE, 50))
        // One sensor, so the capabilities list exactly `heart_rate`.
        heartRateSensor()
        startService()
        // The snapshot carries every known reading at once.
        waitFor { received().any { it.getString("type") == "device-state" && it.has("battery_pct") && it.has("screen_on") } }
        val messages = received()
        assertEquals("hello", messages[0].getString("type"))
        assertEquals("[\"heart_rate\"]", messages[0].getJSONObject("capabilities").getJSONArray("sensors").toString())
        assertTrue(messages[0].getJSONObject("capabilities").getBoolean("agent_question_reply"))
        // Queued while offline, oldest first: the ack from before the start, then the collector's own.
        assertEquals("offline-1", messages[1].getString("op_id"))
        assertTrue(messages.any { it.getString("type") == "collection-record" && it.getString("sensor") == "heart_rate" })
        // Taken as the last message received once the wait passed.
        val snapshot = messages.last()
        assertEquals(80, snapshot.getInt("battery_pct"))
        assertFalse(snapshot.getBoolean("charging"))
        waitFor { Status.connected }
        // After connecting, the queued socket messages have all been sent and removed.
        assertEquals(0, app.outbox.count(QueueChannel.SOCKET))
    }

    @Test
    fun aSocketRefusedForItsTokenCountsAsAnAuthFailure() {
        // The device is removed before start, so its token is refused from the first request.
        cloud.devices.clear()
        startService()
        // Nothing is queued, so only the socket's refused handshake can report it.
        uploadUntil { Status.authFailed }
        assertFalse(Status.connected)
    }

    @Test
    fun everyPushIsShownAndAcked() {
        startService()
        // Sends one push, waits for its ack, and returns that ack.
        fun push(opId: String, kind: String, payload: JSONObject): JSONObject {
            toWatch(JSONObject().put("type", "push").put("op_id", opId).put("kind", kind).put("payload", payload))
            waitFor { ack(opId) != null }
            return ack(opId)!!
        }
        // The second step checks that a titled notification opens `PushActivity`.
        assertTrue(push("n1", "notification", JSONObject().put("title", "喝水").put("body", "该喝水了")).getBoolean("ok"))
        assertEquals(PushActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)

        assertTrue(push("v1", "vibration", JSONObject().put("duration_ms", 300)).getBoolean("ok"))
        // The vibrator shadow records the requested `duration_ms` of 300.
        assertEquals(300, shadowOf(app.getSystemService(Vibrator::class.java)).milliseconds)

        val prompt = JSONObject().put("title", "现在感觉如何？").put("category", "self-report")
            .put("data", JSONObject().put("questions", JSONArray().put("mood")))
        // A `self-report` category opens `SelfReportActivity`, with the `questions` array passed
        // as a string list extra.
        assertTrue(push("s1", "notification", prompt).getBoolean("ok"))
        val selfReport = shadowOf(app).nextStartedActivity
        assertEquals(SelfReportActivity::class.java.name, selfReport.component!!.className)
        assertEquals(arrayListOf("mood"), selfReport.getStringArrayListExtra("questions"))

        // A fresh id, so a match below can only come from this push.
        val id = UUID.randomUUID().toString()
        val question = JSONObject().put("title", "问你一下").put("category", "agent-question")
            .put("data", JSONObject().put("question_id", id).put("question", "今天几点下班？"))
        assertTrue(push("q1", "notification", question).getBoolean("ok"))
        assertEquals(AgentQuestionActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        // The activity's latest intent carries the question id as the last path segment of its
        // data.
        assertEquals(id, AgentQuestionActivity.latest(app)!!.data!!.lastPathSegment)

        // `"android.title"` is the key Android uses for a notification's title in its extras.
        val titles = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
            .map { it.extras.getString("android.title") }
        assertTrue(titles.containsAll(listOf("喝水", "现在感觉如何？", "问你一下")))

        // A kind the watch does not know is refused, and nothing is shown for it.
        val refused = push("x1", "reboot", JSONObject())
        assertFalse(refused.getBoolean("ok"))
        assertEquals("unsupported", refused.getString("error"))
        // Each activity started above was taken by its own assert, so null here means the refused
        // push started none.
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun desiredConfigIsValidatedStoredAndReported() {
        startService()
        val desired = JSONObject().put("upload_minutes", 2).put("accelerometer", JSONObject().put("hz", 50))
        toWatch(JSONObject().put("type", "config-desired").put("op_id", "c1").put("version", 2).put("config", desired))
        // `optInt` gives 0 while `applied_version` is absent, so only a report for version 2 ends
        // the wait.
        waitFor { received().any { it.getString("type") == "config-actual" && it.optInt("applied_version") == 2 } }
        assertTrue(ack("c1")!!.getBoolean("ok"))
        // Hz 50 is given as an int and stored as 50.0; fields not sent keep their defaults.
        val expected = CollectionConfig(accelerometerHz = 50.0, uploadMinutes = 2)
        val actual = received().last { it.getString("type") == "config-actual" }
        assertEquals(expected.toJson().toString(), actual.getJSONObject("config").toString())
        // The applied version and config are stored in the outbox's state, read back here through
        // a new store.
        assertEquals(CollectionConfigStore.Applied(2, expected), CollectionConfigStore(app.outbox).load())

        // A value of the wrong type refuses the whole config; the stored one stays.
        toWatch(JSONObject().put("type", "config-desired").put("op_id", "c2").put("version", 3)
            .put("config", JSONObject().put("upload_minutes", "5")))
        waitFor { ack("c2") != null }
        assertFalse(ack("c2")!!.getBoolean("ok"))
        assertEquals("upload_minutes must be a number", ack("c2")!!.getString("error"))
        assertEquals(2, CollectionConfigStore(app.outbox).load()!!.version)
    }
}
