package com.brarovan.brakemonitor

import android.content.res.Configuration
import android.os.Bundle
import android.preference.PreferenceActivity
import android.support.v7.app.ActionBar
import android.support.v7.app.AppCompatDelegate
import android.support.v7.widget.Toolbar
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup

/**
 * A [PreferenceActivity] backed by the support v7 [AppCompatDelegate].
 */
abstract class DelegateActivity : PreferenceActivity() {

    /**
     * Created on first use, which is onCreate. The same delegate serves this activity for its
     * whole life.
     */
    private val delegate: AppCompatDelegate by lazy {
        AppCompatDelegate.a(this, null)
    }

    val supportActionBar: ActionBar?
        get() = delegate.d()

    /**
     * Every content and menu call is routed to the delegate rather than the platform, so views
     * land in the delegate's decor with its toolbar.
     */
    override fun addContentView(view: View, params: ViewGroup.LayoutParams) {
        delegate.a(view, params)
    }

    override fun getMenuInflater(): MenuInflater {
        return delegate.c()
    }

    override fun invalidateOptionsMenu() {
        delegate.f()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        delegate.a(newConfig)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Both delegate steps must come before the platform onCreate, which may already set
        // content.
        delegate.e()
        delegate.a(savedInstanceState)
        super.onCreate(savedInstanceState)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Teardown runs in the reverse order of onCreate: platform first, delegate last.
        delegate.g()
    }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        delegate.b(savedInstanceState)
    }

    override fun onPostResume() {
        super.onPostResume()
        delegate.h()
    }

    override fun onStop() {
        super.onStop()
        delegate.j()
    }

    override fun onTitleChanged(title: CharSequence, color: Int) {
        super.onTitleChanged(title, color)
        delegate.a(title)
    }

    override fun setContentView(layoutResID: Int) {
        delegate.c(layoutResID)
    }

    fun setSupportActionBar(toolbar: Toolbar?) {
        delegate.a(toolbar)
    }

    override fun setContentView(view: View) {
        delegate.a(view)
    }

    override fun setContentView(view: View, params: ViewGroup.LayoutParams) {
        delegate.b(view, params)
    }
}
