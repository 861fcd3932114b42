/*
 * Shows an item's info with no looked-up data. It closes dialog 3 and drops the running task and
 * pending item. It takes the title and description from the item, blanks the other fields, resets
 * the scroll and opens dialog 2.
 */
package com.lordator.fullkicaumuraibatu;

final class Audio252022ItemInfoRunnable implements Runnable {
    final Audio252022 owner;

    final AudioItem item;

    Audio252022ItemInfoRunnable(Audio252022 _owner, AudioItem item) {
        owner = _owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.trackInfoTask = null;

        owner.pendingTrackItem = null;
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;

        owner.trackInfoScrollY = 0;

        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
