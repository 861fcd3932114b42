/*
 * Closes dialog 3, then shows a long toast that track info could not be fetched. It changes no
 * info fields.
 */
package com.lordator.fullkicaumuraibatu;

import android.widget.Toast;

final class Audio252034InfoErrorRunnable
implements Runnable
{
	
	final Audio252034 activity;
	
	Audio252034InfoErrorRunnable(Audio252034 audio)
	{
		activity = audio;
	}
	
	@Override
	public final void run()
	{
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
