package com.lordator.fullkicaumuraibatu;

/**
 * Passes a loaded track straight to the owner's display of the track info for this item.
 */
final class Audio252020StreamInfoCallback implements MetadataFetchTask.ResultCallback {
    final Audio252020 owner;

    final AudioItem item;

    Audio252020StreamInfoCallback(Audio252020 _owner, AudioItem item) {
        owner = _owner;
        this.item = item;
    }

    @Override
    public final void onLoaded(LoadedTrack info) {
        owner.showTrackInfo(item, info);
    }

    @Override
    public final void onError(String html, int errorCode) {
        // Only codes -1 and -3 store the stream URL in lastBadHtml. Any other code drops it and leaves
        // the previous value in place.
        switch (errorCode) {
            case -1:
            case -3:
                owner.lastBadHtml = html;
                break;

            default:
                break;
        }
    }
}
