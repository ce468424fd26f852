package com.welrenor.shared

import org.json.JSONObject

/** The self-report questions; [key] names the answer on the wire. */
enum class Question(val key: String, val title: String) {
    ENERGY("energy", "现在精力如何？"),
    MOOD("mood", "现在心情如何？"),
    STRESS("stress", "现在压力如何？"),
    FOCUS("focus", "现在能专注吗？"),
}

object SelfReportPrompt {
    // The questions a prompt's data names under "questions", in the order given; all of them when
    // it names none that are known.
    fun questions(dataJson: String?): List<Question> {
        val keys = runCatching { JSONObject(dataJson ?: "{}").optJSONArray("questions") }.getOrNull()
        val asked = (0 until (keys?.length() ?: 0))
            .mapNotNull { index -> Question.entries.firstOrNull { it.key == keys?.optString(index) } }
            .distinct()
        return asked.ifEmpty { Question.entries }
    }
}

data class SelfReportAnswer(
    val answers: Map<Question, Int>,
    val answeredAtMs: Long,
    val promptedAtMs: Long?,
    val promptOpId: String?,
)
