/*
 * Loads, expands and saves a single playlist on the IntentService worker thread, one queued intent
 * at a time. Each result goes out as a local broadcast, and each status change is written to
 * shared preferences so the static helpers can poll it from any context. LOAD reads a file through
 * a PlaylistLoader and turns it away when it is too old. EXPAND builds a full playlist from the
 * last playlist plus four string-array resources and can then save it. SAVE writes the last
 * playlist. The static lastPlaylist carries results from one intent to the next, so EXPAND and
 * SAVE depend on an earlier LOAD or setLastPlaylist call. CANCEL is handled on the main thread in
 * onStartCommand, which reaches into the loader and expander the worker may be using; that is why
 * those fields are volatile.
 */
package com.lordator.fullkicaumuraibatu;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio252025_PlaylistManager extends IntentService {
	private static final String PACKAGE_PREFIX =
		"com.lordator.fullkicaumuraibatu.Audio252025.PlaylistManager";
	private static final String ACTION_PREFIX_PLAYLISTMANAGER = PACKAGE_PREFIX + ".action.";
	private static final String BROADCAST_PREFIX_PLAYLISTMANAGER =
		PACKAGE_PREFIX + ".broadcast.";
	private static final String ACTION_LOAD = ACTION_PREFIX_PLAYLISTMANAGER + "LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX_PLAYLISTMANAGER + "EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX_PLAYLISTMANAGER + "SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX_PLAYLISTMANAGER + "CANCEL";
	private static final String BROADCAST_ERROR = BROADCAST_PREFIX_PLAYLISTMANAGER + "ERROR";

	/**
	 * Extra keys use a different prefix from actions and broadcasts, so receivers must read these
	 * exact constants.
	 */
	private static final String EXTRA_PREFIX_PLAYLISTMANAGER = "com.lordator.fullkicaumuraibatu.PlaylistManager.";
    private static final String FILENAME_EXTRA = EXTRA_PREFIX_PLAYLISTMANAGER + "extra.FILENAME";
    private static final String MAX_AGE_MILLISECS_EXTRA =
    		EXTRA_PREFIX_PLAYLISTMANAGER + "extra.MAX_AGE_MILLISECS";
    private static final String FILES_RES_ID_EXTRA =
    		EXTRA_PREFIX_PLAYLISTMANAGER + "extra.FILES_RES_ID";
    private static final String TITLES_RES_ID_EXTRA =
    		EXTRA_PREFIX_PLAYLISTMANAGER + "extra.TITLES_RES_ID";
    private static final String DESCRIPTIONS_RES_ID_EXTRA =
    		EXTRA_PREFIX_PLAYLISTMANAGER + "extra.DESCRIPTIONS_RES_ID";
    private static final String TRACK_TYPES_RES_ID_EXTRA =
    		EXTRA_PREFIX_PLAYLISTMANAGER + "extra.TRACK_TYPES_RES_ID";
    private static final String SAVE_AFTER_EXPANDING_EXTRA =
    		EXTRA_PREFIX_PLAYLISTMANAGER + "extra.SAVE_AFTER_EXPANDING";
    private static final String STATUS_EXTRA = EXTRA_PREFIX_PLAYLISTMANAGER + "extra.STATUS";
    private static final String PLAYLIST_ID_EXTRA = EXTRA_PREFIX_PLAYLISTMANAGER + "extra.PLAYLIST_ID";

	/**
	 * The preferences file holds one key, the latest status name, which getStatus reads back.
	 */
	private static final String PREFS_NAME = PACKAGE_PREFIX;
	private static final String PREFS_STATUS = "STATUS";
	
	private static final String BROADCAST_PLAYLIST_LOADED =
			BROADCAST_PREFIX_PLAYLISTMANAGER + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED =
			BROADCAST_PREFIX_PLAYLISTMANAGER + "PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED =
			BROADCAST_PREFIX_PLAYLISTMANAGER + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED =
			BROADCAST_PREFIX_PLAYLISTMANAGER + "PLAYLIST_EXPANDED";
	
	/**
	 * Static, so it outlives a single intent; it is the only hand-off from LOAD to a later EXPAND
	 * or SAVE.
	 */
	private static Playlist lastPlaylist;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	/**
	 * These fields are written by onStartCommand and onDestroy on the main thread while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	
	
	public Audio252025_PlaylistManager() {
		super("Audio252025_PlaylistManager");
	}

	
	
	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist; an intent lacking this extra
	 * gets one day in onHandleIntent instead.
	 */
	static Intent createLoadIntent(Context context, String filename) {
	    Intent intent = new Intent(ACTION_LOAD, null, context, Audio252025_PlaylistManager.class);
	    intent.putExtra(FILENAME_EXTRA, filename);
	    intent.putExtra(MAX_AGE_MILLISECS_EXTRA, 0L); // always load from file
	    return intent;
	}
	
	/**
	 * Returns a playlist only for a successful, fresh load; otherwise returns null after setting
	 * ERROR_LOADING, STALE or NOT_FOUND. On a cancel it leaves the status unchanged. The loader is
	 * kept in a field so a cancel can reach it.
	 */
	private Playlist loadPlaylist(String inputFile, long maxAgeMillis) {
		Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
		if (loader != null) {
    	    try {
        		// The clock is read before loading, so the time spent loading does not count
        		// toward the age.
        		long presentMillis = System.currentTimeMillis();
        		loader.load(this, inputFile);
        		if (loader.isFailed())
        			setStatus(PlaylistStatus.ERROR_LOADING);
                if (loader.isCancelled() || loader.isFailed()) { // cancelled or failed
                    return playlist;
                }
        		long filesMillis = loader.timestamp;
        		long ageMillis = presentMillis - filesMillis;
        		// Example: with maxAge 86400000 and a file stamped 90000000 ms ago, the age
        		// exceeds the limit and the file is STALE. A negative age, meaning a timestamp in
        		// the future, is also STALE.
        		if (maxAgeMillis > 0L && (ageMillis < 0L || ageMillis > maxAgeMillis)) {
        			setStatus(PlaylistStatus.STALE);
        			return playlist; // stale
        		}
        		playlist = loader.readPlaylist(this);
        		setStatus(PlaylistStatus.FRESH);
        		// AudioService hears about the playlist before onHandleIntent sends
        		// BROADCAST_PLAYLIST_LOADED.
        		AudioService.onPlaylistLoaded(playlist);
    	    } catch (FileNotFoundException e) {
    	    	setStatus(PlaylistStatus.NOT_FOUND);
    	    } catch (IOException e) {
			    e.printStackTrace();
			    setStatus(PlaylistStatus.ERROR_LOADING);
		    }
		}
		return playlist;
	}

	private void savePlaylist(Playlist playlist, String outputFile) {
		// A null or empty name still reaches broadcastError; a null filename is simply left out of
		// the broadcast.
		if (playlist == null || outputFile == null || "".equals(outputFile)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(outputFile, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// The saving loader replaces the field, and the SAVING status set just above keeps
		// onDestroy from cancelling it.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader != null) {
			try {
				loader.save(this, outputFile);
				setStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction(BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(FILENAME_EXTRA, outputFile);
				broadcastManager.sendBroadcast(intent);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(outputFile, null);
			}
		}
	}
	
	private void setStatus(PlaylistStatus status) {
		// commit writes synchronously, so a component calling getStatus sees the new value as soon
		// as this returns.
		this.status = status; // only for use within this service instance's code
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(PREFS_STATUS, status.name());
				prefsEditor.commit();
        	}
		}
	}

	/**
	 * The broadcast carries the current status field, so callers set the status before calling;
	 * null arguments are left out as extras.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(STATUS_EXTRA, status.name());
		if (filename != null) {
			intent.putExtra(FILENAME_EXTRA, filename);
		}
		if (playlistId != null) {
			intent.putExtra(PLAYLIST_ID_EXTRA, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Returns UNKNOWN when no status has been stored; a stored name matching no enum constant
	 * makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper ctx) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREFS_STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(
					PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	static boolean isExpanding(ContextWrapper ctx) {
		return getStatus(ctx) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = getStatus(ctx);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = getStatus(ctx);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	public static String getActionPrefix() {
		return PACKAGE_PREFIX + ".";
	}

	static Playlist getLastPlaylist() {
		return lastPlaylist; // for access to most recently built/loaded/saved playlist
	}
	
	static void setLastPlaylist(Playlist playlist) {
		lastPlaylist = playlist;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING && loader != null &&
			(loader.isPending() || loader.isRunning())) {
			// stop an unfinished load, but let a save complete
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		// The expander is cancelled whatever the status, unlike the loader.
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String inputFile = intent.getStringExtra(FILENAME_EXTRA);
				long maxAgeMillis = intent.getLongExtra(
						MAX_AGE_MILLISECS_EXTRA, 86400000L); // one day
				if (inputFile == null || "".equals(inputFile)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(inputFile, null);
					return;
				}
				Playlist playlist = loadPlaylist(inputFile, maxAgeMillis);
				// Checked after the load returns, so a CANCEL that arrives mid-load turns the
				// result into CANCELLED_LOADING, even if a playlist was read.
				if (cancelled ||
					(loader != null && loader.isCancelled()) ||
					(expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(inputFile, null);
					return;
				}
				if (playlist != null) { // fresh, result ready
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					setLastPlaylist(playlist);
					broadcast.putExtra(FILENAME_EXTRA, inputFile);
					broadcast.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
					broadcastManager.sendBroadcast(broadcast);
				} else { // stale or error
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// The status tells receivers why nothing loaded, for example STALE versus
					// NOT_FOUND.
					broadcast.putExtra(STATUS_EXTRA, status.name());
					broadcast.putExtra(FILENAME_EXTRA, inputFile);
					broadcastManager.sendBroadcast(broadcast);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist partialPlaylist = getLastPlaylist();
				String playlistId = null;
				if (partialPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				playlistId = partialPlaylist.id;
				// A missing extra leaves 0, and getStringArray cannot resolve id 0, so callers
				// must supply all four arrays.
				int filesResId = intent.getIntExtra(FILES_RES_ID_EXTRA, 0);
				int titlesResId = intent.getIntExtra(TITLES_RES_ID_EXTRA, 0);
				int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, 0);
				int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0);
				final String ERROR_EXPANDING_OUTPUT_FILE = "";
				String outputFile = intent.getStringExtra(FILENAME_EXTRA);
				// A save happens only if the flag is true and the name is not empty. A null name
				// passes this test, and savePlaylist then reports ERROR_SAVING.
				boolean saveAfterExpanding =
						!ERROR_EXPANDING_OUTPUT_FILE.equals(outputFile) &&
						intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, false);
				Playlist playlist = null;
				// The cancelled flag catches a CANCEL that arrived before expansion started; the
				// check after expansion catches one that arrived during it.
				if (cancelled) { // already cancelled
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, partialPlaylist.id);
					return;
				} else if (partialPlaylist != null) {
					Resources resources = getResources();
					if (resources != null) {
						expander = new Playlist.PlaylistExpander(
								partialPlaylist.id, partialPlaylist.title);
						if (expander != null) {
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);
							// Copies the partial playlist's owner and modes, so the built playlist
							// keeps them.
							expander.ownerClassName = partialPlaylist.ownerClassName;
							expander.expandMode = partialPlaylist.expandMode;
							expander.shuffleMode = partialPlaylist.shuffleMode;
							expander.repeatMode = partialPlaylist.repeatMode;
							playlist = expander.expand(files, titles, descriptions, trackTypes)
								.build();
						}
					}
				}
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(playlist);
					if (playlist != null) {
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// Only a successful expansion replaces lastPlaylist, so a later SAVE
						// writes the expanded version.
						setLastPlaylist(playlist);
						broadcast.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
						broadcastManager.sendBroadcast(broadcast);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				// The save runs after the EXPANDED broadcast, so the status then moves on to
				// SAVING and then SAVED or ERROR_SAVING.
				if (saveAfterExpanding) {
					savePlaylist(playlist, outputFile);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// With no last playlist, savePlaylist sets ERROR_SAVING and broadcasts the error.
				Playlist playlistToSave = getLastPlaylist();
				String outputFile = intent.getStringExtra(FILENAME_EXTRA);
				savePlaylist(playlistToSave, outputFile);
			} else if (ACTION_CANCEL.equals(action)) {
				// nothing - see onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
