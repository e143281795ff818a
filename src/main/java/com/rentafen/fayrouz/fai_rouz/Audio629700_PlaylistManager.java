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
 * Runs load, expand, save and cancel requests one at a time on the IntentService worker thread.
 * Each step's status is persisted to shared preferences so the static isXxx() checks can read it
 * without a service instance. Results go out as local broadcasts.
 */
public class Audio629700_PlaylistManager extends IntentService {

    // Indicates load action
    private static final String ACTION_LOAD =
            "com.rentafen.fayrouz.fai_rouz.Audio629700.PlaylistManager.action.LOAD";

    // Indicates expand action
    private static final String ACTION_EXPAND =
            "com.rentafen.fayrouz.fai_rouz.Audio629700.PlaylistManager.action.EXPAND";
    // Indicates save action
    private static final String ACTION_SAVE =
            "com.rentafen.fayrouz.fai_rouz.Audio629700.PlaylistManager.action.SAVE";
    // Indicates cancel action
	/* package */ static final String ACTION_CANCEL =
            "com.rentafen.fayrouz.fai_rouz.Audio629700.PlaylistManager.action.CANCEL";

    // Action for broadcasted Intent that indicates successful playlist saving
    /* package */ static final String ACTION_PLAYLIST_SAVED =
            "com.rentafen.fayrouz.fai_rouz.Audio629700.PlaylistManager.broadcast.PLAYLIST_SAVED";

    // Action for broadcasted Intent that indicates successful playlist loading
    /* package */ static final String ACTION_PLAYLIST_LOADED =
            "com.rentafen.fayrouz.fai_rouz.Audio629700.PlaylistManager.broadcast.PLAYLIST_LOADED";

    // Action for broadcasted Intent that indicates successful playlist expanding
    /* package */ static final String ACTION_PLAYLIST_EXPANDED =
            "com.rentafen.fayrouz.fai_rouz.Audio629700.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    // Action for broadcasted Intent that indicates that the saved playlist is absent or too old
    /* package */ static final String ACTION_PLAYLIST_NOT_LOADED =
            "com.rentafen.fayrouz.fai_rouz.Audio629700.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    // Action for broadcasted Intent that indicates error
    /* package */ static final String ACTION_ERROR =
            "com.rentafen.fayrouz.fai_rouz.Audio629700.PlaylistManager.broadcast.ERROR";

    static final String EXTRA_FILENAME = "com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.FILENAME";
    static final String EXTRA_PLAYLIST_ID = "com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.PLAYLIST_ID";

    // Playlist status
    /* package */ static final String EXTRA_STATUS = "com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.STATUS";
    // Media files resource ID
    /* package */ static final String EXTRA_FILES_RES_ID
            = "com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.FILES_RES_ID";

    // Track titles resource ID
    /* package */ static final String EXTRA_TITLES_RES_ID
            = "com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.TITLES_RES_ID";

    // Saved maximum playlist age in milliseconds (files older than this
    // will not be used)
    private static final String EXTRA_MAX_AGE = "com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.MAX_AGE_MILLISECS";

    // Key to store playlist status in preferences
    private static final String KEY_STATUS = "STATUS";

    // Tells to save playlist after expanding
    /* package */ static final String EXTRA_SAVE_AFTER_EXPANDING
            = "com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // Descriptions resource ID
    /* package */ static final String EXTRA_DESCRIPTIONS_RES_ID
            = "com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    // Track types resource ID
    /* package */ static final String EXTRA_TRACK_TYPES_RES_ID
            = "com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    // Current playlist
    private static Playlist currentPlaylist;

    // Broadcaster responsible for sending broadcasted Intents
    private LocalBroadcastManager broadcastManager;

    // Current playlist status (onDestroy() does not cancel while saving)
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // Is set to true if cancel has been received
    private volatile boolean cancelled;

    // Our current playlist loader/saver (used to cancel it)
    private volatile Playlist.PlaylistLoader loader;

