package com.brarovan.brakemonitor

import android.app.Activity
import android.bluetooth.BluetoothManager
import android.content.Context

import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest

object BluetoothPermissions {

    fun enableBluetooth(context: Context) {
        // Blocks the calling thread with no upper bound. It polls every 100 ms until the adapter
        // reports enabled, then waits 500 ms more. With no adapter, it does nothing.
        val bluetoothManager = context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
        val bluetoothAdapter = bluetoothManager.adapter
        if (bluetoothAdapter != null) {
            if (!bluetoothAdapter.isEnabled) {
                bluetoothAdapter.enable()
                while (!bluetoothAdapter.isEnabled) {
                    try {
                        Thread.sleep(100)
                    } catch (e: InterruptedException) {
                        e.printStackTrace()
                    }

                }
                try {
                    Thread.sleep(500)
                } catch (e: InterruptedException) {
                    e.printStackTrace()
                }

            }
        }
    }

    /**
     * Asks Play services whether location settings satisfy this request. Success needs no action,
     * and a failure goes to FailureListener.
     */
    fun checkLocationSettings(activity: Activity) {
        val locationRequest = LocationRequest()
                .b(30000L).a(15000L).a(104)
        val builder = LocationSettingsRequest.Builder()
        builder.a(locationRequest)
        val client = LocationServices.a(activity)
        val task = client.a(builder.a())
        task.a(activity, SuccessListener)
        task.a(activity, FailureListener(activity))
    }
}
