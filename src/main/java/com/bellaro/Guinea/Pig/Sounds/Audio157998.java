/*
 * Shows one audio playlist as a RecyclerView list with transport controls, and drives playback by
 * sending start intents to a bound AudioService while an AudioCacheService tracks downloaded
 * copies. The playlist is either built at once from four parallel resource arrays or obtained from
 * Audio157998_PlaylistManager, which loads, expands and saves a JSON file and answers through
 * local broadcasts handled by PlaylistManagerReceiver. onStart binds both services and registers
 * three local receivers, and onStop undoes each of these, so the two methods must stay paired.
 * Shuffle and repeat modes live in shared preferences and are pushed to both the activity's
 * playlist and the service's. A per-track context menu opens a track-info dialog fed by background
 * lookups, sets a track as a system sound after permission steps, shares it, or manages its cached
 * download.
 */
package com.bellaro.Guinea.Pig.Sounds;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Serves as the click listener for the transport buttons and, through AudioListAdapter's two
 * listener interfaces, receives row taps and builds row context menus; refreshList passes this
 * activity to the adapter in all three roles.
 */
public class Audio157998 extends AndromoActivity implements View.OnClickListener,
        AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {

    /**
     * Codes 1 to 3 do two jobs: they go to ActivityCompat.requestPermissions, and they are kept in
     * pendingRequestCode, where requestStoragePermissionThenSet and onRequestPermissionsResult
     * turn them into a RingtoneManager sound type.
     */
    private static final int REQUEST_RINGTONE_PERMISSION = 1;
    private static final int REQUEST_NOTIFICATION_PERMISSION = 2;
    private static final int REQUEST_ALARM_PERMISSION = 3;
    /**
     * Used only with startActivityForResult for the system write-settings screen; onActivityResult
     * picks it out and resumes the pending sound request.
     */
    private static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;

    /**
     * Ids for the managed showDialog mechanism: GETTING_TRACK_INFO is the progress dialog shown
     * while a lookup runs, and TRACK_INFO shows the result once the trackInfo fields are filled.
     */
    static final int DIALOG_AUDIO_TRACK_INFO = 2;
    static final int DIALOG_AUDIO_GETTING_TRACK_INFO = 3;

    // Context menu group IDs
    private static final int AUDIO_SET_RINGTONE = Menu.FIRST;
    /**
     * Group ids for the row context menu; the item id of each entry carries the track index (see
     * onCreateContextMenu). With Menu.FIRST equal to 1 these are 1, 2, 3, 4 and 6, so they stay
     * clear of the literal groups 11 to 19 handled in onContextItemSelected.
     */
    private static final int AUDIO_SET_NOTIFICATION = Menu.FIRST + 1;
    private static final int AUDIO_SET_ALARM = Menu.FIRST + 2;
    private static final int AUDIO_SHARE = Menu.FIRST + 3;
    private static final int AUDIO_TRACK_INFO = Menu.FIRST + 5;

    private static boolean defaultEnabled = true;

    /**
     * One helper shared by every instance of the class; isParentReachable asks it whether the
     * toolbar's up navigation has a parent to go to.
     */
    private static AndromoActivity.NavigationHelper helper = new AndromoActivity.NavigationHelper();

    protected LinearLayoutManager layoutManager;
    /**
     * Position of this class within the activity_000_classes array, -1 until onCreate finds it;
     * the share actions pass it to ActivityTitles.getTitle to build fallback text.
     */
    int activityIndex = -1;

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared helper with the "material" key; the base activity decides what
        // to do with the answer.
        return helper.isParentReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The same array onCreate searches to find activityIndex.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio157998_activity_title);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The base onCreate runs first; everything below assumes the activity's views can be
        // looked up with findViewById.
        super.onCreate(savedInstanceState);

        // Must be set before onStart, which registers all three receivers with this manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio157998_activity_title);

        // The stub is inflated in place; with setInflatedId(View.NO_ID) the inflated view keeps
        // the id from its own layout instead of taking one from the stub. If inflation yields
        // nothing, the stub is hidden so no empty space is left.
        ViewStub musicStub = findViewById(R.id.music_controls);
        if (musicStub != null) {
            musicStub.setLayoutResource(R.layout.music_controls);
            musicStub.setInflatedId(View.NO_ID);
            View musicControls = musicStub.inflate();
            if (musicControls == null) {
                musicStub.setVisibility(View.GONE);
            }
        }

        // Play and pause are cached in fields because updatePlayPauseButtons later swaps their
        // visibility; both places look the view up lazily, so either may run first.
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            // Register the onClick listener.
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            // Register the onClick listener.
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null) {
            // Register the onClick listener.
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            // Register the onClick listener.
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            // Register the onClick listener.
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            // Register the onClick listener.
            repeatButton.setOnClickListener(this);
        }

        // The list view is required here: later code calls recyclerView.getAdapter() without a
        // null check. setHasFixedSize tells it that adapter changes never resize the view itself.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Find the position of this activity in the activity list
        if (activityIndex == -1) {
            String[] activityArray = getResources().getStringArray(R.array.activity_000_classes);
            String className = getClass().getName();
            String packageName = getPackageName() + ".";
            int length = activityArray.length;
            for (int index = 0; index < length; ++index) {
                if (className.equals(packageName + activityArray[index])) {
                    activityIndex = index;
                    break;
                }
            }
        }

        // restartLoad becomes true when a track-info lookup was still running when state was
        // saved; it makes the playlist load below ignore any cached copy.
        boolean restartLoad = false;
        if (savedInstanceState != null) {
            // Every key read here is written under the same name in onSaveInstanceState; a missing
            // key gives false, null or the stated default of 0.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

            lastHtml = savedInstanceState.getString("LastBad7Html");

            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                restartLoad = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // A restored status line is shown again right away, so the title does not flash blank
            // before the service connects.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // Index of a track to start automatically, -1 when the extra is absent; refreshList or
            // the audio connection consumes it once both the playlist and the service are present.
            autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        pendingAutoStart = false;

        // Three paths. When the manager is idle, an expandable playlist is requested from the
        // manager, and any other playlist is built here from resources and shown at once. When the
        // manager is busy, a fresh start only recomputes whether the refresh action is needed, and
        // an expansion in progress shows the progress action; the result then arrives as a
        // broadcast.
        if (!Audio157998_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this);
            if (playlistExpandable) {
                needRefreshAction = true;

                // A restored lookup or open info dialog forces a fresh load with age 0; otherwise
                // a saved file up to one day old is accepted: 24 * 60 * 60 * 1000 = 86,400,000 ms,
                // which fits in an int before being widened to long.
                long maxAgeMillis = (restartLoad || showingTrackInfo) ? 0 : (24 * 60 * 60 * 1000);
                loadPlaylist(maxAgeMillis);
            } else {
                // We have enough resources to create a playlist outright
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // The same id that expandPlaylist uses, so both ways of building this list give it
                // the same identity.
                expander.id = "Audio157998/playlist_0";
                expander.source = Playlist.PlaylistExpander.Source.RESOURCES;
                Resources res = getResources();
                expander.setTracks(res.getStringArray(R.array.Audio157998_track_files),
                        res.getStringArray(R.array.Audio157998_track_titles),
                        res.getStringArray(R.array.Audio157998_track_descriptions),
                        res.getStringArray(R.array.Audio157998_track_types));
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                // Modes come from preferences first (see getShuffleMode), so a choice made in an
                // earlier session carries over to the new playlist.
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.className = getClass().getName();
                playlist = expander.build();
                refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this);
                needRefreshAction = playlistExpandable;
            }
            if (Audio157998_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Set the hardware buttons to control the music
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load content ad
        ContentAdHelper.loadContentAd(this, findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
        // Color.WHITE means "take the color from the toolbar theme" (see applyTheme);
        // onToolbarSwatchReady applies the theme again once a palette color is known.
        applyTheme(Color.WHITE);
    }

    /**
     * Asks the manager service to load the playlist JSON, passing the accepted maximum age through
     * unchanged. The answer arrives as a PLAYLIST_LOADED broadcast, or as PLAYLIST_NOT_LOADED,
     * which makes the receiver expand the playlist from resources instead.
     */
    private void loadPlaylist(long maxAgeMillis) {
        // Start the service
        Intent playlistIntent = new Intent(
                "com.bellaro.Guinea.Pig.Sounds.Audio157998.PlaylistManager.action.LOAD", null, this,
                Audio157998_PlaylistManager.class);
        playlistIntent.putExtra("com.bellaro.Guinea.Pig.Sounds.PlaylistManager.extra.FILENAME",
                "Audio157998_playlist.json");
        playlistIntent.putExtra("com.bellaro.Guinea.Pig.Sounds.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(playlistIntent);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The user comes back from the system write-settings screen. Permission is read again with
        // canWriteSettings rather than taken from resultCode; if it is now granted and a sound
        // request is pending, the request moves on to the storage step, otherwise the pending pair
        // is dropped.
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS_PERMISSION:
                if (canWriteSettings()) {
                    if ((pendingRequestCode != -1) && (pendingTrackIndex != -1)) {
                        requestStoragePermissionThenSet(pendingRequestCode, pendingTrackIndex);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onClick(View view) {
        // Each action goes through an intent to the bound service's class; while audioService is
        // still null (not yet connected), play, pause and stop do nothing.
        if (view != null) {
            switch (view.getId()) {
                case R.id.play: {
                    // The service gets this activity's playlist first, so the play intent's
                    // TRACK_INDEX refers to positions in this list; with no playlist the index is
                    // 0.
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        // We're in the GUI now
                        audioService.activePlayerType = 0;

                        // This call may end up starting the service
                        Intent newIntent = new Intent(audioService.getPlayAction(), null, this,
                                audioService.getClass());
                        newIntent.putExtra("com.bellaro.Guinea.Pig.Sounds.extra.TRACK_INDEX",
                                playlist != null ? playlist.getCurrentIndex() : 0);
                        newIntent.putExtra("com.bellaro.Guinea.Pig.Sounds.extra.PLAYER_TYPE", 0);
                        startService(newIntent);

                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                }
                case R.id.pause: {
                    if (audioService != null) {
                        Intent newIntent = new Intent(audioService.getPauseAction(), null, this,
                                audioService.getClass());
                        startService(newIntent);
                    }
                    break;
                }
                case R.id.stop: {
                    if (audioService != null) {
                        Intent newIntent = new Intent(audioService.getStopAction(), null, this,
                                audioService.getClass());
                        startService(newIntent);
                    }
                    break;
                }
                case R.id.prev: {
                    // When the service is playing this playlist, the service moves to the previous
                    // track. Otherwise only the activity's own cursor moves and the list is
                    // redrawn, so the next Play press starts from the new current index.
                    if (isPlayingThisPlaylist()) {
                        Intent newIntent = new Intent(audioService.getPreviousAction(), null, this,
                                audioService.getClass());
                        startService(newIntent);
                    } else {
                        if (playlist != null) {
                            playlist.previous();

                            // Tell the adapter to re-draw the list
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast toast = Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG);
                            toast.show();
                        }
                    }
                    break;
                }
                case R.id.next: {
                    // Same split as prev: the service advances when it owns this playlist,
                    // otherwise the local cursor moves with a MANUAL reason.
                    if (isPlayingThisPlaylist()) {
                        Intent newIntent = new Intent(audioService.getNextAction(), null, this,
                                audioService.getClass());
                        startService(newIntent);
                    } else {
                        if (playlist != null) {
                            playlist.next(Playlist.AdvanceReason.MANUAL);

                            // Tell the adapter to re-draw the list
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast toast = Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG);
                            toast.show();
                        }
                    }
                    break;
                }
                // A two-way toggle: SEQUENTIAL goes to SHUFFLE, and any other mode goes back to
                // SEQUENTIAL; each switch shows a toast.
                case R.id.indicator_shuffle: {
                    Playlist.ShuffleMode shuffleMode = getShuffleMode();
                    if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                                getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                                getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                }
                // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, showing a toast
                // at each step.
                case R.id.indicator_repeat: {
                    Playlist.RepeatMode repeatMode = getRepeatMode();
                    switch (repeatMode) {
                        case OFF: {
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                    getString(R.string.repeating_current_song));
                            break;
                        }
                        case ONE_TRACK: {
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                    getString(R.string.repeating_all_songs));
                            break;
                        }
                        case ALL_TRACKS: {
                            setRepeatMode(Playlist.RepeatMode.OFF,
                                    getString(R.string.repeat_is_off));
                            break;
                        }
                    }
                    break;
                }
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Sets the time that appears below the progress bar.
     *
     * @param time The time to display
     */
    private void setCurrentTime(String time) {
        // The view is looked up once and cached; if the layout has no such view, the call does
        // nothing.
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Sets the time that appears to the right of the progress bar.
     *
     * @param time The time to display
     */
    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Sets the song title.
     *
     * @param title The song title to display.
     */
    private void setTrackTitle(String title) {
        // statusText is recorded before touching the view, so the text is still saved and compared
        // (against no_track in refreshControls and the receiver) even when no title view exists.
        statusText = title;

        if (titleView == null) {
            titleView = findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Shows/hides Play and Pause buttons based on the play and pause state.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        // Show pause button for our song only
        boolean showPause = isPlaying && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True for any non-null value that differs from lastHtml; null counts as not new.
     */
    private boolean isNewHtml(String html) {
        return ((html != null) && !html.equals(lastHtml));
    }

    /**
     * Clears the pending lookup first, so a later onSaveInstanceState does not store it and a
     * recreated activity does not start it again. The dialog work is posted to handler, which
     * belongs to the main thread because it was created with the activity.
     */
    private void showTrackInfo(final AudioItem item, final TrackData data) {
        pendingTask = null;
        pendingItem = null;

        // Show dialog
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_AUDIO_GETTING_TRACK_INFO);

                    // With no data, or the shared empty instance, only the item's title is shown
                    // and the status text is blank, so onPrepareDialog hides that section.
                    // Otherwise the current song is added after two line breaks when it is not
                    // empty, and the status text has six lines: online or offline (status non-zero
                    // means online), current and unique listeners, peak, maximum, and bitrate.
                    if ((data == null) || (data == TrackData.empty())) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        String eol = System.getProperty("line.separator");
                        trackInfoTitle = (data.getCurrentSong().length() > 0)
                                ? (item.title + eol + eol + data.getCurrentSong()) : item.title;

                        String on = getString(R.string.metadata_status_online);
                        String off = getString(R.string.metadata_status_offline);

                        trackInfoShoutcast =
                                ((data.status != 0) ? on : off) + eol +
                                        getString(R.string.metadata_current_listeners, data.currentListeners,
                                                data.uniqueListeners) + eol +
                                        getString(R.string.metadata_peak_listeners, data.peakListeners) + eol +
                                        getString(R.string.metadata_max_listeners, data.maxListeners) + eol +
                                        getString(R.string.metadata_bitrate, data.bitrate);
                    }
                    // Artist, album and year are blanked so their rows are hidden; the scroll
                    // position resets to the top, and showingTrackInfo must be set before
                    // showDialog, because onPrepareDialog fills the views only when it is true.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    infoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_AUDIO_TRACK_INFO);

                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Builds share text. A title gets a parenthesised list of whichever of album, artist and year
     * are non-empty, joined by ", ": title "Rain" with artist "Pip" only becomes "Rain (Pip)", and
     * with album "Calm" too it becomes "Rain (Calm, Pip)". A shareable URI is added after a space.
     * With no title, the bare URI is used instead. The result is always passed through the
     * listening_to format.
     */
    private String buildTrackTitle(AudioItem item) {
        String trackTitle = "";
        if (item != null) {
            if ((item.title != null) && (item.title.length() > 0)) {
                // Populate album, artist and year if they exist
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean hasAlbum = ((album != null) && (album.length() > 0));
                boolean hasArtist = ((artist != null) && (artist.length() > 0));
                boolean hasYear = ((year != null) && (year.length() > 0));

                if (hasAlbum || hasArtist || hasYear) {
                    trackTitle = item.title + " (";
                    if (hasAlbum) {
                        trackTitle += album;
                        if (hasArtist) {
                            trackTitle += ", " + artist;
                        }
                        if (hasYear) {
                            trackTitle += ", " + year;
                        }
                    } else if (hasArtist) {
                        trackTitle += artist;
                        if (hasYear) {
                            trackTitle += ", " + year;
                        }
                    } else if (hasYear) {
                        trackTitle += year;
                    }
                    trackTitle += ")";
                } else {
                    trackTitle = item.title;
                }

                if (item.hasShareableUri()) {
                    if (trackTitle.length() > 0) {
                        trackTitle += " ";
                    }
                    trackTitle += item.uri;
                }
            } else {
                String uri = item.uri;

                if ((uri != null) && (uri.length() > 0)) {
                    trackTitle = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, trackTitle);
    }

    /**
     * activeColor tints play, pause, prev, next and the three text views; inactiveColor, a dimmed
     * color computed against the toolbar background, tints the shuffle and repeat icons.
     * updateShuffleIcon and updateRepeatIcon later switch those icons to activeColor while a mode
     * is on.
     */
    private void applyTheme(int toolbarColor) {
        // Opaque white (Color.WHITE) means "use the theme". If the toolbar theme attribute
        // resolves to 0, activeColor keeps its previous value, which starts at 0xDFFFFFFF.
        if (toolbarColor == Color.WHITE) {
            int toolbar_theme_id = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbar_theme_id != 0) {
                int toolbarBgColor = ThemeUtils.getBackgroundColor(this, toolbar_theme_id);
                toolbarColor = ThemeUtils.getForegroundColor(toolbarBgColor);
                activeColor = toolbarColor;
            }
        } else {
            activeColor = toolbarColor;
        }

        inactiveColor = activeColor;

        // Without a toolbar theme, inactiveColor stays equal to activeColor, so the mode icons
        // look the same on and off.
        int toolbar_theme_id = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbar_theme_id != 0) {
            int toolbarBgColor = ThemeUtils.getBackgroundColor(this, toolbar_theme_id);
            inactiveColor = ThemeUtils.getInactiveColor(toolbarBgColor, activeColor);
        }

        ImageView playView = findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(activeColor);
        }

        TextView currentTimeView = findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(activeColor);
        }

        ImageView prevView = findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleView = findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeView = findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(activeColor);
        }
    }

    /**
     * SHUFFLE keeps the current drawable and uses the active tint; SEQUENTIAL and any other value
     * restore the plain shuffle drawable with the inactive tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL: {
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SHUFFLE: {
                    shuffleButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                default: {
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * OFF and unknown values show the plain repeat icon with the inactive tint; ONE_TRACK switches
     * to the repeat-one drawable; ALL_TRACKS keeps the plain drawable but with the active tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            switch (repeatMode) {
                case OFF: {
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK: {
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS: {
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    int colorPrimary = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
                    repeatButton.setColorFilter(colorPrimary);
                    repeatButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                default: {
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Brings the cache state of every playlist item in line with the files on disk and the player.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Owning activity, set by startCacheSync before execute; doInBackground reads its playlist
         * and services from the worker thread.
         */
        Audio157998 activity;

        /**
         * Returns a Boolean telling whether any cache entry was changed. With an audio service it
         * also updates playing, paused and stopped states; without one it only checks files on
         * disk. Each pass checks isCancelled, so onStop's cancel ends the loop early.
         */
        @Override
        protected final Object doInBackground(Object[] arr) {
            boolean changed = false;
            if ((activity.playlist != null) && (activity.cacheService != null)) {
                boolean active = false;
                // Files can be checked only while external storage is mounted, read-only included.
                // When it is not, foundFile stays false, so downloaded entries are unpinned and
                // DOWNLOADED entries are reset to NONE.
                String state = Environment.getExternalStorageState();
                if (Environment.MEDIA_MOUNTED.equals(state)
                        || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
                    active = true;
                }

                // Decides below whether entries left QUEUED are handed to the downloader again.
                boolean onWifi = ConnectivityChecker.isOnWifi();

                if (activity.audioService != null) {
                    boolean onThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());

                    // activeItem is the service's current item only when the service plays this
                    // same playlist; otherwise it is the empty placeholder, which in practice
                    // matches no row.
                    AudioItem activeItem = onThisPlaylist ?
                            activity.audioService.getCurrentItem() : AudioItem.empty();

                    int size = activity.playlist.size();
                    for (int index = 0; index < size; ++index) {
                        // Check for cancellation
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isPlaying = false;
                            // Rows are matched to the playing item by normalized URI, ignoring
                            // case, so small spelling differences in the same address still match.
                            if (activeItem != null) {
                                String itemUri = item.uri;
                                String activeUri = activeItem.uri;
                                if ((itemUri != null) && (activeUri != null)) {
                                    itemUri = AudioItem.normalizeUri(itemUri);
                                    activeUri = AudioItem.normalizeUri(activeUri);
                                    isPlaying = itemUri.equalsIgnoreCase(activeUri);
                                }
                            }

                            // First, check the cached file
                            if (activity.cacheService.isItemCached(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);

                                // A downloaded entry is kept only if cacheDirectory + "/" +
                                // filename exists; a missing file, or an empty saved name, unpins
                                // it. A DOWNLOADED status without the flag is settled the other
                                // way: pinned if the file is there, reset to NONE if not, and
                                // counted as a change in both cases.
                                if (cacheItem.downloaded) {
                                    // Downloaded file is gone, reset it
                                    boolean foundFile = false;
                                    if (active && (activity.cacheService != null)) {
                                        String savedFilename = cacheItem.filename;
                                        if ((savedFilename != null) && (savedFilename.length() > 0)) {
                                            String pathname = activity.cacheService.getCacheDirectory() + "/" + savedFilename;
                                            foundFile = new File(pathname).exists();
                                        }
                                    }
                                    if (!foundFile) {
                                        activity.cacheService.setItemPinned(uri, false);
                                        changed = true;
                                    }
                                } else {
                                    CacheItem.Status status = cacheItem.status;
                                    if (status == CacheItem.Status.DOWNLOADED) {
                                        // Match the downloaded flag with the file on disk
                                        boolean foundFile = false;
                                        if (active && (activity.cacheService != null)) {
                                            String savedFilename = cacheItem.filename;
                                            if ((savedFilename != null) && (savedFilename.length() > 0)) {
                                                String pathname = activity.cacheService.getCacheDirectory() + "/" + savedFilename;
                                                foundFile = new File(pathname).exists();
                                            }
                                        }
                                        if (foundFile) {
                                            activity.cacheService.setItemPinned(uri, true);
                                        } else {
                                            activity.cacheService.setItemStatus(uri, CacheItem.Status.NONE);
                                        }
                                        changed = true;
                                    }
                                }

                                // Three cases: a QUEUED remote, non-live track is queued again
                                // while on Wi-Fi; an entry marked PLAYING or STREAMING that is not
                                // this playlist's current item is set to STOPPED; every other
                                // entry is left as is.
                                CacheItem.Status status = cacheItem.status;
                                if (onWifi && (status == CacheItem.Status.QUEUED)) {
                                    if (item.isRemote() && (!item.trackType.isLiveStream())) {
                                        // Queue the download again
                                        activity.cacheService.downloadFileSimple(item.uri);
                                    }
                                } else if (!(status == CacheItem.Status.PLAYING ||
                                        status == CacheItem.Status.STREAMING) ||
                                        (onThisPlaylist && isPlaying)) {
                                    // Normal state
                                } else {
                                    // No longer playing
                                    activity.cacheService.setItemStatus(uri, CacheItem.Status.STOPPED);
                                    changed = true;
                                }
                            }

                            // Then check state of playing item
                            if (onThisPlaylist && isPlaying) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemStatus(uri, CacheItem.Status.STREAMING);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.Status.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(uri, CacheItem.Status.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without an audio service, only the on-disk checks run; play states are not
                    // touched.
                    int size = activity.playlist.size();
                    for (int index = 0; index < size; ++index) {
                        // Check for cancellation
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.cacheService.isItemCached(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);

                                if (cacheItem.downloaded) {
                                    // Downloaded file is gone, reset it
                                    boolean foundFile = false;
                                    if (active && (activity.cacheService != null)) {
                                        String savedFilename = cacheItem.filename;
                                        if ((savedFilename != null) && (savedFilename.length() > 0)) {
                                            String pathname = activity.cacheService.getCacheDirectory() + "/" + savedFilename;
                                            foundFile = new File(pathname).exists();
                                        }
                                    }
                                    if (!foundFile) {
                                        activity.cacheService.setItemPinned(uri, false);
                                        changed = true;
                                    }
                                } else {
                                    CacheItem.Status status = cacheItem.status;
                                    if (status == CacheItem.Status.DOWNLOADED) {
                                        // Match the downloaded flag with the file on disk
                                        boolean foundFile = false;
                                        if (active && (activity.cacheService != null)) {
                                            String savedFilename = cacheItem.filename;
                                            if ((savedFilename != null) && (savedFilename.length() > 0)) {
                                                String pathname = activity.cacheService.getCacheDirectory() + "/" + savedFilename;
                                                foundFile = new File(pathname).exists();
                                            }
                                        }
                                        if (foundFile) {
                                            activity.cacheService.setItemPinned(uri, true);
                                        } else {
                                            activity.cacheService.setItemStatus(uri, CacheItem.Status.NONE);
                                        }
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The list is redrawn only when the task was not cancelled and something changed.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed.booleanValue() && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() { }
    }

    @Override
    public final void onItemClick(int itemPosition) {
        if (itemPosition < 0) {
            return;
        }

        playTrack(itemPosition);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Moves the playlist cursor, then uses the same position in the adapter, since adapter rows
     * and playlist indices line up. The service takes this playlist with auto-resume off and plays
     * TRACK_INDEX. titleView is cleared so refreshControls takes the title from the service again.
     * If the service is not yet bound, the same intent is used to bind it, and onServiceConnected
     * then refreshes the controls.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? adapter.getItem(position) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                // We're in the GUI now
                audioService.activePlayerType = 0;
                audioService.setAutoResume(false);

                // This call may end up starting the service
                Intent newIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                newIntent.putExtra("com.bellaro.Guinea.Pig.Sounds.extra.TRACK_INDEX", position);
                startService(newIntent);

                titleView = null;
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(newIntent, audioConnection, Context.BIND_AUTO_CREATE);
                } else {
                    refreshControls();
                }
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs are created once per id and then reused; removeDialog drops the
        // instance, so the next showDialog builds a fresh one and runs onPrepareDialog again.
        Dialog dialog = null;
        switch (id) {
            case DIALOG_AUDIO_GETTING_TRACK_INFO: {
                String message = getString(R.string.getting_track_info);

                final ProgressDialog pDlg = new ProgressDialog(this);
                pDlg.setMessage(message);
                pDlg.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running lookup and forgets the item,
                // so its late result cannot open the info dialog.
                pDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_AUDIO_GETTING_TRACK_INFO);
                        }
                    }
                });
                dialog = pDlg;
                break;
            }
            case DIALOG_AUDIO_TRACK_INFO: {
                // Kept in infoView so onPrepareDialog, onSaveInstanceState and the helper methods
                // can reach the dialog's views.
                infoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(infoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // OK and cancel both clear showingTrackInfo, so a recreated
                                // activity does not bring the dialog back and onPrepareDialog
                                // stops filling it.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // For the progress dialog, preparing is what starts the lookup for pendingItem. There are
        // three routes: live streams use MetadataTask, assets are read through an asset file
        // descriptor, and other items go through UrlTrackInfoTask. Each ends in showTrackInfo or
        // in the TrackInfoCallbacks, both of which clear the pending state and open the result
        // dialog.
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_AUDIO_GETTING_TRACK_INFO: {
                final AudioItem item = pendingItem;
                if (item != null) {
                    // Live streams have no tags to read, so they get station metadata instead;
                    // when isNewHtml says the URI is not new, the dialog opens with empty data.
                    if (item.trackType.isLiveStream()) {
                        // Start loading content
                        if (isNewHtml(item.uri)) {
                            pendingItem = item;
                            MetadataTask task = new MetadataTask(
                                    new MetadataTask.MetadataTaskCallbacks() {
                                        @Override
                                        public void onMetadataResult(TrackData data) {
                                            showTrackInfo(item, data);
                                        }
                                    });
                            pendingTask = task;
                            task.execute(item.uri);
                        } else {
                            // Already have this page
                            showTrackInfo(item, TrackData.empty());
                        }
                        break;
                    }

                    pendingItem = item;
                    // Fills the dialog from the tag reader; an empty title falls back to the
                    // item's own title, and the status section stays hidden.
                    TrackInfoTask.TrackInfoCallbacks callbacks = new TrackInfoTask.TrackInfoCallbacks() {
                        @Override
                        public void onTrackInfoResult(String title, String album, String artist, String year) {
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_AUDIO_GETTING_TRACK_INFO);

                            trackInfoTitle = ((title != null) && (title.length() > 0)) ? title : item.title;
                            trackInfoAlbum = album;
                            trackInfoArtist = artist;
                            trackInfoYear = year;
                            trackInfoShoutcast = "";
                            trackInfoDescription = item.description;
                            infoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(DIALOG_AUDIO_TRACK_INFO);
                        }
                    };
                    if (item.isAsset()) {
                        AssetTrackInfoTask task = new AssetTrackInfoTask(callbacks);
                        pendingTask = task;
                        try {
                            String uri = item.uri;
                            // The asset path is the playlist folder plus "/" plus the URI, for
                            // example "sounds" and "a.mp3" give "sounds/a.mp3"; a null or empty
                            // folder gives "a.mp3". If the file cannot be opened, the dialog still
                            // opens, showing only the item's own title and description.
                            String folder = playlist.folder;
                            String path = ((folder != null) && !"".equals(folder)) ? folder + "/" + uri : uri;
                            task.execute(getAssets().openFd(path));
                        } catch (IOException e) {
                            e.printStackTrace();
                            pendingTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(item, TrackData.empty());
                                    }
                                });
                            }
                        }
                        break;
                    }
                    UrlTrackInfoTask task = new UrlTrackInfoTask(callbacks);
                    pendingTask = task;
                    task.execute(item.uri);
                } else {
                    // Nothing to load, just hide the dialog
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_AUDIO_GETTING_TRACK_INFO);
                            }
                        });
                    }
                }
                break;
            }

            case DIALOG_AUDIO_TRACK_INFO: {
                // Only runs while showingTrackInfo is set. Each section (artist, album, year,
                // station status, description) has a heading, a divider and a text view; all three
                // are shown when the value is non-empty and set to GONE otherwise, so no empty
                // headings appear.
                if (showingTrackInfo && (infoView != null)) {
                    TextView titleView = infoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        titleView.setText(
                                (trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle :
                                        getString(R.string.track_has_no_title));
                    }

                    View artistHeadingView = infoView.findViewById(R.id.artist_heading);
                    View artistLineView = infoView.findViewById(R.id.artist_line);
                    TextView artistView = infoView.findViewById(R.id.artist_text);

                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (artistHeadingView != null) {
                            artistHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.VISIBLE);
                        }
                        if (artistView != null) {
                            artistView.setText(trackInfoArtist);
                            artistView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeadingView != null) {
                            artistHeadingView.setVisibility(View.GONE);
                        }
                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.GONE);
                        }
                        if (artistView != null) {
                            artistView.setVisibility(View.GONE);
                        }
                    }

                    View albumHeadingView = infoView.findViewById(R.id.album_heading);
                    View albumLineView = infoView.findViewById(R.id.album_line);
                    TextView albumView = infoView.findViewById(R.id.album_text);

                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (albumHeadingView != null) {
                            albumHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.VISIBLE);
                        }
                        if (albumView != null) {
                            albumView.setText(trackInfoAlbum);
                            albumView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeadingView != null) {
                            albumHeadingView.setVisibility(View.GONE);
                        }
                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.GONE);
                        }
                        if (albumView != null) {
                            albumView.setVisibility(View.GONE);
                        }
                    }

                    View yearHeadingView = infoView.findViewById(R.id.year_heading);
                    View yearLineView = infoView.findViewById(R.id.year_line);
                    TextView yearView = infoView.findViewById(R.id.year_text);

                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (yearHeadingView != null) {
                            yearHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.VISIBLE);
                        }
                        if (yearView != null) {
                            yearView.setText(trackInfoYear);
                            yearView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeadingView != null) {
                            yearHeadingView.setVisibility(View.GONE);
                        }
                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.GONE);
                        }
                        if (yearView != null) {
                            yearView.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeadingView = infoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLineView = infoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastView = infoView.findViewById(R.id.shoutcast_text);

                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (shoutcastHeadingView != null) {
                            shoutcastHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLineView != null) {
                            shoutcastLineView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastView != null) {
                            shoutcastView.setText(trackInfoShoutcast);
                            shoutcastView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeadingView != null) {
                            shoutcastHeadingView.setVisibility(View.GONE);
                        }
                        if (shoutcastLineView != null) {
                            shoutcastLineView.setVisibility(View.GONE);
                        }
                        if (shoutcastView != null) {
                            shoutcastView.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeadingView = infoView.findViewById(R.id.description_heading);
                    View descriptionLineView = infoView.findViewById(R.id.description_line);
                    TextView descriptionView = infoView.findViewById(R.id.description_text);

                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (descriptionHeadingView != null) {
                            descriptionHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLineView != null) {
                            descriptionLineView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionView != null) {
                            descriptionView.setText(trackInfoDescription);
                            descriptionView.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = infoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the scroll happens after the dialog has been laid out.
                                // infoScrollY is the value saved in onSaveInstanceState, or 0 for
                                // a new dialog; the position is restored only when there is a
                                // description.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, infoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeadingView != null) {
                            descriptionHeadingView.setVisibility(View.GONE);
                        }
                        if (descriptionLineView != null) {
                            descriptionLineView.setVisibility(View.GONE);
                        }
                        if (descriptionView != null) {
                            descriptionView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }
        }
    }

    /**
     * Gives "audio_event": "Audio" in lower case plus the suffix.
     */
    private static String getEventName() {
        String event = "Audio";
        event = event.toLowerCase() + "_event";
        return event;
    }

    /**
     * The pending pair is recorded first because the rationale dialog and the permission result
     * arrive later and read it. Three routes: show a rationale and request only on OK, request
     * straight away, or, when access is already granted, set the sound now. The requestCode sent
     * with the request comes back in onRequestPermissionsResult and picks the sound type there.
     */
    private void requestStoragePermissionThenSet(int requestCode, int index) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = index;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain first, then request the permission if the user agrees.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        // Request permission for saving a ringtone on the SD card
                                        ActivityCompat.requestPermissions(Audio157998.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    }
                                    case DialogInterface.BUTTON_NEGATIVE: {
                                        // Fall-through
                                    }
                                    default: {
                                        // No permission, bail out
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // No permission, bail out
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Permission already granted, set the sound now
            switch (requestCode) {
                case REQUEST_RINGTONE_PERMISSION: {
                    setAsRingtoneOrSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case REQUEST_NOTIFICATION_PERMISSION: {
                    setAsRingtoneOrSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case REQUEST_ALARM_PERMISSION: {
                    setAsRingtoneOrSound(index, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            // Cleared only on the immediate path; the asynchronous paths clear the pair in their
            // own handlers.
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Checks, in this order, that storage is mounted, a playlist exists, the index is valid, the
     * item is not a live stream, and, for ringtones only, that the device has telephony. The first
     * failed check shows a toast and stops. On success, SetRingtoneService receives the item, the
     * playlist folder and the RingtoneManager type.
     */
    private void setAsRingtoneOrSound(int index, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (item != null) {
                    if (item.trackType.isLiveStream()) {
                        CharSequence text = getString(R.string.unable_to_set_live_stream,
                                getTypeName(type));
                        Toast toast = Toast.makeText(this, text,
                                Toast.LENGTH_LONG);
                        toast.show();
                        return;
                    } else if (!hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE)) {
                        CharSequence text = getString(R.string.unable_to_set_ringtone_on_wifi);
                        Toast toast = Toast.makeText(this, text,
                                Toast.LENGTH_LONG);
                        toast.show();
                        return;
                    }

                    // Fire off the service
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.bellaro.Guinea.Pig.Sounds.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.bellaro.Guinea.Pig.Sounds.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                    intent.putExtra("com.bellaro.Guinea.Pig.Sounds.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                } else {
                    Toast toast = Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG);
                    toast.show();
                }
            } else {
                Toast toast = Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG);
                toast.show();
            }
        } else {
            CharSequence text = getString(R.string.unable_to_set_no_external_storage,
                    getTypeName(type));
            Toast toast = Toast.makeText(this, text,
                    Toast.LENGTH_LONG);
            toast.show();
        }
    }

    /**
     * Only MEDIA_MOUNTED counts here; read-only storage is treated as not mounted, unlike in
     * CacheSyncTask, which accepts both.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Stores the pending pair, then asks for confirmation. OK opens the system write-settings
     * screen for this package with request code 50, and onActivityResult continues to the storage
     * step. Any other button, or cancelling, drops the request.
     */
    private void requestWriteSettingsThenSet(final int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.bellaro.Guinea.Pig.Sounds"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS_PERMISSION);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE: {
                                // Fall-through
                            }
                            default: {
                                // No permission, bail out
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // No permission, bail out
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * One listener serves both buttons and tells them apart by which; dismissing the dialog with
     * back or a tap outside goes to cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener);

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Maps the three RingtoneManager types to display names; any other type throws
     * IllegalArgumentException, so the initial -1 never reaches getString.
     */
    private String getTypeName(int type) {
        int nameResId = -1;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: {
                nameResId = R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                nameResId = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                nameResId = R.string.alarm_sound;
                break;
            }

            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }
        return getString(nameResId);
    }

    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // Telephony counts as present unless the manager reports PHONE_TYPE_NONE; a missing
        // TelephonyManager also counts as present.
        return (telephonyManager == null) ||
                (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the track index set by onCreateContextMenu, and the group selects the
        // action. Handled groups return true even when their feature flag is off, so the base
        // class does not see them.
        boolean handled = false;
        int itemIndex = item.getItemId();
        if (itemIndex != -1) {
            // Use index to get correct item
            Intent intent = null;
            switch (item.getGroupId()) {
                case AUDIO_SET_RINGTONE: {
                    // Write-settings access is checked first; once it is granted, the storage
                    // permission follows, either straight away or through onActivityResult.
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionThenSet(REQUEST_RINGTONE_PERMISSION, itemIndex);
                        } else {
                            requestWriteSettingsThenSet(REQUEST_RINGTONE_PERMISSION, itemIndex);
                        }
                    }
                    handled = true;
                    break;
                }
                case AUDIO_SET_NOTIFICATION: {
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionThenSet(REQUEST_NOTIFICATION_PERMISSION, itemIndex);
                        } else {
                            requestWriteSettingsThenSet(REQUEST_NOTIFICATION_PERMISSION, itemIndex);
                        }
                    }
                    handled = true;
                    break;
                }
                case AUDIO_SET_ALARM: {
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionThenSet(REQUEST_ALARM_PERMISSION, itemIndex);
                        } else {
                            requestWriteSettingsThenSet(REQUEST_ALARM_PERMISSION, itemIndex);
                        }
                    }
                    handled = true;
                    break;
                }
                case AUDIO_SHARE: {
                    if (shareEnabled) {
                        if (playlist != null) {
                            AudioItem selected = playlist.getItem(itemIndex);
                            if (selected != null) {
                                // Falls back to the activity title when the built text is empty.
                                String text = buildTrackTitle(selected);
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to,
                                            ActivityTitles.getTitle(this, activityIndex));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast toast = Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG);
                                toast.show();
                            }
                        } else {
                            Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                            toast.show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    handled = true;
                    break;
                }

                case AUDIO_TRACK_INFO: {
                    if (playlist != null) {
                        AudioItem selected = playlist.getItem(itemIndex);
                        if (selected != null) {
                            // pendingItem must be set before showDialog, because onPrepareDialog
                            // reads it to start the lookup.
                            pendingItem = selected;
                            showDialog(DIALOG_AUDIO_GETTING_TRACK_INFO);
                        }
                    }
                    handled = true;
                    break;
                }

                // Download then play: a PLAY intent carrying index, player type, playlist id,
                // manager prefix, title and a PendingIntent that reloads the playlist is wrapped
                // in a PendingIntent and given to the cache service for when the download
                // finishes. If the cache service is not bound, the same PendingIntent goes with a
                // DOWNLOAD intent that has AUTOPLAY set.
                case 11: {
                    // Download the track and play it once the download completes
                    if (playlist != null) {
                        AudioItem selected = playlist.getItem(itemIndex);
                        if ((selected != null) && selected.isRemote() && !selected.trackType.isLiveStream()) {
                            // A new request code for each PendingIntent: with flags 0, an existing
                            // PendingIntent for an equal intent and the same code would be
                            // returned with its old extras, so fresh codes keep this track's index
                            // and title.
                            int requestCode = RequestCodeGenerator.next();
                            Playlist currentPlaylist = this.playlist;
                            String title = selected.title;

                            // Create intent for playback
                            Intent playIntent = new Intent(
                                    "com.bellaro.Guinea.Pig.Sounds.audio.action.PLAY", null, this,
                                    AudioService.class);
                            playIntent.putExtra("com.bellaro.Guinea.Pig.Sounds.extra.TRACK_INDEX", itemIndex);
                            playIntent.putExtra("com.bellaro.Guinea.Pig.Sounds.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.bellaro.Guinea.Pig.Sounds.extra.PLAYLIST_ID",
                                        currentPlaylist.id);
                            }
                            playIntent.putExtra("com.bellaro.Guinea.Pig.Sounds.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio157998_PlaylistManager.getActionPrefix());
                            if ((title != null) && !title.isEmpty()) {
                                playIntent.putExtra("com.bellaro.Guinea.Pig.Sounds.extra.TITLE", title);
                            }

                            Intent loadIntent = Audio157998_PlaylistManager.createLoadIntent(
                                    this, "Audio157998_playlist.json");
                            playIntent.putExtra("com.bellaro.Guinea.Pig.Sounds.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodeGenerator.next(), loadIntent, 0));

                            PendingIntent pendingIntent = PendingIntent.getService(this,
                                    requestCode, playIntent, 0);

                            if (pendingIntent != null) {
                                if (cacheService != null) {
                                    cacheService.downloadFile(selected.uri, false, true, pendingIntent);
                                } else {
                                    // Fire off the service
                                    intent = new Intent(
                                            "com.bellaro.Guinea.Pig.Sounds.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(),
                                            AudioCacheService.class);
                                    intent.putExtra("com.bellaro.Guinea.Pig.Sounds.extra.FROM_URI", selected.uri);
                                    intent.putExtra("com.bellaro.Guinea.Pig.Sounds.extra.AUTOPLAY", true);
                                    intent.putExtra("com.bellaro.Guinea.Pig.Sounds.extra.AUTOPLAY_INTENT",
                                            pendingIntent);
                                    startService(intent);
                                }

                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast toast = Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG);
                                toast.show();
                            }
                        }
                    }
                    handled = true;
                    break;
                }

                // Download into the cache without playing, either directly through the bound
                // service or by starting it with AUTOPLAY false; local files and live streams are
                // skipped.
                case 12: {
                    // Add the track to the cache
                    if (playlist != null) {
                        AudioItem selected = playlist.getItem(itemIndex);
                        if ((selected != null) && selected.isRemote() && !selected.trackType.isLiveStream()) {
                            if (cacheService == null) {
                                // Fire off the service
                                intent = new Intent(
                                        "com.bellaro.Guinea.Pig.Sounds.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.bellaro.Guinea.Pig.Sounds.extra.FROM_URI", selected.uri);
                                intent.putExtra("com.bellaro.Guinea.Pig.Sounds.extra.AUTOPLAY", false);
                                startService(intent);
                            } else {
                                // Add to cache straight from service
                                cacheService.downloadFileSimple(selected.uri);
                            }
                        }
                    }
                    handled = true;
                    break;
                }

                // Only a QUEUED or DOWNLOADING entry is cancelled; the CANCEL intent names the
                // URI, a timestamp and the cache file the service has loaded.
                case 13: {
                    // Cancel a queued or running download
                    if ((playlist != null) && (cacheService != null)) {
                        AudioItem selected = playlist.getItem(itemIndex);
                        if (selected != null) {
                            AudioCacheService service = cacheService;
                            String remoteUri = selected.uri;
                            if ((service.currentCache != null) && (remoteUri != null)
                                    && (remoteUri.length() > 0)) {
                                CacheItem.Status remoteStatus =
                                        service.currentCache.getStatus(remoteUri);

                                if ((remoteStatus == CacheItem.Status.QUEUED) ||
                                        (remoteStatus == CacheItem.Status.DOWNLOADING)) {
                                    Intent cancelIntent = new Intent(
                                            "com.bellaro.Guinea.Pig.Sounds.FileDownloader.action.CANCEL",
                                            null, service.getApplicationContext(),
                                            FileDownloader.class);
                                    cancelIntent.putExtra("com.bellaro.Guinea.Pig.Sounds.extra.FROM_URI",
                                            remoteUri);
                                    cancelIntent.putExtra("com.bellaro.Guinea.Pig.Sounds.extra.TIMESTAMP",
                                            System.currentTimeMillis());
                                    cancelIntent.putExtra(
                                            "com.bellaro.Guinea.Pig.Sounds.extra.AUDIO_CACHE_FILENAME",
                                            service.currentFilename);
                                    service.startService(cancelIntent);
                                }
                            }
                        }
                    }
                    handled = true;
                    break;
                }

                case 14:
                case 15: {
                    // Both groups simply play the selected track.
                    playTrack(itemIndex);

                    getEventName();
                    getActivityTitleForAnalytics();
                    handled = true;
                    break;
                }

                // Pause and stop act only when the service is playing this playlist and the
                // selected row is its current track; both turn auto-resume off first.
                case 16: {
                    // Pause
                    if (audioService != null) {
                        if (isPlayingThisPlaylist() && playlist.isCurrentIndex(itemIndex)) {
                            audioService.activePlayerType = 0;
                            audioService.setAutoResume(false);

                            Intent newIntent = new Intent(audioService.getPauseAction(), null, this,
                                    audioService.getClass());
                            startService(newIntent);
                        }
                    }
                    handled = true;
                    break;
                }

                case 17: {
                    // Stop
                    if (audioService != null) {
                        if (isPlayingThisPlaylist() && playlist.isCurrentIndex(itemIndex)) {
                            audioService.activePlayerType = 0;
                            audioService.setAutoResume(false);

                            Intent newIntent = new Intent(audioService.getStopAction(), null, this,
                                    audioService.getClass());
                            startService(newIntent);
                        }
                    }
                    handled = true;
                    break;
                }

                // Resets the saved resume position to 0. For the current track of a playing list,
                // the player is also sought to 0. The list is redrawn only if something was reset.
                case 18: {
                    // Clear the resume position
                    if ((audioService != null) && (playlist != null)) {
                        boolean refreshGui = false;
                        if (isPlayingThisPlaylist() && playlist.isCurrentIndex(itemIndex)) {
                            audioService.activePlayerType = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);

                            if (cacheService != null) {
                                cacheService.setResumePosition(playlist.getItemUri(itemIndex), 0);
                            }
                            refreshGui = true;
                        } else if (cacheService != null) {
                            cacheService.setResumePosition(playlist.getItemUri(itemIndex), 0);
                            refreshGui = true;
                        }

                        if (refreshGui) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    handled = true;
                    break;
                }

                // Removes the cached copy, directly through the bound service or by starting it
                // with a DELETE intent.
                case 19: {
                    // Delete the cached file
                    if (playlist != null) {
                        AudioItem selected = playlist.getItem(itemIndex);
                        if (selected != null) {
                            if (cacheService == null) {
                                // Fire off the service
                                intent = new Intent(
                                        "com.bellaro.Guinea.Pig.Sounds.AudioCache.action.DELETE",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.bellaro.Guinea.Pig.Sounds.extra.FROM_URI", selected.uri);
                                startService(intent);
                            } else {
                                // Remove from cache straight from service
                                cacheService.deleteItem(selected.uri);
                            }
                        }
                    }
                    handled = true;
                    break;
                }
            }
        }

        // Only items not handled above reach the base class.
        if (!handled) {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The first grant result decides; on a grant, the sound type comes from the request code
        // and the track from pendingTrackIndex. The pending pair is cleared in every case, granted
        // or not.
        switch (requestCode) {
            case REQUEST_RINGTONE_PERMISSION: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case REQUEST_NOTIFICATION_PERMISSION: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case REQUEST_ALARM_PERMISSION: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // pendingItem is saved only while a lookup runs; onCreate then restarts it and forces a
        // fresh playlist load. The dialog's scroll position is read only while it is showing;
        // otherwise the key is left out and onCreate uses 0.
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && (infoView != null)) {
            View scrollView = infoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                infoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", infoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Share is pinned to the toolbar as an icon, or removed entirely. The refresh item is kept
        // only while needRefreshAction is set, and a progress request made before the menu existed
        // (startProgressWhenReady) is carried out now.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShare) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        ContentAdHelper.loadContentAd(this, findViewById(R.id.contentAdLayout));
    }

    /**
     * {@inheritDoc}
     * <p/>
     * Handle item selection.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Refresh saves the scroll position and re-expands the playlist from resources. Share
        // prefers the service's now-playing text, with a shareable URI added, when the service is
        // active; otherwise it uses the playlist's current item, and as a last resort the activity
        // title.
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.refresh: {
                // Expand the playlist
                saveScrollPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.share: {
                String text = "";

                if ((audioService != null) && audioService.isActive()) {
                    String title = audioService.getNowPlayingText();
                    if ((title != null) && (title.length() > 0) &&
                            !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem current = audioService.getCurrentItem();
                    if ((current != null) && current.hasShareableUri()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += current.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    text = buildTrackTitle(playlist.getCurrentItem());
                }

                if (text.length() == 0) {
                    text = getString(R.string.listening_to,
                            ActivityTitles.getTitle(this, activityIndex));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);

                handled = true;
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent newIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(newIntent);
                }
                handled = true;
                break;
            }
            case R.id.goto_current_track: {
                CharSequence text = getString(R.string.no_current_track);
                Toast toast = Toast.makeText(this, text, Toast.LENGTH_LONG);
                toast.show();
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.repeat_mode_off:
            case R.id.repeat_mode_all:
            case R.id.repeat_mode_single: {
                // The repeat items take effect only when a playlist exists; otherwise the event
                // goes on to the base class.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                if (playlist != null) {
                    switch (item.getItemId()) {
                        case R.id.repeat_mode_off: {
                            repeatMode = Playlist.RepeatMode.OFF;
                            break;
                        }
                        case R.id.repeat_mode_all: {
                            repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                            break;
                        }
                        case R.id.repeat_mode_single: {
                            repeatMode = Playlist.RepeatMode.ONE_TRACK;
                            break;
                        }
                    }
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            }
        }
        return handled ? true : super.onOptionsItemSelected(item);
    }

    /**
     * Applies the mode to the activity's playlist, reshuffling it on SHUFFLE, then to the
     * service's playlist. The service copies the activity's order when that list is empty or the
     * sizes match, so both play the same order; otherwise it shuffles on its own. For example, an
     * order of 5 against 5 service items is copied, and against 7 items the service reshuffles.
     * The mode is then saved under its enum name.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String successText) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist audioPlaylist = null;
        if (audioService != null) {
            audioPlaylist = audioService.getPlaylist();
        }

        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean done = false;

                // Attempt to match the playing list with the list to play next
                if (playlist != null) {
                    if (playlist.shuffleOrder != null) {
                        if ((audioPlaylist.items == null) || (audioPlaylist.items.size() == 0) ||
                                (playlist.shuffleOrder.size() == audioPlaylist.items.size())) {
                            audioPlaylist.shuffleOrder = new ArrayList<>(playlist.shuffleOrder);
                            done = true;
                        }
                    }
                }
                if (!done) {
                    // The order couldn't be copied, so shuffle the service playlist itself
                    audioPlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(shuffleMode);

        SharedPreferences settings = getPrefs();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so getShuffleMode reads the new value straight
                // away.
                editor.commit();
            }
        }

        if ((successText != null) && (successText.length() > 0)) {
            showToast(successText);
        }
    }

    /**
     * Repeat needs no order work: the service, the playlist, the icon and the "REPEAT_MODE"
     * preference all get the new value, stored by enum name so loadRepeatMode can read it back.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String successText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        // Update button
        updateRepeatIcon(repeatMode);

        // Save repeat state
        SharedPreferences settings = getPrefs();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if ((successText != null) && (successText.length() > 0)) {
            showToast(successText);
        }
    }

    private void showToast(String successText) {
        if ((successText != null) && (successText.length() > 0)) {
            // One Toast is reused, so quick taps replace its text instead of queueing several
            // toasts.
            if (toast == null) {
                // Create the toast once and reuse it
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(successText);
                // Show it
                toast.show();
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onPause() {
        // Saves the scroll position and a checkpoint of player state and current track, in case
        // the activity is killed while in the background.
        super.onPause();

        // Save state
        saveScrollPosition();

        retainingInstance = false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onStart() {
        // Binding is asynchronous: the controls below first show the idle state, and
        // onServiceConnected refreshes them again. serviceBinding blocks a second bind from later
        // starts until onStop resets it.
        super.onStart();

        // Update audio type in case it changed in preferences
        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent startIntent = new Intent("com.bellaro.Guinea.Pig.Sounds.audio.action.START", null, this,
                    AudioService.class);
            startIntent.putExtra("com.bellaro.Guinea.Pig.Sounds.extra.PLAYER_TYPE", 0);
            bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
            // The cache service is bound in the same branch; cacheConnection then loads the shared
            // cache and starts the sync task.
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Register broadcast receivers
        if (audioReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("com.bellaro.Guinea.Pig.Sounds.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.bellaro.Guinea.Pig.Sounds.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.bellaro.Guinea.Pig.Sounds.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.bellaro.Guinea.Pig.Sounds.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.bellaro.Guinea.Pig.Sounds.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, audioFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter(
                    "com.bellaro.Guinea.Pig.Sounds.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.bellaro.Guinea.Pig.Sounds.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter(
                    "com.bellaro.Guinea.Pig.Sounds.Audio157998.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction(
                    "com.bellaro.Guinea.Pig.Sounds.Audio157998.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction(
                    "com.bellaro.Guinea.Pig.Sounds.Audio157998.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction(
                    "com.bellaro.Guinea.Pig.Sounds.Audio157998.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction(
                    "com.bellaro.Guinea.Pig.Sounds.Audio157998.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }

        // Set up the GUI
        refreshControls();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onStop() {
        // Saves an expandable playlist unless the manager is already saving or expanding. The sync
        // task is cancelled and cleared so the next start can run a new one. Both services are
        // unbound, the receivers unregistered, and cached views dropped so refreshControls looks
        // them up again.
        super.onStop();

        if (playlistExpandable && !Audio157998_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Clean up
        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }

        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // Unregister broadcast receivers
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        titleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    /**
     * The playlist object goes to the manager through setCurrentPlaylist rather than inside the
     * intent; the SAVE intent names only the file.
     */
    private void savePlaylist() {
        // Save playlist to storage for next activation
        Intent intent = new Intent("com.bellaro.Guinea.Pig.Sounds.Audio157998.PlaylistManager.action.SAVE",
                null, this, Audio157998_PlaylistManager.class);
        intent.putExtra("com.bellaro.Guinea.Pig.Sounds.PlaylistManager.extra.FILENAME",
                "Audio157998_playlist.json");
        Audio157998_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onDestroy() {
        // Cancels a running lookup so its result cannot reach a destroyed activity, and drops the
        // service reference.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Make sure shuffle menu is up to date
        MenuItem subMenu = menu.findItem(R.id.shuffle_mode);
        if (subMenu != null) {
            SubMenu shuffleSubMenu = subMenu.getSubMenu();
            if (shuffleSubMenu != null) {
                MenuItem shuffleItem = shuffleSubMenu.findItem(
                        (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                                ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }

        // Make sure repeat menu is up to date
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatSubMenu = repeatItem.getSubMenu();
            if (repeatSubMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int repeatResId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case OFF: {
                        repeatResId = R.id.repeat_mode_off;
                        break;
                    }
                    case ONE_TRACK: {
                        repeatResId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        repeatResId = R.id.repeat_mode_all;
                        break;
                    }
                }
                MenuItem defaultItem = repeatSubMenu.findItem(repeatResId);
                if (defaultItem != null) {
                    defaultItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The saved preference wins; the playlist's, then the service's, mode is used only when there
     * are no preferences, and SEQUENTIAL when neither exists.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Same order as getShuffleMode, falling back to OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * With the refresh item present, its action view is expanded at once; otherwise
     * startProgressWhenReady asks onCreateOptionsMenu to do it once the menu exists.
     */
    private void showRefreshAction() {
        boolean needsProgress = true;
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            needsProgress = false;
        }
        startProgressWhenReady = needsProgress;
    }

    private void hideRefreshAction() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * The stored string is the enum name written by setRepeatMode; valueOf throws
     * IllegalArgumentException for any name that is not a RepeatMode constant. A missing key gives
     * OFF.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences settings = getPrefs();
        if (settings != null) {
            String repeatName =
                    settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatName);
        }

        return repeatMode;
    }

    /**
     * Same as loadRepeatMode: a missing key gives SEQUENTIAL, and an unknown stored name makes
     * valueOf throw.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences settings = getPrefs();
        if (settings != null) {
            String shuffleName =
                    settings.getString("PLAYLIST_MODE",
                            Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleName);
        }

        return shuffleMode;
    }

    /**
     * A named preferences file, unlike getPreferences in saveScrollPosition, which uses a file
     * private to this activity class.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.bellaro.Guinea.Pig.Sounds.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Saves the first fully visible row; NO_POSITION, as with an empty list or no row fully shown,
     * is stored as 0. The player state name and the current index go into the same commit.
     */
    private void saveScrollPosition() {
        if (layoutManager != null) {
            int firstIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstIndex == RecyclerView.NO_POSITION) {
                firstIndex = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstIndex);
                    // Checkpoint state so we don't miss anything in case the Activity is killed.
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Missing data scrolls to row 0.
     */
    private void restoreScrollPosition() {
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int firstIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstIndex);
            }
        }
    }

    /**
     * The adapter is created once and afterwards only given the new playlist. The scroll position
     * is restored and the cache sync started. A pending autoplay runs only if the service is
     * stopped, or paused on a different playlist, so it never interrupts this list; the request is
     * used up either way.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreScrollPosition();
        startCacheSync();

        if ((playlist != null) && (audioService != null)) {
            if (autoPlayIndex >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        ((audioService.isPaused()) && !samePlaylist)) {
                    playTrack(autoPlayIndex);
                }
                autoPlayIndex = -1;
                pendingAutoStart = false;
            } else if (pendingAutoStart) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        ((audioService.isPaused()) && !samePlaylist)) {
                    playTrack(0);
                }
                pendingAutoStart = false;
            }
        }
    }

    /**
     * The manager receives an empty playlist built here, with id and modes but no tracks, plus the
     * four resource array ids to fill it from, and is asked to save the result. The refresh
     * progress shows until PLAYLIST_EXPANDED, or an ERROR_EXPANDING status, hides it.
     */
    private void expandPlaylist() {
        // Expand default list from the track resources
        Intent intent = new Intent("com.bellaro.Guinea.Pig.Sounds.Audio157998.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio157998_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio157998/playlist_0";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();
        Audio157998_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.bellaro.Guinea.Pig.Sounds.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio157998_track_files);
        intent.putExtra("com.bellaro.Guinea.Pig.Sounds.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio157998_track_titles);
        intent.putExtra("com.bellaro.Guinea.Pig.Sounds.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio157998_track_descriptions);
        intent.putExtra("com.bellaro.Guinea.Pig.Sounds.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio157998_track_types);
        intent.putExtra("com.bellaro.Guinea.Pig.Sounds.PlaylistManager.extra.FILENAME",
                "Audio157998_playlist.json");
        intent.putExtra("com.bellaro.Guinea.Pig.Sounds.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        showRefreshAction();
    }

    /**
     * Hands the given playlist to the audio service, keeping the current track if the service
     * was already playing from an equivalent playlist.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // If the activity's playlist matches the service's in every field, or neither exists, the
        // new playlist is given to the service. If they differ and the service plays some other
        // playlist, the method returns and the service is left alone. Otherwise the track the
        // service is playing is found again in the new list, and its index becomes the new list's
        // current index.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.verify();
                Playlist current = playlist;
                boolean same = true;
                if (current != servicePlaylist) {
                    if (current != null) {
                        if (!ObjectUtils.equal(servicePlaylist.className, current.className)
                                || !ObjectUtils.equal(servicePlaylist.id, current.id)
                                || !ObjectUtils.equal(servicePlaylist.title, current.title)
                                || !ObjectUtils.equal(servicePlaylist.folder, current.folder)
                                || !ObjectUtils.equal(servicePlaylist.shuffleMode, current.shuffleMode)
                                || !ObjectUtils.equal(servicePlaylist.expandMode, current.expandMode)
                                || !ObjectUtils.equal(servicePlaylist.repeatMode, current.repeatMode)
                                || !ObjectUtils.equal(servicePlaylist.source, current.source)
                                || !ObjectUtils.equal(servicePlaylist.items, current.items)
                                || !ObjectUtils.equal(servicePlaylist.shuffleOrder, current.shuffleOrder)) {
                            same = false;
                        }
                    } else {
                        same = false;
                    }
                }
                if (!same) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's own index is kept while it still points at the playing item;
                    // otherwise the new list is searched, first with equals, then by URI ignoring
                    // case. For example, with no service index, a playing "b.mp3" found at
                    // position 1 of [a, b, c] gives index 1; if not found, the index stays -1 and
                    // the cursor is unchanged.
                    int index = servicePlaylist.getCurrentIndex();
                    if ((index == -1) || !AudioItem.isSameItem(servicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem activeItem = audioService.getCurrentItem();
                        index = -1;
                        if (activeItem != null) {
                            // Search by object first, then by URI
                            if (newPlaylist.items != null) {
                                int size = newPlaylist.items.size();
                                for (int i = 0; i < size; i++) {
                                    if (activeItem.equals(newPlaylist.items.get(i))) {
                                        index = i;
                                        break;
                                    }
                                }
                            }
                            if (index == -1) {
                                String uri = activeItem.uri;
                                if ((newPlaylist.items != null) && (uri != null)) {
                                    int size = newPlaylist.items.size();
                                    for (int i = 0; i < size; i++) {
                                        if (uri.equalsIgnoreCase(newPlaylist.items.get(i).uri)) {
                                            index = i;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Update state of loaded playlist
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.activePlayerType = 0;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Update the state of the GUI controls that are updated by the music service.
     */
    private void refreshControls() {
        // Set the seekbar
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                // We're using this playlist
                seekBar.setEnabled(true);
                if (audioService.isActive()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is taken from the service when no title view is cached (cleared by
                    // playTrack and onStop) or when the status is blank or no_track.
                    if ((titleView == null) || (statusText == null) ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int progress = audioService.getPosition();
                    String currentTime, totalTime;
                    currentTime = "0:00";
                    totalTime = "0:00";

                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        currentTime = TimeFormatter.format(progress);
                    } else {
                        seekBar.setProgress(0);
                    }
                    setCurrentTime(currentTime);

                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        totalTime = TimeFormatter.format(duration);
                    }
                    setTotalTime(totalTime);

                    if (audioService.isPlaying()) {
                        // Kick off the progress bar
                        seekBar.postDelayed(progressRunner, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener is set on each refresh; user drags seek only while this playlist
                // is playing, but the time label follows the drag in either case.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingThisPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTime(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // Not playing anything
                seekBar.setEnabled(false);

                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));

                hideStatusText();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void hideStatusText() {
        // Stops the blink and forces the time visible, since a blink may have left it INVISIBLE;
        // nothing is done until the time view has been cached.
        if (blinkRunner != null) {
            if (currentTimeView != null) {
                blinkRunner.stop();

                // Make the view visible
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Starts blinking the current time, unless it is blinking already.
     */
    private void startBlink() {
        // The running flag prevents a second schedule while a blink is already pending.
        if (blinkRunner != null) {
            DelayedBlinkRunner runner = blinkRunner;
            if (!runner.running) {
                runner.handler.postDelayed(runner.runnable, runner.delayMillis);
                runner.running = true;
            }
        }
    }

    /**
     * Checks if this instance of the activity is currently playing music.
     *
     * @return True if playing, false otherwise.
     */
    private boolean isPlayingThisPlaylist() {
        // "Playing" here means only that the service's playlist is this playlist; a paused or
        // stopped service still returns true.
        return (audioService != null) && (playlist != null) &&
                (playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    private boolean canWriteSettings() {
        boolean canWriteSettings = true;
        // Below API 23 (M), writing system settings needs no runtime grant, so true is returned;
        // from M on, Settings.System.canWrite decides.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        }
        return canWriteSettings;
    }

    /**
     * pendingItem is set from the context menu until a lookup result arrives, and is saved in
     * state so a recreated activity restarts the lookup. pendingTask holds the running lookup so
     * cancelling the dialog or destroying the activity can stop it.
     */
    AudioItem pendingItem;
    TrackInfoTask pendingTask;

    /**
     * Scroll offset of the info dialog, saved in state and applied when the dialog is prepared.
     */
    int infoScrollY;

    /**
     * The track-info dialog's content, inflated in onCreateDialog and filled in onPrepareDialog.
     */
    View infoView;

    /**
     * Contents of the info dialog: written by the lookup callbacks, saved and restored with the
     * activity state, and read by onPrepareDialog, which hides a section whose value is null or
     * empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * True from a lookup result until OK or cancel closes the dialog; it decides whether
     * onPrepareDialog fills the views and whether onCreate forces a fresh playlist load.
     */
    boolean showingTrackInfo;

    /**
     * volatile, so every thread reads the latest value; isNewHtml compares item URIs against it.
     */
    volatile String lastHtml;

    /**
     * Blanks the text views of the track-info dialog. onPrepareDialog fills them again from the
     * trackInfo strings, so no value from an earlier track stays on screen.
     */
    void clearTrackInfoFields() {
        if (infoView != null) {
            int[] ids = {R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text,
                    R.id.shoutcast_text, R.id.description_text};
            for (int id : ids) {
                TextView view = infoView.findViewById(id);
                if (view != null) {
                    view.setText("");
                }
            }
        }
    }

    /**
     * Shows trackInfoDescription in the dialog's description view, when the view exists.
     */
    void updateTrackInfoDescription() {
        if (infoView != null) {
            TextView descriptionView = infoView.findViewById(R.id.description_text);
            if (descriptionView != null) {
                descriptionView.setText(trackInfoDescription);
            }
        }
    }

    /**
     * Ends the track-info lookup: the pending task and item are dropped, so a save and restore
     * does not start it again, and its progress dialog is removed.
     */
    void dismissDownloadDialog() {
        pendingTask = null;
        pendingItem = null;
        removeDialog(DIALOG_AUDIO_GETTING_TRACK_INFO);
    }

    /**
     * Shoutcast data for the item has arrived: show it in the track-info dialog.
     */
    void onHaveTrackData(AudioItem item, TrackData data) {
        showTrackInfo(item, data);
    }

    /**
     * Starts the CacheSyncTask once both the playlist and the cache service are there. It runs
     * once per start; onStop cancels and clears it.
     */
    private void startCacheSync() {
        // Called both from refreshList and from the cache connection, so whichever of the playlist
        // or the cache service arrives last starts the task; the null check stops a second one.
        if ((playlist != null) && (cacheService != null) && (syncTask == null)) {
            syncTask = new CacheSyncTask();
            syncTask.activity = this;
            syncTask.execute();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int index) {
        // Each entry uses the track index as its item id and a group constant as its action,
        // matching onContextItemSelected. Track info appears only for a real item, and the
        // ringtone entry only on devices with telephony.
        if ((playlist != null) && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(AUDIO_TRACK_INFO, index, Menu.NONE,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && hasTelephony()) {
                menu.add(AUDIO_SET_RINGTONE, index, Menu.NONE,
                        R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                menu.add(AUDIO_SET_NOTIFICATION, index, Menu.NONE,
                        R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(AUDIO_SET_ALARM, index, Menu.NONE,
                        R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(AUDIO_SHARE, index, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onRestart() {
        // After the activity was stopped, an expandable playlist is rebuilt from the manager's
        // state: EXPANDED expands again, SAVED reloads a file up to one day old, and any other
        // status changes nothing.
        super.onRestart();

        if (playlistExpandable) {
            ContentAdHelper.reset();
            PlaylistStatus status = Audio157998_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // Playlist exists
                loadPlaylist(24 * 60 * 60 * 1000);
            }
        }
    }

    /**
     * Set to true when the activity is kept across a configuration change; onPause sets it back to
     * false.
     */
    private boolean retainingInstance;

    /**
     * {@inheritDoc}
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        // A background of -1 means no swatch color, and the controls keep their background. The
        // foreground is applied in either case; a foreground of exactly Color.WHITE makes
        // applyTheme use the toolbar theme instead.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout controls = findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyTheme(foregroundColor);
    }

    /**
     * Last text shown as the track title, saved in state and compared against no_track in several
     * places.
     */
    private String statusText;

    /**
     * True when the playlist goes through the manager service (load, expand, save) instead of
     * being built directly from resources.
     */
    private boolean playlistExpandable;
    private boolean pendingAutoStart;

    private int rotation = -1;
    /**
     * Track to start automatically; -1 means none.
     */
    private int autoPlayIndex = -1;

    /**
     * A {@link RecyclerView} widget used to show the list of audio files.
     */
    protected RecyclerView recyclerView;
    /**
     * Created with the activity on the main thread; dialog work is posted to it.
     */
    private final Handler handler = new Handler();

    /**
     * The refresh menu entry; null before the menu exists or after the entry is removed.
     */
    private MenuItem refreshItem;
    private boolean needRefreshAction;

    /**
     * Both ringtone results are received and left without any visible reaction.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.bellaro.Guinea.Pig.Sounds.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to do
            } else if ("com.bellaro.Guinea.Pig.Sounds.SetRingtoneService.ERROR".equals(action)) {
                // Nothing to do
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * The {@link BroadcastReceiver} used to communicate with the {@link AudioService}.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Returns at once unless the service plays this playlist, so broadcasts about another list
         * never change this screen. STATE_CHANGED moves the controls to the new state and redraws
         * the list; the other actions update the seek bar or the title.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Don't update GUI if we're not playing
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.bellaro.Guinea.Pig.Sounds.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.bellaro.Guinea.Pig.Sounds.extra.STATE");
                intent.getIntExtra("com.bellaro.Guinea.Pig.Sounds.extra.PLAYER_TYPE", 0);

                AudioService.State state = AudioService.State.valueOf(stateName);
                switch (state) {
                    // Preparing shows Pause early and clears progress, so the old track's time is
                    // not shown during loading.
                    case Preparing: {
                        // Show top title
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        // Set the play button to invisible.
                        updatePlayPauseButtons(true);

                        hideStatusText();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        // Clear time display.
                        setCurrentTime("0:00");
                        break;
                    }
                    // Paused shows Play and blinks the current time.
                    case Paused: {
                        updatePlayPauseButtons(false);
                        startBlink();
                        break;
                    }
                    // Stopped resets the bar and both times; a title other than no_track is
                    // cleared so the old track name does not stay on screen.
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }
                        // Set the SeekBar position
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        // Clear time display.
                        setCurrentTime("0:00");
                        setTotalTime("0:00");
                        updatePlayPauseButtons(false);

                        hideStatusText();

                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    // Playing runs a full refresh, which also restarts the one-second progress
                    // updates.
                    case Playing: {
                        refreshControls();
                        updatePlayPauseButtons(true);
                        hideStatusText();
                        break;
                    }
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.bellaro.Guinea.Pig.Sounds.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.bellaro.Guinea.Pig.Sounds.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.bellaro.Guinea.Pig.Sounds.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Update displayed song title if required
                String title = intent.getStringExtra("com.bellaro.Guinea.Pig.Sounds.extra.NOW_PLAYING_TEXT");
                if ((title == null) || (title.length() == 0)) {
                    title = getString(R.string.no_track);
                } else if ((audioService != null) &&
                        (audioService.getState() == AudioService.State.Stopped) &&
                        ((statusText != null) && !statusText.equals(getString(R.string.no_track)))) {
                    title = "";
                }
                setTrackTitle(title);
            } else if ("com.bellaro.Guinea.Pig.Sounds.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.bellaro.Guinea.Pig.Sounds.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.bellaro.Guinea.Pig.Sounds.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * The {@link BroadcastReceiver} used to communicate with the {@link Audio157998_PlaylistManager}.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * LOADED and EXPANDED both take the manager's new playlist, put the saved modes back on
         * it, sync it with the service and redraw; LOADED also saves the playlist and refreshes
         * the controls. NOT_LOADED starts an expansion from resources, and ERROR hides the refresh
         * progress when expansion failed.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.bellaro.Guinea.Pig.Sounds.Audio157998.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Worked out before playlist is replaced: the service takes the new list only if
                // it had none or was playing the old version of this one.
                boolean updatePlaylist = (audioService != null)
                        && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newInstance = Audio157998_PlaylistManager.getCurrentPlaylist();
                if (newInstance != null) {
                    playlist = newInstance;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();

                    // Make sure shuffle/repeat modes are up to date
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    savePlaylist();

                    if (updatePlaylist) {
                        // Make playlist active in service
                        audioService.setPlaylist(playlist);
                        audioService.activePlayerType = 0;
                    }

                    refreshControls();

                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.State.Paused) {
                        startBlink();
                    }
                }
            } else if ("com.bellaro.Guinea.Pig.Sounds.Audio157998.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                expandPlaylist();
            } else if ("com.bellaro.Guinea.Pig.Sounds.Audio157998.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Same check as for LOADED, again done before the playlist is replaced.
                boolean updatePlaylist = (audioService != null)
                        && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newInstance = Audio157998_PlaylistManager.getCurrentPlaylist();
                if (newInstance != null) {
                    playlist = newInstance;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();

                    // Make sure shuffle/repeat modes are up to date
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (updatePlaylist) {
                        // Make playlist active in service
                        audioService.setPlaylist(playlist);
                        audioService.activePlayerType = 0;
                    }
                }

                // Hidden whether or not a new playlist came back, so the progress never spins
                // forever.
                hideRefreshAction();
            } else if ("com.bellaro.Guinea.Pig.Sounds.Audio157998.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            } else if ("com.bellaro.Guinea.Pig.Sounds.Audio157998.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String statusName =
                        intent.getStringExtra("com.bellaro.Guinea.Pig.Sounds.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws for a name that is not a PlaylistStatus constant. Only
                    // ERROR_EXPANDING changes anything here.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            hideRefreshAction();
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Views cached by lazy lookups; onStop clears the seek bar and title view so they are looked
     * up again on the next start.
     */
    private SeekBar seekBar;
    private TextView totalTimeView;
    private TextView currentTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * An object holding all data used to update the playlist.
     */
    private Playlist playlist;
    /**
     * Non-null while this activity owns a sync task; cleared only in onStop, which lets
     * startCacheSync run again after the next start.
     */
    private CacheSyncTask syncTask;
    /**
     * Set when the refresh progress was asked for before the menu existed; saved in state.
     */
    private boolean startProgressWhenReady;
    private AudioCacheCallbacks cacheTask;

    private Toast toast = null;
    /**
     * The sound request waiting for a permission: a code from 1 to 3 and a track index, both -1
     * when nothing is pending; they are set and cleared together.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Starting tints, used until applyTheme resolves the theme colors.
     */
    private int activeColor = 0xDFFFFFFF, inactiveColor = 0xDFFFFFFF;

    private int toolbarColor;

    /**
     * Read again from preferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * The {@link AudioService} the activity communicates with.
     */
    private AudioService audioService;
    /**
     * The receiver used to communicate with the {@link AudioService}.
     */
    private AudioServiceReceiver audioReceiver;
    /**
     * The {@link BroadcastReceiver} used to communicate with the {@link SetRingtoneService}.
     */
    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * The receiver used to communicate with the {@link Audio157998_PlaylistManager}.
     */
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;

    /**
     * Set when the cache service connects; the context-menu cache actions fall back to service
     * intents while it is null.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    /**
     * Defines callbacks for service binding, passed to bindService().
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        /**
         * {@inheritDoc}
         */
        @Override
        public void onServiceConnected(ComponentName className, IBinder audioBinder) {
            // We've bound to AudioService, cast the IBinder and get AudioService instance.
            audioService = (AudioService) ((ServiceBinder) audioBinder).serviceReference.get();
            serviceBound = true;

            refreshControls();

            if ((audioService != null) && isPlayingThisPlaylist()) {
                if (audioService.getState() == AudioService.State.Paused) {
                    // We're paused, so blink the current time
                    startBlink();
                }
            }

            if ((playlist != null) && (audioService != null)) {
                Playlist serviceList = audioService.getPlaylist();
                // If the service holds a different non-empty playlist, nothing is handed over:
                // this activity keeps its own list and shows Play.
                if ((serviceList != null) && (serviceList.size() != 0)) {
                    if (playlist.isSamePlaylist(serviceList)) {
                        playlist = serviceList;

                        // Update state of playlist
                        audioService.activePlayerType = 0;
                        audioService.setAutoResume(false);

                        // Update state of list view
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                } else {
                    // Update state of service list
                    audioService.setPlaylist(playlist);
                    // We're in the GUI now
                    audioService.activePlayerType = 0;
                    audioService.setAutoResume(false);
                }

                if (autoPlayIndex >= 0) {
                    playTrack(autoPlayIndex);
                    autoPlayIndex = -1;
                    pendingAutoStart = false;
                } else if (pendingAutoStart) {
                    playTrack(0);
                    pendingAutoStart = false;
                }
            }
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is reset; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };
    /**
     * Connection to the {@link AudioCacheService}.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        /**
         * {@inheritDoc}
         */
        @Override
        public void onServiceConnected(ComponentName className, IBinder cacheBinder) {
            // Makes the shared cache file the one the service has loaded. With no cache loaded it
            // loads the file; with another named cache loaded it registers and saves that one
            // before loading; with an unnamed cache loaded it loads with true as the second
            // argument. An existing per-activity cache file is then merged into the shared cache
            // by AudioCacheLoader and deleted.
            cacheService = (AudioCacheService) ((ServiceBinder) cacheBinder).serviceReference.get();
            cacheBound = true;

            if ("audio_cache.dat".length() > 0) {
                AudioCacheService service = cacheService;

                if (service.currentCache != null) {
                    if (!"audio_cache.dat".equals(service.currentFilename)) {
                        if ((service.currentFilename == null) ||
                                (service.currentFilename.length() <= 0)) {
                            service.loadCache("audio_cache.dat", true);
                        } else {
                            // Save any new data collected by the current cache
                            AudioCacheService.registerCache(service.currentFilename, service.currentCache);
                            service.saveCache(service.currentFilename);

                            service.loadCache("audio_cache.dat", false);
                        }
                    }
                } else {
                    service.loadCache("audio_cache.dat", false);
                }
            }

            AudioCacheService service = cacheService;
            if (("Audio157998_cache.dat").length() > 0
                    && !AudioCacheService.isNotFound(service, "Audio157998_cache.dat")
                    && !"Audio157998_cache.dat".equals(service.currentFilename)) {
                // Merge this activity's cache into the shared one
                Intent importIntent = new Intent(service, AudioCacheLoader.class);
                importIntent.putExtra("com.bellaro.Guinea.Pig.Sounds.extra.FILENAME",
                        "Audio157998_cache.dat");
                importIntent.putExtra("com.bellaro.Guinea.Pig.Sounds.extra.MERGE_AND_DELETE",
                        true);
                service.startService(importIntent);
            }
            // The cache is now available, so the sync task can start if the playlist is already
            // there.
            startCacheSync();
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void onServiceDisconnected(ComponentName className) {
            // cacheService keeps its reference; only the bound flag and cacheTask are reset.
            cacheBound = false;
            cacheTask = null;
        }
    };

    /**
     * Each run flips the time view between visible and invisible; blinkVisible starts false, so
     * the first run hides the time.
     */
    private DelayedBlinkRunner blinkRunner =
            new DelayedBlinkRunner(new Runnable() {
                @Override
                public void run() {
                    if (currentTimeView != null) {
                        currentTimeView.setVisibility(
                                blinkVisible ? View.VISIBLE : View.INVISIBLE);

                        blinkVisible = !blinkVisible;
                    }
                }
            });

    private boolean blinkVisible = false;

    /**
     * Updates the seek bar and the current time once a second while playing.
     */
    private Runnable progressRunner = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar == null) {
                return;
            }
            int position = audioService.getPosition();
            if (position != -1) {
                seekBar.setProgress(position);
                setCurrentTime(TimeFormatter.format(position));
            } else {
                seekBar.setProgress(position);
                setCurrentTime("0:00");
            }
            if (audioService.isPlaying()) {
                // Schedule the runnable after 1 second
                seekBar.postDelayed(progressRunner, 1000);
            }
        }
    };
    /**
     * serviceBound is true between onServiceConnected and unbinding; serviceBinding is true from
     * the bind request until onStop, which stops onStart from binding twice.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * Feature switches for the context menu entries and the share action; all start enabled.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean showShare = true;
}
