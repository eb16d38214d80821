/*
 * Checks the settings, info and privacy screens, the location-permission flow, Bluetooth enabling
 * and location-settings failure handling under Robolectric. startDisplay can store a monitored
 * device, starts the device stub, launches the display and waits 2 s. openInfo reaches
 * InfoActivity through the display's info menu item and builds it from the intent the display
 * started. StuckBluetoothAdapter is a shadow that replaces BluetoothAdapter.enable() in one test
 * so that waiting for Bluetooth can be exercised.
 */
package com.brarovan.brakemonitor

import android.Manifest
import android.app.PendingIntent
import android.bluetooth.BluetoothAdapter
import android.content.Intent
import android.content.pm.PackageManager
import android.preference.EditTextPreference
import android.preference.ListPreference
import android.preference.PreferenceFragment
import android.preference.PreferenceManager
import android.support.v7.widget.Toolbar
import android.widget.TextView
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.ResolvableApiException
import com.google.android.gms.common.api.Status
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowBluetoothAdapter
import org.robolectric.shadows.ShadowDialog
import stubs.BrakeMonitorDevice
import stubs.bindLeService
import stubs.launchDisplay
import stubs.runFor
import stubs.tapButton

@RunWith(RobolectricTestRunner::class)
class ScreensTest {
    private val app = RuntimeEnvironment.getApplication()
    private val preferences = PreferenceManager.getDefaultSharedPreferences(app)
    private val device = BrakeMonitorDevice(ADDRESS, "BM-7", -60, ScannerActivity.getDataBytes())
    /**
     * The adapter is used to read scanner callbacks and to switch the Bluetooth state.
     */
    private val adapter = app.getSystemService(android.bluetooth.BluetoothManager::class.java).adapter

    private fun startDisplay(monitoring: Boolean): BrakeDisplayActivity {
        if (monitoring) {
            preferences.edit().putString("monitored_device_address", ADDRESS).putString("monitored_device_name", "BM-7")
                    .putString("monitored_vehicle_name", "Trailer").apply()
        }
        device.start()
        val display = launchDisplay().get()
        runFor(2000)
        return display
    }

    private fun openInfo(monitoring: Boolean): InfoActivity {
        val display = startDisplay(monitoring)
        assertTrue(shadowOf(display).clickMenuItem(R.id.action_info))
        val info = Robolectric.buildActivity(InfoActivity::class.java, shadowOf(display).nextStartedActivity).setup().get()
        runFor(0)
        return info
    }

    private fun InfoActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun settingsShowAndSaveVehicleNameAndType() {
        val display = startDisplay(true)
        assertTrue(shadowOf(display).clickMenuItem(R.id.action_settings))
        val settings = Robolectric.buildActivity(SettingsActivity::class.java, shadowOf(display).nextStartedActivity).setup().get()
        assertNotNull(settings.findViewById<Toolbar>(R.id.settings_toolbar))
        // The settings activity holds exactly one PreferenceFragment, which owns both preferences.
        val fragment = settings.fragmentManager.fragments.single() as PreferenceFragment
        val name = fragment.findPreference("monitored_vehicle_name") as EditTextPreference
        val type = fragment.findPreference("monitored_vehicle_type") as ListPreference
        // Summaries are filled from stored values when the screen opens.
        assertEquals("Trailer", name.summary)
        assertEquals("Four wheels", type.summary)
        // The user's part: tap the name and answer its dialog.
        name.performClick(fragment.preferenceScreen)
        name.editText.setText("Horse box")
        (name.dialog as android.app.AlertDialog).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        runFor(0)
        // What the list's dialog does with a pick.
        if (type.onPreferenceChangeListener.onPreferenceChange(type, "1")) type.value = "1"
        assertEquals("Horse box", name.summary)
        assertEquals("Two wheels", type.summary)
        assertEquals("Horse box", preferences.getString("monitored_vehicle_name", null))
        // Both changes reach the default shared preferences.
        assertEquals("1", preferences.getString("monitored_vehicle_type", null))
        // On SDK 35 PreferenceActivity takes home itself and goes back to the display below.
        assertTrue(shadowOf(settings).clickMenuItem(android.R.id.home))
        assertTrue(settings.isFinishing)
    }

    @Test
    fun summaryOfUnknownListValueIsEmptyAndTextShowsItsValue() {
        val list = ListPreference(app)
        list.entries = arrayOf("Two wheels")
        list.entryValues = arrayOf("1")
        // A value not in entryValues is still accepted, but it leaves the summary null.
        assertTrue(SummaryPreferenceListener.onPreferenceChange(list, "9"))
        assertEquals(null, list.summary)
        val text = EditTextPreference(app)
        // A text preference uses the new value itself as summary, even when empty.
        assertTrue(SummaryPreferenceListener.onPreferenceChange(text, ""))
        assertEquals("", text.summary)
    }

    @Test
    fun infoShowsDeviceAndFollowsItsSignal() {
        val info = openInfo(true)
        assertEquals("Trailer", info.text(R.id.value_vehicle_name))
        assertEquals("BM-7", info.text(R.id.value_device_name))
        assertEquals("-60 dBm", info.text(R.id.value_rssi))
        assertEquals("1.19", info.text(R.id.version))
        // The info screen reads the RSSI without holding a link to the device.
        assertFalse(device.isLinked)
        device.rssi = -71
        runFor(300)
        val first = info.text(R.id.value_rssi)
        // After 300 ms the new -71 dBm reading shows, followed by spaces and one or more "(".
        assertTrue(first, first.matches(Regex("-71 dBm +\\(+")))
        runFor(250)
        // 250 ms later the text has moved on to another animation frame.
        assertNotEquals(first, info.text(R.id.value_rssi))
    }

