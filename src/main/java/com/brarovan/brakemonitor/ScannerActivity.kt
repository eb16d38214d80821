/*
 * Lists nearby Bluetooth LE devices and hands the chosen one back to the activity that started it.
 * Each onResume builds a fresh DeviceListAdapter, attaches it with a DeviceItemClickListener to
 * the list, and starts scanning. onPause stops scanning and empties the list. The scan callbacks
 * and the click listener receive this activity, and the companion functions give outside code
 * access to the adapter, the selected device, the scan state and the preferences. finish returns
 * RESULT_OK with the device's name and address when a device is selected, and RESULT_CANCELED
 * otherwise.
 */
package com.brarovan.brakemonitor

import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Build
import android.os.Bundle
import android.preference.PreferenceManager
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ListView
import android.widget.TextView

class ScannerActivity : AppCompatActivity() {

    private lateinit var bluetoothAdapter: BluetoothAdapter
    private lateinit var scanCallback: ScanCallback
    /**
     * Fetched from the adapter the first time the Lollipop path runs, then reused.
     */
    private var bluetoothLeScanner: BluetoothLeScanner? = null
    /**
     * Null until the first onResume. onPause dereferences it with !!, which holds because onResume
     * always comes before onPause in the activity lifecycle.
     */
    private var deviceAdapter: DeviceListAdapter? = null
    private var selectedDevice: BluetoothDevice? = null
    /**
     * Records the last state passed to setScanning, just before the options menu is rebuilt.
     */
    private var scanning: Boolean = false
    private val leScanCallback = ScannerLeScanCallback(this)

    /**
     * Set in onCreate, so getView can read it with !! once the list is showing.
     */
    private var preferences: SharedPreferences? = null

    override fun finish() {

        val returnIntent = Intent()

        // Even with a device selected, DEVICE_NAME may be null if the device reported no name.
        // DEVICE_ADDRESS is always present in that case.
        when (selectedDevice) {

            null -> {
                setResult(Activity.RESULT_CANCELED, returnIntent)
            }

            else -> {

                returnIntent.putExtra("DEVICE_NAME", selectedDevice!!.name)

                returnIntent.putExtra("DEVICE_ADDRESS", selectedDevice!!.address)

                setResult(Activity.RESULT_OK, returnIntent)
            }
        }

        super.finish()
    }






    /**
     * Caches a row's two text views in the row's tag, so recycled rows skip the findViewById
     * lookups.
     */
    class ViewHolder {

        var nameView: TextView? = null

        var addressView: TextView? = null
    }






