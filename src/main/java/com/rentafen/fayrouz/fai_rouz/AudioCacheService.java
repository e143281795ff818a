/*
 * Android service that keeps an in-memory AudioCacheMap recording, per audio URI, its download
 * state and local file, and coordinates the background services that download files and load, save
 * or update cache files. Commands arrive as start intents in onStartCommand or as direct calls on
 * the bound instance. Work goes out by intent to FileDownloader, AudioCacheLoader, AudioCacheSaver
 * and AudioCacheUpdater, and their local broadcasts come back through four inner receivers that
 * update the map and re-broadcast results under AudioCache actions. A static registry holds maps
 * by cache filename so that a cache selected again is reused without reloading. currentFilename,
 * savingFilename, loadingFilename, pendingUrls and foregroundCount record which cache is active
 * and which operations are outstanding.
 */
package com.rentafen.fayrouz.fai_rouz;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.rentafen.fayrouz.fai_rouz.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements PlaylistLoader {
    /**
     * Size handed to the constructor of every AudioCacheMap this service builds, and exposed to
     * the package through getDefaultSize.
     */
    private static final int DEFAULT_SIZE = 1024;
    
    // Audio cache maps keyed by their cache filename.
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Map that the per-URI calls act on. switchCache and the loader's merge branch replace it, and
     * onDestroy sets it to null, which is why the per-URI accessors below check it before use.
     */
    private AudioCacheMap cacheMap;
    
    // Filename of the current audio cache.
    private String currentFilename = "";

    /**
     * Cache file whose AudioCacheSaver run is outstanding. startSaving will not start a second
     * save of the same name while this is set. The saver receiver clears it to "" on SAVED,
     * CANCELLED or ERROR for that name, and onCreate and onDestroy reset it. Only one name is
     * tracked: if a save of A is followed by a save of B before A ends, the field holds B and A's
     * result no longer matches.
     */
    private String savingFilename;
    /**
     * Cache file whose normal AudioCacheLoader run is outstanding. loadCache uses it to refuse a
     * duplicate load of the same name, and the loader receiver matches CANCELLED, FILE_NOT_FOUND
     * and ERROR against it. Merge loads started by mergeCache do not set it.
     */
    private String loadingFilename;

    /**
     * Cache name to load once the running save ends. Each save outcome in the saver receiver
     * passes it to loadCache, and loadCache clears it when it starts that name.
     */
    private String queuedFilename = "";

    /**
     * Stamped on every status change reported by the current map and after each successful load or
     * merge. hasChanged compares it with lastSavedTime.
     */
    private long lastChangeTime;
    /**
     * Stamped only when AudioCacheSaver reports SAVED for savingFilename, so a cancelled or failed
     * save leaves hasChanged true.
     */
    private long lastSavedTime;

    /**
     * Set in onCreate. Every broadcast helper and receiver registration goes through it, so none
     * of them work before onCreate has run.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * Optional outside listener. statusListener forwards each status change to it when it is
     * non-null.
     */
    private PlaylistLoader.StatusListener listener;
    /**
     * Passed to or assigned on each map this service creates or adopts. It turns a file deletion
     * reported by the map into a DELETED broadcast, or into an ERROR broadcast carrying the
     * localized message with the path when the deletion failed.
     */
    private AudioCacheMap.DeleteListener deleteListener =
            new AudioCacheMap.DeleteListener() {
                @Override
                public final void onFileDeleted(String uri, String path, boolean success) {
                    if (success) {
                        broadcastDeleted(uri, path);
                    }
                    else {
                        broadcastErrorMessage(uri, getString(R.string.
                                unable_to_delete_file, path));
                    }
                }
            };
    /**
     * Attached to whichever map becomes current. Stamping lastChangeTime first makes hasChanged
     * return true, so the next saveIfModified writes the new state. After that the change is
     * broadcast as STATUS_CHANGE and passed to the outside listener.
     */
    private StatusListener statusListener =
            new StatusListener() {
                @Override
                public final void onStatusChanged(String filename, CacheState state) {
                    lastChangeTime = System.currentTimeMillis();
                    broadcastStatusChange(filename, state);
                    if (listener != null) {
                        listener.onStatusChanged(filename, state);
                    }
                }
            };
    /**
     * The four receivers are created and registered once in onCreate and unregistered and nulled
     * in onDestroy. The null checks in onCreate keep a second instance from being registered.
     */
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Set in onCreate and used by the download receiver to post progress updates under the
     * foreground notification's id.
     */
    private NotificationManager notificationManager;
    /**
     * Built lazily by getNotificationBuilder and reused, so each progress update edits the same
     * notification.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * URIs with a download outstanding. The set is created on first add and set back to null
     * whenever a removal empties it, so every reader must check for null first, as isPending does.
     */
    private Set<String> pendingUrls;


    
    /**
     * Field initializers run before this body, so deleteListener is already non-null when it is
     * handed to the map. statusListener is not attached here; onCreate attaches it.
     */
    public AudioCacheService() {
        cacheMap = new AudioCacheMap(DEFAULT_SIZE, deleteListener);
    }

    /**
     * Lets other classes in the package build maps of the same size.
     */
    static int getDefaultSize() {
        return DEFAULT_SIZE;
    }
    
    /**
     * Each call counts one outstanding foreground request and re-posts the notification under the
     * same id. For example, two downloads raise the count to 2; the first to finish lowers it to 1
     * and the service stays in the foreground; the second brings it to 0 and releases it.
     */
    private void showForegroundNotification(Notification notification) {
        ++foregroundCount;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Raised only in showForegroundNotification. releaseForeground and the receivers' terminal
     * branches lower it and clamp it at zero.
     */
    private int foregroundCount;

    /**
     * Foreground is dropped, and its notification removed, only once the count reaches zero.
     * Clamping at zero means an extra release cannot leave a negative count that would keep a
     * later show/release pair from releasing.
     */
    private void releaseForeground() {
        foregroundCount--;
        if (foregroundCount <= 0) {
            foregroundCount = 0;
            stopForeground(true);
        }
    }

    /**
     * Registers the specified audio cache map for the audio cache
     * filename.
     *
     * @param filename The filename of the audio cache.
     * 
     * @param cacheMap The cache map, or {@code null} to remove the entry.
     *
     * @see AudioCacheMap
     */
    public static void registerCacheMap(String filename,
            AudioCacheMap cacheMap) {
        // A null or empty filename is ignored entirely, so it never becomes a key.
        if (filename != null && filename.length() > 0) {
            // Create collection if necessary.
            if (cacheMaps == null) {
                // ConcurrentHashMap rejects null keys and values, which is why a null map is
                // handled by removal below rather than by put.
                cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
            }
            
            // Store the cache map.
            if (cacheMaps != null) {
                if (cacheMap != null) {
                    // Replaces any map already registered under the same filename.
                    cacheMaps.put(filename, cacheMap);
                }
                else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Retrieves a registered audio cache map for the specified filename.
     *
     * @param filename The filename of the audio cache.
     *
     * @return The audio cache map, or {@code null} if none found.
     *
     * @see AudioCacheMap
     */
    public static AudioCacheMap getCacheMap(String filename) {
        // Yields null for a null or empty filename, before anything has been registered, or when
        // no map has that name.
        AudioCacheMap cacheMap = null;
        if (filename != null && filename.length() > 0 &&
                cacheMaps != null) {
            cacheMap = cacheMaps.get(filename);
        }
        return cacheMap;
    }
    

    /**
     * Saves the Boolean value indicating that there is no audio cache
     * for the specified filename.
     *
     * @param context The context.
     * 
     * @param filename The filename.
     *
     * @see AudioCacheService
     */
    private static void markNotFound(Context context, String filename) {
        // The flag is stored under "notfound_" plus the filename in this service's private
        // preferences. apply writes it to disk in the background. Nothing in this class removes
        // the flag, so mergeCache skips that filename from then on.
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(
                    "AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }


    /**
     * Retrieves a value indicating that there is no audio cache for the
     * specified filename.
     *
     * @param context The context.
     * 
     * @param filename The filename.
     *
     * @see AudioCacheService
     */
    private static boolean isMarkedNotFound(Context context, String filename) {
        // A filename that was never flagged, and a null or empty one, both read as false.
        boolean markedNotFound = false;
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(
                    "AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                markedNotFound = prefs.getBoolean("notfound_" + filename, false);
            }
        }
        return markedNotFound;
    }


    /**
     * Starts saving the cache map to disk.
     *
     * @see AudioCacheSaver
     */
    private void startSaving(String filename, AudioCacheMap cacheMap) {
        // Save the specified cache map to disk asynchronously.
        if (filename != null && filename.length() > 0 && cacheMap != null &&
                !filename.equals(savingFilename)) {
            // The request is skipped for an empty name, a null map, or a name whose save is
            // already outstanding. The intent carries only the filename, so the map is registered
            // under that name before the saver starts.
            Intent saveIntent = new Intent(this, AudioCacheSaver.class);
            
            // Register the cache map.
            registerCacheMap(filename, cacheMap);
            
            saveIntent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.FILENAME",
                    filename);
            savingFilename = filename;
            // startForegroundService is used so AudioCacheSaver may be launched while the app is
            // in the background on newer platform versions.
            ContextCompat.startForegroundService(this, saveIntent);
        }
    }
    
    /**
     * Saves the current map under whatever name is given, even when that name differs from
     * currentFilename.
     */
    private void saveCache(String filename) {
        startSaving(filename, cacheMap);
    }
    
    /**
     * Switches the cache to the specified filename.
     *
     * @param filename The filename.  
     * @param saveCurrent {@code true} if the current cache should be merged
     *                                 into the registered cache map or
     *                                 {@code false} if it should not.
     *
     * @see AudioCacheService
     */
    private void switchCache(String filename, boolean saveCurrent) {
        // When no map is registered under the name, a fresh empty map becomes current, is
        // registered and is filled from disk asynchronously. The old map's entries are dropped in
        // that branch, whatever saveCurrent says. When a map is registered, it gets this service's
        // listeners and becomes current, after absorbing the current map's entries if saveCurrent
        // is true.
        AudioCacheMap newCacheMap = getCacheMap(filename);
        if (newCacheMap == null) {
            cacheMap = new AudioCacheMap(DEFAULT_SIZE, deleteListener);
            cacheMap.statusListener = statusListener;
            registerCacheMap(filename, cacheMap);
        
            // Load the cache.
            loadCache(filename);
        }
        else {
            newCacheMap.deleteListener = deleteListener;
            newCacheMap.statusListener = statusListener;
            // Entries flow from the outgoing map into the registered one. When both are the same
            // object, merging is skipped.
            if (saveCurrent && cacheMap != null) {
                if (newCacheMap != cacheMap) {
                    newCacheMap.merge(cacheMap);
                }
            }
            cacheMap = newCacheMap;
        }
        // Set before any load result can arrive, because the loader receiver accepts a normal
        // LOADED broadcast only for currentFilename.
        currentFilename = filename;
    }
    
    /**
     * Starts AudioCacheLoader for the name unless that name is already loading, and records it so
     * the receiver can match the result. A name waiting in queuedFilename is cleared once its load
     * starts.
     */
    final void loadCache(String filename) {
        // Already loading?
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFilename)) {
            Intent loadIntent = new Intent(this, AudioCacheLoader.class);
            loadIntent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.FILENAME", filename);
            loadingFilename = filename;
            startService(loadIntent);
            if (filename.equals(queuedFilename)) {
                queuedFilename = "";
            }
        }
    }
    
    /**
     * The per-URI setters do nothing when the service has no current map, as after onDestroy.
     */
    public final void setProgress(String uri, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(uri, progress);
        }
    }
    
    public final void setErrorState(String uri, int error, CacheState newState) {
        if (cacheMap != null) {
            cacheMap.setErrorState(uri, error, newState);
        }
    }

    public final void setState(String uri, CacheState newState) {
        if (cacheMap != null) {
            cacheMap.setState(uri, newState);
        }
    }
    
    public final void setDownloaded(String uri, boolean isDownloaded) {
        if (cacheMap != null) {
            cacheMap.setDownloaded(uri, isDownloaded);
        }
    }
    
    /**
     * Returns "" when no map is current, so getCachePath then has no directory to join.
     */
    public final String getDirectory() {
        String directory = "";
        if (cacheMap != null) {
            directory = cacheMap.getDirectory();
        }
        return directory;
    }
    
    /**
     * Loads another cache file so the loader receiver can merge it into the current map and delete
     * it afterwards. The filename must not be null. Names that are empty, flagged as not found, or
     * equal to the current cache are skipped. loadingFilename is not touched, so a merge load
     * neither blocks nor is blocked by loadCache.
     */
    public final void mergeCache(String filename) {
        // Asynchronously load the cache, merge it with the current one and
        // delete it.
        if (filename.length() > 0 &&
                !isMarkedNotFound(this, filename) &&
                !filename.equals(currentFilename)) {
            Intent loadIntent = new Intent(this, AudioCacheLoader.class);
            loadIntent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.FILENAME", filename);
            loadIntent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.MERGE_AND_DELETE",
                    true);
            startService(loadIntent);
        }
    }
    
    /**
     * The filename must not be null. Selecting the current cache does nothing. With no current
     * name yet, the switch keeps the existing entries. Otherwise the current cache is registered
     * and saved, then replaced without merging. For example, with "a" current, selecting "b"
     * starts a save of "a" and switches to "b"'s registered map, or to an empty map that is then
     * loaded. With no map at all, the switch happens without saving.
     */
    public final void selectCache(String filename) {
        if (filename.length() > 0) {
            if (cacheMap != null) {
                // Already current?
                if (filename.equals(currentFilename)) {
                    return;
                }
                else {
                    if (currentFilename == null || currentFilename.length() <= 0) {
                        // No current cache yet, so keep its entries.
                        switchCache(filename, true);
                        return;
                    }
                    saveCurrentCache();
                }
            }
            
            // Set new cache map.
            switchCache(filename, false);
        }
    }
    
    /**
     * CacheItem.empty() stands in only when no map exists; otherwise whatever the map returns for
     * the URI is passed through.
     */
    public final CacheItem getItem(String uri) {
        CacheItem item = null;
        if (cacheMap != null) {
            item = cacheMap.getItem(uri);
        }
        else {
            item = CacheItem.empty();
        }
        return item;
    }

    /**
     * contains, isDownloaded, getPath and getFilename fall back to false or "" when no map is
     * current.
     */
    public final boolean contains(String uri) {
        boolean result = false;
        if (cacheMap != null) {
            result = cacheMap.contains(uri);
        }
        return result;
    }

    public final boolean isDownloaded(String uri) {
        boolean result = false;
        if (cacheMap != null) {
            result = cacheMap.isDownloaded(uri);
        }
        return result;
    }

    public final String getPath(String uri) {
        String path = "";
        if (cacheMap != null) {
            path = cacheMap.getPath(uri);
        }
        return path;
    }

    public final String getFilename(String uri) {
        String filename = "";
        if (cacheMap != null) {
            filename = cacheMap.getFilename(uri);
        }
        return filename;
    }

    /**
     * The full path of a file name in the cache folder, as CacheItem.fileName holds it.
     */
    public final String getCachePath(String filename) {
        // Joins a name from the cache folder onto the current map's directory.
        return new File(getDirectory(), filename).getPath();
    }
    
    /**
     * Shorthand for a download that honours an existing cached copy and does not autoplay.
     */
    public final boolean startDownload(String uri) {
        return download(uri, false, false, null);
    }

    /**
     * Tolerates a null URI and the pending set being absent.
     */
    final boolean isPending(String uri) {
        return pendingUrls != null && uri != null && pendingUrls.contains(uri);
    }
    
    /**
     * ArraySet ignores a URI that is already present.
     */
    private void addPendingUrl(String uri) {
        if (pendingUrls == null) {
            pendingUrls = new ArraySet<String>();
        }
        pendingUrls.add(uri);
    }
    
    /**
     * A URI already pending returns true without a second foreground request. Otherwise the
     * foreground request made first is released on every path that leaves no download outstanding:
     * a cached copy whose file still exists (state READY plus an ALREADY_IN_CACHE broadcast,
     * returns true), a null map, an empty URI, or no network (returns false). A map entry marked
     * downloaded whose file has gone falls through and is downloaded again. A started download
     * returns true and stays pending until a terminal broadcast lowers the count.
     */
    public final boolean download(String uri, boolean overwrite, boolean autoPlay,
            PendingIntent autoPlayIntent) {
        // Already in progress?
        if (isPending(uri)) {
            return true;
        }

        showForegroundNotification(getNotificationBuilder()
                .setContentText("")
                .build());

        boolean result = false;
    
        if (cacheMap != null) {
            if (uri != null && uri.length() > 0) {
                // Already in cache?
                if (!overwrite && cacheMap.isDownloaded(uri)) {
                    String path = cacheMap.getPath(uri);
                    if (new File(path).exists()) {
                        cacheMap.setState(uri, CacheState.READY);
                        broadcastAlreadyInCache(uri, path);
                        releaseForeground();
                        return true;
                    }
                }

                // Start downloading file to local storage.
                if (NetworkUtils.isAvailable()) {
                    cacheMap.setState(uri, CacheState.QUEUED);
                    
                    // Create directory to store file.
                    File file = new File(cacheMap.getDirectory());
                    // mkdirs does nothing when the directory already exists.
                    file.mkdirs();
                    
                    // Start the service to get the downloaded file.
                    String filename = cacheMap.createFilename(uri);
                    // The generated filename is stored in the map before the target path is read
                    // back from it for TO_PATH.
                    cacheMap.setFilename(uri, filename);
                    Intent downloadIntent = new Intent(this, FileDownloader.class);
                    downloadIntent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.FROM_URI", uri);
                    downloadIntent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.TO_PATH",
                            cacheMap.getPath(uri));
                    downloadIntent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.ACCEPT_HEADER", "audio/*");
                    downloadIntent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.AUTOPLAY", autoPlay);
                    // The cache that is current now is sent along, so the receiver can tell
                    // whether the result belongs to the cache that is current when it arrives.
                    downloadIntent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.AUDIO_CACHE_FILENAME",
                            currentFilename);
                    downloadIntent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.TIMESTAMP",
                            System.currentTimeMillis());
                    if (autoPlayIntent != null) {
                        downloadIntent.putExtra(
                                "com.rentafen.fayrouz.fai_rouz.extra.AUTOPLAY_INTENT",
                                autoPlayIntent);
                    }
                    // overwrite only decides whether the cache check above is skipped; the
                    // downloader is always sent false here.
                    downloadIntent.putExtra(
                            "com.rentafen.fayrouz.fai_rouz.extra.OVERWRITE", false);
                    // MIME types the downloader is told not to accept; only text/html is listed.
                    ArrayList<String> mimeTypes = new ArrayList<String>();
                    mimeTypes.add("text/html");
                    downloadIntent.putStringArrayListExtra(
                            "com.rentafen.fayrouz.fai_rouz.extra.UNACCEPTABLE_MIME_TYPES",
                            mimeTypes);
                    startService(downloadIntent);
                    addPendingUrl(uri);
                    result = true;
                }
            }
        }
        if (!result) {
            releaseForeground();
        }
        return result;
    }
    
    /**
     * Only QUEUED or DOWNLOADING entries are cancelled. The state is not changed here;
     * FileDownloader's CANCELLED broadcast later sets CANCELLED and releases the foreground
     * request.
     */
    public final void cancelDownload(String uri) {
        if (cacheMap != null) {
            if (uri != null && uri.length() > 0) {
                // Check preconditions.
                CacheState state = cacheMap.getState(uri);
                if (state == CacheState.QUEUED ||
                        state == CacheState.DOWNLOADING) {
                    // Send cancel intent.
                    Intent cancelIntent =
                            new Intent("com.rentafen.fayrouz.fai_rouz.FileDownloader.action.CANCEL", null,
                                    getApplicationContext(), FileDownloader.class);
                    cancelIntent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.FROM_URI", uri);
                    cancelIntent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.TIMESTAMP",
                            System.currentTimeMillis());
                    cancelIntent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.AUDIO_CACHE_FILENAME",
                            currentFilename);
                    startService(cancelIntent);
                }
            }
        }
    }
    
    /**
     * Returns false when there is no map, the URI is empty, the network is unavailable, or the
     * entry is not marked downloaded. Otherwise it returns true at once, before any asynchronous
     * deletion has finished, and even when the stored path is empty and nothing is done. A file
     * that is already gone only has its entry reset, with no broadcast.
     */
    public final boolean deleteFromCache(final String uri) {
        boolean result = false;
        
        if (cacheMap != null) {
            if (uri != null && uri.length() > 0) {
                if (NetworkUtils.isAvailable()) {
                    if (cacheMap.isDownloaded(uri)) {
                        // Asynchronously delete file.
                        final String path = cacheMap.getPath(uri);
                        if (path != null && path.length() > 0) {
                            if (new File(path).exists()) {
                                // The callback reads the cacheMap field when it runs, so it
                                // updates whichever map is current at that moment.
                                new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                                    @Override
                                    public final void onDeleteFinished(
                                        boolean success) {
                                            if (success) {
                                                // Remove it from cache.
                                                cacheMap.setDownloaded(uri, false);
                                                cacheMap.setState(uri, CacheState.READY);
                                                broadcastDeleted(uri, path);
                                            }
                                            else {
                                                broadcastErrorMessage(uri, getString(R.string.
                                                        unable_to_delete_file, path));
                                            }
                                        }
                                }).execute(path);
                            }
                            else {
                                // Reset cache state.
                                cacheMap.setDownloaded(uri, false);
                                cacheMap.setState(uri, CacheState.READY);
                            }
                        }
                        
                        result = true;
                    }
                }
            }
        }
        return result;
    }

    /**
     * All AudioCache broadcasts go through LocalBroadcastManager, so only receivers in this
     * process see them. Each carries CATEGORY_DEFAULT to match filters that list that category.
     */
    final void broadcastDeleted(String uri, String path) {
        final Intent intent = new Intent();
        intent.setAction("com.rentafen.fayrouz.fai_rouz.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.FROM_URI", uri);
        intent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent after a normal load or a merge has been applied to the current map.
     */
    final void broadcastLoaded(String filename) {
        final Intent intent = new Intent();
        intent.setAction("com.rentafen.fayrouz.fai_rouz.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }


    /**
     * Used for both a cancelled save and a cancelled load, told apart only by the filename.
     */
    final void broadcastCancelled(String filename) {
        final Intent intent = new Intent();
        intent.setAction("com.rentafen.fayrouz.fai_rouz.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }


    /**
     * Sent by the download and updater receivers once a file has been stored.
     */
    final void broadcastDownloaded(String uri, String path) {
        final Intent intent = new Intent();
        intent.setAction("com.rentafen.fayrouz.fai_rouz.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.FROM_URI", uri);
        intent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }


    /**
     * Error with an empty FILE extra and no message, used when no detail is available.
     */
    final void broadcastError() {
        final Intent intent = new Intent();
        intent.setAction("com.rentafen.fayrouz.fai_rouz.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }
    

    /**
     * Same ERROR action as broadcastError, plus a message and the file or URI it concerns.
     */
    final void broadcastErrorMessage(String file, String message) {
        final Intent intent = new Intent();
        intent.setAction("com.rentafen.fayrouz.fai_rouz.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.FILE", file);
        broadcastManager.sendBroadcast(intent);
    }


    /**
     * The state travels as its enum name string, so state must not be null.
     */
    final void broadcastStatusChange(String filename, CacheState state) {
        final Intent intent = new Intent();
        intent.setAction("com.rentafen.fayrouz.fai_rouz.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.STATUS", state.name());
        intent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.FILE", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Tells listeners a download request was met by a file already on disk.
     */
    final void broadcastAlreadyInCache(String uri, String path) {
        final Intent intent = new Intent();
        intent.setAction("com.rentafen.fayrouz.fai_rouz.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.FROM_URI", uri);
        intent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    
    /**
     * Saves the current cache map to disk.
     *
     * @see AudioCacheSaver
     */
    private void saveCurrentCache() {
        // Registering first means a later switch back to this name finds the map in memory instead
        // of reloading it.
        registerCacheMap(currentFilename, cacheMap);
        saveCache(currentFilename);
    }

    /**
     * Writes the current cache only when there are unsaved changes. Because it goes through
     * startSaving, an empty currentFilename or a save of the same name already running means
     * nothing new is started.
     */
    private void saveIfModified() {
        if (hasChanged()) {
            System.currentTimeMillis();
            startSaving(currentFilename, cacheMap);
        }
    }

    /**
     * Retrieves a value indicating whether the cache needs to
     * be saved.
     *
     * @see AudioCacheSaver
     */
    private boolean hasChanged() {
        // Example: a change stamped at 1000 after a save at 900 gives true; a SAVED at 1200 makes
        // it false until the next change. The save time is stamped when SAVED arrives, so a change
        // at 1100 during a save that began at 1000 and ended at 1200 also reads as saved.
        return lastChangeTime > lastSavedTime;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind receives a new ServiceBinder holding this service.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Indicate that onRebind should be called.
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        
        broadcastManager = LocalBroadcastManager.getInstance(this);
        NetworkUtils.init(this);
        notificationManager = (NotificationManager)
                getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification channels exist only from API 26. The channel is low importance, hidden on
        // the lock screen, with no badge, lights or vibration. Creating a channel whose id already
        // exists does not create a duplicate.
        if (Build.VERSION.SDK_INT >= 26) {
            String channelName = getString(R.string.audio_manager_notification_channel);
            NotificationChannel channel =
                    new NotificationChannel(
                            "audio_cache",
                            channelName,
                            NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        if (cacheMap == null || cacheMap == AudioCacheMap.NULL_CACHE_MAP) {
            cacheMap = new AudioCacheMap(DEFAULT_SIZE, deleteListener);
        }
        cacheMap.statusListener = statusListener;

        // Covers every FileDownloader outcome handled by FileDownloaderReceiver.
        if (downloaderReceiver == null) {
            IntentFilter intentfilter =
                    new IntentFilter("com.rentafen.fayrouz.fai_rouz.FileDownloader.broadcast.DOWNLOADED");
            intentfilter.addAction("com.rentafen.fayrouz.fai_rouz.FileDownloader.broadcast.DOWNLOADING");
            intentfilter.addAction("com.rentafen.fayrouz.fai_rouz.FileDownloader.broadcast.PROGRESS");
            intentfilter.addAction("com.rentafen.fayrouz.fai_rouz.FileDownloader.broadcast.CANCELLED");
            intentfilter.addAction("com.rentafen.fayrouz.fai_rouz.FileDownloader.broadcast.ERROR");
            intentfilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, intentfilter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.rentafen.fayrouz.fai_rouz.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction(
                    "com.rentafen.fayrouz.fai_rouz.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction(
                    "com.rentafen.fayrouz.fai_rouz.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, intentFilter);
                // Starting from "" rather than null lets the saver receiver compare incoming names
                // against this field directly.
                savingFilename = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.rentafen.fayrouz.fai_rouz.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction(
                    "com.rentafen.fayrouz.fai_rouz.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction(
                    "com.rentafen.fayrouz.fai_rouz.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction(
                    "com.rentafen.fayrouz.fai_rouz.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, intentFilter);
                // Reset for the same reason as savingFilename, here for the loader receiver's
                // comparisons.
                loadingFilename = "";
            }
        }

        // Covers the AudioCacheUpdater outcomes used when a download finishes for a cache that is
        // no longer current.
        if (updaterReceiver == null) {
            IntentFilter intentfilter = new IntentFilter(
                    "com.rentafen.fayrouz.fai_rouz.AudioCacheUpdater.broadcast.SAVED");
            intentfilter.addAction(
                    "com.rentafen.fayrouz.fai_rouz.AudioCacheUpdater.broadcast.CANCELLED");
            intentfilter.addAction(
                    "com.rentafen.fayrouz.fai_rouz.AudioCacheUpdater.broadcast.ERROR");
            intentfilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, intentfilter);
            }
        }
   }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        
        // The action must be non-null. Returning START_NOT_STICKY means the system does not
        // restart this service with a null intent after killing it.
        String action = intent.getAction();
        // START only brings the service up; SET_ITEM likewise has no effect here.
        if (action.equals("com.rentafen.fayrouz.fai_rouz.AudioCache.action.START")) {
        }
        else if (action.equals("com.rentafen.fayrouz.fai_rouz.AudioCache.action.SAVE_CACHE")) {
            // Use specified filename or default to current if not found.
            String filename =
                    intent.getStringExtra("com.rentafen.fayrouz.fai_rouz.extra.FILENAME");
            // A missing or empty name falls back to the current cache. When both are empty,
            // startSaving ignores the request.
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }

            // With ONLY_IF_CHANGED set, the save happens only when hasChanged reports unsaved
            // changes.
            if (intent.getBooleanExtra("com.rentafen.fayrouz.fai_rouz.extra.ONLY_IF_CHANGED", false)) {
                if (hasChanged()) {
                    saveCache(filename);
                }
            }
            else {
                saveCache(filename);
            }
        }
        else if (action.equals("com.rentafen.fayrouz.fai_rouz.AudioCache.action.LOAD_CACHE")) {
            // Use specified filename or default to current if not found.
            String filename =
                    intent.getStringExtra("com.rentafen.fayrouz.fai_rouz.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            // Same fallback as SAVE_CACHE. An empty result, or a name already loading, is ignored
            // by loadCache.
            loadCache(filename);
        }
        else if (action.equals("com.rentafen.fayrouz.fai_rouz.AudioCache.action.SET_ITEM")) {
        }
        else if (action.equals("com.rentafen.fayrouz.fai_rouz.AudioCache.action.DOWNLOAD")) {
            String fromUri =
                    intent.getStringExtra("com.rentafen.fayrouz.fai_rouz.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra(
                            "com.rentafen.fayrouz.fai_rouz.extra.OVERWRITE", false);
            boolean autoPlay = intent.getBooleanExtra(
                    "com.rentafen.fayrouz.fai_rouz.extra.AUTOPLAY", false);
            PendingIntent playIntent = intent.getParcelableExtra(
                    "com.rentafen.fayrouz.fai_rouz.extra.AUTOPLAY_INTENT");
            // Runs the same path as a direct call, including the foreground request.
            download(fromUri, overwrite, autoPlay, playIntent);
        }
        else if (action.equals("com.rentafen.fayrouz.fai_rouz.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra(
                    "com.rentafen.fayrouz.fai_rouz.extra.FROM_URI");
            // The boolean result is discarded for start intents.
            deleteFromCache(fromUri);
        }
        
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfModified();
        
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        // With no map, the per-URI accessors return their defaults from here on.
        cacheMap = null;
        
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Only passes the call to Service.
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        // Only passes the call to Service.
        super.onLowMemory();
    }

    /**
     * Built once against the application context and the channel id created in onCreate. Ongoing
     * with alert-once, so repeated progress updates replace the notification silently.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder =
                    new NotificationCompat.Builder(getApplicationContext(),
                            "audio_cache")
                        .setContentTitle(getString(R.string.status_downloading))
                        .setCategory(Notification.CATEGORY_SERVICE)
                        .setSmallIcon(android.R.drawable.stat_sys_download)
                        .setTicker("")
                        .setOnlyAlertOnce(true)
                        .setOngoing(true)
                        .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * A {@link android.content.BroadcastReceiver} which receives
     * {@link FileDownloader} broadcasts and updates the cache map.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        /**
         * The flag is true when the broadcast's AUDIO_CACHE_FILENAME equals the cache current now.
         * Each action is applied to the current map when the flag is set or the map already holds
         * the URI. The actions are distinct, so at most one branch runs per broadcast. Example: a
         * download starts under cache "a", then "b" is selected; its DOWNLOADED result updates "b"
         * only if "b" holds the URI, and is in any case forwarded to AudioCacheUpdater for "a".
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Does this broadcast belong to the current audio cache?
            boolean onCurrentTimestamp = false;
            final String filename = intent.getStringExtra(
                    "com.rentafen.fayrouz.fai_rouz.extra.AUDIO_CACHE_FILENAME");
            if (filename != null && filename.equals(currentFilename)) {
                onCurrentTimestamp = true;
            }
            
            // Marks the entry DOWNLOADING, counts the URI as pending even when the download was
            // started elsewhere, and relays the event under the AudioCache DOWNLOADING action with
            // the target path.
            if ("com.rentafen.fayrouz.fai_rouz.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String uri =
                        intent.getStringExtra("com.rentafen.fayrouz.fai_rouz.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (onCurrentTimestamp || cacheMap.contains(uri)) {
                        final String path = intent.getStringExtra(
                                "com.rentafen.fayrouz.fai_rouz.extra.TO_PATH");
                        cacheMap.setState(uri, CacheState.DOWNLOADING);
                        addPendingUrl(uri);
                        Intent downloading = new Intent();
                        downloading.setAction("com.rentafen.fayrouz.fai_rouz.AudioCache.broadcast.DOWNLOADING");
                        downloading.addCategory(Intent.CATEGORY_DEFAULT);
                        downloading.putExtra("com.rentafen.fayrouz.fai_rouz.extra.FROM_URI", uri);
                        downloading.putExtra("com.rentafen.fayrouz.fai_rouz.extra.TO_PATH", path);
                        broadcastManager.sendBroadcast(downloading);
                    }
                }
            }
            
            // A broadcast without a URI is dropped before any update or forwarding.
            if ("com.rentafen.fayrouz.fai_rouz.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String uri =
                        intent.getStringExtra("com.rentafen.fayrouz.fai_rouz.extra.FROM_URI");
                if (uri == null || uri.length() <= 0) {
                    return;
                }

                if (onCurrentTimestamp || cacheMap.contains(uri)) {
                    final String path =
                        intent.getStringExtra("com.rentafen.fayrouz.fai_rouz.extra.TO_PATH");
                    cacheMap.setDownloaded(uri, true);
                    cacheMap.setState(uri, CacheState.DOWNLOADED);
                    
                    // When autoplay was requested, the stored PendingIntent is fired; one that was
                    // cancelled meanwhile is skipped quietly.
                    if (intent.getBooleanExtra("com.rentafen.fayrouz.fai_rouz.extra.AUTOPLAY", false)) {
                        PendingIntent autoPlayIntent =
                                intent.getParcelableExtra("com.rentafen.fayrouz.fai_rouz.extra.AUTOPLAY_INTENT");
                        if (autoPlayIntent != null) {
                            try {
                                autoPlayIntent.send();
                            }
                            catch (PendingIntent.CanceledException exception) {
                                // No action needed.
                            }
                        }
                    }

                    // Read before the URI leaves the pending set, because isPending is false once
                    // it has been removed.
                    boolean wasPending = onCurrentTimestamp || isPending(uri);
                    if (pendingUrls != null) {
                        pendingUrls.remove(uri);
                        if (pendingUrls.isEmpty()) {
                            pendingUrls = null;
                        }
                    }
                    broadcastDownloaded(uri, path);
                    // Only the last outstanding request saves and leaves the foreground. For
                    // example, a count of 2 drops to 1 with nothing else done; the next drop to 0
                    // saves changed state before the notification is removed.
                    if (wasPending) {
                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfModified();
                            stopForeground(true);
                        }
                    }
                }

                // For a cache that is not current, AudioCacheUpdater records the download in that
                // cache's file. It receives all of the original extras, including the autoplay
                // ones, with the cache name, KEY and PATH set explicitly. It runs only when the
                // cache name, URI and path are all non-empty.
                if (!onCurrentTimestamp) {
                    // Update the audio cache the download belongs to.
                    String file =
                        intent.getStringExtra("com.rentafen.fayrouz.fai_rouz.extra.TO_PATH");
                    if (filename != null && !filename.isEmpty() &&
                        uri != null && !uri.isEmpty() &&
                        file != null && !file.isEmpty()) {
                        Intent updaterIntent = new Intent(
                                "com.rentafen.fayrouz.fai_rouz.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                getApplicationContext(), AudioCacheUpdater.class);
                        if (intent != null) {
                            updaterIntent.putExtras(intent.getExtras());
                        }
                        updaterIntent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.AUDIO_CACHE_FILENAME",
                                                    filename);
                        updaterIntent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.KEY", uri);
                        updaterIntent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.PATH", file);
                        ContextCompat.startForegroundService(AudioCacheService.this,
                                              updaterIntent);
                    }
                }
            }

            // Progress is shown only in the notification; nothing is broadcast and the map is not
            // changed.
            if ("com.rentafen.fayrouz.fai_rouz.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String uri =
                    intent.getStringExtra("com.rentafen.fayrouz.fai_rouz.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (onCurrentTimestamp ||
                    cacheMap.contains(uri)) {
                        final long progress = intent.getLongExtra(
                                "com.rentafen.fayrouz.fai_rouz.extra.PROGRESS_BYTES", 0);
                        final long max = intent.getLongExtra(
                                "com.rentafen.fayrouz.fai_rouz.extra.TOTAL_BYTES", 0);

                        final String file = intent.getStringExtra("com.rentafen.fayrouz.fai_rouz.extra.TO_PATH");
                        // Show only the last path segment.
                        String name = "";
                        // Keeps the text after the last '/', or after the last '\\' when there is
                        // no '/'. For example "/x/y/song.mp3" gives "song.mp3", and "song.mp3"
                        // stays as it is.
                        if (file != null) {
                            int index = file.lastIndexOf('/');
                            if (index < 0) {
                                index = file.lastIndexOf('\\');
                            }
                            if (index >= 0) {
                                name = file.substring(index + 1);
                            }
                            else {
                                name = file;
                            }
                        }

                        // The long byte counts are cast to int; values up to 2147483647 pass
                        // through unchanged. A total of 0 with indeterminate false shows no
                        // progress bar.
                        Notification notification = getNotificationBuilder()
                            .setContentText(name)
                            .setProgress((int) max, (int) progress, false)
                            .build();
                        // Posting under the foreground notification's id updates it in place
                        // instead of adding a second one.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }
            
            // Marks the entry CANCELLED. When the download was counted, the URI is released from
            // pending and the foreground count is lowered, with the same save-then-stop at zero as
            // DOWNLOADED.
            if ("com.rentafen.fayrouz.fai_rouz.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String uri =
                    intent.getStringExtra("com.rentafen.fayrouz.fai_rouz.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (onCurrentTimestamp ||
                    cacheMap.contains(uri)) {
                        cacheMap.setState(uri, CacheState.CANCELLED);
                        if (onCurrentTimestamp || isPending(uri)) {
                            if (pendingUrls != null) {
                                pendingUrls.remove(uri);
                                if (pendingUrls.isEmpty()) {
                                    pendingUrls = null;
                                }
                            }
                            foregroundCount--;
                            if (foregroundCount <= 0) {
                                foregroundCount = 0;
                                saveIfModified();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
            
            // Marks the entry ERROR and relays the failure. A non-empty message is sent in the
            // FILE extra of the ERROR broadcast; otherwise the empty broadcastError form is used.
            // The pending and foreground bookkeeping then matches CANCELLED.
            if ("com.rentafen.fayrouz.fai_rouz.FileDownloader.broadcast.ERROR".equals(action)) {
                final String uri =
                    intent.getStringExtra("com.rentafen.fayrouz.fai_rouz.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (onCurrentTimestamp ||
                    cacheMap.contains(uri)) {
                        cacheMap.setState(uri, CacheState.ERROR);
                        final String msg =
                            intent.getStringExtra("com.rentafen.fayrouz.fai_rouz.extra.ERROR_MESSAGE");
                        if (msg != null  && msg.length() > 0) {
                            Intent error = new Intent();
                            error.setAction("com.rentafen.fayrouz.fai_rouz.AudioCache.broadcast.ERROR");
                            error.addCategory(Intent.CATEGORY_DEFAULT);
                            error.putExtra("com.rentafen.fayrouz.fai_rouz.extra.FILE", msg);
                            broadcastManager.sendBroadcast(error);
                        } else {
                            broadcastError();
                        }

                        if (onCurrentTimestamp || isPending(uri)) {
                            if (pendingUrls != null) {
                                pendingUrls.remove(uri);
                                if (pendingUrls.isEmpty()) {
                                    pendingUrls = null;
                                }
                            }
                            foregroundCount--;
                            if (foregroundCount <= 0) {
                                foregroundCount = 0;
                                saveIfModified();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * A {@link android.content.BroadcastReceiver} which receives
     * {@link AudioCacheSaver} broadcasts.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        /**
         * Only results whose filename equals savingFilename are acted on, so results of a
         * superseded save are ignored. Only SAVED stamps lastSavedTime; after CANCELLED or ERROR,
         * hasChanged stays true and a later saveIfModified tries again. Every matched outcome
         * clears savingFilename and then starts any queued load.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.rentafen.fayrouz.fai_rouz.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                // Is this the cache being saved?
                String filename =
                        intent.getStringExtra(
                                "com.rentafen.fayrouz.fai_rouz.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    lastSavedTime = System.currentTimeMillis();

                    // Broadcast this local to program.
                    final Intent saveBroadcast = new Intent();
                    saveBroadcast.setAction("com.rentafen.fayrouz.fai_rouz.AudioCache.broadcast.SAVED");
                    saveBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    saveBroadcast.putExtra("com.rentafen.fayrouz.fai_rouz.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(saveBroadcast);

                    savingFilename = "";
                    // loadCache clears the queued name when it starts it. The extra clear covers a
                    // queued name that loadCache skipped because it was already loading.
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadCache(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
            if ("com.rentafen.fayrouz.fai_rouz.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                // Is this the cache being saved?
                String filename =
                        intent.getStringExtra(
                                "com.rentafen.fayrouz.fai_rouz.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadCache(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
            if ("com.rentafen.fayrouz.fai_rouz.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                // Is this the cache being saved?
                String filename =
                        intent.getStringExtra(
                                "com.rentafen.fayrouz.fai_rouz.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadCache(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
        }
    }

    /**
     * A {@link android.content.BroadcastReceiver} which receives
     * {@link AudioCacheLoader} broadcasts.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        /**
         * A MERGE_AND_DELETE load merges another cache file into the current one and retires it. A
         * normal load is applied only when it is for the cache still current; a late result for
         * another name is ignored and leaves loadingFilename set. CANCELLED, FILE_NOT_FOUND and
         * ERROR are matched against loadingFilename. A merge-mode ERROR is dropped, and a
         * merge-mode FILE_NOT_FOUND only flags the name.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.rentafen.fayrouz.fai_rouz.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename =
                        intent.getStringExtra(
                                "com.rentafen.fayrouz.fai_rouz.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    if (intent.getBooleanExtra(
                            "com.rentafen.fayrouz.fai_rouz.extra.MERGE_AND_DELETE", false)) {
                        boolean merged = false;
                        // The merge runs only for a name other than the current cache, and only if
                        // a map is registered under it. Otherwise nothing is merged and no LOADED
                        // broadcast is sent.
                        if (!filename.equals(currentFilename)) {
                            AudioCacheMap cacheMap = getCacheMap(filename);
                            if (cacheMap != null) {
                                // Merge caches.
                                if (cacheMap != null) {
                                    // Attach the listeners and merge the current
                                    // cache into the loaded one.
                                    cacheMap.deleteListener = deleteListener;
                                    cacheMap.statusListener = statusListener;
                                    // The current entries are merged into the loaded map, which
                                    // then becomes current. For example, with "b" current and "a"
                                    // loaded, "a"'s map absorbs "b"'s entries and is registered as
                                    // "b".
                                    if (cacheMap != AudioCacheService.this.cacheMap &&
                                            AudioCacheService.this.cacheMap != null) {
                                        cacheMap.merge(AudioCacheService.this.cacheMap);
                                    }
                                    AudioCacheService.this.cacheMap = cacheMap;

                                    // Register the merged map under the current filename.
                                    registerCacheMap(currentFilename, AudioCacheService.this.cacheMap);
                                }

                                // Delete cache file.
                                File file = getFileStreamPath(filename);
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory.
                                final String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                                        @Override
                                        public final void onDeleteFinished(
                                            boolean success) {
                                            // No additional action needed.
                                        }
                                    }).execute(path);
                                }
                                // Flagging the name stops mergeCache from requesting it again,
                                // even before the asynchronous delete has finished.
                                markNotFound(AudioCacheService.this, filename);

                                // Remove the cache map.
                                if (filename != null && filename.length() > 0 &&
                                        cacheMaps != null) {
                                    // The retired name's registry entry is dropped; the map object
                                    // stays registered under the current name.
                                    cacheMaps.remove(filename);
                                }

                                merged = true;
                            }
                        }

                        if (merged) {
                            // Stamping a change makes the merged contents count as unsaved, so the
                            // next saveIfModified writes them under the current name.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    }
                    else {
                        // switchCache with true adopts the registered map for this name and merges
                        // in the entries gathered while loading, unless the two are the same
                        // object.
                        if (filename.equals(currentFilename)) {
                            switchCache(filename, true);
                            if (filename.equals(queuedFilename)) {
                                queuedFilename = "";
                            }
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            loadingFilename = "";
                        }
                    }
                }
            }
            else if ("com.rentafen.fayrouz.fai_rouz.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename =
                        intent.getStringExtra(
                                "com.rentafen.fayrouz.fai_rouz.extra.FILENAME");
                // Only a load this service is waiting for is reported as cancelled.
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            }
            else if ("com.rentafen.fayrouz.fai_rouz.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename =
                        intent.getStringExtra(
                                "com.rentafen.fayrouz.fai_rouz.extra.FILENAME");
                // In merge mode the missing file is flagged so it is not requested again;
                // otherwise a waited-for load is reported as an error.
                if (intent.getBooleanExtra("com.rentafen.fayrouz.fai_rouz.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, filename);
                }
                else {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
            else if ("com.rentafen.fayrouz.fai_rouz.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename =
                        intent.getStringExtra(
                                "com.rentafen.fayrouz.fai_rouz.extra.FILENAME");
                // Errors from merge loads are ignored; errors from a waited-for load are
                // broadcast.
                if (!intent.getBooleanExtra(
                    "com.rentafen.fayrouz.fai_rouz.extra.MERGE_AND_DELETE", false)) {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * A {@link android.content.BroadcastReceiver} which receives
     * {@link AudioCacheUpdater} broadcasts.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        /**
         * Results of AudioCacheUpdater runs started for downloads that finished under a cache that
         * is no longer current. SAVED fires any autoplay intent and broadcasts DOWNLOADED whether
         * or not the key was pending. When it was pending, the key is released and the foreground
         * count lowered first. CANCELLED and ERROR only do that bookkeeping for a pending key, and
         * broadcast nothing.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.rentafen.fayrouz.fai_rouz.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key =
                        intent.getStringExtra(
                                "com.rentafen.fayrouz.fai_rouz.extra.KEY");
                if (key != null && key.length() > 0) {
                    // Broadcast this local to program.
                    String path = intent.getStringExtra("com.rentafen.fayrouz.fai_rouz.extra.PATH");
                    if (intent.getBooleanExtra("com.rentafen.fayrouz.fai_rouz.extra.AUTOPLAY", false)) {
                        PendingIntent autoPlayIntent = intent.getParcelableExtra("com.rentafen.fayrouz.fai_rouz.extra.AUTOPLAY_INTENT");
                        if (autoPlayIntent != null) {
                             try {
                                 autoPlayIntent.send();
                             }
                             catch (PendingIntent.CanceledException exception) {
                                 // Ignore.
                             }
                         }
                    }
                    if (isPending(key)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        // Same rule as in the download receiver: only the drop to zero saves
                        // changed state and leaves the foreground.
                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfModified();
                            stopForeground(true);
                        }
                    }
                    else {
                        broadcastDownloaded(key, path);
                    }
                }
            }
            else if ("com.rentafen.fayrouz.fai_rouz.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key =
                        intent.getStringExtra(
                                "com.rentafen.fayrouz.fai_rouz.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfModified();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if ("com.rentafen.fayrouz.fai_rouz.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key =
                        intent.getStringExtra(
                                "com.rentafen.fayrouz.fai_rouz.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfModified();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }
}
