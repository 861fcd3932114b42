package com.lordator.fullkicaumuraibatu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void savedPlaylistLoadsBackEqual() throws Exception {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Audio252018/playlist_1", "One");
        expander.ownerClassName = "com.lordator.fullkicaumuraibatu.Audio252018";
        expander.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        expander.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        Playlist saved = expander.expand(new String[]{"a.wav", "http://127.0.0.1/b.mp3"}, new String[]{"A", "B"},
                new String[]{"first", "second"}, new String[]{"asset", "URL"}).build();
        saved.setCurrentIndex(1);
        new Playlist.PlaylistLoader(saved).save(app, "test_playlist.json");

        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(app, "test_playlist.json");
        Playlist loaded = loader.readPlaylist(app);
        assertEquals(saved.timestamp, loader.timestamp);
        assertEquals(saved.timestamp, loaded.timestamp);
        assertEquals(saved.id, loaded.id);
        assertEquals(saved.title, loaded.title);
        assertEquals(saved.ownerClassName, loaded.ownerClassName);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, loaded.shuffleMode);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
        assertEquals(1, loaded.getCurrentIndex());
        assertEquals(2, loaded.size());
        for (int i = 0; i < 2; i++) {
            assertEquals(saved.getItem(i).title, loaded.getItem(i).title);
            assertEquals(saved.getItem(i).description, loaded.getItem(i).description);
            assertEquals(saved.getItem(i).uri, loaded.getItem(i).uri);
            assertEquals(saved.getItem(i).type, loaded.getItem(i).type);
        }
    }

    @Test
    public void podcastEntryExpandsIntoItsEpisodes() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/feed.xml", exchange -> {
            byte[] body = ("<?xml version=\"1.0\"?><rss><channel><title>Feed</title>"
                    + "<item><title>Ep 1</title><description>One</description><enclosure url=\"http://h/1.mp3\" type=\"audio/mpeg\"/></item>"
                    + "<item><title>No audio</title></item>"
                    + "<item><title>Ep 2</title><description>Two</description><enclosure url=\"http://h/2.mp3\"/></item>"
                    + "</channel></rss>").getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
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

            assertNull("a feed that cannot be read fails the expansion", new Playlist.PlaylistExpander("id", "title").expand(
                    new String[]{base + "/missing.xml"}, new String[]{"x"}, new String[]{""}, new String[]{"podcast"}).build());
        } finally {
            server.stop(0);
        }
    }
}
