/*
 * Stand-in for the brake monitor device on the towed vehicle, which can't be had here. It is not
 * the device's firmware: it plays the device's part on Robolectric's Bluetooth shadows, as far as
 * the app's code shows it. It advertises to running scans, accepts GATT connections, serves the
 * brake monitor service with its two notify characteristics, answers RSSI reads, notifies the
 * readings its caller gives it, and can fall silent, drop the link and come back.
 */
package stubs

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.nio.ByteBuffer
import java.util.UUID

/**
 * [advertisedBytes] are the 16 bytes of its advertised 128-bit service UUID list, which sit at
 * offset 5 of its scan record. Readings are raw values (amps × 200), top then bottom.
 */
class BrakeMonitorDevice(address: String, name: String?, rssi: Int, private val advertisedBytes: ByteArray) {

    val device: BluetoothDevice
    private val adapter: BluetoothAdapter =
            (RuntimeEnvironment.getApplication().getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
    private val handler = Handler(Looper.getMainLooper())
    private val ticker = Runnable { tick() }

    var left = IntArray(2)
    var right = IntArray(2)
    /** While true the link stays up but nothing is notified. */
    var silent = false
    /** While true every connection attempt fails with GATT_ERROR (133). */
    var refusing = false
    private var inRange = true
    var rssi: Int = rssi
        set(value) {
            field = value
            gatt?.let { shadowOf(it).setRssi(value) }
        }

    /** The GATT client of the current link, connected or waiting for the device to come back. */
    @Volatile private var gatt: BluetoothGatt? = null
    @Volatile private var service: BluetoothGattService? = null

    /** Whether a client holds a link to it now; the client may have disconnected or closed it. */
    val isLinked: Boolean
        get() = gatt?.let { shadowOf(it).isConnected && !shadowOf(it).isClosed } == true

    init {
        device = adapter.getRemoteDevice(address)
        shadowOf(device).setName(name)
        shadowOf(device).setGattConnectionInterceptor { accept(it) }
    }

    /** Starts advertising (while no link is up) and notifying, every 250 ms. */
    fun start() {
        handler.removeCallbacks(ticker)
        handler.post(ticker)
    }

    fun stop() = handler.removeCallbacks(ticker)

    private fun tick() {
        if (inRange) {
            if (isLinked) notifyReadings() else advertise()
        }
        handler.postDelayed(ticker, 250)
    }

    /** One advertisement, to every scan running now (BluetoothLeScanner and LeScanCallback). */
    private fun advertise() {
        val record = ByteArray(31)
        // Flags: LE general discoverable, no BR/EDR.
        record[0] = 2; record[1] = 0x01; record[2] = 0x06
        // Complete list of 128-bit service UUIDs: 16 bytes from offset 5.
        record[3] = 17; record[4] = 0x07
        advertisedBytes.copyInto(record, 5)
        val scanner = adapter.bluetoothLeScanner
        if (scanner != null) {
            val result = ScanResult(device, ScanRecord.parseFromBytes(record), rssi, SystemClock.elapsedRealtimeNanos())
            for (callback in shadowOf(scanner).scanCallbacks.toList()) {
                callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result)
            }
        }
        for (callback in shadowOf(adapter).leScanCallbacks.toList()) {
            callback.onLeScan(device, rssi, record)
        }
    }

    /** Called for every connectGatt on this device. */
    private fun accept(newGatt: BluetoothGatt) {
        gatt = newGatt
        service = buildService()
        shadowOf(newGatt).addDiscoverableService(service)
        shadowOf(newGatt).setRssi(rssi)
        if (inRange) answerConnect()
    }

    private fun answerConnect() {
        val current = gatt ?: return
        if (refusing) {
            gatt = null
            shadowOf(current).gattCallback.onConnectionStateChange(current, 133, BluetoothProfile.STATE_DISCONNECTED)
        } else {
            current.connect()
        }
    }

    private fun buildService(): BluetoothGattService {
        val bmService = BluetoothGattService(SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY)
        for (uuid in listOf(LEFT_UUID, RIGHT_UUID)) {
            val characteristic = BluetoothGattCharacteristic(uuid,
                    BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ)
            characteristic.addDescriptor(BluetoothGattDescriptor(CCC_UUID,
                    BluetoothGattDescriptor.PERMISSION_READ or BluetoothGattDescriptor.PERMISSION_WRITE))
            bmService.addCharacteristic(characteristic)
        }
        return bmService
    }

    /** Notifies each characteristic whose notifications the client has enabled. */
    private fun notifyReadings() {
        val current = gatt ?: return
        if (silent) return
        for ((uuid, reading) in listOf(LEFT_UUID to left, RIGHT_UUID to right)) {
            val characteristic = service!!.getCharacteristic(uuid)
            val enabled = characteristic.getDescriptor(CCC_UUID).value
            if (enabled != null && enabled.contentEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
                val bytes = ByteBuffer.allocate(4).putShort(reading[0].toShort()).putShort(reading[1].toShort()).array()
                characteristic.value = bytes
                shadowOf(current).gattCallback.onCharacteristicChanged(current, characteristic, bytes)
            }
        }
    }

    /** Leaves radio range: the link drops with status 8 (timeout); a new connection waits. */
    fun goOutOfRange() {
        inRange = false
        dropLink(8)
    }

    /** Comes back into range and answers a connection attempt made meanwhile. */
    fun comeBack() {
        inRange = true
        val pending = gatt
        if (pending != null && !shadowOf(pending).isClosed && !isLinked) answerConnect()
    }

    /** The device ends the link itself (status 19). */
    fun endLink() = dropLink(19)

    private fun dropLink(status: Int) {
        val current = gatt
        if (current != null && isLinked) {
            gatt = null
            shadowOf(current).gattCallback.onConnectionStateChange(current, status, BluetoothProfile.STATE_DISCONNECTED)
        }
    }

    companion object {
        val SERVICE_UUID: UUID = UUID.fromString("f26e7d5b-0a5a-444d-a136-c2ab95cf263f")
        val LEFT_UUID: UUID = UUID.fromString("f26e7d5b-0a5a-444d-a136-c2ab95cf2635")
        val RIGHT_UUID: UUID = UUID.fromString("f26e7d5b-0a5a-444d-a136-c2ab95cf2636")
        val CCC_UUID: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
    }
}
