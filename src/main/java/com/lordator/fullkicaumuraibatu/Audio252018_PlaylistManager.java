/*
 * Runs playlist work on the IntentService worker thread, one intent at a time. LOAD reads a named
 * playlist file and rejects it when too old, EXPAND rebuilds the current playlist from four
 * string-array resources and may then save it, and SAVE writes the current playlist to a file.
 * Each step records a PlaylistStatus both in a field and in private shared preferences, so the
 * static helpers can report progress to other components. Results go out as local broadcasts, and
 * CANCEL is caught on the main thread in onStartCommand so it can reach work already running.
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

public class Audio252018_PlaylistManager
  extends IntentService
{
  /**
   * Static, so it outlives any one service instance. It is set by successful loads and expands and
   * by setCurrentPlaylist, and it is read by EXPAND and SAVE.
   */
  private static Playlist currentPlaylist;
  private LocalBroadcastManager broadcastManager;
  /**
   * Set only by CANCEL and never cleared here, so afterwards every LOAD or EXPAND handled by this
   * instance reports cancellation.
   */
  private volatile boolean cancelled;
  /**
   * Volatile because onStartCommand and onDestroy cancel these on the main thread while
   * onHandleIntent replaces them on the worker thread.
   */
  private volatile Playlist.PlaylistExpander playlistExpander;
  private volatile Playlist.PlaylistLoader playlistLoader;
  /**
   * Broadcasts read this field, while the static checks read the stored copy.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  
  public Audio252018_PlaylistManager()
  {
    super("Audio252018_PlaylistManager");
  }
  
  /**
   * A maximum age of 0 makes loadPlaylist accept the stored playlist however old it is. Without
   * this extra, onHandleIntent would use 86400000 ms.
   */
  static Intent createLoadIntent(Context context, String fileName)
  {
    Intent intent = new Intent("com.lordator.fullkicaumuraibatu.Audio252018.PlaylistManager.action.LOAD", null, context, Audio252018_PlaylistManager.class);
    intent.putExtra("com.lordator.fullkicaumuraibatu.PlaylistManager.extra.FILENAME", fileName);
    intent.putExtra("com.lordator.fullkicaumuraibatu.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }
  
  /**
   * Returns the playlist only when the loader neither failed nor was cancelled and the timestamp
   * is within maxAgeMillis. Other paths return null after recording NOT_FOUND, ERROR_LOADING or
   * STALE, except a cancel, which records nothing.
   */
  private Playlist loadPlaylist(String fileName, long maxAgeMillis)
  {
    this.playlistLoader = new Playlist.PlaylistLoader();
    Playlist.PlaylistLoader loader = this.playlistLoader;
    Playlist playlist = null;
    if (loader != null)
    {
      PlaylistStatus failureStatus;
      try
      {
        // Taken before loading, so the age is measured from when the request began.
        long now = System.currentTimeMillis();
        this.playlistLoader.load(this, fileName);
        if (this.playlistLoader.isFailed())
          setStatus(PlaylistStatus.ERROR_LOADING);
        if ((!this.playlistLoader.isCancelled()) && (!this.playlistLoader.isFailed()))
        {
          // Example: with maxAgeMillis 86400000 and a timestamp 90000000 ms before now, the age
          // exceeds the limit and the result is STALE. A negative age, meaning a future timestamp,
          // is also STALE.
          long age = now - this.playlistLoader.timestamp;
          // a non-positive maximum age accepts any stored playlist
          if ((maxAgeMillis > 0L) && ((age < 0L) || (age > maxAgeMillis)))
          {
            setStatus(PlaylistStatus.STALE);
            return null;
          }
          playlist = this.playlistLoader.readPlaylist(this);
          setStatus(PlaylistStatus.FRESH);
          // AudioService learns of the playlist here, before onHandleIntent checks for a cancel,
          // so it can receive a playlist that is then reported as cancelled.
          AudioService.onPlaylistLoaded(playlist);
          return playlist;
        }
        // A cancelled open returns null and leaves the status as the caller set it; a failed one
        // has recorded ERROR_LOADING.
        return playlist;
      }
      catch (FileNotFoundException notFound)
      {
        failureStatus = PlaylistStatus.NOT_FOUND;
      }
      catch (IOException ioException)
      {
        ioException.printStackTrace();
        failureStatus = PlaylistStatus.ERROR_LOADING;
      }
      setStatus(failureStatus);
    }
    return playlist;
  }
  
  /**
   * Reads the stored status rather than the field, so any component with a context can ask. With
   * nothing stored it returns UNKNOWN.
   */
  static PlaylistStatus getStatus(ContextWrapper contextWrapper)
  {
    PlaylistStatus result = PlaylistStatus.UNKNOWN;
    SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.lordator.fullkicaumuraibatu.Audio252018.PlaylistManager", MODE_PRIVATE);
    if ((sharedPreferences != null) && (sharedPreferences.contains("STATUS"))) {
      result = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return result;
  }
  
  /**
   * A null playlist or a null or empty file name skips saving and reports ERROR_SAVING through the
   * error broadcast.
   */
  private void savePlaylist(Playlist playlist, String fileName)
  {
    if ((playlist != null) && (fileName != null) && (!"".equals(fileName)))
    {
      setStatus(PlaylistStatus.SAVING);
      // The loader field is reused for saving, and onDestroy leaves it uncancelled while the
      // status is SAVING.
      this.playlistLoader = new Playlist.PlaylistLoader(playlist);
      if (this.playlistLoader == null) {
        return;
      }
      try
      {
        // save() may fail with an IOException that it does not declare
        if (false) {
          throw (IOException) null;
        }
        this.playlistLoader.save(this, fileName);
        setStatus(PlaylistStatus.SAVED);
        Intent intent = new Intent();
        intent.setAction("com.lordator.fullkicaumuraibatu.Audio252018.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.lordator.fullkicaumuraibatu.PlaylistManager.extra.FILENAME", fileName);
        this.broadcastManager.sendBroadcast(intent);
        return;
      }
      catch (IOException ioException)
      {
        ioException.printStackTrace();
      }
    }
    // Reached both for rejected arguments and after an IOException from save.
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(fileName, null);
  }
  
  /**
   * The field is set first, then the same value is committed synchronously to the preferences read
   * by getStatus, so the stored status is current before any broadcast that follows.
   */
  private void setStatus(PlaylistStatus newStatus)
  {
    this.status = newStatus;
    SharedPreferences sharedPreferences = getSharedPreferences("com.lordator.fullkicaumuraibatu.Audio252018.PlaylistManager", MODE_PRIVATE);
    if (sharedPreferences != null)
    {
      SharedPreferences.Editor editor = sharedPreferences.edit();
      if (editor != null)
      {
        editor.putString("STATUS", newStatus.name());
        editor.commit();
      }
    }
  }
  
  /**
   * Every failure and cancel goes out under the one ERROR action. Receivers tell them apart by the
   * STATUS extra, which copies the current status, so setStatus must run first.
   */
  private void broadcastError(String fileName, String playlistId)
  {
    Intent intent = new Intent();
    intent.setAction("com.lordator.fullkicaumuraibatu.Audio252018.PlaylistManager.broadcast.ERROR");
    intent.addCategory("android.intent.category.DEFAULT");
    intent.putExtra("com.lordator.fullkicaumuraibatu.PlaylistManager.extra.STATUS", this.status.name());
    if (fileName != null) {
      intent.putExtra("com.lordator.fullkicaumuraibatu.PlaylistManager.extra.FILENAME", fileName);
    }
    if (playlistId != null) {
      intent.putExtra("com.lordator.fullkicaumuraibatu.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }
    this.broadcastManager.sendBroadcast(intent);
  }
  
  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }
  
  /**
   * Prefix shared by this service's action and broadcast names.
   */
  public static String getActionPrefix()
  {
    return "com.lordator.fullkicaumuraibatu.Audio252018.PlaylistManager.";
  }
  
  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }
  
  /**
   * These checks read the stored status, so they report the last value any instance wrote.
   */
  static boolean isExpanding(ContextWrapper contextWrapper)
  {
    return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
  }
  
  static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
  {
    PlaylistStatus currentStatus = getStatus(contextWrapper);
    return (currentStatus == PlaylistStatus.LOADING) || (currentStatus == PlaylistStatus.EXPANDING);
  }
  
  static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
  {
    PlaylistStatus currentStatus = getStatus(contextWrapper);
    return (currentStatus == PlaylistStatus.SAVING) || (currentStatus == PlaylistStatus.EXPANDING);
  }
  
  @Override
  public void onCreate()
  {
    super.onCreate();
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
  }
  
  @Override
  public void onDestroy()
  {
    // A save in progress is left to finish, while a pending or running load is marked cancelled by
    // setting its state directly.
    if ((this.status != PlaylistStatus.SAVING) && (this.playlistLoader != null) && ((this.playlistLoader.isPending()) || (this.playlistLoader.isRunning()))) {
      this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }
    if ((this.playlistExpander != null) && ((this.playlistExpander.isPending()) || (this.playlistExpander.isRunning()))) {
      this.playlistExpander.cancel();
    }
    super.onDestroy();
  }
  
  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent == null) {
      return;
    }
    String action = intent.getAction();
    if ("com.lordator.fullkicaumuraibatu.Audio252018.PlaylistManager.action.LOAD".equals(action))
    {
      setStatus(PlaylistStatus.LOADING);
      String fileName = intent.getStringExtra("com.lordator.fullkicaumuraibatu.PlaylistManager.extra.FILENAME");
      // Defaults to 86400000 ms when the extra is absent; createLoadIntent always sets 0.
      long maxAgeMillis = intent.getLongExtra("com.lordator.fullkicaumuraibatu.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
      if ((fileName == null) || ("".equals(fileName)))
      {
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(fileName, null);
        return;
      }
      Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
      // Any of the three cancel flags turns the outcome into CANCELLED_LOADING, even when a
      // playlist was read.
      if ((!this.cancelled) && ((this.playlistLoader == null) || (!this.playlistLoader.isCancelled())) && ((this.playlistExpander == null) || (!this.playlistExpander.isCancelled())))
      {
        if (playlist != null)
        {
          Intent loadedIntent = new Intent();
          loadedIntent.setAction("com.lordator.fullkicaumuraibatu.Audio252018.PlaylistManager.broadcast.PLAYLIST_LOADED");
          loadedIntent.addCategory("android.intent.category.DEFAULT");
          currentPlaylist = playlist;
          loadedIntent.putExtra("com.lordator.fullkicaumuraibatu.PlaylistManager.extra.FILENAME", fileName);
          loadedIntent.putExtra("com.lordator.fullkicaumuraibatu.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
          this.broadcastManager.sendBroadcast(loadedIntent);
          return;
        }
        // Reached on STALE, NOT_FOUND or ERROR_LOADING, and the STATUS extra says which.
        Intent notLoadedIntent = new Intent();
        notLoadedIntent.setAction("com.lordator.fullkicaumuraibatu.Audio252018.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        notLoadedIntent.addCategory("android.intent.category.DEFAULT");
        notLoadedIntent.putExtra("com.lordator.fullkicaumuraibatu.PlaylistManager.extra.STATUS", this.status.name());
        notLoadedIntent.putExtra("com.lordator.fullkicaumuraibatu.PlaylistManager.extra.FILENAME", fileName);
        this.broadcastManager.sendBroadcast(notLoadedIntent);
        return;
      }
      setStatus(PlaylistStatus.CANCELLED_LOADING);
      broadcastError(fileName, null);
      return;
    }
    if ("com.lordator.fullkicaumuraibatu.Audio252018.PlaylistManager.action.EXPAND".equals(action))
    {
      setStatus(PlaylistStatus.EXPANDING);
      // Works on the playlist left by the last load, expand or setCurrentPlaylist, and fails at
      // once when there is none.
      Playlist source = currentPlaylist;
      if (source == null)
      {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }
      String playlistId = source.id;
      boolean saveAfterExpanding = false;
      // These resource ids default to 0, so the caller must send all four array ids.
      int filesResId = intent.getIntExtra("com.lordator.fullkicaumuraibatu.PlaylistManager.extra.FILES_RES_ID", 0);
      int titlesResId = intent.getIntExtra("com.lordator.fullkicaumuraibatu.PlaylistManager.extra.TITLES_RES_ID", 0);
      int descriptionsResId = intent.getIntExtra("com.lordator.fullkicaumuraibatu.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
      int trackTypesResId = intent.getIntExtra("com.lordator.fullkicaumuraibatu.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
      String fileName = intent.getStringExtra("com.lordator.fullkicaumuraibatu.PlaylistManager.extra.FILENAME");
      // A missing file name passes this test, and savePlaylist then reports ERROR_SAVING.
      if ((!"".equals(fileName)) && (intent.getBooleanExtra("com.lordator.fullkicaumuraibatu.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))) {
        saveAfterExpanding = true;
      }
      Playlist expanded;
      if (this.cancelled)
      {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, source.id);
        expanded = null;
        return;
      }
      else if (source != null)
      {
        Resources resources = getResources();
        if (resources != null)
        {
          this.playlistExpander = new Playlist.PlaylistExpander(source.id, source.title);
          if (this.playlistExpander != null)
          {
            String[] files = resources.getStringArray(filesResId);
            String[] titles = resources.getStringArray(titlesResId);
            String[] descriptions = resources.getStringArray(descriptionsResId);
            String[] trackTypes = resources.getStringArray(trackTypesResId);
            Playlist.PlaylistExpander expander = this.playlistExpander;
            expander.ownerClassName = source.ownerClassName;
            expander.expandMode = source.expandMode;
            expander.shuffleMode = source.shuffleMode;
            expander.repeatMode = source.repeatMode;
            // The expanded playlist keeps the source id and title and copies the owner class
            // name and the expand, shuffle and repeat modes.
            expanded = expander.expand(files, titles, descriptions, trackTypes).build();
          }
          else
          {
            expanded = null;
          }
        }
        else
        {
          expanded = null;
        }
      }
      else
      {
        expanded = null;
      }
      // Checked after building, so a cancel that arrived during expansion discards the result.
      if ((this.playlistExpander != null) && (this.playlistExpander.isCancelled()))
      {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, playlistId);
        return;
      }
      if (expanded != null)
      {
        setStatus(PlaylistStatus.EXPANDED);
        // AudioService is notified before the broadcast, and the static playlist is replaced only
        // after that.
        AudioService.onPlaylistExpanded(expanded);
        if (expanded != null)
        {
          Intent expandedIntent = new Intent();
          expandedIntent.setAction("com.lordator.fullkicaumuraibatu.Audio252018.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
          expandedIntent.addCategory("android.intent.category.DEFAULT");
          currentPlaylist = expanded;
          expandedIntent.putExtra("com.lordator.fullkicaumuraibatu.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
          this.broadcastManager.sendBroadcast(expandedIntent);
        }
        // The save follows the EXPANDED broadcast, so receivers see EXPANDED first and then SAVED
        // or an error.
        if (saveAfterExpanding)
        {
          savePlaylist(expanded, fileName);
          return;
        }
      }
      else
      {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, playlistId);
      }
      return;
    }
    if ("com.lordator.fullkicaumuraibatu.Audio252018.PlaylistManager.action.SAVE".equals(action))
    {
      // savePlaylist sets SAVING again and rejects a null current playlist.
      setStatus(PlaylistStatus.SAVING);
      savePlaylist(currentPlaylist, intent.getStringExtra("com.lordator.fullkicaumuraibatu.PlaylistManager.extra.FILENAME"));
      return;
    }
    "com.lordator.fullkicaumuraibatu.Audio252018.PlaylistManager.action.CANCEL".equals(action);
  }
  
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // Checking here lets a cancel reach work already running, since onHandleIntent would receive
    // this intent only after the current one finishes.
    if ((intent != null) && ("com.lordator.fullkicaumuraibatu.Audio252018.PlaylistManager.action.CANCEL".equals(intent.getAction())))
    {
      this.cancelled = true;
      if (this.playlistLoader != null) {
        this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
      if (this.playlistExpander != null) {
        this.playlistExpander.cancel();
      }
      stopSelf();
    }
    // The intent is still passed to super, which queues it. onHandleIntent then matches CANCEL and
    // takes no further action.
    return super.onStartCommand(intent, flags, startId);
  }
}
