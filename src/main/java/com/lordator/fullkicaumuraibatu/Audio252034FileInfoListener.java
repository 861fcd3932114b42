/*
 * Receives track info for one file item and copies it, with the item's title and description, into
 * Audio252034's track-info fields. It then replaces dialog 3 with dialog 2. A null TrackInfo
 * leaves artist, album and year empty.
 */
package com.lordator.fullkicaumuraibatu;

final class Audio252034FileInfoListener
implements TrackInfoListener
{
	
	final Audio252034 activity;
	
	Audio252034FileInfoListener(Audio252034 audio, AudioItem audioitem)
	{
		activity = audio;
		item = audioitem;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		activity.removeDialog(3);
		activity.infoTask = null;
		activity.trackInfoTitle = item.title;
		if (trackinfo != null)
		{
			activity.trackInfoArtist = trackinfo.artist;
			activity.trackInfoAlbum = trackinfo.album;
			activity.trackInfoYear = trackinfo.year;
		}
		else
		{
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		// Clearing pendingItem and infoTask marks the info request as finished on the activity.
		activity.pendingItem = null;
		activity.showDialog(2);
	}
	
	final AudioItem item;
}
