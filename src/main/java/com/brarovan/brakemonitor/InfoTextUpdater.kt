package com.brarovan.brakemonitor

/**
 * Writes the given text into InfoActivity's RSSI field.
 */
class InfoTextUpdater(private val activity: InfoActivity, private val text: String) : Runnable {
    override fun run() {
        InfoActivity.getRssiField(activity).text = text
    }
}
