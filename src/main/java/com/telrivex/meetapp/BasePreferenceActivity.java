/*
 * Routes a PreferenceActivity's content and life cycle through an AppCompatDelegate. getDelegate
 * creates the delegate on first use. onCreate installs its view factory and lets it create before
 * the framework's own onCreate runs. Each later life-cycle callback is forwarded after the super
 * call. setContentView goes only to the delegate, so every layout lands inside the delegate's
 * decor.
 */
package com.telrivex.meetapp;

import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatDelegate;

/**
 * A PreferenceActivity that shows an AppCompat action bar, through an AppCompatDelegate that
 * follows this activity's life cycle. The action bar shows the up arrow, whose tap reaches
 * onOptionsItemSelected as android.R.id.home. The activity needs a Theme.AppCompat theme.
 */

public abstract class BasePreferenceActivity extends PreferenceActivity {

    private AppCompatDelegate delegate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The view factory has to be in place before super.onCreate inflates any view, so that the
        // AppCompat versions of widgets are used.
        getDelegate().installViewFactory();
        getDelegate().onCreate(savedInstanceState);
        // PreferenceActivity sets its list layout here, through setContentView below, so the
        // list ends up under the delegate's action bar.
        super.onCreate(savedInstanceState);

        ActionBar actionBar = getDelegate().getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        getDelegate().onPostCreate(savedInstanceState);
    }

    @Override
    public void setContentView(int layoutResID) {
        getDelegate().setContentView(layoutResID);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        getDelegate().onPostResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
        getDelegate().onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        getDelegate().onDestroy();
    }

    private AppCompatDelegate getDelegate() {
        if (delegate == null) {
            // Created with no AppCompatCallback. Because it is lazy, there is exactly one delegate
            // per activity instance, and the first call comes from onCreate.
            delegate = AppCompatDelegate.create(this, null);
        }
        return delegate;
    }
}
