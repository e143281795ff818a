/*
 * Mutable holder for one cached track's file name, download flag, displayed CacheState, progress
 * and error code; empty() gives a fresh entry with an empty file name and state NONE.
 */
package com.rentafen.fayrouz.fai_rouz;

/**
 * One entry of the audio cache: the file a track is cached in, whether it is downloaded, and the
 * state the rows show.
 */
public class CacheItem {

    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR,
        PLAYING, STREAMING, STOPPED, PAUSED
    }

    public String fileName = "";
    public boolean downloaded;
    public CacheState state = CacheState.NONE;
    public int progress;
    public int error;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
