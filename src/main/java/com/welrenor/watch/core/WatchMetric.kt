/*
 * Four metrics, each carrying a key, a display title, an algorithm name, a version and a freshness
 * window in minutes.
 */
package com.welrenor.watch.core

enum class WatchMetric(val key: String, val title: String, val algorithm: String, val version: String, val freshMinutes: Int) { ENERGY("energy", "精力", "daily-energy", "1", 35), FOCUS("focus", "专注", "continuity", "1", 10), INTERRUPTION("interruption_cost", "打断开销", "hicm", "1.1", 10), LOAD("load", "负荷", "carried-pending", "3", 15) }
