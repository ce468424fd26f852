/*
 * Process-wide connection and sensor state. Each field is volatile, so a write on one thread is
 * seen by readers on others.
 */
package com.welrenor.watch

object Status {
    @Volatile var configured = false
    @Volatile var connected = false
    @Volatile var authFailed = false
    @Volatile var pending = 0
    @Volatile var lastUploadWallMs: Long? = null
    @Volatile var lastHeartRate: Int? = null
    @Volatile var worn: Boolean? = null
    @Volatile var missingPermissions: List<String> = emptyList()
    @Volatile var selfReportForbidden = false
}
