/*
 * Covers what arrives by push. Notifier posts a notification and starts PushActivity, a vibration
 * push is capped, and SelfReportActivity opens from the main button or from a prompt notification.
 * Activities are built from the intents the shadow application recorded, so each test follows the
 * exact intent the app fired.
 */
package com.welrenor.watch.ui

import android.app.NotificationManager
import android.os.Vibrator
import com.welrenor.shared.Incoming
import com.welrenor.shared.PushNotification
import com.welrenor.shared.Question
import com.welrenor.shared.QueueChannel
import com.welrenor.shared.vibrationMs
import com.welrenor.watch.Notifier
import com.welrenor.watch.WatchApp
import com.welrenor.watch.ui.ScreenViews.click
import com.welrenor.watch.ui.ScreenViews.shown
import java.time.Duration
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PushScreensTest {
    private val app get() = RuntimeEnvironment.getApplication() as WatchApp
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java))
    /**
     * Builds a push with op id op-1. Its payload is a JSON string that defaults to an empty
     * object.
     */
    private fun push(kind: String, notification: PushNotification?, payload: String = "{}") =
        Incoming.Push("op-1", kind, notification, payload)

    @Test
    fun pushedNotificationPopsUpAndOkDismissesIt() {
        // Channels are created before posting, since Android 8 and later require a channel for
        // every notification.
        val notifier = Notifier(app).apply { createChannels() }
        notifier.showNotification(push("notification", PushNotification("喝水时间", "起来走走", null, null)))
        // android.title is the key of the notification's title extra.
        assertEquals("喝水时间", notifications.allNotifications.single().extras.getString("android.title"))

        // showNotification also started PushActivity, and the popup is built from that intent.
        val popup = Robolectric.buildActivity(PushActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        assertTrue(shown(popup).containsAll(listOf("喝水时间", "起来走走")))
        click(popup, "知道了")
        // The OK button both cancels the notification and finishes the popup.
        assertTrue(notifications.allNotifications.isEmpty() && popup.isFinishing)

        // A vibration push buzzes for its duration, capped at five seconds.
        notifier.vibrate(vibrationMs(push("vibration", null, """{"duration_ms": 9000}""").payloadJson))
        // 9,000 ms was requested; the shadow vibrator recorded 5,000 ms.
        assertEquals(5_000L, shadowOf(app.getSystemService(Vibrator::class.java)).milliseconds)
    }

    @Test
    fun selfReportFromTheMainButtonIsQueued() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        click(main, "状态自述")
        val report = Robolectric.buildActivity(SelfReportActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        // From the main button there are four questions, and energy comes first.
        assertTrue(shown(report).containsAll(listOf("1 / 4", Question.ENERGY.title)))
        click(report, "4")
        assertTrue(shown(report).containsAll(listOf("2 / 4", Question.MOOD.title)))
        // Skipping the remaining three ends the questionnaire and sends what was answered.
        repeat(3) { click(report, "跳过") }

        // Unbound, the report cannot be sent: it stays queued for the next upload.
        ScreenViews.waitFor("the report's outcome") { "暂未发送，将随下次上传" in shown(report) }
        // Only the answered energy question is in the queued body.
        val queued = app.outbox.peek(QueueChannel.SELF_REPORT, 10).single()
        assertEquals("""{"energy":4}""", JSONObject(queued.body).getJSONObject("answers").toString())
        // The screen closes itself after a delay, and two seconds of looper time cover it.
        shadowOf(report.mainLooper).idleFor(Duration.ofSeconds(2))
        assertTrue(report.isFinishing)
    }

    @Test
    fun selfReportPromptClosesItsNotification() {
        Notifier(app).apply { createChannels() }
            .showSelfReport(push("self-report", null), 1_000L, listOf(Question.MOOD))
        assertEquals(1, notifications.allNotifications.size)
        val report = Robolectric.buildActivity(SelfReportActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        assertTrue(shown(report).containsAll(listOf("1 / 1", Question.MOOD.title)))
        // Skipping every question sends nothing but still clears the prompt.
        click(report, "跳过")
        assertTrue(notifications.allNotifications.isEmpty() && report.isFinishing)
        // With no answers, nothing is queued.
        assertEquals(0, app.outbox.count(QueueChannel.SELF_REPORT))
    }
}
