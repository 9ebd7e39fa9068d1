/*
 * Exercises the main activity's sound list together with the playlist manager service. The tests
 * cover the first rows and the now-playing bar, tapping a row to play it, the long-press context
 * menu, the manager's load, expand and save broadcasts against its JSON file, and surviving a
 * recreate. Every test builds the activity in start() and tears it down in stop(). Media players
 * report a 1000 ms duration with no preparation delay. Manager actions, broadcasts and extras all
 * share the string prefixes held in the constants.
 */
package com.bellaro.Guinea.Pig.Sounds;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SoundListTest {
    /**
     * Prefix of the manager's actions and broadcasts, as in MANAGER + "action.LOAD" and MANAGER +
     * "broadcast.PLAYLIST_SAVED".
     */
    private static final String MANAGER = "com.bellaro.Guinea.Pig.Sounds.Audio157998.PlaylistManager.";
    private static final String EXTRA = "com.bellaro.Guinea.Pig.Sounds.PlaylistManager.extra.";
    private static final String FILE = "Audio157998_playlist.json";
    /**
     * 86,400,000 ms. It is used as the LOAD max age and, doubled, to age the saved timestamp.
     */
    private static final long DAY = 24 * 60 * 60 * 1000L;

    private Host host;
    private ActivityController<Audio157998> controller;
    private Audio157998 activity;
    private String[] titles;

    @Before
    public void start() {
        // Every data source reports a duration of 1000 ms and a preparation delay of 0.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        host = new Host();
        controller = Robolectric.buildActivity(Audio157998.class).setup();
        activity = controller.get();
        // Runs whatever services the activity's setup started, before any test step.
        host.runStartedServices();
        titles = activity.getResources().getStringArray(R.array.Audio157998_track_titles);
    }

    // LocalBroadcastManager outlives a test: a started activity would keep its receivers there.
    @After
    public void stop() {
        controller.pause().stop().destroy();
    }

    private AudioListAdapter adapter() {
        return (AudioListAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter();
    }

    /**
     * findViewHolderForAdapterPosition returns null for a row that is not laid out, so only rows
     * on screen can be used here.
     */
    private View row(int position) {
        return ((RecyclerView) activity.findViewById(R.id.recycler))
                .findViewHolderForAdapterPosition(position).itemView;
    }

    private String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private List<String> shownTitles() {
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < adapter().getItemCount(); i++) {
            shown.add(adapter().getItem(i).title);
        }
        return shown;
    }

    /**
     * The long click must be handled, and the context menu shows up as the latest dialog.
     */
    private AlertDialog longPress(int position) {
        assertTrue(row(position).performLongClick());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void startsWithTitleRowsInOrderAndNoTrack() {
        String title = activity.getString(R.string.Audio157998_activity_title);
        assertEquals(title, ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle().toString());
        assertEquals(Arrays.asList(titles), shownTitles());
        assertEquals(titles[0], text(row(0), R.id.row_title));
        assertEquals(titles[1], text(row(1), R.id.row_title));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        // With nothing played yet, the play button is visible and the now-playing title shows the
        // no_track string.
        assertEquals(activity.getString(R.string.no_track), text(activity.getWindow().getDecorView(), R.id.track_title));
    }

    @Test
    public void tapMarksRowAndPlaysIt() {
        // A tap starts the player service with PLAY and the row index. The -1 default makes a
        // missing extra fail the check.
        row(1).performClick();
        Intent play = shadowOf(host.app).peekNextStartedService();
        assertEquals("com.bellaro.Guinea.Pig.Sounds.audio.action.PLAY", play.getAction());
        assertEquals(1, play.getIntExtra("com.bellaro.Guinea.Pig.Sounds.extra.TRACK_INDEX", -1));
        // Only after the service runs is row 1 activated and row 0 not, with its title shown in
        // the now-playing bar.
        host.runStartedServices();
        assertTrue(row(1).isActivated());
        assertFalse(row(0).isActivated());
        assertEquals(titles[1], text(activity.getWindow().getDecorView(), R.id.track_title));
    }

    @Test
    public void longPressOpensContextMenuTitledByTrack() {
        AlertDialog menu = longPress(2);
        assertEquals(titles[2], shadowOf(menu).getTitle().toString());
        ListView entries = menu.getListView();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < entries.getAdapter().getCount(); i++) {
            names.add(String.valueOf(entries.getAdapter().getItem(i)));
        }
        // The entries must appear in exactly this order, because position 4 below is taken to be
        // share.
        assertEquals(Arrays.asList(activity.getString(R.string.audio_context_menu_track_info),
                activity.getString(R.string.audio_context_menu_ringtone),
                activity.getString(R.string.audio_context_menu_notification_sound),
                activity.getString(R.string.audio_context_menu_alarm_sound),
                activity.getString(R.string.audio_context_menu_share)), names);
        shadowOf(entries).performItemClick(4);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(activity.getString(R.string.listening_to, titles[2]), share.getStringExtra(Intent.EXTRA_TEXT));
    }

    /**
     * Clears the caller's list, which its receiver appends to, so each call returns only the
     * broadcasts of that one LOAD.
     */
    private List<Intent> load(long maxAge, List<Intent> got) {
        got.clear();
        host.app.startService(new Intent(MANAGER + "action.LOAD", null, host.app, Audio157998_PlaylistManager.class)
                .putExtra(EXTRA + "FILENAME", FILE).putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge));
        host.runStartedServices();
        return got;
    }

    private static List<String> actions(List<Intent> intents) {
        List<String> actions = new ArrayList<>();
        for (Intent intent : intents) {
            // Strips MANAGER and "broadcast.", so a PLAYLIST_SAVED broadcast becomes
            // "PLAYLIST_SAVED".
            actions.add(intent.getAction().substring(MANAGER.length() + "broadcast.".length()));
        }
        return actions;
    }

    @Test
    public void managerExpandsSavesLoadsAndActivityShowsIt() throws Exception {
        final List<Intent> got = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{"LOADED", "NOT_LOADED", "EXPANDED", "SAVED"}) {
            filter.addAction(MANAGER + "broadcast.PLAYLIST_" + action);
        }
        // An intent matches only if all its categories are in the filter, so the default category
        // lets broadcasts that carry it through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                got.add(intent);
            }
        };
        LocalBroadcastManager.getInstance(host.app).registerReceiver(receiver, filter);

        // No file: NOT_LOADED, then the activity has the manager expand the four arrays and save.
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"),
                actions(load(DAY, got)).subList(0, 3));
        // The first broadcast's STATUS extra says why nothing loaded: NOT_FOUND means the file was
        // missing.
        assertEquals("NOT_FOUND", got.get(0).getStringExtra(EXTRA + "STATUS"));
        Playlist expanded = Audio157998_PlaylistManager.getCurrentPlaylist();
        assertEquals(Arrays.asList(titles), shownTitles());
        // assertSame shows that the adapter holds the manager's own item objects, not copies.
        assertSame(expanded.getItem(0), adapter().getItem(0));

        // The second LOAD finds the saved file within a day and sends LOADED. The result is a new
        // Playlist with equal items, and the adapter switches over to it.
        assertEquals("PLAYLIST_LOADED", actions(load(DAY, got)).get(0));
        Playlist loaded = Audio157998_PlaylistManager.getCurrentPlaylist();
        assertNotSame(expanded, loaded);
        assertEquals(expanded.items, loaded.items);
        assertSame(loaded.getItem(0), adapter().getItem(0));

        File file = host.app.getFileStreamPath(FILE);
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        // Backdating the saved timestamp by two days makes it older than the one-day max age, so
        // the next LOAD refuses it with STALE.
        json.put("timestamp", System.currentTimeMillis() - 2 * DAY);
        Files.write(file.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
        assertEquals("PLAYLIST_NOT_LOADED", actions(load(DAY, got)).get(0));
        assertEquals("STALE", got.get(0).getStringExtra(EXTRA + "STATUS"));
        LocalBroadcastManager.getInstance(host.app).unregisterReceiver(receiver);
    }

    @Test
    public void rotationKeepsListNowPlayingAndTrackInfo() {
        row(1).performClick();
        host.runStartedServices();
        shadowOf(longPress(2).getListView()).performItemClick(0);
        // Plays row 1, then opens track info for row 2 through the menu's first entry. The wait
        // ends once the support AlertDialog holding the info replaces the framework AlertDialog of
        // the menu.
        Host.waitFor(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog);
        assertEquals(titles[2], text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.title_text));

        // After recreate the controller holds a new activity. The field is read again and the
        // started services run before the list, the activation and the now-playing title are
        // checked.
        controller.recreate();
        activity = controller.get();
        host.runStartedServices();
        assertEquals(Arrays.asList(titles), shownTitles());
        assertTrue(row(1).isActivated());
        assertEquals(titles[1], text(activity.getWindow().getDecorView(), R.id.track_title));
        // Robolectric's showDialog keeps no managed dialogs, so the framework's restore of the
        // shown dialog (onCreateDialog, onPrepareDialog, show) is done here.
        activity.showDialog(Audio157998.DIALOG_AUDIO_TRACK_INFO);
        assertEquals(titles[2], text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.title_text));
    }
}
