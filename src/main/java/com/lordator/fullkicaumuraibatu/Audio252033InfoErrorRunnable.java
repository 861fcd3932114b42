/*
 * Closes dialog 3 and shows a long toast saying track info could not be got. activeTask and the
 * info fields are left unchanged.
 */
package com.lordator.fullkicaumuraibatu;

import android.widget.Toast;

final class Audio252033InfoErrorRunnable implements Runnable {
  final Audio252033 activity;
  
  Audio252033InfoErrorRunnable(Audio252033 activity) {
    this.activity = activity;
  }
  
  @Override
  public final void run() {
    this.activity.removeDialog(3);
    // Dialog 3 is closed first.
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
