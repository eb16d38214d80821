/*
 * Listens for Bluetooth adapter state changes and re-initializes the bound service when the
 * adapter turns on; every other state is ignored.
 */
package com.brarovan.brakemonitor

import android.bluetooth.BluetoothAdapter
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

internal class BluetoothStateReceiver(private val activity: BrakeDisplayActivity) :
    BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val action = intent.action

        if (action != null) {
            when (action) {
                BluetoothAdapter.ACTION_STATE_CHANGED -> {
                    // If the extra is missing, the default is ERROR, which matches neither branch
                    // below, so nothing happens.
                    val state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR)
                    when (state) {
                        // Turning off needs no action here, and the transitional states have no
                        // branch at all.
                        BluetoothAdapter.STATE_OFF -> {
                        }
                        // Re-initializes the service when the adapter comes back on. A service
                        // bound later is initialized on binding.
                        BluetoothAdapter.STATE_ON -> activity.bluetoothService?.initialize()
                    }
                }
            }
        }
    }
}
