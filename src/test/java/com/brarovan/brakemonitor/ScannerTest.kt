/*
 * Covers the path from the display's Scan button to ScannerActivity and back. openScanner taps
 * Scan, checks that no activity starts within 900 ms but one with request code 2 has started by
 * 1100 ms, then stops the display and builds the scanner from that intent. Tests feed the
 * scanner's result back to the display by hand and restart it, then check the stored preferences
 * and the connected text. Devices in the list are matched on the data bytes ScannerActivity
 * supplies; one device with other bytes and one with a weak signal show that both must pass. The
 * device adapter is also checked for duplicate handling.
 */
package com.brarovan.brakemonitor

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.content.ComponentName
import android.content.Intent
import android.preference.PreferenceManager
import android.view.View
import android.widget.ListView
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import stubs.BrakeMonitorDevice
import stubs.launchDisplay
import stubs.runFor
import stubs.tapButton

@RunWith(RobolectricTestRunner::class)
class ScannerTest {
    private val app = RuntimeEnvironment.getApplication()
    private val preferences = PreferenceManager.getDefaultSharedPreferences(app)
    /**
     * This stub carries the same data bytes the scanner matches on, so it can show up in scan
     * results.
     */
    private val device = BrakeMonitorDevice(ADDRESS, "BM-7", -60, ScannerActivity.getDataBytes())

    private fun startDisplay(): ActivityController<BrakeDisplayActivity> {
        device.start()
        val controller = launchDisplay()
        runFor(500)
        return controller
    }

    /** Taps Scan on the display and opens the scanner it asks for over it, as Android would. */
    private fun openScanner(controller: ActivityController<BrakeDisplayActivity>): ActivityController<ScannerActivity> {
        val display = controller.get()
        tapButton(display, display.getString(R.string.button_scan))
        runFor(900)
        // At 900 ms nothing has been started yet. By 1100 ms the scanner request has been made.
        assertNull(shadowOf(display).peekNextStartedActivityForResult())
        runFor(200)
        val started = shadowOf(display).nextStartedActivityForResult
        assertEquals(2, started.requestCode)
        // The display is paused and stopped as it would be under a new full-screen activity.
        controller.pause().stop()
        return Robolectric.buildActivity(ScannerActivity::class.java, started.intent).setup()
    }

    /**
     * Renders each adapter row and reads its name view, giving the names a user would see.
     */
    private fun ListView.names() = (0 until adapter.count).map {
        adapter.getView(it, null, this).findViewById<TextView>(R.id.device_name).text.toString()
    }

    @Test
    fun scanListsMatchingDevicesAndPickConnects() {
        // A preference whose key is the device address holds that device's vehicle name. After the
        // pick it becomes monitored_vehicle_name.
        preferences.edit().putString(ADDRESS, "Horse box").apply()
        // Of these three, only the nameless one is listed, as unknown. "Other" has different data
        // bytes, and "Far" at -90 dBm is left out despite matching bytes.
        BrakeMonitorDevice("00:11:22:00:00:02", null, -70, ScannerActivity.getDataBytes()).start()
        BrakeMonitorDevice("00:11:22:00:00:03", "Other", -50, ByteArray(16) { 1 }).start()
        BrakeMonitorDevice("00:11:22:00:00:04", "Far", -90, ScannerActivity.getDataBytes()).start()
        val controller = startDisplay()
        val display = controller.get()
        val scanner = openScanner(controller).get()
        val elp = scanner.findViewById<View>(R.id.layout_ELP)
        // The layout_ELP view is visible while scanning starts and gone after 2 s.
        assertEquals(View.VISIBLE, elp.visibility)
        runFor(2000)
        assertEquals(View.GONE, elp.visibility)
        val list = scanner.findViewById<ListView>(R.id.listView)
        assertEquals(setOf("Horse box", scanner.getString(R.string.unknown_device)), list.names().toSet())
        // The count check also shows that no device appears twice.
        assertEquals(2, list.adapter.count)

        val picked = list.names().indexOf("Horse box")
        list.performItemClick(list.adapter.getView(picked, null, list), picked, 0)
        // Picking a device stops the scan, so no scan callback is left registered.
        assertTrue(shadowOf(app.getSystemService(android.bluetooth.BluetoothManager::class.java).adapter.bluetoothLeScanner).scanCallbacks.isEmpty())
        assertTrue(scanner.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(scanner).resultCode)
        val result = shadowOf(scanner).resultIntent
        assertEquals(ADDRESS, result.getStringExtra("DEVICE_ADDRESS"))
        assertEquals("BM-7", result.getStringExtra("DEVICE_NAME"))

        // The result is delivered to the display by hand, as the framework would before restart
        // and resume.
        shadowOf(display).receiveResult(scanner.intent, Activity.RESULT_OK, result)
        controller.restart().resume()
        runFor(2000)
        assertEquals(ADDRESS, preferences.getString("monitored_device_address", null))
        assertEquals("BM-7", preferences.getString("monitored_device_name", null))
        // The vehicle name comes from the address-keyed preference set at the start.
        assertEquals("Horse box", preferences.getString("monitored_vehicle_name", null))
        assertEquals("Connected: Horse box", display.findViewById<TextView>(R.id.monitored_device).text.toString())
    }

