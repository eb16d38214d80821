/*
 * Binds the activity to BluetoothLeService and stores the service on the activity. If a device
 * address is already known, it sets monitoring and connects at once. On disconnect it clears that
 * reference, which turns off reconnect scheduling and re-initialization in the receivers.
 */
package com.brarovan.brakemonitor

import android.content.ComponentName
import android.content.ServiceConnection
import android.os.IBinder

internal class BluetoothServiceConnection(private val activity: BrakeDisplayActivity) :
    ServiceConnection {
    override fun onServiceConnected(componentName: ComponentName, binder: IBinder) {
        activity.bluetoothService = (binder as BluetoothLeService.LocalBinder).getService()
        // If initialize reports false, the activity is asked to finish.
        if (!activity.bluetoothService!!.initialize()) {
            activity.finish()
        }

        //if have a device to connect to start automatically
        if (activity.deviceAddress != null) {
            // Monitoring is set before connecting, so later closing or closed broadcasts will
            // schedule reconnect attempts.
            activity.monitoring = true
            activity.bluetoothService!!.connect(activity.deviceAddress)
        }
    }

    override fun onServiceDisconnected(componentName: ComponentName) {
        // With the reference null, both receivers skip their reconnect and re-initialize steps.
        activity.bluetoothService = null
    }
}
