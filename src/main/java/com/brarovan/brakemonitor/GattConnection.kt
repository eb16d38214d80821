/*
 * Drives one BLE link to a brake monitor as a state machine on its own BleThread: connect posts
 * MSG_CONNECT, and GattMessageCallback turns each Bluetooth callback into a message, so every
 * state change runs on that thread. Setup goes connect, discover services, enable left
 * notifications, wait for the first left value, enable right notifications, wait for the first
 * right value, then marks the link connected and starts RSSI polling through RssiPoller on
 * pollHandler. disconnect and close feed the same queue; the close path ends in MSG_CLOSED, which
 * quits BleThread, after which posted messages are no longer handled. Registered listeners hear
 * about each transition.
 */
package com.brarovan.brakemonitor

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.content.Context
import android.os.Handler
import android.os.HandlerThread
import android.os.Message
import java.util.UUID
import java.util.concurrent.CopyOnWriteArraySet

/**
 * Manages the GATT connection to a brake monitor device. The connection steps
 * are processed as messages on a background [HandlerThread].
 */
class GattConnection(private val context: Context, deviceAddress: String) : Handler.Callback {

    /**
     * onCharacteristicChanged and onRssiRead are called directly on the Bluetooth callback
     * thread. The other events arrive on BleThread through handleMessage.
     */
    interface GattCallback {
        fun onCharacteristicChanged(characteristic: BluetoothGattCharacteristic)

        fun onRssiRead(rssi: Int, status: Int)

        fun onConnected()
        fun onReconnecting()
        /**
         * Raised for MSG_CONNECTION_FAILED, a connection-state error other than status 8, 19 or
         * 22; a failed service discovery does not raise it, since it goes to MSG_DISCONNECTED.
         */
        fun onServicesFailed()
        fun onConnectionLost()
        fun onDisconnected()
        fun onClosed()
    }

    /**
     * The one instance passed to connectGatt; its methods run on a Bluetooth callback thread, not
     * on BleThread.
     */
    private val gattCallback: BluetoothGattCallback = GattMessageCallback()
    /**
     * Iterated from both the Bluetooth callback thread and BleThread. Each iteration reads a copy,
     * so a listener may register or unregister meanwhile, even from inside its own callback.
     */
    private val callbacks: MutableSet<GattCallback> = CopyOnWriteArraySet()
    private val device: BluetoothDevice
    /**
     * Started in init and quit only by handleClosed.
     */
    private val handlerThread: HandlerThread = HandlerThread("BleThread")
    /**
     * Assigned by connectGatt on BleThread and cleared in handleClosed; the posting methods
     * capture its value at send time, so a message posted before the first connect carries null.
     */
    private var bluetoothGatt: BluetoothGatt? = null
    private val handler: Handler

    /**
     * Shares BleThread's looper and this callback with handler, so each poll runs serialized with
     * the state messages; removeCallbacks on it clears only the pending poll runnable.
     */
    internal val pollHandler: Handler
    private val rssiPoller = RssiPoller(this)
    /**
     * Written only in handleMessage on BleThread. disconnect reads it from the caller's thread.
     */
    private var state: Int = 0
    /**
     * Set on MSG_DISCOVERED_SERVICES and read by MSG_ENABLED_LEFT and MSG_ENABLED_RIGHT, so those
     * must come after it; reading it earlier throws UninitializedPropertyAccessException.
     */
    lateinit private var brakemonitorService: BluetoothGattService
    /**
     * True from MSG_ENABLED_RIGHT until a loss or close; while false, the first left or right
     * notification is taken as proof that its notifications were enabled.
     */
    private var connected: Boolean = false
    /**
     * RssiPoller reposts itself only while this is true; cancelRssiPolling clears it, also from
     * disconnect and close on the caller's thread.
     */
    internal var rssiPolling = false

    /**
     * The handlers are built after start because getLooper waits until the started thread has its
     * looper.
     */
    init {
        device = getRemoteDevice(context, deviceAddress)
        this.handlerThread.start()
        this.handler = Handler(handlerThread.looper, this)
        this.pollHandler = Handler(handlerThread.looper, this)
    }

