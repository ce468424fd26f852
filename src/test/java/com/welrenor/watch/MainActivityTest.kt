/*
 * Robolectric tests of `MainActivity`: the texts it shows from the process-wide `Status`, the
 * screens and settings its buttons open, when it starts `CollectorService`, and the focus timer
 * and water log with their alarm and vibration. Tests set `Status` fields directly, build the
 * activity, read its texts with `shown` and tap them with `click`. Time moves with the main looper
 * and `ShadowSystemClock`, and the screen rereads `Status` once a second.
 */
package com.welrenor.watch

import android.Manifest
import android.app.AlarmManager
import android.hardware.SensorManager
import android.os.Looper
import android.os.Vibrator
import android.provider.Settings
import com.welrenor.stubs.AndroidKeyStoreStandIn
import com.welrenor.watch.platform.ConfigStore
import com.welrenor.watch.ui.EcgActivity
import com.welrenor.watch.ui.MainActivity
import com.welrenor.watch.ui.ScreenViews
import com.welrenor.watch.ui.ScreenViews.click
import com.welrenor.watch.ui.ScreenViews.shown
import com.welrenor.watch.ui.SelfReportActivity
import com.welrenor.watch.ui.SettingsActivity
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowSystemClock

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app get() = RuntimeEnvironment.getApplication() as WatchApp
    private val looper get() = shadowOf(Looper.getMainLooper())

    // Status is process-wide and outlives each test's application.
    @After
    fun resetStatus() {
        // Puts every field the tests set back to an unbound, disconnected default.
        Status.configured = false; Status.connected = false; Status.authFailed = false; Status.pending = 0
        Status.lastUploadWallMs = null; Status.lastHeartRate = null; Status.worn = null
        Status.missingPermissions = emptyList(); Status.selfReportForbidden = false
    }

    @Test
    fun mainScreenShowsStatusAndUpdatesItEverySecond() {
        Status.configured = true; Status.authFailed = true; Status.lastHeartRate = 72; Status.worn = true
        // An upload 90 seconds back is shown as 1 minute, so elapsed time is rounded down to whole
        // minutes.
        Status.pending = 5; Status.lastUploadWallMs = System.currentTimeMillis() - 90_000
        Status.missingPermissions = listOf(Manifest.permission.BODY_SENSORS); Status.selfReportForbidden = true
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        var texts = shown(activity)
        for (text in listOf("认证失败", "心率 72 · 已佩戴", "上次上传：1 分钟前", "待上传 5 条", "缺少权限：身体传感器（点此授权）", "认证失败，请重新绑定", "暂无状态自述权限")) {
            // The failure message lists every shown text, to help find what differs.
            assertTrue("$text in $texts", text in texts)
        }
        // No self-report button while forbidden, and no ECG button without the sensor.
        assertFalse("状态自述" in texts || "心电图" in texts)
        // Tapping the missing permissions asks for the ones not granted.
        click(activity, "缺少权限：身体传感器（点此授权）")
        // Both permissions are requested, though `Status` lists only one. The request follows what
        // is not granted, and neither is granted in this test.
        assertEquals(
            listOf(Manifest.permission.BODY_SENSORS, Manifest.permission.ACTIVITY_RECOGNITION),
            shadowOf(activity).lastRequestedPermission.requestedPermissions.toList(),
        )

        // The screen redraws from Status once a second.
        Status.configured = false; Status.missingPermissions = emptyList(); Status.selfReportForbidden = false
        // Runs the once-a-second redraw, which picks up the changed `Status`.
        looper.idleFor(Duration.ofSeconds(1))
        texts = shown(activity)
        assertTrue("未绑定" in texts && "尚未绑定，请在“账号与设置”中绑定手表" in texts && "状态自述" in texts)
        assertFalse(texts.any { it.startsWith("缺少权限") } || "暂无状态自述权限" in texts)
    }

    @Test
    fun mainButtonsOpenTheirScreens() {
        // A watch with an ECG sensor offers the recording.
        val ecg = ShadowSensor.newInstance(69812).also { shadowOf(it).setName("ECG_RAW_PRO") }
        // The sensor is added before the activity is built, so the ECG button is there on first
        // draw.
        shadowOf(app.getSystemService(SensorManager::class.java)).addSensor(ecg)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val started = shadowOf(app)
        // Each click starts one activity, and `nextStartedActivity` takes them in order.
        for ((button, screen) in listOf("账号与设置" to SettingsActivity::class.java, "状态自述" to SelfReportActivity::class.java, "心电图" to EcgActivity::class.java)) {
            click(activity, button)
            assertEquals(screen.name, started.nextStartedActivity.component?.className)
        }
        click(activity, "允许表冠光标显示")
        val overlay = started.nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, overlay.action)
        // The overlay settings intent names this app by a `package:` URI.
        assertEquals("package:${app.packageName}", overlay.dataString)
        // Once the overlay is allowed the button goes away.
        ShadowSettings.setCanDrawOverlays(true)
        // The next redraw reads the overlay permission again and hides the button.
        looper.idleFor(Duration.ofSeconds(1))
        assertFalse("允许表冠光标显示" in shown(activity))
    }

    @Test
    fun collectionStartsOnlyForAWatchThatMayCollect() {
        Robolectric.buildActivity(MainActivity::class.java).setup()
        // With no account saved, no service is started.
        assertNull(shadowOf(app).nextStartedService)

        AndroidKeyStoreStandIn.install()
        // The unbound screen above spent the dashboard's refresh slot, so the bound one below does
        // not reach for the cloud.
        app.configStore.save(ConfigStore.DEFAULT_BASE_URL, 7, "device-token")
        // With a base URL, id and token saved, building the screen starts the collector.
        Robolectric.buildActivity(MainActivity::class.java).setup()
        assertEquals(CollectorService::class.java.name, shadowOf(app).nextStartedService.component?.className)
    }

    @Test
    fun focusTimerAndWaterLog() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
        click(activity, "开始专注 25 分钟")
        assertTrue("自由专注 · 剩余 25:00" in shown(activity))
        // Starting the timer schedules exactly one alarm.
        assertEquals(1, alarms.scheduledAlarms.size)

        // One second short of five minutes, so the whole seconds shown do not hang on a millisecond.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(299))
        click(activity, "暂停专注")
        assertTrue("自由专注 · 剩余 20:00（已暂停）" in shown(activity))
        // Pausing cancels the alarm.
        assertTrue(alarms.scheduledAlarms.isEmpty())
        // Paused time does not count.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(5))
        click(activity, "继续专注")
        // The remaining time is unchanged after five paused minutes.
        assertTrue("自由专注 · 剩余 20:00" in shown(activity))
        assertEquals(1, alarms.scheduledAlarms.size)
        ShadowSystemClock.advanceBy(Duration.ofMinutes(4))
        click(activity, "结束专注")
        // It ran 299 s plus 4 minutes, which is 539 s, shown as 8 whole minutes.
        assertTrue("本次专注 8 分钟" in shown(activity))
        assertTrue(alarms.scheduledAlarms.isEmpty() && "开始专注 25 分钟" in shown(activity))

        click(activity, "喝水 +250 ml")
        click(activity, "喝水 +250 ml")
        assertTrue("今日饮水 500 ml" in shown(activity))
        // Three undos after two drinks stop at 0 ml, never going below zero.
        repeat(3) { click(activity, "撤销喝水") }
        assertTrue("今日饮水 0 ml" in shown(activity))
    }

    @Test
    fun focusAlarmBuzzesOnlyWhenTheFocusHasRunOut() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val vibrator = shadowOf(app.getSystemService(Vibrator::class.java))
        click(activity, "开始专注 25 分钟")
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
        // Starting the timer left exactly one alarm, whose `PendingIntent` is fired by hand below.
        val alarm = alarms.scheduledAlarms.single()
        // Delivered early (as an alarm left from an earlier, longer session would be): no buzz.
        alarm.operation!!.send()
        // Runs the alarm's receiver on the main looper.
        looper.idle()
        assertFalse(vibrator.isVibrating)

        // Twenty-five minutes after the start the focus has run out, so the same alarm now buzzes.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(25))
        alarm.operation!!.send()
        looper.idle()
        assertTrue(vibrator.isVibrating)
        // An Android vibration pattern alternates off and on times starting with a delay: no
        // delay, 180 ms on, 120 ms off, 180 ms on.
        assertEquals(listOf(0L, 180L, 120L, 180L), vibrator.pattern.toList())
    }
}
