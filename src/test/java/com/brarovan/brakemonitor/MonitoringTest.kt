/*
 * Runs BrakeDisplayActivity end to end against a simulated peripheral, with the monitored device
 * stored in default shared preferences. It checks wheel readings, progress bars, the signal image,
 * link states and how links are opened and closed. startDisplay writes the four monitored_*
 * preferences, starts the device stub, launches the display and waits 1 s. links counts GATT
 * objects for the device that are not yet closed, so tests can prove no link is left open. Other
 * tests change the stub while time runs and then read the display's text.
 */
package com.brarovan.brakemonitor

import android.bluetooth.BluetoothAdapter
import android.content.Intent
import android.graphics.Color
import android.preference.PreferenceManager
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import stubs.BrakeMonitorDevice
import stubs.launchDisplay
import stubs.runFor
import stubs.signalImageOf
import stubs.tapButton
import stubs.tintOf

@RunWith(RobolectricTestRunner::class)
class MonitoringTest {
    private val app = RuntimeEnvironment.getApplication()
    private val preferences = PreferenceManager.getDefaultSharedPreferences(app)
    private val device = BrakeMonitorDevice(ADDRESS, "BM-7", -60, ByteArray(16))

    /**
     * vehicleType "1" is the two-wheel layout checked below. The address can point at a device the
     * stub never serves.
     */
    private fun startDisplay(vehicleType: String = "2", address: String = ADDRESS): ActivityController<BrakeDisplayActivity> {
        preferences.edit().putString("monitored_device_address", address).putString("monitored_device_name", "BM-7")
                .putString("monitored_vehicle_name", "Trailer").putString("monitored_vehicle_type", vehicleType).apply()
        device.start()
        val controller = launchDisplay()
        runFor(1000)
        return controller
    }

    private fun BrakeDisplayActivity.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun BrakeDisplayActivity.bar(id: Int) = findViewById<ProgressBar>(id)
    /**
     * Counts only open links. The bluetoothGatts size counts every link ever made.
     */
    private fun links() = shadowOf(device.device).bluetoothGatts.count { !shadowOf(it).isClosed }

    @Test
    fun storedDeviceConnectsAndShowsReadings() {
        // The strings asserted below equal each raw value divided by 200 to one decimal. For
        // example, 300 gives 1.5, 760 gives 3.8, and 790 gives 3.95, shown as 4.0.
        device.left = intArrayOf(300, 760)
        device.right = intArrayOf(790, 0)
        val display = startDisplay().get()
        assertEquals("Connected: Trailer", display.text(R.id.monitored_device))
        assertEquals(display.getString(R.string.brake_switch_on), display.text(R.id.connection_state))
        assertEquals("1.5 A", display.text(R.id.top_left_value))
        assertEquals("3.8 A", display.text(R.id.bottom_left_value))
        assertEquals("4.0 A", display.text(R.id.top_right_value))
        assertEquals("0.0 A", display.text(R.id.bottom_right_value))
        // At 300 the bar shows the raw value with no tint.
        assertEquals(300, display.bar(R.id.top_left_pb).progress)
        assertNull(tintOf(display.bar(R.id.top_left_pb)))
        // At 760 the bar reads 0 and turns yellow, and at 790 it is red.
        assertEquals(0, display.bar(R.id.bottom_left_pb).progress)
        assertEquals(Color.YELLOW, tintOf(display.bar(R.id.bottom_left_pb)))
        assertEquals(Color.RED, tintOf(display.bar(R.id.top_right_pb)))
        // One step lower, at 759, the bar shows the raw value again with no tint, so 760 is the
        // first value that changes it.
        device.left = intArrayOf(300, 759)
        runFor(500)
        assertEquals(759, display.bar(R.id.bottom_left_pb).progress)
        assertNull(tintOf(display.bar(R.id.bottom_left_pb)))
    }

    @Test
    fun twoWheelTypeHidesLowerRow() {
        // Type "1" hides both lower rows and relabels the upper labels as left and right wheel.
        val display = startDisplay("1").get()
        assertEquals(View.GONE, display.findViewById<View>(R.id.brake_display_lower_layout).visibility)
        assertEquals(View.GONE, display.findViewById<View>(R.id.brake_display_lower_values_layout).visibility)
        assertEquals(display.getString(R.string.label_left_wheel), display.text(R.id.label_upper_left))
        assertEquals(display.getString(R.string.label_right_wheel), display.text(R.id.label_upper_right))
    }

    @Test
    fun polledRssiShowsItsBand() {
        val display = startDisplay().get()
        runFor(1600)
        // The stub's -60 dBm falls in the five-bar band. After it changes to -83, the image drops
        // to one bar.
        assertEquals("signal_5bars", signalImageOf(display))
        device.rssi = -83
        runFor(1600)
        assertEquals("signal_1bars", signalImageOf(display))
        // Band edges, as the service broadcasts them.
        val bands = mapOf("-88" to 0, "-87" to 1, "-82" to 1, "-81" to 2, "-70" to 3, "-64" to 4, "-63" to 5, "-15" to 5, "-14" to 0)
        device.stop()
        for ((rssi, bars) in bands) {
            // The RSSI travels as a string extra, the same form the map keys use.
            app.sendBroadcast(Intent("com.brarovan.bluetooth.le.ACTION_RSSI_AVAILABLE")
                    .putExtra("com.brarovan.bluetooth.le.EXTRA_DATA", rssi))
            // runFor(0) lets the broadcast reach the display before the image is read.
            runFor(0)
            assertEquals(rssi, "signal_${bars}bars", signalImageOf(display))
        }
    }

