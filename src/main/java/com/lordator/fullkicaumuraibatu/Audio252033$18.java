package com.lordator.fullkicaumuraibatu;

final class Audio252033$18 implements Runnable {
  final Audio252033 this$0;
  final AudioItem val$item;
  
  Audio252033$18(Audio252033 activity, AudioItem item) {
    this.this$0 = activity;
    this.val$item = item;
  }
  
  @Override
  public final void run() {
    this.this$0.removeDialog(3);
    this.this$0.activeTask = null;
    this.this$0.pendingItem = null;
    this.this$0.infoTitle = this.val$item.title;
    this.this$0.infoArtist = "";
    this.this$0.infoAlbum = "";
    this.this$0.infoYear = "";
    this.this$0.infoShoutcast = "";
    this.this$0.infoDescription = this.val$item.description;
    this.this$0.infoScrollY = 0;
    this.this$0.showingTrackInfo = true;
    this.this$0.showDialog(2);
  }
}
