/*
 * Keeps a registry of audio cache maps keyed by cache file name, with currentMap as the active
 * one, and runs FileDownloader, AudioCacheLoader, AudioCacheSaver and AudioCacheUpdater as
 * separate services started by intents. Their results come back as local broadcasts to four inner
 * receivers, which onCreate registers and onDestroy unregisters. download() marks an item QUEUED,
 * raises activeDownloads and shows a foreground notification. The receivers lower that counter,
 * and when it reaches zero they save if anything changed and leave the foreground. loadingFileName
 * and savingFileName stop a second load or save of the same file from starting. Every map status
 * change stamps lastChangeTime, and comparing that stamp with lastSaveTime decides whether
 * saveIfChanged writes anything.
 */
package com.lordator.fullkicaumuraibatu;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.lordator.fullkicaumuraibatu.AudioCacheMap.ItemDeleteListener;
import com.lordator.fullkicaumuraibatu.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps the audio cache maps, downloads audio files into the cache through FileDownloader
 * and persists the cache through AudioCacheLoader, AudioCacheSaver and AudioCacheUpdater.
 */

public class AudioCacheService extends Service implements CacheController {

    /**
     * Static, so the registry is shared by every instance of the service and outlives onDestroy.
     * registerMap creates it on first use, and until then getMap returns null for every name.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * Only the SAVED branch of AudioCacheSaverReceiver writes this, copying saveStartTime into it.
     * It stays 0 until the first tracked save completes, so any change before that makes
     * hasChanged true.
     */
    private long lastSaveTime;
    /** When the running save started; a SAVED result makes it lastSaveTime. */
    private long saveStartTime;
    /**
     * Stamped by mapStatusListener on each status change and by the loader receiver after a load
     * or merge. saveIfChanged compares it with lastSaveTime.
     */
    private long lastChangeTime;
    /**
     * Empty means no active file yet. In that state switchFile merges the data already in memory
     * into the first file chosen, and saves that fall back to this name do nothing.
     */
    private String currentFileName = "";
    /**
     * Name of the load now running, or empty. startLoad refuses to start a second load under the
     * same name. The loader receiver clears it when that load ends in any way, except for loads
     * started by mergeAndDelete, which never set it.
     */
    private String loadingFileName;
    /**
     * Name of the save now running, or empty. startSave refuses a second save of the same name.
     * Saver broadcasts for any other name are ignored, so starting a save of a different file
     * takes over the tracking.
     */
    private String savingFileName;
    /**
     * A load that waits for the running save to end. When a tracked save ends in any way, the
     * saver receiver starts it. startLoad clears it once that name is loaded.
     */
    private String pendingLoadName = "";
    /**
     * Set in onCreate. Every broadcast this service sends or receives goes through this in-process
     * manager, so it must be set before any receiver is registered.
     */
    LocalBroadcastManager localBroadcastManager;
    /**
     * Built once by getNotificationBuilder and reused, so progress updates change the same
     * foreground notification instead of making new ones.
     */
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    /**
     * The four receivers are non-null only between onCreate and onDestroy. The null checks in
     * onCreate keep each one from being registered twice.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * URIs whose download is under way for this service. The receivers set it back to null once it
     * empties, so isQueued has to treat null as empty.
     */
    private Set<String> queuedUris;
    /**
     * Raised once for each download that download() starts, and lowered by the receivers when a
     * queued download ends. It is clamped at 0, so extra decrements, for example for a URI that
     * was only added by a DOWNLOADING broadcast, can never make it negative.
     */
    private int activeDownloads;

    /**
     * Optional second listener that receives each status change after the STATUS_CHANGE broadcast.
     * While it is null it is skipped.
     */
    private StatusListener listener;

