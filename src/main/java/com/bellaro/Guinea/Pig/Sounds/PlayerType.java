package com.bellaro.Guinea.Pig.Sounds;

/**
 * How the audio service plays remote tracks. The stored preference holds the constant's name.
 */
public enum PlayerType {
    /**
     * Remote tracks are streamed from their URL (or played from the cache once downloaded).
     */
    STREAM
}
