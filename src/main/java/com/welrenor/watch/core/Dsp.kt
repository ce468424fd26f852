/*
 * Provides plain-array signal primitives for the ECG pipeline: a transposed direct-form IIR
 * filter, a zero-phase forward-backward wrapper with odd edge extension, a central-difference
 * derivative, a moving average, a linearly interpolated percentile, a median and a peak picker.
 * Every function returns a fresh result and leaves its inputs unchanged.
 */
package com.welrenor.watch.core

/**
 * Hand-written DSP primitives modelled on the SciPy/NumPy functions
 * (lfilter, filtfilt, gradient, np.convolve, percentile, find_peaks, median).
 */
object Dsp {

    /** scipy.signal.lfilter, direct form II transposed, with initial conditions. */
    fun lfilter(b: DoubleArray, a: DoubleArray, x: DoubleArray, zi: DoubleArray): DoubleArray {
        // Coefficients are used as given, so a[0] must already be 1, b must be at least as long as
        // a, a needs two or more entries, and zi must hold at least a.size - 1 states.
        val n = a.size
        val z = zi.copyOf()
        val y = DoubleArray(x.size)
        for (i in x.indices) {
            val xi = x[i]
            val yi = b[0] * xi + z[0]
            // Each state is rebuilt from the next one before that one is overwritten, so the loop
            // runs upward and the last state gets no carried term.
            for (k in 1 until n - 1) z[k - 1] = b[k] * xi + z[k] - a[k] * yi
            z[n - 2] = b[n - 1] * xi - a[n - 1] * yi
            y[i] = yi
        }
        return y
    }

    /** scipy.signal.filtfilt with padtype='odd'; initial state is zi scaled by the first input sample. */
    fun filtfilt(b: DoubleArray, a: DoubleArray, zi: DoubleArray, x: DoubleArray): DoubleArray {
        val ntaps = maxOf(a.size, b.size)
        val edge = 3 * ntaps
        require(x.size > edge) { "signal too short for filtfilt: ${x.size}" }
        val n = x.size
        // odd padding at both ends
        val ext = DoubleArray(n + 2 * edge)
        // The left pad mirrors the signal about x[0]. With edge 15, ext[0] = 2*x[0] - x[15] and
        // ext[14] = 2*x[0] - x[1], so the padded start stays continuous in value and slope.
        for (i in 0 until edge) ext[i] = 2 * x[0] - x[edge - i]
        for (i in 0 until n) ext[edge + i] = x[i]
        for (i in 0 until edge) ext[edge + n + i] = 2 * x[n - 1] - x[n - 2 - i]

        // Scaling zi by the first padded sample starts each pass as if the input had always held
        // that value, which avoids a start-up step. The backward pass repeats this on the reversed
        // output.
        val zi1 = DoubleArray(zi.size) { zi[it] * ext[0] }
        var y = lfilter(b, a, ext, zi1)
        y = y.reversedArray()
        val zi2 = DoubleArray(zi.size) { zi[it] * y[0] }
        y = lfilter(b, a, y, zi2)
        y = y.reversedArray()
        return y.copyOfRange(edge, edge + n)
    }

    /** numpy.gradient with unit spacing. */
    fun gradient(x: DoubleArray): DoubleArray {
        val n = x.size
        val g = DoubleArray(n)
        if (n < 2) return g
        g[0] = x[1] - x[0]
        g[n - 1] = x[n - 1] - x[n - 2]
        // x = [1, 4, 9] gives [3, 4, 5]: one-sided differences at the ends and a central
        // difference inside.
        for (i in 1 until n - 1) g[i] = (x[i + 1] - x[i - 1]) / 2.0
        return g
    }

    /** np.convolve(x, ones(m)/m, 'same') — only the moving-average use case. */
    fun movingAverageSame(x: DoubleArray, m: Int): DoubleArray {
        val n = x.size
        // With m = 18 the offset is 8, so out[i] averages x[i-9..i+8]. Out-of-range samples add
        // nothing, but the sum is still divided by m.
        val offset = (m - 1) / 2 // 'same' alignment for a symmetric kernel
        val out = DoubleArray(n)
        for (i in 0 until n) {
            var s = 0.0
            for (j in 0 until m) {
                val idx = i + offset - j
                if (idx in 0 until n) s += x[idx]
            }
            out[i] = s / m
        }
        return out
    }

    /** numpy.percentile, default 'linear' interpolation. */
    fun percentile(x: DoubleArray, q: Double): Double {
        val s = x.sorted()
        // For 11 values and q = 95, pos is 9.5, so the result is the midpoint of s[9] and s[10].
        // An empty input throws from last().
        val pos = q / 100.0 * (s.size - 1)
        val lo = kotlin.math.floor(pos).toInt()
        if (lo >= s.size - 1) return s.last()
        return s[lo] + (pos - lo) * (s[lo + 1] - s[lo])
    }

    fun median(x: List<Double>): Double {
        val s = x.sorted()
        val n = s.size
        return if (n % 2 == 1) s[n / 2] else (s[n / 2 - 1] + s[n / 2]) / 2.0
    }

    /**
     * scipy.signal.find_peaks-style detection: local maxima with plateau
     * handling, then a height filter and a distance filter keeping the
     * higher peak when two are too close.
     */
    fun findPeaks(x: DoubleArray, distance: Int, height: Double): List<Int> {
        val n = x.size
        // local maxima, plateau -> middle index
        val candidates = ArrayList<Int>()
        var i = 1
        while (i < n - 1) {
            if (x[i - 1] < x[i]) {
                var ahead = i + 1
                // After a rise, a run of equal values is skipped. Its middle index counts as a
                // peak only if the run ends in a drop.
                while (ahead < n - 1 && x[ahead] == x[i]) ahead++
                if (x[ahead] < x[i]) {
                    candidates.add((i + ahead - 1) / 2)
                    i = ahead
                    continue
                }
            }
            i++
        }
        // height filter
        val peaks = candidates.filter { x[it] >= height }
        // distance filter: keep higher peak first
        val keep = BooleanArray(peaks.size) { true }
        // Peaks are visited tallest first, and each survivor removes neighbours closer than
        // distance. Among equal heights, the later peak is visited first.
        val byHeight = peaks.indices.sortedBy { x[peaks[it]] }
        for (j in byHeight.reversed()) {
            if (!keep[j]) continue
            var k = j - 1
            while (k >= 0 && peaks[j] - peaks[k] < distance) { keep[k] = false; k-- }
            k = j + 1
            while (k < peaks.size && peaks[k] - peaks[j] < distance) { keep[k] = false; k++ }
        }
        return peaks.filterIndexed { idx, _ -> keep[idx] }
    }
}
