package com.welrenor.watch.ui

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.robolectric.Shadows.shadowOf

/** Finds the screens' views the way a user sees them: by their text. */
object ScreenViews {
    /** Every view on the screen, depth first, for those that carry no text (images). */
    fun views(activity: Activity): List<View> {
        val found = ArrayList<View>()
        fun walk(view: View) {
            found += view
            if (view is ViewGroup) for (i in 0 until view.childCount) walk(view.getChildAt(i))
        }
        walk(activity.window.decorView)
        return found
    }

    fun all(activity: Activity): List<TextView> = views(activity).filterIsInstance<TextView>()

    /** Every text on the screen, hidden or not. */
    fun texts(activity: Activity): List<String> = all(activity).map { it.text.toString() }

    /** The texts currently visible on the screen. */
    fun shown(activity: Activity): List<String> =
        all(activity).filter { it.isShown }.map { it.text.toString() }

    fun view(activity: Activity, text: String): TextView =
        all(activity).firstOrNull { it.text.toString() == text } ?: error("no \"$text\" in ${shown(activity)}")

    fun click(activity: Activity, text: String) {
        check(view(activity, text).performClick())
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Runs the main looper until [done] holds, 10 s at most, for work that a background thread posts
     * back; [step] runs before each round, e.g. to ask again for work that was dropped.
     */
    fun waitFor(what: String = "a condition", step: () -> Unit = {}, done: () -> Boolean) {
        val until = System.currentTimeMillis() + 10_000
        while (!done()) {
            check(System.currentTimeMillis() < until) { "timed out waiting for $what" }
            step()
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }
}
