package com.mivorio.dev137436.app216468;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Link handling: the app's own links (mivorio://ScreenName) open its screens; other links open in
 * the app that takes them.
 */
final class UrlUtils {
    static final String INTERNAL_SCHEME = "mivorio://";

    private UrlUtils() {
    }

    static boolean shouldHandleInternally(String url) {
        return url.startsWith(INTERNAL_SCHEME);
    }

    /**
     * Opens the screen an internal link names; false when the app has no such screen.
     */
    static boolean handleUrl(Activity activity, String url) {
        String screen = url.substring(INTERNAL_SCHEME.length());
        Intent intent = new Intent().setClassName(activity, activity.getPackageName() + "." + screen);
        if (activity.getPackageManager().resolveActivity(intent, 0) == null) {
            return false;
        }
        activity.startActivity(intent);
        return true;
    }

    /**
     * Throws ActivityNotFoundException when no app takes the link.
     */
    static void openExternally(Context context, String url) {
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }
}
