/*
 * Background service that loads one cache file named in the request and registers the loaded map
 * with AudioCacheService under that name. It reports the outcome as a local broadcast. As an
 * IntentService it handles requests one at a time on a worker thread. The reply carries all the
 * request's extras, so a receiver can tell which file it refers to.
 */
package com.lordator.fullkicaumuraibatu;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads a cache file and registers its map with AudioCacheService under the file's name, then
 * broadcasts LOADED, FILE_NOT_FOUND or ERROR with the request's extras.
 */
public class AudioCacheLoader extends IntentService {

    static final String BROADCAST_PREFIX = "com.lordator.fullkicaumuraibatu.AudioCacheLoader.broadcast.";
    static final String EXTRA_FILENAME = "com.lordator.fullkicaumuraibatu.extra.FILENAME";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        // The result stays LOADED only if both load and registerMap complete. A throwing load
        // skips registration, so no map is registered for a failed file.
        String result = "LOADED";
        try {
            AudioCacheService.registerMap(fileName, AudioCacheMap.load(this, fileName));
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException | RuntimeException e) {
            result = "ERROR";
        }
        // The action is the prefix plus the result, for example the prefix followed by
        // FILE_NOT_FOUND. Receivers' filters must include CATEGORY_DEFAULT to match.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(BROADCAST_PREFIX + result)
                .addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent));
    }
}
