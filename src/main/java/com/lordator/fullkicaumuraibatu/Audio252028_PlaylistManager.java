/*
 * Runs playlist loading, expansion and saving one intent at a time on the IntentService worker
 * thread, chosen by the intent action, and reports each outcome through local broadcasts. A load
 * reads a named file with Playlist.PlaylistLoader, rejects it if it is older than a maximum age,
 * and keeps it in the static loadedPlaylist. An expand builds a new playlist from four resource
 * string arrays, using the loaded playlist's id, title and modes, then replaces it and can save
 * it. Each step records a PlaylistStatus in a field and in private shared preferences, where
 * readStatus and the is… helpers read it. Cancel intents act in onStartCommand, and an expand
 * needs a loaded playlist first.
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

/*
 * Loads/expands a Playlist asynchronously, saves the last one loaded/expanded, and broadcasts
 * events related to playlist management.
 */
public class Audio252028_PlaylistManager extends IntentService{
	
	/**
	 * Prefix shared by the action and broadcast names; the extras and the preferences file use
	 * their own strings.
	 */
	static final String ACTION_PREFIX	= "com.lordator.fullkicaumuraibatu.Audio252028.PlaylistManager.";
	
	public final static String ACTION_LOAD									=
		ACTION_PREFIX + "action.LOAD";
	public final static String ACTION_EXPAND					=
		ACTION_PREFIX + "action.EXPAND";
	public final static String ACTION_SAVE						=
		ACTION_PREFIX + "action.SAVE";
	public final static String ACTION_CANCEL				=
		ACTION_PREFIX + "action.CANCEL";

	public final static String BROADCAST_PLAYLIST_LOADED			=
		ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public final static String BROADCAST_PLAYLIST_EXPANDED		=
		ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public final static String BROADCAST_PLAYLIST_SAVED				=
		ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	public final static String BROADCAST_PLAYLIST_NOT_LOADED	=
		ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public final static String BROADCAST_ERROR								=
		ACTION_PREFIX + "broadcast.ERROR";

	public final static String EXTRA_FILENAME					=
		"com.lordator.fullkicaumuraibatu.PlaylistManager.extra.FILENAME";
	public final static String EXTRA_PLAYLIST_ID				=
		"com.lordator.fullkicaumuraibatu.PlaylistManager.extra.PLAYLIST_ID";
	public final static String EXTRA_MAX_AGE_MILLISECS	=
		"com.lordator.fullkicaumuraibatu.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public final static String EXTRA_STATUS							=
		"com.lordator.fullkicaumuraibatu.PlaylistManager.extra.STATUS";
	public final static String EXTRA_FILES_RES_ID			=
		"com.lordator.fullkicaumuraibatu.PlaylistManager.extra.FILES_RES_ID";
	public final static String EXTRA_TITLES_RES_ID		=
		"com.lordator.fullkicaumuraibatu.PlaylistManager.extra.TITLES_RES_ID";
	public final static String EXTRA_DESCRIPTIONS_RES_ID	=
		"com.lordator.fullkicaumuraibatu.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public final static String EXTRA_TRACK_TYPES_RES_ID	=
		"com.lordator.fullkicaumuraibatu.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public final static String EXTRA_SAVE_AFTER_EXPANDING				=
		"com.lordator.fullkicaumuraibatu.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	public static final String SHARED_PREFS										= "com.lordator.fullkicaumuraibatu.Audio252028.PlaylistManager";
	public static final String SHARED_PREF_STATUS							= "STATUS";

	/**
	 * Static so it outlives the service instance, which an IntentService destroys once its queue
	 * is empty; the expand and save actions read it, and a successful load or expand replaces it.
	 */
	private static Playlist loadedPlaylist										= null;
	
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread; broadcastError and the not-loaded broadcast send its current
	 * name.
	 */
	private volatile PlaylistStatus status										= PlaylistStatus.UNKNOWN;
	/**
	 * Set by a cancel intent in onStartCommand and checked by the load and expand branches;
	 * nothing here sets it back to false.
	 */
	private volatile boolean cancelled												= false;
	private volatile Playlist.PlaylistLoader playlistLoader		= null;
	private volatile Playlist.PlaylistExpander playlistExpander	= null;
	/**
	 * Assigned in onCreate, before any intent is handled, so every broadcast stays inside the app
	 * process.
	 */
	private LocalBroadcastManager broadcaster										= null;	
	
	
	/**
	 * Used when building an Intent to handle ACTION_LOAD. Note: maxAgeMillisecs == 0 means no max.
	 */
	static Intent createLoadIntent(final Context context,
																		final String filename){

		Intent result	= new Intent(ACTION_LOAD, null, context, 
														Audio252028_PlaylistManager.class);

		result.putExtra(EXTRA_FILENAME, filename);
		// An explicit 0 replaces the 24-hour default that onHandleIntent uses when this extra is
		// absent, so a playlist built here is never rejected as stale.
		result.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
		
		return result;
	}
	
