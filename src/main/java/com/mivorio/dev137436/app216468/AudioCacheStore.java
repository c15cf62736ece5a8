/*
 * Keyed record store for downloaded audio: setters write one field of a URI's record, getters read
 * it back, and allocatePath only computes a destination path.
 */
package com.mivorio.dev137436.app216468;

/**
 * The audio cache: items keyed by the URI they are downloaded from.
 */
public interface AudioCacheStore {
    CacheItem getItem(String fromUri);

    String getAudioCacheDir();

    void setStatusListener(StatusListener listener);

    void setProgress(String fromUri, int progress);

    /**
     * Sets progress and status in one call; in AudioCacheMap only the status change reaches the
     * StatusListener.
     */
    void setProgress(String fromUri, int progress, CacheItem.ItemStatus status);

    void setStatus(String fromUri, CacheItem.ItemStatus status);

    void setPath(String fromUri, String path);

    void setFlag(String fromUri, boolean flag);

    boolean contains(String fromUri);

    boolean isCached(String fromUri);

    CacheItem.ItemStatus getStatus(String fromUri);

    String getFilePath(String fromUri);

    String getFileName(String fromUri);

    /**
     * Computes a path only; setPath is what stores it for the URI.
     */
    String allocatePath(String fromUri);
}
