package com.welrenor.watch.ui

import android.content.Context

object RoundScreen {
    // On a round screen the largest centred square leaves (1 - 1/√2) / 2 of the width at each
    // side; a square screen keeps a small margin.
    fun paddingPx(context: Context): Int {
        val metrics = context.resources.displayMetrics
        return if (context.resources.configuration.isScreenRound) {
            (minOf(metrics.widthPixels, metrics.heightPixels) * 0.146f).toInt()
        } else {
            Ui.dp(context, 8)
        }
    }
}
