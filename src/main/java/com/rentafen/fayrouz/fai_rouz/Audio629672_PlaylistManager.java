/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Progress is kept in two places: the volatile
 * status field, and, through setStatus, private shared preferences. The static status queries read
 * the preferences, so they work from any ContextWrapper without a service instance. The static
 * current playlist links the steps: a successful load or expand publishes its result there, and
 * expand and save read from it, so an expand needs an earlier load. A cancel intent is caught in
 * onStartCommand, which flags the active loader or expander and stops the service.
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

public class Audio629672_PlaylistManager extends IntentService {

    /**
     * Shared by every instance and by callers through the static accessors; replaced when a load
     * or expand broadcast is sent or when setCurrentPlaylist is called.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because onHandleIntent writes it on the worker thread while onDestroy reads it on
     * the main thread; UNKNOWN until the first request.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Holds the loader of the latest load or save; onStartCommand and onDestroy mark it cancelled
     * from the main thread while the worker may still be using it.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Once a cancel intent sets it, it stays true for this instance; the load path checks it after
     * loading and the expand path checks it before building.
     */
    private volatile boolean cancelled;

    /**
     * Preferences file that holds the persisted status; getStatus and saveStatusPref both open it
     * by this exact name.
     */
    private static final String PREFS_NAME =
            "com.rentafen.fayrouz.fai_rouz.Audio629672.PlaylistManager";

    // preference keys

    // for the latest state of the service
    private static final String STATUS =
            "STATUS";

    /**
     * Result intents go only to receivers in this app's process; it is created in onCreate, which
     * runs before any intent is handled.
     */
    private android.support.v4.content.LocalBroadcastManager broadcaster;

    static final String ACTION_LOAD =
        "com.rentafen.fayrouz.fai_rouz.Audio629672.PlaylistManager.action.LOAD";

    static final String ACTION_EXPAND =
            "com.rentafen.fayrouz.fai_rouz.Audio629672.PlaylistManager.action.EXPAND";

    static final String ACTION_SAVE =
            "com.rentafen.fayrouz.fai_rouz.Audio629672.PlaylistManager.action.SAVE";

    /**
     * Maximum allowed age of the saved playlist, in milliseconds; a value of 0 or less skips the
     * staleness check in loadPlaylist.
     */
    static final String EXTRA_MAX_AGE_MILLISECS =
            "com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.MAX_AGE_MILLISECS";

    static final String ACTION_CANCEL =
            "com.rentafen.fayrouz.fai_rouz.Audio629672.PlaylistManager.action.CANCEL";

    public static final String BROADCAST_PLAYLIST_LOADED =
            "com.rentafen.fayrouz.fai_rouz.Audio629672.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
            "com.rentafen.fayrouz.fai_rouz.Audio629672.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    public static final String BROADCAST_PLAYLIST_EXPANDED =
            "com.rentafen.fayrouz.fai_rouz.Audio629672.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    public static final String BROADCAST_PLAYLIST_SAVED =
            "com.rentafen.fayrouz.fai_rouz.Audio629672.PlaylistManager.broadcast.PLAYLIST_SAVED";

    public static final String BROADCAST_ERROR =
            "com.rentafen.fayrouz.fai_rouz.Audio629672.PlaylistManager.broadcast.ERROR";

    static final String EXTRA_FILENAME =
            "com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.FILENAME";

    static final String EXTRA_PLAYLIST_ID =
            "com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.PLAYLIST_ID";

    static final String EXTRA_STATUS =
            "com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.STATUS";

    /**
     * String-array resource ids; EXPAND reads all four, and an id left at the default 0 names no
     * resource, so getStringArray throws Resources.NotFoundException.
     */
    static final String EXTRA_FILES_RES_ID =
            "com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.FILES_RES_ID";

    static final String EXTRA_TITLES_RES_ID =
            "com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.TITLES_RES_ID";

    static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Read only when the expand intent's filename is not the empty string; the save then writes to
     * that filename.
     */
    static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /*
     * Creates a load Intent for the given filename.
     * Doesn't start the service -- the client must
     * pass the intent to startService().
     */
    static Intent createLoadIntent(Context ctx, String filename) {
        // Explicit intent aimed at this service class, so only this service receives it.
        Intent i = new Intent(ACTION_LOAD, null, ctx,
                Audio629672_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, filename);
        /*
         * A max age of 0 disables the staleness check.
         */
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return i;
    }

