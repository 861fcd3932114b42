/*
 * Runs playlist jobs on the IntentService worker thread: a queued intent either loads a playlist
 * from a file, saves the current playlist to a file, or expands the current playlist from
 * string-array resources. Each job moves a PlaylistStatus through several states, and setStatus
 * stores each one both in a field and in private shared preferences, so the static query methods
 * can read it from any component without this instance. Results go out as local broadcasts
 * carrying a filename, playlist id or status name. A loaded or expanded playlist becomes the
 * static current playlist that later SAVE and EXPAND jobs work on. A cancel intent is acted on in
 * onStartCommand, on the main thread, by setting the volatile fields the worker checks.
 */
package com.lordator.fullkicaumuraibatu;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * A service that loads, expands and saves playlists in a background thread.
 */
public class Audio252030_PlaylistManager extends IntentService {

    /**
     * Created in onCreate, which the platform runs before any intent reaches onHandleIntent, so
     * every broadcast helper can use it.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Last status set on this instance; onDestroy reads it to spare a save in progress, and error
     * and not-loaded broadcasts copy its name. Volatile because the worker thread writes it and
     * the main thread reads it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * The current load or save job, replaced on each loadPlaylist and savePlaylist call; volatile
     * so main-thread cancel code sees the worker's latest object.
     */
    private volatile Playlist.PlaylistLoader loader;

    /**
     * The current expansion job, kept in a field so cancel code on the main thread can reach it
     * while the worker runs expand.
     */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Set on the main thread by a cancel intent; the worker reads it after a load finishes and
     * before an expansion starts.
     */
    private volatile boolean cancelled;

    /**
     * Shared by every instance and by callers through the static accessors; SAVE writes this
     * playlist, EXPAND reads it, and successful load and expand broadcasts replace it.
     */
    private static Playlist currentPlaylist;

    public Audio252030_PlaylistManager() {
        // The name labels the worker thread that IntentService creates.
        super("Audio252030_PlaylistManager");
    }

    // commands
    private static final String ACTION_LOAD =
            getActionPrefix() + "action.LOAD";
    private static final String ACTION_SAVE =
            getActionPrefix() + "action.SAVE";
    private static final String ACTION_EXPAND =
            getActionPrefix() + "action.EXPAND";

    /**
     * Constructs an intent to load a playlist from a file.
     * The extra MAX_AGE_MILLISECS is set to 0, meaning that no age check is done.
     * @param context The application context.
     * @param filename The name of the file to load.
     * @return The intent.
     */
    static Intent createLoadIntent(
            final Context context,
            final String filename) {
        // Explicit intent aimed at this class, so the action string only picks the job inside
        // onHandleIntent.
        final Intent intent = new Intent(
                ACTION_LOAD,
                null,
                context,
                Audio252030_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // Without this extra onHandleIntent falls back to one day and rejects files older than
        // that.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    // extras for LOAD
    private static final String EXTRA_FILENAME =
            "com.lordator.fullkicaumuraibatu.PlaylistManager.extra.FILENAME";

    // extras for EXPAND
    private static final String EXTRA_FILES_RES_ID =
            "com.lordator.fullkicaumuraibatu.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            "com.lordator.fullkicaumuraibatu.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.lordator.fullkicaumuraibatu.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.lordator.fullkicaumuraibatu.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.lordator.fullkicaumuraibatu.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // extras for LOAD

    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.lordator.fullkicaumuraibatu.PlaylistManager.extra.MAX_AGE_MILLISECS";

    // broadcasts
    private static final String BROADCAST_PLAYLIST_LOADED =
            getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED =
            getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
            getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR =
            getActionPrefix() + "broadcast.ERROR";

    // Broadcast extras
    private static final String EXTRA_PLAYLIST_ID =
            "com.lordator.fullkicaumuraibatu.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS =
            "com.lordator.fullkicaumuraibatu.PlaylistManager.extra.STATUS";

    // Preferences
    private static final String PREF_ID =
            "com.lordator.fullkicaumuraibatu.Audio252030.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    /**
     * All action and broadcast names are built from this prefix; the CANCEL action compared in
     * onStartCommand and onHandleIntent is this prefix followed by action.CANCEL, written out in
     * full.
     */
    public static String getActionPrefix() {
        return "com.lordator.fullkicaumuraibatu.Audio252030.PlaylistManager.";
    }

    /**
     * Reads the status the service last committed. With no preferences or no stored value it
     * returns UNKNOWN; otherwise the stored enum name, such as EXPANDING, is turned back into the
     * enum with valueOf.
     */
    static PlaylistStatus getStatus(final ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = context.getSharedPreferences(PREF_ID, MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS)) {
            final String statusStr = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusStr);
        }
        return status;
    }

