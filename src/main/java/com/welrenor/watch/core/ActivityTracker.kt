package com.welrenor.watch.core

import com.welrenor.shared.ProtocolJson
import kotlin.math.abs
import kotlin.math.sqrt

/**
 * Turns the accelerometer stream and cumulative step readings into per-minute activity samples and activity-type
 * changes.
 *
 * Each accelerometer sample is reduced to its deviation from gravity in milli-g. A minute that spans at least
 * [minSpanMs] emits its mean and 95th-percentile deviation. With steps available, the step deltas are spread over
 * the closed minutes, weighted by how much each minute moved, and each minute is then classified as still, walk
 * or run.
 *
 * @param stepsAvailable whether step readings are used; when false only the minute samples are emitted.
 */
class ActivityTracker(
    private val stepsAvailable: Boolean,
    private val minSpanMs: Long = 30_000L,
    private val runStepsPerMinute: Int = 130,
    private val stillBelowSteps: Int = 15,
    private val restMg: Double = 30.0,
    private val movingMg: Double = 90.0,
    // How far back before a reading's predecessor its steps may be credited.
    private val stepLagMs: Long = 5 * 60_000L,
    // How long a minute waits for step readings before it is classified anyway.
    private val stepWaitMs: Long = 10 * 60_000L,
) {
    // A closed minute waiting for its steps; start is wall-clock ms.
    private class Minute(val start: Long, val mg: Double) {
        var steps = 0.0
        val end: Long get() = start + MINUTE_MS
    }

    companion object {
        const val GRAVITY = 9.80665

        const val STILL = "still"
        const val WALK = "walk"
        const val RUN = "run"

        private const val MINUTE_MS = 60_000L
    }

    // Per-sample deviations of the open minute, in milli-g.
    private var deviations = DoubleArray(1600)
    private var count = 0
    private var firstMs = 0L
    private var lastMs = 0L

    private var minuteStart: Long? = null // epoch ms, floored to the minute; null = no minute open
    private var sum = 0.0

    private val pending = ArrayDeque<Minute>()

    // Step readings not yet spread over minutes, and the reading the next delta is taken from.
    private var baseTime: Long? = null
    private var baseValue = 0L
    private val readingTimes = ArrayDeque<Long>()
    private val readingValues = ArrayDeque<Long>()
    private var knownTo = Long.MIN_VALUE // Timestamp of the newest step reading already spread over minutes.
    private var nowMs = Long.MIN_VALUE   // Latest wall-clock timestamp observed from either stream.

    private var lastActivity: String? = null
    private var emitted = 0

    /** Number of minute samples emitted so far. */
    val minutesEmitted: Int
        get() = emitted

    // One accelerometer sample in, any samples it completes out.
    fun onAccel(wallMs: Long, x: Float, y: Float, z: Float): List<String> {
        // floorDiv rounds negative timestamps down as well, e.g. 125_000 gives 120_000.
        val minute = Math.floorDiv(wallMs, MINUTE_MS) * MINUTE_MS
        minuteStart?.let {
            // A timestamp earlier than the open minute belongs to a minute already closed; do not reopen it.
            if (minute < it) return emptyList()
        }
        val out = mutableListOf<String>()
        // A later timestamp closes only the open minute; minutes skipped in a gap emit nothing.
        if (minuteStart == null || minute > minuteStart!!) {
            finishMinute(out)
            minuteStart = minute
            sum = 0.0; count = 0; firstMs = wallMs
            // Readings before the new minute can now be credited, since the minute just closed is
            // already pending.
            allocate(minute)
        }
        val norm = sqrt(x.toDouble() * x + y.toDouble() * y + z.toDouble() * z)
        // A norm of exactly GRAVITY gives 0; a norm 10% above or below gives 100 mg.
        val deviation = abs(norm - GRAVITY) / GRAVITY * 1000.0 // milli-g
        // Doubling keeps appends amortised; 1600 holds a 25 Hz minute (1500 samples) without
        // growing.
        if (count == deviations.size) deviations = deviations.copyOf(count * 2)
        deviations[count++] = deviation
        sum += deviation
        lastMs = wallMs
        nowMs = maxOf(nowMs, wallMs)
        judge(out, all = false)
        return out
    }

    // A cumulative step reading; readings older than the previous one are dropped.
    fun onSteps(wallMs: Long, value: Long): List<String> {
        // A reading with the same timestamp as the previous one is still accepted.
        if (!stepsAvailable || (readingTimes.lastOrNull() ?: baseTime)?.let { wallMs < it } == true) return emptyList()
        readingTimes.addLast(wallMs)
        readingValues.addLast(value)
        nowMs = maxOf(nowMs, wallMs)
        // Only readings before the open minute are spread, so the open minute is never credited early.
        allocate(openMinuteStart = minuteStart ?: Long.MAX_VALUE)
        val out = mutableListOf<String>()
        judge(out, all = false)
        return out
    }

    /** Close the open minute, spread every remaining reading and classify every pending minute. */
    fun close(): List<String> {
        val out = mutableListOf<String>(); finishMinute(out)
        // With no minute open, the next accelerometer sample opens one whatever its timestamp.
        minuteStart = null; count = 0
        allocate(Long.MAX_VALUE)
        judge(out, all = true)
        // Cleared so the first classified minute of a later session always emits a type sample.
        lastActivity = null; return out
    }

    private fun finishMinute(out: MutableList<String>) {
        val start = minuteStart ?: return
        // Empty minutes and minutes spanning less than minSpanMs emit nothing.
        if (count == 0 || lastMs - firstMs < minSpanMs) return
        emitted++
        val mg = sum / count
        // The copy limits the percentile to the filled samples, not the unused array tail.
        out += ProtocolJson.activityMinuteSample(start, mg, Dsp.percentile(deviations.copyOf(count), 95.0))
        if (stepsAvailable) {
            // Without steps nothing is pending, so no activity-type samples are ever emitted.
            pending += Minute(start, mg)
        }
    }

    /** Spread the step deltas of the readings older than [openMinuteStart] over the pending minutes. */
    private fun allocate(openMinuteStart: Long) {
        while (readingTimes.isNotEmpty() && readingTimes.first() < openMinuteStart) {
            val time = readingTimes.removeFirst(); val value = readingValues.removeFirst()
            // The first reading has nothing to subtract from and only becomes the base.
            baseTime?.let { from ->
                spread(from - stepLagMs, time, (value - baseValue).coerceAtLeast(0L))
                knownTo = maxOf(knownTo, time)
            }
            baseTime = time; baseValue = value
        }
    }

    // Shares steps out over the pending minutes overlapping [from, to], by movement where any minute moved,
    // otherwise by overlap alone.
    private fun spread(from: Long, to: Long, steps: Long) {
        if (steps == 0L) return
        var elapsed = 0.0; var weighted = 0.0
        for (minute in pending) {
            val overlap = (minOf(to, minute.end) - maxOf(from, minute.start)).toDouble()
            if (overlap <= 0.0) continue
            elapsed += overlap; weighted += moving(minute) * overlap
        }
        // Steps whose window overlaps no pending minute are not credited anywhere.
        if (elapsed == 0.0) return
        for (minute in pending) {
            val overlap = (minOf(to, minute.end) - maxOf(from, minute.start)).toDouble()
            if (overlap <= 0.0) continue
            val movingOverlap = moving(minute) * overlap
            // 100 steps over two fully overlapped minutes with moving 1.0 and 0.5 give about 66.7
            // and 33.3.
            minute.steps += steps * if (weighted > 0.0) movingOverlap / weighted else overlap / elapsed
        }
    }

    /**
     * With the defaults, 60 mg gives 0.5; 30 mg or less gives 0 and 90 mg or more gives 1.
     */
    private fun moving(minute: Minute) = ((minute.mg - restMg) / (movingMg - restMg)).coerceIn(0.0, 1.0)

    /** Classify pending minutes once their steps are known or their wait has expired, emitting a sample on each
     *  change of activity. */
    private fun judge(out: MutableList<String>, all: Boolean) {
        while (pending.isNotEmpty()) {
            val minute = pending.first()
            // Every later reading spreads from at least knownTo minus stepLagMs, which is past
            // this minute's end, so its count is final.
            val stepsClosed = knownTo >= minute.end + stepLagMs
            val waitExpired = nowMs >= minute.end + stepWaitMs
            // Pending minutes are in time order, so stopping at the first unready one keeps
            // classification in order.
            if (!all && !stepsClosed && !waitExpired) break
            pending.removeFirst()

            val state = when {
                minute.steps < stillBelowSteps -> STILL
                minute.steps >= runStepsPerMinute -> RUN
                else -> WALK
            }
            // Only changes are emitted; repeated minutes of the same state produce nothing.
            if (state != lastActivity) {
                lastActivity = state
                out += ProtocolJson.activityTypeSample(minute.start, state)
            }
        }
    }
}
