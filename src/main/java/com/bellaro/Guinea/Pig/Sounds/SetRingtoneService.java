/*
 * Sets a sound as the default ringtone, notification or alarm on the IntentService's worker
 * thread, one intent at a time. onHandleIntent reads the item, folder and type extras and calls
 * setSound. setSound picks the public folder, builds a file name, fills the file by download or
 * asset copy, replaces the MediaStore row and sets the default. Whatever happens, one local
 * broadcast without extras is sent for success or error. A toast is then posted to the main thread
 * through mainHandler, which onCreate sets before any intent is handled.
 */
package com.bellaro.Guinea.Pig.Sounds;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Makes a sound the default ringtone, notification sound or alarm sound. The sound is copied
 * into the public external folder for its type, added to the MediaStore and set with
 * RingtoneManager. Answers with the local broadcast RINGTONE_SET, or ERROR when any step fails,
 * and tells the user in a toast.
 * <p>
 * Runs on the IntentService's worker thread: the copy may be a download.
 */
public class SetRingtoneService extends IntentService {

    public static final String EXTRA_AUDIO_ITEM = "com.bellaro.Guinea.Pig.Sounds.SetRingtoneService.AUDIO_ITEM";
    public static final String EXTRA_AUDIO_FOLDER = "com.bellaro.Guinea.Pig.Sounds.SetRingtoneService.AUDIO_FOLDER";
    public static final String EXTRA_RINGTONE_TYPE = "com.bellaro.Guinea.Pig.Sounds.SetRingtoneService.RINGTONE_TYPE";

    public static final String ACTION_RINGTONE_SET = "com.bellaro.Guinea.Pig.Sounds.SetRingtoneService.RINGTONE_SET";
    public static final String ACTION_ERROR = "com.bellaro.Guinea.Pig.Sounds.SetRingtoneService.ERROR";

    /**
     * Created in onCreate, which runs before onHandleIntent, so showToast always has a handler to
     * post to.
     */
    private Handler mainHandler;

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mainHandler = new Handler(Looper.getMainLooper());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // With no type extra the sound becomes the ringtone. An unknown type fails in
        // getDirectoryName and ends in the error branch.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);

        String message;
        String action;
        try {
            setSound(item, folder, type);
            // getTypeName is reached only after setSound has accepted the same type, so its
            // default case does not throw from here.
            message = getString(R.string.set_ringtone_done, item.title, getTypeName(type));
            action = ACTION_RINGTONE_SET;
        } catch (IOException | RuntimeException e) {
            // A failed copy or download, a refused MediaStore insert or a missing write-settings
            // permission (SecurityException) all end here
            e.printStackTrace();
            message = getString(R.string.set_ringtone_error);
            action = ACTION_ERROR;
        }

        // The broadcast carries no extras, so a receiver learns only success or failure, not which
        // item or type it was.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(action));
        showToast(message);
    }

    /**
     * Copies the sound into the type's folder, adds it to the MediaStore and makes it the default
     * for the type. Throws on the first step that fails.
     */
    private void setSound(AudioItem item, String folder, int type) throws IOException {
        File directory = Environment.getExternalStoragePublicDirectory(getDirectoryName(type));
        // isDirectory is tested first because mkdirs returns false for a folder that already
        // exists.
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("Unable to create " + directory);
        }

        // Example: "Wheek" from "wheek.wav" becomes "Wheek.wav"
        String extension = MimeTypeMap.getFileExtensionFromUrl(item.uri);
        File file = new File(directory, buildFileName(item.title, extension));

        // Both branches write to the same file. A sound with the same title and extension
        // overwrites the earlier copy, because FileOutputStream truncates it.
        if (item.isRemote()) {
            download(item.uri, file);
        } else {
            // Same path rule as the activity: "sounds" and "a.mp3" give "sounds/a.mp3"
            String path = ((folder != null) && !"".equals(folder)) ? folder + "/" + item.uri : item.uri;
            copy(getAssets().open(path), file);
        }

        // The MediaStore row is made only after the file is complete, and the default is set only
        // once a row Uri exists.
        Uri uri = addToMediaStore(file, item.title, extension, type);
        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
    }

    /**
     * Characters a file name cannot hold are replaced: "A/B" becomes "A_B".
     */
    private static String buildFileName(String title, String extension) {
        // The character class holds \ / : * ? " < > | and each one becomes an underscore. For
        // example "Why? Wheek" gives "Why_ Wheek".
        String name = title.replaceAll("[\\\\/:*?\"<>|]", "_");
        // A null or empty extension, as for a Uri without one, gives a name with no trailing dot.
        return ((extension != null) && (extension.length() > 0)) ? name + "." + extension : name;
    }

    private static void download(String url, File file) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            int rc = connection.getResponseCode();
            // Any code but 200, such as 404, throws before the file is opened, so nothing is
            // written.
            if (rc != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + rc + " downloading " + url);
            }
            copy(connection.getInputStream(), file);
        } finally {
            // Runs on success and failure alike, so the connection is let go even when the status
            // check or the copy throws.
            connection.disconnect();
        }
    }

    /**
     * Writes the stream to the file and closes the stream.
     */
    private static void copy(InputStream in, File file) throws IOException {
        // Both resources close even when read or write throws, in reverse order: the output first,
        // then the given stream.
        try (InputStream input = in; OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int count;
            // read returns -1 only at the end of the stream. Each pass writes just the bytes it
            // filled, so a last read of 100 bytes writes 100, not 8192.
            while ((count = input.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        }
    }

    /**
     * Adds the file to the MediaStore, flagged for its type only. A row left by an earlier copy
     * at the same path is removed first, so the sound is listed once.
     */
    private Uri addToMediaStore(File file, String title, String extension, int type) throws IOException {
        String path = file.getAbsolutePath();

        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE, title);
        // An extension the MimeTypeMap does not know gives a null MIME type.
        values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension));
        // Exactly one of the three flags is true. For TYPE_NOTIFICATION, IS_NOTIFICATION is true
        // and IS_RINGTONE and IS_ALARM are false.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

        ContentResolver resolver = getContentResolver();
        Uri contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        // Matches by absolute path, the same value stored in DATA, so only a row for this very
        // file is removed.
        resolver.delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
        Uri uri = resolver.insert(contentUri, values);
        // A null Uri from insert becomes an IOException, so onHandleIntent takes the error branch.
        if (uri == null) {
            throw new IOException("MediaStore insert failed for " + path);
        }
        return uri;
    }

    /**
     * Only the three RingtoneManager types are accepted, as in the activity.
     */
    private static String getDirectoryName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return Environment.DIRECTORY_RINGTONES;
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    private String getTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.set_ringtone_type_ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.set_ringtone_type_notification);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.set_ringtone_type_alarm);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * Toasts need a Looper, which the worker thread lacks, so the toast is posted to the main
     * thread.
     */
    private void showToast(final String message) {
        // The IntentService may have stopped by the time the toast runs, so the application
        // context is used rather than the service.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
            }
        });
    }
}
