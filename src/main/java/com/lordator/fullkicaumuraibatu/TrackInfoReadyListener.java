package com.lordator.fullkicaumuraibatu;

/**
 * Fills the track info fields from the item and the looked-up info, then shows dialog 2.
 */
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
        Audio252028.prepareTrackInfoDialog(this.audio);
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
        Audio252028.applyTrackInfo(this.audio);
        this.audio.showingTrackInfo = true;
        Audio252028.updateTrackInfoState(this.audio);
        this.audio.showDialog(2);
    }
}
