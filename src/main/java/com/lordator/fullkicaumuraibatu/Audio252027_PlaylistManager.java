/*
 * Loads, expands and saves playlists on the IntentService worker thread, reporting each outcome
 * through local broadcasts and mirroring its status into shared preferences so other components
 * can poll it through readStatus and the is* helpers. onHandleIntent dispatches on the intent
 * action. Load reads a file through PlaylistLoader and rejects it if it is too old. Expand builds
 * a new playlist from four string-array resources, copying the held playlist's settings. Save
 * writes the held playlist. The static currentPlaylist is the shared state: expand and save read
 * it, so a load or setPendingPlaylist must come first. Cancel requests are acted on in
 * onStartCommand.
 */
package com.lordator.fullkicaumuraibatu;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.lordator.fullkicaumuraibatu.Playlist.PlaylistExpander;
import com.lordator.fullkicaumuraibatu.Playlist.PlaylistLoader;
import com.lordator.fullkicaumuraibatu.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio252027_PlaylistManager extends IntentService {
	/**
	 * Static, so it outlives one service instance. It is replaced only by setPendingPlaylist, a
	 * successful load or a successful expand.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and cancel this object
	 * while the worker thread uses it.
	 */
	private volatile PlaylistLoader loader;
	private volatile PlaylistExpander expander;
	/**
	 * Set in onStartCommand and never cleared here. Later requests handled by the same instance
	 * therefore report cancellation.
	 */
	private volatile boolean cancelRequested;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Kept in step with the "STATUS" preference by setStatus. Error broadcasts read this field.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	public static final String BROADCAST_TAG = "com.lordator.fullkicaumuraibatu.Audio252027.PlaylistManager";
	public static final String BROADCAST = BROADCAST_TAG + ".broadcast";
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST + ".PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST + ".PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST + ".PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST + ".PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = BROADCAST + ".ERROR";
	private static final String EXTRA_TAG = "com.lordator.fullkicaumuraibatu";
	private static final String EXTRA = EXTRA_TAG + ".PlaylistManager.extra";
	public static final String EXTRA_FILENAME = EXTRA + ".FILENAME";
	public static final String EXTRA_FILES_RES_ID = EXTRA + ".FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA + ".TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA + ".DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA + ".TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA + ".SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = EXTRA + ".STATUS";
	public static final String EXTRA_PLAYLIST_ID = EXTRA + ".PLAYLIST_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA + ".MAX_AGE_MILLISECS";
	private static final String ACTION_TAG = "com.lordator.fullkicaumuraibatu.Audio252027";
	private static final String ACTION = ACTION_TAG + ".PlaylistManager.action";
	public static final String ACTION_LOAD = ACTION + ".LOAD";
	public static final String ACTION_EXPAND = ACTION + ".EXPAND";
	public static final String ACTION_SAVE = ACTION + ".SAVE";
	public static final String ACTION_CANCEL = ACTION + ".CANCEL";
	/**
	 * 86400000 ms = 24 × 60 × 60 × 1000, which is one day. It applies only when a load intent
	 * carries no max-age extra.
	 */
	static final long LOAD_PLAYLIST_DEFAULT_MAX_AGE_MILLISECS = 86400000L;

	public Audio252027_PlaylistManager() {
		super("Audio252027_PlaylistManager");
	}

	/**
	 * Creates an Intent to launch this IntentService for loading a named
	 * playlist. The playlist is loaded without a limit on the file's age.
	 *
	 * @param context  The context from which the intent is being sent.
	 * @param filename The name of the file to load, in the directory configured
	 *                 as the application's default files directory.
	 * @return The intent to pass to context.startService(intent).
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Audio252027_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// An explicit 0 turns off the age check in loadPlaylist. Leaving the extra out would apply
		// the one-day default instead.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Gets the prefix on actions defined for this IntentService. Broadcasts
	 * have the same prefix and an appended part.
	 * @return "com.lordator.fullkicaumuraibatu.Audio252027.PlaylistManager."
	 */
	public static String getActionPrefix() {
		return ACTION_TAG + ".PlaylistManager.";
	}

	/**
	 * Loads the playlist file.
	 * @param filename  The filename in the default files directory of the
	 *                  application to load the playlist from.
	 * @param maxAgeMillisecs The maximum age of the playlist file, in milliseconds,
	 *                  to be loaded. If negative or 0, this has no effect.
	 * @return          A new playlist loaded as requested, or null on error or
	 *                  if the file is too old.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist newPlaylist = null;
		// Stored in the field so that onStartCommand and onDestroy can mark it cancelled while
		// load() runs.
		loader = new PlaylistLoader();
		if(loader != null) {
			try {
				// Captured before loading, so age is measured from when the request began.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if(loader.isFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
				// Only a failure sets ERROR_LOADING. A cancellation leaves LOADING here, and
				// onHandleIntent replaces it with CANCELLED_LOADING.
				if(loader.isCancelled() || loader.isFailed()) {
					newPlaylist = (Playlist)null; // already failed or loaded
				} else {
					// Example with a limit of 86400000: a file written 3600000 ms ago is FRESH,
					// and one written 90000000 ms ago is STALE. A negative age, meaning a
					// timestamp in the future, also counts as STALE.
					long milliseconds = now - loader.timestamp;
					if(maxAgeMillisecs > 0L &&
							(milliseconds < 0L || milliseconds > maxAgeMillisecs)) {
						newPlaylist = (Playlist)null;
						setStatus(PlaylistStatus.STALE);
					} else {
						newPlaylist = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told before onHandleIntent stores the playlist in
						// currentPlaylist and broadcasts it.
						AudioService.onPlaylistLoaded(newPlaylist);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch(IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}			
		}
		return newPlaylist;
	}

	/**
	 * Returns UNKNOWN when nothing is stored. valueOf throws IllegalArgumentException if the
	 * stored text is not a constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPref = context.getSharedPreferences(
				BROADCAST_TAG, MODE_PRIVATE);
		if(sharedPref != null && sharedPref.contains("STATUS")) {
			status = PlaylistStatus.valueOf(sharedPref.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static void setPendingPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Saves the given playlist to a file.
	 * @param playlist The playlist to save.
	 * @param filename The file in the application's default files directory.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist or an empty or null filename skips writing and falls through to
		// ERROR_SAVING.
		if(playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replacing the field with a saving loader matters for onDestroy, which leaves it
			// running while the status is SAVING.
			loader = new PlaylistLoader(playlist);
			if(loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction(BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(intent);
				// Returning here keeps the success path from reaching the error broadcast below.
				return;
			} catch(IOException e) {
				e.printStackTrace();
			}
		}
		// Reached on invalid arguments or an IOException from save.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * commit() writes synchronously, so readStatus called from any component sees the new value
	 * once this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences sharedPref = getSharedPreferences(BROADCAST_TAG, MODE_PRIVATE);
		if(sharedPref != null) {
			SharedPreferences.Editor editor = sharedPref.edit();
			if(editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the current status name so receivers can tell which stage failed.
		intent.putExtra(EXTRA_STATUS, status.name());
		if(filename != null) intent.putExtra(EXTRA_FILENAME, filename);
		if(playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getLoadedPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	/**
	 * EXPANDING counts as loading here and as saving in isSaving, because an expand request may
	 * end with a save.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// onCreate runs before any onHandleIntent, so every broadcast below finds this set.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is not interrupted. Only a pending or running load is marked
		// cancelled.
		if(status != PlaylistStatus.SAVING && loader != null &&
				(loader.isPending() || loader.isRunning())) {
			loader.state = LoaderState.CANCELLED;
		}
		if(expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if(intent != null) {
			final String action = intent.getAction();
			if(ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// With no max-age extra the limit is one day. A value of 0 or below turns the
				// limit off.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, LOAD_PLAYLIST_DEFAULT_MAX_AGE_MILLISECS);
				if(filename != null && !"".equals(filename)) {
					Playlist newPlaylist = loadPlaylist(filename, maxAgeMillisecs);
					// Cancellation wins over a successful read. currentPlaylist stays unchanged
					// and an error broadcast is sent instead.
					if(cancelRequested || (loader != null && loader.isCancelled()) ||
							(expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if(newPlaylist != null) {
							if(newPlaylist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = newPlaylist;
								broadcastIntent.putExtra(EXTRA_FILENAME, filename);
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
								broadcastManager.sendBroadcast(broadcastIntent);
							}
						} else {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The status here comes from loadPlaylist, for example STALE,
							// NOT_FOUND or ERROR_LOADING.
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if(ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion works from whatever playlist was last loaded, expanded or set pending.
				Playlist playlist = currentPlaylist;
				if(playlist != null) {
					String playlistId = playlist.id;
					String[] filesArr, titlesArr, descriptionsArr, trackTypesArr;
					String filename;
					boolean saveAfterExpanding;
					// All four resource ids must be supplied. The default 0 is not a valid
					// resource, and getStringArray throws Resources.NotFoundException for it.
					int
					filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0),
					titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0),
					descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0),
					trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					Playlist newPlaylist = null;
					filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test. savePlaylist then rejects it and reports
					// ERROR_SAVING after the expanded broadcast.
					saveAfterExpanding = (!"".equals(filename)
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					// A cancel that arrived before this point stops the request before any
					// resources are read.
					if(cancelRequested) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if(playlist != null) {
						Resources resources = getResources();
						if(resources != null) {
							expander = new PlaylistExpander(playlist.id, playlist.title);
							if(expander != null) {
								filesArr = resources.getStringArray(filesResId);
								titlesArr = resources.getStringArray(titlesResId);
								descriptionsArr = resources.getStringArray(descriptionsResId);
								trackTypesArr = resources.getStringArray(trackTypesResId);

								// The expanded playlist keeps the owner and the expand, shuffle
								// and repeat modes of the source playlist.
								expander.ownerClassName = playlist.ownerClassName;
								expander.expandMode = playlist.expandMode;
								expander.shuffleMode = playlist.shuffleMode;
								expander.repeatMode = playlist.repeatMode;

								newPlaylist = expander.expand(filesArr, titlesArr, descriptionsArr, trackTypesArr).build();
							}
						}
					}
					// A cancel during expand() takes priority, and any built playlist is
					// discarded.
					if(expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if(newPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService gets the new playlist before it replaces currentPlaylist
						// and before the broadcast goes out.
						AudioService.onPlaylistExpanded(newPlaylist);
						if(newPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = newPlaylist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						if(saveAfterExpanding) {
							// The save runs in the same worker call, after the expanded broadcast.
							// It sends its own saved or error broadcast.
							savePlaylist(newPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if(ACTION_SAVE.equals(action)) {
				// SAVING is set here so the status changes even when savePlaylist rejects its
				// arguments at once.
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = currentPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if(ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread as soon as the intent arrives. This lets it cancel work already
		// running on the worker, while the CANCEL intent itself waits in the queue behind earlier
		// requests.
		if(intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelRequested = true;
			if(loader != null) {
				loader.state = LoaderState.CANCELLED;
			}
			if(expander != null) {
				expander.cancel();
			}
			// Stopping the service leads to onDestroy, which repeats the cancellation for any
			// loader or expander still active.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
