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
	 * Shows dialog 2 with all track fields empty. Unlike TrackInfoListenerImpl, the buttons are
	 * updated before the fields change.
	 */
	@Override
	public final void run()
	{
		this.owner.removeDialog(3);

		this.owner.finishFetchingTrackInfo();

		this.owner.updateButtons();

		this.owner.playlistUrl = this.item.url;
		this.owner.trackImage = "";
		this.owner.trackLyrics = "";
		this.owner.trackInfoString = "";
		this.owner.trackImageError = "";
		this.owner.trackTitle = this.item.title;

		this.owner.syncTrackImageWithImageView();

		this.owner.showMenu = true;

		this.owner.showDialog(2);
	}

}
