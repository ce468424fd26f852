/*
 * Posts and cancels the watch's notifications and opens the matching activities. createChannels
 * registers the service, push and self-report channels, which must exist before anything is posted
 * on them on Android 8 and later. Each show method posts a notification and then starts its
 * activity directly through launch, so the notification remains if that start is refused. Push and
 * self-report notifications use ids derived from the op id, which cancel reuses. Agent questions
 * instead use a tag per question id on one fixed id.
 */
package com.welrenor.watch

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.VibrationEffect
import android.os.Vibrator
import com.welrenor.shared.Incoming
import com.welrenor.shared.Question
import com.welrenor.watch.ui.AgentQuestionActivity
import com.welrenor.watch.ui.MainActivity
import com.welrenor.watch.ui.PushActivity
import com.welrenor.watch.ui.SelfReportActivity
import java.util.UUID
import org.json.JSONObject

class Notifier(private val context: Context) {
    private val manager = context.getSystemService(NotificationManager::class.java)

    fun createChannels() {
        manager.createNotificationChannels(
            listOf(
                NotificationChannel(
                    CHANNEL_SERVICE,
                    context.getString(R.string.channel_service),
                    NotificationManager.IMPORTANCE_LOW,
                ),
                NotificationChannel(
                    CHANNEL_PUSH,
                    context.getString(R.string.channel_push),
                    NotificationManager.IMPORTANCE_HIGH,
                ).apply {
                    enableVibration(true)
                    // In Android's pattern format the first value is the delay, so this vibrates
                    // for 300 ms at once.
                    vibrationPattern = PUSH_VIBRATION_PATTERN
                    setSound(null, null)
                },
                // HIGH so it can surface as a heads-up with a full-screen intent, but silent
                // because showSelfReport vibrates once itself.
                NotificationChannel(
                    CHANNEL_SELF_REPORT,
                    context.getString(R.string.channel_self_report),
                    NotificationManager.IMPORTANCE_HIGH,
                ).apply {
                    enableVibration(false)
                    setSound(null, null)
                },
            ),
        )
    }

    /**
     * An ongoing service notification with no timestamp; tapping it opens MainActivity through
     * request code 0.
     */
    fun foreground(text: String): Notification = Notification.Builder(context, CHANNEL_SERVICE)
        .setSmallIcon(R.drawable.ic_notification)
        .setContentTitle(context.getString(R.string.app_name))
        .setContentText(text)
        .setCategory(Notification.CATEGORY_SERVICE)
        .setOngoing(true)
        .setShowWhen(false)
        .setContentIntent(mainIntent(0))
        .build()

    /**
     * Posting under FOREGROUND_ID again replaces the text of the existing foreground notification
     * in place.
     */
    fun updateForeground(text: String) = manager.notify(FOREGROUND_ID, foreground(text))

    fun showNotification(push: Incoming.Push) {
        // A push without a notification payload throws IllegalArgumentException before anything is
        // posted.
        val notification = requireNotNull(push.notification) { "notification has no title" }
        val builder = Notification.Builder(context, CHANNEL_PUSH)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(notification.title)
            .setCategory(Notification.CATEGORY_MESSAGE)
            .setAutoCancel(true)
            .setContentIntent(mainIntent(push.opId.hashCode()))
        // An empty or missing body leaves the notification with only a title rather than a blank
        // line.
        if (!notification.body.isNullOrEmpty()) {
            builder
                .setContentText(notification.body)
                .setStyle(Notification.BigTextStyle().bigText(notification.body))
        }
        manager.notify(notificationId(push.opId), builder.build())

        // The notification stays as the record if the popup cannot be started.
        launch(PushActivity.intent(context, push.opId, notification.title, notification.body))
    }

