package com.mivorio.dev137436.app216468;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Parcel;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Stores the cache map it is handed in a file of the app's, then broadcasts SAVED, or ERROR, or
 * CANCELLED when the service was stopped meanwhile.
 */
public class AudioCacheSaver extends IntentService {
    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.mivorio.dev137436.app216468.extra.FILENAME");
        AudioCacheMap cache = intent.getParcelableExtra("com.mivorio.dev137436.app216468.extra.AUDIO_CACHE");
        String result = "ERROR";
        Parcel parcel = Parcel.obtain();
        try (FileOutputStream out = openFileOutput(filename, MODE_PRIVATE)) {
            cache.writeToParcel(parcel, 0);
            out.write(parcel.marshall());
            result = cancelled ? "CANCELLED" : "SAVED";
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        } finally {
            parcel.recycle();
        }
        broadcastResult(this, new Intent(), "AudioCacheSaver", result, filename);
    }

    /**
     * Sends a cache file service's result (SAVED, LOADED, CANCELLED or ERROR) for filename.
     */
    static void broadcastResult(Service sender, Intent broadcast, String senderName, String result, String filename) {
        broadcast.setAction("com.mivorio.dev137436.app216468." + senderName + ".broadcast." + result);
        broadcast.setPackage(sender.getPackageName());
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev137436.app216468.extra.FILENAME", filename);
        sender.sendBroadcast(broadcast);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }
}
