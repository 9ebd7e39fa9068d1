/*
 * Reads a bundled sound's tags by pointing a MediaMetadataRetriever at the asset's slice of the
 * package, then passes the tags to deliverTags. The descriptor it is given belongs to the task
 * from then on and is always closed after reading.
 */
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
        // Only the first descriptor is read; the task must be executed with at least one.
        final AssetFileDescriptor afd = params[0];
        try {
            return readTags(new Source() {
                @Override
                public void setOn(MediaMetadataRetriever retriever) {
                    // An asset is a slice of the APK, so the offset and length pick out the sound
                    retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                }
            });
        } finally {
            // A failure to close is only printed, so tags already read are still returned.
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
