/*
 * A plain mutable record of one cached remote item: whether its file is kept, the file's name, its
 * current Status, where playback resumes, and a rank. Callers change the public fields directly.
 * empty() gives a blank item, and copy() duplicates all five fields, so the copy can change
 * without touching the original.
 */
package com.bellaro.Guinea.Pig.Sounds;

/**
 * One entry of an {@link AudioCacheMap}: what the cache knows about a single remote item.
 */
public class CacheItem {

    /**
     * The states an item goes through while it is queued, downloaded and played.
     */
    public enum Status {
        NONE,
        READY,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR,
        PLAYING,
        STREAMING,
        PAUSED,
        STOPPED
    }

    // True once the item's file has been downloaded (and it is kept, or "pinned").
    public boolean downloaded;

    // The name of the item's file inside the cache directory, empty when it has none.
    public String filename = "";

    public Status status = Status.NONE;

    // Where playback of the item resumes, in milliseconds.
    public long resumePosition;

    public int rank;

    /**
     * @return a fresh item that knows nothing yet (status NONE, no file)
     */
    public static CacheItem empty() {
        // A new item is NONE and not downloaded, with an empty filename and with resumePosition
        // and rank both 0.
        return new CacheItem();
    }

    /**
     * @return a separate item holding the same values, so two maps never share one item
     */
    CacheItem copy() {
        CacheItem item = new CacheItem();
        item.downloaded = downloaded;
        item.filename = filename;
        item.status = status;
        item.resumePosition = resumePosition;
        item.rank = rank;
        return item;
    }
}
