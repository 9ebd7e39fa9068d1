/*
 * Records one finished download in a named cache on a worker thread. Each start calls
 * startForeground with the shared cache notification; onHandleIntent then checks the action and
 * the three extras, picks the registered map, else the saved file, else a new map, marks the key
 * downloaded under its file name, and writes the file unless onDestroy has set stopping. The
 * result broadcast carries back every extra the request had.
 */
package com.bellaro.Guinea.Pig.Sounds;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Service that records a finished download in a cache file other than the current one. For
 * SET_DOWNLOADED it takes the cache AUDIO_CACHE_FILENAME (the registered map, else the file, else
 * a new map), marks KEY downloaded at PATH and saves the file, off the main thread.
 * <p>
 * Answers with the broadcast SAVED, CANCELLED (stopped before it could save) or ERROR, carrying
 * all the extras it was given (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT ...). It is started with
 * startForegroundService, so it goes into the foreground at once.
 */
public class AudioCacheUpdater extends IntentService {

    static final String ACTION_SET_DOWNLOADED = "com.bellaro.Guinea.Pig.Sounds.AudioCacheUpdater.action.SET_DOWNLOADED";

    static final String EXTRA_AUDIO_CACHE_FILENAME = "com.bellaro.Guinea.Pig.Sounds.extra.AUDIO_CACHE_FILENAME";
    static final String EXTRA_KEY = "com.bellaro.Guinea.Pig.Sounds.extra.KEY";
    static final String EXTRA_PATH = "com.bellaro.Guinea.Pig.Sounds.extra.PATH";

    static final String BROADCAST_SAVED = "com.bellaro.Guinea.Pig.Sounds.AudioCacheUpdater.broadcast.SAVED";
    static final String BROADCAST_CANCELLED = "com.bellaro.Guinea.Pig.Sounds.AudioCacheUpdater.broadcast.CANCELLED";
    static final String BROADCAST_ERROR = "com.bellaro.Guinea.Pig.Sounds.AudioCacheUpdater.broadcast.ERROR";

    /**
     * Differs from AudioCacheSaver's id, so their notifications stay separate.
     */
    private static final int NOTIFICATION_ID = 0x5a7f;

    // Set once the service is being destroyed, so work still running is reported as cancelled.
    private volatile boolean stopping;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(NOTIFICATION_ID,
                AudioCacheSaver.foregroundNotification(this, R.string.cache_notification_updating));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        stopping = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // An intent with another action sends no broadcast at all.
        if (intent == null || !ACTION_SET_DOWNLOADED.equals(intent.getAction())) return;
        String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(EXTRA_KEY);
        String path = intent.getStringExtra(EXTRA_PATH);

        String result = BROADCAST_ERROR;
        // If any of the three is missing or empty, result stays ERROR and no map is touched.
        if (filename != null && filename.length() > 0 && key != null && key.length() > 0
                && path != null && path.length() > 0) {
            try {
                // A map registered under the name is the newest state of that cache; saving only
                // the file would let that map overwrite the change later.
                AudioCacheMap cache = AudioCacheService.getCache(filename);
                if (cache == null) {
                    try {
                        cache = AudioCacheLoader.readCache(this, filename);
                    } catch (FileNotFoundException e) {
                        // A missing file is not an error: the change starts a new cache of the
                        // default size.
                        cache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                    }
                }

                // The map keeps file names; all files are in its one directory.
                cache.setFilename(key, new File(path).getName());
                cache.setDownloaded(key, true);
                // setStatus may call the map's statusListener, which a registered map can have.
                cache.setStatus(key, CacheItem.Status.DOWNLOADED);

                String json = cache.toJson();
                // A registered map already holds the change even when the save is cancelled here.
                if (stopping) {
                    result = BROADCAST_CANCELLED;
                } else {
                    AudioCacheSaver.writeCache(this, filename, json);
                    result = BROADCAST_SAVED;
                }
            } catch (IOException | JSONException | IllegalArgumentException e) {
                // IllegalArgumentException comes from readCache, for an unknown status in the
                // file.
                result = BROADCAST_ERROR;
            }
        }

        Intent resultIntent = new Intent(result);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // All request extras are copied back, so receivers get KEY, PATH and the rest to match the
        // reply to their request.
        if (intent.getExtras() != null) resultIntent.putExtras(intent.getExtras());
        LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
    }
}
