/*
 * Holds one reading of a stream server's status page as public fields. It adds a song accessor
 * that never returns null and one shared empty instance for requests that give nothing.
 */
package com.bellaro.Guinea.Pig.Sounds;

/**
 * The parsed Shoutcast status page (7.html) of a live stream's server: listener counts, the
 * server status, the bitrate and the song now playing.
 */
public class TrackData {

    // The one "nothing fetched" answer; callers compare with it by reference
    private static final TrackData EMPTY = new TrackData();

    public int status;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    public String currentSong;

    /**
     * The song now playing, or "" when the page gave none.
     */
    public String getCurrentSong() {
        // Lets callers show or compare the song without a null check.
        return (currentSong != null) ? currentSong : "";
    }

    /**
     * The shared empty answer of a failed or unparsable request. Always the same instance.
     */
    public static TrackData empty() {
        return EMPTY;
    }
}
