/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the work by the intent action. Each step records a PlaylistStatus both in the status
 * field and in private shared preferences, so the static is* checks can read progress from any
 * context without a service instance. Results go to AudioService callbacks and to local broadcasts
 * whose actions start with BROADCAST_PREFIX, and failures go through broadcastError. The static
 * lastPlaylist links the steps: LOAD and EXPAND store their result there, and EXPAND and SAVE read
 * from it. CANCEL takes effect on arrival in onStartCommand instead of waiting in the queue.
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
 * Loads, expands and saves playlists in the background. Progress is kept in
 * shared preferences and reported through local broadcasts.
 */
public class Audio252022_PlaylistManager extends IntentService
{

	/**
	 * Each broadcast action is this prefix plus a suffix such as PLAYLIST_LOADED,
	 * PLAYLIST_NOT_LOADED, PLAYLIST_EXPANDED, PLAYLIST_SAVED or ERROR.
	 */
	public static final String BROADCAST_PREFIX = "com.lordator.fullkicaumuraibatu.Audio252022.PlaylistManager.broadcast.";
	/**
	 * Requests are matched by this prefix plus LOAD, EXPAND, SAVE or CANCEL.
	 */
	public static final String ACTION_PREFIX = "com.lordator.fullkicaumuraibatu.Audio252022.PlaylistManager.action.";

	/**
	 * Name of the preferences file holding the STATUS key; setStatus writes it and readStatus
	 * reads it.
	 */
	private static final String SHARED_PREFS_FILE = "com.lordator.fullkicaumuraibatu.Audio252022.PlaylistManager";

	public static String getActionPrefix()
	{
		return "com.lordator.fullkicaumuraibatu.Audio252022.PlaylistManager.";
	}

	/**
	 * Volatile because onDestroy reads it on the main thread while onHandleIntent updates it on
	 * the worker thread; broadcastError reports whatever value it holds at the time of the call.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Set by a CANCEL request in onStartCommand on the main thread and checked by LOAD and EXPAND
	 * on the worker thread.
	 */
	private volatile boolean cancelled;

	/**
	 * A max age of 0 turns off the freshness test in loadPlaylist, so any readable saved playlist
	 * is accepted however old it is.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_PREFIX + "LOAD", null, context, Audio252022_PlaylistManager.class);
		intent.putExtra("com.lordator.fullkicaumuraibatu.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.lordator.fullkicaumuraibatu.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

		return intent;
	}

	/**
	 * Static, so it is shared by every caller in the process and outlives a single service
	 * instance.
	 */
	private static Playlist lastPlaylist;

	static Playlist getLastPlaylist()
	{
		return lastPlaylist;
	}

	static void setLastPlaylist(Playlist playlist)
	{
		lastPlaylist = playlist;
	}

	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts as loading here, and isSaving counts it as saving too, so both checks are
	 * true while an expand runs.
	 */
	static boolean isLoading(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper);

		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	static boolean isSaving(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper);

		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	/**
	 * Reads the persisted status without needing a running service and returns UNKNOWN when no
	 * status was ever stored; valueOf throws IllegalArgumentException if the stored name matches
	 * no PlaylistStatus constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = contextWrapper.getSharedPreferences(SHARED_PREFS_FILE, MODE_PRIVATE);

		if ((prefs != null) && prefs.contains("STATUS"))
		{
			status = PlaylistStatus.valueOf(
				prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	/**
	 * Volatile so a cancel from onStartCommand or onDestroy on the main thread sees the task the
	 * worker thread just created; savePlaylist reuses this field for its saving loader.
	 */
	private volatile Playlist.PlaylistLoader loadTask;

	private volatile Playlist.PlaylistExpander expandTask;

	private LocalBroadcastManager broadcastManager;

	public Audio252022_PlaylistManager()
	{
		super("Audio252022_PlaylistManager");
	}

