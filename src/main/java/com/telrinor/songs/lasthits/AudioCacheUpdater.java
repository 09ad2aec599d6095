package com.telrinor.songs.lasthits;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Records a finished download in the cache file it belongs to when that is not the current one:
 * the key is marked cached at the path and DOWNLOADED in that file's map (registered, else read
 * from the file), and the file is written. Started in the foreground.
 */
public class AudioCacheUpdater extends IntentService {

	private static final String ACTION_SET_DOWNLOADED = "com.telrinor.songs.lasthits.AudioCacheUpdater.action.SET_DOWNLOADED";
	private static final String BROADCAST_PREFIX = "com.telrinor.songs.lasthits.AudioCacheUpdater.broadcast.";
	private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.telrinor.songs.lasthits.extra.AUDIO_CACHE_FILENAME";

	/**
	 * Set when the service is destroyed; an update that has not been written is dropped.
	 */
	private volatile boolean cancelled;

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public void onDestroy() {
		cancelled = true;
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null || !ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
			return;
		}
		startForeground(R.id.audio_cache_notification, AudioCacheSaver.foregroundNotification(this));
		String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
		String key = intent.getStringExtra(AudioCacheService.EXTRA_KEY);
		String result = "ERROR";
		try {
			AudioCacheMap map = AudioCacheService.getCacheMap(filename);
			if (map == null) {
				map = getFileStreamPath(filename).exists()
						? AudioCacheMap.readFile(this, filename) : new AudioCacheMap(null);
			}
			if (cancelled) {
				result = "CANCELLED";
			} else {
				map.setFilePath(key, intent.getStringExtra(AudioCacheService.EXTRA_PATH));
				map.setCached(key, true);
				map.setStatus(key, CacheItem.Status.DOWNLOADED);
				map.writeFile(this, filename);
				result = "SAVED";
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		stopForeground(true);
		// the extras it got, the key, the path and the autoplay ones among them
		Intent broadcast = new Intent(BROADCAST_PREFIX + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
