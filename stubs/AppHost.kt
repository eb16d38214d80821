/*
 * The host's part of running the app under Robolectric, as Android would do it: binding
 * BluetoothLeService to its caller, and letting the app's threads run while the clock moves.
 */
package stubs

import android.Manifest
import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.Button
import com.brarovan.brakemonitor.BluetoothLeService
import com.brarovan.brakemonitor.BrakeDisplayActivity
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLooper
import java.time.Duration

/** Makes bindService hand a started BluetoothLeService to the caller, as Android does. */
fun bindLeService(): BluetoothLeService {
    val app = RuntimeEnvironment.getApplication()
    val service = Robolectric.setupService(BluetoothLeService::class.java)
    shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, BluetoothLeService::class.java),
            service.onBind(Intent(app, BluetoothLeService::class.java)))
    return service
}

/** Launches the display as Android would, once the user has granted the location permission. */
fun launchDisplay(): ActivityController<BrakeDisplayActivity> {
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
    bindLeService()
    return Robolectric.buildActivity(BrakeDisplayActivity::class.java).setup()
}

/** Runs what is due now on the app's background loopers (BleThread) and on the main looper. */
fun settle() {
    repeat(3) {
        for (looper in ShadowLooper.getAllLoopers()) {
            if (looper != Looper.getMainLooper() && looper.thread.isAlive) {
                try {
                    shadowOf(looper).idle()
                } catch (e: RuntimeException) {
                    // The looper quit meanwhile.
                }
            }
        }
        shadowOf(Looper.getMainLooper()).idle()
    }
}

/** Moves the clock on by [ms] in steps of 50 ms, letting every thread of the app run between. */
fun runFor(ms: Long) {
    settle()
    var elapsed = 0L
    while (elapsed < ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        settle()
        elapsed += 50
    }
}

/** Taps the button that shows [label], as a user would. */
fun tapButton(activity: Activity, label: String) {
    val found = ArrayList<View>()
    activity.window.decorView.findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT)
    found.first { it is Button }.performClick()
}