    // Our current playlist expander (used to cancel expanding)
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Android creates the service through this no-argument constructor; the name is used for the
     * worker thread.
     */
    public Audio629700_PlaylistManager() {
        super("Audio629700_PlaylistManager");
    }

    /**
     * Creates an Intent that starts this service to load the saved playlist from a file. If the
     * service is already performing a task this action will be queued.
     *
     * @see IntentService
     */
    /* package */ static Intent createLoadIntent(final Context context, final String filename) {
        final Intent intentInner = new Intent(ACTION_LOAD, null, context,
                Audio629700_PlaylistManager.class);
        // A null or empty filename makes the load end with ERROR_LOADING and an ACTION_ERROR
        // broadcast.
        intentInner.putExtra(EXTRA_FILENAME, filename);
        // Max age of playlist of zero means any age
        intentInner.putExtra(EXTRA_MAX_AGE, 0L);
        return intentInner;
    }

    // Loads playlist from file and returns it (returns a null if no playlist loaded)
    private Playlist loadPlaylist(final String filename, final long maxAge) {
        // The do/while(true) runs once, with break as an early exit. On cancel it returns null and
        // leaves the status the caller set (LOADING); on loader failure it sets ERROR_LOADING.
        Playlist result = null;
        // Kept in a field so onDestroy() and onStartCommand() can cancel it from the main thread
        // while this runs.
        loader = new Playlist.PlaylistLoader();
        do {
            if (loader == null) break;
            try {
                // Taken before load() so the time spent loading does not count toward the
                // playlist's age.
                final long timestampNow = System.currentTimeMillis();
                // Throws FileNotFoundException
                // if file with playlist is not found
                loader.load(this, filename);
                if (loader.isCancelled() || loader.hasFailed()) {
                    // Canceled (or error loading)
                    if (loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
                    break;
                }
                final long age = timestampNow - loader.timestamp;
                // maxAge 0 skips the age check. A negative age (a saved timestamp in the future)
                // counts as stale. Example: maxAge 86,400,000 and a file saved 25 hours ago gives
                // age 90,000,000, so the status becomes STALE.
                if (maxAge > 0 && (age < 0 || age > maxAge)) {
                    // Saved playlist too old
                    setStatus(PlaylistStatus.STALE);
                    break;
                }
                result = loader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // Send loaded playlist to service
                AudioService.onPlaylistLoaded(result);
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
            break;
        } while (true);
        return result;
    }

    // Reads the last stored playlist status from shared preferences
    /* package */ static PlaylistStatus readStatus(final ContextWrapper cw) {
        // Stays UNKNOWN when nothing has been stored yet. Values are written with name(), so
        // renaming a PlaylistStatus constant makes valueOf throw IllegalArgumentException on an
        // older stored value.
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        // Must match the preferences file name used in saveStatus().
        final SharedPreferences settings =
                cw.getSharedPreferences("com.rentafen.fayrouz.fai_rouz.Audio629700.PlaylistManager",
                        Context.MODE_PRIVATE);
        if (settings != null) {
            if (settings.contains(KEY_STATUS)) {
                final String statusStr =
                        settings.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name());
                result = PlaylistStatus.valueOf(statusStr);
            }
        }
        return result;
    }

    /**
     * Returns this service's action prefix.
     */
    public static String getActionPrefix() {
        // Every ACTION_* string starts with this prefix; the EXTRA_* keys use a different one.
        return "com.rentafen.fayrouz.fai_rouz.Audio629700.PlaylistManager.";
    }

    /* package */ static void setCurrentPlaylist(final Playlist newPlaylist) {
        // Static, so the playlist outlives a single service instance and can be read without one.
        currentPlaylist = newPlaylist;
    }

    // Saves playlist to file
    private void savePlaylist(final Playlist playlist, final String filename) {
        do {
            // A null playlist, or a null or empty filename, skips straight to ERROR_SAVING and an
            // error broadcast.
            if (playlist == null || filename == null || "".equals(filename)) break;
            // While the status is SAVING, onDestroy() leaves the serializer running so the save
            // can finish.
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) return;
            try {
                // Throws IOException if playlist can't be saved
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                // Returns here so the error path below runs only on invalid input or an
                // IOException.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
            break;
        } while (true);
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    // Sets new playlist status and saves it to shared preferences
    private void setStatus(final PlaylistStatus newStatus) {
        // The field is set first because broadcastError() reads it for EXTRA_STATUS.
        status = newStatus;
        saveStatus(KEY_STATUS, status);
    }

    // Broadcasts Intent with ACTION_PLAYLIST_SAVED
    private void broadcastPlaylistSaved(final String filename) {
        final Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    // Save data to shared preferences
    private void saveStatus(final String key, final PlaylistStatus value) {
        final SharedPreferences settings =
                getSharedPreferences("com.rentafen.fayrouz.fai_rouz.Audio629700.PlaylistManager",
                        Context.MODE_PRIVATE);
        if (settings != null) {
            final SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit() writes synchronously, so readStatus() sees the new value as soon as
                // setStatus() returns.
                editor.commit();
            }
        }
    }

    // Broadcasts Intent with ACTION_ERROR
    private void broadcastError(final String filename, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    /* package */ static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /* package */ static boolean isExpanding(final ContextWrapper cw) {
        // These checks read the persisted value, not the field, so they reflect the last stored
        // status even after the service or process has restarted.
        final PlaylistStatus status = readStatus(cw);
        return status == PlaylistStatus.EXPANDING;
    }

    /* package */ static boolean isLoadingOrExpanding(final ContextWrapper cw) {
        final PlaylistStatus status = readStatus(cw);
        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }

    /* package */ static boolean isSavingOrExpanding(final ContextWrapper cw) {
        final PlaylistStatus status = readStatus(cw);
        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast in this class depends on this being set here.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is never cancelled here. Loading is cancelled by setting the
        // serializer state directly.
        if (status != PlaylistStatus.SAVING) {
            // Immediately cancel loading of playlist
            if (loader != null && (loader.isPending() || loader.isRunning()))
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        // Immediately cancel expanding of playlist
        if (expander != null && (expander.isPending() || expander.isRunning()))
            expander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        do {
            // A null intent is ignored.
            if (intent == null) break;
            final String action = intent.getAction();
            // Load playlist if we got this action
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                Playlist playlist = null;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Get max. age of playlist (defaults to 1 day)
                final long maxAge =
                        intent.getLongExtra(EXTRA_MAX_AGE, 1000 * 60 * 60 * 24);
                do {
                    if (filename == null || "".equals(filename)) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                        broadcastError(filename, null);
                        break;
                    }
                    playlist = loadPlaylist(filename, maxAge);
                    // A cancel can arrive through onStartCommand() while loadPlaylist() runs. That
                    // reports CANCELLED_LOADING even if a playlist was returned.
                    if (cancelled || (loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        break;
                    }
                    // A null playlist without a cancel means STALE, NOT_FOUND, ERROR_LOADING or a
                    // loader failure; EXTRA_STATUS tells receivers which.
                    if (playlist == null) {
                        final Intent reply = new Intent();
                        reply.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        reply.addCategory(Intent.CATEGORY_DEFAULT);
                        reply.putExtra(EXTRA_STATUS, status.name());
                        reply.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(reply);
                        break;
                    }
                    // Broadcast Intent with loaded playlist
                    if (playlist != null) {
                        final Intent reply = new Intent();
                        reply.setAction(ACTION_PLAYLIST_LOADED);
                        reply.addCategory(Intent.CATEGORY_DEFAULT);
                        // Set before the broadcast so receivers calling getCurrentPlaylist() get
                        // the new playlist.
                        currentPlaylist = playlist;
                        reply.putExtra(EXTRA_FILENAME, filename);
                        reply.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(reply);
                    }
                    break;
                } while (true);
            } else if (ACTION_EXPAND.equals(action)) {
                // Expand playlist if we got this action
                setStatus(PlaylistStatus.EXPANDING);
                boolean saveAfter = false;
                // Get original playlist if any
                final Playlist origPlaylist = currentPlaylist;
                String origId = null;
                if (origPlaylist != null) origId = origPlaylist.id;
                // Resource IDs of media files, titles, descriptions and track types
                int filesResId = 0;
                int titlesResId = 0;
                int descrResId = 0;
                int trackTypesResId = 0;
                String filename = null;
                do {
                    if (origPlaylist == null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, null);
                        break;
                    }
                    // A missing extra leaves 0, and getStringArray(0) throws
                    // Resources.NotFoundException, so callers must supply all four IDs.
                    filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    descrResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    // After expanding the playlist will be stored with this name
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test. savePlaylist() then rejects it and the
                    // final status is ERROR_SAVING.
                    saveAfter = !("".equals(filename))
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // Expand original playlist
                    Playlist expandedPlaylist = null;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, origPlaylist.id);
                        break;
                    } else if (origPlaylist != null) {
                        final Resources res = getResources();
                        if (res != null) {
                            expander =
                                    new Playlist.PlaylistExpander(origPlaylist.id, origPlaylist.name);
                            if (expander != null) {
                                final String[] files = res.getStringArray(filesResId);
                                final String[] titles = res.getStringArray(titlesResId);
                                final String[] descrresult = res.getStringArray(descrResId);
                                final String[] trackTypes =
                                        res.getStringArray(trackTypesResId);
                                // Copies the playback state so the expanded playlist keeps its
                                // track, shuffle, repeat and position.
                                expander.currentIndex = origPlaylist.getCurrentIndex();
                                expander.shuffleMode = origPlaylist.shuffleMode;
                                expander.repeatMode = origPlaylist.repeatMode;
                                expander.position = origPlaylist.position;
                                expandedPlaylist = expander.addTracks(files, titles, descrresult, trackTypes).build();
                            }
                        }
                    }
                    // Check if user cancelled expanding playlist
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, origId);
                        break;
                    }
                    // Notify playlist expanded
                    if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // Send expanded playlist to service
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        // Broadcast Intent with expanded playlist
                        if (expandedPlaylist != null) {
                            final Intent reply = new Intent();
                            reply.setAction(ACTION_PLAYLIST_EXPANDED);
                            reply.addCategory(Intent.CATEGORY_DEFAULT);
                            // Set before the broadcast so receivers see the expanded playlist.
                            currentPlaylist = expandedPlaylist;
                            reply.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(reply);
                        }
                        // Save expanded playlist now if we are told so
                        if (saveAfter) {
                            // The final status becomes SAVED or ERROR_SAVING, replacing EXPANDED.
                            savePlaylist(expandedPlaylist, filename);
                            break;
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, origId);
                    }
                    break;
                } while (true);
            } else if (ACTION_SAVE.equals(action)) {
                // Save current playlist if we got this action
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever currentPlaylist holds when this intent is processed, which may be
                // a playlist loaded or expanded by an earlier queued intent.
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // At cancelling nothing more to do here:
                // work is done at onStartCommand()
            }
            break;
        } while (true);
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        do {
            if (intent == null) break;
            final String action = intent.getAction();
            // Cancel any running work if cancel requested
            if (ACTION_CANCEL.equals(action)) {
                // onStartCommand() runs on the main thread before the intent is queued, so this
                // takes effect while earlier work is still running. Nothing in this class clears
                // the flag afterwards.
                cancelled = true;
                // Immediately cancel loading or expanding of playlist
                if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null) expander.cancel();
                // Stopping triggers onDestroy(), which cancels again. A save in progress is left
                // alone because only its state is checked there.
                stopSelf();
            }
            break;
        } while (true);
        // The superclass queues every intent, including CANCEL, for onHandleIntent(). Without this
        // call no work is done.
        return super.onStartCommand(intent, flags, startId);
    }
}