    /**
     * If bluetoothGatt is null at send time, handleMessage skips the read but still moves to
     * STATE_POLL_RSSI.
     */
    internal fun requestRssi() {
        handler.obtainMessage(MSG_REQUEST_RSSI, bluetoothGatt).sendToTarget()
    }

    /**
     * Every message returns true; an unknown code only moves state to STATE_SHOULD_NOT_HAPPEN.
     */
    override fun handleMessage(message: Message): Boolean {
        when (message.what) {
            MSG_CONNECT -> {
                state = STATE_CONNECTING
                // obj is the boxed autoConnect flag posted by connect.
                connectGatt(message.obj as Boolean)
            }
            // Accepted only right after MSG_CONNECT, so a connect report that arrives after a
            // failure or close is ignored and discovery starts once per connect.
            MSG_CONNECTED -> if (state == STATE_CONNECTING) {
                state = STATE_DISCOVERING_SERVICES
                (message.obj as BluetoothGatt).discoverServices()
            }
            // The checks against STATE_DO_NOT_CONNECT drop setup steps that arrive after
            // MSG_GATT_CLOSED; onServicesDiscovered has already checked that the service exists.
            MSG_DISCOVERED_SERVICES -> if (state != STATE_DO_NOT_CONNECT) {
                state = STATE_ENABLE_LEFT_NOTIFICATIONS
                this.brakemonitorService = bluetoothGatt!!.getService(bmServiceUUID)
                val leftCharacteristic = brakemonitorService.getCharacteristic(LEFT_CHARACTERISTIC_UUID)
                enableNotifications(leftCharacteristic)
            }
            // Reached on the first left notification, not on the descriptor write result, so right
            // notifications are enabled only once the device has sent one left value.
            MSG_ENABLED_LEFT -> if (state != STATE_DO_NOT_CONNECT) {
                state = STATE_ENABLE_RIGHT_NOTIFICATIONS
                val rightCharacteristic = brakemonitorService.getCharacteristic(RIGHT_CHARACTERISTIC_UUID)
                enableNotifications(rightCharacteristic)
            }
            MSG_ENABLED_RIGHT -> if (state != STATE_DO_NOT_CONNECT) {
                state = STATE_CONNECTED
                connected = true
                handleConnected()
            }
            MSG_REQUEST_RSSI -> if (state != STATE_DO_NOT_CONNECT) {
                // STATE_POLL_RSSI (55) is still above STATE_CONNECTING (10), so disconnect takes
                // the disconnect path while polling.
                state = STATE_POLL_RSSI
                if (message.obj != null) {
                    (message.obj as BluetoothGatt).readRemoteRssi()
                }
            }
            MSG_CONNECTION_FAILED -> {
                state = STATE_CONNECTION_FAILED
                handleConnectionFailed()
            }
            MSG_CONNECTION_LOST -> {
                state = STATE_CONNECTION_LOST
                handleConnectionLost()
            }
            MSG_RECONNECTING -> {
                state = STATE_RECONNECTING
                handleReconnecting()
            }
            // Only asks the stack to disconnect; a disconnect it then reports with success status
            // comes back through onConnectionStateChange as MSG_CONNECTION_LOST.
            MSG_DISCONNECTED -> {
                state = STATE_DISCONNECTED
                cancelRssiPolling()
                if (bluetoothGatt != null) {
                    (message.obj as BluetoothGatt).disconnect()
                }
            }
            // Sets STATE_DO_NOT_CONNECT before notifying listeners, so queued setup and RSSI
            // messages are dropped; handleDisconnected then queues MSG_CLOSED.
            MSG_GATT_CLOSED -> {
                state = STATE_DO_NOT_CONNECT
                if (bluetoothGatt != null) {
                    bluetoothGatt!!.close()
                }
                handleDisconnected()
            }
            MSG_CLOSED -> {
                state = STATE_CLOSED
                handleClosed()
            }
            else -> {
                state = STATE_SHOULD_NOT_HAPPEN
            }
        }
        return true
    }

