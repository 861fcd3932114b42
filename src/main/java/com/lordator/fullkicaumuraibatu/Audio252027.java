/*
 * Shows one fixed audio playlist, plays it through a bound AudioService and hands ringtone,
 * notification and alarm requests to SetRingtoneService. The playlist is either built from four
 * resource arrays or loaded, expanded and saved by Audio252027_PlaylistManager. That manager takes
 * a playlist through a static pending slot and answers with local broadcasts, which
 * PlaylistManagerReceiver applies to the playlist field. AudioServiceReceiver and the player
 * connection keep the seek bar, times, title and buttons in step with the service. onStart binds
 * and registers receivers and onStop saves, unbinds and unregisters them, so the two stay paired.
 */
package com.lordator.fullkicaumuraibatu;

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
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff.Mode;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build.VERSION;
import android.os.Build.VERSION_CODES;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.RecyclerView.Adapter;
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

import com.lordator.fullkicaumuraibatu.AudioService.PlaybackState;
import com.lordator.fullkicaumuraibatu.Playlist.AdvanceReason;
import com.lordator.fullkicaumuraibatu.Playlist.ExpandMode;
import com.lordator.fullkicaumuraibatu.Playlist.RepeatMode;
import com.lordator.fullkicaumuraibatu.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener, list item listener and context-menu creator, which is
 * why refreshPlaylistView passes this three times when it builds the PlaylistAdapter. Playback
 * never runs here: every play, pause, stop, next and previous becomes an explicit intent to the
 * AudioService class, and the activity only mirrors what the service reports.
 */
public class Audio252027 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuCreator {
    private static boolean analyticsEnabled = true;
    /**
     * Shared by every instance of the activity; isParentReachable asks it with this activity and
     * the key "material" to decide whether the parent screen can be reached.
     */
    private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();
    /**
     * Analytics settings. logAnalyticsEvent lowercases CONTENT_TYPE and joins it to EVENT_NAME
     * with an underscore, so "Audio" and "event" give "audio_event", while
     * getActivityTypeForAnalytics returns CONTENT_TYPE unchanged.
     */
    private static String CONTENT_TYPE = "Audio";
    private static String EVENT_NAME = "event";
    /**
     * Keys in the getPrefs file. Both modes are written as enum names such as "SHUFFLE" or
     * "ALL_TRACKS" and read back with valueOf, so renaming an enum constant makes a stored value
     * unreadable. The shuffle mode is stored under the key "PLAYLIST_MODE".
     */
    private static final String SHUFFLE_MODE = "PLAYLIST_MODE";
    private static final String REPEAT_MODE = "REPEAT_MODE";
    /**
     * Assigned in the static block at the end of the class by appending an action or broadcast
     * suffix to the manager prefix. The broadcast values must equal the strings onStart registers
     * in the playlist filter, or PlaylistManagerReceiver would never see a matching action.
     */
    private static final String PLAYLIST_MANAGER_ACTION_LOAD;
    private static final String PLAYLIST_MANAGER_ACTION_SAVE;
    private static final String PLAYLIST_MANAGER_ACTION_EXPAND;
    private static final String PLAYLIST_MANAGER_BROADCAST_LOADED;
    private static final String PLAYLIST_MANAGER_BROADCAST_NOT_LOADED;
    private static final String PLAYLIST_MANAGER_BROADCAST_EXPANDED;
    private static final String PLAYLIST_MANAGER_BROADCAST_SAVED;
    private static final String PLAYLIST_MANAGER_BROADCAST_ERROR;
    /**
     * Background of the music controls, taken from onToolbarSwatchReady only when the swatch
     * supplies a color other than -1.
     */
    private int toolbarColor;
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing. It is saved as
     * "StatusText" and restored in onCreate, and several checks compare it with R.string.no_track
     * to decide whether the title may be overwritten or blanked.
     */
    private String statusText;
    /**
     * Set by playerConnection from the binder and dropped in onDestroy. It is null until the first
     * connection, so every use either checks it or goes through isPlaylistActive, which checks it.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set by cacheConnection. CacheSyncTask and the download, delete and progress menu actions use
     * the bound service when present; download and delete otherwise fall back to intents, while
     * cancel needs it bound.
     */
    private boolean cacheServiceBound;
    private AudioCacheService cacheService;
    private Audio252027.SetRingtoneReceiver ringtoneReceiver;
    private Audio252027.PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Cancelled and cleared in onStop, so a background pass over the playlist does not run on
     * after the activity is hidden.
     */
    private Audio252027.CacheSyncTask cacheSyncTask;
    /**
     * Inflated anew each time onCreateDialog builds dialog 2; onPrepareDialog fills its sections
     * and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the info dialog's scroll view. It is captured in onSaveInstanceState while
     * the dialog shows, reapplied by a posted scroll in onPrepareDialog, and reset to 0 whenever
     * new info is shown.
     */
    int trackInfoScrollY;
    /**
     * Contents of the track info dialog. showTrackInfo or ShowTrackInfoRunnable fill them, the
     * instance state bundle carries them across recreation, and onPrepareDialog renders them
     * section by section.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Item whose info is being fetched while progress dialog 3 shows. It is saved as
     * "GettingTrackInfo", and its presence after a restore makes onCreate load the playlist with a
     * max age of 0.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running info task. Both result paths clear it; the progress dialog's cancel and
     * onDestroy also cancel it before clearing.
     */
    InfoLoadingTask infoTask;
    /**
     * Compared by isNewBadHtml against a stream URI and saved under "LastBad7Html". Being
     * volatile, any thread reads the latest value written to it.
     */
    volatile String lastBadHtml;
    /**
     * Whether the manager has to expand the track arrays. It chooses the load path in onCreate and
     * gates the save in onStop and the reload in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next service connection or playlist refresh starts track 0. onCreate sets it
     * false and each place that acts on it clears it again, so it fires once.
     */
    private boolean refreshPending;
    /**
     * Set by onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean retainingInstance;
    /**
     * The track list and its layout manager. onCreate sets both before any other use, and later
     * code calls trackList.getAdapter() without a null check on trackList.
     */
    protected RecyclerView trackList;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh menu item whose action view is expanded as a progress indicator. It is null until
     * onCreateOptionsMenu finds it, and stays null when the menu drops the refresh entry.
     */
    private MenuItem refreshItem;
    /**
     * Records a refresh animation asked for before refreshItem existed. onCreateOptionsMenu
     * replays it, stopRefreshAnimation clears it, and the saved state carries it across rotation.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh entry in the options menu. onCreate sets it from playlistExpandable on a
     * fresh start and it is otherwise restored from saved state.
     */
    private boolean needRefreshAction;
    /**
     * True from the moment dialog 2 is requested until its OK button or a cancel. It is saved so a
     * restore loads the playlist with max age 0, and onPrepareDialog fills the view only while it
     * is true.
     */
    boolean showingTrackInfo;
    /**
     * The playlist shown in the list. PlaylistManagerReceiver replaces it, and onServiceConnected
     * may swap in the service's own instance, so a reference taken earlier can go stale.
     */
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheController pendingTask;
    /**
     * Views found lazily by their setters. onStop clears titleView and seekBar, and playTrack
     * clears titleView, so the next use looks them up again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    int appLabelId = -1;
    /**
     * -1 means no request is pending. Holds 1 for ringtone, 2 for notification, 3 for alarm;
     * pendingTrackIndex holds the playlist position.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so repeated shuffle and repeat taps update a single toast's
     * text rather than creating a new one each time.
     */
    private Toast toast = null;
    /**
     * Tint for transport controls and active mode icons, and tint for inactive mode icons. Both
     * start at the same value, and applyThemeColors replaces them from the toolbar swatch or the
     * toolbar theme.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;
    /**
     * serviceBound is true only between onServiceConnected and a disconnect or onStop.
     * bindRequested marks a bindService call still waiting for its callback, so onStart does not
     * bind twice, and onStop unbinds in either state.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Feature switches for the context menu and the share action. onCreateItemContextMenu uses
     * them to build the menu and onContextItemSelected checks them again before acting.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationSoundEnabled = true;
    private boolean alarmSoundEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareAsAction = true;
    /**
     * Current phase of the blink, flipped on every blinker tick.
     */
    private boolean blinkVisible = false;
    /**
     * Bound to the looper of the thread that constructs the activity. showTrackInfo and both info
     * fallbacks post through it, so the dialogs are changed on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded in onCreate.
     */
    private int lastRotation = -1;
    /**
     * Track index from the starting intent's "AutoPlayTrack" extra, read only on a fresh start.
     * onServiceConnected or refreshPlaylistView uses it and resets it to -1 so it plays at most
     * once.
     */
    private int autoPlayTrack = -1;
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The service arrives through the binder's serviceReference. serviceBound is set
            // whatever it yields, and the following steps check audioService for null before use.
            audioService = (AudioService) ((LocalBinder)service).serviceReference.get();
            serviceBound = true;
            updatePlayerUi();
            if(audioService != null && isPlaylistActive() && audioService.getPlaybackState() == PlaybackState.Paused) {
                if(blinker != null) {
                    blinker.start();
                }
            }

