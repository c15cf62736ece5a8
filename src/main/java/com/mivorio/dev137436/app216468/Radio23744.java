/*
 * Runs the radio screen through broadcasts and started services. onCreate registers
 * playlistReceiver and then asks Radio23744_PlaylistManager to LOAD. The manager's answer either
 * fills StationAdapter or, when nothing was loaded, starts an EXPAND from resource arrays. A
 * tapped station goes to play, which either starts AudioService at once or has AudioCacheService
 * download the file first; the receiver then plays the cached copy. The info button runs
 * requestTrackInfo, which shows a progress dialog and posts a timeout. showTrackInfo replaces that
 * dialog with dialog 2, whose text updateTrackInfo joins from the trackInfo fields.
 */
package com.mivorio.dev137436.app216468;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.Collections;
import java.util.List;

/**
 * The radio screen: lists the playlist's stations, plays the one tapped through AudioService and
 * shows a station's track info. A volume panel sets the music stream's volume.
 */
public class Radio23744 extends MivorioActivity {
    /**
     * The playlist manager reads this file on LOAD, and with SAVE_AFTER_EXPANDING set it writes
     * the expanded playlist to it.
     */
    static final String PLAYLIST_FILE = "radio23744_playlist.dat";
    /**
     * How long requestTrackInfo waits before TrackInfoErrorRunnable runs; showTrackInfo and
     * onDestroy drop it sooner through removeMessages.
     */
    static final long TRACK_INFO_TIMEOUT_MILLIS = 15000;
    /**
     * Action, broadcast and extra names are these prefixes plus a suffix; the receiver tells cache
     * broadcasts from playlist ones by the CACHE prefix alone.
     */
    private static final String MANAGER = "com.mivorio.dev137436.app216468.Radio23744.PlaylistManager.";
    private static final String EXTRA = "com.mivorio.dev137436.app216468.PlaylistManager.extra.";
    private static final String CACHE = "com.mivorio.dev137436.app216468.AudioCache.";
    private static final String CACHE_EXTRA = "com.mivorio.dev137436.app216468.extra.";

    String lastBad7Html;
    /**
     * These start blank; updateTrackInfo skips any that are null or empty, and showTrackInfo sets
     * them before each info dialog.
     */
    String trackInfoTitle = "";
    String trackInfoArtist = "";
    String trackInfoAlbum = "";
    String trackInfoYear = "";
    String trackInfoShoutcast = "";
    String trackInfoDescription = "";
    String trackInfoMessage = "";
    boolean showingTrackInfo;

