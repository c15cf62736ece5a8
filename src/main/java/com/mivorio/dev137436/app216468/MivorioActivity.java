/*
 * Common base for the app's screens. onCreate calls the subclass's setContentView, then sets up
 * the toolbar, status bar colour and up button through overridable flags. The up button resolves
 * the first of getParentClassNamesArray that the package manager knows, starts it with CLEAR_TOP
 * and finishes this screen.
 */
package com.mivorio.dev137436.app216468;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;

import java.util.HashMap;
import java.util.Map;

/**
 * Base of the app's screens: lays out the content and toolbar through the hooks below and leads
 * the up button to the first parent class that is an activity of this app.
 */
public abstract class MivorioActivity extends AppCompatActivity {

    /**
     * Remembers, per key, whether an activity's parent can be reached.
     */
    public static class ParentNavigationHelper {
        /**
         * Caches each answer, so a parent that becomes available or unavailable later is not
         * noticed for the same key.
         */
        private final Map<String, Boolean> reachable = new HashMap<>();

        public boolean isReachable(Activity activity, String key) {
            Boolean known = reachable.get(key);
            if (known == null) {
                // Casts, so the activity passed must be a MivorioActivity.
                known = parentIntent((MivorioActivity) activity) != null;
                reachable.put(key, known);
            }
            return known;
        }
    }

    static Intent parentIntent(MivorioActivity activity) {
        for (String className : activity.getParentClassNamesArray()) {
            Intent intent = new Intent().setClassName(activity, className);
            // Names are tried in array order; one that no installed activity matches is skipped,
            // and if none match the answer is null.
            if (activity.getPackageManager().resolveActivity(intent, 0) != null) {
                return intent;
            }
        }
        return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before the toolbar lookup, which finds R.id.toolbar in that layout.
        setContentView();
        if (isToolbarEnabled()) {
            setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        }
        if (getHandleCustomWindowColor()) {
            getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.primary_dark));
        }
        if (getSupportActionBar() != null) {
            // Shown for detail screens even without a reachable parent; up then just finishes.
            getSupportActionBar().setDisplayHomeAsUpEnabled(isDetailActivity() || isParentReachable());
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.i("Analytics", "screen: " + getActivityTypeForAnalytics());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            Intent parent = isParentReachable() ? parentIntent(this) : null;
            if (parent != null) {
                startActivity(parent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            }
            // Finishes whether or not a parent was started, so up always leaves this screen.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    protected void setToolbarTitle(int titleResId) {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(titleResId);
        }
    }

    /**
     * False by default, so up never starts a parent unless a subclass overrides this.
     */
    protected boolean isParentReachable() {
        return false;
    }

    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected String getActivityTypeForAnalytics() {
        return getClass().getSimpleName();
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected abstract void setContentView();
}
