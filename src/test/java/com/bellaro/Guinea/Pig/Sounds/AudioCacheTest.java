/*
 * Robolectric tests for the audio cache. They drive it through the Audio157998 activity's
 * context-menu groups against a local HttpServer whose paths behave differently: normal, slow,
 * missing, HTML or a second normal file. setUp starts the server, registers the cache file, and
 * gives every media player a fixed duration. It then creates the activity and services through
 * Host, records the suffix of each FileDownloader broadcast, and installs a five-track playlist.
 * click selects a menu item, menu also delivers the started intents, and download waits for the
 * file. The seen, requests and players lists record what each test checks.
 */
package com.bellaro.Guinea.Pig.Sounds;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * The body served for normal files, compared byte for byte with the cached copy.
     */
    private static final byte[] SOUND = "ID3 sound bytes".getBytes();
    /**
     * The receiver strips this prefix, so seen holds only suffixes such as "DOWNLOADED".
     */
    private static final String FD = "com.bellaro.Guinea.Pig.Sounds.FileDownloader.broadcast.";

    private HttpServer server;
    /**
     * Counted before the path is examined, so every request reaches the count, including failing
     * ones.
     */
    private final AtomicInteger requests = new AtomicInteger();
    private Host host;
    private Audio157998 activity;
    private AudioCacheService cache;
    private final List<String> seen = new ArrayList<>();
    private String[] urls;
    /**
     * The shadow of every MediaPlayer created, in creation order, so the last one is the newest.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<>();
    private ActivityController<Audio157998> controller;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, which is read back for the base URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Runs each exchange on its own thread, so the long slow response does not hold up other
        // requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::serve);
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        // The index into urls is the row used by the menu helpers: 0 is a normal file, 1 is slow,
        // 2 answers 404, 3 serves HTML and 4 is a second normal file.
        urls = new String[] {base + "a.mp3", base + "slow.mp3", base + "missing.mp3", base + "page.mp3", base + "b.mp3"};

        AudioCacheService.registerCache("audio_cache.dat", null);
        // Every data source is reported as 100000 ms long with no errors.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(100000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        host = new Host();
        controller = Robolectric.buildActivity(Audio157998.class).setup();
        activity = controller.get();
        cache = host.service(AudioCacheService.class);
        IntentFilter filter = new IntentFilter();
        for (String a : new String[] {"DOWNLOADING", "DOWNLOADED", "CANCELLED", "ERROR"}) {
            filter.addAction(FD + a);
        }
        // A filter matches only when every category the intent carries is listed, so this lets
        // broadcasts marked CATEGORY_DEFAULT through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                seen.add(intent.getAction().substring(FD.length()));
            }
        }, filter);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("remote", "Remote");
        expander.className = Audio157998.class.getName();
        expander.setTracks(urls, new String[] {"A", "Slow", "Missing", "Page", "B"}, null, null);
        Audio157998_PlaylistManager.setCurrentPlaylist(expander.build());
        LocalBroadcastManager.getInstance(host.app).sendBroadcast(new Intent(
                "com.bellaro.Guinea.Pig.Sounds.Audio157998.PlaylistManager.broadcast.PLAYLIST_LOADED"));
        // Delivers the service starts that the setup and the playlist broadcast produced, before
        // any test acts.
        run();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /**
     * missing.mp3 gets a 404 with length -1, so no body. page.mp3 gets a 6-byte HTML page.
     * slow.mp3 announces 1<<24 bytes but sends 2000 chunks of 1024 bytes with 20 ms pauses. That
     * takes at least 40 seconds and never reaches the announced length, so its download stays
     * running for a test to cancel.
     */
    private void serve(HttpExchange exchange) throws java.io.IOException {
        requests.incrementAndGet();
        String path = exchange.getRequestURI().getPath();
        try {
            if (path.endsWith("missing.mp3")) {
                exchange.sendResponseHeaders(404, -1);
            } else if (path.endsWith("page.mp3")) {
                exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
                exchange.sendResponseHeaders(200, 6);
                exchange.getResponseBody().write("<html>".getBytes());
            } else {
                exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
                boolean slow = path.endsWith("slow.mp3");
                exchange.sendResponseHeaders(200, slow ? 1 << 24 : SOUND.length);
                OutputStream out = exchange.getResponseBody();
                if (!slow) {
                    out.write(SOUND);
                }
                for (int i = 0; slow && i < 2000; i++) {
                    out.write(new byte[1024]);
                    out.flush();
                    Thread.sleep(20);
                }
            }
        } catch (Exception e) {
            // the client went away
        } finally {
            exchange.close();
        }
    }

    /**
     * Drains the queue of started intents and drops those aimed at AudioCacheService that have no
     * action. It re-starts the rest so Host hands them to their services, including anything those
     * services start in turn.
     */
    private void run() {
        List<Intent> started = new ArrayList<>();
        for (Intent i; (i = shadowOf(host.app).getNextStartedService()) != null; ) {
            if (i.getAction() != null || !i.getComponent().getClassName().endsWith("AudioCacheService")) {
                started.add(i);
            }
        }
        started.forEach(host.app::startService);
        host.runStartedServices();
    }

    /**
     * The item id carries the row index and the group id picks the action, for example group 12
     * with row 0 for downloading urls[0].
     */
    private void click(int group, int row) {
        RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(group);
        activity.onContextItemSelected(item);
    }

    private void menu(int group, int row) {
        click(group, row);
        run();
    }

    /**
     * Waits up to ten seconds for the downloaded flag. It then runs once more so the intents sent
     * at the end of the download are delivered.
     */
    private String download(int row) {
        menu(12, row);
        Host.waitFor(() -> cache.getItem(urls[row]).downloaded);
        run();
        return cache.getItemPath(urls[row]);
    }

    @Test
    public void group12DownloadsIntoTheCacheSavesAndLoadsBack() throws Exception {
        String path = download(0);
        assertTrue(seen.contains("DOWNLOADED"));
        // The file is stored directly in the cache directory, not in a subfolder.
        assertEquals(new File(cache.getCacheDirectory()), new File(path).getParentFile());
        assertArrayEquals(SOUND, Files.readAllBytes(new File(path).toPath()));
        assertTrue(host.app.getFileStreamPath("audio_cache.dat").exists());

        cache.onDestroy();
        // A new service instance rebuilt from the saved file must report the same entry and path.
        AudioCacheService.registerCache("audio_cache.dat", null);
        AudioCacheService fresh = Robolectric.buildService(AudioCacheService.class).create().get();
        fresh.loadCache("audio_cache.dat", false);
        run();
        assertTrue(fresh.getItem(urls[0]).downloaded);
        assertEquals(path, fresh.getItemPath(urls[0]));
    }

    @Test
    public void group11DownloadsThenPlaysTheCachedFile() {
        menu(11, 0);
        Host.waitFor(() -> cache.getItem(urls[0]).downloaded);
        run();
        ShadowLooper.idleMainLooper();
        AudioService player = host.service(AudioService.class);
        assertEquals(urls[0], player.getCurrentItem().uri);
        assertTrue(player.isPlaying());
        assertEquals(DataSource.toDataSource(cache.getItemPath(urls[0])),
                players.get(players.size() - 1).getDataSource());
    }

    @Test
    public void group13CancelsARunningDownload() {
        // No run() here: the FileDownloader is built by hand from the started intent. It stays
        // alive across two commands, start id 1 for the download and 2 for group 13's cancel
        // intent.
        click(12, 1);
        ServiceController<FileDownloader> downloader = Robolectric.buildService(FileDownloader.class,
                shadowOf(host.app).getNextStartedService()).create().startCommand(0, 1);
        Host.waitFor(() -> cache.getItem(urls[1]).status == CacheItem.Status.DOWNLOADING);
        String path = cache.getItemPath(urls[1]);
        click(13, 1);
        downloader.withIntent(shadowOf(host.app).getNextStartedService()).startCommand(0, 2);
        Host.waitFor(() -> seen.contains("CANCELLED"));
        assertEquals(CacheItem.Status.CANCELLED, cache.getItem(urls[1]).status);
        // Cancelling leaves neither the final file nor its ".part" file.
        assertFalse(new File(path).exists() || new File(path + ".part").exists());
        downloader.destroy();
    }

    @Test
    public void groups14To18PlayPauseStopAndClearTheResumePosition() {
        AudioService player = host.service(AudioService.class);
        menu(14, 1);
        ShadowLooper.idleMainLooper();
        assertEquals(urls[1], player.getCurrentItem().uri);
        assertTrue(player.isPlaying());
        // Groups 16 and 17 act only on the current row. On row 0 they leave playback alone, and on
        // row 1 they pause or stop it.
        menu(16, 0);
        assertTrue(player.isPlaying());
        menu(16, 1);
        assertTrue(player.isPaused());
        menu(17, 0);
        assertTrue(player.isPaused());
        menu(17, 1);
        assertTrue(player.isStopped());

        menu(15, 0);
        ShadowLooper.idleMainLooper();
        assertEquals(urls[0], player.getCurrentItem().uri);
        assertTrue(player.isPlaying());
        // A resume position and a player position are both set here, so group 18 must reset both
        // to 0.
        cache.setResumePosition(urls[0], 5000);
        player.seekTo(3000);
        menu(18, 0);
        assertEquals(0, player.getPosition());
        assertEquals(0, cache.getItem(urls[0]).resumePosition);
    }

    @Test
    public void group19DeletesTheCachedFile() {
        String path = download(0);
        menu(19, 0);
        Host.waitFor(() -> !cache.getItem(urls[0]).downloaded);
        assertFalse(new File(path).exists());

        // The service is destroyed while a delete still runs: its answer finds no cache
        String other = download(4);
        List<Runnable> held = new ArrayList<>();
        // AsyncTask work is held in the list instead of running. The delete's background step
        // therefore runs only after onDestroy, and its result reaches a destroyed service.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        menu(19, 4);
        cache.onDestroy();
        held.forEach(Runnable::run);
        ShadowLooper.idleMainLooper();
        assertFalse(new File(other).exists());
    }

    @Test
    public void notFoundOrHtmlGivesErrorAndNoFile() {
        menu(12, 2);
        menu(12, 3);
        // Both failures must each send their own ERROR broadcast before the statuses are read.
        Host.waitFor(() -> seen.stream().filter("ERROR"::equals).count() == 2);
        assertEquals(CacheItem.Status.ERROR, cache.getItem(urls[2]).status);
        assertEquals(CacheItem.Status.ERROR, cache.getItem(urls[3]).status);
        // Neither failure leaves a partial file behind in the cache directory.
        assertEquals(0, new File(cache.getCacheDirectory()).list().length);
    }

    @Test
    public void noConnectionDownloadsNothingAndLaterDownloadsAreSaved() throws Exception {
        ConnectivityManager manager = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo network = manager.getActiveNetworkInfo();
        // With no active network, group 12 must neither change the status nor contact the server.
        shadowOf(manager).setActiveNetworkInfo(null);
        menu(12, 0);
        assertEquals(CacheItem.Status.NONE, cache.getItem(urls[0]).status);
        assertEquals(0, requests.get());

        // A download that never started leaves no count behind: the next one's end saves the file
        shadowOf(manager).setActiveNetworkInfo(network);
        download(4);
        String saved = new String(Files.readAllBytes(host.app.getFileStreamPath("audio_cache.dat").toPath()));
        // The saved file is parsed independently of the service to prove the later download was
        // written out.
        assertTrue(AudioCacheMap.fromJson(saved, 10, null).getItem(urls[4]).downloaded);
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void cacheSyncClearsTheFlagOfAFileRemovedByHand() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        download(0);
        assertTrue(new File(download(4)).delete());
        // Running the activity through a stop and restart makes it check the cache again. Only the
        // entry whose file was deleted loses its flag.
        controller.pause().stop().restart().resume();
        Host.waitFor(() -> !cache.getItem(urls[4]).downloaded);
        assertTrue(cache.getItem(urls[0]).downloaded);
    }

    @Test
    public void mapEvictsMergesAndTellsStatusChanges() throws Exception {
        List<String> told = new ArrayList<>();
        // With a first argument of 1, adding "b" removes "a". a's file is deleted, and its removal
        // callback ("atrue") is reported before b's status.
        AudioCacheMap map = new AudioCacheMap(1, (key, path, ok) -> told.add(key + ok));
        map.statusListener = (url, status) -> told.add(url + status);
        File file = new File(map.getDirectory(), map.generateFilename("a"));
        file.getParentFile().mkdirs();
        assertTrue(file.createNewFile());
        map.setFilename("a", file.getName());
        map.setStatus("a", CacheItem.Status.QUEUED);
        // Setting the same status twice is reported only once, so the listener sees changes only.
        map.setStatus("a", CacheItem.Status.QUEUED);
        map.setStatus("b", CacheItem.Status.READY);
        assertFalse(file.exists());
        assertEquals(Arrays.asList("aQUEUED", "atrue", "bREADY"), told);
        assertNotEquals(map.generateFilename("a"), map.generateFilename("a"));

        AudioCacheMap other = new AudioCacheMap(5, null);
        other.setFilename("b", "theirs");
        other.setFilename("c", "c");
        map = new AudioCacheMap(5, null);
        map.setFilename("b", "mine");
        // On a conflicting key, merge keeps this map's filename and adds keys it lacks. getPath is
        // the directory plus a separator plus the filename.
        map.merge(other);
        assertEquals("mine", map.getItem("b").filename);
        assertEquals("c", map.getPath("c").substring(map.getDirectory().length() + 1));
    }
}
