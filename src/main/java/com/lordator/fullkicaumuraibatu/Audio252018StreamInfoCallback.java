package com.lordator.fullkicaumuraibatu;

/**
 * Track-info callback bound to one playlist item; a successful result is forwarded to the
 * activity.
 */
final class Audio252018StreamInfoCallback implements MetadataFetchTask.ResultCallback {
	final Audio252018 audio;
	final AudioItem item;

	Audio252018StreamInfoCallback(Audio252018 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onLoaded(LoadedTrack trackInfo) {
		this.audio.showTrackInfo(this.item, trackInfo);
	}

	@Override
	public final void onError(String url, int errorCode) {
		// Only these two codes keep the stream URL; other errors are dropped silently.
		if ((errorCode == MetadataFetchTask.ERROR_NO_STATUS_PAGE) || (errorCode == MetadataFetchTask.ERROR_BAD_PAGE)) {
			this.audio.lastBadHtml = url;
		}
	}
}