    /*
     * Adapter that holds AND displays a list of devices that match the scan.
     */
    internal inner class DeviceListAdapter : BaseAdapter() {

        private val devices = ArrayList<BluetoothDevice>()
        private val inflater: LayoutInflater

        init {
            inflater = this@ScannerActivity.layoutInflater
        }






        /*
         * If an added device does not already exist in its list, add the device to the list of
         * devices. Returns whether the device was added.
         */
        fun addDevice(device: BluetoothDevice): Boolean {

            // Duplicates are found by a linear search using BluetoothDevice equality. For example,
            // the same device reported twice is stored once, and the second call returns false.
            return when {

                !devices.contains(device) -> { //device is not found in the array

                    devices.add(device)

                    true
                }

                else -> false
            }
        }






        /**
         * Positions come from the ListView, so they stay within 0 until getCount.
         */
        fun getDevice(position: Int) = devices[position]






        override fun getCount() = devices.size






        override fun getItem(i: Int) = devices[i]






        /**
         * The row position doubles as the id, so ids are only stable until the list is cleared.
         */
        override fun getItemId(i: Int) = i.toLong()






        // Set view's content
        override fun getView(i: Int, view: View?, viewGroup: ViewGroup): View {


            val rowView: View
            val viewHolder: ViewHolder
            // A null view means nothing can be recycled. Otherwise the view must carry the
            // ViewHolder that the null branch stored in its tag.
            when (view) {


                // No row to reuse: inflate a new one
                null -> {

                    rowView = inflater.inflate(R.layout.listitem_device,
                            viewGroup, false)


                    viewHolder = ViewHolder()
                    viewHolder.addressView = rowView.findViewById<TextView>(R.id.device_address)
                    viewHolder.nameView = rowView.findViewById<TextView>(R.id.device_name)


                    rowView.tag = viewHolder
                }


                // Reuse a recycled row
                else -> {
                    rowView = view
                    viewHolder = view.tag as ViewHolder
                }
            }


            // Information pertaining to this device in 'devices' array
            val device = devices[i]

            val deviceName = device.name

            val deviceAddress = device.address


            /*
             * If a device name exists (any name that's not null) then look for a preference stored
             * in the SharedPreference file where the device has the same key (device address).
             */
            when (deviceName) {

                // If no device name exists...
                null, "" -> {
                    // Devices with no name, or an empty one, always show the unknown device text,
                    // even when a name is stored for their address.
                    viewHolder.nameView!!.setText(R.string.unknown_device)
                }

                // Show the name stored for this address, or else the device name.
                else -> {
                    // The preference key is the device address, and the reported name is the
                    // default. For example, a device reporting "Brake" shows "Brake" unless its
                    // address has a stored value, in which case the stored value is shown.
                    viewHolder.nameView!!.text =
                            ScannerActivity.getPreferences(this@ScannerActivity)!!
                                    .getString(deviceAddress, deviceName)
                }
            }

            viewHolder.addressView!!.text = device.address

            return rowView
        }






        fun clear() = devices.clear()
    } // DeviceListAdapter class






    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)


        setContentView(R.layout.activity_scanner)


        val toolbar = findViewById<Toolbar>(R.id.scanner_toolbar)
        setSupportActionBar(toolbar)


        val actionBar = supportActionBar

        when(actionBar){

            null -> {}

            else -> actionBar.setDisplayHomeAsUpEnabled(true)
        }






        // With readAgain false, the defaults from pref_towed_vehicle are written only if they have
        // never been applied before, so saved values are not overwritten.
        PreferenceManager.setDefaultValues(this, R.xml.pref_towed_vehicle, false)


        preferences = PreferenceManager.getDefaultSharedPreferences(this)


        val bluetoothManager = getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
        bluetoothAdapter = bluetoothManager.adapter


        when {

            // The ScanCallback exists only on Lollipop and later, matching the only path that
            // reads it.
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP -> scanCallback = ScannerScanCallback(this)
        }
    }






    override fun onPause() {

        super.onPause()

        setScanning(false)

        // Emptying the list here means the adapter that the next onResume builds starts with no
        // devices, and devices are shown again as scanning finds them.
        deviceAdapter!!.clear() // Clear the device adapter such that there are no duplicates.
    }






    override fun onResume() {

        super.onResume()


        // A new adapter on every resume drops any device list left over from before the pause.
        deviceAdapter = DeviceListAdapter()


        val listView = findViewById<ListView>(R.id.listView)


        listView.adapter = deviceAdapter


        listView.onItemClickListener = DeviceItemClickListener(this) // Listener for items in ListView from user click
        // on one of the items in a ListView


        setScanning(true) // Start scanning for BLE devices
    }






    private fun setScanningLegacy(enable: Boolean) {

        when (enable) {


            true -> {

                // leScanCallback is created with the activity, so the legacy path needs no setup
                // in onCreate.
                bluetoothAdapter.startLeScan(leScanCallback)
            }


            else -> {

                try {

                    bluetoothAdapter.stopLeScan(leScanCallback)
                }

                catch (e: NullPointerException) {}

                // Every stop blocks the calling thread for 200 ms, including the stop in onPause.
                Thread.sleep(200)
            }
        }
    }






    private fun setScanningLollipop(enable: Boolean) {


        // A null scanner makes both start and stop do nothing through the safe calls below.
        when (bluetoothLeScanner) {

            null -> bluetoothLeScanner = bluetoothAdapter.bluetoothLeScanner
        }


        when (enable) {

            true -> {

                val scanSettings =
                        ScanSettings.Builder()
                                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build()

                // A null filter list with low latency mode reports every advertising device as
                // quickly as the mode allows.
                bluetoothLeScanner?.startScan(null, scanSettings, scanCallback)
            }

            else -> {

                try { bluetoothLeScanner?.stopScan(scanCallback) }

                catch (e: NullPointerException) {}

                Thread.sleep(200)
            }
        }
    }






    private fun setScanning(enable: Boolean) {

        // The flag changes before the scan call, so it reflects the requested state even if
        // starting or stopping the scan does nothing.
        scanning = enable


        when {

            Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP -> setScanningLollipop(enable)

            else -> setScanningLegacy(enable)
        }


        // The options menu is rebuilt after every scan change, so it is recreated to match the new
        // state.
        invalidateOptionsMenu()
    }






    companion object {


        private val dataBytes = byteArrayOf(
                0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
                0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00)


        private val TAG = ScannerActivity::class.java.simpleName






        /**
         * These functions give code that only holds the activity access to its private scan state,
         * adapter, selection and preferences.
         */
        internal fun setScanningState(activity: ScannerActivity, enabled: Boolean) = activity.setScanning(enabled)






        /**
         * Returns the same array object on every call, so any change a caller makes is seen by
         * every later caller.
         */
        internal fun getDataBytes(): ByteArray {
            return dataBytes
        }






        internal fun getDeviceAdapter(activity: ScannerActivity): DeviceListAdapter? {
            return activity.deviceAdapter
        }






        /**
         * Setting a device here decides what finish reports: a non-null device yields RESULT_OK,
         * and null yields RESULT_CANCELED.
         */
        internal fun setSelectedDevice(activity: ScannerActivity, device: BluetoothDevice?) {
            activity.selectedDevice = device
        }

        internal fun getSelectedDevice(activity: ScannerActivity): BluetoothDevice? {
            return activity.selectedDevice
        }






        internal fun getPreferences(activity: ScannerActivity): SharedPreferences? {
            return activity.preferences
        }
    }
}
