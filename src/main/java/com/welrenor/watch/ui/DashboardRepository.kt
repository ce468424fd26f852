/*
 * Keeps a watch dashboard model in memory, loaded at construction from a per-partition cache file
 * and refreshed from the server on one background thread. refresh fetches the snapshot, outlook,
 * today's schedule and two days of per-metric records, wraps them with envelope, and hands the
 * result to publish. publish then, on the main thread, swaps the history, rebuilds the model
 * through install and notifies listeners and the content provider through changed. The partition
 * is captured before the worker starts and checked again after each response and before each
 * publish, so data fetched for one account is dropped once the partition changes.
 */
package com.welrenor.watch.ui

import android.os.Handler
import android.os.Looper
import android.util.AtomicFile
import com.welrenor.shared.ServerConfig
import com.welrenor.watch.WatchApp
import com.welrenor.watch.core.WatchDashboard
import com.welrenor.watch.core.WatchMetric
import java.io.File
import java.time.LocalDate
import java.time.ZoneId
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

class DashboardRepository(private val app: WatchApp) {
    /**
     * A single daemon thread runs refreshes one after another and does not keep the process alive.
     */
    private val worker = Executors.newSingleThreadExecutor { task -> Thread(task, "watch-dashboard").apply { isDaemon = true } }
    private val main = Handler(Looper.getMainLooper())
    /**
     * Set while a refresh is in flight; it is cleared in the worker's finally block, or directly
     * when no config exists.
     */
    private val busy = AtomicBoolean(false)
    private val listeners = CopyOnWriteArraySet<() -> Unit>()
    @Volatile var model = WatchDashboard()
        private set
    @Volatile var message = "正在同步"
        private set
    @Volatile var raw = "{}"
        private set
    /**
     * These three are written on refresh's calling thread and inside main-thread posts; refresh
     * copies history and historyAt into locals before handing work to the worker.
     */
    private var lastAttempt = 0L
    private var history = JSONArray()
    private var historyAt = 0L

    // Resolved on every access so it always follows the current account partition.
    private val cache: AtomicFile
        get() = AtomicFile(
            File(app.filesDir, "dashboard-${app.configStore.partition()}.json")
        )

    init {
        try {
            // Any failure here, such as a missing file or bad JSON, is swallowed, which leaves the
            // default model and the initial message.
            val cached = cache.openRead().bufferedReader(Charsets.UTF_8).use { it.readText() }
            val envelope = JSONObject(cached)
            // Cached records seed history, but historyAt stays 0, so the first refresh that finds
            // state data fetches records again.
            history = envelope.optJSONArray("records") ?: JSONArray()
            install(envelope)
            message = "上次同步"
        } catch (_: Throwable) {
        }
    }

    /**
     * Clears in-memory state without deleting the cache file; zeroing lastAttempt lets the next
     * refresh pass the throttle.
     */
    fun resetIdentity() {
        model = WatchDashboard()
        raw = "{}"
        history = JSONArray()
        lastAttempt = 0L
        historyAt = 0L
        message = "请同步新账号"
        changed()
    }

    fun observe(listener: () -> Unit) {
        listeners += listener
    }

    fun remove(listener: () -> Unit) {
        listeners -= listener
    }

