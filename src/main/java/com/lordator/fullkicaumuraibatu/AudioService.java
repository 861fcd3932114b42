/*
 * Plays a playlist's tracks with MediaPlayer and reports every state change by local broadcast and
 * a notification. A PLAY for a playlist other than the one held stores pendingPlaylistId, fires
 * the load intent and waits: onPlaylistLoaded, called on a worker thread, posts to the main thread
 * to take the playlist and start it. playIndex releases the old player, marks the track current,
 * enters Preparing and prepares asynchronously. onPrepared then starts playback, onCompletion
 * advances or stops, and errors stop. setState copies the state into the playlist and drives the
 * foreground notification. The static instance is set in onCreate and cleared in onDestroy.
 */
package com.lordator.fullkicaumuraibatu;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of a playlist with MediaPlayer: assets from the app, remote files (or their
 * downloaded copies) and live streams. Screens bind to it and send it PLAY, PAUSE, STOP, NEXT and
 * PREVIOUS; it reports its state with local broadcasts and a notification that leads back to the
 * playing screen.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, AudioManager.OnAudioFocusChangeListener {

    /**
     * Stopped is the only state that removes the notification. Paused keeps it but takes the
     * service out of the foreground.
     */
    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    private static final String PREFIX = "com.lordator.fullkicaumuraibatu.";
    private static final String EXTRA = PREFIX + "extra.";
    private static final int NOTIFICATION_ID = 1;
    private static final String CHANNEL_ID = "audio_playback";

    /** The running service, for the playlist managers' hooks. */
    private static volatile AudioService instance;

    /** Track to play once the playlist that a PLAY asked for is loaded, when autoStart is set. */
    public int startIndex;
    /**
     * Set by a deferred PLAY and cleared by the first matching load, so a later load of the same
     * playlist does not restart playback.
     */
    private volatile boolean autoStart;
    /**
     * Only a loaded playlist whose id equals this one is taken. It is cleared once taken.
     */
    private String pendingPlaylistId;

    private volatile PlaybackState state = PlaybackState.Stopped;
    private volatile Playlist playlist;
    private volatile AudioItem currentItem;
    private volatile String nowPlayingText = "";
    private volatile boolean streaming;
    /**
     * -1 means unknown. It is reset for each new track and on stop, and stays -1 for live streams.
     */
    private volatile int duration = -1;
    /**
     * Read from the screens' preferences in onCreate. setPlaylist does not copy it into a new
     * playlist; only setRepeatMode does.
     */
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;

    private MediaPlayer player;
    private LocalBroadcastManager broadcastManager;
    private AudioManager audioManager;
    private WifiManager.WifiLock wifiLock;
    private Handler handler;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        handler = new Handler(Looper.getMainLooper());
        broadcastManager = LocalBroadcastManager.getInstance(this);
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        wifiLock = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE))
                .createWifiLock(WifiManager.WIFI_MODE_FULL, "AudioService");
        // Not reference counted, so one release in releasePlayer frees the lock however many times
        // playIndex acquired it.
        wifiLock.setReferenceCounted(false);
        // The screens keep the repeat mode in these preferences.
        String mode = getSharedPreferences(PREFIX + "AudioActivity", MODE_PRIVATE).getString("REPEAT_MODE", null);
        if (mode != null) {
            // The stored string must be the exact name of a RepeatMode constant.
            repeatMode = Playlist.RepeatMode.valueOf(mode);
        }
        // Notification channels exist only from Android O. This one is created before setState
        // posts any notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(new NotificationChannel(
                    CHANNEL_ID, getString(R.string.playback_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
    }

    @Override
    public void onDestroy() {
        // Clearing instance after releasing makes onPlaylistLoaded ignore loads that arrive later.
        releasePlayer();
        audioManager.abandonAudioFocus(this);
        instance = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new LocalBinder wrapping this service.
        return new LocalBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A missing intent gives a null action, which matches none of the actions below, so
        // nothing happens.
        String action = intent != null ? intent.getAction() : null;
        if (getPlayAction().equals(action)) {
            play(intent);
        } else if (getPauseAction().equals(action)) {
            pause();
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (playlist != null && getNextAction().equals(action)) {
            playlist.next(Playlist.AdvanceReason.MANUAL);
            playIndex(playlist.getCurrentIndex());
        } else if (playlist != null && getPreviousAction().equals(action)) {
            playlist.previous();
            playIndex(playlist.getCurrentIndex());
        }
        // The service is not recreated after the system kills it.
        return START_NOT_STICKY;
    }

    public String getPlayAction() {
        return PREFIX + "audio.action.PLAY";
    }

    public String getPauseAction() {
        return PREFIX + "audio.action.PAUSE";
    }

    public String getStopAction() {
        return PREFIX + "audio.action.STOP";
    }

    public String getNextAction() {
        return PREFIX + "audio.action.NEXT";
    }

    public String getPreviousAction() {
        return PREFIX + "audio.action.PREVIOUS";
    }

    /**
     * Plays TRACK_INDEX of the playlist (the current track, else the first, when it is no valid
     * index); resumes it when it is the paused track. A PLAY for another playlist than the one held
     * sends its PLAYLIST_LOAD_INTENT and plays once the manager has loaded that playlist.
     */
    private void play(Intent intent) {
        // The default -1 means no index was given. The code below then falls back to the current
        // or first track.
        int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", -1);
        String playlistId = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
        // The deferred path needs both an id and a load intent. A PLAY for the playlist already
        // held goes straight on below.
        if (playlistId != null && loadIntent != null && (playlist == null || !playlistId.equals(playlist.id))) {
            pendingPlaylistId = playlistId;
            startIndex = index;
            setAutoStart(true);
            String title = intent.getStringExtra(EXTRA + "TITLE");
            if (title != null) {
                setNowPlayingText(title);
            }
            try {
                // Firing this makes a manager load the playlist. Playback continues in
                // onPlaylistLoaded.
                loadIntent.send();
            } catch (PendingIntent.CanceledException e) {
                stop();
                broadcastError(e.toString());
            }
            return;
        }
        // Without a held playlist and without a deferred load, PLAY does nothing.
        if (playlist == null) {
            return;
        }
        if (!playlist.isValidIndex(index)) {
            // An invalid index, such as the default -1, becomes the current index when that is
            // valid, else 0.
            index = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : 0;
        }
        // Re-pressing play on the paused track continues from its position instead of preparing it
        // again.
        if (state == PlaybackState.Paused && playlist.isCurrentIndex(index)) {
            resume();
        } else {
            playIndex(index);
        }
    }

    private void playIndex(int index) {
        // Releasing first keeps at most one MediaPlayer and one hold on the wifi lock.
        releasePlayer();
        AudioItem item = playlist.getItem(index);
        // An index the playlist cannot resolve stops playback.
        if (item == null) {
            stop();
            return;
        }
        playlist.setCurrentIndex(index);
        currentItem = item;
        duration = -1;
        // An empty or missing title shows the uri instead.
        setNowPlayingText(item.title != null && item.title.length() > 0 ? item.title : item.uri);
        broadcast(new Intent(PREFIX + "broadcast.TRACK_CHANGED"));
        // Preparing is broadcast and the notification posted before the data source is opened.
        setState(PlaybackState.Preparing);
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            // Looked up for every track but only used for non-assets. It is null for any type
            // other than URL.
            String cachedPath = getCachedPath(item);
            // Sources are tried in order: asset, downloaded copy, network. Only the network case
            // sets streaming and takes the wifi lock.
            if (item.isAsset()) {
                // The descriptor carries the asset's offset and length within the app package. It
                // is closed when this block ends.
                try (AssetFileDescriptor afd = getAssets().openFd(item.getAssetPath(playlist.folder))) {
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                }
                streaming = false;
            } else if (cachedPath != null) {
                player.setDataSource(cachedPath);
                streaming = false;
            } else {
                player.setDataSource(item.uri);
                streaming = true;
                wifiLock.acquire();
            }
            // Focus is requested for each track. Losing it later pauses playback through
            // onAudioFocusChange.
            audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
            // Returns at once. Playback continues in onPrepared, or in onError on failure.
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            stop();
            broadcastError(getString(R.string.unable_to_play_track, nowPlayingText));
        }
    }

    /** The downloaded copy of a remote file, when the audio cache holds one. */
    static String getCachedPath(AudioItem item) {
        // Always uses the fixed cache file audio_cache.dat, and only when that map is registered.
        AudioCacheMap map = AudioCacheService.getMap("audio_cache.dat");
        // The item must be of type URL, present in the map as downloaded, and its copy must still
        // exist on disk. A deleted copy therefore falls back to streaming.
        if (item.isCacheable() && map != null && map.isCached(item.uri) && new File(map.getPath(item.uri)).exists()) {
            return map.getPath(item.uri);
        }
        return null;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Live streams keep -1, so screens see no length for them.
        duration = currentItem != null && currentItem.type.isLiveStream() ? -1 : mp.getDuration();
        mp.start();
        setState(PlaybackState.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // When next(COMPLETED) returns false, playback stops and the service ends.
        if (playlist != null && playlist.next(Playlist.AdvanceReason.COMPLETED)) {
            playIndex(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Returning true marks the error as handled, so MediaPlayer does not call onCompletion
        // afterwards.
        stop();
        broadcastError(getString(R.string.unable_to_play_track, nowPlayingText));
        return true;
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        // Only full and transient loss pause. A duckable loss is ignored, and regaining focus does
        // not resume.
        if (focusChange == AudioManager.AUDIOFOCUS_LOSS || focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
            pause();
        }
    }

    private void pause() {
        // Pause acts only while Playing. A PAUSE during Preparing is ignored.
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        }
    }

    private void resume() {
        // Only reached from play while Paused, so player is set.
        player.start();
        setState(PlaybackState.Playing);
    }

    private void stop() {
        releasePlayer();
        currentItem = null;
        duration = -1;
        setState(PlaybackState.Stopped);
        audioManager.abandonAudioFocus(this);
        // Ends the started service. It still lives on while screens stay bound.
        stopSelf();
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        // Released whether or not the track streamed, since the lock is not reference counted.
        if (wifiLock.isHeld()) {
            wifiLock.release();
        }
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            // Copied into the playlist so that its holders see the same state as the service.
            playlist.playbackState = newState;
        }
        broadcast(new Intent(PREFIX + "broadcast.STATE_CHANGED").putExtra(EXTRA + "STATE", newState.name())
                .putExtra(EXTRA + "PLAYER_TYPE", 0));
        if (newState == PlaybackState.Stopped) {
            stopForeground(true);
        } else {
            // Calling startForeground for each non-stopped state refreshes the notification's
            // title and icon. On Paused the notification is then detached but stays shown.
            startForeground(NOTIFICATION_ID, buildNotification());
            if (newState == PlaybackState.Paused) {
                stopForeground(false);
            }
        }
    }

    /** The notification of the playing track; a tap leads back to the screen that plays it. */
    private android.app.Notification buildNotification() {
        Intent intent = null;
        // The playlist's owner screen is reopened, with fromNotification telling it where it was
        // opened from.
        if (playlist != null && playlist.ownerClassName != null) {
            intent = new Intent().setClassName(this, playlist.ownerClassName).putExtra("fromNotification", true);
        }
        // Falls back to the app's launch screen when no owner is set or the owner class does not
        // resolve.
        if (intent == null || intent.resolveActivity(getPackageManager()) == null) {
            intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        }
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(state == PlaybackState.Paused ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play)
                .setContentTitle(nowPlayingText)
                .setContentText(getString(R.string.app_name))
                .setContentIntent(PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT))
                .setOnlyAlertOnce(true)
                .build();
    }

    private void setNowPlayingText(String text) {
        nowPlayingText = text;
        broadcast(new Intent(PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED").putExtra(EXTRA + "NOW_PLAYING_TEXT", text));
    }

    private void broadcastError(String message) {
        broadcast(new Intent(PREFIX + "broadcast.ERROR").putExtra(EXTRA + "ERROR_MESSAGE", message));
    }

    private void broadcast(Intent intent) {
        // Every broadcast gets CATEGORY_DEFAULT, so receivers whose filters list that category
        // match it.
        broadcastManager.sendBroadcast(intent.addCategory(Intent.CATEGORY_DEFAULT));
    }

    public PlaybackState getPlaybackState() {
        return state;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** Takes the playlist to play from; the current track plays on. */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
    }

    /** Whether a track is prepared (playing or paused). */
    public boolean hasTrack() {
        return state == PlaybackState.Playing || state == PlaybackState.Paused;
    }

    /** The duration in milliseconds, -1 when unknown. */
    public int getDuration() {
        // During Preparing and Stopped this is -1 even when a duration is stored.
        return hasTrack() ? duration : -1;
    }

    /** The position in milliseconds, -1 without a prepared track. */
    public int getCurrentPosition() {
        // The state check also ensures player is set before it is read.
        return hasTrack() ? player.getCurrentPosition() : -1;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** Whether the track plays from the network rather than from the app or a downloaded copy. */
    public boolean isStreaming() {
        return streaming;
    }

    public void seekTo(int position) {
        if (hasTrack()) {
            player.seekTo(position);
            // Only a prepared track can seek. The broadcast carries the requested position, not
            // one read back from the player.
            broadcast(new Intent(PREFIX + "broadcast.POSITION_CHANGED").putExtra(EXTRA + "SEEK_POSITION", position));
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return repeatMode;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        this.repeatMode = repeatMode;
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        // SEQUENTIAL is reported when there is no playlist.
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * Called by the playlist managers on their worker thread after each load. The playlist that a
     * PLAY waits for is taken, and its track started when autoStart is set.
     */
    public static void onPlaylistLoaded(final Playlist loaded) {
        // Read once, so the same service is used even if onDestroy clears instance meanwhile.
        final AudioService service = instance;
        if (loaded == null || service == null) {
            return;
        }
        // Posted to the main thread, where the playlist and player are otherwise used.
        service.handler.post(new Runnable() {
            @Override
            public void run() {
                // Loads of any other playlist, including reloads of the held one, are ignored
                // here.
                if (loaded.id != null && loaded.id.equals(service.pendingPlaylistId)) {
                    service.pendingPlaylistId = null;
                    service.setPlaylist(loaded);
                    if (service.autoStart) {
                        service.autoStart = false;
                        // An invalid startIndex becomes 0, not the current index as it would in
                        // play.
                        service.playIndex(loaded.isValidIndex(service.startIndex) ? service.startIndex : 0);
                    }
                }
            }
        });
    }

    /** Called by the playlist managers after an expansion, with the expanded playlist. */
    public static void onPlaylistExpanded(Playlist previous) {
    }
}
