/*
 * Reads a saved cache file on a worker thread and folds it into the map that AudioCacheService
 * keeps under the same name. onHandleIntent calls readCache, checks the stopping flag set by
 * onDestroy, then merges into the registered map or registers the new one, and ends each handled
 * outcome with one local broadcast naming the result. readCache is also used by AudioCacheUpdater
 * when no map is registered.
 */
package com.bellaro.Guinea.Pig.Sounds;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Service that reads the cache file FILENAME from the app's files directory, off the main
 * thread, into the map registered under that name: the file's entries are merged into a
 * registered map, or the read map is registered when there is none (with MERGE_AND_DELETE that is
 * how AudioCacheService finds the map to merge).
 * <p>
 * Answers with the broadcast LOADED, FILE_NOT_FOUND, CANCELLED (stopped before it could finish)
 * or ERROR, each carrying FILENAME and MERGE_AND_DELETE as given.
 */
public class AudioCacheLoader extends IntentService {

    static final String EXTRA_FILENAME = "com.bellaro.Guinea.Pig.Sounds.extra.FILENAME";
    static final String EXTRA_MERGE_AND_DELETE = "com.bellaro.Guinea.Pig.Sounds.extra.MERGE_AND_DELETE";

    static final String BROADCAST_LOADED = "com.bellaro.Guinea.Pig.Sounds.AudioCacheLoader.broadcast.LOADED";
    static final String BROADCAST_FILE_NOT_FOUND = "com.bellaro.Guinea.Pig.Sounds.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    static final String BROADCAST_CANCELLED = "com.bellaro.Guinea.Pig.Sounds.AudioCacheLoader.broadcast.CANCELLED";
    static final String BROADCAST_ERROR = "com.bellaro.Guinea.Pig.Sounds.AudioCacheLoader.broadcast.ERROR";

    // Set once the service is being destroyed, so work still running is reported as cancelled.
    private volatile boolean stopping;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onDestroy() {
        stopping = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);

        String result;
        try {
            AudioCacheMap loaded = readCache(this, filename);
            // The file is read first, so a destroy that arrives during the read turns the finished
            // read into CANCELLED and the registered map is left untouched.
            if (stopping) {
                result = BROADCAST_CANCELLED;
            } else {
                AudioCacheMap registered = AudioCacheService.getCache(filename);
                if (registered != null) {
                    // merge keeps entries the live map already has: if it holds url A and the file
                    // holds A and B, only B is added, so in-memory state wins over the file.
                    registered.merge(loaded);
                } else {
                    AudioCacheService.registerCache(filename, loaded);
                }
                result = BROADCAST_LOADED;
            }
        } catch (FileNotFoundException e) {
            // This subtype of IOException must be caught before the general catch below; its own
            // broadcast lets a missing file be told apart from a broken one.
            result = BROADCAST_FILE_NOT_FOUND;
        } catch (IOException | JSONException | IllegalArgumentException e) {
            // IllegalArgumentException: a bad file name or an unknown status in the file
            result = BROADCAST_ERROR;
        }

        Intent resultIntent = new Intent(result);
        // With this category added, a receiver's filter must list CATEGORY_DEFAULT to match the
        // broadcast.
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra(EXTRA_FILENAME, filename);
        resultIntent.putExtra(EXTRA_MERGE_AND_DELETE, mergeAndDelete);
        LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
    }

    /**
     * Reads a cache file from the app's files directory.
     * @param filename the name of the file
     * @return a new map holding the file's entries
     * @throws FileNotFoundException if there is no such file
     */
    static AudioCacheMap readCache(Context context, String filename) throws IOException, JSONException {
        // Checked before opening, so a null or empty name throws IllegalArgumentException rather
        // than a file error; onHandleIntent reports it as ERROR.
        if (filename == null || filename.length() == 0) {
            throw new IllegalArgumentException("No cache file name");
        }
        FileInputStream in = context.openFileInput(filename);
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            // The whole file is gathered in memory in 8192-byte reads before decoding, so a
            // multi-byte UTF-8 character split across two reads is still decoded whole.
            while ((count = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, count);
            }
            // The new map gets the default size and no eviction listener; while it is filled,
            // entries beyond that size are pushed out and their files deleted.
            return AudioCacheMap.fromJson(new String(bytes.toByteArray(), StandardCharsets.UTF_8),
                    AudioCacheService.defaultCacheSize(), null);
        } finally {
            in.close();
        }
    }
}
