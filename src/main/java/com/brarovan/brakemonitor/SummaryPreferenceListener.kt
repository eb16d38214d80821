package com.brarovan.brakemonitor

import android.preference.ListPreference
import android.preference.Preference

/**
 * A preference value change listener that updates the preference's summary to reflect its new
 * value.
 */
object SummaryPreferenceListener : Preference.OnPreferenceChangeListener {
    /**
     * Always returns true, so the new value is saved whether or not a summary was found.
     */
    override fun onPreferenceChange(preference: Preference, newValue: Any): Boolean {
        val stringValue = newValue.toString()

        if (preference is ListPreference) {
            // For list preferences, look up the correct display value in
            // the preference's 'entries' list.
            val index = preference.findIndexOfValue(stringValue)

            // Set the summary to reflect the new value.
            preference.summary = if (index >= 0) preference.entries[index] else null

        } else {
            // For all other preferences, set the summary to the value's
            // simple string representation.
            preference.summary = stringValue
        }
        return true
    }

}
