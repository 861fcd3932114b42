package com.lordator.fullkicaumuraibatu;

import android.os.Environment;

/**
 * Settings of the audio cache.
 */
final class CachePreferences {

    private CachePreferences() {
    }

    /** Whether the storage that holds the cache can be written. */
    static boolean isAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** Whether downloaded copies are kept and played. */
    static boolean isCacheEnabled() {
        return true;
    }

    /** Whether queued items are downloaded again when a screen syncs with the cache. */
    static boolean isAutoDownloadEnabled() {
        return true;
    }
}
