/*
 * Scan callback for InfoActivity that passes on a result's RSSI, as a string, only when the
 * result's address equals the activity's stored device address.
 */
package com.brarovan.brakemonitor

import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult

class InfoScanCallback (private val activity: InfoActivity):ScanCallback() {
    override fun onScanResult(callbackType: Int, result: ScanResult) {
        super.onScanResult(callbackType, result)
        if (InfoActivity.getDeviceAddress(activity) == result.device.address) {
            InfoActivity.setRssi(activity, result.rssi.toString())
        }
    }
}
