/*
 * Launches the brake display with no stored monitored device and checks its starting text under
 * Robolectric. The service stub is bound first, and the activity is then created and taken through
 * setup.
 */
package com.brarovan.brakemonitor

import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import stubs.bindLeService

@RunWith(RobolectricTestRunner::class)
class BrakeDisplayActivityTest {

    @Test
    fun startsNotMonitoredWithNoData() {
        bindLeService()
        val activity = Robolectric.buildActivity(BrakeDisplayActivity::class.java).setup().get()
        assertEquals(activity.getString(R.string.not_monitored),
                activity.findViewById<TextView>(R.id.monitored_device).text.toString())
        // All four wheel value cells must show the no-data text, not only the first, since any of
        // them could be filled independently.
        for (id in intArrayOf(R.id.top_left_value, R.id.top_right_value, R.id.bottom_left_value, R.id.bottom_right_value)) {
            assertEquals(activity.getString(R.string.no_data), activity.findViewById<TextView>(id).text.toString())
        }
    }
}
