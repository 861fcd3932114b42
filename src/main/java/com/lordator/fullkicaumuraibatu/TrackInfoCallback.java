package com.lordator.fullkicaumuraibatu;

final class
TrackInfoCallback
	implements MetadataFetchTask.ResultCallback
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
	public final void onLoaded(LoadedTrack ti)
	{
		this.owner.showTrackInfo(this.item, ti);
	}

	/**
	 * Other codes are ignored, and lastBadHtml keeps its earlier value.
	 */
	@Override
	public final void
	onError(
		final String url,
		final int errorCode)
	{
		// Only these error codes keep the stream URL.
		switch(errorCode)
		{
			case MetadataFetchTask.ERROR_NO_STATUS_PAGE:
			case MetadataFetchTask.ERROR_BAD_PAGE:
				this.owner.lastBadHtml = url;
				break;
		}
	}
}
