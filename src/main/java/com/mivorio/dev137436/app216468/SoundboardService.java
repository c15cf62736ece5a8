/*
 * Audio service for soundboard clips, built on AudioService. onStartCommand maps the intent's
 * action string to play, pause, skip, stop, rewind, URL opening or the conditional pause and play
 * calls, and ignores unknown actions and null intents. Pressing play while a clip is playing seeks
 * it back to the start before playback goes on, and onPrepared marks the state Playing, updates
 * the notification and starts playback. The service is not sticky, and many AudioService hooks are
 * left empty.
 */
package com.mivorio.dev137436.app216468;

import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

public class SoundboardService extends AudioService {
    @Override
    final void play(Intent intent) {
        // A repeated play restarts the current clip from 0 instead of resuming it, but only when
        // the playback control can seek.
        if ((playbackState == PlaybackState.Playing) && (playbackControl != null) && playbackControl.supports(PlaybackControl.PlaybackAction.SEEK_TO)) {
            playbackControl.seekTo(0);
        }
        super.play(intent);
    }

    @Override
    final int getNotificationMode() {
        // A public notification shows its full content on the lock screen.
        return NotificationCompat.VISIBILITY_PUBLIC;
    }

    @Override
    final int getServiceMode() {
        // START_NOT_STICKY: the system does not recreate the service after killing it.
        return START_NOT_STICKY;
    }

    @Override
    public final String getPlayAction() {
        // These action strings must match the ones onStartCommand compares against; each getter
        // returns one fixed value.
        return "com.mivorio.dev137436.app216468.soundboard.action.PLAY";
    }

    @Override
    public final String getPauseAction() {
        return "com.mivorio.dev137436.app216468.soundboard.action.PAUSE";
    }

    @Override
    public final String getStopAction() {
        return "com.mivorio.dev137436.app216468.soundboard.action.STOP";
    }

    @Override
    public final String getSkipAction() {
        return "com.mivorio.dev137436.app216468.soundboard.action.SKIP";
    }

    @Override
    public final String getRewindAction() {
        return "com.mivorio.dev137436.app216468.soundboard.action.REWIND";
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder wrapping this service.
        return new ServiceBinder<>(this);
    }


    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        setPlaybackState(AudioService.PlaybackState.Playing);
        // The notification text is the track title with the localized playing label in
        // parentheses.
        updateNotification(getTrackTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
        startPlayback();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is ignored and the method returns START_NOT_STICKY, as it does for any
        // other input.
        if (intent != null) {
            String action = intent.getAction();
            if (getPlayAction().equals(action)) {
                play(intent);
            } else if (getPauseAction().equals(action)) {
                pause(true);
            } else if (getSkipAction().equals(action)) {
                skip();
            } else if (getStopAction().equals(action)) {
                stopPlayback();
            } else if (getRewindAction().equals(action)) {
                rewind();
            } else if ("com.mivorio.dev137436.app216468.soundboard.action.URL".equals(action)) {
                openUrl(intent);
            } else if ("com.mivorio.dev137436.app216468.soundboard.action.PAUSE_IF_PLAYING".equals(action)) {
                pauseIfPlaying();
            } else if ("com.mivorio.dev137436.app216468.soundboard.action.PLAY_IF_PAUSED".equals(action)) {
                playIfPaused(intent);
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    protected final void onSourceUrlSet(String sourceUrl) {
    }

    @Override
    protected final void onSourceChanged(String resumeToken, long position) {
    }

    @Override
    final void resetState() {
        // Requests STREAM_MUSIC from control only when the state is not yet GRANTED; if the
        // request returns false the state stays unchanged, so the next reset tries again.
        if ((serviceState != ServiceState.GRANTED) && (control != null)) {
            if (control.request(AudioManager.STREAM_MUSIC)) {
                serviceState = ServiceState.GRANTED;
            }
        }
    }

    @Override
    protected final void onPlaybackReset() {
    }

    @Override
    protected final void onPlaybackPaused() {
    }

    @Override
    protected final void onPlaybackStopped() {
    }

    @Override
    protected final void onPlaybackCompleted() {
    }
}
