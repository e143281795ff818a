/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * records each step's status under one key in a private SharedPreferences file, and reports
 * outcomes through LocalBroadcastManager broadcasts. A static current playlist links the steps. A
 * load sets it. An expand uses it as the template and then replaces it with the expanded playlist.
 * A save writes whatever it holds. Cancel intents are caught in onStartCommand on the main thread,
 * which sets volatile flags that the worker checks after each load or expand. The static status
 * helpers read the persisted status, so other components can query progress without holding a
 * service instance.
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

public class Audio629708_PlaylistManager extends IntentService {

    /**
     * Every action and broadcast name is built from getPrefix(), so changing that prefix renames
     * all of them, including the broadcasts that receivers filter on.
     */
    private static final String ACTION_LOAD = getPrefix() + "action.LOAD";
    private static final String ACTION_EXPAND = getPrefix() + "action.EXPAND";
    private static final String ACTION_SAVE = getPrefix() + "action.SAVE";
    private static final String ACTION_CANCEL = getPrefix() + "action.CANCEL";

    public static final String BROADCAST_ERROR = getPrefix() + "broadcast.ERROR";
    public static final String BROADCAST_PLAYLIST_LOADED = getPrefix() + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = getPrefix() + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = getPrefix() + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";

    /**
     * Extra keys are full literals and are not derived from getPrefix().
     */
    public static final String EXTRA_FILENAME = "com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID = "com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_STATUS = "com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = "com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Private preferences file that holds the single "STATUS" key, written by putStatus and read
     * by readStatus.
     */
    private static final String PREFS_NAME = "com.rentafen.fayrouz.fai_rouz.Audio629708.PlaylistManager";

    /**
     * Equals 86,400,000, which still fits in an int, so the int multiplication does not overflow
     * before widening. It is the default maximum age when a load intent carries no max-age extra.
     */
    public static final long MILLISECS_PER_DAY = (1000 * 60 * 60 * 24);

