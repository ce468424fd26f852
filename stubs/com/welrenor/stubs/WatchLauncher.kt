/*
 * The start: runs the watch app on this host the way the watch's launcher would. Robolectric (the host)
 * builds WatchApp from the manifest; this puts the key store and cloud stand-ins in place, starts the
 * activity the launcher intent names (MainActivity), lets it run a few seconds, prints the texts on
 * screen and saves a screenshot to target/watch-main.png.
 *
 *   mvn -B test -Dtest=WatchLauncher
 *
 * Surefire's default includes (*Test, *Tests, Test*, *TestCase) leave it out of the plain test run.
 */
package com.welrenor.stubs

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w227dp-h227dp-round-watch-xhdpi")
class WatchLauncher {
    @Test
    fun run() {
        AndroidKeyStoreStandIn.install()
        val cloud = CloudStandIn().start()
        try {
            val app = RuntimeEnvironment.getApplication()
            val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
            @Suppress("UNCHECKED_CAST")
            val start = Class.forName(intent.component!!.className) as Class<out Activity>
            val activity = Robolectric.buildActivity(start, intent).setup().get()
            // About three seconds of the watch's time and of real time for the app's own threads.
            repeat(30) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
                Thread.sleep(100)
            }
            val texts = mutableListOf<String>()
            fun walk(v: View) {
                if (v is TextView && v.isShown && v.text.isNotBlank()) texts += v.text.toString()
                if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
            }
            val root = activity.window.decorView
            walk(root)
            println("${start.simpleName} shows:\n" + texts.joinToString("\n") { "  $it" })
            val shot = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(shot))
            val file = File("target/watch-main.png")
            file.outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("screenshot: ${file.absolutePath}")
        } finally {
            cloud.stop()
        }
    }
}
