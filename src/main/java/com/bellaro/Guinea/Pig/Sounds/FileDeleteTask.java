/*
 * An AsyncTask that deletes one path off the main thread and reports the boolean result to an
 * optional callback from onPostExecute.
 */
package com.bellaro.Guinea.Pig.Sounds;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file in the background and tells its callback, on the main thread, whether it worked.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    /**
     * Told once the delete has run.
     */
    public interface DeleteCallback {
        void onDeleted(boolean success);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // The first path is the one to delete.
        if (paths == null || paths.length == 0 || paths[0] == null || paths[0].length() == 0) {
            // An absent or empty path counts as a failed delete rather than an exception.
            return false;
        }
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean success) {
        // A null result is reported as failure. With a null callback the result is dropped.
        if (callback != null) callback.onDeleted(success != null && success);
    }
}
