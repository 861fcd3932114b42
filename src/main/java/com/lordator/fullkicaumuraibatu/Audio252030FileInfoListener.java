/*
 * Receives the fetched track info for one AudioItem, removes dialog 3, and fills the activity's
 * track-info fields from the item's title and description plus the fetched artist, album and year.
 * It then clears the pending task and item and shows dialog 2.
 */
package com.lordator.fullkicaumuraibatu;

final class Audio252030FileInfoListener implements TrackInfoListener {
	final Audio252030 activity;
	final AudioItem item;

	Audio252030FileInfoListener(Audio252030 audio252030, AudioItem audioitem) {
		activity = audio252030;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		activity.removeDialog(3);
		activity.trackInfoTask = null;
		activity.trackInfoTitle = item.title;
		// A null track info still shows the dialog, with artist, album and year left empty.
		if (trackinfo != null) {
			activity.trackInfoArtist = trackinfo.artist;
			activity.trackInfoAlbum = trackinfo.album;
			activity.trackInfoYear = trackinfo.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";

		activity.trackInfoDescription = item.description;
		// The scroll position resets to the top for each newly shown item.
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.pendingTrackItem = null;
		activity.showDialog(2);
	}
}
