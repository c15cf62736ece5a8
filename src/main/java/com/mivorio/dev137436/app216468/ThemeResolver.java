package com.mivorio.dev137436.app216468;

import android.app.Activity;
import android.content.pm.PackageManager;

/**
 * Finds the theme an activity runs with: its own from the manifest, else the application's.
 */
final class ThemeResolver {
    private ThemeResolver() {
    }

    static int resolveTheme(Activity activity) {
        try {
            return activity.getPackageManager().getActivityInfo(activity.getComponentName(), 0).getThemeResource();
        } catch (PackageManager.NameNotFoundException e) {
            return activity.getApplicationInfo().theme;
        }
    }
}
