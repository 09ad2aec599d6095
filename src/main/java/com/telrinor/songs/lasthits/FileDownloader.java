/*
 * Runs one HTTP download per start intent, in turn on the IntentService worker thread, from
 * EXTRA_FROM_URI into the file at EXTRA_TO_PATH. A response other than 200, or a content type on
 * the request's unacceptable list, ends in ERROR. Otherwise DOWNLOADING is broadcast, and the body
 * is copied in 8 KB blocks with PROGRESS broadcast at most every half second. The copy ends in
 * DOWNLOADED, or in CANCELLED when the service is destroyed mid-copy.
 */
package com.telrinor.songs.lasthits;

import android.app.IntentService;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Downloads EXTRA_FROM_URI into EXTRA_TO_PATH, one request at a time. Each broadcast carries the
 * request's extras, so that receivers read their own data back from it.
 */
public class FileDownloader extends IntentService {

	/**
	 * The event names DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED and ERROR are appended to this
	 * prefix.
	 */
	private static final String BROADCAST_PREFIX = "com.telrinor.songs.lasthits.FileDownloader.broadcast.";
	/** progress is broadcast at most this often */
	private static final long PROGRESS_INTERVAL_MILLIS = 500;

	/**
	 * Set when the service is destroyed; a running download stops at its next block.
	 */
	private volatile boolean cancelled;
	/**
	 * Set in onCreate, before any intent reaches onHandleIntent.
	 */
	private LocalBroadcastManager localBroadcastManager;

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// volatile, so the worker thread's copy loop sees the flag that onDestroy sets on the main
		// thread.
		cancelled = true;
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent request) {
		if (request == null) {
			return;
		}
		String fromUri = request.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
		File file = new File(request.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(fromUri).openConnection();
			String accept = request.getStringExtra("com.telrinor.songs.lasthits.extra.ACCEPT_HEADER");
			if (accept != null) {
				connection.setRequestProperty("Accept", accept);
			}
			// Any code other than 200, 206 included, is reported as an error together with the
			// status line.
			int code = connection.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK) {
				broadcastError(request, fromUri + ": " + code + " " + connection.getResponseMessage());
				return;
			}
			// the MIME type without parameters such as the charset
			String type = connection.getContentType();
			// For example, "Audio/MPEG; charset=x" becomes "audio/mpeg". A missing header becomes
			// "", which is rejected only if the list holds an empty string.
			type = type == null ? "" : type.split(";")[0].trim().toLowerCase(Locale.ROOT);
			ArrayList<String> unacceptableTypes = request.getStringArrayListExtra(
					"com.telrinor.songs.lasthits.extra.UNACCEPTABLE_MIME_TYPES");
			// Matching is exact, so list entries must be lower case and carry no parameters.
			if (unacceptableTypes != null && unacceptableTypes.contains(type)) {
				broadcastError(request, fromUri + ": unacceptable type " + type);
				return;
			}
			// This is -1 when the server sends no length, and it is passed on unchanged as
			// TOTAL_BYTES.
			long totalBytes = connection.getContentLengthLong();
			broadcast(request, "DOWNLOADING");
			long progressBytes = 0;
			long lastProgress = 0;
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
				byte[] buffer = new byte[8192];
				int n;
				// cancelled is checked before each read, so a stop takes effect after at most one
				// more block.
				while (!cancelled && (n = in.read(buffer)) != -1) {
					out.write(buffer, 0, n);
					progressBytes += n;
					long now = SystemClock.elapsedRealtime();
					// lastProgress starts at 0, so the first block normally reports. After that,
					// blocks at 1000, 1200 and 1600 ms report at 1000 and 1600.
					if (now - lastProgress >= PROGRESS_INTERVAL_MILLIS) {
						lastProgress = now;
						Intent progress = new Intent(BROADCAST_PREFIX + "PROGRESS");
						progress.putExtra("com.telrinor.songs.lasthits.extra.PROGRESS_BYTES", progressBytes);
						progress.putExtra("com.telrinor.songs.lasthits.extra.TOTAL_BYTES", totalBytes);
						send(request, progress);
					}
				}
			}
			// Both streams are closed by now, so the delete acts on a file that is no longer open.
			if (cancelled) {
				// stopped mid-download: the partial file is removed
				file.delete();
				broadcast(request, "CANCELLED");
			} else {
				broadcast(request, "DOWNLOADED");
			}
		} catch (IOException e) {
			// This also covers failures before the file was opened, when the delete just finds
			// nothing to remove.
			file.delete();
			broadcastError(request, fromUri + ": " + e);
		} finally {
			// Also runs on the early returns above, so the connection is released there as well.
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	private void broadcast(Intent request, String event) {
		send(request, new Intent(BROADCAST_PREFIX + event));
	}

	private void broadcastError(Intent request, String message) {
		Intent intent = new Intent(BROADCAST_PREFIX + "ERROR");
		intent.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, message);
		send(request, intent);
	}

	private void send(Intent request, Intent intent) {
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// putExtras copies every request extra over the event's own, so a request extra sharing a
		// key such as PROGRESS_BYTES or the error message would replace it.
		intent.putExtras(request);
		localBroadcastManager.sendBroadcast(intent);
	}
}
