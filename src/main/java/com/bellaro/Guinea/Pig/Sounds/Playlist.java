/*
 * Holds one playlist's items and playback position, and decides where playback moves. next and
 * previous walk playOrder, which is either the natural index order or shuffleOrder; shuffleOrder
 * is remade whenever its size stops matching the items. PlaylistExpander builds a Playlist from
 * parallel track arrays, either at once or on a worker thread that can cancel it. PlaylistLoader
 * writes a Playlist to a JSON file in app storage and reads it back, and the package-private
 * constructor then takes over the loaded fields. currentIndex is the only position state.
 */
package com.bellaro.Guinea.Pig.Sounds;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * An ordered list of audio items with a current index, a shuffle order and the shuffle and repeat
 * modes that decide where next() and previous() go.
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ExpandMode { AUTOMATIC }

    /**
     * MANUAL is a user's Next or Prev. AUTOMATIC is the player moving on at the end of a track.
     */
    public enum AdvanceReason { MANUAL, AUTOMATIC }

    public String id;
    public String name;
    public String title;
    public String folder;
    public String className;
    /**
     * size() and getItem treat a null list as empty.
     */
    public List<AudioItem> items = new ArrayList<>();
    /**
     * A permutation of item indexes used in SHUFFLE mode. It is null until shuffle() runs.
     */
    public List<Integer> shuffleOrder;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ExpandMode expandMode = ExpandMode.AUTOMATIC;
    public PlaylistExpander.Source source;
    public AudioService.State playerState = AudioService.State.Stopped;
    /**
     * These three maps go through save and load as string-to-string JSON objects, and a null map
     * comes back as null.
     */
    public Map<String, String> metadata;
    public Map<String, String> options;
    public Map<String, String> extras;

    /**
     * -1 means no track has been chosen yet.
     */
    private int currentIndex = -1;

    public Playlist() {
    }

    /**
     * Takes over the playlist that the loader read from its file. The context is not needed for
     * that, since the file holds every field.
     */
    Playlist(PlaylistLoader loader, Context context) {
        // Fields are taken over by reference, so the new Playlist shares its items list and maps
        // with the loader's playlist.
        Playlist read = loader.playlist;
        // A loader that never loaded leaves this playlist at its defaults, with no track chosen.
        if (read != null) {
            id = read.id;
            name = read.name;
            title = read.title;
            folder = read.folder;
            className = read.className;
            items = read.items;
            shuffleOrder = read.shuffleOrder;
            shuffleMode = read.shuffleMode;
            repeatMode = read.repeatMode;
            expandMode = read.expandMode;
            source = read.source;
            playerState = read.playerState;
            metadata = read.metadata;
            options = read.options;
            extras = read.extras;
            currentIndex = read.currentIndex;
        }
    }

    /**
     * The rule: a list is expandable when any of its track files is a remote address (http or
     * https). Such a list goes through the playlist manager, which keeps a saved copy. A list of
     * packaged sounds is built at once from the resource arrays.
     */
    static boolean isExpandable(Context context) {
        // The loop stops at the first remote file. An empty array gives false.
        for (String file : context.getResources().getStringArray(R.array.Audio157998_track_files)) {
            if (new AudioItem(file, null, null, null).isRemote()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Nothing says what a playlist must be checked for, so this checks nothing. Its one caller
     * ignores any result.
     */
    static void verify() {
    }

    public int size() {
        return (items != null) ? items.size() : 0;
    }

    public boolean isValidIndex(int index) {
        return (index >= 0) && (index < size());
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * There is no range check here. An out-of-range index is stored as given, and getCurrentItem
     * then returns null.
     */
    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public boolean isCurrentIndex(int index) {
        // -1 is never treated as current, even while currentIndex is -1.
        return (index != -1) && (index == currentIndex);
    }

    public AudioItem getItem(int index) {
        // Out-of-range indexes, -1 included, give null rather than an exception.
        return isValidIndex(index) ? items.get(index) : null;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public String getItemUri(int index) {
        AudioItem item = getItem(index);
        return (item != null) ? item.uri : null;
    }

    /**
     * Same id and class name: two instances of one list, such as a reloaded copy.
     */
    public boolean isSamePlaylist(Playlist other) {
        // Two lists with a null id and a null class name count as the same, because
        // ObjectUtils.equal treats two nulls as equal.
        return (other != null) && ObjectUtils.equal(id, other.id)
                && ObjectUtils.equal(className, other.className);
    }

    /**
     * Makes a new random order of all indexes. The current track, if any, is put first, so playing
     * on from it covers every track once.
     */
    public void shuffle() {
        // For example, with three items and current index 2, a shuffled [1, 2, 0] becomes [2, 1,
        // 0].
        List<Integer> order = indexes();
        Collections.shuffle(order);
        if (isValidIndex(currentIndex)) {
            // Integer.valueOf makes this a removal by value; remove(int) would remove by position.
            order.remove(Integer.valueOf(currentIndex));
            order.add(0, currentIndex);
        }
        shuffleOrder = order;
    }

    /**
     * The order that next() and previous() walk: the shuffle order in SHUFFLE mode (made anew when
     * it no longer fits the items), otherwise the items' own order.
     */
    private List<Integer> playOrder() {
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            // A stale order, such as one saved for four items when there are now five, is replaced
            // on the spot. This means playOrder can change shuffleOrder as a side effect.
            if ((shuffleOrder == null) || (shuffleOrder.size() != size())) {
                shuffle();
            }
            return shuffleOrder;
        }
        // In SEQUENTIAL mode a fresh list is built on each call, and shuffleOrder is kept but not
        // used.
        return indexes();
    }

    /**
     * All indexes in the items' own order.
     */
    private List<Integer> indexes() {
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < size(); i++) {
            order.add(i);
        }
        return order;
    }

    /**
     * Moves to the next track. With no current track it goes to the first of the order. Past the
     * end it wraps only in ALL_TRACKS. An AUTOMATIC advance in ONE_TRACK keeps the track.
     *
     * @return false when the index could not move on.
     */
    public boolean next(AdvanceReason reason) {
        if (size() == 0) {
            return false;
        }
        // This check comes before the order is built, so replaying one track never triggers a
        // reshuffle. A MANUAL next still moves on in ONE_TRACK.
        if ((reason == AdvanceReason.AUTOMATIC) && (repeatMode == RepeatMode.ONE_TRACK)
                && isValidIndex(currentIndex)) {
            return true;
        }
        List<Integer> order = playOrder();
        // With no current track, indexOf gives -1, so position + 1 is 0 and the first of the order
        // is chosen. Example: with order [2, 0, 1] and current 0, position 1 moves to 1. From 1,
        // position 2 is the last, and only ALL_TRACKS wraps to 2.
        int position = order.indexOf(currentIndex);
        if (position + 1 < order.size()) {
            currentIndex = order.get(position + 1);
            return true;
        }
        if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = order.get(0);
            return true;
        }
        // With repeat OFF or ONE_TRACK, currentIndex stays on the last track.
        return false;
    }

    /**
     * Moves to the previous track, wrapping to the last one only in ALL_TRACKS. With no current
     * track it goes to the first of the order.
     *
     * @return false when the index could not move back.
     */
    public boolean previous() {
        if (size() == 0) {
            return false;
        }
        List<Integer> order = playOrder();
        int position = order.indexOf(currentIndex);
        // A current index missing from the order, such as -1, starts at the first of the order,
        // not the last.
        if (position < 0) {
            currentIndex = order.get(0);
            return true;
        }
        if (position > 0) {
            currentIndex = order.get(position - 1);
            return true;
        }
        // ONE_TRACK does not wrap backward; only ALL_TRACKS does.
        if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = order.get(order.size() - 1);
            return true;
        }
        return false;
    }

    /**
     * Builds a playlist from the four track arrays: files, titles, descriptions and types. The
     * files array sets the length; a missing title, description or type is left empty.
     */
    public static class PlaylistExpander {

        public enum Source { RESOURCES }

        public enum ExpandState { PENDING, RUNNING, FINISHED, CANCELLED }

        public String id;
        public String name;
        public String className;
        public Source source;
        public ExpandMode expandMode = ExpandMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public Map<String, String> metadata;
        public Map<String, String> options;
        public Map<String, String> extras;
        /**
         * The field is volatile because cancel() may run on a thread other than the one running
         * expand().
         */
        public volatile ExpandState state = ExpandState.PENDING;

        /**
         * This list is copied into each built playlist, so a later expansion does not change
         * playlists built earlier.
         */
        private final List<AudioItem> tracks = new ArrayList<>();

        /**
         * The activity's form. The arrays are handed over by setTracks, so nothing is read from
         * the context here.
         */
        public PlaylistExpander(Context context) {
        }

        /**
         * The manager's form, for the list it expands.
         */
        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /**
         * Builds the tracks at once.
         */
        public PlaylistExpander setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // Clearing first makes a second call replace the tracks rather than add to them.
            tracks.clear();
            addTracks(files, titles, descriptions, types);
            return this;
        }

        /**
         * Does the same work as setTracks on the manager's worker thread, stopping early when
         * cancel() is called from another thread.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            // A cancel that arrives before expand starts makes the call do nothing.
            if (state == ExpandState.CANCELLED) {
                return this;
            }
            state = ExpandState.RUNNING;
            tracks.clear();
            addTracks(files, titles, descriptions, types);
            // The state moves to FINISHED only if no cancel came in meanwhile. A cancelled run
            // stays CANCELLED, and build() then returns null, so its partial tracks are never
            // used.
            if (state == ExpandState.RUNNING) {
                state = ExpandState.FINISHED;
            }
            return this;
        }

        private void addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // The files array alone bounds the loop, and a null files array adds nothing.
            for (int i = 0; (files != null) && (i < files.length); i++) {
                // The flag is checked before each track, so a cancel stops the loop within one
                // item.
                if (state == ExpandState.CANCELLED) {
                    return;
                }
                tracks.add(new AudioItem(files[i], valueAt(titles, i), valueAt(descriptions, i),
                        AudioItem.TrackType.fromName(valueAt(types, i))));
            }
        }

        private static String valueAt(String[] array, int index) {
            // For example, with five files and three titles, items 3 and 4 get an empty title.
            return ((array != null) && (index < array.length)) ? array[index] : "";
        }

        /**
         * @return the playlist, or null once cancelled
         */
        public Playlist build() {
            if (isCancelled()) {
                return null;
            }
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.name = name;
            playlist.className = className;
            playlist.source = source;
            playlist.expandMode = expandMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.metadata = metadata;
            playlist.options = options;
            playlist.extras = extras;
            // The tracks are copied, so the expander can be reused without changing this playlist.
            playlist.items = new ArrayList<>(tracks);
            // This shuffle runs while currentIndex is still -1, so no track is put first.
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            return playlist;
        }

        public void cancel() {
            state = ExpandState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == ExpandState.CANCELLED;
        }
    }

    /**
     * Saves a whole playlist (items, modes, current index and the time of saving) as a JSON file in
     * the app's files folder, and reads one back.
     */
    public static class PlaylistLoader {

        public enum LoadState { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

        public volatile LoadState state = LoadState.PENDING;

        /**
         * When the file was saved, in milliseconds since the epoch.
         */
        public long timestamp;

        /**
         * Set by the saving constructor or by load. It is package-private so the Playlist
         * constructor can read it.
         */
        Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        /**
         * @throws java.io.FileNotFoundException when there is no such file
         * @throws IOException when it cannot be read or is not a playlist
         */
        public void load(Context context, String filename) throws IOException {
            // A loader cancelled before starting leaves the file unread and its state CANCELLED.
            if (isCancelled()) {
                return;
            }
            state = LoadState.RUNNING;
            String text;
            // try-with-resources closes the stream even when reading fails.
            try (InputStream in = context.openFileInput(filename)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    bytes.write(buffer, 0, count);
                }
                text = bytes.toString("UTF-8");
            }
            // A cancel during the read throws the text away, and playlist and timestamp keep their
            // old values.
            if (isCancelled()) {
                return;
            }
            try {
                JSONObject json = new JSONObject(text);
                // A file without a timestamp fails the same way as malformed JSON.
                timestamp = json.getLong("timestamp");
                playlist = fromJson(json);
                state = LoadState.FINISHED;
            } catch (JSONException | IllegalArgumentException e) {
                state = LoadState.FAILED;
                throw new IOException("Not a playlist file: " + filename, e);
            }
        }

        public void save(Context context, String filename) throws IOException {
            state = LoadState.RUNNING;
            // The time is taken before writing, so timestamp changes even if the write fails.
            timestamp = System.currentTimeMillis();
            // MODE_PRIVATE replaces any existing file of the same name instead of appending.
            try (FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                JSONObject json = toJson(playlist);
                json.put("timestamp", timestamp);
                out.write(json.toString().getBytes("UTF-8"));
                state = LoadState.FINISHED;
            } catch (JSONException e) {
                state = LoadState.FAILED;
                throw new IOException("Unable to write playlist " + filename, e);
            }
        }

        private static JSONObject toJson(Playlist p) throws JSONException {
            JSONObject json = new JSONObject();
            json.put("id", p.id);
            json.put("name", p.name);
            json.put("title", p.title);
            json.put("folder", p.folder);
            json.put("className", p.className);
            json.put("shuffleMode", p.shuffleMode.name());
            json.put("repeatMode", p.repeatMode.name());
            json.put("expandMode", p.expandMode.name());
            if (p.source != null) {
                json.put("source", p.source.name());
            }
            json.put("playerState", p.playerState.name());
            // currentIndex and shuffleOrder are saved as they are, so loading restores the same
            // position and order.
            json.put("currentIndex", p.currentIndex);
            // With no shuffle order the key is left out, and it loads back as null.
            if (p.shuffleOrder != null) {
                json.put("shuffleOrder", new JSONArray(p.shuffleOrder));
            }
            // A null map is put as null, which leaves the key out of the JSON object.
            json.put("metadata", mapToJson(p.metadata));
            json.put("options", mapToJson(p.options));
            json.put("extras", mapToJson(p.extras));
            JSONArray items = new JSONArray();
            for (AudioItem item : p.items) {
                JSONObject entry = new JSONObject();
                entry.put("uri", item.uri);
                entry.put("title", item.title);
                entry.put("description", item.description);
                entry.put("album", item.album);
                entry.put("artist", item.artist);
                entry.put("year", item.year);
                entry.put("trackType", item.trackType.name());
                items.put(entry);
            }
            json.put("items", items);
            return json;
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            Playlist p = new Playlist();
            // Text fields are optional and default to null. The modes, playerState, currentIndex
            // and items keys are required and throw JSONException when absent.
            p.id = json.optString("id", null);
            p.name = json.optString("name", null);
            p.title = json.optString("title", null);
            p.folder = json.optString("folder", null);
            p.className = json.optString("className", null);
            p.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            p.expandMode = ExpandMode.valueOf(json.getString("expandMode"));
            if (json.has("source")) {
                p.source = PlaylistExpander.Source.valueOf(json.getString("source"));
            }
            p.playerState = AudioService.State.valueOf(json.getString("playerState"));
            // A stored -1 keeps no track chosen.
            p.currentIndex = json.getInt("currentIndex");
            JSONArray order = json.optJSONArray("shuffleOrder");
            if (order != null) {
                p.shuffleOrder = new ArrayList<>();
                for (int i = 0; i < order.length(); i++) {
                    p.shuffleOrder.add(order.getInt(i));
                }
            }
            p.metadata = jsonToMap(json.optJSONObject("metadata"));
            p.options = jsonToMap(json.optJSONObject("options"));
            p.extras = jsonToMap(json.optJSONObject("extras"));
            JSONArray items = json.getJSONArray("items");
            for (int i = 0; i < items.length(); i++) {
                JSONObject entry = items.getJSONObject(i);
                // Items are added, in file order, to the list the new Playlist already holds.
                AudioItem item = new AudioItem(entry.optString("uri", null), entry.optString("title", null),
                        entry.optString("description", null),
                        AudioItem.TrackType.valueOf(entry.getString("trackType")));
                item.album = entry.optString("album", null);
                item.artist = entry.optString("artist", null);
                item.year = entry.optString("year", null);
                p.items.add(item);
            }
            return p;
        }

        private static JSONObject mapToJson(Map<String, String> map) {
            return (map != null) ? new JSONObject(map) : null;
        }

        private static Map<String, String> jsonToMap(JSONObject json) throws JSONException {
            if (json == null) {
                return null;
            }
            Map<String, String> map = new HashMap<>();
            Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                map.put(key, json.getString(key));
            }
            return map;
        }
    }
}