            // Three outcomes. The service may already hold this playlist, non-empty and matching
            // by isSamePlaylist; its instance then replaces the local one so the list shows its
            // current index. It may hold nothing or an empty list and then receives the local
            // playlist without auto-starting. Or it holds another non-empty playlist, which is
            // left alone.
            Playlist incomingPl;
            if(playlist != null && audioService != null) {
                incomingPl = audioService.getPlaylist();
                if(incomingPl != null && incomingPl.size() != 0) {
                    if(playlist.isSamePlaylist(incomingPl)) {
                        playlist = incomingPl;
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();
                        if(adapter != null) {
                            adapter.setPlaylist(incomingPl);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                }

                // A pending auto-play track takes precedence over refreshPending, and both are
                // cleared so the start happens only once.
                if(autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    refreshPending = false;
                } else if(refreshPending) {
                    playTrack(0);
                    refreshPending = false;
                }
            }

            // The indicators are redrawn from the stored modes because applyThemeColors paints
            // both in the inactive color.
            updateShuffleIcon(getShuffleMode());
            Audio252027.this.updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // Once bound, the service is pointed at the shared "audio_cache.dat" and then given
            // this activity's "Audio252027_cache.dat" through mergeAndDelete, in that order.
            cacheService = (AudioCacheService) ((LocalBinder)service).serviceReference.get();
            cacheServiceBound = true;
            cacheService.switchFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio252027_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            pendingTask = null;
        }
    };
    /**
     * Toggles the elapsed time between VISIBLE and INVISIBLE. INVISIBLE keeps the view's
     * space, so the controls do not shift on each blink. stopBlinking restores VISIBLE.
     */
    private BlinkHelper blinker = new BlinkHelper(new Runnable() {
        @Override
        public void run() {
            // The time view is looked up lazily, so blinking has no effect until setCurrentTime
            // has found it.
            if(currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }

        }
    });
    /**
     * Polls the service once a second. It re-posts itself only while the service reports playing,
     * so a pause ends the loop; updatePlayerUi starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if(audioService != null) {
                if(seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    // A position of -1 means the service has none to report, and the label then
                    // reads "0:00".
                    if(position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    if(audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }

            }
        }
    };

    /**
     * Builds the share text. Example: title "Song", album "A", no artist and year "1999" give
     * "Song (A, 1999)". A remote item then gains a space and its URI. An item without a title uses
     * its URI alone. A null item gives an empty string. Any other result is wrapped in
     * R.string.listening_to.
     */
    private String formatTrackText(AudioItem item) {
        String text = "";
        String trackDetails = "";
        if(item != null) {
            String title = item.title;
            if(title != null && title.length() > 0) {
                text = title;
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Parts join with ", " in album, artist, year order. Artist "B" and year "1999"
                // without an album give "Song (B, 1999)", and a lone album "A" gives "Song (A)".
                if(hasAlbum || hasArtist || hasYear) {
                    text += " (";
                    if(hasAlbum) {
                        text += album;
                        if(hasArtist) {
                            text += ", " + artist;
                        }

                        if(hasYear) {
                            text += ", " + year;
                        }
                    } else if(hasArtist) {
                        text += artist;
                        if(hasYear) {
                            text += ", " + year;
                        }
                    } else if(hasYear) {
                        text += year;
                    }

                    text += ")";
                }

                if(item.isShareableUrl()) {
                    if(text.length() > 0) {
                        text += " ";
                    }

                    text += item.uri;
                }
            } else {
                trackDetails = item.uri;
                if(trackDetails != null && trackDetails.length() > 0) {
                    text = item.uri;
                }
            }
        }

        // An empty result tells both share paths to fall back to the listening-to text built from
        // the app label.
        return text.length() > 0 ? this.getString(R.string.listening_to, text) : "";
    }

