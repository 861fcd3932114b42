package com.lordator.fullkicaumuraibatu;

final class
ShowTrackInfoRunnable
	implements Runnable
{

	private final Audio252025 owner;

	private final AudioItem item;

	ShowTrackInfoRunnable(
		Audio252025 pOwner
		, AudioItem pItem)
	{
		this.owner = pOwner;
		this.item = pItem;
	}

	/**
	 * Shows dialog 2 with all track fields empty. Unlike TrackInfoListenerImpl, the pending item is
	 * cleared before the fields change.
	 */
	@Override
	public final void run()
	{
		this.owner.removeDialog(3);

		this.owner.trackInfoTask = null;

		this.owner.pendingTrackItem = null;

		this.owner.trackInfoTitle = this.item.title;
		this.owner.trackInfoArtist = "";
		this.owner.trackInfoAlbum = "";
		this.owner.trackInfoYear = "";
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;

		this.owner.trackInfoScrollY = 0;

		this.owner.showingTrackInfo = true;

		this.owner.showDialog(2);
	}

}
