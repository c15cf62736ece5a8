package com.mivorio.dev137436.app216468;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.util.HashMap;

/**
 * A file's artist, album and year, read from its metadata.
 */
class TrackDetails {
    final String artist;
    final String album;
    final String year;

    private TrackDetails(String artist, String album, String year) {
        this.artist = artist;
        this.album = album;
        this.year = year;
    }

    /**
     * Reads the details of the file at url off the main thread and hands them to listener; answers the task.
     */
    static AsyncTask<Void, Void, TrackDetails> read(final String url, final TrackDetailsListener listener) {
        return new AsyncTask<Void, Void, TrackDetails>() {
            @Override
            protected TrackDetails doInBackground(Void... nothing) {
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                try {
                    retriever.setDataSource(url, new HashMap<String, String>());
                    return new TrackDetails(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
                } catch (RuntimeException e) {
                    return null;
                } finally {
                    try {
                        retriever.release();
                    } catch (Exception e) {
                        // nothing more to free
                    }
                }
            }

            @Override
            protected void onPostExecute(TrackDetails details) {
                listener.onTrackDetails(details);
            }
        }.execute();
    }
}
