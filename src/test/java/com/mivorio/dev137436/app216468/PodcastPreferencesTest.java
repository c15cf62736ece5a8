/*
 * Opens the preferences screen from launcher entry 5 and checks its action bar and the default
 * play mode preference. Changing the list preference's value updates both its summary and the
 * value read back through PodcastPreferences.getDefaultPlayMode. Pressing Up closes the screen.
 */
package com.mivorio.dev137436.app216468;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.app.ActionBar;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PodcastPreferencesTest {

    @Test
    public void choosingAPlayModeFromTheLauncher() {
        DashboardActivity launcher = Robolectric.setupActivity(DashboardActivity.class);
        ((ListView) launcher.findViewById(R.id.dashboard_list)).performItemClick(null, 5, 5);
        // Entry 5 starts the preferences screen, which is then built from that same intent.
        Intent started = shadowOf(launcher).getNextStartedActivity();
        PodcastPreferences screen = Robolectric.buildActivity(PodcastPreferences.class, started).setup().get();

        ActionBar actionBar = screen.getSupportActionBar();
        assertEquals(screen.getString(R.string.options_menu_preferences), actionBar.getTitle());
        // The Up flag must be set among the display options for the home click below to reach the
        // screen.
        assertTrue((actionBar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) screen.getSupportFragmentManager().findFragmentById(R.id.podcast_pref_content);
        ListPreference playMode = (ListPreference) fragment.findPreference("DEFAULT_PLAY_MODE");
        // With nothing stored yet, the play mode shows and reads back as Stream.
        assertEquals("Stream", playMode.getSummary());
        assertEquals(PlayerType.STREAM, PodcastPreferences.getDefaultPlayMode(screen));

        // The value is the enum name; setting it stores it, so the static reader sees Download
        // too.
        playMode.setValue(PlayerType.DOWNLOAD.name());
        assertEquals("Download", playMode.getSummary());
        assertEquals(PlayerType.DOWNLOAD, PodcastPreferences.getDefaultPlayMode(screen));

        shadowOf(screen).clickMenuItem(android.R.id.home);
        assertTrue(screen.isFinishing());
    }
}