	/**
	 * Returns null on cancel, failure, staleness, a missing file or an IOException, each setting
	 * its own status. On success it sets FRESH and notifies AudioService before the caller
	 * broadcasts.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs){
		Playlist result	= null;
		
		playlistLoader = new Playlist.PlaylistLoader();

		if(playlistLoader != null){

			try {
				// Taken before loading, so the time the load takes does not count toward the
				// playlist's age.
				long now	= System.currentTimeMillis();
				
				playlistLoader.load(this, filename);
				if(playlistLoader.isFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
				
				// abort if the loader was cancelled or failed
				if(playlistLoader.isCancelled() || playlistLoader.isFailed())
					return result;
				
				// abort if stale
				long lastModified	= playlistLoader.timestamp;
				long age					= now - lastModified;
				// With the 24-hour default of 86,400,000 ms, a file stamped 25 hours ago has age
				// 90,000,000 and is STALE. A timestamp in the future gives a negative age and is
				// also STALE.
				if(maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)){
					setStatus(PlaylistStatus.STALE);

					return result;
				}
				
				result	= playlistLoader.readPlaylist(this);
				
				setStatus(PlaylistStatus.FRESH);
				
				AudioService.onPlaylistLoaded(result);
				
			} catch(FileNotFoundException e){
				// Caught before IOException, which it extends, so a missing file reports NOT_FOUND
				// rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch(IOException e){
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}//try
			
		}//if(playlistLoader != null)

		return result;
	}
	
	// *************************************************************************
	// ****************************** CONSTRUCTORS *****************************
	// *************************************************************************

	
	public Audio252028_PlaylistManager(){
		super("Audio252028_PlaylistManager");
	}
	
	
	// *************************************************************************
	// ********************************* SHARED ********************************
	// *************************************************************************
	
	static PlaylistStatus readStatus(final ContextWrapper context){
		// Static and takes a ContextWrapper, so activities and services can query the status the
		// service last persisted; it gives UNKNOWN when no status has been stored.
		PlaylistStatus result	= PlaylistStatus.UNKNOWN;

		SharedPreferences sharedPreferences	= context.getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
		if(sharedPreferences != null && sharedPreferences.contains(SHARED_PREF_STATUS))
			result	= PlaylistStatus.valueOf(sharedPreferences.getString(SHARED_PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		
		return result;
	}
	
	public static String getActionPrefix(){
		return ACTION_PREFIX;
	}
	
	/**
	 * Lets other code supply the playlist that the expand and save actions use, without a load.
	 */
	static void setLoadedPlaylist(Playlist playlist){
		loadedPlaylist	= playlist;
	}
	
	/**
	 * Every failure path falls through to ERROR_SAVING and an error broadcast: a null playlist, a
	 * null or empty filename, or an IOException. Only a successful save returns early after the
	 * SAVED broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename){
		if(playlist != null && filename != null && !"".equals(filename)){
			
			setStatus(PlaylistStatus.SAVING);
			
			// Replaces playlistLoader with one wrapping the playlist to save; onDestroy does not
			// mark it cancelled while the status is SAVING.
			playlistLoader	= new Playlist.PlaylistLoader(playlist);

			if(playlistLoader != null){
				try {
					playlistLoader.save(this, filename);
					
					setStatus(PlaylistStatus.SAVED);
					
					Intent broadcastIntent 	= new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(broadcastIntent);
					return;
				
				} catch(IOException e){
					e.printStackTrace();
				}
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	
	/*
	 * Updates status (and writes it to the shared preferences where readStatus() can read it)
	 */
	private void setStatus(PlaylistStatus status){
		// The field is set first, then persisted with commit, which writes synchronously, so
		// readStatus sees the new value as soon as this returns.
		this.status	= status;
		
		SharedPreferences sharedPreferences	= getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
		if(sharedPreferences != null){
			SharedPreferences.Editor sharedPreferencesEditor	= sharedPreferences.edit();
			if(sharedPreferencesEditor != null){
				sharedPreferencesEditor.putString(SHARED_PREF_STATUS, status.name());
				sharedPreferencesEditor.commit();
			}
		}
	}
	
