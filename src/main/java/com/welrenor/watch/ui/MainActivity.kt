/*
 * Builds the watch's main screen in code as one scrolling column and keeps it current. onCreate
 * adds the views in display order and starts the collector service. onResume subscribes to
 * dashboard changes and starts a once-a-second refresher, and onPause undoes both, so these
 * callbacks run only while the screen is resumed. refreshStatus copies the shared Status values
 * into texts, colours and visibility. refreshActions does the same for the focus timer and water
 * total held by WatchActions. The inner DashboardView draws the state detail and takes taps and
 * crown turns.
 */
package com.welrenor.watch.ui

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Canvas
import android.graphics.RectF
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.view.InputDevice
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.ScrollView
import android.widget.TextView
import com.welrenor.shared.Question
import com.welrenor.watch.CollectorService
import com.welrenor.watch.ConnectionText
import com.welrenor.watch.R
import com.welrenor.watch.Status
import com.welrenor.watch.WatchApp
import com.welrenor.watch.core.StateDetail
import com.welrenor.watch.core.WatchMetric
import com.welrenor.watch.platform.EcgSensor

/** The app's start: status, the dashboard, focus and water, and the way to every other screen. */
class MainActivity : Activity() {
    private val app get() = WatchApp.of(this)
    private val main = Handler(Looper.getMainLooper())
    private lateinit var scroll: ScrollView
    private lateinit var actions: WatchActions
    private lateinit var dashboard: DashboardView
    private lateinit var dashboardMessage: TextView
    private lateinit var connection: TextView
    private lateinit var heart: TextView
    private lateinit var upload: TextView
    private lateinit var pending: TextView
    private lateinit var permissions: TextView
    private lateinit var hint: TextView
    private lateinit var selfReport: Button
    private lateinit var selfReportForbidden: TextView
    private lateinit var overlay: Button
    private lateinit var question: Button
    private lateinit var focusText: TextView
    private lateinit var focusStart: Button
    private lateinit var focusPause: Button
    private lateinit var focusFinish: Button
    private lateinit var water: TextView
    /**
     * Kept in a field so that observe in onResume and remove in onPause are passed the same
     * instance.
     */
    private val dashboardChanged: () -> Unit = { dashboardMessage.text = app.dashboard.message; dashboard.invalidate() }