    /**
     * Volatile because the worker thread writes it while onDestroy on the main thread reads it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set on the main thread by onStartCommand and read by the worker in onHandleIntent.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Static, so the playlist outlives this service instance and stays reachable through
     * getCurrentPlaylist while the process lives.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;

    public Audio629708_PlaylistManager() {
        super("Audio629708_PlaylistManager");
    }

    static android.content.Intent createLoadIntent(Context context,
                                                   String fileName) {

        android.content.Intent intent = new android.content.Intent(ACTION_LOAD, null, context,
                Audio629708_PlaylistManager.class);
        intent.putExtra(Audio629708_PlaylistManager.EXTRA_FILENAME, fileName);
        // A max age of 0 disables the staleness check in loadPlaylistFile, so a file built by this
        // helper loads however old it is. Without the extra, onHandleIntent would default to one
        // day.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (0L));
        return intent;
    }

    /**
     * Returns null on cancel, failure, staleness or I/O error. When the loader is cancelled,
     * status is left as the caller set it; when it failed, status becomes ERROR_LOADING.
     */
    private Playlist loadPlaylistFile(String fileName, long maxAgeMillis) {
        Playlist playlist = null;
        PlaylistStatus newStatus = PlaylistStatus.UNKNOWN;
        // Kept in a field so that onCancelled or onDestroy on the main thread can mark this loader
        // CANCELLED while load() runs.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before load(), so the time spent reading the file is not added
                // to the computed age.
                long now = System.currentTimeMillis();
                loader.load(this, fileName);
                if (loader.isCancelled() ||
                        loader.hasFailed()) {
                    playlist = null;
                    if (loader.hasFailed()) {
                        newStatus = PlaylistStatus.ERROR_LOADING;
                        setStatus(newStatus);
                    }
                } else {
                    long age = (now - loader.timestamp);
                    // For example, with maxAgeMillis 86,400,000 and a timestamp two days old, age
                    // is 172,800,000 and the playlist is STALE. A future timestamp gives a
                    // negative age and is also STALE. A maxAgeMillis of 0 or less accepts any age.
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        // the saved playlist is older than allowed
                        newStatus = PlaylistStatus.STALE;
                        setStatus(newStatus);
                        playlist = null;
                    } else {
                        playlist = loader.getPlaylist(this);
                        newStatus = PlaylistStatus.FRESH;
                        setStatus(newStatus);

                        // AudioService is notified here, before onHandleIntent updates
                        // currentPlaylist and sends BROADCAST_PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                newStatus = PlaylistStatus.NOT_FOUND;
                setStatus(newStatus);
            } catch (IOException e) {
                e.printStackTrace();
                newStatus = PlaylistStatus.ERROR_LOADING;
                setStatus(newStatus);
            }
        }
        return playlist;
    }

    /**
     * Works from any ContextWrapper, so callers outside the service can read progress.
     * Enum.valueOf throws IllegalArgumentException if the stored string is not a PlaylistStatus
     * name.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME,
                MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS",
                            PlaylistStatus.UNKNOWN.name())
            );
        }
        return status;
    }

    public static String getPrefix() {
        return "com.rentafen.fayrouz.fai_rouz.Audio629708.PlaylistManager.";
    }

    /**
     * Lets other code supply the template that ACTION_EXPAND reads from currentPlaylist.
     */
    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audio629708_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * A successful save returns early. A null playlist, a null or empty file name, or an
     * IOException all fall through to ERROR_SAVING and an error broadcast with no playlist id.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist != null &&
                fileName != null && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field. While status is SAVING, onDestroy leaves this loader
            // alone.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(fileName);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    /**
     * Updates the field and the preferences together. commit() writes synchronously, so a receiver
     * that calls readStatus after a following broadcast sees this value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus("STATUS", status);
    }

    private void broadcastPlaylistSaved(String fileName) {
        android.content.Intent intent = new android.content.Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(intent);
    }

    private void putStatus(String name, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME,
                MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(name, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends the current status field as EXTRA_STATUS, so callers must call setStatus before this
     * to tell receivers which failure happened.
     */
    private void broadcastError(String fileName, String playlistId) {
        android.content.Intent intent = new android.content.Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            intent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        boolean result = false;
        PlaylistStatus status = Audio629708_PlaylistManager.readStatus(context);
        if (status == PlaylistStatus.EXPANDING) {
            result = true;
        }
        return result;
    }

    /**
     * True only for LOADING or EXPANDING as last persisted. A value left behind after the process
     * dies is still reported.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        boolean result = false;
        PlaylistStatus status = Audio629708_PlaylistManager.readStatus(context);
        if (status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING) {
            result = true;
        }
        return result;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        boolean result = false;
        PlaylistStatus status = Audio629708_PlaylistManager.readStatus(context);
        if (status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING) {
            result = true;
        }
        return result;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before any intent is delivered, so every broadcast helper can rely on
        // broadcastManager being set.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While SAVING, the loader is the one writing the file and is not marked cancelled. In
        // every other state, a pending or running loader is marked CANCELLED. A pending or running
        // expander is always cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null &&
                    (loader.isPending() || loader.isRunning()) ) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null &&
                (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(android.content.Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted first so that isLoadingOrExpanding reports true for the
                // whole load.
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        MILLISECS_PER_DAY);
                if (fileName == null ||
                    "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                } else {
                    Playlist playlist = loadPlaylistFile(fileName, maxAgeMillis);
                    // cancelled is only ever set to true, so once a cancel arrives, every later
                    // load handled by this instance also ends here. An expander left cancelled by
                    // an earlier expand has the same effect.
                    if (cancelled ||
                            (loader != null && loader.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } else {
                        // A loaded playlist becomes the current one, which an ACTION_EXPAND or
                        // ACTION_SAVE handled later will then use.
                        if (playlist != null) {
                            if (playlist != null) {
                                android.content.Intent intent2 = new android.content.Intent();
                                intent2.setAction(BROADCAST_PLAYLIST_LOADED);
                                intent2.addCategory(android.content.Intent.CATEGORY_DEFAULT);
                                currentPlaylist = playlist;
                                intent2.putExtra(EXTRA_FILENAME, fileName);
                                intent2.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(intent2);
                            }
                        } else {
                            android.content.Intent intent2 = new android.content.Intent();
                            intent2.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            intent2.addCategory(android.content.Intent.CATEGORY_DEFAULT);
                            // Status lets receivers tell STALE, NOT_FOUND and ERROR_LOADING
                            // apart.
                            intent2.putExtra(EXTRA_STATUS, status.name());
                            intent2.putExtra(EXTRA_FILENAME, fileName);
                            broadcastManager.sendBroadcast(intent2);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Expansion needs a template in currentPlaylist, either from an earlier load or
                // from setCurrentPlaylist. Without one, it ends with ERROR_EXPANDING and an error
                // broadcast that carries neither file name nor id.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                Playlist templatePlaylist = currentPlaylist;
                if (templatePlaylist != null) {
                    String orig_playlist_id = templatePlaylist.id;
                    // The four resource ids default to 0, which is never a valid resource id, so
                    // Resources.getStringArray would throw NotFoundException for any id that is
                    // missing.
                    final int files = intent.getIntExtra(EXTRA_FILES_RES_ID,
                            0);
                    final int titles = intent.getIntExtra(EXTRA_TITLES_RES_ID,
                            0);
                    final int descriptions = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,
                            0);
                    final int trackTypes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,
                            0);
                    final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                    boolean saveAfterExpanding = false;
                    // A null file name passes this test. For example, with no filename extra and
                    // SAVE_AFTER_EXPANDING true, savePlaylist(playlist, null) runs and reports
                    // ERROR_SAVING with a null file name.
                    if (!"".equals(fileName)) {
                        saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
                                false);
                    }
                    // A cancel that arrived before expansion starts is reported here. The status
                    // check below keeps it from being reported a second time.
                    if (cancelled) {
                        playlist = null;
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, templatePlaylist.id);
                    } else if (templatePlaylist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // Stored in the field so that onCancelled can cancel the build. It
                            // copies the template's id, name and metadata, then adds tracks from
                            // the four resource string arrays.
                            expander = new Playlist.PlaylistExpander(templatePlaylist.id,
                                    templatePlaylist.name);
                            if (expander != null) {
                                String[] files_ = res.getStringArray(files);
                                String[] titles_ = res.getStringArray(titles);
                                String[] descriptions_ =
                                        res.getStringArray(descriptions);
                                String[] trackTypes_ = res.getStringArray(trackTypes);
                                expander.source = templatePlaylist.source;
                                expander.description = templatePlaylist.description;
                                expander.title = templatePlaylist.title;
                                expander.category = templatePlaylist.category;
                                playlist = expander.addTracks(files_, titles_,
                                        descriptions_, trackTypes_).build();
                            }
                        }
                    }
                    // The order matters. An early cancel is already reported, a cancel during the
                    // build is reported next, and only then is a null result treated as an
                    // expansion error.
                    if (status == PlaylistStatus.CANCELLED_EXPANDING) {
                        // Already reported above.
                    } else if (expander != null &&
                            expander.isCancelled()) {
                        playlist = null;
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, orig_playlist_id);
                    } else if (playlist != null) {
                        // EXPANDED is persisted before AudioService and receivers are told.
                        // currentPlaylist is then replaced, so a later ACTION_SAVE writes the
                        // expanded playlist rather than the template.
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist.
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            android.content.Intent intent2 = new android.content.Intent();
                            intent2.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            intent2.addCategory(android.content.Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            intent2.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(intent2);
                        }
                        // Runs after the expanded broadcast, so status moves on from EXPANDED to
                        // SAVING and then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, fileName);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, orig_playlist_id);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever currentPlaylist holds at this point. If it is null, the result is
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, fileName);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(android.content.Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // onStartCommand runs on the main thread before the intent is queued, so a cancel can
            // reach the loader or expander while the worker is still busy with an earlier intent.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                onCancelled();
            }
        }
        // The cancel intent is still queued through super and later reaches the empty
        // ACTION_CANCEL branch in onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Marks the loader's state directly rather than through a method, and cancels the expander.
     * stopSelf() then asks the system to stop the service, and onDestroy repeats the cancellation
     * for whatever is still pending or running.
     */
    private void onCancelled() {
        if (loader != null) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null) {
            expander.cancel();
        }
        stopSelf();
    }

}