    /**
     * Returns null until a load or expand has succeeded or setCurrentPlaylist was called.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    public Audio629672_PlaylistManager() {
        super("Audio629672_PlaylistManager");
    }

    /**
     * Runs on the main thread as each intent arrives, before it is queued, so a cancel reaches
     * work already running in onHandleIntent instead of waiting behind it.
     */
    @Override
    public int onStartCommand(
            Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf with no start id ends the service even with intents still queued, which
                // leads to onDestroy.
                stopSelf();
            }
        }
        // Every intent, cancel included, is still handed to IntentService, which queues it for
        // onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Reads the persisted status, so it reports the last state any instance saved, even after the
     * service has stopped.
     */
    static boolean isExpanding(
            ContextWrapper cw) {
        return getStatus(cw) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(
            ContextWrapper cw) {
        PlaylistStatus status = getStatus(cw);
        return (status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(
            ContextWrapper cw) {
        PlaylistStatus status = getStatus(cw);
        return (status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING);
    }


    public static String getPrefsName() {
        return PREFS_NAME + ".";
    }

    /**
     * Falls back to UNKNOWN when no status is stored; a stored string that names no constant makes
     * valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper cw) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = cw.getSharedPreferences(
                PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS)) {
            String pref =
                    prefs.getString(STATUS,
                            PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(pref);
        }
        return status;
    }

    /**
     * Callers set the status before broadcasting, because broadcastError and
     * broadcastPlaylistNotLoaded copy the field into the intent.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatusPref(STATUS, status);
    }

    private void saveStatusPref(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(
                PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes the file before returning; setStatus is only called from
                // onHandleIntent and its helpers, on the worker thread.
                editor.commit();
            }
        }
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        /*
         * Cancel loading or expanding. A save in
         * progress is not cancelled.
         */
        if (status != PlaylistStatus.SAVING && (loader != null && (loader.isPending() || loader.isRunning()))) {
            // A save reuses the loader field, so the SAVING check keeps an in-progress save
            // running while a pending or running load is cancelled.
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null
                && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Marked LOADING first so getStatus reports progress while loadPlaylist runs.
                setStatus(PlaylistStatus.LOADING);

                // An intent built by createLoadIntent carries 0, which disables the age check;
                // without the extra, 86400000 ms (24 × 60 × 60 × 1000) applies.
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // defaults to one day
                long maxAge =
                        intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                                86400000L);

                // A null or empty filename ends with ERROR_LOADING; the error broadcast has no
                // filename extra when it was null.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist loadedPlaylist = loadPlaylist(
                        filename, maxAge);

                // Cancellation takes priority over the result: even a playlist that finished
                // loading before the cancel arrived is discarded, and CANCELLED_LOADING is
                // reported.
                if (cancelled
                        || (loader != null && loader.isCancelled())
                        || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (loadedPlaylist != null) {
                    // This also publishes the playlist as current before notifying receivers.
                    broadcastPlaylistLoaded(
                            loadedPlaylist, filename);
                } else {
                    // The broadcast carries whatever status loadPlaylist left, such as STALE,
                    // NOT_FOUND or ERROR_LOADING.
                    broadcastPlaylistNotLoaded(filename);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Expansion works on the playlist published by an earlier load or expand; with
                // none, it fails at once.
                Playlist playlist =
                        Audio629672_PlaylistManager
                        .getCurrentPlaylist();

                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                // Kept so that error broadcasts after expansion still name the original playlist.
                String playlistId = playlist.id;

                Playlist expandedPlaylist = null;

                int filesId = intent.getIntExtra(
                        EXTRA_FILES_RES_ID, 0);
                int titlesId = intent.getIntExtra(
                        EXTRA_TITLES_RES_ID, 0);
                int descriptionsId = intent.getIntExtra(
                        EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesId = intent.getIntExtra(
                        EXTRA_TRACK_TYPES_RES_ID, 0);

                String filename = intent.getStringExtra(EXTRA_FILENAME);

                boolean saveAfterExpanding = false;
                // "".equals(null) is false, so a null filename still reads the flag, and the later
                // save then fails with ERROR_SAVING.
                if (!"".equals(filename)) {
                    saveAfterExpanding = intent.getBooleanExtra(
                            EXTRA_SAVE_AFTER_EXPANDING, false);
                }

                // A cancel that arrived before this point skips building the expander.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else if (playlist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // Stored in the field so a cancel or onDestroy on the main thread can stop
                        // it during addTracks or build.
                        expander = new Playlist.PlaylistExpander(
                                playlist.id, playlist.name);
                        if (expander != null) {
                            String[] urls = resources.getStringArray(filesId);
                            String[] titles = resources.getStringArray(titlesId);
                            String[] descriptions = resources.getStringArray(
                                            descriptionsId);
                            String[] trackTypes = resources.getStringArray(
                                            trackTypesId);

                            // Carries the current index, repeat and shuffle modes and position
                            // over to the expander, which builds the new playlist.
                            expander.currentIndex = playlist.getCurrentIndex();
                            expander.repeatMode = playlist.repeatMode;
                            expander.shuffleMode = playlist.shuffleMode;
                            expander.position = playlist.position;

                            expandedPlaylist = expander.
                                addTracks(urls, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // A cancel during addTracks or build is detected here and discards any result.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);

                    // AudioService is told before receivers, and the broadcast then makes the
                    // expanded playlist current.
                    AudioService.onPlaylistExpanded(expandedPlaylist);

                    broadcastPlaylistExpanded(
                                    expandedPlaylist);

                    if (saveAfterExpanding) {
                        // Saving moves the status through SAVING to SAVED or ERROR_SAVING,
                        // replacing EXPANDED.
                        savePlaylist(expandedPlaylist,
                                        filename);
                    }
                } else {
                    // Reached when resources are unavailable or build returned null.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVE writes whatever playlist is current; savePlaylist rejects a null playlist
                // or filename.
                setStatus(PlaylistStatus.SAVING);

                Playlist playlistToSave =
                    getCurrentPlaylist();
                String filename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(playlistToSave, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand
            }
        }
    }

    /**
     * Returns null on cancel, failure, staleness or an I/O error. A cancelled load leaves the
     * status untouched. Other outcomes set FRESH, STALE, NOT_FOUND or ERROR_LOADING.
     */
    private Playlist loadPlaylist(
            String filename, long maxTimeBetweenLoads) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader == null) {
            return playlist;
        }

        PlaylistStatus s = PlaylistStatus.UNKNOWN;
        try {
            // Captured before load, so the age is measured against the start of this request.
            long nowMillis = System.currentTimeMillis();

            loader.load(this, filename);
            // A failure sets ERROR_LOADING here; a cancel leaves LOADING for onHandleIntent to
            // replace with CANCELLED_LOADING.
            if (loader.isCancelled() || loader.hasFailed()) {
                if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return playlist;
            }

            // With maxTimeBetweenLoads 86400000 and a timestamp 90000000 ms before nowMillis,
            // deltaTime is 90000000, so the result is STALE; a timestamp later than nowMillis
            // gives a negative delta, which is also STALE.
            long deltaTime = nowMillis - loader.timestamp;
            if (maxTimeBetweenLoads > 0) {
                if (deltaTime < 0
                        || deltaTime > maxTimeBetweenLoads) {
                    setStatus(PlaylistStatus.STALE);
                    return playlist;
                }
            }

            playlist = loader.getPlaylist(this);

            setStatus(PlaylistStatus.FRESH);

            // AudioService receives the playlist before onHandleIntent sends the loaded broadcast.
            AudioService.onPlaylistLoaded(playlist);
            return playlist;
        } catch (FileNotFoundException fnfe) {
            // This catch must come before the IOException one because FileNotFoundException
            // extends IOException.
            s = PlaylistStatus.NOT_FOUND;
        } catch (IOException ioe) {
            ioe.printStackTrace();
            s = PlaylistStatus.ERROR_LOADING;
        }

        /*
         * Record the error status.
         */
        setStatus(s);

        return playlist;
    }

    private void savePlaylist(
            Playlist playlist, String filename) {
        if (playlist == null || (filename == null)
                || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        // Set again because this is also reached from the expand path, where the status is
        // EXPANDED.
        setStatus(PlaylistStatus.SAVING);

        // The wrapping loader replaces the field, which is why onDestroy skips cancelling it while
        // the status is SAVING.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }

        try {
            loader.save(this, filename);

            setStatus(PlaylistStatus.SAVED);

            broadcastPlaylistSaved(filename);
        } catch (IOException ioe) {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Publishes the playlist as current before sending, so a receiver that calls
     * getCurrentPlaylist sees it.
     */
    private void broadcastPlaylistLoaded(
                    Playlist loadedPlaylist,
                    String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        setCurrentPlaylist(loadedPlaylist);

        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_PLAYLIST_ID,
                                loadedPlaylist.id);

        broadcaster.sendBroadcast(intent);
    }

    private void broadcastPlaylistNotLoaded(
            String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);

        broadcaster.sendBroadcast(intent);
    }

    /**
     * As with the loaded broadcast, the current playlist is replaced before receivers are
     * notified.
     */
    private void broadcastPlaylistExpanded(
                    Playlist expandedPlaylist) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        setCurrentPlaylist(expandedPlaylist);

        intent.putExtra(EXTRA_PLAYLIST_ID,
                        expandedPlaylist.id);

        broadcaster.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(
                    String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_FILENAME, filename);

        broadcaster.sendBroadcast(intent);
    }

    /**
     * The status extra comes from the field; the filename and playlist id extras are added only
     * when they are non-null.
     */
    private void broadcastError(
                String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID,
                                            playlistId);
        }

        broadcaster.sendBroadcast(intent);
    }

}
