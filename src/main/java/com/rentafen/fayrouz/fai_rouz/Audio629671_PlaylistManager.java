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
 * IntentService runs onHandleIntent for one intent at a time on a worker thread. CANCEL is also
 * seen in onStartCommand on the main thread, so the fields it touches are volatile.
 */
public class Audio629671_PlaylistManager extends IntentService {

    // --------------
    // Playlist Manager Actions:
    // --------------

    private static final String ACTION_PREFIX = "com.rentafen.fayrouz.fai_rouz.Audio629671" + 
        ".PlaylistManager.";
    
    /**
     * Actions handled by this service.
     */

    public static class ACTION {
        public static final String LOAD = ACTION_PREFIX + "action.LOAD";
        public static final String EXPAND = ACTION_PREFIX + "action.EXPAND";
        public static final String SAVE = ACTION_PREFIX + "action.SAVE";
        public static final String CANCEL = ACTION_PREFIX + "action.CANCEL";
    }

    /**
     * Broadcast actions sent to notify that the playlist has been loaded, 
     * not loaded, expanded or saved, or that an error occurred.
     */

    public static class BROADCAST {
        public static final String PLAYLIST_LOADED = ACTION_PREFIX +
            "broadcast.PLAYLIST_LOADED";
        public static final String PLAYLIST_NOT_LOADED = ACTION_PREFIX +
            "broadcast.PLAYLIST_NOT_LOADED";
        public static final String PLAYLIST_EXPANDED = ACTION_PREFIX +
            "broadcast.PLAYLIST_EXPANDED";
        public static final String PLAYLIST_SAVED = ACTION_PREFIX +
            "broadcast.PLAYLIST_SAVED";
        public static final String ERROR = ACTION_PREFIX + "broadcast.ERROR";
    }

    /**
     * Name of the shared preferences file in which the status is kept.
     */

    private static final String PREFS_FILENAME =
        "com.rentafen.fayrouz.fai_rouz.Audio629671.PlaylistManager";

    /**
     * Keys for values stored in shared preferences.
     */

    private static final String STATUS = "STATUS";

    /**
     * Current playlist.
     */

    private static Playlist currentPlaylist;

    /**
     * Set when a cancel request has been received.
     */

    private volatile boolean cancelled;

    /**
     * Use this for cancelling loading.
     */

    private volatile Playlist.PlaylistLoader playlistLoader;
    
    /**
     * Use this for cancelling expanding.
     */

    private volatile Playlist.PlaylistExpander playlistExpander;

    /**
     * Status of the playlist.
     */

    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private LocalBroadcastManager broadcastManager;

    /**
     * Creates a PlaylistManager.
     */

    public Audio629671_PlaylistManager() {
        super("Audio629671_PlaylistManager");
    }
    
