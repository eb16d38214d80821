package com.brarovan.brakemonitor

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice

/**
 * Updates the shown signal strength when the monitored device is scanned.
 */
internal class InfoLeScanCallback(private val activity: InfoActivity) :
    BluetoothAdapter.LeScanCallback {

    /**
     * Matches by comparing the device's string form with the stored address.
     */
    override fun onLeScan(device: BluetoothDevice, rssi: Int, scanRecord: ByteArray?) {
        if (activity.deviceAddress == device.toString()) {
            // Stored as text; nothing is shown here, the field is read elsewhere.
            activity.rssi = Integer.toString(rssi)
        }
    }

}
