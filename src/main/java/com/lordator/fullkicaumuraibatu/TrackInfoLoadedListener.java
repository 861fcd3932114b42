package com.lordator.fullkicaumuraibatu;

final class TrackInfoLoadedListener implements TrackInfoListener {

	final Audio252027 audio;
	final AudioItem item;

	TrackInfoLoadedListener(Audio252027 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	/**
	 * A null TrackInfo still shows the info dialog: title and description come from the item, and
	 * artist, album and year are blanked.
	 */
	@Override
	public final void onTrackInfo(TrackInfo ti) {
		audio.removeDialog(3);
        audio.releaseKeepScreenOn();
		audio.trackTitle = item.title;
		if (ti != null) {
			audio.trackArtist = ti.artist;
			audio.trackAlbum = ti.album;
			audio.trackYear = ti.year;
		} else {
			audio.trackArtist = "";
			audio.trackAlbum = "";
			audio.trackYear = "";
		}
		audio.trackShoutcast = "";
		audio.trackDescription = item.description;
		
		audio.fillTrackInfoView();
		audio.showingTrackInfo = true;
		// Keep-screen-on is enabled again only after the view has been filled.
		audio.enableKeepScreenOn();
		audio.showDialog(2);
	}

}
