/*
 * Runs on the IntentService worker thread, one intent at a time: reads the file named by the
 * FILENAME extra from the app's private files, turns its bytes back into a parcel and then into an
 * AudioCacheMap, and hands the broadcast to AudioCacheSaver.broadcastResult. onDestroy sets a
 * volatile flag that a finished read checks, so a load that completes after the service was
 * stopped reports CANCELLED while still carrying the map.
 */
package com.mivorio.dev137436.app216468;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Reads back a cache map that AudioCacheSaver stored and broadcasts it with LOADED; ERROR when the
 * file is missing or unreadable, CANCELLED when the service was stopped meanwhile.
 */
public class AudioCacheLoader extends IntentService {
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.mivorio.dev137436.app216468.extra.FILENAME");
        Intent broadcast = new Intent();
        String result = "ERROR";
        Parcel parcel = Parcel.obtain();
        try (FileInputStream in = openFileInput(filename)) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int read; (read = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, read);
            }
            parcel.unmarshall(bytes.toByteArray(), 0, bytes.size());
            // unmarshall leaves the position at the end of the data; rewinding to 0 lets
            // createFromParcel read from the first field.
            parcel.setDataPosition(0);
            broadcast.putExtra("com.mivorio.dev137436.app216468.extra.AUDIO_CACHE", AudioCacheMap.CREATOR.createFromParcel(parcel));
            result = cancelled ? "CANCELLED" : "LOADED";
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        } finally {
            parcel.recycle();
        }
        AudioCacheSaver.broadcastResult(this, broadcast, "AudioCacheLoader", result, filename);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }
}
