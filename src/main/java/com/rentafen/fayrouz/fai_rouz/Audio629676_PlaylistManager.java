/*
 * Runs playlist work (loading a playlist file, expanding the current playlist with tracks from
 * resource arrays, and saving it) one queued intent at a time on the IntentService worker thread.
 * Each step records a PlaylistStatus in shared preferences, so the static readStatus helpers can
 * report progress without a service instance, and announces its outcome through local broadcasts.
 * The loaded or expanded result is kept in a static field that EXPAND and SAVE read later, so a
 * LOAD (or setCurrentPlaylist) must precede them. A CANCEL intent is intercepted in onStartCommand
 * on the main thread, where it flags cancellation and cancels the loader or expander the worker
 * thread may be running.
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
 * Class for performing operations on a playlist in the background.
 */
public class Audio629676_PlaylistManager extends IntentService {

    // Needed for sending local broadcasts
    private LocalBroadcastManager broadcastManager;

    /**
     * Every intent action and broadcast action is this prefix plus a suffix, e.g. prefix +
     * "action.LOAD", so senders and receivers must build names the same way.
     */
    public static String getActionPrefix() {
        return "com.rentafen.fayrouz.fai_rouz.Audio629676.PlaylistManager.";
    }

    /**
     * Mirrors the last value passed to setStatus; volatile because the worker thread writes it
     * while onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static so the playlist outlives each service instance; LOAD and EXPAND replace it, and
     * EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Held in fields rather than locals so onStartCommand and onDestroy, on the main thread, can
     * cancel the operation the worker thread is running.
     */
    private volatile Playlist.PlaylistLoader loader = null;
    private volatile Playlist.PlaylistExpander builder = null;

    /**
     * Set only by a CANCEL command and never cleared, so it stays true for the rest of this
     * service instance.
     */
    private volatile boolean cancelled = false;

    /**
     * The name passed to the superclass names the worker thread.
     */
    public Audio629676_PlaylistManager() {
        super("Audio629676_PlaylistManager");
    }

    /**
     * Creates an intent for loading a playlist.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context, Audio629676_PlaylistManager.class);
        intent.putExtra("com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.FILENAME", filename);
        // A max age of 0 turns off the staleness test in loadPlaylist (it requires maxAgeMilliSecs
        // > 0), so a file with any timestamp is accepted.
        intent.putExtra("com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Load the playlist.
     * @param filename filename of the playlist file
     * @return the loaded playlist, or null if nothing was loaded
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        Playlist playlist = null;
        // Stored in the field before load() starts so a concurrent CANCEL can mark it cancelled
        // mid-load.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            boolean done = false;
            try {
                long loadBegin = System.currentTimeMillis();
                loader.load(this, filename);
                // A loader that is cancelled or failed after open skips reading, and null is
                // returned. A failed one sets ERROR_LOADING.
                done = loader.isCancelled() || loader.hasFailed();
                if (!done) {
                    // Example with the one-day default of 86,400,000: a timestamp two days before
                    // loadBegin gives age 172,800,000, which exceeds the limit, so the status
                    // becomes STALE and null is returned; a timestamp after loadBegin gives a
                    // negative age and is also stale.
                    long age = loadBegin - loader.timestamp;
                    if (maxAgeMilliSecs > 0 && (age < 0 || age > maxAgeMilliSecs)) {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told about the new playlist before onHandleIntent
                        // broadcasts PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
                else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        // Null covers STALE, NOT_FOUND, ERROR_LOADING and cancellation; a cancelled but not failed
        // load leaves the status as set by the caller.
        return playlist;
    }

    /**
     * @param context The context for retrieving shared preferences
     * @return status of the playlist
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // This preferences name must match the one used in putStatus, or status reads will always
        // find nothing and return UNKNOWN.
        SharedPreferences prefs = context.getSharedPreferences("com.rentafen.fayrouz.fai_rouz.Audio629676.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                // Values are written only as enum names by putStatus, so valueOf maps them back; a
                // key that was never written yields UNKNOWN.
                status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    /**
     * @return the current playlist
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * These checks read the persisted status, so they reflect the last setStatus from any service
     * instance, not a live check of running work.
     */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, or a null or empty filename, skips saving and falls through to
        // ERROR_SAVING with an error broadcast.
        if (playlist != null && filename != null && !filename.equals("")) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces whatever loader was stored; onDestroy leaves it alone while the status is
            // SAVING, so shutdown does not mark an in-progress save as cancelled.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                // Returning here keeps a successful save from reaching the error path below, which
                // an IOException falls through to.
                return;
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Sets status of the playlist and stores it in shared preferences.
     */
    private void setStatus(PlaylistStatus status) {
        // The field is set first so broadcastError, which reads this.status, reports the same
        // value that is persisted.
        this.status = status;
        putStatus("STATUS", status);
    }

