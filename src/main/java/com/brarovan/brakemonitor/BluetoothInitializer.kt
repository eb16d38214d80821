package com.brarovan.brakemonitor

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.pm.PackageManager
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat

import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest

object BluetoothInitializer {

    /**
     * Turns Bluetooth on, then asks Play services to check the location settings.
     */
    fun initialize(activity: Activity) {
        enableBluetooth(activity)
        checkLocationSettings(activity)
    }

    /**
     * Asks for the coarse location permission, which BLE scans need, while it is not granted.
     */
    fun requestPermissions(activity: Activity) {
        if (ContextCompat.checkSelfPermission(activity,
                        Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity,
                    arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION), 1)
        }
    }

    fun enableBluetooth(context: Context) {
        // Once the adapter accepts the request, blocks the calling thread until an interrupt or
        // until the adapter reports enabled, polling every 100 ms, then waits 500 ms more. With no
        // adapter, or a refused request, it does nothing.
        val bluetoothManager = context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
        val bluetoothAdapter = bluetoothManager.adapter
        if (bluetoothAdapter != null) {
            if (!bluetoothAdapter.isEnabled && bluetoothAdapter.enable()) {
                while (!bluetoothAdapter.isEnabled) {
                    try {
                        Thread.sleep(100)
                    } catch (e: InterruptedException) {
                        // Keeps the interrupt for the caller and stops waiting.
                        Thread.currentThread().interrupt()
                        return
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
                .setInterval(30000L).setFastestInterval(15000L).setPriority(LocationRequest.PRIORITY_LOW_POWER)
        val builder = LocationSettingsRequest.Builder()
        builder.addLocationRequest(locationRequest)
        val client = LocationServices.getSettingsClient(activity)
        val task = client.checkLocationSettings(builder.build())
        task.addOnSuccessListener(activity, SuccessListener)
        task.addOnFailureListener(activity, FailureListener(activity))
    }
}