    /**
     * Creates a load playlist intent for the PlaylistManager service.
     * The maximum age is set to 0, so the age of the file is not checked.
     * @param context Context needed to create the intent.
     * @param filename Name of file containing the playlist.
     * @return Intent to run playlist manager service.
     */

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(Audio629671_PlaylistManager.ACTION.LOAD, null,
                context, Audio629671_PlaylistManager.class);
        intent.putExtra(Audio629671_PlaylistManager.EXTRA.FILENAME, filename);
        // A max age of 0 turns off the age check in loadPlaylist, which applies it only when
        // maxAgeMillis > 0.
        intent.putExtra(Audio629671_PlaylistManager.EXTRA.MAX_AGE_MILLISECS, 0L);
        return intent;
    }
    
    /**
     * Loads the given playlist.
     * @param playlistFilename Name of local file at which the playlist is
     * found.
     * @param maxAgeMillis Maximum allowable age of playlist file in milliseconds.
     * Send 0 if not needed.
     * @return Newly loaded playlist, or null if it was not loaded.
     */

    private Playlist loadPlaylist(String playlistFilename, long maxAgeMillis) {
        PlaylistStatus errorStatus;
        Playlist playlist = null;

        playlistLoader = new Playlist.PlaylistLoader();

        if (playlistLoader == null) {
            return playlist; // Couldn't get one.
        }

        try {
            // The time is taken before load(), so the file's age is measured from when this load
            // began, not from when the read finished.
            long startMillis = System.currentTimeMillis();

            playlistLoader.load(this, playlistFilename);
            // A cancelled load returns null here with the status still LOADING, and the caller
            // reports CANCELLED_LOADING. A failed load returns null with ERROR_LOADING.
            if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
                // Nothing loaded here; a cancel leaves the status unchanged.
                if (playlistLoader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } else {
                // Example: start 10,000 and last modified 4,000 give an age of 6,000 ms. With
                // maxAgeMillis 5,000 that is STALE.
                long ageOfFile = startMillis - 
                    playlistLoader.timestamp;

                // A negative age means the file is dated after the start time. It is treated as
                // stale, like one that is too old.
                if (maxAgeMillis > 0 && (ageOfFile < 0 || ageOfFile > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                    return playlist; // Too old to be used.
                }

                // FRESH is set only after read() succeeds. If read() throws, the status becomes
                // NOT_FOUND or ERROR_LOADING instead.
                playlist = playlistLoader.getPlaylist(this); 
                setStatus(PlaylistStatus.FRESH);

                AudioService.onPlaylistLoaded(playlist);
            }
            return playlist;
            
        } catch (FileNotFoundException e) {
            // FileNotFoundException extends IOException, so this catch must come first or it will
            // never run.
            errorStatus = PlaylistStatus.NOT_FOUND;

        } catch (IOException e) {
            e.printStackTrace();
            errorStatus = PlaylistStatus.ERROR_LOADING;
        }

        setStatus(errorStatus);
        return playlist;
    }
    
    /**
     * Reads the status of the playlist.
     * @return the persisted status of the playlist.
     */
    
    static PlaylistStatus readStatus(ContextWrapper context) {
        // Absent key means UNKNOWN. valueOf throws IllegalArgumentException if the stored name
        // matches no PlaylistStatus constant.
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = context.getSharedPreferences(
                Audio629671_PlaylistManager.PREFS_FILENAME, Context.MODE_PRIVATE);
        if (settings != null && settings.contains(Audio629671_PlaylistManager.STATUS)) {
            String s = settings.getString(Audio629671_PlaylistManager.STATUS, 
                PlaylistStatus.UNKNOWN.name());
            result = PlaylistStatus.valueOf(s);
        }
        return result;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        Audio629671_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * Needs a non-null playlist and a non-empty filename. Otherwise, or when save() throws, it
     * ends in ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String playlistFilename) {
        if (playlist != null && 
            playlistFilename != null && !"".equals(playlistFilename)) {
            setStatus(PlaylistStatus.SAVING);
            // This replaces any loader left over from a LOAD. onDestroy leaves it alone while the
            // status is SAVING.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader == null) {
                return;
            }
            try {
                playlistLoader.save(this, playlistFilename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(playlistFilename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(playlistFilename, null);
    }

    /**
     * Sets the status of the playlist.
     * @param status Current status.
     */

    private void setStatus(PlaylistStatus status) {
        this.status = status;
        persistStatus(STATUS, status);
    }
    
    /**
     * Sends a broadcast that indicates that the playlist was 
     * successfully saved.

     * @param filename Filename of the playlist.
     */

    private void broadcastPlaylistSaved(String filename) {
        Intent playlistSavedIntent = new Intent();
        playlistSavedIntent.setAction(BROADCAST.PLAYLIST_SAVED);
        playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        playlistSavedIntent.putExtra(EXTRA.FILENAME, filename);
        broadcastManager.sendBroadcast(playlistSavedIntent);
    }

    private void persistStatus(String key, PlaylistStatus status) {
        SharedPreferences settings = getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit() writes synchronously, so readStatus sees the new status as soon as
                // setStatus returns.
                editor.commit();
            }
        }
    }

    private void broadcastError(String playlistFilename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST.ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Sends the current status field, so callers must call setStatus before broadcastError.
        errorIntent.putExtra(EXTRA.STATUS, status.name());
        if (playlistFilename != null) {
            errorIntent.putExtra(EXTRA.FILENAME, playlistFilename);
        }
        if (playlistId != null) {
            errorIntent.putExtra(EXTRA.PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(errorIntent);
    }

    /**
     * These keys are literal strings, not built from ACTION_PREFIX. Senders must use these
     * constants to be read back.
     */
    public static class EXTRA {

        public static final String FILENAME = "com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.FILENAME";
        public static final String MAX_AGE_MILLISECS = "com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.MAX_AGE_MILLISECS";
        public static final String FILES_RES_ID = "com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.FILES_RES_ID";
        public static final String TITLES_RES_ID = "com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.TITLES_RES_ID";
        public static final String DESCRIPTIONS_RES_ID = "com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
        public static final String TRACK_TYPES_RES_ID = "com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.TRACK_TYPES_RES_ID";
        public static final String PLAYLIST_ID = "com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.PLAYLIST_ID";
        public static final String STATUS = "com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.STATUS";
        public static final String SAVE_AFTER_EXPANDING = "com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

        // Cannot instantiate. 
        private EXTRA() {
        }
    }
    
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    /**
     * @return true if the playlist is currently being expanded.
     * @param context Valid context of the caller.
     */

    static boolean isExpanding(ContextWrapper context) {
        // Reads the persisted status, so it reports the last status written even when no instance
        // is running.
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * @return true if the playlist is currently being loaded or expanded.
     * @param context Valid context of the caller.
     */

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * @return true if the playlist is currently being saved or expanded.
     * @param context Valid context of the caller.
     */

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        // savePlaylist stores its saver in playlistLoader. The SAVING check keeps a destroy from
        // cancelling a save in progress.
        if (this.status != PlaylistStatus.SAVING && // Don't kill save operation.
            this.playlistLoader != null && // Nothing to cancel.
            (this.playlistLoader.isPending() ||
             this.playlistLoader.isRunning())) {

            this.playlistLoader.state = 
                Playlist.PlaylistLoader.LoaderState.CANCELLED; // Cancel
                                                               // loading.
        }

        if (this.playlistExpander != null && // Nothing to cancel.
            (this.playlistExpander.isRunning() ||
             this.playlistExpander.isPending())) {

            this.playlistExpander.cancel();  // Cancel
                                             // expanding.
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION.LOAD.equals(action)) {
                // LOADING is set before the filename is checked, so an empty filename still moves
                // through LOADING to ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                String playlistFilename = 
                    intent.getStringExtra(Audio629671_PlaylistManager.EXTRA.FILENAME);
                // Used only when the extra is missing: 24 × 60 × 60 × 1000 = 86,400,000 ms.
                // createLoadIntent always sends 0.
                long maxAgeMillis = intent.getLongExtra(
                    Audio629671_PlaylistManager.EXTRA.MAX_AGE_MILLISECS, 
                    86400000L); // One day.

                if (playlistFilename != null && !"".equals(playlistFilename)) {
                    Playlist playlist = this.loadPlaylist(playlistFilename, maxAgeMillis);

                    // cancelled and playlistExpander stay set for the life of this instance. A
                    // cancel, or a cancelled expander from an earlier EXPAND, makes later queued
                    // loads report CANCELLED_LOADING too.
                    if (this.cancelled || 
                        (this.playlistLoader != null && this.playlistLoader.isCancelled()) ||
                        (this.playlistExpander != null && this.playlistExpander.isCancelled())) {

                        // Load interrupted.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        this.broadcastError(playlistFilename, null);

                    } else if (playlist != null) {

                        if (playlist != null) {
                            // Broadcast playlist info to subscribers.
                            Intent playlistLoadedIntent = new Intent();
                            playlistLoadedIntent.setAction(Audio629671_PlaylistManager.BROADCAST.PLAYLIST_LOADED);
                            playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // The playlist is set before the broadcast, so receivers calling
                            // getCurrentPlaylist get the new playlist.
                            setCurrentPlaylist(playlist);

                            playlistLoadedIntent.putExtra(
                                Audio629671_PlaylistManager.EXTRA.FILENAME, playlistFilename);
                            playlistLoadedIntent.putExtra(
                                Audio629671_PlaylistManager.EXTRA.PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(playlistLoadedIntent);
                        }

                    } else {
                        // Broadcast error.
                        Intent playlistLoadedIntent = new Intent();
                        playlistLoadedIntent.setAction(Audio629671_PlaylistManager.BROADCAST.PLAYLIST_NOT_LOADED);
                        playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status here is whatever loadPlaylist left: STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        playlistLoadedIntent.putExtra(EXTRA.STATUS, status.name());
                        playlistLoadedIntent.putExtra(
                            Audio629671_PlaylistManager.EXTRA.FILENAME, playlistFilename);
                        broadcastManager.sendBroadcast(playlistLoadedIntent);
                    }

                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(playlistFilename, null);
                }

            } else if (ACTION.EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // EXPAND works on the static current playlist. Without an earlier LOAD or
                // setCurrentPlaylist it ends in ERROR_EXPANDING.
                Playlist expandingPlaylist = currentPlaylist; 

                if (expandingPlaylist != null) {

                    String previousPlaylistId = expandingPlaylist.id;
                    Playlist playlist = null;

                    // All four IDs must be supplied. 0 is never a valid resource ID, and
                    // getStringArray throws Resources.NotFoundException for it.
                    int filesResId = intent.getIntExtra(
                            Audio629671_PlaylistManager.EXTRA.FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(
                            Audio629671_PlaylistManager.EXTRA.TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(
                            Audio629671_PlaylistManager.EXTRA.DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(
                            Audio629671_PlaylistManager.EXTRA.TRACK_TYPES_RES_ID, 0);

                    String filename = intent.getStringExtra(
                        EXTRA.FILENAME);

                    // A null filename passes the empty check. With the flag set it reaches
                    // savePlaylist, which reports ERROR_SAVING.
                    boolean saveAfterExpanding = 
                        !"".equals(filename) &&
                        intent.getBooleanExtra(EXTRA.SAVE_AFTER_EXPANDING, false);

                    boolean cancelledBeforeExpanding = this.cancelled;
                    if (cancelledBeforeExpanding) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, expandingPlaylist.id);
                        playlist = null;

                    } else if (expandingPlaylist != null) {
                        Resources resources = getResources();

                        if (resources != null) {
                            // Keeping the original ID and title lets subscribers match the
                            // expanded playlist to the one they already know.
                            this.playlistExpander = new Playlist.PlaylistExpander(
                                
                                // Use the same PlaylistId as the original Playlist.
                                expandingPlaylist.id,  
                                expandingPlaylist.name); 

                            if (this.playlistExpander != null) {
                                String[] files = 
                                    resources.getStringArray(filesResId);
                                String[] titles = 
                                    resources.getStringArray(titlesResId);
                                String[] descriptions = 
                                    resources.getStringArray(descriptionsResId);
                                String[] trackTypes = 
                                    resources.getStringArray(trackTypesResId);
                                Playlist.PlaylistExpander expander = this.playlistExpander;
                                // The expanded playlist inherits the original's playback and retry
                                // settings.
                                expander.category = expandingPlaylist.category;
                                expander.source = expandingPlaylist.source;
                                expander.title = expandingPlaylist.title;
                                expander.description = expandingPlaylist.description;
                                playlist = expander
                                    .addTracks(files, titles, descriptions, trackTypes)
                                    .build();
                            }
                        }
                    }

                    if (cancelledBeforeExpanding) {
                        // Already reported above.
                    } else if (this.playlistExpander != null &&
                        this.playlistExpander.isCancelled()) {

                        // Expansion interrupted.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, previousPlaylistId);

                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService gets the expanded playlist.
                        // currentPlaylist is replaced only below.
                        AudioService.onPlaylistExpanded(playlist);

                        if (playlist != null) {

                            // Broadcast playlist info to subscribers.
                            Intent playlistExpandedIntent = new Intent();
                            playlistExpandedIntent.setAction(Audio629671_PlaylistManager.BROADCAST.PLAYLIST_EXPANDED);
                            playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            setCurrentPlaylist(playlist);

                            playlistExpandedIntent.putExtra(
                                Audio629671_PlaylistManager.EXTRA.PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(playlistExpandedIntent);
                        }

                        // The save runs after the expanded broadcast. The status moves EXPANDED →
                        // SAVING → SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }

                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        this.broadcastError(null, previousPlaylistId);
                    }

                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                }

            } else if (ACTION.SAVE.equals(action)) {
                // savePlaylist sets SAVING again. Setting it here first covers the time spent
                // reading the extras.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(
                    getCurrentPlaylist(), 
                    intent.getStringExtra(Audio629671_PlaylistManager.EXTRA.FILENAME));

            } else if (ACTION.CANCEL.equals(action)) {
                /* No effect since this action is processed by onStartCommand(). */
            }
        }
    }

    /**
     * Detects calls to cancel the service.
     * @param intent Any action intent sent to this service.
     * @param flags Start flags, passed on.
     * @param startId Start ID, passed on.
     */

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // This runs on the main thread before the intent is queued, so a CANCEL reaches work
        // already running in onHandleIntent.
        if (intent != null && ACTION.CANCEL.equals(intent.getAction())) {

            // Set cancelled flag.
            this.cancelled = true;

            if (this.playlistLoader != null) {

                // Cancel playlist loader.
                this.playlistLoader.state = 
                    Playlist.PlaylistLoader.LoaderState.CANCELLED; // Cancel loading.
            }

            if (this.playlistExpander != null) {
                // Cancel playlist expander.

                this.playlistExpander.cancel();  // Cancel expanding.
            }
            
            // Close service when work is done.
            stopSelf();
        }
        
        // The CANCEL intent is still queued. onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
