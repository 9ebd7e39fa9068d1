/*
 * Saves the cache map registered under a file name to that file on a worker thread. Each start
 * first calls startForeground with a low-importance notification; onHandleIntent then turns the
 * map into JSON, checks the stopping flag set by onDestroy and writes the file, ending with one
 * local broadcast. writeCache and foregroundNotification are shared with AudioCacheUpdater, which
 * saves and shows its notification the same way.
 */
package com.bellaro.Guinea.Pig.Sounds;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Service that writes the cache map registered under FILENAME
 * ({@link AudioCacheService#getCache(String)}) to that file in the app's files directory, off
 * the main thread. Answers with the broadcast SAVED, CANCELLED (stopped before it could write) or
 * ERROR, each carrying FILENAME.
 * <p>
 * It is started with startForegroundService, so it goes into the foreground at once.
 */
public class AudioCacheSaver extends IntentService {

    static final String EXTRA_FILENAME = "com.bellaro.Guinea.Pig.Sounds.extra.FILENAME";

    static final String BROADCAST_SAVED = "com.bellaro.Guinea.Pig.Sounds.AudioCacheSaver.broadcast.SAVED";
    static final String BROADCAST_CANCELLED = "com.bellaro.Guinea.Pig.Sounds.AudioCacheSaver.broadcast.CANCELLED";
    static final String BROADCAST_ERROR = "com.bellaro.Guinea.Pig.Sounds.AudioCacheSaver.broadcast.ERROR";

    // Channel made by AudioCacheService; shared by the cache helpers' notifications.
    static final String NOTIFICATION_CHANNEL = "audio_cache";

    /**
     * Differs from AudioCacheUpdater's id, so the two helpers' foreground notifications stay
     * separate.
     */
    private static final int NOTIFICATION_ID = 0x5a7e;

    // Set once the service is being destroyed, so work still running is reported as cancelled.
    private volatile boolean stopping;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Called on each start before the intent is queued, because a service started with
        // startForegroundService must call startForeground within a short time or the system stops
        // it.
        startForeground(NOTIFICATION_ID, foregroundNotification(this, R.string.cache_notification_saving));
        return super.onStartCommand(intent, flags, startId);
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
        // Only a registered map is saved; without one nothing is read from disk and the result
        // stays ERROR.
        AudioCacheMap cache = AudioCacheService.getCache(filename);

        String result = BROADCAST_ERROR;
        if (cache != null) {
            try {
                // The JSON is built under the map's lock before the stopping check, so the text
                // written is one snapshot of the map.
                String json = cache.toJson();
                if (stopping) {
                    result = BROADCAST_CANCELLED;
                } else {
                    writeCache(this, filename, json);
                    result = BROADCAST_SAVED;
                }
            } catch (IOException | JSONException e) {
                result = BROADCAST_ERROR;
            }
        }

        Intent resultIntent = new Intent(result);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra(EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
    }

    /**
     * Writes a cache map's JSON to a file in the app's files directory, replacing what it held.
     */
    static void writeCache(Context context, String filename, String json) throws IOException {
        // MODE_PRIVATE replaces the file's contents and keeps it readable by this app only.
        FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
        try {
            // UTF-8 here matches the decoding in AudioCacheLoader.readCache.
            out.write(json.getBytes(StandardCharsets.UTF_8));
        } finally {
            // Closed in finally so a failed write does not leave the stream open; the write's
            // error still propagates.
            out.close();
        }
    }

    /**
     * Builds the notification the cache helpers show while in the foreground, making the
     * "audio_cache" channel first if it does not exist yet.
     * @param context the helper service
     * @param textId the string telling what the helper does
     */
    static Notification foregroundNotification(Context context, int textId) {
        // Channels exist only from Android O on; below it the builder's channel id is ignored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Made once; later calls find the channel and reuse it. IMPORTANCE_LOW shows the
            // notification without sound.
            if (manager != null && manager.getNotificationChannel(NOTIFICATION_CHANNEL) == null) {
                NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL,
                        context.getString(R.string.audio_manager_notification_channel),
                        NotificationManager.IMPORTANCE_LOW);
                manager.createNotificationChannel(channel);
            }
        }
        // Ongoing, so the user cannot swipe the notification away while the helper runs.
        return new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL)
                .setContentTitle(context.getString(textId))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setOngoing(true)
                .setShowWhen(false)
                .build();
    }
}
