/*
 * Holds per-URI CacheItem records in insertion order and reports status changes to one optional
 * listener. Setters create a record on first use through item(), while the getters answer a fresh
 * empty item for an unknown URI without adding it. writeToParcel and CREATOR define the byte
 * layout that AudioCacheSaver stores and AudioCacheLoader reads back, so the two must keep the
 * same field order.
 */
package com.mivorio.dev137436.app216468;

import android.os.Parcel;
import android.os.Parcelable;
import android.webkit.URLUtil;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache in memory, kept in a folder of the app's files. It travels between the services
 * as a parcel, and AudioCacheSaver stores that parcel's bytes for AudioCacheLoader to read back.
 */
public class AudioCacheMap implements AudioCacheStore, Parcelable {
    /**
     * Built when the class loads, through the public constructor, so MivorioApplication.instance
     * must already be set by then.
     */
    static final AudioCacheMap DEFAULT_CACHE = new AudioCacheMap();

    private final Map<String, CacheItem> items = new LinkedHashMap<>();
    private final String cacheDir;
    /**
     * Not written to the parcel, so a map rebuilt by CREATOR starts without a listener.
     */
    private StatusListener statusListener;

    public AudioCacheMap() {
        this(new File(MivorioApplication.instance.getFilesDir(), "audio_cache").getPath());
    }

    private AudioCacheMap(String cacheDir) {
        this.cacheDir = cacheDir;
    }

    private CacheItem item(String fromUri) {
        CacheItem item = items.get(fromUri);
        if (item == null) {
            item = new CacheItem();
            items.put(fromUri, item);
        }
        return item;
    }

    @Override
    public CacheItem getItem(String fromUri) {
        CacheItem item = items.get(fromUri);
        // The empty item is not stored, so changing it leaves the map unchanged and contains stays
        // false.
        return item != null ? item : CacheItem.emptyItem();
    }

    @Override
    public String getAudioCacheDir() {
        return cacheDir;
    }

    @Override
    public void setStatusListener(StatusListener listener) {
        statusListener = listener;
    }

    @Override
    public void setProgress(String fromUri, int progress) {
        item(fromUri).progress = progress;
    }

    @Override
    public void setProgress(String fromUri, int progress, CacheItem.ItemStatus status) {
        // Progress is stored before the status so a listener told of the new status already finds
        // the new progress.
        setProgress(fromUri, progress);
        setStatus(fromUri, status);
    }

    @Override
    public void setStatus(String fromUri, CacheItem.ItemStatus status) {
        item(fromUri).status = status;
        if (statusListener != null) {
            statusListener.onStatusChanged(fromUri, status);
        }
    }

    @Override
    public void setPath(String fromUri, String path) {
        item(fromUri).path = path;
    }

    @Override
    public void setFlag(String fromUri, boolean flag) {
        item(fromUri).cached = flag;
    }

    @Override
    public boolean contains(String fromUri) {
        return items.containsKey(fromUri);
    }

    @Override
    public boolean isCached(String fromUri) {
        return getItem(fromUri).cached;
    }

    @Override
    public CacheItem.ItemStatus getStatus(String fromUri) {
        return getItem(fromUri).status;
    }

    @Override
    public String getFilePath(String fromUri) {
        return getItem(fromUri).path;
    }

    @Override
    public String getFileName(String fromUri) {
        // For a URI with no record the path is empty, and so is the name.
        return new File(getFilePath(fromUri)).getName();
    }

    /**
     * A file in the cache folder, named after the URI's hash code and file name; two URIs whose
     * hash codes and file names match share one.
     */
    @Override
    public String allocatePath(String fromUri) {
        // For a URI whose hash code is 0x1f and whose guessed file name is a.mp3, the file is
        // 1f_a.mp3 in cacheDir.
        String name = Integer.toHexString(fromUri.hashCode()) + "_" + URLUtil.guessFileName(fromUri, null, null);
        return new File(cacheDir, name).getPath();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(cacheDir);
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeString(entry.getKey());
            out.writeInt(item.cached ? 1 : 0);
            out.writeString(item.path);
            // Stored by enum name and restored with valueOf, so renaming an ItemStatus constant
            // makes older stored maps fail to load.
            out.writeString(item.status.name());
            out.writeInt(item.progress);
        }
    }

    public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel in) {
            AudioCacheMap map = new AudioCacheMap(in.readString());
            // Reads fields in exactly the order writeToParcel wrote them; item() inserts each key,
            // keeping the original order.
            for (int i = in.readInt(); i > 0; i--) {
                CacheItem item = map.item(in.readString());
                item.cached = in.readInt() != 0;
                item.path = in.readString();
                item.status = CacheItem.ItemStatus.valueOf(in.readString());
                item.progress = in.readInt();
            }
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
