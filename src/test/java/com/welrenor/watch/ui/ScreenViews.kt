package com.welrenor.watch.ui

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.robolectric.Shadows.shadowOf

/** Finds the screens' views the way a user sees them: by their text. */
object ScreenViews {
    fun all(activity: Activity): List<TextView> {
        val found = ArrayList<TextView>()
        fun walk(view: View) {
            if (view is TextView) found += view
            if (view is ViewGroup) for (i in 0 until view.childCount) walk(view.getChildAt(i))
        }
        walk(activity.window.decorView)
        return found
    }

    /** The texts currently visible on the screen. */
    fun shown(activity: Activity): List<String> =
        all(activity).filter { it.isShown }.map { it.text.toString() }

    fun view(activity: Activity, text: String): TextView =
        all(activity).firstOrNull { it.text.toString() == text } ?: error("no \"$text\" in ${shown(activity)}")

    fun click(activity: Activity, text: String) {
        check(view(activity, text).performClick())
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Runs the main looper until [done] holds, for work that a background thread posts back. */
    fun waitFor(what: String, done: () -> Boolean) {
        val until = System.currentTimeMillis() + 10_000
        while (!done()) {
            check(System.currentTimeMillis() < until) { "timed out waiting for $what" }
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }
}
