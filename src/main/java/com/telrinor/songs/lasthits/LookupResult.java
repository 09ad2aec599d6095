package com.telrinor.songs.lasthits;

  // where a lookup found the audio of an item
  final class LookupResult
  {
    /** Lookup.CODE_CACHED_FILE or Lookup.CODE_ADDRESS */
    final int code;
    final String path;

    LookupResult(int code, String path)
    {
        this.code = code;
        this.path = path;
    }
  }
