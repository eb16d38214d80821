/*
 * Handles a failed location-settings check: a resolvable failure starts Play services' resolution
 * with request code 3, and any other exception, or a failed send, is dropped.
 */
package com.brarovan.brakemonitor

import android.app.Activity
import android.content.IntentSender

import com.google.android.gms.common.api.ResolvableApiException
import com.google.android.gms.tasks.OnFailureListener

internal class FailureListener(private val activity: Activity) : OnFailureListener {
    override fun onFailure(e: Exception) {
        if (e is ResolvableApiException) {
            try {
                e.startResolutionForResult(activity, 3)
            } catch (ignored: IntentSender.SendIntentException) {
            }
        }
    }
}
