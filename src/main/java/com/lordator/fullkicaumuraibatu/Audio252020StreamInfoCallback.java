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
        // Only these two codes store the stream URL in lastBadHtml. Any other code drops it and leaves
        // the previous value in place.
        switch (errorCode) {
            case MetadataFetchTask.ERROR_BAD_PAGE:
            case MetadataFetchTask.ERROR_NO_STATUS_PAGE:
                owner.lastBadHtml = html;
                break;

            default:
                break;
        }
    }
}
