package com.brarovan.brakemonitor

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice

/**
 * Updates the shown signal strength when the monitored device is scanned.
 */
internal class InfoLeScanCallback(private val activity: InfoActivity) :
    BluetoothAdapter.LeScanCallback {

    /**
     * Matches by comparing the device's address with the stored address.
     */
    override fun onLeScan(device: BluetoothDevice, rssi: Int, scanRecord: ByteArray?) {
        if (InfoActivity.getDeviceAddress(activity) == device.address) {
            InfoActivity.setRssi(activity, Integer.toString(rssi))
        }
    }

}
