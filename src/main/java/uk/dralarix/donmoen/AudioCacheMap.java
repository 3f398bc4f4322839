/*
 * Keeps the cache records in insertion order under a fixed limit, evicting from the oldest end.
 * All access to the records goes through this object's lock. The setters create a record on first
 * use, so setting anything on a new key adds it and may evict the oldest. Readers get copies or
 * plain values, never the live records. toJson and readJson turn the records into a JSON object
 * with an items array and back.
 */
package uk.dralarix.donmoen;

import android.os.Environment;
import android.webkit.URLUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache's records: one {@link CacheItem} per track key (its URI), in the order they were
 * added. When more than maxItems keys are held, the oldest record is dropped and its cached file
 * deleted, which is reported to the delete listener. Every status set is reported to the status
 * listener. AudioCacheLoader and AudioCacheSaver keep a map in a file as JSON.
 */
public class AudioCacheMap {

    public interface CacheDeleteListener {
        void onDeleted(String key, String path, boolean success);
    }

    /** A placeholder map, which AudioCacheService.onCreate replaces with one of its own. */
    static final AudioCacheMap defaultMap = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);

    /**
     * Called from put while this map's lock is held.
     */
    CacheDeleteListener deleteListener;
    /**
     * Called by setItemStatus after it has left the lock, so a listener may call back into this
     * map.
     */
    AudioCacheApi.CacheStatusListener statusListener;

    private final int maxItems;
    /**
     * Iteration follows insertion order and starts at the oldest key. Putting an existing key
     * again keeps its original place.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();

    public AudioCacheMap(int maxItems, CacheDeleteListener deleteListener) {
        this.maxItems = maxItems;
        this.deleteListener = deleteListener;
    }

    /**
     * The app's own folder on external storage where downloaded tracks are kept.
     */
    public String getCacheDirectory() {
        return new File(Environment.getExternalStorageDirectory(), "Android/data/uk.dralarix.donmoen/files/audio_cache").getAbsolutePath();
    }

    /**
     * Where key is downloaded to: a name guessed from the URI, prefixed with the URI's hash so
     * two tracks with the same file name do not share a file.
     */
    public String getDownloadPath(String key) {
        // Example: for a key ending in song.mp3, the name is the key's hash code in hex, an
        // underscore and song.mp3, so equal file names from different URIs get different files.
        String name = Integer.toHexString(key.hashCode()) + "_" + URLUtil.guessFileName(key, null, null);
        return new File(getCacheDirectory(), name).getAbsolutePath();
    }

    public synchronized boolean hasItem(String key) {
        return items.containsKey(key);
    }

    /**
     * Returns a copy of the record, or an empty one for an unknown key.
     */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // The copy keeps callers from changing a live record outside the lock.
        return item != null ? copy(item) : CacheItem.empty();
    }

    public synchronized CacheItem.CacheState getState(String key) {
        CacheItem item = items.get(key);
        // Unknown keys report NONE rather than null.
        return item != null ? item.state : CacheItem.CacheState.NONE;
    }

    public synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return item != null && item.cached;
    }

    public synchronized String getItemPath(String key) {
        CacheItem item = items.get(key);
        // Returns an empty string, not null, for an unknown key, as getItemName does.
        return item != null ? item.path : "";
    }

    public synchronized String getItemName(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.name : "";
    }

    public synchronized void setItemFlag(String key, boolean cached) {
        // obtain adds a record for an unknown key, which can evict the oldest one; a null or empty
        // key is ignored.
        CacheItem item = obtain(key);
        if (item != null) {
            item.cached = cached;
        }
    }

    public synchronized void setItemPath(String key, String path) {
        CacheItem item = obtain(key);
        if (item != null) {
            item.path = path != null ? path : "";
            // fileTag is the last part of the path, e.g. /x/audio_cache/ab_song.mp3 gives
            // ab_song.mp3; an empty path gives an empty tag.
            item.fileTag = new File(item.path).getName();
        }
    }

    public synchronized void setItemSize(String key, int size) {
        CacheItem item = obtain(key);
        if (item != null) {
            item.size = size;
        }
    }

    public void setItemStatus(String key, CacheItem.CacheState state) {
        // The lock covers only the change, so the listener below runs unlocked.
        synchronized (this) {
            CacheItem item = obtain(key);
            if (item == null) {
                return;
            }
            item.state = state;
        }
        if (statusListener != null) {
            statusListener.onStatusChanged(key, state);
        }
    }

    public void setItemSizeAndStatus(String key, int size, CacheItem.CacheState state) {
        // These are two separately locked steps, so a reader can see the new size before the new
        // status.
        setItemSize(key, size);
        setItemStatus(key, state);
    }

    /**
     * Takes in the records of other that this map lacks, and those that other has cached while
     * this one has not.
     */
    public synchronized void mergeFrom(AudioCacheMap other) {
        // Works on copies of other's records, so other's live records are never stored in this
        // map.
        for (Map.Entry<String, CacheItem> e : other.snapshot().entrySet()) {
            CacheItem mine = items.get(e.getKey());
            // Example: when both maps hold a key and only other's record is cached, other's record
            // wins; when both are cached, this map's record stays.
            if (mine == null || (e.getValue().cached && !mine.cached)) {
                // For an existing key, put replaces the value but keeps its place in the order. A
                // new key goes to the end and may evict the oldest.
                put(e.getKey(), e.getValue());
            }
        }
    }

    private synchronized LinkedHashMap<String, CacheItem> snapshot() {
        LinkedHashMap<String, CacheItem> copy = new LinkedHashMap<String, CacheItem>();
        for (Map.Entry<String, CacheItem> e : items.entrySet()) {
            copy.put(e.getKey(), copy(e.getValue()));
        }
        return copy;
    }

    /**
     * The record for key, made (named after the URI) when there is none yet.
     */
    private CacheItem obtain(String key) {
        // Null or empty keys are never stored, and callers treat null as nothing to set.
        if (key == null || key.length() == 0) {
            return null;
        }
        CacheItem item = items.get(key);
        if (item == null) {
            item = CacheItem.empty();
            item.name = URLUtil.guessFileName(key, null, null);
            put(key, item);
        }
        return item;
    }

    private void put(String key, CacheItem item) {
        items.put(key, item);
        // Removes entries from the oldest until the size is within maxItems. Example: with
        // maxItems 2 and keys A and B, putting C removes A. With maxItems 0, even the new entry is
        // removed.
        Iterator<Map.Entry<String, CacheItem>> it = items.entrySet().iterator();
        while (items.size() > maxItems && it.hasNext()) {
            Map.Entry<String, CacheItem> eldest = it.next();
            it.remove();
            String path = eldest.getValue().path;
            // A file is deleted only for a record that is marked cached and has a path; other
            // records are dropped without a call. The listener is told whether File.delete
            // succeeded.
            if (eldest.getValue().cached && path.length() > 0) {
                boolean success = new File(path).delete();
                if (deleteListener != null) {
                    deleteListener.onDeleted(eldest.getKey(), path, success);
                }
            }
        }
    }

    private static CacheItem copy(CacheItem item) {
        CacheItem c = new CacheItem();
        c.cached = item.cached;
        c.state = item.state;
        c.fileTag = item.fileTag;
        c.path = item.path;
        c.name = item.name;
        c.size = item.size;
        return c;
    }

    /**
     * Writes key, cached, state name, path, name and size for each record. fileTag is left out and
     * rebuilt from the path when the map is read.
     */
    synchronized String toJson() throws JSONException {
        JSONArray array = new JSONArray();
        for (Map.Entry<String, CacheItem> e : items.entrySet()) {
            CacheItem item = e.getValue();
            array.put(new JSONObject().put("key", e.getKey()).put("cached", item.cached)
                    .put("state", item.state.name()).put("path", item.path)
                    .put("name", item.name).put("size", item.size));
        }
        return new JSONObject().put("items", array).toString();
    }

    /**
     * Reads a map written by toJson; its records are added to this one, replacing any of the same
     * key.
     */
    synchronized void readJson(String json) throws JSONException {
        // A missing field throws JSONException, and a state name not in CacheState throws
        // IllegalArgumentException. The records read before that point remain in the map.
        JSONArray array = new JSONObject(json).getJSONArray("items");
        for (int i = 0; i < array.length(); i++) {
            JSONObject o = array.getJSONObject(i);
            CacheItem item = CacheItem.empty();
            item.cached = o.getBoolean("cached");
            item.state = CacheItem.CacheState.valueOf(o.getString("state"));
            item.path = o.getString("path");
            item.fileTag = new File(item.path).getName();
            item.name = o.getString("name");
            item.size = o.getInt("size");
            // Goes through put, so reading more records than maxItems evicts the oldest ones and
            // can delete their files.
            put(o.getString("key"), item);
        }
    }
}