    /**
     * Is a playlist currently being expanded?
     * @param context The context.
     * @return TRUE iff it is.
     */
    static boolean isExpanding(final ContextWrapper context) {
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Lets other code choose the playlist that a later SAVE or EXPAND intent works on.
     */
    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // a running save is not interrupted
        if (status != PlaylistStatus.SAVING) {
            // A loader that is running or pending is cancelled by setting its state directly.
            if (loader != null && (loader.isRunning() || loader.isPending())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        // Unlike the loader, the expander is cancelled whatever the current status is.
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // a cancel request takes effect right away; the queued intent itself does nothing.
        if (intent != null) {
            final String action = intent.getAction();
            // onStartCommand runs on the main thread while onHandleIntent runs on the worker, so
            // this reaches a job already in progress instead of waiting behind it in the queue.
            if ("com.lordator.fullkicaumuraibatu.Audio252030.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping leads to onDestroy, which again cancels any loader or expander still
                // running or pending.
                stopSelf();
            }
        }
        // The cancel intent is still handed to IntentService and so is queued as well;
        // onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra means a maximum age of one day; createLoadIntent passes 0, which
                // turns the age check off.
                final long maxAgeMillisecs =
                        intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

                // A null or empty filename fails at once with ERROR_LOADING, and no load is tried.
                if (filename == null || "".equals(filename)) {
                    // we can't load the playlist if no filename was passed in.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    final Playlist playlist =
                            loadPlaylist(filename, maxAgeMillisecs);

                    // The result is dropped if a cancel arrived by any route: the flag, or either
                    // job marked cancelled.
                    if (!cancelled &&
                            (loader == null || !loader.isCancelled()) &&
                            (expander == null || !expander.isCancelled())) {
                        // if not cancelled, broadcast or error
                        if (playlist != null) {
                            broadcastPlaylistLoaded(filename, playlist);
                        } else {
                            // A null playlist here means NOT_FOUND, STALE or ERROR_LOADING, and
                            // the broadcast's status extra says which.
                            broadcastPlaylistNotLoaded(filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final Playlist playlist = getCurrentPlaylist();
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever is the static current playlist when this intent is handled, not
                // when it was queued.
                savePlaylist(playlist, filename);
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist currentPlaylist = getCurrentPlaylist();
                if (currentPlaylist != null) {
                    final String playlistId = currentPlaylist.id;

                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Only an empty filename turns the save off here. A null one passes, since
                    // "".equals(null) is false, so with the extra set savePlaylist later ends with
                    // ERROR_SAVING after the expansion has been broadcast.
                    final boolean saveAfterExpanding =
                            ("".equals(filename)) ? false :
                                    intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    final Playlist expansion;
                    // A cancel that arrived before this point ends the job before any resources
                    // are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        expansion = null;
                        return;
                    } else if (currentPlaylist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // Assigned to the field, not a local, so onStartCommand and onDestroy
                            // can cancel this expansion while it runs.
                            expander = new Playlist.PlaylistExpander(
                                    currentPlaylist.id, currentPlaylist.title);
                            if (expander != null) {
                                // Each resource id is 0 when its extra is missing; the four arrays
                                // go to expand together.
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // The owner and the expand, shuffle and repeat modes are copied, so
                                // the expanded playlist keeps them.
                                expander.ownerClassName = currentPlaylist.ownerClassName;
                                expander.expandMode = currentPlaylist.expandMode;
                                expander.shuffleMode = currentPlaylist.shuffleMode;
                                expander.repeatMode = currentPlaylist.repeatMode;
                                expansion = expander
                                        .expand(files, titles, descriptions, trackTypes)
                                        .build();
                            } else {
                                expansion = null;
                            }
                        } else {
                            expansion = null;
                        }
                    } else {
                        expansion = null;
                    }

                    // Cancellation is checked before the result, so a cancel during expand wins
                    // even when build returned a playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expansion != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // The audio service hears of the expansion before listeners do, and
                        // broadcastPlaylistExpanded makes it the current playlist before any save
                        // starts.
                        AudioService.onPlaylistExpanded(expansion);
                        broadcastPlaylistExpanded(expansion);
                        if (saveAfterExpanding) {
                            // The expansion itself is saved, not whatever the static field holds
                            // by then.
                            savePlaylist(expansion, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // no playlist has been loaded yet
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.lordator.fullkicaumuraibatu.Audio252030.PlaylistManager.action.CANCEL".equals(action)) {
                // already handled in onStartCommand()
            }
        }
    }

    /**
     * Used by both SAVE and EXPAND. A null playlist, or a null or empty filename, gives
     * ERROR_SAVING and an error broadcast naming the file.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // The new loader wraps the playlist and replaces the field; while the status is
            // SAVING, onDestroy leaves it alone so the write can finish.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (final IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Returns null when the load is cancelled, fails, finds no file or finds a stale file. Each
     * case sets a status that the caller's broadcast reports; a failure without an exception sets
     * ERROR_LOADING. A cancel leaves the status at LOADING.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before the load, so time spent reading is not counted in the
                // file's age.
                final long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (loader.isFailed())
                    setStatus(PlaylistStatus.ERROR_LOADING);

                // stop here if loading was cancelled or failed.
                if (!loader.isCancelled() && !loader.isFailed()) {
                    // Discard the file if it is older than the maximum age or dated in the future.
                    long fileAgeMillisecs = now - loader.timestamp;
                    // With the one-day default of 86,400,000 ms, a file stamped 90,000,000 ms ago
                    // is STALE; one stamped 1,000 ms in the future gives an age of -1,000 and is
                    // STALE too; a maximum age of 0 accepts both.
                    if (maxAgeMillisecs > 0 &&
                            (fileAgeMillisecs < 0 || fileAgeMillisecs > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    // The playlist is read only after the age check passes, and FRESH is stored
                    // before the audio service is told of it.
                    playlist = loader.readPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                }
            } catch (final FileNotFoundException fnfe) {

                // happens if file doesn't exist
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (final IOException e) {
                // Any other I/O error is logged and reported as ERROR_LOADING, and the playlist
                // stays null.
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * commit() writes synchronously, so a component that calls getStatus after receiving the
     * broadcast that follows sees the new value.
     */
    private void setStatus(final PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences(PREF_ID, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Besides broadcasting, makes the loaded playlist the current one; a null playlist sends
     * nothing and changes nothing.
     */
    private void broadcastPlaylistLoaded(final String filename, final Playlist playlist) {
        if (playlist != null) {
            final Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(broadcastIntent);
        }
    }

    private void broadcastPlaylistNotLoaded(final String filename) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the status loadPlaylist left, so receivers can tell a missing file from a stale
        // or unreadable one.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastPlaylistSaved(final String filename) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Sets the current playlist before broadcasting, so a receiver calling getCurrentPlaylist gets
     * the expansion named by the id extra.
     */
    private void broadcastPlaylistExpanded(final Playlist playlist) {
        if (playlist != null) {
            final Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(broadcastIntent);
        }
    }

    /**
     * Every error broadcast carries the status name, set just before each call, so receivers can
     * tell a failure from a cancel. Filename and playlist id are added only when non-null; an
     * EXPAND with no current playlist, for example, sends only the status.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }
}
