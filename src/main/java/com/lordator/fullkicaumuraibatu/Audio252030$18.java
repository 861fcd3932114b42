package com.lordator.fullkicaumuraibatu;

final class Audio252030$18 implements Runnable {
	final Audio252030 activity;
	final AudioItem item;

	Audio252030$18(Audio252030 audio252030, AudioItem audioitem) {
		activity = audio252030;
		item = audioitem;
	}

	@Override
	public final void run() {
		// This is the same display as the track-info callback, but with no track info, so only the
		// item's title and path are filled in.
		activity.removeDialog(3);
		Audio252030.access$5300(activity);
		Audio252030.access$5500(activity);
		activity.infoTitle = item.title;
		activity.infoArtist = "";
		activity.infoAlbum = "";
		activity.infoGenre = "";
		activity.infoComment = "";

		activity.infoPath = item.path;
		Audio252030.access$5100(activity);
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
