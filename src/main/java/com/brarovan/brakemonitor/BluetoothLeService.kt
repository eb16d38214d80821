package com.brarovan.brakemonitor

import android.app.Service
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.Intent
import android.os.Binder
import android.os.IBinder
import java.util.UUID

/**
 * Bound service that owns at most one GattConnection and turns its callbacks into app-wide
 * broadcasts. Activities reach it through LocalBinder.
 */
class BluetoothLeService() : Service(), GattConnection.GattCallback {

    // Bluetooth objects used to communicate with a GATT server and manage connection state
    private var bluetoothManager: BluetoothManager? = null
    private var bluetoothAdapter: BluetoothAdapter? = null
    private var gattConnection: GattConnection? = null
    private val binder: IBinder = LocalBinder()

    /*
     * Drops the link to the BluetoothDevice that is connected by GattConnection. The lost link is
     * then closed through onConnectionLost().
     */
    fun disconnect() {
        gattConnection?.disconnect()
    }




    // Command that service does when a GATT server disconnects.
    override fun onConnectionLost() {
        broadcastAction("com.brarovan.bluetooth.le.ACTION_GATT_DISCONNECTED")
        // The disconnected action is broadcast first. close() then runs only while a
        // connection object is still held, because onClosed/onDisconnected clear it.
        gattConnection?.let { close() }
    }




    // Command that service does when a GATT connection error occurs.
    override fun onServicesFailed() {
        // Here the order is reversed: the connection is asked to close before the error
        // action is broadcast.
        gattConnection?.let { close() }
        broadcastAction("com.brarovan.bluetooth.le.ACTION_GATT_CONNECTION_ERROR")
    }




    /*
     * Command that service does when the GATT server is fully closed.
     */
    override fun onClosed() {
        // The connection is expected to be non-null here. The callback is unregistered before the
        // reference is dropped so this service gets no further events from it.
        gattConnection!!.unregisterCallback(this)
        broadcastAction("com.brarovan.bluetooth.le.ACTION_GATT_CLOSED")
        gattConnection = null
    }




    /*
     * Command that service does when the target device is out of range.
     */
    override fun onReconnecting() {
        broadcastAction("com.brarovan.bluetooth.le.DEVICE_OUT_OF_RANGE")
        gattConnection?.let { close() }
    }




    override fun onDisconnected() {
        gattConnection!!.unregisterCallback(this)
        broadcastAction("com.brarovan.bluetooth.le.ACTION_GATT_CLOSING")
        gattConnection = null
    }




    /**
     * Broadcasts the connected action with no extras.
     */
    override fun onConnected() = broadcastAction("com.brarovan.bluetooth.le.ACTION_GATT_CONNECTED")

    // Closes the current GATT connection, if any.
    fun close() {
        gattConnection?.close()
    }




    // Broadcast an action without extra data.
    private fun broadcastAction(action: String) = sendBroadcast(Intent(action))




    /*
     * Forward changed characteristic data from the right or left brake.
     */
    override fun onCharacteristicChanged(characteristic: BluetoothGattCharacteristic) {
        broadcastCharacteristic(characteristic)
    }




    /**
     * Routing is by UUID only. Any characteristic other than RIGHT_DATA_UUID is reported as left
     * data.
     */
    private fun broadcastCharacteristic(characteristic: BluetoothGattCharacteristic) {

        val intent: Intent

        if (RIGHT_DATA_UUID == characteristic.uuid) {
            intent = Intent("com.brarovan.bluetooth.le.ACTION_RIGHT_DATA_AVAILABLE")
        } else {
            intent = Intent("com.brarovan.bluetooth.le.ACTION_LEFT_DATA_AVAILABLE")
        }

        // The raw characteristic bytes go out unchanged as a byte array extra.
        intent.putExtra("com.brarovan.bluetooth.le.EXTRA_DATA", characteristic.value)
        sendBroadcast(intent)
    }




    /*
     * Broadcast the RSSI read from the connected device.
     */
    private fun broadcastRssi(rssi: Int) {

        val intent = Intent("com.brarovan.bluetooth.le.ACTION_RSSI_AVAILABLE")
        // The RSSI is sent as a decimal string, for example -67 becomes "-67". It uses the same
        // extra key as the characteristic data.
        intent.putExtra("com.brarovan.bluetooth.le.EXTRA_DATA", Integer.toString(rssi))

        sendBroadcast(intent)
    }




    /*
     * If the RSSI was successfully read, then call broadcastRssi().
     */
    override fun onRssiRead(rssi: Int, status: Int) {

        if (status == BluetoothGatt.GATT_SUCCESS) {
            broadcastRssi(rssi)
        }
    }




    /**
     * Lets a bound client in the same process get this service instance directly.
     */
    inner class LocalBinder : Binder() {

        fun getService(): BluetoothLeService {
            return this@BluetoothLeService
        }
    }




    override fun onBind(intent: Intent): IBinder? {
        return binder
    }




    /*
     * Unbind closes gattConnection and its link to the GATT server
     */
    override fun onUnbind(intent: Intent): Boolean {

        // When the last client unbinds, the GATT link is dropped. Closing is reported later
        // through the callbacks.
        close()

        return super.onUnbind(intent)
    }




    /*
     * Initialize access to the bluetoothAdapter.
     */
    fun initialize(): Boolean {

        // The manager is looked up only once. The adapter is re-read on every call, so a later
        // call reflects the current adapter.
        when (bluetoothManager) {
            null -> {
                bluetoothManager =
                        getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager

                when (bluetoothManager) {
                    null -> {
                        return false
                    }
                }
            }
        }

        bluetoothAdapter = bluetoothManager!!.adapter

        // false means Bluetooth is not available, and connect() will then do nothing.
        return bluetoothAdapter != null
    }




    /**
     * Returns silently if initialize() has not produced an adapter or if the address is null.
     */
    fun connect(address: String?) {

        when (bluetoothAdapter) {
            null -> return
        }


        when (address) {
            null -> return
        }


        gattConnection = GattConnection(this, address!!)
        // The callback is registered before the connection starts so that early events reach this
        // service.
        gattConnection!!.registerCallback(this)
        gattConnection!!.connect(false)
    }




    companion object {

        private val TAG = BluetoothLeService::class.java.simpleName
        private val RIGHT_DATA_UUID =
                UUID.fromString("f26e7d5b-0a5a-444d-a136-c2ab95cf2636")
    }
}
