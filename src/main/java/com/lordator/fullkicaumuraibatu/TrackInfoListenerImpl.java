package com.lordator.fullkicaumuraibatu;

final class
TrackInfoListenerImpl
	implements TrackInfoListener
{

	private final Audio252025 owner;

	private final AudioItem item;

	TrackInfoListenerImpl(
		Audio252025 pOwner
		, AudioItem pItem)
	{
		this.owner = pOwner;
		this.item = pItem;
	}

	/**
	 * A null result clears image, lyrics and info to empty strings, so no values from the previous
	 * track remain.
	 */
	@Override
	public final void onTrackInfo(TrackInfo ti)
	{
		this.owner.removeDialog(3);
		this.owner.finishFetchingTrackInfo();
		this.owner.playlistUrl = this.item.url;

		if (ti != null)
		{
			this.owner.trackImage = ti.image;
			this.owner.trackLyrics = ti.lyrics;
			this.owner.trackInfoString = ti.info;
		}
		else
		{
			this.owner.trackImage = "";
			this.owner.trackLyrics = "";
			this.owner.trackInfoString = "";
		}
		// Reset on every result, whether or not ti is null.
		this.owner.trackImageError = "";
		this.owner.trackTitle = this.item.title;

		this.owner.syncTrackImageWithImageView();

		this.owner.showMenu = true;

		this.owner.updateButtons();

		this.owner.showDialog(2);
	}

}
