/*
 * Runs on the IntentService worker thread and writes the live registered map, which other threads
 * may be changing, so AudioCacheMap.write holds the map's lock for the whole write. write and
 * foregroundNotification are static so AudioCacheUpdater can use them too.
 */
package com.rentafen.fayrouz.fai_rouz;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Saves the cache map registered with AudioCacheService under a file name to that file in the
 * app's files folder. It answers with SAVED, ERROR, or CANCELLED when no map is registered.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * Started with startForegroundService, so it must go to the foreground at once. The
     * "audio_cache" channel is AudioCacheService's.
     */
    static Notification foregroundNotification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .build();
    }

    /**
     * Writes to a temporary file first, so a failed save leaves the old file whole.
     */
    static void write(Context context, String filename, AudioCacheMap cacheMap)
            throws IOException {
        File file = context.getFileStreamPath(filename);
        // For audio_cache.dat, the temporary file is audio_cache.dat.tmp beside it.
        File temp = new File(file.getPath() + ".tmp");
        OutputStream out = new FileOutputStream(temp);
        try {
            cacheMap.write(out);
        }
        finally {
            // The stream is closed before the rename, and also when write throws; in that case the
            // exception skips the rename and the old file stays.
            out.close();
        }
        // renameTo reports failure by returning false rather than by throwing, so the false is
        // turned into an IOException and the answer becomes ERROR.
        if (!temp.renameTo(file)) {
            throw new IOException("Unable to write " + file);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs once per service instance, before any intent is handled, so the service is
        // in the foreground for every save.
        startForeground(R.id.audio_cache_save_notification, foregroundNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.rentafen.fayrouz.fai_rouz.extra.FILENAME");
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
        // CANCELLED is the default, kept when no map is registered under the name.
        String action = "com.rentafen.fayrouz.fai_rouz.AudioCacheSaver.broadcast.CANCELLED";
        if (cacheMap != null) {
            try {
                write(this, filename, cacheMap);
                action = "com.rentafen.fayrouz.fai_rouz.AudioCacheSaver.broadcast.SAVED";
            }
            catch (IOException exception) {
                action = "com.rentafen.fayrouz.fai_rouz.AudioCacheSaver.broadcast.ERROR";
            }
        }
        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        // Only the file name is sent back, while the loader and the updater copy all request
        // extras.
        result.putExtra("com.rentafen.fayrouz.fai_rouz.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
