/*
 * A Runnable that puts the given string resource into the connection state view and styles it.
 * Only R.string.brake_switch_on gets the brake-on border with black text; any other resource gets
 * the brake-off border with light gray text.
 */
package com.brarovan.brakemonitor

import android.graphics.Color

internal class BrakeStateUpdater(private val activity: BrakeDisplayActivity, private val textResId: Int) :
    Runnable {
    override fun run() {
        // connectionStateView must be non-null when this runs, or the !! throws.
        activity.connectionStateView!!.setText(textResId)

        if (textResId == R.string.brake_switch_on) {
            activity.connectionStateView!!.setBackgroundResource(R.drawable.brake_on_border)
            activity.connectionStateView!!.setTextColor(Color.BLACK)
        } else {
            activity.connectionStateView!!.setBackgroundResource(R.drawable.brake_off_border)
            activity.connectionStateView!!.setTextColor(Color.LTGRAY)
        }
    }
}
