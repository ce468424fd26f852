/*
 * Checks SettingsActivity in two states. With a stored account, it shows a URL, id and token form
 * that saves only ConfigStore.DEFAULT_BASE_URL and then starts CollectorService with
 * ACTION_CONFIG_CHANGED. With no account, the form is absent and only the crown toggle is shown;
 * the toggle flips app.faceCrown.enabled.
 */
package com.welrenor.watch.ui

import android.widget.EditText
import com.welrenor.stubs.AndroidKeyStoreStandIn
import com.welrenor.watch.CollectorService
import com.welrenor.watch.WatchApp
import com.welrenor.watch.platform.ConfigStore
import com.welrenor.watch.ui.ScreenViews.click
import com.welrenor.watch.ui.ScreenViews.shown
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SettingsActivityTest {
    private val app get() = RuntimeEnvironment.getApplication() as WatchApp

    @Test
    fun legacyFormSavesOnlyTheTrialServer() {
        AndroidKeyStoreStandIn.install()
        app.configStore.save(ConfigStore.DEFAULT_BASE_URL, 7, "old-token")
        val activity = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        // Destructures the first three EditTexts in view order: URL, id and token.
        val (url, id, token) = ScreenViews.all(activity).filterIsInstance<EditText>()
        assertEquals(ConfigStore.DEFAULT_BASE_URL, url.text.toString())
        assertEquals("7", id.text.toString())
        // The token field is left empty and only its hint is shown, so the stored token is never
        // displayed.
        assertEquals("留空则保留已存的令牌", token.hint.toString())

        url.setText("https://elsewhere.example/api")
        click(activity, "保存")
        // A different host is refused: an error shows and the screen stays open.
        assertTrue("保存失败" in shown(activity))
        assertFalse(activity.isFinishing)

        // The trailing slash is dropped on save, as the loaded baseUrl shows below.
        url.setText(ConfigStore.DEFAULT_BASE_URL + "/")
        id.setText("42")
        token.setText(" new-token ")
        click(activity, "保存")
        assertTrue(activity.isFinishing)
        assertEquals(ConfigStore.DEFAULT_BASE_URL, app.configStore.load()?.baseUrl)
        assertEquals(42L, app.configStore.load()?.deviceId)
        // Surrounding spaces are trimmed from the token.
        assertEquals("new-token", app.configStore.load()?.token)
        val service = shadowOf(app).nextStartedService
        assertEquals(CollectorService::class.java.name, service.component?.className)
        assertEquals(CollectorService.ACTION_CONFIG_CHANGED, service.action)
    }

    @Test
    fun unboundWatchHasNoFormAndTheCrownToggleFlips() {
        val activity = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        assertFalse("保存" in shown(activity))
        // faceCrown.enabled starts true, and the toggle's label names the current state.
        assertTrue(app.faceCrown.enabled)
        click(activity, "表冠回看：开启")
        assertFalse(app.faceCrown.enabled)
        click(activity, "表冠回看：关闭")
        assertTrue(app.faceCrown.enabled && "表冠回看：开启" in shown(activity))
    }
}
