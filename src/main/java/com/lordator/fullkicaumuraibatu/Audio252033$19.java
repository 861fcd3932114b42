package com.lordator.fullkicaumuraibatu;

import android.widget.Toast;

final class Audio252033$19 implements Runnable {
  final Audio252033 this$0;
  
  Audio252033$19(Audio252033 activity) {
    this.this$0 = activity;
  }
  
  @Override
  public final void run() {
    this.this$0.removeDialog(3);
    // Dialog 3 is closed first, and the 1 is Toast.LENGTH_LONG.
    Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
