/*
 * Stream track-info callback bound to one item. A loaded track goes to showTrackInfo together with
 * that item.
 */
package com.lordator.fullkicaumuraibatu;

final class Audio252033StreamInfoCallback implements MetadataFetchTask.ResultCallback {
  final Audio252033 activity;
  final AudioItem item;
  
  Audio252033StreamInfoCallback(Audio252033 activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }
  
  /**
   * Only the no-status-page and bad-page codes store the first argument in lastBadHtml. Other
   * codes leave the earlier value in place.
   */
  @Override
  public final void onError(String html, int code) { if ((code == MetadataFetchTask.ERROR_NO_STATUS_PAGE) || (code == MetadataFetchTask.ERROR_BAD_PAGE)) {
      this.activity.lastBadHtml = html;
    }
  }
  
  @Override
  public final void onLoaded(LoadedTrack track) {
    this.activity.showTrackInfo(this.item, track);
  }
}
