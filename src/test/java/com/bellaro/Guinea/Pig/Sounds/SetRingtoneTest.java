/*
 * Drives setting a sound as ringtone, notification or alarm sound, and sharing it, through the
 * activity's context menu. A fake media content provider under the "media" authority records every
 * inserted row. This lets the tests check the copied file in the public folder, the row's columns,
 * the default sound URI set for the type, and the toast. setUp mounts storage, grants storage and
 * write-settings access, and clears started services. Each test then withdraws what it needs,
 * picks a menu item with select, and runs the started service before checking. Refused cases must
 * show a toast and start no service.
 */
package com.bellaro.Guinea.Pig.Sounds;

import android.Manifest;
import android.app.AppOpsManager;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneTest {
    /**
     * Rows are static because Robolectric creates the provider instance, so the test can only
     * reach them through the class. insert returns the table URI with the row count as its id: the
     * first row gets 1, the second 2. assertSet rebuilds the expected default URI from that same
     * count.
     */
    public static class Media extends ContentProvider {
        static final List<ContentValues> rows = new ArrayList<>();
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return "audio/x-wav"; }
        @Override public Uri insert(Uri uri, ContentValues values) {
            rows.add(values);
            return ContentUris.withAppendedId(uri, rows.size());
        }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    private Host host;
    private Audio157998 activity;
    private ShadowActivity shadow;

    @Before
    public void setUp() {
        Media.rows.clear();
        // Registering under the "media" authority sends the app's MediaStore inserts to this fake.
        // Rows are cleared first because they would otherwise carry over from earlier tests.
        Robolectric.setupContentProvider(Media.class, "media");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        host = new Host();
        activity = Robolectric.buildActivity(Audio157998.class).setup().get();
        shadow = shadowOf(activity);
        storage(true);
        writeSettings(true);
        // Services started while the activity was being set up are dropped. That way
        // peekNextStartedService in assertRefused sees only what a menu choice started.
        shadowOf(host.app).clearStartedServices();
    }

    private void writeSettings(boolean allowed) {
        // MODE_ERRORED makes the write-settings check fail for this app's uid and package, which
        // forces the confirm path tested below.
        shadowOf(host.app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OP_WRITE_SETTINGS,
                Process.myUid(), host.app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    private void storage(boolean granted) {
        if (granted) {
            shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        } else {
            shadowOf(host.app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
    }

    /**
     * The menu item's id is the row position and its group id the action: 1 ringtone, 2
     * notification, 3 alarm, 4 share, as these tests use them. onContextItemSelected must report
     * the item as handled.
     */
    private void select(int group, int row) {
        RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(group);
        assertTrue(activity.onContextItemSelected(item));
    }

    /** Sets the second sound as ringtone (1), notification (2) or alarm (3) and checks the result. */
    private void assertSet(int type, String folder, String flag, String typeName) throws Exception {
        // Runs the service that the menu choice started. Then it checks, byte for byte, the copy
        // of the wheek.wav asset saved as Wheek.wav under the type's public folder.
        host.runStartedServices();
        File file = new File(Environment.getExternalStoragePublicDirectory(folder), "Wheek.wav");
        try (InputStream asset = host.app.getAssets().open("wheek.wav")) {
            assertArrayEquals(asset.readAllBytes(), Files.readAllBytes(file.toPath()));
        }
        // Only the last inserted row is checked, because earlier sets in the same test leave rows
        // before it.
        ContentValues row = Media.rows.get(Media.rows.size() - 1);
        assertEquals(file.getAbsolutePath(), row.getAsString(MediaStore.MediaColumns.DATA));
        assertEquals("Wheek", row.getAsString(MediaStore.MediaColumns.TITLE));
        assertTrue(row.getAsBoolean(flag));
        // The default URI for the type must point at that row: the content URI plus the row count.
        // For example, it is id 3 after the alarm case of setsSecondSoundForEachType.
        assertEquals(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, Media.rows.size()),
                RingtoneManager.getActualDefaultRingtoneUri(host.app, type));
        assertEquals("Wheek set as " + typeName, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void setsSecondSoundForEachType() throws Exception {
        // Each case holds the menu group, the RingtoneManager type, the public folder, the media
        // flag column and the name used in the toast.
        Object[][] cases = {
                {1, RingtoneManager.TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES, MediaStore.Audio.AudioColumns.IS_RINGTONE, "ringtone"},
                {2, RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS, MediaStore.Audio.AudioColumns.IS_NOTIFICATION, "notification sound"},
                {3, RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS, MediaStore.Audio.AudioColumns.IS_ALARM, "alarm sound"}};
        // All three cases run on one activity, so the rows accumulate and get ids 1, 2 and 3 in
        // turn.
        for (Object[] c : cases) {
            select((Integer) c[0], 1);
            assertSet((Integer) c[1], (String) c[2], (String) c[3], (String) c[4]);
        }
    }

    @Test
    public void writeSettingsConfirmThenStorageThenSets() throws Exception {
        // With both accesses withdrawn, choosing ringtone must first show a confirm dialog.
        // Declining it must start no settings screen.
        writeSettings(false);
        storage(false);
        select(1, 1);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertNull(shadow.peekNextStartedActivity());
        writeSettings(true);
        // A result for request code 50 that arrives after the decline, even with access now
        // allowed, must not resume the declined set by asking for storage.
        activity.onActivityResult(50, 0, null);
        assertNull(shadow.getLastRequestedPermission());
        writeSettings(false);

        // Confirming instead opens the system write-settings screen for this package, with request
        // code 50.
        select(1, 1);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        ShadowActivity.IntentForResult started = shadow.getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, started.intent.getAction());
        assertEquals(Uri.parse("package:com.bellaro.Guinea.Pig.Sounds"), started.intent.getData());
        assertEquals(50, started.requestCode);

        writeSettings(true);
        // Once that result returns with access allowed, the storage permission is requested with
        // code 1, and granting it finishes the set. The order is therefore write settings, then
        // storage, then the copy.
        shadow.receiveResult(started.intent, 0, null);
        assertEquals(1, shadow.getLastRequestedPermission().requestCode);
        storage(true);
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertSet(RingtoneManager.TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES,
                MediaStore.Audio.AudioColumns.IS_RINGTONE, "ringtone");
    }

    /**
     * A refusal shows the given toast and starts no service at all.
     */
    private void assertRefused(int group, int row, String toast) {
        select(group, row);
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(host.app).peekNextStartedService());
    }

    @Test
    public void storageNotMountedIsRefused() {
        // Unmounted external storage leads to a refusal before any copy is made.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        assertRefused(2, 1, "Unable to set the notification sound: no external storage.");
    }

    /**
     * Swaps in a playlist of the given items and broadcasts PLAYLIST_EXPANDED with the default
     * category, so the activity shows them. Idling the main looper delivers the broadcast before
     * the next menu choice.
     */
    private void playlist(AudioItem... items) {
        Playlist list = new Playlist();
        list.items.addAll(Arrays.asList(items));
        Audio157998_PlaylistManager.setCurrentPlaylist(list);
        LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent(
                "com.bellaro.Guinea.Pig.Sounds.Audio157998.PlaylistManager.broadcast.PLAYLIST_EXPANDED")
                .addCategory(Intent.CATEGORY_DEFAULT));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void liveStreamIsRefused() {
        // Row 0 is a live stream, so choosing it as alarm must be refused before any service
        // starts.
        playlist(new AudioItem("http://127.0.0.1:1/live", "Radio", "", AudioItem.TrackType.LIVE_STREAM));
        assertRefused(3, 0, "A live stream cannot be set as the alarm sound.");
    }

    @Test
    public void remoteSoundIsDownloadedAndFailureAnswersError() throws Exception {
        byte[] body = host.app.getAssets().open("purr.wav").readAllBytes();
        // A local server on a free port serves /purr.wav from the asset. Any other path gets a 404
        // with no body (length -1).
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", x -> {
            boolean found = x.getRequestURI().getPath().equals("/purr.wav");
            x.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
            if (found) x.getResponseBody().write(body);
            x.close();
        });
        server.start();
        List<String> answers = new ArrayList<>();
        // Collects the service's answers. The anonymous IntentFilter subclass adds ACTION_ERROR to
        // ACTION_RINGTONE_SET in its initializer.
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override public void onReceive(Context context, Intent intent) { answers.add(intent.getAction()); }
        }, new IntentFilter(SetRingtoneService.ACTION_RINGTONE_SET) {{ addAction(SetRingtoneService.ACTION_ERROR); }});
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
            // Row 0 (Purr) is downloaded and set as notification. Row 1 points at a path the
            // server does not serve and is chosen as alarm, so that second run must fail.
            playlist(new AudioItem(base + "purr.wav", "Purr", "", null), new AudioItem(base + "gone.wav", "Gone", "", null));
            select(2, 0);
            host.runStartedServices();
            File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_NOTIFICATIONS), "Purr.wav");
            assertArrayEquals(body, Files.readAllBytes(file.toPath()));
            select(3, 1);
            host.runStartedServices();
        } finally {
            server.stop(0);
        }
        // The answers must be one success and then one error. The error leaves the alarm default
        // unset and shows the generic failure toast.
        assertEquals(Arrays.asList(SetRingtoneService.ACTION_RINGTONE_SET, SetRingtoneService.ACTION_ERROR), answers);
        assertEquals("Unable to set the sound", ShadowToast.getTextOfLatestToast());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void ringtoneWithoutTelephonyIsRefused() {
        // With no phone type reported, the ringtone choice must be refused with the phone-only
        // toast.
        shadowOf(host.app.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertRefused(1, 1, "Ringtones can only be set on a phone.");
    }

    @Test
    public void shareSendsListeningToTitle() {
        // Sharing row 1 sends plain text naming the track, not the audio file.
        select(4, 1);
        Intent sent = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("text/plain", sent.getType());
        assertEquals("Listening to Wheek", sent.getStringExtra(Intent.EXTRA_TEXT));
    }
}
