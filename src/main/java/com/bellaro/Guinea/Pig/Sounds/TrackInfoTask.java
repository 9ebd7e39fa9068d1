/*
 * Runs a tag lookup off the main thread and hands four tag strings back on it. A subclass supplies
 * a Source in doInBackground. readTags points a new MediaMetadataRetriever at it, reads the four
 * keys into an array indexed by the TAG_ constants, and releases the retriever. onPostExecute then
 * passes the array to deliverTags, which spreads it over the TrackInfoCallbacks. Each call makes
 * its own retriever, so tasks share no state.
 */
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
     * Points a retriever at the file whose tags are read.
     */
    interface Source {
        void setOn(MediaMetadataRetriever retriever);
    }

    /**
     * Reads title, album, artist and year (in that order) from the source. A tag the file does
     * not have becomes "". A file the retriever cannot read gives four empty tags, and the
     * dialogue then shows the item's own title. The retriever is released either way.
     */
    protected static String[] readTags(Source source) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // setOn runs inside the try, so an exception from setting the data source is caught
            // like one from extraction.
            source.setOn(retriever);
            return readTags(retriever);
        } catch (RuntimeException e) {
            e.printStackTrace();
            return new String[]{"", "", "", ""};
        } finally {
            // release has its own try, so a failure there neither replaces the returned tags nor
            // hides an exception already thrown.
            try {
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private static String[] readTags(MediaMetadataRetriever retriever) {
        String[] tags = new String[4];
        tags[TAG_TITLE] = extract(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE);
        tags[TAG_ALBUM] = extract(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
        tags[TAG_ARTIST] = extract(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
        tags[TAG_YEAR] = extract(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
        return tags;
    }

    private static String extract(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        // Turns a missing tag into "", which is how the callbacks never get null.
        return (value != null) ? value : "";
    }

    /**
     * Hands the tags to the callbacks. Called from onPostExecute, so on the main thread.
     */
    protected void deliverTags(String[] tags) {
        // Null callbacks make this a no-op, so a subclass that answers in its own way can still
        // call it.
        if (callbacks != null) {
            callbacks.onTrackInfoResult(tags[TAG_TITLE], tags[TAG_ALBUM], tags[TAG_ARTIST], tags[TAG_YEAR]);
        }
    }
}