    /**
     * Turns the delete results reported by a map into a DELETED broadcast or an item ERROR
     * broadcast that carries the failing path.
     */
    private ItemDeleteListener mapDeleteListener  = new ItemDeleteListener() {
        @Override
        public final void onDeleteResult(String key, String path, final boolean success) {
            if(success) {
                AudioCacheService.this.broadcastDeleted(key, path);
            } else {
                AudioCacheService.this.broadcastErrorFor(key, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Field initializers run in textual order, so mapDeleteListener above is already set here.
     * mapStatusListener is declared below and would still be null at this point, which is why
     * onCreate attaches it.
     */
    AudioCacheMap currentMap = new AudioCacheMap(mapDeleteListener);

    /**
     * The listener that every map made current receives. It records the change time and forwards
     * the change to local receivers and to the optional listener.
     */
    private StatusListener mapStatusListener = new StatusListener() {
        @Override
        public final void onStatusChanged(String uri, CacheState state) {
            // This stamp is what makes hasChanged report true, so every status change makes the
            // next saveIfChanged write the map.
            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.lordator.fullkicaumuraibatu.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The state goes out as its enum name string, so receivers must map it back with
            // CacheState.valueOf or compare names.
            intent.putExtra("com.lordator.fullkicaumuraibatu.extra.STATUS", state.name());
            intent.putExtra("com.lordator.fullkicaumuraibatu.extra.FILE", uri);
            AudioCacheService.this.localBroadcastManager.sendBroadcast(intent);
            if (AudioCacheService.this.listener != null) {
                AudioCacheService.this.listener.onStatusChanged(uri, state);
            }
        }
    };

    /**
     * Makes fileName the active file. If no map is registered under that name, a fresh map (with
     * shouldMerge, the current map) is registered and a load is started, and the LOADED broadcast
     * later calls this again with shouldMerge true. If a map is registered, it receives this
     * service's listeners. With shouldMerge true it is also given mergeFrom(currentMap) before it
     * replaces currentMap, so the old in-memory map is not simply dropped.
     */
    private void setCurrentFile(String fileName, boolean shouldMerge) {
        // A registered map takes precedence over a fresh one. Because cacheMaps is static, a map
        // registered by an earlier instance of the service is reused here.
        AudioCacheMap map = getMap(fileName);
        if (map == null) {
            // With shouldMerge false the new file starts from an empty map. With shouldMerge true
            // the existing currentMap object itself is registered under fileName and keeps its
            // items while the load runs.
            if (!shouldMerge) {
                currentMap = new AudioCacheMap(mapDeleteListener);
            }
            // The listener is attached before registration, so status changes made during the load
            // are broadcast and stamp lastChangeTime.
            currentMap.statusListener = mapStatusListener;
            registerMap(fileName, currentMap);
            startLoad(fileName);
        } else {
            // A registered map may have lost its listeners, because onDestroy clears them on the
            // map it leaves in cacheMaps. They are re-attached on each switch.
            map.deleteListener = mapDeleteListener;
            map.statusListener = mapStatusListener;
            if (shouldMerge) {
                if (currentMap != null) {
                    // Skipped when the registered map already is currentMap, for example when the
                    // LOADED broadcast calls back for the map registered above, so a map is never
                    // merged into itself.
                    if (map != currentMap) {
                        map.mergeFrom(currentMap);
                    }
                }
            }
            currentMap = map;
        }
        // The name changes only after the map handling, so the receivers keep matching broadcasts
        // against the previous name until the switch is done.
        this.currentFileName = fileName;
    }


    /**
     * Sets service to work from file different to the active file
     */
    @Override
    public final void switchFile(String newFileName) {
        // An empty name is ignored, and the active file and map stay as they are.
        if (newFileName.length() > 0) {

            // After onDestroy currentMap is null, so there is nothing to save, and the code goes
            // straight to a plain switch.
            if (this.currentMap != null) {
                // if switched to the same active file, there is no need to load it
                if (newFileName.equals(this.currentFileName)) {
                    return;
                }

                // Example: with "a" active, switching to "b" registers and saves "a"'s map.
                // setCurrentFile("b", false) then reuses a registered "b" map or starts from an
                // empty one and loads "b".
                if (this.currentFileName != null && this.currentFileName.length() > 0) {
                    // The registration keeps the outgoing map reachable by name in cacheMaps after
                    // currentMap is replaced below.
                    registerMap(this.currentFileName, this.currentMap);
                    saveFile(this.currentFileName);
                } else {
                    // no active file yet, so the current data is merged into the new file
                    setCurrentFile(newFileName, true);
                    return;
                }
            }

            // switch to current file
            setCurrentFile(newFileName, false);
        }
    }

    /**
     * Saves the current map under the given file name
     */
    private void saveFile(String fileName) {
        // Whatever name is given, the map written is currentMap, so callers pass the name the
        // current data should be stored under.
        startSave(fileName, currentMap);
    }

    private void saveIfChanged() {
        // Saves only when a status change came after the start of the last completed save. The
        // name used is currentFileName, so with no active file startSave does nothing.
        if (hasChanged()) {
            long currentTime = System.currentTimeMillis();
            startSave(currentFileName, currentMap);
        }
    }

    /**
     * Loads the given file to merge it into the current map and delete it afterwards,
     * unless the file was marked as not found
     *
     * @param fileName   name of file to load
     */
    public final void mergeAndDelete(String fileName) {
        // An empty name is ignored.
        if (fileName.length() > 0) {

            boolean notFound = false;
            int fileNameLength = fileName.length();
            if (fileNameLength > 0) {
                // The "notfound_" flag is written by markNotFound after a successful merge or
                // after the loader reported the file missing. A flagged file is never loaded again
                // here.
                SharedPreferences pref = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if (pref != null) {
                    notFound = pref.getBoolean("notfound_" + fileName, false);
                }
            }

            if (!notFound) {
                // The active file is never merged into itself.
                boolean loadForCurrent = fileName.equals(currentFileName);
                if (!loadForCurrent) {

                    // The MERGE_AND_DELETE extra routes the loader's broadcasts to the merge
                    // branches of AudioCacheLoaderReceiver. loadingFileName is left untouched, so
                    // this load neither blocks startLoad nor is blocked by it.
                    Intent intent = new Intent(this, AudioCacheLoader.class);
                    intent.putExtra("com.lordator.fullkicaumuraibatu.extra.FILENAME", fileName);
                    intent.putExtra("com.lordator.fullkicaumuraibatu.extra.MERGE_AND_DELETE", true);
                    startService(intent);
                }
            }
        }
    }


    /**
     * Broadcasts a general error
     */
    void broadcastError() {
        // The FILE extra is empty, so receivers cannot tie this error to one item.
        Intent intent = new Intent();
        intent.setAction("com.lordator.fullkicaumuraibatu.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lordator.fullkicaumuraibatu.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcasts an error for the given item
     */
    void broadcastErrorFor(String uri, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.lordator.fullkicaumuraibatu.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lordator.fullkicaumuraibatu.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.lordator.fullkicaumuraibatu.extra.FILE", uri);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcasts that loading or saving of the file has been cancelled
     */
    void broadcastCancelled(String fileName) {
        // Used for both cancelled loads and cancelled saves, so the FILENAME extra is the only
        // hint to the receiver.
        Intent intent = new Intent();
        intent.setAction("com.lordator.fullkicaumuraibatu.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lordator.fullkicaumuraibatu.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }


    /**
     * Broadcasts that the file has been loaded and is usable
     */
    void broadcastLoaded(String fileName) {
        // Sent after a normal load of the active file and after a merge. In the merge case it
        // names the merged file, not the active one.
        Intent intent = new Intent();
        intent.setAction("com.lordator.fullkicaumuraibatu.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lordator.fullkicaumuraibatu.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    private boolean hasChanged() {
        // Every status change stamps lastChangeTime, and lastSaveTime takes the start time of a save
        // of savingFileName when it reports SAVED. For example, a change at 1000 ms and a save
        // started at 1500 ms give false, and a further status change at 1600 ms, even while that
        // save runs, gives true again.
        boolean changed = lastChangeTime > lastSaveTime;
        return changed;
    }

    /**
     * Starts saving the map under the given file name unless that file is already being saved
     */
    private void startSave(String fileName, AudioCacheMap map) {
        // A null or empty name or a null map is ignored. This is what makes saves fall back to
        // doing nothing when no file is active.
        if (fileName != null && fileName.length() > 0 && map != null) {

            // if it's already saving this file, let the action continue
            if (!fileName.equals(savingFileName)) {
                Intent intent = new Intent(this, AudioCacheSaver.class);
                // After this, cacheMaps holds this map under fileName, replacing any map
                // registered there before.
                registerMap(fileName, map);
                intent.putExtra("com.lordator.fullkicaumuraibatu.extra.FILENAME", fileName);
                // The name is recorded before the saver starts, so the SAVED, CANCELLED or ERROR
                // broadcast for it is matched by AudioCacheSaverReceiver.
                savingFileName = fileName;
                // Taken before the save begins. Status changes made while the save runs stay newer
                // than lastSaveTime once SAVED copies this value.
                saveStartTime = System.currentTimeMillis();
                // Started as a foreground service. On Android O and later the started service must
                // then call startForeground itself within a short time.
                ContextCompat.startForegroundService(this, intent);
            }
        }
    }

    void startLoad(String fileName) {
        // A null or empty name is ignored, which covers a LOAD_CACHE request with no name and no
        // active file.
        if (fileName != null && fileName.length() > 0) {
            // A second request for the file already loading is dropped. A request for a different
            // file replaces loadingFileName, so only the newest load is tracked.
            if (!fileName.equals(loadingFileName)) {

                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.lordator.fullkicaumuraibatu.extra.FILENAME", fileName);
                loadingFileName = fileName;
                startService(intent);

                // A load that was waiting for this name no longer needs to start after the next
                // save.
                if (fileName.equals(pendingLoadName)) {
                    pendingLoadName = "";
                }
            }
        }
    }

    private NotificationCompat.Builder getNotificationBuilder() {
        // The builder is built once. Callers then change only the content text and progress, and
        // the setters return the same builder each time.
        if (notificationBuilder == null) {
             // Uses the "audio_cache" channel that onCreate creates on Android O and later.
             // setOnlyAlertOnce keeps repeated progress notifies from alerting again.
             notificationBuilder =
                     new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    @Override // android.app.Service
    public IBinder onBind(Intent intent) {
        // Each bind returns a new LocalBinder wrapping this instance, so clients call the public
        // methods directly rather than through intents.
        return new LocalBinder<AudioCacheService>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must come first, because every receiver registration below and every broadcast depends
        // on it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification channels exist only from Android O. On older versions the channel id in the
        // builder is not used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);

            // Configure the notification channel.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);

            notificationManager.createNotificationChannel(channel);
        }

        // A null map or the shared AudioCacheMap.EMPTY is replaced by a map of this service's own
        // before the status listener is attached to it.
        if (currentMap == null || currentMap == AudioCacheMap.EMPTY) {
            currentMap = new AudioCacheMap(mapDeleteListener);
        }
        currentMap.statusListener = mapStatusListener;

        // Each receiver is created and registered only if it does not exist yet. The fields are
        // cleared again in onDestroy.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lordator.fullkicaumuraibatu.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.lordator.fullkicaumuraibatu.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.lordator.fullkicaumuraibatu.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.lordator.fullkicaumuraibatu.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.lordator.fullkicaumuraibatu.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lordator.fullkicaumuraibatu.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.lordator.fullkicaumuraibatu.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.lordator.fullkicaumuraibatu.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // No save is in progress at start, so the first startSave for any name goes ahead.
                savingFileName = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lordator.fullkicaumuraibatu.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.lordator.fullkicaumuraibatu.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.lordator.fullkicaumuraibatu.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.lordator.fullkicaumuraibatu.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                // Likewise no load is in progress at start, so the first startLoad for any name
                // goes ahead.
                loadingFileName = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lordator.fullkicaumuraibatu.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.lordator.fullkicaumuraibatu.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.lordator.fullkicaumuraibatu.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The action string selects the request. Actions other than those checked here, and START
        // and SET_ITEM, do nothing.
        String action = intent.getAction();
        if (action.equals("com.lordator.fullkicaumuraibatu.AudioCache.action.START")) {
            // start call can be performed in order to make sure that the service is running
        } else if (action.equals("com.lordator.fullkicaumuraibatu.AudioCache.action.SAVE_CACHE")) {
            // An explicit name wins. Without one the active file is used, and with neither the
            // save is dropped in startSave.
            String fileName = intent.getStringExtra("com.lordator.fullkicaumuraibatu.extra.FILENAME");
            if (fileName == null || fileName.length() == 0) {
                // we can write cache only if the file name is set either from external data, or from already active file
                if (currentFileName != null && currentFileName.length() > 0) {
                    fileName = currentFileName;
                }
            }
            boolean onlyIfChanged = intent.getBooleanExtra("com.lordator.fullkicaumuraibatu.extra.ONLY_IF_CHANGED", false);
            // With ONLY_IF_CHANGED set, the save is skipped when no status change came after the
            // last completed save.
            if (!onlyIfChanged || hasChanged()) {
                saveFile(fileName);
            }
        } else if (action.equals("com.lordator.fullkicaumuraibatu.AudioCache.action.LOAD_CACHE")) {
            // Same name fallback as SAVE_CACHE. With neither name, startLoad ignores the request.
            String fileName = intent.getStringExtra("com.lordator.fullkicaumuraibatu.extra.FILENAME");
            if (fileName == null || fileName.length() == 0) {
                if (currentFileName != null && currentFileName.length() > 0) {
                    fileName = currentFileName;
                }
            }
            startLoad(fileName);

        } else if (action.equals("com.lordator.fullkicaumuraibatu.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.lordator.fullkicaumuraibatu.AudioCache.action.DOWNLOAD")) {
            String downloadFromUri = intent.getStringExtra("com.lordator.fullkicaumuraibatu.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.lordator.fullkicaumuraibatu.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.lordator.fullkicaumuraibatu.extra.AUTOPLAY", false);
            // The autoplay PendingIntent is passed on to download and later fired by a receiver
            // once the file is in place.
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.lordator.fullkicaumuraibatu.extra.AUTOPLAY_INTENT");
            download(downloadFromUri, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.lordator.fullkicaumuraibatu.AudioCache.action.DELETE")) {
            String deleteUri = intent.getStringExtra("com.lordator.fullkicaumuraibatu.extra.FROM_URI");
            deleteCached(deleteUri);
        }
        // START_NOT_STICKY, so the system does not recreate the service after killing it just to
        // deliver a null intent.
        return START_NOT_STICKY;
    }

    /**
     * Returns true when the URI is already queued, already on disk, or its download was started.
     * Returns false when there is no map, the URI is null or empty, or
     * CachePreferences.isAvailable() is false.
     */
    public final boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {

        // Checked before overwrite, so a second request for a URI in flight never starts another
        // download, even with overwrite set.
        if(isQueued(fromUri)) {
            return true;
        }


        if (currentMap != null && fromUri != null && fromUri.length() > 0) {

            if (!overwrite) {

                // An entry that the map calls cached is only trusted if its file still exists. A
                // missing file falls through to a new download.
                if (currentMap.isCached(fromUri)) {
                    String toPath = currentMap.getPath(fromUri);
                    File destination = new File(toPath);
                    if (destination.exists()) {
                        // Setting READY fires the status listener, so a STATUS_CHANGE broadcast
                        // goes out before ALREADY_IN_CACHE.
                        currentMap.setStatus(fromUri, CacheState.READY);
                        Intent intent = new Intent();
                        intent.setAction("com.lordator.fullkicaumuraibatu.AudioCache.broadcast.ALREADY_IN_CACHE");
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        intent.putExtra("com.lordator.fullkicaumuraibatu.extra.FROM_URI", fromUri);
                        intent.putExtra("com.lordator.fullkicaumuraibatu.extra.TO_PATH", toPath);
                        localBroadcastManager.sendBroadcast(intent);
                        return true;
                    }
                }
            }

            // Checked after the cache hit, so files already on disk are reported even when caching
            // is unavailable.
            if (!CachePreferences.isAvailable()) {
                return false;
            }

            // QUEUED is set before the path is assigned, and it stamps lastChangeTime, so the map
            // is saved again after the download ends.
            currentMap.setStatus(fromUri, CacheState.QUEUED);

            File destinationDirectory = new File(currentMap.getDirectory());
            // Creates the cache directory and any missing parents before the downloader writes
            // into it.
            destinationDirectory.mkdirs();

            // A fresh path is made for each download and stored in the map, and the same value is
            // read back for the TO_PATH extra below.
            String toPath = currentMap.createPath(fromUri);
            currentMap.setPath(fromUri, toPath);

            Notification notification = getNotificationBuilder()
                    .setContentText("")
                    .build();
            // The counter and the foreground notification are raised only once the download is sure
            // to start. They come down only when a receiver decrements activeDownloads to zero.
            ++activeDownloads;
            // Uses the same notification id that the PROGRESS branch updates, so progress replaces
            // this notification's text.
            startForeground(R.id.audio_download_notification, notification);
            Intent intent = new Intent(this, FileDownloader.class);
            intent.putExtra("com.lordator.fullkicaumuraibatu.extra.FROM_URI", fromUri);
            intent.putExtra("com.lordator.fullkicaumuraibatu.extra.TO_PATH", currentMap.getPath(fromUri));
            intent.putExtra("com.lordator.fullkicaumuraibatu.extra.ACCEPT_HEADER", "audio/*");
            intent.putExtra("com.lordator.fullkicaumuraibatu.extra.AUTOPLAY", autoplay);
            // Tags the download with the active file name. The receivers compare it with
            // currentFileName to decide whether a result belongs to the active map.
            intent.putExtra("com.lordator.fullkicaumuraibatu.extra.AUDIO_CACHE_FILENAME", this.currentFileName);
            // The TIMESTAMP extra carries the time this request was made.
            intent.putExtra("com.lordator.fullkicaumuraibatu.extra.TIMESTAMP", System.currentTimeMillis());

            if (autoplayIntent != null) {
                intent.putExtra("com.lordator.fullkicaumuraibatu.extra.AUTOPLAY_INTENT", autoplayIntent);
            }
            // The downloader is told not to overwrite in every case. The overwrite argument only
            // decides whether the cache check above is skipped.
            intent.putExtra("com.lordator.fullkicaumuraibatu.extra.OVERWRITE", false);
            ArrayList<String> mimeTypes = new ArrayList<String>();
            mimeTypes.add("text/html");
            intent.putStringArrayListExtra("com.lordator.fullkicaumuraibatu.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);
            startService(intent);
            // The URI is marked queued only after the downloader service has been started.
            addQueued(fromUri);
            return true;
        }
        return false;
    }

    public final CacheItem getCacheItem(String key) {
        if (currentMap != null) {
            // After onDestroy currentMap is null. This accessor then returns CacheItem.empty(),
            // and the ones below return false or an empty path.
            return currentMap.getItem(key);
        }
        return CacheItem.empty();
    }

    public final boolean contains(String key) {
        if(currentMap != null) {
            return currentMap.contains(key);
        }
        return false;
    }

    public final boolean isCached(String key) {
        if(currentMap != null) {
            return currentMap.isCached(key);
        }
        return false;
    }

    public final String getCachedPath(String key) {
        if(currentMap != null) {
            return currentMap.getPath(key);
        }
        return "";
    }

    /**
     * Handles loader results. Broadcasts flagged MERGE_AND_DELETE come from mergeAndDelete, and
     * the others come from startLoad.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.lordator.fullkicaumuraibatu.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.lordator.fullkicaumuraibatu.extra.FILENAME");
                if (fileName != null && fileName.length() > 0) {

                    if (intent.getBooleanExtra("com.lordator.fullkicaumuraibatu.extra.MERGE_AND_DELETE", false)) {

                        boolean shouldDelete = false;
                        // Only a file other than the active one is merged. A LOADED broadcast for
                        // the active file with the merge flag does nothing.
                        if (fileName != null && fileName.length() > 0 && !fileName.equals(currentFileName)) {
                            // The loaded data is looked up by the merged file's name. If no map is
                            // registered under it, nothing is merged and no LOADED broadcast is
                            // sent.
                            AudioCacheMap map = getMap(fileName);
                            if (map != null) {
                                map.deleteListener = mapDeleteListener;
                                map.statusListener = mapStatusListener;
                                if (map != currentMap) {
                                    if (currentMap != null) {
                                        // The current items are merged into the loaded map, which
                                        // then becomes currentMap and is registered under the
                                        // active file name, so both sets end up in the active
                                        // file.
                                        map.mergeFrom(currentMap);
                                    }
                                }
                                currentMap = map;
                                registerMap(currentFileName, currentMap);

                                // the merged file is no longer needed
                                File file = getFileStreamPath(fileName);
                                String filePath = file.getAbsolutePath();
                                if (file.exists()) {
                                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public final void onResult(boolean success) {
                                        }
                                    }).execute(filePath);
                                }
                                // Flagging the file keeps mergeAndDelete from loading it again,
                                // even if the delete above fails.
                                markNotFound(AudioCacheService.this, fileName);
                                if (fileName != null && fileName.length() > 0) {
                                    if (cacheMaps != null) {
                                        // The merged file's own registry entry is dropped, because
                                        // its map now lives under the active file name.
                                        cacheMaps.remove(fileName);
                                    }
                                }
                                shouldDelete = true;
                            }
                        }
                        if (shouldDelete) {
                            // Stamping the change makes the next saveIfChanged write the merged
                            // map under the active file name.
                            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }
                    } else {
                        // file has successfully loaded and that's the file we're merging to

                        if (fileName.equals(currentFileName)) {
                            // setCurrentFile with shouldMerge true adopts the map registered under
                            // fileName and merges currentMap into it when the two differ.
                            setCurrentFile(fileName, true);
                            if (fileName.equals(pendingLoadName)) {
                                pendingLoadName = "";
                            }
                            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }
                        if (fileName.equals(loadingFileName)) {
                            loadingFileName = "";
                        }
                    }
                }

            } else if ("com.lordator.fullkicaumuraibatu.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                // loading cancelled
                String fileName = intent.getStringExtra("com.lordator.fullkicaumuraibatu.extra.FILENAME");
                // Only the tracked load is reported. Merge loads never set loadingFileName, so
                // their cancellations are normally silent.
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastCancelled(fileName);
                    loadingFileName = "";
                }
            } else if ("com.lordator.fullkicaumuraibatu.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra("com.lordator.fullkicaumuraibatu.extra.FILENAME");
                // A missing merge source is flagged, so mergeAndDelete will not try it again. A
                // missing file in a normal load is reported as a general error.
                if (intent.getBooleanExtra("com.lordator.fullkicaumuraibatu.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, fileName);
                } else {
                    if (fileName != null && fileName.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            } else if ("com.lordator.fullkicaumuraibatu.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.lordator.fullkicaumuraibatu.extra.FILENAME");
                // Errors in merge loads are not reported. Errors in the tracked load send a
                // general error and free loadingFileName.
                if (!intent.getBooleanExtra("com.lordator.fullkicaumuraibatu.extra.MERGE_AND_DELETE", false)) {
                    if (fileName != null && fileName.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }

    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            // Set by any end of the tracked save, whether it succeeded, was cancelled or failed,
            // so a waiting load starts in each case.
            boolean shouldStartLoading = false;
            String action = intent.getAction();
            if ("com.lordator.fullkicaumuraibatu.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                // save completed
                // load permitted again
                String fileName = intent.getStringExtra("com.lordator.fullkicaumuraibatu.extra.FILENAME");
                // Results for a save that is no longer tracked, for example because another file's
                // save took over savingFileName, are ignored.
                if (fileName != null && fileName.equals(savingFileName)) {

                    // The start time is used instead of the current time. Example: a save starts
                    // at 1500 ms and a change comes at 1600 ms, so after SAVED hasChanged still
                    // reports true.
                    AudioCacheService.this.lastSaveTime = AudioCacheService.this.saveStartTime;
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.lordator.fullkicaumuraibatu.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.lordator.fullkicaumuraibatu.extra.FILENAME", fileName);
                    AudioCacheService.this.localBroadcastManager.sendBroadcast(savedIntent);
                    savingFileName = "";
                    shouldStartLoading = true;
                }

            } else if ("com.lordator.fullkicaumuraibatu.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                // saving cancelled
                // load permitted again
                String fileName = intent.getStringExtra("com.lordator.fullkicaumuraibatu.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastCancelled(fileName);
                    savingFileName = "";
                    shouldStartLoading = true;
                }
            } else if ("com.lordator.fullkicaumuraibatu.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.lordator.fullkicaumuraibatu.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";
                    shouldStartLoading = true;
                }
            }

            if (shouldStartLoading) {
                // The waiting load is started and then forgotten. startLoad also clears it when
                // the name matches.
                if (AudioCacheService.this.pendingLoadName != null && AudioCacheService.this.pendingLoadName.length() > 0) {
                    startLoad(AudioCacheService.this.pendingLoadName);
                    AudioCacheService.this.pendingLoadName = "";
                }
            }
        }
    }


    private void addQueued(String uri) {
        if(queuedUris == null) {
           // Created lazily, because the receivers set the set back to null whenever it empties.
           queuedUris = new ArraySet<String>();
        }
        queuedUris.add(uri);
    }

    boolean isQueued(String  uri) {
        // Both a missing set and a null URI count as not queued.
        if(queuedUris != null) {
            if(uri != null) {
                return queuedUris.contains(uri);
            }
        }
        return false;
    }

    /**
     * Handles the broadcasts of FileDownloader
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Each branch handles a download only when it was started for the active file or the
            // active map holds the URI.
            String action = intent.getAction();
            boolean isCurrent = false;

            // Downloads carry the cache file name that was active when they started. A switch
            // since then makes isCurrent false for them.
            String activeFilename = intent.getStringExtra("com.lordator.fullkicaumuraibatu.extra.AUDIO_CACHE_FILENAME");
            if (activeFilename != null && activeFilename.equals(currentFileName)) {
                isCurrent = true;
            }

            if ("com.lordator.fullkicaumuraibatu.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String uri = intent.getStringExtra("com.lordator.fullkicaumuraibatu.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {

                    // cases when a download begins:
                    // - download begins for current audio cache
                    // - download begins for different audio cache and it has pending request for this item
                    if (isCurrent || currentMap.contains(uri)) {
                        String toPath = intent.getStringExtra("com.lordator.fullkicaumuraibatu.extra.TO_PATH");

                        // The DOWNLOADING status fires the status listener. addQueued counts a
                        // download that began elsewhere as queued, so later results for it lower
                        // activeDownloads.
                        currentMap.setStatus(uri, CacheState.DOWNLOADING);
                        addQueued(uri);

                        Intent downloadingIntent = new Intent();
                        downloadingIntent.setAction("com.lordator.fullkicaumuraibatu.AudioCache.broadcast.DOWNLOADING");
                        downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        downloadingIntent.putExtra("com.lordator.fullkicaumuraibatu.extra.FROM_URI", uri);
                        downloadingIntent.putExtra("com.lordator.fullkicaumuraibatu.extra.TO_PATH", toPath);
                        AudioCacheService.this.localBroadcastManager.sendBroadcast(downloadingIntent);
                    }
                }
            }

            // This is a separate if, not an else-if. After the DOWNLOADING branch the action is
            // compared again, which does no harm because each action matches only one branch.
            if ("com.lordator.fullkicaumuraibatu.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String uri = intent.getStringExtra("com.lordator.fullkicaumuraibatu.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {

                    if(isCurrent || currentMap.contains(uri)) {

                        String toPath = intent.getStringExtra("com.lordator.fullkicaumuraibatu.extra.TO_PATH");
                        // The downloaded flag is set before the status, so a listener that reacts
                        // to DOWNLOADED already sees the flag.
                        currentMap.setDownloaded(uri, true);
                        currentMap.setStatus(uri, CacheState.DOWNLOADED);

                        // Playback is started only when the request asked for autoplay and
                        // supplied a PendingIntent. A cancelled PendingIntent is ignored.
                        if (intent.getBooleanExtra("com.lordator.fullkicaumuraibatu.extra.AUTOPLAY", false)) {

                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.lordator.fullkicaumuraibatu.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }

                        boolean wasQueued = false;
                        // wasQueued is worked out before the URI is removed below. Removing it
                        // first would make isQueued false and leave activeDownloads raised.
                        if (isCurrent || isQueued(uri)) {
                            wasQueued = true;
                        }

                        if (queuedUris != null) {
                            queuedUris.remove(uri);
                            if (queuedUris.isEmpty()) {
                                // Resetting to null keeps the set from lingering once no download
                                // is pending.
                                queuedUris = null;
                            }
                        }
                        broadcastDownloaded(uri, toPath);

                        if (wasQueued) {
                            --activeDownloads;
                            // When the last download ends, the map is saved if it changed and the
                            // foreground notification is removed.
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // A download for another cache file is handed to AudioCacheUpdater so that
                    // file records it. When currentMap also holds the URI, both the branch above
                    // and this one run, and playback is started only above.
                    if(!isCurrent) {

                        // the download belongs to another cache file, so that file gets updated
                        String toPath = intent.getStringExtra("com.lordator.fullkicaumuraibatu.extra.TO_PATH");
                        // The update is sent only when the cache file name, URI and path are all
                        // non-empty.
                        if (activeFilename != null && !activeFilename.isEmpty()
                                && uri != null && !uri.isEmpty()
                                && toPath != null && !toPath.isEmpty()) {
                            Intent updateIntent = new Intent("com.lordator.fullkicaumuraibatu.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);

                            if (intent != null) {
                                // Every extra of the downloader broadcast is copied, including the
                                // autoplay flag and its PendingIntent, so
                                // AudioCacheUpdaterReceiver can fire it later.
                                updateIntent.putExtras(intent.getExtras());
                            }
                            // The branch above has already started playback for a URI that
                            // currentMap holds.
                            if (currentMap.contains(uri)) {
                                updateIntent.removeExtra("com.lordator.fullkicaumuraibatu.extra.AUTOPLAY");
                            }

                            // These are set after the copy, so they overwrite any extras with the
                            // same keys.
                            updateIntent.putExtra("com.lordator.fullkicaumuraibatu.extra.AUDIO_CACHE_FILENAME", activeFilename);
                            updateIntent.putExtra("com.lordator.fullkicaumuraibatu.extra.KEY", uri);
                            updateIntent.putExtra("com.lordator.fullkicaumuraibatu.extra.PATH", toPath);
                            // Started as a foreground service, as startSave does with the saver.
                            ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                        }
                    }
                }
            } else if ("com.lordator.fullkicaumuraibatu.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String uri = intent.getStringExtra("com.lordator.fullkicaumuraibatu.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (isCurrent || currentMap.contains(uri)) {

                        // A missing byte count reads as 0.
                        long progressBytes = intent.getLongExtra("com.lordator.fullkicaumuraibatu.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.lordator.fullkicaumuraibatu.extra.TOTAL_BYTES", 0);

                        String toPath = intent.getStringExtra("com.lordator.fullkicaumuraibatu.extra.TO_PATH");
                        // Keeps only the last path segment for the notification text. Example:
                        // "/data/x/song.mp3" has its last '/' at index 7, so substring(8) gives
                        // "song.mp3". A backslash is tried only when no '/' exists, and a path
                        // with neither separator is shown whole.
                        String fileName = "";
                        if (toPath != null) {
                            fileName = toPath;
                            int lastSlash = fileName.lastIndexOf('/');
                            if (lastSlash < 0) {
                                lastSlash = fileName.lastIndexOf('\\');
                            }
                            if (lastSlash >= 0) {
                                ++lastSlash;
                                fileName = fileName.substring(lastSlash);
                            }
                        }

                        Notification notification = getNotificationBuilder()
                                .setContentText(fileName)
                                .setProgress((int) totalBytes, (int) progressBytes, false)
                                .build();
                        // Reuses the foreground notification id, so the existing notification is
                        // updated in place.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            } else if ("com.lordator.fullkicaumuraibatu.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.lordator.fullkicaumuraibatu.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (isCurrent || currentMap.contains(uri)) {

                        // The CANCELLED status fires the status listener and so stamps
                        // lastChangeTime.
                        currentMap.setStatus(uri, CacheState.CANCELLED);
                        boolean wasQueued = false;
                        // As in the DOWNLOADED branch, wasQueued is read before the URI leaves
                        // queuedUris. Here the URI is removed only when it counted as queued.
                        if (isCurrent || isQueued(uri)) {
                            wasQueued = true;
                        }

                        if (wasQueued) {
                            if (queuedUris != null) {
                                queuedUris.remove(uri);
                                if (queuedUris.isEmpty()) {
                                    queuedUris = null;
                                }
                            }
                            // Same ending as for a finished download. The last outstanding
                            // download triggers the save and leaves the foreground.
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            } else if ("com.lordator.fullkicaumuraibatu.FileDownloader.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.lordator.fullkicaumuraibatu.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (isCurrent || currentMap.contains(uri)) {

                        currentMap.setStatus(uri, CacheState.ERROR);

                        // A non-empty message is sent with the URI. Otherwise a general error
                        // without an item is sent.
                        String errorMessage = intent.getStringExtra("com.lordator.fullkicaumuraibatu.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            broadcastErrorFor(uri, errorMessage);
                        } else {
                            broadcastError();
                        }
                        boolean wasQueued = false;
                        // A failed download that counted as queued frees its slot, just as a
                        // finished or cancelled one does.
                        if (isCurrent || isQueued(uri)) {
                            wasQueued = true;
                        }
                        if (wasQueued) {
                            if (queuedUris != null) {
                                queuedUris.remove(uri);
                                if (queuedUris.isEmpty()) {
                                    queuedUris = null;
                                }
                            }
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater results, which DOWNLOADED sends for downloads that belong to a
     * file other than the active one.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.lordator.fullkicaumuraibatu.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String uri = intent.getStringExtra("com.lordator.fullkicaumuraibatu.extra.KEY");
                if (uri != null && uri.length() > 0) {
                    String toPath = intent.getStringExtra("com.lordator.fullkicaumuraibatu.extra.PATH");
                    // The AUTOPLAY extra has already been removed when the active map held the
                    // URI, so playback starts only once for each download.
                    if (intent.getBooleanExtra("com.lordator.fullkicaumuraibatu.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.lordator.fullkicaumuraibatu.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    // Only a URI counted as queued lowers activeDownloads. A DOWNLOADED broadcast
                    // goes out in both branches.
                    if (isQueued(uri)) {
                        if (queuedUris != null) {
                            queuedUris.remove(uri);
                            if (queuedUris.isEmpty()) {
                                queuedUris = null;
                            }
                        }
                        broadcastDownloaded(uri, toPath);
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(uri, toPath);
                    }
                }
            } else if ("com.lordator.fullkicaumuraibatu.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.lordator.fullkicaumuraibatu.extra.KEY");
                if (uri != null && uri.length() > 0) {
                    // A cancelled update of a queued URI still frees its slot, so a last download
                    // that ends here also leads to the save and the stop of the foreground.
                    if (isQueued(uri)) {
                        if (queuedUris != null) {
                            queuedUris.remove(uri);
                            if (queuedUris.isEmpty()) {
                                queuedUris = null;
                            }
                        }
                        --activeDownloads;
                        if(activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.lordator.fullkicaumuraibatu.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.lordator.fullkicaumuraibatu.extra.KEY");
                if (uri != null && uri.length() > 0) {
                    // A failed update is handled the same way as a cancelled one, and no error
                    // broadcast is sent.
                    if (isQueued(uri)) {
                        if (queuedUris != null) {
                            queuedUris.remove(uri);
                            if (queuedUris.isEmpty()) {
                                queuedUris = null;
                            }
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    public final boolean queueDownload(String uri) {
        // Same as download with no overwrite and no autoplay, so an existing file on disk is
        // reported instead of being fetched again.
        return download(uri, false, false, null);
    }

    public final void cancelDownload(String uri) {
        if(currentMap != null && uri != null && uri.length() > 0) {
            CacheState status = currentMap.getStatus(uri);
            // Only items that are QUEUED or DOWNLOADING are cancelled. The result comes back later
            // as a FileDownloader CANCELLED broadcast.
            if(status == CacheState.QUEUED || status == CacheState.DOWNLOADING) {

                Intent intent = new Intent("com.lordator.fullkicaumuraibatu.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.lordator.fullkicaumuraibatu.extra.FROM_URI", uri);
                intent.putExtra("com.lordator.fullkicaumuraibatu.extra.TIMESTAMP", System.currentTimeMillis());
                // Carries the active file name, as download does, so the downloader can match the
                // request.
                intent.putExtra("com.lordator.fullkicaumuraibatu.extra.AUDIO_CACHE_FILENAME", currentFileName);
                startService(intent);
            }
        }
    }

    /**
     * Returns true for any item the map calls cached, even when its path is empty and nothing is
     * deleted. It returns false when there is no map, the URI is empty, caching is unavailable or
     * the item is not cached.
     */
    public final boolean deleteCached(String uri) {

        if(currentMap != null) {
            if (uri != null && uri.length() > 0) {

                if (CachePreferences.isAvailable()) {
                    final String key = uri;
                    if (currentMap.isCached(key)) {
                        final String path = currentMap.getPath(key);
                        if (path != null && path.length() > 0) {
                            File file = new File(path);
                            if (file.exists()) {
                                // The file is deleted asynchronously. The callback then resets the
                                // entry and broadcasts the result.
                                FileDeleteTask deletetask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                    @Override
                                    public final void onResult(boolean success) {
                                        if (success) {
                                            // currentMap is read when the callback runs, so after
                                            // a file switch it updates the map that is current
                                            // then, and after onDestroy none.
                                            if (currentMap != null) {
                                                currentMap.setDownloaded(key, false);
                                                currentMap.setStatus(key, CacheState.READY);
                                            }
                                            AudioCacheService.this.broadcastDeleted(key, path);
                                        } else {
                                            AudioCacheService.this.broadcastErrorFor(key, getString(R.string.unable_to_delete_file, path));
                                        }
                                    }
                                });
                                deletetask.execute(path);
                            } else {
                                // When the file is already gone, the entry is reset at once and no
                                // DELETED broadcast is sent.
                                currentMap.setDownloaded(key, false);
                                currentMap.setStatus(key, CacheState.READY);
                            }
                        }
                        return true;
                    }
                }
            }
        }
        return false;
    }

    final void broadcastDownloaded(String uri, String toPath) {
        // Sent both for downloads into the active map and for downloads recorded by
        // AudioCacheUpdater.
        Intent intent = new Intent();
        intent.setAction("com.lordator.fullkicaumuraibatu.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lordator.fullkicaumuraibatu.extra.FROM_URI", uri);
        intent.putExtra("com.lordator.fullkicaumuraibatu.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    public final void updateProgress(String key, int uploadPercent) {
        if(currentMap != null) {
            // The value is passed through to the map unchanged, so callers must use whatever range
            // the map expects.
            currentMap.setProgress(key, uploadPercent);
        }
    }

    public final void setDownloaded(String key, boolean isDownloaded) {
        if(currentMap != null) {
            currentMap.setDownloaded(key, isDownloaded);
        }
    }

    public final void setStatus(String key, CacheState status) {
        if(currentMap != null) {
            currentMap.setStatus(key, status);
        }
    }

    final void broadcastDeleted(String uri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.lordator.fullkicaumuraibatu.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lordator.fullkicaumuraibatu.extra.FROM_URI", uri);
        intent.putExtra("com.lordator.fullkicaumuraibatu.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes Android call onRebind, not onBind, when clients bind again.
        return true;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onDestroy() {

        // The receivers are unregistered first, so no result arriving after this point can change
        // state or call back into the stopped service.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Clearing the names means a service created later starts with no save or load in
            // progress.
            savingFileName = "";
        }

        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }

        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Runs after the saver receiver is gone, so the SAVED result of this last save is never
        // received and lastSaveTime is not updated from it.
        saveIfChanged();
        if(currentMap != null) {
            // The map stays in the static cacheMaps after this. Its listeners are detached so it
            // no longer calls into this instance, and setCurrentFile re-attaches them on a later
            // switch.
            currentMap.statusListener = null;
            currentMap.deleteListener = null;
        }
        // With currentMap null, the public accessors return empty defaults and download returns
        // false.
        currentMap = null;
        super.onDestroy();
    }

    /**
     * A null or empty name is ignored. A null map removes the entry for the name, and a non-null
     * map replaces the previous one.
     */
    public static void registerMap(String fileName, AudioCacheMap map) {
        if (fileName != null) {
            if (fileName.length() > 0) {
                if(cacheMaps == null) {
                    cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
                }
                if (cacheMaps != null) {
                    if (map != null) {
                        cacheMaps.put(fileName, map);
                    } else {
                        cacheMaps.remove(fileName);
                    }
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, an unknown name, or before the first registration.
     */
    public static AudioCacheMap getMap(String fileName) {
        if (fileName != null) {
            if (fileName.length() > 0) {
                if (cacheMaps != null) {
                    return cacheMaps.get(fileName);
                }
            }
        }
        return null;
    }

    /**
     * Sets the "notfound_" flag that mergeAndDelete reads. apply() writes it asynchronously, and
     * later reads in this process see the new value at once.
     */
    private static void markNotFound(Context context, String fileName) {
        if (fileName != null) {
            if (fileName.length() > 0) {
                SharedPreferences pref = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if (pref != null) {
                    SharedPreferences.Editor edit = pref.edit();
                    if (edit != null) {
                        edit.putBoolean("notfound_" + fileName, true);
                        edit.apply();
                    }
                }
            }
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }
}
