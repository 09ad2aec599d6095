package com.telrinor.songs.lasthits;

  // listener for parsed track info
  final class Audio535668$17 implements TrackInfoListener
  {
    final Audio535668 this$0;
    final AudioItem val$item;

    @Override
    public final void onInfoLoaded(TrackInfo info)
    {
        // Dialog 3 is removed before dialog 2 is shown.
        this$0.removeDialog(3);
        Audio535668.access$5300(this$0);
        this$0.infoTitle = val$item.title;
        // Without parsed info the tag fields become empty strings, so values from an earlier track
        // never show.
        if(info != null)
        {
            this$0.infoArtist = info.artist;
            this$0.infoAlbum = info.album;
            this$0.infoYear = info.year;
        } else
        {
            this$0.infoArtist = "";
            this$0.infoAlbum = "";
            this$0.infoYear = "";
        }
        this$0.infoComment = "";
        this$0.infoPath = val$item.path;
        Audio535668.access$5100(this$0);
        this$0.showTrackInfo = true;
        Audio535668.access$5500(this$0);
        this$0.showDialog(2);
    }

    Audio535668$17(Audio535668 audio, AudioItem item)
    {
    	this$0 = audio;
        val$item = item;
    }
  }
