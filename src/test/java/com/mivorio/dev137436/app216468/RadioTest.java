/*
 * Covers the radio: its playlist manager service, the station list screen, the list's dividers,
 * track info lookup and playing files from a download cache. A LocalServer answers stream status
 * pages and media downloads, and ServiceHost delivers service intents and waits for background
 * work. Playlists are written to files beforehand, so the radio screen loads the stations the test
 * chose. The current playlist is static and is cleared before each test, and the server is stopped
 * after each test.
 */
package com.mivorio.dev137436.app216468;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class RadioTest {
    /**
     * M prefixes the manager's action and broadcast names, and E prefixes its extra keys.
     */
    private static final String M = "com.mivorio.dev137436.app216468.Radio23744.PlaylistManager.";
    private static final String E = "com.mivorio.dev137436.app216468.PlaylistManager.extra.";
    private final ServiceHost host = new ServiceHost();
    private LocalServer server;
    /**
     * Set on the test thread and read on the server's pool thread, so it is volatile; each request
     * serves whatever page is current at that moment.
     */
    private volatile String statusPage;

    @Before
    public void setUp() throws Exception {
        // The current playlist is static and would otherwise leak from the previous test into this
        // one.
        Radio23744_PlaylistManager.setCurrentPlaylist(null);
        server = new LocalServer();
        server.handle("/7.html", exchange -> {
            // The handler sets no content type; only the body text matters here.
            byte[] body = statusPage.getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private Intent manager(String action) {
        // Every manager intent names the same file, so saves and loads in a test share it.
        return new Intent(host.app, Radio23744_PlaylistManager.class).setAction(M + "action." + action).putExtra(E + "FILENAME", "t.dat");
    }

    private Intent last(String broadcast) {
        List<Intent> sent = host.broadcasts(M + "broadcast." + broadcast);
        // Null when no broadcast of that name was sent, so tests can wait for one to appear.
        return sent.isEmpty() ? null : sent.get(sent.size() - 1);
    }

    private PlaylistStatus status() {
        return Radio23744_PlaylistManager.getStatus(host.app);
    }

    @Test
    public void playlistManagerLoadsExpandsSavesAndCancels() throws Exception {
        host.start(manager("LOAD"));
        // With no file yet, loading reports NOT_FOUND.
        assertEquals("NOT_FOUND", last("PLAYLIST_NOT_LOADED").getStringExtra(E + "STATUS"));
        Radio23744_PlaylistManager.setCurrentPlaylist(new Playlist("p", "n"));
        // Expand fills the current playlist from the resource arrays; SAVE_AFTER_EXPANDING then
        // writes it to t.dat.
        host.start(manager("EXPAND").putExtra(E + "FILES_RES_ID", R.array.radio_files).putExtra(E + "TITLES_RES_ID", R.array.radio_titles)
                .putExtra(E + "DESCRIPTIONS_RES_ID", R.array.radio_descriptions).putExtra(E + "TRACK_TYPES_RES_ID", R.array.radio_track_types)
                .putExtra(E + "SAVE_AFTER_EXPANDING", true));
        assertEquals("p", last("PLAYLIST_EXPANDED").getStringExtra(E + "PLAYLIST_ID"));
        assertTrue(host.app.getFileStreamPath("t.dat").exists());
        assertEquals(PlaylistStatus.SAVED, status());
        assertFalse(Radio23744_PlaylistManager.isSaving(host.app));

        Radio23744_PlaylistManager.setCurrentPlaylist(null);
        // The current playlist is cleared first, so the load truly comes from the file.
        host.start(manager("LOAD"));
        assertEquals("t.dat", last("PLAYLIST_LOADED").getStringExtra(E + "FILENAME"));
        List<AudioItem> items = Radio23744_PlaylistManager.getCurrentPlaylist().items;
        // Item 1 comes from the resource arrays and item 0 has the stream type; the radio list
        // shows these same stations one row further down.
        assertEquals("The morning show", items.get(1).title);
        assertEquals(AudioItem.STREAM, items.get(0).type);
        assertEquals(PlaylistStatus.FRESH, status());
        assertFalse(Radio23744_PlaylistManager.isLoading(host.app));

        // Sleeping 5 ms ensures the file is older than the 1 ms maximum age, so it is reported
        // STALE and not loaded.
        Thread.sleep(5);
        host.start(manager("LOAD").putExtra(E + "MAX_AGE_MILLISECS", 1L));
        assertEquals("STALE", last("PLAYLIST_NOT_LOADED").getStringExtra(E + "STATUS"));

        // A long playlist keeps the next load running while it is cancelled.
        Playlist.Expander longList = new Playlist.Expander("l", "n");
        // 100000 items of "x" make loading slow enough to cancel it while it runs.
        String[] many = new String[100000];
        Arrays.fill(many, "x");
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(host.app.openFileOutput("t.dat", 0)))) {
            new Playlist.Storage(longList.addItems(many, many, many, many).build()).write(out);
        }
        // Intents are started directly and handed over one at a time, so the test can wait until
        // loading has begun before it sends CANCEL.
        host.app.startService(manager("LOAD"));
        host.deliverNext();
        host.await(() -> Radio23744_PlaylistManager.isLoading(host.app));
        host.app.startService(manager("CANCEL"));
        host.deliverNext();
        host.stop(Radio23744_PlaylistManager.class);
        // The error broadcast comes from background work, so the test waits for it after stopping
        // the service.
        host.await(() -> last("ERROR") != null);
        assertEquals(PlaylistStatus.CANCELLED_LOADING, status());
        assertEquals("CANCELLED_LOADING", last("ERROR").getStringExtra(E + "STATUS"));
    }

    /** Opens the radio from the launcher and waits for its stations. */
    private Radio23744 openRadio() {
        // Entry 4 opens the radio; settle lets its stations load before rows are read.
        DashboardActivity launcher = Robolectric.setupActivity(DashboardActivity.class);
        ((ListView) launcher.findViewById(R.id.dashboard_list)).performItemClick(null, 4, 4);
        Intent started = shadowOf(launcher).getNextStartedActivity();
        Radio23744 radio = Robolectric.buildActivity(Radio23744.class, started).setup().get();
        host.settle();
        return radio;
    }

    private View row(Radio23744 radio, int position) {
        RecyclerView stations = (RecyclerView) radio.findViewById(R.id.stations);
        // Measuring and laying out at an exact 480x800 makes the RecyclerView bind its rows;
        // without that, findViewHolderForAdapterPosition finds nothing.
        stations.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        stations.layout(0, 0, 480, 800);
        return stations.findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void radioListsItsStationsAndPlaysTheTappedOne() {
        Radio23744 radio = openRadio();
        // Row 0 holds the radio title, so station n sits at row n + 1; for example, row 2 is
        // playlist item 1, "The morning show".
        assertEquals(radio.getString(R.string.Radio23744_title), ((TextView) row(radio, 0).findViewById(R.id.station_title)).getText());
        assertEquals("The morning show", ((TextView) row(radio, 2).findViewById(R.id.station_title)).getText());
        row(radio, 1).performClick();
        // Tapping a row sends its item to the audio service rather than playing it in the
        // activity.
        Intent play = shadowOf(host.app).getNextStartedService();
        assertEquals(AudioService.class.getName(), play.getComponent().getClassName());
        assertEquals("Live radio", ((AudioItem) play.getParcelableExtra(AudioService.EXTRA_ITEM)).title);

        View volume = radio.findViewById(R.id.volume_panel);
        shadowOf(radio).clickMenuItem(R.id.volume);
        assertEquals(View.VISIBLE, volume.getVisibility());
        // The panel is hidden only after a delay, so the clock is moved 1 second before checking.
        radio.stopVolumeControl();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.GONE, volume.getVisibility());
    }

    /** Draws the list's dividers alone and tells whether the pixel at x, y is painted. */
    private static boolean painted(RecyclerView list, int x, int y) {
        Bitmap bitmap = Bitmap.createBitmap(list.getWidth(), list.getHeight(), Bitmap.Config.ARGB_8888);
        // Only decoration 0 is drawn, onto a blank bitmap, with a null state; any alpha other than
        // 0 means the divider covered that pixel.
        list.getItemDecorationAt(0).onDraw(new Canvas(bitmap), list, null);
        return Color.alpha(bitmap.getPixel(x, y)) != 0;
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void dividersSitInTheGapBeforeTheirRows() {
        Radio23744 radio = openRadio();
        RecyclerView stations = (RecyclerView) radio.findViewById(R.id.stations);
        int top = row(radio, 2).getTop();
        // The pixel just above row 2's top is painted and the row's own first pixel is not, so the
        // divider sits wholly in the gap.
        assertTrue(painted(stations, 240, top - 1));
        assertFalse(painted(stations, 240, top));

        RecyclerView across = new RecyclerView(radio);
        across.setLayoutManager(new LinearLayoutManager(radio, LinearLayoutManager.HORIZONTAL, false));
        // A horizontal list gets its own decoration, so dividers are checked along x as well.
        across.addItemDecoration(new SelectiveDividerItemDecoration(radio, null, LinearLayoutManager.HORIZONTAL));
        across.setAdapter(stations.getAdapter());
        across.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        across.layout(0, 0, 480, 200);
        // Scrolling 240 px moves the children, so child 1's left edge is not simply the item
        // width.
        across.scrollBy(240, 0);
        int left = across.getChildAt(1).getLeft();
        assertTrue(painted(across, left - 1, 100));
        assertFalse(painted(across, left, 100));
    }

    /** Taps a row's info button and answers dialog 2's text once the info is shown. */
    private String trackInfo(Radio23744 radio, int position) {
        // The flag is reset so the wait below sees this tap's info and not an earlier one.
        radio.showingTrackInfo = false;
        row(radio, position).findViewById(R.id.station_info).performClick();
        // A progress dialog appears first; the wait then lasts until the info dialog has taken its
        // place.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        host.await(() -> radio.showingTrackInfo);
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void trackInfoComesFromTheStreamTheFileOrTheItem() throws Exception {
        String song = server.url("/shows/song.mp3");
        Playlist.Expander stations = new Playlist.Expander("p", "n");
        // Types stream, file and other pick the three ways of getting info; the first two URLs
        // point at the local server.
        stations.addItems(new String[] {server.url("/live"), song, "http://127.0.0.1/x"}, new String[] {"Live", "Song", "Other"},
                new String[] {"Live now", "A song", "Something else"}, new String[] {"stream", "file", "other"});
        // Writing the playlist file before opening the radio makes the screen list these three
        // stations.
        try (DataOutputStream out = new DataOutputStream(host.app.openFileOutput(Radio23744.PLAYLIST_FILE, 0))) {
            new Playlist.Storage(stations.build()).write(out);
        }
        HashMap<String, String> noHeaders = new HashMap<>();
        // Metadata is keyed by data source, so the URL and an empty header map must match what the
        // radio passes to the retriever.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(song, noHeaders), MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(song, noHeaders), MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        Radio23744 radio = openRadio();

        // The expected info is everything after the sixth comma, so the comma inside "Title, live"
        // stays part of the title.
        statusPage = "<html><body>3,1,9,100,3,128,Artist - Title, live</body></html>";
        assertEquals("Live\nArtist - Title, live\nLive now", trackInfo(radio, 1));
        // A file item shows the artist and year read from the file, then its description.
        assertEquals("Song\nThe Band\n1999\nA song", trackInfo(radio, 2));
        // An item of any other type shows only its title and description.
        assertEquals("Other\nSomething else", trackInfo(radio, 3));

        statusPage = "<html><body>not a status line</body></html>";
        row(radio, 1).findViewById(R.id.station_info).performClick();
        // A page that is not a status line is kept in lastBad7Html; then, once the timeout has
        // passed, the failure toast is shown.
        host.await(() -> radio.lastBad7Html != null);
        assertEquals(statusPage, radio.lastBad7Html);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Radio23744.TRACK_INFO_TIMEOUT_MILLIS));
        assertEquals(radio.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void downloadModePlaysFileItemsFromTheCache() throws Exception {
        // Counts downloads, so the test can show that the second play does not fetch the file
        // again.
        AtomicInteger requests = new AtomicInteger();
        server.handle("/show.mp3", exchange -> {
            requests.incrementAndGet();
            exchange.sendResponseHeaders(200, 5000);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(new byte[5000]);
            }
        });
        Playlist.Expander stations = new Playlist.Expander("p", "n");
        stations.addItems(new String[] {server.url("/show.mp3")}, new String[] {"Show"}, new String[] {"A show"}, new String[] {"file"});
        try (DataOutputStream out = new DataOutputStream(host.app.openFileOutput(Radio23744.PLAYLIST_FILE, 0))) {
            new Playlist.Storage(stations.build()).write(out);
        }
        // A provider answers for any source, since the cached file's path is not known in advance.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        DashboardActivity launcher = Robolectric.setupActivity(DashboardActivity.class);
        ((ListView) launcher.findViewById(R.id.dashboard_list)).performItemClick(null, 5, 5);
        // The play mode is switched to DOWNLOAD through the preferences screen before the radio
        // opens.
        PodcastPreferences preferences = Robolectric.buildActivity(PodcastPreferences.class, shadowOf(launcher).getNextStartedActivity()).setup().get();
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) preferences.getSupportFragmentManager().findFragmentById(R.id.podcast_pref_content);
        ((ListPreference) fragment.findPreference("DEFAULT_PLAY_MODE")).setValue(PlayerType.DOWNLOAD.name());
        Radio23744 radio = openRadio();

        row(radio, 1).performClick();
        host.settle();
        AudioService player = host.get(AudioService.class);
        // In download mode the current item's URL becomes a local file in audio_cache, and its
        // 5000 bytes match the served body.
        File file = new File(player.currentItem.url);
        assertEquals(new File(host.app.getFilesDir(), "audio_cache"), file.getParentFile());
        assertEquals(5000, file.length());
        assertEquals("Show", player.currentItem.title);
        assertEquals(AudioService.PlaybackState.Playing, player.playbackState);

        // The item is stopped and then tapped again; it plays from the same cached path and the
        // server still counts just one request.
        host.start(new Intent(host.app, AudioService.class).setAction("com.mivorio.dev137436.app216468.action.STOP"));
        row(radio, 1).performClick();
        host.settle();
        assertEquals(AudioService.PlaybackState.Playing, player.playbackState);
        assertEquals(file.getPath(), player.currentItem.url);
        assertEquals(1, requests.get());
    }
}
