/*
 * Holds a screen's tracks with a current index, and steps through them in sequential or shuffled
 * order under a repeat mode. PlaylistExpander turns parallel resource arrays into AudioItems,
 * fetching RSS feeds for podcast entries. Its build() then copies the settings and tracks into a
 * new Playlist whose current index is 0, or -1 when it is empty. PlaylistLoader round-trips a
 * Playlist through a JSON file: save() writes the one given to its constructor, load() reads the
 * file, and readPlaylist() must follow a successful load(). Both helpers use LoaderState, and
 * through setState a CANCELLED state is never left.
 */
package com.lordator.fullkicaumuraibatu;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The tracks of a screen, with the current track, the play order and the shuffle and repeat modes.
 * PlaylistExpander builds one (turning podcast feeds into their episodes), PlaylistLoader saves it
 * to and loads it from a JSON file in the app's files.
 */
public class Playlist {

    /**
     * SEQUENTIAL plays items by index; SHUFFLE plays them in the order list made by shuffle().
     */
    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /**
     * Consulted by next() only when a track completes; a manual move always wraps.
     */
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ExpandMode { AUTOMATIC }

    /** Why the playlist moves on: the user asked, or the current track came to its end. */
    public enum AdvanceReason { MANUAL, COMPLETED }

    /**
     * Compared by isSamePlaylist; two null ids count as equal, since TextUtils.equals treats two
     * nulls as equal.
     */
    String id;
    String title;
    /** Class name of the screen that shows this playlist. */
    String ownerClassName;
    /** Asset folder of the tracks; null when they lie at the root of the assets. */
    String folder;
    ExpandMode expandMode = ExpandMode.AUTOMATIC;
    ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    RepeatMode repeatMode = RepeatMode.OFF;
    /**
     * Not written by PlaylistLoader.save, so a playlist read back from JSON starts as Stopped.
     */
    AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
    /** When the playlist was built, in milliseconds. */
    long timestamp;

    private final List<AudioItem> items = new ArrayList<AudioItem>();
    /**
     * -1 means no current track; setCurrentIndex stores any value unchecked, and getItem answers
     * null for an index out of range.
     */
    private int currentIndex = -1;
    /** The shuffled play order: indices of items. */
    private List<Integer> order;

    int size() {
        return items.size();
    }

    AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    int getCurrentIndex() {
        return currentIndex;
    }

    void setCurrentIndex(int index) {
        currentIndex = index;
    }

    AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /**
     * A row index of -1 never counts as current, even when there is no current track.
     */
    boolean isCurrentIndex(int index) {
        return index != -1 && index == currentIndex;
    }

