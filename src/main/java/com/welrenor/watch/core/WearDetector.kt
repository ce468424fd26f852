package com.welrenor.watch.core

/**
 * Pure worn/off-wrist decision logic, fed with heart-rate sensor accuracy and charging state.
 * Off-wrist is asserted after [noContactMs] of continuous no-contact readings, on-wrist after
 * [contactEvents] consecutive contact readings. Going on charge forces off-wrist immediately.
 */
class WearDetector(
    /** No-contact readings must last this long to assert off-wrist. */
    private val noContactMs: Long = 10_000L,
    /** Consecutive contact readings needed to assert on-wrist. */
    private val contactEvents: Int = 3,
) {
    private var charging = false
    private var contactRun = 0
    private var current: Boolean? = null
    private var noContactSince: Long? = null

    /** Current worn state (null = not yet decided). */
    val worn: Boolean? get() = current

    /** Returns the new worn value on change (else null). */
    fun onHeartRate(accuracy: Int, elapsedMs: Long): Boolean? {
        if (charging) return null // readings are ignored while charging
        if (accuracy == -1) { // SensorManager.SENSOR_STATUS_NO_CONTACT
            contactRun = 0
            // The first no-contact reading starts the timer. Later ones only measure from it.
            val since = noContactSince ?: elapsedMs.also { noContactSince = it }
            // With the 10 s default, no-contact readings at 0, 5000 and 10000 ms assert off-wrist
            // at 10000.
            if (elapsedMs - since >= noContactMs) return set(false)
        } else {
            noContactSince = null
            // The counter stops at the threshold, so a long run of contact readings cannot
            // overflow it.
            if (contactRun < contactEvents) contactRun++
            if (contactRun >= contactEvents) return set(true)
        }
        return null
    }

    /** Returns false when charging starts and the state changes; else null. */
    fun onCharging(charging: Boolean, elapsedMs: Long): Boolean? {
        if (charging == this.charging) return null
        this.charging = charging
        // Clears partial runs so readings from before a charging change never count toward a
        // decision after it.
        noContactSince = null
        contactRun = 0
        // Unplugging never reports on-wrist by itself. That takes fresh contact readings.
        return if (charging) set(false) else null
    }

    /**
     * Returns null when unchanged, so callers only ever see transitions.
     */
    private fun set(value: Boolean): Boolean? {
        if (current == value) return null
        current = value
        return value
    }
}
