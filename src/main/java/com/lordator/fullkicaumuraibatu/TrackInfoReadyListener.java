/*
 * Receives track info, copies it together with the item's title and description into the fields of
 * the Audio252028 it was created with, then removes dialog 3 and shows dialog 2.
 */
package com.lordator.fullkicaumuraibatu;

final class TrackInfoReadyListener implements TrackInfoListener {
    final Audio252028 audio;
    final AudioItem item;

    TrackInfoReadyListener(Audio252028 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.audio.removeDialog(3);
        this.audio.trackInfoTask = null;
        this.audio.trackInfoTitle = this.item.title;
        // With null track info, artist, album and year become empty strings. Title and description
        // still come from the item.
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
        this.audio.gettingTrackInfo = null;
        this.audio.showDialog(2);
    }
}
