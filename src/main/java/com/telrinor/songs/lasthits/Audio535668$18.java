package com.telrinor.songs.lasthits;

  // shows the track info dialog without parsed info
  final class Audio535668$18
    implements Runnable
  {
    final Audio535668 this$0;
    final AudioItem val$item;

    @Override
    public final void run()
    {
    	// Used when no parsed info is available: fills the same fields as the track info listener,
    	// with every tag left empty.
    	this$0.removeDialog(3);
      Audio535668.access$5300(this$0);
      Audio535668.access$5500(this$0);
      this$0.infoTitle = val$item.title;
      this$0.infoArtist = "";
      this$0.infoAlbum = "";
      this$0.infoYear = "";
      this$0.infoComment = "";
      this$0.infoPath = val$item.path;
      Audio535668.access$5100(this$0);
      this$0.showTrackInfo = true;
      this$0.showDialog(2);
    }

    Audio535668$18(Audio535668 audio, AudioItem item)
    {
    	this$0 = audio;
        val$item = item;
    }
  }
