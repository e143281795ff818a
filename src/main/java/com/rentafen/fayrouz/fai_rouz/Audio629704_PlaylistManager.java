/*
 * Runs playlist load, expand and save requests on an IntentService worker thread and reports each
 * outcome through local broadcasts. onHandleIntent dispatches on the action, and every step
 * records a PlaylistStatus in the volatile field and in private shared preferences, so readStatus
 * and the is* helpers can check progress from other components. A loaded or expanded playlist is
 * kept in the static currentPlaylist, which EXPAND and SAVE then read, so one must be loaded or
 * set first. Cancellation arrives through onStartCommand on the main thread and reaches the worker
 * through the volatile cancelled, loader and expander fields.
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
 * IntentService queues intents and hands them to onHandleIntent one at a time, so within an
 * instance a load, expand or save never overlaps another.
 */
public class Audio629704_PlaylistManager
        extends IntentService
{

    /**
     * Action and broadcast names all begin with the string returned by getActionPrefix; the extra
     * keys use a different prefix.
     */
    private static final String ACTION_LOAD =
            "com.rentafen.fayrouz.fai_rouz.Audio629704.PlaylistManager.action.LOAD";

    private static final String ACTION_SAVE =
            "com.rentafen.fayrouz.fai_rouz.Audio629704.PlaylistManager.action.SAVE";

    private static final String ACTION_EXPAND =
            "com.rentafen.fayrouz.fai_rouz.Audio629704.PlaylistManager.action.EXPAND";

    private static final String ACTION_CANCEL =
            "com.rentafen.fayrouz.fai_rouz.Audio629704.PlaylistManager.action.CANCEL";

    private static final String EXTRA_FILENAME =
            "com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.FILENAME";

    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.MAX_AGE_MILLISECS";

    private static final String EXTRA_FILES_RES_ID =
            "com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.FILES_RES_ID";

    private static final String EXTRA_TITLES_RES_ID =
            "com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.TITLES_RES_ID";

    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Package-visible so receivers can read the playlist id and the status name from the
     * broadcasts sent here.
     */
    static final String EXTRA_PLAYLIST_ID =
            "com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.PLAYLIST_ID";

    static final String EXTRA_STATUS =
            "com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.STATUS";

    private static final String BROADCAST_PLAYLIST_LOADED =
            "com.rentafen.fayrouz.fai_rouz.Audio629704.PlaylistManager.broadcast.PLAYLIST_LOADED";

    private static final String BROADCAST_PLAYLIST_SAVED =
            "com.rentafen.fayrouz.fai_rouz.Audio629704.PlaylistManager.broadcast.PLAYLIST_SAVED";

    private static final String BROADCAST_PLAYLIST_EXPANDED =
            "com.rentafen.fayrouz.fai_rouz.Audio629704.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            "com.rentafen.fayrouz.fai_rouz.Audio629704.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    private static final String BROADCAST_ERROR =
            "com.rentafen.fayrouz.fai_rouz.Audio629704.PlaylistManager.broadcast.ERROR";

    private static final String PREFS_STRING_STATUS = "STATUS";

    private LocalBroadcastManager broadcastManager;
    /**
     * Mirrors the persisted status; broadcastError and the not-loaded broadcast read it to report
     * the state the failing step reached.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Written by onStartCommand on the main thread and read by the worker thread. Once set it
     * stays true for this instance, so later LOAD and EXPAND requests queued to it take the
     * cancelled branches.
     */
    private volatile boolean cancelled;

    /**
     * Replaced by each load and each save, so a cancel or destroy marks whichever of those ran
     * most recently.
     */
    private volatile Playlist.PlaylistLoader loader;

    /**
     * Replaced by each expand, and stays set afterwards, which is why the load path also checks
     * whether it was cancelled.
     */
    private volatile Playlist.PlaylistExpander expander;

    // Playlist shared with the rest of the app after loading or expanding.
    private static Playlist currentPlaylist;

    public Audio629704_PlaylistManager() {
        super("Audio629704_PlaylistManager");
    }

    /**
     * A maximum age of 0 turns off the staleness check in loadPlaylist, which applies only when
     * age > 0, so this load accepts a playlist of any age. An intent without this extra gets the
     * one-day default instead.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        final Intent intent =
                new Intent(
                        ACTION_LOAD, null, context,
                        Audio629704_PlaylistManager.class
                );
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);

        return intent;
    }

    public static String getActionPrefix()
    {
        return "com.rentafen.fayrouz.fai_rouz.Audio629704.PlaylistManager.";
    }

    /**
     * Gives UNKNOWN when nothing is stored yet. The stored text goes through valueOf, so it must
     * be the exact name of a PlaylistStatus constant or an IllegalArgumentException is thrown;
     * putStatus writes only name(), which keeps this true.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs =
                contextWrapper.getSharedPreferences(
                        "com.rentafen.fayrouz.fai_rouz.Audio629704.PlaylistManager", Context.MODE_PRIVATE
                );
        if (prefs != null) {
            if (prefs.contains(PREFS_STRING_STATUS)) {
                status =
                        PlaylistStatus.valueOf(
                                prefs.getString(
                                        PREFS_STRING_STATUS,
                                        PlaylistStatus.UNKNOWN.name()
                                )
                        );
            }
        }

        return status;
    }

    /**
     * Lets other code choose the playlist that EXPAND and SAVE work on without loading it from a
     * file.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        Audio629704_PlaylistManager.currentPlaylist = playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Fetched once per instance; every broadcast helper below sends through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Persisted before any check, so isLoadingOrExpanding reports true until a later
                // status replaces it, on both success and failure paths.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day.
                final long age =
                        intent.getLongExtra(
                                EXTRA_MAX_AGE_MILLISECS,
                                86400000L
                        );
                // A missing or empty filename skips loading and is reported as ERROR_LOADING.
                if (filename != null && !"".equals(filename)) {
                    final Playlist loadedPlaylist = loadPlaylist(filename, age);
                    // A cancel seen through the flag, the loader or a leftover expander discards
                    // the result even when loading succeeded, so cancellation wins over success.
                    if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
                        if (loadedPlaylist != null) {
                            if (loadedPlaylist != null) {
                                final Intent broadcast = new Intent();
                                broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // Published before the broadcast goes out, so a receiver calling
                                // getCurrentPlaylist sees the new playlist.
                                currentPlaylist = loadedPlaylist;
                                broadcast.putExtra(
                                        EXTRA_FILENAME, filename
                                );
                                broadcast.putExtra(
                                        EXTRA_PLAYLIST_ID,
                                        loadedPlaylist.id
                                );
                                broadcastManager.sendBroadcast(
                                        broadcast
                                );
                            }
                        } else {
                            // The load failed without being cancelled; status still holds the
                            // reason loadPlaylist recorded, such as NOT_FOUND, STALE or
                            // ERROR_LOADING, and is forwarded so receivers can tell them apart.
                            final Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcast.putExtra(
                                    EXTRA_STATUS,
                                    status.name()
                            );
                            broadcast.putExtra(
                                    EXTRA_FILENAME, filename
                            );
                            broadcastManager.sendBroadcast(
                                    broadcast
                            );
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Read once into a local, so the whole expansion works on one playlist even if
                // setCurrentPlaylist replaces the static field meanwhile.
                final Playlist currPlaylist = currentPlaylist;
                if (currPlaylist != null) {
                    final String currentPlaylistId = currPlaylist.id;
                    // The four string-array resource ids fall back to 0 when missing; callers must
                    // supply each, because all four arrays are read before addTracks.
                    final int filesResId =
                            intent.getIntExtra(
                                    EXTRA_FILES_RES_ID, 0
                            );
                    final int titlesResId =
                            intent.getIntExtra(
                                    EXTRA_TITLES_RES_ID, 0
                            );
                    final int descriptionsResId =
                            intent.getIntExtra(
                                    EXTRA_DESCRIPTIONS_RES_ID, 0
                            );
                    final int trackTypesResId =
                            intent.getIntExtra(
                                    EXTRA_TRACK_TYPES_RES_ID, 0
                            );

                    final String filename =
                            intent.getStringExtra(EXTRA_FILENAME);

                    // Saving needs both the flag and a filename that is not empty. Example:
                    // filename "" with the flag true gives save false, so no save is tried.
                    final boolean save =
                            !"".equals(filename) && intent.getBooleanExtra(
                                    EXTRA_SAVE_AFTER_EXPANDING, false
                            );
                    Playlist expandedPlaylist = null;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currPlaylist.id);
                    } else if (currPlaylist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // Stored in the field before any work, so onStartCommand or onDestroy
                            // can cancel it while addTracks runs.
                            expander =
                                    new Playlist.PlaylistExpander(
                                            currPlaylist.id,
                                            currPlaylist.name
                                    );
                            if (expander != null) {
                                final String[] files =
                                        resources.getStringArray(
                                                filesResId
                                        );
                                final String[] titles =
                                        resources.getStringArray(
                                                titlesResId
                                        );
                                final String[] descriptions =
                                        resources.getStringArray(
                                                descriptionsResId
                                        );
                                final String[] trackTypes =
                                        resources.getStringArray(
                                                trackTypesResId
                                        );
                                // The expanded playlist keeps the current playlist's author,
                                // description, title and image; only the tracks come from the
                                // resource arrays.
                                expander.author = currPlaylist.author;
                                expander.description = currPlaylist.description;
                                expander.title = currPlaylist.title;
                                expander.image = currPlaylist.image;
                                expandedPlaylist =
                                        expander.addTracks(
                                                files,
                                                titles,
                                                descriptions,
                                                trackTypes
                                        ).build();
                            }
                        }
                    }
                    // The outcomes are tested in this order: cancelled before starting, cancelled
                    // during expansion, success. Anything else, such as null resources or a null
                    // build result, ends as ERROR_EXPANDING.
                    if (status == PlaylistStatus.CANCELLED_EXPANDING) {
                        // Already reported above.
                    } else if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                    } else if (expandedPlaylist != null) {
                        // EXPANDED is persisted before AudioService and broadcast receivers hear
                        // of the new playlist.
                        setStatus(PlaylistStatus.EXPANDED);
                        // Receives the expanded playlist.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            final Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            broadcast.putExtra(
                                    EXTRA_PLAYLIST_ID,
                                    expandedPlaylist.id
                            );
                            broadcastManager.sendBroadcast(
                                    broadcast
                            );
                        }
                        // Runs after the expanded broadcast, so for one request receivers see the
                        // expanded broadcast and then a saved or error broadcast, with status
                        // passing through SAVING.
                        if (save) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                    }
                } else {
                    // Nothing is loaded, so there is nothing to expand; the error broadcast
                    // carries neither filename nor playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again and turns a null playlist or filename into
                // ERROR_SAVING with an error broadcast.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(
                        currentPlaylist,
                        intent.getStringExtra(
                                EXTRA_FILENAME
                        )
                );
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    /**
     * Shared failure report. EXTRA_STATUS carries the status set just before, which separates
     * cancelled states from error states; filename and id are added only when known, so receivers
     * must allow for either being absent.
     */
    private void broadcastError(String filename, String currentPlaylistId)
    {
        final Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (currentPlaylistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, currentPlaylistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * commit() writes synchronously, so a readStatus call made after setStatus returns sees the
     * new value, at the cost of disk I/O on the worker thread.
     */
    private void putStatus(String key, PlaylistStatus value)
    {
        final SharedPreferences prefs =
                getSharedPreferences(
                        "com.rentafen.fayrouz.fai_rouz.Audio629704.PlaylistManager", Context.MODE_PRIVATE
                );
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }

    /**
     * Keeps the field and the preferences in step; every status change in this class goes through
     * here.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        putStatus(PREFS_STRING_STATUS, status);
    }

    private void broadcastSaved(String filename)
    {
        final Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Only the successful save returns early; invalid input or an IOException falls through to
     * ERROR_SAVING and an error broadcast. The new loader replaces the field, so a cancel arriving
     * now marks this save's loader.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if ((playlist != null) && (filename != null) && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Returns null on every failure and records the reason as STALE, NOT_FOUND or ERROR_LOADING.
     * When the loader reports cancellation no status is written here, leaving LOADING for
     * onHandleIntent to replace with CANCELLED_LOADING.
     */
    private Playlist loadPlaylist(String filename, long age)
    {
        loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (loader != null) {
            try {
                // Taken before load, so time spent reading the file does not count toward the age.
                // Example: saved 23 h before the request, load takes 2 h, loadAge is 23 h and the
                // playlist passes the one-day limit.
                final long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // A positive maximum age rejects playlists saved too long ago or in the future.
                    final long loadAge = now - loader.timestamp;
                    // With the one-day default of 86400000 ms: a timestamp 90000000 ms before now
                    // gives loadAge 90000000 > 86400000, so STALE; a timestamp 1000 ms after now
                    // gives loadAge -1000 < 0, also STALE.
                    if ((age > 0) && ((loadAge < 0) || (loadAge > age))) {
                        setStatus(PlaylistStatus.STALE);
                        return playlist;
                    }
                    playlist = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService hears of the playlist before onHandleIntent publishes it in
                    // currentPlaylist and sends the loaded broadcast.
                    AudioService.onPlaylistLoaded(playlist);
                } else if (!loader.isCancelled()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return playlist;
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
                return playlist;
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Runs on the main thread before the intent is queued, so a cancel reaches a request the
        // worker is already running. The CANCEL intent is still passed on to super and ends up in
        // onHandleIntent, which does nothing with it, and stopSelf leads to onDestroy.
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            this.stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy()
    {
        // While saving, the loader is left alone, so stopping the service does not mark a save in
        // progress as cancelled; a pending or running expander is cancelled in every state.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isPending() || loader.isRunning()) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers read the persisted status, so any component with a context can call them
     * whether or not the service is running; a service that stops mid-request leaves its last
     * status, such as LOADING, stored.
     */
    static boolean isExpanding(ContextWrapper contextWrapper)
    {
        return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
    {
        final PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
    {
        final PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING);
    }
}
