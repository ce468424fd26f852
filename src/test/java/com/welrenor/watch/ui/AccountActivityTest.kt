/*
 * Drives AccountActivity under Robolectric against a CloudStandIn server. It covers binding by QR
 * code and polling, the consent checkbox, code expiry, unbinding and the version check. Each test
 * installs AndroidKeyStoreStandIn and starts a fresh cloud. @After stops the cloud and clears both
 * the stored account and the app's account state. The main looper is pumped by hand with idleFor
 * and waitFor, so delayed polls run only when the test moves the clock.
 */
package com.welrenor.watch.ui

import android.app.AlertDialog
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.widget.CheckBox
import android.widget.ImageView
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import com.welrenor.stubs.AndroidKeyStoreStandIn
import com.welrenor.stubs.CloudStandIn
import com.welrenor.watch.CollectorService
import com.welrenor.watch.WatchApp
import com.welrenor.watch.ui.ScreenViews.all
import com.welrenor.watch.ui.ScreenViews.click
import com.welrenor.watch.ui.ScreenViews.texts
import com.welrenor.watch.ui.ScreenViews.views
import com.welrenor.watch.ui.ScreenViews.waitFor
import java.time.Duration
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
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowSystemClock

@RunWith(RobolectricTestRunner::class)
class AccountActivityTest {
    /**
     * A getter rather than a stored value, so every access reads the application Robolectric
     * created for the current test.
     */
    private val app get() = RuntimeEnvironment.getApplication() as WatchApp
    private val looper get() = shadowOf(Looper.getMainLooper())
    private lateinit var cloud: CloudStandIn

    @Before
    fun start() {
        AndroidKeyStoreStandIn.install()
        cloud = CloudStandIn().start()
    }

    @After
    fun stop() {
        cloud.stop()
        // Status is process-wide and Robolectric keeps the process between tests: leave it unbound.
        app.configStore.clearAccount()
        app.resetAccount()
    }

    /**
     * setup() runs create, start, postCreate, resume and visible, so the returned activity is
     * already resumed and its resume-time work has begun.
     */
    private fun open() = Robolectric.buildActivity(AccountActivity::class.java).setup().get()

    /**
     * nextStartedService removes the intent it returns, so each call checks one start recorded
     * since the previous call, and returns null when none is left.
     */
    private fun started() = shadowOf(app).nextStartedService?.component?.className
    private fun stopped() = shadowOf(app).nextStoppedService?.component?.className

    @Test
    fun bindingWaitsForThePhoneThenEnrollsAndCollects() {
        val screen = open()
        click(screen, "生成绑定码")
        // The QR image appears only after background work posts back, so the looper is pumped
        // until an ImageView exists.
        waitFor { views(screen).any { it is ImageView } }
        // The phone scans the QR code and opens its address.
        val qr = (views(screen).first { it is ImageView } as ImageView).drawable as BitmapDrawable
        // Copies the bitmap as 240 x 240 ARGB pixels, the size this test expects. ZXing then
        // binarizes the luminance and decodes the bind URI the phone would open.
        val pixels = IntArray(240 * 240).also { qr.bitmap.getPixels(it, 0, 240, 0, 0, 240, 240) }
        val uri = QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(240, 240, pixels)))).text
        // The first poll, one interval later, comes before the phone confirms.
        looper.idleFor(Duration.ofSeconds(5))
        waitFor { "等待手机确认" in texts(screen) }
        // Until the phone confirms, nothing is stored.
        assertNull(app.configStore.load())

        cloud.phoneConfirms(uri)
        looper.idleFor(Duration.ofSeconds(5))
        waitFor { screen.isFinishing }
        // Confirmation leaves exactly one device in the cloud, and its id becomes the stored
        // device id.
        assertEquals(cloud.devices.keys.single(), app.configStore.load()!!.deviceId)
        assertEquals(cloud.userId, app.configStore.userId())
        // A completed enrolment starts CollectorService.
        assertEquals(CollectorService::class.java.name, started())
    }

    @Test
    fun consentFollowsTheServerOnResumeAndTheCheckbox() {
        // Enrols directly from a bind result, skipping the QR flow.
        app.configStore.enroll(cloud.bind(), true)
        val device = cloud.devices.values.single()
        // Withdrawn on the phone meanwhile: the screen takes the server's value when it resumes.
        device.consent = false
        val screen = open()
        val box = all(screen).filterIsInstance<CheckBox>().single()
        waitFor { !box.isChecked }
        assertFalse(app.configStore.canCollect())
        assertEquals(CollectorService::class.java.name, stopped())

        box.performClick()
        // The test treats the box becoming enabled again as the server request having finished.
        waitFor { box.isEnabled }
        assertTrue(device.consent && app.configStore.canCollect() && box.isChecked)
        assertEquals(CollectorService::class.java.name, started())

        // Off takes effect locally before the server answers.
        box.performClick()
        assertFalse(app.configStore.canCollect())
        assertEquals(CollectorService::class.java.name, stopped())
        waitFor { box.isEnabled }
        assertFalse(device.consent)

        // On waits for the server: refused (the device was revoked), consent stays off.
        cloud.devices.clear()
        box.performClick()
        waitFor { box.isEnabled }
        assertFalse(box.isChecked || app.configStore.canCollect())
        // No start was recorded after the stop that was popped earlier.
        assertNull(started())
    }

    @Test
    fun anUnconfirmedCodeExpiresOnTheWatchsClock() {
        val screen = open()
        click(screen, "生成绑定码")
        waitFor { views(screen).any { it is ImageView } }
        // The watch's clock moves past the 600 s deadline before the first poll: it gives up without asking.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(600))
        // The clock is already 600 s past the code's creation, and idleFor adds 5 s more. The
        // first poll therefore runs at 605 s.
        looper.idleFor(Duration.ofSeconds(5))
        assertTrue("绑定码已过期，请重新生成" in texts(screen))
        assertNull(app.configStore.load())
    }

    @Test
    fun unbindLogsOutThenForgetsTheAccount() {
        app.configStore.enroll(cloud.bind(), true)
        val screen = open()
        click(screen, "退出并解绑")
        // Unbinding happens only after the dialog's positive button is pressed.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitFor { app.configStore.load() == null }
        // The server revoked the device on logout.
        assertTrue(cloud.devices.isEmpty())
        assertNull(app.configStore.userId())
        assertTrue("生成绑定码" in texts(screen))
    }

    @Test
    fun versionCheckShowsTheServersAnswer() {
        val screen = open()
        fun check(release: JSONObject?): String {
            // A null release stops the cloud, so the request fails and the connection-failure text
            // can be checked.
            if (release != null) cloud.release = release else cloud.stop()
            click(screen, "版本与连接诊断")
            // Waits until the progress text disappears, meaning the check has finished either way.
            waitFor { "正在检测…" !in texts(screen) }
            return texts(screen).joinToString("\n")
        }
        // The literal text "null" counts as no release; only a version_code above this build's (0.6.1 / 11) offers an update.
        assertTrue("暂未发布更新目录" in check(JSONObject().put("version", "null")))
        assertTrue("可更新至 0.7.0" in check(JSONObject().put("version", "0.7.0").put("version_code", 12)))
        val own = check(JSONObject().put("version", "0.6.1").put("version_code", 11))
        assertTrue("当前 0.6.1" in own && "已是当前发布版本" in own)
        assertTrue("连接检测失败" in check(null))
    }
}
