package com.welrenor.shared

import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import org.json.JSONArray
import org.json.JSONObject

/**
 * Builders and parsers for the device protocol's JSON messages, kept in pure Kotlin so they can be shared and
 * tested without a device or the Android framework.
 *
 * Timestamps are `YYYY-MM-DDTHH:MM:SS.mmmZ`, always UTC millis, with a literal `Z` (not `+00:00`).
 */
object ProtocolJson {
    /** Formats [wallMs] as `YYYY-MM-DDTHH:MM:SS.mmmZ` (UTC, literal `Z`). */
    fun timestamp(wallMs: Long): String = format.format(Instant.ofEpochMilli(wallMs))

    // {"type":"heart_rate","t":"<YYYY-MM-DDTHH:MM:SS.mmmZ>","value":<bpm>,"accuracy":<int>}
    // A whole-valued bpm is written as an integer (`72`, not `72.0`).
    fun heartRateSample(wallMs: Long, bpm: Float, accuracy: Int): String =
        JSONObject()
            .put("type", "heart_rate")
            .put("t", timestamp(wallMs))
            .put("value", number(bpm))
            .put("accuracy", accuracy)
            .toString()

    // {"type":"step_counter","t":"<YYYY-MM-DDTHH:MM:SS.mmmZ>","value":<count>}
    // value is a long, encoded as a plain JSON integer.
    fun stepCounterSample(wallMs: Long, value: Long): String =
        JSONObject()
            .put("type", "step_counter")
            .put("t", timestamp(wallMs))
            .put("value", value)
            .toString()

    // {"type":"activity_minute","t":"<YYYY-MM-DDTHH:MM:SS.mmmZ>","value":<round(mg,1)>,"data":{"p95_mg":<round(p95,1)>}}
    // Both values round to 1 decimal.
    fun activityMinuteSample(minuteStartMs: Long, mg: Double, p95Mg: Double): String =
        JSONObject()
            .put("type", "activity_minute")
            .put("t", timestamp(minuteStartMs))
            .put("value", round1(mg))
            .put("data", JSONObject().put("p95_mg", round1(p95Mg)))
            .toString()

    // {"type":"activity_type","t":"<YYYY-MM-DDTHH:MM:SS.mmmZ>","data":{"activity":"<name>"}}
    // `activity` is passed through untranslated.
    fun activityTypeSample(wallMs: Long, activity: String): String =
        JSONObject()
            .put("type", "activity_type")
            .put("t", timestamp(wallMs))
            .put("data", JSONObject().put("activity", activity))
            .toString()

    // {"type":"ecg","t":"<YYYY-MM-DDTHH:MM:SS.mmmZ>","data":{"sample_rate_hz":<number>,
    //  "samples":[<int>,...],"rr_ms":[<round(,1)>,...][,"hr_bpm":<round(,1)>]}}
    // `samples` are rounded to the nearest whole number; `rr_ms` and `hr_bpm` round to 1 decimal via [round1].
    // `hr_bpm` is omitted entirely when null rather than emitted as null.
    fun ecgSample(wallMs: Long, sampleRateHz: Double, samples: DoubleArray, rrMs: List<Double>, hrBpm: Double?): String {
        val samplesArray = JSONArray()
        // Math.round(Double) yields a Long, so samples go out as JSON integers: 12.5 becomes 13
        // and -12.5 becomes -12.
        samples.forEach { samplesArray.put(Math.round(it)) }
        val rrArray = JSONArray()
        rrMs.forEach { rrArray.put(round1(it)) }
        // The rate goes through Float and number() so a whole rate such as 250.0 is written as
        // 250.
        val data = JSONObject()
            .put("sample_rate_hz", number(sampleRateHz.toFloat()))
            .put("samples", samplesArray)
            .put("rr_ms", rrArray)
        // A null hrBpm leaves the key absent rather than setting it to JSON null.
        if (hrBpm != null) data.put("hr_bpm", round1(hrBpm))
        return JSONObject()
            .put("type", "ecg")
            .put("t", timestamp(wallMs))
            .put("data", data)
            .toString()
    }

