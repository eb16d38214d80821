package com.brarovan.brakemonitor

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice

/**
 * Handles scan results from [BluetoothAdapter.startLeScan].
 */
internal class ScannerLeScanCallback(val activity: ScannerActivity) : BluetoothAdapter.LeScanCallback {
    override fun onLeScan(device: BluetoothDevice, rssi: Int, scanRecord: ByteArray?) {

        // Signals at or below -90 dBm are dropped before any parsing.
        if (rssi > -90) {
            // We don't care about devices too far away
            val data = scanRecord!!.copyOfRange(5, 5 + 16)
            if (ScannerActivity.getDataBytes().contentEquals(data)) {
                // Scan callbacks are not on the UI thread, so the adapter change is posted there.
                activity.runOnUiThread(DeviceFoundRunnable(this, device))
            }

        }
    }

}
