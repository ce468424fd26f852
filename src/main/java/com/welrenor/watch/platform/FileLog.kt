/*
 * Logs each message twice, to logcat and appended to a per-day file, and never lets either path
 * throw to the caller. info and warn both go through write, which builds a timestamped line plus
 * any stack trace and then appends it to the day's file while holding a lock shared by all
 * instances. The first write of each new day seen by an instance runs cleanOld, which deletes
 * dated log files outside the retention window.
 */
package com.welrenor.watch.platform

import android.content.Context
import com.welrenor.shared.Log
import java.io.File
import java.io.FileOutputStream
import java.io.PrintWriter
import java.io.StringWriter
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

/**
 * Smartwatch [Log]: writes every line to logcat ("WelreNor") AND to a daily
 * file under the app's filesDir (`logs/yyyy-MM-dd.log`), timestamped
 * (HH:mm:ss.SSS). Files older than 7 days are deleted when a new day is
 * first written.
 */
class FileLog(context: Context) : Log {

    private val dir = File(context.applicationContext.filesDir, "logs")

    override fun info(msg: String) {
        // A logcat failure is swallowed so the file write below still happens.
        try { android.util.Log.i(TAG, msg) } catch (_: Exception) {}
        write("INFO", msg, null)
    }

    override fun warn(msg: String, e: Throwable?) {
        try {
            if (e == null) android.util.Log.w(TAG, msg) else android.util.Log.w(TAG, msg, e)
        } catch (_: Exception) {}
        write("WARN", msg, e)
    }

    private fun write(level: String, msg: String, e: Throwable?) {
        try {
            val now = LocalDateTime.now()
            val sb = StringBuilder()
                .append(now.format(TIME_FORMAT)).append(' ')
                .append(level).append(' ')
                .append(msg).append('\n')
            if (e != null) {
                val sw = StringWriter()
                PrintWriter(sw).use { e.printStackTrace(it) }
                sb.append(sw.toString())
                // Stack traces normally end with a newline; this check keeps the next entry on its
                // own line if one does not.
                if (sb.last() != '\n') sb.append('\n')
            }
            val day = now.toLocalDate()
            val fileName = day.format(DAY_FORMAT)
            // LOCK lives in the companion, so every instance serialises its cleaning and appends
            // to the shared directory.
            synchronized(LOCK) {
                if (fileName != cleanedDay) {
                    cleanOld(day)
                    // Recorded only after cleanOld returns, so a cleanup that throws is tried
                    // again on the next write.
                    cleanedDay = fileName
                }
                // Runs on every write, so a deleted logs directory is recreated.
                dir.mkdirs()
                // Append mode keeps earlier entries from the same day.
                FileOutputStream(File(dir, "$fileName.log"), true)
                    .use { it.write(sb.toString().toByteArray(Charsets.UTF_8)) }
            }
        } catch (_: Exception) {
            // never let logging throw
        }
    }

    /**
     * Starts null, so the first write after construction always prunes.
     */
    private var cleanedDay: String? = null

    private fun cleanOld(today: LocalDate) {
        // ISO dates sort correctly as strings, so a plain < comparison works. With KEEP_DAYS 7 the
        // cutoff is six days before today: today's file and the six earlier ones are kept, and
        // anything older is deleted.
        val cutoff = today.minusDays(KEEP_DAYS - 1).format(DAY_FORMAT)
        // A missing or unlistable directory yields null, and cleaning is skipped.
        val files = dir.listFiles() ?: return
        for (f in files) {
            // Only names shaped like yyyy-MM-dd.log are considered; other files in the directory
            // are left alone.
            if (!NAME_PATTERN.matches(f.name)) continue
            val day = f.name.substringBefore('.')
            if (day < cutoff) f.delete()
        }
    }

    private companion object {
        const val TAG = "WelreNor"
        const val KEEP_DAYS = 7L
        private val NAME_PATTERN = Regex("""\d{4}-\d{2}-\d{2}\.log""")
        private val LOCK = Any()
        private val TIME_FORMAT = DateTimeFormatter.ofPattern("HH:mm:ss.SSS")
        private val DAY_FORMAT = DateTimeFormatter.ISO_LOCAL_DATE
    }
}
