package com.brarovan.brakemonitor

import android.annotation.TargetApi
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.preference.Preference
import android.preference.PreferenceActivity
import android.preference.PreferenceFragment
import android.preference.PreferenceManager
import android.support.v4.app.NavUtils
import android.support.v7.widget.Toolbar
import android.view.MenuItem
import android.view.ViewGroup

/**
 * A [PreferenceActivity] that presents a set of application settings.
 */
class SettingsActivity : DelegateActivity() {

    private fun setupActionBar() {
        // The toolbar goes in at index 0 so it sits above the preference list. It must be attached
        // before findViewById below can find settings_toolbar.
        val root = findViewById<ViewGroup>(R.id.action_bar_root)
        val bar = layoutInflater.inflate(R.layout.settings_app_bar_layout, root, false)
        root.addView(bar, 0)


        val toolbar = findViewById<Toolbar>(R.id.settings_toolbar)
        setSupportActionBar(toolbar)
        supportActionBar!!.setDisplayShowHomeEnabled(true)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs after super.onCreate, because DelegateActivity.onCreate prepares the AppCompat
        // delegate that setSupportActionBar and supportActionBar go through.
        setupActionBar()
    }

    override fun onMenuItemSelected(featureId: Int, item: MenuItem): Boolean {
        val id = item.itemId
        if (id == android.R.id.home) {
            // Home is always consumed here. NavUtils runs only when the superclass does not handle the
            // item.
            if (!super.onMenuItemSelected(featureId, item)) {
                NavUtils.navigateUpFromSameTask(this)
            }
            return true
        }
        return super.onMenuItemSelected(featureId, item)
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    override fun onBuildHeaders(target: List<PreferenceActivity.Header>) {
        loadHeadersFromResource(R.xml.pref_headers, target)
    }

    /**
     * This method stops fragment injection in malicious applications.
     * Make sure to deny any unknown fragments here.
     */
    override fun isValidFragment(fragmentName: String): Boolean {
        // PreferenceActivity loads only the fragment names accepted here. A new fragment in
        // pref_headers must be added, or opening it fails.
        return (PreferenceFragment::class.java.name == fragmentName
                || TowedVehiclePreferenceFragment::class.java.name == fragmentName)
    }

    /**
     * This fragment shows the towed vehicle preferences.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    class TowedVehiclePreferenceFragment : PreferenceFragment() {

        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            addPreferencesFromResource(R.xml.pref_towed_vehicle)
            // Without this, onOptionsItemSelected below never receives the home item.
            setHasOptionsMenu(true)

            // Bind the preferences to the value change listener.
            bindPreference(findPreference("monitored_vehicle_name"))
            // Each key must exist in pref_towed_vehicle. Otherwise findPreference yields null, and
            // passing it to the non-null bindPreference parameter throws.
            bindPreference(findPreference("monitored_vehicle_type"))
        }

        override fun onOptionsItemSelected(item: MenuItem): Boolean {
            if (item.itemId == android.R.id.home) {
                // Home opens BrakeDisplayActivity with a plain Intent rather than finishing this
                // screen.
                val intent = Intent(activity, BrakeDisplayActivity::class.java)
                startActivity(intent)
                return true
            }
            return super.onOptionsItemSelected(item)
        }
    }

    /**
     * bindPreference reads the value with getString, so both bound keys must hold strings. An
     * unset key reaches the listener as an empty string.
     */
    companion object {

        /**
         * A preference value change listener that is set on every bound preference.
         */
        private val bindPreferenceListener: Preference.OnPreferenceChangeListener = SummaryPreferenceListener


        /**
         * Sets [bindPreferenceListener] on the preference and triggers it
         * immediately with the preference's current value.
         */
        private fun bindPreference(preference: Preference) {
            // Set the listener to watch for value changes.
            preference.onPreferenceChangeListener = bindPreferenceListener

            // Trigger the listener immediately with the preference's
            // current value.
            bindPreferenceListener.onPreferenceChange(preference,
                    PreferenceManager.getDefaultSharedPreferences(preference.context)
                            .getString(preference.key, ""))
        }
    }
}
