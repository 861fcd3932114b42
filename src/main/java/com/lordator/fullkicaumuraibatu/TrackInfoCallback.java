package com.lordator.fullkicaumuraibatu;

final class
TrackInfoCallback
	implements TrackInfo2Request.PlaylistCallback
{

	private final Audio252025 owner;

	private final AudioItem item;

	TrackInfoCallback(
		Audio252025 pOwner,
		AudioItem pItem)
	{
		this.owner = pOwner;
		this.item = pItem;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo2 ti)
	{
		this.owner.trackInfoLoaded(this.item, ti);
	}

	/**
	 * Other codes are ignored, and trackInfoError keeps its earlier value.
	 */
	@Override
	public final void
	onError(
		final String errorMessage,
		final int errorCode)
	{
		// Only these error codes keep the message.
		switch(errorCode)
		{
			case -3:
			case -1:
				this.owner.trackInfoError = errorMessage;
				break;
		}
	}
}
