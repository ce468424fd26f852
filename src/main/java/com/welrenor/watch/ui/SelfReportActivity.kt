/*
 * Walks the user through the chosen questions, one page per question, and records each chosen
 * level in answers. When the index passes the last question, finishReport cancels any prompt
 * notification and queues the report on the outbox from a single worker thread. It then tries to
 * flush the queue and shows the result for two seconds before closing. The activity may show over
 * the lock screen and turn the screen on.
 */
package com.welrenor.watch.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.MotionEvent
import android.widget.ScrollView
import com.welrenor.shared.ProtocolJson
import com.welrenor.shared.Question
import com.welrenor.shared.QueueChannel
import com.welrenor.shared.SelfReportAnswer
import com.welrenor.shared.flushSelfReports
import com.welrenor.watch.Notifier
import com.welrenor.watch.R
import com.welrenor.watch.WatchApp
import java.util.concurrent.Executors

/** One question at a time, levels 1–5 or skip; the answers are queued and sent at the end. */
class SelfReportActivity : Activity() {
    private val app get() = WatchApp.of(this)
    private val main = Handler(Looper.getMainLooper())
    private val worker = Executors.newSingleThreadExecutor { task -> Thread(task, "self-report") }
    private lateinit var page: Page
    private lateinit var questions: List<Question>
    private val answers = LinkedHashMap<Question, Int>()
    private var index = 0
    private var opId: String? = null
    private var promptedAtMs: Long? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setShowWhenLocked(true)
        setTurnScreenOn(true)
        opId = intent.getStringExtra(EXTRA_OP_ID)
        // -1 is the intent's marker for no prompt time, and any negative value reads as null.
        promptedAtMs = intent.getLongExtra(EXTRA_PROMPTED_AT, -1L).takeIf { it >= 0 }
        val keys = intent.getStringArrayListExtra(EXTRA_QUESTIONS).orEmpty()
        // Unknown keys are dropped and duplicates removed. An empty result, including a missing
        // extra, asks every question.
        questions = keys.mapNotNull { key -> Question.entries.firstOrNull { it.key == key } }.distinct().ifEmpty { Question.entries }
        page = Ui.page(this)
        setContentView(page.scroll)
        show()
    }

    override fun onDestroy() {
        // Stops the worker from taking new tasks and drops pending main-thread posts, including a
        // delayed finish.
        worker.shutdown()
        main.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

    override fun onGenericMotionEvent(event: MotionEvent): Boolean =
        Ui.rotaryScroll(page.scroll, event) || super.onGenericMotionEvent(event)

    private fun show() {
        val column = page.column
        column.removeAllViews()
        // Past the last question the page stays empty and the report is finished.
        if (index >= questions.size) return finishReport()
        val question = questions[index]
        column.addView(Ui.text(this, getString(R.string.self_report_progress, index + 1, questions.size), Ui.SMALL_SP, R.color.text_muted), Ui.row(this, topDp = 0))
        column.addView(Ui.text(this, question.title, Ui.TITLE_SP, bold = true), Ui.row(this))
        for (level in 1..5) {
            column.addView(
                Ui.button(this, getString(R.string.self_report_level, level), primary = true) {
                    answers[question] = level
                    // Each tap records the level, moves on and rebuilds the page. Skip moves on
                    // without an answer, so answers can hold fewer entries than questions.
                    index++
                    show()
                },
                Ui.row(this),
            )
        }
        column.addView(Ui.button(this, getString(R.string.self_report_skip), secondary = true) { index++; show() }, Ui.row(this, topDp = 12))
        page.scroll.scrollTo(0, 0)
    }

    private fun finishReport() {
        opId?.let { Notifier(this).cancel(it) }
        // When every question was skipped nothing is queued and the activity just closes. The
        // notification is still cancelled first.
        if (answers.isEmpty()) return finish()
        val status = Ui.text(this, "", Ui.BODY_SP)
        page.column.addView(status, Ui.row(this, topDp = 0))
        // Copies answers so that the report no longer shares the activity's map.
        val report = SelfReportAnswer(LinkedHashMap(answers), app.clock.wallMs(), promptedAtMs, opId)
        worker.execute {
            // sent is true only when the self-report queue is empty after the attempt. Any
            // exception is logged and counts as not sent.
            val sent = runCatching {
                app.outbox.enqueue(QueueChannel.SELF_REPORT, ProtocolJson.selfReport(report), app.clock.wallMs())
                // Anything left in the queue goes with the next upload.
                app.configStore.load()?.let { flushSelfReports(app.http, app.outbox, it) }
                app.outbox.count(QueueChannel.SELF_REPORT) == 0
            }.onFailure { app.log.warn("self-report not sent", it) }.getOrDefault(false)
            main.post {
                // The worker can finish after the activity is destroyed; in that case nothing is
                // touched.
                if (isDestroyed) return@post
                status.text = getString(if (sent) R.string.self_report_done else R.string.self_report_failed)
                main.postDelayed({ finish() }, 2_000L)
            }
        }
    }

    companion object {
        private const val EXTRA_OP_ID = "op_id"
        private const val EXTRA_PROMPTED_AT = "prompted_at"
        private const val EXTRA_QUESTIONS = "questions"

        fun intent(context: Context, opId: String?, promptedAtMs: Long?, questions: List<Question>): Intent =
            Intent(context, SelfReportActivity::class.java)
                .putExtra(EXTRA_OP_ID, opId)
                .putExtra(EXTRA_PROMPTED_AT, promptedAtMs ?: -1L)
                .putStringArrayListExtra(EXTRA_QUESTIONS, ArrayList(questions.map { it.key }))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    }
}