	/**
	 * Returns the playlist only when the file loads and passes the age test; otherwise returns
	 * null and leaves the reason in status, such as ERROR_LOADING, STALE or NOT_FOUND. A cancelled
	 * loader also yields null.
	 */
	private Playlist loadPlaylist(String filename, long maxAge)
	{
		Playlist playlist = null;

		loadTask = new Playlist.PlaylistLoader();

		if (loadTask != null)
		{
			try
			{
				// Taken before loading, so the age is measured from the start of the request.
				long now = System.currentTimeMillis();

				loadTask.load(this, filename);
				if (loadTask.isFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);

				if (!loadTask.isCancelled() && !loadTask.isFailed())
				{
					long age = now - loadTask.timestamp;

					// Example: maxAge 86,400,000 ms and a file stamped 90,000,000 ms ago give an
					// age above maxAge, so STALE; a stamp later than now gives a negative age and
					// is also STALE. With maxAge 0 this test is skipped.
					if ((maxAge > 0) && ((age < 0) || (age > maxAge)))
					{
						// If we had an age supplied then also had an age
						// obtained then consider the loaded playlist only if
						// it at least that fresh and not indicated to be from
						// a future time.

						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						playlist = loadTask.readPlaylist(this);
						
						setStatus(PlaylistStatus.FRESH);

						// AudioService is told before the PLAYLIST_LOADED broadcast that
						// onHandleIntent sends afterwards.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			}
			catch (FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * A null playlist or a null or empty filename skips the save and goes straight to
	 * ERROR_SAVING, with an error broadcast carrying the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		// Starts true so that every path that does not finish a successful save ends in the error
		// branch below.
		boolean error = true;

		if ((playlist != null) && (filename != null) && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);

			loadTask = new Playlist.PlaylistLoader(playlist);

			if (loadTask == null)
			{
				return;
			}

			try
			{
				loadTask.save(this, filename);

				// Cleared only after save returns, so any IOException falls through to
				// ERROR_SAVING.
				error = false;
				setStatus(PlaylistStatus.SAVED);

				Intent intent = new Intent();
				intent.setAction(BROADCAST_PREFIX + "PLAYLIST_SAVED");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra("com.lordator.fullkicaumuraibatu.PlaylistManager.extra.FILENAME", filename);
				broadcastManager.sendBroadcast(intent);
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		if (error)
		{
			setStatus(PlaylistStatus.ERROR_SAVING);

			broadcastError(filename, null);
		}
	}

	/**
	 * Keeps the field and the preferences in step; commit writes synchronously, so readStatus in
	 * another component sees the new value once this returns.
	 */
	private void setStatus(PlaylistStatus newStatus)
	{
		SharedPreferences prefs;

		status = newStatus;
		prefs = getSharedPreferences(SHARED_PREFS_FILE, MODE_PRIVATE);
		if (prefs != null) 
		{
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null)
			{
				editor.putString("STATUS", newStatus.name());

				editor.commit();
			}
		}
	}

	/**
	 * Callers set the failure status first, because the broadcast carries the current status name;
	 * the filename and playlist id extras are added only when non-null.
	 */
	private void broadcastError(String partialPath, String playlistId)
	{
		Intent intent = new Intent();

		intent.setAction(BROADCAST_PREFIX + "ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.lordator.fullkicaumuraibatu.PlaylistManager.extra.STATUS",
			status.name());
		if (partialPath != null)
		{
			intent.putExtra("com.lordator.fullkicaumuraibatu.PlaylistManager.extra.FILENAME",
				partialPath);
		}
		if (playlistId != null)
		{
			intent.putExtra("com.lordator.fullkicaumuraibatu.PlaylistManager.extra.PLAYLIST_ID",
				playlistId);
		}

		broadcastManager.sendBroadcast(intent);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// While saving, loadTask holds the saving loader, so it is not cancelled; an expander that
		// is pending or running is cancelled in any status.
		if (status != PlaylistStatus.SAVING)
		{
			if ((loadTask != null) && (loadTask.isPending() || loadTask.isRunning()))
			{
				loadTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		
		if ((expandTask != null) && (expandTask.isPending() || expandTask.isRunning()))
		{
			expandTask.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		String action = null;

		if (intent != null)
		{
			action = intent.getAction();

			if ((ACTION_PREFIX + "LOAD").equals(action))
			{
				setStatus(PlaylistStatus.LOADING);

				// createLoadIntent always sets MAX_AGE_MILLISECS to 0; the one-day default below
				// applies only to intents that lack that extra.
				String partialPath = intent.getStringExtra("com.lordator.fullkicaumuraibatu.PlaylistManager.extra.FILENAME");

				// The default for maxage is one day (24*60*60*1000
				// milliseconds).
				long maxage = intent.getLongExtra("com.lordator.fullkicaumuraibatu.PlaylistManager.extra.MAX_AGE_MILLISECS", (24 * 60 * 60 * 1000));

				if ((partialPath != null) && !"".equals(partialPath))
				{
					Playlist playlist = loadPlaylist(partialPath, maxage);

					// A cancel can arrive through onStartCommand while loadPlaylist runs; any of
					// these flags turns the result into CANCELLED_LOADING even if a playlist was
					// read.
					if (cancelled
						|| ((loadTask != null) && loadTask.isCancelled())
						|| ((expandTask != null) && expandTask.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);

						broadcastError(partialPath, null);
					}
					else
					{
						if (playlist != null)
						{
							if (playlist != null)
							{
								Intent notification = new Intent();

								notification.setAction(BROADCAST_PREFIX + "PLAYLIST_LOADED");
								notification.addCategory(Intent.CATEGORY_DEFAULT);
								// Stored so a later EXPAND or SAVE works on this playlist.
								lastPlaylist = playlist;
								notification.putExtra("com.lordator.fullkicaumuraibatu.PlaylistManager.extra.FILENAME",
									partialPath);
								notification.putExtra("com.lordator.fullkicaumuraibatu.PlaylistManager.extra.PLAYLIST_ID",
									playlist.id);

								broadcastManager.sendBroadcast(notification);
							}
						}
						else
						{
							// PLAYLIST_NOT_LOADED carries the status left by loadPlaylist, so a
							// receiver can tell STALE, NOT_FOUND and ERROR_LOADING apart.
							Intent notification = new Intent();

							notification.setAction(BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED");
							notification.addCategory(Intent.CATEGORY_DEFAULT);
							notification.putExtra("com.lordator.fullkicaumuraibatu.PlaylistManager.extra.STATUS",
								status.name());
							notification.putExtra("com.lordator.fullkicaumuraibatu.PlaylistManager.extra.FILENAME",
								partialPath);

							broadcastManager.sendBroadcast(notification);
						}
					}
				}
				else
				{
					// A null or empty filename fails at once without touching any file.
					setStatus(PlaylistStatus.ERROR_LOADING);

					broadcastError(partialPath, null);
				}
			}
			else if ((ACTION_PREFIX + "EXPAND").equals(action))
			{
				// EXPAND works on the playlist last stored by LOAD or a previous EXPAND, not on a
				// file.
				setStatus(PlaylistStatus.EXPANDING);

				Playlist playlist = lastPlaylist;

				String playlistId = null;

				if (playlist != null)
				{
					playlistId = playlist.id;

					// All four resource ids default to 0 when the extra is absent; getStringArray
					// throws Resources.NotFoundException for an id it cannot find, so callers must
					// supply each one.
					int filesResourceId = intent.getIntExtra("com.lordator.fullkicaumuraibatu.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResourceId = intent.getIntExtra("com.lordator.fullkicaumuraibatu.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResourceId = intent.getIntExtra("com.lordator.fullkicaumuraibatu.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResourceId = intent.getIntExtra("com.lordator.fullkicaumuraibatu.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("com.lordator.fullkicaumuraibatu.PlaylistManager.extra.FILENAME");

					// A null filename passes the empty-string test, so with the flag set
					// savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding = (!"".equals(filename))
						&& intent.getBooleanExtra("com.lordator.fullkicaumuraibatu.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
							false);

					Playlist expanded = null;

					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);

						broadcastError(null, playlist.id);
						return;
					}
					else if (playlist != null)
					{
						Resources resources = getResources();

						if (resources != null)
						{
							expandTask = new Playlist.PlaylistExpander(
								playlist.id,
								playlist.title);

							if (expandTask != null)
							{
								String[] files = resources.getStringArray(filesResourceId);
								String[] titles = resources.getStringArray(titlesResourceId);
								String[] descriptions = resources.getStringArray(descriptionsResourceId);
								String[] trackTypes = resources.getStringArray(trackTypesResourceId);

								// Copies the playback settings so the expanded playlist keeps the
								// owner class and the expand, shuffle and repeat modes of the
								// source.
								expandTask.ownerClassName = playlist.ownerClassName;
								expandTask.expandMode = playlist.expandMode;
								expandTask.shuffleMode = playlist.shuffleMode;
								expandTask.repeatMode = playlist.repeatMode;

								expanded = expandTask.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// Checked after expand returns, so a cancel during expansion discards the
					// result instead of publishing it.
					if ((expandTask != null) && expandTask.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);

						broadcastError(null, playlistId);
					}
					else
					{
						if (expanded != null)
						{
							setStatus(PlaylistStatus.EXPANDED);

							AudioService.onPlaylistExpanded(expanded);

							if (expanded != null)
							{
								Intent notification = new Intent();

								notification.setAction(BROADCAST_PREFIX + "PLAYLIST_EXPANDED");
								notification.addCategory(Intent.CATEGORY_DEFAULT);
								// Replaces the stored playlist, so a following SAVE writes the
								// expanded version.
								lastPlaylist = expanded;
								notification.putExtra("com.lordator.fullkicaumuraibatu.PlaylistManager.extra.PLAYLIST_ID",
									expanded.id);

								broadcastManager.sendBroadcast(notification);
							}
							if (saveAfterExpanding)
							{
								// Runs in the same request, after the PLAYLIST_EXPANDED broadcast;
								// status moves on from EXPANDED to SAVED or ERROR_SAVING.
								savePlaylist(expanded, filename);
							}
						}
						else
						{
							setStatus(PlaylistStatus.ERROR_EXPANDING);

							broadcastError(null, playlistId);
						}
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);

					broadcastError(null, null);
				}
			}
			else if ((ACTION_PREFIX + "SAVE").equals(action))
			{
				// Saves the playlist held in lastPlaylist; if none has been loaded or expanded
				// yet, savePlaylist reports ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);

				Playlist currentPlaylist = getLastPlaylist();
				String partialPath = intent.getStringExtra("com.lordator.fullkicaumuraibatu.PlaylistManager.extra.FILENAME");

				savePlaylist(currentPlaylist, partialPath);
			}
			else if ((ACTION_PREFIX + "CANCEL").equals(action))
			{
				// Cancellation is handled in onStartCommand.
			}
		}
	}

	/**
	 * Runs on the main thread as each intent arrives, before IntentService queues it, so a CANCEL
	 * can stop work that onHandleIntent is in the middle of. The CANCEL intent is still passed on
	 * and may reach onHandleIntent, which does nothing for it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		String action = null;

		if (intent != null)
		{
			action = intent.getAction();

			if ((ACTION_PREFIX + "CANCEL").equals(action))
			{
				cancelled = true;

				if (loadTask != null)
				{
					loadTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expandTask != null)
				{
					expandTask.cancel();
				}
				// Asks the service to stop; onDestroy then cancels any loader or expander still
				// pending or running.
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

}
