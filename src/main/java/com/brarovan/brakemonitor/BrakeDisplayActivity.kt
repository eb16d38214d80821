/*
 * Shows live brake current readings and the signal strength of one monitored Bluetooth LE device.
 * onCreate restores the saved device from shared preferences, looks up every view, binds
 * BluetoothLeService and registers two receivers. onResume connects to the saved address once the
 * service is bound. The service's broadcasts then reach gattEventReceiver, which calls the
 * internal forward methods to redraw bars, text and signal bars. Helper classes read and change
 * shared state (monitoring, deviceAddress, bluetoothService, handler) through internal members and
 * companion accessors. onPause and the menu actions set monitoring to false and disconnect, while
 * clearMonitoredDevice also erases the saved device.
 */
package com.brarovan.brakemonitor

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.preference.PreferenceActivity
import android.preference.PreferenceManager
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import java.util.Locale
import java.util.Objects

/**
 * Displays the brake current values and the signal strength of the monitored
 * device, as broadcast by the BluetoothLeService.
 */
class BrakeDisplayActivity : AppCompatActivity() {

    /**
     * All lateinit views are assigned in onCreate, so any update or reset method that runs before
     * onCreate has looked them up throws.
     */
    private lateinit var signalIndicator: ImageView
    private lateinit var monitoredDeviceView: TextView
    internal lateinit var connectionStateView: TextView
    private lateinit var topLeftValue: TextView
    private lateinit var topRightValue: TextView
    private lateinit var bottomLeftValue: TextView
    private lateinit var bottomRightValue: TextView
    private lateinit var topLeftBar: ProgressBar
    private lateinit var topRightBar: ProgressBar
    private lateinit var bottomLeftBar: ProgressBar
    private lateinit var bottomRightBar: ProgressBar

    private lateinit var preferences: SharedPreferences
    /**
     * Address of the monitored device, restored from preferences or set from a scanner result. It
     * is also the preferences key under which the vehicle name is stored.
     */
    internal var deviceAddress: String? = null
    private var deviceName: String? = null
    private var vehicleName: String? = null
    /**
     * Last RSSI text received, kept only so the info menu action can pass it to InfoActivity.
     */
    private var rssi: String? = null
    internal var bluetoothService: BluetoothLeService? = null
    /**
     * True while a device is meant to be watched. It is set on restore, on a scanner result and in
     * onResume, and cleared by onPause, both menu actions and clearMonitoredDevice.
     */
    internal var monitoring = false
    /**
     * Created without a looper argument while the activity is constructed, so it posts to the main
     * thread. It runs reconnectTask and restartPollingTask, which onPause and clearMonitoredDevice
     * cancel.
     */
    internal val handler = Handler()
    /**
     * Runs only the delayed scanner launch, so removing the polling and reconnect tasks from
     * handler never cancels it.
     */
    private val scannerHandler = Handler()
    // Divisor converting the raw sensor values to amps
    private val ampsScale = 200f

    /**
     * Forces a font scale of 1.0 on the base configuration, so the system text size setting cannot
     * enlarge the fixed brake display layout.
     */
    override fun attachBaseContext(newBase: Context?) {
        super.attachBaseContext(newBase)
        val config: Configuration = newBase!!.resources.configuration
        config.fontScale = 1.0f
        applyOverrideConfiguration(config)
    }

    /**
     * Stops monitoring and forgets the device in memory and in preferences. The pending tasks are
     * removed first so that none of them can reconnect after the address has been cleared.
     */
    fun clearMonitoredDevice(view: View) {
        handler.removeCallbacks(reconnectTask)
        handler.removeCallbacks(restartPollingTask)
        monitoring = false
        // Skipped while the service is not bound yet, as in the other callers.
        bluetoothService?.disconnect()
        deviceAddress = null
        deviceName = null
        vehicleName = null
        rssi = null
        // Only the three monitored_ keys are removed. The vehicle name stored under the device
        // address stays, so picking the same device again restores that name.
        val editor = preferences.edit()
        editor.remove("monitored_device_address")
        editor.remove("monitored_device_name")
        editor.remove("monitored_vehicle_name")
        editor.apply()

        monitoredDeviceView.text = getString(R.string.not_monitored)
        // Blanks the bars and signal indicator after the label shows not monitored.
        resetDisplay()

    }

