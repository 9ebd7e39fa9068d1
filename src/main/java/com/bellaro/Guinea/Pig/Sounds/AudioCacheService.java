package com.bellaro.Guinea.Pig.Sounds;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Service that:
 * <ul>
 * <li>downloads and deletes individual items into an internal cache;
 * keeps track of the items' statuses</li>
 * <li>saves the cache status into a file, and loads a stored cache from a file</li>
 * <li>provides a public API for retrieving cache item data and requesting
 * downloads/deletions; forwards information about cache updates to clients</li>
 * </ul>
 */
public class AudioCacheService extends Service implements AudioCacheCallbacks {

	// URIs that are being downloaded during the current session.
    private Set<String> pendingUrls;

    // The number of files currently being downloaded, so
    // we can stop the foreground notification
    // when they are all done
    private int activeDownloads = 0;

    // The current cache file in use.
    String currentFilename = "";

    // The name of the file being loaded currently.
    // Only 1 load is performed at one time.
    private String loadingFilename;

    // The name of the file being saved currently.
    // Only 1 save is performed at one time.
	private String savingFilename;

	// If non-empty, this is the name of the file waiting to be loaded
	// after any running save is complete.
	private String queuedFilename = "";

	/**
	 * Declared before currentCache on purpose: field initializers run in textual order, so moving
	 * this below that field would hand the first cache map a null listener.
	 */
	private AudioCacheMap.EvictionListener evictionListener = new AudioCacheMap.EvictionListener() {
		@Override
		public void onItemDeleted(String itemKey, String path, boolean successful) {
			if (successful) {
				broadcastDeleted(itemKey, path);
			} else {
				broadcastErrorMessage(itemKey, getString(R.string.unable_to_delete_file, path));
			}
		}
	};

	// Holds rank, status and path for each cached item.
    AudioCacheMap currentCache = new AudioCacheMap(defaultCacheSize(), evictionListener);

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
	LocalBroadcastManager broadcastManager;

	// System time of last use/update
    private long lastUseTime;

	// System time of last cache file save
    private long lastSaveTime;

    // Maps cache filenames to cache maps, so they can be
    // handed between this service and its helpers.
	private static Map<String, AudioCacheMap> cacheMap;

	// Maximum number of entries in a cache map
	static int defaultCacheSize() { return 1024; }

    public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Downloads started for another cache file are only
			// handled if the current cache knows the item.
			String url;
			String targetPath;

			String filename = intent.getStringExtra("com.bellaro.Guinea.Pig.Sounds.extra.AUDIO_CACHE_FILENAME");
			// True when the broadcast names no cache file or a different one. Such broadcasts are
			// acted on below only if the current cache reports the url as ready.
			boolean foreignContext = (filename == null || !filename.equals(currentFilename));

			if ("com.bellaro.Guinea.Pig.Sounds.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				url = intent.getStringExtra("com.bellaro.Guinea.Pig.Sounds.extra.FROM_URI");

				if (url != null && url.length() > 0) {
					if (!foreignContext || currentCache.isReady(url)) {
						targetPath = intent.getStringExtra("com.bellaro.Guinea.Pig.Sounds.extra.TO_PATH");

						currentCache.setStatus(url, CacheItem.Status.DOWNLOADING);
						markPending(url);
						broadcastDownloading(url, targetPath);
					}
				}
			}

			if ("com.bellaro.Guinea.Pig.Sounds.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				url = intent.getStringExtra("com.bellaro.Guinea.Pig.Sounds.extra.FROM_URI");

				if (url != null && url.length() > 0) {
					if (!foreignContext || currentCache.isReady(url)) {
						targetPath = intent.getStringExtra("com.bellaro.Guinea.Pig.Sounds.extra.TO_PATH");

						currentCache.setDownloaded(url, true);
						currentCache.setStatus(url, CacheItem.Status.DOWNLOADED);

						boolean autoplay = intent.getBooleanExtra("com.bellaro.Guinea.Pig.Sounds.extra.AUTOPLAY",false);
						if (autoplay) {
							PendingIntent autoplayIntent = intent.getParcelableExtra("com.bellaro.Guinea.Pig.Sounds.extra.AUTOPLAY_INTENT");
							if (autoplayIntent != null) {
								try {
									autoplayIntent.send();
								} catch (PendingIntent.CanceledException e) {
									// no-op
								}
							}
						}

						// Batch-end maintenance is only done for downloads of the
						// current cache file or for urls still in the pending set.
						boolean handleFlagReset = (!foreignContext) || isPending(url);

						// Remove the url from the pending set, and if that leaves
						// the set empty, drop it
						if (pendingUrls != null) {
							// handleFlagReset is computed before this removal because once the url
							// is removed isPending(url) is false and a foreign download would
							// never lower the counter.
							pendingUrls.remove(url);
							if (pendingUrls.isEmpty()) {
								pendingUrls = null;
							}
						}

						broadcastDownloaded(url, targetPath);

						if (handleFlagReset) {
							activeDownloads--;

							// When there are no more downloads going on,
							// save the current file if it needs saving.
							if (activeDownloads <= 0) {
								// The counter is clamped so that extra terminal broadcasts cannot
								// push it below zero and throw off the count for the next batch.
								activeDownloads = 0;
								saveCurrentCache();
								// Passing true also removes the progress notification.
								stopForeground(true);
							}
						}
					}

					// A download for another cache file is handed to the
					// AudioCacheUpdater, which records it in that file.
					if (foreignContext) {
						targetPath = intent.getStringExtra("com.bellaro.Guinea.Pig.Sounds.extra.TO_PATH");

						if (filename != null && !filename.isEmpty()
								&& url != null && !url.isEmpty()
								&& targetPath != null && !targetPath.isEmpty()) {
							Intent setDownloadedIntent = new Intent(
									"com.bellaro.Guinea.Pig.Sounds.AudioCacheUpdater.action.SET_DOWNLOADED",
									null,
									getApplicationContext(),
									AudioCacheUpdater.class);
							if (intent != null) {
								// All incoming extras are copied first, including the autoplay
								// ones, so the three puts below override any same-named values.
								setDownloadedIntent.putExtras(intent.getExtras());
							}
							setDownloadedIntent.putExtra("com.bellaro.Guinea.Pig.Sounds.extra.AUDIO_CACHE_FILENAME", filename);
							setDownloadedIntent.putExtra("com.bellaro.Guinea.Pig.Sounds.extra.KEY", url);
							setDownloadedIntent.putExtra("com.bellaro.Guinea.Pig.Sounds.extra.PATH", targetPath);

							// On Android 8.0 and later a service started this way must call
							// startForeground soon after it starts.
							ContextCompat.startForegroundService(AudioCacheService.this, setDownloadedIntent);
						}
					}
				}
				// Returning here keeps the later action checks from running for this broadcast.
				return;
			}

