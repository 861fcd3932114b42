/*
 * Tests two background tasks that load track details and hand them to a callback:
 * MetadataFetchTask, which reads a stream's status page over HTTP, and FileInfoTask, which reads
 * tags from an audio file. Every callback appends to one shared list in arrival order, so the
 * tests check both the values and how many callbacks came. Each task is started with execute() and
 * then awaited by polling its status while idling the main looper, which lets the callbacks posted
 * to the main thread run.
 */
package com.lordator.fullkicaumuraibatu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest {

    private final List<Object> results = new ArrayList<>();

    private static void await(AsyncTask<?, ?, ?> task) throws Exception {
        // Polls up to 500 times at 10 ms, about five seconds. Idling the main looper each round
        // runs whatever the task has posted to the main thread, including its result.
        for (int i = 0; i < 500 && task.getStatus() != AsyncTask.Status.FINISHED; i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
    }

    /** Serves the status page /7.html with the given HTTP status and body. */
    private static HttpServer statusPage(int code, String body) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Only /7.html has a handler, so a request for any other path fails.
        server.createContext("/7.html", exchange -> {
            byte[] bytes = body.getBytes("UTF-8");
            exchange.sendResponseHeaders(code, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        return server;
    }

    private MetadataFetchTask fetchTask() {
        return new MetadataFetchTask(new MetadataFetchTask.ResultCallback() {
            @Override
            public void onLoaded(LoadedTrack track) {
                results.add(track);
            }

            @Override
            public void onError(String url, int code) {
                results.add(url + " " + code);
            }
        });
    }

    private String fetch(HttpServer server, MetadataFetchTask task) throws Exception {
        // The task is given a /stream URL on the server, yet only /7.html answers, so a successful
        // load shows that the task asks the stream's host for that status page.
        String stream = "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
        try {
            task.execute(stream);
            await(task);
        } finally {
            server.stop(0);
        }
        return stream;
    }

    @Test
    public void statusPageGivesTheStreamStatus() throws Exception {
        // The body holds comma-separated fields read in order: current listeners 12, status 1,
        // peak 40, max 100, unique 9 and bitrate 128. Everything after the sixth comma is the song
        // title, its own comma included.
        fetch(statusPage(200, "<html><body>12,1,40,100,9,128,Song, with comma</body></html>"), fetchTask());
        LoadedTrack track = (LoadedTrack) results.get(0);
        assertEquals(1, results.size());
        assertEquals(12, track.currentListeners);
        assertEquals(1, track.status);
        assertEquals(40, track.peakListeners);
        assertEquals(100, track.maxListeners);
        assertEquals(9, track.uniqueListeners);
        assertEquals(128, track.bitrate);
        assertEquals("Song, with comma", track.getSongTitle());
    }

    @Test
    public void missingOrShortPageReportsTheUrlAndCode() throws Exception {
        String url = fetch(statusPage(404, "not here"), fetchTask());
        // onError reports the stream URL with ERROR_NO_STATUS_PAGE. The null that follows can only
        // come from onLoaded, so a failure is also followed by onLoaded(null).
        assertEquals(url + " " + MetadataFetchTask.ERROR_NO_STATUS_PAGE, results.get(0));
        assertNull(results.get(1));
        results.clear();
        // Only three fields is too short and gives ERROR_BAD_PAGE, again followed by
        // onLoaded(null), for two results in all.
        url = fetch(statusPage(200, "<html><body>12,1,40</body></html>"), fetchTask());
        assertEquals(url + " " + MetadataFetchTask.ERROR_BAD_PAGE, results.get(0));
        assertNull(results.get(1));
        assertEquals(2, results.size());
    }

    @Test
    public void fileInfoTaskReadsTheTagsOfAnAsset() throws Exception {
        // Every file descriptor maps to the data source key asset, so the retriever returns the
        // tags registered under that key for the opened asset.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Murai");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_ALBUM, "Kicau");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_YEAR, "2020");
        FileInfoTask task = new FileInfoTask(results::add);
        task.execute(RuntimeEnvironment.getApplication().getAssets().openFd("audio252018_1.wav"));
        await(task);
        TrackInfo info = (TrackInfo) results.get(0);
        assertEquals("Murai", info.artist);
        assertEquals("Kicau", info.album);
        assertEquals("2020", info.year);

        // A path whose data source throws IllegalArgumentException must yield a null result rather
        // than an exception, which becomes the second entry in results.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("/missing.mp3"), new IllegalArgumentException());
        task = new FileInfoTask(results::add);
        task.execute("/missing.mp3");
        await(task);
        assertEquals(2, results.size());
        assertNull(results.get(1));
    }
}
