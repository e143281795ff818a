/*
 * An IntentService that loads, expands and saves a playlist on its worker thread. It reports each
 * outcome with a local broadcast and mirrors its progress status into a private shared-preferences
 * file. Queued intents reach onHandleIntent one at a time: LOAD goes through loadPlaylist, EXPAND
 * builds a new playlist from four resource string arrays using the static current playlist as its
 * source, and SAVE writes the current playlist through savePlaylist. Cancellation arrives on the
 * main thread in onStartCommand, which sets a volatile flag and cancels the volatile loader and
 * expander so the worker thread sees it. The static currentPlaylist outlives service instances,
 * and static helpers read the stored status so other components can query progress.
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

public class Audio629674_PlaylistManager extends IntentService {
    // -----------------------------
    // Constants.
    // -----------------------------

    // Broadcast action types.
    static final String ACTION_PREFIX = "com.rentafen.fayrouz.fai_rouz.Audio629674.PlaylistManager.";
    static final String BROADCAST = "broadcast";
    /**
     * Broadcast actions are ACTION_PREFIX plus "broadcast." plus a name, so BROADCAST_ERROR ends
     * in "broadcast.ERROR", while request actions use the "action." segment instead.
     */
    static final String BROADCAST_PREFIX = ACTION_PREFIX + BROADCAST + ".";

    // Template used to build the intent category.
    private static final String CATEGORY_TEMPLATE = "android.intent.category.%s";

    // Shared preferences key of the status.
    static final String STATUS = "STATUS";

    // Intent keys.
    static final String EXTRA = "extra";
    /**
     * Extra keys use their own prefix, which lacks the Audio629674 segment found in ACTION_PREFIX,
     * so receivers must use these constants rather than derive keys from the action prefix.
     */
    static final String EXTRA_PREFIX = "com.rentafen.fayrouz.fai_rouz.PlaylistManager." + EXTRA + ".";
    static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";

    static final String ACTION = "action";
    static final String ACTION_TYPE_PREFIX = ACTION_PREFIX + ACTION + ".";
    static final String LOAD = "LOAD";
    static final String ACTION_LOAD = ACTION_TYPE_PREFIX + LOAD;
    static final String SAVE = "SAVE";
    static final String EXPAND = "EXPAND";
    static final String CANCEL = "CANCEL";
    static final String ACTION_SAVE = ACTION_TYPE_PREFIX + SAVE;
    static final String ACTION_EXPAND = ACTION_TYPE_PREFIX + EXPAND;
    static final String ACTION_CANCEL = ACTION_TYPE_PREFIX + CANCEL;

    /**
     * Puts an explicit max age of 0, which loadPlaylist treats as "skip the age check"; a LOAD
     * intent built without this extra gets the one-day default in onHandleIntent instead.
     */
    static Intent buildLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio629674_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // MAX_AGE == 0 means "we don't care how old the file is".
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    static final String PLAYLIST_EXPANDED = "PLAYLIST_EXPANDED";
    static final String PLAYLIST_NOT_LOADED = "PLAYLIST_NOT_LOADED";
    static final String PLAYLIST_SAVED = "PLAYLIST_SAVED";
    static final String PLAYLIST_LOADED = "PLAYLIST_LOADED";
    static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + PLAYLIST_LOADED;
    static final String BROADCAST_SAVED = BROADCAST_PREFIX + PLAYLIST_SAVED;
    static final String BROADCAST_EXPANDED = BROADCAST_PREFIX + PLAYLIST_EXPANDED;
    static final String BROADCAST_NOT_LOADED = BROADCAST_PREFIX + PLAYLIST_NOT_LOADED;

    static final String DEFAULT = "DEFAULT";
    /**
     * Formats to "android.intent.category.DEFAULT", which every broadcast adds so receivers
     * filtering on that category match.
     */
    static final String CATEGORY_DEFAULT = String.format(CATEGORY_TEMPLATE, DEFAULT);

    // Shared prefs.
    static final String SHARED_PREFS = ACTION_PREFIX.substring(0,  ACTION_PREFIX.length() - 1);

    // Loader.
    private volatile Playlist.PlaylistLoader loader;

    // Expander.
    private volatile Playlist.PlaylistExpander expander;

    // -----------------------------
    // Member variables.
    // -----------------------------
    // Current status, mirrored to the shared preferences.
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // Current playlist.
    private static Playlist currentPlaylist;

    // Send broadcasts using this manager to avoid interference from
    // any other apps targeting the same broadcast.
    private LocalBroadcastManager localBroadcastManager;

    // Set to true if we should stop.
    private volatile boolean cancelled;

    /**
     * The name given to IntentService names its worker thread.
     */
    public Audio629674_PlaylistManager() {
        super("Audio629674_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Get an instance of the local broadcast manager.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * The loader is stopped by writing its state directly, and only when no save is running, so a
     * half-written file is not left behind; the expander is cancelled whenever it is pending or
     * running.
     */
    @Override
    public void onDestroy() {
        // Stop a load in progress, but never interrupt a save.
        if (status != PlaylistStatus.SAVING && loader != null) {
            if (loader.isPending() || loader.isRunning()) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so CANCEL takes effect at once
        // instead of waiting behind earlier queued work in onHandleIntent.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // Tell loaders that they were cancelled.
            cancelled = true;
            // Now, try to stop loaders.
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // Force a stop on this service.
            this.stopSelf();
        }
        // CANCEL intents are still queued here and later reach the empty CANCEL branch of
        // onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before the filename is checked, so isLoadingOrExpanding
                // reports true for the whole request.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // The loader may have been cancelled from onStartCommand while load ran, so
                    // cancellation is checked after the call; it overrides whatever status
                    // loadPlaylist set.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                    // A null playlist means not found, stale or failed; the NOT_LOADED broadcast
                    // carries the status loadPlaylist set, such as STALE or NOT_FOUND, so
                    // receivers can tell which.
                    if (playlist != null) {
                        broadcastLoaded(playlist, filename);
                    } else {
                        Intent localIntent = new Intent();
                        localIntent.setAction(BROADCAST_NOT_LOADED);
                        localIntent.addCategory(CATEGORY_DEFAULT);
                        localIntent.putExtra(EXTRA_STATUS, status.name());
                        localIntent.putExtra(EXTRA_FILENAME, filename);
                        localBroadcastManager.sendBroadcast(localIntent);
                    }
                } else {
                    // Reached for a missing or empty filename; the error broadcast then has no
                    // filename extra when it was null.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // The static source is read once, so a concurrent setCurrentPlaylist cannot swap
                // it partway through the expansion.
                Playlist sourcePlaylist = currentPlaylist;
                Playlist playlist = null;
                String playlistId = null;
                String filename;
                boolean save = false;
                if (sourcePlaylist != null) {
                    playlistId = sourcePlaylist.id;
                    // Each id defaults to 0 when its extra is missing, and
                    // Resources.getStringArray throws Resources.NotFoundException for an id it
                    // cannot find, so callers must supply all four ids.
                    int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    // Figure out if we're supposed to save afterward.
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test; savePlaylist then rejects it and reports
                    // ERROR_SAVING.
                    save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Resources resources;
                    // Checked before any resource work, so a CANCEL that arrived earlier skips the
                    // arrays entirely.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                        return;
                    } else if (sourcePlaylist != null && (resources = getResources()) != null) {
                            // Get the playlist expander using the playlist info.
                            expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
                            // Expand with the resource arrays and build the playlist.
                            if (expander != null) {
                                // The four arrays are read from resources and handed together to
                                // addTracks.
                                String[] itemFiles = resources.getStringArray(filesId);
                                String[] itemTitles = resources.getStringArray(titlesId);
                                String[] itemDescriptions = resources.getStringArray(descriptionsId);
                                String[] itemTrackTypes = resources.getStringArray(trackTypesId);
                                // Metadata is copied from the source, and the id and name were
                                // passed to the constructor, so the expanded playlist keeps the
                                // source's identity.
                                expander.description = sourcePlaylist.description;
                                expander.image = sourcePlaylist.image;
                                expander.author = sourcePlaylist.author;
                                expander.category = sourcePlaylist.category;

                                playlist = expander
                                        .addTracks(itemFiles, itemTitles, itemDescriptions, itemTrackTypes)
                                        .build();
                            }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // The expander can be cancelled from onStartCommand or onDestroy while addTracks
                // or build runs, so this is checked before the result is used.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                // AudioService is told before the broadcast, and broadcastExpanded also replaces
                // currentPlaylist; an optional save then moves the status through SAVING to SAVED
                // and sends a second broadcast.
                if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(playlist);
                    broadcastExpanded(playlist);

                    if (save) {
                        savePlaylist(playlist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVING is stored first so onDestroy leaves the loader running during the write.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever currentPlaylist holds; if it is null, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    // Load the file.
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        // Stored in the field so onStartCommand and onDestroy can reach and cancel it from other
        // threads.
        loader = new Playlist.PlaylistLoader();
        if (loader == null) {
            return playlist;
        }
        try {
            // The time is taken before load, so the time spent loading does not add to the file's
            // age.
            long now = System.currentTimeMillis();
            loader.load(this, filename);
            // Cancelled or failed.
            if (loader.isCancelled() || loader.hasFailed()) {
                // Only a failure sets ERROR_LOADING; a cancellation leaves LOADING so
                // onHandleIntent can set CANCELLED_LOADING.
                if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return playlist;
            }
            // Check file age.
            long fileAge = (now - loader.timestamp);
            if (maxAgeMillisecs > 0L && (fileAge < 0 || fileAge > maxAgeMillisecs)) {
                setStatus(PlaylistStatus.STALE);
            } else {
                playlist = loader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // currentPlaylist is not set here; broadcastLoaded sets it after this returns.
                AudioService.onPlaylistLoaded(playlist);
            }
        } catch (FileNotFoundException ferr) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException ioerr) {
            ioerr.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Reads the file written by saveStatus, so any context can query progress without the service
     * running; PlaylistStatus.valueOf throws IllegalArgumentException for a stored name that is
     * not a constant.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPrefs = contextWrapper.getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            // Read the status saved by us in a Shared Preferences file, key = STATUS.
            if (sharedPrefs.contains(Audio629674_PlaylistManager.STATUS)) {
                String storedStatus = sharedPrefs.getString(Audio629674_PlaylistManager.STATUS, PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(storedStatus);
            }
        }
        return status;
    }

    /**
     * Sets the source used by later EXPAND and SAVE requests.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        Audio629674_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * A new loader wrapping the playlist replaces the loader field, so onDestroy sees it while
     * SAVING. Invalid input or an IOException both end in ERROR_SAVING and an error broadcast that
     * includes the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean saved = false;
        if (playlist != null && filename != null && !"".equals(filename)) {
            // Save the final playlist to a file.
            setStatus(PlaylistStatus.SAVING);

            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                saved = true;
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (saved) {
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
            }
        }
        if (!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    // -----------------------------
    // Set the status and save it to a shared pref.
    // -----------------------------
    private void setStatus(PlaylistStatus status) {
        // The field feeds the status extra of the broadcasts, while the stored copy serves the
        // static query helpers.
        this.status = status;
        saveStatus(STATUS, status);
    }

    // -----------------------------
    // Save something to a shared pref.
    // -----------------------------
    private void saveStatus(String key, PlaylistStatus status) {
        // Shared preferences file named after this service.
        SharedPreferences sharedPrefs = getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            // Open an editor if one is available.
            SharedPreferences.Editor sharedEditor = sharedPrefs.edit();
            if (sharedEditor != null) {
                sharedEditor.putString(key, status.name());

                // commit writes synchronously, so the new status is on disk before any broadcast
                // that follows, and receivers calling readStatus see it.
                sharedEditor.commit();
            }
        }
    }

    // -----------------------------
    // Broadcasts.
    // -----------------------------

    // Broadcast that a playlist was loaded.
    private void broadcastLoaded(Playlist playlist, String filename) {
        if (playlist != null) {
            // Send a message back to the receiver, including
            // the filename and playlist id.
            Intent localIntent = new Intent();
            localIntent.setAction(BROADCAST_PLAYLIST_LOADED);
            localIntent.addCategory(CATEGORY_DEFAULT);
            // currentPlaylist is replaced before sending, so receivers calling getCurrentPlaylist
            // get the newly loaded playlist.
            currentPlaylist = playlist;
            localIntent.putExtra(EXTRA_FILENAME, filename);
            localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            // Actually send the broadcast.
            localBroadcastManager.sendBroadcast(localIntent);
        }
    }

    // Broadcast that a playlist was saved.
    private void broadcastSaved(String filename) {
        // Send a message back to the receiver, passing the filename.
        Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_SAVED);
        localIntent.addCategory(CATEGORY_DEFAULT);
        localIntent.putExtra(EXTRA_FILENAME, filename);
        // Actually send the broadcast.
        localBroadcastManager.sendBroadcast(localIntent);
    }

    // Broadcast and store that a playlist was expanded.
    private void broadcastExpanded(Playlist expandedPlaylist) {
        if (expandedPlaylist != null) {
            // Send a message back to the receiver, passing the playlist id.
            Intent localIntent = new Intent();
            localIntent.setAction(Audio629674_PlaylistManager.BROADCAST_EXPANDED);
            localIntent.addCategory(Audio629674_PlaylistManager.CATEGORY_DEFAULT);
            // As with loading, the expanded playlist becomes current before receivers are
            // notified.
            currentPlaylist = expandedPlaylist;
            localIntent.putExtra(Audio629674_PlaylistManager.EXTRA_PLAYLIST_ID, expandedPlaylist.id);
            // Actually send the broadcast.
            localBroadcastManager.sendBroadcast(localIntent);
        }
    }

    /**
     * The status extra lets receivers tell a cancellation from an error; filename and playlist id
     * are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        // Send a message back to the receiver, passing the status.
        Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_ERROR);
        localIntent.addCategory(CATEGORY_DEFAULT);
        localIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            localIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        // Actually send the broadcast.
        localBroadcastManager.sendBroadcast(localIntent);
    }

    // -----------------------------
    // Static accessors for member variables.
    // -----------------------------
    static Playlist getCurrentPlaylist() {
        // Returns the last playlist set by a load, an expansion or setCurrentPlaylist, possibly
        // null.
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper ctx) {
        // Reads the stored status, which stays EXPANDING only until the next setStatus.
        boolean value = false;
        PlaylistStatus status = readStatus(ctx);
        if (status == PlaylistStatus.EXPANDING) {
            value = true;
        }
        return value;
    }

    // -----------------------------
    // Is something loading or expanding?
    // -----------------------------
    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
        // True only for the two in-progress states LOADING and EXPANDING.
        boolean value = false;
        PlaylistStatus status = readStatus(ctx);
        if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) {
            value = true;
        }
        return value;
    }

    // -----------------------------
    // Is something saving or expanding?
    // -----------------------------
    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        // True while a save or expansion is in progress, including an expansion that will save
        // afterward.
        boolean value = false;
        PlaylistStatus status = readStatus(ctx);
        if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) {
            value = true;
        }
        return value;
    }
}
