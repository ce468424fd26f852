package com.welrenor.shared

/** The last known battery, charging, worn and screen state; reports each change as a device-state message. */
class DeviceStateTracker {
    private var battery: Int? = null
    private var charging: Boolean? = null
    private var worn: Boolean? = null
    private var screenOn: Boolean? = null

    // Only the readings that changed ride in the message; null when nothing changed.
    fun change(
        wallMs: Long,
        battery: Int? = null,
        charging: Boolean? = null,
        worn: Boolean? = null,
        screenOn: Boolean? = null,
    ): String? {
        val newBattery = battery?.takeIf { it != this.battery }
        val newCharging = charging?.takeIf { it != this.charging }
        val newWorn = worn?.takeIf { it != this.worn }
        val newScreenOn = screenOn?.takeIf { it != this.screenOn }
        if (newBattery == null && newCharging == null && newWorn == null && newScreenOn == null) return null
        newBattery?.let { this.battery = it }
        newCharging?.let { this.charging = it }
        newWorn?.let { this.worn = it }
        newScreenOn?.let { this.screenOn = it }
        return ProtocolJson.deviceState(wallMs, newBattery, newCharging, newWorn, newScreenOn)
    }

    fun snapshot(wallMs: Long): String = ProtocolJson.deviceState(wallMs, battery, charging, worn, screenOn)
}
