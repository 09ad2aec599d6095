package com.telrinor.songs.lasthits;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The audio cache's items, keyed by URI. Its methods may be called from the main thread and from
 * the worker services at once.
 */
public class AudioCacheMap {

	/**
	 * Told the outcome of deleting a file that the map replaced.
	 */
	public interface DeleteListener {
		void onDeleted(String key, String path, boolean deleted);
	}

	public static final AudioCacheMap EMPTY = new AudioCacheMap(null);
	/** marks the start of a cache file */
	private static final int MAGIC = 0x41434d31;

	volatile DeleteListener deleteListener;
	volatile CacheCallback.StatusListener statusListener;
	private final Map<String, CacheItem> items = new HashMap<>();

	public AudioCacheMap(DeleteListener deleteListener) {
		this.deleteListener = deleteListener;
	}

	/**
	 * Reads the app's private cache file of the given name.
	 * @throws java.io.FileNotFoundException when there is no such file
	 * @throws IOException when the file is broken
	 */
	static AudioCacheMap readFile(Context context, String filename) throws IOException {
		AudioCacheMap map = new AudioCacheMap(null);
		try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)))) {
			if (in.readInt() != MAGIC) {
				throw new IOException("not a cache file: " + filename);
			}
			for (int count = in.readInt(); count > 0; count--) {
				String key = in.readUTF();
				CacheItem item = new CacheItem();
				try {
					item.status = CacheItem.Status.valueOf(in.readUTF());
				} catch (IllegalArgumentException e) {
					throw new IOException("broken cache file: " + filename, e);
				}
				item.cached = in.readBoolean();
				item.filePath = in.readUTF();
				item.progress = in.readInt();
				map.items.put(key, item);
			}
		}
		return map;
	}

	/**
	 * Writes the map to the app's private file of the given name, in the format that readFile
	 * reads.
	 */
	synchronized void writeFile(Context context, String filename) throws IOException {
		try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
				context.openFileOutput(filename, Context.MODE_PRIVATE)))) {
			out.writeInt(MAGIC);
			out.writeInt(items.size());
			for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
				CacheItem item = entry.getValue();
				out.writeUTF(entry.getKey());
				out.writeUTF(item.status.name());
				out.writeBoolean(item.cached);
				out.writeUTF(item.filePath);
				out.writeInt(item.progress);
			}
		}
	}

	/** the item of the key, tracked from now on */
	private CacheItem track(String key) {
		CacheItem item = items.get(key);
		if (item == null) {
			item = new CacheItem();
			items.put(key, item);
		}
		return item;
	}

	public synchronized boolean isTracked(String key) {
		return items.containsKey(key);
	}

	public synchronized boolean isCached(String key) {
		CacheItem item = items.get(key);
		return item != null && item.cached;
	}

	public synchronized void setCached(String key, boolean cached) {
		track(key).cached = cached;
	}

	/**
	 * A copy of the key's item, or the default item when the key is not tracked.
	 */
	public synchronized CacheItem getItem(String key) {
		CacheItem item = items.get(key);
		return item != null ? item.copy() : CacheItem.getDefault();
	}

	/**
	 * Tells the status listener when the status changes.
	 */
	public void setStatus(String key, CacheItem.Status status) {
		boolean changed;
		synchronized (this) {
			CacheItem item = track(key);
			changed = item.status != status;
			item.status = status;
		}
		CacheCallback.StatusListener listener = statusListener;
		if (changed && listener != null) {
			listener.onStatusChanged(key, status);
		}
	}

	public synchronized void setProgress(String key, int progress) {
		track(key).progress = progress;
	}

	public synchronized String getFilePath(String key) {
		CacheItem item = items.get(key);
		return item != null ? item.filePath : "";
	}

	/**
	 * When a cached item gets another path, its old file is deleted and the result reported to the
	 * delete listener.
	 */
	public void setFilePath(final String key, String path) {
		final String oldPath;
		synchronized (this) {
			CacheItem item = track(key);
			oldPath = item.filePath;
			item.filePath = path;
			if (!item.cached || oldPath.isEmpty() || oldPath.equals(path) || !new File(oldPath).exists()) {
				return;
			}
		}
		new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
			@Override
			public void onResult(boolean deleted) {
				DeleteListener listener = deleteListener;
				if (listener != null) {
					listener.onDeleted(key, oldPath, deleted);
				}
			}
		}).execute(oldPath);
	}

	/**
	 * A new file path in the cache folder, used by no file and no item, with the URI's extension.
	 */
	public synchronized String createFilePath(String uri) {
		String segment = Uri.parse(uri).getLastPathSegment();
		int dot = segment != null ? segment.lastIndexOf('.') : -1;
		String extension = dot >= 0 ? segment.substring(dot) : "";
		File dir = new File(getCacheDir());
		int n = items.size();
		File file;
		do {
			file = new File(dir, "track" + (n++) + extension);
		} while (file.exists() || isUsed(file.getPath()));
		return file.getPath();
	}

	private boolean isUsed(String path) {
		for (CacheItem item : items.values()) {
			if (path.equals(item.filePath)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The app's cache folder on external storage.
	 */
	public String getCacheDir() {
		return new File(Environment.getExternalStorageDirectory(),
				"Android/data/com.telrinor.songs.lasthits/cache").getPath();
	}

	/**
	 * Copies in the items that the other map tracks; the other map holds the newer data.
	 */
	public void merge(AudioCacheMap other) {
		Map<String, CacheItem> copies = new HashMap<>();
		synchronized (other) {
			for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
				copies.put(entry.getKey(), entry.getValue().copy());
			}
		}
		synchronized (this) {
			items.putAll(copies);
		}
	}
}
