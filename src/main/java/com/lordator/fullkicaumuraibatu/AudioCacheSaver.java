/*
 * Writes the map that AudioCacheService.getMap returns for the intent's file name into that
 * app-private cache file, then sends a local broadcast of the result with the file name attached.
 * Each intent is handled in turn on the IntentService worker thread. The service goes foreground
 * in onCreate, before any intent is handled. ERROR is broadcast both when no map is registered for
 * the name and when writing fails.
 */
package com.lordator.fullkicaumuraibatu;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map that AudioCacheService registered under a file name to that cache file, then
 * broadcasts SAVED or ERROR with the file name.
 */
public class AudioCacheSaver extends IntentService {

    /**
     * The broadcast action is this prefix followed by SAVED or ERROR.
     */
    static final String BROADCAST_PREFIX = "com.lordator.fullkicaumuraibatu.AudioCacheSaver.broadcast.";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /** Started with startForegroundService, so from Android O on the service must go foreground. */
    static void startForeground(Service service) {
        // Below Android O nothing happens, because there the service may stay in the background.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            service.startForeground(R.id.audio_cache_notification, new NotificationCompat.Builder(service, "audio_cache")
                    .setSmallIcon(android.R.drawable.stat_sys_download_done)
                    .setContentTitle(service.getString(R.string.audio_manager_notification_channel))
                    .build());
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(AudioCacheLoader.EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getMap(fileName);
        // Starts as ERROR, so a missing map and a failed save both end up broadcasting ERROR.
        String result = "ERROR";
        if (map != null) {
            try {
                map.save(this, fileName);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(BROADCAST_PREFIX + result)
                .addCategory(Intent.CATEGORY_DEFAULT).putExtra(AudioCacheLoader.EXTRA_FILENAME, fileName));
    }
}
