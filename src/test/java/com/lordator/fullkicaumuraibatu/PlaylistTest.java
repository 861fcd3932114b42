/*
 * Checks playlist expansion against a podcast feed served by a local HTTP server. An asset entry
 * stays one item, while a podcast entry is replaced by the episodes read from its feed URL. The
 * expander takes parallel arrays of file, title, description and type, with one index per entry.
 * build() returns the playlist, or null when a feed cannot be read.
 */
package com.lordator.fullkicaumuraibatu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    @Test
    public void podcastEntryExpandsIntoItsEpisodes() throws Exception {
        // Port 0 lets the system pick a free port, which is read back from getAddress() when the
        // URL is built.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/feed.xml", exchange -> {
            // The feed has three items. The one with no enclosure is expected to be dropped, and
            // the second episode is kept even though its enclosure has no type attribute, so 1
            // asset plus 2 episodes gives size 3.
            byte[] body = ("<?xml version=\"1.0\"?><rss><channel><title>Feed</title>"
                    + "<item><title>Ep 1</title><description>One</description><enclosure url=\"http://h/1.mp3\" type=\"audio/mpeg\"/></item>"
                    + "<item><title>No audio</title></item>"
                    + "<item><title>Ep 2</title><description>Two</description><enclosure url=\"http://h/2.mp3\"/></item>"
                    + "</channel></rss>").getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            // Closing the response body stream completes the exchange.
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            Playlist playlist = new Playlist.PlaylistExpander("id", "title").expand(
                    new String[]{"a.wav", base + "/feed.xml"}, new String[]{"A", "Feed"}, new String[]{"", ""},
                    new String[]{"asset", "Podcast"}).build();
            assertEquals(3, playlist.size());
            assertEquals("A", playlist.getItem(0).title);
            assertEquals("Ep 1", playlist.getItem(1).title);
            assertEquals("Two", playlist.getItem(2).description);
            assertEquals("http://h/2.mp3", playlist.getItem(2).uri);
            assertEquals(AudioItem.TrackType.URL, playlist.getItem(2).type);

            // Only /feed.xml has a handler, so the request for /missing.xml gets an error response
            // instead of a feed.
            assertNull("a feed that cannot be read fails the expansion", new Playlist.PlaylistExpander("id", "title").expand(
                    new String[]{base + "/missing.xml"}, new String[]{"x"}, new String[]{""}, new String[]{"podcast"}).build());
        } finally {
            // Stopping in finally frees the port even when an assertion above fails.
            server.stop(0);
        }
    }
}
