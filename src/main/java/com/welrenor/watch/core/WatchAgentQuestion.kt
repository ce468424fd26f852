/*
 * Parses a question from JSON, throwing when any protocol rule fails. The id must be a UUID equal
 * to expectedId, there must be three distinct non-blank options, and the state must be in a fixed
 * set. expires_at is converted from an ISO instant to epoch milliseconds.
 */
package com.welrenor.watch.core

import java.time.Instant
import java.util.UUID

import org.json.JSONObject

/** 下发的单个问题；按协议校验并规范化。 */
data class WatchAgentQuestion(
    val id: String,
    val conversation: String,
    val bot: String,
    val text: String,
    val detail: String,
    val options: List<String>,
    val state: String,
    val answer: String?,
    val expiresAt: Long,
) {
    companion object {
        fun parse(value: JSONObject, expectedId: String): WatchAgentQuestion {
            // Round-tripping through UUID yields the lowercase canonical form, so expectedId must
            // be in that form to match.
            val id = UUID.fromString(value.getString("id")).toString()
            require(id == expectedId)
            val array = value.getJSONArray("options")
            require(array.length() == 3)
            val options = (0..2).map { i ->
                val text = array.getString(i)
                require(text.isNotBlank())
                text
            }
            // Options are compared as exact strings, so "Yes" and "yes" both pass.
            require(options.distinct().size == 3)
            val state = value.getString("state")
            require(state in setOf("pending", "answered", "skipped", "timed_out", "cancelled"))
            return WatchAgentQuestion(
                id = id,
                conversation = UUID.fromString(value.getString("conversation_id")).toString(),
                bot = value.optString("bot_name", "主助手"),
                text = value.getString("question"),
                detail = value.optString("detail"),
                options = options,
                state = state,
                answer = if (value.isNull("answer")) null else value.optString("answer"),
                expiresAt = Instant.parse(value.getString("expires_at")).toEpochMilli(),
            )
        }
    }
}
