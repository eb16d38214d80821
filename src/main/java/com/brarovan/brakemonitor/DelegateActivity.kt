/*
 * Routes a PreferenceActivity's content views, menu inflater, options menu, title and lifecycle
 * events through an AppCompatDelegate, so subclasses can install a Toolbar with
 * setSupportActionBar and then reach it through supportActionBar. Each override hands the call to
 * the delegate, either in place of the framework method or right after it.
 */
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
     * Built on first use with no callback; onCreate is the first method to touch it.
     */
    private val delegate: AppCompatDelegate by lazy {
        AppCompatDelegate.create(this, null)
    }

    val supportActionBar: ActionBar?
        get() = delegate.supportActionBar

    override fun addContentView(view: View, params: ViewGroup.LayoutParams) {
        delegate.addContentView(view, params)
    }

    override fun getMenuInflater(): MenuInflater {
        return delegate.menuInflater
    }

    override fun invalidateOptionsMenu() {
        delegate.invalidateOptionsMenu()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        delegate.onConfigurationChanged(newConfig)
    }

    /**
     * installViewFactory must run before super.onCreate and before any view is inflated, so the
     * delegate can supply its own widgets; delegate.onCreate also runs ahead of the superclass
     * here.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        delegate.installViewFactory()
        delegate.onCreate(savedInstanceState)
        super.onCreate(savedInstanceState)
    }

    /**
     * The superclass is destroyed first, then the delegate, the reverse of the order in onCreate.
     */
    override fun onDestroy() {
        super.onDestroy()
        delegate.onDestroy()
    }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        delegate.onPostCreate(savedInstanceState)
    }

    override fun onPostResume() {
        super.onPostResume()
        delegate.onPostResume()
    }

    override fun onStop() {
        super.onStop()
        delegate.onStop()
    }

    /**
     * Forwarding the title keeps the support action bar's title in step with the activity title.
     */
    override fun onTitleChanged(title: CharSequence, color: Int) {
        super.onTitleChanged(title, color)
        delegate.setTitle(title)
    }

    override fun setContentView(layoutResID: Int) {
        delegate.setContentView(layoutResID)
    }

    fun setSupportActionBar(toolbar: Toolbar?) {
        delegate.setSupportActionBar(toolbar)
    }

    override fun setContentView(view: View) {
        delegate.setContentView(view)
    }

    override fun setContentView(view: View, params: ViewGroup.LayoutParams) {
        delegate.setContentView(view, params)
    }
}
