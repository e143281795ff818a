package com.rentafen.fayrouz.fai_rouz;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Runs LOAD, EXPAND and SAVE one at a time on its worker thread. CANCEL is acted on in
 * onStartCommand on the main thread, so it can reach work already running. Status is persisted to
 * SharedPreferences, so the static helpers can read it without a service instance.
 */
public class Audio629675_PlaylistManager extends IntentService {
    public static final String ACTION_LOAD 	 	  = "com.rentafen.fayrouz.fai_rouz.Audio629675.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND 	  = "com.rentafen.fayrouz.fai_rouz.Audio629675.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE 		  = "com.rentafen.fayrouz.fai_rouz.Audio629675.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL 	  = "com.rentafen.fayrouz.fai_rouz.Audio629675.PlaylistManager.action.CANCEL";
    public static final String BROADCAST_PLAYLIST_LOADED 	    = "com.rentafen.fayrouz.fai_rouz.Audio629675.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED    = "com.rentafen.fayrouz.fai_rouz.Audio629675.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED 	    = "com.rentafen.fayrouz.fai_rouz.Audio629675.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED 		= "com.rentafen.fayrouz.fai_rouz.Audio629675.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = "com.rentafen.fayrouz.fai_rouz.Audio629675.PlaylistManager.broadcast.ERROR";
    private LocalBroadcastManager broadcastManager;

    /**
     * Intent Extras
     *      EXTRA_STATUS
     *          String: Current status of the thread handling the Playlist.
     *      EXTRA_MAX_AGE_MILLISECS
     *          long: How old the playlist file can be before it is
     *                considered stale.
     *      EXTRA_FILENAME - String: The filename for loading / saving Playlists.
     *      EXTRA_SAVE_AFTER_EXPANDING
     *          boolean: Flag indicating whether or not to save the expanded Playlist info.
     *      EXTRA_PLAYLIST_ID - String: The Playlist id.
     *      EXTRA_FILES_RES_ID, EXTRA_TITLES_RES_ID, EXTRA_DESCRIPTIONS_RES_ID,
     *      EXTRA_TRACK_TYPES_RES_ID
     *          int: String array resource ids used to expand the Playlist.
     */
    public static final String EXTRA_STATUS = "com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.STATUS";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILENAME = "com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_PLAYLIST_ID = "com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_FILES_RES_ID = "com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    private volatile PlaylistStatus   status = PlaylistStatus.UNKNOWN;
    /**
     * Written on the main thread in onStartCommand and read on the worker thread. It is never
     * cleared, so once set it stays true for the rest of this service instance.
     */
    private volatile boolean         cancelled;

    /**
     * Static so it outlives this service instance, which is destroyed when its queue empties.
     * EXPAND and SAVE work on whatever LOAD, EXPAND or setCurrentPlaylist left here.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because onStartCommand and onDestroy read these from the main thread while the
     * worker thread replaces them.
     */
    private volatile Playlist.PlaylistLoader   loader;
    private volatile Playlist.PlaylistExpander expander;
    
    /**
     * The status is kept under the key "STATUS" in this file. readStatus and writeStatus must both
     * use this name.
     */
    private static final String preferencesFilename = "com.rentafen.fayrouz.fai_rouz.Audio629675.PlaylistManager";

    /**
     * Creates the IntentService, naming its worker thread.
     */
    public Audio629675_PlaylistManager() {
        super("Audio629675_PlaylistManager");
    }

