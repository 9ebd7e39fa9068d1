package com.bellaro.Guinea.Pig.Sounds;

/**
* A ShowTrackInfoRunnable shows the track-info dialogue with only the
* item's own title and description.
*/
final class ShowTrackInfoRunnable implements Runnable {
  final Audio157998 outer;
  final AudioItem item;

  ShowTrackInfoRunnable(Audio157998 outer, AudioItem item) {
    this.outer = outer;
    this.item = item;
  }

  @Override
  public final void run() {
    outer.removeDialog(Audio157998.DIALOG_AUDIO_GETTING_TRACK_INFO);
    outer.dismissDownloadDialog();
    // Fields are cleared before the values below are set, as in TrackInfoListener.
    outer.clearTrackInfoFields();
    outer.trackInfoTitle = item.title;
    // Only the title and description come from the item. Every other field is blanked.
    outer.trackInfoArtist = "";
    outer.trackInfoAlbum = "";
    outer.trackInfoYear = "";
    outer.trackInfoShoutcast = "";
    outer.trackInfoDescription = item.description;
    outer.updateTrackInfoDescription();
    outer.showingTrackInfo = true;
    outer.showDialog(Audio157998.DIALOG_AUDIO_TRACK_INFO);
  }
}
