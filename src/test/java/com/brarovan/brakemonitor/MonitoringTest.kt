package com.brarovan.brakemonitor

import android.Manifest
import android.preference.PreferenceManager
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import stubs.BrakeMonitorDevice
import stubs.bindLeService
import stubs.runFor
import stubs.tintOf

@RunWith(RobolectricTestRunner::class)
class MonitoringTest {
    private val app = RuntimeEnvironment.getApplication()
    private val device = BrakeMonitorDevice(ADDRESS, "BM-7", -60, ByteArray(16))

    private fun startDisplay(vehicleType: String = "2"): ActivityController<BrakeDisplayActivity> {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("monitored_device_address", ADDRESS).putString("monitored_device_name", "BM-7")
                .putString("monitored_vehicle_name", "Trailer").putString("monitored_vehicle_type", vehicleType).apply()
        device.start()
        bindLeService()
        val controller = Robolectric.buildActivity(BrakeDisplayActivity::class.java).setup()
        runFor(1000)
        return controller
    }

    private fun BrakeDisplayActivity.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun BrakeDisplayActivity.bar(id: Int) = findViewById<ProgressBar>(id)
    private fun ProgressBar.tint() = tintOf(this)

    @Test
    fun storedDeviceConnectsAndShowsReadings() {
        device.left = intArrayOf(300, 760)
        device.right = intArrayOf(790, 0)
        val display = startDisplay().get()
        assertEquals("Connected: Trailer", display.text(R.id.monitored_device))
        assertEquals(display.getString(R.string.brake_switch_on), display.text(R.id.connection_state))
        assertEquals("1.5 A", display.text(R.id.top_left_value))
        assertEquals("3.8 A", display.text(R.id.bottom_left_value))
        assertEquals("4.0 A", display.text(R.id.top_right_value))
        assertEquals("0.0 A", display.text(R.id.bottom_right_value))
        assertEquals(300, display.bar(R.id.top_left_pb).progress)
        assertEquals(null, display.bar(R.id.top_left_pb).tint())
        assertEquals(0, display.bar(R.id.bottom_left_pb).progress)
        assertEquals(android.graphics.Color.YELLOW, display.bar(R.id.bottom_left_pb).tint())
        assertEquals(android.graphics.Color.RED, display.bar(R.id.top_right_pb).tint())
        device.left = intArrayOf(300, 759)
        runFor(500)
        assertEquals(759, display.bar(R.id.bottom_left_pb).progress)
        assertEquals(null, display.bar(R.id.bottom_left_pb).tint())
    }

    companion object {
        const val ADDRESS = "00:11:22:AA:BB:CC"
    }
}
