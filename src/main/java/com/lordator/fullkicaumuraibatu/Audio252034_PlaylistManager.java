/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * It reports each outcome as a local broadcast and records a status in private shared preferences.
 * LOAD reads a saved playlist through a Playlist.PlaylistLoader, drops it if it is older than a
 * maximum age, and otherwise makes it the process-wide current playlist. EXPAND builds a new
 * playlist from four string-array resources with a Playlist.PlaylistExpander, using the current
 * playlist's id, title and modes, and may then save it; SAVE writes the current playlist. CANCEL
 * is caught in onStartCommand on the main thread, so it can flag a job that is already running.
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

public class Audio252034_PlaylistManager extends IntentService {
  /**
   * Shared by every instance in the process; it changes only after a successful load or expand, or
   * through setCurrentPlaylist.
   */
  static private Playlist currentPlaylist;
  private LocalBroadcastManager broadcastManager;

  // Current status of the service.
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Written from onStartCommand on the main thread and read on the worker thread, hence volatile.
   */
  private volatile boolean cancelled;
  // Loader of the playlist being loaded or saved.
  private volatile Playlist.PlaylistLoader loader;
  // Expander of the playlist being expanded.
  private volatile Playlist.PlaylistExpander expander;

  public Audio252034_PlaylistManager() {
    super("Audio252034_PlaylistManager");
  }
  
