/*
 * Stores text bodies in a SQLite table tagged by channel code, and small string values in a
 * separate key/value table, all in one database file chosen at construction from the saved
 * partition. Callers read a channel's oldest rows with peek, which returns each row's id with its
 * body, and later pass those ids to delete. Reads (peek, count, getState) go through guarded and
 * fall back to empty, zero or null when SQLite throws. Writes (enqueue, enqueueMany, delete,
 * prune, setState) let exceptions reach the caller.
 */
package com.welrenor.watch.platform

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.welrenor.shared.Outbox
import com.welrenor.shared.QueueChannel
import com.welrenor.shared.QueuedItem
import com.welrenor.shared.ServerConfig
import java.io.IOException

/**
 * The on-watch outbox: queued bodies are stored per [QueueChannel] in a SQLite
 * database, one database file per config partition, and read back oldest-first.
 *
 * WAL journal mode lets reads run alongside writes. [acceptsConfig] only accepts
 * the config this instance was opened with; without a saved config it accepts none.
 */
class SqliteOutbox(context: Context) : Outbox {

    private companion object {
        /** Rows removed per DELETE statement — keeps any single statement under SQLite's
         *  bound-variable limit. */
        const val DELETE_BATCH = 500
    }

    /**
     * Schema version 1; onCreate runs only when the database file does not exist yet, so the
     * tables and index below are built once per file.
     */
    private class Helper(context: Context, name: String) : SQLiteOpenHelper(context, name, null, 1) {
        init {
            // Called in init, before any database is opened, so the first writableDatabase or
            // readableDatabase call already opens in WAL mode.
            setWriteAheadLoggingEnabled(true)
        }

