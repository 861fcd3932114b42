/*
 * AudioCacheService is driven through its start intents against a local HTTP server, while the
 * services it starts are run on the test thread. Each test then checks the cached files, the cache
 * states, the saved maps and the local broadcasts it collected. The server sends every body in two
 * writes split after 100 bytes. For /slow paths two latches hold the second write, so a download
 * can be cancelled while it is running. AudioCacheService keeps its maps in static state that
 * outlives each service, so tearDown clears it.
 */
package com.lordator.fullkicaumuraibatu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;

import com.lordator.fullkicaumuraibatu.CacheItem.CacheState;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    private static final String P = "com.lordator.fullkicaumuraibatu.";
    /**
     * Only the length of this body matters: a finished download must be exactly 5000 bytes on
     * disk.
     */
    private static final byte[] AUDIO = new byte[5000];

    private HttpServer server;
    private String base;
    /**
     * Counted down once the server has sent the first 100 bytes of a /slow request.
     */
    private final CountDownLatch slowRequested = new CountDownLatch(1);
    /**
     * Holds the rest of a /slow body until the test releases it, or for at most 10 seconds.
     */
    private final CountDownLatch slowRelease = new CountDownLatch(1);
    private final List<Intent> broadcasts = new ArrayList<>();
    private AudioCacheService service;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, which is read back below to build base.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = path.endsWith(".html") ? "<html></html>".getBytes() : AUDIO;
            // .html paths are labelled text/html and get a short page; every other path is
            // labelled audio/mpeg and gets AUDIO.
            exchange.getResponseHeaders().add("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
            // Status is chosen by path prefix: /missing... gets 404 with the same kind of body,
            // and everything else gets 200.
            exchange.sendResponseHeaders(path.startsWith("/missing") ? 404 : 200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body, 0, 100);
                out.flush();
                if (path.startsWith("/slow")) {
                    slowRequested.countDown();
                    slowRelease.await(10, TimeUnit.SECONDS);
                }
                out.write(body, 100, body.length - 100);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        // Collects FileDownloader's CANCELLED and the cache's five outcomes; a filter must list
        // every category an intent carries, so intents sent with CATEGORY_DEFAULT match only with
        // it added.
        IntentFilter filter = new IntentFilter(P + "FileDownloader.broadcast.CANCELLED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String action : new String[]{"DOWNLOADED", "ERROR", "DELETED", "LOADED", "SAVED"}) {
            filter.addAction(P + "AudioCache.broadcast." + action);
        }
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        service = Robolectric.buildService(AudioCacheService.class).create().get();
    }

    @After
    public void tearDown() {
        server.stop(0);
        // Clears the static map slot for audio_cache.dat, which outlives the service, so a map
        // loaded in one test does not carry into the next.
        AudioCacheService.registerMap("audio_cache.dat", null);
    }

    private void send(String action, String extra, String value) {
        // For example, send("DOWNLOAD", "FROM_URI", uri) sends action P +
        // "AudioCache.action.DOWNLOAD" with extra P + "extra.FROM_URI" set to uri, always with
        // start id 1.
        service.onStartCommand(new Intent(P + "AudioCache.action." + action).putExtra(P + "extra." + extra, value), 0, 1);
    }

    /** Runs the services that were started, as the system would, one request at a time. */
    private void runStartedServices() throws Exception {
        ShadowLooper.idleMainLooper();
        for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            // Each queued intent gets a fresh service built with it and handled synchronously;
            // idling after each one delivers what it posted before the next intent runs.
            IntentService started = Robolectric.buildService(
                    Class.forName(intent.getComponent().getClassName()).asSubclass(IntentService.class), intent).create().get();
            AppHost.handle(started, intent);
            ShadowLooper.idleMainLooper();
        }
    }

    private List<String> actions() {
        List<String> actions = new ArrayList<>();
        for (Intent intent : broadcasts) {
            // Keeps the text after the last dot, so P + "AudioCache.broadcast.DOWNLOADED" becomes
            // DOWNLOADED.
            actions.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
        }
        return actions;
    }

    @Test
    public void downloadPutsTheFileInTheCacheAndSavesTheMap() throws Exception {
        String uri = base + "song.mp3";
        send("DOWNLOAD", "FROM_URI", uri);
        runStartedServices();
        File file = new File(service.getCachedPath(uri));
        // The cached file must lie under the current map's directory and hold all 5000 bytes the
        // server sent.
        assertTrue(file.getPath().startsWith(service.currentMap.getDirectory()));
        assertEquals(AUDIO.length, file.length());
        assertTrue(service.isCached(uri));
        assertEquals(CacheState.DOWNLOADED, service.getCacheItem(uri).state);
        assertTrue(actions().contains("DOWNLOADED"));

        // The first cache file that becomes active keeps what was gathered before it.
        service.switchFile("audio_cache.dat");
        runStartedServices();
        assertTrue(service.isCached(uri));

        send("SAVE_CACHE", "FILENAME", "audio_cache.dat");
        runStartedServices();
        assertTrue(actions().contains("SAVED"));
        // Reading the file back through AudioCacheMap.load shows the save reached storage, not
        // just the in-memory map.
        assertTrue(AudioCacheMap.load(service, "audio_cache.dat").isCached(uri));

        // A change that comes while a save runs is written by the next save of changes.
        send("SAVE_CACHE", "FILENAME", "audio_cache.dat");
        // Only 10 ms of main-looper time pass, so the status change lands after the save was
        // requested but before runStartedServices finishes the pending work.
        ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
        service.currentMap.setStatus(uri, CacheState.READY);
        runStartedServices();
        service.onStartCommand(new Intent(P + "AudioCache.action.SAVE_CACHE").putExtra(P + "extra.ONLY_IF_CHANGED", true), 0, 1);
        runStartedServices();
        // Three saves are counted: the first plain save, the one interrupted by the change, and
        // the ONLY_IF_CHANGED save, which writes only because the READY change was still unsaved.
        assertEquals(3, actions().stream().filter("SAVED"::equals).count());
    }

    @Test
    public void htmlAnswerAndMissingFileEndInErrorAndNoFile() throws Exception {
        for (String name : new String[]{"page.html", "missing.mp3"}) {
            String uri = base + name;
            send("DOWNLOAD", "FROM_URI", uri);
            // Each URI must end in ERROR as the latest broadcast, with no file at the path
            // createPath gives for it.
            runStartedServices();
            Intent error = broadcasts.get(broadcasts.size() - 1);
            assertEquals(P + "AudioCache.broadcast.ERROR", error.getAction());
            assertEquals(uri, error.getStringExtra(P + "extra.FILE"));
            assertEquals(CacheState.ERROR, service.getCacheItem(uri).state);
            assertFalse(new File(service.currentMap.createPath(uri)).exists());
        }
    }

    @Test
    public void cancellingARunningDownloadSendsOneCancelledAndTheNextDownloadRuns() throws Exception {
        String slow = base + "slow.mp3";
        String next = base + "next.mp3";
        send("DOWNLOAD", "FROM_URI", slow);
        send("DOWNLOAD", "FROM_URI", next);
        // The two downloads are taken off the started-services queue in order, so they can be
        // handled on a separate thread the way one IntentService worker would handle them.
        Intent slowIntent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        Intent nextIntent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        FileDownloader downloader = Robolectric.buildService(FileDownloader.class).create().get();
        Thread worker = new Thread(() -> {
            try {
                AppHost.handle(downloader, slowIntent);
                AppHost.handle(downloader, nextIntent);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        worker.start();
        // Cancelling waits until the first 100 bytes of slow.mp3 have been sent, so it hits a
        // download that is already running.
        assertTrue(slowRequested.await(10, TimeUnit.SECONDS));
        service.cancelDownload(slow);
        // The cancel request queued by cancelDownload goes to the same downloader through
        // onStartCommand on this thread while the worker is blocked, as the system would deliver
        // it; start id 3 follows the two downloads.
        downloader.onStartCommand(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService(), 0, 3);
        // Releasing the server lets the blocked read return, so the worker can end the slow
        // download and go on to next.mp3.
        slowRelease.countDown();
        worker.join(10000);
        // Broadcasts posted from the worker thread are delivered only when the main looper is
        // idled after the join.
        ShadowLooper.idleMainLooper();

        // Exactly one CANCELLED, no partial file left for slow.mp3, and the following download
        // still completes and is cached.
        assertEquals(1, actions().stream().filter("CANCELLED"::equals).count());
        assertEquals(CacheState.CANCELLED, service.getCacheItem(slow).state);
        assertFalse(new File(service.currentMap.createPath(slow)).exists());
        assertTrue(service.isCached(next));
        assertTrue(new File(service.getCachedPath(next)).exists());
    }

    @Test
    public void deleteRemovesTheCachedFile() throws Exception {
        String uri = base + "song.mp3";
        send("DOWNLOAD", "FROM_URI", uri);
        runStartedServices();
        File file = new File(service.getCachedPath(uri));
        assertTrue(file.exists());
        send("DELETE", "FROM_URI", uri);
        // The file is deleted on an AsyncTask, whose result comes back on the main looper.
        for (int i = 0; i < 200 && !actions().contains("DELETED"); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        // The loop above polls at most 200 times 10 ms, about two seconds, so a missing DELETED
        // fails these assertions instead of hanging.
        assertFalse(file.exists());
        assertFalse(service.isCached(uri));
        assertTrue(actions().contains("DELETED"));
    }

    @Test
    public void loadCacheBringsBackTheSavedItems() throws Exception {
        String uri = base + "song.mp3";
        // The map is built and saved straight to the file, without the service, so LOAD_CACHE must
        // read it from storage into the static registry that getMap reads.
        AudioCacheMap saved = new AudioCacheMap(null);
        saved.setPath(uri, "/somewhere/song.mp3");
        saved.setDownloaded(uri, true);
        saved.save(service, "audio_cache.dat");
        send("LOAD_CACHE", "FILENAME", "audio_cache.dat");
        runStartedServices();
        AudioCacheMap loaded = AudioCacheService.getMap("audio_cache.dat");
        assertTrue(loaded.isCached(uri));
        // The stored path is taken as written; no file has to exist at /somewhere.
        assertEquals("/somewhere/song.mp3", loaded.getPath(uri));

        saved.setPath(uri, "/elsewhere/song.mp3");
        // Saving a changed path and loading again must replace the registered map rather than keep
        // the first one.
        saved.save(service, "audio_cache.dat");
        send("LOAD_CACHE", "FILENAME", "audio_cache.dat");
        runStartedServices();
        assertEquals("/elsewhere/song.mp3", AudioCacheService.getMap("audio_cache.dat").getPath(uri));
    }
}
