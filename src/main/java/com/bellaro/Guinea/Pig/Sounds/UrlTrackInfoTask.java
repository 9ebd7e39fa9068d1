/*
 * Reads tags over the network on the worker thread and delivers them on the main thread. It hands
 * readTags a Source that sets the URL as the data source.
 */
package com.bellaro.Guinea.Pig.Sounds;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a remote sound file. Executed with the file's URL.
 */
public class UrlTrackInfoTask extends TrackInfoTask<String, String[]> {

    public UrlTrackInfoTask(TrackInfoCallbacks callbacks) {
        super(callbacks);
    }

    @Override
    protected String[] doInBackground(String... params) {
        // Only the first parameter is used, so execute must be called with at least one URL.
        final String url = params[0];
        return readTags(new Source() {
            @Override
            public void setOn(MediaMetadataRetriever retriever) {
                // The headers form is the one that accepts an http(s) URL
                retriever.setDataSource(url, new HashMap<String, String>());
            }
        });
    }

    @Override
    protected void onPostExecute(String[] tags) {
        deliverTags(tags);
    }
}
