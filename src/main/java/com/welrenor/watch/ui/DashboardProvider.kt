/*
 * Offers the app's current dashboard to other apps through a read-only content provider. Each
 * query builds a fresh one-row cursor holding the raw JSON and its message. The cursor is tagged
 * with URI so observers of that URI can be notified. Insert, update and delete always throw.
 */
package com.welrenor.watch.ui

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import com.welrenor.watch.BuildConfig
import com.welrenor.watch.WatchApp

/** Read-only: one row with the dashboard JSON and its sync message, for other apps on the watch. */
class DashboardProvider : ContentProvider() {
    override fun onCreate(): Boolean = true

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor {
        val context = requireNotNull(context)
        val dashboard = WatchApp.of(context).dashboard
        // The columns are json then message. The projection, selection and sort arguments are
        // ignored.
        return MatrixCursor(arrayOf("json", "message")).apply {
            addRow(arrayOf<Any>(dashboard.raw, dashboard.message))
            setNotificationUri(context.contentResolver, URI)
        }
    }

    override fun getType(uri: Uri): String = "application/json"

    override fun insert(uri: Uri, values: ContentValues?): Uri? = throw UnsupportedOperationException("只读")

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int =
        throw UnsupportedOperationException("只读")

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int =
        throw UnsupportedOperationException("只读")

    companion object {
        // The authority is the application id plus .dashboard, so it follows the build's id.
        val URI: Uri = Uri.parse("content://${BuildConfig.APPLICATION_ID}.dashboard")
    }
}
