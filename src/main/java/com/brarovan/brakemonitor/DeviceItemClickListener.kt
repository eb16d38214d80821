/*
 * Handles a tap on a scanned device and ends the scanner.
 */
package com.brarovan.brakemonitor

import android.view.View
import android.widget.AdapterView

/**
 * When a device is chosen, store it, stop scanning and close the scanner.
 */
internal class DeviceItemClickListener(private val activity: ScannerActivity) :
    AdapterView.OnItemClickListener {
    override fun onItemClick(
        adapterView: AdapterView<*>,
        view: View,
        position: Int,
        id: Long
    ) {
        ScannerActivity.setSelectedDevice(activity, ScannerActivity.getDeviceAdapter(activity)!!.getDevice(position))
        // If there is no device at the tapped position, the scanner stays open and keeps scanning.
        if (ScannerActivity.getSelectedDevice(activity) == null) return
        ScannerActivity.setScanningState(activity, false)
        // Waits 500 ms on the calling thread after scanning is switched off and before finishing.
        Thread.sleep(500)
        activity.finish()
    }

}
