/*
 * Each test starts with an enrolled account from EnrolledCloud.start. The process-wide Status
 * fields are reset before and after each test. The self-report test follows SelfReportActivity to
 * the cloud and, when the cloud refuses, through the outbox to CollectorService's upload. The
 * agent-question tests seed questions in the cloud's map and read the answers back from it. The
 * dashboard tests call refresh on app.dashboard and check its model, message and cache file.
 */
package com.welrenor.watch.ui

import android.app.Activity
import android.content.Intent
import android.os.Looper
import com.welrenor.shared.Question
import com.welrenor.shared.QueueChannel
import com.welrenor.stubs.CloudStandIn
import com.welrenor.watch.CollectorService
import com.welrenor.watch.Status
import com.welrenor.watch.EnrolledCloud
import com.welrenor.watch.WatchApp
import com.welrenor.watch.core.WatchFact
import com.welrenor.watch.core.WatchMetric
import com.welrenor.watch.ui.ScreenViews.click
import com.welrenor.watch.ui.ScreenViews.shown
import com.welrenor.watch.ui.ScreenViews.waitFor
import java.io.File
import java.time.Duration
import java.time.Instant
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

// Screens and the dashboard that read from or send to the cloud stand-in, for an enrolled watch.
@RunWith(RobolectricTestRunner::class)
class CloudScreensTest {
    private val app get() = RuntimeEnvironment.getApplication() as WatchApp
    private lateinit var cloud: CloudStandIn

    @Before
    fun start() {
        cloud = EnrolledCloud.start(app)
        Status.selfReportForbidden = false
    }

    @After
    fun stop() {
        EnrolledCloud.stop(app, cloud)
        Status.selfReportForbidden = false
        // lastUploadWallMs is process-wide too, so clearing it lets each test start with no
        // recorded upload.
        Status.lastUploadWallMs = null
    }

    @Test
    fun selfReportIsSentAndAForbiddenOneIsFlaggedByTheNextUpload() {
        // Opened from a prompt push: asked in the prompt's order, its op id and time ride with the answers.
        val prompt = SelfReportActivity.intent(app, "s1", System.currentTimeMillis(), listOf(Question.MOOD, Question.ENERGY))
        val screen = Robolectric.buildActivity(SelfReportActivity::class.java, prompt).setup().get()
        assertTrue(Question.MOOD.title in shown(screen))
        // Answers mood with 4 and then skips energy. The skipped question is left out of answers,
        // as the JSON below shows.
        click(screen, "4")
        click(screen, "跳过")
        waitFor { "已发送，谢谢" in shown(screen) }
        val sent = cloud.selfReports.single()
        assertEquals("s1", sent.getString("prompt_op_id"))
        // Only answered questions appear, keyed by the question's lowercase name.
        assertEquals("{\"mood\":4}", sent.getJSONObject("answers").toString())

        // Refused for this account: the report stays queued and the service's upload flags it.
        cloud.selfReportsForbidden = true
        val again = Robolectric.buildActivity(SelfReportActivity::class.java,
            SelfReportActivity.intent(app, null, null, listOf(Question.FOCUS))).setup().get()
        click(again, "2")
        waitFor { "暂未发送，将随下次上传" in shown(again) }
        // The refused report stays in the SELF_REPORT channel as one entry.
        assertEquals(1, app.outbox.count(QueueChannel.SELF_REPORT))
        // create() and startCommand() run the service's start path. Its upload finishes off the
        // main looper, hence the waitFor.
        val service = Robolectric.buildService(CollectorService::class.java, Intent(app, CollectorService::class.java))
            .create().startCommand(0, 1)
        waitFor { Status.selfReportForbidden }
        service.destroy()
        // Still one: the refused report never reached the cloud's list.
        assertEquals(1, cloud.selfReports.size)
    }

    private fun question(text: String): String {
        val id = UUID.randomUUID().toString()
        // Questions are stored in the cloud's map keyed by their id. A pending state with a
        // JSON-null answer makes the screen show the question as open.
        cloud.questions[id] = JSONObject().put("id", id).put("conversation_id", UUID.randomUUID().toString())
            .put("question", text).put("options", JSONArray().put("现在").put("午饭后").put("明天"))
            .put("state", "pending").put("answer", JSONObject.NULL)
            // Past the watch's 60 s cap, so the countdown starts at exactly 60 s.
            .put("expires_at", Instant.now().plusSeconds(120).toString())
        return id
    }

