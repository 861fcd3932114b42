package com.lordator.fullkicaumuraibatu;

final class Audio252033$17 implements TrackInfoListener {
  final Audio252033 this$0;
  final AudioItem val$item;
  
  Audio252033$17(Audio252033 activity, AudioItem item) {
    this.this$0 = activity;
    this.val$item = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    // Dialog 3 is removed first and dialog 2 is shown last, after every field has been set.
    this.this$0.removeDialog(3);
    Audio252033.resetTrackInfo(this.this$0);
    this.this$0.trackInfoTitle = this.val$item.title;
    if (trackInfo != null) {
      this.this$0.trackInfoArtist = trackInfo.artist;
      this.this$0.trackInfoAlbum = trackInfo.album;
      this.this$0.trackInfoYear = trackInfo.year;
    } else {
      this.this$0.trackInfoArtist = "";
      this.this$0.trackInfoAlbum = "";
      this.this$0.trackInfoYear = "";
    }
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$item.description;
    Audio252033.refreshTrackInfoView(this.this$0);
    this.this$0.showingTrackInfo = true;
    Audio252033.updateTrackInfoCaption(this.this$0);
    this.this$0.showDialog(2);
  }
}
