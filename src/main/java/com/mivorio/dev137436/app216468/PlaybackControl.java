package com.mivorio.dev137436.app216468;

import android.media.MediaPlayer;

/**
 * What can be done with the item being played: a stream cannot seek.
 */
final class PlaybackControl {
    enum PlaybackAction {
        PLAY, PAUSE, STOP, SEEK_TO
    }

    private final MediaPlayer player;
    private final boolean seekable;

    PlaybackControl(MediaPlayer player, boolean seekable) {
        this.player = player;
        this.seekable = seekable;
    }

    boolean supports(PlaybackAction action) {
        return action != PlaybackAction.SEEK_TO || seekable;
    }

    void seekTo(int millis) {
        player.seekTo(millis);
    }
}