        override fun onCreate(db: SQLiteDatabase) {
            db.execSQL(
                "CREATE TABLE outbox(id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "channel INTEGER NOT NULL, body TEXT NOT NULL, created_at INTEGER NOT NULL)"
            )
            // The (channel, id) index matches peek's WHERE channel = ? ORDER BY id, so a channel's
            // oldest rows can be read from the index without sorting the whole table.
            db.execSQL("CREATE INDEX outbox_channel_id ON outbox(channel, id)")
            // key is the primary key, so setState's INSERT OR REPLACE overwrites an existing key
            // instead of adding a second row.
            db.execSQL("CREATE TABLE state(key TEXT PRIMARY KEY, value TEXT NOT NULL)")
        }

        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit
    }

    private val ownerStore = ConfigStore(context)
    /**
     * Partition and config are read once here; the database name below and acceptsConfig both
     * depend on these values.
     */
    private val ownerPartition = ownerStore.partition()
    private val ownerConfig = ownerStore.load()
    /**
     * Example: partition "legacy" opens queue.db, while partition "a" opens queue-a.db.
     */
    private val helper = Helper(
        context.applicationContext,
        if (ownerPartition == "legacy") "queue.db" else "queue-$ownerPartition.db"
    )
    private val log = FileLog(context)

    /**
     * Also re-reads the store's partition on every call, so the answer becomes false once the
     * stored partition differs from the one this database was opened with, even if deviceId and
     * baseUrl still match.
     */
    override fun acceptsConfig(config: ServerConfig): Boolean = ownerConfig != null &&
        ownerConfig.deviceId == config.deviceId && ownerConfig.baseUrl == config.baseUrl &&
        ownerPartition == ownerStore.partition()

    /** Run [block] or return [fallback]: a broken queue is logged, not thrown. */
    private inline fun <T> guarded(what: String, fallback: T, block: () -> T): T = try {
        // Only Exception is caught, so Errors still propagate; being inline, block runs in the
        // caller's frame.
        block()
    } catch (e: Exception) {
        log.warn("queue.db $what failed", e)
        fallback
    }

    override fun enqueue(channel: QueueChannel, body: String, createdAtMs: Long) {
        helper.writableDatabase.compileStatement(
            "INSERT INTO outbox(channel, body, created_at) VALUES(?, ?, ?)"
        ).use { st ->
            st.bindLong(1, channel.code.toLong())
            st.bindString(2, body)
            st.bindLong(3, createdAtMs)
            st.executeInsert()
        }
    }

    override fun enqueueMany(channel: QueueChannel, bodies: List<String>, createdAtMs: Long) {
        // Returns before touching the database, so an empty list opens no transaction.
        if (bodies.isEmpty()) return
        val db = helper.writableDatabase
        // One transaction around all inserts: if any insert throws before
        // setTransactionSuccessful, endTransaction rolls back every row. All rows share
        // createdAtMs and get ascending ids in list order.
        db.beginTransaction()
        try {
            db.compileStatement(
                "INSERT INTO outbox(channel, body, created_at) VALUES(?, ?, ?)"
            ).use { st ->
                for (body in bodies) {
                    st.bindLong(1, channel.code.toLong())
                    st.bindString(2, body)
                    st.bindLong(3, createdAtMs)
                    st.executeInsert()
                }
            }
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    override fun peek(channel: QueueChannel, limit: Int): List<QueuedItem> {
        // Returns early without a query, because SQLite treats a negative LIMIT as no limit at
        // all.
        if (limit <= 0) return emptyList()
        return guarded("peek", emptyList()) {
            helper.readableDatabase.rawQuery(
                "SELECT id, body FROM outbox WHERE channel = ? ORDER BY id LIMIT ?",
                arrayOf(channel.code.toString(), limit.toString())
            ).use { cursor ->
                val out = ArrayList<QueuedItem>()
                // Ids are AUTOINCREMENT, so ORDER BY id gives insertion order; each item keeps its
                // id for a later delete call.
                while (cursor.moveToNext()) out.add(QueuedItem(cursor.getLong(0), cursor.getString(1)))
                out
            }
        }
    }

    override fun delete(ids: Collection<Long>) {
        // Returns before opening a transaction when there is nothing to remove.
        if (ids.isEmpty()) return
        val db = helper.writableDatabase
        db.beginTransaction()
        try {
            // Chunk the IN-list: one DELETE ... id IN (...) per chunk keeps the
            // statement under SQLITE_MAX_VARIABLE_NUMBER however large the
            // acknowledged set is, still inside one transaction so it stays atomic.
            for (chunk in ids.chunked(DELETE_BATCH)) {
                // Example: 1,200 ids give chunks of 500, 500 and 200, so three DELETE statements
                // with that many placeholders each. Ids with no matching row are ignored.
                val placeholders = chunk.joinToString(",") { "?" }
                db.execSQL(
                    "DELETE FROM outbox WHERE id IN ($placeholders)",
                    chunk.toTypedArray<Any?>(),
                )
            }
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    /**
     * A null channel counts rows across all channels; toInt narrows SQLite's long result.
     */
    override fun count(channel: QueueChannel?): Int = guarded("count", 0) {
        val db = helper.readableDatabase
        if (channel == null) {
            db.compileStatement("SELECT COUNT(*) FROM outbox").use { it.simpleQueryForLong().toInt() }
        } else {
            db.compileStatement("SELECT COUNT(*) FROM outbox WHERE channel = ?").use { st ->
                st.bindLong(1, channel.code.toLong())
                st.simpleQueryForLong().toInt()
            }
        }
    }

    /**
     * Removes rows on every channel in one statement and returns how many were removed; a row
     * whose created_at equals olderThanMs is kept because the comparison is strict.
     */
    @Throws(IOException::class)
    override fun prune(olderThanMs: Long): Int =
        helper.writableDatabase.compileStatement(
            "DELETE FROM outbox WHERE created_at < ?"
        ).use { st ->
            st.bindLong(1, olderThanMs)
            st.executeUpdateDelete()
        }

    /**
     * Returns null both for a key that is not stored and when the read fails.
     */
    override fun getState(key: String): String? = guarded("getState", null) {
        helper.readableDatabase.rawQuery(
            "SELECT value FROM state WHERE key = ?", arrayOf(key)
        ).use { cursor ->
            if (!cursor.moveToFirst()) null else cursor.getString(0)
        }
    }

    override fun setState(key: String, value: String?) {
        val db = helper.writableDatabase
        // A null value deletes the key, so a later getState returns null, just as for a key that
        // was never set.
        if (value == null) {
            db.execSQL("DELETE FROM state WHERE key = ?", arrayOf<Any?>(key))
        } else {
            db.execSQL(
                "INSERT OR REPLACE INTO state(key, value) VALUES(?, ?)", arrayOf<Any?>(key, value)
            )
        }
    }
}
