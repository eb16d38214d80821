package com.brarovan.brakemonitor

import android.content.DialogInterface

/**
 * Holds the request code given at creation so the click requests the permission with it, whatever
 * button was pressed.
 */
internal class DialogClickListener(private val activity: BrakeDisplayActivity, private val requestCode: Int) : DialogInterface.OnClickListener  {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        activity.requestPermission(requestCode)
    }
}
