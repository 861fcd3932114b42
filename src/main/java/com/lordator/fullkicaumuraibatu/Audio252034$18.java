package com.lordator.fullkicaumuraibatu;

final class Audio252034$18
implements Runnable
{
	
	final Audio252034 activity;
	
	Audio252034$18(Audio252034 audio, AudioItem audioitem)
	{
		activity = audio;
		item = audioitem;
	}
	
	@Override
	public final void run()
	{
		activity.removeDialog(3);
		Audio252034.access$5300(activity);
		Audio252034.access$5500(activity);
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		Audio252034.access$5100(activity);
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
	
	final AudioItem item;
}
