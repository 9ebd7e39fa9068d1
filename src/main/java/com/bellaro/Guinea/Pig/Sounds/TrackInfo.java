/*
 * A plain holder of three public tag strings, with no constructor or checks; fields left unset are
 * null.
 */
package com.bellaro.Guinea.Pig.Sounds;

/**
 * The tags of a track shown beside its title in the track-info dialogue.
 */
class TrackInfo {
    public String artist;
    public String album;
    public String year;
}
