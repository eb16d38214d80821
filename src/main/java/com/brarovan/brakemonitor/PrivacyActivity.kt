/*
 * Shows the privacy layout under its own toolbar, turning on the up button whenever an action bar
 * exists.
 */
package com.brarovan.brakemonitor

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar

class PrivacyActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)


        setContentView(R.layout.activity_privacy)


        val toolbar = findViewById<Toolbar>(R.id.privacy_toolbar)
        setSupportActionBar(toolbar)


        val actionBar = supportActionBar

        when(actionBar){

            // With no action bar, onCreate returns early, which leaves the same state as skipping
            // the call, since nothing follows.
            null -> return

            else -> actionBar.setDisplayHomeAsUpEnabled(true)
        }
    }
}
