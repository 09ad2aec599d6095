package com.telrinor.songs.lasthits;

import java.io.File;

  // finds where the audio of an item is: its cached file, else its own address
  final class Lookup
  {
    /** the item's cached file */
    static final int CODE_CACHED_FILE = -1;
    /** the item's own address */
    static final int CODE_ADDRESS = -3;

    interface Listener
    {
        void onPathUpdated(String path, int code);

        void onResultReady(LookupResult result);
    }

    private Lookup()
    {
    }

    static LookupResult find(AudioItem item)
    {
        // The cached file counts only while the app's cache map has it and it is on disk.
        AudioCacheMap map = AudioCacheService.getCacheMap(Audio535668.CACHE_FILE);
        if (map != null && map.isCached(item.path))
        {
            String file = map.getFilePath(item.path);
            if (new File(file).exists())
            {
                return new LookupResult(CODE_CACHED_FILE, file);
            }
        }
        return new LookupResult(CODE_ADDRESS, item.path);
    }

    static void start(AudioItem item, Listener listener)
    {
        LookupResult result = find(item);
        listener.onPathUpdated(result.path, result.code);
        listener.onResultReady(result);
    }
  }
