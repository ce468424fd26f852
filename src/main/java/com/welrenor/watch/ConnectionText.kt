/*
 * Turns the shared Status flags into the connection text shown in the app and in the ongoing
 * notification.
 */
package com.welrenor.watch

import android.content.Context

object ConnectionText {
    fun label(context: Context): String = context.getString(
        when {
            !Status.configured -> R.string.conn_unconfigured
            Status.authFailed -> R.string.conn_auth_failed
            Status.connected -> R.string.conn_connected
            else -> R.string.conn_disconnected
        },
    )

    fun notification(context: Context): String {
        var text = label(context)
        if (Status.configured && !Status.authFailed) {
            text = context.getString(R.string.notification_with_pending, text, Status.pending)
        }
        return text
    }
}
