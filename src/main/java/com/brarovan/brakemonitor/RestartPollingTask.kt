/*
 * Closes the activity's Bluetooth service connection and shows the connecting state; does nothing
 * when no service is bound.
 */
package com.brarovan.brakemonitor

internal class RestartPollingTask internal constructor(private val activity: BrakeDisplayActivity) : Runnable {

    override fun run() {
        if (BrakeDisplayActivity.getBluetoothService(activity) != null) {
            BrakeDisplayActivity.getBluetoothService(activity)!!.close()
            BrakeDisplayActivity.forwardShowConnecting(activity)
        }
    }
}
