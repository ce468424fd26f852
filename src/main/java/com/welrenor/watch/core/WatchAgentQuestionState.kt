/*
 * Tracks one question. install turns the server's expiry into a local deadline on the elapsed
 * clock, capped at 60 seconds. Replies are allowed only while the question is confirmed, not busy,
 * pending and before the deadline. startRead and startReply set busy, and uncertain clears
 * confirmation until the next install.
 */
package com.welrenor.watch.core

import java.time.Instant

import org.json.JSONObject

class WatchAgentQuestionState {
    var question: WatchAgentQuestion? = null
        private set
    var deadline = 0L
        private set
    var confirmed = false
        private set
    var busy = false
        private set

    fun install(envelope: JSONObject, expectedId: String, elapsedNow: Long) {
        val next = WatchAgentQuestion.parse(envelope.getJSONObject("question"), expectedId)
        val serverNow = Instant.parse(envelope.getString("server_time")).toEpochMilli()
        val remaining = (next.expiresAt - serverNow).coerceIn(0, 60_000)
        val nextDeadline = elapsedNow + remaining
        // Re-installing the same id can shorten the deadline but never extend it.
        deadline = if (question?.id == next.id) minOf(deadline, nextDeadline) else nextDeadline
        question = next
        confirmed = true
        busy = false
    }

    fun canReply(elapsedNow: Long): Boolean =
        confirmed && !busy && question?.state == "pending" && elapsedNow < deadline

    fun startRead() {
        busy = true
    }

    fun startReply(elapsedNow: Long): Boolean {
        if (!canReply(elapsedNow)) return false
        busy = true
        return true
    }

    fun uncertain() {
        confirmed = false
        busy = false
    }

    /**
     * The result rounds up: 1001 ms left gives (1001+999)/1000 = 2 seconds.
     */
    fun remainingSeconds(elapsedNow: Long): Long = (((deadline - elapsedNow) + 999) / 1000).coerceAtLeast(0)
}
