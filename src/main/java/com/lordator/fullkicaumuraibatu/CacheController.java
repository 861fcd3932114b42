package com.lordator.fullkicaumuraibatu;

/**
 * What a screen may ask of the audio cache service.
 */
public interface CacheController {

    /** Makes fileName the cache file that the service works from. */
    void switchFile(String fileName);

    /** Told of every status change of a cached item. */
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.CacheState state);
    }
}
