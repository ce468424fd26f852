package com.welrenor.watch.core

import kotlin.math.abs
import kotlin.math.sqrt

object PpgAnalysis {

    const val GRID_NS = 4_000_000L            // 250 Hz resample grid
    const val PEAK_DISTANCE = 105             // minimum samples between peak candidates
    const val UPSTROKE = 87                   // samples before the top searched for the steepest upstroke
    const val MIN_GRID = 21                   // minimum resampled grid length worth analyzing
    const val SETTLE_NS = 2_000_000_000L      // ignore 2 s of settling at recording start
    const val PEAK_PROMINENCE = 0.8           // rejects noise ripple between beats
    const val MEDIAN_TOLERANCE = 0.20
    const val IBI_MIN_MS = 300.0              // ≤200 bpm
    const val IBI_MAX_MS = 1500.0             // ≥40 bpm
    const val MOTION_PAD_NS = 2_000_000_000L  // motion gate looks ±2 s around each IBI
    const val MOTION_MAX = 0.05               // gate threshold on the standard deviation of |acc|

    // beat-band bandpass filter (b, a, initial state)
    private val BEAT_B = doubleArrayOf(
        4.065118152439044e-05, 0.0, -0.00012195354457317134, 0.0,
        0.00012195354457317134, 0.0, -4.065118152439044e-05)
    private val BEAT_A = doubleArrayOf(
        1.0, -5.854750497033164, 14.288441626357233, -18.60548739788494,
        13.633339204250577, -5.330229910269146, 0.8686869780367543)
    private val BEAT_ZI = doubleArrayOf(
        -4.065118883326129e-05, -4.0651146041646035e-05, 8.130229409915088e-05,
        8.130243008425527e-05, -4.065121413323149e-05, -4.065117517526951e-05)

    // shape-band bandpass filter (b, a, initial state)
    private val SHAPE_B = doubleArrayOf(
        0.000699349649901005, 0.0, -0.002098048949703015, 0.0,
        0.002098048949703015, 0.0, -0.000699349649901005)
    private val SHAPE_A = doubleArrayOf(
        1.0, -5.6164279120238705, 13.158595686978494, -16.462586638581776,
        11.600635878134339, -4.365752978326252, 0.6855359772846643)
    private val SHAPE_ZI = doubleArrayOf(
        -0.0006993495580097336, -0.0006993500741104362, 0.0013987000847526666,
        0.0013986985719846485, -0.0006993493117211855, -0.0006993497128957777)

    // low-pass filter for the envelope of the squared beat signal
    private val ENV_B = doubleArrayOf(
        1.41367939777286e-05, 2.82735879554572e-05, 1.41367939777286e-05)
    private val ENV_A = doubleArrayOf(1.0, -1.9893371811737164, 0.9893937283496272)
    private val ENV_ZI = doubleArrayOf(0.9999858632067518, -0.9893795915563713)

