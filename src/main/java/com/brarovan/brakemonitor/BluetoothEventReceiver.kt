/*
 * Routes the Bluetooth service's broadcasts, by action string, to BrakeDisplayActivity. Left and
 * right wheel byte arrays and the signal strength go to the activity's forward methods, and
 * connection events update the shown status. A closing or closed event schedules the activity's
 * reconnectTask on its handler after 1000 ms, but only while a service is bound and monitoring is
 * on. Disconnect, out-of-range, disconnected-by-device and error events first cancel any pending
 * reconnectTask, so a reconnect queued by an earlier close does not fire after the status has
 * changed.
 */
package com.brarovan.brakemonitor

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Handles various events fired by the Service:
 * ACTION_GATT_CONNECTED: Called on initial connection so show relevant screens and status
 * ACTION_GATT_DISCONNECTED: Called when connection is lost
 */
internal class BluetoothEventReceiver(private val activity: BrakeDisplayActivity) :
    BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        when (intent.action) {
            "com.brarovan.bluetooth.le.ACTION_LEFT_DATA_AVAILABLE" -> {
                // getByteArrayExtra returns null when the extra is missing, and that null is
                // passed on unchanged.
                val leftData = intent.getByteArrayExtra("com.brarovan.bluetooth.le.EXTRA_DATA")
                activity.forwardLeftWheelData(leftData)
            }
            "com.brarovan.bluetooth.le.ACTION_GATT_DISCONNECTED" -> {
                // Cancels a reconnect queued by a preceding closing or closed event, so it cannot
                // run after the disconnect is shown.
                activity.handler.removeCallbacks(activity.reconnectTask)
                activity.forwardShowMonitoredStatus()
            }
            "com.brarovan.bluetooth.le.DEVICE_OUT_OF_RANGE" -> {
                activity.handler.removeCallbacks(activity.reconnectTask)
                activity.forwardShowOutOfRange()
            }
            "com.brarovan.bluetooth.le.ACTION_GATT_CLOSING" -> if (activity.bluetoothService != null && activity.monitoring) activity.handler.postDelayed(
                activity.reconnectTask,
                1000
            )
            "com.brarovan.bluetooth.le.ACTION_GATT_CONNECTED" -> activity.forwardShowConnected()

            "com.brarovan.bluetooth.le.ACTION_RSSI_AVAILABLE" -> {
                // The RSSI arrives as a String under the same extra key that the wheel data uses,
                // and it may be null.
                val rssi = intent.getStringExtra("com.brarovan.bluetooth.le.EXTRA_DATA")
                activity.forwardSignalStrength(rssi)
            }

            "com.brarovan.bluetooth.le.ACTION_RIGHT_DATA_AVAILABLE" -> {
                // every 10th right wheel packet restarts polling
                BrakeDisplayActivity.rightPacketCount = BrakeDisplayActivity.rightPacketCount + 1
                // The counter lives on the companion, so it is shared across activity instances.
                // For example, at 9 the next packet makes it 10, which resets it to 0 and restarts
                // polling.
                if (BrakeDisplayActivity.rightPacketCount >= 10) {
                    BrakeDisplayActivity.rightPacketCount = 0
                    activity.forwardRestartPolling()
                }
                // The data is forwarded for every right packet, including the one that triggered
                // the polling restart.
                val rightData = intent.getByteArrayExtra("com.brarovan.bluetooth.le.EXTRA_DATA")
                activity.forwardRightWheelData(rightData)
            }
            "com.brarovan.bluetooth.le.ACTION_GATT_DISCONNECTED_BY_DEVICE" -> {
                activity.handler.removeCallbacks(activity.reconnectTask)
                activity.forwardShowConnecting()
            }
            "com.brarovan.bluetooth.le.ACTION_GATT_CONNECTION_ERROR" -> {
                activity.handler.removeCallbacks(activity.reconnectTask)
                activity.forwardShowConnectionError()
            }
            "com.brarovan.bluetooth.le.ACTION_GATT_CLOSED" -> if (activity.bluetoothService != null && activity.monitoring) activity.handler.postDelayed(
                activity.reconnectTask,
                1000
            )
        }
    }
}
