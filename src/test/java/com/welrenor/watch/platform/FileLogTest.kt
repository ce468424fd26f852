/*
 * Checks FileLog under Robolectric: each entry is a timestamped line with its level and message, a
 * throwable's toString goes on a line of its own, and everything goes into filesDir/logs under
 * today's ISO date. A second instance appends to the same file, and older dated .log files are
 * removed.
 */
package com.welrenor.watch.platform

import java.io.File
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class FileLogTest {
    @Test
    fun writesTodaysFileAndKeepsSevenDays() {
        val context = RuntimeEnvironment.getApplication()
        val dir = File(context.filesDir, "logs").apply { mkdirs() }
        val today = LocalDate.now()
        fun name(daysAgo: Long) = "${today.minusDays(daysAgo)}.log"
        // Seeds logs six, seven and thirty days old and two names outside the date pattern. The
        // .bak file starts with a date but does not end in .log, so it must survive.
        for (old in listOf(name(6), name(7), name(30), "notes.txt", "2020-01-01.log.bak")) File(dir, old).writeText("old\n")

        val log = FileLog(context)
        log.info("collector started")
        log.warn("upload failed", IllegalStateException("HTTP 500"))
        FileLog(context).info("second instance appends")

        val lines = File(dir, name(0)).readLines()
        assertTrue(lines[0], lines[0].matches(Regex("""\d{2}:\d{2}:\d{2}\.\d{3} INFO collector started""")))
        assertTrue(lines[1].endsWith(" WARN upload failed"))
        // The exception line has no timestamp or level, only the throwable's toString.
        assertEquals("java.lang.IllegalStateException: HTTP 500", lines[2])
        assertTrue(lines.last().endsWith(" INFO second instance appends"))
        // Today and the six days before it stay; other names are left alone.
        assertEquals(setOf(name(0), name(6), "notes.txt", "2020-01-01.log.bak"), dir.list()!!.toSet())
    }
}
