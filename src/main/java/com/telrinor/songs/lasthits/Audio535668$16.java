package com.telrinor.songs.lasthits;

  // listener for the lookup started for an audio item
  final class Audio535668$16 implements Lookup.Listener
  {
    final Audio535668 this$0;
    final AudioItem val$item;

    @Override
    public final void onPathUpdated(String s, int i)
    {
        // Only path updates with code -3 or -1 are stored; any other code leaves lookupPath
        // unchanged.
        if (i != -3 && i != -1)
        {
            return;
        }
        this$0.lookupPath = s;
    }

    @Override
    public final void onResultReady(LookupResult result)
    {
    	Audio535668.access$3300(this$0, val$item, result);
    }

    Audio535668$16(Audio535668 audio, AudioItem item)
    {
    	this$0 = audio;
        val$item = item;
    }
  }
