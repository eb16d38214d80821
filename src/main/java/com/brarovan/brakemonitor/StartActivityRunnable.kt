/*
 * Starts the given intent for a result with request code 2, so the activity's result handling sees
 * that code.
 */
package com.brarovan.brakemonitor

import android.content.Intent

internal class StartActivityRunnable(private val activity: BrakeDisplayActivity, private val intent: Intent) :
    Runnable {
    override fun run() {
        activity.startActivityForResult(intent, 2)
    }
}
