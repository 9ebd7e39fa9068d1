package com.bellaro.Guinea.Pig.Sounds;

/**
* An object of class TrackDataListener receives track data results
* from MetadataTask.
*/
final class TrackDataListener implements MetadataTask.TrackListener {
  final Audio157998 outer;
  final AudioItem item;

  TrackDataListener(Audio157998 outer, AudioItem item) {
    this.outer = outer;
    this.item = item;
  }

  @Override
  public final void onTrackData(TrackData result) {
    // The item is passed along so the activity knows which entry the metadata belongs to.
    outer.onHaveTrackData(item, result);
  }

  @Override
  public final void onTrackError(String html, int rc) {
    // Only these two error codes keep the returned text
    switch (rc) {
    case MetadataTask.RC_PARSE_ERROR:
    case MetadataTask.RC_IO_ERROR:
      outer.lastHtml = html;
      break;

    // Any other code is dropped and lastHtml keeps its previous value.
    default:
      break;
    }
  }
}
