/*
 * Filters scan results for the scanner. A result is kept only when its RSSI is above -90 and bytes
 * 5 through 20 of its scan record equal ScannerActivity.getDataBytes(); the adapter update is then
 * posted to the UI thread.
 */
package com.brarovan.brakemonitor

import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult

internal class ScannerScanCallback(val activity: ScannerActivity) : ScanCallback() {
    override fun onScanResult(callbackType: Int, result: ScanResult) {
        super.onScanResult(callbackType, result)
        // A value of exactly -90 is dropped.
        if (result.rssi > -90) {
            // The scan record must be non-null and at least 21 bytes long, or this line throws.
            val bytes = result.scanRecord!!.bytes.copyOfRange(5, 5 + 16)
            if (ScannerActivity.getDataBytes().contentEquals(bytes)) {
                activity.runOnUiThread(ScanResultRunnable(this, result))
            }
        }
    }
}
