package com.lordator.fullkicaumuraibatu;

/**
 * Passes a track loader's result for one item back to the activity.
 */
final class TrackInfoResultCallback implements MetadataFetchTask.ResultCallback {

	final Audio252027 audio;
	final AudioItem item;

	TrackInfoResultCallback(Audio252027 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onLoaded(LoadedTrack lt) {
        audio.showTrackInfo(item, lt);
	}

	@Override
	public final void onError(String url, int errorCode) {
        // Both codes store the stream URL on the activity; any other code is ignored.
        switch (errorCode) {
        case MetadataFetchTask.ERROR_NO_STATUS_PAGE:
        	// falls through to next case
        case MetadataFetchTask.ERROR_BAD_PAGE:
    		audio.lastBadHtml = url;
        	break;
        default:
        	break;
        }
	}
	
}
