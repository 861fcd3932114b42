package com.lordator.fullkicaumuraibatu;

import android.widget.Toast;

/**
 * Closes the pending dialog and reports the failure with a long toast.
 */
final class TrackInfoErrorRunnable implements Runnable {

	final Audio252027 audio;

	TrackInfoErrorRunnable(Audio252027 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, 
				       Toast.LENGTH_LONG).show();
	}

}
