/*
 * Shows one agent question on the watch, lets the user pick one of three options or skip, and
 * keeps the screen in step with the server. The companion builds launch intents and keeps the
 * latest question per account in shared preferences, so latest() can rebuild it. begin() parses an
 * intent and builds the views. load() and reply() run AgentQuestionClient calls on one worker
 * thread and post results to the main thread, where install() feeds them into
 * WatchAgentQuestionState and update() renders it. A generation counter plus a config comparison
 * discard results that arrive after the question, the account or the activity has changed.
 */
package com.welrenor.watch.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.TextView
import com.welrenor.shared.ServerConfig
import com.welrenor.watch.AgentQuestionClient
import com.welrenor.watch.Notifier
import com.welrenor.watch.R
import com.welrenor.watch.WatchApp
import com.welrenor.watch.core.WatchAgentQuestionState
import org.json.JSONObject
import java.util.UUID
import java.util.concurrent.Executors

class AgentQuestionActivity : Activity() {
    companion object {
        private const val EXTRA_DATA = "question_data"
        private const val EXTRA_ACCOUNT = "question_account"
        private const val INBOX = "agent_question_inbox"
        fun intent(context: Context, data: JSONObject): Intent {
            val app = WatchApp.of(context)
            val config = app.configStore.load()
                ?: error("Watch not configured")
            // Parsing here only validates: a question_id that is not a UUID throws before anything
            // is stored.
            UUID.fromString(data.getString("question_id"))
            val account = AgentQuestionClient.fingerprint(config)
            // Keep the latest question per account so it can be reopened later.
            app.getSharedPreferences(INBOX, MODE_PRIVATE).edit().putString(
                "latest-$account",
                data.toString()
            ).apply()
            // The data URI carries the account and question id, so intents for different questions
            // are not treated as equal. CLEAR_TOP with SINGLE_TOP hands a new question to a
            // running instance through onNewIntent instead of stacking another.
            return Intent(context, AgentQuestionActivity::class.java)
                .putExtra(EXTRA_DATA, data.toString())
                .putExtra(EXTRA_ACCOUNT, account)
                .setData(
                    Uri.parse(
                        "welrenor://watch-question/$account/" +
                            data.getString("question_id")
                    )
                )
                .addFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK or
                        Intent.FLAG_ACTIVITY_CLEAR_TOP or
                        Intent.FLAG_ACTIVITY_SINGLE_TOP
                )
        }

