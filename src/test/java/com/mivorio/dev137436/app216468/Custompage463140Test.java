/*
 * Exercises the web-page screen reached from the launcher's first entry, driving it through
 * Robolectric shadows rather than a real WebView. openFromLauncher starts each test the way a user
 * would: it taps entry 0, optionally adds a page extra to the intent that was fired, then builds
 * and idles the activity. The tests then check which URL was loaded, how the refresh item and back
 * key behave, where Up leads, how links and downloads are handed to other apps, and that location
 * requests are refused.
 */
package com.mivorio.dev137436.app216468;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.MenuItemCompat;
import android.view.KeyEvent;
import android.webkit.GeolocationPermissions;
import android.webkit.WebViewClient;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class Custompage463140Test {
    /**
     * Key of the intent extra naming a page inside the screen's asset folder; openFromLauncher
     * adds it only when a page is given.
     */
    private static final String PAGE_EXTRA = "com.mivorio.dev137436.app216468.NAVIGATION_PAGE";

    /** Taps the launcher's custom page entry and opens the screen it starts. */
    private Custompage463140 openFromLauncher(String page) {
        // A fresh launcher is built on every call, so each screen has its own launcher and
        // started-activity queue.
        DashboardActivity launcher = Robolectric.setupActivity(DashboardActivity.class);
        ListView list = (ListView) launcher.findViewById(R.id.dashboard_list);
        list.performItemClick(null, 0, 0);
        Intent started = shadowOf(launcher).getNextStartedActivity();
        // Fails early if entry 0 no longer leads to this screen, so later failures are not blamed
        // on the web view.
        assertEquals(Custompage463140.class.getName(), started.getComponent().getClassName());
        if (page != null) {
            started.putExtra(PAGE_EXTRA, page);
        }
        Custompage463140 screen = Robolectric.buildActivity(Custompage463140.class, started).setup().get();
        // Runs anything posted to the main looper during setup, so the initial page load is
        // recorded before the caller reads it.
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    private static String loaded(Custompage463140 screen) {
        // Reads what the shadow last recorded as loaded; no real page is fetched.
        return shadowOf(screen.webView).getLastLoadedUrl();
    }

    @Test
    public void showsDefaultNamedAndGuardedPages() {
        Custompage463140 screen = openFromLauncher(null);
        assertEquals("file:///android_asset/Custompage463140/index.html", loaded(screen));
        assertEquals(screen.getString(R.string.Custompage463140_activity_title), screen.getSupportActionBar().getTitle());
        assertEquals("file:///android_asset/Custompage463140/more.html", loaded(openFromLauncher("/more.html")));
        // A page that climbs out with ".." is not loaded; the screen falls back to index.html, the
        // same page as when no extra is given.
        assertEquals("file:///android_asset/Custompage463140/index.html", loaded(openFromLauncher("/../x.html")));
    }

    @Test
    public void refreshShowsProgressAndBackWalksHistory() {
        Custompage463140 screen = openFromLauncher(null);
        ShadowWebView web = shadowOf(screen.webView);
        // Refresh asks the web view to reload once. The client callbacks are then driven by hand,
        // because the shadow never starts or finishes a load on its own.
        shadowOf(screen).clickMenuItem(R.id.refresh);
        assertEquals(1, web.getReloadInvocations());
        WebViewClient client = web.getWebViewClient();
        client.onPageStarted(screen.webView, loaded(screen), null);
        // While a page is loading, the refresh item carries an action view, such as a spinner;
        // onPageFinished must clear it again.
        assertNotNull(MenuItemCompat.getActionView(screen.refreshItem));
        client.onPageFinished(screen.webView, loaded(screen));
        assertNull(MenuItemCompat.getActionView(screen.refreshItem));

        // With history available, back goes back in the web view and the key is consumed, so the
        // activity stays open.
        web.setCanGoBack(true);
        assertTrue(screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(1, web.getGoBackInvocations());
        assertFalse(screen.isFinishing());
    }

    @Test
    public void upLeadsToTheLauncher() {
        Custompage463140 screen = openFromLauncher(null);
        shadowOf(screen).clickMenuItem(android.R.id.home);
        assertEquals(DashboardActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    private Intent click(Custompage463140 screen, String url) {
        // Returning true means the screen handled the link itself and the web view will not load
        // it; the launched intent is then read from the application's queue.
        assertTrue(shadowOf(screen.webView).getWebViewClient().shouldOverrideUrlLoading(screen.webView, url));
        return shadowOf(screen.getApplication()).getNextStartedActivity();
    }

    @Test
    public void linksOpenTheirApps() {
        Custompage463140 screen = openFromLauncher(null);
        assertEquals(Intent.ACTION_DIAL, click(screen, "tel:123").getAction());
        // Each of these schemes, plain http included, is handed out as ACTION_VIEW with its URL
        // unchanged; tel: alone becomes ACTION_DIAL.
        for (String url : new String[] {"mailto:a@b.c", "geo:1,2", "market://details?id=x", "vnd.youtube:abc", "http://example.com/"}) {
            Intent intent = click(screen, url);
            assertEquals(Intent.ACTION_VIEW, intent.getAction());
            assertEquals(url, intent.getDataString());
        }
        // The app's own scheme reopens this same screen instead of leaving the app.
        assertEquals(Custompage463140.class.getName(), click(screen, "mivorio://Custompage463140").getComponent().getClassName());

        // The download listener is called with an empty user agent and disposition; only the MIME
        // type is checked, and it comes through as the intent's type.
        shadowOf(screen.webView).getDownloadListener().onDownloadStart("http://example.com/a.mp3", "", "", "audio/mpeg", 10);
        Intent download = shadowOf(screen.getApplication()).getNextStartedActivity();
        assertEquals("audio/mpeg", download.getType());

        // From here, startActivity throws when no activity resolves the intent, so the tel: link
        // takes the failure path and shows the dialer toast.
        shadowOf(screen.getApplication()).checkActivities(true);
        click(screen, "tel:123");
        assertEquals(screen.getString(R.string.dialer_not_available), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void locationRequestIsRefused() {
        Custompage463140 screen = openFromLauncher(null);
        // A one-slot array lets the anonymous callback store its answer; it stays null if the
        // callback is never run, so the FALSE check also proves the prompt was answered.
        final Boolean[] answer = new Boolean[1];
        shadowOf(screen.webView).getWebChromeClient().onGeolocationPermissionsShowPrompt("file://",
                new GeolocationPermissions.Callback() {
                    @Override
                    public void invoke(String origin, boolean allow, boolean retain) {
                        answer[0] = allow;
                    }
                });
        assertEquals(Boolean.FALSE, answer[0]);
    }
}
