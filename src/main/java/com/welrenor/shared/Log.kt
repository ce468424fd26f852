/*
 * Log sink interface with info and warn lines; NullLog discards both kinds.
 */
package com.welrenor.shared

interface Log {
    fun info(msg: String)

    fun warn(msg: String, e: Throwable? = null)
}

/** Drops every line. */
object NullLog : Log {
    override fun info(msg: String) = Unit

    override fun warn(msg: String, e: Throwable?) = Unit
}
