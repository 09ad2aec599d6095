package com.telrinor.songs.lasthits;

  // told on the main thread when a track's tags have been read
  interface TrackInfoListener
  {
    // info is null when the file has none of the tags
    void onInfoLoaded(TrackInfo info);
  }