    /**
     * Request code 1 closes the activity when it is cancelled. Request code 2 with RESULT_OK
     * carries the device chosen in the scanner. Any other combination is ignored.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if(requestCode == 1) {
            // If the request is cancelled, the result code will be RESULT_CANCELED.
            if(resultCode == RESULT_CANCELED) {
                super.finish()
            }
        }
        else if(requestCode == 2 && resultCode == RESULT_OK) {
            if (data != null) {
                if (data.hasExtra("DEVICE_ADDRESS"))
                    // requireNonNull throws if the extras bundle is missing, even though hasExtra
                    // reported the key.
                    deviceAddress = Objects.requireNonNull(data.extras).getString("DEVICE_ADDRESS")
                if (data.hasExtra("DEVICE_NAME"))
                    deviceName = Objects.requireNonNull(data.extras).getString("DEVICE_NAME")
                val editor = preferences.edit()
                editor.putString("monitored_device_address", deviceAddress)
                editor.putString("monitored_device_name", deviceName)
                // Must run after deviceAddress is set from the extras, because the address is the
                // preferences key. A device with neither name is shown as the scanner lists it.
                vehicleName = preferences.getString(deviceAddress, deviceName) ?: getString(R.string.unknown_device)
                editor.putString("monitored_vehicle_name", vehicleName)
                editor.apply()
            }
            // Monitoring is turned on even when no data came back. The device is then whatever was
            // already held in memory.
            monitoring = true
        }
    }

    // Create
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Passing false writes the XML defaults only if they have never been applied, so values
        // the user has changed are kept.
        PreferenceManager.setDefaultValues(this, R.xml.pref_towed_vehicle, false)
        preferences = PreferenceManager.getDefaultSharedPreferences(this)
        // Vehicle type "1" gets a two-value layout. Any other value, including the default "2",
        // keeps all four bars.
        val vehicleType = preferences.getString("monitored_vehicle_type", "2")

        setContentView(R.layout.brake_display)
        val toolbar = findViewById<View>(R.id.toolbar) as Toolbar

        setSupportActionBar(toolbar)
        val actionBar = supportActionBar
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true)
            actionBar.setLogo(R.mipmap.ic_launcher)
            actionBar.setDisplayUseLogoEnabled(true)
        }

        // A saved address means a device was being monitored when the app last closed, so
        // monitoring resumes without a new scan.
        if (preferences.contains("monitored_device_address")) {
            deviceAddress = preferences.getString("monitored_device_address", null)
            deviceName = preferences.getString("monitored_device_name", null)
            // The saved vehicle name is used when present. Otherwise it falls back to the saved
            // device name.
            vehicleName = preferences.getString("monitored_vehicle_name", deviceName)
            monitoring = true
        }
        connectionStateView = findViewById<View>(R.id.connection_state) as TextView
        signalIndicator = findViewById<View>(R.id.signal_strength_indicator) as ImageView
        monitoredDeviceView = findViewById<View>(R.id.monitored_device) as TextView
        val editor = preferences.edit()
        var msg: String
        if (monitoring) {
            msg = getString(R.string.monitored) + vehicleName!!
            monitoredDeviceView.text = msg
            // Stores the vehicle name under the device address. onActivityResult reads this entry
            // back when the same device is picked again.
            editor.putString(deviceAddress,vehicleName)
        }
        else editor.remove(deviceAddress)
        editor.apply()

        // For vehicle type "1" the lower rows are hidden and the upper labels become left and
        // right wheel. The lower views are still looked up and updated below.
        if(vehicleType == "1") {
            var view = findViewById<View>(R.id.brake_display_lower_layout) as LinearLayout
            view.visibility = View.GONE
            view = findViewById<View>(R.id.brake_display_lower_values_layout) as LinearLayout
            view.visibility = View.GONE
            val textView = findViewById<View>(R.id.label_upper_left) as TextView
            textView.setText(R.string.label_left_wheel)
            val textView2 = findViewById<View>(R.id.label_upper_right) as TextView
            textView2.setText(R.string.label_right_wheel)
        }
        topLeftValue = findViewById<View>(R.id.top_left_value) as TextView
        topLeftBar = findViewById<View>(R.id.top_left_pb) as ProgressBar
        topRightValue = findViewById<View>(R.id.top_right_value) as TextView
        topRightBar = findViewById<View>(R.id.top_right_pb) as ProgressBar
        bottomLeftValue = findViewById<View>(R.id.bottom_left_value) as TextView
        bottomLeftBar = findViewById<View>(R.id.bottom_left_pb) as ProgressBar
        bottomRightValue = findViewById<View>(R.id.bottom_right_value) as TextView
        bottomRightBar = findViewById<View>(R.id.bottom_right_pb) as ProgressBar

        // Location permission only needs a runtime request on Android 6.0 and later. Earlier
        // versions grant it at install.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestLocationPermission()
        }
        // The receivers and the binding are set up here and released in onDestroy, so each
        // activity instance has exactly one of each.
        BluetoothInitializer.initialize(this)
        registerStateReceiver()
        bindBluetoothService()
        registerReceiver(gattEventReceiver, buildActionFilter())
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.brake_display, menu)
        return true
    }

    override fun onDestroy() {
        super.onDestroy()
        // Both receivers and the service binding are always made in onCreate, so they are always
        // released, even before the service is bound.
        unregisterReceiver(gattEventReceiver)
        unregisterReceiver(bluetoothStateReceiver)
        // close() is only called if the binding had already delivered the service. The reference
        // is then cleared so no later call can reach the closed service.
        if(bluetoothService != null) {
            bluetoothService!!.close()
            bluetoothService = null
        }
        unbindService(serviceConnection)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        when (item.itemId) {
            // Settings and info both stop monitoring and disconnect before leaving. onResume
            // reconnects on return, because deviceAddress is kept.
            R.id.action_settings -> {
                // as you specify a parent activity in AndroidManifest.xml.
                monitoring = false
                if(bluetoothService != null)
                    bluetoothService!!.disconnect()
                // Start the SettingsActivity .. displays preferences
                val intent = Intent(this, SettingsActivity::class.java)
                intent.putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, SettingsActivity.TowedVehiclePreferenceFragment::class.java.name )
                intent.putExtra(PreferenceActivity.EXTRA_NO_HEADERS, true )
                startActivity(intent)
                return true
            }
            R.id.action_info -> {
                monitoring = false
                if(bluetoothService != null) {
                    bluetoothService!!.disconnect()
                    // Give some time between disconnect() and initializing InfoActivity()
                    Thread.sleep(200)
                }
                // Start InfoActivity
                val intent = Intent(this, InfoActivity::class.java)
                // Passes the values held right now. rssi is the last reading received and stays
                // null if none arrived.
                intent.putExtra("Device_address", deviceAddress)
                intent.putExtra("Vehicle_name", vehicleName)
                intent.putExtra("Device_name", deviceName)
                intent.putExtra("RSSI", rssi)
                startActivity(intent)
                return true
            }
            else -> return super.onOptionsItemSelected(item)
        }
    }

    override fun onPause() {
        super.onPause()
        // Remove pending callbacks
        handler.removeCallbacks(reconnectTask)
        handler.removeCallbacks(restartPollingTask)
        // Setting monitoring to false and then calling disconnect runs only when monitoring was on,
        // so repeated pauses do nothing extra.
        if(monitoring) {
            monitoring = false
            if (bluetoothService != null) {
                bluetoothService!!.disconnect()
            }
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions,
                grantResults)
        // Reads only the first result. An empty result array, which a cancelled request can give,
        // counts as a refusal.
        if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            BluetoothInitializer.initialize(this)
        } else {
            finish()
        }
    }

    override fun onResume() {
        super.onResume()
        // Runs again on every resume, so a change to the Bluetooth state made while the activity
        // was hidden is picked up here.
        BluetoothInitializer.initialize(this)
        // Clears old readings, so stale values are never shown while the connection is being
        // rebuilt.
        resetDisplay()

        // Connect to the last device monitored
        if(deviceAddress != null && bluetoothService != null) {
            monitoring = true
            bluetoothService!!.connect(deviceAddress!!)
        }
    }

    /**
     * Creates an Intent to start the ScannerActivity after a short delay.
     * Called from the layout XML button press event: startScannerActivity()
     */
    fun startScannerActivity(view: View) {
        // Starting a scan while monitoring first drops the current device and disconnects.
        if(monitoring) {
            clearMonitoredDevice(view)
        }
        val intent = Intent(this, ScannerActivity::class.java)
        val runnable = StartActivityRunnable(this, intent)
        // The scanner starts after 1000 ms. The launch stays queued even if onPause runs in the
        // meantime.
        scannerHandler.postDelayed(runnable, 1000)
    }

