package com.welrenor.shared

import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONObject

/** In-memory [Outbox] for tests that need no SQLite; [accepts] answers acceptsConfig. */
open class MemoryOutbox(@Volatile var accepts: Boolean = true) : Outbox {
    /**
     * Each row holds its channel and an item. The list order is the queue order across all
     * channels.
     */
    private val rows = ArrayList<Pair<QueueChannel, QueuedItem>>()
    private val state = HashMap<String, String>()
    /**
     * Ids start at 1 and only increase, so a deleted id is never given to a later row.
     */
    private var nextId = 1L

    /**
     * Not locked; it reads the volatile flag, so a test can flip it while other threads run.
     */
    override fun acceptsConfig(config: ServerConfig) = accepts
    @Synchronized override fun getState(key: String) = state[key]
    @Synchronized override fun setState(key: String, value: String?) {
        if (value == null) state.remove(key) else state[key] = value
    }
    @Synchronized override fun enqueue(channel: QueueChannel, body: String, createdAtMs: Long) {
        rows += channel to QueuedItem(nextId++, body)
    }
    /**
     * Each body goes through the locked `enqueue` and gets the next id in list order. The batch as
     * a whole is not locked.
     */
    override fun enqueueMany(channel: QueueChannel, bodies: List<String>, createdAtMs: Long) =
        bodies.forEach { enqueue(channel, it, createdAtMs) }
    /**
     * A null channel counts rows of every channel.
     */
    @Synchronized override fun count(channel: QueueChannel?) = rows.count { channel == null || it.first == channel }
    @Synchronized override fun peek(channel: QueueChannel, limit: Int) =
        rows.filter { it.first == channel }.take(limit).map { it.second }
    @Synchronized override fun delete(ids: Collection<Long>) {
        rows.removeAll { it.second.id in ids }
    }
    /**
     * Removes nothing and always reports 0.
     */
    override fun prune(olderThanMs: Long) = 0

    /**
     * Every body on one channel, oldest first.
     */
    fun bodies(channel: QueueChannel) = peek(channel, Int.MAX_VALUE).map { it.body }
}

/** A [SocketSink] that only records what the collector hands it. */
class RecordingSink : SocketSink {
    /**
     * A copy-on-write list, so a test can read it while the service's threads append.
     */
    val sent = CopyOnWriteArrayList<String>()
    override fun sendOrQueue(json: String) {
        sent += json
    }
}

/**
 * Both times change only when a test assigns them.
 */
class FakeClock(@Volatile var wall: Long = 0L, @Volatile var elapsed: Long = 0L) : Clock {
    override fun wallMs() = wall
    override fun elapsedMs() = elapsed
}

/** Short text for a socket message: "sensor action reason count" for records, changed fields for device-state. */
fun brief(json: String): String {
    // For example, a device-state message with `at`, `battery_pct` 80 and `charging` false gives
    // "battery_pct=80 charging=false", with keys sorted. Any other type comes back unchanged.
    val o = JSONObject(json)
    return when (o.getString("type")) {
        "collection-record" -> listOfNotNull(o.getString("sensor"), o.getString("action"), o.optString("reason"),
            o.opt("valid_count")?.toString()).joinToString(" ")
        "device-state" -> o.keys().asSequence().filter { it != "type" && it != "at" }.sorted()
            .joinToString(" ") { "$it=${o.get(it)}" }
        else -> json
    }
}