    /**
     * With the flag already false it does nothing, so repeated calls from several paths are
     * harmless.
     */
    private fun cancelRssiPolling() {
        if (rssiPolling) {
            rssiPolling = false
            pollHandler.removeCallbacks(rssiPoller)
        }
    }

    /**
     * Runs on BleThread like RssiPoller, so the flag is set before the first poll can run even
     * though the poll is posted first; the first read comes 1500 ms after connecting.
     */
    private fun startRssiPolling() {
        pollHandler.postDelayed(rssiPoller, RSSI_POLLING_DELTA.toLong())
        // use the variable rssiPolling like a semaphore
        rssiPolling = true
    }

    /**
     * connectGatt returns the BluetoothGatt at once; the outcome arrives later through
     * gattCallback.
     */
    private fun connectGatt(autoConnect: Boolean) {
        bluetoothGatt = device.connectGatt(context, autoConnect, gattCallback)
    }

    /**
     * setCharacteristicNotification lets changes reach onCharacteristicChanged on this side, and
     * the descriptor write of ENABLE_NOTIFICATION_VALUE asks the device to send them; the write
     * result is not awaited.
     */
    private fun enableNotifications(characteristic: BluetoothGattCharacteristic) {
        bluetoothGatt!!.setCharacteristicNotification(characteristic, true)
        characteristic.writeType = BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
        val descriptor = characteristic
                .getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"))
        descriptor.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
        bluetoothGatt!!.writeDescriptor(descriptor)
    }

    /**
     * Callable from any thread; the work happens on BleThread in handleMessage.
     */
    fun connect(autoConnect: Boolean) {
        handler.obtainMessage(MSG_CONNECT, autoConnect).sendToTarget()
    }

    /**
     * Example: at STATE_POLL_RSSI (55) this posts MSG_DISCONNECTED; before any connect (state 0)
     * or at STATE_CONNECTING (10) it posts MSG_GATT_CLOSED, which closes the GATT and ends with
     * the thread quitting.
     */
    fun disconnect() {
        cancelRssiPolling()
        if (state > STATE_CONNECTING) {
            handler.obtainMessage(MSG_DISCONNECTED, bluetoothGatt).sendToTarget()
        } else {
            handler.obtainMessage(MSG_GATT_CLOSED, bluetoothGatt).sendToTarget()
        }
    }

    /**
     * quitSafely still delivers messages already due and drops later ones, such as a delayed RSSI
     * poll.
     */
    private fun quitThread(thread: HandlerThread) {
        thread.quitSafely()
    }

    fun unregisterCallback(bleCallback: GattCallback) {
        this.callbacks.remove(bleCallback)
    }

    private inner class GattMessageCallback : BluetoothGattCallback() {
        private fun statusToString(status: Int): String {
            val statusString: String
            when (status) {
                0 -> statusString = "SUCCESS"
                1 -> statusString = "GATT CONN L2C FAILURE"
                256 -> statusString = "GATT CONN CANCEL "
                34 -> statusString = "GATT CONN LMP TIMEOUT"
                62 -> statusString = "GATT CONN FAIL ESTABLISH"
                8 -> statusString = "GATT CONN TIMEOUT"
                19 -> statusString = "GATT CONN TERMINATE PEER USER"
                22 -> statusString = "GATT CONN TERMINATE LOCAL HOST"
                else -> statusString = "UNKNOWN ($status)"
            }
            return statusString
        }

        override fun onConnectionStateChange(gatt: BluetoothGatt?, status: Int, newState: Int) {
            if (gatt == null) {
                return
            }
            super.onConnectionStateChange(gatt, status, newState)
            // With success, only the connected and disconnected states post messages; other states
            // are ignored.
            if (status == GATT_SUCCESS) {
                when (newState) {
                    BluetoothGatt.STATE_CONNECTED -> handler.obtainMessage(MSG_CONNECTED, gatt).sendToTarget()
                    BluetoothGatt.STATE_DISCONNECTED -> handler.obtainMessage(MSG_CONNECTION_LOST, gatt).sendToTarget()
                }
            } else {
                statusToString(status)
                // By statusToString's names, 8 is a connection timeout and goes to reconnecting;
                // 22 and 19, termination by the local host or the peer, count as a lost
                // connection; any other code, such as 62 or 1, is a connection failure.
                when (status) {
                    8 -> handler.obtainMessage(MSG_RECONNECTING, gatt).sendToTarget()
                    22 -> handler.obtainMessage(MSG_CONNECTION_LOST, gatt).sendToTarget()
                    19 -> handler.obtainMessage(MSG_CONNECTION_LOST, gatt).sendToTarget()
                    else -> handler.obtainMessage(MSG_CONNECTION_FAILED, gatt).sendToTarget()
                }
            }
        }

        override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
            super.onServicesDiscovered(gatt, status)
            if (status == GATT_SUCCESS && gatt.getService(bmServiceUUID) != null) {
                handler.obtainMessage(MSG_DISCOVERED_SERVICES, gatt).sendToTarget()
            } else {
                // A failed discovery, or one that finds no brake monitor service, goes to the
                // disconnect path, not to connection-failed.
                handler.obtainMessage(MSG_DISCONNECTED, gatt).sendToTarget()
            }
        }