    @Test
    fun clearStopsMonitoring() {
        val display = startDisplay().get()
        assertTrue(device.isLinked)
        // Clear has to drop the link, remove all three stored monitored_* keys and reset the
        // display text.
        tapButton(display, display.getString(R.string.button_clear))
        runFor(3000)
        assertEquals(display.getString(R.string.not_monitored), display.text(R.id.monitored_device))
        assertEquals(display.getString(R.string.no_data), display.text(R.id.top_left_value))
        assertFalse(preferences.contains("monitored_device_address"))
        assertFalse(preferences.contains("monitored_device_name"))
        assertFalse(preferences.contains("monitored_vehicle_name"))
        assertFalse(device.isLinked)
        // No open GATT object remains after 3 s.
        assertEquals(0, links())
    }

    @Test
    fun bluetoothBackOnReinitializesService() {
        val service = startDisplay().get().bluetoothService
        // The test sets the service's private adapter field to null by reflection. A Bluetooth
        // STATE_ON broadcast then has to set it again.
        val adapterField = BluetoothLeService::class.java.getDeclaredField("bluetoothAdapter")
        adapterField.isAccessible = true
        adapterField.set(service, null)
        app.sendBroadcast(Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON))
        runFor(0)
        assertNotNull(adapterField.get(service))
    }

    @Test
    fun watchdogReconnectsAfterSilence() {
        val display = startDisplay().get()
        runFor(3000)
        // After 3 s of normal data the device goes silent. Within the next 3 s the display drops
        // to connecting with no data.
        device.silent = true
        runFor(3000)
        assertEquals("Connecting… Trailer", display.text(R.id.monitored_device))
        assertEquals(display.getString(R.string.no_data), display.text(R.id.top_left_value))
        device.silent = false
        runFor(2000)
        assertEquals("Connected: Trailer", display.text(R.id.monitored_device))
        // The silent link was closed and a new one made.
        assertEquals(2, shadowOf(device.device).bluetoothGatts.size)
        // Two links were made in total, and only the newer one is open.
        assertEquals(1, links())
    }

    @Test
    fun outOfRangeShowsAndReconnects() {
        val display = startDisplay().get()
        device.goOutOfRange()
        runFor(2000)
        // After 2 s out of range, the out-of-range text replaces the vehicle line.
        assertEquals(display.getString(R.string.device_out_of_range), display.text(R.id.monitored_device))
        device.comeBack()
        // The watchdog set by the last right packets may still close the new link once.
        runFor(3000)
        assertEquals("Connected: Trailer", display.text(R.id.monitored_device))
    }

    @Test
    fun failedConnectionShowsErrorAndRetries() {
        val display = startDisplay().get()
        device.refusing = true
        // With the device refusing, the link drop first shows the monitored line and brake switch
        // off. About 1 s later the display shows the connection error.
        device.endLink()
        runFor(500)
        assertEquals("Monitored: Trailer", display.text(R.id.monitored_device))
        assertEquals(display.getString(R.string.brake_switch_off), display.text(R.id.connection_state))
        runFor(1000)
        assertEquals(display.getString(R.string.connection_error), display.text(R.id.monitored_device))
        device.refusing = false
        runFor(3500)
        // Once refusals stop, a retry within 3.5 s connects, leaving exactly one open link.
        assertEquals("Connected: Trailer", display.text(R.id.monitored_device))
        assertEquals(1, links())
    }

    @Test
    fun pauseDropsLinkResumeConnectsOnceDestroyCloses() {
        val controller = startDisplay()
        // Pausing drops the link, and resuming makes one new link rather than two.
        controller.pause()
        runFor(2000)
        assertFalse(device.isLinked)
        controller.resume()
        runFor(2000)
        assertEquals("Connected: Trailer", controller.get().text(R.id.monitored_device))
        assertEquals(1, links())
        controller.pause().stop().destroy()
        runFor(1000)
        // Destroying the display closes every link.
        assertEquals(0, links())
    }

    @Test
    fun everyTenthRightPacketRestartsTheWatchdog() {
        // A stored device that is never in range: the link stays connecting, nothing else moves.
        val display = startDisplay(address = "00:11:22:00:00:01").get()
        // The count is reached through the class, not the instance, so it outlives one activity.
        // It is reset so earlier tests can't shift the tenth packet.
        BrakeDisplayActivity.rightPacketCount = 0
        val packet = Intent("com.brarovan.bluetooth.le.ACTION_RIGHT_DATA_AVAILABLE")
                .putExtra("com.brarovan.bluetooth.le.EXTRA_DATA", byteArrayOf(0, 100, 0, 100))
        // Nine packets leave the display unchanged through 3.5 s.
        repeat(9) { app.sendBroadcast(packet) }
        runFor(3500)
        assertEquals("Monitored: Trailer", display.text(R.id.monitored_device))
        app.sendBroadcast(packet)
        runFor(3500)
        // The tenth packet starts the watchdog. With no data following, the display falls back to
        // connecting within 3.5 s.
        assertEquals("Connecting… Trailer", display.text(R.id.monitored_device))
    }

    companion object {
        const val ADDRESS = "00:11:22:AA:BB:CC"
    }
}
