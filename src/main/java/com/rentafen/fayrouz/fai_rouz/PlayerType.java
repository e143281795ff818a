/*
 * A single-value enum: STREAM is the only playback mode there is to choose.
 */
package com.rentafen.fayrouz.fai_rouz;

/**
 * How the screens play tracks. PodcastPreferences reads it.
 */
public enum PlayerType {
    STREAM
}
