package com.lordator.fullkicaumuraibatu;

/**
 * Shows track info using only the item's title and description. Artist, album, year and shoutcast
 * are left empty.
 */
final class ShowTrackInfoRunnable implements Runnable {
    final Audio252028 audio;
    final AudioItem item;

    ShowTrackInfoRunnable(Audio252028 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Audio252028.prepareTrackInfoDialog(this.audio);
        Audio252028.updateTrackInfoState(this.audio);
        this.audio.trackInfoTitle = this.item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        Audio252028.applyTrackInfo(this.audio);
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