        /**
         * Any failure, such as stored JSON that no longer parses or an invalid id, yields null
         * instead of throwing. Rebuilding goes through intent(), which writes the same entry back.
         */
        fun latest(context: Context): Intent? = runCatching {
            val app = WatchApp.of(context)
            val config = app.configStore.load() ?: return null
            val account = AgentQuestionClient.fingerprint(config)
            val raw = app.getSharedPreferences(INBOX, MODE_PRIVATE)
                .getString("latest-$account", null) ?: return null
            intent(context, JSONObject(raw))
        }.getOrNull()
    }
    private val app get() = WatchApp.of(this)
    private val main = Handler(Looper.getMainLooper())
    private val worker = Executors.newSingleThreadExecutor { task -> Thread(task, "watch-question-reply") }
    private lateinit var client: AgentQuestionClient
    private lateinit var config: ServerConfig
    private var id: String? = null
    private var state = WatchAgentQuestionState()
    private var page: Page? = null
    private lateinit var bot: TextView
    private lateinit var counter: TextView
    private lateinit var title: TextView
    private lateinit var detail: TextView
    private lateinit var message: TextView
    private lateinit var details: Button
    private lateinit var skip: Button
    private lateinit var retry: Button
    private val choices = mutableListOf<Button>()
    private var active = false
    /**
     * Bumped for each new question and on destroy; background work captures it and drops its
     * result when the value no longer matches.
     */
    @Volatile private var generation = 0
    @Volatile private var gone = false
    /**
     * elapsedRealtime at the start of the last read, used by ticker to space out polls.
     */
    private var lastRead = 0L
    /**
     * Transient status text shown in message while the question has no final state; a successful
     * install clears it.
     */
    private var hint = ""
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setShowWhenLocked(true)
        setTurnScreenOn(true)
        client = AgentQuestionClient(app)
        // begin fails on missing config, an account mismatch or a malformed question, and the
        // activity closes instead of showing an empty screen.
        if (!begin(intent)) finish()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        // Reads only while resumed, since onResume loads anyway; re-delivering the same question
        // also triggers a fresh read.
        if (begin(intent) && active) load()
    }

    private fun begin(incoming: Intent): Boolean = runCatching {
        val current = app.configStore.load()
            ?: error("Missing watch configuration")
        val expectedAccount = incoming.getStringExtra(EXTRA_ACCOUNT)
        // The intent must belong to the currently configured account, otherwise begin fails.
        check(expectedAccount == AgentQuestionClient.fingerprint(current))
        val raw = incoming.getStringExtra(EXTRA_DATA)
            ?: error("Missing question")
        val q = JSONObject(raw)
        // Round-tripping through UUID gives the id a canonical text form, so the comparison below
        // does not depend on how the payload wrote it.
        val next = UUID.fromString(q.getString("question_id")).toString()
        // Same question for the same account is already on screen.
        if (id != null && id == next && ::config.isInitialized && config == current) {
            return true
        }
        // Bumping before replacing state makes any read or reply still running for the previous
        // question discard its result.
        generation++
        config = current
        id = next
        state = WatchAgentQuestionState()
        hint = "正在确认询问状态…"
        val root = Ui.page(this)
        page = root
        bot = Ui.text(
            this,
            "${q.optString("bot_name", "主助手")} · 问你一下",
            Ui.SMALL_SP,
            R.color.text_muted
        )
        counter = Ui.text(this, "", Ui.SMALL_SP, R.color.text_muted)
        title = Ui.text(this, q.optString("question", "正在读取询问"), 18f, bold = true)
        detail = Ui.text(this, q.optString("detail"), Ui.SMALL_SP, R.color.text_muted).apply {
            visibility = View.GONE
        }
        message = Ui.text(this, "", Ui.SMALL_SP, R.color.text_muted)
        root.column.addView(bot, Ui.row(this, 0))
        root.column.addView(counter, Ui.row(this, 4))
        root.column.addView(title, Ui.row(this, 8))
        choices.clear()
        // Always three choice buttons; missing or empty entries fall back, e.g. options ["A"]
        // gives "A", "选项 2", "选项 3".
        repeat(3) { index ->
            Ui.button(
                this,
                q.optJSONArray("options")?.optString(index)?.ifEmpty { null } ?: "选项 ${index + 1}"
            ) { reply(index) }.also {
                choices.add(it)
                root.column.addView(it, Ui.row(this, 6))
            }
        }
        // A null index sends a skip.
        skip = Ui.button(this, "跳过本次", secondary = true) { reply(null) }
        root.column.addView(skip, Ui.row(this, 4))
        details = Ui.button(this, "查看补充说明", secondary = true) {
            detail.visibility = if (detail.visibility == View.VISIBLE) View.GONE
            else View.VISIBLE
            details.text = if (detail.visibility == View.VISIBLE) "收起补充说明"
            else "查看补充说明"
        }
        root.column.addView(details, Ui.row(this, 2))
        root.column.addView(detail, Ui.row(this, 4))
        root.column.addView(message, Ui.row(this, 6))
        retry = Ui.button(this, "重新读取") { load() }
        root.column.addView(retry, Ui.row(this, 6))
        root.column.addView(
            Ui.button(this, "收起", secondary = true) { finish() },
            Ui.row(this, 4)
        )
        setContentView(root.scroll)
        update()
        true
    }.getOrDefault(false)
    override fun onResume() {
        super.onResume()
        // Nothing to show or poll when begin never succeeded.
        if (id == null || page == null) return
        active = true
        load()
        // Runs once now; it reposts itself every 500 ms until onPause removes it.
        ticker.run()
    }
    override fun onPause() {
        active = false
        main.removeCallbacks(ticker)
        super.onPause()
    }
    override fun onDestroy() {
        gone = true
        // Invalidates results already posted; shutdownNow interrupts a running request and drops
        // queued ones.
        generation++
        main.removeCallbacksAndMessages(null)
        worker.shutdownNow()
        super.onDestroy()
    }
    override fun onGenericMotionEvent(event: MotionEvent): Boolean {
        val root = page ?: return super.onGenericMotionEvent(event)
        return Ui.rotaryScroll(root.scroll, event) || super.onGenericMotionEvent(event)
    }
    private fun load() {
        if (state.busy || gone) return
        // The configuration changed since this question opened, so no read is made with the old
        // account.
        if (app.configStore.load() != config) return
        val token = generation
        val localId = id!!
        val c = config
        // The read is marked as started before update() so the screen reflects it while the
        // request runs.
        state.startRead()
        lastRead = SystemClock.elapsedRealtime()
        update()
        worker.execute {
            val result = runCatching { client.load(c, localId) }
            main.post {
                // Drop results for a replaced question or a changed account.
                if (gone || generation != token || app.configStore.load() != c) return@post
                result.onSuccess(::install)
                // A failed read marks the state uncertain; a payload that arrives but cannot be
                // installed is handled inside install.
                if (result.isFailure) {
                    state.uncertain()
                    hint = "暂时无法确认状态，请重新读取。"
                }
                update()
            }
        }
    }
    private fun reply(index: Int?) {
        if (app.configStore.load() != config) return
        // Only 0..2 map to the three buttons; any other index is ignored.
        if (index != null && index !in 0..2) return
        // startReply decides from the state and current time whether a reply may go out; false
        // leaves the screen as it is.
        if (!state.startReply(SystemClock.elapsedRealtime())) return
        val token = generation
        val localId = id!!
        val c = config
        hint = "正在发送…"
        update()
        worker.execute {
            // Checked again on the worker because this task may wait behind a read while the
            // question or account changes.
            if (gone || generation != token || app.configStore.load() != c) return@execute
            val result = runCatching { client.answer(c, localId, index) }
            // When sending failed, read the question again to learn its real state.
            val refreshed = result.getOrNull() ?: runCatching {
                client.load(c, localId)
            }.getOrNull()
            main.post {
                if (gone || generation != token || app.configStore.load() != c) return@post
                if (refreshed != null) {
                    install(refreshed)
                    // Set after install, because install clears hint on success; shown only when
                    // the send failed and the question is still pending.
                    if (result.isFailure && state.question?.state == "pending") {
                        hint = "回复尚未送达，可以重新选择。"
                    }
                } else {
                    // Neither sending nor re-reading succeeded, so whether the answer reached the
                    // server is unknown.
                    state.uncertain()
                    hint = "发送结果尚未确认，请重新读取后再操作。"
                }
                update()
            }
        }
    }
    private fun install(value: JSONObject) {
        runCatching {
            // A payload that state.install rejects by throwing takes the onFailure branch.
            state.install(value, id!!, SystemClock.elapsedRealtime())
        }.onSuccess {
            hint = ""
            state.question?.let { item ->
                title.text = item.text
                bot.text = "${item.bot} · 问你一下"
                detail.text = item.detail
                choices.forEachIndexed { index, button ->
                    button.text = item.options[index]
                }
                // Once the question leaves pending, its notification is removed.
                if (item.state != "pending") {
                    Notifier(this).cancelAgentQuestion(id!!)
                }
            }
        }.onFailure {
            state.uncertain()
            hint = "询问数据暂时无法读取，请重试。"
        }
    }
    private val ticker = object : Runnable {
        override fun run() {
            if (!active || gone) return
            // The account changed while shown, so the activity closes instead of showing another
            // account's question.
            if (app.configStore.load() != config) {
                finish()
                return
            }
            update()
            val question = state.question
            // Example: a read started at 10 000 ms; a tick at 11 500 gives 1 500, no read; a tick
            // at 12 000 gives 2 000, a read starts. A pending question is thus re-read about every
            // two seconds while no request runs.
            if (!state.busy && question?.state == "pending" &&
                SystemClock.elapsedRealtime() - lastRead >= 2_000
            ) {
                load()
            }
            main.postDelayed(this, 500)
        }
    }
    private fun update() {
        // Does nothing until begin has built the views.
        page ?: return
        val question = state.question
        val remaining = state.remainingSeconds(SystemClock.elapsedRealtime())
        // Choices and skip are enabled only when canReply is true; disabled choices are dimmed to
        // 45% opacity.
        val pending = state.canReply(SystemClock.elapsedRealtime())
        for (button in choices) {
            button.isEnabled = pending
            button.alpha = if (pending) 1f else .45f
        }
        skip.isEnabled = pending
        // Skip stays visible while pending or before any question is installed, even when
        // disabled.
        skip.visibility = if (question?.state == "pending" || question == null) {
            View.VISIBLE
        } else {
            View.GONE
        }
        // The first matching branch wins: an unconfirmed state outranks a finished question, which
        // outranks the timeout.
        counter.text = when {
            !state.confirmed -> "确认状态后可回复"
            question?.state != "pending" -> "本次询问已结束"
            remaining == 0L -> "已超时"
            else -> "${remaining}秒内回复"
        }
        // Final states have fixed text; otherwise a hint wins, then the timeout text once
        // confirmed with zero seconds left, then the instructions.
        message.text = when (question?.state) {
            "answered" -> "已回复：${question?.answer ?: ""}"
            "timed_out" -> "本次询问已超时"
            "cancelled" -> "这次询问已结束"
            "skipped" -> "已跳过本次询问"
            else -> hint.ifEmpty {
                if (remaining == 0L && state.confirmed) "本次询问已超时"
                else "点选后直接发送，手机和电脑会同步更新。"
            }
        }
        details.visibility = if (detail.text.isNullOrBlank()) View.GONE else View.VISIBLE
        // Retry appears only when the state is unconfirmed and no request is in flight.
        retry.visibility = if (!state.confirmed && !state.busy) {
            View.VISIBLE
        } else {
            View.GONE
        }
    }
}
