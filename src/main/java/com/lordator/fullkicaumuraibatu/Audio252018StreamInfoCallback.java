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
	public final void onError(String res, int statusCode) {
		// Only status codes -3 and -1 keep the stream URL; other errors are dropped silently.
		if ((statusCode == -3) || (statusCode == -1)) {
			this.audio.lastBadHtml = res;
		}
	}
}
