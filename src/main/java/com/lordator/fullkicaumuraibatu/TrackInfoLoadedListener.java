/*
 * Copies a loaded TrackInfo and the chosen AudioItem into the Audio252027 activity's track-info
 * fields, clears its pending task and item, and swaps dialog 3 for dialog 2.
 */
package com.lordator.fullkicaumuraibatu;

final class TrackInfoLoadedListener implements TrackInfoListener {

	final Audio252027 audio;
	final AudioItem item;

	TrackInfoLoadedListener(Audio252027 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo ti) {
		audio.removeDialog(3);
        audio.infoTask = null;
		audio.trackTitle = item.title;
		// A null TrackInfo blanks artist, album and year, so no values from an earlier track
		// remain.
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
		
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		// The pending item is cleared only after the fields have been filled.
		audio.pendingTrackInfoItem = null;
		audio.showDialog(2);
	}

}
