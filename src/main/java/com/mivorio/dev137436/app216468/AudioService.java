/*
 * A started and bound Service that drives one reused MediaPlayer through Stopped, Preparing,
 * Playing and Paused. Commands come either as onStartCommand actions or as direct calls through
 * the binder; play prepares a new source asynchronously and onPrepared starts it and puts the
 * service in the foreground, while pause, stop, skip and completion move the state on. Every state
 * change goes out in a package-only broadcast carrying the current item, and the empty protected
 * hooks let subclasses react to source changes, resets, pauses, stops and completions.
 */
package com.mivorio.dev137436.app216468;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.IOException;

/**
 * The app's playback service: plays one AudioItem at a time with a MediaPlayer, holds audio focus,
 * keeps a notification while it plays and broadcasts each state change with the current item.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener {
    enum PlaybackState {
        Stopped, Preparing, Playing, Paused
    }

    static final String ACTION_PLAY = "com.mivorio.dev137436.app216468.action.PLAY";
    static final String EXTRA_ITEM = "com.mivorio.dev137436.app216468.extra.AUDIO_ITEM";
    private static final String CHANNEL_ID = "playback";
    private static final int NOTIFICATION_ID = 1;

    /**
     * Within this class it changes only through setPlaybackState, so each change is broadcast.
     */
    PlaybackState playbackState = PlaybackState.Stopped;
    PlaybackControl playbackControl;
    /**
     * Becomes GRANTED after a granted focus request; a refused request leaves it as it was.
     */
    ServiceState serviceState = ServiceState.NOT_GRANTED;
    AudioFocusControl control;
    AudioItem currentItem;
    MediaPlayer player;

    @Override
    public void onCreate() {
        super.onCreate();
        control = new AudioFocusControl(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A sticky restart can deliver a null intent; it then matches no action and the service
        // just keeps running.
        String action = intent != null ? intent.getAction() : null;
        if (getPlayAction().equals(action)) {
            play(intent);
        } else if (getPauseAction().equals(action)) {
            pause(true);
        } else if (getStopAction().equals(action)) {
            stopPlayback();
        }
        return getServiceMode();
    }

    @Override
    public void onDestroy() {
        if (player != null) {
            player.release();
        }
        super.onDestroy();
    }

    /**
     * Plays the intent's item, or the current one again; a new item is prepared first.
     */
    void play(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_ITEM);
        if (item == null) {
            item = currentItem;
        }
        resetState();
        // Nothing new to play: either no item at all, or the same URL while not stopped. In the
        // second case a paused or playing item restarts through onPrepared, while a preparing one
        // is left for the pending onPrepared callback.
        if (item == null || (currentItem != null && item.url.equals(currentItem.url) && playbackState != PlaybackState.Stopped)) {
            if (currentItem != null && playbackState != PlaybackState.Preparing) {
                onPrepared(player);
            }
            return;
        }
        if (currentItem != null) {
            // Reports the outgoing URL and position before the player is reset; player is not null
            // here because it was created when currentItem was first set.
            onSourceChanged(currentItem.url, player.getCurrentPosition());
        }
        currentItem = item;
        if (player == null) {
            player = new MediaPlayer();
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
            player.setOnPreparedListener(this);
            player.setOnCompletionListener(this);
        }
        // reset returns the reused player to idle, which setDataSource requires.
        player.reset();
        onPlaybackReset();
        // Anything but a stream may seek, so rewind works only for non-stream items.
        playbackControl = new PlaybackControl(player, !AudioItem.STREAM.equals(item.type));
        try {
            player.setDataSource(item.url);
            onSourceUrlSet(item.url);
            setPlaybackState(PlaybackState.Preparing);
            // Preparation ends in a callback to onPrepared; until then the state stays Preparing.
            player.prepareAsync();
        } catch (IOException e) {
            e.printStackTrace();
            stopPlayback();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // Also used to resume a paused or already playing item, so it sets Playing and refreshes
        // the notification before start.
        setPlaybackState(PlaybackState.Playing);
        updateNotification(getTrackTitle());
        startPlayback();
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        setPlaybackState(PlaybackState.Stopped);
        // Passing true removes the notification along with the foreground status.
        stopForeground(true);
        onPlaybackCompleted();
    }

    final void startPlayback() {
        player.start();
    }

    /**
     * Pauses what plays; keepNotification false takes the notification away too.
     */
    final void pause(boolean keepNotification) {
        // Does nothing unless playing, so repeated pauses broadcast only once.
        if (playbackState == PlaybackState.Playing) {
            player.pause();
            setPlaybackState(PlaybackState.Paused);
            if (!keepNotification) {
                stopForeground(true);
            }
            onPlaybackPaused();
        }
    }

    final void pauseIfPlaying() {
        if (playbackState == PlaybackState.Playing) {
            pause(true);
        }
    }

    final void playIfPaused(Intent intent) {
        if (playbackState == PlaybackState.Paused) {
            // When the intent names the paused item or none, play resumes through onPrepared;
            // another item is prepared fresh.
            play(intent);
        }
    }

    final void stopPlayback() {
        if (player != null) {
            // reset drops the source, so a later play of the same item prepares it again because
            // the state is Stopped.
            player.reset();
        }
        setPlaybackState(PlaybackState.Stopped);
        stopForeground(true);
        onPlaybackStopped();
    }

    /**
     * Ends the current item as though it had played to its end.
     */
    final void skip() {
        if (playbackState == PlaybackState.Playing || playbackState == PlaybackState.Paused) {
            player.stop();
            // Runs the completion path directly so skipping ends in the same state and hook as
            // reaching the end.
            onCompletion(player);
        }
    }

    final void rewind() {
        if (playbackControl != null && playbackControl.supports(PlaybackControl.PlaybackAction.SEEK_TO)) {
            playbackControl.seekTo(0);
            // Sets the unchanged state again only to broadcast it, so listeners refresh.
            setPlaybackState(playbackState);
        }
    }

    /**
     * Opens the link of the intent's item, else of the current one, outside the app.
     */
    final void openUrl(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_ITEM);
        if (item == null) {
            item = currentItem;
        }
        if (item != null && item.link != null && !item.link.isEmpty()) {
            UrlUtils.openExternally(this, item.link);
        }
    }

    final void setPlaybackState(PlaybackState state) {
        playbackState = state;
        Intent broadcast = new Intent("com.mivorio.dev137436.app216468.broadcast.STATE_CHANGED");
        broadcast.setPackage(getPackageName());
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev137436.app216468.extra.STATE", state.name());
        // Carries the current item, which may be null before anything has been played.
        broadcast.putExtra("com.mivorio.dev137436.app216468.extra.CURRENT_ITEM", currentItem);
        sendBroadcast(broadcast);
    }

    final String getTrackTitle() {
        return currentItem != null ? currentItem.title : "";
    }

    /**
     * Shows text in the service's notification and keeps the service in the foreground.
     */
    final void updateNotification(String text) {
        // Channels exist only from Android O; the system keeps one channel per id, so creating it
        // on each call adds no more.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
        startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(text)
                .setVisibility(getNotificationMode())
                .build());
    }

    /**
     * Asks for audio focus on the music stream before each play.
     */
    void resetState() {
        if (control != null && control.request(AudioManager.STREAM_MUSIC)) {
            serviceState = ServiceState.GRANTED;
        }
    }

    /** The notification's visibility (NotificationCompat.VISIBILITY_*). */
    int getNotificationMode() {
        return NotificationCompat.VISIBILITY_PRIVATE;
    }

    /** What onStartCommand answers the system. */
    int getServiceMode() {
        return START_STICKY;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return "com.mivorio.dev137436.app216468.action.PAUSE";
    }

    public String getStopAction() {
        return "com.mivorio.dev137436.app216468.action.STOP";
    }

    public String getSkipAction() {
        return "com.mivorio.dev137436.app216468.action.SKIP";
    }

    public String getRewindAction() {
        return "com.mivorio.dev137436.app216468.action.REWIND";
    }

    /**
     * Empty hooks for subclasses; play calls onSourceChanged before onPlaybackReset, then
     * onSourceUrlSet once the data source is accepted.
     */
    protected void onSourceUrlSet(String sourceUrl) {
    }

    protected void onSourceChanged(String resumeToken, long position) {
    }

    protected void onPlaybackReset() {
    }

    protected void onPlaybackPaused() {
    }

    protected void onPlaybackStopped() {
    }

    protected void onPlaybackCompleted() {
    }
}
