/*
 * Passes the result of a stream metadata fetch for one item to Audio252034. A loaded track is
 * shown through showTrackInfo, and for two error codes the returned HTML is kept in lastBadHtml.
 */
package com.lordator.fullkicaumuraibatu;

final class Audio252034StreamInfoCallback
implements MetadataFetchTask.ResultCallback
{
	
	final Audio252034 activity;
	
	Audio252034StreamInfoCallback(Audio252034 audio, AudioItem audioitem)
	{
		activity = audio;
		item = audioitem;
	}
	
	@Override
	public final void onLoaded(LoadedTrack trackInfo)
	{
		activity.showTrackInfo(item, trackInfo);
	}
	
	@Override
	public final void onError(String html, int errorCode)
	{
		// Only these two codes keep the stream URL. Other errors are ignored.
		if (errorCode == MetadataFetchTask.ERROR_NO_STATUS_PAGE || errorCode == MetadataFetchTask.ERROR_BAD_PAGE)
			activity.lastBadHtml = html;
	}
	
	final AudioItem item;
}
