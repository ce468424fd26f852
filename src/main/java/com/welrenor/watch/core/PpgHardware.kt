package com.welrenor.watch.core

// Seam over the PPG sensors; start() reports whether they came up.
interface PpgHardware {
  /**
   * A false return leaves the controller IDLE until intervalMs has passed again.
   */
  fun start(): Boolean
  fun stop()
}
