/*
 * On a failed lookup, closes dialog 3 and shows a long toast saying the track info could not be
 * fetched.
 */
package com.lordator.fullkicaumuraibatu;

import android.widget.Toast;

final class Audio252020InfoErrorRunnable implements Runnable {
    final Audio252020 owner;

    Audio252020InfoErrorRunnable(Audio252020 _owner) {
        owner = _owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
