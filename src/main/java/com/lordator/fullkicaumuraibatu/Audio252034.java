/*
 * Shows one fixed audio playlist in a scrolling list and drives playback through a bound
 * AudioService, keeping the on-screen controls in step with it. onStart binds the service and
 * registers three local broadcast receivers. From then on, service broadcasts about state,
 * position, now-playing text and errors update the seek bar, time labels, title and play/pause
 * buttons. Playlist-manager broadcasts replace the shown list after a load or expansion and hand
 * it to the service. The list is built directly from resource arrays in onCreate, or loaded and
 * expanded by Audio252034_PlaylistManager, which passes the result through its static current
 * playlist. Shuffle and repeat modes live in shared preferences, and onStop unbinds the service
 * and unregisters the receivers that onStart set up.
 */
package com.lordator.fullkicaumuraibatu;

import android.app.Activity;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio252034 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuCreator {
    /**
     * Reacts to playback broadcasts from the audio service. Every action is dropped unless
     * isPlayingPlaylist holds, so broadcasts about a list owned by another screen leave these
     * controls untouched, even when the service is bound.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingPlaylist()) {
                return;
            }
            if ("com.lordator.fullkicaumuraibatu.broadcast.STATE_CHANGED".equals(action)) {
                // valueOf throws IllegalArgumentException when the STATE extra does not name a
                // PlaybackState constant, and NullPointerException when the extra is missing, so
                // the service must always send a valid name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(
                        intent.getStringExtra("com.lordator.fullkicaumuraibatu.extra.STATE"));
                intent.getIntExtra("com.lordator.fullkicaumuraibatu.extra.PLAYER_TYPE", 0);
                // Paused keeps the position but shows the play button and starts blinking the
                // current time. Preparing resets the seek bar and time to 0:00 and shows the new
                // title before the track starts. Playing re-reads everything from the service
                // through refreshControls, which also restarts the one-second progress loop.
                if (state == AudioService.PlaybackState.Paused) {
                    updatePlayPauseButtons(false);
                    if (blinker != null) {
                        blinker.start();
                    }
                } else if (state == AudioService.PlaybackState.Preparing) {
                    if (audioService != null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    updatePlayPauseButtons(true);
                    stopBlinking();
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText("0:00");
                } else if (state == AudioService.PlaybackState.Playing) {
                    refreshControls();
                    updatePlayPauseButtons(true);
                    stopBlinking();
                } else if (state == AudioService.PlaybackState.Stopped) {
                    // The seek bar is looked up again here because onStop nulls the cached
                    // reference and a Stopped broadcast can arrive before refreshControls has run
                    // again.
                    if (seekBar == null) {
                        seekBar = (SeekBar)findViewById(R.id.seekbar);
                    }
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText("0:00");
                    updatePlayPauseButtons(false);
                    stopBlinking();
                    // The title is blanked only when it does not already show no_track, so a
                    // player that was never playing this list keeps the no_track text instead of
                    // going empty.
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle("");
                    }
                }
                // All rows are rebound after each state change, so whatever the adapter shows for
                // the current row follows the service's new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.lordator.fullkicaumuraibatu.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position goes straight into the seek bar, whose maximum refreshControls
                    // sets from audioService.getDuration, so both values must use the same unit.
                    // TimeFormatter turns the same value into the label text.
                    int position = intent.getIntExtra("com.lordator.fullkicaumuraibatu.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.lordator.fullkicaumuraibatu.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String status = intent.getStringExtra("com.lordator.fullkicaumuraibatu.extra.NOW_PLAYING_TEXT");
                // A missing or empty now-playing text shows no_track. A non-empty text is replaced
                // by an empty title when the service is stopped and the title is not already
                // no_track, which matches what the Stopped branch above does.
                if ((status == null) || (status.length() == 0)) {
                    status = getString(R.string.no_track);
                } else if (audioService != null) {
                    AudioService.PlaybackState state = audioService.getPlaybackState();
                    if ((state == AudioService.PlaybackState.Stopped) && (statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                        status = "";
                    }
                }
                setTrackTitle(status);
            } else if (!"com.lordator.fullkicaumuraibatu.broadcast.TRACK_CHANGED".equals(action)
                    && "com.lordator.fullkicaumuraibatu.broadcast.ERROR".equals(action)) {
                // Only the ERROR action reaches this branch, because the test above is false for
                // TRACK_CHANGED. The message replaces the title only when the ERROR_MESSAGE extra
                // is present.
                String errorMsg = intent.getStringExtra("com.lordator.fullkicaumuraibatu.extra.ERROR_MESSAGE");
                if (errorMsg != null) {
                    setTrackTitle(errorMsg);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.lordator.fullkicaumuraibatu.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.lordator.fullkicaumuraibatu.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Receives results from Audio252034_PlaylistManager. LOADED and EXPANDED both take the
     * manager's static current playlist, give it the user's stored shuffle and repeat modes, and
     * pass it to the service. NOT_LOADED falls back to expanding from the resource arrays. ERROR
     * with status ERROR_EXPANDING collapses the refresh action.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.lordator.fullkicaumuraibatu.Audio252034.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // needPlay is worked out before playlist is replaced. It is true when the bound
                // service has no list, or holds one that isSamePlaylist with the old list. Only
                // then does the service get the new object and a start index of 0 below.
                boolean needPlay = ((audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                                audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The new list comes from the manager's static field, not from an intent extra. If
                // that field is null, the shown list, the service and the saved file all stay as
                // they were.
                Playlist newList = Audio252034_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    playlist = newList;
                    // The modes come from getRepeatMode and getShuffleMode, read before the swap.
                    // Whatever modes the loaded file held are overwritten with the user's current
                    // choice.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // The LOADED branch writes the list back at once. The EXPANDED branch below
                    // does not save, because expandPlaylist already asked the manager to save with
                    // SAVE_AFTER_EXPANDING.
                    savePlaylist();
                    if (needPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    refreshControls();
                    // refreshControls does not start the blinker, so a service that is paused on
                    // this list has its blinking time display restored here after a reload.
                    if ((audioService != null) && isPlayingPlaylist()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null) blinker.start();
                        }
                    }
                }
            } else if ("com.lordator.fullkicaumuraibatu.Audio252034.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be used, so the list is rebuilt from the bundled
                // resource arrays through expandPlaylist, which also shows the refresh action's
                // expanded view.
                expandPlaylist();
            } else if ("com.lordator.fullkicaumuraibatu.Audio252034.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean needPlay = ((audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                                audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newList = Audio252034_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (needPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The refresh action started by expandPlaylist is collapsed whether or not a list
                // arrived, so a null current playlist does not leave it expanded.
                collapseRefreshItem();
            } else if (!"com.lordator.fullkicaumuraibatu.Audio252034.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.lordator.fullkicaumuraibatu.Audio252034.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only the ERROR action reaches here; PLAYLIST_SAVED fails the test above.
                // PlaylistStatus.valueOf throws if STATUS holds a name that is not one of its
                // constants, and a missing STATUS extra is skipped.
                String statusString = intent.getStringExtra("com.lordator.fullkicaumuraibatu.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            collapseRefreshItem();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Reconciles the cache record of each item in owner.playlist with the files on disk and with
     * the service's playback state, off the main thread. It then redraws the list when any record
     * changed. owner must be set before execute, because doInBackground dereferences it at once.
     * The Boolean result is the changed flag.
     */
    final class PlaylistCacheTask extends AsyncTask {

        Audio252034 owner;

        @Override
        protected final Object doInBackground(Object[] args) {
            boolean changed = false;

            AudioItem currentItem = null;
            boolean isCurrentTrack = false;
            int count = -1;
            String uri = null;
            CacheItem cItem;

            // With no playlist or no bound cache service there is nothing to reconcile, so the
            // task reports no change.
            if ((owner.playlist == null) || (owner.cacheService == null)) {
                return new Boolean(changed);
            }

            boolean prefsKeepCached = CachePreferences.isCacheEnabled();
            boolean prefsDownloadQueued = CachePreferences.isAutoDownloadEnabled();

            // The branch with a bound audio service also corrects the playing, streaming and
            // paused markers. The else branch further down only reconciles download state.
            if (owner.audioService != null) {
                // isCurrentTrack is true when the service is playing this same list. Otherwise
                // AudioItem.empty() is compared in place of a real item, so isCurrent can only
                // match that placeholder.
                isCurrentTrack = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
                if (isCurrentTrack) {
                    currentItem = owner.audioService.getCurrentItem();
                } else {
                    currentItem = AudioItem.empty();
                }
                count = owner.playlist.size();
                // Cancellation is checked once per item, so cancel(true) from onStop ends the loop
                // at the next item.
                for (int i = 0; i < count; ++i) {
                    if (isCancelled()) {
                        break;
                    }
                    AudioItem item = owner.playlist.getItem(i);
                    if (item == null) {
                        continue;
                    }
                    uri = item.uri;
                    boolean isCurrent = item.isSameTrack(currentItem);
                    if (owner.cacheService.contains(uri)) {
                        cItem = owner.cacheService.getCacheItem(uri);
                        // With prefsKeepCached off, exists stays false. Every pinned item is then
                        // marked not downloaded, whether or not its file is still there.
                        if (cItem.downloaded) {
                            boolean exists = false;
                            if (prefsKeepCached) {
                                if ((owner.cacheService != null) &&
                                        (cItem.path != null) && (cItem.path.length() > 0)) {
                                    String path = owner.cacheService.getCachedPath(cItem.path);
                                    File file = new File(path);
                                    exists = file.exists();
                                }
                            }
                            // A record flagged downloaded whose file cannot be confirmed has its
                            // flag cleared, and the list is marked changed.
                            if (!exists) {
                                owner.cacheService.setDownloaded(uri, false);
                                changed = true;
                            }
                        } else if (cItem.state == CacheItem.CacheState.DOWNLOADED) {
                            boolean exists = false;
                            if (prefsKeepCached) {
                                if ((owner.cacheService != null) &&
                                        (cItem.path != null) && (cItem.path.length() > 0)) {
                                    String path = owner.cacheService.getCachedPath(cItem.path);
                                    File file = new File(path);
                                    exists = file.exists();
                                }
                            }
                            if (exists) {
                                owner.cacheService.setDownloaded(uri, true);
                            } else {
                                owner.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                            }
                            changed = true;
                        }

                        CacheItem.CacheState state = cItem.state;

                        // With auto-download on, a QUEUED item that is cacheable and not a live
                        // stream is queued again on the cache service. Live streams and
                        // non-cacheable items stay queued without a download.
                        if (prefsDownloadQueued && (state == CacheItem.CacheState.QUEUED)) {
                            if (item.isCacheable() && !item.type.isLiveStream()) {
                                owner.cacheService.queueDownload(item.uri);
                            }
                        } else if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) {
                            if (!isCurrentTrack || !isCurrent) {
                                owner.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                    }

                    // The current item is set to STREAMING or PLAYING while the service plays, and
                    // to PAUSED while it is paused. In any other service state its record is left
                    // as it is. This runs whether or not the cache service already held a record
                    // for the uri.
                    if (isCurrentTrack && isCurrent) {
                        if (owner.audioService.isPlaying()) {
                            if (owner.audioService.isStreaming()) {
                                owner.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                            } else {
                                owner.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                            }
                            changed = true;
                        } else if (owner.audioService.isPaused()) {
                            owner.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                            changed = true;
                        }
                    }
                }
            } else {
                // Without a bound audio service only file existence is reconciled. PLAYING and
                // STREAMING markers are left untouched, because the current item cannot be known.
                count = owner.playlist.size();
                for (int i = 0; i < count; ++i) {
                    if (isCancelled()) {
                        break;
                    }
                    AudioItem item = owner.playlist.getItem(i);
                    if (item == null) {
                        continue;
                    }
                    uri = item.uri;
                    if (owner.cacheService.contains(uri)) {
                        cItem = owner.cacheService.getCacheItem(uri);
                        if (cItem.downloaded) {
                            boolean exists = false;
                            if (prefsKeepCached) {
                                if ((owner.cacheService != null) &&
                                        (cItem.path != null) && (cItem.path.length() > 0)) {
                                    String path = owner.cacheService.getCachedPath(cItem.path);
                                    File file = new File(path);
                                    exists = file.exists();
                                }
                            }
                            if (!exists) {
                                owner.cacheService.setDownloaded(uri, false);
                                changed = true;
                            }
                        } else if (cItem.state == CacheItem.CacheState.DOWNLOADED) {
                            boolean exists = false;
                            if (prefsKeepCached) {
                                if ((owner.cacheService != null) &&
                                        (cItem.path != null) && (cItem.path.length() > 0)) {
                                    String path = owner.cacheService.getCachedPath(cItem.path);
                                    File file = new File(path);
                                    exists = file.exists();
                                }
                            }
                            if (exists) {
                                owner.cacheService.setDownloaded(uri, true);
                            } else {
                                owner.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                            }
                            changed = true;
                        }
                    }
                }
            }

            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {}

        @Override
        protected final void onPostExecute(Object result) {
            // A cancelled task leaves the list alone, so a task cancelled in onStop does not
            // redraw views.
            if (isCancelled()) {
                return;
            }
            Boolean bChanged = (Boolean)result;
            boolean changed = bChanged.booleanValue();

            // The whole adapter is refreshed because any row's cache state may have changed, and
            // the task does not track which rows did.
            if (changed &&
                    (owner.recyclerView != null)) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

    }

    // Context menu groups
    private static final int GROUP_RINGTONE = 1;
    private static final int GROUP_NOTIFICATION = 2;
    private static final int GROUP_ALARM = 3;
    private static final int GROUP_SHARE = 4;
    private static final int GROUP_TRACK_INFO = 6;
    /**
     * onCreateItemContextMenu offers only the ringtone, notification, alarm, share and track-info
     * groups. onContextItemSelected also handles the download, cache, play, pause, stop, reset and
     * delete groups. In every group the menu item id is the playlist index of the row.
     */
    private static final int GROUP_DOWNLOAD_IMMEDIATELY = 11;
    private static final int GROUP_DOWNLOAD_QUEUED = 12;
    private static final int GROUP_CACHE = 13;
    private static final int GROUP_PLAY = 14;
    private static final int GROUP_PLAY_SECONDARY = 15;
    private static final int GROUP_PAUSE = 16;
    private static final int GROUP_STOP = 17;
    private static final int GROUP_RESET = 18;
    private static final int GROUP_DELETE_CACHED = 19;

    private static boolean enabled = true;

    /**
     * Shared by all instances. isParentReachable asks it whether the "material" parent can be
     * reached.
     */
    private static AndromoActivity.ActivityHelper helper = new AndromoActivity.ActivityHelper();
    /**
     * String resource used for the app label in share text when no track can be described. It is
     * -1 until onCreate resolves it through AppLabels.
     */
    int appLabelId;
    /**
     * The list this activity shows. It can be a separate object from the service's list until
     * onServiceConnected swaps in the service's own object for the same playlist. Whether the two
     * are one object decides how setShuffleMode and syncServicePlaylist treat them.
     */
    private Playlist playlist;
    /**
     * With permissionRequestItem, this holds a set-as-sound request waiting on a permission: the
     * sound type (1 ringtone, 2 notification, 3 alarm) and the playlist index. Both fields are -1
     * when nothing is pending. They carry the request across the rationale dialog, the system
     * settings screen and onRequestPermissionsResult.
     */
    private int permissionRequestCode;
    private int permissionRequestItem;
    /**
     * Set in onServiceConnected from the binder's serviceReference, and cleared in onDestroy. Most
     * handlers check it for null or go through isPlayingPlaylist, which does.
     */
    private AudioService audioService;
    private SeekBar seekBar;
    /**
     * primaryColor tints active controls, and secondaryColor tints inactive ones such as shuffle
     * or repeat when they are off. applyToolbarColors replaces both, from the toolbar theme or
     * from a palette colour.
     */
    private int primaryColor;
    private int secondaryColor;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * The title text last passed to setTrackTitle. Keeping it lets handlers compare it with
     * no_track without reading the view, and lets it be saved across recreation.
     */
    private String statusText;
    private boolean ringtoneMenuEnabled;
    private boolean notificationMenuEnabled;
    private boolean alarmMenuEnabled;
    private boolean shareMenuEnabled;
    private boolean shareActionEnabled;
    private AudioServiceReceiver audioReceiver;
    /**
     * serviceBound becomes true on connection. serviceStartRequested stays true from the first
     * bindService until onStop, so onStart and playTrack do not bind twice, and onStop unbinds
     * even if the connection never completed.
     */
    private boolean serviceBound;
    private boolean serviceStartRequested;
    private LocalBroadcastManager broadcastManager;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * The visibility the blinker applies next to the current-time label. It flips on each run of
     * the blinker.
     */
    private boolean blinkVisible;
    /**
     * Created in the constructor, which Android runs on the main thread, so runnables posted to it
     * touch views safely from background callbacks.
     */
    private final Handler handler;
    int trackInfoScrollY;
    boolean showingTrackInfo;

    /**
     * Text for the track-info dialog (id 2). showTrackInfo fills these fields, and
     * onSaveInstanceState saves them so onPrepareDialog can rebuild the dialog after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private View trackInfoView;
    /**
     * The item whose track info is being fetched. It is set while progress dialog 3 runs, is saved
     * as GettingTrackInfo so onCreate knows a fetch was in progress, and is cleared by
     * showTrackInfo or on cancel.
     */
    AudioItem pendingItem;
    InfoLoadingTask infoTask;
    /**
     * A uri whose stream metadata fetch is remembered as failed. differsFromLastBadHtml compares
     * against it so that dialog 3 goes straight to showTrackInfo with empty data for that stream
     * instead of fetching again.
     */
    volatile String lastBadHtml;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * True when the resource arrays describe a list the playlist manager must expand. The list is
     * then loaded and saved through the manager, reloaded in onRestart, and the refresh action is
     * offered.
     */
    private boolean playlistExpandable;
    private boolean autoPlayFirst;
    private boolean retainingInstance;
    /**
     * refreshItem is the menu's refresh action, set only when needRefreshAction holds.
     * progressPending remembers a request to expand it that arrived before the menu existed, so
     * onCreateOptionsMenu can apply it later.
     */
    private MenuItem refreshItem;
    private boolean progressPending;
    private boolean needRefreshAction;
    private CacheController loadTask;
    private PlaylistCacheTask cacheTask;
    private AudioCacheService cacheService;
    private boolean cacheServiceBound;
    private PlayerType playerType;
    /**
     * A single Toast is reused, so quick repeated taps replace the text instead of queueing
     * several toasts.
     */
    private Toast toast;
    private int swatchColor;
    private int displayRotation;
    /**
     * The AutoPlayTrack index from the launching intent, or -1. It is played once both the list
     * and the service are ready, either in refreshPlaylistView or in onServiceConnected, and is
     * then reset to -1.
     */
    private int autoPlayTrack;
    private ServiceConnection audioConnection;
    private ServiceConnection cacheConnection;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Each run flips the current-time label between visible and invisible, which makes it blink
     * while playback is paused. stopBlinking halts it and leaves the label visible.
     */
    private BlinkHelper blinker = new BlinkHelper(new Runnable() {
        public final void run() {
            if (currentTimeView != null) {
                int visibility = (blinkVisible ? View.VISIBLE : View.INVISIBLE);
                currentTimeView.setVisibility(visibility);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Copies the service position to the seek bar and time label, then reposts itself after 1000
     * ms only while the service is playing, so the loop ends by itself on pause or stop.
     * refreshControls starts it.
     */
    private Runnable progressUpdater = new Runnable() {
        public final void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar != null) {
                int position = audioService.getCurrentPosition();
                // SeekBar clamps -1 to its minimum, so an unknown position shows the start of the
                // bar together with 0:00.
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * -1 marks "unset" for appLabelId, the pending permission request, displayRotation and
     * autoPlayTrack.
     */
    public Audio252034() {
        appLabelId = -1;
        permissionRequestCode = -1;
        permissionRequestItem = -1;
        playerType = PlayerType.STREAM;
        toast = null;
        primaryColor = 0xDFFFFFFF;
        secondaryColor = 0xDFFFFFFF;
        serviceBound = false;
        serviceStartRequested = false;
        ringtoneMenuEnabled = true;
        notificationMenuEnabled = true;
        alarmMenuEnabled = true;
        shareMenuEnabled = true;
        shareActionEnabled = true;
        blinkVisible = false;
        handler = new Handler();
        displayRotation = -1;
        autoPlayTrack = -1;
        // On connection, this installs or adopts the playlist, restores blinking for a service
        // paused on this list, and performs any pending auto-play. The playlist steps need
        // playlist to exist already. onCreate builds it at once only for lists that do not need
        // expanding; otherwise the playlist receiver does it later.
        audioConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName name, IBinder binder) {
                // The binder exposes the service through serviceReference. If get() returns null,
                // audioService stays null and only the control reset and icon updates below run.
                audioService = (AudioService) ((LocalBinder) binder).serviceReference.get();
                serviceBound = true;
                refreshControls();
                if (audioService != null) {
                    if (isPlayingPlaylist() && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                        if (blinker != null) blinker.start();
                    }
                }
                if ((playlist != null) && (audioService != null)) {
                    Playlist newList = audioService.getPlaylist();
                    // A missing or empty service list receives this activity's list, without
                    // autostart. A service already holding the same playlist keeps its object,
                    // which the activity then adopts, along with the adapter. A service holding a
                    // different playlist is left alone.
                    if ((newList == null) || (newList.size() == 0)) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                    } else if (playlist.isSamePlaylist(newList)) {
                        playlist = newList; // Make sure we use the actual object used by the service
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(newList);
                        }
                    }
                    // An index from the launching intent wins over autoPlayFirst. Both are cleared
                    // after one use, so a later reconnect does not start playback again.
                    if (autoPlayTrack >= 0) {
                        playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        autoPlayFirst = false;
                    } else if (autoPlayFirst) {
                        playTrack(0);
                        autoPlayFirst = false;
                    }
                }
                updateShuffleIcon(getShuffleMode());
                updateRepeatIcon(getRepeatMode());
            }

            @Override
            public final void onServiceDisconnected(ComponentName name) {
                serviceBound = false;
            }
        };
        cacheServiceBound = false;
        cacheConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName name, IBinder binder) {
                cacheService = (AudioCacheService) ((LocalBinder) binder).serviceReference.get();
                cacheServiceBound = true;
                cacheService.switchFile("audio_cache.dat");
                cacheService.mergeAndDelete("Audio252034_cache.dat");
            }

            @Override
            public final void onServiceDisconnected(ComponentName name) {
                cacheServiceBound = false;
                loadTask = null;
            }
        };
    }

    /**
     * Builds the share text for one item: the title, followed in parentheses by whichever of
     * album, artist and year are present. For title "T", artist "A" and year "1999", the result is
     * "T (A, 1999)"; with only a title it is just "T". With no title, the URI is used. A non-empty
     * result is passed through the listening_to format string; an item with no text gives "".
     */
    private String describeItem(AudioItem item) {
        String trackDescription = "";
        if (item != null) {
            String trackTitle = item.title;
            String trackAlbum = item.album;
            String trackArtist = item.artist;
            String trackYear = item.year;
            boolean hasTitle = (trackTitle != null) && (trackTitle.length() > 0);
            boolean hasAlbum = (trackAlbum != null) && (trackAlbum.length() > 0);
            boolean hasArtist = (trackArtist != null) && (trackArtist.length() > 0);
            boolean hasYear = (trackYear != null) && (trackYear.length() > 0);
            if (hasTitle) {
                if (hasAlbum || hasArtist || hasYear) {
                    trackDescription += trackTitle + " (";
                    // The album comes first when present, then the artist and the year, each
                    // joined by a comma and a space. Without an album, the artist leads. For
                    // example, title T, album B and year Y give "T (B, Y)".
                    if (hasAlbum) {
                        trackDescription += trackAlbum;
                        if (hasArtist) {
                            trackDescription += ", " + trackArtist;
                        }
                        if (hasYear) {
                            trackDescription += ", " + trackYear;
                        }
                    } else {
                        if (hasArtist) {
                            trackDescription += trackArtist;
                            if (hasYear) {
                                trackDescription += ", " + trackYear;
                            }
                        } else {
                            if (hasYear) {
                                trackDescription += trackYear;
                            }
                        }
                    }
                    trackDescription += ")";
                } else {
                    trackDescription = trackTitle;
                }
                // When isShareableUrl holds, the uri follows after one space, so title T with
                // artist A gives "T (A)", a space, then the uri. An item without a title uses its
                // bare uri whether or not it is shareable.
                if (item.isShareableUrl()) {
                    if (trackDescription.length() > 0) {
                        trackDescription += " ";
                    }
                    trackDescription += item.uri;
                }
            } else {
                String uri = item.uri;
                if ((uri != null) && (uri.length() > 0)) {
                    trackDescription = item.uri;
                }
            }
        }
        return trackDescription.length() > 0 ? getString(R.string.listening_to, trackDescription) : "";
    }

    /**
     * Sets a playlist item as a system sound once WRITE_EXTERNAL_STORAGE is granted. Without the
     * grant, the request is stored in the pending fields and either the rationale dialog or the
     * system prompt is shown. The sound type is the request code, so onRequestPermissionsResult
     * can finish the job. With the grant, setItemAsSound runs at once.
     */
    private void setSoundWithPermission(int type, int item)
    {
        permissionRequestCode = type;
        permissionRequestItem = item;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // The rationale check is true after the user has denied the permission before, so in
            // that case the app's own dialog explains the request before the system prompt
            // appears.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                        // Every outcome but the positive button, including the negative button and
                        // cancellation, drops the pending request.
                        case DialogInterface.BUTTON_POSITIVE:
                            // permissionRequestCode is read when OK is tapped, not when the dialog
                            // is built, so it still carries the type stored at the top of this
                            // method.
                            ActivityCompat.requestPermissions(Audio252034.this, new String[] {
                                "android.permission.WRITE_EXTERNAL_STORAGE"
                            }, permissionRequestCode);
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                            permissionRequestCode = -1;
                            permissionRequestItem = -1;
                            break;

                        default:
                            permissionRequestCode = -1;
                            permissionRequestItem = -1;
                            break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        permissionRequestCode = -1;
                        permissionRequestItem = -1;
                    }
                };
                showConfirmDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
                return;
            }
            // The request code is the type, 1 to 3, which matches the cases handled in
            // onRequestPermissionsResult.
            ActivityCompat.requestPermissions(this, new String[] {
                "android.permission.WRITE_EXTERNAL_STORAGE"
            }, type);
            return;
        }
        // Maps the menu type to a RingtoneManager type: 1 to TYPE_RINGTONE, 2 to
        // TYPE_NOTIFICATION and 3 to TYPE_ALARM. Any other type does nothing.
        switch(type) {
            default:
                break;
            case 1:
                setItemAsSound(item, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                setItemAsSound(item, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                setItemAsSound(item, RingtoneManager.TYPE_ALARM);
                break;
        }
        // The pending request is cleared on the granted path too, so onActivityResult cannot
        // replay a request that has already run.
        permissionRequestCode = -1;
        permissionRequestItem = -1;
    }

    /**
     * Asks Audio252034_PlaylistManager to load the saved playlist file, passing preferredAge as
     * MAX_AGE_MILLISECS. onCreate passes 0 while track info is in progress and 86,400,000
     * otherwise (24 × 3600 × 1000, one day). PlaylistManagerReceiver handles the reply.
     */
    private void loadPlaylist(long preferredAge) {
        Intent intent = new Intent("com.lordator.fullkicaumuraibatu.Audio252034.PlaylistManager.action.LOAD", null, this,
                Audio252034_PlaylistManager.class);
        intent.putExtra("com.lordator.fullkicaumuraibatu.PlaylistManager.extra.FILENAME", "Audio252034_playlist.json");
        intent.putExtra("com.lordator.fullkicaumuraibatu.PlaylistManager.extra.MAX_AGE_MILLISECS", preferredAge);
        startService(intent);
    }

    /**
     * Fills the track-info fields for _item and shows dialog 2. The work is posted to handler, so
     * it runs on the main thread whatever thread calls this. It removes progress dialog 3 first
     * and clears infoTask and pendingItem straight away. Artist, album and year are always
     * emptied, so only the title, stream statistics and description can appear.
     */
    void showTrackInfo(final AudioItem _item, final LoadedTrack track) {
        infoTask = null;
        pendingItem = null;

        Runnable runnable = new Runnable() {
            public final void run() {
                removeDialog(3);
                String dialogText = "";
                String trackTitle;
                // LoadedTrack.empty() is compared by reference, so only the object that method
                // returns counts as "no data". A LoadedTrack with data adds its song title two
                // lines under the item title, followed by the listener and bitrate lines.
                if ((track != null) && (track != LoadedTrack.empty())) {
                    String lineSep = System.getProperty("line.separator");
                    String trackName = track.getSongTitle();
                    if (trackName.length() > 0) {
                        trackTitle = _item.title + lineSep + lineSep + trackName;
                    } else {
                        trackTitle = _item.title;
                    }
                    // A status of 0 shows the offline text, and any other value shows online.
                    int statusId = (track.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline;
                    dialogText += getString(statusId) + lineSep +
                            getString(R.string.metadata_current_listeners, track.currentListeners, track.uniqueListeners) + lineSep +
                            getString(R.string.metadata_peak_listeners, track.peakListeners) + lineSep +
                            getString(R.string.metadata_max_listeners, track.maxListeners) + lineSep +
                            getString(R.string.metadata_bitrate, track.bitrate);
                } else {
                    dialogText = "";
                    trackTitle = _item.title;
                }
                trackInfoTitle = trackTitle;
                trackInfoShoutcast = dialogText;
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = _item.description;
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                showDialog(2);
                differsFromLastBadHtml(_item.uri);
            }
        };
        if (handler != null) {
            handler.post(runnable);
        }
    }

    // Hands the reloaded playlist to the service, keeping its current track where possible.
    private void syncServicePlaylist(Playlist newList) {
        if ((audioService != null) && (newList != null)) {
            Playlist oldList = audioService.getPlaylist();
            // When the service's list is this activity's list, only the playback state is copied.
            // When the service has no list, the new list goes in as it is. In both cases the
            // service's start index is then reset to 0.
            if (oldList != null) {
                if (!oldList.equals(playlist)) {
                    if (!oldList.isSamePlaylist(newList)) {
                        return;
                    }
                    // The current index carries over. It is taken from the old list if that index
                    // still points at the playing item. Otherwise the item is looked up in the new
                    // list, first by indexOf and then by uri. For example, a playing track that
                    // moved from index 3 to index 5 is found again at 5. An index that
                    // isValidIndex rejects, such as -1, is not applied.
                    int currentIndex = oldList.getCurrentIndex();
                    if ((currentIndex == -1) ||
                            !AudioItem.isSameTrack(oldList.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            currentIndex = newList.indexOf(current);
                            if (currentIndex == -1) {
                                currentIndex = newList.indexOfUri(current.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    if (newList.isValidIndex(currentIndex)) {
                        newList.setCurrentIndex(currentIndex);
                    }
                }
                // The new list takes over the service's playback state, so it reports the same
                // state as the list it replaces.
                newList.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newList);
            audioService.startIndex = 0;
        }
    }

    /**
     * SHUFFLE tints the current icon with primaryColor. SEQUENTIAL, and any other mode, restores
     * the shuffle drawable and tints it with the inactive secondaryColor.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIcon = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIcon == null) {
            return;
        }
        switch (shuffleMode) {
            case SHUFFLE:
                shuffleIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                break;
            case SEQUENTIAL:
            default:
                shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                break;
        }
    }

    /**
     * Applies the mode to the activity's list and to the service's list. The service's list is
     * shuffled separately only when it is a different object, so a shared object is not shuffled
     * twice. The mode is saved under PLAYLIST_MODE, which getShuffleMode reads back, and a
     * non-empty toast text is shown.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toast) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist serviceList = null;
        if (audioService != null) {
            serviceList = audioService.getPlaylist();
        }
        if (serviceList != null) {
            serviceList.shuffleMode = shuffleMode;
            if ((shuffleMode == Playlist.ShuffleMode.SHUFFLE) && ((playlist == null) || !serviceList.equals(playlist))) {
                serviceList.shuffle();
            }
        }

        updateShuffleIcon(shuffleMode);

        SharedPreferences sharedPrefs = getPrefs();
        if (sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if ((toast != null) && (toast.length() > 0)) {
            showToast(toast);
        }
    }

    /**
     * OFF shows the plain repeat icon in secondaryColor. ALL_TRACKS shows the same icon in
     * primaryColor, and ONE_TRACK shows the repeat-one icon in primaryColor.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatIcon = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIcon == null) {
            return;
        }
        switch (repeatMode) {
            default:
            case OFF:
                repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                break;
            case ALL_TRACKS:
                repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                // The next line replaces this theme-colour filter, so ALL_TRACKS ends up tinted
                // with primaryColor like ONE_TRACK.
                repeatIcon.setColorFilter(ThemeAttributes.resolveColor(this, R.attr.colorPrimary));
                repeatIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                break;
            case ONE_TRACK:
                repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                repeatIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                break;
        }
    }

    /**
     * Sends the mode to the service, then stores it on the activity's list, updates the icon and
     * saves it under REPEAT_MODE for getRepeatMode. The service gets the mode through
     * setRepeatMode rather than by changing its list object, as setShuffleMode does.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toast) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        SharedPreferences sharedPrefs = getPrefs();
        if (sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if ((toast != null) && (toast.length() > 0)) {
            showToast(toast);
        }
    }

    /**
     * OK and Cancel share one click listener, which tells them apart by its which argument.
     * cancelListener covers the back key or a tap outside the dialog, which fire no button click.
     */
    private void showConfirmDialog(String title, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        (new AlertDialog.Builder(this)).setMessage(title).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Exactly one of play and pause is visible: pause only when isPlaying is true and the service
     * is on this list, play in every other case. The buttons are looked up lazily because they
     * come from the controls stub inflated in onCreate.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean isPlayingPl = isPlaying && isPlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlayingPl) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlayingPl) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }


    /**
     * Returns true unless html is non-null and equal to lastBadHtml. A null argument always counts
     * as different, so it always gets a fetch.
     */
    private boolean differsFromLastBadHtml(String html)
    {
        boolean differs = true;
        if ((html != null) && html.equals(lastBadHtml))
        {
            differs = false;
        }
        return differs;
    }

    /**
     * Used when Settings.System.canWrite is false. OK opens the system write-settings screen for
     * this package with request code 50, and onActivityResult then retries setSoundWithPermission
     * with the stored type and item. Declining or cancelling clears the pending request.
     */
    private void requestWriteSettingsPermission(final int type, final int item) {
        permissionRequestCode = type;
        permissionRequestItem = item;
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.lordator.fullkicaumuraibatu"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        permissionRequestCode = -1;
                        permissionRequestItem = -1;
                        break;
                    default:
                        permissionRequestCode = -1;
                        permissionRequestItem = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                permissionRequestCode = -1;
                permissionRequestItem = -1;
            }
        };

        showConfirmDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
    }

    /**
     * Null or empty messages are ignored. The Toast is created on first use, and later calls only
     * replace its text and show it again.
     */
    private void showToast(final String msg)
    {
        if ((msg != null) && (msg.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * A result of -1 means there is no palette colour. primaryColor then comes from the toolbar
     * theme's text colour, or keeps its old value when the theme attribute is missing. Any other
     * value is used directly.
     */
    private void applyToolbarColors(int result) {
        int themeId;
        if (result == -1) {
            themeId = ThemeAttributes.getResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                primaryColor = ThemeAttributes.getToolbarTextColor(ThemeAttributes.wrap(this, themeId));
            }
        } else {
            primaryColor = result;
        }

        // secondaryColor starts equal to primaryColor and becomes the theme's inactive variant of
        // it when the toolbar theme exists. The transport controls, time labels and title are then
        // tinted.
        secondaryColor = primaryColor;
        themeId = ThemeAttributes.getResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            secondaryColor = ThemeAttributes.getInactiveColor(ThemeAttributes.wrap(this, themeId), primaryColor);
        }

        ImageView playButton = (ImageView)findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView)findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(primaryColor);
        }
        TextView currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(primaryColor);
        }
        ImageView prevButton = (ImageView)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = (ImageView)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleButton = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            // Shuffle and repeat always start in the inactive colour. updateShuffleIcon and
            // updateRepeatIcon apply the active colour when their mode is on, so they must run
            // after this method to show it.
            shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(primaryColor);
        }
    }

    /**
     * Checks the request and hands it to SetRingtoneService with the item, the playlist folder and
     * the RingtoneManager type. A toast refuses it when external storage is not mounted, the index
     * is invalid, the list is missing, or the item is a live stream.
     */
    private void setItemAsSound(int item, int type) {
        String externalStorageState = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(externalStorageState)) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem audioItem = null;
        if (playlist != null) {
            if (playlist.isValidIndex(item)) {
                audioItem = playlist.getItem(item);
            }

            if (audioItem != null) {
                if (!audioItem.type.isLiveStream()) {
                    // Only ringtones need a phone. Notification and alarm sounds skip this check,
                    // and a ringtone on a device with PHONE_TYPE_NONE gets the wifi-only toast.
                    if ((hasPhoneService() || (type != RingtoneManager.TYPE_RINGTONE))) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.lordator.fullkicaumuraibatu.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.lordator.fullkicaumuraibatu.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.lordator.fullkicaumuraibatu.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTimeText(String value) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(value);
        }
    }

    /**
     * Marks index as current, installs this list in the service and sends the service's own play
     * action with TRACK_INDEX. The item is looked up through the adapter, so nothing plays while
     * the list has no adapter or the index is out of range.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        AudioItem item = null;

        PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (playlistAdapter != null) {
            item = playlistAdapter.getItem(index);
        }
        // Returning here comes after setCurrentIndex has already run, so the list's current index
        // still moves even though nothing plays.
        if (item == null) {
            return;
        }

        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);
            String playAction = audioService.getPlayAction();
            Intent intent = new Intent(playAction, null, this, audioService.getClass());
            intent.putExtra("com.lordator.fullkicaumuraibatu.extra.TRACK_INDEX", index);
            startService(intent);
            // Dropping the cached title view makes the next setTrackTitle look it up again.
            trackTitleView = null;
            // When the service is not yet bound, the play intent also serves to bind, and
            // onServiceConnected refreshes the controls once the connection arrives.
            if (!serviceBound) {
                serviceStartRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshControls();
            }
        }
    }

    private void setCurrentTimeText(String value) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(value);
        }
    }

    private static String getEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Only the three RingtoneManager types that setItemAsSound uses are accepted. Any other type
     * throws IllegalArgumentException, so callers must pass one of them.
     */
    private String getSoundTypeName(int type)
    {
        int id = 0;
        switch (type)
        {
        case RingtoneManager.TYPE_NOTIFICATION:
            id = R.string.notification_sound;
            break;

        case RingtoneManager.TYPE_RINGTONE:
            id = R.string.ringtone;
            break;

        case RingtoneManager.TYPE_ALARM:
            id = R.string.alarm_sound;
            break;

        default:
            throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(id);
    }

    /**
     * statusText is updated even when the view cannot be found, so saved state and the no_track
     * comparisons still see the latest text.
     */
    private void setTrackTitle(String value)
    {
        statusText = value;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(value);
        }
    }

    /**
     * Rebuilds the list from the bundled resource arrays. A Playlist with the fixed id and the
     * stored modes, built without loadTracks, is published as the manager's current playlist. The
     * EXPAND intent carries the array ids, the file name and SAVE_AFTER_EXPANDING. The refresh
     * action stays expanded until the EXPANDED broadcast or an ERROR_EXPANDING status collapses
     * it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.lordator.fullkicaumuraibatu.Audio252034.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio252034_PlaylistManager.class);

        // The id matches the one onCreate gives a directly built list, so lists from both paths
        // carry the same playlist id.
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.playlistId = "Audio252034/playlist_732827_633959_252034";
        playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = getRepeatMode();
        playlistExpander.ownerClassName = this.getClass().getName();
        Playlist playlist = playlistExpander.build();
        Audio252034_PlaylistManager.setCurrentPlaylist(playlist);

        intent.putExtra("com.lordator.fullkicaumuraibatu.PlaylistManager.extra.FILES_RES_ID", R.array.Audio252034_track_files);
        intent.putExtra("com.lordator.fullkicaumuraibatu.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio252034_track_titles);
        intent.putExtra("com.lordator.fullkicaumuraibatu.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio252034_track_descriptions);
        intent.putExtra("com.lordator.fullkicaumuraibatu.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio252034_track_types);

        intent.putExtra("com.lordator.fullkicaumuraibatu.PlaylistManager.extra.FILENAME", "Audio252034_playlist.json");
        intent.putExtra("com.lordator.fullkicaumuraibatu.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        updateRefreshItem();
    }

    /**
     * Creates the adapter on the first call and afterwards only swaps its playlist. It then
     * scrolls to the row that savePlaybackPosition stored, or row 0 when none was stored.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audio252034));
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }

        SharedPreferences sharedPrefs = getPreferences(Activity.MODE_PRIVATE);
        if (sharedPrefs != null) {
            int listIndex = sharedPrefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if ((playlist == null) || (audioService == null)) {
            return;
        }

        // A pending auto-play starts only when the service is stopped, or paused on another list.
        // A service paused on this list is left for the user to resume.
        if (autoPlayTrack >= 0) {
            boolean needPlay = playlist.isSamePlaylist(audioService.getPlaylist());
            if ((audioService.isStopped()) || (audioService.isPaused() && !needPlay)) {
                playTrack(autoPlayTrack);
            }
            // autoPlayTrack is cleared even when nothing played, so it fires at most once.
            // autoPlayFirst is cleared the same way after its branch.
            autoPlayTrack = -1;
        } else if (autoPlayFirst) {
            boolean needPlay = playlist.isSamePlaylist(audioService.getPlaylist());
            if ((audioService.isStopped()) || (audioService.isPaused() && !needPlay)) {
                playTrack(0);
            }
        } else {
            return;
        }
        autoPlayFirst = false;
    }

    /**
     * Named preferences that hold the shuffle and repeat modes. The list position uses this
     * activity's own getPreferences file instead.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.lordator.fullkicaumuraibatu.AudioActivity", Activity.MODE_PRIVATE);
    }

    /**
     * Reads REPEAT_MODE, defaulting to OFF. Enum valueOf never returns null, so the fallbacks to
     * the list, the service or OFF run only when the preferences object is null. A stored name
     * that is not a RepeatMode constant throws IllegalArgumentException.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences sharedPrefs = getPrefs();

        Playlist.RepeatMode result = null;
        if (sharedPrefs != null) {
            result = Playlist.RepeatMode.valueOf(sharedPrefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (result == null) {
            if (playlist != null) {
                result = playlist.repeatMode;
            } else if (audioService != null) {
                result = audioService.getRepeatMode();
            } else {
                result = Playlist.RepeatMode.OFF;
            }
        }

        return result;
    }

    /**
     * Works like getRepeatMode, using the PLAYLIST_MODE key with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences sharedPrefs = getPrefs();

        Playlist.ShuffleMode result = null;
        if (sharedPrefs != null) {
            result = Playlist.ShuffleMode.valueOf(sharedPrefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            } else if (audioService != null) {
                result = audioService.getShuffleMode();
            } else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return result;
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, so refreshPlaylistView
     * can scroll back to it. With a playlist, it also stores the list's playback state name and
     * current index. onPause and the refresh action call it.
     */
    private void savePlaybackPosition() {
        if (layoutManager == null) {
            return;
        }
        int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (listIndex == RecyclerView.NO_POSITION) {
            listIndex = 0;
        }

        SharedPreferences sharedPrefs = getPreferences(Activity.MODE_PRIVATE);
        if (sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", listIndex);
                if (playlist != null) {
                    editor.putString("playerState", playlist.playbackState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * The central check for most handlers: true only when the service is bound and is playing a
     * list that isSamePlaylist as this activity's list.
     */
    private boolean isPlayingPlaylist() {
        return (audioService != null) &&
                (playlist != null) &&
                (playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Below API 23 (M), writing system settings needs no runtime grant, so the result is true.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * A missing TelephonyManager counts as having phone service. Only PHONE_TYPE_NONE reports
     * false, and that hides the ringtone menu entry and blocks ringtones in setItemAsSound.
     */
    private boolean hasPhoneService() {
        boolean available = false;
        TelephonyManager telService = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        if ((telService == null) || (telService.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE)) {
            available = true;
        }
        return available;
    }

    /**
     * Expands the refresh action's view. If the menu is not built yet, progressPending lets
     * onCreateOptionsMenu expand it later.
     */
    private void updateRefreshItem() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    private void collapseRefreshItem() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        progressPending = false;
    }

    /**
     * Re-reads everything from the service. If the service is absent or playing another list, the
     * controls are disabled and reset to 0:00 and no_track. Otherwise the seek bar's maximum
     * becomes the duration, position and total time are shown (-1 shows 0:00), the progress loop
     * starts if playing, and a seek listener is installed.
     */
    private void refreshControls()
    {
        // The seek bar is looked up on each call because onStop nulls it.
        seekBar = (SeekBar)findViewById(R.id.seekbar);

        if (seekBar == null) {
            return;
        }

        if ((audioService == null) || !isPlayingPlaylist()) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            return;
        }
        seekBar.setEnabled(true);
        if (audioService.hasTrack()) {
            seekBar.setMax(audioService.getDuration());
            // A title that is already shown and differs from no_track is kept, so error text or a
            // restored status is not overwritten on every refresh.
            if ((trackTitleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track))) {
                setTrackTitle(audioService.getNowPlayingText());
            }
            String positionStr;
            int position = audioService.getCurrentPosition();
            if (position != -1) {
                seekBar.setProgress(position);
                positionStr = TimeFormatter.format(position);
            } else {
                seekBar.setProgress(0);
                positionStr = "0:00";
            }
            setCurrentTimeText(positionStr);
            String totalTime;
            int duration = audioService.getDuration();
            if (duration != -1) {
                totalTime = TimeFormatter.format(duration);
            } else {
                totalTime = "0:00";
            }
            setTotalTimeText(totalTime);
            // This is where the one-second progress loop starts. progressUpdater keeps it going
            // only while the service reports playing.
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        } else {
            seekBar.setProgress(0);
        }
        // Only user drags seek. setProgress calls from the updater and the receivers pass fromUser
        // false, so they never feed back into seekTo. The time label follows the drag even when
        // the service is playing another list.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if ((fromUser) && (audioService != null)) {
                    if (isPlayingPlaylist()) {
                        audioService.seekTo(progress);
                    }
                    setCurrentTimeText(TimeFormatter.format(progress));
                }
            }

            @Override
            public final void onStartTrackingTouch(SeekBar seekBar) {}

            @Override
            public final void onStopTrackingTouch(SeekBar seekbar) {}

        });
        boolean isPlayingPl = audioService.isPlaying();
        updatePlayPauseButtons(isPlayingPl);
        return;
    }

    /**
     * Publishes the activity's list as the manager's current playlist before starting the SAVE
     * intent, because the intent carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.lordator.fullkicaumuraibatu.Audio252034.PlaylistManager.action.SAVE", null, this,
                Audio252034_PlaylistManager.class);
        intent.putExtra("com.lordator.fullkicaumuraibatu.PlaylistManager.extra.FILENAME", "Audio252034_playlist.json");
        Audio252034_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Does nothing until currentTimeView has been looked up, so calls made before the first
     * setCurrentTimeText leave the blinker running.
     */
    private void stopBlinking() {
        if ((blinker != null) && (currentTimeView != null)) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Negative indexes are ignored. Any other index plays through playTrack, which also handles an
     * index the adapter cannot resolve.
     */
    @Override
    public void onItemClick(int index) {
        if (index < 0) {
            return;
        }
        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the row menu. Every entry's id is the row index, which onContextItemSelected reads
     * back. Ringtone also needs phone service. A null item still gets the sound and share entries,
     * under a generic header and without track info.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index) {
        if ((playlist != null) && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(GROUP_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneMenuEnabled && hasPhoneService()) {
                int title = R.string.audio_context_menu_ringtone;
                menu.add(GROUP_RINGTONE, index, 0, title);
            }
            if (notificationMenuEnabled) {
                int title = R.string.audio_context_menu_notification_sound;
                menu.add(GROUP_NOTIFICATION, index, 0, title);
            }
            if (alarmMenuEnabled) {
                int title = R.string.audio_context_menu_alarm_sound;
                menu.add(GROUP_ALARM, index, 0, title);
            }
            if (shareMenuEnabled) {
                int title = R.string.audio_context_menu_share;
                menu.add(GROUP_SHARE, index, 0, title);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio252034_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        boolean isParentReachable = true;

        isParentReachable = helper.isReachable(this, "material");

        return isParentReachable;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Code 50 is the write-settings screen opened by requestWriteSettingsPermission. If the grant
     * now holds, the stored request restarts through setSoundWithPermission, which may still ask
     * for storage permission. Otherwise the request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((permissionRequestCode != -1) && (permissionRequestItem != -1)) {
                    setSoundWithPermission(permissionRequestCode, permissionRequestItem);
                }
            }
            else
            {
                permissionRequestCode = -1;
                permissionRequestItem = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Play installs this list in the service and sends its play action for the list's current
     * index, or 0 without a list. Prev and next go through the service only while it plays this
     * list; otherwise they just move the local current index and redraw. Shuffle toggles between
     * its two modes, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each with a
     * toast.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }

        switch (v.getId()) {
            case R.id.play:
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    String playAction = audioService.getPlayAction();
                    Intent intent = new Intent(playAction, null, this, audioService.getClass());
                    // PLAYER_TYPE 0 is sent here just as onStart and the download path send it.
                    int index = (playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.lordator.fullkicaumuraibatu.extra.TRACK_INDEX", index);
                    intent.putExtra("com.lordator.fullkicaumuraibatu.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;
            case R.id.pause:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.prev:
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.next:
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.indicator_shuffle:
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;
            case R.id.indicator_repeat:
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
                break;
        }
    }

    /**
     * The item id is the playlist index set when the menu was built, and -1 goes to the
     * superclass. The group decides the action. Each handled group returns true even when its
     * checks fail and nothing happens.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        AudioItem ai;
        boolean isLive;
        Intent intent;

        int group = item.getGroupId();
        switch (group) {
            case GROUP_RINGTONE:
                if (ringtoneMenuEnabled) {
                    // Setting a system sound first needs WRITE_SETTINGS on API 23 and later, then
                    // storage permission inside setSoundWithPermission. The same pattern repeats
                    // for notification (2) and alarm (3).
                    if (canWriteSettings()) {
                        setSoundWithPermission(1, index);
                    } else {
                        requestWriteSettingsPermission(1, index);
                    }
                }
                break;
            case GROUP_NOTIFICATION:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(2, index);
                    } else {
                        requestWriteSettingsPermission(2, index);
                    }
                }
                break;
            case GROUP_ALARM:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(3, index);
                    } else {
                        requestWriteSettingsPermission(3, index);
                    }
                }
                break;
            case GROUP_SHARE:
                if (shareMenuEnabled) {
                    intent = null;
                    if (playlist != null) {
                        ai = playlist.getItem(index);
                        if (ai != null) {
                            String trackDescription = describeItem(ai);
                            // When describeItem yields nothing, the share says the user is
                            // listening to the app label.
                            if (trackDescription.length() == 0) {
                                trackDescription = getString(R.string.listening_to, AppLabels.getLabel(this, appLabelId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, trackDescription);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            case GROUP_DOWNLOAD_IMMEDIATELY:
                if (playlist != null) {
                    ai = playlist.getItem(index);
                    if ((ai != null) && ai.isCacheable()) {
                        if (!ai.type.isLiveStream()) {
                            // A PendingIntent for the service's PLAY action is built and handed to
                            // the download as its autoplay intent. It carries the index, list id,
                            // manager action prefix, title and a nested load-playlist
                            // PendingIntent. Separate request codes from RequestCodeGenerator keep
                            // the two PendingIntents from being matched to each other.
                            final int requestCode = RequestCodeGenerator.next();
                            Playlist currentList = playlist;
                            final String title = ai.title;
                            Intent i = new Intent("com.lordator.fullkicaumuraibatu.audio.action.PLAY", null,
                                    this, AudioService.class);
                            i.putExtra("com.lordator.fullkicaumuraibatu.extra.TRACK_INDEX", index);
                            i.putExtra("com.lordator.fullkicaumuraibatu.extra.PLAYER_TYPE", 0);
                            if (currentList != null) {
                                i.putExtra("com.lordator.fullkicaumuraibatu.extra.PLAYLIST_ID", currentList.id);
                            }
                            i.putExtra("com.lordator.fullkicaumuraibatu.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio252034_PlaylistManager.getActionPrefix());
                            if ((title != null) && !title.isEmpty()) {
                                i.putExtra("com.lordator.fullkicaumuraibatu.extra.TITLE", title);
                            }
                            Intent si = Audio252034_PlaylistManager.createLoadIntent(this, "Audio252034_playlist.json");
                            PendingIntent spi = PendingIntent.getService(this, RequestCodeGenerator.next(), si, 0);
                            i.putExtra("com.lordator.fullkicaumuraibatu.extra.PLAYLIST_LOAD_INTENT", spi);
                            PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, i, 0);
                            if (pendingIntent != null) {
                                // With a bound cache service the download starts directly.
                                // Otherwise the same job goes to AudioCacheService as an intent
                                // with AUTOPLAY true and the same PendingIntent.
                                if (cacheService != null) {
                                    cacheService.download(ai.uri, false, true, pendingIntent);
                                } else {
                                    Intent diskCacheIntent = new Intent("com.lordator.fullkicaumuraibatu.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                                    diskCacheIntent.putExtra("com.lordator.fullkicaumuraibatu.extra.FROM_URI", ai.uri);
                                    diskCacheIntent.putExtra("com.lordator.fullkicaumuraibatu.extra.AUTOPLAY", true);
                                    diskCacheIntent.putExtra("com.lordator.fullkicaumuraibatu.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(diskCacheIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                break;
            case GROUP_CACHE:
                // Cancelling needs a bound cache service. Unlike download and delete, this group
                // has no intent fallback.
                if ((playlist != null) && (cacheService != null)) {
                    ai = playlist.getItem(index);
                    if (ai != null) {
                        cacheService.cancelDownload(ai.uri);
                    }
                }
                break;
            case GROUP_DELETE_CACHED:
                if (playlist != null) {
                    ai = playlist.getItem(index);
                    if (ai != null) {
                        if (cacheService != null) {
                            cacheService.deleteCached(ai.uri);
                        } else {
                            intent = new Intent("com.lordator.fullkicaumuraibatu.AudioCache.action.DELETE", null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.lordator.fullkicaumuraibatu.extra.FROM_URI", ai.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            case GROUP_DOWNLOAD_QUEUED:
                if (playlist != null) {
                    ai = playlist.getItem(index);
                    if ((ai != null) && ai.isCacheable()) {
                        if (!ai.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.queueDownload(ai.uri);
                            } else {
                                intent = new Intent("com.lordator.fullkicaumuraibatu.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.lordator.fullkicaumuraibatu.extra.FROM_URI", ai.uri);
                                intent.putExtra("com.lordator.fullkicaumuraibatu.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                }
                break;
            // Stores the item and opens progress dialog 3. onPrepareDialog then starts the fetch
            // and reads pendingItem.
            case GROUP_TRACK_INFO:
                if (playlist != null) {
                    ai = playlist.getItem(index);
                    if (ai != null) {
                        isLive = ai.type.isLiveStream();
                        pendingItem = ai;
                        showDialog(3);
                    }
                }
                break;
            case GROUP_PLAY:
            case GROUP_PLAY_SECONDARY:
                playTrack(index);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            // Resets saved progress to 0. For the service's current item it also seeks the service
            // to 0, and counts as changed even without a cache service. Any other item needs the
            // cache service to record the reset.
            case GROUP_RESET:
                if ((audioService != null) && (playlist != null)) {
                    boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(index);
                    boolean changed = false;
                    if (isCurrent) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.updateProgress(playlist.getUri(index), 0);
                        }
                        changed = true;
                    } else {
                        if (cacheService != null) {
                            cacheService.updateProgress(playlist.getUri(index), 0);
                            changed = true;
                        }
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case GROUP_STOP:
                // Stop and pause act only on the row that is the service's current item on this
                // list. Other rows do nothing.
                if ((audioService != null) && (playlist != null)) {
                    boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(index);
                    if (isCurrent) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case GROUP_PAUSE:
                if ((audioService != null) && (playlist != null)) {
                    boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(index);
                    if (isCurrent) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Inflates the controls stub, wires the buttons, then restores the track-info and refresh
     * state from the bundle. The playlist comes from one of three paths. An expandable list is
     * loaded from the manager's file; otherwise it is built directly from the resource arrays.
     * When the manager is already loading or expanding, its broadcast fills the list later.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio252034_activity_title);

        // The controls come from a ViewStub, so the play, pause and other buttons exist only after
        // inflate. That is why the lazy lookups elsewhere tolerate null.
        ViewStub controls = (ViewStub)findViewById(R.id.music_controls);
        if (controls != null) {
            controls.setLayoutResource(R.layout.music_controls);
            // View.NO_ID leaves the inflated view with the id from its own layout.
            controls.setInflatedId(View.NO_ID);
            View inflated = controls.inflate();
            if (inflated == null) {
                controls.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton ib = (ImageButton)findViewById(R.id.prev);
        if (ib != null) {
            ib.setOnClickListener(this);
        }
        ib = (ImageButton)findViewById(R.id.next);
        if (ib != null) {
            ib.setOnClickListener(this);
        }
        ib = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (ib != null) {
            ib.setOnClickListener(this);
        }
        ib = (ImageButton)findViewById(R.id.indicator_repeat);
        if (ib != null) {
            ib.setOnClickListener(this);
        }

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appLabelId == -1) {
            appLabelId = AppLabels.getLabelId(this);
        }

        // The local flag also becomes true when a track-info fetch was in progress. That makes the
        // load below ask for a max age of 0.
        boolean showingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                showingTrackInfo = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // Auto-play extras are read only on a fresh start, so recreation after rotation does not
        // start the track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayFirst = false;
        // While the manager is busy, playlist stays null here, and PlaylistManagerReceiver
        // supplies it when the result arrives.
        if (!Audio252034_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio252034_track_types, R.array.Audio252034_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 24 × 3600 × 1000 is 86,400,000 ms, one day.
                loadPlaylist(showingTrackInfo ? 0l : (24 * 3600 * 1000l));
            } else {
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.playlistId = "Audio252034/playlist_732827_633959_252034";

                playlistExpander = playlistExpander.loadTracks(this,
                        R.array.Audio252034_track_files,
                        R.array.Audio252034_track_titles,
                        R.array.Audio252034_track_descriptions,
                        R.array.Audio252034_track_types);

                playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                playlistExpander.shuffleMode = getShuffleMode();
                playlistExpander.repeatMode = getRepeatMode();
                playlistExpander.ownerClassName = this.getClass().getName();
                playlist = playlistExpander.build();
                refreshPlaylistView();
            }
        } else {
            // After recreation the expandable flag was restored from the bundle, so it is
            // recomputed only on a fresh start.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio252034_track_types, R.array.Audio252034_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio252034_PlaylistManager.isExpanding(this)) {
                updateRefreshItem();
            }
        }

        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        findViewById(R.id.contentAdLayout);
        AdHelper.loadAds();

        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Passing -1 takes the toolbar theme's text colour. onToolbarSwatchReady may recolour the
        // controls later with a palette colour.
        applyToolbarColors(-1);
    }

    /**
     * Dialog 2 shows track info, and onPrepareDialog fills it from the trackInfo fields. Closing
     * it with OK or by cancelling clears showingTrackInfo. Dialog 3 is an indeterminate progress
     * dialog whose cancel stops the running info task.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        AlertDialog.Builder builder;

        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                // The view is inflated without a parent because the AlertDialog hosts it.
                // trackInfoView is kept so onPrepareDialog and onSaveInstanceState can reach its
                // children.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title).setView(trackInfoView);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                };
                builder.setPositiveButton(android.R.string.ok, listener);
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                };
                builder.setOnCancelListener(cancelListener);
                dialog = builder.create();
                break;
            case 3:
                dialog = new ProgressDialog(this);
                ((ProgressDialog)dialog).setMessage(getString(R.string.getting_track_info));
                ((ProgressDialog)dialog).setIndeterminate(true);
                DialogInterface.OnCancelListener progressCancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cleanup happens only when a task exists. removeDialog makes the next
                        // showDialog(3) build a new dialog.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                };
                dialog.setOnCancelListener(progressCancelListener);
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Share is either forced into the toolbar or removed. Refresh is kept only when
     * needRefreshAction holds, and an expand request that arrived earlier is applied now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // refreshItem is captured here so updateRefreshItem and collapseRefreshItem can act on it.
        // Without refresh it is nulled, and those calls only update progressPending.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                updateRefreshItem();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        findViewById(R.id.contentAdLayout);
        AdHelper.loadAds();
    }

    @Override
    protected void onDestroy()
    {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Handles the options menu. Share, refresh, stop and goto_current_track return true, and
     * repeat entries return true only with a playlist. Shuffle entries return false, so the
     * superclass also sees them; any item the superclass claims returns true.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        Playlist.ShuffleMode shuffleMode;
        boolean result = false;

        int itemId = item.getItemId();
        Playlist.RepeatMode repeatMode;
        switch (itemId) {
            case R.id.share:
                String trackDescription = "";
                // Share prefers the service's now-playing text and shareable uri. Without a loaded
                // track it describes the list's current item through describeItem, and with
                // neither it falls back to the app label.
                if ((audioService != null) && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if ((title != null) && (title.length() > 0) &&
                            !title.equals(getString(R.string.no_track))) {
                        trackDescription = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) && currentItem.isShareableUrl()) {
                        if (trackDescription.length() > 0) {
                            trackDescription += " ";
                        }
                        trackDescription += currentItem.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    trackDescription = describeItem(currentItem);
                }
                if (trackDescription.length() == 0) {
                    trackDescription = getString(R.string.listening_to, AppLabels.getLabel(this, appLabelId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, trackDescription);
                startActivity(intent);

                result = true;
                break;

            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                result = false;
                break;

            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                result = false;
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    result = true;
                } else {
                    result = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    result = true;
                } else {
                    result = false;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    result = true;
                } else {
                    result = false;
                }
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                result = true;
                break;

            // The scroll position is saved first, so refreshPlaylistView can restore it when the
            // expanded list arrives.
            case R.id.refresh:
                savePlaybackPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                result = true;
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;
        }

        if (!result) {
            boolean isSelected = super.onOptionsItemSelected(item);
            if (isSelected) {
                return true;
            }
        }

        return result;
    }

    /**
     * Saving the list row here keeps it even if the process is killed while the activity is in the
     * background.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        savePlaybackPosition();
        retainingInstance = false;
    }

    /**
     * Dialog 2 fills each section and hides its heading, divider and text together when the value
     * is empty. Dialog 3 starts the fetch for pendingItem. Live streams get a metadata task unless
     * their uri failed before, assets are opened from the playlist folder, and other items are
     * read by uri.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2:
                // Filling only while showingTrackInfo holds keeps a dialog restored by the system
                // from showing stale fields after it was dismissed.
                if (showingTrackInfo && (trackInfoView != null)) {
                    // Title
                    TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        String titleText;
                        if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                            titleText = trackInfoTitle;
                        } else {
                            titleText = getString(R.string.track_has_no_title);
                        }
                        titleView.setText(titleText);
                    }
                    // Artist
                    View infoLine = trackInfoView.findViewById(R.id.artist_heading);
                    View divider = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (infoLine != null) {
                            infoLine.setVisibility(View.VISIBLE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if (artistView != null) {
                            artistView.setText(trackInfoArtist);
                            artistView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (infoLine != null) {
                            infoLine.setVisibility(View.GONE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }
                        if (artistView != null) {
                            artistView.setVisibility(View.GONE);
                        }
                    }
                    // Album
                    infoLine = trackInfoView.findViewById(R.id.album_heading);
                    divider = trackInfoView.findViewById(R.id.album_line);
                    TextView albumView = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (infoLine != null) {
                            infoLine.setVisibility(View.VISIBLE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if (albumView != null) {
                            albumView.setText(trackInfoAlbum);
                            albumView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (infoLine != null) {
                            infoLine.setVisibility(View.GONE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }
                        if (albumView != null) {
                            albumView.setVisibility(View.GONE);
                        }
                    }
                    // Year
                    infoLine = trackInfoView.findViewById(R.id.year_heading);
                    divider = trackInfoView.findViewById(R.id.year_line);
                    TextView yearView = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (infoLine != null) {
                            infoLine.setVisibility(View.VISIBLE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if (yearView != null) {
                            yearView.setText(trackInfoYear);
                            yearView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (infoLine != null) {
                            infoLine.setVisibility(View.GONE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }
                        if (yearView != null) {
                            yearView.setVisibility(View.GONE);
                        }
                    }
                    // Shoutcast info
                    infoLine = trackInfoView.findViewById(R.id.shoutcast_heading);
                    divider = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (infoLine != null) {
                            infoLine.setVisibility(View.VISIBLE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastView != null) {
                            shoutcastView.setText(trackInfoShoutcast);
                            shoutcastView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (infoLine != null) {
                            infoLine.setVisibility(View.GONE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }
                        if (shoutcastView != null) {
                            shoutcastView.setVisibility(View.GONE);
                        }
                    }
                    // Description
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    divider = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionView = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if (descriptionView != null) {
                            descriptionView.setText(trackInfoDescription);
                            descriptionView.setVisibility(View.VISIBLE);

                            // The scroll is posted so it runs after layout, which restores the
                            // offset saved in onSaveInstanceState.
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                Runnable runnable = new Runnable() {
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                };
                                scrollView.post(runnable);
                            }
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }
                        if (descriptionView != null) {
                            descriptionView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case 3:
                if (pendingItem != null) {
                    // pendingItem stays set while the task runs, so it is saved on rotation.
                    // showTrackInfo or the cancel listener clears it.
                    final AudioItem item = pendingItem; // Used in callbacks; must be final
                    boolean isLive = item.type.isLiveStream();
                    // A live stream whose uri matches lastBadHtml skips the fetch and shows the
                    // dialog with no stream data.
                    if (isLive) {
                        if (differsFromLastBadHtml(item.uri)) {
                            pendingItem = item;
                            MetadataFetchTask metadataTask = new MetadataFetchTask(new Audio252034StreamInfoCallback(this, item));
                            infoTask = metadataTask;
                            metadataTask.execute(item.uri);
                        } else {
                            showTrackInfo(item, LoadedTrack.empty());
                        }
                        break;
                    }
                    pendingItem = item;
                    TrackInfoListener ll = new Audio252034FileInfoListener(this, item);

                    if (item.isAsset()) {
                        FileInfoTask assetTask = new FileInfoTask(ll);
                        infoTask = assetTask;
                        try {
                            // The asset path is the folder, a slash, then the uri, or the bare uri
                            // when the folder is null or empty. For example, folder "audio" and
                            // uri "a.mp3" open "audio/a.mp3".
                            String folder = playlist != null ? playlist.folder : null;
                            String fName = item.uri;
                            String folderAndFileName = fName;

                            if (folder != null) {
                                if (!"".equals(folder))
                                    folderAndFileName = folder + "/" + fName;
                            }
                            AssetFileDescriptor assetDescriptor = getAssets().openFd(folderAndFileName);
                            assetTask.execute(assetDescriptor);
                        }
                        catch(IOException iex) {
                            // An asset that cannot be opened clears the task state and posts
                            // Audio252034ItemInfoRunnable for the item instead.
                            iex.printStackTrace();
                            infoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Audio252034ItemInfoRunnable(this, item));
                            }
                        }
                        break;
                    }
                    FileInfoTask fileTask = new FileInfoTask(ll);
                    infoTask = fileTask;
                    fileTask.execute(item.uri);
                } else {
                    // With no pending item, as after a cancel, there is nothing to fetch, and an
                    // error runnable is posted.
                    if (handler != null) {
                        handler.post(new Audio252034InfoErrorRunnable(this));
                    }
                }
                break;
        }
    }

    /**
     * Checks the submenu entries that match the stored modes each time the menu is shown. Any
     * shuffle mode other than SEQUENTIAL checks "on", and any repeat mode the switch does not list
     * checks "off".
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null)
        {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null)
            {
                int itemId = R.id.shuffle_mode_off;
                if (getShuffleMode() != Playlist.ShuffleMode.SEQUENTIAL) {
                    itemId = R.id.shuffle_mode_on;
                }
                item = subMenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null)
        {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null)
            {
                int itemId = R.id.repeat_mode_off;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    default:
                    case OFF:
                        break;
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                }
                item = subMenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 are the sound types from setSoundWithPermission and map to
     * RingtoneManager types 1, 2 and 4. The pending request is cleared afterwards for every code,
     * including ones passed on to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int grantResults[])
    {
        switch (requestCode) {
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;

            case 1:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setItemAsSound(permissionRequestItem, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setItemAsSound(permissionRequestItem, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setItemAsSound(permissionRequestItem, RingtoneManager.TYPE_ALARM);
                }
                break;
        }
        permissionRequestCode = -1;
        permissionRequestItem = -1;
    }

    /**
     * For expandable lists, the manager's stored status picks the refresh. EXPANDED rebuilds from
     * the resource arrays, and SAVED reloads the file with a one-day max age (86,400,000 ms). Any
     * other status leaves the list as it is.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.resume();
            PlaylistStatus plStatus = Audio252034_PlaylistManager.readStatus(this);
            if (plStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (plStatus == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 3600 * 1000l);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }


    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves what onCreate reads back, under the same keys.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // pendingItem is saved only when set. onCreate treats a restored item as a fetch still in
        // progress.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // Save scroll position
        if (showingTrackInfo && (trackInfoView != null)) {
            // The scroll offset is read from the live dialog view only while track info is
            // showing. Otherwise no offset is written, and onCreate falls back to 0.
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        // Save track info
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the audio service at most once per start, registers the three local receivers if not
     * yet registered, and refreshes the controls. The player type is read again from preferences
     * on each start.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // BIND_AUTO_CREATE creates the service if needed. Setting serviceStartRequested first
        // stops playTrack from binding a second time before the connection arrives.
        if (!serviceBound && !serviceStartRequested) {
            serviceStartRequested = true;
            Intent audioIntent = new Intent("com.lordator.fullkicaumuraibatu.audio.action.START", null, this,
                    AudioService.class);
            audioIntent.putExtra("com.lordator.fullkicaumuraibatu.extra.PLAYER_TYPE", 0);
            bindService(audioIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created only while its field is null, and onStop nulls it, so a
        // start-stop cycle registers each receiver exactly once.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lordator.fullkicaumuraibatu.broadcast.STATE_CHANGED");
            filter.addAction("com.lordator.fullkicaumuraibatu.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.lordator.fullkicaumuraibatu.broadcast.POSITION_CHANGED");
            filter.addAction("com.lordator.fullkicaumuraibatu.broadcast.TRACK_CHANGED");
            filter.addAction("com.lordator.fullkicaumuraibatu.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter rtFilter = new IntentFilter("com.lordator.fullkicaumuraibatu.SetRingtoneService.RINGTONE_SET");
            rtFilter.addAction("com.lordator.fullkicaumuraibatu.SetRingtoneService.ERROR");
            rtFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, rtFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.lordator.fullkicaumuraibatu.Audio252034.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.lordator.fullkicaumuraibatu.Audio252034.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.lordator.fullkicaumuraibatu.Audio252034.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.lordator.fullkicaumuraibatu.Audio252034.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.lordator.fullkicaumuraibatu.Audio252034.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }

        refreshControls();
    }

    /**
     * Saves an expandable list unless the manager is still saving or expanding, cancels the cache
     * task, and drops cached views. The receivers are unregistered, so broadcasts sent while
     * stopped are missed, and onServiceConnected plus refreshControls bring the screen up to date
     * on the next start.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        // Skipping the save while the manager is busy keeps this save from overlapping one already
        // running in the manager.
        if (playlistExpandable) {
            if (!Audio252034_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // The paused blinker stops here and starts again when the service connects.
        stopBlinking();
        // The service is unbound even when only a bind was requested, because bindService
        // registers the connection at once. Both flags reset, so onStart binds again.
        if (serviceBound || serviceStartRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceStartRequested = false;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // These views are looked up again on the next start by setTrackTitle and refreshControls.
        trackTitleView = null;
        seekBar = null;
        collapseRefreshItem();
    }

    /**
     * A swatch of -1 leaves the controls background unchanged. themeColor goes to
     * applyToolbarColors, where -1 means the theme's text colour.
     */
    @Override
    protected void onToolbarSwatchReady(int swatch, int themeColor)
    {
        LinearLayout ll;
        if (swatch != -1) {
            swatchColor = swatch;
            ll = (LinearLayout)findViewById(R.id.music_controls);
            if (ll != null) ll.setBackgroundColor(swatchColor);
        }
        applyToolbarColors(themeColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Supplies the layout, which must contain the music_controls stub, the recycler list and the
     * contentAdLayout view that onCreate looks up.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

}
