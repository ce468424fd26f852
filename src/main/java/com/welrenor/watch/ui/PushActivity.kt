/*
 * Shows a pushed message as a popup: the title in bold, then the body when it is non-empty. The OK
 * button cancels the notification by its op id, if there is one, and closes the popup. The extra
 * keys are private, so within this code only the companion's intent writes them, and callers build
 * the popup through it.
 */
package com.welrenor.watch.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.MotionEvent
import android.widget.ScrollView
import com.welrenor.watch.Notifier
import com.welrenor.watch.R

/** Popup for a pushed notification; OK dismisses the notification too. */
class PushActivity : Activity() {
    private lateinit var scroll: ScrollView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val page = Ui.page(this)
        scroll = page.scroll
        // A missing title shows as an empty line rather than failing.
        page.column.addView(Ui.text(this, intent.getStringExtra(EXTRA_TITLE).orEmpty(), Ui.TITLE_SP, bold = true), Ui.row(this, topDp = 0))
        intent.getStringExtra(EXTRA_BODY)?.takeIf { it.isNotEmpty() }?.let {
            page.column.addView(Ui.text(this, it), Ui.row(this))
        }
        page.column.addView(
            Ui.button(this, getString(R.string.push_ok), primary = true) {
                // Without an op id the popup closes without cancelling anything.
                intent.getStringExtra(EXTRA_OP_ID)?.let { Notifier(this).cancel(it) }
                finish()
            },
            Ui.row(this, topDp = 12),
        )
        setContentView(page.scroll)
    }

    /**
     * Crown turns scroll the page; events it does not handle go to the default handler.
     */
    override fun onGenericMotionEvent(event: MotionEvent): Boolean =
        Ui.rotaryScroll(scroll, event) || super.onGenericMotionEvent(event)

    companion object {
        private const val EXTRA_OP_ID = "op_id"
        private const val EXTRA_TITLE = "title"
        private const val EXTRA_BODY = "body"

        // Started from the service, so the popup opens in a task of its own.
        fun intent(context: Context, opId: String, title: String, body: String?): Intent =
            Intent(context, PushActivity::class.java)
                .putExtra(EXTRA_OP_ID, opId)
                .putExtra(EXTRA_TITLE, title)
                .putExtra(EXTRA_BODY, body)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    }
}
