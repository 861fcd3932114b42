/*
 * Shows one fixed audio playlist as a scrolling list, with a control tray (play, pause, previous,
 * next, shuffle, repeat, seek bar, elapsed and total time, track title) that drives a bound
 * AudioService. Playback commands go to the service as startService intents, and the service's
 * state comes back as local broadcasts handled by AudioServiceReceiver, which repaints the tray
 * only while the service holds this same playlist. Loading, expanding and saving the playlist run
 * in Audio252018_PlaylistManager; its broadcasts swap the new playlist in, align it with the
 * service's current track and redraw the list. Shuffle and repeat modes live in shared preferences
 * and are copied onto both the local playlist and the service's playlist. A long-press menu per
 * track offers a details dialog, sharing, cache actions, and setting the track as ringtone,
 * notification or alarm sound behind a two-step permission flow.
 */
package com.lordator.fullkicaumuraibatu;

import android.Manifest;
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
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Parcelable;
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

/**
 * The three listener interfaces let the same object serve the tray buttons (onClick), row taps
 * (onItemClick) and the per-row long-press menu (onCreateItemContextMenu); refreshPlaylistView
 * passes this activity to PlaylistAdapter for all three roles.
 */
public class Audio252018 extends AndromoActivity
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuCreator {

    private static boolean debugEnabled = true;

    // *** Menu groups ***
    private static final int GROUP_INFO = 6;

    // *** Dialogs ***
    private static final int DIALOG_INFO = 2;
    /**
     * Ids for the legacy showDialog, onCreateDialog and onPrepareDialog trio. DIALOG_PROGRESS is
     * shown first while track details are fetched; showTrackInfo removes it and shows DIALOG_INFO
     * with the results.
     */
    private static final int DIALOG_PROGRESS = 3;

    // *** Helpers ***
    private static AndromoActivity.ActivityHelper parentChecker;

    /**
     * Used twice with the same "listIndex" preference: savePlaylistState reads the first fully
     * visible row from it, and refreshPlaylistView scrolls back to that row.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * Set in onCreate; onClick, playTrack, refreshPlaybackUi and the receivers call getAdapter on
     * it directly, so it must be assigned before any of them can run.
     */
    protected RecyclerView recyclerView;

    /**
     * -1 means not yet resolved; onCreate fills it from AppLabels.
     */
    int appLabelId = -1;
    /**
     * Only set when onToolbarSwatchReady receives a swatch other than -1; it is then painted as
     * the background of the music_controls tray.
     */
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. It survives
     * recreation through the "StatusText" key, and refreshPlaybackUi and the Stopped branch
     * compare it with the no_track string to decide whether to overwrite the title.
     */
    private String statusText;

    /**
     * Content view of the details dialog, captured in onCreateDialog so onPrepareDialog can fill
     * its fields and onSaveInstanceState can read its scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the details dialog; saved in onSaveInstanceState, reapplied in
     * onPrepareDialog after layout, and reset to 0 whenever showTrackInfo fills new details.
     */
    int trackInfoScrollY;
    /**
     * The five texts shown by the details dialog. For each of artist, album, year, stream status
     * and description, a null or empty value hides its heading, divider line and text; an empty
     * title shows the track_has_no_title string instead.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    /**
     * Multi-line stream status block built in showTrackInfo from the fetched listener counts and
     * bitrate; set to an empty string for files, which hides that section.
     */
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Item whose details are being fetched. onContextItemSelected sets it before showing the
     * progress dialog, onPrepareDialog reads it to start the fetch, and showTrackInfo, the
     * progress cancel listener and onDestroy clear it. It is saved as a Parcelable, so a
     * recreation during a fetch restores it and marks the details dialog as showing.
     */
    AudioItem pendingItem;
    /**
     * Running fetch started by onPrepareDialog; cancelled with interruption when the progress
     * dialog is cancelled and in onDestroy, and cleared by showTrackInfo.
     */
    InfoLoadingTask infoTask;
    /**
     * Stream uri compared by hasNewBadHtml; a live item whose uri equals this value skips the
     * metadata fetch and shows empty details. It is marked volatile and persisted under the
     * "LastBad7Html" key.
     */
    volatile String lastBadHtml;

    /**
     * True when the track resource arrays must be expanded by the playlist manager service rather
     * than built in place. It gates the save in onStop and the reload in onRestart, and survives
     * recreation.
     */
    private boolean playlistExpandable;
    /**
     * When true and no explicit track was requested, track 0 is played once the service and
     * playlist are both available; cleared after use.
     */
    private boolean autoPlayPending;
    /**
     * Display rotation captured at the end of onCreate; -1 until then.
     */
    private int initialRotation = -1;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause resets it.
     */
    private boolean configurationRetained;

    /**
     * Refresh menu item whose action view acts as the progress spinner; null before the options
     * menu is built and whenever the refresh item was removed.
     */
    private MenuItem refreshItem;
    /**
     * Records a spinner request made while refreshItem was still null, so onCreateOptionsMenu can
     * start the spinner once the item exists; hideRefreshSpinner clears it and it is saved across
     * recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides in onCreateOptionsMenu whether the refresh item stays in the menu; true for
     * expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * True while the details dialog should be visible; cleared by its OK button and by cancel.
     * While true, onCreate loads the saved playlist with a max age of 0.
     */
    boolean showingTrackInfo;

    /**
     * Cache reconciliation task; onStop cancels it and drops the reference.
     */
    private Audio252018.PlaylistCacheTask cacheTask;

    /**
     * Both -1 when nothing is pending. Otherwise they carry the chosen sound type (1 ringtone, 2
     * notification, 3 alarm) and the track position across the write-settings screen and the
     * storage permission request; each path that completes, declines or cancels resets both to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Playlist shown in the list; replaced when the playlist manager broadcasts a load or
     * expansion, and replaced by the service's own instance when onServiceConnected finds the
     * service holding the same playlist.
     */
    private Playlist playlist;
    /**
     * Read from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    // Other data members
    private Toast toast = null;
    /**
     * Colour for active tray controls and for the active shuffle or repeat indicator;
     * indicatorColor is the inactive variant derived from it. Both start as fixed ARGB values and
     * are replaced by applyThemeColors.
     */
    private int controlColor = 0xdfffffff;
    private int indicatorColor = 0xdfffffff;

    // *** Broadcast receivers ***
    private AudioServiceReceiver audioReceiver;
    /**
     * Registered in onStart only when null and unregistered and nulled in onStop, so null means
     * not registered and a second onStart cannot register twice.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    // *** Local Broadcast manager ***
    private LocalBroadcastManager broadcastManager;

    // *** Services ***
    private AudioService audioService;
    /**
     * serviceBindRequested is set as soon as bindService is called, before the connection callback
     * arrives. onStop unbinds when either flag is set, so a bind still pending at stop is also
     * released.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;

    /**
     * Cleared when the cache service disconnects.
     */
    private CacheController cacheController;
    /**
     * Null until cacheConnection connects. When null, the cache menu actions fall back to sending
     * DOWNLOAD or DELETE intents to AudioCacheService, and hasCachedFile and PlaylistCacheTask
     * skip file checks.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;

    /**
     * Feature switches for the long-press entries and the toolbar share action;
     * onCreateItemContextMenu adds, and onContextItemSelected acts on, an entry only when its
     * switch is on.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;

    // *** Message handler ***
    private final Handler handler = new Handler();

    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, read only on a fresh start;
     * -1 means none. It is consumed by onServiceConnected or refreshPlaylistView, whichever finds
     * both service and playlist first.
     */
    private int autoPlayTrack = -1;

    // *** Other UI ***
    private SeekBar seekBar;
    /**
     * Flipped by the blinker on each tick, so the elapsed time alternates between visible and
     * invisible while paused.
     */
    private boolean titleVisible = false;
    /**
     * Views found lazily on first use. titleView and seekBar are nulled in onStop, and playTrack
     * nulls titleView so refreshPlaybackUi looks it up again and rewrites the title.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    /**
     * updatePlayPauseButtons keeps exactly one of these two visible; both are found in onCreate or
     * on first use.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    // Blinks the current time while playback is paused
    private BlinkHelper blinker = new BlinkHelper(new Runnable() {
        // Each tick toggles the elapsed-time view. Example: titleVisible false makes the view
        // INVISIBLE and sets the flag true; the next tick makes it VISIBLE again.
        @Override
        public final void run() {
            // The view is only known after setCurrentTime or refreshPlaybackUi has found it, so
            // early ticks do nothing.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(titleVisible? View.VISIBLE : View.INVISIBLE);
                titleVisible = !titleVisible;
            }
        }
    });

    static {
        // One shared helper for every instance, used by isParentReachable.
        parentChecker = new AndromoActivity.ActivityHelper();
    }

    // *** Audio Service ***
    private ServiceConnection serviceConnection = new ServiceConnection() {
        // The binder hands back a reference to the service; get() may yield null, which each later
        // step allows for.
        @Override public final void onServiceConnected(ComponentName className, IBinder binder) {
            LocalBinder serviceBinder = (LocalBinder)binder;
            audioService = (AudioService)serviceBinder.serviceReference.get();

            // Track bound state
            serviceBound = true;

            // Update the user interface
            refreshPlaybackUi();

            // onStop stopped the blinker, so a service that is still paused on this playlist
            // restarts it here.
            if (audioService != null && isPlayingThisPlaylist()) {
                AudioService.PlaybackState state = audioService.getPlaybackState();
                if (state == AudioService.PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }

            // Reconciles the two playlists. An empty service receives the local playlist; a
            // service holding the same playlist keeps playing and its instance replaces the local
            // one; a service on another playlist is left alone. Both matching branches reset
            // startIndex to 0 and turn auto start off.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                if ((servicePlaylist == null || servicePlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    // Adopting the service's instance means later index changes on the local
                    // playlist move the service's position too; the adapter is pointed at the same
                    // object so the list shows it.
                    playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);

                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // An explicit track from the intent takes priority over autoPlayPending. Both are
                // cleared after use, so a later reconnection from onStart does not play again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // Ensure icons match the saved modes
            updateShuffleIcon(getSavedShuffleMode());
            updateRepeatIcon(getSavedRepeatMode());
        }

        // Only the flag is reset; audioService keeps its reference until onDestroy.
        @Override public final void onServiceDisconnected(ComponentName className) {
            // Track unbound state
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        // Runs switchFile and then mergeAndDelete on each connection.
        @Override public final void onServiceConnected(ComponentName className, IBinder binder) {
            LocalBinder serviceBinder = (LocalBinder)binder;
            cacheService = (AudioCacheService)serviceBinder.serviceReference.get();
            cacheBound = true;
            cacheService.switchFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio252018_cache.dat");
        }
        @Override public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // Only cacheController is cleared; the cacheService reference stays set.
            cacheController = null;
        }
    };

    /**
     * Negative positions, such as RecyclerView.NO_POSITION (-1) for a row that is no longer bound,
     * are ignored.
     */
    @Override public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        // Handle item click here
        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry's item id is the row position and its group id picks the action: 6 details, 1
     * ringtone, 2 notification sound, 3 alarm sound, 4 share. onContextItemSelected reads both
     * back. Invalid positions add nothing.
     */
    @Override public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }
        AudioItem item = playlist.getItem(position);

        if (item != null) {
            menu.setHeaderTitle(item.title);
            // The details entry and the track title as header are only offered when the row has an
            // item; otherwise a generic header is used.
            menu.add(GROUP_INFO, position, Menu.NONE, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry also needs telephony, which hasTelephony assumes when the telephony
        // service is unavailable.
        if (ringtoneMenuEnabled && hasTelephony()) {
            menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
        }

        if (notificationMenuEnabled) {
            menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
        }

        if (alarmMenuEnabled) {
            menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
        }

        if (shareMenuEnabled) {
            menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
        }
    }

    @Override protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio252018_activity_title);
    }

    @Override protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override public String[] getParentClassNamesArray() {
        // Parent activity class names come from a resource array shared with other screens.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override protected boolean isDetailActivity() {
        return false;
    }

    @Override protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request 50 is the write-settings screen opened by requestWriteSettings. resultCode is not
     * consulted; the permission is checked again directly. When granted with a request pending,
     * the flow continues to the storage permission step; otherwise both pending values are
     * cleared.
     */
    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50: {
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                        setAsSoundWithPermission(pendingRequestCode, pendingTrackIndex);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
            } break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override public void onBackPressed() {
        super.onBackPressed();
    }

    @Override public void onClick(View view) {
        if (view == null) {
            return;
        }

        int id = view.getId();

        if (id == R.id.play) {
            // Play hands the local playlist to the service and starts at the playlist's current
            // index, so playback begins at the selected row; without a playlist it starts at index
            // 0.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int trackIndex = 0;

                if (playlist != null) {
                    trackIndex = playlist.getCurrentIndex();
                }

                intent.putExtra("com.lordator.fullkicaumuraibatu.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.lordator.fullkicaumuraibatu.extra.PLAYER_TYPE", 0);

                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // Previous and next go to the service only while it holds this playlist. Otherwise
            // they just move the local selection and redraw the list without starting playback;
            // with no playlist a toast is shown.
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }
        } else if (id == R.id.indicator_shuffle) {
            // The toggle reads the saved preference, not the playlist's field, so the two stay in
            // step after setShuffleMode writes both.
            Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
            String message = null;

            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                message = getString(R.string.audio_shuffle_is_on);
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                message = getString(R.string.audio_shuffle_is_off);
            }

            setShuffleMode(shuffleMode, message);
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = getSavedRepeatMode();
            String message = null;

            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF. Example: a saved
            // ONE_TRACK becomes ALL_TRACKS and shows the repeating_all_songs toast.
            switch (repeatMode) {
                case OFF:
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    message = getString(R.string.repeating_current_song);
                    break;
                case ONE_TRACK:
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    message = getString(R.string.repeating_all_songs);
                    break;
                case ALL_TRACKS:
                    repeatMode = Playlist.RepeatMode.OFF;
                    message = getString(R.string.repeat_is_off);
                    break;
                default:
                    return;
            }

            setRepeatMode(repeatMode, message);
        }
    }

    @Override public boolean onContextItemSelected(MenuItem item) {
        // The item id holds the row position set in onCreateItemContextMenu; -1 means the item did
        // not come from that menu and goes to the superclass.
        int pos = item.getItemId();

        if (pos == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();

        switch (groupId) {
            default:
                return super.onContextItemSelected(item);

            // Details: the item is stored in pendingItem and the progress dialog is shown;
            // onPrepareDialog starts the actual fetch.
            case GROUP_INFO: {
                if (playlist != null) {
                    AudioItem audio = playlist.getItem(pos);

                    if (audio != null) {
                        audio.type.isLiveStream();

                        pendingItem = audio;
                        showDialog(DIALOG_PROGRESS);
                    }
                }
            } return true;

            // Groups 1 to 3 share one flow. When system settings are writable, the storage
            // permission step runs at once; otherwise the user is first sent to the write-settings
            // screen. Both paths record the sound type and position as pending.
            case 1: {
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        setAsSoundWithPermission(1, pos);
                    } else {
                        requestWriteSettings(1, pos);
                    }
                }
            } return true;

            case 2: {
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        setAsSoundWithPermission(2, pos);
                    } else {
                        requestWriteSettings(2, pos);
                    }
                }
            } return true;

            case 3: {
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        setAsSoundWithPermission(3, pos);
                    } else {
                        requestWriteSettings(3, pos);
                    }
                }
            } return true;

            // Share sends the text from formatNowPlaying through ACTION_SEND. A missing playlist
            // or item shows a toast and starts nothing; the menu item counts as handled either
            // way.
            case 4: {
                if (shareMenuEnabled) {
                    Intent intent = null;

                    if (playlist != null) {
                        AudioItem audio = playlist.getItem(pos);

                        if (audio != null) {
                            String text = formatNowPlaying(audio);

                            // An item with neither title nor file name gives no text. In that case
                            // the source name is used.
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, AppLabels.getLabel(this, appLabelId));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                        return true;
                    }
                }
            } return true;

            // Download then play: only cacheable, non-live items qualify. The PendingIntent wraps
            // a PLAY intent with the track index, playlist id, manager prefix and title when
            // present, plus a second PendingIntent that reloads the playlist file.
            case 11: {
                if (playlist != null) {
                    AudioItem audio = playlist.getItem(pos);

                    if (audio != null && audio.isCacheable() && !audio.type.isLiveStream()) {
                        // Two separate request codes from RequestCodeGenerator.next() keep the restart
                        // intent and the playlist load intent as distinct PendingIntents. With
                        // equal codes and equal intents, the system would hand back the same one.
                        int code = RequestCodeGenerator.next();
                        Playlist folder = playlist;
                        String title = audio.title;
                        Intent serviceIntent = new Intent("com.lordator.fullkicaumuraibatu.audio.action.PLAY", null, this, AudioService.class);

                        serviceIntent.putExtra("com.lordator.fullkicaumuraibatu.extra.TRACK_INDEX", pos);
                        serviceIntent.putExtra("com.lordator.fullkicaumuraibatu.extra.PLAYER_TYPE", 0);

                        if (folder != null) {
                            serviceIntent.putExtra("com.lordator.fullkicaumuraibatu.extra.PLAYLIST_ID", folder.id);
                        }

                        serviceIntent.putExtra("com.lordator.fullkicaumuraibatu.extra.PLAYLIST_MANAGER_PREFIX", Audio252018_PlaylistManager.getActionPrefix());

                        if (title != null && !title.isEmpty()) {
                            serviceIntent.putExtra("com.lordator.fullkicaumuraibatu.extra.TITLE", title);
                        }

                        Intent loadPlaylistIntent = Audio252018_PlaylistManager.createLoadIntent(this, "Audio252018_playlist.json");

                        serviceIntent.putExtra("com.lordator.fullkicaumuraibatu.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodeGenerator.next(), loadPlaylistIntent, 0));

                        // With the cache service bound, the download is requested directly;
                        // otherwise a DOWNLOAD intent with AUTOPLAY true carries the same
                        // PendingIntent.
                        PendingIntent serviceRestartIntent = PendingIntent.getService(this, code, serviceIntent, 0);

                        if (serviceRestartIntent != null) {
                            if (cacheService != null) {
                                cacheService.download(audio.uri, false, true, serviceRestartIntent);
                            } else {
                                Intent cacheIntent = new Intent("com.lordator.fullkicaumuraibatu.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.lordator.fullkicaumuraibatu.extra.FROM_URI", audio.uri);
                                cacheIntent.putExtra("com.lordator.fullkicaumuraibatu.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.lordator.fullkicaumuraibatu.extra.AUTOPLAY_INTENT", serviceRestartIntent);
                                startService(cacheIntent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                    }
                }
            } return true;

            // Queue a download without autoplay, for cacheable, non-live items only, directly or
            // through a DOWNLOAD intent with AUTOPLAY false.
            case 12: {
                if (playlist != null) {
                    AudioItem audio = playlist.getItem(pos);

                    if (audio != null && audio.isCacheable() && !audio.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.queueDownload(audio.uri);
                        } else {
                            Intent cacheIntent = new Intent("com.lordator.fullkicaumuraibatu.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.lordator.fullkicaumuraibatu.extra.FROM_URI", audio.uri);
                            cacheIntent.putExtra("com.lordator.fullkicaumuraibatu.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                        return true;
                    }
                }
            } return true;

            // Cancel needs the bound cache service; with none it does nothing.
            case 13: {
                if (playlist != null && cacheService != null) {
                    AudioItem audio = playlist.getItem(pos);

                    if (audio != null) {
                        cacheService.cancelDownload(audio.uri);
                        return true;
                    }
                }
            } return true;

            // Both ids play the chosen row.
            case 14:
            case 15: {
                playTrack(pos);

                getEventName();
                getActivityTitleForAnalytics();
            } return true;

            // Pause applies only when the row is the current track of the playlist the service
            // holds; startIndex and auto start are reset before the pause intent is sent.
            case 16: {
                if (audioService != null && playlist != null) {
                    boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                    if (isCurrentPlaylist && playlist.isCurrentIndex(pos)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);

                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                        return true;
                    }
                }
            } return true;

            // Stop follows the same rule as pause: only the current track of the service's
            // playlist is affected.
            case 17: {
                if (audioService != null && playlist != null) {
                    boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                    if (isCurrentPlaylist && playlist.isCurrentIndex(pos)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);

                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                        return true;
                    }
                }
            } return true;

            // Reset progress. For the current track the service also seeks to 0 and the cached
            // progress is zeroed; for any other row only the cached progress is zeroed, which
            // needs the bound cache service. The list is redrawn only when something changed.
            case 18: {
                if (audioService != null && playlist != null) {
                    boolean changed = false;

                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(pos)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);

                        if (cacheService != null) {
                            cacheService.updateProgress(playlist.getUri(pos), 0);
                        }
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.updateProgress(playlist.getUri(pos), 0);
                        changed = true;
                    }

                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            } return true;

            // Delete the cached copy, directly when the cache service is bound, otherwise through
            // a DELETE intent.
            case 19: {
                if (playlist != null) {
                    AudioItem audio = playlist.getItem(pos);

                    if (audio != null) {
                        if (cacheService != null) {
                            cacheService.deleteCached(audio.uri);
                        } else {
                            Intent cacheIntent = new Intent("com.lordator.fullkicaumuraibatu.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.lordator.fullkicaumuraibatu.extra.FROM_URI", audio.uri);
                            startService(cacheIntent);
                        }

                        return true;
                    }
                }
            } return true;
        }
    }

    /**
     * Order: inflate the control tray, wire its buttons, set up the list, restore saved state,
     * read the launch intent, then load or build the playlist. Theme colours are applied last so
     * every tray view exists.
     */
    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio252018_activity_title);

        // Local copy that also turns true when a details fetch was pending, so the playlist load
        // below forces fresh data.
        boolean showingTrackInfo = false;

        ViewStub tray = (ViewStub)findViewById(R.id.music_controls);

        if (tray != null) {
            tray.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps the id from its own layout instead of taking the
            // stub's id.
            tray.setInflatedId(android.view.View.NO_ID);

            if (tray.inflate() == null) {
                tray.setVisibility(View.GONE);
            }
        }

        // The buttons are looked up only when not already cached.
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

        ImageButton button = (ImageButton)findViewById(R.id.prev);

        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton)findViewById(R.id.next);

        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton)findViewById(R.id.indicator_shuffle);

        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton)findViewById(R.id.indicator_repeat);

        if (button != null) {
            button.setOnClickListener(this);
        }

        recyclerView = (RecyclerView)findViewById(R.id.recycler);

        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);

        recyclerView.setLayoutManager(layoutManager);

        // The label id is resolved once and reused by the share fallbacks.
        if (appLabelId == -1) {
            appLabelId = AppLabels.getLabelId(this);
        }

        // Restores the values written by onSaveInstanceState under the same keys; a saved title is
        // reapplied to the tray at once.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");

            if (pendingItem != null) {
                showingTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");

            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");

            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();

        // The autoplay extra is read only on a fresh start, so a rotation does not start the track
        // again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // When the playlist manager is idle, an expandable playlist is loaded from its saved JSON
        // and a plain one is built right away from the resource arrays. A busy manager will
        // deliver its result through PlaylistManagerReceiver once onStart registers it.
        if (!Audio252018_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio252018_track_types, R.array.Audio252018_track_files);

            String playlistKey = "Audio252018/playlist_732827_633959_252018";

            if (playlistExpandable) {
                needRefreshAction = true;

                // 86400 * 1000 = 86,400,000 ms, so a saved playlist up to one day old is accepted.
                long maxAge = 86400*1000;

                // A details dialog being shown or restored forces a max age of 0.
                if (this.showingTrackInfo || showingTrackInfo) {
                    maxAge = 0;
                }

                loadPlaylist(maxAge);
            } else {
                // Built synchronously from the four resource arrays with the saved shuffle and
                // repeat modes, then shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.playlistId = playlistKey;

                Playlist.PlaylistExpander tracks = expander.loadTracks(this, R.array.Audio252018_track_files, R.array.Audio252018_track_titles, R.array.Audio252018_track_descriptions, R.array.Audio252018_track_types);
                tracks.expandMode = Playlist.ExpandMode.AUTOMATIC;
                tracks.shuffleMode = getSavedShuffleMode();
                tracks.repeatMode = getSavedRepeatMode();
                tracks.ownerClassName = getClass().getName();
                playlist = tracks.build();

                refreshPlaylistView();
            }
        } else {
            // Expanding or saving playlist
            if (savedInstanceState == null) {
                // Only on a fresh start; after recreation these flags were already restored from
                // the bundle.
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio252018_track_types, R.array.Audio252018_track_files);
                needRefreshAction = playlistExpandable;
            }

            // Only an expansion shows the spinner; a load or save in progress does not.
            if (Audio252018_PlaylistManager.isExpanding(this)) {
                showRefreshSpinner();
            }
        }

        // Volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        findViewById(R.id.contentAdLayout);
        AdHelper.loadAds();

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null) {
           this.initialRotation = display.getRotation();
        }

        // -1 tells applyThemeColors to read the control colour from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * The Activity caches each dialog by id until removeDialog is called, so this runs once per id
     * and onPrepareDialog refreshes the content before each showing.
     */
    @Override protected Dialog onCreateDialog(final int id) {
        Dialog dialog = null;

        switch (id) {
            case DIALOG_INFO: {
                LayoutInflater layoutInflater = LayoutInflater.from(this);
                View content = layoutInflater.inflate(R.layout.audio_track_info, null);

                trackInfoView = content;

                dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(content)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    // OK and cancel both clear the flag, so a later recreation does not show the
                    // dialog again.
                    @Override public final void onClick(DialogInterface dlg, int which) {
                        showingTrackInfo = false;
                    }
                }) .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override public final void onCancel(DialogInterface dlg) {
                        showingTrackInfo = false;
                    }
                }) .create();
            } break;

            case DIALOG_PROGRESS: {
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);

                // Cancelling stops the fetch, clears the pending item and removes the dialog so
                // the next request builds a fresh one. It only acts while a task exists.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override public final void onCancel(DialogInterface dlg) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(id);
                        }
                    }
                });

                dialog = progress;
            } break;

            default: {
                dialog = super.onCreateDialog(id);
            } break;
        }

        return dialog;
    }

    /**
     * The share item is forced into the toolbar when enabled and removed otherwise. The refresh
     * item is kept only for expandable playlists, and a spinner requested before the menu existed
     * starts now.
     */
    @Override public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (menu != null) {
            if (shareActionEnabled) {
                MenuItem item = menu.findItem(R.id.share);

                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                    if (item != null) {
                        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                        item.setIcon(R.drawable.ic_share_black_24dp);
                    }
                }
            } else {
                menu.removeItem(R.id.share);
            }

            if (needRefreshAction) {
                refreshItem = menu.findItem(R.id.refresh);

                if (startProgressWhenReady) {
                    showRefreshSpinner();
                }
            } else {
                refreshItem = null;
                menu.removeItem(R.id.refresh);
            }
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Ads are loaded again when the base class signals a delayed ad load.
     */
    @Override public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        findViewById(R.id.contentAdLayout);
        AdHelper.loadAds();
    }

    /**
     * The fetch is cancelled so its callback does not touch a destroyed activity; the service
     * reference is dropped last.
     */
    @Override protected void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }

        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;

        // Handle item selection
        switch (item.getItemId()) {
            // Refresh stores the list position and state, then asks the manager to expand the
            // playlist again; the spinner stays up until PLAYLIST_EXPANDED or an expansion error
            // arrives.
            case R.id.refresh: {
                savePlaylistState();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                result = true;
            } break;

            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                result = true;
            } break;

            // Share text comes first from the service's now-playing text, skipped when it equals
            // no_track, followed by the current item's uri when shareable. Without a loaded track,
            // the local current item is formatted; if all this gives nothing, the app label is
            // used. Example: now-playing "Song" with shareable uri U gives the listening_to text
            // for "Song", a space, then U.
            case R.id.share: {
                String text = "";

                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();

                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem audio = audioService.getCurrentItem();

                    if (audio != null && audio.isShareableUrl()) {
                        if (text.length() > 0) {
                            text += " ";
                        }

                        text += audio.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = formatNowPlaying(playlist.getCurrentItem());
                }

                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppLabels.getLabel(this, appLabelId));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                result = true;

            } break;

            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
            } break;

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
            } break;

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
            } break;

            // These two leave result false, so after the mode changes the item is still passed to
            // the superclass.
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            } break;

            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            } break;

            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
            } break;
        }

        // Items not handled above go to the superclass, whose answer is returned.
        if (!result) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            } else {
                return false;
            }
        }

        return true;
    }

    /**
     * The list position and playback state are written on every pause, and the retained flag is
     * reset.
     */
    @Override protected void onPause() {
        super.onPause();

        savePlaylistState();
        configurationRetained = false;
    }

    @Override protected void onPrepareDialog(final int id, Dialog dlg) {
        super.onPrepareDialog(id, dlg);

        if (id == DIALOG_INFO) {
            // Fills the details dialog from the trackInfo fields; the same show-or-hide rule runs
            // for artist, album, year, stream status and description.
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);

                if (textView != null) {
                    textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                View view = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView)trackInfoView.findViewById(R.id.artist_text);

                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                view = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView)trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                view = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView)trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                view = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                view = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView)trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);

                        if (scrollView != null) {
                            // Posting defers the scroll until the new text has been laid out, so
                            // the saved offset is applied against the full content height.
                            scrollView.post(new Runnable() {
                                @Override public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_PROGRESS) {
            // Starts the fetch for the pending item. A live stream fetches metadata unless its uri
            // matches lastBadHtml, in which case empty details are shown at once; files read their
            // details through FileInfoTask. With no pending item, an error runnable is posted.
            final AudioItem audio = pendingItem;

            if (audio != null) {
                if (audio.type.isLiveStream()) {
                    if (hasNewBadHtml(audio.uri)) {
                        pendingItem = audio;

                        MetadataFetchTask task = new MetadataFetchTask(new Audio252018StreamInfoCallback(this, audio));

                        infoTask = task;
                        task.execute(audio.uri);
                    } else {
                        showTrackInfo(audio, LoadedTrack.empty());
                    }
                } else {
                    pendingItem = audio;

                    TrackInfoListener callback = new Audio252018FileInfoListener(this, audio);

                    // Asset files are opened through the AssetManager, with the playlist folder
                    // prefixed when it is set. Example: folder "music" and uri "a.mp3" open
                    // "music/a.mp3".
                    if (audio.isAsset()) {
                        FileInfoTask task = new FileInfoTask(callback);
                        infoTask = task;

                        try {
                            String path = audio.uri;
                            String folder = playlist != null ? playlist.folder : null;

                            if (folder != null && !"".equals(folder)) {
                                path = folder + "/" + path;
                            }

                            task.execute(getAssets().openFd(path));
                        } catch (IOException e) {
                            // When the asset cannot be opened, the fetch state is cleared and a
                            // runnable for this item is posted instead.
                            e.printStackTrace();
                            infoTask = null;
                            pendingItem = null;

                            if (handler != null) {
                                handler.post(new Audio252018ItemInfoRunnable(this, audio));
                            }
                        }
                    } else {
                        FileInfoTask task = new FileInfoTask(callback);
                        infoTask = task;
                        task.execute(audio.uri);
                    }
                }
            } else {
                if (handler != null) {
                    handler.post(new Audio252018InfoErrorRunnable(this));
                }
            }
        }
    }

    /**
     * Checks the radio entries that match the saved shuffle and repeat modes each time the menu is
     * about to show.
     */
    @Override public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);

        if (item != null) {
            SubMenu submenu = item.getSubMenu();

            if (submenu != null) {
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                int menuId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                item = submenu.findItem(menuId);

                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);

        if (item != null) {
            SubMenu submenu = item.getSubMenu();

            if (submenu != null) {
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                int menuId = R.id.repeat_mode_off;

                switch (repeatMode) {
                    case OFF:         menuId = R.id.repeat_mode_off; break;
                    case ONE_TRACK:   menuId = R.id.repeat_mode_single; break;
                    case ALL_TRACKS:  menuId = R.id.repeat_mode_all; break;
                }

                item = submenu.findItem(menuId);

                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1 to 3 are the storage permission requests from setAsSoundWithPermission and map to
     * the ringtone, notification and alarm types. The service starts only on a grant and uses the
     * stored track position; the pending values are cleared after every result, including
     * unrelated codes.
     */
    @Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        int ringtoneType = RingtoneManager.TYPE_ALL;

        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    ringtoneType = RingtoneManager.TYPE_RINGTONE;
                    startSetRingtoneService(pendingTrackIndex, ringtoneType);
                }
            } break;
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    ringtoneType = RingtoneManager.TYPE_NOTIFICATION;
                    startSetRingtoneService(pendingTrackIndex, ringtoneType);
                }
            } break;
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    ringtoneType = RingtoneManager.TYPE_ALARM;
                    startSetRingtoneService(pendingTrackIndex, ringtoneType);
                }
            } break;
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            } break;
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * For expandable playlists the manager's status decides: EXPANDED triggers a new expansion and
     * SAVED reloads the file with a one-day max age; other states do nothing.
     */
    @Override protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.resume();
            PlaylistStatus status = Audio252018_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAge = 86400*1000;
                loadPlaylist(maxAge);
            }
        }
    }

    @Override protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override protected void onResume() {
        super.onResume();
    }

    /**
     * Marks the instance as being kept across a configuration change; onPause clears the mark.
     */
    @Override public Object onRetainCustomNonConfigurationInstance() {
        configurationRetained = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys onCreate reads. The scroll offset is only stored while the details dialog is
     * showing; otherwise onCreate falls back to 0.
     */
    @Override public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds to the audio service once per start, registers the three local receivers, then
     * repaints the tray. The repaint uses whatever audioService currently holds;
     * onServiceConnected repaints again when the binding completes.
     */
    @Override protected void onStart() {
        super.onStart();

        // Get player type
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to local audio service
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent = new Intent("com.lordator.fullkicaumuraibatu.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.lordator.fullkicaumuraibatu.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service if it is not yet running.
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        // Register audio service state receiver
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

        // Register SetRingtoneService receiver
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lordator.fullkicaumuraibatu.SetRingtoneService.RINGTONE_SET");

            filter.addAction("com.lordator.fullkicaumuraibatu.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Register Playlist Manager service receiver
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lordator.fullkicaumuraibatu.Audio252018.PlaylistManager.broadcast.PLAYLIST_LOADED");

            filter.addAction("com.lordator.fullkicaumuraibatu.Audio252018.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.lordator.fullkicaumuraibatu.Audio252018.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.lordator.fullkicaumuraibatu.Audio252018.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.lordator.fullkicaumuraibatu.Audio252018.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        refreshPlaybackUi();
    }

    /**
     * Saves the playlist only when the manager is idle, cancels reconciliation, stops the blinker,
     * unbinds, unregisters the receivers and drops cached views so onStart finds them again.
     */
    @Override protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio252018_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // The paused blinker stops here and starts again when the service connects.
        stopBlinking();
        if (serviceBound || serviceBindRequested) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        // Unregister broadcast receivers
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

        titleView = null;
        seekBar = null;

        hideRefreshSpinner();
    }

    /**
     * A swatch of -1 leaves the tray background unchanged; the text colour is applied in both
     * cases.
     */
    @Override protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;

            LinearLayout flipper = (LinearLayout)findViewById(R.id.music_controls);

            if (flipper != null) {
                flipper.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(textColor);
    }

    @Override protected void onUserLeaveHint() {
    }

    @Override protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Example: -1 reads the toolbar theme's text colour when that theme resource exists; any other
     * value is used directly. The indicator colour is the theme's inactive variant of the control
     * colour. Play, pause, previous, next, title and times take the control colour; shuffle and
     * repeat take the indicator colour until their icon updaters recolour the active one.
     */
    private void applyThemeColors(int foregroundColor) {
        if (foregroundColor == -1) {
            int resource = ThemeAttributes.getResourceId(this, R.attr.toolbar_theme);

            if (resource != 0) {
                controlColor = ThemeAttributes.getToolbarTextColor(ThemeAttributes.wrap(this, resource));
            }
        } else {
            controlColor = foregroundColor;
        }

        indicatorColor = controlColor;

        int resource = ThemeAttributes.getResourceId(this, R.attr.toolbar_theme);

        if (resource != 0) {
            indicatorColor = ThemeAttributes.getInactiveColor(ThemeAttributes.wrap(this, resource), controlColor);
        }

        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(controlColor);
        }

        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(controlColor);
        }

        imageView = (ImageView)findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(controlColor);
        }
    }

    /**
     * Example: title "Song", artist "A" and album "B" give "Song (A, B)". Shareable items get the
     * file name appended after a space. Without a title, the file name alone is used. The result
     * is wrapped in the listening_to string, or empty when there is no text.
     */
    private String formatNowPlaying(AudioItem audio) {
        String nowPlaying = "";

        if (audio != null) {
            String songTitle = audio.title;

            if (songTitle != null && songTitle.length() > 0) {
                String artistName = audio.artist;
                String albumTitle = audio.album;
                String recordingYear = audio.year;
                boolean hasArtist = artistName != null && artistName.length() > 0;
                boolean hasAlbum = albumTitle != null && albumTitle.length() > 0;
                boolean hasYear = recordingYear != null && recordingYear.length() > 0;

                // Append artist, album and year in parentheses
                if (hasArtist || hasAlbum || hasYear) {
                    String details = songTitle + " (";

                    // Example: album "B" and year "1999" without an artist give "Song (B, 1999)".
                    if (hasArtist) {
                        details += artistName;

                        if (hasAlbum) {
                            details += ", " + albumTitle;
                        }

                        if (hasYear) {
                            details += ", " + recordingYear;
                        }
                    } else if (hasAlbum) {
                        details += albumTitle;

                        if (hasYear) {
                            details += ", " + recordingYear;
                        }
                    } else if (hasYear) {
                        details += recordingYear;
                    }

                    songTitle = details + ")";
                }

                if (audio.isShareableUrl()) {
                    if (songTitle.length() > 0) {
                        songTitle += " ";
                    }

                    songTitle += audio.uri;
                }

                nowPlaying = songTitle;
            } else if (audio.uri != null && audio.uri.length() > 0) {
                nowPlaying = audio.uri;
            }
        }

        return nowPlaying.length() > 0 ? getString(R.string.listening_to, nowPlaying) : "";
    }

    /**
     * Before Android M the settings permission is granted at install time, so this always returns
     * true there.
     */
    private boolean canWriteSettings() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }

        return true;
    }

    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);

        // Assume the device has telephony if its state cannot be determined
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * True only when the cache service is bound, the path is non-empty and a file exists at the
     * cache service's path for it.
     */
    private boolean hasCachedFile(String path) {
        return cacheService != null && path != null && path.length() > 0 && new File(cacheService.getCachedPath(path)).exists();
    }

    /**
     * The manager receives an empty playlist carrying this screen's id, modes and owner class,
     * plus the four resource array ids and the file name. SAVE_AFTER_EXPANDING asks it to write
     * the JSON afterwards; the result arrives as PLAYLIST_EXPANDED.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.lordator.fullkicaumuraibatu.Audio252018.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio252018_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.playlistId = "Audio252018/playlist_732827_633959_252018";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getSavedShuffleMode();
        expander.repeatMode = getSavedRepeatMode();
        expander.ownerClassName = getClass().getName();

        Audio252018_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.lordator.fullkicaumuraibatu.PlaylistManager.extra.FILES_RES_ID", R.array.Audio252018_track_files);
        intent.putExtra("com.lordator.fullkicaumuraibatu.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio252018_track_titles);
        intent.putExtra("com.lordator.fullkicaumuraibatu.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio252018_track_descriptions);
        intent.putExtra("com.lordator.fullkicaumuraibatu.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio252018_track_types);

        intent.putExtra("com.lordator.fullkicaumuraibatu.PlaylistManager.extra.FILENAME", "Audio252018_playlist.json");

        intent.putExtra("com.lordator.fullkicaumuraibatu.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        showRefreshSpinner();
    }

    /**
     * Collapses the spinner action view when the menu exists and always clears the deferred
     * request.
     */
    private void hideRefreshSpinner() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }

        startProgressWhenReady = false;
    }

    /**
     * Reuses the existing adapter or creates one, scrolls to the saved list position, then
     * consumes any autoplay request. Playback starts only when the service is stopped, or paused
     * on another playlist. Example: autoPlayTrack 3 with the service paused on this playlist plays
     * nothing, but autoPlayTrack still resets to -1.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() != null) {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        } else {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio252018));
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int scrollIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(scrollIndex);
            }
        }

        if (playlist != null) {
            if (audioService != null) {
                if (autoPlayTrack >= 0) {
                    Playlist engine = audioService.getPlaylist();

                    boolean isCurrentPlaylist = playlist.isSamePlaylist(engine);

                    if (audioService.isStopped()) {
                        playTrack(autoPlayTrack);
                    } else if (audioService.isPaused() && !isCurrentPlaylist) {
                        playTrack(autoPlayTrack);
                    }

                    autoPlayTrack = -1;
                } else if (autoPlayPending) {
                    Playlist engine = audioService.getPlaylist();
                    boolean isCurrentPlaylist = playlist.isSamePlaylist(engine);

                    if (audioService.isStopped()) {
                        playTrack(0);
                    } else if (audioService.isPaused() && !isCurrentPlaylist) {
                        playTrack(0);
                    }
                } else {
                    // With no request pending there is nothing to reset.
                    return;
                }

                autoPlayPending = false;
            }
        }
    }

    private static String getEventName() {
        // Always returns "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Reads REPEAT_MODE, defaulting to OFF. Enum.valueOf throws for a name it does not know rather
     * than returning null, so the fallback chain is only reached when no preferences object is
     * returned.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences prefs = getAudioPreferences();

        Playlist.RepeatMode repeatMode = null;

        if (prefs != null) {
            String repeat = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeat);
        }

        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Maps the three RingtoneManager types to their labels and throws for any other value.
     */
    private String getRingtoneLabel(int ringtoneType) {
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:     return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION: return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:        return getString(R.string.alarm_sound);
            default: throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
    }

    /**
     * Same pattern as getSavedRepeatMode, using the PLAYLIST_MODE key with SEQUENTIAL as default.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        SharedPreferences prefs = getAudioPreferences();

        Playlist.ShuffleMode shuffleMode = null;

        if (prefs != null) {
            String shuffleModeText = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeText);
        }

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * The manager replies with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which makes the
     * receiver expand from resources.
     */
    private void loadPlaylist(long maxAgeMilliseconds) {
        Intent intent = new Intent("com.lordator.fullkicaumuraibatu.Audio252018.PlaylistManager.action.LOAD", null, this, Audio252018_PlaylistManager.class);
        intent.putExtra("com.lordator.fullkicaumuraibatu.PlaylistManager.extra.FILENAME", "Audio252018_playlist.json");
        intent.putExtra("com.lordator.fullkicaumuraibatu.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);

        startService(intent);
    }

    /**
     * True for any non-null uri that differs from lastBadHtml; while lastBadHtml is null every
     * non-null uri counts as new.
     */
    private boolean hasNewBadHtml(final String file) {
        return file != null && !file.equals(lastBadHtml);
    }

    /**
     * Moves the local selection first, then takes the row's item from the adapter. Without an item
     * or a service nothing is sent. The service gets the playlist and a PLAY intent with the track
     * index; titleView is nulled so refreshPlaybackUi rewrites the title.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

        AudioItem audio = null;

        if (adapter != null) {
            audio = adapter.getItem(index);
        }

        if (audio != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.lordator.fullkicaumuraibatu.extra.TRACK_INDEX", index);
            startService(intent);
            titleView = null;

            // Without a binding the play intent itself is used to bind.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * Separate from getPreferences, which holds the list position and playback state.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.lordator.fullkicaumuraibatu.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Stores the first fully visible row, with -1 (no such row) saved as 0, plus the playback
     * state name and current track. commit writes synchronously before the screen goes away.
     */
    private void savePlaylistState() {
        int index = 0;

        if (layoutManager != null) {
            index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt("listIndex", index);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * True when the service holds the same playlist by isSamePlaylist; it says nothing about
     * whether audio is playing.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * The manager takes the playlist from setCurrentPlaylist, so it must be set before the SAVE
     * intent is sent.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.lordator.fullkicaumuraibatu.Audio252018.PlaylistManager.action.SAVE", null, this, Audio252018_PlaylistManager.class);
        intent.putExtra("com.lordator.fullkicaumuraibatu.PlaylistManager.extra.FILENAME", "Audio252018_playlist.json");

        Audio252018_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // Hands the newly loaded playlist to the audio service, keeping the current track position
    private void syncServicePlaylist(Playlist engine) {
        if (audioService != null && engine != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                // When the service holds this very playlist, the position is already shared, so the index search
                // is skipped and only the playback state is copied.
                if (!servicePlaylist.equals(playlist)) {
                    // A service on a different playlist keeps its own; the new list is not handed
                    // over.
                    if (!servicePlaylist.isSamePlaylist(engine)) {
                        return;
                    }

                    // The service's index is kept when it still points at the item being played.
                    // Otherwise the played item is searched in the new list, first as an item and
                    // then by uri. Example: uri U played at index 2 and found at index 4 in the
                    // new list sets the new list's index to 4.
                    int playIndex = servicePlaylist.getCurrentIndex();

                    if (playIndex == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(playIndex), audioService.getCurrentItem())) {
                        AudioItem serviceItem = audioService.getCurrentItem();

                        if (serviceItem != null) {
                            playIndex = engine.indexOf(serviceItem);

                            if (playIndex == -1) {
                                playIndex = engine.indexOfUri(serviceItem.uri);
                            }
                        } else {
                            playIndex = -1;
                        }
                    }

                    if (engine.isValidIndex(playIndex)) {
                        engine.setCurrentIndex(playIndex);
                    }
                }

                // The playback state is copied in every case where the service held a playlist, so
                // list rows show the right state.
                engine.playbackState = audioService.getPlaybackState();
            }

            // A service with no playlist receives the new one without any index or state copy.
            audioService.setPlaylist(engine);
            audioService.startIndex = 0;
        }
    }

    /**
     * Records the pending request, then needs storage permission. With it granted, the sound type
     * is set at once and the pending values are cleared. Otherwise a rationale dialog or the
     * system request follows, and onRequestPermissionsResult finishes the work.
     */
    private void setAsSoundWithPermission(int ringtonePermissionRequestCode, int ringtoneTrackIndex) {
        pendingRequestCode = ringtonePermissionRequestCode;
        pendingTrackIndex = ringtoneTrackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);

                DialogInterface.OnClickListener ok = new DialogInterface.OnClickListener() {
                    @Override public final void onClick(DialogInterface dialog, int button) {
                        switch (button) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // Uses the field set above, which holds the same code as the
                                // argument unless a later request replaced it.
                                ActivityCompat.requestPermissions(Audio252018.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
                            } break;

                            default: {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            } break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancel = new DialogInterface.OnCancelListener() {
                    @Override public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };

                showConfirmDialog(message, ok, cancel);
            } else {
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, ringtonePermissionRequestCode);
            }
        } else {
            int ringtoneType;

            switch (ringtonePermissionRequestCode) {
                case 1: {
                    ringtoneType = RingtoneManager.TYPE_RINGTONE;
                    startSetRingtoneService(ringtoneTrackIndex, ringtoneType);
                } break;
                case 2: {
                    ringtoneType = RingtoneManager.TYPE_NOTIFICATION;
                    startSetRingtoneService(ringtoneTrackIndex, ringtoneType);
                } break;
                case 3: {
                    ringtoneType = RingtoneManager.TYPE_ALARM;
                    startSetRingtoneService(ringtoneTrackIndex, ringtoneType);
                } break;
            }

            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Order: service, local playlist, icon, saved preference, then toast. A null message, as from
     * the options menu, changes the mode silently.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        SharedPreferences prefs = getAudioPreferences();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Switching to SEQUENTIAL only records the mode here; neither playlist is shuffled or
     * reordered.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        if (audioService != null) {
            Playlist engine = audioService.getPlaylist();

            if (engine != null) {
                engine.shuffleMode = shuffleMode;

                if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                    boolean match = false;

                    if (playlist != null) {
                        match = engine.equals(playlist);
                    }

                    // A service playlist that equals the local one is not shuffled a second time
                    // here.
                    if (!match) {
                        engine.shuffle();
                    }
                }
            }
        }

        updateShuffleIcon(shuffleMode);

        SharedPreferences prefs = getAudioPreferences();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Does nothing when the tray has no seek bar. While the service holds this playlist, the bar,
     * times, title and buttons follow the service; otherwise everything resets to zero and
     * no_track, the blinker stops and the list is redrawn.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                boolean hasTrack = audioService.hasTrack();

                if (hasTrack) {
                    seekBar.setMax(audioService.getDuration());

                    // The title is overwritten only when the view was not cached, no text was set,
                    // or the text is no_track, so messages such as errors stay until replaced.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getCurrentPosition();
                    String timeLabel = "";

                    // A position of -1 shows as progress 0 and "0:00".
                    if (position != -1) {
                        seekBar.setProgress(position);
                        timeLabel = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        timeLabel = "0:00";
                    }

                    setCurrentTime(timeLabel);

                    int totalTime = audioService.getDuration();
                    timeLabel = "";

                    if (totalTime != -1) {
                        timeLabel = TimeFormatter.format(totalTime);
                    } else {
                        timeLabel = "0:00";
                    }

                    setTotalTime(timeLabel);

                    if (audioService.isPlaying()) {
                        // Starts the one-second progress loop; progressUpdater posts itself again
                        // while playback continues.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override public final void onProgressChanged(SeekBar seekControl, int progress, boolean fromUser) {
                        // Only user drags seek, and only on this playlist; the elapsed label
                        // follows the drag in either case.
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }

                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override public final void onStartTrackingTouch(SeekBar arg0) {
                    }

                    @Override public final void onStopTrackingTouch(SeekBar arg0) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null) {
                totalTimeView = (TextView)findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * statusText is updated even when the view cannot be found, so the text survives until the
     * view exists.
     */
    private void setTrackTitle(String title) {
        statusText = title;

        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }

        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Records the pending request and asks for confirmation. OK opens the system write-settings
     * screen for this package with request code 50, handled in onActivityResult; the other button
     * or cancel clears the pending values.
     */
    private void requestWriteSettings(int settingsRequestCode, int settingsTrackIndex) {
        pendingRequestCode = settingsRequestCode;
        pendingTrackIndex = settingsTrackIndex;

        String message = getString(R.string.write_settings_permission_request);

        DialogInterface.OnClickListener ok = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int button) {
                switch (button) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.lordator.fullkicaumuraibatu"));
                        startActivityForResult(intent, 50);
                    } break;

                    default: {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    } break;
                }
            }
        };

        DialogInterface.OnCancelListener cancel = new DialogInterface.OnCancelListener() {
            @Override public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };

        showConfirmDialog(message, ok, cancel);
    }

    /**
     * Both buttons share one listener; callers treat any button other than BUTTON_POSITIVE as a
     * refusal.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener ok, DialogInterface.OnCancelListener cancel) {
        new AlertDialog.Builder(this).setMessage(message)
            .setPositiveButton(android.R.string.ok, ok)
            .setNegativeButton(android.R.string.cancel, ok)
            .setOnCancelListener(cancel)
            .create().show();
    }

    /**
     * Before the menu exists the request is only recorded, for onCreateOptionsMenu to honour.
     */
    private void showRefreshSpinner() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Clears the fetch state, then does the dialog work through the activity's handler so it runs
     * on the main thread whatever thread the callback used. Artist, album and year are always
     * blank here; the description comes from the item.
     */
    void showTrackInfo(final AudioItem audio, final LoadedTrack track) {
        final int id = DIALOG_PROGRESS;
        infoTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() { @Override public final void run() {
                removeDialog(id);

                // LoadedTrack.empty() is compared by reference. Example: title "Radio" and song
                // "Tune" give "Radio", a blank line, then "Tune"; the status block lists online or
                // offline, listeners, peak, maximum and bitrate on separate lines.
                if (track != null && track != LoadedTrack.empty()) {
                    String separator = System.getProperty("line.separator");

                    trackInfoTitle = audio.title;

                    if (track.getSongTitle().length() > 0) {
                        trackInfoTitle += separator + separator + track.getSongTitle();
                    }

                    trackInfoShoutcast = getString(track.status != 0? R.string.metadata_status_online : R.string.metadata_status_offline);
                    trackInfoShoutcast += separator + getString(R.string.metadata_current_listeners, track.currentListeners, track.uniqueListeners);
                    trackInfoShoutcast += separator + getString(R.string.metadata_peak_listeners, track.peakListeners);
                    trackInfoShoutcast += separator + getString(R.string.metadata_max_listeners, track.maxListeners);
                    trackInfoShoutcast += separator + getString(R.string.metadata_bitrate, track.bitrate);
                } else {
                    trackInfoTitle = audio.title;
                    trackInfoShoutcast = "";
                }

                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = audio.description;
                trackInfoScrollY = 0;

                showingTrackInfo = true;
                showDialog(DIALOG_INFO);
                hasNewBadHtml(audio.uri);
            }});
        }
    }

    /**
     * One Toast is reused, so a fast run of messages replaces the text instead of queueing several
     * toasts.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Checks run in order: external storage mounted, playlist present, valid position, not a live
     * stream, and telephony for the ringtone type. Each failure shows its own toast; only when all
     * pass does SetRingtoneService receive the item, folder and type.
     */
    private void startSetRingtoneService(int ringtoneTrackIndex, int ringtoneType) {
        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem audio = null;

                if (playlist.isValidIndex(ringtoneTrackIndex)) {
                    audio = playlist.getItem(ringtoneTrackIndex);
                }

                if (audio != null) {
                    if (audio.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.lordator.fullkicaumuraibatu.SetRingtoneService.AUDIO_ITEM", (Parcelable)audio);
                    intent.putExtra("com.lordator.fullkicaumuraibatu.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.lordator.fullkicaumuraibatu.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneLabel(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Forces the time visible after stopping, so it does not stay hidden from an odd tick.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Pause shows only when the service is playing this playlist; in every other case play
        // shows.
        boolean isPlayingThisPlaylist = isPlaying && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null) {
            if (isPlayingThisPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (isPlayingThisPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * OFF and unknown modes show the plain repeat icon in the inactive colour; ONE_TRACK shows the
     * repeat-one icon and ALL_TRACKS the plain icon, both in the control colour.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView button = (ImageView)findViewById(R.id.indicator_repeat);

        if (button != null) {
            switch (repeatMode) {
                case OFF: {
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                } break;
                case ONE_TRACK: {
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    button.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
                } break;
                case ALL_TRACKS: {
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(ThemeAttributes.resolveColor(this, R.attr.colorPrimary));
                    button.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
                } break;
                default: {
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                } break;
            }
        }
    }

    /**
     * SHUFFLE only recolours, keeping the current drawable; the other cases reset the icon and dim
     * it.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);

        if (button != null) {
            switch (shuffleMode) {
                case SEQUENTIAL: {
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                } break;

                case SHUFFLE: {
                    button.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
                } break;

                default: {
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                } break;
            }
        }
    }

    // *** Runnables ***

    private Runnable progressUpdater = new Runnable() {
        // Updates the bar and elapsed time once a second and posts itself again only while the
        // service reports playing; nulling seekBar in onStop ends the loop.
        @Override public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();

                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    // *** Playlist cache task ***

    final class PlaylistCacheTask extends AsyncTask<Object, Void, Boolean> {
        Audio252018 activity;

        @Override protected final Boolean doInBackground(Object ... params) {
            boolean cacheChanged = false;

            if (activity.playlist != null && activity.cacheService != null) {
                int count;
                boolean cacheEnabled = CachePreferences.isCacheEnabled();
                boolean autoQueue = CachePreferences.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean isPlayingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service is on another playlist, the empty item is used so no row
                    // matches as playing.
                    AudioItem nowPlaying = isPlayingThisPlaylist? activity.audioService.getCurrentItem() : AudioItem.empty();

                    count = activity.playlist.size();

                    for (int index = 0; index < count; index++) {
                        if (isCancelled()) {
                            break;
                        }

                        final AudioItem item = activity.playlist.getItem(index);

                        if (item != null) {
                            String cacheKey = item.uri;
                            boolean playFound = item.isSameTrack(nowPlaying);

                            if (activity.cacheService.contains(cacheKey)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(cacheKey);

                                // A downloaded flag without its file, or with caching disabled, is
                                // cleared. A DOWNLOADED state without the flag gets the flag when
                                // the file exists and falls back to NONE when it does not.
                                if (cacheItem.downloaded) {
                                    if (!(cacheEnabled && activity.hasCachedFile(cacheItem.path))) {
                                        activity.cacheService.setDownloaded(cacheKey, false);
                                        cacheChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && activity.hasCachedFile(cacheItem.path)) {
                                        activity.cacheService.setDownloaded(cacheKey, true);
                                    } else {
                                        activity.cacheService.setStatus(cacheKey, CacheItem.CacheState.NONE);
                                    }

                                    cacheChanged = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;

                                // With auto download on, QUEUED cacheable non-live items are
                                // queued again; entries marked playing or streaming that are not
                                // the current track become STOPPED.
                                if (autoQueue && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.cacheService.queueDownload(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isPlayingThisPlaylist || !playFound)) {
                                    activity.cacheService.setStatus(cacheKey, CacheItem.CacheState.STOPPED);
                                    cacheChanged = true;
                                }
                            }

                            // The current track takes STREAMING, PLAYING or PAUSED from the
                            // service; a stopped service leaves its entry unchanged.
                            if (isPlayingThisPlaylist && playFound) {
                                CacheItem.CacheState state;

                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        state = CacheItem.CacheState.STREAMING;
                                    } else {
                                        state = CacheItem.CacheState.PLAYING;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    state = CacheItem.CacheState.PAUSED;
                                } else {
                                    continue;
                                }

                                activity.cacheService.setStatus(cacheKey, state);
                                cacheChanged = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the file checks run; no playback states change.
                    count = activity.playlist.size();

                    for (int index = 0; index < count; index++) {
                        if (isCancelled()) {
                            break;
                        }

                        final AudioItem item = activity.playlist.getItem(index);

                        if (item != null) {
                            String cacheKey = item.uri;

                            if (activity.cacheService.contains(cacheKey)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(cacheKey);

                                if (cacheItem.downloaded) {
                                    if (!(cacheEnabled && activity.hasCachedFile(cacheItem.path))) {
                                        activity.cacheService.setDownloaded(cacheKey, false);
                                        cacheChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && activity.hasCachedFile(cacheItem.path)) {
                                        activity.cacheService.setDownloaded(cacheKey, true);
                                    } else {
                                        activity.cacheService.setStatus(cacheKey, CacheItem.CacheState.NONE);
                                    }

                                    cacheChanged = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                if (activity.cacheService != null) {

                }
            }

            return new Boolean(cacheChanged);
        }

        @Override protected final void onCancelled() {
            // Task canceled, do nothing
        }

        /**
         * The list is redrawn only when an entry changed and the task was not cancelled.
         */
        @Override protected final void onPostExecute(Boolean cacheChanged) {
            // If task canceled, do nothing
            if (!isCancelled() && cacheChanged && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    // *** Playlist manager service broadcast receiver ***

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Dispatches the playlist manager's replies by action name.
         */
        @Override public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.lordator.fullkicaumuraibatu.Audio252018.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean autoplay = true;

                // && binds tighter than ||, so autoplay stays true only when the service exists
                // and either holds no playlist or holds the same one as the old local list. This
                // is checked before the local list is replaced.
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    autoplay = false;
                }

                Playlist.RepeatMode newRepeatMode = Audio252018.this.getSavedRepeatMode();
                Playlist.ShuffleMode newShuffleMode = Audio252018.this.getSavedShuffleMode();
                Playlist newPlaylist = Audio252018_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    // The manager's playlist takes the saved modes before it is synced, shown and
                    // saved.
                    playlist = newPlaylist;
                    playlist.repeatMode = newRepeatMode;
                    playlist.shuffleMode = newShuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIcon(Audio252018.this.getSavedShuffleMode());
                    updateRepeatIcon(Audio252018.this.getSavedRepeatMode());
                    savePlaylist();

                    if (autoplay) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    refreshPlaybackUi();

                    // A service still paused on this playlist restarts the blinker after the
                    // repaint.
                    if (audioService != null && isPlayingThisPlaylist()) {
                        AudioService.PlaybackState state = audioService.getPlaybackState();

                        if (state == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            } else if ("com.lordator.fullkicaumuraibatu.Audio252018.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved playlist, so it is rebuilt from resources; PLAYLIST_EXPANDED
                // follows.
                expandPlaylist();
            } else if ("com.lordator.fullkicaumuraibatu.Audio252018.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same hand-over as PLAYLIST_LOADED, but with no save here, since expandPlaylist
                // asked the manager to save afterwards, and no tray repaint; the spinner is hidden
                // either way.
                boolean autoplay = true;

                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    autoplay = false;
                }

                Playlist.RepeatMode newRepeatMode = Audio252018.this.getSavedRepeatMode();
                Playlist.ShuffleMode newShuffleMode = Audio252018.this.getSavedShuffleMode();
                Playlist newPlaylist = Audio252018_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = newRepeatMode;
                    playlist.shuffleMode = newShuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIcon(Audio252018.this.getSavedShuffleMode());
                    updateRepeatIcon(Audio252018.this.getSavedRepeatMode());

                    if (autoplay) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                hideRefreshSpinner();
            } else if ("com.lordator.fullkicaumuraibatu.Audio252018.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Currently, take no action
            } else if ("com.lordator.fullkicaumuraibatu.Audio252018.PlaylistManager.broadcast.ERROR".equals(action)) {
                String playlistStatus = intent.getStringExtra("com.lordator.fullkicaumuraibatu.PlaylistManager.extra.STATUS");

                if (playlistStatus != null) {
                    // Enum.valueOf throws for an unknown status name. Only ERROR_EXPANDING hides
                    // the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(playlistStatus);

                    switch (status) {
                        case ERROR_SAVING: break;
                        case ERROR_LOADING: break;
                        case ERROR_EXPANDING: {
                            hideRefreshSpinner();
                        } break;
                    }
                }
            }
        }
    }

    // *** SetRingtoneService broadcast receiver ***
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.lordator.fullkicaumuraibatu.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.lordator.fullkicaumuraibatu.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    // *** Audio service broadcast receiver ***
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Every broadcast is ignored unless the service holds this playlist, so another screen's
         * playback cannot change this tray.
         */
        @Override public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean isCurrentPlaylist = isPlayingThisPlaylist();

            if (isCurrentPlaylist) {

                if ("com.lordator.fullkicaumuraibatu.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.lordator.fullkicaumuraibatu.extra.STATE");
                    intent.getIntExtra("com.lordator.fullkicaumuraibatu.extra.PLAYER_TYPE", 0);

                    // Preparing and Playing show the pause button and stop blinking; Paused shows
                    // play and blinks; Stopped resets the bar and time. The list is redrawn after
                    // any state.
                    AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateName);

                    switch (playbackState) {
                        case Preparing: {
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }

                            updatePlayPauseButtons(true);
                            stopBlinking();

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }

                            setCurrentTime("0:00");
                        } break;

                        case Playing: {
                            // The full repaint also restarts the one-second progress loop.
                            refreshPlaybackUi();
                            updatePlayPauseButtons(true);
                            stopBlinking();
                        } break;

                        case Paused: {
                            updatePlayPauseButtons(false);

                            if (blinker != null) {
                                blinker.start();
                            }
                        } break;

                        case Stopped: {
                            if (seekBar == null) {
                                seekBar = (SeekBar)findViewById(R.id.seekbar);
                            }

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }

                            setCurrentTime("0:00");

                            updatePlayPauseButtons(false);
                            stopBlinking();

                            // Example: a title showing a track name is cleared to an empty string,
                            // while a title already showing no_track is kept.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }

                        } break;
                    }

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.lordator.fullkicaumuraibatu.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // Without the position extra the bar moves to 0.
                        int position = intent.getIntExtra("com.lordator.fullkicaumuraibatu.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                } else if ("com.lordator.fullkicaumuraibatu.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra("com.lordator.fullkicaumuraibatu.extra.NOW_PLAYING_TEXT");

                    // Empty text becomes no_track. While the service is stopped and the title
                    // already shows something other than no_track, the new text is replaced by an
                    // empty string.
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = getString(R.string.no_track);
                    } else {
                        if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                nowPlayingText = "";
                            }
                        }
                    }

                    setTrackTitle(nowPlayingText);
                } else if ("com.lordator.fullkicaumuraibatu.broadcast.TRACK_CHANGED".equals(action)) {
                    // Do nothing
                } else if ("com.lordator.fullkicaumuraibatu.broadcast.ERROR".equals(action)) {
                    // A service error message replaces the tray title.
                    String message = intent.getStringExtra("com.lordator.fullkicaumuraibatu.extra.ERROR_MESSAGE");

                    if (message != null) {
                        setTrackTitle(message);
                    }
                }
            }
        }
    }

    // *** AudioCacheService broadcast receiver ***
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
        }
    }
}
