package com.mivorio.dev137436.app216468;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

/**
 * Reads a stream server's 7.html status page: comma-separated values (listeners, stream status,
 * peak, maximum, unique listeners, bitrate) ending in the song title.
 */
class StreamInfoTask extends AsyncTask<String, Void, TrackInfo> {
    /** The page is not a status line. */
    static final int ERROR_UNREADABLE = -1;
    /** The page could not be fetched. */
    static final int ERROR_FETCH = -2;
    /** The server says the stream is down. */
    static final int ERROR_STREAM_DOWN = -3;

    interface Listener {
        void onTrackInfo(TrackInfo trackInfo);

        void onError(String html, int what);
    }

    private final Listener listener;
    private String html;
    private int error;

    StreamInfoTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(String... statusUrl) {
        try {
            // The server answers a browser with the page, and other clients with the stream.
            HttpURLConnection connection = HttpUtils.openConnection(statusUrl[0], null, "Mozilla/5.0", 10000, 10000);
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int read; (read = in.read(buffer)) > 0; ) {
                    bytes.write(buffer, 0, read);
                }
                html = bytes.toString("UTF-8");
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            error = ERROR_FETCH;
            return null;
        }
        // The title may hold commas itself, so the line is cut into seven at the most.
        String[] values = html.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (values.length < 7) {
            error = ERROR_UNREADABLE;
            return null;
        }
        if (!"1".equals(values[1].trim())) {
            error = ERROR_STREAM_DOWN;
            return null;
        }
        return new TrackInfo(values[6].trim());
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        if (trackInfo != null) {
            listener.onTrackInfo(trackInfo);
        } else {
            listener.onError(html, error);
        }
    }
}
