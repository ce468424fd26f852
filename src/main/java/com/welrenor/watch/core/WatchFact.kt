package com.welrenor.watch.core

/** One labelled value under a metric on the state detail screen. */
data class WatchFact(val label: String, val value: String)
