/*
 * Runs playlist requests (load, expand, save, cancel) as a background service and reports each
 * outcome to local broadcast receivers. Requests arrive as intents; onHandleIntent handles them
 * one after another on a worker thread, while onStartCommand intercepts cancel requests before
 * they are queued and marks any running loader or expander as cancelled. Every status change is
 * written both to a field and to shared preferences, so the static query helpers can read the last
 * status from any context. The static current playlist is shared between loading, expanding and
 * saving: saving and expanding read it, and successful loads and expansions replace it.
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
 * An IntentService: each started intent is queued and handled in turn on one worker thread, and
 * the service stops itself once the queue is empty.
 */
public class Audio629683_PlaylistManager extends IntentService {

    /**
     * Intent actions and extras.
     */
    private static final String ACTION_LOAD = "com.rentafen.fayrouz.fai_rouz.Audio629683.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.rentafen.fayrouz.fai_rouz.Audio629683.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.rentafen.fayrouz.fai_rouz.Audio629683.PlaylistManager.action.CANCEL";
    /**
     * Used both on incoming requests and on outgoing broadcasts to name the playlist file.
     */
    private static final String EXTRA_FILENAME = "com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.FILENAME";
    /**
     * Read as a long; 0 or any negative value turns the age check off in loadPlaylist.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Broadcasts.
     */
    private static final String INTENT_BROADCAST_PLAYLIST_NOT_LOADED = "com.rentafen.fayrouz.fai_rouz.Audio629683.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String INTENT_BROADCAST_PLAYLIST_LOADED = "com.rentafen.fayrouz.fai_rouz.Audio629683.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String INTENT_BROADCAST_PLAYLIST_SAVED = "com.rentafen.fayrouz.fai_rouz.Audio629683.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String INTENT_BROADCAST_PLAYLIST_EXPANDED = "com.rentafen.fayrouz.fai_rouz.Audio629683.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    /**
     * Carried by loaded, expanded and error broadcasts so receivers can tell which playlist is
     * meant.
     */
    private static final String EXTRA_PLAYLIST_ID = "com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.PLAYLIST_ID";
    private static final String ACTION_EXPAND = "com.rentafen.fayrouz.fai_rouz.Audio629683.PlaylistManager.action.EXPAND";
    /**
     * These four extras are array resource ids for the expand request; all of them default to 0
     * when absent.
     */
    private static final String EXTRA_FILES_RES_ID = "com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Holds a PlaylistStatus name, taken from the status field at the moment the broadcast is
     * built.
     */
    private static final String EXTRA_STATUS = "com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.STATUS";

    /**
     * Shared preferences holding the last status.
     */
    private static final String PREFS_NAME = "com.rentafen.fayrouz.fai_rouz.Audio629683.PlaylistManager";
    /**
     * The stored value is the enum constant's name, and readStatus turns it back with valueOf.
     */
    private static final String KEY_STATUS = "STATUS";

    /**
     * Maximum playlist age used when the load intent does not specify one (one day).
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

    /**
     * Assigned in onCreate; every broadcast helper depends on it, so none can run before the
     * service is created.
     */
    private LocalBroadcastManager _broadcastMgr;

    /**
     * Loads or saves a playlist.
     */
    private volatile Playlist.PlaylistLoader _loader;

    /**
     * Expands a playlist.
     */
    private volatile Playlist.PlaylistExpander _expander;

    /**
     * Last status change.
     */
    private volatile PlaylistStatus _status = PlaylistStatus.UNKNOWN;

    /**
     * Current Playlist.
     */
    private static Playlist _currentPlaylist;

    /**
     * Cancel flag.
     */
    private volatile boolean _cancelRequested;

