/*
 * Runs when a track info lookup finishes. It closes dialog 3 and clears the owner's running task.
 * It then fills the owner's display fields from the item's title and description and the result's
 * artist, album and year, resets the scroll and opens dialog 2.
 */
package com.lordator.fullkicaumuraibatu;

final class Audio252022FileInfoListener implements TrackInfoListener {
    final Audio252022 owner;

    final AudioItem item;

    Audio252022FileInfoListener(Audio252022 _owner, AudioItem item) {
        owner = _owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        owner.removeDialog(3);
        owner.trackInfoTask = null;

        owner.trackInfoTitle = item.title;
        if (null != info) {
            owner.trackInfoArtist = info.artist;
            owner.trackInfoAlbum = info.album;
            owner.trackInfoYear = info.year;
        }
        else {
            // A null result still opens the dialog, with artist, album and year set to empty
            // strings instead of null.
            owner.trackInfoArtist = owner.trackInfoAlbum = owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;

        owner.trackInfoScrollY = 0;

        owner.showingTrackInfo = true;
        // Here the pending item is cleared after the fields are filled, while the Runnable variant
        // clears it before filling.
        owner.pendingTrackItem = null;
        owner.showDialog(2);
    }
}
