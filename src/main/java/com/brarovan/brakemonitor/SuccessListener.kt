package com.brarovan.brakemonitor

import com.google.android.gms.location.LocationSettingsResponse
import com.google.android.gms.tasks.OnSuccessListener

/**
 * Holds no state, so one shared object serves every settings check.
 */
internal object SuccessListener : OnSuccessListener<LocationSettingsResponse?> {
    override fun onSuccess(response: LocationSettingsResponse?) {
        // Nothing to do when the location settings are satisfied.
    }
}
