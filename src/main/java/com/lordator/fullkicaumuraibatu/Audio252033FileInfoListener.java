/*
 * Receives track info for a file item. It closes dialog 3, clears activeTask, fills the info
 * fields from the item and the result, then opens dialog 2.
 */
package com.lordator.fullkicaumuraibatu;

final class Audio252033FileInfoListener implements TrackInfoListener {
  final Audio252033 activity;
  final AudioItem item;
  
  Audio252033FileInfoListener(Audio252033 activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    // Dialog 3 is removed first and dialog 2 is shown last, after every field has been set.
    this.activity.removeDialog(3);
    this.activity.activeTask = null;
    this.activity.infoTitle = this.item.title;
    // A null result blanks artist, album and year to empty strings, so no earlier item's values
    // remain.
    if (trackInfo != null) {
      this.activity.infoArtist = trackInfo.artist;
      this.activity.infoAlbum = trackInfo.album;
      this.activity.infoYear = trackInfo.year;
    } else {
      this.activity.infoArtist = "";
      this.activity.infoAlbum = "";
      this.activity.infoYear = "";
    }
    this.activity.infoShoutcast = "";
    this.activity.infoDescription = this.item.description;
    // The scroll position is reset, so each new panel opens at the top.
    this.activity.infoScrollY = 0;
    this.activity.showingTrackInfo = true;
    // The pending item is cleared only after every field is set.
    this.activity.pendingItem = null;
    this.activity.showDialog(2);
  }
}
