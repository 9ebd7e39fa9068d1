/*
 * Checks how Playlist moves and keeps its state, using small lists built in code. The tests cover
 * how next and previous change the current index under each repeat and shuffle mode, and that
 * shuffle gives a permutation the automatic walk visits once. They also check that a
 * PlaylistLoader save followed by a load rebuilds every field, and that playlists count as the
 * same on id and class name alone. Each test builds its list with list(size) and checks every move
 * through at(), which compares both the boolean the move returned and the index it left behind.
 */
package com.bellaro.Guinea.Pig.Sounds;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static com.bellaro.Guinea.Pig.Sounds.Playlist.AdvanceReason.AUTOMATIC;
import static com.bellaro.Guinea.Pig.Sounds.Playlist.AdvanceReason.MANUAL;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class PlaylistRulesTest {
    /**
     * Builds size items named t0.wav/T0/D0, t1.wav/T1/D1 and so on, each with a null track type,
     * so that no two items are alike.
     */
    private static Playlist list(int size) {
        Playlist playlist = new Playlist();
        for (int i = 0; i < size; i++) {
            playlist.items.add(new AudioItem("t" + i + ".wav", "T" + i, "D" + i, null));
        }
        return playlist;
    }

    private static void at(Playlist playlist, boolean moved, int index, boolean expectMoved) {
        assertEquals(expectMoved, moved);
        assertEquals(index, playlist.getCurrentIndex());
    }

    @Test
    public void nextAndPreviousFollowRepeatMode() {
        Playlist p = list(3);
        // A fresh playlist's first manual next lands on index 0. With the default repeat mode, an
        // automatic next at the last index and a previous at the first both return false and leave
        // the index where it was.
        at(p, p.next(MANUAL), 0, true);
        p.setCurrentIndex(2);
        at(p, p.next(AUTOMATIC), 2, false);
        p.setCurrentIndex(0);
        at(p, p.previous(), 0, false);

        // ONE_TRACK replays on an automatic advance: the index stays at 0 but a move is reported.
        // A manual next still steps on to 1.
        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        at(p, p.next(AUTOMATIC), 0, true);
        at(p, p.next(MANUAL), 1, true);

        // ALL_TRACKS wraps both ways: forward from 2 to 0, and backward from 0 to 2.
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        p.setCurrentIndex(2);
        at(p, p.next(AUTOMATIC), 0, true);
        at(p, p.previous(), 2, true);
    }

    @Test
    public void shuffleModeWalksTheShuffleOrder() {
        Playlist p = list(3);
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // With order 2, 0, 1 and index 2 first in the order, next visits 0 and then 1. At the end
        // of the order it stops at 1, and previous goes back to 0. With ALL_TRACKS, an automatic
        // next from 1, the last in the order, wraps to the head of the order, 2.
        p.shuffleOrder = new ArrayList<>(Arrays.asList(2, 0, 1));
        p.setCurrentIndex(2);
        at(p, p.next(MANUAL), 0, true);
        at(p, p.next(MANUAL), 1, true);
        at(p, p.next(MANUAL), 1, false);
        at(p, p.previous(), 0, true);
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        p.setCurrentIndex(1);
        at(p, p.next(AUTOMATIC), 2, true);
    }

    @Test
    public void shuffleCoversEveryIndexOnce() {
        Playlist p = list(20);
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        p.setCurrentIndex(7);
        p.shuffle();
        List<Integer> sorted = new ArrayList<>(p.shuffleOrder);
        Collections.sort(sorted);
        List<Integer> all = new ArrayList<>();
        for (int i = 0; i < 20; i++) {
            all.add(i);
        }
        assertEquals(all, sorted);

        // The walk starts at 7 and must reach 19 new indexes before next returns false. That only
        // works if shuffle puts the current index first in the order. Any revisited index would
        // make played.add fail.
        Set<Integer> played = new HashSet<>(Collections.singleton(7));
        while (p.next(AUTOMATIC)) {
            assertTrue(played.add(p.getCurrentIndex()));
        }
        assertEquals(20, played.size());
    }

    @Test
    public void loaderSavesAndLoadsWholePlaylist() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Playlist p = list(3);
        // Every field set below must come back through the JSON file: an album, a live-stream
        // type, both modes, the shuffle order and the extras.
        p.id = "Audio157998/playlist_0";
        p.className = "C";
        p.folder = "sounds";
        p.items.get(1).album = "Album";
        p.items.get(2).trackType = AudioItem.TrackType.LIVE_STREAM;
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        p.setCurrentIndex(2);
        p.shuffle();
        p.extras = Collections.singletonMap("k", "v");
        Playlist.PlaylistLoader saver = new Playlist.PlaylistLoader(p);
        saver.save(context, "p.json");

        // A separate loader reads the file, and the Playlist(loader, context) constructor builds
        // the copy. The timestamp written at save must equal the one read back, and the current
        // index 2 must survive.
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(context, "p.json");
        Playlist q = new Playlist(loader, context);
        assertEquals(saver.timestamp, loader.timestamp);
        assertEquals(p.items, q.items);
        assertEquals(Arrays.asList(p.id, p.className, p.folder, p.shuffleMode, p.repeatMode, 2, p.shuffleOrder, p.extras),
                Arrays.asList(q.id, q.className, q.folder, q.shuffleMode, q.repeatMode, q.getCurrentIndex(), q.shuffleOrder, q.extras));
        // Loading a file that was never saved must throw FileNotFoundException; fail() catches any
        // quiet success.
        try {
            new Playlist.PlaylistLoader().load(context, "missing.json");
            fail();
        } catch (FileNotFoundException expected) {
        }
    }

    @Test
    public void samePlaylistMeansSameIdAndClassName() {
        Playlist a = list(1);
        a.id = "x";
        a.className = "C";
        Playlist b = list(2);
        b.id = "x";
        b.className = "C";
        // Sameness ignores the items (one versus two here) and needs both the id and the class
        // name to match. Null is never the same playlist.
        assertTrue(a.isSamePlaylist(b));
        b.className = "D";
        assertFalse(a.isSamePlaylist(b));
        b.className = "C";
        b.id = "y";
        assertFalse(a.isSamePlaylist(b));
        assertFalse(a.isSamePlaylist(null));
    }
}
