package com.lordator.fullkicaumuraibatu;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.lordator.fullkicaumuraibatu.CacheItem.CacheState;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file other than the service's current one: the registered
 * map of that file, else the file itself, gets the item as downloaded and is written back. Then
 * SAVED or ERROR is broadcast with the request's extras.
 */
public class AudioCacheUpdater extends IntentService {

    static final String BROADCAST_PREFIX = "com.lordator.fullkicaumuraibatu.AudioCacheUpdater.broadcast.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheSaver.startForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.lordator.fullkicaumuraibatu.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.lordator.fullkicaumuraibatu.extra.KEY");
        String result = "SAVED";
        try {
            AudioCacheMap map = AudioCacheService.getMap(fileName);
            if (map == null) {
                try {
                    map = AudioCacheMap.load(this, fileName);
                } catch (FileNotFoundException e) {
                    map = new AudioCacheMap(null);
                }
            }
            map.setPath(key, intent.getStringExtra("com.lordator.fullkicaumuraibatu.extra.PATH"));
            map.setDownloaded(key, true);
            map.setStatus(key, CacheState.DOWNLOADED);
            map.save(this, fileName);
        } catch (IOException | RuntimeException e) {
            result = "ERROR";
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(BROADCAST_PREFIX + result)
                .addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent));
    }
}
