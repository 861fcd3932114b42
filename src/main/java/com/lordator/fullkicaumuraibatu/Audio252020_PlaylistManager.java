/*
 * Runs playlist work on an IntentService worker thread, one queued intent at a time: LOAD reads a
 * playlist file, EXPAND builds a new playlist from string-array resources, and SAVE writes the
 * current playlist to a file. The working playlist lives in the static loadedPlaylist, so LOAD or
 * setLoadedPlaylist must come before EXPAND or SAVE, which read it and report an error when it is
 * null. Each step records a PlaylistStatus in a field and in shared preferences, which lets the
 * static getStatus, isLoading, isExpanding and isSaving answer from any context. Results go out as
 * local broadcasts carrying filename, playlist id or status extras. CANCEL is acted on in
 * onStartCommand on the main thread, by setting flags the worker checks after loading or
 * expanding.
 */
package com.lordator.fullkicaumuraibatu;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} that loads, expands and saves playlists on a
 * background thread and reports the results through local broadcasts.
 */
public class Audio252020_PlaylistManager extends IntentService {
    private static final String ACTION_BASE = "com.lordator.fullkicaumuraibatu.Audio252020.PlaylistManager.";
    private static final String ACTION_BROADCAST_BASE = "com.lordator.fullkicaumuraibatu.Audio252020.PlaylistManager.broadcast.";
    private static final String ACTION_LOAD = ACTION_BASE + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_BASE + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_BASE + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_BASE + "action.CANCEL";

    private static final String PREFS = "com.lordator.fullkicaumuraibatu.Audio252020.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_BROADCAST_BASE + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_BROADCAST_BASE + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_BROADCAST_BASE + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_BROADCAST_BASE + "PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = ACTION_BROADCAST_BASE + "ERROR";

    private static final String EXTRA_PREFIX = "com.lordator.fullkicaumuraibatu.PlaylistManager.";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    private LocalBroadcastManager localBroadcastManager;

    /**
     * Written by onStartCommand on the main thread and read on the worker thread, hence volatile;
     * nothing resets it, so it stays true for the rest of this service instance.
     */
    private volatile boolean cancelled;

    /**
     * In-memory copy of the last status given to setStatus; every broadcast that carries a status
     * extra reads its name from here.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Static so the playlist outlives this service, which IntentService stops once its queue is
     * empty; LOAD and EXPAND replace it, and EXPAND and SAVE read it.
     */
    private static Playlist loadedPlaylist;

    public Audio252020_PlaylistManager() {
        super("Audio252020_PlaylistManager");
    }

    /**
     * Broadcast actions also begin with this prefix, because ACTION_BROADCAST_BASE is this text
     * followed by "broadcast.".
     */
    public static String getActionPrefix() {
        return ACTION_BASE;
    }

