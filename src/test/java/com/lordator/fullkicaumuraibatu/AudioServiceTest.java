/*
 * AudioService plays a playlist built from the Audio252018 track arrays, while Robolectric's
 * MediaPlayer reports three seconds for every source. Preparation and track ends only happen as
 * the tests move the main looper's clock forward, so elapsed looper time decides which track is
 * current. State and now-playing broadcasts are collected through LocalBroadcastManager and
 * checked in order. The ringtone test runs SetRingtoneService directly on the test thread for an
 * asset that does not exist.
 */
package com.lordator.fullkicaumuraibatu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import com.lordator.fullkicaumuraibatu.AudioService.PlaybackState;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    private static final String P = "com.lordator.fullkicaumuraibatu.";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();
    private AudioService service;
    private Playlist playlist;

    @Before
    public void setUp() {
        // With 3000 ms per source, 3500 ms of looper time runs past the end of one track and 3000
        // ms steps from one track to the next.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{"broadcast.STATE_CHANGED", "broadcast.NOW_PLAYING_TEXT_CHANGED",
                "SetRingtoneService.RINGTONE_SET", "SetRingtoneService.ERROR"}) {
            filter.addAction(P + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        service = Robolectric.buildService(AudioService.class).create().get();
        playlist = new Playlist.PlaylistExpander(app).loadTracks(app, R.array.Audio252018_track_files,
                R.array.Audio252018_track_titles, R.array.Audio252018_track_descriptions, R.array.Audio252018_track_types).build();
        service.setPlaylist(playlist);
    }

    private void send(String action, int index) {
        // The track index travels as an extra; every request uses start id 1.
        service.onStartCommand(new Intent(action).putExtra(P + "extra.TRACK_INDEX", index), 0, 1);
    }

    private void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(millis, TimeUnit.MILLISECONDS);
    }

    private String title(int index) {
        return app.getResources().getStringArray(R.array.Audio252018_track_titles)[index];
    }

    @Test
    public void playStartsTheTrackAndReportsIt() {
        send(service.getPlayAction(), 1);
        // Right after the play request the player is still preparing; one second of looper time
        // lets the shadow player finish and start.
        assertEquals(PlaybackState.Preparing, service.getPlaybackState());
        idle(1000);
        assertEquals(PlaybackState.Playing, service.getPlaybackState());
        List<String> states = new ArrayList<>();
        String nowPlaying = null;
        for (Intent intent : broadcasts) {
            if (intent.getAction().endsWith("STATE_CHANGED")) {
                states.add(intent.getStringExtra(P + "extra.STATE"));
            } else {
                nowPlaying = intent.getStringExtra(P + "extra.NOW_PLAYING_TEXT");
            }
        }
        // Exactly two state broadcasts, in this order, and the playlist mirrors the service's
        // state.
        assertEquals(List.of("Preparing", "Playing"), states);
        assertEquals(title(1), nowPlaying);
        assertEquals(PlaybackState.Playing, playlist.playbackState);
    }

    @Test
    public void repeatAndShuffleDecideWhatFollowsATrack() {
        send(service.getPlayAction(), 2);
        // Track 2 is last, so with repeat off playback stops once its three seconds have passed.
        idle(3500);
        assertTrue("repeat off stops after the last track", service.isStopped());

        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // With ALL_TRACKS, the end of track 2 wraps to index 0 and playback continues.
        send(service.getPlayAction(), 2);
        idle(3500);
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());

        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // Switching to ONE_TRACK during track 0 keeps index 0 when that track ends three seconds
        // later.
        idle(3000);
        assertEquals(0, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.OFF;
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.shuffle();
        List<Integer> order = new ArrayList<>();
        // The index is recorded before each 3 s step, so the three entries are the start track and
        // the two that follow; sorted they must be 0, 1, 2, each played once, and repeat off then
        // stops playback.
        for (int i = 0; i < 3; i++) {
            order.add(playlist.getCurrentIndex());
            idle(3000);
        }
        assertEquals(List.of(0, 1, 2), order.stream().sorted().toList());
        assertTrue(service.isStopped());
    }

    private void setRingtone(AudioItem item) throws Exception {
        // Handled synchronously through AppHost.handle with TYPE_ALARM; idling afterwards delivers
        // the result broadcast posted to the main looper.
        AppHost.handle(Robolectric.buildService(SetRingtoneService.class).create().get(), new Intent(app, SetRingtoneService.class)
                .putExtra(P + "SetRingtoneService.AUDIO_ITEM", item)
                .putExtra(P + "SetRingtoneService.AUDIO_FOLDER", playlist.folder)
                .putExtra(P + "SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_ALARM));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void setRingtoneServiceLeavesNothingBehindATrackThatCannotBeRead() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // missing.wav is not among the assets, so the last broadcast must be ERROR, the default
        // alarm must stay unset, and no MediaStore row may carry that display name.
        setRingtone(new AudioItem("gone", "", "missing.wav", AudioItem.TrackType.ASSET));
        assertTrue(broadcasts.get(broadcasts.size() - 1).getAction().endsWith("ERROR"));
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
        try (Cursor rows = app.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                null, MediaStore.MediaColumns.DISPLAY_NAME + "=?", new String[]{"missing.wav"}, null)) {
            assertEquals(0, rows.getCount());
        }
    }
}