    fun showAgentQuestion(push: Incoming.Push) {
        val notification =
            checkNotNull(push.notification) { "question notification has no title" }
        // Throws IllegalStateException if there is no data JSON, and JSONException if the JSON is
        // malformed or lacks question_id.
        val data = JSONObject(checkNotNull(notification.dataJson) { "question data missing" })
        // Parsing and re-printing normalises the id, so the tag, the request code and later
        // cancelAgentQuestion calls all use the same lowercase form. A malformed id throws here.
        val id = UUID.fromString(data.getString("question_id")).toString()
        val intent = AgentQuestionActivity.intent(context, data)
        // A request code taken from the id keeps each question's PendingIntent separate, and
        // FLAG_UPDATE_CURRENT refreshes its extras if the same question arrives again.
        val pending = PendingIntent.getActivity(
            context,
            id.hashCode(),
            intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        // Notifications are keyed by tag and id together, so each question gets its own slot and
        // posting it again replaces it while alerting only once. The notification expires after 60
        // seconds.
        manager.notify(
            AGENT_QUESTION_TAG + id,
            AGENT_QUESTION_ID,
            Notification.Builder(context, CHANNEL_PUSH)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(notification.title)
                .setContentText(data.optString("question", notification.body ?: ""))
                .setCategory(Notification.CATEGORY_MESSAGE)
                .setVisibility(Notification.VISIBILITY_PRIVATE)
                .setAutoCancel(true)
                .setOnlyAlertOnce(true)
                .setTimeoutAfter(60_000L)
                .setContentIntent(pending)
                .build(),
        )
        launch(intent)
    }

    fun cancelAgentQuestion(id: String) {
        manager.cancel(AGENT_QUESTION_TAG + id, AGENT_QUESTION_ID)
    }

    fun clearAgentQuestions() {
        // Cancels every active agent-question notification that has the tag prefix, whatever its
        // question id.
        manager.activeNotifications
            .filter { it.tag?.startsWith(AGENT_QUESTION_TAG) == true }
            .forEach { manager.cancel(it.tag, it.id) }
    }

    fun showSelfReport(push: Incoming.Push, promptedAtMs: Long, questions: List<Question>) {
        val notification = push.notification
        val intent = SelfReportActivity.intent(context, push.opId, promptedAtMs, questions)
        val pending = PendingIntent.getActivity(
            context,
            push.opId.hashCode(),
            intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val builder = Notification.Builder(context, CHANNEL_SELF_REPORT)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(
                notification?.title ?: context.getString(R.string.notification_self_report_title),
            )
            .setCategory(Notification.CATEGORY_REMINDER)
            .setAutoCancel(true)
            .setTimeoutAfter(SELF_REPORT_TIMEOUT_MS)
            .setContentIntent(pending)
            .setFullScreenIntent(pending, true)
        if (!notification?.body.isNullOrEmpty()) {
            // The !! cannot throw: a null notification makes body null, and the check above skips
            // that case.
            builder.setContentText(notification!!.body)
        }
        // The tap target doubles as the full-screen intent.
        manager.notify(notificationId(push.opId), builder.build())
        vibrate(SELF_REPORT_VIBRATION_MS)
        launch(intent)
    }

    fun cancel(opId: String) = manager.cancel(notificationId(opId))

    fun vibrate(ms: Long) {
        // Returns quietly when the device has no vibrator service or no vibrator hardware.
        val vibrator = context.getSystemService(Vibrator::class.java) ?: return
        if (!vibrator.hasVibrator()) return
        vibrator.vibrate(VibrationEffect.createOneShot(ms, VibrationEffect.DEFAULT_AMPLITUDE))
    }

    private fun launch(intent: Intent) {
        try {
            context.startActivity(intent)
        } catch (exception: Exception) {
            // Starting the activity can be refused; log it instead of failing.
            WatchApp.of(context).log.warn(
                "start ${intent.component?.shortClassName} failed",
                exception,
            )
        }
    }

    /**
     * CLEAR_TOP together with SINGLE_TOP reuses a running MainActivity instead of stacking another
     * one. NEW_TASK is needed to start it from a non-activity context.
     */
    private fun mainIntent(requestCode: Int): PendingIntent {
        val intent = Intent(context, MainActivity::class.java)
            .addFlags(
                Intent.FLAG_ACTIVITY_SINGLE_TOP or
                    Intent.FLAG_ACTIVITY_NEW_TASK or
                    Intent.FLAG_ACTIVITY_CLEAR_TOP,
            )
        return PendingIntent.getActivity(
            context,
            requestCode,
            intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
    }

    private fun notificationId(opId: String): Int {
        // An op id whose hashCode equals 1 would replace the foreground notification, so it is
        // moved to 2.
        val id = opId.hashCode()
        return if (id == FOREGROUND_ID) id + 1 else id
    }

    companion object {
        const val FOREGROUND_ID = 1
        /**
         * This id is only used with a tag, so it does not clash with untagged notifications whose
         * op id happens to hash to 3.
         */
        private const val AGENT_QUESTION_ID = 3
        private const val AGENT_QUESTION_TAG = "agent-question:"
        private const val CHANNEL_SERVICE = "service"
        private const val CHANNEL_PUSH = "push"
        private const val CHANNEL_SELF_REPORT = "self_report"
        internal const val SELF_REPORT_TIMEOUT_MS = 30L * 60L * 1000L
        private const val SELF_REPORT_VIBRATION_MS = 400L
        private val PUSH_VIBRATION_PATTERN = longArrayOf(0, 300)
    }
}
