/*
 * Base activity for the player screens. onCreate sets the content, then shows the Up arrow only
 * when the subclass reports its parent as reachable. An Up press looks up the parent through
 * ActivityHelper.parentClass and returns to it. Subclasses supply the content, the parent class
 * names and the analytics and toolbar details.
 */
package com.lordator.fullkicaumuraibatu;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the player screens: sets the screen's content, shows the Up arrow when the parent screen
 * (the first loadable class of getParentClassNamesArray()) exists, and goes up to it.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    protected abstract void setContentView();

    protected abstract boolean isToolbarEnabled();

    protected abstract void onToolbarSwatchReady(int swatchColor, int textColor);

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        // getSupportActionBar returns null when the theme has no action bar, so the Up arrow is
        // set only when a bar exists.
        ActionBar bar = getSupportActionBar();
        if (bar != null) {
            bar.setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    /** Loads the screen's ads once it is shown. */
    public void onDelayedAdLoad() {
    }

    protected void setToolbarTitle(int titleResId) {
        setTitle(titleResId);
    }

    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean flag) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The parent is looked up on every item press, even when the item is not Home.
        Class<?> parent = ActivityHelper.parentClass(this);
        if (item.getItemId() == android.R.id.home && parent != null) {
            // CLEAR_TOP with SINGLE_TOP brings back an existing parent instance and drops the
            // screens above it. finish() then removes this screen. A Home press with no loadable
            // parent falls through to the superclass.
            startActivity(new Intent(this, parent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public static class ActivityHelper {

        /** Whether the activity has a parent screen to go up to. */
        public boolean isReachable(AndromoActivity activity, String style) {
            return parentClass(activity) != null;
        }

        /**
         * Tries the names in array order. A name that fails to load is skipped, and so is this
         * activity's own class. For example, with names [own class, B], it returns B. It returns
         * null for an empty array or when no other class loads.
         */
        static Class<?> parentClass(AndromoActivity activity) {
            for (String name : activity.getParentClassNamesArray()) {
                try {
                    Class<?> parent = Class.forName(name);
                    if (parent != activity.getClass()) {
                        return parent;
                    }
                } catch (ClassNotFoundException e) {
                    // try the next name
                }
            }
            return null;
        }
    }
}
