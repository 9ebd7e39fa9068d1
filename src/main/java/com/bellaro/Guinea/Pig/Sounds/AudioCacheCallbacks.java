/*
 * Holds the listener that AudioCacheMap.setStatus calls, under the map's lock, each time an item's
 * status actually changes.
 */
package com.bellaro.Guinea.Pig.Sounds;

/**
 * Implemented by {@link AudioCacheService}: the callbacks through which the cache tells others
 * about its items.
 */
public interface AudioCacheCallbacks {

    /**
     * Told about every status change of an item in an {@link AudioCacheMap}.
     */
    interface StatusListener {
        void onStatusChanged(String url, CacheItem.Status status);
    }
}
