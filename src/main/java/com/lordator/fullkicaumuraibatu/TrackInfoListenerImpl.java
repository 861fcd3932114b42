/*
 * Receives the result of a track information lookup for one AudioItem and passes it to the owning
 * Audio252025: it closes dialog 3, fills the owner's trackInfo fields from the item and the
 * result, resets the scroll position and opens dialog 2. The pending item is cleared only after
 * the fields are set.
 */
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
	 * A null result clears artist, album and year to empty strings, so no values from the previous
	 * track remain.
	 */
	@Override
	public final void onTrackInfo(TrackInfo ti)
	{
		this.owner.removeDialog(3);
		this.owner.trackInfoTask = null;
		this.owner.trackInfoTitle = this.item.title;

		if (ti != null)
		{
			this.owner.trackInfoArtist = ti.artist;
			this.owner.trackInfoAlbum = ti.album;
			this.owner.trackInfoYear = ti.year;
		}
		else
		{
			this.owner.trackInfoArtist = "";
			this.owner.trackInfoAlbum = "";
			this.owner.trackInfoYear = "";
		}
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;

		this.owner.trackInfoScrollY = 0;

		this.owner.showingTrackInfo = true;

		this.owner.pendingTrackItem = null;

		this.owner.showDialog(2);
	}

}
