/*
 * Robolectric tests for AudioService, driven through the Audio157998 activity's rows, buttons and
 * options menu. Host creates and binds the service. ShadowMediaPlayer is given each asset's
 * duration, so advancing the main looper makes tracks finish on schedule. Every UI helper ends by
 * running started services, so intents sent by the activity reach the service before the asserts.
 */
package com.bellaro.Guinea.Pig.Sounds;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * FILES and MS are parallel: MS gives each asset's duration in milliseconds. 61000 is the one
     * over a minute and shows as "1:01".
     */
    static final String[] FILES = {"squeak.wav", "wheek.wav", "purr.wav", "chatter.wav"};
    static final int[] MS = {2000, 61000, 4000, 5000};
    static final String X = "com.bellaro.Guinea.Pig.Sounds.extra.";
    final DataSource[] sources = new DataSource[4];
    Host host;
    AudioService service;
    ActivityController<Audio157998> controller;
    Audio157998 activity;

    @Before
    public void setUp() throws Exception {
        // Names a data source opened from a file descriptor as "asset@" plus its offset. The
        // service's players then match the media info registered below under the same key.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        host = new Host();
        for (int i = 0; i < 4; i++) {
            // Each asset's start offset inside the package makes its key unique, for example
            // "asset@" followed by the offset of wheek.wav.
            long offset = host.app.getAssets().openFd(FILES[i]).getStartOffset();
            sources[i] = DataSource.toDataSource("asset@" + offset);
            ShadowMediaPlayer.addMediaInfo(sources[i], new MediaInfo(MS[i], 0));
        }
        // Created before the activity, so the activity's bind gets this same instance.
        service = host.service(AudioService.class);
    }

    void start(Intent intent) {
        controller = Robolectric.buildActivity(Audio157998.class, intent).setup();
        activity = controller.get();
        host.runStartedServices();
    }

    void start() {
        start(new Intent(host.app, Audio157998.class));
    }

    /**
     * Lays the list out at 480x2000 first, because findViewHolderForAdapterPosition finds only
     * rows that have been laid out.
     */
    View row(int i) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        list.measure(0, 0);
        list.layout(0, 0, 480, 2000);
        return list.findViewHolderForAdapterPosition(i).itemView;
    }

    void tapRow(int i) {
        row(i).performClick();
        host.runStartedServices();
    }

    void click(int id) {
        activity.findViewById(id).performClick();
        host.runStartedServices();
    }

    void menu(int id) {
        activity.onOptionsItemSelected(new RoboMenuItem(id));
        host.runStartedServices();
    }

    String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    int visibility(int id) {
        return activity.findViewById(id).getVisibility();
    }

    /**
     * Advancing the main looper's clock also advances the shadow players, so playback completion
     * and scheduled errors fire.
     */
    static void advance(long ms) {
        ShadowLooper.idleMainLooper(ms, java.util.concurrent.TimeUnit.MILLISECONDS);
    }

    int current() {
        return service.getPlaylist().getCurrentIndex();
    }

    @Test
    public void tappingRowPlaysTrack() {
        start();
        tapRow(1);
        assertTrue(service.isPlaying());
        assertEquals("Wheek", text(R.id.track_title));
        assertEquals(View.GONE, visibility(R.id.play));
        assertEquals(View.VISIBLE, visibility(R.id.pause));
        assertEquals(61000, ((SeekBar) activity.findViewById(R.id.seekbar)).getMax());
        assertEquals("1:01", text(R.id.time_total));
        // The notification's content intent must reopen this activity with fromNotification set.
        Intent open = shadowOf(shadowOf(service).getLastForegroundNotification().contentIntent).getSavedIntent();
        assertTrue(open.getBooleanExtra("fromNotification", false));
        assertEquals(Audio157998.class.getName(), open.getComponent().getClassName());
    }

    @Test
    public void pausePlayStop() {
        start();
        tapRow(1);
        advance(3000);
        click(R.id.pause);
        assertTrue(service.isPaused());
        advance(600);
        assertEquals(View.INVISIBLE, visibility(R.id.time_current));
        click(R.id.play);
        assertTrue(service.isPlaying());
        // Play after a pause resumes at the old position rather than starting over.
        assertTrue(service.getPosition() >= 3000);
        assertEquals(View.VISIBLE, visibility(R.id.time_current));
        advance(2000);
        menu(R.id.stop);
        assertTrue(service.isStopped());
        assertEquals("0:00", text(R.id.time_current));
        assertEquals("0:00", text(R.id.time_total));
    }

    @Test
    public void nextAndPrevious() {
        start();
        tapRow(1);
        click(R.id.next);
        assertEquals(2, current());
        assertEquals("Purr", text(R.id.track_title));
        click(R.id.prev);
        assertEquals(1, current());
        assertTrue(service.isPlaying());
        menu(R.id.stop);
        // While stopped, next and prev only move the activated row without playing. Two prevs from
        // row 2 reach row 0.
        click(R.id.next);
        assertTrue(service.isStopped());
        assertTrue(row(2).isActivated() && !row(1).isActivated());
        click(R.id.prev);
        click(R.id.prev);
        assertTrue(row(0).isActivated() && !row(2).isActivated());
    }

    @Test
    public void endOfLastTrackFollowsRepeatMode() {
        start();
        tapRow(3);
        // By default the last track stops at its end. One repeat click repeats the current track,
        // and a second click wraps to track 0.
        advance(5000);
        assertTrue(service.isStopped());
        click(R.id.indicator_repeat);
        tapRow(3);
        advance(5000);
        assertTrue(service.isPlaying());
        assertEquals(3, current());
        click(R.id.indicator_repeat);
        advance(5000);
        assertTrue(service.isPlaying());
        assertEquals(0, current());
        assertEquals("Squeak", text(R.id.track_title));
    }

    @Test
    public void shufflePlaysEveryTrackOnce() {
        start();
        click(R.id.indicator_shuffle);
        click(R.id.play);
        // Sorting the tracks played checks that each one plays exactly once, whatever the shuffle
        // order, and that the service then stops.
        assertEquals(Arrays.asList(0, 1, 2, 3), playToEnd());
        for (int row = 0; row < 4; row++) {
            tapRow(row);
            assertEquals(row, current());
            assertEquals("row " + row, Arrays.asList(0, 1, 2, 3), playToEnd());
        }
    }

    /** Lets each track play to its end until the service stops; the tracks played, sorted. */
    List<Integer> playToEnd() {
        List<Integer> played = new ArrayList<>();
        // The limit of 8 ends the loop if playback never stops, and the extra entries then fail
        // the comparison.
        while (service.isPlaying() && played.size() < 8) {
            played.add(current());
            advance(MS[current()]);
        }
        Collections.sort(played);
        return played;
    }

    @Test
    public void draggingSeekBarSeeks() {
        start();
        tapRow(1);
        SeekBar bar = (SeekBar) activity.findViewById(R.id.seekbar);
        float y = bar.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // Press near the left edge, then drag to the middle. About half of 61000 is expected, and
        // the 20000 to 40000 range allows for the bar's padding.
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, bar.getWidth() / 2f, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, bar.getWidth() / 2f, y, 0));
        ShadowLooper.idleMainLooper();
        int progress = bar.getProgress();
        assertTrue(progress > 20000 && progress < 40000);
        assertEquals(progress, service.getPosition());
        assertEquals(TimeFormatter.format(progress), text(R.id.time_current));
    }

    @Test
    public void playerErrorShowsMessage() {
        // Makes only Purr's player fail one second in.
        ShadowMediaPlayer.getMediaInfo(sources[2]).scheduleErrorAtOffset(1000, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        start();
        tapRow(2);
        advance(1000);
        assertTrue(service.isStopped());
        assertEquals("Unable to play Purr", text(R.id.track_title));
    }

    @Test
    public void autoPlayTrackPlaysOnceBound() {
        start(new Intent(host.app, Audio157998.class).putExtra("AutoPlayTrack", 2));
        assertTrue(service.isPlaying());
        assertEquals(2, current());
        assertEquals("Purr", text(R.id.track_title));
    }

    @Test
    public void modesSurviveRestart() {
        start();
        click(R.id.indicator_shuffle);
        click(R.id.indicator_repeat);
        click(R.id.indicator_repeat);
        assertEquals(activity.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
        // Destroys the activity and starts over with a new Host and service. The modes must come
        // back from outside those objects.
        controller.pause().stop().destroy();
        host = new Host();
        service = host.service(AudioService.class);
        start();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
    }

    @Test
    public void broadcastsEachChange() {
        List<String> heard = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String a : new String[]{"STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED"}) {
            filter.addAction("com.bellaro.Guinea.Pig.Sounds.broadcast." + a);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent i) {
                // State broadcasts report the state plus the player type, and the others report
                // the now-playing text, which is null for TRACK_CHANGED.
                String extra = i.hasExtra(X + "STATE") ? i.getStringExtra(X + "STATE")
                        + i.getIntExtra(X + "PLAYER_TYPE", -1) : i.getStringExtra(X + "NOW_PLAYING_TEXT");
                // 40 is the length of "com.bellaro.Guinea.Pig.Sounds.broadcast.", which leaves
                // only the action name.
                heard.add(i.getAction().substring(40) + " " + extra);
            }
        }, filter);
        start();
        tapRow(1);
        click(R.id.pause);
        click(R.id.play);
        menu(R.id.stop);
        click(R.id.next);
        assertEquals(Arrays.asList("TRACK_CHANGED null", "NOW_PLAYING_TEXT_CHANGED Wheek",
                "STATE_CHANGED Preparing0", "STATE_CHANGED Playing0", "STATE_CHANGED Paused0",
                "STATE_CHANGED Playing0", "STATE_CHANGED Stopped0", "TRACK_CHANGED null", "STATE_CHANGED Stopped0"), heard);
    }

    @Test
    public void pausedPlaysOtherTrackFromStart() {
        start();
        tapRow(1);
        advance(3000);
        click(R.id.pause);
        tapRow(2);
        assertTrue(service.isPlaying());
        assertEquals(2, current());
        assertTrue(service.getPosition() < 1000);
    }

    @Test
    public void playForUnheldPlaylistLoadsItFirst() throws Exception {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Audio157998/playlist_0", null);
        expander.setTracks(FILES, new String[]{"Squeak", "Wheek", "Purr", "Chatter"}, null, null);
        new Playlist.PlaylistLoader(expander.build()).save(host.app, "list.json");
        Intent load = Audio157998_PlaylistManager.createLoadIntent(host.app, "list.json");
        Intent play = new Intent("com.bellaro.Guinea.Pig.Sounds.audio.action.PLAY", null, host.app, AudioService.class)
                .putExtra(X + "TRACK_INDEX", 2).putExtra(X + "PLAYLIST_ID", "Audio157998/playlist_0")
                .putExtra(X + "TITLE", "Purr").putExtra(X + "PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(host.app, 1, load, PendingIntent.FLAG_IMMUTABLE));
        // The service does not hold this playlist, so it stays stopped and shows the title. It
        // starts the load intent wrapped in the PendingIntent, and plays track 2 once that load is
        // delivered.
        service.onStartCommand(play, 0, 1);
        assertTrue(service.isStopped());
        assertEquals("Purr", service.getNowPlayingText());
        assertTrue(load.filterEquals(shadowOf(host.app).peekNextStartedService()));
        host.runStartedServices();
        assertTrue(service.isPlaying());
        assertEquals(2, current());
        assertEquals("Audio157998/playlist_0", service.getPlaylist().id);
    }
}
