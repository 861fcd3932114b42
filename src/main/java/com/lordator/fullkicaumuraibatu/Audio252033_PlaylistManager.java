/*
 * Runs playlist loading, expansion and saving on an IntentService worker thread, records each
 * step's status in a private SharedPreferences file, and reports results through
 * LocalBroadcastManager. onHandleIntent dispatches LOAD, EXPAND and SAVE requests. These share the
 * static currentPlaylist: LOAD and EXPAND replace it, while EXPAND and SAVE read it, so they need
 * an earlier load or a setCurrentPlaylist call. CANCEL is handled in onStartCommand on the main
 * thread, which sets volatile fields that the running job checks. Other components query progress
 * through the static readStatus-based helpers, which read the stored status rather than this
 * instance.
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

public class Audio252033_PlaylistManager
extends IntentService
{
	/**
	 * Common prefix for action names, broadcast names and, with its dot removed, the preferences
	 * file name; getActionPrefix exposes it to callers.
	 */
	private static final String ACTION_PREFIX = "com.lordator.fullkicaumuraibatu.Audio252033.PlaylistManager.";
	
	/**
	 * Same as ACTION_PREFIX minus its trailing dot, giving
	 * "com.lordator.fullkicaumuraibatu.Audio252033.PlaylistManager" as the preferences file name.
	 */
	private static final String PREF_NAME = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);
	/**
	 * setStatus stores the enum constant's name under this key, and readStatus parses it back with
	 * valueOf, so a stored name that no longer matches a constant makes valueOf throw
	 * IllegalArgumentException.
	 */
	private static final String PREF_STATUS = "STATUS";
	
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	
	private static final String EXTRA_PREFIX = "com.lordator.fullkicaumuraibatu.PlaylistManager.extra.";
	
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	
	/**
	 * These fields are volatile because onStartCommand and onDestroy write them on the main thread
	 * while onHandleIntent reads them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader = null;
	private volatile Playlist.PlaylistExpander expander = null;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Static so the playlist outlives this service instance, which stops once its queue is empty;
	 * it is also read and written from outside through getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	
	public Audio252033_PlaylistManager()
	{
		super("Audio252033_PlaylistManager");
	}
	
	/**
	 * A max age of 0 turns off the age check in loadPlaylist, so the file is accepted however old
	 * it is; without this extra, onHandleIntent would apply its one-day default.
	 */
	static Intent createLoadIntent(final Context context, final String filename)
	{
		final Intent result = new Intent(ACTION_LOAD, null, context, Audio252033_PlaylistManager.class);
		result.putExtra(Audio252033_PlaylistManager.EXTRA_FILENAME, filename);
		result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return (result);
	}
	
	/**
	 * Returns null after cancellation, failure, staleness, a missing file or an I/O error, setting
	 * the matching status in every case except cancellation. On success it sets FRESH and passes
	 * the playlist to AudioService.onPlaylistLoaded before returning it.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs)
	{
		loader = new Playlist.PlaylistLoader();
		Playlist result = null;
		
		if (loader != null)
		{
			try
			{
				final long startTimeMillis = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
				
				if (loader.isCancelled() || loader.isFailed())
					return (null);
				
				// A negative difference, where loader.timestamp is after the start time, is
				// treated as stale below, just like a difference above the limit.
				final long elapsedTime = startTimeMillis - loader.timestamp;
				
				if (maxAgeMillisecs > 0L)
				{
					// Example: with maxAgeMillisecs 86400000 and elapsedTime 90000000, the status
					// becomes STALE and null is returned without reading the playlist.
					if ((elapsedTime < 0L) || (elapsedTime > maxAgeMillisecs))
					{
						setStatus(PlaylistStatus.STALE);
						return (null);
					}
				}
				
				result = loader.readPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(result);
			}
			
			catch (final FileNotFoundException fnfe)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			
			catch (final IOException ioe)
			{
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return (result);
	}
	
	/**
	 * Returns UNKNOWN when no status has been stored yet.
	 */
	static PlaylistStatus readStatus(final ContextWrapper contextWrapper)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = contextWrapper.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		
		if ((prefs != null) && prefs.contains(PREF_STATUS))
			result = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		
		return (result);
	}
	
	public static String getActionPrefix()
	{
		return (ACTION_PREFIX);
	}
	
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	/**
	 * A null playlist, null filename or empty filename fails at once with ERROR_SAVING and an
	 * error broadcast. Otherwise the method sets SAVING, then SAVED with a PLAYLIST_SAVED
	 * broadcast carrying the filename, or ERROR_SAVING with an error broadcast if an IOException
	 * occurs.
	 */
	private void savePlaylist(final Playlist playlist, final String filename)
	{
		if ((playlist == null) || (filename == null) || ("".equals(filename)))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);
		loader = new Playlist.PlaylistLoader(playlist);

		if (loader == null)
			return;

		Intent intent;
		
		try
		{
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_SAVED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(intent);
		}
		
		catch (final IOException ioe)
		{
			ioe.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * The in-memory status feeds the broadcasts and onDestroy. The stored copy is written with
	 * commit, which is synchronous, so readStatus in another component sees the new value as soon
	 * as this method returns.
	 */
	private void setStatus(final PlaylistStatus newStatus)
	{
		status = newStatus;
		final SharedPreferences prefs = getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		
		if (prefs != null)
		{
			final SharedPreferences.Editor editor = prefs.edit();
			
			if (editor != null)
			{
				editor.putString(PREF_STATUS, newStatus.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Sends the current status, so callers must set it before calling; the filename and playlist
	 * id are added only when non-null.
	 */
	private void broadcastError(final String filenameLoaded, final String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		
		if (filenameLoaded != null)
			intent.putExtra(EXTRA_FILENAME, filenameLoaded);
		
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist()
	{
		return (currentPlaylist);
	}
	
	/**
	 * These helpers read the stored status rather than the instance field, so they work without a
	 * reference to the running service.
	 */
	static boolean isExpanding(final ContextWrapper contextWrapper)
	{
		final PlaylistStatus status = Audio252033_PlaylistManager.readStatus(contextWrapper);
		return (status == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper)
	{
		final PlaylistStatus status = Audio252033_PlaylistManager.readStatus(contextWrapper);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(final ContextWrapper contextWrapper)
	{
		final PlaylistStatus status = Audio252033_PlaylistManager.readStatus(contextWrapper);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Must be set before any intent is handled, because every result is sent through it;
		// onCreate always runs before onHandleIntent.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy()
	{
		// The loader is not cancelled while a save is in progress, so a write being made is not
		// cut off; a running or pending expander is always cancelled.
		if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isRunning() || loader.isPending()))
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

		if ((expander != null) && (expander.isRunning() || expander.isPending()))
			expander.cancel();

		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(final Intent intent)
	{
		if (intent == null)
			return;
		
		final String action = intent.getAction();
		
		if (ACTION_LOAD.equals(action))
		{
			// LOADING is stored first so that isLoadingOrExpanding reports true for the whole
			// load.
			setStatus(PlaylistStatus.LOADING);
			String filename;
			final long maxAgeMillisecs;
			filename = intent.getStringExtra(EXTRA_FILENAME);
			
			// defaults to one day
			maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
					86400000L);
			
			if ((filename == null) || ("".equals(filename)))
			{
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			
			final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
			
			// Cancellation is checked before the null result, so a cancelled load is reported as
			// CANCELLED_LOADING rather than NOT_LOADED.
			if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled()))
			{
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			
			// The NOT_LOADED broadcast carries the status loadPlaylist left behind, for example
			// STALE, NOT_FOUND or ERROR_LOADING, which lets receivers tell these cases apart.
			if (playlist == null)
			{
				final Intent notLoadedIntent = new Intent();
				notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
				notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(notLoadedIntent);
				return;
			}
			
			else if (playlist != null)
			{
				final Intent intentPlaylistLoaded = new Intent();
				intentPlaylistLoaded.setAction(BROADCAST_PLAYLIST_LOADED);
				intentPlaylistLoaded.addCategory(Intent.CATEGORY_DEFAULT);
				// currentPlaylist is set before the broadcast, so receivers that call
				// getCurrentPlaylist get the new playlist.
				currentPlaylist = playlist;
				intentPlaylistLoaded.putExtra(EXTRA_FILENAME, filename);
				intentPlaylistLoaded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
				broadcastManager.sendBroadcast(intentPlaylistLoaded);
			}
		}
		
		else if (ACTION_EXPAND.equals(action))
		{
			setStatus(PlaylistStatus.EXPANDING);
			Playlist playlist = currentPlaylist;
			
			if (playlist == null)
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			
			final String playlistId = playlist.id;
			// A missing resource-id extra gives 0, which is passed unchanged to getStringArray
			// below.
			final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			
			// An empty filename forces false. A null or non-empty filename takes the extra's
			// value, which defaults to false.
			final boolean saveAfterExpanding = ((filename != null) && ("".equals(filename)) ?
					false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
			
			final Playlist expandablePlaylist = playlist;
			
			playlist = null;
			
			// Checked before any resources are read, so a cancel that arrived earlier skips the
			// expansion work.
			if (cancelled)
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, expandablePlaylist.id);
				return;
			}

			else if (expandablePlaylist != null)
			{
				final Resources resources = getResources();

				if (resources != null)
				{
					// The expander is kept in a field so that onStartCommand and onDestroy can
					// cancel it while expand runs. It inherits the owner class name and the
					// expand, shuffle and repeat modes from the source playlist.
					expander = new Playlist.PlaylistExpander(expandablePlaylist.id, expandablePlaylist.title);
					
					if (expander != null)
					{
						final String[] files = resources.getStringArray(filesResId);
						final String[] titles = resources.getStringArray(titlesResId);
						final String[] descriptions = resources.getStringArray(descriptionsResId);
						final String[] trackTypes = resources.getStringArray(trackTypesResId);
						expander.ownerClassName = expandablePlaylist.ownerClassName;
						expander.expandMode = expandablePlaylist.expandMode;
						expander.shuffleMode = expandablePlaylist.shuffleMode;
						expander.repeatMode = expandablePlaylist.repeatMode;
						playlist = expander.expand(files, titles, descriptions, trackTypes).build();
					}
				}
			}
			
			// A cancel that arrives during expand is reported here, using the id captured before
			// expansion.
			if ((expander != null) && (expander.isCancelled()))
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			
			// On success the order is: EXPANDED status, AudioService notified, currentPlaylist
			// replaced, broadcast sent, then an optional save that moves the status on to SAVING
			// and then SAVED or ERROR_SAVING.
			if (playlist != null)
			{
				setStatus(PlaylistStatus.EXPANDED);
				AudioService.onPlaylistExpanded(playlist);
				
				if (playlist != null)
				{
					final Intent intentPlaylistExpanded = new Intent();
					intentPlaylistExpanded.setAction(BROADCAST_PLAYLIST_EXPANDED);
					intentPlaylistExpanded.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = playlist;
					intentPlaylistExpanded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(intentPlaylistExpanded);
				}
				
				if (saveAfterExpanding)
					savePlaylist(playlist, filename);
			}
			
			else
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
		}
		
		else if (ACTION_SAVE.equals(action))
		{
			// SAVE writes currentPlaylist to the file named in EXTRA_FILENAME; savePlaylist
			// handles a null playlist or filename.
			setStatus(PlaylistStatus.SAVING);
			Playlist playlist = currentPlaylist;
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(playlist, filename);
		}
		
		else if (ACTION_CANCEL.equals(action))
		{
			// handled in onStartCommand
		}
	}
	
	/**
	 * This runs on the main thread before the intent is queued, so CANCEL reaches a job already
	 * running on the worker thread. cancelled is never reset, so later LOAD or EXPAND intents
	 * handled by this same instance also report cancellation. The CANCEL intent is still passed to
	 * super and queued, where onHandleIntent ignores it.
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId)
	{
		if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction())))
		{
			cancelled = true;
			if (loader != null)
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			
			if (expander != null)
				expander.cancel();
			stopSelf();
		}
		
		return (super.onStartCommand(intent, flags, startId));
	}
}
