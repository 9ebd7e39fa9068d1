/*
 * Plays a Playlist in the background with one MediaPlayer, taking commands from intents through
 * onStartCommand and from bound clients through public methods, and answering only with local
 * broadcasts. PLAY goes through play to playTrack, which builds a fresh player, points it at an
 * asset, a cached file or a URL, and prepares it asynchronously; onPrepared applies any resume
 * position and starts it, and onCompletion advances through the list. Every state change passes
 * through setState. A PLAY naming another playlist waits in the pending fields until the static
 * hand-over delivers that playlist on the main thread.
 */
package com.bellaro.Guinea.Pig.Sounds;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;

/**
 * Plays the tracks of a {@link Playlist} with a {@link MediaPlayer}.
 * <ul>
 * <li>clients bind to it through a {@link ServiceBinder} and hand it the playlist to play</li>
 * <li>it is driven by the PLAY, PAUSE, STOP, PREVIOUS and NEXT intents sent to onStartCommand</li>
 * <li>it reports each state change, track change, seek and error through local broadcasts</li>
 * </ul>
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * The player states. Broadcasts carry the state by name, and receivers read it back with
     * valueOf, so renaming a constant breaks them.
     */
    public enum State {
        Stopped,
        /**
         * Lasts from prepareAsync until onPrepared; getPosition, getDuration and seekTo treat it
         * as not active.
         */
        Preparing,
        Playing,
        Paused
    }

    /**
     * START only updates activePlayerType, but like every command it marks the service started, so
     * later playback runs in the foreground.
     */
    private static final String ACTION_START = "com.bellaro.Guinea.Pig.Sounds.audio.action.START";
    private static final String ACTION_PLAY = "com.bellaro.Guinea.Pig.Sounds.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.bellaro.Guinea.Pig.Sounds.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.bellaro.Guinea.Pig.Sounds.audio.action.STOP";
    private static final String ACTION_PREVIOUS = "com.bellaro.Guinea.Pig.Sounds.audio.action.PREVIOUS";
    private static final String ACTION_NEXT = "com.bellaro.Guinea.Pig.Sounds.audio.action.NEXT";

    private static final String BROADCAST_STATE_CHANGED =
            "com.bellaro.Guinea.Pig.Sounds.broadcast.STATE_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED =
            "com.bellaro.Guinea.Pig.Sounds.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED =
            "com.bellaro.Guinea.Pig.Sounds.broadcast.POSITION_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED =
            "com.bellaro.Guinea.Pig.Sounds.broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = "com.bellaro.Guinea.Pig.Sounds.broadcast.ERROR";

    private static final String EXTRA_TRACK_INDEX = "com.bellaro.Guinea.Pig.Sounds.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "com.bellaro.Guinea.Pig.Sounds.extra.PLAYER_TYPE";
    private static final String EXTRA_PLAYLIST_ID = "com.bellaro.Guinea.Pig.Sounds.extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT =
            "com.bellaro.Guinea.Pig.Sounds.extra.PLAYLIST_LOAD_INTENT";
    private static final String EXTRA_TITLE = "com.bellaro.Guinea.Pig.Sounds.extra.TITLE";
    private static final String EXTRA_STATE = "com.bellaro.Guinea.Pig.Sounds.extra.STATE";
    private static final String EXTRA_NOW_PLAYING_TEXT =
            "com.bellaro.Guinea.Pig.Sounds.extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_SEEK_POSITION = "com.bellaro.Guinea.Pig.Sounds.extra.SEEK_POSITION";
    private static final String EXTRA_ERROR_MESSAGE = "com.bellaro.Guinea.Pig.Sounds.extra.ERROR_MESSAGE";

    /**
     * The cache the activity registers. A remote track downloaded into it is played from its file.
     */
    private static final String CACHE_FILENAME = "audio_cache.dat";

    private static final String NOTIFICATION_CHANNEL = "audio_player";
    /**
     * Every startForeground call uses this id, so each one replaces the single notification and
     * updates its title.
     */
    private static final int NOTIFICATION_ID = 1;

    /**
     * The running instance, so the static playlist hand-overs can reach it. Set in onCreate and
     * cleared in onDestroy.
     */
    private static WeakReference<AudioService> runningService;

    /**
     * Index of the {@link PlayerType} in use; the activity sets 0 (STREAM) whenever it takes over.
     * PLAY intents set it from their PLAYER_TYPE extra, and state broadcasts carry it.
     */
    public int activePlayerType = 0;

    /**
     * Null when no track is loaded. playTrack makes a new instance for every track, so the
     * callbacks compare their argument with this field to drop events from older players.
     */
    private MediaPlayer player;
    /**
     * Changed only through setState, which keeps the playlist copy, the broadcasts and the
     * foreground status in step with it.
     */
    private State state = State.Stopped;
    /**
     * May be null; play, PREVIOUS, NEXT and completion then do nothing beyond stopping.
     */
    private Playlist playlist;

    /**
     * The item last given to the player. It can differ from the playlist's current item when a
     * client hands over another instance of the list.
     */
    private AudioItem currentItem;

    /**
     * True while the player reads the track from its URL rather than from a local file.
     */
    private boolean streaming;

    /**
     * When set, a track starts at the resume position its cache entry holds. The activity clears
     * it whenever it starts playback itself.
     */
    private boolean autoResume = true;

    /**
     * True once onStartCommand has run, so the service must stay in the foreground while playing.
     */
    private boolean started;

    /**
     * A PLAY for a playlist the service does not hold waits here until the playlist manager hands
     * that playlist over. pendingPlaylistId is null when nothing waits.
     */
    private String pendingPlaylistId;
    /**
     * Only meaningful while pendingPlaylistId is set; it goes back to -1 once the hand-over
     * arrives.
     */
    private int pendingIndex = -1;
    private String pendingTitle;

    /**
     * Set in onCreate; broadcast relies on it, so nothing may broadcast before onCreate has run.
     */
    private LocalBroadcastManager broadcastManager;
    private NotificationManager notificationManager;

    /**
     * The action constants are private, so clients build their command intents from these getters.
     */
    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    /**
     * Called by the playlist manager's worker thread once it has loaded a playlist. The playlist
     * is handed to the running service on the main thread.
     */
    public static void onPlaylistLoaded(final Playlist loaded) {
        handOver(loaded);
    }

    /**
     * Called by the playlist manager's worker thread once it has expanded a playlist. Handled like
     * a loaded playlist.
     */
    public static void onPlaylistExpanded(final Playlist expanded) {
        handOver(expanded);
    }

    /**
     * Posting to the main looper runs the hand-over on the thread that also runs onStartCommand
     * and the player callbacks, so it never interleaves with them.
     */
    private static void handOver(final Playlist newPlaylist) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // The reference is read when the runnable runs, not when it was posted; a playlist
                // that arrives while no service is alive is dropped.
                AudioService service = (runningService != null) ? runningService.get() : null;
                if (service != null) {
                    service.onPlaylistReady(newPlaylist);
                }
            }
        });
    }

    /**
     * Plays the waiting track once its playlist arrives. A playlist with another id, or one that
     * arrives while nothing waits, is ignored; the activity hands its own lists over.
     */
    private void onPlaylistReady(Playlist newPlaylist) {
        if ((newPlaylist == null) || (pendingPlaylistId == null)
                || !pendingPlaylistId.equals(newPlaylist.id)) {
            return;
        }
        // The pending fields are cleared before playTrack, so the now-playing text it broadcasts
        // is the new item's title rather than the waiting title.
        int index = pendingIndex;
        pendingPlaylistId = null;
        pendingIndex = -1;
        pendingTitle = null;

        // A list that lacks the track (such as one not expanded yet) leaves the service as it was
        if (newPlaylist.isValidIndex(index)) {
            // Replaces whatever playlist a client had set; from here on getPlaylist returns the
            // handed-over instance.
            setPlaylist(newPlaylist);
            playTrack(index);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Oreo+ apps have to have a notification channel for showing notifications.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL,
                    getString(R.string.audio_player_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            // no notification badge
            channel.setShowBadge(false);
            // no vibration
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        runningService = new WeakReference<AudioService>(this);
    }

    @Override
    public void onDestroy() {
        // Releasing here also covers a service destroyed without a STOP, such as a bound one whose
        // clients unbound while it was paused.
        releasePlayer();
        // A newer instance may already have overwritten the reference; it is cleared only while it
        // still points at this one.
        if ((runningService != null) && (runningService.get() == this)) {
            runningService = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Set for any intent, even one with an unknown action.
        started = true;
        String action = (intent != null) ? intent.getAction() : null;

        if (ACTION_PLAY.equals(action)) {
            // Keeps the previous type when the extra is absent.
            activePlayerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, activePlayerType);

            // -1 (no current track) is worked out by play, or is the first track of a list to load
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, (playlist != null) ? playlist.getCurrentIndex() : -1);

            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            // A PLAY without a playlist id, or with the id of the held playlist, plays from the
            // held playlist.
            if ((playlistId != null) && ((playlist == null) || !playlistId.equals(playlist.id))) {
                // Not our playlist: have the manager load it, and play once it is handed over
                pendingPlaylistId = playlistId;
                pendingIndex = Math.max(index, 0);
                // Shown as the now-playing text while the list loads, before the track's own title
                // is known.
                pendingTitle = intent.getStringExtra(EXTRA_TITLE);

                PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
                // With no load intent nothing is asked to load, and the PLAY waits until a
                // playlist with that id is handed over.
                if (loadIntent != null) {
                    try {
                        loadIntent.send();
                    } catch (PendingIntent.CanceledException e) {
                        e.printStackTrace();
                    }
                }
            } else {
                play(index);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREVIOUS.equals(action)) {
            // previous returns false when the playlist did not move, and then nothing is played or
            // announced.
            if ((playlist != null) && playlist.previous()) {
                moveToCurrentTrack();
            }
        } else if (ACTION_NEXT.equals(action)) {
            if ((playlist != null) && playlist.next(Playlist.AdvanceReason.MANUAL)) {
                moveToCurrentTrack();
            }
        } else if (ACTION_START.equals(action)) {
            activePlayerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, activePlayerType);
        }

        // Not sticky: after killing the process the system does not bring the service back unless
        // start intents are still pending.
        return START_NOT_STICKY;
    }

    /**
     * After PREVIOUS or NEXT moved the playlist: plays the new current track, unless stopped. When
     * stopped only the marked track moves, and the state is announced again so clients redraw it.
     */
    private void moveToCurrentTrack() {
        if (state == State.Stopped) {
            broadcast(new Intent(BROADCAST_TRACK_CHANGED));
            broadcastState();
        } else {
            playTrack(playlist.getCurrentIndex());
        }
    }

    /**
     * Resumes when paused on that very track; otherwise starts the track from the beginning.
     */
    private void play(int index) {
        if (playlist == null) {
            return;
        }
        // No current track (-1) plays from the first one of the play order, which in SHUFFLE mode
        // is the first of the shuffle order, so playing on covers every track once
        if (index < 0) {
            // Resetting to -1 first makes next start from before the first track, whatever index
            // was current before.
            playlist.setCurrentIndex(-1);
            playlist.next(Playlist.AdvanceReason.MANUAL);
            index = playlist.getCurrentIndex();
        }
        // Resuming needs both the same index and the same item. A handed-over list holding a
        // different track at that index therefore starts that track afresh instead of resuming the
        // old audio.
        if ((state == State.Paused) && (player != null) && playlist.isCurrentIndex(index)
                && AudioItem.isSameItem(playlist.getItem(index), currentItem)) {
            player.start();
            setState(State.Playing);
        } else {
            // A chosen track heads a new shuffle order, so playing on from it covers every track once
            if (playlist.shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.setCurrentIndex(index);
                playlist.shuffle();
            }
            playTrack(index);
        }
    }

    /**
     * Starts the given track of the playlist from a fresh player. Clients hear of it in this
     * order: TRACK_CHANGED, NOW_PLAYING_TEXT_CHANGED, STATE_CHANGED Preparing, and STATE_CHANGED
     * Playing once the player is prepared.
     */
    private void playTrack(int index) {
        if ((playlist == null) || !playlist.isValidIndex(index)) {
            return;
        }
        // Any previous player is released first; callbacks from it then fail the comparison with
        // the new player field and are ignored.
        releasePlayer();

        // The playlist's current index and currentItem are updated before the broadcasts, so
        // receivers that read them see the new track.
        playlist.setCurrentIndex(index);
        currentItem = playlist.getItem(index);

        broadcast(new Intent(BROADCAST_TRACK_CHANGED));
        Intent textIntent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        textIntent.putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText());
        broadcast(textIntent);

        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);

        try {
            setDataSource(player, currentItem);
            // Preparing is set only after setDataSource succeeded; a failure skips it and goes
            // straight to fail, which broadcasts Stopped and then the error.
            setState(State.Preparing);
            player.prepareAsync();
        } catch (IOException | IllegalArgumentException | IllegalStateException | SecurityException e) {
            e.printStackTrace();
            fail();
        }
    }

    /**
     * Points the player at the item: an asset is read from the app's assets (inside the playlist
     * folder when it has one), a remote item from its downloaded file in the cache when there is
     * one, and otherwise streamed from its URL.
     */
    private void setDataSource(MediaPlayer mediaPlayer, AudioItem item) throws IOException {
        if (item.isAsset()) {
            String folder = playlist.folder;
            // For example, folder "sounds" and uri "squeak.mp3" open the asset
            // "sounds/squeak.mp3"; a null or empty folder opens "squeak.mp3".
            String path = ((folder != null) && (folder.length() > 0)) ? folder + "/" + item.uri : item.uri;
            // openFd needs the asset to be stored uncompressed in the package; otherwise it throws
            // and the track fails.
            AssetFileDescriptor fd = getAssets().openFd(path);
            try {
                mediaPlayer.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            } finally {
                // The player keeps its own copy of the descriptor
                fd.close();
            }
            streaming = false;
        } else {
            String localPath = getDownloadedPath(item.uri);
            if (localPath != null) {
                mediaPlayer.setDataSource(localPath);
                streaming = false;
            } else {
                mediaPlayer.setDataSource(item.uri);
                // A non-asset item that isRemote does not accept is not counted as streaming, even
                // though it is read from its uri.
                streaming = item.isRemote();
            }
        }
    }

    /**
     * @return the path of the url's downloaded file in the cache, or null when it has none
     */
    private String getDownloadedPath(String url) {
        AudioCacheMap cache = AudioCacheService.getCache(CACHE_FILENAME);
        // The entry must exist and be marked downloaded, and its file must still be on disk; an
        // empty path or a deleted file falls back to the URL.
        if ((cache != null) && cache.isCached(url) && cache.getItem(url).downloaded) {
            String path = cache.getPath(url);
            if ((path.length() > 0) && new File(path).exists()) {
                return path;
            }
        }
        return null;
    }

    private void pause() {
        // A pause during Preparing does nothing, so the track still starts once it is prepared.
        if ((state == State.Playing) && (player != null)) {
            player.pause();
            setState(State.Paused);
        }
    }

    /**
     * Releases the player and leaves the started state; a bound service lives on until its
     * clients unbind.
     */
    private void stop() {
        releasePlayer();
        setState(State.Stopped);
        // Cleared so that a track a bound client starts later does not call startForeground.
        started = false;
        stopSelf();
    }

    /**
     * The player failed on the current track: stop, then report it. The error goes out after the
     * Stopped state, whose receivers clear the now-playing line the message is shown on.
     */
    private void fail() {
        String message = getString(R.string.audio_player_error, getNowPlayingText());
        stop();

        Intent intent = new Intent(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcast(intent);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // A player replaced or stopped while preparing is ignored
        if ((mediaPlayer != player) || (state != State.Preparing)) {
            return;
        }
        // The resume position is looked up by the item's uri; a position of 0 or less starts the
        // track from the beginning.
        if (autoResume && (currentItem != null)) {
            AudioCacheMap cache = AudioCacheService.getCache(CACHE_FILENAME);
            if ((cache != null) && cache.isCached(currentItem.uri)) {
                long resumePosition = cache.getItem(currentItem.uri).resumePosition;
                if (resumePosition > 0) {
                    mediaPlayer.seekTo((int) resumePosition);
                }
            }
        }
        // The player is prepared by now, so seekTo followed at once by start is valid.
        mediaPlayer.start();
        setState(State.Playing);
    }

    /**
     * Advances by the playlist's modes: ONE_TRACK replays the track, ALL_TRACKS wraps to the
     * first one, and OFF stops after the last.
     */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        if (mediaPlayer != player) {
            return;
        }
        // next picks the following track by the repeat mode. When it returns false the list has
        // ended, and stop releases the player and leaves the foreground.
        if ((playlist != null) && playlist.next(Playlist.AdvanceReason.AUTOMATIC)) {
            playTrack(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        // Errors from an older player are ignored and do not stop the current one.
        if (mediaPlayer == player) {
            fail();
        }
        // Handled, so the player does not call onCompletion as well
        return true;
    }

    /**
     * Sets the state, marks it on the playlist, tells clients and puts the service in or out of
     * the foreground.
     */
    private void setState(State newState) {
        state = newState;
        if (playlist != null) {
            // Clients that hold the same playlist instance can read the state from it without a
            // broadcast.
            playlist.playerState = newState;
        }
        broadcastState();

        if ((newState == State.Preparing) || (newState == State.Playing)) {
            // A service that is only bound and never started plays without a notification and
            // stays in the background.
            if (started) {
                startForeground(NOTIFICATION_ID, buildNotification());
            }
        } else {
            // true also removes the notification; Paused counts as out of the foreground just like
            // Stopped.
            stopForeground(true);
        }
    }

    private Notification buildNotification() {
        // Tapping the notification opens the activity, which learns where it came from
        Intent intent = new Intent(this, Audio157998.class);
        intent.putExtra("fromNotification", true);
        // SINGLE_TOP hands the intent to an instance already at the top through onNewIntent
        // instead of stacking a new one.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Made immutable where the platform offers the flag, so the receiver of the pending
            // intent cannot change its extras.
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }
        // Request code 0 with FLAG_UPDATE_CURRENT keeps reusing one pending intent and refreshes
        // its extras each time.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, flags);

        // Built anew on every startForeground, so the title follows the current track;
        // setOnlyAlertOnce keeps these updates silent.
        return new NotificationCompat.Builder(getApplicationContext(), NOTIFICATION_CHANNEL)
                .setContentTitle(getNowPlayingText())
                .setContentText(getString(R.string.audio_player_notification_playing))
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentIntent(contentIntent)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false)
                .build();
    }

    private void broadcastState() {
        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, state.name());
        // Every state broadcast carries the activePlayerType in force at that moment.
        intent.putExtra(EXTRA_PLAYER_TYPE, activePlayerType);
        broadcast(intent);
    }

    private void broadcast(Intent intent) {
        // IntentFilter requires every category of an intent to appear in the filter, so receivers
        // must list CATEGORY_DEFAULT to get these broadcasts.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    public void setPlaylist(Playlist playlist) {
        // Does not stop or restart playback. The next play or track change uses the new list, and
        // play resumes only if the new list's item matches currentItem.
        this.playlist = playlist;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * @return the item last given to the player, or null before the first track
     */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /**
     * @return the title of the current item; while a PLAY waits for its playlist, the title it
     * came with. Empty when there is neither.
     */
    public String getNowPlayingText() {
        String text = null;
        if (pendingPlaylistId != null) {
            text = pendingTitle;
        } else if (currentItem != null) {
            text = currentItem.title;
        }
        // Never null, so it can go straight into notification titles and format arguments.
        return (text != null) ? text : "";
    }

    public State getState() {
        return state;
    }

    public boolean isActive() {
        return (state == State.Playing) || (state == State.Paused);
    }

    public boolean isPlaying() {
        return state == State.Playing;
    }

    public boolean isPaused() {
        return state == State.Paused;
    }

    public boolean isStopped() {
        return state == State.Stopped;
    }

    /**
     * @return true while playing from a remote URL rather than an asset or a local file
     */
    public boolean isStreaming() {
        // The flag keeps its value after stop, so the state check is what hides it once stopped.
        return streaming && (state != State.Stopped);
    }

    /**
     * @return the position in the current track in milliseconds, or -1 when the player is not
     * prepared
     */
    public int getPosition() {
        // Preparing is excluded because the player has no valid position before onPrepared.
        if (isActive() && (player != null)) {
            return player.getCurrentPosition();
        }
        return -1;
    }

    /**
     * @return the length of the current track in milliseconds, or -1 when the player is not
     * prepared (a live stream's player also answers -1)
     */
    public int getDuration() {
        if (isActive() && (player != null)) {
            return player.getDuration();
        }
        return -1;
    }

    /**
     * Seeks the prepared player and tells clients the new position. Does nothing when stopped or
     * still preparing.
     */
    public void seekTo(int position) {
        if (isActive() && (player != null)) {
            // The broadcast carries the requested position rather than the player's, and it is
            // sent before the asynchronous seek completes.
            player.seekTo(position);

            Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
            intent.putExtra(EXTRA_SEEK_POSITION, position);
            broadcast(intent);
        }
    }

    public void setAutoResume(boolean autoResume) {
        // Read in onPrepared, so a change takes effect from the next track that is prepared.
        this.autoResume = autoResume;
    }

    public Playlist.RepeatMode getRepeatMode() {
        // These defaults are returned when no playlist is held, and setRepeatMode then does
        // nothing.
        return (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return (playlist != null) ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }
}
