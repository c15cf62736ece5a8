/*
 * Robolectric checks of app start-up. The launcher comes up with the app name in its toolbar and
 * one list row per dashboard entry, in order. Glide, once built for the test application, prefers
 * ARGB_8888 decoding.
 */
package com.mivorio.dev137436.app216468;

import static org.junit.Assert.assertEquals;

import android.support.v7.widget.Toolbar;
import android.widget.ListView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void launcherOpensWithToolbarAndEntries() {
        DashboardActivity launcher = Robolectric.setupActivity(DashboardActivity.class);
        Toolbar toolbar = (Toolbar) launcher.findViewById(R.id.toolbar);
        assertEquals(launcher.getString(R.string.app_name), toolbar.getTitle());
        System.out.println("launcher: " + toolbar.getTitle());
        ListView list = (ListView) launcher.findViewById(R.id.dashboard_list);
        String[] entries = launcher.getResources().getStringArray(R.array.dashboard_entries);
        // Counts match first, so the per-row check below cannot run past the adapter's end.
        assertEquals(entries.length, list.getAdapter().getCount());
        for (int i = 0; i < entries.length; i++) {
            assertEquals(entries[i], list.getAdapter().getItem(i));
            System.out.println("entry: " + entries[i]);
        }
    }

    @Test
    public void glideAppliesConfiguration() throws Exception {
        Glide glide = Glide.get(RuntimeEnvironment.getApplication());
        // The decode format is a private field of Glide, so it is read by reflection; if that
        // field is renamed, this throws NoSuchFieldException.
        Field decodeFormat = Glide.class.getDeclaredField("decodeFormat");
        decodeFormat.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, decodeFormat.get(glide));
    }
}