    /**
     * Builds an intent that makes this service load the playlist stored in the
     * given file, whatever its age.
     */
    static Intent createLoadIntent(Context context, String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null, context,
                Audio252020_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness check in loadPlaylist, which applies only when
        // maxAge > 0.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null when the file is missing, loading fails, the load is cancelled or the file is
     * stale. Each outcome except cancellation sets its own status; a cancelled load leaves the
     * status unchanged for onHandleIntent to replace.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;

        this.loader = new Playlist.PlaylistLoader();
        if (null != this.loader) {
            try {
                // Taken before loading, so the time spent reading does not count toward the file's
                // age.
                final long now = System.currentTimeMillis();
                this.loader.load(this, filename);
                if (this.loader.isFailed())
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                if (!this.loader.isCancelled() && !this.loader.isFailed()) {
                    // Example with maxAge 86400000: a timestamp 25 hours old gives diff 90000000,
                    // over the limit, so STALE; a timestamp in the future gives a negative diff
                    // and is STALE too.
                    long diff = now - this.loader.timestamp;
                    if (maxAge > 0 && (diff < 0 || diff > maxAge)) {
                        this.setStatus(PlaylistStatus.STALE);
                        return null;
                    }

                    playlist = this.loader.readPlaylist(this);

                    this.setStatus(PlaylistStatus.FRESH);

                    // AudioService hears of the playlist here, before onHandleIntent checks for
                    // cancellation and stores it in loadedPlaylist.
                    AudioService.onPlaylistLoaded(playlist);
                }
            }
            catch (FileNotFoundException fnfe) {
                // FileNotFoundException is an IOException, so this catch must stay above the
                // general one to yield NOT_FOUND rather than ERROR_LOADING.
                this.setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ioe) {
                ioe.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Reads the persisted status, so it works from any component without the service running; with
     * nothing stored it returns UNKNOWN.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        final SharedPreferences preferences = context.getSharedPreferences(PREFS, MODE_PRIVATE);
        if (null != preferences) {
            if (preferences.contains(PREF_STATUS)) {
                status = PlaylistStatus.valueOf(preferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }

        return status;
    }

    static boolean isLoading(ContextWrapper context) {
        final PlaylistStatus status = Audio252020_PlaylistManager.getStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context) {
        return (Audio252020_PlaylistManager.getStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * Also true while EXPANDING, since an expand can end with a save.
     */
    static boolean isSaving(ContextWrapper context) {
        final PlaylistStatus status = Audio252020_PlaylistManager.getStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    static Playlist getLoadedPlaylist() {
        return Audio252020_PlaylistManager.loadedPlaylist;
    }

    static void setLoadedPlaylist(Playlist playlist) {
        Audio252020_PlaylistManager.loadedPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename skips the save and falls to the error path, as
     * does an IOException; success returns early after broadcasting PLAYLIST_SAVED.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (null != playlist && null != filename && !"".equals(filename)) {
            this.setStatus(PlaylistStatus.SAVING);

            this.loader = new Playlist.PlaylistLoader(playlist);
            if (null != this.loader) {
                try {
                    this.loader.save(this, filename);

                    this.setStatus(PlaylistStatus.SAVED);

                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    this.localBroadcastManager.sendBroadcast(broadcastIntent);

                    return;
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                }
            }
        }

        // The error broadcast leaves out the filename extra when filename is null.
        this.setStatus(PlaylistStatus.ERROR_SAVING);
        this.broadcastError(filename, null);
    }

    /**
     * commit writes synchronously, so once this returns, getStatus in other components sees the
     * new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences preferences = this.getSharedPreferences(PREFS, MODE_PRIVATE);
        if (null != preferences) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (null != editor) {
                editor.putString(PREF_STATUS, status.name());
                editor.commit();
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A load is flagged cancelled when the service is destroyed, but the loader is left alone
        // while SAVING so a save is not cut short; a running or pending expander is cancelled
        // either way.
        if (this.status != PlaylistStatus.SAVING) {
            if (null != this.loader) {
                if (this.loader.isRunning() || this.loader.isPending())
                    this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if (null != this.expander) {
            if (this.expander.isRunning() || this.expander.isPending())
                this.expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (null != intent) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Persisted before any work so isLoading reports true for the whole load.
                this.setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, files older than 86400000 ms (24 hours) count as stale.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (null != filename && !"".equals(filename)) {
                    final Playlist playlist = this.loadPlaylist(filename, maxAge);

                    // Cancellation wins over the result: no PLAYLIST_LOADED is sent and
                    // loadedPlaylist keeps its old value, even when the file was read in full.
                    if (this.cancelled || (null != this.loader && this.loader.isCancelled())
                                       || (null != this.expander && this.expander.isCancelled())) {
                        this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                        this.broadcastError(filename, null);
                        return;
                    }

                    if (null != playlist) {
                        if (null != playlist) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before sending so receivers that call getLoadedPlaylist get
                            // this playlist.
                            Audio252020_PlaylistManager.loadedPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            this.localBroadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // The status extra tells receivers why loading failed: STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        this.localBroadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    // A null or empty filename never reaches loadPlaylist.
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Without a loaded playlist this broadcasts ERROR_EXPANDING with neither filename
                // nor id.
                this.setStatus(PlaylistStatus.EXPANDING);

                final Playlist playlist = Audio252020_PlaylistManager.loadedPlaylist;
                if (null != playlist) {
                    final String playlistId = playlist.id;
                    // All four array ids must be supplied: a missing one reads as 0, and
                    // getStringArray throws Resources.NotFoundException for an id that does not
                    // exist.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs the flag and a filename that is not empty; a null filename
                    // passes this test but then makes savePlaylist report ERROR_SAVING.
                    boolean saveAfterExpanding = (!"".equals(filename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                    final Resources resources;
                    final Playlist newPlaylist;

                    // A cancel that arrived earlier stops the expand before any resources are
                    // read.
                    if (this.cancelled) {
                        newPlaylist = null;
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlist.id);
                        return;
                    } else if (null == playlist || null == (resources = this.getResources())) {
                        newPlaylist = null;
                    } else {
                        this.expander = new Playlist.PlaylistExpander(
                                playlist.id, playlist.title);

                        if (null != this.expander) {
                            final String[] resource_files = resources.getStringArray(filesResId);
                            final String[] resource_titles = resources.getStringArray(titlesResId);
                            final String[] resource_descriptions = resources.getStringArray(descriptionsResId);
                            final String[] resource_track_types = resources.getStringArray(trackTypesResId);

                            // Carries the source playlist's owner and modes over to the expanded
                            // one.
                            this.expander.ownerClassName = playlist.ownerClassName;
                            this.expander.expandMode = playlist.expandMode;
                            this.expander.shuffleMode = playlist.shuffleMode;
                            this.expander.repeatMode = playlist.repeatMode;
                            newPlaylist =
                                    this.expander.expand(resource_files, resource_titles, resource_descriptions, resource_track_types)
                                                 .build();
                        }
                        else {
                            newPlaylist = null;
                        }
                    }

                    // A cancel during expansion discards the result and leaves loadedPlaylist
                    // unchanged.
                    if (null != this.expander && this.expander.isCancelled()) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlistId);
                        return;
                    }

                    if (null != newPlaylist) {
                        this.setStatus(PlaylistStatus.EXPANDED);

                        // AudioService gets the new playlist before loadedPlaylist is replaced and
                        // the broadcast goes out.
                        AudioService.onPlaylistExpanded(newPlaylist);

                        if (null != newPlaylist) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaces the source playlist before sending so receivers read the
                            // expanded one.
                            Audio252020_PlaylistManager.loadedPlaylist = newPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                            this.localBroadcastManager.sendBroadcast(broadcastIntent);
                        }

                        // Status then moves from EXPANDED through SAVING to SAVED or ERROR_SAVING,
                        // and PLAYLIST_SAVED or ERROR follows the EXPANDED broadcast.
                        if (saveAfterExpanding) {
                            this.savePlaylist(newPlaylist, filename);
                        }
                    } else {
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                        this.broadcastError(null, playlistId);
                    }
                } else {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever loadedPlaylist holds; a null playlist ends in ERROR_SAVING.
                this.setStatus(PlaylistStatus.SAVING);

                final Playlist playlist = Audio252020_PlaylistManager.loadedPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                this.savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (null != intent) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                this.cancelled = true;
                if (null != this.loader) {
                    this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (null != this.expander) {
                    this.expander.cancel();
                }
                this.stopSelf();
            }
        }

        // The superclass queues every intent, CANCEL included, for onHandleIntent, where CANCEL
        // does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Filename and playlist id are added only when non-null, so receivers must treat both extras
     * as optional.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
        if (null != filename) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (null != playlistId) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        this.localBroadcastManager.sendBroadcast(broadcastIntent);
    }
}
