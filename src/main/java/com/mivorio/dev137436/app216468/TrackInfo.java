package com.mivorio.dev137436.app216468;

/**
 * What a stream server's status page says is playing.
 */
class TrackInfo {
    final String songTitle;

    TrackInfo(String songTitle) {
        this.songTitle = songTitle;
    }
}
