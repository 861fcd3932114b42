/*
 * Opens the track panel for an item without fetched info. It closes dialog 3, clears activeTask
 * and the pending item, takes only the title and description, and empties the other fields before
 * showing dialog 2.
 */
package com.lordator.fullkicaumuraibatu;

final class Audio252033ItemInfoRunnable implements Runnable {
  final Audio252033 activity;
  final AudioItem item;
  
  Audio252033ItemInfoRunnable(Audio252033 activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void run() {
    this.activity.removeDialog(3);
    this.activity.activeTask = null;
    // The pending item is cleared here before the fields are filled, while the file listener
    // clears it after. Both clear it before showDialog(2).
    this.activity.pendingItem = null;
    this.activity.infoTitle = this.item.title;
    this.activity.infoArtist = "";
    this.activity.infoAlbum = "";
    this.activity.infoYear = "";
    this.activity.infoShoutcast = "";
    this.activity.infoDescription = this.item.description;
    this.activity.infoScrollY = 0;
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(2);
  }
}