    /**
     * Returns an Intent to load a specific file.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio629675_PlaylistManager.class);
        intent.putExtra(Audio629675_PlaylistManager.EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness check in loadPlaylist. Without this extra,
        // onHandleIntent would use its one-day default.
        intent.putExtra(Audio629675_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, (long) 0);
        return intent;
    }
    

    
    /**
     * loadPlaylist
     *
     * Load a Playlist from a file.
     *
     * If the file has not been updated in the last *maxAgeMilliSecs*,
     * the method returns null.
     *
     * Also, if the file does not exist or there was an error reading it,
     * the method returns null.
     *
     * @param filename The name of the file to load the Playlist from.
     * @param maxAgeMilliSecs How old the file can be.
     *
     * @return Playlist The Playlist object or null if the
     *         file does not exist or if it is too old or if
     *         there was an error reading it.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        Playlist retval = null;
        long now = 0L;
        
        loader = new Playlist.PlaylistLoader();
        
        if (loader != null) {
            try {
                // The time is taken before open, so the time spent opening does not count toward
                // the file's age.
                now = System.currentTimeMillis();
                loader.load(this, filename);
                // If the loader reports cancel without throwing, status stays LOADING and null is
                // returned. An error without throwing sets ERROR_LOADING.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // For example, with maxAgeMilliSecs 86400000 and a timestamp 3600000 ms before
                    // now, age is 3600000 and the playlist is fresh. A timestamp in the future
                    // gives a negative age, which is stale unless the max age is 0 or less.
                    long age = now - loader.timestamp;
                    if (maxAgeMilliSecs <= 0 || (age >= 0 && age <= maxAgeMilliSecs)) {
                        retval = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(retval);
                    } else {
                        // Playlist is stale.
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnf) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return retval;
    }
    
    /**
     * readStatus
     *
     * Read the last operation's status from the SharedPreferences.
     *
     * @param context The current Context or Activity that this method is called from.
     * @return The current status.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus retval = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences(preferencesFilename, Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains("STATUS")) {
            // valueOf throws IllegalArgumentException if the stored string is not a current
            // PlaylistStatus name, for example after a constant is renamed.
            retval = PlaylistStatus.valueOf(
                preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name())
            );
        }
        return retval;
    }
    
    public static String getActionPrefix() { return "com.rentafen.fayrouz.fai_rouz.Audio629675.PlaylistManager."; }

    /**
     * setCurrentPlaylist
     *
     * Provide a Playlist for the Service to use.
     *
     * @param playlist The Playlist object.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        Audio629675_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * savePlaylist
     *
     * Save the current Playlist to the specified file name.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // With no playlist or no file name, nothing is written. The error broadcast then reports
        // ERROR_SAVING.
        if (playlist == null || filename == null || "".equals(filename)) {
            // Nothing to see here.
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
    
        // Set before saving so onDestroy leaves the loader running while a save is in progress.
        setStatus(PlaylistStatus.SAVING);
    
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader != null) {
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }
    
    /**
     * setStatus
     *
     * Set the current status to the supplied value, and save as a String to
     * preferences.
     *
     * @param newStatus The new status to set.
     */
    private void setStatus(PlaylistStatus newStatus) {
        // The field is updated first, then persisted. writeStatus commits synchronously, so other
        // components see the new value once this returns.
        status = newStatus;
        writeStatus("STATUS", newStatus);
    }