    // {"type":"ibi","t":"<YYYY-MM-DDTHH:MM:SS.mmmZ>","data":{"ibi_ms":[<round(,1)>,...]}} — at least one interval.
    fun ibiSample(wallMs: Long, ibiMs: DoubleArray): String {
        // An empty array throws, so an ibi row always carries at least one interval.
        require(ibiMs.isNotEmpty()) { "ibi sample needs at least one interval" }
        val arr = JSONArray()
        ibiMs.forEach { arr.put(round1(it)) }
        return JSONObject()
            .put("type", "ibi")
            .put("t", timestamp(wallMs))
            .put("data", JSONObject().put("ibi_ms", arr))
            .toString()
    }

    // {"type":"hrv",...}: `value` is the rmssd; the rest ride in `data`, all rounded to 1 decimal via [round1].
    fun hrvSample(wallMs: Long, rmssdMs: Double, sdnnMs: Double, meanIbiMs: Double, ibiCount: Int, validS: Double): String =
        JSONObject()
            .put("type", "hrv")
            .put("t", timestamp(wallMs))
            .put("value", round1(rmssdMs))
            .put("data", JSONObject()
                .put("sdnn_ms", round1(sdnnMs))
                .put("mean_ibi_ms", round1(meanIbiMs))
                .put("ibi_count", ibiCount)
                .put("valid_s", round1(validS)))
            .toString()

    // One `phone_input` row, `t` at [startSec]:
    // `data:{n:<1..60>[, text:[0/1…]][, text_observable:[true/false…]][, cleared:[0/1…]][, tap:[>=0…]][, scroll:[0/1…]]}`.
    // All arrays must be n-aligned. The int arrays ride the wire only when some entry is non-zero, and
    // text_observable only when some entry is false; absent arrays decode as the default.
    fun phoneInputSample(startSec: Long, text: IntArray, textObservable: BooleanArray,
                         cleared: IntArray, tap: IntArray, scroll: IntArray): String {
        val n = text.size
        // One entry per second, so a row spans 1 to 60 seconds starting at startSec. An empty row
        // is rejected.
        require(n in 1..60)
        // Every array is indexed by the same second, so they must all match text's length.
        require(textObservable.size == n && cleared.size == n && tap.size == n && scroll.size == n)
        require(text.all { it == 0 || it == 1 } && cleared.all { it == 0 || it == 1 } && scroll.all { it == 0 || it == 1 })
        require(tap.all { it >= 0 })
        val data = JSONObject().put("n", n)
        // Omit an array when it is all-zero — absence decodes as zeros.
        for ((name, values) in listOf("text" to text, "cleared" to cleared, "tap" to tap, "scroll" to scroll)) {
            // Arrays that are all zero are skipped, so an idle row can be just {"n":…}.
            if (values.any { it != 0 }) data.put(name, JSONArray().apply { values.forEach { put(it) } })
        }
        // Omit all-true (the default); only ships when some second has a false bit.
        if (textObservable.any { !it }) data.put("text_observable", JSONArray().apply { textObservable.forEach { put(it) } })
        return JSONObject()
            .put("type", "phone_input")
            .put("t", timestamp(startSec * 1000L))
            .put("data", data)
            .toString()
    }

    // One `foreground` row. kinds: switch|title|close|minimize|restore. `app` must be non-empty, `title` is
    // optional (omitted rather than null when absent).
    fun foregroundSample(wallMs: Long, kind: String, app: String, title: String?): String {
        // Any kind outside the five listed throws before anything is built.
        require(kind in setOf("switch", "title", "close", "minimize", "restore"))
        require(app.isNotEmpty())
        val data = JSONObject().put("kind", kind).put("app", app)
        if (title != null) data.put("title", title)
        return JSONObject()
            .put("type", "foreground")
            .put("t", timestamp(wallMs))
            .put("data", data)
            .toString()
    }

