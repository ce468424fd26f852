/*
 * Turns the desired block's collection settings into a checked value and writes it back out for
 * the collect frame. fromDesired reads each optional field through objectField, number and
 * integer, using the defaults for absent or null values. It rounds and clamps each value into the
 * range the init block requires, so a present value never fails the range check. A value of the
 * wrong type throws IllegalArgumentException instead. The getters turn the settings into a sensor
 * period in microseconds and durations in milliseconds.
 */
package com.welrenor.watch.core

import kotlin.math.roundToInt
import org.json.JSONObject

/**
 * The collection settings of the desired block, every nested level optional: an absent value keeps the default,
 * an out-of-range one is clamped, and a wrong-typed one rejects the whole block.
 */
data class CollectionConfig(
    val accelerometerHz: Double = 25.0,
    val ppgIntervalMinutes: Int = 30,
    val ppgRecordMinutes: Int = 2,
    val ppgMinBatteryPct: Int = 30,
    val uploadMinutes: Int = 5,
) {
    /**
     * These are the same ranges fromDesired clamps to, so only direct construction with
     * out-of-range values throws here.
     */
    init {
        require(accelerometerHz in 12.5..100.0)
        require(ppgIntervalMinutes in 10..1440)
        require(ppgRecordMinutes in 2..10)
        require(ppgMinBatteryPct in 20..100)
        require(uploadMinutes in 1..5)
    }

    /**
     * For example, 25 Hz gives 40000 us and 12.5 Hz gives 80000 us.
     */
    val accelerometerPeriodUs: Int get() = (1_000_000.0 / accelerometerHz).roundToInt()
    val uploadMs: Long get() = uploadMinutes * 60_000L
    val ppg: PpgConfig get() = PpgConfig(
        ppgIntervalMinutes * 60_000L,
        ppgRecordMinutes * 60_000L,
        ppgMinBatteryPct,
    )

    /** The collect-frame payload, in the same nesting as the desired block. */
    fun toJson(): JSONObject = JSONObject()
        .put("accelerometer", JSONObject().put("hz", accelerometerHz))
        .put("ppg", JSONObject()
            .put("interval_minutes", ppgIntervalMinutes)
            .put("record_minutes", ppgRecordMinutes)
            .put("min_battery_pct", ppgMinBatteryPct))
        .put("upload_minutes", uploadMinutes)

    companion object {
        fun fromDesired(config: JSONObject): CollectionConfig {
            val defaults = CollectionConfig()
            val accelerometer = config.objectField("accelerometer")
            val ppg = config.objectField("ppg")
            return CollectionConfig(
                accelerometerHz = accelerometer.number("hz", "accelerometer.hz", defaults.accelerometerHz)
                    .coerceIn(12.5, 100.0),
                ppgIntervalMinutes = ppg.integer("interval_minutes", "ppg.interval_minutes", defaults.ppgIntervalMinutes, 10, 1440),
                ppgRecordMinutes = ppg.integer("record_minutes", "ppg.record_minutes", defaults.ppgRecordMinutes, 2, 10),
                ppgMinBatteryPct = ppg.integer("min_battery_pct", "ppg.min_battery_pct", defaults.ppgMinBatteryPct, 20, 100),
                uploadMinutes = config.integer("upload_minutes", "upload_minutes", defaults.uploadMinutes, 1, 5),
            )
        }

        private fun JSONObject.objectField(key: String): JSONObject? {
            if (!has(key) || isNull(key)) return null
            // A present value that is not an object, such as "ppg": 5, rejects the whole block
            // instead of being ignored.
            return opt(key) as? JSONObject ?: throw IllegalArgumentException("$key must be an object")
        }

        private fun JSONObject?.number(key: String, path: String, default: Double): Double {
            if (this == null || !has(key) || isNull(key)) return default
            // A JSON string such as "30" is not a Number, so it throws rather than being parsed.
            return (opt(key) as? Number)?.toDouble() ?: throw IllegalArgumentException("$path must be a number")
        }

        // The value is rounded first, then clamped, so 2.4 record minutes gives 2, 0 upload
        // minutes gives 1 and 2000 interval minutes gives 1440; Math.round on a Double returns a
        // Long, hence the Long bounds.
        private fun JSONObject?.integer(key: String, path: String, default: Int, min: Int, max: Int): Int =
            Math.round(number(key, path, default.toDouble())).coerceIn(min.toLong(), max.toLong()).toInt()
    }
}