	private void broadcastError(String filename, String playlistId){
		Intent broadcastIntent 	= new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends the current status field, so each caller sets the failure status before calling
		// this.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if(filename != null)
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		if(playlistId != null)
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcaster.sendBroadcast(broadcastIntent);
	}
	
	static Playlist getLoadedPlaylist(){
		return loadedPlaylist;
	}

	/**
	 * These three helpers read the persisted status, not the field, so they work without a
	 * reference to the service.
	 */
	static boolean isExpanding(ContextWrapper context){
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context){
		final PlaylistStatus status	= readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context){
		final PlaylistStatus status	= readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	// *************************************************************************
	// *************************************************************************
	// ************************************ INTENT SERVICE *********************
	// *************************************************************************
	// *************************************************************************

	@Override
	public void onCreate(){
		super.onCreate();
		
		broadcaster 	= LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * Called after the queue empties or after stopSelf from a cancel; it marks the loader
	 * cancelled only when no save is in progress, and cancels a pending or running expander.
	 */
	@Override
	public void onDestroy(){

		// Stop a running load or expansion before the service dies
		if(status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning()))
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		
		if(playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
			playlistExpander.cancel();
		
		super.onDestroy();
	}
	
	/*
	 * Load, expand or save a Playlist according to intent
	 *
	 * If action == ACTION_LOAD:
	 * ---------------------------------
	 * extra: EXTRA_FILENAME, String
	 * extra: EXTRA_MAX_AGE_MILLISECS, long (optional, defaults to 24hrs)
	 * 
	 * If action == ACTION_EXPAND:
	 * ---------------------------------
	 * extra: EXTRA_FILES_RES_ID, int
	 * extra: EXTRA_TITLES_RES_ID, int
	 * extra: EXTRA_DESCRIPTIONS_RES_ID, int
	 * extra: EXTRA_TRACK_TYPES_RES_ID, int
	 * extra: EXTRA_FILENAME, String (optional save filename)
	 * extra: EXTRA_SAVE_AFTER_EXPANDING, boolean (optional; if true and the filename is
	 * non-empty, will save playlist afterward)
	 * 
	 * If action == ACTION_SAVE:
	 * ---------------------------------
	 * extra: EXTRA_FILENAME, String
	 * 
	 * If action == ACTION_CANCEL:
	 * ---------------------------------
	 * No extras
	 */
	@Override
	protected void onHandleIntent(Intent intent){
		// Each action sets a status first, so the persisted state shows the work in progress while
		// it runs.
		if (intent != null){
			final String action	= intent.getAction();

			if(ACTION_LOAD.equals(action)){
				
				setStatus(PlaylistStatus.LOADING);
				
				// Get the preferred filename
				final String filename	= intent.getStringExtra(EXTRA_FILENAME);

				// Get the maximum age (stale playlists are not returned)
				final long maxAgeMillisecs	= intent.getLongExtra(
					EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);
				
				// A null or empty filename fails at once; the error broadcast carries the filename
				// only when it is not null.
				if(filename == null || "".equals(filename)){
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				Playlist playlist	= loadPlaylist(filename, maxAgeMillisecs);

				// Checked after loadPlaylist returns, so any cancellation wins even over a
				// playlist that loaded, and it reports CANCELLED_LOADING. An expander left from an
				// earlier cancelled expand also counts.
				if(
					cancelled	||
					playlistLoader != null && playlistLoader.isCancelled() ||
					playlistExpander != null && playlistExpander.isCancelled()
				){
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}

				// If loaded with success, send broadcast (playlist is null here if it was stale,
				// not found or could not be loaded)
				if(playlist != null){
					if(playlist != null){
						Intent broadcastIntent 	= new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						
						// The static playlist is replaced only on a successful load; a failed or
						// stale load keeps the previous one.
						loadedPlaylist	= playlist;
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcaster.sendBroadcast(broadcastIntent);
					}
					
					return;
					
				} else{
					// Otherwise, send a PLAYLIST_NOT_LOADED broadcast with the current status
					Intent broadcastIntent 	= new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The status here is whatever loadPlaylist last set, for example STALE,
					// NOT_FOUND or ERROR_LOADING.
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(broadcastIntent);
					return;
				}
			
			} else if(ACTION_EXPAND.equals(action)){
				
				setStatus(PlaylistStatus.EXPANDING);
				
				// A local copy, so the id, title and modes below all come from the same playlist
				// even if the static field changes.
				final Playlist loaded	= loadedPlaylist;
				if(loaded == null){
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				
				final String playlistId	= loaded.id;
				
				// A missing id extra reads as 0, so a caller must supply all four ids for the
				// arrays to be read.
				final int filesResId	= intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId	= intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId	= intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId	= intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename			= intent.getStringExtra(EXTRA_FILENAME);
				// Saving needs the flag set and a non-empty filename; a null filename still passes
				// here, and savePlaylist then reports ERROR_SAVING.
				final boolean save				= "".equals(filename) ? false :
					intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				
				Playlist playlist	= null;
				
				if(cancelled){
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, loaded.id);
					return;
				} else{
				
					// Expand the currently loaded playlist using the specified resources
					final Resources r	= getResources();
					if(r != null){
						playlistExpander	= new Playlist.PlaylistExpander(loaded.id,
																																			loaded.title);
						if(playlistExpander != null){
							final String[] files	= r.getStringArray(filesResId);
							final String[] titles	= r.getStringArray(titlesResId);
							final String[] descriptions	= r.getStringArray(descriptionsResId);
							final String[] trackTypes	= r.getStringArray(trackTypesResId);

							// Initialise the playlist for expanding
							playlistExpander.ownerClassName	= loaded.ownerClassName;
							// Copied from the loaded playlist so the expanded one keeps its owner
							// and its expand, shuffle and repeat modes.
							playlistExpander.expandMode	= loaded.expandMode;
							playlistExpander.shuffleMode	= loaded.shuffleMode;
							playlistExpander.repeatMode	= loaded.repeatMode;
							
							/*
							 * Expand the playlist into something the AudioService can use
							 */
							playlist	= playlistExpander.expand(
								files, titles, descriptions, trackTypes).build();
							
						}//if(playlistExpander != null)
						
					}//if(r != null)
					
				}//if(cancelled)

				// A cancel that arrives during expansion discards any result and reports
				// CANCELLED_EXPANDING with the original id.
				if((playlistExpander != null && playlistExpander.isCancelled())){
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
					
				}
				
				// Was the playlist successfully expanded?
				if(playlist != null){
					setStatus(PlaylistStatus.EXPANDED);
					
					// Let the AudioService know the loaded playlist was expanded
					AudioService.onPlaylistExpanded(playlist);
					
					if(playlist != null){
						Intent broadcastIntent 	= new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						
						// Later expand and save actions act on the expanded playlist.
						loadedPlaylist	= playlist;
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcaster.sendBroadcast(broadcastIntent);
						
						// The save runs after the EXPANDED broadcast, and its SAVING, SAVED or
						// ERROR_SAVING status replaces EXPANDED.
						if(save)
							savePlaylist(playlist, filename);
						
					}//if(playlist != null)
					
				} else{
					
					// Reached when no resources were available or expansion gave no playlist.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
				
			} else if(ACTION_SAVE.equals(action)){
				
				// Set here and again inside savePlaylist; if the filename or playlist is invalid
				// it is replaced by ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				
				// Save the currently loaded playlist to EXTRA_FILENAME
				final String filename	= intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(loadedPlaylist, filename);
				
			} else if(ACTION_CANCEL.equals(action)){
				// Cancelling is handled in onStartCommand()
			}//if
			
		}//if (intent != null)
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId){
		// onStartCommand runs on the main thread before the intent is queued, so a cancel reaches
		// the load or expand in progress instead of waiting behind it; the cancel intent is still
		// queued and does nothing in onHandleIntent.
		if(intent != null && ACTION_CANCEL.equals(intent.getAction())){
			cancelled	= true;
			
			if(playlistLoader != null)
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			
			if(playlistExpander != null)
				playlistExpander.cancel();
			
			stopSelf();
		}
		
		return super.onStartCommand(intent, flags, startId);
	}

}
