/*
 * Runs every behaviour of a player screen once for each name in MainActivity.SCREENS, opening the
 * activity class of that name and reading its track titles from resources prefixed by the same
 * name. Each test drives the screen through the user's own gestures (row taps, context menu
 * groups, tray buttons, options menu items), then calls host.run() or host.pass() before checking
 * either the host's audio service or the views. The helpers read views through the activity field,
 * so a test that recreates or reopens the screen must refresh that field before looking at views
 * again.
 */
package com.lordator.fullkicaumuraibatu;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** Every job of a player screen, run on each screen as the app runs it. */
@RunWith(ParameterizedRobolectricTestRunner.class)
@Config(shadows = AppHost.ManagedDialogs.class)
public class ScreenTest {

    /**
     * Each screen name becomes a one-element parameter array, and the {0} pattern puts the screen
     * name into every reported test name.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        List<Object[]> screens = new ArrayList<>();
        for (String screen : MainActivity.SCREENS) {
            screens.add(new Object[]{screen});
        }
        return screens;
    }

    /**
     * Group ids the tests expect on the track info, alarm sound and share items of a row's context
     * menu; contextMenu() finds items only by group id, so these must match the screen's menu.
     */
    private static final int GROUP_INFO = 6;
    private static final int GROUP_ALARM = 3;
    private static final int GROUP_SHARE = 4;

    private final String screen;
    private AppHost host;
    /**
     * Replaced whenever the screen is opened again, and read again from it after a recreate, so
     * view lookups reach the live screen.
     */
    private ActivityController<? extends AppCompatActivity> controller;
    private AppCompatActivity activity;
    private String[] titles;