			if ("com.bellaro.Guinea.Pig.Sounds.FileDownloader.broadcast.PROGRESS".equals(action)) {
				url = intent.getStringExtra("com.bellaro.Guinea.Pig.Sounds.extra.FROM_URI");

				if (url != null && url.length() > 0) {
					if (!foreignContext || currentCache.isReady(url)) {
						long progressBytes = intent.getLongExtra("com.bellaro.Guinea.Pig.Sounds.extra.PROGRESS_BYTES",0L);
						long totalBytes = intent.getLongExtra("com.bellaro.Guinea.Pig.Sounds.extra.TOTAL_BYTES",0L);
						String shortFilename = "";
						targetPath = intent.getStringExtra("com.bellaro.Guinea.Pig.Sounds.extra.TO_PATH");
						if (targetPath != null) {
							// The part after the last '/' is shown, or after the last '\' if there
							// is no '/'. "/a/b/clip.mp3" shows "clip.mp3". A path with no
							// separator is shown whole.
							shortFilename = targetPath;
							int endPathIndex = targetPath.lastIndexOf('/');
							if (endPathIndex < 0) endPathIndex = targetPath.lastIndexOf('\\');
							if (endPathIndex >= 0)
								shortFilename = targetPath.substring(endPathIndex+1);
						}

						// setProgress takes ints, so the long byte counts are cast. Missing extras
						// default to 0.
						Notification notification = getNotificationBuilder()
								.setContentText(shortFilename)
								.setProgress((int)totalBytes, (int)progressBytes, false)
								.build();
						// This uses the same id as startForeground, so each update replaces the
						// foreground notification.
						notificationManager.notify(R.id.audio_download_notification,notification);
					}
				}
				return;
			}