    /**
     * Asks for coarse location under the given request code. The answer comes back through
     * onRequestPermissionsResult.
     */
    internal fun requestPermission(requestCode: Int) {
        ActivityCompat.requestPermissions(this,
                arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION),
                requestCode)
    }

    private fun showPermissionRationale(requestCode: Int) {
        val builder = AlertDialog.Builder(this)
        builder.setTitle("Permission Needed")
        builder.setMessage("Bluetooth Service requires permission to access location information when scanning.")
        // The OK button passes the same request code to DialogClickListener. Nothing is requested
        // until the user confirms.
        builder.setPositiveButton(android.R.string.ok, DialogClickListener(this, requestCode))
        val dialog = builder.create()
        dialog.show()
    }

    private fun postStatusMessage(msg: Int) {
        // runOnUiThread runs the updater at once on the main thread and posts it from any other
        // thread, so this can be called from background callbacks.
        runOnUiThread(BrakeStateUpdater(this, msg))
    }

    /**
     * Sets up the BluetoothLeService binding.
     */
    private fun bindBluetoothService() {
        val gattServiceIntent = Intent(this, BluetoothLeService::class.java)
        bindService(gattServiceIntent, serviceConnection, Context.BIND_AUTO_CREATE)
    }

    /**
     * Converts the RSSI string value into items related to the signal_strength_indicator's
     * signal bar image resource id and sets the image on the display.
     */
    private fun updateSignalStrength(rssi: String?) {
        // A null reading leaves both the stored rssi and the image unchanged.
        if (rssi != null) {
            this.rssi = rssi

            // parseInt throws NumberFormatException for text that is not a whole number. Example:
            // -80 is above -82 and at most -76, so it shows two bars.
            val rssiValue = Integer.parseInt(rssi)
            if (rssiValue <= -88) {
                signalIndicator.setImageResource(R.drawable.signal_0bars)
            } else if (rssiValue <= -82) {
                signalIndicator.setImageResource(R.drawable.signal_1bars)
            } else if (rssiValue <= -76) {
                signalIndicator.setImageResource(R.drawable.signal_2bars)
            } else if (rssiValue <= -70) {
                signalIndicator.setImageResource(R.drawable.signal_3bars)
            } else if (rssiValue <= -64) {
                signalIndicator.setImageResource(R.drawable.signal_4bars)
            } else if (rssiValue <= -15) {
                signalIndicator.setImageResource(R.drawable.signal_5bars)
            } else {
                signalIndicator.setImageResource(R.drawable.signal_0bars)
            }
        }
    }

    // Resets parameter's color filter, sets string and sets progress to zero
    private fun resetBar(bar: ProgressBar, view: TextView) {
        // Clears any red or yellow tint left by an overcurrent reading before the bar shows no
        // data.
        bar.progressDrawable.clearColorFilter()
        view.setText(R.string.no_data)
        bar.progress = 0
    }

    /**
     * Divides by ampsScale and prints one decimal. Locale.ENGLISH forces a decimal point. Example:
     * "600" becomes 600/200 = 3.0, which prints as "3.0 A".
     */
    private fun formatAmps(rawValue: String) : String {
        val value = rawValue.toInt()/ampsScale
        return String.format(Locale.ENGLISH,"%.1f A", value)
    }

    /**
     * Reads two 16-bit big-endian values: bytes 0 to 1 for the top bar and bytes 2 to 3 for the
     * bottom bar. copyOfRange throws if fewer than four bytes arrive.
     */
    private fun updateLeftWheel(data: ByteArray?) {
        if(data != null) {
            val top = data.copyOf(2)
            val bottom = data.copyOfRange(2, 4)
            // The high byte keeps its sign, so a value with its top bit set comes out negative.
            // Example: 0x02, 0x58 gives 512 + 88 = 600, which is 3.0 A.
            var value = ((top[0].toInt() shl 8) or (top[1].toInt().and(0xFF))).toString()
            var displayValue = formatAmps(value)
            topLeftValue.text = displayValue
            var intValue = value.toInt()
            var d: Drawable = topLeftBar.progressDrawable
            // 760 raw (3.8 A) or more empties the bar and tints it yellow. 790 raw (3.95 A) or
            // more tints it red. Example: 770 is yellow and 800 is red.
            if(intValue >= 3.8 * ampsScale) {
                topLeftBar.progress = 0
                if(intValue >= 3.95 * ampsScale)
                    d.setColorFilter(Color.RED, PorterDuff.Mode.MULTIPLY)
                else
                    d.setColorFilter(Color.YELLOW, PorterDuff.Mode.MULTIPLY)
            }
            else {
                // Below the limit, the raw value is used directly as the progress, and the tint
                // from an earlier overcurrent is removed.
                d.clearColorFilter()
                topLeftBar.progress = intValue
            }
            value = ((bottom[0].toInt() shl 8) or (bottom[1].toInt().and(0xFF))).toString()
            displayValue = formatAmps(value)
            bottomLeftValue.text = displayValue
            intValue = value.toInt()
            d = bottomLeftBar.progressDrawable
            if(intValue >= 3.8 * ampsScale) {
                bottomLeftBar.progress = 0
                if(intValue >= 3.95 * ampsScale) {
                    d.setColorFilter(Color.RED, PorterDuff.Mode.MULTIPLY)
                }
                else
                    d.setColorFilter(Color.YELLOW, PorterDuff.Mode.MULTIPLY)
            }
            else {
                d.clearColorFilter()
                bottomLeftBar.progress = intValue
            }
        }
    }
    /**
     * Same decoding and 760/790 thresholds as updateLeftWheel, applied to the right-hand bars.
     */
    private fun updateRightWheel(data: ByteArray?) {
        if(data != null) {
            val top = data.copyOf(2)
            val bottom = data.copyOfRange(2, 4)
            var value = ((top[0].toInt() shl 8) or (top[1].toInt().and(0xFF))).toString()
            topRightValue.text = formatAmps(value)
            var intValue = value.toInt()
            var d: Drawable = topRightBar.progressDrawable
            if(intValue >= 3.8 * ampsScale) {
                topRightBar.progress = 0
                if(intValue >= 3.95* ampsScale) {
                    d.setColorFilter(Color.RED, PorterDuff.Mode.MULTIPLY)
                }
                else d.setColorFilter(Color.YELLOW, PorterDuff.Mode.MULTIPLY)
            }
            else {
                d.clearColorFilter()
                topRightBar.progress = intValue
            }
            value = ((bottom[0].toInt() shl 8) or (bottom[1].toInt().and(0xFF))).toString()
            bottomRightValue.text = formatAmps(value)
            intValue = value.toInt()
            d = bottomRightBar.progressDrawable
            if(intValue >= 3.8 * ampsScale) {
                bottomRightBar.progress = 0
                if(intValue >= 3.95 * ampsScale) {
                    d.setColorFilter(Color.RED, PorterDuff.Mode.MULTIPLY)
                }
                else d.setColorFilter(Color.YELLOW, PorterDuff.Mode.MULTIPLY)
            }
            else {
                d.clearColorFilter()
                bottomRightBar.progress = intValue
            }
        }
    }

    /**
     * Requests the coarse location permission if it has not been granted yet,
     * showing a rationale first when one should be shown.
     */
    private fun requestLocationPermission() {
        // Does nothing when the permission is already granted. Either path ends in a request with
        // code 1.
        if (ContextCompat.checkSelfPermission(this,
                        Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                            Manifest.permission.ACCESS_COARSE_LOCATION)) {
                // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.
                showPermissionRationale(1)
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION),
                        1)
            }
        }
    }

    /**
     * Its members are tied to the class rather than to one activity instance, so rightPacketCount
     * is shared by every instance.
     */
    companion object {
        private val TAG = BrakeDisplayActivity::class.java.simpleName
        internal var rightPacketCount = 0

        /**
         * These accessors let classes that hold an activity reference read its state and trigger
         * its connecting display.
         */
        internal fun getBluetoothService(activity: BrakeDisplayActivity) = activity.bluetoothService

        internal fun isMonitoring(activity: BrakeDisplayActivity) = activity.monitoring

        internal fun getDeviceAddress(activity: BrakeDisplayActivity) = activity.deviceAddress

        internal fun forwardShowConnecting(activity: BrakeDisplayActivity) = activity.showConnecting()

        /**
         * Covers the ten service actions that gattEventReceiver is registered for in onCreate.
         * Actions not listed here never reach it.
         */
        private fun buildActionFilter(): IntentFilter {
            val intentFilter = IntentFilter()
            intentFilter.addAction("com.brarovan.bluetooth.le.ACTION_GATT_CONNECTED")
            intentFilter.addAction("com.brarovan.bluetooth.le.ACTION_GATT_CONNECTION_ERROR")
            intentFilter.addAction("com.brarovan.bluetooth.le.ACTION_GATT_DISCONNECTED")
            intentFilter.addAction("com.brarovan.bluetooth.le.ACTION_GATT_DISCONNECTED_BY_DEVICE")
            intentFilter.addAction("com.brarovan.bluetooth.le.DEVICE_OUT_OF_RANGE")
            intentFilter.addAction("com.brarovan.bluetooth.le.ACTION_RSSI_AVAILABLE")
            intentFilter.addAction("com.brarovan.bluetooth.le.ACTION_LEFT_DATA_AVAILABLE")
            intentFilter.addAction("com.brarovan.bluetooth.le.ACTION_RIGHT_DATA_AVAILABLE")
            intentFilter.addAction("com.brarovan.bluetooth.le.ACTION_GATT_CLOSING")
            intentFilter.addAction("com.brarovan.bluetooth.le.ACTION_GATT_CLOSED")
            return intentFilter
        }
    }

    /**
     * Receives the GATT event broadcasts of the BluetoothLeService.
     */
    private val gattEventReceiver = BluetoothEventReceiver(this)

    /**
     * Code to manage Service lifecycle.
     */
    private val serviceConnection = BluetoothServiceConnection(this)

    // Task rescheduled by restartPolling()
    private val restartPollingTask = RestartPollingTask(this)

    /**
     * Internal so other classes can reach it. onPause and clearMonitoredDevice remove it from
     * handler.
     */
    internal val reconnectTask = ReconnectTask(this)

    // Let BluetoothEventReceiver reach the private display updates.
    internal fun forwardLeftWheelData(data: ByteArray?) = updateLeftWheel(data)
    internal fun forwardRightWheelData(data: ByteArray?) = updateRightWheel(data)
    internal fun forwardSignalStrength(rssi: String?) = updateSignalStrength(rssi)
    internal fun forwardShowConnected() = showConnected()
    internal fun forwardShowOutOfRange() = showOutOfRange()
    internal fun forwardShowConnecting() = showConnecting()
    internal fun forwardShowConnectionError() = showConnectionError()
    internal fun forwardShowMonitoredStatus() = showMonitoredStatus()
    internal fun forwardRestartPolling() = restartPolling()

    /**
     * vehicleName is asserted non-null, so this relies on a device having been restored or chosen
     * first.
     */
    private fun showConnected() {
        postStatusMessage(R.string.brake_switch_on)
        var msg = getString(R.string.connected)
        msg += vehicleName!!
        monitoredDeviceView.text = msg
    }
    private fun showConnectionError() {
        resetDisplay()
        val msg = getString(R.string.connection_error)
        monitoredDeviceView.text = msg
    }
    private fun showOutOfRange() {
        resetDisplay()
        val msg = getString(R.string.device_out_of_range)
        monitoredDeviceView.text = msg
    }
    private fun showMonitoredStatus() {
        // The label depends on monitoring, so it reads not monitored after onPause or a menu
        // action has cleared the flag.
        val msg = if(monitoring) {
            var tmp = getString(R.string.monitored)
            tmp += vehicleName!!
            tmp
        } else getString(R.string.not_monitored)
        monitoredDeviceView.text = msg
        resetDisplay()
    }
    private fun showConnecting() {
        resetDisplay()
        val msg = getString(R.string.connecting) + vehicleName!!
        monitoredDeviceView.text = msg
    }

    /**
     * Resets all four bars, including the lower ones that are hidden for vehicle type "1", and
     * posts the brake-switch-off status.
     */
    private fun resetDisplay() {
        signalIndicator.setImageResource(R.drawable.signal_0bars)
        postStatusMessage(R.string.brake_switch_off)
        resetBar(topLeftBar, topLeftValue)
        resetBar(topRightBar, topRightValue)
        resetBar(bottomLeftBar, bottomLeftValue)
        resetBar(bottomRightBar, bottomRightValue)
    }

    private fun restartPolling() {
        // Removing before posting keeps at most one copy pending. Each call pushes the next run
        // back to 3000 ms from now.
        handler.removeCallbacks(restartPollingTask)
        handler.postDelayed(restartPollingTask, 3000) // millisecond refresh interval
    }

    //-----------
    // Bluetooth
    //-----------

    /*
     * Receives Bluetooth adapter state changes.
     */
    private val bluetoothStateReceiver = BluetoothStateReceiver(this)

    private fun registerStateReceiver() {
        // Receives the adapter's on/off state changes. It is unregistered in onDestroy together
        // with gattEventReceiver.
        val stateIntentFilter = IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED)
        registerReceiver(bluetoothStateReceiver, stateIntentFilter)
    }
}
