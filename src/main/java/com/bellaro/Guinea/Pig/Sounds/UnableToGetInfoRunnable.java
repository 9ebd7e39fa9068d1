package com.bellaro.Guinea.Pig.Sounds;

import android.widget.Toast;

/**
* An UnableToGetInfoRunnable removes the progress dialogue and tells
* the user that no track info could be fetched.
*/
final class UnableToGetInfoRunnable implements Runnable {
  final Audio157998 outer;

  UnableToGetInfoRunnable(Audio157998 outer) {
    this.outer = outer;
  }

  @Override
  public final void run() {
    outer.removeDialog(Audio157998.DIALOG_AUDIO_GETTING_TRACK_INFO);
    // Run on the UI thread: showing a Toast needs a thread with a Looper.
    Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
