/*
 * Base activity for the app's screens that sets the order of setup in onCreate: the subclass
 * supplies its layout first, then a toolbar found in that layout becomes the action bar. Whether
 * the up arrow shows is asked once through isParentReachable and kept in parentReachable, and that
 * same answer later decides whether the home item closes the screen. The other hooks carry empty
 * or constant defaults for subclasses to override. ParentChecker gives subclasses a cached way to
 * answer isParentReachable from a list of class names.
 */
package com.quavenor.kuwaitia.aghani;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import java.util.HashMap;
import java.util.Map;

/**
 * Base of the app's screens: sets the content view and the toolbar, and calls the hooks the
 * screens override.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Written only in onCreate and read by onOptionsItemSelected; it stays false when the toolbar
     * is disabled, so the home item then always goes to the superclass.
     */
    private boolean parentReachable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before the toolbar lookup, because findViewById finds the toolbar only once the
        // subclass's layout is in place.
        setContentView();
        if (isToolbarEnabled()) {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
            }
            // Kept in the field so the up arrow here and the home handling below rest on one
            // single answer.
            parentReachable = isParentReachable();
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(parentReachable);
            }
        }
    }

    protected abstract void setContentView();

    protected boolean isToolbarEnabled() {
        return true;
    }

    /** True when the screen colours the window itself; false leaves it to the theme. */
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected void setToolbarTitle(int resId) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(resId);
        } else {
            setTitle(resId);
        }
    }

    protected abstract boolean isParentReachable();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
    }

    public void onDelayedAdLoad() {
    }

    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addBaseItems) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && parentReachable) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** Tells whether one of a screen's parent screens is part of the app. */
    public static class ParentChecker {

        /**
         * Holds one answer per class name, misses included, so Class.forName runs at most once per
         * name for the life of this checker.
         */
        private final Map<String, Boolean> loaded = new HashMap<String, Boolean>();

        public ParentChecker() {
        }

        public boolean isReachable(AndromoActivity activity, String navigationStyle) {
            for (String name : activity.getParentClassNamesArray()) {
                Boolean found = loaded.get(name);
                if (found == null) {
                    try {
                        // A name counts only if it loads and is an Activity subclass; a name that
                        // loads but is not an activity class is cached as false.
                        found = Activity.class.isAssignableFrom(Class.forName(name));
                    } catch (ClassNotFoundException e) {
                        found = false;
                    }
                    loaded.put(name, found);
                }
                if (found) {
                    return true;
                }
            }
            return false;
        }
    }
}