    String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    /**
     * Linear search with isSameTrack; the first match wins, so duplicates give the lowest index.
     */
    int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameTrack(item)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Compared with TextUtils.equals, so a null uri finds the first item whose uri is null.
     */
    int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (TextUtils.equals(items.get(i).uri, uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Moves to the next track of the play order. A manual move wraps around; at a track's end the
     * repeat mode decides: one track stays, all tracks wraps, off returns false at the last track.
     */
    boolean next(AdvanceReason reason) {
        // Returning here also keeps playOrder and get(position) from running on an empty list.
        if (items.isEmpty()) {
            return false;
        }
        // On completion under ONE_TRACK the index stays put, so the caller replays the same track.
        // Without a valid index it falls through to normal advancing.
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        List<Integer> playOrder = playOrder();
        // When the current index is -1 or not in the order, indexOf gives -1 and position becomes
        // 0, the first track. Example: order 0,1,2 with current 1 gives position 2, track 2.
        int position = playOrder.indexOf(currentIndex) + 1;
        // Past the last track: with current 2 of 3 the position is 3. A completed track under OFF
        // stops here, and every other case wraps to 0.
        if (position >= playOrder.size()) {
            if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.OFF) {
                return false;
            }
            position = 0;
        }
        currentIndex = playOrder.get(position);
        return true;
    }

    /** Moves to the previous track of the play order, wrapping around. */
    void previous() {
        if (!items.isEmpty()) {
            List<Integer> playOrder = playOrder();
            // With current index -1, position is -2 and the move goes to the last track; from
            // position 0 it also wraps to the end.
            int position = playOrder.indexOf(currentIndex) - 1;
            currentIndex = playOrder.get(position < 0 ? playOrder.size() - 1 : position);
        }
    }

    /** Makes a new random play order that starts with the current track. */
    void shuffle() {
        // Rebuilds the order over all items; playOrder calls this again whenever the item count no
        // longer matches.
        order = new ArrayList<Integer>();
        for (int i = 0; i < items.size(); i++) {
            order.add(i);
        }
        Collections.shuffle(order);
        // Puts the current track first so that next() goes on to the rest of the order.
        // Integer.valueOf makes remove drop that value, not the element at that position. Example:
        // current 2 and shuffled 3,2,0,1 become 2,3,0,1, so next() goes from 2 to 3.
        if (isValidIndex(currentIndex)) {
            order.remove(Integer.valueOf(currentIndex));
            order.add(0, currentIndex);
        }
    }

    private List<Integer> playOrder() {
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            // The stored order is reused between calls so the shuffle stays stable. It is rebuilt
            // when absent or when its size differs from the item count.
            if (order == null || order.size() != items.size()) {
                shuffle();
            }
            return order;
        }
        // The sequential order is rebuilt on every call as 0 up to size-1, so it always matches
        // the current items.
        List<Integer> sequence = new ArrayList<Integer>();
        for (int i = 0; i < items.size(); i++) {
            sequence.add(i);
        }
        return sequence;
    }

    /** Whether other is the same playlist, that is has the same id. */
    boolean isSamePlaylist(Playlist other) {
        return other != null && TextUtils.equals(id, other.id);
    }

    /** Whether any entry of the track types array is expanded into more tracks (a podcast). */
    static boolean isExpandable(Context context, int typesResId, int filesResId) {
        // Type entries past the end of files are parsed with a null file; files past the end of
        // types are not looked at.
        String[] types = context.getResources().getStringArray(typesResId);
        String[] files = context.getResources().getStringArray(filesResId);
        for (int i = 0; i < types.length; i++) {
            if (AudioItem.TrackType.parse(types[i], i < files.length ? files[i] : null).isExpandable()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds a playlist from the track arrays of a screen. A podcast entry is expanded into one
     * track for each episode of its feed, fetched over HTTP.
     */
    public static class PlaylistExpander {

        /**
         * Copied as they are into the built playlist, where playlistId becomes its id.
         */
        String playlistId;
        String title;
        String ownerClassName;
        ExpandMode expandMode = ExpandMode.AUTOMATIC;
        ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        RepeatMode repeatMode = RepeatMode.OFF;

        private final List<AudioItem> items = new ArrayList<AudioItem>();
        /**
         * Volatile so that cancel() from another thread is seen by the loops in expand and
         * addEpisodes.
         */
        private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;

        PlaylistExpander(Context context) {
        }

        PlaylistExpander(String playlistId, String title) {
            this.playlistId = playlistId;
            this.title = title;
        }

        /**
         * Reads the four arrays and expands them on the calling thread; podcast entries mean
         * network I/O here.
         */
        PlaylistExpander loadTracks(Context context, int filesResId, int titlesResId, int descriptionsResId, int typesResId) {
            Resources resources = context.getResources();
            return expand(resources.getStringArray(filesResId), resources.getStringArray(titlesResId),
                    resources.getStringArray(descriptionsResId), resources.getStringArray(typesResId));
        }

        PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            setState(PlaylistLoader.LoaderState.RUNNING);
            // Index i also reads titles, descriptions and types, so those arrays must be at least
            // as long as files. The loop stops after cancel(), and tracks already added stay in
            // items.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                AudioItem item = new AudioItem(titles[i], descriptions[i], files[i], AudioItem.TrackType.parse(types[i], files[i]));
                if (!item.type.isExpandable()) {
                    items.add(item);
                    continue;
                }
                try {
                    addEpisodes(item.uri);
                } catch (IOException | XmlPullParserException e) {
                    e.printStackTrace();
                    // A failed feed marks the expander FAILED and stops, so build() returns null
                    // even though earlier tracks were collected.
                    setState(PlaylistLoader.LoaderState.FAILED);
                    return this;
                }
            }
            // After cancel() setState keeps CANCELLED, and build() still makes a playlist from the
            // tracks gathered so far.
            setState(PlaylistLoader.LoaderState.FINISHED);
            return this;
        }

        /** Adds a remote track for each item of the RSS feed that has an enclosure. */
        private void addEpisodes(String feedUrl) throws IOException, XmlPullParserException {
            HttpURLConnection connection = (HttpURLConnection) new URL(feedUrl).openConnection();
            // Allows up to 15 seconds to connect and 30 seconds between reads; a timeout reaches
            // expand() as an IOException.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            try (InputStream in = connection.getInputStream()) {
                XmlPullParser parser = Xml.newPullParser();
                // A null encoding lets the parser work out the encoding from the XML itself.
                parser.setInput(in, null);
                String episodeTitle = null;
                String description = null;
                String url = null;
                for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT && !isCancelled(); event = parser.next()) {
                    String tag = parser.getName();
                    // Each item start clears the three fields, so a channel title or an earlier
                    // episode's values never carry into the next item.
                    if (event == XmlPullParser.START_TAG && "item".equals(tag)) {
                        episodeTitle = description = url = null;
                    } else if (event == XmlPullParser.START_TAG && "title".equals(tag)) {
                        // nextText returns the element's text and leaves the parser on its end
                        // tag, which the loop's next() then moves past.
                        episodeTitle = parser.nextText();
                    } else if (event == XmlPullParser.START_TAG && "description".equals(tag)) {
                        description = parser.nextText();
                    } else if (event == XmlPullParser.START_TAG && "enclosure".equals(tag)) {
                        url = parser.getAttributeValue(null, "url");
                    } else if (event == XmlPullParser.END_TAG && "item".equals(tag) && url != null) {
                        items.add(new AudioItem(episodeTitle, description, url, AudioItem.TrackType.URL));
                    }
                }
            } finally {
                connection.disconnect();
            }
        }

