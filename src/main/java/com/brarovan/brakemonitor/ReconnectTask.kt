/*
 * Reconnects to the stored device address through the activity's Bluetooth service, only while
 * that service exists and monitoring is on.
 */
package com.brarovan.brakemonitor

internal class ReconnectTask(private val activity: BrakeDisplayActivity) : Runnable {
    override fun run() {
        if (BrakeDisplayActivity.getBluetoothService(activity) != null &&
                BrakeDisplayActivity.isMonitoring(activity)) {
            BrakeDisplayActivity.getBluetoothService(activity)!!.connect(BrakeDisplayActivity.getDeviceAddress(activity))
        }
    }
}
