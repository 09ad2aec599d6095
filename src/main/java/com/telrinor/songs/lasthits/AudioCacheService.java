/*
 * Keeps a map of cached audio per cache file and runs downloads, saves and loads by starting other
 * services with intents, then relays their results to the app as local broadcasts. download queues
 * a URI, raises the foreground notification, counts it in activeDownloads and adds it to
 * pendingDownloads. The downloader and updater receivers undo that as each one finishes, and the
 * last to finish saves the map if anything changed and drops the foreground state. Maps are shared
 * through a static map keyed by cache filename, and startSaving registers the active map there
 * before starting the saver with only the filename. setCurrentFile switches the active map and
 * starts a load when none is registered yet.
 */
package com.telrinor.songs.lasthits;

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
 * Manages the audio cache and downloads
 */

public class AudioCacheService extends Service implements CacheCallback {

	/**
	 * Prefix for every outgoing BROADCAST_ action, so each one is this string plus a suffix such
	 * as .DOWNLOADED.
	 */
	private static final String broadcast_category = "com.telrinor.songs.lasthits.AudioCache.broadcast";
 	/**
 	 * onStartCommand matches incoming actions against these; ACTION_START and ACTION_SET_ITEM do
 	 * nothing there.
 	 */
 	private static final String ACTION_START = "com.telrinor.songs.lasthits.AudioCache.action.START";
    private static final String ACTION_DOWNLOAD = "com.telrinor.songs.lasthits.AudioCache.action.DOWNLOAD";
    private static final String ACTION_SAVE_CACHE = "com.telrinor.songs.lasthits.AudioCache.action.SAVE_CACHE";
	private static final String ACTION_LOAD_CACHE = "com.telrinor.songs.lasthits.AudioCache.action.LOAD_CACHE";
	private static final String ACTION_DELETE = "com.telrinor.songs.lasthits.AudioCache.action.DELETE";
	private static final String ACTION_SET_ITEM = "com.telrinor.songs.lasthits.AudioCache.action.SET_ITEM";
	public static final String BROADCAST_DOWNLOADED = broadcast_category + ".DOWNLOADED"; // intent contains FROM_URI and TO_PATH
	public static final String BROADCAST_DOWNLOADING = broadcast_category + ".DOWNLOADING"; // intent contains FROM_URI and TO_PATH
	public static final String BROADCAST_ALREADY_IN_CACHE = broadcast_category + ".ALREADY_IN_CACHE"; // intent contains FROM_URI and TO_PATH
	public static final String BROADCAST_ERROR = broadcast_category + ".ERROR"; // extra data contain (optional) error message and (optional) file
	public static final String BROADCAST_DELETED = broadcast_category + ".DELETED"; // intent contains FROM_URI and TO_PATH
	public static final String BROADCAST_SAVED = broadcast_category + ".SAVED"; // intent contains FILENAME
	public static final String BROADCAST_LOADED = broadcast_category + ".LOADED"; // intent contains FILENAME
	public static final String BROADCAST_CANCELLED = broadcast_category + ".CANCELLED"; // intent contains FILENAME
	public static final String BROADCAST_STATUS_CHANGE = broadcast_category + ".STATUS_CHANGE"; // intent contains FILE and STATUS (named value in CacheItem.Status enum)
	public static final String EXTRA_STATUS = "com.telrinor.songs.lasthits.extra.STATUS";
	public static final String EXTRA_FROM_URI = "com.telrinor.songs.lasthits.extra.FROM_URI";
	public static final String EXTRA_TO_PATH = "com.telrinor.songs.lasthits.extra.TO_PATH";
	public static final String EXTRA_OVERWRITE = "com.telrinor.songs.lasthits.extra.OVERWRITE"; // 'boolean' for ACTION_DOWNLOAD. True = download again even if the file is already cached.
	public static final String EXTRA_KEY = "com.telrinor.songs.lasthits.extra.KEY";
	public static final String EXTRA_FILE = "com.telrinor.songs.lasthits.extra.FILE";
	public static final String EXTRA_FILENAME = "com.telrinor.songs.lasthits.extra.FILENAME";
	public static final String EXTRA_PATH = "com.telrinor.songs.lasthits.extra.PATH";
	public static final String EXTRA_AUTOPLAY = "com.telrinor.songs.lasthits.extra.AUTOPLAY"; // 'boolean' for ACTION_DOWNLOAD. True = send AUTOPLAY_INTENT once the file has downloaded.
	public static final String EXTRA_AUTOPLAY_INTENT = "com.telrinor.songs.lasthits.extra.AUTOPLAY_INTENT"; // 'PendingIntent' for ACTION_DOWNLOAD. Sent once the file has downloaded when AUTOPLAY is set.
	public static final String EXTRA_ERROR_MESSAGE = "com.telrinor.songs.lasthits.extra.ERROR_MESSAGE"; // error message for BROADCAST_ERROR
	public static final String EXTRA_ONLY_IF_CHANGED = "com.telrinor.songs.lasthits.extra.ONLY_IF_CHANGED"; // 'boolean' for ACTION_SAVE_CACHE. True = save only if the map has changed since last saved.
	/**
	 * The private extras below pass only between this service and the services it starts.
	 * EXTRA_AUDIO_CACHE_FILENAME tags a download with the cache file active when it began, and the
	 * downloader receiver reads it back to tell those downloads apart from others.
	 */
	private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.telrinor.songs.lasthits.extra.AUDIO_CACHE_FILENAME";
	private static final String EXTRA_ACCEPT_HEADER = "com.telrinor.songs.lasthits.extra.ACCEPT_HEADER";
	private static final String EXTRA_TIMESTAMP = "com.telrinor.songs.lasthits.extra.TIMESTAMP";
	private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.telrinor.songs.lasthits.extra.UNACCEPTABLE_MIME_TYPES";
	/**
	 * Read as longs from PROGRESS broadcasts and passed to the notification's progress bar.
	 */
	private static final String EXTRA_PROGRESS_BYTES = "com.telrinor.songs.lasthits.extra.PROGRESS_BYTES";
	private static final String EXTRA_TOTAL_BYTES = "com.telrinor.songs.lasthits.extra.TOTAL_BYTES";
	/**
	 * Read from loader broadcasts to choose the merge-and-delete path over a plain load.
	 */
	private static final String EXTRA_MERGE_AND_DELETE = "com.telrinor.songs.lasthits.extra.MERGE_AND_DELETE";
	/**
	 * Channel created in onCreate on Android O and above and used by getNotificationBuilder on
	 * every version.
	 */
	private static final String AUDIO_CHANNEL_ID = "audio_cache";

