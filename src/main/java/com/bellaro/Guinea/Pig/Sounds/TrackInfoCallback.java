/*
 * One method, so an implementation handles every result, including the empty one, in a single
 * place.
 */
package com.bellaro.Guinea.Pig.Sounds;

/**
 * Receives the tags of a track, or null when there are none.
 */
interface TrackInfoCallback {
    void onTrackInfo(TrackInfo result);
}