    /**
     * Created with the activity on the main thread, so the timeout and TrackInfoRunnable run
     * there.
     */
    private final Handler handler = new Handler();
    private final StationAdapter adapter = new StationAdapter();
    private SlidingPanel volumePanel;
    /**
     * The lookup last started by requestTrackInfo, kept so onDestroy can cancel it.
     */
    private AsyncTask<?, ?, ?> trackInfoTask;

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Of the registered actions, only DOWNLOADED and ALREADY_IN_CACHE carry this prefix;
            // both give TO_PATH, the local copy of FROM_URI.
            if (intent.getAction().startsWith(CACHE)) {
                // The cache holds the file now: an item asked for with autoplay plays from it.
                if (intent.getBooleanExtra(CACHE_EXTRA + "AUTOPLAY", false)) {
                    String fromUri = intent.getStringExtra(CACHE_EXTRA + "FROM_URI");
                    // The station is matched by its remote url; the first match plays, and if none
                    // matches, nothing plays.
                    for (AudioItem item : Radio23744_PlaylistManager.getCurrentPlaylist().items) {
                        if (item.url.equals(fromUri)) {
                            // Same title, description and link, but the item now points at the
                            // cached file and is typed FILE.
                            startPlaying(new AudioItem(intent.getStringExtra(CACHE_EXTRA + "TO_PATH"), item.title, item.description, item.link, AudioItem.FILE));
                            break;
                        }
                    }
                }
            } else if ((MANAGER + "broadcast.PLAYLIST_NOT_LOADED").equals(intent.getAction())) {
                // With no saved playlist, a fresh one titled from resources becomes current, and
                // the manager is asked to fill it from the radio arrays and save it under
                // PLAYLIST_FILE.
                Playlist base = new Playlist("radio23744", "radio");
                base.title = getString(R.string.Radio23744_title);
                Radio23744_PlaylistManager.setCurrentPlaylist(base);
                startService(new Intent(Radio23744.this, Radio23744_PlaylistManager.class).setAction(MANAGER + "action.EXPAND")
                        .putExtra(EXTRA + "FILES_RES_ID", R.array.radio_files)
                        .putExtra(EXTRA + "TITLES_RES_ID", R.array.radio_titles)
                        .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.radio_descriptions)
                        .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.radio_track_types)
                        .putExtra(EXTRA + "FILENAME", PLAYLIST_FILE)
                        .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
            } else {
                // PLAYLIST_LOADED or PLAYLIST_EXPANDED: the manager's current playlist is shown,
                // and the header reads its title from there when it binds.
                adapter.setItems(Radio23744_PlaylistManager.getCurrentPlaylist().items);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Radio23744_title);
        RecyclerView stations = (RecyclerView) findViewById(R.id.stations);
        stations.setLayoutManager(new LinearLayoutManager(this));
        stations.addItemDecoration(new SelectiveDividerItemDecoration(this, null, LinearLayoutManager.VERTICAL));
        stations.setAdapter(adapter);

        volumePanel = (SlidingPanel) findViewById(R.id.volume_panel);
        final AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        SeekBar volume = (SeekBar) findViewById(R.id.volume_seekbar);
        // Seek bar steps map one to one onto the music stream's volume index, from 0 to the
        // stream's maximum; flag 0 sets it without showing the system volume UI.
        volume.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
        volume.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        // The receiver is registered before LOAD is sent, so the manager's answer cannot arrive
        // unheard.
        IntentFilter filter = new IntentFilter(MANAGER + "broadcast.PLAYLIST_LOADED");
        filter.addAction(MANAGER + "broadcast.PLAYLIST_EXPANDED");
        filter.addAction(MANAGER + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(CACHE + "broadcast.DOWNLOADED");
        filter.addAction(CACHE + "broadcast.ALREADY_IN_CACHE");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // From Android 13 a receiver registered at runtime takes an exported flag; this one stays
        // unexported.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(playlistReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(playlistReceiver, filter);
        }
        startService(new Intent(this, Radio23744_PlaylistManager.class).setAction(MANAGER + "action.LOAD")
                .putExtra(EXTRA + "FILENAME", PLAYLIST_FILE));
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(playlistReceiver);
        // Drops the pending timeout so it cannot fire on a destroyed screen.
        removeMessages();
        // Track info still loading is not shown on a closed screen.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
        }
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.radio_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.volume) {
            // The volume may have changed elsewhere since the panel was last open.
            ((SeekBar) findViewById(R.id.volume_seekbar)).setProgress(((AudioManager) getSystemService(AUDIO_SERVICE)).getStreamVolume(AudioManager.STREAM_MUSIC));
            volumePanel.show();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** In the Download play mode a file item is fetched into the audio cache first, which answers with AUTOPLAY set. */
    void play(AudioItem item) {
        // Only FILE items in the DOWNLOAD mode go through the cache; streams, and files in other
        // modes, play at once from their url.
        if (AudioItem.FILE.equals(item.type) && PodcastPreferences.getDefaultPlayMode(this) == PlayerType.DOWNLOAD) {
            startService(new Intent(this, AudioCacheService.class).setAction(CACHE + "action.DOWNLOAD")
                    .putExtra(CACHE_EXTRA + "FROM_URI", item.url).putExtra(CACHE_EXTRA + "AUTOPLAY", true));
        } else {
            startPlaying(item);
        }
    }

    private void startPlaying(AudioItem item) {
        startService(new Intent(this, AudioService.class).setAction(AudioService.ACTION_PLAY)
                .putExtra(AudioService.EXTRA_ITEM, item));
    }

    /**
     * Shows dialog 3 while a station's track info loads: a stream's from its server's status page,
     * a file's from its metadata, any other item's from the item alone. Gives up after the timeout.
     */
    void requestTrackInfo(AudioItem item) {
        // Dialog 3 stays up until showTrackInfo removes it.
        showDialog(3);
        handler.postDelayed(new TrackInfoErrorRunnable(this), TRACK_INFO_TIMEOUT_MILLIS);
        if (AudioItem.STREAM.equals(item.type)) {
            Uri stream = Uri.parse(item.url);
            // Only the scheme and authority are kept, so a stream at any path on a given host and
            // port has its status read from /7.html on that same host and port.
            trackInfoTask = new StreamInfoTask(new TrackInfoLoadListener(this, item)).execute(stream.getScheme() + "://" + stream.getAuthority() + "/7.html");
        } else if (AudioItem.FILE.equals(item.type)) {
            // TrackDetails.read already executes its task and returns it, so here it is only
            // stored for cancelling.
            trackInfoTask = TrackDetails.read(item.url, new TrackInfoReadyListener(this, item));
        } else {
            handler.post(new TrackInfoRunnable(this, item));
        }
    }

    void showTrackInfo(AudioItem item, TrackInfo trackInfo) {
        removeDialog(3);
        removeMessages();
        trackInfoTitle = item.title;
        // A stream's status page gives no artist, album or year, so values left from an earlier
        // lookup are cleared.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoShoutcast = trackInfo.songTitle;
        trackInfoDescription = item.description;
        updateTrackInfo();
        showingTrackInfo = true;
        stopVolumeControl();
        // updateTrackInfo removed dialog 2, so onCreateDialog builds it anew with the fresh
        // trackInfoMessage.
        showDialog(2);
    }

    /** Drops the pending track info timeout. */
    void removeMessages() {
        // Passing null removes every callback on the handler, so a TrackInfoRunnable still waiting
        // goes too, not only the timeout.
        handler.removeCallbacksAndMessages(null);
    }

    /** Puts the trackInfo fields that are set into dialog 2's text, a line each; dialog 2 is made anew with it. */
    void updateTrackInfo() {
        removeDialog(2);
        StringBuilder text = new StringBuilder();
        // The order is title, song, artist, album, year, description; title Jazz FM, song Blue,
        // empty artist, album and year, and description Live give Jazz FM, Blue and Live on three
        // lines.
        for (String line : new String[] {trackInfoTitle, trackInfoShoutcast, trackInfoArtist, trackInfoAlbum, trackInfoYear, trackInfoDescription}) {
            if (line != null && !line.isEmpty()) {
                // A newline goes only between lines, never at the start or end.
                text.append(text.length() > 0 ? "\n" : "").append(line);
            }
        }
        trackInfoMessage = text.toString();
    }

    void stopVolumeControl() {
        volumePanel.hide();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Any id other than 3 gets the track info alert, which reads trackInfoMessage when it is
        // built.
        if (id == 3) {
            ProgressDialog progress = new ProgressDialog(this);
            progress.setMessage(getString(R.string.loading_track_info));
            return progress;
        }
        return new AlertDialog.Builder(this).setTitle(R.string.track_info).setMessage(trackInfoMessage)
                .setPositiveButton(android.R.string.ok, null).create();
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.radio);
    }

    /** Row 0 is the header with the playlist's title; each station row plays on a tap and has an info button. */
    private final class StationAdapter extends RecyclerView.Adapter<StationHolder> {
        /**
         * Starts empty, so getItemCount is 0 and not even the header shows until the playlist
         * arrives.
         */
        private List<AudioItem> items = Collections.emptyList();

        void setItems(List<AudioItem> items) {
            this.items = items;
            notifyDataSetChanged();
        }

        @Override
        public int getItemViewType(int position) {
            return position == 0 ? 0 : 1;
        }

        @Override
        public StationHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            int layout = viewType == 0 ? R.layout.radio_header : R.layout.radio_station;
            return new StationHolder(LayoutInflater.from(parent.getContext()).inflate(layout, parent, false));
        }

        @Override
        public void onBindViewHolder(StationHolder holder, int position) {
            if (position == 0) {
                holder.title.setText(Radio23744_PlaylistManager.getCurrentPlaylist().title);
                return;
            }
            // Rows are shifted by one for the header: row 1 shows the first station, row 3 the
            // third.
            final AudioItem item = items.get(position - 1);
            holder.title.setText(item.title);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    play(item);
                }
            });
            holder.itemView.findViewById(R.id.station_info).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    requestTrackInfo(item);
                }
            });
        }

        @Override
        public int getItemCount() {
            // The header counts only when there are stations: 3 stations give 4 rows, none gives
            // 0.
            return items.isEmpty() ? 0 : items.size() + 1;
        }
    }

    private static final class StationHolder extends RecyclerView.ViewHolder implements SelectiveDividerItemDecoration.DividerSelector {
        final TextView title;

        StationHolder(View view) {
            super(view);
            title = (TextView) view.findViewById(R.id.station_title);
        }

        @Override
        public boolean isSelected() {
            return getItemViewType() == 1;
        }
    }
}
