/*
 * Feeds EcgActivity generated ECG samples through Robolectric's sensor shadow. It then checks the
 * heart rate on screen and the single sample queued in the outbox. Each sample advances the system
 * clock by 8 ms, one period at 125 Hz, so 7,500 samples span exactly 60 s.
 */
package com.welrenor.watch.ui

import android.content.Context
import android.hardware.SensorManager
import android.os.Looper
import com.welrenor.shared.QueueChannel
import com.welrenor.watch.WatchApp
import java.time.Duration
import kotlin.math.exp
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSystemClock

@RunWith(RobolectricTestRunner::class)
class EcgActivityTest {
    private val app = RuntimeEnvironment.getApplication() as WatchApp
    private val sensors = shadowOf(app.getSystemService(Context.SENSOR_SERVICE) as SensorManager)
    /**
     * A shadow sensor of type ECG_TYPE. It is added to the manager inside the test, before the
     * activity is built.
     */
    private val ecg = ShadowSensor.newInstance(ECG_TYPE)

    // One 125 Hz sample: lead-off flag in values[0], the millivolts in values[3].
    private fun feed(leadOff: Boolean, mv: Double) {
        val values = floatArrayOf(if (leadOff) 1f else 0f, 0f, 0f, mv.toFloat())
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(ecg, values).build())
        ShadowSystemClock.advanceBy(Duration.ofMillis(8))
    }

    @Test
    fun sixtySecondRecordingGivesHeartRateAndQueuesSample() {
        sensors.addSensor(ecg)
        val activity = Robolectric.buildActivity(EcgActivity::class.java).setup().get()
        val looper = shadowOf(Looper.getMainLooper())
        // The sensor is registered on the activity's own thread.
        repeat(200) { if (sensors.listeners.isEmpty()) { Thread.sleep(10); looper.idle() } }
        // Lead off while the finger is not on the crown: nothing is recorded.
        repeat(250) { feed(true, 0.0) }
        // 75 bpm: an R wave every 100 samples for the whole 60 s (7,500 samples).
        repeat(7_500) { i -> val d = (i % 100) - 50; feed(false, 1.2 * exp(-d * d / 4.0)) }
        looper.idle()
        val shown = ScreenViews.shown(activity)
        assertTrue(shown.toString(), "心率 75 次/分" in shown)
        val queued = app.outbox.peek(QueueChannel.SAMPLE, 10).map { JSONObject(it.body) }
        assertEquals(listOf("ecg"), queued.map { it.getString("type") })
        val data = queued.single().getJSONObject("data")
        // All 7,500 lead-on samples are kept, and none of the 250 lead-off ones.
        assertEquals(7_500, data.getJSONArray("samples").length())
        // A 1 bpm tolerance allows for the rate estimate.
        assertEquals(75.0, data.getDouble("hr_bpm"), 1.0)
    }

    private companion object {
        const val ECG_TYPE = 69812
    }
}
