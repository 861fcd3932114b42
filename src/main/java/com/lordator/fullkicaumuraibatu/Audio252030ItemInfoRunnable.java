package com.lordator.fullkicaumuraibatu;

final class Audio252030ItemInfoRunnable implements Runnable {
	final Audio252030 activity;
	final AudioItem item;

	Audio252030ItemInfoRunnable(Audio252030 audio252030, AudioItem audioitem) {
		activity = audio252030;
		item = audioitem;
	}

	@Override
	public final void run() {
		// This is the same display as the track-info callback, but with no track info, so only the
		// item's title and description are filled in.
		activity.removeDialog(3);
		activity.trackInfoTask = null;
		activity.pendingTrackItem = null;
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";

		activity.trackInfoDescription = item.description;
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
