/*
 * Shows an item's own title and description as track info without any lookup result. It closes
 * dialog 3, clears the info task, blanks artist, album, year and shoutcast, resets scrolling to
 * the top and opens dialog 2.
 */
package com.lordator.fullkicaumuraibatu;

final class Audio252018ItemInfoRunnable implements Runnable {
	final Audio252018 audio;
	final AudioItem item;

	Audio252018ItemInfoRunnable(Audio252018 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		this.audio.removeDialog(3);
		this.audio.infoTask = null;
		// The pending item is cleared before the fields are filled.
		this.audio.pendingItem = null;
		this.audio.trackInfoTitle = this.item.title;
		this.audio.trackInfoArtist = "";
		this.audio.trackInfoAlbum = "";
		this.audio.trackInfoYear = "";
		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = this.item.description;
		this.audio.trackInfoScrollY = 0;
		this.audio.showingTrackInfo = true;
		this.audio.showDialog(2);
	}
}