			if ("com.bellaro.Guinea.Pig.Sounds.FileDownloader.broadcast.CANCELLED".equals(action)) {
				url = intent.getStringExtra("com.bellaro.Guinea.Pig.Sounds.extra.FROM_URI");

				if (url != null && url.length() > 0) {
					if (!foreignContext || currentCache.isReady(url)) {
						// The status is set even for a foreign download, but the counter and
						// pending set are only touched below for the current file or a pending
						// url.
						currentCache.setStatus(url, CacheItem.Status.CANCELLED);

						// Perform steps if normal or pending
						if (!foreignContext || isPending(url)) {
							if (pendingUrls != null) {
								pendingUrls.remove(url);
								if (pendingUrls.isEmpty()) {
									pendingUrls = null;
								}
							}

							activeDownloads--;

							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveCurrentCache();
								stopForeground(true);
							}
						}
					}
				}
				return;
			}

			if ("com.bellaro.Guinea.Pig.Sounds.FileDownloader.broadcast.ERROR".equals(action)) {
				url = intent.getStringExtra("com.bellaro.Guinea.Pig.Sounds.extra.FROM_URI");

				if (url != null && url.length() > 0) {
					if (!foreignContext || currentCache.isReady(url)) {
						currentCache.setStatus(url, CacheItem.Status.ERROR);
						String errorMessage = intent.getStringExtra("com.bellaro.Guinea.Pig.Sounds.extra.ERROR_MESSAGE");
						if (errorMessage != null && errorMessage.length() > 0) {
							Intent errorIntent = new Intent();
							errorIntent.setAction("com.bellaro.Guinea.Pig.Sounds.AudioCache.broadcast.ERROR");
							errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
							errorIntent.putExtra("com.bellaro.Guinea.Pig.Sounds.extra.ERROR_MESSAGE", errorMessage);
							errorIntent.putExtra("com.bellaro.Guinea.Pig.Sounds.extra.FILE", url);
							broadcastManager.sendBroadcast(errorIntent);
						} else
							AudioCacheService.this.broadcastError();

						// Perform steps if normal or pending
						if (!foreignContext || isPending(url)) {
							if (pendingUrls != null) {
								pendingUrls.remove(url);
								if (pendingUrls.isEmpty()) {
									pendingUrls = null;
								}
							}

							activeDownloads--;

							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveCurrentCache();
								stopForeground(true);
							}
						}
					}
				}
			}
		}
	}

	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
        public void onReceive(Context context, Intent intent) {
        	String action = intent.getAction();

			String filename;

			if ("com.bellaro.Guinea.Pig.Sounds.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				filename = intent.getStringExtra("com.bellaro.Guinea.Pig.Sounds.extra.FILENAME");
				// Only a result for the file currently being saved counts. After another save has
				// started, a late result for the earlier file is ignored.
				if (filename != null && filename.equals(savingFilename)) {
					broadcastCancelled(filename);
					// savingFilename is cleared before a queued load starts, so a new save of any
					// file is accepted afterwards.
					savingFilename = "";

					// if there was a queued filename, load it
					if (queuedFilename != null && !queuedFilename.isEmpty()) {
						loadFile(queuedFilename);
						queuedFilename = "";
					}
				}
			}

        	if ("com.bellaro.Guinea.Pig.Sounds.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				filename = intent.getStringExtra("com.bellaro.Guinea.Pig.Sounds.extra.FILENAME");
				if (filename != null && filename.equals(savingFilename)) {
					lastSaveTime = System.currentTimeMillis();
					broadcastSaved(filename);
					savingFilename = "";

					// if there was a queued filename, load it
					if (queuedFilename != null && !queuedFilename.isEmpty()) {
						loadFile(queuedFilename);
						queuedFilename = "";
					}
				}
			}

			if ("com.bellaro.Guinea.Pig.Sounds.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				filename = intent.getStringExtra("com.bellaro.Guinea.Pig.Sounds.extra.FILENAME");
				if (filename != null && filename.equals(savingFilename)) {
					broadcastError();
					savingFilename = "";

					// if there was a queued filename, load it
					if (queuedFilename != null && !queuedFilename.isEmpty()) {
						loadFile(queuedFilename);
						queuedFilename = "";
					}
				}
			}
        }
    }

	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			String filename;

			if ("com.bellaro.Guinea.Pig.Sounds.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				filename = intent.getStringExtra("com.bellaro.Guinea.Pig.Sounds.extra.FILENAME");
				if (filename != null && !filename.isEmpty()) {
					boolean prune = intent.getBooleanExtra("com.bellaro.Guinea.Pig.Sounds.extra.MERGE_AND_DELETE",false);
					if (prune) {
						// The loaded cache is merged into the current one,
						// and its file is deleted.
						if (!filename.equals(currentFilename)) {
							// merge and delete
							AudioCacheMap newCache = AudioCacheService.getCache(filename);

							if (newCache != null) {
								// Attach this service's listeners, merge the
								// current cache into it, and make it current.
								newCache.evictionListener = evictionListener;
								newCache.statusListener = statusListener;

								// The reference check keeps a map from being merged into itself.
								if (newCache != currentCache && currentCache != null)
									newCache.merge(currentCache);

								currentCache = newCache;
								// The merged map is registered under the current filename, not the
								// loaded one, so it replaces the current file's entry.
								registerCache(currentFilename, currentCache);

								// Delete the merged file and forget its cache map.
								File oldFile = getFileStreamPath(filename);
								final String oldPath = oldFile.getAbsolutePath();
								if (oldFile.exists()) {
									// The callback is a no-op because we don't want any broadcasts.
									FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
										@Override
										public void onDeleted(boolean success) {}
									});
									deleteTask.execute(oldPath);
								}
								// Recording the merged file as not found makes isNotFound report
								// true for it after its file is deleted.
								markNotFound(AudioCacheService.this,filename);
								if (filename != null && filename.length() > 0)
									if (cacheMap != null) cacheMap.remove(filename);

								lastUseTime = System.currentTimeMillis();

								broadcastLoaded(filename);
							}
						}
					} else {
						// Only the current cache file is of interest.
						if (filename.equals(currentFilename)) {
							// pruneIfFound is true, so an already registered map for this file
							// absorbs the in-memory current cache.
							loadCache(filename, true);

							// The loaded file no longer needs to wait in the queue.
							if (filename.equals(queuedFilename)) queuedFilename = "";

							lastUseTime = System.currentTimeMillis();
							broadcastLoaded(filename);
							// Cleared only after loadCache, because while loadingFilename still
							// equals filename a loadFile call made inside loadCache is skipped
							// instead of starting a second loader for the same file.
							loadingFilename = "";
						}
					}
				}
				return;
			}

			if ("com.bellaro.Guinea.Pig.Sounds.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				filename = intent.getStringExtra("com.bellaro.Guinea.Pig.Sounds.extra.FILENAME");
				if (filename != null && filename.equals(loadingFilename)) {
					broadcastCancelled(filename);
					loadingFilename = "";
				}
			}

			if ("com.bellaro.Guinea.Pig.Sounds.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				filename = intent.getStringExtra("com.bellaro.Guinea.Pig.Sounds.extra.FILENAME");

				// Missing files to be merged are remembered in the shared preferences
				boolean prune = intent.getBooleanExtra("com.bellaro.Guinea.Pig.Sounds.extra.MERGE_AND_DELETE",false);
				// For a merge the missing file is only recorded. No error is broadcast and
				// loadingFilename is left as it is.
				if (prune) {
					markNotFound(AudioCacheService.this,filename);
				} else {
					if (filename != null && filename.equals(loadingFilename)) {
						broadcastError();
						loadingFilename = "";
					}
				}
			}

			if ("com.bellaro.Guinea.Pig.Sounds.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				filename = intent.getStringExtra("com.bellaro.Guinea.Pig.Sounds.extra.FILENAME");
				boolean prune = intent.getBooleanExtra("com.bellaro.Guinea.Pig.Sounds.extra.MERGE_AND_DELETE",false);
				// Errors while merging are dropped silently. Other errors count only for the file
				// being loaded.
				if (!prune && filename != null && filename.equals(loadingFilename)) {
					broadcastError();
					loadingFilename = "";
				}
			}
		}
	}

	// Catches result broadcasts from AudioCacheUpdater instances.
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			String url;
			String targetPath;
			if ("com.bellaro.Guinea.Pig.Sounds.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				url = intent.getStringExtra("com.bellaro.Guinea.Pig.Sounds.extra.KEY");
				targetPath = intent.getStringExtra("com.bellaro.Guinea.Pig.Sounds.extra.PATH");

				if (url != null && url.length() > 0) {
					// Autoplay is fired here for downloads that were handed to AudioCacheUpdater,
					// once that file has recorded the item.
					boolean autoplay = intent.getBooleanExtra("com.bellaro.Guinea.Pig.Sounds.extra.AUTOPLAY",false);
					if (autoplay) {
						PendingIntent autoplayIntent = intent.getParcelableExtra("com.bellaro.Guinea.Pig.Sounds.extra.AUTOPLAY_INTENT");
						if (autoplayIntent != null) {
							try {
								autoplayIntent.send();
							} catch (PendingIntent.CanceledException e) {
								// no-op
							}
						}
					}


					// If the url is in the pending set, the download batch
					// needs maintenance. Otherwise just broadcast the completed url.
					if (isPending(url)) {
						// Remove the url from the pending set, and if that leaves
						// the set empty, drop it
						if (pendingUrls != null) {
							pendingUrls.remove(url);
							if (pendingUrls.isEmpty()) {
								pendingUrls = null;
							}
						}

						broadcastDownloaded(url, targetPath);

						activeDownloads--;

						// When there are no more downloads going on,
						// save the current file if it needs saving.
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveCurrentCache();
							stopForeground(true);
						}
					} else {
						broadcastDownloaded(url, targetPath);
					}
				}
			}

			if ("com.bellaro.Guinea.Pig.Sounds.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				url = intent.getStringExtra("com.bellaro.Guinea.Pig.Sounds.extra.KEY");
				if (url != null && !url.isEmpty()) {
					// Only pending urls affect the counter. Other cancellations are ignored.
					if (isPending(url)) {
						// Remove the url from the pending set, and if that leaves
						// the set empty, drop it
						if (pendingUrls != null) {
							pendingUrls.remove(url);
							if (pendingUrls.isEmpty()) {
								pendingUrls = null;
							}
						}

						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveCurrentCache();
							stopForeground(true);
						}
					}
				}
			}

			if ("com.bellaro.Guinea.Pig.Sounds.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				url = intent.getStringExtra("com.bellaro.Guinea.Pig.Sounds.extra.KEY");
				if (url != null && !url.isEmpty()) {
					if (isPending(url)) {
						// Remove the url from the pending set, and if that leaves
						// the set empty, drop it
						if (pendingUrls != null) {
							pendingUrls.remove(url);
							if (pendingUrls.isEmpty()) {
								pendingUrls = null;
							}
						}

						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveCurrentCache();
							stopForeground(true);
						}
					}
				}
			}
		}
	}

    // Listens to status changes from the current item cache,
    // refreshes the last-used timestamp and broadcasts the change.
	private AudioCacheCallbacks.StatusListener listener;
    private AudioCacheCallbacks.StatusListener statusListener = new AudioCacheCallbacks.StatusListener() {
		@Override
		public void onStatusChanged(String url, CacheItem.Status status) {

			// Every status change counts as use, so hasUnsavedUse becomes true until the next
			// SAVED result.
			lastUseTime = System.currentTimeMillis();

			// Broadcast the status change
			Intent intent = new Intent();
			intent.setAction("com.bellaro.Guinea.Pig.Sounds.AudioCache.broadcast.STATUS_CHANGE");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.bellaro.Guinea.Pig.Sounds.extra.STATUS",status.name());
			intent.putExtra("com.bellaro.Guinea.Pig.Sounds.extra.FILE",url);

			broadcastManager.sendBroadcast(intent);
			if (listener != null) listener.onStatusChanged(url,status);
		}
	};

	/**
	 * Shows the download progress notification
	 * in the foreground to ensure that downloads are not terminated.
	 * @param notification the notification to show
	 */
	private void showForegroundNotification(Notification notification) {
		// Each call adds one active download. The count is lowered only by terminal download
		// broadcasts for pending or current-file urls.
		activeDownloads++;

		startForeground(R.id.audio_download_notification,notification);
	}

    // Registers a cache map under its filename, or removes the
    // registration if the map is null.
    public static void registerCache(String filename, AudioCacheMap cache) {
        // An empty or null filename is ignored. A null cache removes the entry, since
        // ConcurrentHashMap rejects null values.
        if (filename == null || filename.length() == 0) return;
        // The map is static and created lazily so that helper services in the same process can
        // look up a map by filename.
        if (cacheMap == null) cacheMap = new ConcurrentHashMap<String, AudioCacheMap>();
        if (cacheMap != null) {
            if (cache != null) {
                cacheMap.put(filename, cache);
            } else {
                cacheMap.remove(filename);
            }
        }
    }

    /**
     * Checks whether the given filename is recorded as not existing.
     * @param filename the name of the cache file to check
     * @return true if the file is currently marked as not existing, false otherwise
     */
    static boolean isNotFound(Context context, String filename) {
        // filename must not be null. An empty name always reports false.
        if (filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                // The key must match the "notfound_" prefix used in markNotFound.
                return prefs.getBoolean("notfound_" + filename, false);
            }
        }
        return false;
    }

    /**
     * Launches the Saver service on the current context.
     */
    private void startSaver(final String filename, final AudioCacheMap cacheMap) {
        if (filename != null && filename.length()>0 && cacheMap != null) {
            // A second request for the file already being saved is dropped. A different file
            // replaces savingFilename, so only the latest save is tracked.
            if (!filename.equals(savingFilename)) {
                Intent saverIntent = new Intent(this, AudioCacheSaver.class);

                // Register the map so the saver can find it by filename.
                registerCache(filename,cacheMap);

                saverIntent.putExtra("com.bellaro.Guinea.Pig.Sounds.extra.FILENAME",filename);
                savingFilename = filename;
                ContextCompat.startForegroundService(this, saverIntent);
            }
        }
    }
	
    /**
     * Returns the cache map registered under the name provided.
     * @param cacheFile the filename of the cache
     * @return the cache map, or null if no map with that name is registered
     */
    public static AudioCacheMap getCache(String cacheFile) {
        AudioCacheMap cache = null;
        if (cacheFile != null && cacheFile.length()>0) {
            if (cacheMap != null) {
                cache = cacheMap.get(cacheFile);
            }
        }
        return cache;
    }

    /**
     * Marks a cache filename as not existing
     * @param filename the name of the cache filename to mark
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs!=null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename,true);
                    // apply updates the in-memory preferences at once and writes to disk in the
                    // background.
                    editor.apply();
                }
            }
        }
    }

    /**
     * Saves the cache only if there is use since the last save
     */
    private void saveCurrentCache() {
		// Nothing is saved until lastUseTime passes lastSaveTime. Both start at 0, so a fresh
		// service with no use does not save.
		if (hasUnsavedUse()) {
			System.currentTimeMillis();
			startSaver(currentFilename, currentCache);
		}
    }


    /**
     * Broadcasts an ALREADY_IN_CACHE using an Intent that, in addition to URI,
     * identifies the path on the device.
     */
    private void broadcastAlreadyInCache(String uri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.bellaro.Guinea.Pig.Sounds.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.bellaro.Guinea.Pig.Sounds.extra.FROM_URI",uri);
        intent.putExtra("com.bellaro.Guinea.Pig.Sounds.extra.TO_PATH",path);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Whether activity has occurred since the last file save. 
     * @return true if activity has occurred, false if not
     */
    private boolean hasUnsavedUse() { return lastUseTime > lastSaveTime; }

    private NotificationCompat.Builder getNotificationBuilder() {
    	if (notificationBuilder == null) {
			// The builder is built once and reused. The channel id must match the channel created
			// in onCreate, and only-alert-once stops each progress update from alerting again.
			notificationBuilder = new NotificationCompat.Builder(this.getApplicationContext(), "audio_cache")
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(NotificationCompat.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Adds a url to the pending download set.
     * @param url the item identifier
     */
    private void markPending(String url) {
    	// The set is created on first use and set back to null whenever it empties, so null means
    	// nothing is pending.
    	if (pendingUrls == null) pendingUrls = new ArraySet<String>();
        pendingUrls.add(url);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
		// Returning true makes the system call onRebind when a client binds again.
		return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);

		// All cached files go in one directory; connectivity is checked through this context.
		AudioCacheMap.setDirectory(new File(getCacheDir(), "audio_cache").getAbsolutePath());
		ConnectivityChecker.setContext(this);

        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

        // Oreo+ apps have to have a notification channel for showing notifications.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// A channel with an id that already exists is not duplicated when onCreate runs again.
			NotificationChannel channel = new NotificationChannel(
					"audio_cache",
					getString(R.string.audio_manager_notification_channel),
					NotificationManager.IMPORTANCE_LOW);
			// no lockscreen notifications please
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);

			// no notification badge
			channel.setShowBadge(false);
			// no lights
			channel.enableLights(false);
			// no vibration
			channel.enableVibration(false);

			notificationManager.createNotificationChannel(channel);
		}

        // Set up a cache if we have none
        if (currentCache == null || currentCache == AudioCacheMap.EMPTY) {
			// Needed when the field is null, since onDestroy sets it to null.
			currentCache = new AudioCacheMap(defaultCacheSize(),evictionListener);
        }
        // The status listener is attached here and not in the field initializer because
        // statusListener is declared after currentCache.
        currentCache.statusListener = statusListener;


        if (downloaderReceiver == null) {
			// These receivers use LocalBroadcastManager, so they only see broadcasts sent within
			// this process.
			IntentFilter cacheFilter = new IntentFilter("com.bellaro.Guinea.Pig.Sounds.FileDownloader.broadcast.DOWNLOADED");
			cacheFilter.addAction("com.bellaro.Guinea.Pig.Sounds.FileDownloader.broadcast.DOWNLOADING");
			cacheFilter.addAction("com.bellaro.Guinea.Pig.Sounds.FileDownloader.broadcast.PROGRESS");
			cacheFilter.addAction("com.bellaro.Guinea.Pig.Sounds.FileDownloader.broadcast.CANCELLED");
			cacheFilter.addAction("com.bellaro.Guinea.Pig.Sounds.FileDownloader.broadcast.ERROR");
			cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null)
				broadcastManager.registerReceiver(downloaderReceiver, cacheFilter);
		}

		if (saverReceiver == null) {
			IntentFilter saverFilter = new IntentFilter("com.bellaro.Guinea.Pig.Sounds.AudioCacheSaver.broadcast.SAVED");
			saverFilter.addAction("com.bellaro.Guinea.Pig.Sounds.AudioCacheSaver.broadcast.CANCELLED");
			saverFilter.addAction("com.bellaro.Guinea.Pig.Sounds.AudioCacheSaver.broadcast.ERROR");
			saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				broadcastManager.registerReceiver(saverReceiver,saverFilter);
				// Starting from an empty name instead of null means that equals checks against it
				// never match a null extra.
				savingFilename = "";
			}

		}

		if (loaderReceiver == null) {
			IntentFilter loaderFilter = new IntentFilter("com.bellaro.Guinea.Pig.Sounds.AudioCacheLoader.broadcast.LOADED");
			loaderFilter.addAction("com.bellaro.Guinea.Pig.Sounds.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			loaderFilter.addAction("com.bellaro.Guinea.Pig.Sounds.AudioCacheLoader.broadcast.CANCELLED");
			loaderFilter.addAction("com.bellaro.Guinea.Pig.Sounds.AudioCacheLoader.broadcast.ERROR");
			loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);

			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				broadcastManager.registerReceiver(loaderReceiver,loaderFilter);
				loadingFilename = "";
			}
		}

		if (updaterReceiver == null) {
			IntentFilter updaterFilter = new IntentFilter("com.bellaro.Guinea.Pig.Sounds.AudioCacheUpdater.broadcast.SAVED");
			updaterFilter.addAction("com.bellaro.Guinea.Pig.Sounds.AudioCacheUpdater.broadcast.CANCELLED");
			updaterFilter.addAction("com.bellaro.Guinea.Pig.Sounds.AudioCacheUpdater.broadcast.ERROR");
			updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);

			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null)
				broadcastManager.registerReceiver(updaterReceiver,updaterFilter);
		}
    }

    @Override
    public void onDestroy() {
		// Receivers are unregistered before the final save, so the saver's result broadcast is not
		// handled by this instance.
		if (downloaderReceiver != null) {
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}

		if (saverReceiver != null) {
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			// Clearing savingFilename first keeps startSaver from skipping the final save as a
			// duplicate.
			savingFilename = "";
		}

		if (loaderReceiver != null) {
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFilename = "";
		}

		if (updaterReceiver != null) {
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}

        saveCurrentCache();

        // Detach the listeners from the cache.
        if (currentCache != null) {
			currentCache.statusListener = null;
			currentCache.evictionListener = null;
		}
		currentCache = null;

        super.onDestroy();
    }

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	// Every start intent must carry an action, because getAction() is used without a null
    	// check.
    	String action = intent.getAction();

		// Starting the service needs no further work
		if (action.equals("com.bellaro.Guinea.Pig.Sounds.AudioCache.action.START")) {
		}

		if (action.equals("com.bellaro.Guinea.Pig.Sounds.AudioCache.action.SAVE_CACHE")) {
			// Save the cache by provided filename, or the current one
			String filename = intent.getStringExtra("com.bellaro.Guinea.Pig.Sounds.extra.FILENAME");
			// An empty filename falls back to the current file. If both are empty, startSaver does
			// nothing.
			if ((filename == null || filename.length() == 0) && (currentFilename != null && currentFilename.length() > 0)) {
				filename = currentFilename;
			}

			boolean onlyIfChanged = intent.getBooleanExtra("com.bellaro.Guinea.Pig.Sounds.extra.ONLY_IF_CHANGED", false);
			// With ONLY_IF_CHANGED the save is skipped unless there has been use since the last
			// save.
			if (!onlyIfChanged || hasUnsavedUse()) {
				saveCache(filename);
			}
		}

		if (action.equals("com.bellaro.Guinea.Pig.Sounds.AudioCache.action.LOAD_CACHE")) {
			// Load the cache from the provided filename, or the current one
			String filename = intent.getStringExtra("com.bellaro.Guinea.Pig.Sounds.extra.FILENAME");
			if ((filename == null || filename.length() == 0) && (currentFilename != null && currentFilename.length() > 0)) {
				filename = currentFilename;
			}

			loadFile(filename);
		}

		if (action.equals("com.bellaro.Guinea.Pig.Sounds.AudioCache.action.SET_ITEM")) {
			// Nothing to do here
		}

		if (action.equals("com.bellaro.Guinea.Pig.Sounds.AudioCache.action.DOWNLOAD")) {
			String url = intent.getStringExtra("com.bellaro.Guinea.Pig.Sounds.extra.FROM_URI");

			boolean overwrite = intent.getBooleanExtra("com.bellaro.Guinea.Pig.Sounds.extra.OVERWRITE",false);
			boolean autoplay = intent.getBooleanExtra("com.bellaro.Guinea.Pig.Sounds.extra.AUTOPLAY",false);
			PendingIntent autoplayIntent = intent.getParcelableExtra("com.bellaro.Guinea.Pig.Sounds.extra.AUTOPLAY_INTENT");
			downloadFile(url, overwrite, autoplay, autoplayIntent);
		}

		if (action.equals("com.bellaro.Guinea.Pig.Sounds.AudioCache.action.DELETE")) {
			// Delete if known to exist
			String url = intent.getStringExtra("com.bellaro.Guinea.Pig.Sounds.extra.FROM_URI");

			deleteItem(url);
		}

        // The system does not restart the service after killing it unless start intents are still
        // pending.
        return START_NOT_STICKY;
    }

	@Override
	public void onTaskRemoved(Intent rootIntent) { super.onTaskRemoved(rootIntent); }

    /* BroadcastReceivers
     * These receive status broadcasts from the helper services
     * and update status accordingly.
     */
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;

    /* API */
	
	// Makes the cache registered under the filename current, or
	// starts a new one and loads it from the file if none is registered.
	final void loadCache(String filename,boolean pruneIfFound) {
		// A registered map for this file is reused. Otherwise a fresh map is made current and
		// filled from the file by the loader.
		AudioCacheMap cache = getCache(filename);
		if (cache == null) {
            currentCache = new AudioCacheMap(defaultCacheSize(),evictionListener);
            currentCache.statusListener = statusListener;
			registerCache(filename,currentCache);
			loadFile(filename);
		} else {
			// Attach our own listeners
			cache.evictionListener = evictionListener;
			cache.statusListener = statusListener;

			// Merge the current cache into the registered one,
			// then use the registered one.
			if (pruneIfFound && currentCache != null) {
				// With pruneIfFound the in-memory items of the previous current cache are merged
				// into the registered one, so they are not lost on the switch.
				if (cache != currentCache) cache.merge(currentCache);
			}
			currentCache = cache;
		}

		// currentFilename is set last, after the map and its listeners are in place.
		currentFilename = filename;
    }
    
    // Trigger a save
    final void saveCache(String filename) {
        startSaver(filename,currentCache);
    }


    final void loadFile(String filename) {
        if (filename != null && filename.length() > 0) {
            // A repeated request for the file already loading is dropped. loadingFilename is set
            // before the loader starts, so the loader's results can be matched against it.
            if (!filename.equals(loadingFilename)) {
                Intent loaderIntent = new Intent(this, AudioCacheLoader.class);

                loaderIntent.putExtra("com.bellaro.Guinea.Pig.Sounds.extra.FILENAME", filename);
                loadingFilename = filename;
                startService(loaderIntent);
				// If the filename matches the queued filename, then
				// it no longer needs to wait in the queue.
				if (filename.equals(queuedFilename)) queuedFilename = "";
            }
        }
    }

    /**
     * Broadcasts that a file is being downloaded.
     * @param downloadUrl the item's identifier
     * @param targetPath the local path of the file
     */
    final void broadcastDownloading(String downloadUrl,String targetPath) {
        Intent intent = new Intent();
        intent.setAction("com.bellaro.Guinea.Pig.Sounds.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.bellaro.Guinea.Pig.Sounds.extra.FROM_URI",downloadUrl);
        intent.putExtra("com.bellaro.Guinea.Pig.Sounds.extra.TO_PATH",targetPath);
        broadcastManager.sendBroadcast(intent);
    }
    
    /**
     * Broadcasts that a file was downloaded.
     * @param downloadUrl the item identifier
     * @param targetPath the local path of the downloaded file
     */
    final void broadcastDownloaded(String downloadUrl,String targetPath) {
        Intent intent = new Intent();
        intent.setAction("com.bellaro.Guinea.Pig.Sounds.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.bellaro.Guinea.Pig.Sounds.extra.FROM_URI",downloadUrl);
        intent.putExtra("com.bellaro.Guinea.Pig.Sounds.extra.TO_PATH",targetPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcasts that a file was deleted.
     * @param downloadUrl the item identifier
     * @param targetPath the local path of the deleted file
     */
	final void broadcastDeleted(String downloadUrl,String targetPath) {
		Intent intent = new Intent();
		intent.setAction("com.bellaro.Guinea.Pig.Sounds.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.bellaro.Guinea.Pig.Sounds.extra.FROM_URI",downloadUrl);
		intent.putExtra("com.bellaro.Guinea.Pig.Sounds.extra.TO_PATH",targetPath);
		broadcastManager.sendBroadcast(intent);
	}

    final void broadcastError() {
        // Forward the error
        Intent intent = new Intent();
        intent.setAction("com.bellaro.Guinea.Pig.Sounds.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.bellaro.Guinea.Pig.Sounds.extra.FILE","");
        broadcastManager.sendBroadcast(intent);
    }

	final void broadcastErrorMessage(String url,String message) {
		// Forward the error with its message
		Intent intent = new Intent();
		intent.setAction("com.bellaro.Guinea.Pig.Sounds.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.bellaro.Guinea.Pig.Sounds.extra.ERROR_MESSAGE",message);
		intent.putExtra("com.bellaro.Guinea.Pig.Sounds.extra.FILE",url);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastLoaded(String filename) {
        // Forward the loaded cache filename
        Intent intent = new Intent();
        intent.setAction("com.bellaro.Guinea.Pig.Sounds.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.bellaro.Guinea.Pig.Sounds.extra.FILENAME",filename);
        broadcastManager.sendBroadcast(intent);
    }

	final void broadcastSaved(String filename) {
		// Forward the saved cache filename
		Intent intent = new Intent();
		intent.setAction("com.bellaro.Guinea.Pig.Sounds.AudioCache.broadcast.SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.bellaro.Guinea.Pig.Sounds.extra.FILENAME",filename);
		broadcastManager.sendBroadcast(intent);
	}

    final void broadcastCancelled(String filename) {
        // Forward the cancelled action
        Intent intent = new Intent();
        intent.setAction("com.bellaro.Guinea.Pig.Sounds.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.bellaro.Guinea.Pig.Sounds.extra.FILENAME",filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Checks whether a specific URL has been marked as currently downloading.
     * @param url the item identifier
     * @return true if the URL is marked, false if the URL is not marked or the pending set
     * has been cleared
     */
    final boolean isPending(String url) {
        if (pendingUrls != null) {
            if (url != null) {
                return pendingUrls.contains(url);
            }
        }
        return false;
    }

	/**
	 * Initiates a download and shows the foreground download notification.
	 * @param url the item to download
	 * @param overwrite whether to download even if the item is already cached
	 * @param autoplay whether a player should start playing the file when it downloads
	 * @param autoplayIntent if {@code autoplay == true}, the PendingIntent to fire
	 *                       when the file is available to play
	 * @return true if the item is cached, pending or the download was started, false otherwise.
	 */
    public final boolean downloadFile(String url,boolean overwrite,boolean autoplay,PendingIntent autoplayIntent) {
        // Already being downloaded
        if (isPending(url)) return true;

        if (currentCache != null && url!=null && url.length() > 0) {
            if (!overwrite) {
                if (currentCache.isCached(url)) {
                    String path = currentCache.getPath(url);
                    // A url marked cached whose file is gone falls through to a fresh download.
                    if (new File(path).exists()) {
                        currentCache.setStatus(url,CacheItem.Status.READY);

                        // Broadcast an ALREADY_IN_CACHE rather than DOWNLOADED.
                        broadcastAlreadyInCache(url,path);
                        return true;
                    }
                }
            }

			if (ConnectivityChecker.isAvailable()) {
				currentCache.setStatus(url, CacheItem.Status.QUEUED);

				// The cache directory is created before the downloader is given a path inside it.
				File dirFile = new File(currentCache.getDirectory());
				dirFile.mkdirs();
				String filename = currentCache.generateFilename(url);
				currentCache.setFilename(url,filename);

				Intent fileDownloaderIntent = new Intent(AudioCacheService.this, FileDownloader.class);
				fileDownloaderIntent.putExtra("com.bellaro.Guinea.Pig.Sounds.extra.FROM_URI", url);
				fileDownloaderIntent.putExtra("com.bellaro.Guinea.Pig.Sounds.extra.TO_PATH", currentCache.getPath(url));
				fileDownloaderIntent.putExtra("com.bellaro.Guinea.Pig.Sounds.extra.ACCEPT_HEADER","audio/*");
				fileDownloaderIntent.putExtra("com.bellaro.Guinea.Pig.Sounds.extra.AUTOPLAY",autoplay);
				// The current cache filename lets the receivers tell this cache's
				// downloads from those of other cache files.
				fileDownloaderIntent.putExtra("com.bellaro.Guinea.Pig.Sounds.extra.AUDIO_CACHE_FILENAME", currentFilename);

				fileDownloaderIntent.putExtra("com.bellaro.Guinea.Pig.Sounds.extra.TIMESTAMP", System.currentTimeMillis());

				if (autoplayIntent != null)
					fileDownloaderIntent.putExtra("com.bellaro.Guinea.Pig.Sounds.extra.AUTOPLAY_INTENT", autoplayIntent);

				// The caller's overwrite flag only bypasses the cache check above. The downloader
				// always receives false.
				fileDownloaderIntent.putExtra("com.bellaro.Guinea.Pig.Sounds.extra.OVERWRITE",false);

				ArrayList<String> unacceptable = new ArrayList<String>();
				unacceptable.add("text/html");
				fileDownloaderIntent.putStringArrayListExtra("com.bellaro.Guinea.Pig.Sounds.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);

				// The notification is shown and counted only for a download that starts, so each
				// count is lowered by that download's terminal broadcast.
				Notification notification = getNotificationBuilder()
						.setContentText("")
						.build();
				showForegroundNotification(notification);

				startService(fileDownloaderIntent);
				// The url is marked pending only after the downloader has been started.
				markPending(url);

				return true;
			}
		}

		// This is reached when there is no cache, the url is empty or there is no connectivity.
		return false;
    }

	/**
	 * Initiates a download with default overwrite and autoplay settings.
	 * @param url the item to download
	 * @return true if the item is cached, pending or the download was started, false otherwise.
	 */
    public final boolean downloadFileSimple(String url) {
        return downloadFile(url,false,false,null);
    }

	/**
	 * Deletes a cached file and forgets the item.
	 * @param url the item to delete
	 * @return true if the item was cached, false otherwise.
	 */
    public final boolean deleteItem(final String url) {
		if (currentCache!=null && url!=null && url.length()>0) {
			if (currentCache.isCached(url)) {
				final String cachedPath = currentCache.getPath(url);
				if (cachedPath != null && cachedPath.length() > 0) {
					File cacheFile = new File(cachedPath);
					if (cacheFile.exists()) {
						// Launch a delete task
						new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
							@Override
							public void onDeleted(boolean success) {
								// The callback runs after the task finishes and uses whatever
								// map is current at that time, which may differ from the map
								// that held the item, or none once the service is destroyed.
								if (success) {
									// Forget the item
									if (currentCache != null) {
										currentCache.setDownloaded(url, false);
										currentCache.setStatus(url, CacheItem.Status.READY);
									}
									broadcastDeleted(url, cachedPath);
								} else {
									broadcastErrorMessage(url,getString(R.string.unable_to_delete_file,cachedPath));
								}
							}
						}).execute(cachedPath);
					} else {
						// Forget the item
						currentCache.setDownloaded(url, false);
						currentCache.setStatus(url, CacheItem.Status.READY);
					}
				}
				// true is returned for any cached item, including one with an empty path where
				// nothing was changed.
				return true;
			}
		}
		return false;
    }



    // Service-Specific APIs
	public final String getCacheDirectory() {
        String folder = "";
        if (currentCache != null)
        	folder = currentCache.getDirectory();
        return folder;
    }

    /**
     * @param url the item to check
     * @return true if the current cache reports the item as ready, false otherwise
     */
    public final boolean isItemReady(String url) {
		if (currentCache != null) {
			return currentCache.isReady(url);
		}
        return false;
    }

    /**
     * @param url the item
     * @return true if the current cache reports the item as cached, false otherwise
     */
    public final boolean isItemCached(String url) {
		if (currentCache != null) {
			return currentCache.isCached(url);
		}
        return false;
    }
    
    /**
     * Returns the local path to the item identified by the URL.
     * @param url the item
     * @return the local path, or an empty string if there is no cache
     */
    public final String getItemPath(String url) {
		if (currentCache != null) {
			return currentCache.getPath(url);
		}
        return "";
    }

    /**
     * Returns the folder within which the item is saved.
     * @param url the item
     * @return the folder, or an empty string if there is no cache
     */
    public final String getItemFolder(String url) {
		if (currentCache != null) {
			return currentCache.getFolder(url);
		}
        return "";
    }

    /**
     * Returns the item with the specified identifier.
     * @param url the item
     * @return the item from the current cache, or an empty item if there is no cache
     */
    public final CacheItem getItem(String url) {
		if (currentCache != null) {
			return currentCache.getItem(url);
		}
		return CacheItem.empty();
    }
	
	/**
	 * Sets the rank of an item in the current cache.
	 * @param url the item
	 * @param rank the new item rank
	 */
	public final void setItemRank(String url,int rank) {
		if (currentCache != null) {
			currentCache.setRank(url,rank);
		}
	}

	/**
	 * Sets the status of an item in the current cache.
	 * @param url the item
	 * @param status the new status
	 */
    public final void setItemStatus(String url,CacheItem.Status status) {
		if (currentCache != null) {
			currentCache.setStatus(url,status);
		}
    }

	/**
	 * Sets the rank and status of an item in the current cache.
	 * @param url the item
	 * @param rank the new rank
	 * @param status the new status
	 */
	public final void setItemRankAndStatus(String url,int rank,CacheItem.Status status) {
		if (currentCache != null) {
			currentCache.setRankAndStatus(url,rank,status);
		}
	}

	public final void setItemPinned(String url,boolean pinned) {
		if (currentCache != null) {
			// Pinning is stored as the item's downloaded flag.
			currentCache.setDownloaded(url,pinned);
		}
	}

	/**
	 * Stores where playback of an item resumes, on its entry in the current cache.
	 * @param url the item
	 * @param ms the resume position in milliseconds
	 */
	public final void setResumePosition(String url,long ms) {
		if (currentCache != null) {
			currentCache.setResumePosition(url,ms);
		}
	}

}