    fun analyze(rec: PpgRecording): PpgResult {
        if (rec.g0.timesNs.isEmpty() || rec.g1.timesNs.isEmpty()) return empty(0L, 0)

        // 1. Common grid over the settle-trimmed active window of both groups.
        val gridStartNs = SETTLE_NS + maxOf(rec.g0.timesNs[0], rec.g1.timesNs[0])
        // Grid runs from 2 s after the later group start to the earlier group end, so both groups
        // cover every grid point.
        val gridEndNs = minOf(rec.g0.timesNs.last(), rec.g1.timesNs.last())
        // Count includes both ends: a 10 s overlap gives 10e9 / 4e6 + 1 = 2501 points.
        val n = if (gridEndNs < gridStartNs) 0 else ((gridEndNs - gridStartNs) / GRID_NS).toInt() + 1
        // A grid of exactly MIN_GRID points is still rejected; gridStartNs and n are kept in the empty
        // result.
        if (n <= MIN_GRID) return empty(gridStartNs, n)

        val chans = arrayOf(
            resample(rec.g0.timesNs, rec.g0.pd2, gridStartNs, n),
            resample(rec.g0.timesNs, rec.g0.pd3, gridStartNs, n),
            resample(rec.g1.timesNs, rec.g1.pd2, gridStartNs, n),
            resample(rec.g1.timesNs, rec.g1.pd3, gridStartNs, n))

        val z = DoubleArray(n)           // beat signal: sum of normalized filtered channels
        val z8 = DoubleArray(n)          // shape signal: sum of normalized filtered channels
        for (x in chans) {
            val neg = DoubleArray(n) { i -> -x[i] }      // inverted channel
            addNormalized(z, Dsp.filtfilt(BEAT_B, BEAT_A, BEAT_ZI, neg))
            addNormalized(z8, Dsp.filtfilt(SHAPE_B, SHAPE_A, SHAPE_ZI, neg))
        }
        val dz = Dsp.gradient(z8)

        // Slow envelope of the squared beat signal, used to normalize its amplitude.
        val sq = DoubleArray(n) { i -> z[i] * z[i] }
        val env = Dsp.filtfilt(ENV_B, ENV_A, ENV_ZI, sq)

        // 2. Detect beat tops; drop shallow ones, locate each beat at the steepest upstroke before it.
        val r = DoubleArray(n) { i -> z[i] / (sqrt(maxOf(env[i], 0.0)) + 1e-9) }
        // No height floor; candidates are at least 105 samples (420 ms) apart.
        val candidates = Dsp.findPeaks(r, PEAK_DISTANCE, Double.NEGATIVE_INFINITY)
        val prominences = prominences(r, candidates)
        val beatList = mutableListOf<Double>()
        candidates.forEachIndexed { k, p ->
            if (prominences[k] < PEAK_PROMINENCE) return@forEachIndexed
            val s = p - UPSTROKE
            // The search needs a full 87-sample (348 ms) window before the top, and dz[j - 1] must
            // exist.
            if (s < 1) return@forEachIndexed
            var j = s
            for (i in s until p) if (dz[i] > dz[j]) j = i   // ties keep earliest
            // An interior maximum keeps dz[j - 1] and dz[j + 1] in range, with y1 > y0 and y1 >=
            // y2, so off lies in (-0.5, 0.5]. E.g. y = 1, 3, 2 gives off = 0.5·(-1)/(-3) ≈ 0.17.
            if (j == s || j == p - 1) return@forEachIndexed // maximum at the window edge: skip
            val y0 = dz[j - 1]; val y1 = dz[j]; val y2 = dz[j + 1]
            // parabolic interpolation of the maximum
            val off = if (y0 - 2 * y1 + y2 != 0.0) 0.5 * (y0 - y2) / (y0 - 2 * y1 + y2) else 0.0
            beatList.add(j + off)
        }
        val beatSamples = beatList.toDoubleArray()   // fractional, resample-grid units
        // E.g. sample 250.5 maps to gridStartNs + 1_002_000_000 ns.
        val beatTimes = LongArray(beatSamples.size) { i ->
            gridStartNs + Math.round(beatSamples[i] * GRID_NS) }

        // 3. Inter-beat intervals (ms) between adjacent detected beats.
        val ibi = DoubleArray(maxOf(beatSamples.size - 1, 0)) { i ->
            (beatSamples[i + 1] - beatSamples[i]) * (GRID_NS / 1e6) }

        // 4. An interval is valid iff it passes the local-median, motion and
        //    physiological-range gates.
        val valid = BooleanArray(ibi.size) { i ->
            val win = ibi.slice(maxOf(0, i - 3) until minOf(ibi.size, i + 4))
            // Median of up to seven neighbouring intervals (i - 3..i + 3), clipped at both ends.
            val med = Dsp.median(win)
            // Each grid sample is 4 ms, so beats 200 samples apart give 800 ms; with median 800 ms
            // an interval must lie strictly within (640, 960) ms.
            abs(ibi[i] - med) < MEDIAN_TOLERANCE * med &&
                motionPasses(rec, beatTimes[i], beatTimes[i + 1]) &&
                ibi[i] in IBI_MIN_MS..IBI_MAX_MS
        }

        // valid has one entry per interval; interval i lies between beatTimes[i] and beatTimes[i +
        // 1].
        return PpgResult(gridStartNs, n, beatSamples, beatTimes, ibi, valid)
    }