    @Test
    fun infoWithNothingMonitoredDoesNotScan() {
        val info = openInfo(false)
        assertEquals("Not Connected", info.text(R.id.value_vehicle_name))
        assertEquals("Not Connected", info.text(R.id.value_device_name))
        assertEquals("Not available", info.text(R.id.value_rssi))
        // With nothing monitored, no scan callback is registered.
        assertTrue(shadowOf(adapter.bluetoothLeScanner).scanCallbacks.isEmpty())
    }

    @Test
    fun animationFramesWrapAfterEight() {
        val info = openInfo(false)
        // Each setRssi call advances one frame.
        val shown = (1..9).map { InfoActivity.setRssi(info, "-60"); runFor(0); info.text(R.id.value_rssi) }
        assertEquals("-60 dBm         (", shown[0])
        // Worked: the part after "dBm" stays ten characters wide. Frame 1 is nine spaces and one
        // "(", and frame 8 is two spaces and eight.
        assertEquals("-60 dBm  ((((((((", shown[7])
        // The ninth call shows frame 1 again.
        assertEquals(shown[0], shown[8])
    }

    @Test
    fun privacyOpensFromInfo() {
        val info = openInfo(false)
        tapButton(info, info.getString(R.string.button_privacy_policy))
        val privacy = Robolectric.buildActivity(PrivacyActivity::class.java, shadowOf(info).nextStartedActivity).setup().get()
        assertNotNull(privacy.findViewById<Toolbar>(R.id.privacy_toolbar))
        assertNotNull(privacy.supportActionBar)
    }

    @Test
    fun permissionIsAskedWithRationaleAndDenialCloses() {
        bindLeService()
        // With a rationale required, a dialog comes first, and only its positive button makes the
        // request.
        shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_COARSE_LOCATION, true)
        val display = Robolectric.buildActivity(BrakeDisplayActivity::class.java).setup().get()
        val dialog = ShadowDialog.getShownDialogs().filterIsInstance<android.support.v7.app.AlertDialog>().single()
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        runFor(0)
        val request = shadowOf(display).lastRequestedPermission
        // The request uses code 1 and asks for coarse location alone.
        assertEquals(1, request.requestCode)
        assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION, request.requestedPermissions.single())
        display.onRequestPermissionsResult(1, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        // A denied grant finishes the display.
        assertTrue(display.isFinishing)
    }

    @Test
    fun permissionGrantTurnsBluetoothOn() {
        bindLeService()
        val display = Robolectric.buildActivity(BrakeDisplayActivity::class.java).setup().get()
        val request = shadowOf(display).lastRequestedPermission
        assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION, request.requestedPermissions.single())
        // Bluetooth is switched off just before the grant, so the assertion shows the grant is
        // what turns it on.
        shadowOf(adapter).setEnabled(false)
        display.onRequestPermissionsResult(1, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertTrue(adapter.isEnabled)
        assertFalse(display.isFinishing)
    }

    @Test
    fun cancelledPermissionRequestCloses() {
        bindLeService()
        val display = Robolectric.buildActivity(BrakeDisplayActivity::class.java).setup().get()
        // Empty arrays, as from a cancelled request, also finish the display.
        display.onRequestPermissionsResult(1, emptyArray(), IntArray(0))
        assertTrue(display.isFinishing)
    }

    @Test
    @Config(shadows = [StuckBluetoothAdapter::class])
    fun bluetoothThatIsRefusedOrNeverComesOnDoesNotHoldTheCallerForever() {
        // Bluetooth starts off, so enableBluetooth reaches the enable call.
        shadowOf(adapter).setEnabled(false)
        for (accepts in listOf(false, true)) {
            StuckBluetoothAdapter.accepts = accepts
            // A daemon thread stuck in the wait can't keep the test JVM alive.
            val caller = Thread { BluetoothInitializer.enableBluetooth(app) }.apply { isDaemon = true; start() }
            caller.join(1000)
            // A refused enable returns at once. An accepted one keeps polling for the adapter to
            // come on until interrupted, then returns.
            if (accepts) {
                assertTrue(caller.isAlive)
                caller.interrupt()
                caller.join(1000)
            }
            assertFalse(caller.isAlive)
        }
    }

    @Test
    fun resolvableLocationSettingsFailureStartsItsResolution() {
        // PrivacyActivity only serves as a host activity for the listener.
        val activity = Robolectric.buildActivity(PrivacyActivity::class.java).setup().get()
        val resolution = PendingIntent.getActivity(app, 0, Intent("resolve.location"), PendingIntent.FLAG_IMMUTABLE)
        FailureListener(activity).onFailure(ResolvableApiException(Status(CommonStatusCodes.RESOLUTION_REQUIRED, null, resolution)))
        val started = shadowOf(activity).nextStartedActivityForResult
        // A resolvable failure starts its resolution for result with request code 3.
        assertEquals(3, started.requestCode)
        assertEquals("resolve.location", started.intent.action)
    }

    /** An adapter whose enable() answers [accepts] and never turns it on. */
    @Implements(BluetoothAdapter::class)
    class StuckBluetoothAdapter : ShadowBluetoothAdapter() {
        /**
         * enable() returns the configured answer but never changes the adapter's enabled state, so
         * an accepted enable never completes.
         */
        @Implementation
        override fun enable() = accepts

        companion object {
            /**
             * Volatile so the value written by the test thread is seen when enable() runs on the
             * caller thread.
             */
            @Volatile var accepts = false
        }
    }

    companion object {
        const val ADDRESS = "00:11:22:AA:BB:CC"
    }
}
