package com.bellaro.Guinea.Pig.Sounds;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a sound shipped in the app's assets. Executed with the AssetFileDescriptor
 * the activity opened (getAssets().openFd(path)); the descriptor is closed when done.
 */
public class AssetTrackInfoTask extends TrackInfoTask<AssetFileDescriptor, String[]> {

    public AssetTrackInfoTask(TrackInfoCallbacks callbacks) {
        super(callbacks);
    }

    @Override
    protected String[] doInBackground(AssetFileDescriptor... params) {
        AssetFileDescriptor afd = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // An asset is a slice of the APK, so the offset and length pick out the sound
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return readTags(retriever);
        } catch (RuntimeException e) {
            // The retriever throws when it cannot read the file; the dialogue then shows the
            // item's own title
            e.printStackTrace();
            return emptyTags();
        } finally {
            release(retriever);
            try {
                afd.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(String[] tags) {
        deliverTags(tags);
    }
}
