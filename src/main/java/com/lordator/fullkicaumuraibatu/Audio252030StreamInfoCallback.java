/*
 * Handles a metadata fetch for one AudioItem: a loaded track goes to the activity's showTrackInfo
 * with the item, and two error codes store the returned HTML in the activity's lastBadHtml.
 */
package com.lordator.fullkicaumuraibatu;

final class Audio252030StreamInfoCallback implements MetadataFetchTask.ResultCallback {
	final Audio252030 activity;
	final AudioItem item;

	Audio252030StreamInfoCallback(Audio252030 audio252030, AudioItem audioitem) {
		activity = audio252030;
		item = audioitem;
	}

	@Override
	public final void onError(String html, int errorCode) {
		// Only these two codes keep the stream URL; every other code is ignored.
		switch (errorCode) {
		case MetadataFetchTask.ERROR_NO_STATUS_PAGE: 
		case MetadataFetchTask.ERROR_BAD_PAGE: 
			activity.lastBadHtml = html;
			break;

		}
	}

	@Override
	public final void onLoaded(LoadedTrack loadedtrack) {
		activity.showTrackInfo(item, loadedtrack);
	}
}
