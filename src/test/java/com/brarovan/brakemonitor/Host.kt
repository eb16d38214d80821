package com.brarovan.brakemonitor

import android.content.ComponentName
import android.content.Intent
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The host's part of bindService: Android hands the bound BluetoothLeService to the caller. */
fun bindLeService(): BluetoothLeService {
    val app = RuntimeEnvironment.getApplication()
    val service = Robolectric.setupService(BluetoothLeService::class.java)
    shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, BluetoothLeService::class.java),
            service.onBind(Intent(app, BluetoothLeService::class.java)))
    return service
}
