/*
 * Adds one scanned device to the scanner's list adapter. Only when addDevice returns true does it
 * refresh the list and hide layout_ELP.
 */
package com.brarovan.brakemonitor

import android.bluetooth.BluetoothDevice
import android.view.View
import android.widget.LinearLayout

internal class DeviceFoundRunnable(
    private val owner: ScannerLeScanCallback,
    private val device: BluetoothDevice
) : Runnable {
    override fun run() {
        // A false from addDevice leaves the list and layout untouched.
        if (ScannerActivity.getDeviceAdapter(owner.activity)!!.addDevice(device)) {
            ScannerActivity.getDeviceAdapter(owner.activity)!!.notifyDataSetChanged()
            (owner.activity.findViewById<View>(R.id.layout_ELP) as LinearLayout).visibility = View.GONE
        }
    }
}