    /**
     * Precondition: requestCode is 1, 2 or 3 (ringtone, notification, alarm) and position is the
     * playlist position. Both are parked in the pending fields because the answer may come later,
     * from the rationale dialog or from onRequestPermissionsResult, and those read them back.
     */
    private void setRingtoneWithPermission(int requestCode, int position) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = position;
        // Only storage write access is checked here. The callers, onContextItemSelected and
        // onActivityResult, call this only after canWriteSettings has returned true.
        if(ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // The rationale dialog appears only when the platform asks for one, as after an
            // earlier denial; otherwise the system prompt opens at once.
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showPermissionDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // Only the positive button keeps the pending pair, because the system
                        // permission prompt still has to answer and its result reads the pair.
                        switch(which) {
                        case DialogInterface.BUTTON_NEGATIVE:
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                            return;
                        case DialogInterface.BUTTON_POSITIVE:
                            ActivityCompat.requestPermissions(Audio252027.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestCode);
                            return;
                        }

                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                // The request code is the menu group itself, so onRequestPermissionsResult can map
                // it back to the sound type.
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            }

        } else {
            // Storage access is already granted, so the sound is set at once. Request code 3 maps
            // to TYPE_ALARM.
            switch(this.pendingRequestCode) {
            case 1:
                this.setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                this.setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                this.setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
            }

            this.pendingRequestCode = -1;
            this.pendingTrackIndex = -1;
        }
    }

    /**
     * Sends the manager the playlist file name and maxAge. The answer comes back as
     * PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which makes PlaylistManagerReceiver expand the
     * playlist from resources. onCreate passes 0 while track info is being restored and 86400000
     * otherwise; onRestart passes 86400000.
     */
    private void loadPlaylist(long maxAge) {
        Intent loadIntent = new Intent(PLAYLIST_MANAGER_ACTION_LOAD, null, this, Audio252027_PlaylistManager.class);
        loadIntent.putExtra("com.lordator.fullkicaumuraibatu.PlaylistManager.extra.FILENAME", "Audio252027_playlist.json");
        loadIntent.putExtra("com.lordator.fullkicaumuraibatu.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        this.startService(loadIntent);
    }

    /**
     * Clearing infoTask and pendingTrackInfoItem first means a later onSaveInstanceState no longer
     * stores the item, so a restore does not start another fetch. The posted run closes progress
     * dialog 3 and opens info dialog 2 with fresh fields; artist, album and year are always blank
     * on this path.
     */
    void showTrackInfo(final AudioItem item, final LoadedTrack track) {
        this.infoTask = null;
        this.pendingTrackInfoItem = null;
        if(this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    String shoutcast = "";
                    // The check against LoadedTrack.empty() uses !=, so only the very object
                    // empty() returns counts as no data. With data, a non-empty song title goes
                    // under the item title after a blank line, so "Radio" and "Tune" become
                    // "Radio", two line separators, then "Tune".
                    if(track != null && track != LoadedTrack.empty()) {
                        String sep = System.getProperty("line.separator");
                        if(track.getSongTitle().length() > 0) {
                            trackTitle = item.title + sep + sep + track.getSongTitle();
                        } else {
                            trackTitle = item.title;
                        }

                        // A status of 0 reads as offline; any other value reads as online.
                        int statusRes = track.status != 0?R.string.metadata_status_online:R.string.metadata_status_offline;
                        String status = getString(statusRes);
                        String current = getString(R.string.metadata_current_listeners, track.currentListeners, track.uniqueListeners);
                        String peak = getString(R.string.metadata_peak_listeners, track.peakListeners);
                        String max = getString(R.string.metadata_max_listeners, track.maxListeners);
                        String bitrate = getString(R.string.metadata_bitrate, track.bitrate);
                        // The statistics text is five lines joined by the system line separator:
                        // status, current and unique listeners, peak, maximum and bitrate.
                        shoutcast = status + sep + current + sep + peak + sep + max + sep + bitrate;
                    } else {
                        trackTitle = item.title;
                    }

                    trackShoutcast = shoutcast;
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBadHtml(item.uri);
                }
            });
        }

    }

    /**
     * SHUFFLE keeps whatever drawable the view already has and only applies the active tint. The
     * other modes reset the shuffle drawable and use the inactive tint.
     */
    private void updateShuffleIcon(ShuffleMode mode) {
        ImageButton icon = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if(icon != null) {
            switch(mode) {
            case SEQUENTIAL:
                icon.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                icon.setColorFilter(this.inactiveColor, Mode.SRC_IN);
                break;
            case SHUFFLE:
                icon.setColorFilter(this.activeColor, Mode.SRC_IN);
                break;
            default:
                icon.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                icon.setColorFilter(this.inactiveColor, Mode.SRC_IN);
            }
        }

    }

    /**
     * Applies the mode to the local playlist and to the service's playlist. The service's list is
     * shuffled again only when it does not equal the local one, so a single shared object is not
     * shuffled twice. The mode is stored with commit, which writes synchronously, and a null or
     * empty toastText, as the options menu passes, shows nothing.
     */
    private void setShuffleMode(ShuffleMode mode, String toastText) {
        Playlist servicePlaylist = null;
        if(playlist != null) {
            playlist.shuffleMode = mode;
            if(mode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        if(audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }

        if(servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if(mode == ShuffleMode.SHUFFLE && (playlist != null?!servicePlaylist.equals(playlist):true)) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIcon(mode);
        SharedPreferences prefs = getPrefs();
        if(prefs != null) {
            Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString(SHUFFLE_MODE, mode.name());
                editor.commit();
            }
        }

        if(toastText != null && toastText.length() > 0) {
            this.showToast(toastText);
        }

    }

    /**
     * OFF and ALL_TRACKS share the repeat drawable and differ only by tint, while ONE_TRACK
     * switches to the repeat-one drawable with the active tint.
     */
    private void updateRepeatIcon(RepeatMode mode) {
        ImageView icon = (ImageView)this.findViewById(R.id.indicator_repeat);
        if(icon != null) {
            switch(mode) {
            case OFF:
                icon.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                icon.setColorFilter(this.inactiveColor, Mode.SRC_IN);
                break;
            case ONE_TRACK:
                icon.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                icon.setColorFilter(this.activeColor, Mode.SRC_IN);
                break;
            case ALL_TRACKS:
                icon.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                icon.setColorFilter(ThemeAttributes.resolveColor(this, R.attr.colorPrimary));
                icon.setColorFilter(this.activeColor, Mode.SRC_IN);
                break;
            default:
                icon.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                icon.setColorFilter(this.inactiveColor, Mode.SRC_IN);
            }
        }

    }

    /**
     * The service and the local playlist each get the mode when they exist. The icon and the
     * stored preference are updated either way, so the choice survives even with no playlist
     * loaded.
     */
    private void setRepeatMode(RepeatMode mode, String toastText) {
        if(this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }

        if(this.playlist != null) {
            this.playlist.repeatMode = mode;
        }

        this.updateRepeatIcon(mode);
        SharedPreferences prefs = this.getPrefs();
        if(prefs != null) {
            Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString(REPEAT_MODE, mode.name());
                editor.commit();
            }
        }

        if(toastText != null && toastText.length() > 0) {
            this.showToast(toastText);
        }

    }

    /**
     * One listener serves both buttons and tells them apart by its which argument. Dismissing with
     * back or an outside touch goes to cancelListener instead, and both callers clear the pending
     * pair there.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = (new AlertDialog.Builder(this)).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Exactly one of play and pause is shown. Pause appears only when
     * playing and the service holds this activity's playlist.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean active = isPlaying && this.isPlaylistActive();
        if(this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }

        if(this.playButton != null) {
            if(active) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if(this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }

        if(this.pauseButton != null) {
            if(active) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }

    }

    // Whether the cached file behind the given path is still on storage.
    private boolean cachedFileExists(String path) {
        return this.cacheService != null && path != null && path.length() > 0 && new File(this.cacheService.getCachedPath(path)).exists();
    }

    /**
     * True for any non-null value that differs from lastBadHtml, so while lastBadHtml is null
     * every stream URI counts as new. onPrepareDialog uses this to choose between fetching
     * metadata and showing empty info at once.
     */
    private boolean isNewBadHtml(String html) {
        return html != null && !html.equals(this.lastBadHtml);
    }

    /**
     * Parks the pair as setRingtoneWithPermission does. The positive button opens the system
     * write-settings screen for this package with request code 50, and onActivityResult resumes
     * the storage step from the parked pair. Only that button leaves the pair set.
     */
    private void requestWriteSettingsPermission(int requestCode, int position) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = position;
        this.showPermissionDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch(which) {
                case DialogInterface.BUTTON_NEGATIVE:
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                    break;
                case DialogInterface.BUTTON_POSITIVE:
                    Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                    intent.setData(Uri.parse("package:com.lordator.fullkicaumuraibatu"));
                    Audio252027.this.startActivityForResult(intent, 50);
                    return;
                default:
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }

            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    // Hands a freshly loaded playlist to the audio service, keeping the current track if it is the same playlist.
    private void attachPlaylistToService(Playlist localList) {
        if(this.audioService != null && localList != null) {
            Playlist serviceList = this.audioService.getPlaylist();
            if(serviceList != null) {
                // When the service's list equals the playlist field, no index needs remapping and
                // only the playback state is copied below.
                if(!serviceList.equals(this.playlist)) {
                    // A different playlist in the service is left alone. The method returns
                    // without handing over localList, so the service keeps what it was playing.
                    if(!serviceList.isSamePlaylist(localList)) {
                        return;
                    }

                    // The service's index is trusted only when its item is the one actually
                    // playing. Otherwise the playing item is searched for in localList, first as
                    // an item and then by URI. Example: service index 4 while the playing item
                    // sits at 2 in localList gives 2. No match gives -1, and isValidIndex then
                    // decides whether it is applied.
                    int selectedPosition = serviceList.getCurrentIndex();
                    if(selectedPosition == -1 || !AudioItem.isSameTrack(serviceList.getItem(selectedPosition), this.audioService.getCurrentItem())) {
                        AudioItem current = this.audioService.getCurrentItem();
                        if(current != null) {
                            selectedPosition = localList.indexOf(current);
                            if(selectedPosition == -1) {
                                selectedPosition = localList.indexOfUri(current.uri);
                            }
                        } else {
                            selectedPosition = -1;
                        }
                    }

                    if(localList.isValidIndex(selectedPosition)) {
                        localList.setCurrentIndex(selectedPosition);
                    }
                }

                // localList takes the service's playback state, so the list shows it as playing or
                // paused.
                localList.playbackState = this.audioService.getPlaybackState();
            }

            // Also reached when the service had no playlist at all. startIndex goes back to 0, as
            // it does on every hand-over in this class.
            this.audioService.setPlaylist(localList);
            this.audioService.startIndex = 0;
        }
    }

    /**
     * Null or empty messages are dropped before any toast is created.
     */
    private void showToast(String message) {
        if(message != null && message.length() > 0) {
            if(this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if(this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }

    }

    /**
     * A mutedColor of -1 means the swatch supplied none, so the toolbar theme's text color is
     * used; without a toolbar theme, activeColor keeps its previous value. inactiveColor starts
     * equal to activeColor and is derived from it only when a toolbar theme exists. Transport
     * controls and time labels take activeColor, and both mode indicators take inactiveColor until
     * updateShuffleIcon or updateRepeatIcon tints an active mode.
     */
    private void applyThemeColors(int mutedColor) {
        if(mutedColor == -1) {
            int toolbarThemeRes = ThemeAttributes.getResourceId(this, R.attr.toolbar_theme);
            if(toolbarThemeRes != 0) {
                mutedColor = ThemeAttributes.getToolbarTextColor(ThemeAttributes.wrap(this, toolbarThemeRes));
                this.activeColor = mutedColor;
            }
        } else {
            this.activeColor = mutedColor;
        }

        this.inactiveColor = this.activeColor;
        int toolbarThemeRes = ThemeAttributes.getResourceId(this, R.attr.toolbar_theme);
        if(toolbarThemeRes != 0) {
            this.inactiveColor = ThemeAttributes.getInactiveColor(ThemeAttributes.wrap(this, toolbarThemeRes), this.activeColor);
        }

        ImageView playIcon = (ImageView)this.findViewById(R.id.play);
        if(playIcon != null) {
            playIcon.setColorFilter(this.activeColor, Mode.SRC_IN);
        }

        ImageView pauseIcon = (ImageView)this.findViewById(R.id.pause);
        if(pauseIcon != null) {
            pauseIcon.setColorFilter(this.activeColor, Mode.SRC_IN);
        }

        TextView trackTitle = (TextView)this.findViewById(R.id.track_title);
        if(trackTitle != null) {
            trackTitle.setTextColor(this.activeColor);
        }

        TextView currentTime = (TextView)this.findViewById(R.id.time_current);
        if(currentTime != null) {
            currentTime.setTextColor(this.activeColor);
        }

        ImageView prevIcon = (ImageView)this.findViewById(R.id.prev);
        if(prevIcon != null) {
            prevIcon.setColorFilter(this.activeColor, Mode.SRC_IN);
        }

        ImageView nextIcon = (ImageView)this.findViewById(R.id.next);
        if(nextIcon != null) {
            nextIcon.setColorFilter(this.activeColor, Mode.SRC_IN);
        }

        ImageView shuffleIndicator = (ImageView)this.findViewById(R.id.indicator_shuffle);
        if(shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(this.inactiveColor, Mode.SRC_IN);
        }

        ImageView repeatIndicator = (ImageView)this.findViewById(R.id.indicator_repeat);
        if(repeatIndicator != null) {
            repeatIndicator.setColorFilter(this.inactiveColor, Mode.SRC_IN);
        }

        TextView totalTime = (TextView)this.findViewById(R.id.time_total);
        if(totalTime != null) {
            totalTime.setTextColor(this.activeColor);
        }

    }

    /**
     * position indexes the playlist and type is the RingtoneManager sound type. The method requires
     * mounted external storage and a playlist with an item at that position. Live streams are
     * refused with a toast. A ringtone is refused on devices without telephony. Otherwise the work
     * is handed to SetRingtoneService along with the playlist folder.
     */
    private void setAsSound(int position, int type) {
        // "mounted" is the value of Environment.MEDIA_MOUNTED, so removable or unmounted storage
        // ends at the last branch with a toast.
        if("mounted".equals(Environment.getExternalStorageState())) {
            if(this.playlist != null) {
                AudioItem item = null;
                if(this.playlist.isValidIndex(position)) {
                    item = this.playlist.getItem(position);
                }

                if(item != null) {
                    if(!item.type.isLiveStream()) {
                        // The telephony check applies only to ringtones; notification and alarm
                        // sounds may be set on any device.
                        if(!this.isPhoneCapable() && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.lordator.fullkicaumuraibatu.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.lordator.fullkicaumuraibatu.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                            intent.putExtra("com.lordator.fullkicaumuraibatu.SetRingtoneService.RINGTONE_TYPE", type);
                            this.startService(intent);
                        }
                    } else {
                        // getSoundTypeName throws for any type other than ringtone, notification
                        // and alarm, so callers must pass one of those three RingtoneManager
                        // types.
                        String typeName = this.getSoundTypeName(type);
                        String message = this.getString(R.string.unable_to_set_live_stream, typeName);
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String typeName = this.getSoundTypeName(type);
            String message = this.getString(R.string.unable_to_set_no_external_storage, typeName);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Both time setters find their view on first use and do nothing while it is absent from the
     * layout.
     */
    private void setTotalTime(String timeString) {
        if(this.totalTimeView == null) {
            this.totalTimeView = (TextView)this.findViewById(R.id.time_total);
        }

        if(this.totalTimeView != null) {
            this.totalTimeView.setText(timeString);
        }

    }

    /**
     * The local index changes even when nothing else can happen. The item is read from the
     * adapter, so a position the adapter cannot supply plays nothing. The service gets the
     * playlist with auto-start off and then an explicit PLAY intent carrying the index.
     */
    private void playTrack(int position) {
        if(this.playlist != null) {
            this.playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)this.trackList.getAdapter();
        AudioItem item = adapter != null?adapter.getItem(position):null;
        if(item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startIndex = 0;
            this.audioService.setAutoStart(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.lordator.fullkicaumuraibatu.extra.TRACK_INDEX", position);
            this.startService(intent);
            // Clearing titleView makes updatePlayerUi see a null view and replace the title with
            // the service's now-playing text.
            this.titleView = null;
            // If not bound yet, the service is bound with the same intent, and onServiceConnected
            // updates the UI.
            if(!this.serviceBound) {
                this.bindRequested = true;
                this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                this.updatePlayerUi();
            }
        }

    }

    private void setCurrentTime(String timeString) {
        if(this.currentTimeView == null) {
            this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
        }

        if(this.currentTimeView != null) {
            this.currentTimeView.setText(timeString);
        }

    }

    private static String logAnalyticsEvent() {
        return CONTENT_TYPE.toLowerCase() + "_" + EVENT_NAME;
    }

    /**
     * Maps the RingtoneManager types ringtone, notification and alarm to their names. Any other
     * value throws IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        int nameId;
        switch(type) {
        case RingtoneManager.TYPE_RINGTONE:
            nameId = R.string.ringtone;
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            nameId = R.string.notification_sound;
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + type);
        case RingtoneManager.TYPE_ALARM:
            nameId = R.string.alarm_sound;
        }

        return this.getString(nameId);
    }

    /**
     * statusText is stored before the view lookup, so the text is kept and saved on rotation even
     * when no view exists yet.
     */
    private void setTrackTitle(String text) {
        this.statusText = text;
        if(this.titleView == null) {
            this.titleView = (TextView)this.findViewById(R.id.track_title);
        }

        if(this.titleView != null) {
            this.titleView.setText(text);
        }

    }

    /**
     * The expander carries only the id, modes and owner; the tracks come from the four resource
     * array ids in the intent. The built playlist travels through the manager's static pending
     * slot rather than the intent, and its id matches the one onCreate uses when it builds the
     * list directly. The manager answers with PLAYLIST_EXPANDED, or with ERROR, which stops the
     * refresh animation started here only for ERROR_EXPANDING.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent(PLAYLIST_MANAGER_ACTION_EXPAND, null, this.getApplicationContext(), Audio252027_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.playlistId = "Audio252027/playlist_732827_633959_252027";
        expander.expandMode = ExpandMode.AUTOMATIC;
        expander.shuffleMode = this.getShuffleMode();
        expander.repeatMode = this.getRepeatMode();
        expander.ownerClassName = this.getClass().getName();
        Audio252027_PlaylistManager.setPendingPlaylist(expander.build());
        expandIntent.putExtra("com.lordator.fullkicaumuraibatu.PlaylistManager.extra.FILES_RES_ID", R.array.Audio252027_track_files);
        expandIntent.putExtra("com.lordator.fullkicaumuraibatu.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio252027_track_titles);
        expandIntent.putExtra("com.lordator.fullkicaumuraibatu.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio252027_track_descriptions);
        expandIntent.putExtra("com.lordator.fullkicaumuraibatu.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio252027_track_types);
        expandIntent.putExtra("com.lordator.fullkicaumuraibatu.PlaylistManager.extra.FILENAME", "Audio252027_playlist.json");
        expandIntent.putExtra("com.lordator.fullkicaumuraibatu.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(expandIntent);
        this.startRefreshAnimation();
    }

    /**
     * The adapter is created once and afterwards only given the new playlist. The scroll position
     * saved as "listIndex" is restored. Auto-play then starts only when the service is stopped, or
     * paused on another playlist, so a track that is playing, or paused on this playlist, is not
     * restarted.
     */
    private void refreshPlaylistView() {
        if(this.trackList != null) {
            if(this.trackList.getAdapter() == null) {
                this.trackList.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio252027));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter)this.trackList.getAdapter();
                if(adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }

            SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
            if(prefs != null) {
                int scrollPosition = prefs.getInt("listIndex", 0);
                if(this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(scrollPosition);
                }
            }

            if(this.playlist != null && this.audioService != null) {
                boolean isPlaylistPlaying;
                if(this.autoPlayTrack >= 0) {
                    isPlaylistPlaying = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                    if(this.audioService.isStopped() || this.audioService.isPaused() && !isPlaylistPlaying) {
                        this.playTrack(this.autoPlayTrack);
                    }

                    // autoPlayTrack is consumed even when the play was skipped.
                    this.autoPlayTrack = -1;
                } else {
                    // With neither request pending the method returns here, leaving refreshPending
                    // false.
                    if(!this.refreshPending) {
                        return;
                    }

                    isPlaylistPlaying = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                    if(this.audioService.isStopped() || this.audioService.isPaused() && !isPlaylistPlaying) {
                        this.playTrack(0);
                    }
                }

                this.refreshPending = false;
            }

        }
    }

    /**
     * Mode settings live in this named file. List position and player state go to getPreferences
     * instead, a store private to this activity class, so the two are read and written separately.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("com.lordator.fullkicaumuraibatu.AudioActivity", MODE_PRIVATE);
    }

    /**
     * A stored name wins, and OFF is the default when none is stored. valueOf throws
     * IllegalArgumentException for a name matching no constant. The playlist, service and OFF
     * fallbacks are reached only when getPrefs returns null.
     */
    private RepeatMode getRepeatMode() {
        SharedPreferences prefs = this.getPrefs();
        RepeatMode mode = null;
        if(prefs != null) {
            mode = RepeatMode.valueOf(prefs.getString(REPEAT_MODE, RepeatMode.OFF.name()));
        }

        if(mode == null) {
            if(this.playlist != null) {
                mode = this.playlist.repeatMode;
            } else if(this.audioService != null) {
                mode = this.audioService.getRepeatMode();
            } else {
                mode = RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Same lookup order as getRepeatMode, with SEQUENTIAL as the default and the same exception
     * for an unknown stored name.
     */
    private ShuffleMode getShuffleMode() {
        SharedPreferences prefs = this.getPrefs();
        ShuffleMode mode = null;
        if(prefs != null) {
            mode = ShuffleMode.valueOf(prefs.getString(SHUFFLE_MODE, ShuffleMode.SEQUENTIAL.name()));
        }

        if(mode == null) {
            if(this.playlist != null) {
                mode = this.playlist.shuffleMode;
            } else if(this.audioService != null) {
                mode = this.audioService.getShuffleMode();
            } else {
                mode = ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Stores the first fully visible row, or 0 when none is, which refreshPlaylistView later
     * restores. With a playlist it also stores the playback state name and the current index,
     * which may be -1.
     */
    private void savePlaylistState() {
        if(this.layoutManager != null) {
            int index = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if(index == -1) {
                index = 0;
            }

            SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
            if(prefs != null) {
                Editor editor = prefs.edit();
                if(editor != null) {
                    editor.putInt("listIndex", index);
                    if(this.playlist != null) {
                        editor.putString("playerState", this.playlist.playbackState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }

    }

    /**
     * True only when both exist and the service holds a playlist isSamePlaylist accepts. The
     * broadcast receiver, the seek bar and the previous and next buttons all depend on it.
     */
    private boolean isPlaylistActive() {
        boolean result = false;
        if(this.audioService != null && this.playlist != null) {
            result = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
        }

        return result;
    }

    /**
     * Before Android M the write-settings permission needs no runtime grant, so true is returned.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if(VERSION.SDK_INT >= VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }

        return result;
    }

    /**
     * A missing telephony manager counts as phone-capable; otherwise any phone type other than 0
     * does.
     */
    private boolean isPhoneCapable() {
        TelephonyManager manager = (TelephonyManager)this.getSystemService("phone");
        return manager == null || manager.getPhoneType() != 0;
    }

    /**
     * Until onCreateOptionsMenu runs, refreshItem is null, so the request is kept in
     * startProgressWhenReady and replayed when the menu is built.
     */
    private void startRefreshAnimation() {
        boolean startAction = true;
        if(this.refreshItem != null) {
            MenuItemCompat.expandActionView(this.refreshItem);
            startAction = false;
        }

        this.startProgressWhenReady = startAction;
    }

    private void stopRefreshAnimation() {
        if(this.refreshItem != null) {
            MenuItemCompat.collapseActionView(this.refreshItem);
        }

        this.startProgressWhenReady = false;
    }

    /**
     * The seek bar is looked up on every call because onStop clears it.
     */
    private void updatePlayerUi() {
        this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        if(this.seekBar != null) {
            if(this.audioService != null && this.isPlaylistActive()) {
                this.seekBar.setEnabled(true);
                if(this.audioService.hasTrack()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The title is replaced only when no title view is cached, no text is set, or
                    // the text is the no-track string, so an error message set by the receiver is
                    // not overwritten.
                    if(this.titleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }

                    int position = this.audioService.getCurrentPosition();
                    String current;
                    if(position != -1) {
                        this.seekBar.setProgress(position);
                        current = TimeFormatter.format(position);
                    } else {
                        this.seekBar.setProgress(0);
                        current = "0:00";
                    }

                    this.setCurrentTime(current);
                    int duration = this.audioService.getDuration();
                    String total = duration != -1?TimeFormatter.format(duration):"0:00";
                    this.setTotalTime(total);
                    // The one-second progress loop starts only while the service is playing.
                    if(this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }

                // A new listener is set on every call. Only user drags act: the seek goes to the
                // service only while this playlist is still active, while the label always follows
                // the thumb.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar leSeekBar, int progress, boolean fromUser) {
                        if(fromUser && audioService != null) {
                            if(isPlaylistActive()) {
                                audioService.seekTo(progress);
                            }

                            setCurrentTime(TimeFormatter.format(progress));
                        }

                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                boolean playing = this.audioService.isPlaying();
                this.updatePlayPauseButtons(playing);
            } else {
                // Inactive state: controls reset to zero, the no-track title is shown, blinking
                // stops, and the adapter is told to redraw every row.
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                this.updatePlayPauseButtons(false);
                this.setCurrentTime("0:00");
                this.setTotalTime("0:00");
                this.setTrackTitle(this.getString(R.string.no_track));
                this.stopBlinking();
                Adapter adapter = this.trackList.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

        }
    }

    /**
     * The playlist is placed in the manager's static pending slot before the SAVE intent is sent.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent(PLAYLIST_MANAGER_ACTION_SAVE, null, this, Audio252027_PlaylistManager.class);
        saveIntent.putExtra("com.lordator.fullkicaumuraibatu.PlaylistManager.extra.FILENAME", "Audio252027_playlist.json");
        Audio252027_PlaylistManager.setPendingPlaylist(this.playlist);
        this.startService(saveIntent);
    }

    /**
     * Nothing happens while the time view was never looked up, since there is then no view to make
     * visible.
     */
    private void stopBlinking() {
        if(this.blinker != null && this.currentTimeView != null) {
            this.blinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }

    }

    @Override
    public void onItemClick(int position) {
        // Negative positions are ignored.
        if(position >= 0) {
            this.playTrack(position);
            logAnalyticsEvent();
            this.getActivityTitleForAnalytics();
        }
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Each entry uses the playlist position as its item id and the action as its group, which
        // onContextItemSelected decodes. Only a non-null item gets its title as header and the
        // track-info entry; the ringtone entry also needs a phone-capable device.
        if(this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem item = this.playlist.getItem(position);
            if(item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if(this.ringtoneEnabled && this.isPhoneCapable()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if(this.notificationSoundEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if(this.alarmSoundEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if(this.shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }

    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio252027_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return CONTENT_TYPE;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 is the write-settings screen opened by requestWriteSettingsPermission.
        // If the grant is now present, the parked pair continues into setRingtoneWithPermission,
        // which may still ask for storage access; otherwise the pair is dropped. The superclass
        // sees every result.
        if(requestCode == 50) {
            if(this.canWriteSettings()) {
                if(this.pendingRequestCode != -1 && this.pendingTrackIndex != -1) {
                    this.setRingtoneWithPermission(this.pendingRequestCode, this.pendingTrackIndex);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if(view != null) {
            Intent intent;
            int id = view.getId();
            if(id == R.id.play) {
                // Play hands the local playlist to the service, replacing whatever it held, and
                // starts the playlist's current index, or 0 when there is no playlist.
                if(this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startIndex = 0;
                    intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    intent.putExtra("com.lordator.fullkicaumuraibatu.extra.TRACK_INDEX", this.playlist != null?this.playlist.getCurrentIndex():0);
                    intent.putExtra("com.lordator.fullkicaumuraibatu.extra.PLAYER_TYPE", 0);
                    this.startService(intent);
                    logAnalyticsEvent();
                    this.getActivityTitleForAnalytics();
                }
            } else if(id == R.id.pause) {
                if(this.audioService != null) {
                    intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                }
            } else if(id == R.id.stop) {
                if(this.audioService != null) {
                    intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                }
            } else if(id == R.id.prev) {
                // With this playlist active, previous and next go to the service. Otherwise they
                // only move the local selection and redraw the rows, and no playback starts.
                if(this.isPlaylistActive()) {
                    intent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                } else if(this.playlist != null) {
                    this.playlist.previous();
                    Adapter adapter = this.trackList.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if(id == R.id.next) {
                if(this.isPlaylistActive()) {
                    intent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                } else if(this.playlist != null) {
                    this.playlist.next(AdvanceReason.MANUAL);
                    Adapter adapter = this.trackList.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if(id == R.id.indicator_shuffle) {
                // The shuffle indicator toggles between the two modes and shows a toast for the
                // new one.
                if(this.getShuffleMode() == ShuffleMode.SEQUENTIAL) {
                    this.setShuffleMode(ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                } else {
                    this.setShuffleMode(ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            } else if(id == R.id.indicator_repeat) {
                // The repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a
                // toast for each step.
                RepeatMode currentMode = this.getRepeatMode();
                switch(currentMode) {
                case OFF:
                    this.setRepeatMode(RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    this.setRepeatMode(RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    this.setRepeatMode(RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                    break;
                default:
                    return;
                }
            }
        }

    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the playlist position and the group id carries the action.
        // onCreateItemContextMenu adds group 1 for ringtone, 2 for notification sound, 3 for alarm, 4
        // for share and 6 for track info. An id of -1 is left to the superclass.
        int position = item.getItemId();
        if(position != -1) {
            int groupId = item.getGroupId();
            // Group 6 skips to the track-info branch at the end. In the outer switch, return true
            // ends handling and break reaches the final return true. In the nested switch, a plain
            // break reaches the analytics lines and break outer skips them.
            if(groupId != 6) {
                String shareText = null;
                Intent shareIntent = null;
                boolean handled = false;
                Intent intent;
                AudioItem selectedItem;
                outer:
                switch(groupId) {
                case 1:
                    if(this.ringtoneEnabled) {
                        // Write-settings access comes first. Without it the settings screen is
                        // requested, and the storage step follows from onActivityResult.
                        if(this.canWriteSettings()) {
                            // The ringtone flow passes the menu group as the request code and the
                            // list position, which pendingTrackIndex keeps and setAsSound receives
                            // as its first argument.
                            this.setRingtoneWithPermission(1, position);
                            return true;
                        }

                        this.requestWriteSettingsPermission(1, position);
                        return true;
                    }
                    break;
                case 2:
                    if(this.notificationSoundEnabled) {
                        if(this.canWriteSettings()) {
                            this.setRingtoneWithPermission(2, position);
                            return true;
                        }

                        this.requestWriteSettingsPermission(2, position);
                        return true;
                    }
                    break;
                case 3:
                    if(this.alarmSoundEnabled) {
                        if(this.canWriteSettings()) {
                            this.setRingtoneWithPermission(3, position);
                            return true;
                        }

                        this.requestWriteSettingsPermission(3, position);
                        return true;
                    }
                    break;
                case 4:
                    if(this.shareEnabled) {
                        if(this.playlist != null) {
                            selectedItem = this.playlist.getItem(position);
                            if(selectedItem != null) {
                                shareText = this.formatTrackText(selectedItem);
                                // An empty text from formatTrackText falls back to the
                                // listening-to string with the app label.
                                if(shareText.length() == 0) {
                                    shareText = this.getString(R.string.listening_to, AppLabels.getLabel(this, this.appLabelId));
                                }

                                shareIntent = new Intent("android.intent.action.SEND");
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if(shareIntent != null) {
                            this.startActivity(shareIntent);
                            return true;
                        }
                    }
                    break;
                default:
                    switch(groupId) {
                    // Group 11 downloads the item and plays it when done. The cache service
                    // receives a PendingIntent for a PLAY intent carrying the index, playlist id,
                    // manager prefix, title and a second PendingIntent that reloads the saved
                    // playlist, each with its own code from RequestCodeGenerator. Without a bound
                    // cache service, the same request goes out as a DOWNLOAD intent with AUTOPLAY
                    // true.
                    case 11:
                        if(this.playlist != null) {
                            selectedItem = this.playlist.getItem(position);
                            // Only cacheable items that are not live streams qualify; any other
                            // item ends without action.
                            if(selectedItem != null && selectedItem.isCacheable() && !selectedItem.type.isLiveStream()) {
                                int requestCode = RequestCodeGenerator.next();
                                String trackName = selectedItem.title;
                                Intent playIntent = new Intent("com.lordator.fullkicaumuraibatu.audio.action.PLAY", null, this, AudioService.class);
                                playIntent.putExtra("com.lordator.fullkicaumuraibatu.extra.TRACK_INDEX", position);
                                playIntent.putExtra("com.lordator.fullkicaumuraibatu.extra.PLAYER_TYPE", 0);
                                if(this.playlist != null) {
                                    playIntent.putExtra("com.lordator.fullkicaumuraibatu.extra.PLAYLIST_ID", this.playlist.id);
                                }

                                playIntent.putExtra("com.lordator.fullkicaumuraibatu.extra.PLAYLIST_MANAGER_PREFIX", Audio252027_PlaylistManager.getActionPrefix());
                                if(trackName != null && !trackName.isEmpty()) {
                                    playIntent.putExtra("com.lordator.fullkicaumuraibatu.extra.TITLE", trackName);
                                }

                                Intent playlistLoadIntent = Audio252027_PlaylistManager.createLoadIntent(this, "Audio252027_playlist.json");
                                playIntent.putExtra("com.lordator.fullkicaumuraibatu.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodeGenerator.next(), playlistLoadIntent, 0));
                                PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                                if(pendingIntent != null) {
                                    if(this.cacheService != null) {
                                        this.cacheService.download(selectedItem.uri, false, true, pendingIntent);
                                        break;
                                    }

                                    intent = new Intent("com.lordator.fullkicaumuraibatu.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.lordator.fullkicaumuraibatu.extra.FROM_URI", selectedItem.uri);
                                    intent.putExtra("com.lordator.fullkicaumuraibatu.extra.AUTOPLAY", true);
                                    intent.putExtra("com.lordator.fullkicaumuraibatu.extra.AUTOPLAY_INTENT", pendingIntent);
                                    this.startService(intent);
                                    break;
                                }

                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                return true;
                            }
                        }
                        break outer;
                    // Group 12 queues a download without auto-play, through the bound service or a
                    // DOWNLOAD intent with AUTOPLAY false, for cacheable non-live items only.
                    case 12:
                        if(this.playlist != null) {
                            selectedItem = this.playlist.getItem(position);
                            if(selectedItem != null && selectedItem.isCacheable() && !selectedItem.type.isLiveStream()) {
                                if(this.cacheService != null) {
                                    this.cacheService.queueDownload(selectedItem.uri);
                                    return true;
                                }

                                intent = new Intent("com.lordator.fullkicaumuraibatu.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.lordator.fullkicaumuraibatu.extra.FROM_URI", selectedItem.uri);
                                intent.putExtra("com.lordator.fullkicaumuraibatu.extra.AUTOPLAY", false);
                                this.startService(intent);
                                return true;
                            }
                        }
                        break outer;
                    // Group 13 cancels a download and acts only while the cache service is bound.
                    case 13:
                        if(this.playlist != null && this.cacheService != null) {
                            selectedItem = this.playlist.getItem(position);
                            if(selectedItem != null) {
                                this.cacheService.cancelDownload(selectedItem.uri);
                                return true;
                            }
                        }
                        break outer;
                    // Groups 14 and 15 both play the row and then reach the analytics lines.
                    case 14:
                    case 15:
                        this.playTrack(position);
                        break;
                    // Groups 16 and 17 pause or stop only when the row is the current track of the
                    // playlist the service holds; any other row sends nothing.
                    case 16:
                        if(this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                            this.audioService.startIndex = 0;
                            this.audioService.setAutoStart(false);
                            Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                            this.startService(pauseIntent);
                            return true;
                        }
                        break outer;
                    case 17:
                        if(this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                            this.audioService.startIndex = 0;
                            this.audioService.setAutoStart(false);
                            Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                            this.startService(stopIntent);
                            return true;
                        }
                        break outer;
                    // Group 18 resets saved progress to 0. For the current row of the active
                    // playlist it also seeks the service to 0; other rows need the cache service.
                    // Rows are redrawn only when something was reset.
                    case 18:
                        if(this.audioService != null && this.playlist != null) {
                            if(this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                                this.audioService.startIndex = 0;
                                this.audioService.setAutoStart(false);
                                this.audioService.seekTo(0);
                                if(this.cacheService != null) {
                                    this.cacheService.updateProgress(this.playlist.getUri(position), 0);
                                }

                                handled = true;
                            } else if(this.cacheService != null) {
                                this.cacheService.updateProgress(this.playlist.getUri(position), 0);
                                handled = true;
                            }

                            if(handled) {
                                Adapter adapter = this.trackList.getAdapter();
                                if(adapter != null) {
                                    adapter.notifyDataSetChanged();
                                    return true;
                                }
                            }
                        }
                        break outer;
                    // Group 19 deletes the cached file, through the bound service or a DELETE
                    // intent.
                    case 19:
                        if(this.playlist != null) {
                            selectedItem = this.playlist.getItem(position);
                            if(selectedItem != null) {
                                if(this.cacheService != null) {
                                    this.cacheService.deleteCached(selectedItem.uri);
                                    return true;
                                }

                                intent = new Intent("com.lordator.fullkicaumuraibatu.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.lordator.fullkicaumuraibatu.extra.FROM_URI", selectedItem.uri);
                                this.startService(intent);
                                return true;
                            }
                        }
                        break outer;
                    // Groups this switch does not know go to the superclass.
                    default:
                        return super.onContextItemSelected(item);
                    }

                    logAnalyticsEvent();
                    this.getActivityTitleForAnalytics();
                    return true;
                }
            } else if(this.playlist != null) {
                // Group 6 parks the item and opens progress dialog 3; onPrepareDialog then starts
                // the info task that matches the item.
                AudioItem selectedItem = this.playlist.getItem(position);
                if(selectedItem != null) {
                    selectedItem.type.isLiveStream();
                    this.pendingTrackInfoItem = selectedItem;
                    this.showDialog(3);
                }
            }

            return true;
        } else {
            return super.onContextItemSelected(item);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio252027_activity_title);
        ViewStub musicControlsStub = (ViewStub)this.findViewById(R.id.music_controls);
        if(musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated layout keeps its own id.
            musicControlsStub.setInflatedId(View.NO_ID);
            if(musicControlsStub.inflate() == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        if(this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }

        if(this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if(this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }

        if(this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton)this.findViewById(R.id.prev);
        if(prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton)this.findViewById(R.id.next);
        if(nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if(shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton)this.findViewById(R.id.indicator_repeat);
        if(repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // trackList is used without a null check here and in later methods, so the layout must
        // contain the recycler id.
        this.trackList = (RecyclerView)this.findViewById(R.id.recycler);
        this.trackList.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.trackList.setLayoutManager(this.layoutManager);
        // appLabelId stays -1 until it is set here. It holds the id from AppLabels.getLabelId,
        // which the fallback share text uses.
        if(this.appLabelId == -1) {
            this.appLabelId = AppLabels.getLabelId(this);
        }

        boolean restoringTrackInfo = false;
        // Restores the info dialog state, the refresh flags and the title text that
        // onSaveInstanceState wrote.
        if(savedInstanceState != null) {
            this.showingTrackInfo = restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if(this.pendingTrackInfoItem != null) {
                restoringTrackInfo = true;
            }

            this.trackTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackYear = savedInstanceState.getString("TrackInfoYear");
            this.trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if(this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }

            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent startingIntent = this.getIntent();
        // The auto-play extra is read only on a fresh start, so recreating after rotation does not
        // play it again.
        if(startingIntent != null && savedInstanceState == null) {
            this.autoPlayTrack = startingIntent.getIntExtra("AutoPlayTrack", -1);
            startingIntent.getBooleanExtra("fromNotification", false);
        }

        this.refreshPending = false;
        // If the manager is idle, an expandable playlist is loaded from the saved file and any
        // other playlist is built from the resource arrays and shown at once. If the manager is
        // already busy, its result arrives later as a broadcast, and the refresh animation resumes
        // when it is expanding.
        if(!Audio252027_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio252027_track_types, R.array.Audio252027_track_files);
            if(this.playlistExpandable) {
                this.needRefreshAction = true;
                // A max age of 0 is passed while track info is being restored, 86400000 otherwise.
                long maxAge = restoringTrackInfo || this.showingTrackInfo?0L:86400000L;
                this.loadPlaylist(maxAge);
            } else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.playlistId = "Audio252027/playlist_732827_633959_252027";
                builder = builder.loadTracks(this, R.array.Audio252027_track_files, R.array.Audio252027_track_titles, R.array.Audio252027_track_descriptions, R.array.Audio252027_track_types);
                builder.expandMode = ExpandMode.AUTOMATIC;
                builder.shuffleMode = this.getShuffleMode();
                builder.repeatMode = this.getRepeatMode();
                builder.ownerClassName = this.getClass().getName();
                this.playlist = builder.build();
                this.refreshPlaylistView();
            }
        } else {
            if(savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio252027_track_types, R.array.Audio252027_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }

            if(Audio252027_PlaylistManager.isExpanding(this)) {
                this.startRefreshAnimation();
            }
        }

        this.setVolumeControlStream(3);
        this.findViewById(R.id.contentAdLayout);
        AdHelper.loadAds();
        Display display = ((WindowManager)this.getSystemService("window")).getDefaultDisplay();
        if(display != null) {
            this.lastRotation = display.getRotation();
        }

        // Theme colors are applied now with -1; onToolbarSwatchReady applies them again once a
        // swatch is known.
        this.applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Object dialog = null;
        // Id 2 is the info dialog whose view onPrepareDialog fills, and id 3 is an indeterminate
        // progress dialog. Both ways of closing dialog 2 clear showingTrackInfo. Cancelling dialog
        // 3 cancels a running task and removes the dialog so a later showDialog(3) builds it anew;
        // with no task it does neither.
        switch(id) {
        case 2:
            this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    showingTrackInfo = false;
                }
            }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    showingTrackInfo = false;
                }
            });
            dialog = builder.create();
            break;
        case 3:
            ProgressDialog progress = new ProgressDialog(this);
            progress.setMessage(this.getString(R.string.getting_track_info));
            progress.setIndeterminate(true);
            progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    if(infoTask != null) {
                        infoTask.cancel(true);
                        infoTask = null;
                        pendingTrackInfoItem = null;
                        removeDialog(3);
                    }

                }
            });
            dialog = progress;
            break;
        default:
            dialog = super.onCreateDialog(id);
        }

        return (Dialog)dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        MenuItem shareItem;
        // When sharing is an action, the share item gets its show-as-action flag and an icon;
        // otherwise it is removed from the menu.
        if(this.shareAsAction) {
            shareItem = menu.findItem(R.id.share);
            if(shareItem != null) {
                shareItem.setShowAsAction(2);
                if(shareItem != null) {
                    shareItem.setShowAsAction(2);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only with needRefreshAction, and a refresh requested before the
        // menu existed starts its animation now.
        if(this.needRefreshAction) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if(this.startProgressWhenReady) {
                this.startRefreshAnimation();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        this.findViewById(R.id.contentAdLayout);
        AdHelper.loadAds();
    }

    @Override
    protected void onDestroy() {
        // A running info task is cancelled and the service reference dropped; unbinding has
        // already happened in onStop.
        if(this.infoTask != null) {
            this.infoTask.cancel(true);
            this.infoTask = null;
        }

        this.pendingTrackInfoItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = false;
        switch(item.getItemId()) {
        // This entry always answers with the no-current-track toast.
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            consumed = true;
            break;
        case R.id.refresh:
            // The scroll state is saved before expanding, so the list returns to the same row when
            // the expanded playlist is shown.
            this.savePlaylistState();
            this.expandPlaylist();
            logAnalyticsEvent();
            this.getActivityTitleForAnalytics();
            consumed = true;
            break;
        case R.id.repeat_mode_all:
            if(this.playlist != null) {
                this.setRepeatMode(RepeatMode.ALL_TRACKS, null);
                consumed = true;
            }
            break;
        case R.id.repeat_mode_off:
            if(this.playlist != null) {
                this.setRepeatMode(RepeatMode.OFF, null);
                consumed = true;
            }
            break;
        case R.id.repeat_mode_single:
            if(this.playlist != null) {
                this.setRepeatMode(RepeatMode.ONE_TRACK, null);
                consumed = true;
            }
            break;
        case R.id.share:
            // Share prefers the service's now-playing text and its current item's URI, even when
            // the service plays another playlist. Without a service track it formats the local
            // current item, and with nothing at all it falls back to the app label.
            String trackDetails = "";
            if(this.audioService != null && this.audioService.hasTrack()) {
                String nowPlaying = this.audioService.getNowPlayingText();
                if(nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
                    trackDetails = this.getString(R.string.listening_to, nowPlaying);
                }

                AudioItem publicItem = this.audioService.getCurrentItem();
                if(publicItem != null && publicItem.isShareableUrl()) {
                    if(trackDetails.length() > 0) {
                        trackDetails = trackDetails + " ";
                    }

                    trackDetails = trackDetails + publicItem.uri;
                }
            } else if(this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                AudioItem currentItem = this.playlist.getCurrentItem();
                trackDetails = this.formatTrackText(currentItem);
            }

            if(trackDetails.length() == 0) {
                trackDetails = this.getString(R.string.listening_to, AppLabels.getLabel(this, this.appLabelId));
            }

            Intent sendIntent = new Intent("android.intent.action.SEND");
            sendIntent.setType("text/plain");
            sendIntent.putExtra("android.intent.extra.TEXT", trackDetails);
            this.startActivity(sendIntent);
            consumed = true;
            break;
        // The shuffle entries leave consumed false, so the superclass also receives them.
        case R.id.shuffle_mode_off:
            this.setShuffleMode(ShuffleMode.SEQUENTIAL, null);
            break;
        case R.id.shuffle_mode_on:
            this.setShuffleMode(ShuffleMode.SHUFFLE, null);
            break;
        case R.id.stop:
            if(this.audioService != null) {
                Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                this.startService(stopIntent);
            }
            consumed = true;
            break;
        default:
            break;
        }

        if(!consumed) {
            consumed = super.onOptionsItemSelected(item);
        }

        return consumed;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // List position and player state are stored each time the activity leaves the foreground.
        this.savePlaylistState();
        this.retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Dialog 3 starts the info task for pendingTrackInfoItem; dialog 2 fills the info view
        // from the track fields.
        if(id != 2) {
            if(id == 3) {
                final AudioItem item = this.pendingTrackInfoItem;
                if(item != null) {
                    // Live streams fetch metadata only for a URI that isNewBadHtml treats as new;
                    // otherwise empty info is shown at once.
                    if(item.type.isLiveStream()) {
                        if(this.isNewBadHtml(item.uri)) {
                            this.pendingTrackInfoItem = item;
                            MetadataFetchTask metadataTask = new MetadataFetchTask(new TrackInfoResultCallback(this, item));
                            this.infoTask = metadataTask;
                            metadataTask.execute(item.uri);
                        } else {
                            this.showTrackInfo(item, LoadedTrack.empty());
                        }
                    } else {
                        this.pendingTrackInfoItem = item;
                        TrackInfoLoadedListener infoTaskListener = new TrackInfoLoadedListener(this, item);
                        // Assets are opened through the asset manager with the playlist folder as
                        // prefix: folder "audio" and URI "a.mp3" open "audio/a.mp3", and a null or
                        // empty folder uses the URI alone. If opening fails, the task is dropped
                        // and basic info is shown instead.
                        if(item.isAsset()) {
                            FileInfoTask assetTask = new FileInfoTask(infoTaskListener);
                            this.infoTask = assetTask;

                            try {
                                String path = item.uri;
                                String prefix = this.playlist != null ? this.playlist.folder : null;
                                if(prefix != null && !"".equals(prefix)) {
                                    path = prefix + "/" + path;
                                }

                                assetTask.execute(this.getAssets().openFd(path));
                            } catch (IOException ex) {
                                ex.printStackTrace();
                                this.infoTask = null;
                                this.pendingTrackInfoItem = null;
                                if(this.handler != null) {
                                    this.handler.post(new ShowTrackInfoRunnable(this, item));
                                }
                            }
                        } else {
                            // Other files pass their URI straight to the task.
                            FileInfoTask fileTask = new FileInfoTask(infoTaskListener);
                            this.infoTask = fileTask;
                            fileTask.execute(item.uri);
                        }
                    }
                } else {
                    // With no item to fetch, an error runnable is posted and the method returns.
                    if(this.handler != null) {
                        this.handler.post(new TrackInfoErrorRunnable(this));
                    }

                    return;
                }
            }
        } else if(this.showingTrackInfo && this.trackInfoView != null) {
            // Each section shows its heading, divider and text only when its field is non-empty.
            // An empty section is hidden with GONE, so no bare heading remains.
            TextView trackInfoTitle = (TextView)this.trackInfoView.findViewById(R.id.title_text);
            if(trackInfoTitle != null) {
                String titleText;
                if(this.trackTitle != null && this.trackTitle.length() > 0) {
                    titleText = this.trackTitle;
                } else {
                    titleText = this.getString(R.string.track_has_no_title);
                }

                trackInfoTitle.setText(titleText);
            }

            View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
            if(this.trackArtist != null && this.trackArtist.length() > 0) {
                if(artistHeading != null) {
                    artistHeading.setVisibility(View.VISIBLE);
                }

                if(artistLine != null) {
                    artistLine.setVisibility(View.VISIBLE);
                }

                if(artistText != null) {
                    artistText.setText(this.trackArtist);
                    artistText.setVisibility(View.VISIBLE);
                }
            } else {
                if(artistHeading != null) {
                    artistHeading.setVisibility(View.GONE);
                }

                if(artistLine != null) {
                    artistLine.setVisibility(View.GONE);
                }

                if(artistText != null) {
                    artistText.setVisibility(View.GONE);
                }
            }

            View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
            View albumLine = this.trackInfoView.findViewById(R.id.album_line);
            TextView albumText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
            if(this.trackAlbum != null && this.trackAlbum.length() > 0) {
                if(albumHeading != null) {
                    albumHeading.setVisibility(View.VISIBLE);
                }

                if(albumLine != null) {
                    albumLine.setVisibility(View.VISIBLE);
                }

                if(albumText != null) {
                    albumText.setText(this.trackAlbum);
                    albumText.setVisibility(View.VISIBLE);
                }
            } else {
                if(albumHeading != null) {
                    albumHeading.setVisibility(View.GONE);
                }

                if(albumLine != null) {
                    albumLine.setVisibility(View.GONE);
                }

                if(albumText != null) {
                    albumText.setVisibility(View.GONE);
                }
            }

            View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
            View yearLine = this.trackInfoView.findViewById(R.id.year_line);
            TextView yearText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
            if(this.trackYear != null && this.trackYear.length() > 0) {
                if(yearHeading != null) {
                    yearHeading.setVisibility(View.VISIBLE);
                }

                if(yearLine != null) {
                    yearLine.setVisibility(View.VISIBLE);
                }

                if(yearText != null) {
                    yearText.setText(this.trackYear);
                    yearText.setVisibility(View.VISIBLE);
                }
            } else {
                if(yearHeading != null) {
                    yearHeading.setVisibility(View.GONE);
                }

                if(yearLine != null) {
                    yearLine.setVisibility(View.GONE);
                }

                if(yearText != null) {
                    yearText.setVisibility(View.GONE);
                }
            }

            View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
            if(this.trackShoutcast != null && this.trackShoutcast.length() > 0) {
                if(shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.VISIBLE);
                }

                if(shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.VISIBLE);
                }

                if(shoutcastText != null) {
                    shoutcastText.setText(this.trackShoutcast);
                    shoutcastText.setVisibility(View.VISIBLE);
                }
            } else {
                if(shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.GONE);
                }

                if(shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.GONE);
                }

                if(shoutcastText != null) {
                    shoutcastText.setVisibility(View.GONE);
                }
            }

            View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
            TextView descriptionText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
            if(this.trackDescription != null && this.trackDescription.length() > 0) {
                if(descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }

                if(descriptionLine != null) {
                    descriptionLine.setVisibility(View.VISIBLE);
                }

                if(descriptionText != null) {
                    descriptionText.setText(this.trackDescription);
                    descriptionText.setVisibility(View.VISIBLE);
                    final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                    if(scrollView != null) {
                        // The scroll is posted so it runs after the dialog has laid out the new
                        // text; applied at once, the view would not yet have its new height.
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if(descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.GONE);
                }

                if(descriptionLine != null) {
                    descriptionLine.setVisibility(View.GONE);
                }

                if(descriptionText != null) {
                    descriptionText.setVisibility(View.GONE);
                }
            }
        }

    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The stored modes check the matching submenu entries each time the menu is prepared;
        // repeat starts from the off entry when the mode matches neither other case.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if(shuffleItem != null) {
            SubMenu shuffleSubMenu = shuffleItem.getSubMenu();
            if(shuffleSubMenu != null) {
                ShuffleMode selection = this.getShuffleMode();
                int shuffleRes = selection == ShuffleMode.SEQUENTIAL?R.id.shuffle_mode_off:R.id.shuffle_mode_on;
                MenuItem shuffleChoice = shuffleSubMenu.findItem(shuffleRes);
                if(shuffleChoice != null) {
                    shuffleChoice.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if(repeatItem != null) {
            SubMenu repeatSubMenu = repeatItem.getSubMenu();
            if(repeatSubMenu != null) {
                RepeatMode repeatSelection = this.getRepeatMode();
                int repeatRes = R.id.repeat_mode_off;
                switch(repeatSelection) {
                case ONE_TRACK:
                    repeatRes = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    repeatRes = R.id.repeat_mode_all;
                    break;
                default:
                    break;
                }

                MenuItem selectedRepeatItem = repeatSubMenu.findItem(repeatRes);
                if(selectedRepeatItem != null) {
                    selectedRepeatItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // This mirrors the mapping in setRingtoneWithPermission: codes 1, 2 and 3 become the
        // ringtone, notification and alarm types. An empty grantResults array counts as denied.
        switch(requestCode) {
        case 1:
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                this.setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        case 2:
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                this.setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        case 3:
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                this.setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            }
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        // The pair is cleared for every request code, including those passed to the superclass.
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only an expandable playlist reloads. EXPANDED status expands again from resources and
        // SAVED loads the file with max age 86400000; any other status does nothing.
        if(this.playlistExpandable) {
            AdHelper.resume();
            PlaylistStatus status = Audio252027_PlaylistManager.readStatus(this);
            if(status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if(status == PlaylistStatus.SAVED) {
                long maxAge = 86400000L;
                this.loadPlaylist(maxAge);
            }
        }

    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The pending item is saved only while a fetch is outstanding; on restore it makes
        // onCreate take the track-info path.
        if(this.pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingTrackInfoItem);
        }

        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is read only while the info dialog shows; otherwise the key is not
        // written and onCreate reads the default 0.
        if(this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", this.trackTitle);
        outState.putString("TrackInfoAlbum", this.trackAlbum);
        outState.putString("TrackInfoArtist", this.trackArtist);
        outState.putString("TrackInfoYear", this.trackYear);
        outState.putString("TrackInfoShoutcast", this.trackShoutcast);
        outState.putString("TrackInfoDescription", this.trackDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        // Binding happens at most once per start, and bindRequested covers the wait until
        // onServiceConnected runs.
        if(!this.serviceBound && !this.bindRequested) {
            this.bindRequested = true;
            Intent playerIntent = new Intent("com.lordator.fullkicaumuraibatu.audio.action.START", null, this, AudioService.class);
            playerIntent.putExtra("com.lordator.fullkicaumuraibatu.extra.PLAYER_TYPE", 0);
            this.bindService(playerIntent, this.playerConnection, Context.BIND_AUTO_CREATE);
        }

        IntentFilter filter;
        // Each receiver is created and registered only while its field is null. onStop unregisters
        // and nulls all three, so every start registers them again.
        if(this.audioServiceReceiver == null) {
            filter = new IntentFilter("com.lordator.fullkicaumuraibatu.broadcast.STATE_CHANGED");
            filter.addAction("com.lordator.fullkicaumuraibatu.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.lordator.fullkicaumuraibatu.broadcast.POSITION_CHANGED");
            filter.addAction("com.lordator.fullkicaumuraibatu.broadcast.TRACK_CHANGED");
            filter.addAction("com.lordator.fullkicaumuraibatu.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new Audio252027.AudioServiceReceiver();
            if(this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }

        if(this.ringtoneReceiver == null) {
            filter = new IntentFilter("com.lordator.fullkicaumuraibatu.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.lordator.fullkicaumuraibatu.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new Audio252027.SetRingtoneReceiver();
            if(this.ringtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.ringtoneReceiver, filter);
            }
        }

        IntentFilter playlistFilter;
        if(this.playlistReceiver == null) {
            playlistFilter = new IntentFilter("com.lordator.fullkicaumuraibatu.Audio252027.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.lordator.fullkicaumuraibatu.Audio252027.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.lordator.fullkicaumuraibatu.Audio252027.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.lordator.fullkicaumuraibatu.Audio252027.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.lordator.fullkicaumuraibatu.Audio252027.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new Audio252027.PlaylistManagerReceiver();
            if(this.playlistReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistReceiver, playlistFilter);
            }
        }

        // The controls are drawn from the current state. Before the service binds they show the
        // inactive state, and onServiceConnected redraws them.
        this.updatePlayerUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Saves the playlist unless the manager is already saving.
        if(this.playlistExpandable && !Audio252027_PlaylistManager.isSaving(this)) {
            this.savePlaylist();
        }

        if(this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        // The paused blinker stops here and starts again when the service connects.
        this.stopBlinking();
        // Unbinding covers a bind still pending as well as an established one, and both flags
        // reset so the next onStart binds again.
        if(this.serviceBound || this.bindRequested) {
            this.unbindService(this.playerConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }

        if(this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if(this.ringtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        if(this.playlistReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }

        // Cached views are dropped so the next start looks them up again.
        this.titleView = null;
        this.seekBar = null;
        this.stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int foregroundColor, int mutedColor) {
        // -1 means the swatch has no color for that role. The muted color goes on to
        // applyThemeColors, which treats -1 the same way.
        if(foregroundColor != -1) {
            this.toolbarColor = foregroundColor;
            LinearLayout musicControlsLayout = (LinearLayout)this.findViewById(R.id.music_controls);
            if(musicControlsLayout != null) {
                musicControlsLayout.setBackgroundColor(this.toolbarColor);
            }
        }

        this.applyThemeColors(mutedColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    static {
        PLAYLIST_MANAGER_ACTION_LOAD = "com.lordator.fullkicaumuraibatu.Audio252027.PlaylistManager" + ".action.LOAD";
        PLAYLIST_MANAGER_ACTION_SAVE = "com.lordator.fullkicaumuraibatu.Audio252027.PlaylistManager" + ".action.SAVE";
        PLAYLIST_MANAGER_ACTION_EXPAND = "com.lordator.fullkicaumuraibatu.Audio252027.PlaylistManager" + ".action.EXPAND";
        PLAYLIST_MANAGER_BROADCAST_LOADED = "com.lordator.fullkicaumuraibatu.Audio252027.PlaylistManager" + ".broadcast.PLAYLIST_LOADED";
        PLAYLIST_MANAGER_BROADCAST_NOT_LOADED = "com.lordator.fullkicaumuraibatu.Audio252027.PlaylistManager" + ".broadcast.PLAYLIST_NOT_LOADED";
        PLAYLIST_MANAGER_BROADCAST_EXPANDED = "com.lordator.fullkicaumuraibatu.Audio252027.PlaylistManager" + ".broadcast.PLAYLIST_EXPANDED";
        PLAYLIST_MANAGER_BROADCAST_SAVED = "com.lordator.fullkicaumuraibatu.Audio252027.PlaylistManager" + ".broadcast.PLAYLIST_SAVED";
        PLAYLIST_MANAGER_BROADCAST_ERROR = "com.lordator.fullkicaumuraibatu.Audio252027.PlaylistManager" + ".broadcast.ERROR";
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR broadcasts of SetRingtoneService, and
     * unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(!"com.lordator.fullkicaumuraibatu.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.lordator.fullkicaumuraibatu.SetRingtoneService.ERROR".equals(action);
            }

        }
    }

    /**
     * Applies manager results. LOADED and EXPANDED both replace the playlist, apply the stored
     * modes, map it onto the service and refresh the list and icons. Only LOADED saves it again,
     * redraws the player and restarts the paused blink, and only EXPANDED stops the refresh
     * animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Playlist incoming;
            if(Audio252027.PLAYLIST_MANAGER_BROADCAST_LOADED.equals(action)) {
                boolean updateService = true;
                // updateService is decided against the old playlist before it is replaced. It is
                // true when the service exists and holds either nothing or the same playlist.
                if(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    updateService = false;
                }

                RepeatMode mode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                // The loaded list comes from the manager's static slot; a null there leaves
                // everything unchanged.
                incoming = Audio252027_PlaylistManager.getLoadedPlaylist();
                if(incoming != null) {
                    playlist = incoming;
                    playlist.repeatMode = mode;
                    playlist.shuffleMode = shuffleMode;
                    attachPlaylistToService(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    Audio252027.this.updateRepeatIcon(getRepeatMode());
                    Audio252027.this.savePlaylist();
                    if(updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    Audio252027.this.updatePlayerUi();
                    if(audioService != null && isPlaylistActive() && audioService.getPlaybackState() == PlaybackState.Paused) {
                        if(blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if(Audio252027.PLAYLIST_MANAGER_BROADCAST_NOT_LOADED.equals(action)) {
                Audio252027.this.expandPlaylist();
            } else if(Audio252027.PLAYLIST_MANAGER_BROADCAST_EXPANDED.equals(action)) {
                boolean updateService = true;
                if(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    updateService = false;
                }

                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                incoming = Audio252027_PlaylistManager.getLoadedPlaylist();
                if(incoming != null) {
                    playlist = incoming;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    attachPlaylistToService(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    Audio252027.this.updateRepeatIcon(getRepeatMode());
                    if(updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                stopRefreshAnimation();
            } else if(!Audio252027.PLAYLIST_MANAGER_BROADCAST_SAVED.equals(action) && Audio252027.PLAYLIST_MANAGER_BROADCAST_ERROR.equals(action)) {
                String statusName = intent.getStringExtra("com.lordator.fullkicaumuraibatu.PlaylistManager.extra.STATUS");
                if(statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch(status) {
                    case ERROR_EXPANDING:
                        Audio252027.this.stopRefreshAnimation();
                        break;
                    case ERROR_SAVING:
                    case ERROR_LOADING:
                    default:
                        break;
                    }
                }
            }

        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Reflects service broadcasts in the controls, but only while this playlist is the one the
     * service holds, so playback of a different playlist leaves this screen unchanged.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(!isPlaylistActive()) {
                return;
            }

            String text;
            if("com.lordator.fullkicaumuraibatu.broadcast.STATE_CHANGED".equals(action)) {
                text = intent.getStringExtra("com.lordator.fullkicaumuraibatu.extra.STATE");
                intent.getIntExtra("com.lordator.fullkicaumuraibatu.extra.PLAYER_TYPE", 0);
                // valueOf needs a state name in the extra; a missing or unknown name throws.
                switch(PlaybackState.valueOf(text)) {
                // Preparing already shows the pause button, stops the blink and resets the
                // progress to 0.
                case Preparing:
                    if(audioService != null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    updatePlayPauseButtons(true);
                    stopBlinking();
                    if(seekBar != null) {
                        seekBar.setProgress(0);
                    }

                    setCurrentTime("0:00");
                    break;
                // Stopped resets the controls. A real title is blanked, while the no-track text
                // stays.
                case Stopped:
                    if(seekBar == null) {
                        seekBar = (SeekBar)findViewById(R.id.seekbar);
                    }

                    if(seekBar != null) {
                        seekBar.setProgress(0);
                    }

                    setCurrentTime("0:00");
                    updatePlayPauseButtons(false);
                    stopBlinking();
                    if(statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle("");
                    }
                    break;
                case Playing:
                    updatePlayerUi();
                    updatePlayPauseButtons(true);
                    stopBlinking();
                    break;
                // Paused shows the play button and starts the elapsed-time blink.
                case Paused:
                    updatePlayPauseButtons(false);
                    if(blinker != null) {
                        blinker.start();
                    }
                    break;
                default:
                    break;
                }

                // Rows are redrawn after every state change so the list reflects the new state.
                Adapter adapter = trackList.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                if("com.lordator.fullkicaumuraibatu.broadcast.POSITION_CHANGED".equals(action)) {
                    if(seekBar != null) {
                        int seekPosition = intent.getIntExtra("com.lordator.fullkicaumuraibatu.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        text = TimeFormatter.format(seekPosition);
                        setCurrentTime(text);
                    }
                } else if("com.lordator.fullkicaumuraibatu.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // An empty or missing text becomes the no-track string. A text arriving while
                    // the service is stopped is blanked unless the title already shows the
                    // no-track string.
                    text = intent.getStringExtra("com.lordator.fullkicaumuraibatu.extra.NOW_PLAYING_TEXT");
                    if(text != null && text.length() != 0) {
                        if(audioService != null && audioService.getPlaybackState() == PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    } else {
                        text = getString(R.string.no_track);
                    }

                    setTrackTitle(text);
                } else if(!"com.lordator.fullkicaumuraibatu.broadcast.TRACK_CHANGED".equals(action) && "com.lordator.fullkicaumuraibatu.broadcast.ERROR".equals(action)) {
                    text = intent.getStringExtra("com.lordator.fullkicaumuraibatu.extra.ERROR_MESSAGE");
                    if(text != null) {
                        setTrackTitle(text);
                    }
                }
            }

        }
    }

    // Brings the cache service's state for each playlist item in line with the files on storage and the player.
    final class CacheSyncTask extends AsyncTask {
        /**
         * Every read of the playlist and both services goes through this activity reference.
         */
        Audio252027 activity;

        @Override
        protected final Object doInBackground(Object... params) {
            // Becomes true whenever a cache entry is changed, so onPostExecute redraws the rows
            // only when needed.
            boolean changed = false;
            if(this.activity.playlist != null && this.activity.cacheService != null) {
                boolean isCurrentPlaylist = false;
                AudioItem currentClone = null;
                boolean cacheEnabled = CachePreferences.isCacheEnabled();
                boolean autoDownloadEnabled = CachePreferences.isAutoDownloadEnabled();
                if(this.activity.audioService != null) {
                    isCurrentPlaylist = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
                    // When the service plays another playlist, an empty item is compared instead,
                    // so no row counts as the current track.
                    currentClone = isCurrentPlaylist?this.activity.audioService.getCurrentItem():AudioItem.empty();
                    int playlistSize = this.activity.playlist.size();

                    for(int i = 0; i < playlistSize && !this.isCancelled(); ++i) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if(item != null) {
                            String filename = item.uri;
                            boolean isSameAsCurrent = item.isSameTrack(currentClone);
                            if(this.activity.cacheService.contains(filename)) {
                                CacheItem reference = this.activity.cacheService.getCacheItem(filename);
                                boolean present;
                                // A downloaded entry whose file is gone, or whose caching is off,
                                // is marked not downloaded. An entry in DOWNLOADED state without
                                // the flag is set downloaded if its file exists, or else reset to
                                // NONE. Example: flag true and file deleted gives setDownloaded
                                // false.
                                if(reference.downloaded) {
                                    present = cacheEnabled && this.activity.cachedFileExists(reference.path);
                                    if(!present) {
                                        this.activity.cacheService.setDownloaded(filename, false);
                                        changed = true;
                                    }
                                } else if(reference.state == CacheItem.CacheState.DOWNLOADED) {
                                    present = cacheEnabled && this.activity.cachedFileExists(reference.path);
                                    if(present) {
                                        this.activity.cacheService.setDownloaded(filename, true);
                                    } else {
                                        this.activity.cacheService.setStatus(filename, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }

                                CacheItem.CacheState download = reference.state;
                                // With auto-download on, QUEUED items that are cacheable and not
                                // live are queued again. PLAYING or STREAMING on any row other
                                // than the current track of this playlist becomes STOPPED.
                                if(autoDownloadEnabled && download == CacheItem.CacheState.QUEUED) {
                                    if(item.isCacheable() && !item.type.isLiveStream()) {
                                        this.activity.cacheService.queueDownload(item.uri);
                                    }
                                } else if((download == CacheItem.CacheState.PLAYING || download == CacheItem.CacheState.STREAMING) && (!isCurrentPlaylist || !isSameAsCurrent)) {
                                    this.activity.cacheService.setStatus(filename, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current track's status follows the player: STREAMING or PLAYING
                            // while playing, PAUSED when paused, and unchanged otherwise.
                            if(isCurrentPlaylist && isSameAsCurrent) {
                                CacheItem.CacheState ref;
                                if(this.activity.audioService.isPlaying()) {
                                    if(this.activity.audioService.isStreaming()) {
                                        ref = CacheItem.CacheState.STREAMING;
                                        this.activity.cacheService.setStatus(filename, ref);
                                    } else {
                                        ref = CacheItem.CacheState.PLAYING;
                                        this.activity.cacheService.setStatus(filename, ref);
                                    }

                                    changed = true;
                                } else if(this.activity.audioService.isPaused()) {
                                    ref = CacheItem.CacheState.PAUSED;
                                    this.activity.cacheService.setStatus(filename, ref);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a player, only the download flags are reconciled.
                    int size = this.activity.playlist.size();

                    for(int i = 0; i < size && !this.isCancelled(); ++i) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if(item != null) {
                            String filename = item.uri;
                            if(this.activity.cacheService.contains(filename)) {
                                CacheItem reference = this.activity.cacheService.getCacheItem(filename);
                                boolean present;
                                if(reference.downloaded) {
                                    present = cacheEnabled && this.activity.cachedFileExists(reference.path);
                                    if(!present) {
                                        this.activity.cacheService.setDownloaded(filename, false);
                                        changed = true;
                                    }
                                } else if(reference.state == CacheItem.CacheState.DOWNLOADED) {
                                    present = cacheEnabled && this.activity.cachedFileExists(reference.path);
                                    if(present) {
                                        this.activity.cacheService.setDownloaded(filename, true);
                                    } else {
                                        this.activity.cacheService.setStatus(filename, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else if(this.activity.playlist != null) {
                AudioCacheService service = this.activity.cacheService;
            }

            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean setChanged = (Boolean)result;
            // Rows are redrawn only after a pass that was not cancelled and changed something.
            if(!this.isCancelled() && setChanged.booleanValue() && this.activity.trackList != null) {
                Adapter adapter = this.activity.trackList.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Fallback posted when an asset cannot be opened: it shows the info dialog with only the
     * item's title and description and blanks every other section.
     */
    static final class ShowTrackInfoRunnable implements Runnable {

        final Audio252027 audio;
        final AudioItem item;

        ShowTrackInfoRunnable(Audio252027 audio, AudioItem item) {
            this.audio = audio;
            this.item = item;
        }

        @Override
        public final void run() {
            audio.removeDialog(3);
            audio.infoTask = null;
            // The task and the pending item are both cleared before the fields are filled.
            audio.pendingTrackInfoItem = null;

            audio.trackTitle = item.title;
            audio.trackArtist = "";
            audio.trackAlbum = "";
            audio.trackYear = "";
            audio.trackShoutcast = "";
            audio.trackDescription = item.description;

            audio.trackInfoScrollY = 0;
            audio.showingTrackInfo = true;
            audio.showDialog(2);
        }

    }
}