  /**
   * Returns the common start of every action and broadcast string this service uses.
   */
  static public String getActionPrefix() {
    return "com.lordator.fullkicaumuraibatu.Audio252034.PlaylistManager.";
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      if ("com.lordator.fullkicaumuraibatu.Audio252034.PlaylistManager.action.LOAD".equals(action)) {
        setStatus(PlaylistStatus.LOADING);

        final String loadPlaylistFilename = intent.getStringExtra("com.lordator.fullkicaumuraibatu.PlaylistManager.extra.FILENAME");
        // Defaults to 86400000 ms (one day) when the extra is absent; createLoadIntent passes 0,
        // which turns off the age check in loadPlaylist.
        final long maxAge = intent.getLongExtra("com.lordator.fullkicaumuraibatu.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

        // A null or empty filename fails at once with ERROR_LOADING; for null, the error broadcast
        // carries no filename extra.
        if (loadPlaylistFilename == null || "".equals(loadPlaylistFilename)) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(loadPlaylistFilename, null);
          return;
        }
        Playlist newCurrentPlaylist = loadPlaylist(loadPlaylistFilename, maxAge);
        
        // A CANCEL that arrived while loadPlaylist ran wins over its result: even a playlist read
        // in full is dropped and is not made current.
        if (cancelled == true
          || loader != null && loader.isCancelled() == true 
          || expander != null && expander.isCancelled() == true) {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(loadPlaylistFilename, null);
          return;
        }
        if (newCurrentPlaylist != null) {
          if (newCurrentPlaylist != null) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.lordator.fullkicaumuraibatu.Audio252034.PlaylistManager.broadcast.PLAYLIST_LOADED");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // Assigned before sendBroadcast, so receivers that call getCurrentPlaylist see the new
            // playlist.
            currentPlaylist = newCurrentPlaylist;
            broadcastIntent.putExtra("com.lordator.fullkicaumuraibatu.PlaylistManager.extra.FILENAME", loadPlaylistFilename);
            broadcastIntent.putExtra("com.lordator.fullkicaumuraibatu.PlaylistManager.extra.PLAYLIST_ID", newCurrentPlaylist.id);
            broadcastManager.sendBroadcast(broadcastIntent);
          }
        }
        else {
          Intent broadcastIntent = new Intent();
          broadcastIntent.setAction("com.lordator.fullkicaumuraibatu.Audio252034.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
          broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
          // Carries whatever status loadPlaylist left, such as STALE, NOT_FOUND or ERROR_LOADING,
          // so receivers can tell why nothing was loaded.
          broadcastIntent.putExtra("com.lordator.fullkicaumuraibatu.PlaylistManager.extra.STATUS", status.name());
          broadcastIntent.putExtra("com.lordator.fullkicaumuraibatu.PlaylistManager.extra.FILENAME", loadPlaylistFilename);
          broadcastManager.sendBroadcast(broadcastIntent);
        }
      }
      else if ("com.lordator.fullkicaumuraibatu.Audio252034.PlaylistManager.action.EXPAND".equals(action)) {
        Playlist oldCurrentPlaylist = currentPlaylist;
        Playlist newCurrentPlaylist = null;
        setStatus(PlaylistStatus.EXPANDING);
        if (oldCurrentPlaylist == null) {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
          return;
        }
        final String oldPlaylistId = oldCurrentPlaylist.id;
        // Each resource id defaults to 0 when absent; Resources.getStringArray throws
        // Resources.NotFoundException for an id that names no array resource.
        final int files_res_id = intent.getIntExtra("com.lordator.fullkicaumuraibatu.PlaylistManager.extra.FILES_RES_ID", 0);
        final int titles_res_id = intent.getIntExtra("com.lordator.fullkicaumuraibatu.PlaylistManager.extra.TITLES_RES_ID", 0);
        final int descriptions_res_id = intent.getIntExtra("com.lordator.fullkicaumuraibatu.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
        final int track_types_res_id = intent.getIntExtra("com.lordator.fullkicaumuraibatu.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
        final String savePlaylistFilename = intent.getStringExtra("com.lordator.fullkicaumuraibatu.PlaylistManager.extra.FILENAME");
        // A null filename passes the empty-string test, so with SAVE_AFTER_EXPANDING true the save
        // still runs and ends in ERROR_SAVING; an empty filename skips saving.
        final boolean needToSaveAfterExpanding = "".equals(savePlaylistFilename) == false
          && intent.getBooleanExtra("com.lordator.fullkicaumuraibatu.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
        if (cancelled == true) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, oldCurrentPlaylist.id);
          return;
        }
        else if (oldCurrentPlaylist != null) {
          Resources res = getResources();
          if (res != null) {
            expander = new Playlist.PlaylistExpander(oldCurrentPlaylist.id, oldCurrentPlaylist.title);
            if (expander != null) {
              String[] files = res.getStringArray(files_res_id);
              String[] titles = res.getStringArray(titles_res_id);
              String[] descriptions = res.getStringArray(descriptions_res_id);
              String[] trackTypes = res.getStringArray(track_types_res_id);
              // Copy the current playlist's owner and modes into the expander.
              expander.ownerClassName = oldCurrentPlaylist.ownerClassName;
              expander.expandMode = oldCurrentPlaylist.expandMode;
              expander.shuffleMode = oldCurrentPlaylist.shuffleMode;
              expander.repeatMode = oldCurrentPlaylist.repeatMode;
              // The result keeps the old playlist's id and title; it becomes current only after
              // the cancellation check below.
              newCurrentPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
            }
          }
        }
        // onStartCommand or onDestroy can cancel the expander while expand runs; a cancelled
        // result is thrown away and the old playlist stays current.
        if (expander != null && expander.isCancelled()) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, oldPlaylistId);
          return;
        }
        if (newCurrentPlaylist != null) {

          setStatus(PlaylistStatus.EXPANDED);
          // AudioService is told before currentPlaylist changes and before the broadcast goes out.
          AudioService.onPlaylistExpanded(newCurrentPlaylist);
          if (newCurrentPlaylist != null) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.lordator.fullkicaumuraibatu.Audio252034.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = newCurrentPlaylist;
            broadcastIntent.putExtra("com.lordator.fullkicaumuraibatu.PlaylistManager.extra.PLAYLIST_ID", newCurrentPlaylist.id);
            broadcastManager.sendBroadcast(broadcastIntent);
          }
          if (needToSaveAfterExpanding) {
            // savePlaylist sets its own statuses and sends its own saved or error broadcast after
            // the expanded broadcast.
            savePlaylist(newCurrentPlaylist, savePlaylistFilename);
          }
        }
        else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, oldPlaylistId);
        }
      }
      else if ("com.lordator.fullkicaumuraibatu.Audio252034.PlaylistManager.action.SAVE".equals(action)) {
        setStatus(PlaylistStatus.SAVING);
        // Saves whichever playlist is current when this intent is handled; a null playlist or
        // filename ends in ERROR_SAVING.
        savePlaylist(currentPlaylist, intent.getStringExtra("com.lordator.fullkicaumuraibatu.PlaylistManager.extra.FILENAME"));
      }
      else if ("com.lordator.fullkicaumuraibatu.Audio252034.PlaylistManager.action.CANCEL".equals(action)) {
        // Cancelling is handled in onStartCommand.
      }
    }
  }
  
  /**
   * Runs on the main thread as each intent arrives, before super queues it for onHandleIntent, so
   * CANCEL reaches a loader or expander that is already running; the queued CANCEL does nothing
   * later.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      if ("com.lordator.fullkicaumuraibatu.Audio252034.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
        cancelled = true;
        if (loader != null) {
          // Marks the loader cancelled by setting its state directly; onHandleIntent later sees
          // this through isCancelled.
          loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null) {
          expander.cancel();
        }
        stopSelf();
      }
    }
    return super.onStartCommand(intent, flags, startId);      
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // Must be set before any intent is handled, since every broadcast goes through this manager.
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // A save in progress is left to finish so its write is not cut short; a pending or running
    // load is cancelled under any other status.
    if (status != PlaylistStatus.SAVING) {
      if (loader != null && (loader.isPending() == true || loader.isRunning() == true)) {
        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
    }
    if (expander != null && (expander.isPending() == true || expander.isRunning() == true)) {
      expander.cancel();
    }
    super.onDestroy();
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }
  
  /**
   * Creates an intent that can be sent to the PlaylistManager service.
   * It will cause the service to load the playlist, provided filename.
  */
  static Intent createLoadIntent(Context context, String filename) {
    // A maximum age of 0 means the saved playlist is accepted however old its timestamp is.
    Intent intent = new Intent("com.lordator.fullkicaumuraibatu.Audio252034.PlaylistManager.action.LOAD", null, context, Audio252034_PlaylistManager.class);
    intent.putExtra("com.lordator.fullkicaumuraibatu.PlaylistManager.extra.FILENAME", filename);
    intent.putExtra("com.lordator.fullkicaumuraibatu.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }

  /**
   * Loads the saved Playlist instance from the provided filename.
   * If the playlist is stale, does not reload it, and returns null.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
    Playlist p = null;
    // The same loader field also serves saving, so onStartCommand and onDestroy act on whichever
    // job created it last.
    loader = new Playlist.PlaylistLoader();
    try {
      if (loader != null) {
        final long startedLoadingAt = System.currentTimeMillis();
        loader.load(this, filename);
        if (loader.isFailed()) {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
        if (loader.isCancelled() || loader.isFailed()) {
          return null;
        }
        // Age is measured from when loading began. Example: a start at 10,000,000 and a timestamp
        // of 9,000,000 give 1,000,000 ms, which is fresh under the one-day default. A timestamp
        // later than the start gives a negative age, which is also stale when a limit is set.
        final long ageMillisecs = startedLoadingAt - loader.timestamp; 
        if (maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
          setStatus(PlaylistStatus.STALE);
          return null;
        }
        // Reached only after the failure, cancellation and age checks pass.
        p = loader.readPlaylist(this);
        setStatus(PlaylistStatus.FRESH);
        AudioService.onPlaylistLoaded(p);
      }
    }
    catch (FileNotFoundException ex) {
      // No broadcast is sent here; onHandleIntent reports these statuses through
      // PLAYLIST_NOT_LOADED.
      setStatus(PlaylistStatus.NOT_FOUND);
    }
    catch (IOException ex) {
      ex.printStackTrace();
      setStatus(PlaylistStatus.ERROR_LOADING);
    }
    return p;
  }

  private void savePlaylist(Playlist playlistToSave, String filename) {
    if (playlistToSave == null
      || filename == null
      || "".equals(filename)) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
      return;
    }
    // Set again because the EXPAND path arrives here with status EXPANDED.
    setStatus(PlaylistStatus.SAVING);
    loader = new Playlist.PlaylistLoader(playlistToSave);
    if (loader != null) {
      try {
        // On IOException the status becomes ERROR_SAVING and no saved broadcast is sent.
        loader.save(this, filename);
        setStatus(PlaylistStatus.SAVED);
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.lordator.fullkicaumuraibatu.Audio252034.PlaylistManager.broadcast.PLAYLIST_SAVED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.lordator.fullkicaumuraibatu.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(broadcastIntent);          
      }
      catch (IOException ex) {
        ex.printStackTrace();
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
      }
    }
  }

  /**
   * Sets the status and stores it in the shared preferences.
   */
  private void setStatus(PlaylistStatus newStatus) {
    // Kept in memory for broadcastError and also persisted, so readStatus in other components sees
    // the last state.
    status = newStatus;
    SharedPreferences prefs = getSharedPreferences(
      "com.lordator.fullkicaumuraibatu.Audio252034.PlaylistManager", 
      Context.MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor e = prefs.edit();
      if (e != null) {
        e.putString(
          "STATUS", 
          newStatus.name());
          // commit writes synchronously on the worker thread, so the stored status is up to date
          // before any broadcast that follows.
          e.commit();
      }
    }
  }
  
  private void broadcastError(String filename, String playlistId) {
    Intent intent = new Intent();
    intent.setAction("com.lordator.fullkicaumuraibatu.Audio252034.PlaylistManager.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);          
    // Carries the last status set, which tells receivers which operation failed and in what way.
    intent.putExtra("com.lordator.fullkicaumuraibatu.PlaylistManager.extra.STATUS", status.name());
    if (filename != null) {
      intent.putExtra("com.lordator.fullkicaumuraibatu.PlaylistManager.extra.FILENAME", filename);
    }
    if (playlistId != null) {
      intent.putExtra("com.lordator.fullkicaumuraibatu.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }
    broadcastManager.sendBroadcast(intent);          
  }

  /**
   * Reads the last status that PlaylistManager stored in its shared preferences.
   */
  static PlaylistStatus readStatus(ContextWrapper caller) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = caller.getSharedPreferences(
      "com.lordator.fullkicaumuraibatu.Audio252034.PlaylistManager", 
      Context.MODE_PRIVATE);
    if (prefs != null && prefs.contains("STATUS")) {
      // A missing key leaves UNKNOWN; valueOf throws IllegalArgumentException if the stored name
      // matches no PlaylistStatus constant.
      String statusName = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
      status = PlaylistStatus.valueOf(statusName);
    }            
    return status;
  }
  
  /**
   * Decided only from the persisted status, not from a live check of the worker thread.
   */
  static boolean isLoadingOrExpanding(ContextWrapper caller) {
    PlaylistStatus status = readStatus(caller);
    if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) {
      return true;
    }
    return false;
  }
  
  static boolean isSavingOrExpanding(ContextWrapper caller) {
    PlaylistStatus status = readStatus(caller);
    if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) {
      return true;
    }
    return false;
  }
  
  static boolean isExpanding(ContextWrapper caller) {
    PlaylistStatus status = readStatus(caller);
    return status == PlaylistStatus.EXPANDING;
  }
  
  /**
   * Replaces the shared playlist directly, with no status change or broadcast; a later EXPAND or
   * SAVE works on this playlist.
   */
  static void setCurrentPlaylist(Playlist p) {
    currentPlaylist = p;
  }
}
