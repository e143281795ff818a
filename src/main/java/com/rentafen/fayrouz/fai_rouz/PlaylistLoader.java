/*
 * Declares only the callback through which a loader reports the new CacheState of a cached file,
 * named by its filename.
 */
package com.rentafen.fayrouz.fai_rouz;

import com.rentafen.fayrouz.fai_rouz.CacheItem.CacheState;

/**
 * Something that loads cached tracks for the screens; AudioCacheService is one. Its status
 * listener hears each change of a cache item's state.
 */
public interface PlaylistLoader {

    interface StatusListener {
        void onStatusChanged(String filename, CacheState state);
    }
}
