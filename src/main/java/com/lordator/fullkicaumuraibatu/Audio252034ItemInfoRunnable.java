/*
 * Opens dialog 2 for an item using only its title and description. It first closes dialog 3 and
 * clears infoTask and the pending item, and sets the other fields to empty strings.
 */
package com.lordator.fullkicaumuraibatu;

final class Audio252034ItemInfoRunnable
implements Runnable
{
	
	final Audio252034 activity;
	
	Audio252034ItemInfoRunnable(Audio252034 audio, AudioItem audioitem)
	{
		activity = audio;
		item = audioitem;
	}
	
	@Override
	public final void run()
	{
		activity.removeDialog(3);
		activity.infoTask = null;
		// Scroll is reset to 0 and showingTrackInfo is set before showDialog(2).
		activity.pendingItem = null;
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
	
	final AudioItem item;
}
