/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each result as a local broadcast. Each change of status goes both into a volatile
 * field and into shared preferences, so the static status queries work from any Context without an
 * instance of the service. The playlist being worked on sits in a static field: load and expand
 * replace it, and expand and save read it, so a playlist must be loaded or set with
 * setCurrentPlaylist first. Cancel requests are acted on in onStartCommand, which sets flags that
 * the worker checks after loading and expanding.
 */
package com.bellaro.Guinea.Pig.Sounds;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

/**
* This service loads, expands and saves playlists in the background.
* It keeps its status in shared preferences and reports results
* through local broadcasts.
*/
public class Audio157998_PlaylistManager extends IntentService {
   /**
    * Serves both as the shared preferences file name and as the prefix that getActionPrefix
    * returns; the action and broadcast names extend it, but the extra keys use a different prefix.
    */
   private static final String PACKAGE =
         "com.bellaro.Guinea.Pig.Sounds.Audio157998.PlaylistManager";
   /**
    * Preference key under which the name of the PlaylistStatus constant is stored.
    */
   private static final String PREF_STATUS = "STATUS";

   private static final String ACTION_LOAD =
         "com.bellaro.Guinea.Pig.Sounds.Audio157998.PlaylistManager.action.LOAD";
   private static final String ACTION_EXPAND =
         "com.bellaro.Guinea.Pig.Sounds.Audio157998.PlaylistManager.action.EXPAND";
   private static final String ACTION_SAVE =
         "com.bellaro.Guinea.Pig.Sounds.Audio157998.PlaylistManager.action.SAVE";
   private static final String ACTION_CANCEL =
         "com.bellaro.Guinea.Pig.Sounds.Audio157998.PlaylistManager.action.CANCEL";

   /**
    * Actions of the local broadcasts that receivers listen for.
    */
   private static final String ACTION_PLAYLIST_LOADED =
         "com.bellaro.Guinea.Pig.Sounds.Audio157998.PlaylistManager.broadcast.PLAYLIST_LOADED";
   private static final String ACTION_PLAYLIST_NOT_LOADED =
         "com.bellaro.Guinea.Pig.Sounds.Audio157998.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
   private static final String ACTION_PLAYLIST_EXPANDED =
         "com.bellaro.Guinea.Pig.Sounds.Audio157998.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
   private static final String ACTION_PLAYLIST_SAVED =
         "com.bellaro.Guinea.Pig.Sounds.Audio157998.PlaylistManager.broadcast.PLAYLIST_SAVED";
   private static final String ACTION_ERROR =
         "com.bellaro.Guinea.Pig.Sounds.Audio157998.PlaylistManager.broadcast.ERROR";

   /**
    * Extra keys shared by the request intents and the result broadcasts.
    */
   private static final String EXTRA_FILENAME =
         "com.bellaro.Guinea.Pig.Sounds.PlaylistManager.extra.FILENAME";
   private static final String EXTRA_MAX_AGE_MILLISECS =
         "com.bellaro.Guinea.Pig.Sounds.PlaylistManager.extra.MAX_AGE_MILLISECS";
   private static final String EXTRA_STATUS =
         "com.bellaro.Guinea.Pig.Sounds.PlaylistManager.extra.STATUS";
   private static final String EXTRA_PLAYLIST_ID =
         "com.bellaro.Guinea.Pig.Sounds.PlaylistManager.extra.PLAYLIST_ID";
   private static final String EXTRA_FILES_RES_ID =
         "com.bellaro.Guinea.Pig.Sounds.PlaylistManager.extra.FILES_RES_ID";
   private static final String EXTRA_TITLES_RES_ID =
         "com.bellaro.Guinea.Pig.Sounds.PlaylistManager.extra.TITLES_RES_ID";
   private static final String EXTRA_DESCRIPTIONS_RES_ID =
         "com.bellaro.Guinea.Pig.Sounds.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
   private static final String EXTRA_TRACK_TYPES_RES_ID =
         "com.bellaro.Guinea.Pig.Sounds.PlaylistManager.extra.TRACK_TYPES_RES_ID";
   private static final String EXTRA_SAVE_AFTER_EXPANDING =
         "com.bellaro.Guinea.Pig.Sounds.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

   /** Set when a cancel action arrives. */
   private volatile boolean cancelled;

   /** Loads or saves the playlist file currently being handled. */
   private volatile Playlist.PlaylistLoader loader;

