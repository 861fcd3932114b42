package com.lordator.fullkicaumuraibatu;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the status of a live stream from its server's status page, /7.html on the stream's host
 * and port. The page's body holds seven comma-separated fields: current listeners, status, peak
 * listeners, maximum listeners, unique listeners, bitrate and the song title.
 */
public class MetadataFetchTask extends InfoLoadingTask<String, LoadedTrack> {

    /** No status page: the server answered another HTTP status than 200. */
    static final int ERROR_NO_STATUS_PAGE = -3;
    /** The network failed or the URL is bad. */
    static final int ERROR_NETWORK = -2;
    /** The page does not hold the seven fields. */
    static final int ERROR_BAD_PAGE = -1;

    private static final int MAX_PAGE_BYTES = 8192;

    public interface ResultCallback {
        /** Called once per fetch that is not cancelled: with the status, or null after onError. */
        void onLoaded(LoadedTrack track);

        void onError(String url, int code);
    }

    private final ResultCallback callback;
    private String url;
    private int errorCode;

    public MetadataFetchTask(ResultCallback callback) {
        this.callback = callback;
    }

    @Override
    protected LoadedTrack doInBackground(String... urls) {
        url = urls[0];
        try {
            URL stream = new URL(url);
            HttpURLConnection connection = (HttpURLConnection) new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html").openConnection();
            // A server sends the stream itself instead of the page to agents other than a browser.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    errorCode = ERROR_NO_STATUS_PAGE;
                    return null;
                }
                ByteArrayOutputStream page = new ByteArrayOutputStream();
                try (InputStream in = connection.getInputStream()) {
                    byte[] buffer = new byte[1024];
                    for (int count; page.size() < MAX_PAGE_BYTES && (count = in.read(buffer)) != -1; ) {
                        page.write(buffer, 0, count);
                    }
                }
                String[] fields = page.toString("UTF-8").replaceAll("<[^>]*>", "").trim().split(",", 7);
                if (fields.length < 7) {
                    errorCode = ERROR_BAD_PAGE;
                    return null;
                }
                LoadedTrack track = new LoadedTrack();
                track.currentListeners = Integer.parseInt(fields[0].trim());
                track.status = Integer.parseInt(fields[1].trim());
                track.peakListeners = Integer.parseInt(fields[2].trim());
                track.maxListeners = Integer.parseInt(fields[3].trim());
                track.uniqueListeners = Integer.parseInt(fields[4].trim());
                track.bitrate = Integer.parseInt(fields[5].trim());
                track.songTitle = fields[6];
                return track;
            } finally {
                connection.disconnect();
            }
        } catch (NumberFormatException e) {
            errorCode = ERROR_BAD_PAGE;
        } catch (IOException | RuntimeException e) {
            errorCode = ERROR_NETWORK;
        }
        return null;
    }

    @Override
    protected void onPostExecute(LoadedTrack track) {
        if (track == null) {
            callback.onError(url, errorCode);
        }
        callback.onLoaded(track);
    }
}
