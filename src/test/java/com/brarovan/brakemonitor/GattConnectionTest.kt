/*
 * Drives GattConnection against a simulated brake monitor peripheral and records each GattCallback
 * event as a short word in one shared list. Tests assert on that list's order, contents or counts.
 * The connect helper registers the recording callback, starts a connection and lets 500 ms of run
 * time pass before returning. The device stub's settings (silent, out of range, link ended) set up
 * each case before connecting. Reading the client characteristic configuration descriptor on the
 * last GATT object shows which notifications the connection has switched on.
 */
package com.brarovan.brakemonitor

import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.BrakeMonitorDevice
import stubs.runFor
import java.util.Collections
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class GattConnectionTest {
    private val device = BrakeMonitorDevice(ADDRESS, "BM-7", -60, ByteArray(16))
    /**
     * Ordered log of callback names; "rssi" entries are counted, and the other entries are checked
     * for presence or exact sequence.
     */
    private val events: MutableList<String> = Collections.synchronizedList(ArrayList())
    /**
     * Each callback only appends its word, so the log records which callbacks fired and in what
     * order, with no other side effects.
     */
    private val callback = object : GattConnection.GattCallback {
        override fun onCharacteristicChanged(characteristic: BluetoothGattCharacteristic) { events.add("data") }
        override fun onRssiRead(rssi: Int, status: Int) { events.add("rssi") }
        override fun onConnected() { events.add("connected") }
        override fun onReconnecting() { events.add("reconnecting") }
        override fun onServicesFailed() { events.add("failed") }
        override fun onConnectionLost() { events.add("lost") }
        override fun onDisconnected() { events.add("disconnected") }
        override fun onClosed() { events.add("closed") }
    }

    /**
     * Every test that calls this gets a connection whose events land in the shared log.
     */
    private fun connect(): GattConnection {
        val connection = GattConnection(RuntimeEnvironment.getApplication(), ADDRESS)
        connection.registerCallback(callback)
        connection.connect(false)
        runFor(500)
        return connection
    }

    /**
     * Looks at the newest GATT object made for the stub device. A descriptor value of null,
     * meaning nothing was written, gives false, as does any value other than the
     * enable-notification bytes.
     */
    private fun notificationsEnabled(uuid: UUID): Boolean {
        val gatt = shadowOf(device.device).bluetoothGatts.last()
        val value = gatt.getService(BrakeMonitorDevice.SERVICE_UUID).getCharacteristic(uuid)
                .getDescriptor(BrakeMonitorDevice.CCC_UUID).value
        return value != null && value.contentEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)
    }

    /**
     * While the device sends nothing, only the left characteristic has notifications on. Once it
     * sends data, the right one is switched on as well.
     */
    @Test
    fun enablesRightNotificationsAfterTheFirstLeftOne() {
        device.silent = true
        device.start()
        connect()
        assertTrue(notificationsEnabled(GattConnection.leftCharacteristicUuid))
        assertFalse(notificationsEnabled(GattConnection.rightCharacteristicUuid))
        device.silent = false
        runFor(1000)
        assertTrue(notificationsEnabled(GattConnection.rightCharacteristicUuid))
        assertTrue(events.contains("connected"))
    }

    @Test
    fun stopsRssiPollingWhenTheLinkDrops() {
        device.start()
        connect()
        runFor(3500)
        // Over 3.5 s at least two RSSI reads must have arrived, so reading repeats rather than
        // happening once.
        assertTrue(events.count { it == "rssi" } >= 2)
        device.endLink()
        runFor(500)
        assertTrue(events.contains("lost"))
        // Snapshot of the read count after the loss. The count must not grow over the next 4 s.
        val reads = events.count { it == "rssi" }
        runFor(4000)
        assertEquals(reads, events.count { it == "rssi" })
    }

    @Test
    fun closesDirectlyWhenIdleOrConnectingAndDisconnectsWhenLinked() {
        // State 0: never connected.
        GattConnection(RuntimeEnvironment.getApplication(), ADDRESS).apply { registerCallback(callback) }.disconnect()
        runFor(100)
        // The exact list also shows that no "lost" event is sent in this state.
        assertEquals(listOf("disconnected", "closed"), events.toList())
        // State 10: the device is out of range, so the connection attempt waits.
        events.clear()
        device.goOutOfRange()
        connect().disconnect()
        runFor(100)
        assertEquals(listOf("disconnected", "closed"), events.toList())
        // Linked: the link is dropped first, and closing is left to the listener.
        events.clear()
        device.comeBack()
        device.start()
        val linked = connect()
        runFor(1000)
        linked.disconnect()
        runFor(100)
        assertTrue(events.contains("lost"))
        // Within 100 ms the link loss is reported, but onClosed is not.
        assertFalse(events.contains("closed"))
    }

    @Test
    fun everyListenerHearsTheCloseWhenEachLeavesInItsCallback() {
        val connection = GattConnection(RuntimeEnvironment.getApplication(), ADDRESS)
        repeat(2) {
            // Each listener forwards every other event to the shared recorder through delegation,
            // and it removes itself during its own onDisconnected.
            connection.registerCallback(object : GattConnection.GattCallback by callback {
                override fun onDisconnected() {
                    events.add("disconnected")
                    connection.unregisterCallback(this)
                }
            })
        }
        connection.close()
        runFor(100)
        // Both removals happen during dispatch, yet both listeners are reached. The exact list
        // also shows that no onClosed arrives after a listener has left.
        assertEquals(listOf("disconnected", "disconnected"), events.toList())
    }

    @Test
    fun deviceWithoutTheBrakeServiceIsDroppedLikeAFailedDiscovery() {
        val app = RuntimeEnvironment.getApplication()
        val other = app.getSystemService(BluetoothManager::class.java).adapter.getRemoteDevice(OTHER_ADDRESS)
        // The interceptor gives the other device one primary service with a random UUID and then
        // lets the connection go ahead, so discovery finds no brake service.
        shadowOf(other).setGattConnectionInterceptor {
            shadowOf(it).addDiscoverableService(BluetoothGattService(UUID.randomUUID(), BluetoothGattService.SERVICE_TYPE_PRIMARY))
            it.connect()
        }
        GattConnection(app, OTHER_ADDRESS).apply { registerCallback(callback) }.connect(false)
        runFor(500)
        // The only event is "lost": no "connected", and no "failed" either.
        assertEquals(listOf("lost"), events.toList())
    }

    companion object {
        const val OTHER_ADDRESS = "00:11:22:00:00:09"
        const val ADDRESS = "00:11:22:AA:BB:CC"
    }
}
