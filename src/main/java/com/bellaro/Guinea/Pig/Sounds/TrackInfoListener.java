/*
 * Fills the activity's track-info fields from the item and the fetched info, then swaps the
 * progress dialogue for the track-info dialogue.
 */
package com.bellaro.Guinea.Pig.Sounds;

/**
* An object of class TrackInfoListener receives track info (possibly
* null) and shows the track-info dialogue.
*/
final class TrackInfoListener
implements TrackInfoCallback {
  final Audio157998 outer;
  final AudioItem item;

  TrackInfoListener(Audio157998 outer, AudioItem item) {
    this.outer = outer;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo result) {
    outer.removeDialog(Audio157998.DIALOG_AUDIO_GETTING_TRACK_INFO);
    outer.dismissDownloadDialog();
    outer.clearTrackInfoFields();
    outer.trackInfoTitle = item.title;
    // A null result leaves artist, album and year blank, so only the item's title and description
    // are shown.
    if (result != null) {
      outer.trackInfoArtist = result.artist;
      outer.trackInfoAlbum = result.album;
      outer.trackInfoYear = result.year;
    } else {
      outer.trackInfoArtist = "";
      outer.trackInfoAlbum = "";
      outer.trackInfoYear = "";
    }
    // The shoutcast field is always blank here.
    outer.trackInfoShoutcast = "";
    outer.trackInfoDescription = item.description;
    outer.updateTrackInfoDescription();
    outer.showingTrackInfo = true;
    outer.showDialog(Audio157998.DIALOG_AUDIO_TRACK_INFO);
  }
}
