/*
 * Shows details of the connected device, using the vehicle name, device name, address and RSSI
 * passed in as intent extras, and keeps the signal reading fresh by scanning for Bluetooth LE
 * devices while the screen is in front. Scanning starts in onResume, but only when a device
 * address was supplied. It stops in onPause, onStop and finish. setScanning picks the
 * BluetoothLeScanner path on Lollipop and later, and the adapter's older scan calls before that.
 * The companion functions let code outside the class reach the private address, the RSSI view and
 * the RSSI update.
 */
package com.brarovan.brakemonitor

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.view.View
import android.widget.TextView

class InfoActivity : AppCompatActivity() {

    /**
     * Always assigned in onCreate, either from the "Device_address" extra or as the text "Not
     * available", which onResume compares against to decide whether to scan.
     */
    private lateinit var deviceAddress: String
    private var bluetoothLeScanner: BluetoothLeScanner? = null
    private lateinit var rssiField: TextView
    /**
     * Current frame of the signal animation drawn by updateRssi, kept within 0 to 7.
     */
    private var animationFrame: Int = 0
    private lateinit var bluetoothAdapter: BluetoothAdapter
    /**
     * Assigned in onCreate only on Lollipop and later, and read only by setScanningLollipop, which
     * setScanning chooses on those same versions, so older devices never read it uninitialized.
     */
    private lateinit var scanCallback: ScanCallback
    private val leScanCallback = InfoLeScanCallback(this)






    /**
     * Takes the scanner from the adapter on first use and keeps it. A null filter list means every
     * advertising device is reported. While the scanner is null, the safe calls turn start and
     * stop into no-ops.
     */
    private fun setScanningLollipop(enable: Boolean) {

        if (bluetoothLeScanner == null) {

            bluetoothLeScanner = bluetoothAdapter.bluetoothLeScanner
        }


        when (enable) {

            true -> {

                val scanSettings =
                        ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                                .build()


                bluetoothLeScanner?.startScan(null, scanSettings, scanCallback)
            }

            else -> {

                try { bluetoothLeScanner?.stopScan(scanCallback) }

                catch (e: NullPointerException) {}

                // Every stop request blocks the calling thread for 200 ms, so each of finish,
                // onPause and onStop adds that delay.
                Thread.sleep(200)
            }
        }
    }






    override fun finish() {

        setScanning(false)

        super.finish()
    }






    /**
     * Pre-Lollipop path, which uses the adapter's own LE scan calls. leScanCallback is built when
     * the activity is constructed, so it exists on every version.
     */
    private fun setScanningLegacy(enable: Boolean) {

        when (enable) {

            true -> bluetoothAdapter.startLeScan(leScanCallback)

            else -> {

                try { bluetoothAdapter.stopLeScan(leScanCallback) }

                catch (e: NullPointerException) {}

                Thread.sleep(200)
            }
        }
    }






    // Executed when user presses the "Privacy Policy" button on About page.
    fun startPrivacyPolicyActivity(view: View) {
        startActivity(Intent(this, PrivacyActivity::class.java))
    }






    override fun attachBaseContext(newBase: Context?) {

        super.attachBaseContext(newBase)

        // The configuration is read from newBase after the base context is attached and is then
        // applied as an override, so this activity's views use the fixed font scale.
        val config = newBase!!.resources.configuration
        config.fontScale = 1.0f // Ignore the font size selected on the device
        applyOverrideConfiguration(config)
    }






    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)


        setContentView(R.layout.activity_info)


        val toolbar = findViewById<Toolbar>(R.id.info_toolbar)
        setSupportActionBar(toolbar)


        val actionBar = supportActionBar

        when(actionBar){

            null -> {}

            else -> actionBar.setDisplayHomeAsUpEnabled(true)
        }


        val version = findViewById<TextView>(R.id.version)
        version.text = "1.19"


        var deviceName = intent.getStringExtra("Device_name")


        val vehicleName = intent.getStringExtra("Vehicle_name")


        var rssi = intent.getStringExtra("RSSI") + " dBm"


        // Without a "Device_name" extra, every field shows placeholder text, and deviceAddress
        // gets the marker value that stops onResume from scanning.
        when(deviceName) {


            null -> {

                deviceAddress = "Not available"

                deviceName = "Not Connected"

                rssi = "Not available"
            }


            else -> {

                deviceAddress = intent.getStringExtra("Device_address")
            }
        }


        var vehicleNameToDisplay = ""

        // The vehicle name falls back to the device name. For example, with neither extra present,
        // both fields show "Not Connected".
        when (vehicleName) {

            null -> vehicleNameToDisplay = deviceName

            else -> vehicleNameToDisplay = vehicleName
        }

        val vehicleValueField = findViewById<TextView>(R.id.value_vehicle_name)

        val deviceNameField = findViewById<TextView>(R.id.value_device_name)

        rssiField = findViewById(R.id.value_rssi)

        vehicleValueField.text = vehicleNameToDisplay

        deviceNameField.text = deviceName

        rssiField.text = rssi


        val bluetoothManager = getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
        bluetoothAdapter = bluetoothManager.adapter


        // Only Lollipop and later need the ScanCallback, which is given this activity.
        when {

            Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP -> scanCallback = InfoScanCallback(this)
        }
    }






    override fun onPause() {

        super.onPause()

        setScanning(false)
    }






    override fun onResume() {

        super.onResume()


        // Permissions are requested only on Marshmallow and later, while enableBluetooth runs on
        // every resume, before any scan starts.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)

            BluetoothInitializer.requestPermissions(this)


        BluetoothInitializer.enableBluetooth(this)


        when (deviceAddress) {

            "Not available" -> {}

            else -> setScanning(true)
        }
    }






    override fun onStop() {

        setScanning(false)

        super.onStop()
    }






    private fun setScanning(enable: Boolean) {


        when {

            Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP -> setScanningLollipop(enable)

            else -> setScanningLegacy(enable)
        }
    }






    // Shows the RSSI followed by a signal animation that advances one frame per update.
    private fun updateRssi(rssi: String) {

        var signalWaves = ""

        // Each call draws the current frame and then advances it. For example, at frame 2 the text
        // gets three brackets and the frame becomes 3; at frame 7 it gets eight brackets, the
        // frame becomes 8 and then wraps to 0.
        when (animationFrame) {

            0 -> signalWaves = "        ("

            1 -> signalWaves = "       (("

            2 -> signalWaves = "      ((("

            3 -> signalWaves = "     (((("

            4 -> signalWaves = "    ((((("

            5 -> signalWaves = "   (((((("

            6 -> signalWaves = "  ((((((("

            7 -> signalWaves = " (((((((("
        }

        animationFrame++

        if (animationFrame > 7) {

            animationFrame = 0
        }

        // The view change runs on the UI thread, whatever thread calls updateRssi.
        runOnUiThread(InfoTextUpdater(this, rssi + " dBm " + signalWaves))
    }






    companion object {

        private val TAG = InfoActivity::class.java.simpleName






        /**
         * These accessors let code outside the class read the private address and RSSI view, and
         * drive the RSSI animation.
         */
        internal fun getDeviceAddress(activity: InfoActivity): String {
            return activity.deviceAddress
        }






        internal fun getRssiField(activity: InfoActivity): TextView {
            return activity.rssiField
        }






        internal fun setRssi(activity: InfoActivity, rssi: String) =

                activity.updateRssi(rssi)
    }
}
