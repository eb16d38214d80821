package com.brarovan.brakemonitor

import android.content.DialogInterface

/**
 * Holds the position given at creation so the click requests that permission whatever button was
 * pressed.
 */
internal class DialogClickListener(private val activity: BrakeDisplayActivity, private val position: Int) : DialogInterface.OnClickListener  {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        activity.requestPermission(position)
    }
}
