/*
 * Turns a raw ECG sample array into R-peak times, RR intervals, per-interval validity flags and an
 * optional heart rate. Peaks are found on the squared, smoothed derivative of one zero-phase
 * band-pass output. Each peak is then re-timed at sub-sample precision on a second band-pass
 * output whose dominant polarity is detected first. The settle period is excluded from
 * thresholding and peak search, but the returned times count from input sample 0.
 */
package com.welrenor.watch.core

import kotlin.math.abs

/**
 * R-peak detection for single-lead ECG sampled at 125 Hz: a band-pass
 * isolates the QRS energy, the gradient is squared (Pan-Tompkins style),
 * and an adaptive height threshold on the smoothed envelope picks the
 * R-peaks.
 */
object EcgAnalysis {

    const val SAMPLE_RATE_HZ = 125.0
    const val SETTLE_S = 2.0 // discard the filter ring-up transient
    const val MIN_VALID_RR = 5 // minimum trusted RR intervals for an HR estimate
    private const val PAD = 15 // filtfilt edge padding (3 * filter taps)

    // QRS-band filter coefficients (b, a)
    private val QRS_B = doubleArrayOf(0.09131490043583201, 0.0, -0.18262980087166403, 0.0, 0.09131490043583201)
    private val QRS_A = doubleArrayOf(1.0, -2.595050538885083, 2.7465226977003248, -1.4598319361482168, 0.3476653948517233)
    // lfilter_zi(b, a) for those coefficients
    private val QRS_ZI = doubleArrayOf(-0.09131490043583226, -0.09131490043583164, 0.09131490043583176, 0.0913149004358321)

    fun analyze(samples: DoubleArray): EcgResult {
        val settleN = (SETTLE_S * SAMPLE_RATE_HZ).toInt()
        // At 125 Hz this needs more than 265 samples, which also meets the filtfilt check of more
        // than 15.
        if (samples.size <= settleN + PAD) {
            return EcgResult(emptyList(), emptyList(), emptyList(), null)
        }

        val ecg = Dsp.filtfilt(QRS_B, QRS_A, QRS_ZI, samples)
        val derivative = Dsp.gradient(ecg)
        for (i in derivative.indices) derivative[i] = derivative[i] * derivative[i] // Pan-Tompkins square

        // Integer truncation gives an 18-sample window, 41-sample minimum spacing and a 12-sample
        // refinement half-width.
        val window = (0.15 * SAMPLE_RATE_HZ).toInt()
        val envelope = Dsp.movingAverageSame(derivative, window)
        val settledEnvelope = envelope.copyOfRange(settleN, envelope.size)
        // Thirty percent of the settled envelope's 90th percentile scales the threshold to each
        // recording. Peak indices are shifted back by settleN.
        val threshold = 0.3 * Dsp.percentile(settledEnvelope, 90.0)
        val minDist = (0.330 * SAMPLE_RATE_HZ).toInt() // 330 ms minimum peak spacing
        val rIdx = Dsp.findPeaks(settledEnvelope, minDist, threshold).map { it + settleN }

        // refine each QRS-band peak on the wave-band signal for
        // sub-sample R time estimation
        val x = Dsp.filtfilt(WAVE_B, WAVE_A, WAVE_ZI, samples)
        var max = Double.NEGATIVE_INFINITY
        var min = Double.POSITIVE_INFINITY
        for (i in settleN until x.size) {
            if (x[i] > max) max = x[i]
            if (x[i] < min) min = x[i]
        }
        // The larger-magnitude extreme sets the sign, so negative-going R waves are searched as
        // maxima of the flipped signal.
        val posPeak = abs(max) > abs(min)
        val polarity = if (posPeak) 1.0 else -1.0

        val half = (0.100 * SAMPLE_RATE_HZ).toInt()
        val rTimes = sortedSetOf<Double>() // sorted + unique, like np.unique
        for (p in rIdx) {
            // These clamps keep k-1 and k+1 inside the array for the three-point fit.
            val a = maxOf(p - half, 1)
            val b = minOf(p + half, x.size - 2)
            var k = a
            for (j in a until b) if (polarity * x[j] > polarity * x[k]) k = j
            // parabolic interpolation around the extremum
            val y0 = polarity * x[k - 1]
            val y1 = polarity * x[k]
            val y2 = polarity * x[k + 1]
            val denom = y0 - 2 * y1 + y2
            // This is the parabola's vertex offset in samples, and a flat triple gives no shift.
            // Rounding to 0.1 ms lets near-identical refinements merge in the set.
            val frac = if (denom == 0.0) 0.0 else 0.5 * (y0 - y2) / denom
            rTimes.add(Math.round((k / SAMPLE_RATE_HZ + frac / SAMPLE_RATE_HZ) * 1e4) / 1e4)
        }
        val r = rTimes.toList()

        val rrMs = (1 until r.size).map { (r[it] - r[it - 1]) * 1000.0 }
        // reject beats that break the local RR rhythm (median of neighbouring intervals)
        val validFlags = rrMs.indices.map { i ->
            val lo = maxOf(0, i - 3)
            val hi = minOf(rrMs.size, i + 4)
            val local = rrMs.subList(lo, hi)
            val med = Dsp.median(local)
            abs(rrMs[i] - med) < 0.2 * med
        }
        val trusted = rrMs.filterIndexed { i, _ -> validFlags[i] }
        // A trusted mean of 800 ms gives 75 bpm.
        val hr = if (trusted.size >= MIN_VALID_RR) 60_000.0 / trusted.average() else null
        return EcgResult(r, rrMs, validFlags, hr)
    }

    // wave-band filter coefficients (b, a) and lfilter_zi(b, a)
    private val WAVE_B = doubleArrayOf(0.26475683347828544, 0.0, -0.5295136669565709, 0.0, 0.26475683347828544)
    private val WAVE_A = doubleArrayOf(1.0, -2.04612898660354, 1.3212360025526781, -0.4476518779073567, 0.173906812321906)
    private val WAVE_ZI = doubleArrayOf(-0.264756833478274, -0.26475683347829737, 0.2647568334782886, 0.2647568334782835)
}
