/*
 * Closes dialog 3 on the owner activity and shows a long toast saying the track information could
 * not be obtained.
 */
package com.lordator.fullkicaumuraibatu;

import android.app.Activity;
import android.widget.Toast;

final class
TrackInfoErrorRunnable
	implements Runnable
{

	private final Activity owner;

	TrackInfoErrorRunnable(Activity pOwner)
	{
		this.owner = pOwner;
	}

	@Override
	public final void run()
	{
		this.owner.removeDialog(3);
		Toast.makeText(this.owner, R.string.unable_to_get_track_info,
			Toast.LENGTH_LONG).show();
	}

}
