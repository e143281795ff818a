/*
 * Runs playlist load, expand and save requests one at a time on a background worker thread, and
 * reports each outcome through local broadcasts and a status string stored in SharedPreferences. A
 * load reads a saved file, can reject it as too old, and makes the result the current playlist. An
 * expand adds tracks from string-array resources to that current playlist and can then save it. A
 * save writes the current playlist to a file. The current playlist is held in a static field, so
 * expand and save requests only work after a load or a setCurrentPlaylist call has filled it.
 * Cancel requests are handled on the main thread as soon as they arrive, and they signal the task
 * already running.
 */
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
 * An IntentService subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio629688_PlaylistManager extends IntentService {

    //================================================================================
    // Constants
    //================================================================================

    // Broadcast actions
    private static final String PLAYLIST_BROADCAST_ACTION_PREFIX =
            "com.rentafen.fayrouz.fai_rouz.Audio629688.PlaylistManager.broadcast.";
    /**
     * Broadcast actions that carry results; receivers tell the outcomes apart by these five
     * actions.
     */
    private static final String PLAYLIST_LOADED_BROADCAST_ACTION =
            PLAYLIST_BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED_BROADCAST_ACTION =
            PLAYLIST_BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_SAVED_BROADCAST_ACTION =
            PLAYLIST_BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";
    private static final String PLAYLIST_EXPANDED_BROADCAST_ACTION =
            PLAYLIST_BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";
    private static final String ERROR_BROADCAST_ACTION =
            PLAYLIST_BROADCAST_ACTION_PREFIX + "ERROR";

    // Actions
    private static final String ACTION_PREFIX =
            "com.rentafen.fayrouz.fai_rouz.Audio629688.PlaylistManager.action.";
    /**
     * Request actions read by onHandleIntent; the service is started with one of these.
     */
    private static final String ACTION_LOAD_PLAYLIST = ACTION_PREFIX + "LOAD";
    private static final String ACTION_SAVE_PLAYLIST = ACTION_PREFIX + "SAVE";
    private static final String ACTION_EXPAND_PLAYLIST = ACTION_PREFIX + "EXPAND";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";

    // Extras
    private static final String EXTRA_PREFIX =
            "com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.";
    /**
     * The four resource-id extras name string arrays that give the files, titles, descriptions and
     * track types for an expand request.
     */
    private static final String EXTRA_FILES_RESOURCE_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RESOURCE_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RESOURCE_ID =
            EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RESOURCE_ID =
            EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    /**
     * When this extra is missing, the default of 24 * 60 * 60 * 1000 = 86,400,000 ms is used; a
     * value of 0 or less turns off the staleness check in loadPlaylist.
     */
    private static final String EXTRA_MAX_AGE_IN_MILLISECONDS =
            EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    /**
     * Carries the status enum's name() on not-loaded and error broadcasts.
     */
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    /**
     * Only honoured when the expand request also names a filename to save to.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";


    // Default maximum age of a saved playlist file
    private static final long DEFAULT_MAX_AGE_IN_MILLISECONDS = 24 * 60 * 60 * 1000;

    // Constants for persisting and reading the status from SharedPreferences
    private static final String PLAYLIST_MANAGER_STATE_KEyar =
            "com.rentafen.fayrouz.fai_rouz.Audio629688.PlaylistManager";
    /**
     * The status is stored as a string under this key in a private preferences file named by the
     * constant above, so other components can read it without a service instance.
     */
    private static final String STATUS_KEYar = "STATUS";


    //================================================================================
    // Members
    //================================================================================

    // Field to keep a reference to the currently loaded Playlist
    private static Playlist currentPlaylist;

    /**
     * In-memory copy of the status, kept equal to the stored one by setStatus. It is volatile
     * because onDestroy and onStartCommand run on the main thread while onHandleIntent writes it
     * on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // Playlist loader and expander
    private volatile Playlist.PlaylistLoader loader;
    /**
     * The loader field is used for both loading and saving, and the expander keeps the last expand
     * task. Both stay referenced after their task ends, so later cancel checks can still see them.
     */
    private volatile Playlist.PlaylistExpander expander;

    // LocalBroadcastManager for sending broadcasts to interested parts of the UI
    private LocalBroadcastManager localBroadcastManager;

    // Set when a cancel request arrives
    private volatile boolean cancelled;


    //================================================================================
    // Constructors
    //================================================================================

    public Audio629688_PlaylistManager() {
        // The string names the worker thread that IntentService creates.
        super("Audio629688_PlaylistManager");
    }


    //================================================================================
    // Lifecycle methods
    //================================================================================

    @Override
    public void onCreate() {
        // The broadcast manager must exist before any request is handled, because every branch of
        // onHandleIntent ends with a broadcast.
        super.onCreate();

        // Get an instance of LocalBroadcastManager
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }


    /**
     * Signals the tasks still in progress to stop when the service is destroyed. A load in
     * progress is cancelled, but while the status is SAVING the loader is left alone, so a save
     * keeps running.
     */
    @Override
    public void onDestroy() {

        // Cancel running save or load tasks, unless status is SAVING
        if (status != PlaylistStatus.SAVING && loader != null
                && (loader.isPending() || loader.isRunning())) {
            // The loader is stopped by setting its state directly, while the expander is stopped
            // through its cancel() method.
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        // Cancel running expand tasks, if any
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }


    /**
     * Runs on the main thread before the intent is queued, so a cancel can reach a task that is
     * already running on the worker thread.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // If action is cancel, cancel currently running task
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // Nothing in this class clears this flag, so each later load or expand request
                // handled by this same instance also ends as cancelled; save requests do not check
                // it.
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // The cancel intent is still passed to super below and queued, but onHandleIntent
                // does nothing with it.
                stopSelf();
            }
        }

        // Let IntentService.onStartCommand() queue and handle the request
        return super.onStartCommand(intent, flags, startId);
    }


    /**
     * Runs on the worker thread, one intent at a time. It dispatches on the action and always sets
     * a final status before it broadcasts, because the broadcasts read the status field.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD_PLAYLIST.equals(action)) {

                // Set status to indicate we are loading
                setStatus(PlaylistStatus.LOADING);

                // A missing max-age extra falls back to the one-day default; createLoadIntent
                // sends 0, which skips the staleness check.
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeInMilliseconds = intent.getLongExtra(
                        EXTRA_MAX_AGE_IN_MILLISECONDS, DEFAULT_MAX_AGE_IN_MILLISECONDS);

                // Validate filename
                if (filename == null || "".equals(filename)) {
                    // Both null and empty filenames end here, with ERROR_LOADING and an error
                    // broadcast that has no filename extra when the name is null.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendErrorBroadcast(filename, null);
                    return;
                }

                // Load the playlist
                final Playlist playlist = loadPlaylist(filename, maxAgeInMilliseconds);

                // Abort loading if activity was cancelled
                if (cancelled || (loader != null && loader.isCancelled())
                        || (expander != null && expander.isCancelled())) {
                    // The expander check also picks up an expand task from an earlier request that
                    // was cancelled.
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    sendErrorBroadcast(filename, null);
                    return;
                }

                // Broadcast results
                if (playlist != null) {
                    sendPlaylistLoadedBroadcast(filename, playlist);
                } else {
                    // A null playlist without cancellation means the status is STALE, NOT_FOUND or
                    // ERROR_LOADING, and receivers read which one from the status extra.
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(PLAYLIST_NOT_LOADED_BROADCAST_ACTION);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    localBroadcastManager.sendBroadcast(broadcastIntent);
                }

            } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {

                // Set status to indicate we are expanding
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist;

                // Check that there is a playlist to expand
                if (currentPlaylist == null) {
                    // An expand needs a loaded or set current playlist; without one it fails at
                    // once, with no filename or id extra.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, null);
                    return;
                }

                // Unpack the expander arguments
                final String playlistId = currentPlaylist.id;
                // Each of the four resource ids should name a string-array resource, because all
                // four are passed to getStringArray; a missing extra gives 0.
                final int filesResourceId = intent.getIntExtra(EXTRA_FILES_RESOURCE_ID, 0);
                final int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RESOURCE_ID, 0);
                final int descriptionsResourceId =
                        intent.getIntExtra(EXTRA_DESCRIPTIONS_RESOURCE_ID, 0);
                final int trackTypesResourceId =
                        intent.getIntExtra(EXTRA_TRACK_TYPES_RESOURCE_ID, 0);
                // A null filename passes the empty-string test, so saveAfterExpanding can still be
                // true; savePlaylist then rejects the null name with ERROR_SAVING.
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final boolean saveAfterExpanding = !"".equals(filename)
                        && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                // Skip expanding if activity was cancelled
                if (cancelled) {
                    // This check runs before any resource is read, so a cancel that arrives before
                    // the expand starts costs no work.
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendErrorBroadcast(null, currentPlaylist.id);
                    return;
                }

                // Expand the current playlist
                else if (currentPlaylist != null) {

                    // Get resources
                    Resources resources = getResources();
                    if (resources != null) {

                        // Create playlist expander
                        expander = new Playlist.PlaylistExpander(
                                currentPlaylist.id, currentPlaylist.name);
                        if (expander != null) {

                            // Get the arguments
                            String[] files = resources.getStringArray(filesResourceId);
                            // The four arrays are passed to addTracks side by side, so index i of
                            // each one describes the same track.
                            String[] titles = resources.getStringArray(titlesResourceId);
                            String[] descriptions =
                                    resources.getStringArray(descriptionsResourceId);
                            String[] trackTypes =
                                    resources.getStringArray(trackTypesResourceId);

                            // Copy the remembered state
                            expander.currentIndex = currentPlaylist.getCurrentIndex();
                            // Copying the index, position, shuffle mode and repeat mode lets the
                            // expanded playlist resume from where the current one was.
                            expander.position = currentPlaylist.position;
                            expander.shuffleMode = currentPlaylist.shuffleMode;
                            expander.repeatMode = currentPlaylist.repeatMode;

                            // Do the expanding
                            playlist = expander.addTracks(
                                    files, titles, descriptions, trackTypes).build();

                        } else {
                            playlist = null;
                        }

                    } else {
                        playlist = null;
                    }

                } else {
                    playlist = null;
                }

                // Abort expanding if activity was cancelled
                if (expander != null && expander.isCancelled()) {
                    // This check runs after build(), so a cancel during the expand throws away the
                    // result, and the current playlist stays unchanged.
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendErrorBroadcast(null, playlistId);
                    return;
                }

                // Broadcast results
                if (playlist != null) {
                    // AudioService.onPlaylistExpanded receives the expanded playlist before
                    // sendPlaylistExpandedBroadcast replaces currentPlaylist with it.
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(playlist);
                    sendPlaylistExpandedBroadcast(playlist);

                    // Save the expanded playlist as requested
                    if (saveAfterExpanding) {
                        // The save runs only after a successful expand, so the status moves from
                        // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                        savePlaylist(playlist, filename);
                    }

                } else {

                    // Reached when getResources() returned null or no playlist was built.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, playlistId);
                }

            } else if (ACTION_SAVE_PLAYLIST.equals(action)) {

                // Set status to indicate we are saving
                setStatus(PlaylistStatus.SAVING);

                // Save the current playlist
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever playlist is current at the time; a null one ends in ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);

            } else if (ACTION_CANCEL.equals(action)) {

                // If action is cancel, it is already handled in onStartCommand()
            }
        }
    }


    //================================================================================
    // Handling Intents
    //================================================================================
    public static String getActionPrefix() {
        // This is the shared start of the action and broadcast constants above, but not of the
        // extra keys, which use a different prefix.
        return "com.rentafen.fayrouz.fai_rouz.Audio629688.PlaylistManager.";
    }


    /**
     * These checks read the stored status, not the field, so they work from any component and
     * reflect the last status written, even after the service has stopped.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }


    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }


    /**
     * The max age of 0 turns off the staleness check, so a load started this way accepts a saved
     * playlist of any age.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context,
                Audio629688_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_IN_MILLISECONDS, 0L);
        return intent;
    }


    /**
     * The current playlist is replaced before the broadcast is sent, so a receiver that calls
     * getCurrentPlaylist sees the new one.
     */
    private void sendPlaylistLoadedBroadcast(String filename, Playlist playlist) {
        if (playlist != null) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(PLAYLIST_LOADED_BROADCAST_ACTION);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

            // Update the current playlist
            setCurrentPlaylist(playlist);

            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            localBroadcastManager.sendBroadcast(broadcastIntent);
        }
    }


    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }


    /**
     * The static field is shared by all instances and outlives the service, so a playlist set in
     * one run is still there in the next.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }


    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }


    // Reads the persisted status from shared preferences
    static PlaylistStatus getStatus(ContextWrapper context) {
        // UNKNOWN is returned when the preferences file has no status entry yet.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        // Try to read from shared preferences
        SharedPreferences sharedPreferences =
                context.getSharedPreferences(PLAYLIST_MANAGER_STATE_KEyar, MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains(STATUS_KEYar)) {
            // The stored string is turned back into the enum by name, so it has to match a
            // constant written by persistStatus.
            status = PlaylistStatus.valueOf(
                    sharedPreferences.getString(STATUS_KEYar, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }


    /**
     * Every status change goes through here, so the field and the stored value stay the same.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        persistStatus(STATUS_KEYar, status);
    }


    private void persistStatus(String status_keyar, PlaylistStatus status) {
        SharedPreferences sharedPreferences =
                getSharedPreferences(PLAYLIST_MANAGER_STATE_KEyar, MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(status_keyar, status.name());
                // commit() writes synchronously, so a getStatus call made right after this returns
                // already sees the new status.
                editor.commit();
            }
        }
    }


    /**
     * As with loading, the current playlist is replaced before receivers are told.
     */
    private void sendPlaylistExpandedBroadcast(Playlist expandedPlaylist) {
        if (expandedPlaylist != null) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(PLAYLIST_EXPANDED_BROADCAST_ACTION);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

            // Update the current playlist
            setCurrentPlaylist(expandedPlaylist);

            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
            localBroadcastManager.sendBroadcast(broadcastIntent);
        }
    }


    /**
     * Returns the full playlist only when the header loads without failure or cancellation and is
     * fresh enough; each other case returns null after setting a status.
     */
    private Playlist loadPlaylist(String filename, long maxAgeInMilliseconds) {

        // Load playlist
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before the load, so the time spent reading the file is not
                // added to the playlist's age.
                final long timeNow = System.currentTimeMillis();

                // Load the Playlist header information from file
                loader.load(this, filename);
                // For an empty or cancelled header, playlist stays null. An empty one sets
                // ERROR_LOADING; a cancelled one leaves the status LOADING.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Worked example with the default maximum: a timestamp 90,000,000 ms old is
                    // more than 86,400,000, so the status becomes STALE and null is returned. A
                    // timestamp in the future gives a negative age, which also counts as stale.
                    final long playlistAge = timeNow - loader.timestamp;

                    // Playlist is not empty. Should we consider it stale?
                    if (maxAgeInMilliseconds > 0
                            && (playlistAge < 0 || playlistAge > maxAgeInMilliseconds)) {

                        // Playlist is stale
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // Load the complete playlist
                        playlist = loader.getPlaylist(this);
                        // We are done loading the playlist as long as it was non-empty
                        setStatus(PlaylistStatus.FRESH);

                        //***************************************************
                        // Update the current playlist in the Audio Service
                        //***************************************************
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (!loader.isCancelled()) {
                    // Reached only when the loader reports a failure, such as an empty header.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }

            } catch (FileNotFoundException e) {
                // Can't read from file
                setStatus(PlaylistStatus.NOT_FOUND);

            } catch (IOException e) {
                // FileNotFoundException is a subclass of IOException, so it has to be caught first
                // for a missing file to give NOT_FOUND rather than ERROR_LOADING.
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }


    /**
     * Reuses the shared loader field for writing, which is why onDestroy checks for SAVING before
     * it cancels the loader.
     */
    private void savePlaylist(Playlist playlistToBeSaved, String filename) {
        // A null playlist, a null filename or an empty filename skips the write and falls through
        // to ERROR_SAVING.
        if (playlistToBeSaved != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlistToBeSaved);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                sendPlaylistSavedBroadcast(filename);
                // The early return keeps a successful save from reaching the error reporting
                // below.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Reached both for rejected arguments and for an IOException during the write.
        setStatus(PlaylistStatus.ERROR_SAVING);
        sendErrorBroadcast(filename, null);
    }


    private void sendPlaylistSavedBroadcast(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(PLAYLIST_SAVED_BROADCAST_ACTION);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }


    /**
     * The status extra is read from the field, so callers set the final status before they call
     * this; a null filename or id is left out of the broadcast.
     */
    private void sendErrorBroadcast(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ERROR_BROADCAST_ACTION);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

}
