package com.bellaro.Guinea.Pig.Sounds;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * The base of the background lookups behind the track-info dialogue: AssetTrackInfoTask,
 * UrlTrackInfoTask and MetadataTask. The activity keeps whichever one is running as its
 * pendingTask, so the progress dialogue can cancel it.
 * <p>
 * The two tag readers share the MediaMetadataRetriever work kept here. AsyncTask calls
 * onPostExecute on the main thread, and never after cancel(), so a cancelled lookup answers
 * nothing.
 *
 * @param <Params> what the task is executed with (an AssetFileDescriptor or a URL string)
 * @param <Result> what the background work hands to onPostExecute
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {

    /**
     * Receives the tags of a track. Missing tags are empty strings, never null.
     */
    public interface TrackInfoCallbacks {
        void onTrackInfoResult(String title, String album, String artist, String year);
    }

    // Indexes into the tag array readTags returns
    static final int TAG_TITLE = 0;
    static final int TAG_ALBUM = 1;
    static final int TAG_ARTIST = 2;
    static final int TAG_YEAR = 3;

    // Null for MetadataTask, which answers through its own callbacks
    private final TrackInfoCallbacks callbacks;

    protected TrackInfoTask(TrackInfoCallbacks callbacks) {
        this.callbacks = callbacks;
    }

    /**
     * Four empty tags: what a file the retriever cannot read gives.
     */
    protected static String[] emptyTags() {
        return new String[]{"", "", "", ""};
    }

    /**
     * Reads title, album, artist and year (in that order) from a retriever whose data source is
     * set. A tag the file does not have becomes "".
     */
    protected static String[] readTags(MediaMetadataRetriever retriever) {
        String[] tags = new String[4];
        tags[TAG_TITLE] = extract(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE);
        tags[TAG_ALBUM] = extract(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
        tags[TAG_ARTIST] = extract(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
        tags[TAG_YEAR] = extract(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
        return tags;
    }

    private static String extract(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        return (value != null) ? value : "";
    }

    /**
     * Frees the retriever's native resources once the tags are read (or reading failed).
     */
    protected static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Hands the tags to the callbacks. Called from onPostExecute, so on the main thread.
     */
    protected void deliverTags(String[] tags) {
        if (callbacks != null) {
            callbacks.onTrackInfoResult(tags[TAG_TITLE], tags[TAG_ALBUM], tags[TAG_ARTIST], tags[TAG_YEAR]);
        }
    }
}
