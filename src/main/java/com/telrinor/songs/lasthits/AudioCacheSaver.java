package com.telrinor.songs.lasthits;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered under EXTRA_FILENAME (AudioCacheService.getCacheMap) to the app's
 * private file of that name. Started in the foreground.
 */
public class AudioCacheSaver extends IntentService {

	private static final String BROADCAST_PREFIX = "com.telrinor.songs.lasthits.AudioCacheSaver.broadcast.";

	/**
	 * Set when the service is destroyed; a save that has not started writing is dropped.
	 */
	private volatile boolean cancelled;

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	/**
	 * The notification that the cache's workers show while they run in the foreground, on the
	 * channel that AudioCacheService creates.
	 */
	static Notification foregroundNotification(Context context) {
		return new NotificationCompat.Builder(context, "audio_cache")
				.setCategory(NotificationCompat.CATEGORY_SERVICE)
				.setSmallIcon(android.R.drawable.stat_notify_sync)
				.setOngoing(true)
				.build();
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
		startForeground(R.id.audio_cache_notification, foregroundNotification(this));
		String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
		AudioCacheMap map = AudioCacheService.getCacheMap(filename);
		String result = "ERROR";
		if (cancelled) {
			result = "CANCELLED";
		} else if (map != null) {
			try {
				map.writeFile(this, filename);
				result = "SAVED";
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		stopForeground(true);
		Intent broadcast = new Intent(BROADCAST_PREFIX + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