   /** Manages expansion of the playlist currently being expanded. */
   private volatile Playlist.PlaylistExpander expander;

   /**
    * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
    */
   private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

   /**
    * Static, so the playlist outlives a single service instance and is reachable through
    * getCurrentPlaylist and setCurrentPlaylist.
    */
   private static Playlist current;

   /**
    * Set in onCreate, before any intent is handled; every broadcast goes through it.
    */
   private LocalBroadcastManager manager;

   public Audio157998_PlaylistManager() {
      // The name is given to the IntentService worker thread.
      super("Audio157998_PlaylistManager");
   }

   /**
    * A maximum age of 0 turns off the staleness check in loadFile, whereas onHandleIntent uses one
    * day when this extra is absent.
    */
   static Intent createLoadIntent(Context context, String filename) {
      Intent intent =
            new Intent(ACTION_LOAD, null, context,
                  Audio157998_PlaylistManager.class);
      intent.putExtra(EXTRA_FILENAME, filename);
      intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
      return intent;
   }

   /**
    * @return null on failure
    */
   private Playlist loadFile(String filename, long maxAgeInMillis) {
      // Kept in a field so that onStartCommand and onDestroy can mark the load cancelled while it
      // runs.
      loader = new Playlist.PlaylistLoader();
      if (loader != null) {
         try {
            // The time is read before loading, so the time spent loading does not add to the
            // file's age.
            final long now = System.currentTimeMillis();
            loader.load(this, filename);
            // A load that failed without throwing counts as ERROR_LOADING. Either way null is
            // returned, and the caller then reports cancellation or sends NOT_LOADED.
            if (loader.state == Playlist.PlaylistLoader.LoadState.FAILED)
               setStatus(PlaylistStatus.ERROR_LOADING);
            if (loader.isCancelled()
                  || loader.state == Playlist.PlaylistLoader.LoadState.FAILED)
               return null;

            final long age = now - loader.timestamp;
            // Example: with a one-day maximum (86,400,000 ms) a file saved two days earlier is
            // STALE; a timestamp later than now gives a negative age and is STALE as well.
            if (maxAgeInMillis > 0 && ((age < 0) || (age > maxAgeInMillis))) {
               this.setStatus(PlaylistStatus.STALE);
               return null;
            }
            Playlist fresh = new Playlist(loader, this);

            setStatus(PlaylistStatus.FRESH);
            // AudioService is told about the playlist here, but the LOADED broadcast is left to
            // the caller.
            AudioService.onPlaylistLoaded(fresh);
            return fresh;
         } catch (FileNotFoundException ignore) {
            // A missing file is an expected outcome, so unlike other IO errors it prints no stack
            // trace.
            setStatus(PlaylistStatus.NOT_FOUND);
         } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
         }
      }
      return null;
   }

   /**
    * Reads the persisted status rather than the instance field, so it reflects the last status any
    * instance saved; UNKNOWN when none has been saved yet.
    */
   static PlaylistStatus getStatus(ContextWrapper wrapper) {
      PlaylistStatus saved = PlaylistStatus.UNKNOWN;
      SharedPreferences sharedPrefs = wrapper.getSharedPreferences(PACKAGE, Context.MODE_PRIVATE);
      if (sharedPrefs != null && sharedPrefs.contains(PREF_STATUS))
         saved =
               PlaylistStatus.valueOf(sharedPrefs.getString(PREF_STATUS,
                     PlaylistStatus.UNKNOWN.name()));

      return saved;
   }

   public static String getActionPrefix() {
      return PACKAGE + ".";
   }

   static void setCurrentPlaylist(Playlist playlist) {
      current = playlist;
   }

   /**
    * A null playlist or a null or empty filename is reported as ERROR_SAVING through an error
    * broadcast without attempting to write.
    */
   private void savePlaylist(Playlist playlist, String filename) {
      if (playlist == null || filename == null
            || "".equals(filename)) {
         setStatus(PlaylistStatus.ERROR_SAVING);
         sendError(filename, null);
         return;
      }
      this.setStatus(PlaylistStatus.SAVING);
      // The loader is replaced by one wrapping the playlist; onDestroy leaves it alone while the
      // status is SAVING.
      loader = new Playlist.PlaylistLoader(playlist);
      
      try {
         if (loader == null)
            return;

         loader.save(this, filename);
         setStatus(PlaylistStatus.SAVED);
         sendPlaylistSaved(filename);
         return;
      } catch (IOException e) {
         e.printStackTrace();
      }
      // Reached only after an IOException from save.
      setStatus(PlaylistStatus.ERROR_SAVING);
      sendError(filename, null);
   }

   /**
    * The field supplies the status sent in broadcasts and the preferences serve the static
    * queries, so both are updated together.
    */
   private void setStatus(PlaylistStatus newStatus) {
      status = newStatus;
      this.saveStatus(PREF_STATUS, newStatus);
   }

   private void sendPlaylistSaved(String filename) {
      Intent intent = new Intent();
      intent.setAction(ACTION_PLAYLIST_SAVED);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra(EXTRA_FILENAME, filename);
      manager.sendBroadcast(intent);
   }

   private void saveStatus(String key, PlaylistStatus value) {
      SharedPreferences sharedPrefs = getSharedPreferences(PACKAGE, Context.MODE_PRIVATE);
      if (sharedPrefs != null) {
         SharedPreferences.Editor e = sharedPrefs.edit();
         if (e != null) {
            e.putString(key, value.name());
            // commit writes synchronously, so the status is stored before the broadcast that
            // follows it.
            e.commit();
         }
      }
   }

   /**
    * The broadcast carries the status as it stands, so callers set the status before calling this.
    */
   private void sendError(String filename, String playlistId) {
      Intent intent = new Intent();
      intent.setAction(ACTION_ERROR);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra(EXTRA_STATUS, status.name());
      if (filename != null)
         intent.putExtra(EXTRA_FILENAME, filename);
      if (playlistId != null)
         intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
      manager.sendBroadcast(intent);
   }

   static Playlist getCurrentPlaylist() {
      return current;
   }

   /**
    * These checks read the persisted status, so they can be used from an activity without binding
    * to the service.
    */
   static boolean isExpanding(ContextWrapper wrapper) {
      return getStatus(wrapper) == PlaylistStatus.EXPANDING;
   }

   static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
      PlaylistStatus status = getStatus(wrapper);
      return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
   }

   static boolean isSavingOrExpanding(ContextWrapper wrapper) {
      PlaylistStatus status = getStatus(wrapper);
      return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
   }

   @Override
   public void onCreate() {
      super.onCreate();

      manager = LocalBroadcastManager.getInstance(this);
   }

   @Override
   public void onDestroy() {
      // A loader is marked cancelled only when no save is in progress, so a running save is not
      // interrupted.
      if (status != PlaylistStatus.SAVING)
         if (this.loader != null
         && (loader.state == Playlist.PlaylistLoader.LoadState.PENDING
               || loader.state == Playlist.PlaylistLoader.LoadState.RUNNING))
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;

      if (this.expander != null
            && (expander.state == Playlist.PlaylistExpander.ExpandState.PENDING
                  || expander.state == Playlist.PlaylistExpander.ExpandState.RUNNING))
         expander.cancel();
      super.onDestroy();
   }

   @Override
   protected void onHandleIntent(Intent intent) {
      if (intent == null)
         return;

      final String action = intent.getAction();
      if (ACTION_LOAD.equals(action)) {
         setStatus(PlaylistStatus.LOADING);
         String filename = intent.getStringExtra(EXTRA_FILENAME);
         // Without the extra, files older than one day are treated as stale.
         long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, TimeUnit.DAYS.toMillis(1));
         if (filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_LOADING);
            sendError(filename, null);
            return;
         }
         Playlist playlist = loadFile(filename, maxAgeMillis);

         // Cancellation is checked after the load, so a cancel during loading is reported as
         // CANCELLED_LOADING instead of NOT_LOADED. An expander left cancelled by an earlier
         // expand in the same instance also counts.
         if (cancelled || ((loader != null) && loader.isCancelled())
               || ((this.expander != null) && expander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            sendError(filename, null);
            return;
         }
         Intent onLoadIntent;
         if (playlist != null) {
            if (playlist != null) {
               onLoadIntent = new Intent();
               onLoadIntent.setAction(ACTION_PLAYLIST_LOADED);
               onLoadIntent.addCategory(Intent.CATEGORY_DEFAULT);

               // The current playlist is replaced before the broadcast, so receivers that call
               // getCurrentPlaylist see the new one.
               current = playlist;
               
               onLoadIntent.putExtra(EXTRA_FILENAME, filename);
               onLoadIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

               manager.sendBroadcast(onLoadIntent);
            }
            return; // OK.
         }

         onLoadIntent = new Intent();
         onLoadIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
         onLoadIntent.addCategory(Intent.CATEGORY_DEFAULT);
         // Carries the reason loadFile recorded, such as NOT_FOUND, STALE or ERROR_LOADING.
         onLoadIntent.putExtra(EXTRA_STATUS, status.name());
         onLoadIntent.putExtra(EXTRA_FILENAME, filename);

         manager.sendBroadcast(onLoadIntent);

      } else if (ACTION_EXPAND.equals(action)) {
         setStatus(PlaylistStatus.EXPANDING);

         // Expansion works on whatever playlist an earlier load or setCurrentPlaylist left here.
         Playlist initialPlaylist = current;
         if (initialPlaylist == null) {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            sendError(null, null);
            return;
         }
         
         boolean doSaveAfter = false;
         String playlistId = initialPlaylist.id;

         Playlist resultPlaylist = null;

         // The four resource ids name string arrays that are passed to expand together.
         int array_file = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
         int array_title = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
         int array_desc = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
         int array_type = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
         String filename_save = intent.getStringExtra(EXTRA_FILENAME);
         // Saving after expansion needs the flag and a filename other than the empty string.
         if (!"".equals(filename_save) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false))
            doSaveAfter = true;

         // A cancel that arrived before the expansion started stops it before any resources are
         // read.
         if (cancelled) {
            // Reported once, here
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            sendError(null, playlistId);
            return;
         } else {
            Resources resources = getResources();
            if (resources != null) {
               expander =
                     new Playlist.PlaylistExpander(initialPlaylist.id, initialPlaylist.name);
               if (expander != null) {

                  String[] infoFiles = resources.getStringArray(array_file);
                  String[] infoTitles = resources.getStringArray(array_title);
                  String[] infoDescs = resources.getStringArray(array_desc);
                  String[] infoTypes = resources.getStringArray(array_type);

                  // The expander is given the source playlist's properties before expand, and
                  // build produces the new playlist.
                  expander.source = initialPlaylist.source;
                  expander.className = initialPlaylist.className;
                  expander.metadata = initialPlaylist.metadata;
                  expander.options = initialPlaylist.options;
                  expander.extras = initialPlaylist.extras;
                  resultPlaylist =
                        expander.expand(infoFiles, infoTitles, infoDescs, infoTypes).build();
               }
            }
         }
         // A cancel during expansion, from onStartCommand or onDestroy, discards the result even
         // if one was built.
         if ((this.expander != null) && expander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            sendError(null, playlistId);
            return;
         }
         if (resultPlaylist != null) {
            setStatus(PlaylistStatus.EXPANDED);
            AudioService.onPlaylistExpanded(initialPlaylist);
            Intent onExpandIntent;
            if (resultPlaylist != null) {
               onExpandIntent = new Intent();
               onExpandIntent.setAction(ACTION_PLAYLIST_EXPANDED);
               onExpandIntent.addCategory(Intent.CATEGORY_DEFAULT);

               // The current playlist is replaced before the broadcast, as after a load.
               current = resultPlaylist;
               
               onExpandIntent.putExtra(EXTRA_PLAYLIST_ID, resultPlaylist.id);
               manager.sendBroadcast(onExpandIntent);
            }
            // The save runs after the EXPANDED broadcast, so receivers get that first and the save
            // result after it.
            if (doSaveAfter)
               savePlaylist(resultPlaylist, filename_save);
         } else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            sendError(null, playlistId);
         }
      } else if (ACTION_SAVE.equals(action)) {
         // savePlaylist sets SAVING again and saves whatever playlist is current.
         setStatus(PlaylistStatus.SAVING);
         savePlaylist(current, intent.getStringExtra(EXTRA_FILENAME));

      } else if (ACTION_CANCEL.equals(action)) {
         // Cancelling is handled in onStartCommand.
      }
   }

   /**
    * IntentService runs onStartCommand on the main thread as each intent arrives, so a cancel
    * takes effect while a queued job is running instead of waiting its turn. The intent still goes
    * to super, which queues it, and onHandleIntent then does nothing for it.
    */
   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {
      String action = (intent != null) ? intent.getAction() : null;
      if (action != null && ACTION_CANCEL.equals(action)) {
         cancelled = true;

         if (loader != null)
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;

         if (expander != null)
            expander.cancel();

         // Stopping the service leads to onDestroy, which cancels any pending or running loader or
         // expander again.
         stopSelf();
      }
      return super.onStartCommand(intent, flags, startId);
   }
}
