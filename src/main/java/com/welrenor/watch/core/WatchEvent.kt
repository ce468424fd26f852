/*
 * A calendar event with an id, a title, a start, an end, a category and a calendar id.
 */
package com.welrenor.watch.core

data class WatchEvent(val id: String, val title: String, val start: Long, val end: Long, val category: String = "other", val calendarId: String = "")
