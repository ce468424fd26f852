/*
 * Exercises the watch-face side of the app. This covers the timeline PNG drawn into the external
 * files dir and copied into a MediaStore Downloads entry, and the crown overlay window that
 * depends on the launcher reporting the current face. It also covers DashboardProvider serving the
 * dashboard to other apps. The first timeline comes from work begun at application start. Later
 * changes are triggered through app.dashboard.resetIdentity, app.faceSync and app.faceCrown.
 * Native graphics mode is used where the PNG bytes must change with what is drawn.
 */
package com.welrenor.watch.ui

import android.app.AppOpsManager
import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.content.ContentProvider
import android.content.ContentValues
import android.database.ContentObserver
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.os.PowerManager
import android.os.Process
import android.provider.MediaStore
import android.text.format.DateFormat
import android.view.WindowManager
import com.welrenor.watch.WatchApp
import java.time.Duration
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowUsageStatsManager.EventBuilder
import org.robolectric.shadows.ShadowWindowManagerImpl

@RunWith(RobolectricTestRunner::class)
class WatchFaceTest {
    private val app get() = RuntimeEnvironment.getApplication() as WatchApp
    private val looper get() = shadowOf(Looper.getMainLooper())

    /** The test plays the launcher: it reports which face is current. */
    class LauncherFaceInfo : ContentProvider() {
        // Any call method gets the face name under key_current_watch_face_name. The other provider
        // operations return null or 0.
        override fun call(method: String, arg: String?, extras: Bundle?) =
            Bundle().apply { putString("key_current_watch_face_name", "Personal OS Day Ring") }
        override fun onCreate() = true
        override fun query(uri: Uri, p: Array<out String>?, s: String?, a: Array<out String>?, o: String?) = null
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun update(uri: Uri, values: ContentValues?, s: String?, a: Array<out String>?) = 0
        override fun delete(uri: Uri, s: String?, a: Array<out String>?) = 0
    }

    // Real drawing, so that what the picture shows decides whether it is written again.
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Test
    fun timelineImageIsWrittenAgainAfterADashboardChange() {
        // Downloads is reached through the host's own resolver, as the app's start does.
        val image = File(app.getExternalFilesDir(null), "watchface/timeline.png")
        // The first image is written without the test triggering anything.
        ScreenViews.waitFor("the first timeline") { image.exists() }
        val first = image.readBytes()

        // Another clock format changes the picture; the dashboard's change redraws it.
        ShadowSettings.set24HourTimeFormat(!DateFormat.is24HourFormat(app))
        // resetIdentity counts as a dashboard change, which starts a redraw.
        app.dashboard.resetIdentity()
        looper.idle()
        val resolver = shadowOf(app.contentResolver)
        // Reads the bytes behind the latest MediaStore update, or null while that entry cannot be
        // opened.
        fun downloaded() = resolver.updateStatements.lastOrNull()?.let { update ->
            runCatching { app.contentResolver.openInputStream(update.uri)!!.use { it.readBytes() } }.getOrNull()
        }
        ScreenViews.waitFor("the new timeline in Downloads") {
            // Done only when the file differs from the first picture and the Downloads copy
            // matches it byte for byte.
            image.readBytes().let { !it.contentEquals(first) && downloaded()?.contentEquals(it) == true }
        }
        // One Downloads entry, inserted pending and released after each write.
        val insert = resolver.insertStatements.single().contentValues
        assertEquals("personal_os_day_ring_timeline.png", insert.getAsString(MediaStore.Downloads.DISPLAY_NAME))
        assertEquals("Download/WelreNor/", insert.getAsString(MediaStore.Downloads.RELATIVE_PATH))
        assertEquals(1, insert.getAsInteger(MediaStore.Downloads.IS_PENDING))
        assertEquals(0, resolver.updateStatements.last().contentValues.getAsInteger(MediaStore.Downloads.IS_PENDING))
    }

    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Test
    fun timelineReturnsToDownloadsAfterTheUserDeletesIt() {
        val resolver = shadowOf(app.contentResolver)
        ScreenViews.waitFor("the first timeline in Downloads") { resolver.updateStatements.isNotEmpty() }
        // Deletes the Downloads entry, as a user would.
        app.contentResolver.delete(resolver.updateStatements.last().uri, null, null)
        // The next picture finds its entry gone; the one after goes to a new entry.
        ShadowSettings.set24HourTimeFormat(!DateFormat.is24HourFormat(app))
        app.dashboard.resetIdentity()
        looper.idle()
        // A second trigger is needed, because the write after deletion only finds the entry gone.
        app.faceSync.refreshWhenHome()
        val image = File(app.getExternalFilesDir(null), "watchface/timeline.png")
        ScreenViews.waitFor("the timeline in a new Downloads entry") {
            // A second insert means a new entry was made, and its content must match the current
            // file.
            resolver.insertStatements.size == 2 && runCatching {
                app.contentResolver.openInputStream(resolver.updateStatements.last().uri)!!.use { it.readBytes() }
            }.getOrNull()?.contentEquals(image.readBytes()) == true
        }
    }

