/*
 * Callback for a change in a cached item's status, keyed by source URI.
 */
package com.mivorio.dev137436.app216468;

public interface StatusListener {
    void onStatusChanged(String fromUri, CacheItem.ItemStatus status);
}
