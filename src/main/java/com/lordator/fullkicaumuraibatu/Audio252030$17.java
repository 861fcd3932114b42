package com.lordator.fullkicaumuraibatu;

final class Audio252030$17 implements TrackInfoListener {
	final Audio252030 activity;
	final AudioItem item;

	Audio252030$17(Audio252030 audio252030, AudioItem audioitem) {
		activity = audio252030;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		// The dialog 3 is removed before the info fields are filled and dialog 2 is shown.
		activity.removeDialog(3);
		Audio252030.access$5300(activity);
		activity.infoTitle = item.title;
		// A null track info still shows the dialog, with artist, album and genre left empty.
		if (trackinfo != null) {
			activity.infoArtist = trackinfo.artist;
			activity.infoAlbum = trackinfo.album;
			activity.infoGenre = trackinfo.genre;
		} else {
			activity.infoArtist = "";
			activity.infoAlbum = "";
			activity.infoGenre = "";
		}
		activity.infoComment = "";

		activity.infoPath = item.path;
		Audio252030.access$5100(activity);
		activity.showingTrackInfo = true;
		Audio252030.access$5500(activity);
		activity.showDialog(2);
	}
}