    // Redraws the status about once a second while the screen is shown.
    private val refresher = object : Runnable {
        override fun run() {
            refreshStatus()
            // The runnable reposts itself. Removing it in onPause ends the loop.
            main.postDelayed(this, 1_000L)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        actions = WatchActions(this)
        val page = Ui.page(this)
        scroll = page.scroll
        val column = page.column
        // Attaches a view to the column with a top margin of topDp (8 by default) and returns it,
        // so each field is set in one line.
        fun <T : View> add(view: T, topDp: Int = 8) = view.also { column.addView(it, Ui.row(this, topDp = topDp)) }

        // The order of the add calls is the order on screen. The first row has no top gap, and 12
        // dp opens each later group.
        connection = add(Ui.text(this, "", Ui.TITLE_SP, bold = true), 0)
        heart = add(Ui.text(this, ""))
        upload = add(Ui.text(this, "", Ui.SMALL_SP, R.color.text_muted))
        pending = add(Ui.text(this, "", Ui.SMALL_SP, R.color.text_muted))
        permissions = add(Ui.text(this, "", Ui.SMALL_SP, R.color.warn).apply { setOnClickListener { askPermissions() } })
        hint = add(Ui.text(this, "", Ui.SMALL_SP, R.color.warn))

        dashboard = add(DashboardView(), 12)
        dashboardMessage = add(Ui.text(this, "", Ui.SMALL_SP, R.color.text_muted))

        focusText = add(Ui.text(this, "", Ui.BODY_SP), 12)
        // Starts with the current focusTitle and repaints the focus rows at once, without waiting
        // for the next refresher tick.
        focusStart = add(Ui.button(this, "开始专注 25 分钟", primary = true) { actions.startFocus(actions.focusTitle); refreshActions() })
        focusPause = add(Ui.button(this, "") { actions.togglePause(); refreshActions() })
        // Shows the minutes that finishFocus returns. keepFocusText stops refreshActions from
        // replacing that line with the idle text.
        focusFinish = add(Ui.button(this, "结束专注") {
            focusText.text = "本次专注 ${actions.finishFocus()} 分钟"
            refreshActions(keepFocusText = true)
        })
        water = add(Ui.text(this, "", Ui.BODY_SP), 12)
        // Adding and undoing both use the same WATER_ML step of 250 ml.
        add(Ui.button(this, "喝水 +$WATER_ML ml") { actions.addWater(WATER_ML); refreshActions() })
        add(Ui.button(this, "撤销喝水", secondary = true) { actions.undoWater(WATER_ML); refreshActions() })

        // Opens the latest question only when one exists; otherwise the tap does nothing.
        // Visibility is recomputed on each resume.
        question = add(Ui.button(this, "最近的询问") { AgentQuestionActivity.latest(this)?.let { startActivity(it) } }, 12)
        selfReport = add(Ui.button(this, getString(R.string.main_button_self_report)) {
            // A null op id and prompt time mark a report started by hand, asking every question.
            startActivity(SelfReportActivity.intent(this, null, null, Question.entries))
        })
        selfReportForbidden = add(Ui.text(this, getString(R.string.main_self_report_forbidden), Ui.SMALL_SP, R.color.text_muted))
        // The ECG button appears only when the check returns true. A check that throws counts as
        // no sensor.
        if (runCatching { EcgSensor.exists(this) }.getOrDefault(false)) {
            add(Ui.button(this, getString(R.string.main_button_ecg)) { startActivity(Intent(this, EcgActivity::class.java)) })
        }
        overlay = add(Ui.button(this, getString(R.string.main_button_overlay)) {
            // Opens the system overlay-permission page for this package. The button is hidden on
            // any refresh where canDrawOverlays is true.
            startActivity(Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:$packageName")))
        })
        add(Ui.button(this, getString(R.string.main_button_settings), secondary = true) {
            startActivity(Intent(this, SettingsActivity::class.java))
        })
        setContentView(page.scroll)

        CollectorService.start(this, null)
    }

    override fun onResume() {
        super.onResume()
        // Subscribes, asks for fresh data, then draws what is already held, so the screen is
        // filled before any update arrives.
        app.dashboard.observe(dashboardChanged)
        app.dashboard.refresh()
        dashboardChanged()
        question.visibility = if (AgentQuestionActivity.latest(this) == null) View.GONE else View.VISIBLE
        main.post(refresher)
    }

    override fun onPause() {
        main.removeCallbacks(refresher)
        app.dashboard.remove(dashboardChanged)
        super.onPause()
    }

    override fun onStop() {
        super.onStop()
        // Runs on every stop, including when another screen of this app covers this one.
        app.faceSync.refreshWhenHome()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Whatever the user granted or denied, the service is told that permissions changed and
        // the status is redrawn at once.
        CollectorService.start(this, CollectorService.ACTION_PERMISSIONS_CHANGED)
        refreshStatus()
    }

    // The crown moves the dashboard's time cursor while a metric or a time is chosen; otherwise it
    // scrolls the page.
    override fun onGenericMotionEvent(event: MotionEvent): Boolean {
        // Only rotary scroll events go to the dashboard, and only while a metric is selected or
        // the cursor is set. Every other event tries the page scroll first, then the default
        // handler.
        if (event.action == MotionEvent.ACTION_SCROLL && event.isFromSource(InputDevice.SOURCE_ROTARY_ENCODER) &&
            (dashboard.selected != null || dashboard.cursor != null)
        ) {
            dashboard.rotate(event.getAxisValue(MotionEvent.AXIS_SCROLL))
            return true
        }
        return Ui.rotaryScroll(scroll, event) || super.onGenericMotionEvent(event)
    }

    private fun askPermissions() {
        val missing = listOf(Manifest.permission.BODY_SENSORS, Manifest.permission.ACTIVITY_RECOGNITION)
            .filter { checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED }
        // Asks only for the permissions not yet granted. With none missing no dialog appears. The
        // answer comes back in onRequestPermissionsResult.
        if (missing.isNotEmpty()) requestPermissions(missing.toTypedArray(), REQUEST_PERMISSIONS)
    }

    private fun refreshStatus() {
        connection.text = ConnectionText.label(this)
        // Red when not set up or when auth failed, even while connected; green when connected;
        // amber otherwise.
        connection.setTextColor(getColor(
            when {
                !Status.configured || Status.authFailed -> R.color.bad
                Status.connected -> R.color.ok
                else -> R.color.warn
            },
        ))
        val rate = Status.lastHeartRate?.let { getString(R.string.main_heart_rate, it) } ?: getString(R.string.main_heart_rate_none)
        val worn = getString(
            when (Status.worn) {
                true -> R.string.main_worn_yes
                false -> R.string.main_worn_no
                null -> R.string.main_worn_unknown
            },
        )
        heart.text = getString(R.string.main_heart_line, rate, worn)
        // The age is wall-clock now minus the last upload time, formatted by ago.
        upload.text = Status.lastUploadWallMs?.let { getString(R.string.main_upload_ago, ago(System.currentTimeMillis() - it)) }
            ?: getString(R.string.main_upload_never)
        pending.text = getString(R.string.main_pending, Status.pending)
        // Only the two permissions this screen knows are named. Any other missing permission is
        // dropped and does not make the row visible.
        val missing = Status.missingPermissions.mapNotNull {
            when (it) {
                Manifest.permission.BODY_SENSORS -> getString(R.string.perm_body_sensors)
                Manifest.permission.ACTIVITY_RECOGNITION -> getString(R.string.perm_activity_recognition)
                else -> null
            }
        }
        permissions.text = getString(R.string.main_missing_permissions, missing.joinToString(getString(R.string.perm_separator)))
        permissions.visibility = if (missing.isEmpty()) View.GONE else View.VISIBLE
        val hintText = when {
            // Not configured takes precedence over auth failure. With neither, the hint row is
            // hidden.
            !Status.configured -> getString(R.string.main_hint_setup)
            Status.authFailed -> getString(R.string.main_hint_auth)
            else -> null
        }
        hint.text = hintText.orEmpty()
        hint.visibility = if (hintText == null) View.GONE else View.VISIBLE
        // Exactly one of the self-report button and the forbidden note is visible at a time.
        selfReport.visibility = if (Status.selfReportForbidden) View.GONE else View.VISIBLE
        selfReportForbidden.visibility = if (Status.selfReportForbidden) View.VISIBLE else View.GONE
        overlay.visibility = if (Settings.canDrawOverlays(this)) View.GONE else View.VISIBLE
        // Keeps the finished-focus line from the Finish button across each once-a-second refresh,
        // until a new focus starts.
        refreshActions(keepFocusText = focusText.text.startsWith("本次专注"))
        dashboard.invalidate()
    }

    private fun refreshActions(keepFocusText: Boolean = false) {
        // remaining is in ms. For example, 754_000 gives left = 754 and shows 12:34.
        val left = actions.remaining / 1_000
        // A running focus always rewrites the line. Otherwise the line is rewritten only when the
        // caller does not ask to keep it.
        if (!keepFocusText || actions.hasFocus) {
            focusText.text = if (actions.hasFocus) {
                "${actions.focusTitle} · 剩余 ${left / 60}:${(left % 60).toString().padStart(2, '0')}" + if (actions.focusPaused) "（已暂停）" else ""
            } else {
                "专注未开始"
            }
        }
        focusStart.visibility = if (actions.hasFocus) View.GONE else View.VISIBLE
        focusPause.visibility = if (actions.hasFocus) View.VISIBLE else View.GONE
        focusFinish.visibility = if (actions.hasFocus) View.VISIBLE else View.GONE
        focusPause.text = if (actions.focusPaused) "继续专注" else "暂停专注"
        water.text = "今日饮水 ${actions.waterToday()} ml"
    }

    private fun ago(ms: Long): String {
        // A negative age clamps to 0 and reads as now. For example, 125 s gives 2 minutes and
        // 7_300 s gives 2 hours.
        val seconds = (ms / 1_000).coerceAtLeast(0)
        return when {
            seconds < 10 -> getString(R.string.ago_now)
            seconds < 60 -> getString(R.string.ago_seconds, seconds.toInt())
            seconds < 3_600 -> getString(R.string.ago_minutes, (seconds / 60).toInt())
            seconds < 86_400 -> getString(R.string.ago_hours, (seconds / 3_600).toInt())
            else -> getString(R.string.ago_days, (seconds / 86_400).toInt())
        }
    }

    /** The state detail, drawn on the renderer's 466×466 canvas scaled to the view's width. */
    private inner class DashboardView : View(this@MainActivity) {
        /**
         * Tap targets the renderer reports during the latest draw, in 466-unit canvas coordinates.
         * The list is cleared at the start of each onDraw.
         */
        private val hits = ArrayList<Pair<RectF, () -> Unit>>()
        private val renderer = StateDetailRenderer { rect, _, action -> hits += rect to action }
        /**
         * A null cursor means the live view. Otherwise the cursor is a wall time in ms being
         * browsed.
         */
        var selected: WatchMetric? = null
        var cursor: Long? = null

        override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
            val side = MeasureSpec.getSize(widthMeasureSpec)
            // Square: the height equals the given width, whatever the height spec says.
            setMeasuredDimension(side, side)
        }

        override fun onDraw(canvas: Canvas) {
            hits.clear()
            // Scales the 466-unit canvas to the view width. For example, a 390 px view draws at
            // about 0.837.
            val scale = width / 466f
            canvas.save()
            canvas.scale(scale, scale)
            // The renderer's callbacks either select a metric or clear the cursor, and both
            // redraw.
            renderer.draw(canvas, app.dashboard.model, selected, cursor, { selected = it; invalidate() }, { cursor = null; invalidate() })
            canvas.restore()
        }

        override fun onTouchEvent(event: MotionEvent): Boolean {
            if (event.action == MotionEvent.ACTION_UP) {
                val scale = width / 466f
                // Divides the touch point by the same scale. The last registered rect containing
                // it wins, so targets reported later take precedence. Returning true keeps
                // receiving the gesture.
                hits.lastOrNull { it.first.contains(event.x / scale, event.y / scale) }?.second?.invoke()
            }
            return true
        }

        // Five minutes a crown step, within today up to now; reaching now leaves browsing.
        fun rotate(wheel: Float) {
            val now = System.currentTimeMillis()
            val start = StateDetail(app.dashboard.model, now).start
            // A positive wheel value moves back in time; a wheel of 1.0 subtracts 300_000 ms. The
            // result is clamped between the StateDetail start and now.
            val next = ((cursor ?: now) - (wheel * CURSOR_STEP_MS).toLong()).coerceIn(start, now)
            cursor = if (next >= now) null else next
            invalidate()
        }
    }

    private companion object {
        const val REQUEST_PERMISSIONS = 1
        const val WATER_ML = 250
        const val CURSOR_STEP_MS = 5 * 60_000L
    }
}