    public ScreenTest(String screen) {
        this.screen = screen;
    }

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
        // Titles come from the array resource named after the screen plus _track_titles, and the
        // row count and every title check are measured against it.
        titles = host.app.getResources().getStringArray(
                host.app.getResources().getIdentifier(screen + "_track_titles", "array", host.app.getPackageName()));
        open(new Intent());
    }

    private void open(Intent intent) throws Exception {
        // The screen name must be the simple name of an AppCompatActivity subclass in this
        // package; asSubclass throws ClassCastException otherwise.
        Class<? extends AppCompatActivity> cls = Class.forName("com.lordator.fullkicaumuraibatu." + screen).asSubclass(AppCompatActivity.class);
        // setClass points the given intent, with any extras the caller put in it, at the screen
        // class, and setup() takes the activity through create, start and resume so its views
        // exist.
        controller = Robolectric.buildActivity(cls, intent.setClass(host.app, cls)).setup();
        activity = controller.get();
        host.run();
    }

    private <V extends View> V view(int id) {
        return activity.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private RecyclerView list() {
        RecyclerView list = view(R.id.recycler);
        // A fixed 480 by 800 measure and layout makes the RecyclerView bind view holders; without
        // a layout pass findViewHolderForAdapterPosition returns null and row() throws.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list;
    }

    private View row(int position) {
        // Only positions laid out within the 800-pixel height have a holder; for any other
        // position this dereference throws.
        return list().findViewHolderForAdapterPosition(position).itemView;
    }

    private void click(int id) throws Exception {
        view(id).performClick();
        host.run();
    }

    /** Builds the row's context menu as the screen does, and selects the item of the group. */
    private void contextMenu(int position, int group) throws Exception {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        row(position).createContextMenu(menu);
        MenuItem chosen = null;
        // If a group holds several items, the last one found is chosen, because the loop keeps
        // overwriting chosen.
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                chosen = menu.getItem(i);
            }
        }
        assertNotNull("no item of group " + group, chosen);
        // The item goes straight to onContextItemSelected, the entry point the framework calls
        // when the user picks it.
        activity.onContextItemSelected(chosen);
        host.run();
    }

    /** Asks for the row's track info as the user does, and waits for the info dialog. */
    private AlertDialog showTrackInfo(int position) throws Exception {
        contextMenu(position, GROUP_INFO);
        // Polls up to 100 times at 10 ms, about one second, running the host after each sleep
        // until an AlertDialog is the latest dialog. If none appears, the cast below fails the
        // test.
        for (int i = 0; i < 100 && !(ShadowDialog.getLatestDialog() instanceof AlertDialog); i++) {
            Thread.sleep(10);
            host.run();
        }
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private String infoTitle(AlertDialog info) {
        return ((TextView) info.findViewById(R.id.title_text)).getText().toString();
    }

    private void play(int position) throws Exception {
        row(position).performClick();
        host.run();
        host.pass(100);
    }

    @Test
    public void opensWithTitleUpArrowTracksAndTray() throws Exception {
        assertEquals(host.app.getString(host.app.getResources().getIdentifier(screen + "_activity_title", "string",
                host.app.getPackageName())), activity.getSupportActionBar().getTitle().toString());
        // DISPLAY_HOME_AS_UP is a single bit of the display options, so masking it tells whether
        // the up arrow is on.
        assertTrue((activity.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        assertEquals(titles.length, list().getAdapter().getItemCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], ((TextView) row(i).findViewById(android.R.id.text1)).getText().toString());
        }
        for (int id : new int[]{R.id.play, R.id.prev, R.id.next, R.id.indicator_shuffle, R.id.indicator_repeat,
                R.id.track_title, R.id.time_current, R.id.time_total, R.id.seekbar}) {
            assertEquals(View.VISIBLE, view(id).getVisibility());
        }
        // Pressing the up arrow must start MainActivity, which is read back from the next started
        // intent.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void tappedTrackPlaysAndShowsItsProgress() throws Exception {
        play(1);
        assertTrue(host.audioService.isPlaying());
        assertEquals(titles[1], host.audioService.getCurrentItem().title);
        assertEquals(titles[1], text(R.id.track_title));
        // The total time is shown as minutes and seconds, and 0:03 is the length this track is
        // expected to have.
        assertEquals("0:03", text(R.id.time_total));
        assertEquals(View.VISIBLE, view(R.id.pause).getVisibility());
        assertEquals(View.GONE, view(R.id.play).getVisibility());
        assertTrue(row(1).isActivated());
        assertFalse(row(0).isActivated());
        // After 2000 ms of passed time the current time reads 0:02. The seek bar counts
        // milliseconds, as the seek test shows, so its progress is at least 2000.
        host.pass(2000);
        assertEquals("0:02", text(R.id.time_current));
        assertTrue(((SeekBar) view(R.id.seekbar)).getProgress() >= 2000);
    }

    @Test
    public void aTrackThatCannotBePlayedLeavesItsMessageOnScreen() throws Exception {
        // The host's media player reports an error as soon as the source that the tap plays starts.
        ShadowMediaPlayer.MediaInfo broken = new ShadowMediaPlayer.MediaInfo(3000, 0);
        // The error fires 1 ms into playback with MEDIA_ERROR_UNKNOWN and extra 0. The provider
        // hands the same broken info to every source, so whichever track is tapped fails.
        broken.scheduleErrorAtOffset(1, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        ShadowMediaPlayer.setMediaInfoProvider(source -> broken);
        play(1);
        // The failure must stop the service and put the unable_to_play_track message, filled in
        // with the track title, in the title view.
        assertTrue(host.audioService.isStopped());
        assertEquals(host.app.getString(R.string.unable_to_play_track, titles[1]), text(R.id.track_title));
        assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
    }

    @Test
    public void pauseBlinksResumeAndStopClears() throws Exception {
        play(0);
        click(R.id.pause);
        assertTrue(host.audioService.isPaused());
        assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
        List<Integer> blinks = new ArrayList<>();
        // Four samples 500 ms apart span two seconds. Requiring both INVISIBLE and VISIBLE among
        // them checks the blinking without depending on its exact phase.
        for (int i = 0; i < 4; i++) {
            host.pass(500);
            blinks.add(view(R.id.time_current).getVisibility());
        }
        assertTrue(blinks.contains(View.INVISIBLE) && blinks.contains(View.VISIBLE));
        click(R.id.play);
        assertTrue(host.audioService.isPlaying());
        assertEquals(View.VISIBLE, view(R.id.time_current).getVisibility());
        shadowOf(activity).clickMenuItem(R.id.stop);
        host.run();
        assertTrue(host.audioService.isStopped());
        // Stop must take the playing title off the tray and reset the seek bar to 0.
        assertNotEquals(titles[0], text(R.id.track_title));
        assertEquals(0, ((SeekBar) view(R.id.seekbar)).getProgress());
    }

    @Test
    public void nextAndPreviousMoveThePlayingTrackOrTheSelection() throws Exception {
        play(1);
        click(R.id.next);
        host.pass(100);
        assertEquals(titles[2], host.audioService.getCurrentItem().title);
        click(R.id.prev);
        host.pass(100);
        assertEquals(titles[1], host.audioService.getCurrentItem().title);

        // The service turns to another screen's list: only this list's selection moves.
        Playlist other = new Playlist.PlaylistExpander("other", null).expand(new String[]{"x.wav"}, new String[]{"x"},
                new String[]{""}, new String[]{"asset"}).build();
        // Pointing the service at a one-track playlist with a different id makes this screen's
        // list no longer the one playing.
        host.audioService.setPlaylist(other);
        click(R.id.next);
        // The selection is at row 1 from the earlier play, so next moves the highlight to row 2
        // only. Two prev clicks then bring it to row 0, while the service's current item stays
        // titles[1].
        assertTrue(row(2).isActivated());
        click(R.id.prev);
        click(R.id.prev);
        assertTrue(row(0).isActivated());
        assertEquals(titles[1], host.audioService.getCurrentItem().title);
    }

    @Test
    public void movingTheSeekBarSeeksTheTrack() throws Exception {
        play(0);
        SeekBar seekBar = view(R.id.seekbar);
        // The listener is taken from the shadow and called by hand in the order of a real drag:
        // start, then progress with fromUser true, then stop.
        SeekBar.OnSeekBarChangeListener listener = shadowOf(seekBar).getOnSeekBarChangeListener();
        listener.onStartTrackingTouch(seekBar);
        seekBar.setProgress(2000);
        listener.onProgressChanged(seekBar, 2000, true);
        listener.onStopTrackingTouch(seekBar);
        host.run();
        // The service position must land within 100 ms of the 2000 ms the bar was moved to, and
        // the tray time must read 0:02.
        assertEquals(2000, host.audioService.getCurrentPosition(), 100);
        assertEquals("0:02", text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatToggleAreKeptAndFollowed() throws Exception {
        // Each tap toggles shuffle and announces the new state in a toast.
        click(R.id.indicator_shuffle);
        assertEquals(host.app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_shuffle);
        assertEquals(host.app.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
        // Repeat cycles through current song, all songs and off, and the fourth tap shows the
        // cycle wrapping back to current song.
        String[] toasts = {host.app.getString(R.string.repeating_current_song), host.app.getString(R.string.repeating_all_songs),
                host.app.getString(R.string.repeat_is_off), host.app.getString(R.string.repeating_current_song)};
        for (String toast : toasts) {
            click(R.id.indicator_repeat);
            assertEquals(toast, ShadowToast.getTextOfLatestToast());
        }
        // The options menu sets the modes directly, and the choice is expected to be stored as
        // enum names in the AudioActivity preferences file.
        shadowOf(activity).clickMenuItem(R.id.shuffle_mode_on);
        shadowOf(activity).clickMenuItem(R.id.repeat_mode_all);
        SharedPreferences prefs = host.app.getSharedPreferences("com.lordator.fullkicaumuraibatu.AudioActivity", 0);
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));

        // Closing and reopening the screen checks that the stored modes reach the service on the
        // next play.
        controller.pause().stop().destroy();
        open(new Intent());
        play(titles.length - 1);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audioService.getShuffleMode());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.audioService.getRepeatMode());
        // Time is passed in 3000 ms steps, one per track, starting on the last track. With
        // ALL_TRACKS the service must still be playing afterwards rather than stopping at the
        // list's end.
        for (int i = 0; i < titles.length; i++) {
            host.pass(3000);
        }
        assertTrue("all tracks repeat: playing goes on past the last track", host.audioService.isPlaying());
    }

    @Test
    public void trackInfoShowsTitleAndDescriptionOfEachTrackInTurn() throws Exception {
        String[] descriptions = host.app.getResources().getStringArray(
                host.app.getResources().getIdentifier(screen + "_track_descriptions", "array", host.app.getPackageName()));
        for (int track = 1; track <= 2; track++) {
            AlertDialog info = showTrackInfo(track);
            // The last ProgressDialog shown is the one the info fetch put up, and it must be
            // dismissed by now. One must also have been shown, since progress stays null otherwise
            // and the check below throws.
            Dialog progress = null;
            for (Dialog shown : ShadowDialog.getShownDialogs()) {
                progress = shown instanceof ProgressDialog ? shown : progress;
            }
            assertFalse("the progress dialog is gone", progress.isShowing());
            assertTrue(info.isShowing());
            assertEquals(titles[track], infoTitle(info));
            assertEquals(descriptions[track], ((TextView) info.findViewById(R.id.description_text)).getText().toString());
            // The artist and shoutcast sections are expected to be hidden for these tracks.
            assertEquals(View.GONE, info.findViewById(R.id.artist_heading).getVisibility());
            assertEquals(View.GONE, info.findViewById(R.id.shoutcast_heading).getVisibility());
            // The positive button closes the info before the next track is tried.
            info.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            host.run();
        }
    }

    @Test
    public void alarmSoundAsksForTheSettingThenStartsTheService() throws Exception {
        // Storage is mounted while the write settings app op is set to errored, so the screen
        // cannot change the alarm sound yet and has to ask first.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AppOpsManager appOps = host.app.getSystemService(AppOpsManager.class);
        appOps.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(), AppOpsManager.MODE_ERRORED);
        contextMenu(0, GROUP_ALARM);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        // Confirming is expected to send the user to the system write settings screen, started for
        // a result.
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.run();
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());

        // The app op and the storage permission are granted before the result comes back, as if
        // the user had allowed them, and RESULT_OK lets the alarm setup go on.
        appOps.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
        host.run();
        // The default alarm sound must then be a media row titled with the first track and flagged
        // IS_ALARM. Its content must match, byte for byte, the asset listed first in the screen's
        // track files array.
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_ALARM);
        try (Cursor row = host.app.getContentResolver().query(sound,
                new String[]{MediaStore.MediaColumns.TITLE, MediaStore.Audio.AudioColumns.IS_ALARM}, null, null, null)) {
            assertTrue(row.moveToFirst());
            assertEquals(titles[0], row.getString(0));
            assertEquals(1, row.getInt(1));
        }
        String file = host.app.getResources().getStringArray(
                host.app.getResources().getIdentifier(screen + "_track_files", "array", host.app.getPackageName()))[0];
        try (InputStream copy = host.app.getContentResolver().openInputStream(sound); InputStream asset = host.app.getAssets().open(file)) {
            assertArrayEquals(asset.readAllBytes(), copy.readAllBytes());
        }
    }

    @Test
    public void shareSendsTheListeningToText() throws Exception {
        contextMenu(2, GROUP_SHARE);
        Intent share = shadowOf(activity).getNextStartedActivity();
        // The share intent may arrive wrapped in a chooser, in which case the ACTION_SEND intent
        // is its EXTRA_INTENT.
        if (Intent.ACTION_CHOOSER.equals(share.getAction())) {
            share = share.getParcelableExtra(Intent.EXTRA_INTENT);
        }
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        assertEquals(host.app.getString(R.string.listening_to, titles[2]), share.getStringExtra(Intent.EXTRA_TEXT));

        play(1);
        // The options menu share names the playing track, row 1, not the row last shared from the
        // context menu.
        shadowOf(activity).clickMenuItem(R.id.share);
        share = shadowOf(activity).getNextStartedActivity();
        assertEquals(host.app.getString(R.string.listening_to, titles[1]), share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void stateComesBackAfterRotationAndFromTheNotification() throws Exception {
        play(1);
        AlertDialog before = showTrackInfo(2);
        // recreate() rebuilds the activity as a configuration change such as a rotation does, so
        // the activity field must be read again from the controller.
        controller.recreate();
        activity = controller.get();
        host.run();
        assertEquals(titles.length, list().getAdapter().getItemCount());
        assertTrue(row(1).isActivated());
        assertEquals(titles[1], text(R.id.track_title));
        AlertDialog info = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        // The info dialog must come back as a new dialog owned by the new activity, still titled
        // with track 2.
        assertNotSame(before, info);
        assertSame(activity, info.getOwnerActivity());
        assertEquals(titles[2], infoTitle(info));

        controller.pause().stop().destroy();
        // A launch from the notification carries the fromNotification extra and must restore the
        // playing row and title.
        open(new Intent().putExtra("fromNotification", true));
        assertTrue(row(1).isActivated());
        assertEquals(titles[1], text(R.id.track_title));

        // The track that the launch asked for plays once: a rotation does not start it again.
        controller.pause().stop().destroy();
        // After 1000 ms the position must still be at least 1000 once the screen is recreated; it
        // would drop back toward 0 if the launch request played the track again.
        open(new Intent().putExtra("AutoPlayTrack", 2));
        host.pass(1000);
        assertEquals(titles[2], host.audioService.getCurrentItem().title);
        controller.recreate();
        host.run();
        assertTrue("the track goes on", host.audioService.getCurrentPosition() >= 1000);
    }

    @Test
    public void trackInfoBeingFetchedComesBackAfterRotationWhileThePlaylistLoads() throws Exception {
        List<Runnable> fetches = new ArrayList<>();
        // AsyncTask work is collected into the list and never run, so the info fetch stays pending
        // for the rest of the test.
        ShadowPausedAsyncTask.overrideExecutor(fetches::add);
        contextMenu(1, GROUP_INFO);
        // Marking the screen's PlaylistManager preferences as LOADING makes the recreated screen
        // find its playlist still loading.
        host.app.getSharedPreferences("com.lordator.fullkicaumuraibatu." + screen + ".PlaylistManager", 0)
                .edit().putString("STATUS", PlaylistStatus.LOADING.name()).commit();
        controller.recreate();
        host.run();
        // The recreated screen must show a progress dialog again for the fetch that is still
        // pending.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void optionsMenuGoesToTheCurrentTrackAndHasNoRefreshWithoutPodcast() throws Exception {
        shadowOf(activity).clickMenuItem(R.id.goto_current_track);
        // With nothing played, going to the current track only shows the no_current_track toast.
        assertEquals(host.app.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
        // No refresh item is expected in the options menu on these screens.
        assertEquals(null, shadowOf(activity).getOptionsMenu().findItem(R.id.refresh));
    }
}
