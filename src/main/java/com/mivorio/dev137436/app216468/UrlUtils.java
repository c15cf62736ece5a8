package com.mivorio.dev137436.app216468;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Link handling: the app's own links (mivorio://ScreenName) open its screens; other links open in
 * the app that takes them. Store links follow the build's store settings.
 */
final class UrlUtils {
    static final String INTERNAL_SCHEME = "mivorio://";

    /** Build settings: an Amazon store build, and a build whose store links go through redirects. */
    static boolean amazonBuild = false;
    static boolean redirectLinks = false;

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

    static boolean isAmazonBuild() {
        return amazonBuild;
    }

    static boolean usesRedirectLinks() {
        return redirectLinks;
    }

    /**
     * The ASIN is the sub-link's asin parameter; empty when it has none.
     */
    static String extractAsin(String subLink) {
        String asin = Uri.parse("store://" + subLink).getQueryParameter("asin");
        return asin != null ? asin : "";
    }

    /**
     * The redirect site knows app pages and searches only; other sub-links get an empty link.
     */
    static String getRedirectUrl(Context context, String subLink) {
        if (!subLink.startsWith("details?") && !subLink.startsWith("search?")) {
            return "";
        }
        return context.getString(R.string.market_redirect_base) + subLink;
    }

    /**
     * Opens url, or fallbackUrl when no app takes url.
     */
    static void openUrl(Context context, String url, String fallbackUrl) {
        try {
            openExternally(context, url);
        } catch (ActivityNotFoundException e) {
            openExternally(context, fallbackUrl);
        }
    }
}
