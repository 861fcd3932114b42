package com.lordator.fullkicaumuraibatu;

/**
 * Shows the item's own title and description right away, with every loaded field blanked.
 */
final class ShowTrackInfoRunnable implements Runnable {

	final Audio252027 audio;
	final AudioItem item;

	ShowTrackInfoRunnable(Audio252027 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
        audio.releaseKeepScreenOn();
		// Released first, then enabled again, so the keep-screen-on state starts fresh.
		audio.enableKeepScreenOn();

		audio.trackTitle = item.title;
		audio.trackArtist = "";
		audio.trackAlbum = "";
		audio.trackYear = "";
		audio.trackShoutcast = "";
		audio.trackDescription = item.description;
		
		audio.fillTrackInfoView();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}

}
