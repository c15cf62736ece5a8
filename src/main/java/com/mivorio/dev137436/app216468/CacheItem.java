package com.mivorio.dev137436.app216468;

/**
 * One audio file of the cache: whether it is cached, where it lies, and its download status.
 */
public class CacheItem {
    public enum ItemStatus {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY
    }

    boolean cached;
    String path = "";
    ItemStatus status = ItemStatus.NONE;
    int progress;

    static CacheItem emptyItem() {
        return new CacheItem();
    }
}
