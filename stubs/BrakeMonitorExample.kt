/*
 * Starts the app as Android would, under Robolectric, with the brake monitor stand-in in range,
 * and prints what the display shows each time it changes. It does only the host's part: it
 * creates and resumes the launcher activity, binds BluetoothLeService, grants the location
 * permission and taps as a user would. The stand-in's address, name, signal strength and
 * readings come from a small file (-Dexample=stubs/example.properties). README says how to run it.
 */
package stubs

import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.LayerDrawable
import android.widget.ImageView
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.TextView
import com.brarovan.brakemonitor.BrakeDisplayActivity
import com.brarovan.brakemonitor.R
import com.brarovan.brakemonitor.ScannerActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.FileInputStream
import java.util.Properties

@RunWith(RobolectricTestRunner::class)
class BrakeMonitorExample {

    @Test
    fun run() {
        val input = Properties()
        FileInputStream(System.getProperty("example", "stubs/example.properties")).use { input.load(it) }
        fun readings(key: String) = input.getProperty(key).split(",").map { it.trim().toInt() }.toIntArray()

        val device = BrakeMonitorDevice(input.getProperty("address"), input.getProperty("name"),
                input.getProperty("rssi").toInt(), ScannerActivity.getDataBytes())
        device.left = readings("left")
        device.right = readings("right")
        device.start()

        val controller = launchDisplay()
        val display = controller.get()
        var shown = ""
        fun watch(ms: Long) {
            for (step in 0 until ms / 250) {
                val now = describeDisplay(display)
                if (now != shown) println(now)
                shown = now
                runFor(250)
            }
        }
        watch(1000)

        println("> tap Scan")
        tapButton(display, display.getString(R.string.button_scan))
        watch(1000)
        controller.pause().stop()
        val scanIntent = shadowOf(display).nextStartedActivityForResult.intent
        val scannerController = Robolectric.buildActivity(ScannerActivity::class.java, scanIntent).setup()
        val scanner = scannerController.get()
        runFor(1000)
        val list = scanner.findViewById<ListView>(R.id.listView)
        for (i in 0 until list.adapter.count) {
            val row = list.adapter.getView(i, null, list)
            println("scanner lists: " + row.findViewById<TextView>(R.id.device_name).text + " " +
                    row.findViewById<TextView>(R.id.device_address).text)
        }
        println("> tap the first device")
        list.performItemClick(list.adapter.getView(0, null, list), 0, 0)
        scannerController.pause().stop().destroy()
        shadowOf(display).receiveResult(scanIntent, shadowOf(scanner).resultCode, shadowOf(scanner).resultIntent)
        controller.restart().resume()
        watch(input.getProperty("seconds", "5").toLong() * 1000)
        controller.pause().stop().destroy()
    }
}

/** The colour a bar is tinted with, or null when it has no tint. */
fun tintOf(bar: ProgressBar): Int? =
        ((bar.progressDrawable as LayerDrawable).getDrawable(0).colorFilter as PorterDuffColorFilter?)?.color

/** The resource name of the signal_Nbars image the display shows. */
fun signalImageOf(display: BrakeDisplayActivity): String {
    val drawable = display.findViewById<ImageView>(R.id.signal_strength_indicator).drawable
    return display.resources.getResourceEntryName(shadowOf(drawable).createdFromResId)
}

/** What the display shows: device line, status line, the four values with their bars, signal. */
fun describeDisplay(display: BrakeDisplayActivity): String {
    fun text(id: Int) = display.findViewById<TextView>(id).text
    fun value(name: String, valueId: Int, barId: Int): String {
        val bar = display.findViewById<ProgressBar>(barId)
        val tint = when (tintOf(bar)) {
            null -> ""
            android.graphics.Color.RED -> " red"
            android.graphics.Color.YELLOW -> " yellow"
            else -> " tinted"
        }
        return "$name ${text(valueId)} [${bar.progress}/${bar.max}$tint]"
    }
    return "device: ${text(R.id.monitored_device)} | status: ${text(R.id.connection_state)} | " +
            value("top left", R.id.top_left_value, R.id.top_left_pb) + ", " +
            value("top right", R.id.top_right_value, R.id.top_right_pb) + ", " +
            value("bottom left", R.id.bottom_left_value, R.id.bottom_left_pb) + ", " +
            value("bottom right", R.id.bottom_right_value, R.id.bottom_right_pb) +
            " | signal: ${signalImageOf(display)}"
}