    // One `text_focus` row. `edited` must be null when focused and present when not; it is omitted when null.
    fun textFocusSample(wallMs: Long, focused: Boolean, edited: Boolean?): String {
        // When focused, edited must be null. When not focused, edited must be given. Any other
        // pairing throws.
        require(if (focused) edited == null else edited != null)
        val data = JSONObject().put("focused", focused)
        if (edited != null) data.put("edited", edited)
        return JSONObject()
            .put("type", "text_focus")
            .put("t", timestamp(wallMs))
            .put("data", data)
            .toString()
    }

    // Joins already-serialised sample objects into `{"samples":[…]}`, order preserved.
    fun sampleBatch(samples: List<String>): String = samples.joinToString(separator = ",", prefix = "{\"samples\":[", postfix = "]}")

    // {"type":"hello"[,"model":…][,"capabilities":{…}]} — model/capabilities are omitted when null rather than
    // sent as null. capabilitiesJson is parsed and embedded as an object.
    fun hello(model: String?, capabilitiesJson: String?): String {
        val o = JSONObject().put("type", "hello")
        if (model != null) o.put("model", model)
        if (capabilitiesJson != null) {
            try {
                o.put("capabilities", JSONObject(capabilitiesJson))
            } catch (e: Exception) {
                // malformed capabilities JSON: drop the field rather than break the hello
            }
        }
        return o.toString()
    }

    // {"type":"heartbeat"}
    fun heartbeat(): String = JSONObject().put("type", "heartbeat").toString()

    // {"type":"device-state", "at"} plus whichever fields are non-null; unknown readings are omitted.
    // timezone, when set, must be non-empty.
    fun deviceState(
        atMs: Long,
        batteryPct: Int?,
        charging: Boolean?,
        worn: Boolean?,
        screenOn: Boolean?,
        locked: Boolean? = null,
        timezone: String? = null,
    ): String {
        // An empty timezone fails here rather than being sent. Null simply omits the field.
        if (timezone != null) require(timezone.isNotEmpty())
        val o = JSONObject().put("type", "device-state").put("at", timestamp(atMs))
        // Readings are forwarded unchecked, with no range test on batteryPct. Each null reading
        // leaves its key out.
        batteryPct?.let { o.put("battery_pct", it) }
        charging?.let { o.put("charging", it) }
        worn?.let { o.put("worn", it) }
        screenOn?.let { o.put("screen_on", it) }
        locked?.let { o.put("locked", it) }
        timezone?.let { o.put("timezone", it) }
        return o.toString()
    }

    // {"type":"collection-record", "at", "sensor", "action"[, "reason"][, "valid_count"]}
    fun collectionRecord(atMs: Long, sensor: String, action: String, reason: String?, validCount: Int?): String {
        val o = JSONObject().put("type", "collection-record")
            .put("at", timestamp(atMs))
            .put("sensor", sensor)
            .put("action", action)
        reason?.let { o.put("reason", it) }
        validCount?.let { o.put("valid_count", it) }
        return o.toString()
    }

    // {"type":"config-actual","at"[,"applied_version"],"config":{…}} — applied_version is omitted when null.
    fun configActual(atMs: Long, appliedVersion: Int?, configJson: String): String {
        val o = JSONObject().put("type", "config-actual").put("at", timestamp(atMs))
        appliedVersion?.let { o.put("applied_version", it) }
        // configJson is parsed without a fallback, so malformed config throws JSONException out of
        // this call. hello, by contrast, drops bad capabilities.
        return o.put("config", JSONObject(configJson)).toString()
    }

    // {"type":"ack","op_id":…,"ok":…[,"error":…]}
    fun ack(opId: String, ok: Boolean, error: String? = null): String {
        val o = JSONObject().put("type", "ack").put("op_id", opId).put("ok", ok)
        error?.let { o.put("error", it) }
        return o.toString()
    }

