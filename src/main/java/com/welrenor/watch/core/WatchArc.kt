package com.welrenor.watch.core

/** 以分钟计的一段圆弧及其类别。 */
data class WatchArc(val startMinute: Double, val endMinute: Double, val category: String)
