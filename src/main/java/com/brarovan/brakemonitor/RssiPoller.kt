/*
 * Requests one RSSI read and reposts itself every 1500 ms while rssiPolling is true; clearing the
 * flag ends the chain.
 */
package com.brarovan.brakemonitor

internal class RssiPoller(private val bleManager: GattConnection) : Runnable {
    override fun run() {
        if (bleManager.rssiPolling) {
            try {
                bleManager.requestRssi()
                bleManager.pollHandler.postDelayed(this, RSSI_POLLING_DELTA)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    companion object {
        private val RSSI_POLLING_DELTA: Long = 1500
    }
}
