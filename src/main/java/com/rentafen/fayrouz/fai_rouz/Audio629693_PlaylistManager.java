/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. Progress is kept as a PlaylistStatus in a field
 * and also committed to shared preferences, so other components can read it through the static
 * getStatus helpers without binding. A load stores its result in the static loaded playlist.
 * Expand and save both read that stored playlist, so they only succeed after a load or a
 * setLoadedPlaylist call. Cancel requests are caught in onStartCommand before queueing, so they
 * can interrupt the loader or expander that is running.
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
public class Audio629693_PlaylistManager extends IntentService {

    /**
     * Action prefix; BROADCAST_PREFIX is built from it through getActionPrefix, so every broadcast
     * action reads ACTION_PREFIX + "broadcast." + a name.
     */
    private static final String ACTION_PREFIX =
            "com.rentafen.fayrouz.fai_rouz.Audio629693.PlaylistManager.";
    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    /**
     * Acted on only in onStartCommand; when a cancel intent later reaches onHandleIntent, its
     * branch does nothing.
     */
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    public static final String EXTRA_FILENAME =
            "com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.FILENAME";
    /**
     * Read as a long. A value of zero or below turns off the staleness check in loadPlaylist,
     * because stale requires maxAgeInMilliseconds > 0.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS =
            "com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * The four resource-id extras are read with a default of 0 and passed straight to
     * Resources.getStringArray during an expand.
     */
    public static final String EXTRA_FILES_RES_ID =
            "com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID =
            "com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Honoured only when the filename extra is not the empty string; a null filename still passes
     * that test and is then rejected by savePlaylist.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String BROADCAST_PREFIX =
            getActionPrefix() + "broadcast.";
    public static final String BROADCAST_PLAYLIST_LOADED =
            BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
            BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED =
            BROADCAST_PREFIX + "PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED =
            BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_ERROR =
            BROADCAST_PREFIX + "ERROR";
    /**
     * Outgoing extras: the playlist's id, and the name() of the current status on error and
     * not-loaded broadcasts.
     */
    public static final String EXTRA_PLAYLIST_ID =
            "com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS =
            "com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.STATUS";

    /**
     * Static, so it outlives a single service instance within the process. Successful loads and
     * expands write it; expand and save read it.
     */
    private static Playlist loadedPlaylist = null;
    /**
     * Last status set. broadcastError reads this field, so setStatus must run before
     * broadcastError for the broadcast to carry the new value.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Volatile because onStartCommand and onDestroy read these on the main thread while the worker
     * thread replaces them.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Set by a cancel request; checked after a load and before an expand builds its playlist.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcaster;

    /**
     * The string names the worker thread that IntentService creates.
     */
    public Audio629693_PlaylistManager() {
        super("Audio629693_PlaylistManager");
    }


