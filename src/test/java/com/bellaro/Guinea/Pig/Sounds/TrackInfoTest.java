/*
 * Checks the track info feature. It covers the dialog shown after a row's Track info menu choice
 * for local sounds, unreadable files and live streams, and the listener that fills that dialog. It
 * also covers cancelling the progress dialog, and the tasks that read tags from a URL and fetch
 * and parse a stream's status page. A local HttpServer serves that page, with its reply code and
 * body held in fields the tests change between requests. Tag metadata and exceptions are
 * registered with Robolectric's retriever shadow under keys built from each asset's offset,
 * matching the transform set in start().
 */
package com.bellaro.Guinea.Pig.Sounds;

import android.app.Dialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * Expected multi-line texts are joined with the platform line separator.
     */
    private static final String EOL = System.lineSeparator();
    private HttpServer server;
    /**
     * These are volatile because the server thread reads code and page while the test thread
     * changes them between requests.
     */
    private volatile int code = 200;
    private volatile String page = "";
    private Audio157998 activity;

    /**
     * Stops the server after every test, even a failed one. A test that stops the server itself
     * sets the field to null.
     */
    @After
    public void stopServer() {
        if (server != null) {
            server.stop(0);
        }
    }

    /** Serves /7.html as Shoutcast does: only to a browser's User-Agent. Returns a stream URL. */
    private String serve() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            String agent = exchange.getRequestHeaders().getFirst("User-Agent");
            byte[] body = page.getBytes("UTF-8");
            // A request without a User-Agent starting with "Mozilla/" gets 400. Any other gets the
            // current code, always with the page as body.
            exchange.sendResponseHeaders((agent != null) && agent.startsWith("Mozilla/") ? code : 400, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // The returned URL names /stream, while the page is served only at /7.html on the same
        // host and port. The status page is therefore found only from the stream's host and port.
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
    }

    private void start() {
        new Host();
        activity = Robolectric.buildActivity(Audio157998.class).setup().get();
        // Idling lets the activity's startup posts run before a menu item is picked.
        ShadowLooper.idleMainLooper();
        // Assets are keyed by their offset in the APK (the default key holds the descriptor's hash)
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
    }

    private DataSource asset(String name) throws IOException {
        // Builds the same "asset@" + start offset key that the transform gives the app's
        // descriptor for this asset. Metadata or exceptions added under it then reach the app's
        // retriever.
        return DataSource.toDataSource("asset@" + activity.getAssets().openFd(name).getStartOffset());
    }

    /** Long-press row, "Track info": returns the progress dialog. */
    private Dialog selectTrackInfo(int row) {
        // The item id picks the row, and group 6 picks the Track info action.
        RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(6);
        assertTrue(activity.onContextItemSelected(item));
        return ShadowDialog.getLatestDialog();
    }

    private Dialog trackInfo(int row) {
        Dialog progress = selectTrackInfo(row);
        // Polls until a dialog other than the progress dialog is the latest one and is showing.
        Host.waitFor(() -> (ShadowDialog.getLatestDialog() != progress) && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    /** The text of a shown view, null when it is hidden. */
    private static String text(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        return (view.getVisibility() == View.VISIBLE) ? view.getText().toString() : null;
    }

    private static boolean shown(Dialog dialog, int id) {
        return dialog.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void soundShowsItsTagsAndDescription() throws IOException {
        start();
        DataSource squeak = asset("squeak.wav");
        // Tags added for the squeak asset put their title in place of the item's. Artist, album
        // and year come from the tags, and the description comes from the item.
        ShadowMediaMetadataRetriever.addMetadata(squeak, MediaMetadataRetriever.METADATA_KEY_TITLE, "Big Squeak");
        ShadowMediaMetadataRetriever.addMetadata(squeak, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Pip");
        ShadowMediaMetadataRetriever.addMetadata(squeak, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Hay");
        ShadowMediaMetadataRetriever.addMetadata(squeak, MediaMetadataRetriever.METADATA_KEY_YEAR, "2019");
        Dialog dialog = trackInfo(0);
        assertEquals("Big Squeak", text(dialog, R.id.title_text));
        assertEquals(asList("Pip", "Hay", "2019", "A short, high squeak."), asList(text(dialog, R.id.artist_text),
                text(dialog, R.id.album_text), text(dialog, R.id.year_text), text(dialog, R.id.description_text)));
        // Headings and lines follow their fields: year and description are shown, and all
        // Shoutcast views stay hidden for a plain sound.
        assertTrue(shown(dialog, R.id.year_heading) && shown(dialog, R.id.description_line));
        assertNull(text(dialog, R.id.shoutcast_text));
        assertFalse(shown(dialog, R.id.shoutcast_heading) || shown(dialog, R.id.shoutcast_line));
    }

    @Test
    public void trackInfoListenerShowsItsResult() {
        start();
        TrackInfo info = new TrackInfo();
        info.artist = "Pip";
        // Calling onTrackInfo directly, with no task, shows the dialog with the item's title and
        // description and the info's artist.
        new TrackInfoListener(activity, new AudioItem("squeak.wav", "Squeak", "A squeak.", AudioItem.TrackType.AUDIO))
                .onTrackInfo(info);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(asList("Squeak", "Pip", "A squeak."), asList(text(dialog, R.id.title_text),
                text(dialog, R.id.artist_text), text(dialog, R.id.description_text)));
        // Shown again without onPrepareDialog (Robolectric skips it for a dialog it holds), the
        // description view keeps what the listener itself set
        new TrackInfoListener(activity, new AudioItem("purr.wav", "Purr", "A purr.", AudioItem.TrackType.AUDIO))
                .onTrackInfo(null);
        assertEquals("A purr.", text(dialog, R.id.description_text));
    }

    @Test
    public void liveStreamShowsStatusPageOrOnlyItsTitle() throws IOException {
        String uri = serve();
        // The fields in order are current listeners 5, status 1, peak 9, max 100, unique 4,
        // bitrate 128, then the song, which keeps its commas.
        page = "<html><body>5,1,9,100,4,128,Band, The - Song, Part 2</body></html>";
        start();
        Playlist streams = new Playlist();
        streams.id = "streams";
        streams.className = Audio157998.class.getName();
        streams.items.add(new AudioItem(uri, "Radio", "", AudioItem.TrackType.LIVE_STREAM));
        Audio157998_PlaylistManager.setCurrentPlaylist(streams);
        // PLAYLIST_LOADED makes the activity show the one-stream playlist set just before, so row
        // 0 is the stream.
        LocalBroadcastManager.getInstance(activity).sendBroadcast(
                new Intent("com.bellaro.Guinea.Pig.Sounds.Audio157998.PlaylistManager.broadcast.PLAYLIST_LOADED"));
        ShadowLooper.idleMainLooper();

        Dialog dialog = trackInfo(0);
        // The title is the item's title, a blank line, then the song. The Shoutcast text shows
        // status 1 as online, 5 listeners with 4 unique, peak 9, max 100 and 128 kbps.
        assertEquals("Radio" + EOL + EOL + "Band, The - Song, Part 2", text(dialog, R.id.title_text));
        assertEquals("Status: online" + EOL + "Listeners: 5 (4 unique)" + EOL + "Peak listeners: 9" + EOL
                + "Max listeners: 100" + EOL + "Bitrate: 128 kbps", text(dialog, R.id.shoutcast_text));
        dialog.dismiss();
        // Robolectric's showDialog calls onPrepareDialog only for a dialog it creates; Android does each time
        activity.removeDialog(Audio157998.DIALOG_AUDIO_TRACK_INFO);

        // With a 404 the page is not used: only the item's title is shown, and every other field
        // is hidden.
        code = 404;
        dialog = trackInfo(0);
        assertEquals("Radio", text(dialog, R.id.title_text));
        assertEquals(asList(null, null, null, null, null), asList(text(dialog, R.id.artist_text),
                text(dialog, R.id.album_text), text(dialog, R.id.year_text), text(dialog, R.id.shoutcast_text),
                text(dialog, R.id.description_text)));
    }

    @Test
    public void cancellingProgressCancelsTaskAndShowsNoDialog() {
        List<Runnable> held = new ArrayList<>();
        // Started tasks are held instead of run, so the cancel can happen before any background
        // work.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        start();
        Dialog progress = selectTrackInfo(0);
        TrackInfoTask<?, ?> task = activity.pendingTask;
        // Cancelling the progress dialog must cancel the task. Running the held work afterwards
        // must show no info dialog, which leaves the hidden progress dialog as the latest.
        progress.cancel();
        ShadowLooper.idleMainLooper();
        assertTrue(task.isCancelled());
        held.forEach(Runnable::run);
        ShadowLooper.idleMainLooper();
        assertSame(progress, ShadowDialog.getLatestDialog());
        assertFalse(progress.isShowing());
    }

    @Test
    public void unreadableFilesGiveEmptyTagsAndTheItemsTitle() throws IOException {
        start();
        // An exception registered for the wheek asset makes its tags unreadable. The title then
        // falls back to the item's title, and the tag fields and their headings are hidden.
        ShadowMediaMetadataRetriever.addException(asset("wheek.wav"), new IllegalArgumentException("unreadable"));
        Dialog dialog = trackInfo(1);
        assertEquals(asList("Wheek", null, null, null), asList(text(dialog, R.id.title_text),
                text(dialog, R.id.artist_text), text(dialog, R.id.album_text), text(dialog, R.id.year_text)));
        assertFalse(shown(dialog, R.id.artist_heading) || shown(dialog, R.id.album_line));

        String url = "http://127.0.0.1/missing.mp3";
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(url, new HashMap<>()),
                new IllegalArgumentException("unreadable"));
        List<String> tags = new ArrayList<>();
        // The listener receives title, album, artist and year. For an unreadable URL all four must
        // be empty strings, not null.
        new UrlTrackInfoTask((title, album, artist, year) -> tags.addAll(asList(title, album, artist, year)))
                .execute(url);
        Host.waitFor(() -> !tags.isEmpty());
        assertEquals(asList("", "", "", ""), tags);
    }

    @Test
    public void metadataTaskParsesThePageAndReportsErrors() throws IOException {
        // parse takes the body text whatever the tag case, reads six integers, and keeps the rest,
        // commas included, as the song. Fewer than seven fields, or no body tag, gives null.
        TrackData data = MetadataTask.parse("<HTML><BODY>1,1,2,3,4,64,A, B, C</BODY></HTML>");
        assertEquals(asList(1, 1, 2, 3, 4, 64, "A, B, C"), asList(data.currentListeners, data.status,
                data.peakListeners, data.maxListeners, data.uniqueListeners, data.bitrate, data.getCurrentSong()));
        assertNull(MetadataTask.parse("<body>1,1,2,3,4,64</body>"));
        assertNull(MetadataTask.parse("1,1,2,3,4,64,A"));

        String uri = serve();
        // A non-numeric first field makes the parse fail. The listener gets the page and -3, and
        // the empty answer follows.
        page = "<body>x,1,2,3,4,64,A</body>";
        assertEquals(asList(page, -3, true), fetch(uri));
        // A 404 gives no page and the code 404. A stopped server gives no page and -1. Clearing
        // the field keeps stopServer from stopping it again.
        code = 404;
        assertEquals(asList(null, 404, true), fetch(uri));
        server.stop(0);
        server = null;
        assertEquals(asList(null, -1, true), fetch(uri));
    }

    /** Runs a MetadataTask: the listener's error (html, code), then whether the answer is TrackData.empty(). */
    private static List<Object> fetch(String uri) {
        List<Object> got = new ArrayList<>();
        // The constructor takes the empty-answer callback first and the TrackListener second.
        new MetadataTask(data -> got.add(data == TrackData.empty()), new MetadataTask.TrackListener() {
            @Override
            public void onTrackData(TrackData result) {
                got.add(result);
            }

            @Override
            public void onTrackError(String html, int rc) {
                got.addAll(asList(html, rc));
            }
        }).execute(uri);
        // Three entries mean that both the error pair and the answer have arrived.
        Host.waitFor(() -> got.size() >= 3);
        return got;
    }
}
