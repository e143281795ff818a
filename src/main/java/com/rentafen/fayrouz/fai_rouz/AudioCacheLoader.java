/*
 * Runs on the IntentService worker thread, one request at a time. onHandleIntent reads the file
 * name extra, calls read, and on success registers the map in AudioCacheService, where
 * AudioService and AudioCacheSaver look it up by the same name. read is static, so
 * AudioCacheUpdater reuses it without registering anything.
 */
package com.rentafen.fayrouz.fai_rouz;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Loads a cache map from its file in the app's files folder and registers it with
 * AudioCacheService under the file's name. It answers with a LOADED, FILE_NOT_FOUND or ERROR
 * broadcast that carries the request's extras.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    /**
     * Reads the named cache file, or returns null if there is none.
     */
    static AudioCacheMap read(Context context, String filename) throws IOException {
        File file = context.getFileStreamPath(filename);
        if (!file.exists()) {
            return null;
        }
        // The map starts at the default size with no delete listener; entries evicted during read
        // still lose their files, but no listener hears of it.
        AudioCacheMap cacheMap = new AudioCacheMap(AudioCacheService.getDefaultSize(), null);
        InputStream in = new FileInputStream(file);
        try {
            cacheMap.read(in);
        }
        finally {
            // The stream is closed even when read throws, and the IOException still reaches the
            // caller.
            in.close();
        }
        return cacheMap;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.rentafen.fayrouz.fai_rouz.extra.FILENAME");
        String action;
        try {
            // A file that is missing gives null and the FILE_NOT_FOUND answer; only a file that
            // fails while being read gives ERROR.
            AudioCacheMap cacheMap = read(this, filename);
            if (cacheMap != null) {
                AudioCacheService.registerCacheMap(filename, cacheMap);
                action = "com.rentafen.fayrouz.fai_rouz.AudioCacheLoader.broadcast.LOADED";
            }
            else {
                action = "com.rentafen.fayrouz.fai_rouz.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
            }
        }
        catch (IOException exception) {
            action = "com.rentafen.fayrouz.fai_rouz.AudioCacheLoader.broadcast.ERROR";
        }
        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        // All request extras are copied back, so receivers can match the answer to the file name
        // they asked for.
        result.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
