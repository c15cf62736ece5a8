package com.mivorio.dev137436.app216468;

interface TrackDetailsListener {
    /**
     * Called on the main thread; track is null when the file's details could not be read.
     */
    void onTrackDetails(TrackDetails track);
}
