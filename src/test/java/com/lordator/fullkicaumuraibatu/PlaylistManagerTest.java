/*
 * The test runs once for each name in MainActivity.SCREENS, loading the matching
 * <screen>_PlaylistManager IntentService by name. Each manager is fed EXPAND, LOAD and CANCEL
 * intents on the test thread. Its static playlist slot is reached by reflection, since the manager
 * classes are only known by name here. Results are read from three places: local broadcasts, the
 * playlist file in app storage, and a STATUS string in shared preferences named after the
 * per-screen prefix.
 */
package com.lordator.fullkicaumuraibatu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.OutputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Each screen's playlist manager, driven by the intents its screen sends. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Extras share this one prefix for every screen, while actions and broadcasts use the
     * per-screen prefix.
     */
    private static final String E = "com.lordator.fullkicaumuraibatu.PlaylistManager.extra.";

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        List<Object[]> screens = new ArrayList<>();
        for (String screen : MainActivity.SCREENS) {
            screens.add(new Object[]{screen});
        }
        return screens;
    }

    private final String screen;
    private final String prefix;
    private final String fileName;
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();
    private Class<? extends IntentService> manager;

    public PlaylistManagerTest(String screen) {
        this.screen = screen;
        // For a screen named S, actions become
        // com.lordator.fullkicaumuraibatu.S.PlaylistManager.action.LOAD and so on.
        this.prefix = "com.lordator.fullkicaumuraibatu." + screen + ".PlaylistManager.";
        this.fileName = screen + "_playlist.json";
    }

    @Before
    public void setUp() throws Exception {
        manager = Class.forName("com.lordator.fullkicaumuraibatu." + screen + "_PlaylistManager").asSubclass(IntentService.class);
        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(prefix + "broadcast." + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    /** The manager's static playlist slot: its getter (no argument) or its setter (one playlist). */
    private Method slot(int parameters) {
        for (Method method : manager.getDeclaredMethods()) {
            if (Modifier.isStatic(method.getModifiers()) && method.getParameterCount() == parameters
                    && (parameters == 0 ? method.getReturnType() == Playlist.class : method.getParameterTypes()[0] == Playlist.class)) {
                method.setAccessible(true);
                return method;
            }
        }
        throw new AssertionError("no playlist slot");
    }

    private int array(String kind) {
        // getIdentifier returns 0 when the screen has no array of that name.
        return app.getResources().getIdentifier(screen + "_track_" + kind, "array", app.getPackageName());
    }

    private Intent intent(String action) {
        // Every request names the manager class explicitly and carries the playlist file name.
        return new Intent(prefix + "action." + action, null, app, manager).putExtra(E + "FILENAME", fileName);
    }

    private IntentService handle(IntentService service, Intent... intents) throws Exception {
        for (Intent intent : intents) {
            AppHost.handle(service, intent);
        }
        shadowOf(Looper.getMainLooper()).idle();
        return service;
    }

    private IntentService newManager() {
        return Robolectric.buildService(manager).create().get();
    }

    private String lastBroadcast() {
        String action = broadcasts.get(broadcasts.size() - 1).getAction();
        return action.substring(action.lastIndexOf('.') + 1);
    }

    private PlaylistStatus status() {
        // The preferences name is the prefix without its trailing dot; valueOf throws if STATUS
        // was never written.
        return PlaylistStatus.valueOf(app.getSharedPreferences(prefix.substring(0, prefix.length() - 1), 0).getString("STATUS", null));
    }

    private Intent expandIntent() throws Exception {
        Playlist.PlaylistExpander handOff = new Playlist.PlaylistExpander(app);
        // The id is built from the screen name from its sixth character on.
        handOff.playlistId = screen + "/playlist_732827_633959_" + screen.substring(5);
        handOff.ownerClassName = "com.lordator.fullkicaumuraibatu." + screen;
        handOff.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // The tracks-free playlist goes into the manager's static slot before EXPAND, which fills
        // in tracks from the four arrays and keeps the owner and repeat mode set here.
        slot(1).invoke(null, handOff.build());
        return intent("EXPAND").putExtra(E + "FILES_RES_ID", array("files")).putExtra(E + "TITLES_RES_ID", array("titles"))
                .putExtra(E + "DESCRIPTIONS_RES_ID", array("descriptions")).putExtra(E + "TRACK_TYPES_RES_ID", array("types"))
                .putExtra(E + "SAVE_AFTER_EXPANDING", true);
    }

    @Test
    public void expandBuildsThePlaylistAndSavesIt() throws Exception {
        // After expanding, the slot must hold one item per title in array order, the file must be
        // saved, and STATUS must read SAVED.
        handle(newManager(), expandIntent());
        assertTrue(broadcasts.stream().anyMatch(b -> b.getAction().endsWith("PLAYLIST_EXPANDED")));
        Playlist expanded = (Playlist) slot(0).invoke(null);
        String[] titles = app.getResources().getStringArray(array("titles"));
        assertEquals(titles.length, expanded.size());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], expanded.getItem(i).title);
        }
        assertEquals("com.lordator.fullkicaumuraibatu." + screen, expanded.ownerClassName);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, expanded.repeatMode);
        assertTrue(app.getFileStreamPath(fileName).exists());
        assertEquals(PlaylistStatus.SAVED, status());
    }

    @Test
    public void loadGivesTheSavedPlaylistOrSaysWhyNot() throws Exception {
        // With no saved file yet, LOAD answers PLAYLIST_NOT_LOADED with status NOT_FOUND.
        handle(newManager(), intent("LOAD"));
        assertEquals("PLAYLIST_NOT_LOADED", lastBroadcast());
        assertEquals("NOT_FOUND", broadcasts.get(broadcasts.size() - 1).getStringExtra(E + "STATUS"));

        handle(newManager(), expandIntent());
        Playlist saved = (Playlist) slot(0).invoke(null);
        // Emptying the slot makes the next LOAD read the file instead of keeping the playlist
        // already in memory.
        slot(1).invoke(null, (Playlist) null);
        handle(newManager(), intent("LOAD"));
        assertEquals("PLAYLIST_LOADED", lastBroadcast());
        assertEquals(saved.id, broadcasts.get(broadcasts.size() - 1).getStringExtra(E + "PLAYLIST_ID"));
        Playlist loaded = (Playlist) slot(0).invoke(null);
        assertNotNull(loaded);
        assertEquals(saved.id, loaded.id);
        assertEquals(saved.size(), loaded.size());
        assertEquals(saved.getItem(2).uri, loaded.getItem(2).uri);

        // Backdating by 2 × 86400000 ms, two days, and rewriting through PlaylistLoader must make
        // LOAD report STALE.
        saved.timestamp = System.currentTimeMillis() - 2 * 86400000L;
        new Playlist.PlaylistLoader(saved).save(app, fileName);
        handle(newManager(), intent("LOAD"));
        assertEquals("PLAYLIST_NOT_LOADED", lastBroadcast());
        assertEquals("STALE", broadcasts.get(broadcasts.size() - 1).getStringExtra(E + "STATUS"));

        // A truncated JSON object must end as ERROR_LOADING, both in the broadcast and in shared
        // preferences.
        try (OutputStream out = app.openFileOutput(fileName, 0)) {
            out.write("{\"timestamp\":".getBytes("UTF-8"));
        }
        handle(newManager(), intent("LOAD"));
        assertEquals("PLAYLIST_NOT_LOADED", lastBroadcast());
        assertEquals("ERROR_LOADING", broadcasts.get(broadcasts.size() - 1).getStringExtra(E + "STATUS"));
        assertEquals(PlaylistStatus.ERROR_LOADING, status());
    }

    @Test
    public void cancelEndsAnExpansionWithoutResult() throws Exception {
        IntentService service = newManager();
        Intent expand = expandIntent();
        // CANCEL arrives through onStartCommand before the queued EXPAND is handled, as it would
        // on the main thread while the worker waits. The expansion must then end with one ERROR,
        // no PLAYLIST_EXPANDED, no file and status CANCELLED_EXPANDING.
        service.onStartCommand(new Intent(prefix + "action.CANCEL", null, app, manager), 0, 1);
        handle(service, expand);
        assertFalse(broadcasts.stream().anyMatch(b -> b.getAction().endsWith("PLAYLIST_EXPANDED")));
        assertFalse(app.getFileStreamPath(fileName).exists());
        assertEquals(1, broadcasts.stream().filter(b -> b.getAction().endsWith("ERROR")).count());
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status());
    }
}
