/*
 * Finds the map to change by trying, in order, the map registered in AudioCacheService, then the
 * file on disk, then a new empty map of the default size. It then records the download and writes
 * the map with AudioCacheSaver.write. When the registered map is used, the change is made to the
 * live instance other code shares.
 */
package com.rentafen.fayrouz.fai_rouz;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.rentafen.fayrouz.fai_rouz.CacheItem.CacheState;

import java.io.File;
import java.io.IOException;

/**
 * Marks a finished download in the cache it was started for, when that cache is no longer the
 * current one, and saves that cache. It answers with SAVED or ERROR, carrying the request's
 * extras.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(R.id.audio_cache_save_notification,
                AudioCacheSaver.foregroundNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(
                "com.rentafen.fayrouz.fai_rouz.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.rentafen.fayrouz.fai_rouz.extra.KEY");
        String path = intent.getStringExtra("com.rentafen.fayrouz.fai_rouz.extra.PATH");
        String action = "com.rentafen.fayrouz.fai_rouz.AudioCacheUpdater.broadcast.ERROR";
        try {
            // A map found here is changed in place, so its status listener and later readers see
            // the new entry at once.
            AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
            if (cacheMap == null) {
                cacheMap = AudioCacheLoader.read(this, filename);
            }
            if (cacheMap == null) {
                cacheMap = new AudioCacheMap(AudioCacheService.getDefaultSize(), null);
            }
            // Only the file's name is stored, because getPath joins it with the cache directory;
            // the PATH extra must be present.
            cacheMap.setFilename(key, new File(path).getName());
            cacheMap.setDownloaded(key, true);
            // setState notifies a status listener only when the state really changes; a map read
            // from disk or created here has none.
            cacheMap.setState(key, CacheState.DOWNLOADED);
            // Any IOException from reading or writing skips the SAVED line, so the answer stays
            // ERROR.
            AudioCacheSaver.write(this, filename, cacheMap);
            action = "com.rentafen.fayrouz.fai_rouz.AudioCacheUpdater.broadcast.SAVED";
        }
        catch (IOException exception) {
            // Answered with ERROR below.
        }
        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
