/*
 * Runs one ECG recording session per resume. It starts the sensor on a dedicated handler thread
 * and feeds every callback into an EcgRecorder, updating the status at most once per whole second.
 * When the recorder leaves RECORDING, it either reports a too-short result, or builds a payload,
 * enqueues it and requests an upload. Recorder state is touched only on the handler thread, and
 * views are touched only through runOnUiThread.
 */
package com.welrenor.watch.ui

import android.app.Activity
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.TextView
import com.welrenor.shared.ProtocolJson
import com.welrenor.shared.QueueChannel
import com.welrenor.watch.CollectorService
import com.welrenor.watch.R
import com.welrenor.watch.WatchApp
import com.welrenor.watch.core.EcgAnalysis
import com.welrenor.watch.core.EcgRecorder
import com.welrenor.watch.platform.EcgSensor
import kotlin.math.roundToInt

/**
 * 60-second ECG recording. When the minute completes, the raw samples + the
 * watch's own RR/HR analysis are enqueued as one sample record and uploaded
 * immediately.
 */
class EcgActivity : Activity() {

    private lateinit var thread: HandlerThread
    private lateinit var handler: Handler
    private lateinit var sensor: EcgSensor
    private lateinit var page: Page

    /**
     * Replaced on the handler thread at each begin(), so samples from an earlier attempt never
     * carry over.
     */
    private var recorder = EcgRecorder()
    /**
     * Starting at -1 guarantees that second 0 is displayed.
     */
    private var lastShownSecond = -1

    private lateinit var statusView: TextView
    private lateinit var resultView: TextView
    private lateinit var retryButton: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Keeps the display on while this activity is visible, since a recording spans a minute.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        val log = WatchApp.of(this).log
        thread = HandlerThread("ecg").also { it.start() }
        // Starting, stopping and resetting the sensor are all posted here, so they are ordered
        // with the sample callbacks.
        handler = Handler(thread.looper)
        // The sensor reports lead-off, so the flag is inverted into contact.
        sensor = EcgSensor(this, handler, log) { leadOff, value, callbackMs ->
            onSample(!leadOff, value, callbackMs)
        }

        page = Ui.page(this)
        statusView = Ui.text(this, "", Ui.BODY_SP)
        resultView = Ui.text(this, "", 28f, bold = true)
        retryButton = Ui.button(this, getString(R.string.ecg_retry), primary = true) { begin() }

        page.column.addView(Ui.text(this, getString(R.string.ecg_title), Ui.TITLE_SP, bold = true), Ui.row(this, topDp = 0))
        page.column.addView(resultView, Ui.row(this, topDp = 8))
        page.column.addView(statusView, Ui.row(this, topDp = 8))
        page.column.addView(retryButton, Ui.row(this, topDp = 16))
        setContentView(page.scroll)
    }

    override fun onResume() {
        super.onResume()
        begin()
    }

    override fun onPause() {
        // Posted rather than called directly, so the stop runs on the same thread as start() and
        // onSample.
        handler.post { sensor.stop() }
        super.onPause()
    }

    override fun onDestroy() {
        handler.post { sensor.stop() }
        // quitSafely lets the already-posted stop run before the looper exits.
        thread.quitSafely()
        super.onDestroy()
    }

    override fun onGenericMotionEvent(event: MotionEvent): Boolean =
        Ui.rotaryScroll(page.scroll, event) || super.onGenericMotionEvent(event)

    private fun begin() {
        resultView.visibility = View.GONE
        retryButton.visibility = View.GONE
        // Availability is checked up front, and a failing start() is reported separately from the
        // handler thread.
        if (!sensor.available) {
            statusView.text = getString(R.string.ecg_unavailable)
            return
        }
        statusView.text = getString(R.string.ecg_hint)
        handler.post {
            recorder = EcgRecorder()
            lastShownSecond = -1
            if (!sensor.start()) {
                runOnUiThread { statusView.text = getString(R.string.ecg_unavailable) }
            }
        }
    }

    private fun onSample(contact: Boolean, value: Double, callbackMs: Long) {
        val before = recorder.state
        // The previous state is kept so that finishRecording runs only on the transition out of
        // RECORDING, not on every later DONE or TOO_SHORT event.
        val now = recorder.onEvent(contact, value, callbackMs)
        when (now) {
            EcgRecorder.State.WAITING -> Unit
            EcgRecorder.State.RECORDING -> {
                // Truncates, so 12.7 s shows as 12 and the text changes once per second.
                val sec = recorder.recordedSeconds.toInt()
                if (sec != lastShownSecond) {
                    lastShownSecond = sec
                    runOnUiThread {
                        statusView.text = getString(R.string.ecg_recording, sec, DURATION_S)
                    }
                }
            }
            EcgRecorder.State.DONE, EcgRecorder.State.TOO_SHORT -> {
                if (before == EcgRecorder.State.RECORDING) finishRecording(now)
            }
        }
    }

    /** Runs on the sensor handler thread after the final sample. */
    private fun finishRecording(state: EcgRecorder.State) {
        // Stops the sensor before the result is built.
        sensor.stop()
        if (state == EcgRecorder.State.TOO_SHORT) {
            val secs = recorder.recordedSeconds.toInt()
            runOnUiThread {
                showResult(null, getString(R.string.ecg_too_short, secs))
            }
            return
        }

        val app = WatchApp.of(this)
        try {
            val samples = recorder.samples()
            val analysis = EcgAnalysis.analyze(samples)
            // Wall time minus elapsed time gives the wall time at elapsed zero, and adding the
            // recorder's start yields the first sample's wall time. For example, 1,000,000 −
            // 50,000 + 40,000 = 990,000.
            val t0Ms = app.clock.wallMs() - app.clock.elapsedMs() + recorder.startElapsedMs()
            val payload = ProtocolJson.ecgSample(
                wallMs = t0Ms,
                sampleRateHz = EcgAnalysis.SAMPLE_RATE_HZ,
                samples = samples,
                rrMs = analysis.rrMs,
                hrBpm = analysis.hrBpm,
            )
            // Enqueued as a single SAMPLE record stamped with the current wall time.
            app.outbox.enqueueMany(QueueChannel.SAMPLE, listOf(payload), app.clock.wallMs())
            app.log.info(
                "ecg recorded: ${samples.size} samples, ${analysis.rTimesS.size} R waves, hr=${analysis.hrBpm}",
            )
            CollectorService.start(this, CollectorService.ACTION_UPLOAD_NOW)
            // hrBpm may be null, which selects the result-none text.
            val hr = analysis.hrBpm?.roundToInt()
            runOnUiThread {
                showResult(
                    hr?.let { getString(R.string.ecg_result, it) } ?: getString(R.string.ecg_result_none),
                    getString(R.string.ecg_saved),
                )
            }
        } catch (e: Exception) {
            // Any exception while analysing, serializing or enqueueing lands here, and the retry
            // button is still shown.
            app.log.warn("ecg save failed", e)
            val status = getString(R.string.ecg_save_failed)
            runOnUiThread { showResult(null, status) }
        }
    }

    private fun showResult(result: String?, status: String) {
        // A null result leaves resultView hidden, as begin() set it.
        result?.let {
            resultView.text = it
            resultView.visibility = View.VISIBLE
        }
        statusView.text = status
        // Shown after every outcome, and it calls begin() again.
        retryButton.visibility = View.VISIBLE
    }

    private companion object {
        /**
         * Used only in the status text; the recorder's own state decides when recording ends.
         */
        const val DURATION_S = 60
    }
}
