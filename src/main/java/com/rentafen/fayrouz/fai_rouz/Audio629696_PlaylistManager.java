/*
 * Runs playlist work on the IntentService worker thread: LOAD reads a playlist file and rejects it
 * if it is older than an age limit, EXPAND builds a fuller playlist from the current one plus
 * string-array resources and may save it, and SAVE writes the current playlist to a file. Each
 * step records a PlaylistStatus both in a field and in SharedPreferences, so the static helpers
 * can read it from any ContextWrapper, and reports the outcome through local broadcasts. A static
 * current playlist links the steps: LOAD and EXPAND set it on success, and EXPAND and SAVE read
 * it, so they need a prior LOAD or setCurrentPlaylist. CANCEL is acted on in onStartCommand on the
 * main thread, flagging the running loader and expander.
 */
package com.rentafen.fayrouz.fai_rouz;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio629696_PlaylistManager extends IntentService {

    /**
     * Actions accepted by onHandleIntent; CANCEL does its work earlier, in onStartCommand.
     */
    public static final String LOAD = "com.rentafen.fayrouz.fai_rouz.Audio629696.PlaylistManager.action.LOAD";
    public static final String EXPAND = "com.rentafen.fayrouz.fai_rouz.Audio629696.PlaylistManager.action.EXPAND";
    public static final String SAVE = "com.rentafen.fayrouz.fai_rouz.Audio629696.PlaylistManager.action.SAVE";
    public static final String CANCEL = "com.rentafen.fayrouz.fai_rouz.Audio629696.PlaylistManager.action.CANCEL";
    /**
     * BROADCAST_ERROR carries the STATUS name and, when known, FILENAME or PLAYLIST_ID.
     */
    static final String BROADCAST_SAVED = "com.rentafen.fayrouz.fai_rouz.Audio629696.PlaylistManager.broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_ERROR = "com.rentafen.fayrouz.fai_rouz.Audio629696.PlaylistManager.broadcast.ERROR";
    /**
     * FILENAME names the file to load for LOAD, and the file to save to for EXPAND and SAVE.
     */
    static final String FILENAME = "com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.FILENAME";
    static final String STATUS = "com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.STATUS";
    static final String PLAYLIST_ID = "com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.PLAYLIST_ID";
    static final String FILES_RES_ID = "com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.FILES_RES_ID";
    static final String TITLES_RES_ID = "com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.TITLES_RES_ID";
    static final String DESCRIPTIONS_RES_ID = "com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String TRACK_TYPES_RES_ID = "com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String SAVE_AFTER_EXPANDING = "com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Age limit in milliseconds for LOAD; zero or less skips the age check, and an absent extra
     * means one day.
     */
    public static final String MAX_AGE = "com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Also the SharedPreferences file name, where the status is kept under the key STATUS.
     */
    static final String PREFS_KEY = "com.rentafen.fayrouz.fai_rouz.Audio629696.PlaylistManager";
    static final String PREFS_KEY_PREFIX = PREFS_KEY + ".";
    /**
     * Broadcast actions sent by onHandleIntent on load success, load failure and expansion
     * success.
     */
    static final String PLAYLIST_LOADED = PREFS_KEY_PREFIX + "broadcast.PLAYLIST_LOADED";
    static final String PLAYLIST_NOT_LOADED = PREFS_KEY_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    static final String PLAYLIST_EXPANDED = PREFS_KEY_PREFIX + "broadcast.PLAYLIST_EXPANDED";

    /**
     * Set in onCreate, which runs before any intent is handled, so every broadcast path can use
     * it.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Volatile because onHandleIntent writes these on the worker thread while onStartCommand and
     * onDestroy read them on the main thread to cancel.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Mirrors the last value passed to setStatus; broadcastError and the not-loaded broadcast read
     * it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a CANCEL intent and not cleared anywhere in this class, so later jobs on the same
     * instance are also treated as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Static, so it outlives each service instance and is shared with getCurrentPlaylist and
     * setCurrentPlaylist callers.
     */
    private static Playlist currentPlaylist;

    public Audio629696_PlaylistManager() {
        super("Audio629696_PlaylistManager");
    }

    /**
     * Passes a max age of 0, so the loaded file is accepted whatever its timestamp.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(com.rentafen.fayrouz.fai_rouz.Audio629696_PlaylistManager.LOAD, null, context, Audio629696_PlaylistManager.class);
        intent.putExtra(com.rentafen.fayrouz.fai_rouz.Audio629696_PlaylistManager.FILENAME, filename);
        intent.putExtra(com.rentafen.fayrouz.fai_rouz.Audio629696_PlaylistManager.MAX_AGE, 0L);
        return intent;
    }

    /**
     * Returns null when the load is cancelled, fails, is stale, is missing or throws. Status then
     * says which, except that a cancel without an exception leaves it unchanged.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before load, so age is measured from the start of the load.
                // With a limit of 86400000 ms, a timestamp 90000000 ms earlier gives age 90000000
                // and STALE; a timestamp in the future gives a negative age and also STALE.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long age = now - loader.timestamp;
                    if (maxAgeMillis <= 0) {
                    } else if (age < 0 || age > maxAgeMillis) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    playlist = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);

                    // AudioService is told before onHandleIntent stores the playlist as current
                    // and broadcasts it.
                    AudioService.onPlaylistLoaded(playlist);
                } else if (!loader.isCancelled()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException error) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException error) {
                error.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Returns UNKNOWN when nothing is stored; values round-trip because saveStatus writes name()
     * and this reads with valueOf.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_KEY, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Gives the same string as PREFS_KEY_PREFIX.
     */
    public static String getKeyPrefix() {
        return PREFS_KEY + '.';
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Saving goes through a PlaylistLoader wrapping the playlist; on success the status becomes
     * SAVED and BROADCAST_SAVED is sent, otherwise ERROR_SAVING with an error broadcast.
     */
    private void savePlaylist(Playlist playlistToSave, String filename) {
        // A null playlist or a null or empty filename fails before any file work; a null filename
        // is then left out of the error broadcast.
        if (playlistToSave == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Replaces any loader from an earlier LOAD, so CANCEL and onDestroy now see this save
        // loader; onDestroy leaves it alone while the status is SAVING.
        loader = new Playlist.PlaylistLoader(playlistToSave);
        if (loader != null) {
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Keeps the field and the stored copy in step, so the static helpers see the same state as
     * this instance.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        saveStatus("STATUS", newStatus);
    }

    private void broadcastSaved(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(FILENAME, filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    private void saveStatus(String key, PlaylistStatus playlistStatus) {
        SharedPreferences prefs = getSharedPreferences(PREFS_KEY, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, playlistStatus.name());
                // commit writes synchronously, so the new status is stored before the next step or
                // broadcast.
                editor.commit();
            }
        }
    }

    /**
     * Uses the status field as it stands, so every caller sets the status before calling this.
     */
    private void broadcastError(String filename, String playlistID) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(FILENAME, filename);
        }
        if (playlistID != null) {
            broadcast.putExtra(PLAYLIST_ID, playlistID);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers use only the stored status, so they work without a service instance; a status
     * stays as last written until the next setStatus.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running or pending loader is marked cancelled unless a save is in progress, so a save
        // is left to finish.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        // Expansion is cancelled the same way, whatever the status.
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the worker thread, one intent at a time in arrival order.
        if (intent != null) {
            final String action = intent.getAction();
            if (LOAD.equals(action)) {
                // Stored first, so isLoadingOrExpanding reports true while the file is read.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(FILENAME);
                // defaults to one day
                long maxAgeMillis = intent.getLongExtra(MAX_AGE, 86400000L);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation wins over any result: the flag, the loader, or an expander left
                    // from an earlier EXPAND on this instance all count.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist == null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra(STATUS, status.name());
                        broadcast.putExtra(FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcast);
                    } else if (playlist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(PLAYLIST_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Becomes current before the broadcast, so receivers calling
                        // getCurrentPlaylist get this playlist.
                        setCurrentPlaylist(playlist);
                        broadcast.putExtra(FILENAME, filename);
                        broadcast.putExtra(PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                } else {
                    // Reached for a null or empty filename, without trying to load.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // With no current playlist, this reports ERROR_EXPANDING with neither id nor
                // filename.
                Playlist playlistToExpand = currentPlaylist;
                if (playlistToExpand != null) {
                    String playlistId = playlistToExpand.id;
                    // Each resource ID is 0 when its extra is absent; getStringArray throws
                    // Resources.NotFoundException for an ID that is not a string array, so all
                    // four extras must name array resources.
                    int playlistFilesResId = intent
                            .getIntExtra(FILES_RES_ID, 0);
                    int playlistTitlesResId = intent.getIntExtra(
                            TITLES_RES_ID, 0);
                    int playlistDescriptionsResId = intent
                            .getIntExtra(DESCRIPTIONS_RES_ID, 0);
                    int playlistTrackTypesResId = intent
                            .getIntExtra(TRACK_TYPES_RES_ID, 0);
                    String rulesFilename = intent.getStringExtra(FILENAME);
                    // Saves only when asked and FILENAME is not empty; a null FILENAME still
                    // passes this test, and savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(rulesFilename) && intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false);
                    Playlist expandedPlaylist = null;
                    // Checked once before expanding; a cancel that arrives during addTracks is
                    // seen through expander.isCancelled below.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToExpand.id);
                        return;
                    } else if (playlistToExpand != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expander starts from the current playlist's id and name and
                            // copies its author, category, description and image, then adds tracks
                            // from the four arrays.
                            expander = new Playlist.PlaylistExpander(
                                    playlistToExpand.id, playlistToExpand.name);
                            if (expander != null) {
                                String[] playlistFiles = resources
                                        .getStringArray(playlistFilesResId);
                                String[] playlistTitles = resources
                                        .getStringArray(playlistTitlesResId);
                                String[] playlistDescriptions = resources
                                        .getStringArray(playlistDescriptionsResId);
                                String[] playlistTrackTypes = resources
                                        .getStringArray(playlistTrackTypesResId);
                                expander.author = playlistToExpand.author;
                                expander.category = playlistToExpand.category;
                                expander.description = playlistToExpand.description;
                                expander.image = playlistToExpand.image;
                                expandedPlaylist = expander.addTracks(playlistFiles,
                                        playlistTitles, playlistDescriptions,
                                        playlistTrackTypes).build();
                            }
                        }
                    }
                    // Cancellation is checked before the result, so a build that finished after a
                    // cancel is still reported as cancelled.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist == null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService gets the expanded playlist, which becomes current below.
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        if (expandedPlaylist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replacing the current playlist before broadcasting lets receivers
                            // read the expanded version.
                            setCurrentPlaylist(expandedPlaylist);
                            broadcast.putExtra(PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                        // Saving moves the stored status from EXPANDED to SAVING and then SAVED or
                        // ERROR_SAVING, so the final status reflects the save.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, rulesFilename);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (SAVE.equals(action)) {
                // savePlaylist sets SAVING again or ERROR_SAVING; it saves whatever
                // currentPlaylist holds when this intent runs.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlistToSave = currentPlaylist;
                String rulesFilename = intent.getStringExtra(FILENAME);
                savePlaylist(playlistToSave, rulesFilename);
            } else if (CANCEL.equals(action)) {
            }
        }
    }

    /**
     * Runs on the main thread, so CANCEL can reach a job already running on the worker, which the
     * one-at-a-time intent queue could not.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if (CANCEL.equals(intent.getAction())) {
                cancelled = true;
                if (loader != null) {
                    // The loader is flagged by setting its state directly; loadPlaylist then sees
                    // isCancelled, and onHandleIntent reports CANCELLED_LOADING.
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf leads to onDestroy, which again cancels whatever loader or expander is
                // still running or pending.
                stopSelf();
            }
        }
        // The CANCEL intent is still passed on and queued, and onHandleIntent does nothing with
        // it.
        return super.onStartCommand(intent, flags, startId);
    }
}