    /**
     * Returns null when the file is missing, unreadable, stale, cancelled or failed. Only a fresh
     * read produces a playlist. If the loader is cancelled without throwing, the status is left
     * as the caller set it; if it fails without throwing, the status becomes ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeInMilliseconds) {
        // Example of the staleness test: timeNow 100000000, loader.timestamp 10000000, max age
        // 86400000 gives an age of 90000000, which is above the limit, so the status becomes STALE
        // and null is returned. A timestamp later than timeNow gives a negative age, which also
        // counts as stale.
        Playlist playlist = null;
        // Stored in the field before load starts, so a cancel arriving on the main thread can mark
        // this loader CANCELLED while it reads.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before the read, so the age is measured from when the request started and
                // not from when the read finished.
                long timeNow = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long ageInMilliseconds = timeNow - loader.timestamp;
                    boolean stale = maxAgeInMilliseconds > 0
                            && (ageInMilliseconds < 0 ||
                            ageInMilliseconds > maxAgeInMilliseconds);
                    if (stale) {
                        this.setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        playlist = loader.getPlaylist(this);
                        this.setStatus(PlaylistStatus.FRESH);
                        // AudioService hears of the playlist here, before onHandleIntent checks
                        // for cancellation and stores it with setLoadedPlaylist.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
                else if (!loader.isCancelled()) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException e) {
                this.setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * A null playlist, or a null or empty filename, gives ERROR_SAVING and an error broadcast that
     * carries the filename when it is non-null. Otherwise the status goes to SAVING, then SAVED or
     * ERROR_SAVING, with a matching broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
        else {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field with one that wraps the playlist. onDestroy leaves the
            // loader alone while the status is SAVING, so teardown does not cancel this write.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    this.broadcastPlaylistSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }


    /**
     * The field is set first, then the value is committed to preferences, so in-process broadcasts
     * and cross-component readers see the same status.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus("STATUS", status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(Audio629693_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(Audio629693_PlaylistManager.EXTRA_FILENAME, filename);
        this.broadcaster.sendBroadcast(broadcastIntent);
    }

    /**
     * EXTRA_STATUS always carries the current status field; the filename and playlist id are added
     * only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(Audio629693_PlaylistManager.BROADCAST_PLAYLIST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(Audio629693_PlaylistManager.EXTRA_STATUS,
                status.name());
        if (filename != null) {
            broadcastIntent.putExtra(Audio629693_PlaylistManager.EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(Audio629693_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
        }
        this.broadcaster.sendBroadcast(broadcastIntent);
    }

    /**
     * commit() writes synchronously on the calling worker thread. The preference file name must
     * match the one getStatus reads.
     */
    private void saveStatus(final String KEY, final PlaylistStatus STATUS) {
        SharedPreferences preferences = getSharedPreferences(
                "com.rentafen.fayrouz.fai_rouz.Audio629693.PlaylistManager",
                Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(KEY, STATUS.name());
                editor.commit();
            }
        }
    }

    /**
     * Creates an intent that loads the given playlist file regardless of its age.
     */
    static Intent createLoadIntent(Context context, String filename) {
        // A max age of 0 disables the staleness check, so any readable file is loaded whatever its
        // timestamp.
        Intent intent = new Intent(Audio629693_PlaylistManager.ACTION_LOAD, null,
                context, Audio629693_PlaylistManager.class);
        intent.putExtra(Audio629693_PlaylistManager.EXTRA_FILENAME, filename);
        intent.putExtra(Audio629693_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * This method is invoked on the worker thread with a request to process.
     * Only one Intent is processed at a time, but the processing happens on a
     * worker thread that runs independently from other application logic.
     * So, if this code takes a long time, it will hold up other requests to
     * the same IntentService, but it will not hold up anything else.
     * When all requests have been handled, the IntentService stops itself.
     *
     * @param intent The value passed to {@link
     *               android.content.Context#startService(Intent)}.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // The three locals collect what the chosen branch produces so the result and error
        // broadcasts can use them.
        Playlist playlist = null;
        String filename = null;
        String playlistId = null;
        if (intent != null) {
            final String ACTION = intent.getAction();
            if (Audio629693_PlaylistManager.ACTION_LOAD.equals(ACTION)) {
                // LOADING is recorded before the filename is validated, so status readers see
                // activity right away.
                this.setStatus(PlaylistStatus.LOADING);
                filename = intent.getStringExtra(Audio629693_PlaylistManager.EXTRA_FILENAME);
                // defaults to one day
                long maxAge = intent.getLongExtra(Audio629693_PlaylistManager.EXTRA_MAX_AGE_MILLISECS,
                        86400000L);
                if (filename == null || "".equals(filename)) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    playlist = loadPlaylist(filename, maxAge);
                    // Any of the three cancel signals wins over whatever loadPlaylist returned: a
                    // playlist it read is discarded, and the status it set is overwritten with
                    // CANCELLED_LOADING.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist != null) {
                        // Stored statically so later EXPAND and SAVE requests operate on this
                        // playlist.
                        Audio629693_PlaylistManager.setLoadedPlaylist(playlist);
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(Audio629693_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(Audio629693_PlaylistManager.EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(Audio629693_PlaylistManager.EXTRA_PLAYLIST_ID,
                                playlist.id);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                    else {
                        // The status here can be STALE, NOT_FOUND or ERROR_LOADING, also when the
                        // loader failed without throwing.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(Audio629693_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(Audio629693_PlaylistManager.EXTRA_STATUS,
                                status.name());
                        broadcastIntent.putExtra(Audio629693_PlaylistManager.EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                }
            }
            else if (Audio629693_PlaylistManager.ACTION_EXPAND.equals(ACTION)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Without a stored playlist, expanding fails at once with ERROR_EXPANDING and an
                // error broadcast that has no filename or id.
                Playlist playlistToExpand = Audio629693_PlaylistManager.getLoadedPlaylist();
                if (playlistToExpand != null) {
                    playlistId = playlistToExpand.id;
                    // A missing id extra becomes 0, which is not a resource Resources can resolve,
                    // so getStringArray throws Resources.NotFoundException. Callers must therefore
                    // pass all four ids.
                    int filesResId =
                            intent.getIntExtra(Audio629693_PlaylistManager.EXTRA_FILES_RES_ID, 0);
                    int titlesResId =
                            intent.getIntExtra(Audio629693_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId =
                            intent.getIntExtra(Audio629693_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId =
                            intent.getIntExtra(Audio629693_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(Audio629693_PlaylistManager.EXTRA_FILENAME);
                    // Example: filename "" gives false whatever the flag says. A null filename
                    // makes "".equals return false, so the flag alone decides, and savePlaylist
                    // later reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(
                            Audio629693_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);
                    // A cancel that arrived before building returns early; the status and
                    // broadcast that follow are skipped.
                    if (cancelled) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlistToExpand.id);
                        return;
                    } else if (playlistToExpand != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Assigned to the field before building, so onStartCommand or
                            // onDestroy can call cancel on it mid-build. The id and name go to the
                            // constructor, and the next lines copy the remaining metadata from the
                            // stored playlist.
                            expander = new Playlist.PlaylistExpander(playlistToExpand.id,
                                    playlistToExpand.name);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions =
                                        resources.getStringArray(descriptionsResId);
                                String[] trackTypes =
                                        resources.getStringArray(trackTypesResId);
                                expander.description = playlistToExpand.description;
                                expander.category = playlistToExpand.category;
                                expander.author = playlistToExpand.author;
                                expander.title = playlistToExpand.title;
                                // The four arrays are handed to addTracks together, and build()
                                // produces the expanded playlist.
                                playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Cancellation seen during the build takes priority, even when build()
                    // returned a playlist.
                    if (expander != null && expander.isCancelled()) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlistId);
                    }
                    else if (playlist != null) {
                        this.setStatus(PlaylistStatus.EXPANDED);
                        // The service is told about the expanded playlist. The
                        // expanded result replaces the static playlist on the next lines.
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            Audio629693_PlaylistManager.setLoadedPlaylist(playlist);
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(
                                    Audio629693_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra(Audio629693_PlaylistManager.EXTRA_PLAYLIST_ID,
                                    playlist.id);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                        // The save runs after the EXPANDED broadcast, so the status moves on to
                        // SAVING and then SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                        this.broadcastError(null, playlistId);
                    }
                } else {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                }
            }
            else if (Audio629693_PlaylistManager.ACTION_SAVE.equals(ACTION)) {
                // Writes the stored playlist; if none has been loaded, savePlaylist reports
                // ERROR_SAVING.
                this.setStatus(PlaylistStatus.SAVING);
                this.savePlaylist(Audio629693_PlaylistManager.getLoadedPlaylist(),
                        intent.getStringExtra(Audio629693_PlaylistManager.EXTRA_FILENAME));
            }
            else if (Audio629693_PlaylistManager.ACTION_CANCEL.equals(ACTION)) {
                // cancellation is handled in onStartCommand()
            }
        }
    }

    /**
     * Handles cancel requests right away, before they are queued for the
     * worker thread, by stopping the running loader or expander.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread while the worker may be busy, so cancellation takes effect
        // during a running load or expand instead of waiting behind it in the queue. The cancel
        // intent is still passed to super and queued, and its branch in onHandleIntent does
        // nothing.
        if (intent != null) {
            final String ACTION = intent.getAction();
            if (Audio629693_PlaylistManager.ACTION_CANCEL.equals(ACTION)) {
                cancelled = true;
                if (loader != null) {
                    // The loader is cancelled by setting its state field directly, while the
                    // expander is cancelled through its cancel() method.
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping leads to onDestroy, which cancels a loader or expander that is still
                // pending or running.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Called by the system to notify a Service that it is no longer used and is being removed.  The
     * service should clean up any resources it holds (threads, registered
     * receivers, etc) at this point.  Upon return, there will be no more calls
     * in to this Service object and it is effectively dead.  Do not call this method directly.
     */
    @Override
    public void onDestroy() {
        // The SAVING check keeps a save in progress from being cancelled through the shared loader
        // field; the expander check below has no such exception.
        if (status != PlaylistStatus.SAVING &&
                loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Also used in the static initialiser of BROADCAST_PREFIX, where ACTION_PREFIX, a compile-time
     * constant, is already set.
     */
    public static String getActionPrefix() {
        return Audio629693_PlaylistManager.ACTION_PREFIX;
    }

    /**
     * Called by the system when the service is first created.  Do not call this method directly.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast goes through this instance, so it must be set here before any request is
        // handled.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Can be called from any ContextWrapper. It returns UNKNOWN when no status has been committed
     * yet. The stored string is always a name() written by setStatus, so valueOf maps it back to
     * the same constant.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = contextWrapper.getSharedPreferences(
                "com.rentafen.fayrouz.fai_rouz.Audio629693.PlaylistManager",
                Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains("STATUS")) {
            status = PlaylistStatus.valueOf(preferences.getString("STATUS",
                    PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * True for SAVING or EXPANDING as last committed; any other status, including UNKNOWN, gives
     * false.
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        boolean isSavingOrExpanding = false;
        PlaylistStatus status = Audio629693_PlaylistManager.getStatus(contextWrapper);
        if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) {
            isSavingOrExpanding = true;
        }
        return isSavingOrExpanding;
    }

    /**
     * True for LOADING or EXPANDING as last committed to preferences.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        boolean isLoadingOrExpanding = false;
        PlaylistStatus status = Audio629693_PlaylistManager.getStatus(contextWrapper);
        if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) {
            isLoadingOrExpanding = true;
        }
        return isLoadingOrExpanding;
    }

    /**
     * Reads the persisted status, so it reflects the last committed value and not the service's
     * in-memory field.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return Audio629693_PlaylistManager.getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }


    /**
     * Returns whatever a load or expand stored last, or null before any has succeeded.
     */
    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * Called from the worker thread after a load or an expand succeeds; it also lets other code
     * seed the playlist that expand and save operate on.
     */
    static void setLoadedPlaylist(Playlist playlist) {
        Audio629693_PlaylistManager.loadedPlaylist = playlist;
    }
}
