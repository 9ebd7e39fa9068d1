/*
 * Keeps the cache's url-to-item table in least-recently-used order and bounds it: a LinkedHashMap
 * in access order drops its eldest entry once a put passes maxSize, deleting that entry's file
 * from the shared directory first. Setters create an entry on first use through obtain, readers
 * never create one, and setStatus reports real changes to statusListener. toJson and fromJson
 * write and read the table eldest first so the order of use survives a save, and merge folds in
 * another map's entries without the two locks nesting.
 */
package com.bellaro.Guinea.Pig.Sounds;

import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Maps item URLs to {@link CacheItem}s. The map holds at most the number of entries it was made
 * with; when a new entry would pass that, the least recently used one is pushed out and its file
 * is deleted.
 * <p>
 * All downloaded files live in one cache directory. The map is used from the cache service and
 * from its helpers' worker threads, so every member is synchronized.
 */
public class AudioCacheMap {

    /**
     * Told when an entry pushed out of the map has had its file deleted (or failed to).
     */
    public interface EvictionListener {
        void onItemDeleted(String itemKey, String path, boolean successful);
    }

    // Stands for "no cache"; holds nothing.
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    // The one directory every cached file is written to; set by AudioCacheService.onCreate.
    private static String directory = "";

    /**
     * Both listeners are public and may be set at any time; while one is null, nobody is told of
     * that event.
     */
    public EvictionListener evictionListener;
    public AudioCacheCallbacks.StatusListener statusListener;

    /**
     * 0 makes every put push its entry out at once, since size 1 is already over the limit; EMPTY
     * relies on that.
     */
    private final int maxSize;

