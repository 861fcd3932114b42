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
        // only these two codes keep the stream URL
        switch (code) {
            // The default case returns first, and those two codes fall through to store the html.
            default:
                return;
            case MetadataFetchTask.ERROR_NO_STATUS_PAGE:
            case MetadataFetchTask.ERROR_BAD_PAGE:
        }
        this.audio.lastBadHtml = html;
    }
}