        /** The playlist, or null when an expansion failed. */
        Playlist build() {
            // Only FAILED gives null; a cancelled or never-run expander still builds with whatever
            // items it holds.
            if (state == PlaylistLoader.LoaderState.FAILED) {
                return null;
            }
            Playlist playlist = new Playlist();
            playlist.id = playlistId;
            playlist.title = title;
            playlist.ownerClassName = ownerClassName;
            playlist.expandMode = expandMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            // Items are copied into the playlist's own list, so later adds to the builder's list
            // do not reach it.
            playlist.items.addAll(items);
            // The first track becomes current; an empty playlist gets -1, which getItem and
            // isCurrentIndex treat as no track.
            playlist.currentIndex = items.isEmpty() ? -1 : 0;
            playlist.timestamp = System.currentTimeMillis();
            return playlist;
        }

        void cancel() {
            state = PlaylistLoader.LoaderState.CANCELLED;
        }

        boolean isCancelled() {
            return state == PlaylistLoader.LoaderState.CANCELLED;
        }

        boolean isPending() {
            return state == PlaylistLoader.LoaderState.PENDING;
        }

        boolean isRunning() {
            return state == PlaylistLoader.LoaderState.RUNNING;
        }

        /**
         * CANCELLED is final: later RUNNING, FAILED or FINISHED writes are ignored.
         */
        private void setState(PlaylistLoader.LoaderState newState) {
            if (!isCancelled()) {
                state = newState;
            }
        }
    }

    /**
     * Saves a playlist to a JSON file in the app's files, with its build time, and loads it back.
     */
    public static class PlaylistLoader {

        public enum LoaderState { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

        /**
         * Volatile, like the expander's state, so changes made on one thread are seen on others.
         */
        volatile LoaderState state = LoaderState.PENDING;
        /** The build time of the loaded playlist, in milliseconds. */
        long timestamp;

        private final Playlist playlist;
        private JSONObject json;

        /**
         * Without a playlist only load() and readPlaylist() apply; save() reads the constructor's
         * playlist.
         */
        PlaylistLoader() {
            this(null);
        }

        PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /** Reads the file; throws FileNotFoundException when there is none. */
        void load(Context context, String fileName) throws IOException {
            // An IOException from opening or reading the file goes to the caller and leaves the
            // state RUNNING.
            setState(LoaderState.RUNNING);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = context.openFileInput(fileName)) {
                byte[] buffer = new byte[8192];
                for (int count; (count = in.read(buffer)) != -1; ) {
                    bytes.write(buffer, 0, count);
                }
            }
            try {
                // Bad JSON or a missing timestamp marks FAILED without throwing, so callers check
                // isFailed() rather than catch.
                json = new JSONObject(bytes.toString("UTF-8"));
                timestamp = json.getLong("timestamp");
                setState(LoaderState.FINISHED);
            } catch (JSONException e) {
                setState(LoaderState.FAILED);
            }
        }

        /** The playlist that load() read. */
        Playlist readPlaylist(Context context) {
            // Needs a successful load() first. Without one, json is null, the resulting
            // RuntimeException is caught and the result is null.
            try {
                Playlist result = new Playlist();
                // optString with a null fallback gives null for an absent key. save() leaves out
                // null fields, because org.json's put removes a key given null, so they read back
                // as null.
                result.id = json.optString("id", null);
                result.title = json.optString("title", null);
                result.ownerClassName = json.optString("ownerClassName", null);
                result.folder = json.optString("folder", null);
                // valueOf throws IllegalArgumentException for an unknown name, which is caught
                // below like a JSON error.
                result.expandMode = ExpandMode.valueOf(json.getString("expandMode"));
                result.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                result.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                result.currentIndex = json.getInt("currentIndex");
                result.timestamp = json.getLong("timestamp");
                JSONArray array = json.getJSONArray("items");
                for (int i = 0; i < array.length(); i++) {
                    JSONObject item = array.getJSONObject(i);
                    result.items.add(new AudioItem(item.optString("title", null), item.optString("description", null),
                            item.getString("uri"), AudioItem.TrackType.valueOf(item.getString("type"))));
                }
                return result;
            } catch (JSONException | RuntimeException e) {
                // Set directly rather than through setState, so this also replaces CANCELLED.
                state = LoaderState.FAILED;
                return null;
            }
        }

        /** Writes the playlist given to the constructor. */
        void save(Context context, String fileName) throws IOException {
            setState(LoaderState.RUNNING);
            // MODE_PRIVATE replaces any earlier file of that name.
            try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
                JSONArray array = new JSONArray();
                for (AudioItem item : playlist.items) {
                    // The type is stored by enum name, which readPlaylist turns back with
                    // TrackType.valueOf.
                    array.put(new JSONObject().put("title", item.title).put("description", item.description)
                            .put("uri", item.uri).put("type", item.type.name()));
                }
                out.write(new JSONObject().put("timestamp", playlist.timestamp).put("id", playlist.id)
                        .put("title", playlist.title).put("ownerClassName", playlist.ownerClassName)
                        .put("folder", playlist.folder).put("expandMode", playlist.expandMode.name())
                        .put("shuffleMode", playlist.shuffleMode.name()).put("repeatMode", playlist.repeatMode.name())
                        .put("currentIndex", playlist.currentIndex).put("items", array).toString().getBytes("UTF-8"));
            } catch (JSONException e) {
                // JSON errors are rethrown as IOException so callers handle one exception type;
                // the state then stays RUNNING.
                throw new IOException(e);
            }
            // Reached only after the file has been written and closed without error.
            setState(LoaderState.FINISHED);
        }

        boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        boolean isFailed() {
            return state == LoaderState.FAILED;
        }

        boolean isPending() {
            return state == LoaderState.PENDING;
        }

        boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        private void setState(LoaderState newState) {
            if (!isCancelled()) {
                state = newState;
            }
        }
    }
}
