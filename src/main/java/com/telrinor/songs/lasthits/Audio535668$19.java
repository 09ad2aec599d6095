package com.telrinor.songs.lasthits;

import android.widget.Toast;

  // reports that the track info could not be read
  final class Audio535668$19
    implements Runnable
  {
    final Audio535668 this$0;

    @Override
    public final void run()
    {
    	this$0.removeDialog(3);
    	// Duration 1 is Toast.LENGTH_LONG; dialog 3 is removed first.
    	Toast.makeText(this$0, com.telrinor.songs.lasthits.R.string.unable_to_get_track_info, 1).show();
    }

    Audio535668$19(Audio535668 audio)
    {
    	this$0 = audio;
    }
  }