    /** Linear interpolation onto the grid, holding the last sample past the end. */
    internal fun resample(timesNs: LongArray, values: FloatArray, startNs: Long, n: Int): DoubleArray {
        val out = DoubleArray(n)
        var j = 0
        for (i in 0 until n) {
            // i * GRID_NS is Long arithmetic, so long grids do not overflow Int.
            val t = startNs + i * GRID_NS
            // j only moves forward, so one pass is linear and needs ascending times. Grid points
            // in analyze never precede timesNs[0].
            while (j + 1 < timesNs.size && timesNs[j + 1] <= t) j++
            out[i] = if (timesNs[j] == t || j == timesNs.lastIndex) values[j].toDouble()
                     else values[j] + (values[j + 1].toDouble() - values[j]) *
                         ((t - timesNs[j]).toDouble() / (timesNs[j + 1] - timesNs[j]))
        }
        return out
    }

    /** Height of each peak above the higher of the minima on its two flanks. */
    internal fun prominences(x: DoubleArray, peaks: List<Int>): DoubleArray =
        DoubleArray(peaks.size) { k ->
            val p = peaks[k]
            // Each flank walk stops at the first strictly higher sample or the array edge; equal
            // values continue. E.g. x = 0, 2, 1, 3 with peak at 1: minima 0 and 1, prominence 2 -
            // 1 = 1.
            var i = p; var leftMin = x[p]
            while (i >= 0 && x[i] <= x[p]) { leftMin = minOf(leftMin, x[i]); i-- }
            i = p; var rightMin = x[p]
            while (i < x.size && x[i] <= x[p]) { rightMin = minOf(rightMin, x[i]); i++ }
            x[p] - maxOf(leftMin, rightMin)
        }

    private fun addNormalized(out: DoubleArray, y: DoubleArray) {
        // Population standard deviation; a constant channel gives std 0 and adds NaN to every
        // sample of out.
        val mean = y.average(); val std = y.map { (it - mean) * (it - mean) }.average().let(::sqrt)
        for (i in y.indices) out[i] += (y[i] - mean) / std
    }

    /** Standard deviation of |acc| in the ±2 s window around the IBI; fewer than 2 samples ⇒ reject. */
    private fun motionPasses(rec: PpgRecording, from: Long, to: Long): Boolean {
        // lo until hi covers accelerometer samples timed within [from - 2 s, to + 2 s], both ends
        // inclusive; accTimesNs must be ascending.
        val lo = bound(rec.accTimesNs, from - MOTION_PAD_NS, false)
        val hi = bound(rec.accTimesNs, to + MOTION_PAD_NS, true)
        if (hi - lo < 2) return false
        val mean = (lo until hi).sumOf { rec.accNorms[it] } / (hi - lo)
        val variance = (lo until hi).sumOf { (rec.accNorms[it] - mean) * (rec.accNorms[it] - mean) } / (hi - lo)
        // Population variance; a value equal to the threshold passes.
        return sqrt(variance) <= MOTION_MAX
    }

    /** searchsorted: first index i with times[i] >= t (right=false) / > t (right=true). */
    private fun bound(times: LongArray, t: Long, right: Boolean): Int {
        // Returns times.size when no element qualifies; the binary search needs ascending times.
        var lo = 0; var hi = times.size
        while (lo < hi) {
            val mid = (lo + hi) / 2
            if (if (right) times[mid] > t else times[mid] >= t) hi = mid else lo = mid + 1
        }
        return lo
    }

    /**
     * Keeps gridStartNs and n so callers still see the grid span without beats.
     */
    private fun empty(gridStartNs: Long, n: Int) = PpgResult(
        gridStartNs, n, DoubleArray(0), LongArray(0), DoubleArray(0), BooleanArray(0))
}
