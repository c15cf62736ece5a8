package com.mivorio.dev137436.app216468;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

final class HttpUtils {
    /**
     * Told the expected size through addBytes and the bytes so far through onProgress, which
     * answers true to stop the download.
     */
    interface ProgressCallback {
        boolean onProgress(long progressBytes);

        void addBytes(long bytes);
    }

    private HttpUtils() {
    }

    /**
     * A GET of url; acceptHeader and userAgent are sent when not null.
     */
    static HttpURLConnection openConnection(String url, String acceptHeader, String userAgent, int connectTimeout, int readTimeout) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(connectTimeout);
        connection.setReadTimeout(readTimeout);
        if (acceptHeader != null) {
            connection.setRequestProperty("Accept", acceptHeader);
        }
        if (userAgent != null) {
            connection.setRequestProperty("User-Agent", userAgent);
        }
        return connection;
    }

    /**
     * True when the answer's content type starts with one of the given types.
     */
    static boolean hasUnacceptableContentType(HttpURLConnection connection, Collection<String> unacceptableTypes) throws IOException {
        String contentType = connection.getContentType();
        if (contentType != null) {
            for (String type : unacceptableTypes) {
                if (contentType.toLowerCase().startsWith(type)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Writes the answer's body to destFile; a stopped or failed download leaves no file behind.
     */
    static void downloadToFile(HttpURLConnection connection, File destFile, ProgressCallback callback) throws IOException {
        if (connection.getResponseCode() / 100 != 2) {
            throw new IOException("HTTP " + connection.getResponseCode());
        }
        long length = connection.getContentLengthLong();
        if (length > 0) {
            callback.addBytes(length);
        }
        boolean stopped = false;
        try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(destFile)) {
            byte[] buffer = new byte[8192];
            long done = 0;
            for (int read; !stopped && (read = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, read);
                done += read;
                stopped = callback.onProgress(done);
            }
        } catch (IOException e) {
            destFile.delete();
            throw e;
        } finally {
            connection.disconnect();
        }
        if (stopped) {
            destFile.delete();
        }
    }
}
