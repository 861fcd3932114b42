package com.lordator.fullkicaumuraibatu;

import android.content.Context;
import android.os.Environment;
import android.webkit.URLUtil;

import com.lordator.fullkicaumuraibatu.CacheItem.CacheState;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The audio cache: cache items by the URI of their track. A cache file (*_cache.dat in the app's
 * files) holds one map, written with Java serialization.
 */
public class AudioCacheMap {

    static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    public interface ItemDeleteListener {
        void onDeleteResult(String key, String path, boolean success);
    }

    private final Map<String, CacheItem> items = new ConcurrentHashMap<String, CacheItem>();
    ItemDeleteListener deleteListener;
    CacheController.StatusListener statusListener;

    AudioCacheMap(ItemDeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    boolean contains(String key) {
        return items.containsKey(key);
    }

    /** The live item, or a fresh empty one when the key is absent. */
    CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    boolean isCached(String key) {
        CacheItem item = items.get(key);
        return item != null && item.downloaded;
    }

    /** The path of the key's copy; a string that is no key (such as a path) is given back as it is. */
    String getPath(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.path : key;
    }

    CacheState getStatus(String key) {
        return getItem(key).state;
    }

    void setStatus(String key, CacheState state) {
        item(key).state = state;
        changed(key);
    }

    void setDownloaded(String key, boolean downloaded) {
        item(key).downloaded = downloaded;
        changed(key);
    }

    void setPath(String key, String path) {
        item(key).path = path;
    }

    void setProgress(String key, int progress) {
        item(key).progress = progress;
        changed(key);
    }

    String getDirectory() {
        return Environment.getExternalStorageDirectory() + "/Android/data/com.lordator.fullkicaumuraibatu/files/audio_cache";
    }

    String createPath(String uri) {
        return getDirectory() + "/" + Integer.toHexString(uri.hashCode()) + "_" + URLUtil.guessFileName(uri, null, null);
    }

    /** Takes the other map's items; its item wins, unless only this map's item is downloaded. */
    void mergeFrom(AudioCacheMap other) {
        for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
            CacheItem mine = items.get(entry.getKey());
            if (mine == null || entry.getValue().downloaded || !mine.downloaded) {
                items.put(entry.getKey(), entry.getValue());
            }
        }
    }

    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = CacheItem.empty();
            items.put(key, item);
        }
        return item;
    }

    private void changed(String key) {
        if (statusListener != null) {
            statusListener.onStatusChanged(key, items.get(key).state);
        }
    }

    /** Reads the cache file; throws FileNotFoundException when there is none. */
    @SuppressWarnings("unchecked")
    static AudioCacheMap load(Context context, String fileName) throws IOException {
        AudioCacheMap map = new AudioCacheMap(null);
        try (ObjectInputStream in = new ObjectInputStream(context.openFileInput(fileName))) {
            map.items.putAll((Map<String, CacheItem>) in.readObject());
        } catch (ClassNotFoundException | ClassCastException e) {
            throw new IOException(e);
        }
        return map;
    }

    void save(Context context, String fileName) throws IOException {
        try (ObjectOutputStream out = new ObjectOutputStream(context.openFileOutput(fileName, Context.MODE_PRIVATE))) {
            out.writeObject(new HashMap<String, CacheItem>(items));
        }
    }
}