        /**
         * Forwards every read with its status, failed reads included, regardless of state.
         */
        override fun onReadRemoteRssi(gatt: BluetoothGatt, rssi: Int, status: Int) {
            super.onReadRemoteRssi(gatt, rssi, status)
            dispatchRssiRead(rssi, status)
        }

        override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic) {
            super.onCharacteristicChanged(gatt, characteristic)
            // Every change still reaches the listeners below, including the ones that only advance
            // setup; once connected is true, changes stop posting messages.
            if (characteristic.uuid == LEFT_CHARACTERISTIC_UUID && !connected) {
                handler.obtainMessage(MSG_ENABLED_LEFT, gatt).sendToTarget()
            } else if (characteristic.uuid == RIGHT_CHARACTERISTIC_UUID && !connected) {
                handler.obtainMessage(MSG_ENABLED_RIGHT, gatt).sendToTarget()
            }
            dispatchCharacteristicChanged(characteristic)
        }
    }

    /**
     * Posting MSG_CLOSED instead of closing inline makes every onDisconnected call come before any
     * onClosed call.
     */
    private fun handleDisconnected() {
        cancelRssiPolling()
        connected = false
        val iterator = this.callbacks.iterator()
        while (iterator.hasNext()) {
            iterator.next().onDisconnected()
        }
        handler.obtainMessage(MSG_CLOSED, bluetoothGatt).sendToTarget()
    }

    /**
     * After this the thread stops taking new messages, and bluetoothGatt stays null.
     */
    private fun handleClosed() {
        cancelRssiPolling()
        connected = false
        val iterator = this.callbacks.iterator()
        while (iterator.hasNext()) {
            iterator.next().onClosed()
        }
        quitThread(handlerThread)
        bluetoothGatt = null
    }

    /**
     * Only notifies listeners; it neither cancels RSSI polling nor starts a new connection itself.
     */
    private fun handleReconnecting() {
        val iterator = this.callbacks.iterator()
        while (iterator.hasNext()) {
            iterator.next().onReconnecting()
        }
    }

    private fun handleConnectionFailed() {
        cancelRssiPolling()
        val iterator = this.callbacks.iterator()
        while (iterator.hasNext()) {
            iterator.next().onServicesFailed()
        }
    }

    /**
     * Leaves the GATT open and BleThread running, so a later close can still be handled.
     */
    private fun handleConnectionLost() {
        cancelRssiPolling()
        connected = false
        val iterator = this.callbacks.iterator()
        while (iterator.hasNext()) {
            iterator.next().onConnectionLost()
        }
    }

    /**
     * connected was already set by MSG_ENABLED_RIGHT before listeners hear onConnected.
     */
    private fun handleConnected() {
        startRssiPolling()
        val iterator = this.callbacks.iterator()
        while (iterator.hasNext()) {
            iterator.next().onConnected()
        }
    }

    /**
     * Unlike disconnect, this always takes the close path, whatever the current state.
     */
    fun close() {
        cancelRssiPolling()
        handler.obtainMessage(MSG_GATT_CLOSED, bluetoothGatt).sendToTarget()
    }

    /**
     * Runs on the Bluetooth callback thread, not BleThread.
     */
    private fun dispatchRssiRead(rssi: Int, status: Int) {
        val iterator = callbacks.iterator()
        while (iterator.hasNext()) {
            iterator.next().onRssiRead(rssi, status)
        }
    }

    /**
     * Runs on the Bluetooth callback thread, not BleThread.
     */
    private fun dispatchCharacteristicChanged(characteristic: BluetoothGattCharacteristic) {
        val iterator = this.callbacks.iterator()
        while (iterator.hasNext()) {
            iterator.next().onCharacteristicChanged(characteristic)
        }
    }

    /**
     * Adding the same listener twice keeps one entry, since the set ignores duplicates.
     */
    fun registerCallback(bleCallback: GattCallback) {
        this.callbacks.add(bleCallback)
    }

    companion object {

        private val LOG_TAG = GattConnection::class.java.simpleName

        // Brake monitor BLE service and characteristic UUIDs
        val bmServiceUUID = UUID.fromString("f26e7d5b-0a5a-444d-a136-c2ab95cf263f")
        val LEFT_CHARACTERISTIC_UUID = UUID.fromString("f26e7d5b-0a5a-444d-a136-c2ab95cf2635")
        val RIGHT_CHARACTERISTIC_UUID = UUID.fromString("f26e7d5b-0a5a-444d-a136-c2ab95cf2636")

        /**
         * Delay of the first poll in milliseconds; RssiPoller holds its own value for the later
         * ones.
         */
        private val RSSI_POLLING_DELTA = 1500

        // gatt status
        private val GATT_SUCCESS = 0

        /**
         * Message codes are matched by equality only; their numeric order has no meaning.
         */
        private val MSG_CONNECT = 10
        private val MSG_CONNECTED = 30
        private val MSG_DISCOVERED_SERVICES = 40
        private val MSG_ENABLED_LEFT = 50
        private val MSG_ENABLED_RIGHT = 60
        private val MSG_CONNECTION_FAILED = 20
        private val MSG_CONNECTION_LOST = 100
        private val MSG_REQUEST_RSSI = 70
        private val MSG_DISCONNECTED = 90
        private val MSG_GATT_CLOSED = 110
        private val MSG_RECONNECTING = 80
        private val MSG_CLOSED = 120

        /**
         * Only the order against STATE_CONNECTING matters, because disconnect compares with >.
         */
        private val STATE_CONNECTED = 50
        private val STATE_DISCONNECTED = 60
        private val STATE_POLL_RSSI = 55
        private val STATE_CONNECTING = 10
        private val STATE_DISCOVERING_SERVICES = 20
        private val STATE_ENABLE_LEFT_NOTIFICATIONS = 30
        private val STATE_ENABLE_RIGHT_NOTIFICATIONS = 40
        private val STATE_CONNECTION_FAILED = 100
        private val STATE_CONNECTION_LOST = 70
        private val STATE_RECONNECTING = 110
        private val STATE_DO_NOT_CONNECT = 80
        private val STATE_SHOULD_NOT_HAPPEN = 120
        private val STATE_CLOSED = 90

        val leftCharacteristicUuid: UUID
            get() = LEFT_CHARACTERISTIC_UUID

        val rightCharacteristicUuid: UUID
            get() = RIGHT_CHARACTERISTIC_UUID

        /**
         * Needs a Bluetooth adapter; getRemoteDevice throws IllegalArgumentException for a
         * malformed address.
         */
        private fun getRemoteDevice(context: Context, address: String): BluetoothDevice {
            val bluetoothManager = context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
            return bluetoothManager.adapter.getRemoteDevice(address)
        }
    }

}
