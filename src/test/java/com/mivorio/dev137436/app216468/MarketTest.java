/*
 * Checks which store link each launcher entry opens, for the default build and for the two builds
 * chosen by static UrlUtils flags. tap clicks an entry and reads the data of the activity it
 * started. onlyWebLinksOpen makes activity resolution strict and registers a handler for the given
 * links only. That forces the entries onto their web fallbacks, or onto their failure path when no
 * link resolves.
 */
package com.mivorio.dev137436.app216468;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.widget.ListView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MarketTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * JUnit builds a new instance for each test, so every test gets its own launcher list.
     */
    private final ListView entries = (ListView) Robolectric.setupActivity(DashboardActivity.class).findViewById(R.id.dashboard_list);

    @After
    public void resetSettings() {
        // These flags are static and outlive a test, so they are put back to the default build
        // after each test.
        UrlUtils.amazonBuild = false;
        UrlUtils.redirectLinks = false;
    }

    /** Taps a launcher entry and answers the link it opened, or null. */
    private String tap(int position) {
        // List positions match launcher entries; here 1 to 3 are store entries, 4 is the radio and
        // 5 is the preferences screen.
        entries.performItemClick(null, position, position);
        Intent opened = shadowOf(app).getNextStartedActivity();
        // Null means the tap started nothing, which happens when every link failed to resolve.
        return opened == null ? null : opened.getDataString();
    }

    /** Leaves only web links with an app that takes them. */
    private void onlyWebLinksOpen(String... webLinks) {
        // With activity checks on, only intents that have a registered ResolveInfo can be started,
        // so store-scheme links fail.
        shadowOf(app).checkActivities(true);
        for (String link : webLinks) {
            ResolveInfo info = new ResolveInfo();
            info.activityInfo = new ActivityInfo();
            info.activityInfo.packageName = "browser";
            info.activityInfo.name = "Browser";
            // Registers the exact ACTION_VIEW intent for that URI; any other link stays
            // unresolvable.
            shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(link)), info);
        }
    }

    @Test
    public void entriesOpenTheStoreThenTheWebLink() {
        // In the default build the store scheme is tried first: entry 1 carries the app id
        // together with its asin, entry 2 is a developer page and entry 3 is a search.
        assertEquals("market://details?id=com.mivorio.dev137436.app216468&asin=B0MIVORIO1", tap(1));
        assertEquals("market://developer?id=Mivorio", tap(2));
        assertEquals("market://search?q=radio&c=apps", tap(3));

        String[] web = {"http://play.google.com/store/apps/details?id=com.mivorio.dev137436.app216468&asin=B0MIVORIO1",
                "http://play.google.com/store/apps/developer?id=Mivorio", "http://play.google.com/store/search?q=radio&c=apps"};
        // Once the store scheme cannot be opened, each entry falls back to the http form of the
        // same link, in the same order.
        onlyWebLinksOpen(web);
        for (int i = 0; i < web.length; i++) {
            assertEquals(web[i], tap(i + 1));
        }
    }

    @Test
    public void amazonBuildOpensByAsin() {
        UrlUtils.amazonBuild = true;
        // With amazonBuild set, entry 1 opens by its asin and falls back to the web link built
        // from that same asin.
        assertEquals("amzn://apps/B0MIVORIO1", tap(1));
        onlyWebLinksOpen("http://www.amazon.com/gp/mas/dl/B0MIVORIO1");
        assertEquals("http://www.amazon.com/gp/mas/dl/B0MIVORIO1", tap(1));
        // Entry 2 has no registered link in this build, so nothing is started and the failure
        // toast is shown.
        assertNull(tap(2));
        assertEquals(app.getString(R.string.unable_to_open_market_link), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void redirectBuildOpensRedirectLinks() {
        UrlUtils.redirectLinks = true;
        // In the redirect build, entries open http links directly, without trying the store scheme
        // first.
        assertEquals("http://market.android.com/details?id=com.mivorio.dev137436.app216468&asin=B0MIVORIO1", tap(1));
        assertNull(tap(2));
        // Entry 2 opens nothing here, yet unlike the amazon build no toast is shown.
        assertEquals(0, ShadowToast.shownToastCount());
        assertEquals("http://market.android.com/search?q=radio&c=apps", tap(3));
    }
}