    fun refresh(force: Boolean = false) {
        val now = System.currentTimeMillis()
        // Throttle: with lastAttempt at 1,000,000 ms and now at 1,100,000 ms, 100,000 < 120,000,
        // so the call returns; force skips this check.
        if (!force && now - lastAttempt < 120_000) return
        if (!busy.compareAndSet(false, true)) return
        lastAttempt = now
        val config = app.configStore.load()
        if (config == null) {
            // This path returns before the worker's finally block, so busy has to be released
            // here.
            busy.set(false)
            message = "请先使用手机绑定手表"
            changed()
            return
        }
        val partition = app.configStore.partition()
        // The getter builds the file name from the current partition, so it is captured now to
        // keep the write aimed at this refresh's partition.
        val atomic = cache
        val previousHistory = history
        val previousHistoryAt = historyAt
        worker.execute {
            try {
                try {
                var refreshedHistory = previousHistory
                var refreshedHistoryAt = previousHistoryAt
                // The snapshot is required, so a 403 throws instead of returning null; a null body
                // becomes an empty object.
                val snapshot = JSONObject(fetch(config, partition, "/api/v1/snapshot", false) ?: "{}")
                val outlook = fetch(config, partition, "/api/v1/state/outlook", true)?.let { JSONObject(it) }
                val today = LocalDate.now()
                val zone = ZoneId.systemDefault()
                val todayStart = today.atStartOfDay(zone).toInstant()
                val yesterdayStart = today.minusDays(1).atStartOfDay(zone).toInstant()
                val tomorrowStart = today.plusDays(1).atStartOfDay(zone).toInstant()
                // Events are requested only when the snapshot has a schedule object, and calendars
                // only when events came back.
                val events = if (snapshot.optJSONObject("schedule") != null)
                    fetch(config, partition, "/api/v1/schedule/events?from=$todayStart&to=$tomorrowStart", true)?.let { JSONArray(it) }
                else
                    null
                val calendars = if (events != null)
                    fetch(config, partition, "/api/v1/schedule/calendars", true)?.let { JSONArray(it) }
                else
                    null
                // Without a state array, old records are cleared so they are not shown next to the
                // new snapshot.
                if (snapshot.optJSONArray("state") == null) refreshedHistory = JSONArray()
                val immediate = envelope(snapshot, outlook, events, calendars, refreshedHistory, now)
                // The first publish shows the fresh snapshot with the old records before the
                // slower per-metric record loop runs.
                publish(immediate, partition, refreshedHistory, refreshedHistoryAt)
                // Records are refetched when forced or when older than 15 minutes (900,000 ms); a
                // historyAt of 0 always qualifies.
                if (snapshot.optJSONArray("state") != null && (force || now - refreshedHistoryAt > 15L * 60 * 1000)) {
                    refreshedHistory = JSONArray()
                    for (metric in WatchMetric.entries) {
                        // Each metric makes two requests, one for yesterday and one for today,
                        // split at local midnight in the system zone, with up to 2000 rows each.
                        for ((start, end) in listOf(yesterdayStart to todayStart, todayStart to tomorrowStart)) {
                            val response = fetch(config, partition, "/api/v1/state/records?metric=${metric.key}&algorithm=${metric.algorithm}&algorithm_version=${metric.version}&from=$start&to=$end&limit=2000", true)
                            response?.let {
                                val array = JSONArray(it)
                                for (index in 0 until array.length()) refreshedHistory.put(array.get(index))
                            }
                        }
                    }
                    refreshedHistoryAt = now
                }
                // This check runs before the second publish and the cache write, so records from
                // an old account never reach the new partition's state.
                if (partition != app.configStore.partition()) throw IllegalStateException("账号已切换")
                val envelope = envelope(snapshot, outlook, events, calendars, refreshedHistory, now)
                publish(envelope, partition, refreshedHistory, refreshedHistoryAt)
                // finishWrite commits the new file; failWrite discards the partial write, and the
                // rethrow lets the outer handler report it.
                val writer = atomic.startWrite()
                try {
                    writer.write(envelope.toString().toByteArray(Charsets.UTF_8))
                    atomic.finishWrite(writer)
                } catch (error: Exception) {
                    atomic.failWrite(writer)
                    throw error
                }
                } catch (error: Exception) {
                    // Errors raised after the partition has changed are dropped without a message
                    // or a log entry.
                    if (partition == app.configStore.partition()) {
                        main.post {
                            if (partition == app.configStore.partition()) {
                                // The message is chosen by substring, so fetch's "HTTP 401"
                                // selects the first branch; model.syncedAt > 0 means earlier data
                                // is still on screen.
                                message = when {
                                    error.message?.contains("401") == true -> "设备令牌已失效"
                                    error.message?.contains("403") == true -> "需要读取授权"
                                    model.syncedAt > 0 -> "离线 · 显示上次数据"
                                    else -> "暂时无法同步"
                                }
                                changed()
                            }
                        }
                        app.log.warn("watch dashboard refresh failed", error)
                    }
                }
            } finally {
                // This runs on success, on failure and after dropped errors, always releasing busy
                // and notifying listeners.
                busy.set(false)
                changed()
            }
        }
    }

    /**
     * Blocks the worker thread. For an optional call a 403 yields null; any other non-success code
     * throws "HTTP <code>", which refresh's message matching reads.
     */
    private fun fetch(config: ServerConfig, partition: String, path: String, optional: Boolean): String? {
        val request = Request.Builder()
            .url(config.httpUrl(path))
            .header("Authorization", "Bearer ${config.token}")
            .build()
        return app.http.newCall(request).execute().use { response ->
            if (optional && response.code == 403) return null
            if (!response.isSuccessful) error("HTTP ${response.code}")
            if (partition != app.configStore.partition()) error("账号已切换")
            response.body?.string()
        }
    }

    private fun envelope(
        snapshot: JSONObject,
        outlook: JSONObject?,
        events: JSONArray?,
        calendars: JSONArray?,
        records: JSONArray,
        syncedAt: Long
    ): JSONObject =
        JSONObject()
            .put("snapshot", snapshot)
            .put("outlook", outlook ?: JSONObject.NULL)
            .put("events", events ?: JSONObject.NULL)
            .put("calendars", calendars ?: JSONObject.NULL)
            .put("records", records)
            .put("syncedAt", syncedAt)

    /**
     * Runs on the main thread and skips results whose partition no longer matches; this keeps
     * history and model consistent for listeners.
     */
    private fun publish(saved: JSONObject, partition: String, records: JSONArray, recordsAt: Long) {
        main.post {
            if (partition != app.configStore.partition()) return@post
            history = records
            historyAt = recordsAt
            install(saved)
            message = "已同步"
            changed()
        }
    }

    /**
     * WatchDashboard.parse receives the current time, and raw keeps the full envelope text next to
     * the parsed model.
     */
    private fun install(saved: JSONObject) {
        model = WatchDashboard.parse(
            saved.optJSONObject("snapshot") ?: JSONObject(),
            saved.optJSONArray("records") ?: JSONArray(),
            saved.optJSONObject("outlook"),
            saved.optJSONArray("events"),
            System.currentTimeMillis(),
            saved.optLong("syncedAt"),
            saved.optJSONArray("calendars")
        )
        raw = saved.toString()
    }

    /**
     * Listener callbacks and provider notifications always run on the main thread; the
     * copy-on-write set lets a listener remove itself while the set is being iterated.
     */
    private fun changed() {
        main.post {
            listeners.forEach { it() }
            app.contentResolver.notifyChange(DashboardProvider.URI, null)
        }
    }
}
