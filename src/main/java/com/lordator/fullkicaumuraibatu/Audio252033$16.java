package com.lordator.fullkicaumuraibatu;

final class Audio252033$16 implements MetadataFetchTask.ResultCallback {
  final Audio252033 this$0;
  final AudioItem val$item;
  
  Audio252033$16(Audio252033 activity, AudioItem item) {
    this.this$0 = activity;
    this.val$item = item;
  }
  
  @Override
  public final void onError(String html, int code) { if ((code == -3) || (code == -1)) {
      this.this$0.lastBadHtml = html;
    }
  }
  
  @Override
  public final void onLoaded(LoadedTrack track) {
    this.this$0.showTrackInfo(this.val$item, track);
  }
}
