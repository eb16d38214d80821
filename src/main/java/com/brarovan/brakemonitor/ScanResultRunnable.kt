package com.brarovan.brakemonitor

import android.bluetooth.le.ScanResult
import android.view.View
import android.widget.LinearLayout

/**
 * After verifying that we have a device, pass it to the adapter.
 */
internal class ScanResultRunnable(private val owner: ScannerScanCallback, private val result: ScanResult) :
    Runnable {
    /**
     * Runs on the UI thread after the scan callback has matched the advertisement bytes.
     */
    override fun run() {
        // Notifies only when addDevice reports a new entry, hiding layout_ELP at the same time.
        if (ScannerActivity.getDeviceAdapter(owner.activity)!!.addDevice(result.device)) {
            ScannerActivity.getDeviceAdapter(owner.activity)!!.notifyDataSetChanged()
            (owner.activity.findViewById<View>(R.id.layout_ELP) as LinearLayout).visibility = View.GONE
        }
    }
}