 	/**
 	 * Static, so maps outlive a single service instance and can be reached by filename from static
 	 * callers. It stays null until the first putCacheMap, which is why getCacheMap checks for
 	 * null.
 	 */
 	private static Map<String, AudioCacheMap> cacheMaps;
	/**
	 * Empty until setCurrentFile runs; file operations below treat an empty name as no file and
	 * skip it.
	 */
	String currentFile = "";
	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;
	/**
	 * URIs being downloaded for this service. It is set back to null whenever it becomes empty, so
	 * every reader goes through isPending or checks for null first.
	 */
	private Set<String> pendingDownloads;
	/**
	 * Turns deletions reported by the map into DELETED or ERROR broadcasts.
	 */
	private AudioCacheMap.DeleteListener mapListener = new AudioCacheMap.DeleteListener() {
		@Override
		public void onDeleted(String key, String path, boolean deleted) {
			if (deleted) {
				broadcastDeleted(key, path);
			} else {
				broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
			}
		}
	};
	/**
	 * The map created here has no status listener until onCreate sets itemListener. setCurrentFile
	 * and the loader receiver replace it later.
	 */
	AudioCacheMap cacheMap = new AudioCacheMap(mapListener);

	/**
	 * Every item status change stamps lastActivityTime, which is what makes needsSave true. It
	 * then broadcasts the change and forwards it to listener when one is set.
	 */
	private StatusListener itemListener = new StatusListener() {
		@Override
		public void onStatusChanged(String fname, CacheItem.Status status) {
			lastActivityTime = System.currentTimeMillis();
			// Broadcast status changes
			Intent intent = new Intent();
			intent.setAction(BROADCAST_STATUS_CHANGE);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA_STATUS, status.name());
			intent.putExtra(EXTRA_FILE, fname);
			localBroadcastManager.sendBroadcast(intent);
			if (listener != null) {
				listener.onStatusChanged(fname, status);
			}
		}
	};
	/**
	 * Optional second receiver of status changes; while null, only the broadcast goes out.
	 */
	private CacheCallback.StatusListener listener;
	/**
	 * Downloads started and not yet finished. Each finishing path decrements it and clamps it at
	 * zero, and reaching zero triggers the save and stopForeground.
	 */
	private int activeDownloads;
	private FileDownloaderReceiver downloaderReceiver;
	LocalBroadcastManager localBroadcastManager;
	private AudioCacheSaverReceiver saverReceiver;
	/**
	 * Name of the cache file being saved, or empty. It keeps startSaving from starting a second
	 * save of the same name, and the saver receiver only acts on results for this name.
	 */
	private String savingFile;
	/**
	 * Set only when the saver confirms SAVED for savingFile, to the time that save started, so a
	 * cancelled or failed save, or a change made while it ran, leaves needsSave true.
	 */
	private long lastSaveTime;
	/**
	 * Start time of the running save, copied into lastSaveTime when SAVED arrives.
	 */
	private long thisSaveTime;
	/**
	 * Time of the last change to the active map, from status changes or loads. needsSave compares
	 * it with lastSaveTime.
	 */
	private long lastActivityTime;
	/**
	 * Name of the cache file being loaded, or empty, so loadFile does not start the same load
	 * twice.
	 */
	private String loadingFile;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	/**
	 * A cache file whose load waits for the running save. The saver receiver loads it on SAVED,
	 * CANCELLED or ERROR, and loadFile clears it when it starts that file itself.
	 */
	private String pendingFile = "";

	public AudioCacheService() { }

	/**
	 * Returns null for a null or empty name and before any map has been registered.
	 */
	public static AudioCacheMap getCacheMap(String currentFile) {
		if(currentFile != null && currentFile.length() > 0) {
			if(cacheMaps != null) {
				return cacheMaps.get(currentFile);
			}
		}
		return null;
	}

	/**
	 * Reads a flag from the preferences named after this class, under the key "notfound_" plus the
	 * name, defaulting to false. currentFile must not be null, since its length is read before any
	 * check.
	 */
	static boolean isMarkedNotFound(Context context, String currentFile) {
		boolean result = false;
		if(currentFile.length() > 0) {
			SharedPreferences prefs = context.getSharedPreferences(AudioCacheService.class.getSimpleName(), Context.MODE_PRIVATE);
			if(prefs != null) {
				result = prefs.getBoolean("notfound_" + currentFile, false);
			}
		}
		return result;
	}

	/**
	 * A null map removes the entry for that name, and a null or empty name changes nothing. The
	 * backing map is created on first use.
	 */
	public static void putCacheMap(String currentFile, AudioCacheMap cacheMap) {
		if(currentFile != null && currentFile.length() > 0) {
			if(cacheMaps == null) {
				cacheMaps = new ConcurrentHashMap<>();
			}
			if(cacheMap != null) {
				cacheMaps.put(currentFile, cacheMap);
			} else {
				cacheMaps.remove(currentFile);
			}
		}
	}

	/**
	 * Writes the same key that isMarkedNotFound reads. apply commits the write asynchronously.
	 * Nothing in this class sets the flag back to false.
	 */
	private static void markNotFound(Context context, String currentFile) {
		if(currentFile != null && currentFile.length() > 0) {
			SharedPreferences prefs = context.getSharedPreferences(AudioCacheService.class.getSimpleName(), Context.MODE_PRIVATE);
			if(prefs != null) {
				SharedPreferences.Editor edit = prefs.edit();
				if(edit != null) {
					edit.putBoolean("notfound_" + currentFile, true);
					edit.apply();
				}
			}
		}
	}

	/**
	 * Example: activity at 1000 and a confirmed save that started at 900 gives 1000 > 900, so
	 * another save is due. If the save had started at 1200, the result is false.
	 */
	private boolean needsSave() {
		return lastActivityTime > lastSaveTime;
	}

	/**
	 * Saves the active map under currentFile, and only when something changed since the last
	 * confirmed save.
	 */
	private void saveCache() {
		if(needsSave()) {
			startSaving(currentFile, cacheMap);
		}
	}

	private void startSaving(String currentFile, AudioCacheMap cacheMap) {
		if (currentFile != null && currentFile.length() > 0) {
			if(cacheMap != null) {
				// A save of the same name that is already running blocks a new one. A different
				// name can start, and savingFile then names only the newest save.
				if (!currentFile.equals(savingFile)) {
					Intent serviceIntent = new Intent(this, AudioCacheSaver.class);
					// The intent carries only the filename, so the map is registered in the static
					// map under that name before the saver starts.
					putCacheMap(currentFile, cacheMap);
					serviceIntent.putExtra(EXTRA_FILENAME, currentFile);
					savingFile = currentFile;
					// Taken before the saver starts, so a change made while it runs stamps a later
					// time and leaves needsSave true after SAVED.
					thisSaveTime = System.currentTimeMillis();
					ContextCompat.startForegroundService(this, serviceIntent);
				}
			}
		}
	}

	/**
	 * Built once and reused. Each use overwrites the content text, and the progress updates
	 * overwrite the bar.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		if(notificationBuilder == null) notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), AUDIO_CHANNEL_ID)
				.setContentTitle(getString(R.string.status_downloading))
				.setCategory(NotificationCompat.CATEGORY_SERVICE)
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.setTicker("")
				.setOnlyAlertOnce(true)
				.setOngoing(true)
				.setShowWhen(false)
				;
		return notificationBuilder;
	}

	/**
	 * The set is created lazily; adding a URI that is already present has no effect.
	 */
	private void addPendingDownload(String uri) {
		if(pendingDownloads == null) pendingDownloads = new ArraySet<>();
		pendingDownloads.add(uri);
	}

	/**
	 * Sends ERROR with an empty FILE extra for failures that have no message.
	 */
	void broadcastError() {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILE, "");
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Saves the active map under the given name without checking needsSave, even when that name
	 * differs from currentFile.
	 */
	void saveCacheFile(String currentFile) {
		startSaving(currentFile, cacheMap);
	}

	/**
	 * With no registered map for the name, a fresh empty map is registered and a load is started;
	 * the loader receiver calls this again with retainTrackingData once the load arrives. With a
	 * registered map, that map gets this service's listeners and becomes active. When it is a
	 * different object from the old active map and retainTrackingData is set, its merge is first
	 * called with the old map. A null or empty name leaves a fresh map that is not registered
	 * anywhere.
	 */
	void setCurrentFile(String currentFile, boolean retainTrackingData) {

		AudioCacheMap map = getCacheMap(currentFile);
		if (map == null) {
			cacheMap = new AudioCacheMap(mapListener);
			cacheMap.statusListener = itemListener;
			putCacheMap(currentFile, cacheMap);
			loadFile(currentFile);
		} else {
			map.deleteListener = mapListener;
			map.statusListener = itemListener;
			if (retainTrackingData && cacheMap != null) {
				if (map != cacheMap) {
					map.merge(cacheMap);
				}
			}
			cacheMap = map;
		}
		this.currentFile = currentFile;
	}

	/**
	 * Downloads the specified URI to cache
	 * @param uri the URI to download
	 * @param overwrite download again even if the file is already cached
	 * @param autoplay send autoplayIntent once the file has downloaded
	 * @param autoplayIntent Optional. Sent once the file has downloaded when autoplay is set
	 */
	public boolean download(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
		// A repeat request for a URI already in flight counts as success and starts nothing.
		if (isPending(uri)) {
			return true;
		}
		if (cacheMap != null && uri != null) {
			if (uri.length() > 0) {
				// The cache check is skipped when overwrite is set. A cached entry whose file is
				// gone from disk falls through to a new download.
				if (!overwrite && cacheMap.isCached(uri)) {
					String destinationFile = cacheMap.getFilePath(uri);
					if (new File(destinationFile).exists()) {
						// Setting READY also stamps lastActivityTime through itemListener.
						cacheMap.setStatus(uri, CacheItem.Status.READY);
						// Send a broadcast to say we already have this file
						Intent intent = new Intent();
						intent.setAction(BROADCAST_ALREADY_IN_CACHE);
						intent.addCategory(Intent.CATEGORY_DEFAULT);
						intent.putExtra(EXTRA_FROM_URI, uri);
						intent.putExtra(EXTRA_TO_PATH, destinationFile);
						localBroadcastManager.sendBroadcast(intent);
						return true;
					}
				}
				// Without a connection the method returns false and leaves the item's status
				// unchanged.
				if (ConnectivityChecker.isAvailable()) {
					cacheMap.setStatus(uri, CacheItem.Status.QUEUED);
					File dir = new File(cacheMap.getCacheDir());
					// mkdirs returns false when the directory already exists, so its result is not
					// checked.
					dir.mkdirs();
					String path = cacheMap.createFilePath(uri);
					// The path is stored in the map first, and the intent reads it back from
					// there.
					cacheMap.setFilePath(uri, path);
					Intent intent = new Intent(this, FileDownloader.class);
					intent.putExtra(EXTRA_FROM_URI, uri);
					intent.putExtra(EXTRA_TO_PATH, cacheMap.getFilePath(uri));
					intent.putExtra(EXTRA_ACCEPT_HEADER, "audio/*");
					intent.putExtra(EXTRA_AUTOPLAY, autoplay);
					intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFile);
					intent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
					if(autoplayIntent != null) intent.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
					// The downloader is always sent false; the overwrite parameter only decides
					// whether the cache check above is skipped.
					intent.putExtra(EXTRA_OVERWRITE, false);
					// MIME types the downloader is given as unacceptable, passed as a string list
					// extra.
					ArrayList<String> unacceptableTypes = new ArrayList<>();
					unacceptableTypes.add("text/html");
					intent.putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES, unacceptableTypes);
					// Only a download that starts counts, so a cached file or a missing connection
					// leaves the count, and the save after the last download, as they were.
					Notification notification = getNotificationBuilder()
							.setContentText("")
							.build();
					activeDownloads ++;
					// Repeated calls use the same notification id, so each new download updates
					// the one foreground notification rather than adding another.
					startForeground(R.id.audio_download_notification, notification);
					startService(intent);
					// Added after the service starts, so isPending now reports this URI and a
					// repeat request returns early.
					addPendingDownload(uri);
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Plain download: no overwrite, no autoplay.
	 */
	public boolean downloadFile(String uri) {
		return download(uri, false, false, null);
	}

	/**
	 * Returns true whenever the URI is cached and a connection is reported, even when the stored
	 * path is empty. A missing file is marked uncached and READY at once, with no broadcast. An
	 * existing file is deleted by FileDeleteTask, and its callback later updates the map and sends
	 * DELETED or ERROR.
	 */
	public boolean delete(final String fromUri) {
		if(cacheMap != null) {
			if (fromUri != null && fromUri.length() > 0) {
				if(ConnectivityChecker.isAvailable()) {
					if(cacheMap.isCached(fromUri)) {
						final String deleteFile = cacheMap.getFilePath(fromUri);
						if (deleteFile != null && deleteFile.length() > 0) {
							File file = new File(deleteFile);
							if(file.exists()) {
								FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
									@Override
									public void onResult(boolean deleted) {
										if(deleted) {
											cacheMap.setCached(fromUri, false);
											cacheMap.setStatus(fromUri, CacheItem.Status.READY);
											broadcastDeleted(fromUri, deleteFile);
										} else {
											broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, deleteFile));
										}
									}
								});
								task.execute(deleteFile);
								return true;
							} else {
								cacheMap.setCached(fromUri, false);
								cacheMap.setStatus(fromUri, CacheItem.Status.READY);
							}
						}
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Unlike broadcastError, this one carries the URI as FILE and the message under
	 * EXTRA_ERROR_MESSAGE.
	 */
	void broadcastErrorMessage(String key, String message) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_ERROR_MESSAGE, message);
		intent.putExtra(EXTRA_FILE, key);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * This and the accessors below delegate to the active map. When it is null, as after
	 * onDestroy, they fall back to doing nothing, not cached, the default item, or an empty path.
	 */
	@Override
	public void setCached(String fname, boolean cached) {
		if(cacheMap != null) {
			cacheMap.setCached(fname, cached);
		}
	}

	public boolean isCached(String fname) {
		if(cacheMap != null) {
			return cacheMap.isCached(fname);
		}
		return false;
	}

	public void setStatus(String fname, CacheItem.Status status) {
		if(cacheMap != null) {
			cacheMap.setStatus(fname, status);
		}
	}

	public CacheItem getItem(String fname) {
		if(cacheMap != null) {
			return cacheMap.getItem(fname);
		}
		return CacheItem.getDefault();
	}

	public void setProgress(String fname, int progress) {
		if(cacheMap != null) {
			cacheMap.setProgress(fname, progress);
		}
	}

	public boolean isTracked(String fname) {

		if(cacheMap != null) {
			return cacheMap.isTracked(fname);
		}
		return false;
	}

	public String getFilePath(String fname) {

		if(cacheMap != null) {
			return cacheMap.getFilePath(fname);
		}
		return "";
	}

	/**
	 * Handles replies from the updater, which records downloads that belong to another cache file.
	 * SAVED fires the held-back autoplay and reports DOWNLOADED. CANCELLED and ERROR only undo the
	 * pending bookkeeping and send no broadcast.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.telrinor.songs.lasthits.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				String fromUri = intent.getStringExtra(EXTRA_KEY);
				if(fromUri != null && fromUri.length() > 0) {
					String path = intent.getStringExtra(EXTRA_PATH);

					// The autoplay extras here are those the downloader receiver copied into the
					// updater intent and then held back.
					boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
					if (autoplay) {
						PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
						if (autoplayIntent != null) {
							try {
								autoplayIntent.send();
							} catch (PendingIntent.CanceledException e) {
								// ignored: the pending intent was cancelled
							}
						}
					}
					// Only a URI still pending here affects the counter. Either way, DOWNLOADED is
					// broadcast once from this branch.
					if (isPending(fromUri)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						broadcastDownloaded(fromUri, path);
						// Example: two downloads give a count of 2. The first finish brings it to
						// 1 and does nothing more; the second brings it to 0, saves if needed, and
						// removes the notification.
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveCache();
							stopForeground(true);
						}
					} else {
						broadcastDownloaded(fromUri, path);
					}
				}
			} else if ("com.telrinor.songs.lasthits.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra(EXTRA_KEY);
				if(fromUri != null && fromUri.length() > 0) {
					if (isPending(fromUri)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveCache();
							stopForeground(true);
						}
					}
				}
			} else if ("com.telrinor.songs.lasthits.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra(EXTRA_KEY);
				if(fromUri != null && fromUri.length() > 0) {
					if (isPending(fromUri)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveCache();
							stopForeground(true);
						}
					}
				}
			}
		}
	}

	/**
	 * Handles downloader broadcasts. A broadcast counts as current when its tagged cache file
	 * equals currentFile. Broadcasts for other files still update the active map when it tracks
	 * the URI.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			boolean autoplay;
			String action = intent.getAction();
			// the cache file the download was started for
			String cacheFilename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
			// Example: a download starts while file A is current, then the service switches to B;
			// its broadcasts carry A, so isCurrent is false.
			boolean isCurrent = (cacheFilename != null && cacheFilename.equals(AudioCacheService.this.currentFile));

			if ("com.telrinor.songs.lasthits.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				if(fromUri != null && fromUri.length() > 0) {

					// The URI is added to the pending set even when download did not start it
					// here. A later finish then decrements a count it never raised, and the clamp
					// to zero keeps the counter from going negative.
					if (isCurrent || cacheMap.isTracked(fromUri)) {

						String toPath = intent.getStringExtra(EXTRA_TO_PATH);
						cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
						addPendingDownload(fromUri);

						Intent surrogate = new Intent();
						surrogate.setAction(BROADCAST_DOWNLOADING);
						surrogate.addCategory(Intent.CATEGORY_DEFAULT);
						surrogate.putExtra(EXTRA_FROM_URI, fromUri);
						surrogate.putExtra(EXTRA_TO_PATH, toPath);
						localBroadcastManager.sendBroadcast(surrogate);
					}
				}
			}

			if ("com.telrinor.songs.lasthits.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				if(fromUri != null && fromUri.length() > 0) {
					if (isCurrent || cacheMap.isTracked(fromUri)) {

						String toPath = intent.getStringExtra(EXTRA_TO_PATH);
						cacheMap.setCached(fromUri, true);
						cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADED);

						// A download that the updater records in another cache file is reported by
						// the updater's SAVED alone, so autoplay and DOWNLOADED go out once.
						boolean toUpdater = !isCurrent && cacheFilename != null && !cacheFilename.isEmpty();
						// toUpdater is true only when the download is tagged with a different,
						// non-empty cache file.
						autoplay = !toUpdater && intent.getBooleanExtra(EXTRA_AUTOPLAY, false);

						if (autoplay) {
							PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
							if (autoplayIntent != null) {
								try {
									autoplayIntent.send();
								} catch (PendingIntent.CanceledException e) {
									// ignored: the pending intent was cancelled
								}
							}
						}
						// Read before the URI is removed below. A current download counts as
						// pending even when it is missing from the set.
						boolean wasPending = isCurrent || isPending(fromUri);
						if (pendingDownloads != null) {
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						if (!toUpdater) {
							broadcastDownloaded(fromUri, toPath);
						}
						if (wasPending) {
							activeDownloads--;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveCache();
								stopForeground(true);
							}
						}
					}
					// The download also belongs to another cache file, so the updater records it
					// in that file. A URI tracked here takes both paths, and is reported by the
					// updater's SAVED.
					if(!isCurrent) {
						// the download belongs to another cache file: let the updater record it there
						String toPath = intent.getStringExtra(EXTRA_TO_PATH);
						if (cacheFilename != null && !cacheFilename.isEmpty()) {
							if (toPath != null && !toPath.isEmpty()) {
								// The updater gets all of the downloader's extras, including
								// autoplay and its pending intent, plus the cache file, key and
								// path. Its SAVED reply then drives AudioCacheUpdaterReceiver.
								Intent serviceIntent = new Intent("com.telrinor.songs.lasthits.AudioCacheUpdater.action.SET_DOWNLOADED",
										null, getApplicationContext(),
										AudioCacheUpdater.class);
								serviceIntent.putExtras(intent.getExtras());
								serviceIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, cacheFilename);
								serviceIntent.putExtra(EXTRA_KEY, fromUri);
								serviceIntent.putExtra(EXTRA_PATH, toPath);
								ContextCompat.startForegroundService(AudioCacheService.this, serviceIntent);
							}
						}
					}
				}
			}
			else if ("com.telrinor.songs.lasthits.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				if(fromUri != null && fromUri.length() > 0) {
					if (isCurrent || cacheMap.isTracked(fromUri)) {
						// Missing extras default to 0. A total of 0 with a determinate bar shows
						// no progress bar in the notification.
						long progressBytes = intent.getLongExtra(EXTRA_PROGRESS_BYTES, 0L);
						long totalBytes = intent.getLongExtra(EXTRA_TOTAL_BYTES, 0L);
						String toPath = intent.getStringExtra(EXTRA_TO_PATH);
						String fileName = "";
						if(toPath != null) {
							fileName = toPath;
							// Keeps only the name after the last slash, falling back to a
							// backslash. For example, "a/b/song.mp3" becomes "song.mp3".
							int slash = fileName.lastIndexOf('/');
							if(slash < 0) slash = fileName.lastIndexOf('\\');
							if(slash >= 0) {
								fileName = fileName.substring(++slash);
							}
						}

						Notification notification = getNotificationBuilder()
								.setContentText(fileName)
								.setProgress((int)totalBytes, (int)progressBytes, false)
								.build();
						// Uses the foreground notification's id, so this updates that notification
						// in place.
						notificationManager.notify(R.id.audio_download_notification, notification);
					}
				}
			}
			else if ("com.telrinor.songs.lasthits.FileDownloader.broadcast.CANCELLED".equals(action)) {

				// The status changes to CANCELLED, then the counter is undone the same way as for
				// a finished download; no broadcast of its own is sent.
				String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				if(fromUri != null && fromUri.length() > 0) {
					if (isCurrent || cacheMap.isTracked(fromUri)) {
						cacheMap.setStatus(fromUri, CacheItem.Status.CANCELLED);
						if (isCurrent || isPending(fromUri)) {
							if (pendingDownloads != null) {
								pendingDownloads.remove(fromUri);
								if (pendingDownloads.isEmpty()) {
									pendingDownloads = null;
								}
							}
							activeDownloads--;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveCache();
								stopForeground(true);
							}
						}
					}
				}
			}
			else if ("com.telrinor.songs.lasthits.FileDownloader.broadcast.ERROR".equals(action)) {

				String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				if(fromUri != null && fromUri.length() > 0) {
					if (isCurrent || cacheMap.isTracked(fromUri)) {
						cacheMap.setStatus(fromUri, CacheItem.Status.ERROR);
						// The downloader's message is relayed under EXTRA_FILE. Without a message,
						// broadcastError sends an empty FILE.
						String errorFile = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
						if(errorFile != null && errorFile.length() > 0) {
							Intent surrogate = new Intent();
							surrogate.setAction(BROADCAST_ERROR);
							surrogate.addCategory(Intent.CATEGORY_DEFAULT);
							surrogate.putExtra(EXTRA_FILE, errorFile);
							localBroadcastManager.sendBroadcast(surrogate);
						} else {
							broadcastError();
						}
						if (isCurrent || isPending(fromUri)) {
							if (pendingDownloads != null) {
								pendingDownloads.remove(fromUri);
								if (pendingDownloads.isEmpty()) {
									pendingDownloads = null;
								}
							}
							activeDownloads--;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveCache();
								stopForeground(true);
							}
						}
					}
				}
			}
		}
	}

	void broadcastDeleted(String fromUri, String toPath) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_DELETED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, fromUri);
		intent.putExtra(EXTRA_TO_PATH, toPath);
		localBroadcastManager.sendBroadcast(intent);
	}

	void broadcastDownloaded(String fromUri, String toPath) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_DOWNLOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, fromUri);
		intent.putExtra(EXTRA_TO_PATH, toPath);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Safe to call with a null URI or before any download, since both give false.
	 */
	boolean isPending(String fromUri) {
		return pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri);
	}

	/**
	 * Does nothing while the same name is already loading. The loader is started as an ordinary
	 * service. A pending load of the same name is cleared, since this call serves it.
	 */
	void loadFile(String currentFile) {
		if(currentFile != null && currentFile.length() > 0) {
			if (!currentFile.equals(loadingFile)) {
				Intent serviceIntent = new Intent(this, AudioCacheLoader.class);
				serviceIntent.putExtra(EXTRA_FILENAME, currentFile);
				loadingFile = currentFile;

				startService(serviceIntent);
				if(currentFile.equals(pendingFile)) {
					pendingFile = "";
				}
			}
		}
	}

	void broadcastLoaded(String currentFile) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, currentFile);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Acts only on results that name the current savingFile; results for any other name are
	 * ignored. Every outcome clears savingFile and then starts a load that was waiting for the
	 * save.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
    		if ("com.telrinor.songs.lasthits.AudioCacheSaver.broadcast.SAVED".equals(action)) {
    			String filename = intent.getStringExtra(EXTRA_FILENAME);
    			if(filename != null && filename.equals(AudioCacheService.this.savingFile)) {
					// Marks the map as saved when the save started, so needsSave stays false until
					// the next activity.
					lastSaveTime = thisSaveTime;
					Intent surrogate = new Intent();
					surrogate.setAction(BROADCAST_SAVED);
					surrogate.addCategory(Intent.CATEGORY_DEFAULT);
					surrogate.putExtra(EXTRA_FILENAME, filename);
					localBroadcastManager.sendBroadcast(surrogate);
					// Clearing the name lets the next startSaving for this file run.
					AudioCacheService.this.savingFile = "";
					if(pendingFile != null && pendingFile.length() > 0) {
						AudioCacheService.this.loadFile(pendingFile);
						pendingFile  = "";
					}
				}
			} else if("com.telrinor.songs.lasthits.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
    			String filename = intent.getStringExtra(EXTRA_FILENAME);
    			if(filename != null && filename.equals(AudioCacheService.this.savingFile)) {
					broadcastCancelled(filename);
					AudioCacheService.this.savingFile = "";
					if(pendingFile != null && pendingFile.length() > 0) {
						AudioCacheService.this.loadFile(pendingFile);
						pendingFile  = "";
					}
				}
			} else if("com.telrinor.songs.lasthits.AudioCacheSaver.broadcast.ERROR".equals(action)) {
    			String filename = intent.getStringExtra(EXTRA_FILENAME);
    			if(filename != null && filename.equals(AudioCacheService.this.savingFile)) {
					broadcastError();
					AudioCacheService.this.savingFile = "";
					if(pendingFile != null && pendingFile.length() > 0) {
						AudioCacheService.this.loadFile(pendingFile);
						pendingFile  = "";
					}
				}
			}
		}
	}

	/**
	 * Runs in two modes, chosen by EXTRA_MERGE_AND_DELETE. A plain load adopts the map for
	 * currentFile. Merge mode folds another file's map into the active one and removes that file.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
    		if ("com.telrinor.songs.lasthits.AudioCacheLoader.broadcast.LOADED".equals(action)) {
    			String filename = intent.getStringExtra(EXTRA_FILENAME);
				if(filename != null && filename.length() > 0) {
					if(intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
						// merge the loaded map into the current one, then delete its file
						boolean deleted = false;
						// Merge mode skips the current file itself and names with no registered
						// map; in those cases no LOADED is sent.
						if (!filename.equals(AudioCacheService.this.currentFile)) {
							AudioCacheMap map = getCacheMap(filename);
							if (map != null) {
								map.deleteListener = mapListener;
								map.statusListener = itemListener;
								if (map != cacheMap && cacheMap != null) {
									map.merge(cacheMap);
								}
								// The loaded map becomes active and is registered under
								// currentFile, so later saves write it under the current name.
								cacheMap = map;
								putCacheMap(AudioCacheService.this.currentFile, cacheMap);
								// The file is resolved in the app's private files directory. It is
								// deleted in the background, and the result is ignored.
								File file = getFileStreamPath(filename);
								final String path = file.getAbsolutePath();
								if (file.exists()) {
									FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
										@Override
										public void onResult(boolean deleted) {
										}
									});
									task.execute(path);
								}
								// Marked as not found and dropped from the static map, so
								// isMarkedNotFound reports it and getCacheMap no longer returns
								// it.
								markNotFound(AudioCacheService.this, filename);
								if (cacheMaps != null) {
									cacheMaps.remove(filename);
								}
								deleted = true;
							}
						}
						if (deleted) {
							// The stamp makes needsSave true, so the next save writes the merged
							// map.
							lastActivityTime = System.currentTimeMillis();
							broadcastLoaded(filename);
						}
					} else {
						// Loads for a name that is no longer current are ignored.
						if(filename.equals(AudioCacheService.this.currentFile)) {
							// Picks up the map now registered under this name and merges the
							// previous active map into it.
							setCurrentFile(filename, true);
							if(filename.equals(pendingFile)) {
								pendingFile = "";
							}
							lastActivityTime = System.currentTimeMillis();
							broadcastLoaded(filename);
							AudioCacheService.this.loadingFile = "";
						}
					}
				}
			} else if("com.telrinor.songs.lasthits.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
    			String filename = intent.getStringExtra(EXTRA_FILENAME);
    			// Only the load that is running is reported, through the same CANCELLED broadcast
    			// that saves use.
    			if(filename != null && filename.equals(AudioCacheService.this.loadingFile)) {
					broadcastCancelled(filename);
					AudioCacheService.this.loadingFile = "";
				}
			} else if("com.telrinor.songs.lasthits.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
    			String filename = intent.getStringExtra(EXTRA_FILENAME);
				// In merge mode a missing file is only marked not found, with no error broadcast.
				if(intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
					markNotFound(AudioCacheService.this, filename);
				} else {
					if (filename != null && filename.equals(AudioCacheService.this.loadingFile)) {
						broadcastError();
						AudioCacheService.this.loadingFile = "";
					}
				}
			} else if("com.telrinor.songs.lasthits.AudioCacheLoader.broadcast.ERROR".equals(action)) {
    			String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Errors from merge mode are ignored; a plain load reports ERROR and frees
				// loadingFile.
				if(!intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
					if (filename != null && filename.equals(AudioCacheService.this.loadingFile)) {
						broadcastError();
						AudioCacheService.this.loadingFile = "";
					}
				}
			}
		}
	}

	/**
	 * Used for both cancelled saves and cancelled loads, carrying the file name.
	 */
	void broadcastCancelled(String currentFile) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_CANCELLED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, currentFile);
		localBroadcastManager.sendBroadcast(intent);
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Each bind returns a new ServiceBinder around this service.
		return new ServiceBinder<>(this);
	}

	@Override
	public boolean onUnbind (Intent intent) {
		// Returning true makes Android call onRebind on the next bind, rather than onBind.
		return true;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		// The channel uses low importance, is hidden on the lock screen, and has no badge, lights
		// or vibration.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			CharSequence name = getString(R.string.audio_manager_notification_channel);
			int importance = NotificationManager.IMPORTANCE_LOW;
			NotificationChannel mChannel = new NotificationChannel(AUDIO_CHANNEL_ID, name, importance);
			mChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			mChannel.setShowBadge(false);
			mChannel.enableLights(false);
			mChannel.enableVibration(false);
			notificationManager.createNotificationChannel(mChannel);
		}
		// A missing map or the shared EMPTY map is replaced, so listeners are never set on EMPTY.
		if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
			cacheMap = new AudioCacheMap(mapListener);
		}
		cacheMap.statusListener = itemListener;
		// Each receiver is registered only once, guarded by its null check, and onDestroy
		// unregisters them.
		if(downloaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.telrinor.songs.lasthits.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.telrinor.songs.lasthits.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.telrinor.songs.lasthits.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.telrinor.songs.lasthits.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.telrinor.songs.lasthits.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			downloaderReceiver = new FileDownloaderReceiver();
			localBroadcastManager.registerReceiver(downloaderReceiver, filter);
		}
		if(saverReceiver == null) {
			IntentFilter filter = new IntentFilter("com.telrinor.songs.lasthits.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.telrinor.songs.lasthits.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.telrinor.songs.lasthits.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			saverReceiver = new AudioCacheSaverReceiver();
			localBroadcastManager.registerReceiver(saverReceiver, filter);
			// Starts with no save or load in flight, so the first startSaving and loadFile calls
			// are not blocked.
			savingFile = "";
		}
		if(loaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.telrinor.songs.lasthits.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.telrinor.songs.lasthits.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.telrinor.songs.lasthits.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.telrinor.songs.lasthits.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			loaderReceiver = new AudioCacheLoaderReceiver();
			localBroadcastManager.registerReceiver(loaderReceiver, filter);
			loadingFile = "";
		}
		if(updaterReceiver == null) {
			IntentFilter filter = new IntentFilter("com.telrinor.songs.lasthits.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("com.telrinor.songs.lasthits.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.telrinor.songs.lasthits.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			updaterReceiver = new AudioCacheUpdaterReceiver();
			localBroadcastManager.registerReceiver(updaterReceiver, filter);
		}
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public void onDestroy() {

		// Receivers are unregistered first, so no result changes state while the service is torn
		// down.
		if (downloaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			localBroadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFile = "";
		}
		if (loaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFile = "";
		}
		if (updaterReceiver != null) {
			localBroadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		// A save started here gets its result after the saver receiver is gone, so SAVED is not
		// seen by this instance.
		saveCache();
		if(cacheMap != null) {
			cacheMap.statusListener = null;
			cacheMap.deleteListener = null;
		}
		// The map itself stays registered in the static map, and the public accessors fall back to
		// defaults from here on.
		cacheMap = null;
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent.getAction();

		// The intent's action is read without a null check, so every start must carry an action.
		if (action.equals(ACTION_START)) {
			// nothing to do
		} else if (action.equals(ACTION_SAVE_CACHE)) {
			// A missing filename falls back to currentFile. If both are empty, saveCacheFile
			// ignores the request.
			String currentFile = intent.getStringExtra(EXTRA_FILENAME);
			if(currentFile == null || currentFile.length() == 0) {
				if(this.currentFile != null && this.currentFile.length() > 0) {
					currentFile = this.currentFile;
				}
			}
			boolean onlyIfChanged = intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);
			// With onlyIfChanged set and no activity since the last confirmed save, nothing is
			// saved; otherwise the active map is saved under the chosen name.
			if(!onlyIfChanged || needsSave()) {
				saveCacheFile(currentFile);
			}
		} else if (action.equals(ACTION_LOAD_CACHE)) {
			String currentFile = intent.getStringExtra(EXTRA_FILENAME);
			if(currentFile == null || currentFile.length() == 0) {
				if(this.currentFile != null && this.currentFile.length() > 0) {
					currentFile = this.currentFile;
				}
			}
			// A repeated request for a name that is already loading is dropped by loadFile.
			loadFile(currentFile);
		} else if (action.equals(ACTION_SET_ITEM)) {
			// nothing to do
		} else if (action.equals(ACTION_DOWNLOAD)) {
			// download's result is discarded; callers learn the outcome only from the broadcasts.
			download(intent.getStringExtra(EXTRA_FROM_URI),
					intent.getBooleanExtra(EXTRA_OVERWRITE, false),
					intent.getBooleanExtra(EXTRA_AUTOPLAY, false),
					intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT));
		} else if (action.equals(ACTION_DELETE)) {
			delete(intent.getStringExtra(EXTRA_FROM_URI));
		}
		// START_NOT_STICKY means Android does not restart the service after it is killed, so
		// onStartCommand only sees intents that callers sent.
		return START_NOT_STICKY;
	}

}