    @Test
    fun leavingWithoutPickStoresNothing() {
        val controller = startDisplay()
        val display = controller.get()
        val scannerController = openScanner(controller)
        // Back gives RESULT_CANCELED. Nothing is stored, and no link is made afterwards.
        scannerController.get().onBackPressed()
        assertEquals(Activity.RESULT_CANCELED, shadowOf(scannerController.get()).resultCode)
        shadowOf(display).receiveResult(scannerController.get().intent, Activity.RESULT_CANCELED, shadowOf(scannerController.get()).resultIntent)
        controller.restart().resume()
        runFor(1000)
        assertFalse(preferences.contains("monitored_device_address"))
        assertFalse(device.isLinked)
    }

    @Test
    fun scanWhileMonitoringClearsFirst() {
        preferences.edit().putString("monitored_device_address", ADDRESS).putString("monitored_device_name", "BM-7")
                .putString("monitored_vehicle_name", "Trailer").apply()
        val controller = startDisplay()
        val display = controller.get()
        runFor(1000)
        assertTrue(device.isLinked)
        // Opening the scanner while monitoring first removes the stored device, resets the text
        // and drops the link.
        openScanner(controller)
        assertFalse(preferences.contains("monitored_device_address"))
        assertEquals(display.getString(R.string.not_monitored), display.findViewById<TextView>(R.id.monitored_device).text.toString())
        assertFalse(device.isLinked)
    }

    @Test
    fun pickOfANamelessDeviceShowsItAsUnknown() {
        val nameless = BrakeMonitorDevice("00:11:22:00:00:02", null, -70, ScannerActivity.getDataBytes())
        nameless.start()
        val controller = startDisplay()
        val scanner = openScanner(controller).get()
        runFor(1000)
        val list = scanner.findViewById<ListView>(R.id.listView)
        // The nameless device is found by the unknown-device text, which the display then shows
        // after "Connected: ".
        val picked = list.names().indexOf(scanner.getString(R.string.unknown_device))
        list.performItemClick(list.adapter.getView(picked, null, list), picked, 0)
        shadowOf(controller.get()).receiveResult(scanner.intent, Activity.RESULT_OK, shadowOf(scanner).resultIntent)
        controller.restart().resume()
        runFor(2000)
        assertEquals("Connected: " + scanner.getString(R.string.unknown_device),
                controller.get().findViewById<TextView>(R.id.monitored_device).text.toString())
        assertTrue(nameless.isLinked)
    }

    @Test
    fun beforeTheServiceBindsScanWhileMonitoringAndBluetoothOnDoNotCrash() {
        preferences.edit().putString("monitored_device_address", ADDRESS).putString("monitored_device_name", "BM-7")
                .putString("monitored_vehicle_name", "Trailer").apply()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
        // The service can never bind. The STATE_ON broadcast and the Scan tap must still not
        // crash, and monitoring is still cleared.
        shadowOf(app).declareComponentUnbindable(ComponentName(app, BluetoothLeService::class.java))
        val display = Robolectric.buildActivity(BrakeDisplayActivity::class.java).setup().get()
        app.sendBroadcast(Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON))
        tapButton(display, display.getString(R.string.button_scan))
        runFor(1100)
        assertFalse(preferences.contains("monitored_device_address"))
        // The scanner is still requested with code 2.
        assertEquals(2, shadowOf(display).nextStartedActivityForResult.requestCode)
    }

    @Test
    fun deviceListKeepsEachDeviceOnce() {
        val scanner = Robolectric.buildActivity(ScannerActivity::class.java).setup().get()
        val adapter = ScannerActivity.getDeviceAdapter(scanner)!!
        // addDevice returns true for a new device and false for one already listed, so the count
        // stays 2.
        assertTrue(adapter.addDevice(device.device))
        assertFalse(adapter.addDevice(device.device))
        assertTrue(adapter.addDevice(BrakeMonitorDevice("00:11:22:00:00:05", "B", -60, ByteArray(16)).device))
        assertEquals(2, adapter.count)
    }

    companion object {
        const val ADDRESS = "00:11:22:AA:BB:CC"
    }
}