    /**
     * broadcastPlaylistSaved
     *
     * Method to broadcast when the Playlist has been saved.
     * @param filename The name of the file the playlist was saved to.
     */
    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * writeStatus
     *
     * Write the status to the SharedPreferences using the supplied key.
     *
     * @param key The preference key.
     * @param value The PlaylistStatus value to write.
     */
    private void writeStatus(String key, PlaylistStatus value) {
        SharedPreferences preferences = getSharedPreferences(
            preferencesFilename, 
            Context.MODE_PRIVATE
        );
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit blocks until the write is done. This runs on the worker thread.
                editor.commit();
            }
        }
    }

    /**
     * broadcastError
     *
     * Method to broadcast an error.
     *
     * @param filename The name of the file the playlist was being loaded from or saved to.
     * @param playlistId The PlaylistId of the playlist that was being processed.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers tell errors apart by this status, so every caller must call setStatus before
        // broadcastError.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * getCurrentPlaylist
     *
     * Return the current Playlist object.
     *
     * @return The Playlist object.
     */
    static Playlist getCurrentPlaylist() { return Audio629675_PlaylistManager.currentPlaylist; }

    /**
     * isExpanding
     *
     * Checks to see if the Service is currently expanding a Playlist.
     *
     * @return Whether the current status is EXPANDING.
     */
    static boolean isExpanding(ContextWrapper context) {
        // Reads the persisted status, so a run that ended mid-expand still reads as EXPANDING
        // until a later status is written.
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * isLoadingOrExpanding
     *
     * Checks to see if the Service is currently loading or expanding a Playlist.
     *
     * @return Whether the current status is LOADING or EXPANDING.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * isSavingOrExpanding
     *
     * Checks to see if the Service is currently saving or expanding a Playlist.
     *
     * @return Whether the current status is SAVING or EXPANDING.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast helper uses broadcastManager, so none may run before onCreate.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish. Only a pending or running load is stopped.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                // Set status to CANCELLED
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
    
        super.onDestroy();
    }

    /**
     * onHandleIntent
     *
     * Launch in response to Intent to load, expand or save a Playlist.
     *
     * @param intent The intent to process.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        final String action = intent.getAction();

        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);

            Playlist retval = null;
            
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Defaults to one day.
            final long maxAgeMilliSecs = intent.getLongExtra(
                EXTRA_MAX_AGE_MILLISECS,
                86400000L
            );

            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            } else {
                retval = loadPlaylist(filename, maxAgeMilliSecs);
            }

            // Cancellation is checked after loading, so a cancelled load drops its result and
            // reports CANCELLED_LOADING. An expander left over from an earlier EXPAND in this
            // instance also counts here if it was cancelled.
            if (!cancelled
                &&
                (loader == null || !loader.isCancelled())
                &&
                (expander == null || !expander.isCancelled())
            ) {
                if (retval != null) {
                    // Broadcast PLAYLIST_LOADED 

                    // Only broadcast if we have actually fully loaded the Playlist.
                    if (retval != null) {
                        Intent localIntent = new Intent();
                        localIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is replaced only by a load that succeeded and was not
                        // cancelled.
                        currentPlaylist = retval;
                        localIntent.putExtra(EXTRA_FILENAME, filename);
                        localIntent.putExtra(EXTRA_PLAYLIST_ID, retval.id);
                        broadcastManager.sendBroadcast(localIntent);
                    }
                } else {
                    // Playlist not loaded.
                    Intent localIntent = new Intent();
                    localIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status will be STALE, NOT_FOUND or ERROR_LOADING.
                    localIntent.putExtra(EXTRA_STATUS, status.name());
                    localIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(localIntent);
                }
            } else {
                // Request to load the Playlist has been cancelled.
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
    
            Playlist retval = null;
    
            Playlist playlist = currentPlaylist;
    
            // With no current playlist, the error broadcast carries neither a file name nor a
            // playlist id.
            if (playlist != null) {
                String playlistId = playlist.id;
                // All four ids must be supplied. 0 is not a valid resource id, and getStringArray
                // throws Resources.NotFoundException for it.
                int    filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int    titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int    groupsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int    typesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null file name passes this test, and savePlaylist then reports ERROR_SAVING.
                boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
        
                if (cancelled) {
                    // Request to expand the Playlist has been cancelled.
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else if (playlist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                        if (expander != null) {
                            String[] files       = resources.getStringArray(filesId);
                            String[] titles      = resources.getStringArray(titlesId);
                            String[] groups      = resources.getStringArray(groupsId);
                            String[] types       = resources.getStringArray(typesId);
                            expander.title = playlist.title;
                            expander.author = playlist.author;
                            expander.description = playlist.description;
                            expander.image = playlist.image;
                            // The arrays go in the order files, titles, groups, types. Groups come
                            // from EXTRA_DESCRIPTIONS_RES_ID.
                            retval = expander.addTracks(files, titles, groups, types).build();
                        }
                    }
                }
        
                // The expander's own cancel flag is checked after expand, so a cancel during
                // expansion overrides a result.
                if (expander != null && expander.isCancelled()) {
                    // Request to expand the Playlist has been cancelled.
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (retval != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the expanded playlist.
                    // currentPlaylist becomes the expanded one just below.
                    AudioService.onPlaylistExpanded(retval);
                    
                    if (retval != null) {
                        // Broadcast PLAYLIST_EXPANDED
                        // Only broadcast if we have actually fully expanded the Playlist.
                        Intent localIntent = new Intent();
                        localIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = retval;
                        localIntent.putExtra(EXTRA_PLAYLIST_ID, retval.id);
                        broadcastManager.sendBroadcast(localIntent);
                    }

                    // A save here replaces EXPANDED with SAVED or ERROR_SAVING.
                    if (save) {
                        savePlaylist(retval, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else {
                // Playlist null
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
        } else if (ACTION_SAVE.equals(action)) {
            // A null currentPlaylist ends in ERROR_SAVING inside savePlaylist.
            setStatus(PlaylistStatus.SAVING);
            savePlaylist(
                currentPlaylist,
                intent.getStringExtra(EXTRA_FILENAME)
            );
        } else if (ACTION_CANCEL.equals(action)) {
            // Cancellation is handled in onStartCommand.
        }
    }

    /**
     * onStartCommand
     *
     * Override default implementation to stop any running work and call
     * stopSelf() when ACTION_CANCEL is received.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so a cancel reaches running
        // work at once instead of waiting behind the queue. stopSelf() with no start id ends the
        // service and drops queued intents.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // The intent is still queued, CANCEL included, and onHandleIntent then ignores CANCEL.
        return super.onStartCommand(intent, flags, startId);
    }
}
