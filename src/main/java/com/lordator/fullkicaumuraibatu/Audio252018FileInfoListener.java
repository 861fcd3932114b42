/*
 * Handles a finished track-info lookup for one item: closes dialog 3, clears the info task and
 * pending item, and fills the activity's track-info fields from the result, or blanks when it is
 * null. The title and description come from the item, and then dialog 2 opens.
 */
package com.lordator.fullkicaumuraibatu;

final class Audio252018FileInfoListener implements TrackInfoListener {
	final Audio252018 audio;
	final AudioItem item;

	Audio252018FileInfoListener(Audio252018 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		this.audio.removeDialog(3);
		this.audio.infoTask = null;
		this.audio.trackInfoTitle = this.item.title;
		if (trackInfo != null) {
			this.audio.trackInfoArtist = trackInfo.artist;
			this.audio.trackInfoAlbum = trackInfo.album;
			this.audio.trackInfoYear = trackInfo.year;
		} else {
			this.audio.trackInfoArtist = "";
			this.audio.trackInfoAlbum = "";
			this.audio.trackInfoYear = "";
		}
		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = this.item.description;
		this.audio.trackInfoScrollY = 0;
		this.audio.showingTrackInfo = true;
		this.audio.pendingItem = null;
		this.audio.showDialog(2);
	}
}
