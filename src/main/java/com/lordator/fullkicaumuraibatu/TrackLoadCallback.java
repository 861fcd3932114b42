package com.lordator.fullkicaumuraibatu;

/**
 * Passes loader results for one AudioItem to Audio252028.
 */
final class TrackLoadCallback implements MetadataFetchTask.ResultCallback {
    final Audio252028 audio;
    final AudioItem item;

    TrackLoadCallback(Audio252028 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onLoaded(LoadedTrack loadedTrack) {
        this.audio.showTrackInfo(this.item, loadedTrack);
    }

    @Override
    public final void onError(String html, int code) {
        // only the codes -3 and -1 keep the stream URL
        switch (code) {
            // The default case returns first, and -3 and -1 fall through to store the html.
            default:
                return;
            case -3:
            case -1:
        }
        this.audio.lastBadHtml = html;
    }
}