    /**
     * Constructor.
     */
    public Audio629683_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio629683_PlaylistManager");
    }

    /**
     * Creates an intent that starts this service to load a playlist.
     * 
     * @see IntentService
     */
    static Intent createLoadIntent(Context context, String filename) {
        // The intent is aimed at this service class and the load action, so startService will
        // route it to onHandleIntent.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio629683_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // 0 = no maximum age.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
        return intent;
    }

    /**
     * Loads the specified playlist.
     * 
     * @param filename Name of the file to load the playlist from.
     * @param maxAgeMillis Maximum age in milliseconds that the loaded playlist may have. An age of
     *            0 accepts a playlist of any age.
     * @return The loaded Playlist, or null if it was not loaded.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {

        // A new loader is created for each load, which lets onStartCommand and onDestroy cancel
        // the loader that is currently running.
        this._loader = new Playlist.PlaylistLoader();
        if (this._loader == null)
            return null;

        // pl stays null on every path except a successful, fresh, uncancelled load.
        Playlist pl = null;
        try {
            // Load the playlist.
            long now = System.currentTimeMillis();
            // Loads synchronously on the worker thread; a cancel from onStartCommand can change
            // the loader state while this call runs.
            this._loader.load(this, filename);
            // Only go on if loading was neither cancelled nor failed.
            if (!this._loader.isCancelled() && !this._loader.hasFailed()) {
                // Reject a playlist that is too old.
                long timeSinceDownload = now - this._loader.timestamp;
                // Rejects timestamps in the future and those older than the limit, e.g.
                // maxAgeMillis 86400000 with an age of 90000000 gives STALE, while an age of
                // 3600000 passes.
                if (maxAgeMillis > 0
                        && (timeSinceDownload < 0 || timeSinceDownload > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                // Build the playlist.
                pl = this._loader.getPlaylist(this);
                // FRESH is stored before AudioService receives the playlist, so status queries
                // made from that call already see it.
                setStatus(PlaylistStatus.FRESH);
                // Set player's playlist contents.
                AudioService.onPlaylistLoaded(pl);
            } else if (this._loader.hasFailed()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }

        } catch (FileNotFoundException e) {
            // Caught before IOException because it is a subclass, giving a missing file its own
            // status.
            setStatus(PlaylistStatus.NOT_FOUND);

        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        // Returns null on stale, missing, I/O error, cancel or failure. On cancel the status is
        // left as the caller set it; a failure without an exception sets ERROR_LOADING.
        return pl;
    }

    /**
     * Status of the playlist manager.
     */
    static PlaylistStatus readStatus(ContextWrapper ctx) {
        // Reads the persisted status instead of the field, so it also works from contexts that
        // hold no service instance; with no stored value it returns UNKNOWN.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // The stored string must match a PlaylistStatus constant, because valueOf throws
        // IllegalArgumentException for any other name.
        if (prefs != null && prefs.contains(KEY_STATUS))
            status = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS,
                    PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    /**
     * Returns the prefix shared by the action and broadcast names; the extra names and PREFS_NAME
     * do not begin with it.
     */
    public static String getPrefix() {
        return "com.rentafen.fayrouz.fai_rouz.Audio629683.PlaylistManager.";
    }

    /**
     * Sets the current playlist.
     * 
     * @param pl
     */
    static void setCurrentPlaylist(Playlist pl) {
        // The field is static, so the value outlives any single service instance within the
        // process.
        Audio629683_PlaylistManager._currentPlaylist = pl;
    }

    /**
     * Saves the given playlist.
     */
    private void savePlaylist(Playlist pl, String filename) {
        // A null or empty input is reported straight away as ERROR_SAVING, without creating a
        // loader.
        if (pl == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        // Set status.
        setStatus(PlaylistStatus.SAVING);

        // Create new loader.
        this._loader = new Playlist.PlaylistLoader(pl);

        // Save and return.
        if (this._loader == null)
            return;

        // The loader wraps the playlist being saved; on success SAVED is stored before the saved
        // broadcast goes out.
        try {
            this._loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Updates the in-memory copy, which is read by onDestroy and broadcastError, and the persisted
     * copy, which is read by the static query helpers.
     */
    private void setStatus(PlaylistStatus status) {
        this._status = status;
        saveStatusPref(KEY_STATUS, status);
    }

    private void broadcastSaved(String filename) {

        // The default category is added, so receivers filtering on it still match.
        Intent msgIntent = new Intent();
        msgIntent.setAction(INTENT_BROADCAST_PLAYLIST_SAVED);
        msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
        msgIntent.putExtra(EXTRA_FILENAME, filename);
        this._broadcastMgr.sendBroadcast(msgIntent);
    }

    private void saveStatusPref(String key, PlaylistStatus status) {
        // commit writes synchronously, so a readStatus that follows sees the new value at once.
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs == null)
            return;
        SharedPreferences.Editor edit = prefs.edit();
        if (edit == null)
            return;
        edit.putString(key, status.name());
        edit.commit();
    }

    private void broadcastError(String filename, String playlistId) {

        // A single error action covers every failure and cancellation; receivers tell them apart
        // through EXTRA_STATUS.
        Intent msgIntent = new Intent();
        msgIntent.setAction(INTENT_BROADCAST_ERROR);
        msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Copies the current status, so callers must call setStatus before broadcastError, as
        // every call site here does.
        msgIntent.putExtra(EXTRA_STATUS, this._status.name());
        if (filename != null)
            msgIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            msgIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

        this._broadcastMgr.sendBroadcast(msgIntent);

    }

    private static final String INTENT_BROADCAST_ERROR = "com.rentafen.fayrouz.fai_rouz.Audio629683.PlaylistManager.broadcast.ERROR";

    /**
     * Gets the current playlist.
     */
    static Playlist getCurrentPlaylist() {
        // Null until a playlist is loaded, expanded or set through setCurrentPlaylist.
        return Audio629683_PlaylistManager._currentPlaylist;
    }

    /**
     * Tells whether a playlist is currently expanding or not.
     */
    static boolean isExpanding(ContextWrapper ctx) {
        // True only while the last stored status is EXPANDING.
        return readStatus(ctx) == PlaylistStatus.EXPANDING;
    }

    /**
     * Tells whether a playlist is currently loading or expanding.
     */
    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Tells whether a playlist is currently saving or expanding.
     */
    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // A local broadcast manager delivers only within this app's process.
        this._broadcastMgr = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Only the loader state is changed while a save is running, so a save is not marked cancelled
     * when the service is destroyed.
     */
    @Override
    public void onDestroy() {
        // Cancel any loading in progress, but not a save.
        if (this._status != PlaylistStatus.SAVING && this._loader != null
                && (this._loader.isPending() || this._loader.isRunning()))
            this._loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

        // Cancel any expanding in progress.
        if (this._expander != null && (this._expander.isPending() || this._expander.isRunning()))
            this._expander.cancel();

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // IntentService may pass null, so a null intent is ignored.
        if (intent == null)
            return;

        final String action = intent.getAction();

        // LOADING is stored first so that isLoadingOrExpanding reports true for the whole load.
        if (ACTION_LOAD.equals(action)) {
            // Signal loading in progress.
            setStatus(PlaylistStatus.LOADING);

            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // When the extra is absent the one-day default applies, but createLoadIntent always
            // sets 0.
            final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                    DEFAULT_MAX_AGE_MILLISECS);
            // A missing filename ends the load with ERROR_LOADING before any loader exists.
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            // Load the playlist.
            Playlist pl = loadPlaylist(filename, maxAgeMillisecs);

            // Report cancellation.
            if (this._cancelRequested || (this._loader != null && this._loader.isCancelled())
                    || (this._expander != null && this._expander.isCancelled())) {
                // Cancellation takes precedence, so a cancelled load is reported through the error
                // broadcast and never as not-loaded.
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
            }

            // Report the loaded playlist.
            else if (pl != null) {

                if (pl != null) {
                    Intent msgIntent = new Intent();
                    msgIntent.setAction(INTENT_BROADCAST_PLAYLIST_LOADED);
                    msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The static playlist is replaced before the broadcast is sent, so receivers
                    // that call getCurrentPlaylist get the new one.
                    Audio629683_PlaylistManager._currentPlaylist = pl;
                    msgIntent.putExtra(EXTRA_FILENAME, filename);
                    msgIntent.putExtra(EXTRA_PLAYLIST_ID, pl.id);
                    this._broadcastMgr.sendBroadcast(msgIntent);
                }
            }

            else {
                // Indicate playlist error.
                Intent msgIntent = new Intent();
                // Reached when nothing was loaded and nothing was cancelled; the status was set
                // inside loadPlaylist.
                msgIntent.setAction(INTENT_BROADCAST_PLAYLIST_NOT_LOADED);
                msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // EXTRA_STATUS tells why: STALE, NOT_FOUND or ERROR_LOADING.
                msgIntent.putExtra(EXTRA_STATUS, this._status.name());
                msgIntent.putExtra(EXTRA_FILENAME, filename);
                this._broadcastMgr.sendBroadcast(msgIntent);
            }
        }

        else if (ACTION_EXPAND.equals(action)) {
            // Signal expanding in progress.
            setStatus(PlaylistStatus.EXPANDING);

            // Sanity check.
            Playlist pl = Audio629683_PlaylistManager._currentPlaylist;
            // Expanding needs an already loaded or set playlist; without one it fails with
            // ERROR_EXPANDING and carries no ids.
            if (pl == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            // The original id is kept so that later cancel or error broadcasts refer to the
            // playlist the request started from.
            String plId = pl.id;

            // Resources.getStringArray throws NotFoundException for an id that does not exist, so
            // callers must supply all four array ids.
            int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // An empty filename turns saving off; a null filename with the flag set goes through
            // to savePlaylist, which reports ERROR_SAVING.
            boolean saveAfterExpanding = !"".equals(filename)
                    && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

            // Expand the playlist unless cancelled.
            Playlist plNew = null;
            // A cancel recorded before expansion starts stops it before any resources are read.
            if (this._cancelRequested) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, pl.id);
                return;
            }
            else if (pl != null) {
                // Expand the playlist.
                Resources res = getResources();
                if (res != null) {
                    // Stored in the field before the long work starts, so onStartCommand can
                    // cancel this expander.
                    this._expander = new Playlist.PlaylistExpander(pl.id, pl.name);
                    if (this._expander != null) {
                        // The four arrays are passed to addTracks as parallel lists and then built
                        // into the new playlist.
                        String[] files = res.getStringArray(filesResId);
                        String[] titles = res.getStringArray(titlesResId);
                        String[] descriptions = res.getStringArray(descriptionsResId);
                        String[] trackTypes = res.getStringArray(trackTypesResId);
                        this._expander.title = pl.title;
                        this._expander.description = pl.description;
                        this._expander.author = pl.author;
                        this._expander.category = pl.category;
                        plNew = this._expander.addTracks(files, titles, descriptions, trackTypes)
                                .build();
                    }
                }
            }
            // Expanding was cancelled meanwhile.
            if (this._expander != null && this._expander.isCancelled()) {
                // A cancel that arrives during addTracks or build is checked here, ahead of any
                // result.
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, plId);
                return;
            }

            if (plNew != null) {

                // The order is: EXPANDED is stored, AudioService is told, the static playlist is
                // replaced and announced, and only then is the optional save run, which moves the
                // status on to SAVING.
                setStatus(PlaylistStatus.EXPANDED);
                AudioService.onPlaylistExpanded(plNew);

                if (plNew != null) {
                    // Announce the expanded playlist.
                    Intent msgIntent = new Intent();
                    msgIntent.setAction(INTENT_BROADCAST_PLAYLIST_EXPANDED);
                    msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Replaced before the broadcast, matching the load branch.
                    Audio629683_PlaylistManager._currentPlaylist = plNew;
                    msgIntent.putExtra(EXTRA_PLAYLIST_ID, plNew.id);
                    this._broadcastMgr.sendBroadcast(msgIntent);
                }

                // Save to file.
                if (saveAfterExpanding)
                    savePlaylist(plNew, filename);
            } else {
                // Expanding failed: indicate error and return.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                // A null result with no cancellation means expansion failed.
                broadcastError(null, plId);
            }

        }

        else if (ACTION_SAVE.equals(action)) {
            // Signal saving in progress.
            setStatus(PlaylistStatus.SAVING);

            // Get current player's playlist.
            Playlist pl = Audio629683_PlaylistManager._currentPlaylist;
            // Saves whatever the static playlist holds; when it is null, savePlaylist reports
            // ERROR_SAVING.
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Save it to the specified file.
            savePlaylist(pl, filename);
        }

        else if (ACTION_CANCEL.equals(action)) {
            // Nothing; handled in onStartCommand.

        }

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Runs on the main thread, so a cancel takes effect at once instead of waiting behind
        // queued intents on the worker thread.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // Cancel any loading and expanding in progress.
            this._cancelRequested = true;
            if (this._loader != null)
                this._loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if (this._expander != null)
                this._expander.cancel();
            // Asks the service to stop; onDestroy then checks the loader and expander once more.
            stopSelf();
        }

        // The cancel intent is still passed on and queued, and onHandleIntent does nothing with
        // it.
        return super.onStartCommand(intent, flags, startId);
    }

}