    @Test
    fun crownInputIsAttachedOverTheVisibleDialOnlyWhileEnabled() {
        // Registers LauncherFaceInfo under the launcher's authority, so the app's call gets the
        // face name.
        Robolectric.buildContentProvider(LauncherFaceInfo::class.java)
            .create("com.heytap.wearable.launcher.watchface.CurrentWatchfaceInfo")
        // Usage access is allowed and a launcher resume is recorded one second ago, so the app
        // sees the launcher in front.
        shadowOf(app.getSystemService(AppOpsManager::class.java))
            .setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.packageName, AppOpsManager.MODE_ALLOWED)
        shadowOf(app.getSystemService(UsageStatsManager::class.java)).addEvent(
            EventBuilder.buildEvent().setPackage("com.heytap.wearable.launcher").setClass("com.heytap.wearable.launcher.Launcher")
                .setEventType(UsageEvents.Event.ACTIVITY_RESUMED).setTimeStamp(System.currentTimeMillis() - 1_000).build(),
        )
        val power = shadowOf(app.getSystemService(PowerManager::class.java)).apply { setIsInteractive(true) }
        // Overlay permission lets the crown add its window.
        ShadowSettings.setCanDrawOverlays(true)
        // The launcher's answer is cached briefly; an earlier "not selected" runs out.
        ScreenViews.waitFor("the dial to show") { app.faceSync.dialVisible() }

        val windows = Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(WindowManager::class.java))
        val crown = app.faceCrown
        crown.enabled = true
        // Exactly one window is added: the crown's input view over the dial.
        assertEquals(1, windows.views.size)
        // The poll takes it away while the screen is off and brings it back after.
        power.setIsInteractive(false)
        // Two seconds of looper time let the poll run and see the screen off.
        looper.idleFor(Duration.ofSeconds(2))
        assertTrue(windows.views.isEmpty())
        power.setIsInteractive(true)
        looper.idleFor(Duration.ofSeconds(2))
        assertEquals(1, windows.views.size)
        // Turning the crown off removes it at once, and the poll keeps it off.
        crown.enabled = false
        // Disabling removes the window at once, without any idling.
        assertTrue(windows.views.isEmpty())
        looper.idleFor(Duration.ofSeconds(2))
        assertTrue(windows.views.isEmpty())
    }

    @Test
    fun dashboardIsServedToOtherApps() {
        val resolver = app.contentResolver
        // Reads the single row: column 0 holds the dashboard JSON and column 1 the message.
        fun row() = resolver.query(DashboardProvider.URI, null, null, null, null)!!.use {
            assertTrue(it.moveToFirst())
            JSONObject(it.getString(0)) to it.getString(1)
        }
        // An unbound watch serves an empty JSON object.
        assertEquals(0, row().first.length())
        var changed = false
        resolver.registerContentObserver(DashboardProvider.URI, false, object : ContentObserver(null) {
            override fun onChange(selfChange: Boolean) { changed = true }
        })
        // Unbound, a refresh only changes the message, and readers are told.
        app.dashboard.refresh()
        looper.idle()
        assertTrue(changed)
        // The message is the unbound prompt to bind with the phone.
        assertEquals("请先使用手机绑定手表", row().second)
    }
}
