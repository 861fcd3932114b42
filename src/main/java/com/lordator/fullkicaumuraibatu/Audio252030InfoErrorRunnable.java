package com.lordator.fullkicaumuraibatu;

import android.widget.Toast;

final class Audio252030InfoErrorRunnable implements Runnable {
	final Audio252030 activity;

	Audio252030InfoErrorRunnable(Audio252030 audio252030) {
		activity = audio252030;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		// Dialog 3 is removed first so it does not stay on screen alongside the message.
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