    // Access order, so the eldest entry is the least recently used one.
    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(int maxSize, EvictionListener evictionListener) {
        this.maxSize = maxSize;
        this.evictionListener = evictionListener;
        // 16 and 0.75f are the usual capacity and load factor; true switches to access order, so
        // get and put move an entry to the youngest end while containsKey does not.
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // Runs after every put; with maxSize 3, the fourth distinct url makes size 4, so
                // the eldest entry's file is deleted and the entry dropped, leaving 3.
                if (size() > AudioCacheMap.this.maxSize) {
                    deleteFile(eldest.getKey(), eldest.getValue());
                    return true;
                }
                return false;
            }
        };
    }

    /**
     * Sets the directory that holds all cached files.
     * @param path the absolute path of the directory
     */
    static void setDirectory(String path) {
        directory = (path != null) ? path : "";
    }

    // Deletes the file of an entry that is pushed out, and tells the eviction listener.
    private void deleteFile(String key, CacheItem item) {
        // An entry that never got a file name has nothing on disk, and a file already gone is
        // skipped without telling the listener.
        if (item.filename != null && item.filename.length() > 0) {
            String path = directory + "/" + item.filename;
            File file = new File(path);
            if (file.exists()) {
                boolean deleted = file.delete();
                if (evictionListener != null) evictionListener.onItemDeleted(key, path, deleted);
            }
        }
    }

    // Returns the entry for the url, making an empty one first if there is none.
    private CacheItem obtain(String url) {
        // Not synchronized itself, so call it only from synchronized members. The get marks the
        // entry as just used; a new entry's put may push out the eldest.
        CacheItem item = items.get(url);
        if (item == null) {
            item = CacheItem.empty();
            items.put(url, item);
        }
        return item;
    }

    /**
     * @return true if the map has an entry for the url
     */
    public synchronized boolean isCached(String url) {
        // containsKey leaves the use order alone, so asking does not keep an entry alive.
        return items.containsKey(url);
    }

    /**
     * @return true if the map has an entry for the url that names a file
     */
    public synchronized boolean isReady(String url) {
        CacheItem item = items.get(url);
        // An entry can exist with only a status or rank, so isCached can be true while this is
        // false.
        return item != null && item.filename != null && item.filename.length() > 0;
    }

    /**
     * @return the entry for the url, or an empty item when there is none
     */
    public synchronized CacheItem getItem(String url) {
        CacheItem item = items.get(url);
        // A present entry is returned as the map's own object, so changes to it change the entry;
        // the empty item for a missing url is not stored.
        return (item != null) ? item : CacheItem.empty();
    }

    /**
     * @return the local path of the url's file, or an empty string when it has no file name
     */
    public synchronized String getPath(String url) {
        CacheItem item = items.get(url);
        if (item != null && item.filename != null && item.filename.length() > 0) {
            return directory + "/" + item.filename;
        }
        return "";
    }

    /**
     * @return the folder holding the url's file, or an empty string when it has no file name
     */
    public synchronized String getFolder(String url) {
        // Every file sits in the one directory, so the folder is the same for all ready urls.
        return isReady(url) ? directory : "";
    }

    /**
     * @return the directory that holds all cached files
     */
    public String getDirectory() {
        return directory;
    }

    /**
     * Makes a file name no other item has: a hash of the url and a random part, followed by the
     * url's extension so players can still tell the file type.
     * @param url the item the file is for
     * @return the new file name (no directory)
     */
    public String generateFilename(String url) {
        String extension = "";
        if (url != null) {
            String segment = Uri.parse(url).getLastPathSegment();
            if (segment != null) {
                int dot = segment.lastIndexOf('.');
                // A dot must be followed by something: "bark.mp3" gives ".mp3", while "bark." or
                // "bark" give no extension.
                if (dot >= 0 && dot < segment.length() - 1) {
                    extension = segment.substring(dot);
                }
            }
        }
        int hash = (url != null) ? url.hashCode() : 0;
        // %08x prints the hash as eight hex digits, negative hashes included, and the 32 hex
        // digits of a dashless UUID follow, so even a null url gets a distinct name from the
        // random part.
        return String.format("%08x", hash) + "_"
                + UUID.randomUUID().toString().replace("-", "") + extension;
    }

    public synchronized void setFilename(String url, String filename) {
        obtain(url).filename = filename;
    }

    public synchronized void setDownloaded(String url, boolean downloaded) {
        obtain(url).downloaded = downloaded;
    }

    public synchronized void setResumePosition(String url, long position) {
        obtain(url).resumePosition = position;
    }

    public synchronized void setRank(String url, int rank) {
        obtain(url).rank = rank;
    }

    /**
     * @return the url's status, NONE when there is no entry
     */
    public synchronized CacheItem.Status getStatus(String url) {
        CacheItem item = items.get(url);
        return (item != null) ? item.status : CacheItem.Status.NONE;
    }

    /**
     * Sets the url's status, making an entry if needed; a change is told to the status listener.
     */
    public synchronized void setStatus(String url, CacheItem.Status status) {
        CacheItem item = obtain(url);
        // Only a real change reaches the listener: setting DOWNLOADED twice reports once. The
        // listener is called while this map's lock is held.
        if (item.status != status) {
            item.status = status;
            if (statusListener != null) statusListener.onStatusChanged(url, status);
        }
    }

    public synchronized void setRankAndStatus(String url, int rank, CacheItem.Status status) {
        // setStatus takes the lock this thread already holds, which Java's monitors allow.
        obtain(url).rank = rank;
        setStatus(url, status);
    }

    /**
     * Takes every entry of the other map that this one lacks. Entries this map already has are
     * kept as they are.
     * @param other the map to take entries from
     */
    public void merge(AudioCacheMap other) {
        if (other == null || other == this) return;
        // The other map's entries are copied under its own lock first, so two maps never wait
        // on each other.
        List<Map.Entry<String, CacheItem>> entries = other.copyEntries();
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : entries) {
                if (!items.containsKey(entry.getKey())) {
                    // Entries put here can push out this map's eldest ones, deleting their files,
                    // when the merge takes it past maxSize.
                    items.put(entry.getKey(), entry.getValue());
                }
            }
        }
    }

    // Copies of all entries, eldest first.
    private synchronized List<Map.Entry<String, CacheItem>> copyEntries() {
        List<Map.Entry<String, CacheItem>> entries = new ArrayList<>(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            entries.add(new AbstractMap.SimpleEntry<>(entry.getKey(), entry.getValue().copy()));
        }
        return entries;
    }

    /**
     * Writes the map as JSON, eldest entry first, so reading it back keeps the order of use.
     * @return the JSON text
     */
    public synchronized String toJson() throws JSONException {
        JSONArray array = new JSONArray();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            JSONObject object = new JSONObject();
            object.put("url", entry.getKey());
            // org.json drops a key whose value is null, so a null filename is left out and
            // fromJson reads it back as empty.
            object.put("filename", item.filename);
            object.put("downloaded", item.downloaded);
            // The enum name is written so fromJson's valueOf can read it back; a name not in
            // Status makes valueOf throw IllegalArgumentException.
            object.put("status", item.status.name());
            object.put("resumePosition", item.resumePosition);
            object.put("rank", item.rank);
            array.put(object);
        }
        JSONObject root = new JSONObject();
        root.put("items", array);
        return root.toString();
    }

    /**
     * Reads a map written by {@link #toJson()}.
     * @param json the JSON text
     * @param maxSize the most entries the new map holds
     * @param evictionListener told about entries pushed out of the new map
     * @return the new map
     */
    public static AudioCacheMap fromJson(String json, int maxSize, EvictionListener evictionListener)
            throws JSONException {
        AudioCacheMap map = new AudioCacheMap(maxSize, evictionListener);
        // A missing items array or a broken document throws JSONException.
        JSONArray array = new JSONObject(json).getJSONArray("items");
        for (int i = 0; i < array.length(); i++) {
            JSONObject object = array.getJSONObject(i);
            CacheItem item = CacheItem.empty();
            item.filename = object.optString("filename", "");
            item.downloaded = object.optBoolean("downloaded", false);
            item.status = CacheItem.Status.valueOf(object.optString("status", CacheItem.Status.NONE.name()));
            item.resumePosition = object.optLong("resumePosition", 0L);
            item.rank = object.optInt("rank", 0);
            // url is the one required field: getString throws JSONException when it is missing,
            // while other fields fall back to defaults. Puts go in file order, so the last entry
            // is the most recently used, and when the file holds more than maxSize entries the
            // earliest are pushed out with their files.
            map.items.put(object.getString("url"), item);
        }
        return map;
    }
}
