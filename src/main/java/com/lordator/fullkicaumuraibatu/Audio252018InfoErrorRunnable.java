/*
 * Closes dialog 3 on the given activity and shows a long toast with the unable-to-get-track-info
 * message.
 */
package com.lordator.fullkicaumuraibatu;

import android.widget.Toast;

final class Audio252018InfoErrorRunnable implements Runnable {
	final Audio252018 audio;

	Audio252018InfoErrorRunnable(Audio252018 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		this.audio.removeDialog(3);
		Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
