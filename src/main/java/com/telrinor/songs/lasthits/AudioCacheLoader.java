package com.telrinor.songs.lasthits;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Reads the cache file named by EXTRA_FILENAME into a new map and registers it with
 * AudioCacheService.putCacheMap. Each answer carries the name and echoes the merge-and-delete
 * extra of its start intent.
 */
public class AudioCacheLoader extends IntentService {

	private static final String BROADCAST_PREFIX = "com.telrinor.songs.lasthits.AudioCacheLoader.broadcast.";
	private static final String EXTRA_MERGE_AND_DELETE = "com.telrinor.songs.lasthits.extra.MERGE_AND_DELETE";

	/**
	 * Set when the service is destroyed; a map read by then is not registered.
	 */
	private volatile boolean cancelled;

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	public void onDestroy() {
		cancelled = true;
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
		String result;
		if (filename == null || AudioCacheService.isMarkedNotFound(this, filename)
				|| !getFileStreamPath(filename).exists()) {
			result = "FILE_NOT_FOUND";
		} else {
			try {
				AudioCacheMap map = AudioCacheMap.readFile(this, filename);
				if (cancelled) {
					result = "CANCELLED";
				} else {
					AudioCacheService.putCacheMap(filename, map);
					result = "LOADED";
				}
			} catch (IOException e) {
				e.printStackTrace();
				result = "ERROR";
			}
		}
		Intent broadcast = new Intent(BROADCAST_PREFIX + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
		broadcast.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