    /**
     * Builds the self-report shape: version, answered_at, optional prompted_at / prompt_op_id, and the answers
     * keyed by each [Question]'s key in entry order. Requires at least one answer.
     */
    fun selfReport(answer: SelfReportAnswer): String {
        // An empty answers map throws IllegalArgumentException here instead of sending a report
        // with no answers.
        require(answer.answers.isNotEmpty()) { "self-report needs at least one answer" }
        val answers = JSONObject()
        // Walking Question.entries fixes the order of the puts. Questions with no answer in the
        // map are skipped, and map keys are only ever reached through entries.
        for (q in Question.entries) {
            val v = answer.answers[q] ?: continue
            answers.put(q.key, v)
        }
        val o = JSONObject()
            .put("version", "2")
            .put("answered_at", timestamp(answer.answeredAtMs))
        answer.promptedAtMs?.let { o.put("prompted_at", timestamp(it)) }
        answer.promptOpId?.let { o.put("prompt_op_id", it) }
        o.put("answers", answers)
        return o.toString()
    }

    /** Parses a server → device `text` frame into a typed command; unparseable or unrecognized input is Unknown. */
    fun parseIncoming(text: String): Incoming {
        // The return inside catch leaves parseIncoming, so any text that is not a JSON object
        // becomes Unknown(null).
        val o = try {
            JSONObject(text)
        } catch (e: Exception) {
            return Incoming.Unknown(null)
        }
        // str() treats an empty type the same as a missing one, so both give Unknown(null) rather
        // than Unknown("").
        val type = str(o, "type") ?: return Incoming.Unknown(null)
        return when (type) {
            "config-desired" -> {
                // Once the type is recognised, a missing op_id still yields Unknown, but it keeps
                // the type name. A missing version becomes 0, and config is null when absent or
                // not an object.
                val opId = str(o, "op_id") ?: return Incoming.Unknown(type)
                Incoming.ConfigDesired(opId, o.optInt("version", 0), o.optJSONObject("config")?.toString())
            }
            "push" -> {
                val opId = str(o, "op_id") ?: return Incoming.Unknown(type)
                val kind = str(o, "kind") ?: return Incoming.Unknown(type)
                val p = o.optJSONObject("payload")
                // A typed notification is built only for kind "notification" with a non-empty
                // title. Other kinds, or a titleless notification, carry pn = null.
                val pn = if (kind == "notification" && p != null) {
                    val title = str(p, "title")
                    if (title == null) null
                    else PushNotification(title, str(p, "body"), str(p, "category"), p.optJSONObject("data")?.toString())
                } else null
                // The raw payload is always forwarded, and "{}" stands in when payload is absent
                // or not an object.
                Incoming.Push(opId, kind, pn, p?.toString() ?: "{}")
            }
            "error" -> Incoming.Error(str(o, "message"), str(o, "ref_type"))
            else -> Incoming.Unknown(type)
        }
    }

    // Non-null, non-empty string value of [name], or null.
    private fun str(o: JSONObject, name: String): String? =
        if (o.has(name) && !o.isNull(name)) o.optString(name, "").ifEmpty { null } else null

    /**
     * Half-up rounding to one decimal: 72.46 becomes 724.6, rounds to 725, and returns 72.5.
     * Math.round rounds ties toward positive infinity, so -0.05 becomes 0.0.
     */
    private fun round1(v: Double): Double = Math.round(v * 10) / 10.0

    // A whole-valued Float is written as an integer (63.0 → 63); a fractional value (72.5) stays a decimal JSON number.
    private fun number(v: Float): Any {
        // toLong truncates toward zero, so equality holds only for whole values: 63.0f gives 63
        // (sent as 63), while 72.5f gives 72, which differs, so 72.5 is sent.
        val l = v.toLong()
        return if (l.toFloat() == v) l else v.toString().toDouble()
    }

    // always-millis, literal Z
    private val format =
        DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC)
}