    /**
     * @param key   The key to store the status to shared preferences.
     * @param value The value to store to shared preferences.
     */
    private void putStatus(String key, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences("com.rentafen.fayrouz.fai_rouz.Audio629676.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString(key, value.name());
                // commit() writes synchronously, so a readStatus call made after setStatus returns
                // sees the new value.
                edit.commit();
            }
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.FILENAME", filename);
        // broadcastManager is assigned in onCreate, which the service lifecycle runs before any
        // intent is handled.
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * @param filename    The filename of the file which caused the error.
     * @param playlist_id The id of the playlist being operated on.
     */
    private void broadcastError(String filename, String playlist_id) {
        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the status so receivers can tell which failure or cancellation occurred;
        // filename and id are added only when known.
        intent.putExtra("com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null) {
            intent.putExtra("com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlist_id != null) {
            intent.putExtra("com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.PLAYLIST_ID", playlist_id);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Called when this service is first created.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Called when this service is shutting down.
     */
    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            // Sets the loader state directly to CANCELLED, the same way onStartCommand does.
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (builder != null && (builder.isPending() || builder.isRunning())) {
            builder.cancel();
        }
        super.onDestroy();
    }

    /**
     * Handles each queued intent on the worker thread.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        Playlist playlist;
        // Handle the following cases, depending on the action of the incoming Intent:
        if (intent != null) {
            final String action = intent.getAction();
            if ((getActionPrefix() + "action.LOAD").equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.FILENAME");
                // The one-day default (24*60*60*1000 = 86,400,000 ms) applies only when the extra
                // is absent; createLoadIntent always supplies 0.
                long maxAgeMilliSecs = intent.getLongExtra("com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.MAX_AGE_MILLISECS", 1 * 24 * 60 * 60 * 1000); // default to max age of 1 day
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAgeMilliSecs);
                    // Checked after loading so a CANCEL that arrived during the load is reported
                    // as CANCELLED_LOADING instead of a result.
                    if (cancelled || (loader != null && loader.isCancelled()) || (builder != null && builder.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                    if (playlist != null) {
                        if (playlist != null) {
                            Intent intent2 = new Intent();
                            intent2.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                            intent2.addCategory(Intent.CATEGORY_DEFAULT);
                            // Set before the broadcast so receivers calling getCurrentPlaylist see
                            // the new playlist.
                            currentPlaylist = playlist;
                            intent2.putExtra("com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.FILENAME", filename);
                            intent2.putExtra("com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcastManager.sendBroadcast(intent2);
                        }
                    }
                    else {
                        Intent intent2 = new Intent();
                        intent2.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                        intent2.addCategory(Intent.CATEGORY_DEFAULT);
                        // Status tells receivers why nothing loaded, e.g. STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        intent2.putExtra("com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.STATUS", this.status.name());
                        intent2.putExtra("com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.FILENAME", filename);
                        broadcastManager.sendBroadcast(intent2);
                    }
                    return;
                }
                // Reached only when the filename extra is missing or empty.
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on the playlist left by an earlier LOAD or setCurrentPlaylist;
                // if there is none, the outer ERROR_EXPANDING path runs with no playlist id.
                playlist = currentPlaylist;
                if (playlist != null) {
                    String playlist_id = playlist.id;
                    // All four resource ids must be supplied; missing extras default to 0, and
                    // getStringArray throws Resources.NotFoundException for an id that does not
                    // exist.
                    int filesResId = intent.getIntExtra("com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.FILENAME");
                    // An empty filename disables saving, but a null filename passes
                    // !"".equals(null), so the save runs and savePlaylist reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    Playlist expanded = null;
                    // Checks for an earlier CANCEL before any resources are read or the expander
                    // is created.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    }
                    else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            builder = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if (builder != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] types = resources.getStringArray(trackTypesResId);
                                // Metadata is copied from the source playlist so the expanded
                                // playlist keeps its source, author, description and image.
                                builder.source = playlist.source;
                                builder.author = playlist.author;
                                builder.description = playlist.description;
                                builder.image = playlist.image;
                                expanded = builder.addTracks(files, titles, descriptions, types).build();
                            }
                        }
                    }
                    // Tested before the result so a build cancelled partway is reported as
                    // CANCELLED_EXPANDING even if build() returned a playlist.
                    if (builder != null && builder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist_id);
                    }
                    else if (expanded != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expanded);
                        if (expanded != null) {
                            Intent intent2 = new Intent();
                            intent2.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                            intent2.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the shared one, so a later SAVE
                            // writes the expanded version.
                            currentPlaylist = expanded;
                            intent2.putExtra("com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                            broadcastManager.sendBroadcast(intent2);
                        }
                        // Saving moves the status from EXPANDED to SAVING and then to SAVED or
                        // ERROR_SAVING, each with its own broadcast.
                        if (saveAfterExpanding) {
                            savePlaylist(expanded, filename);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlist_id);
                    }
                    return;
                }
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            else if ((getActionPrefix() + "action.SAVE").equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Takes a snapshot of the shared playlist into a local that shadows the static
                // field.
                Playlist currentPlaylist = Audio629676_PlaylistManager.currentPlaylist;
                String filename = intent.getStringExtra("com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.FILENAME");
                savePlaylist(currentPlaylist, filename);
                return;
            }
            else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a CANCEL takes effect while the
     * worker thread is still busy. The CANCEL intent is still passed to super and queued, and
     * onHandleIntent does nothing with it; stopSelf() stops the service, and the cancellation
     * checks in onDestroy follow.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && (getActionPrefix() + "action.CANCEL").equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (builder != null) {
                builder.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
