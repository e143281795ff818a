/*
 * Static checks over one stored application Context: init stores it, and until then every check
 * returns false and the cache folder is null. isDownloadAllowed combines the storage check, which
 * creates the audio cache folder when missing, with the active-network check.
 */
package com.rentafen.fayrouz.fai_rouz;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.File;

/**
 * The checks made before the cache is read or a track is downloaded: cache storage present,
 * network available, downloads allowed. AudioCacheService hands it the application context in
 * onCreate; the screens ask only once that service is bound.
 */
public final class NetworkUtils {

    private static Context context;

    private NetworkUtils() {
    }

    static void init(Context context) {
        // Storing the application context rather than the caller's keeps the static field from
        // holding the service that calls init.
        NetworkUtils.context = context.getApplicationContext();
    }

    /**
     * The app's cache folder for audio files, or null before AudioCacheService was created.
     */
    static File getCacheDirectory() {
        return context != null ? new File(context.getCacheDir(), "audio") : null;
    }

    public static boolean isStorageAvailable() {
        File directory = getCacheDirectory();
        // mkdirs makes this a check with a side effect: the first successful call creates the
        // folder, and false means it neither exists nor could be made.
        return directory != null && (directory.isDirectory() || directory.mkdirs());
    }

    public static boolean isAvailable() {
        if (context == null) {
            return false;
        }
        ConnectivityManager manager = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }

    public static boolean isDownloadAllowed() {
        return isStorageAvailable() && isAvailable();
    }
}