    private fun openQuestion(intent: Intent): Activity {
        val screen = Robolectric.buildActivity(AgentQuestionActivity::class.java, intent).setup().get()
        // A countdown label ending in the reply suffix means the question has loaded from the
        // server.
        waitFor { shown(screen).any { it.endsWith("秒内回复") } }
        return screen
    }

    @Test
    fun agentQuestionIsAnsweredOrSkippedAndTheLatestReopens() {
        val first = question("今天几点下班？")
        val screen = openQuestion(AgentQuestionActivity.intent(app, JSONObject().put("question_id", first)))
        assertTrue("今天几点下班？" in shown(screen))
        click(screen, "午饭后")
        waitFor { "已回复：午饭后" in shown(screen) }
        // Option answers are sent by zero-based index, so the second option, 午饭后, gives index 1.
        assertEquals("{\"kind\":\"option\",\"index\":1}", cloud.answers.single().toString())

        val second = question("要喝水吗？")
        val next = openQuestion(AgentQuestionActivity.intent(app, JSONObject().put("question_id", second)))
        click(next, "跳过本次")
        waitFor { "已跳过本次询问" in shown(next) }
        assertEquals("{\"kind\":\"skip\"}", cloud.answers.last().toString())

        // The latest question is the one reopened, with the server's state.
        val latest = Robolectric.buildActivity(AgentQuestionActivity::class.java, AgentQuestionActivity.latest(app)).setup().get()
        waitFor { "已跳过本次询问" in shown(latest) }
        assertTrue("要喝水吗？" in shown(latest))
    }

    @Test
    fun noReplyOnceTheCountdownHasRunOut() {
        val screen = openQuestion(AgentQuestionActivity.intent(app, JSONObject().put("question_id", question("现在方便吗？"))))
        assertTrue("60秒内回复" in shown(screen))
        // The watch's clock passes the deadline: a tap no longer sends anything.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61))
        waitFor { "已超时" in shown(screen) }
        click(screen, "现在")
        // After the timeout, the tap shows no sending text and no answer reaches the cloud.
        assertTrue("正在发送…" !in shown(screen) && cloud.answers.isEmpty())
    }

    /**
     * Builds one focus record in the server's shape, with t as an ISO-8601 instant.
     */
    private fun focus(at: Instant, value: Int) = JSONObject().put("metric", "focus").put("algorithm", "continuity")
        .put("algorithm_version", "1").put("t", at.toString()).put("value", value)

    @Test
    fun dashboardSyncsTheSnapshotAndHistoryIntoItsCache() {
        val now = Instant.now()
        // data carries continuity 0.734 and switches 4. The model later shows these as the facts
        // 73% and 4次.
        val latest = focus(now.minusSeconds(60), 72).put("data", JSONObject().put("continuity", 0.734).put("switches", 4))
        cloud.snapshot = JSONObject().put("state", JSONArray().put(JSONObject().put("value", latest)))
        cloud.records = JSONArray().put(focus(now.minusSeconds(600), 60)).put(focus(now.minusSeconds(300), 65))
        app.dashboard.refresh(force = true)
        // The cache file name includes configStore.partition().
        val cache = File(app.filesDir, "dashboard-${app.configStore.partition()}.json")
        waitFor { cache.exists() }
        // One more idle applies results posted to the main looper before the model and message are
        // read.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("已同步", app.dashboard.message)
        val model = app.dashboard.model
        // The snapshot's value 72 is the current reading. The history holds the two records in
        // time order, from 600 s and 300 s ago.
        assertEquals(72.0, model.readings.getValue(WatchMetric.FOCUS).point.value, 0.0)
        assertEquals(listOf(60.0, 65.0), model.history.getValue(WatchMetric.FOCUS).map { it.value })
        assertEquals(listOf(WatchFact("连续度", "73%"), WatchFact("切换", "4次")), model.facts[WatchMetric.FOCUS])
        // The cache keeps both raw history records.
        assertEquals(2, JSONObject(cache.readText()).getJSONArray("records").length())
    }

    @Test
    fun dashboardTellsOfARevokedToken() {
        // With no devices, the cloud rejects the token, and the refresh ends with that message.
        cloud.devices.clear()
        app.dashboard.refresh(force = true)
        waitFor { app.dashboard.message == "设备令牌已失效" }
    }
}
