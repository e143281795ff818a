/*
 * Runs playlist jobs on a background IntentService worker, which handles one intent at a time:
 * LOAD reads a stored playlist, EXPAND rebuilds the current playlist with tracks from string-array
 * resources, and SAVE writes the current playlist to a file. Each step records a PlaylistStatus in
 * a field and in private shared preferences under "STATUS", and other components read it through
 * the static getStatus helpers. Results go out as local broadcasts. A loaded or expanded playlist
 * is kept in a static field that callers read with getCurrentPlaylist. A CANCEL intent is handled
 * at once on the main thread: it sets flags on this service and on the active loader or expander,
 * and onHandleIntent checks them after the work returns.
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

public class Audio629698_PlaylistManager
    extends IntentService
{
    /**
     * Static, so a playlist set by LOAD or EXPAND can still be read by callers and by a later
     * EXPAND or SAVE after this service instance has been destroyed.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because onStartCommand and onDestroy read these on the main thread while
     * onHandleIntent writes them on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Only ever set to true, so after one CANCEL any LOAD or EXPAND still queued in this instance
     * reports cancellation.
     */
    private volatile boolean cancelled;
    /**
     * Holds the loader for a LOAD and also the saver created in savePlaylist, so that a cancel can
     * reach whichever one is running.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    private LocalBroadcastManager localBroadcastManager;
    
    public Audio629698_PlaylistManager() {
        super("Audio629698_PlaylistManager");
    }
    
    /**
     * A max age of 0 turns off the age check in loadPlaylist, so a stored playlist of any age is
     * accepted. Without this extra, onHandleIntent falls back to 86400000 ms (one day).
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        final Intent intent = new Intent("com.rentafen.fayrouz.fai_rouz.Audio629698.PlaylistManager.action.LOAD", null, context, Audio629698_PlaylistManager.class);
        intent.putExtra("com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }
    
    /**
     * Action and broadcast names start with this prefix. The extra keys use a different one.
     */
    public static String getActionPrefix() {
        return "com.rentafen.fayrouz.fai_rouz.Audio629698.PlaylistManager.";
    }
    
    static Playlist getCurrentPlaylist() {
        return Audio629698_PlaylistManager.currentPlaylist;
    }
    
    static void setCurrentPlaylist(final Playlist currentPlaylist) {
        Audio629698_PlaylistManager.currentPlaylist = currentPlaylist;
    }
    
    /**
     * Returns UNKNOWN when nothing has been stored yet. Only putStatus writes this key, and it
     * stores name(), so valueOf always gets a valid constant name back.
     */
    static PlaylistStatus getStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.rentafen.fayrouz.fai_rouz.Audio629698.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
            status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }
    
    /**
     * Also true while EXPANDING, so callers treat an expansion as a load still in progress.
     */
    static boolean isLoading(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
    public void onCreate() {
        super.onCreate();
        // Obtained before any intent is handled. Every broadcast this service sends goes through
        // it.
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    public void onDestroy() {
        // Skipped while the status is SAVING, so a save in progress keeps running. The expander is
        // cancelled whenever it is pending or running.
        if (this.status != PlaylistStatus.SAVING && this.playlistLoader != null && (this.playlistLoader.isPending() || this.playlistLoader.isRunning())) {
            this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (this.playlistExpander != null && (this.playlistExpander.isPending() || this.playlistExpander.isRunning())) {
            this.playlistExpander.cancel();
        }
        super.onDestroy();
    }
    
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // CANCEL is handled here because onStartCommand runs at once on the main thread, while
        // queued intents wait for the worker. The intent still goes to super, so it also reaches
        // onHandleIntent later and falls into the last branch there.
        if (intent != null && "com.rentafen.fayrouz.fai_rouz.Audio629698.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            this.cancelled = true;
            if (this.playlistLoader != null) {
                this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (this.playlistExpander != null) {
                this.playlistExpander.cancel();
            }
            this.stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
    
    protected void onHandleIntent(final Intent intent) {
        // An IntentService can be handed a null intent, for example after a restart, so nothing is
        // done.
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        if ("com.rentafen.fayrouz.fai_rouz.Audio629698.PlaylistManager.action.LOAD".equals(action)) {
            // Set before the extras are read, so isLoading is already true while the file is being
            // read.
            this.setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra("com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.FILENAME");
            // Defaults to one day when the intent has no max-age extra.
            final long maxAgeMillis = intent.getLongExtra("com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
            Playlist playlist = null;
            if (filename != null && !"".equals(filename)) {
                playlist = this.loadPlaylist(filename, maxAgeMillis);
                // A cancel can arrive from the main thread while loadPlaylist is blocked, so all
                // three cancel signals are checked only after it returns.
                if (this.cancelled || (this.playlistLoader != null && this.playlistLoader.isCancelled()) || (this.playlistExpander != null && this.playlistExpander.isCancelled())) {
                    this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                    this.sendError(filename, null);
                    return;
                }
            }
            else {
                // A null or empty filename fails without any read, and the ERROR broadcast carries
                // no FILENAME extra when it is null.
                this.setStatus(PlaylistStatus.ERROR_LOADING);
                this.sendError(filename, null);
                return;
            }
            // A null playlist here means STALE, NOT_FOUND or ERROR_LOADING. A loader that stopped
            // without throwing also leaves ERROR_LOADING.
            if (playlist != null) {
                if (playlist != null) {
                    final Intent loadedIntent = new Intent();
                    loadedIntent.setAction("com.rentafen.fayrouz.fai_rouz.Audio629698.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    loadedIntent.addCategory("android.intent.category.DEFAULT");
                    // Stored before sending, so receivers of PLAYLIST_LOADED can get the playlist
                    // itself from getCurrentPlaylist. The broadcast carries only the filename and
                    // the id.
                    setCurrentPlaylist(playlist);
                    loadedIntent.putExtra("com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.FILENAME", filename);
                    loadedIntent.putExtra("com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                    this.localBroadcastManager.sendBroadcast(loadedIntent);
                }
            }
            else {
                final Intent notLoadedIntent = new Intent();
                notLoadedIntent.setAction("com.rentafen.fayrouz.fai_rouz.Audio629698.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                notLoadedIntent.addCategory("android.intent.category.DEFAULT");
                // Receivers use the status name to tell STALE, NOT_FOUND and ERROR_LOADING apart.
                notLoadedIntent.putExtra("com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.STATUS", this.status.name());
                notLoadedIntent.putExtra("com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.FILENAME", filename);
                this.localBroadcastManager.sendBroadcast(notLoadedIntent);
            }
        }
        else if ("com.rentafen.fayrouz.fai_rouz.Audio629698.PlaylistManager.action.EXPAND".equals(action)) {
            this.setStatus(PlaylistStatus.EXPANDING);
            Playlist expanded = null;
            final Playlist currentPlaylist = getCurrentPlaylist();
            if (currentPlaylist != null) {
                final String playlistId = currentPlaylist.id;
                // The caller must pass all four resource IDs. getStringArray throws
                // Resources.NotFoundException for an ID that does not exist, such as the default
                // 0.
                final int filesResId = intent.getIntExtra("com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.FILES_RES_ID", 0);
                final int titlesResId = intent.getIntExtra("com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.TITLES_RES_ID", 0);
                final int descriptionsResId = intent.getIntExtra("com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                final int trackTypesResId = intent.getIntExtra("com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                final String filename = intent.getStringExtra("com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.FILENAME");
                // Only an empty string turns saving off here. With a null filename the flag is
                // still read, and savePlaylist then reports ERROR_SAVING.
                final boolean emptyFilename = "".equals(filename);
                boolean saveAfterExpanding = false;
                if (!emptyFilename) {
                    saveAfterExpanding = intent.getBooleanExtra("com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                }
                // Checked before the expander is built, so a cancel that arrived earlier costs no
                // resource reads.
                if (this.cancelled) {
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.sendError(null, currentPlaylist.id);
                    return;
                }
                else if (currentPlaylist != null) {
                    final Resources resources = this.getResources();
                    if (resources != null) {
                        this.playlistExpander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
                        if (this.playlistExpander != null) {
                            final String[] files = resources.getStringArray(filesResId);
                            final String[] titles = resources.getStringArray(titlesResId);
                            final String[] descriptions = resources.getStringArray(descriptionsResId);
                            final String[] trackTypes = resources.getStringArray(trackTypesResId);
                            // Copies the current playlist's metadata onto the expander, so the
                            // rebuilt playlist keeps its author, category, description and image.
                            // Only the track list is built from the resources.
                            this.playlistExpander.author = currentPlaylist.author;
                            this.playlistExpander.category = currentPlaylist.category;
                            this.playlistExpander.description = currentPlaylist.description;
                            this.playlistExpander.image = currentPlaylist.image;
                            expanded = this.playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // A cancel on the expander wins over a result: even when build() returned a
                // playlist, the outcome is CANCELLED_EXPANDING and the current playlist is not
                // replaced.
                if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.sendError(null, playlistId);
                }
                else if (expanded != null) {
                    this.setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is told first. Then the expanded playlist replaces the current
                    // one before PLAYLIST_EXPANDED is broadcast.
                    AudioService.onPlaylistExpanded(expanded);
                    if (expanded != null) {
                        final Intent expandedIntent = new Intent();
                        expandedIntent.setAction("com.rentafen.fayrouz.fai_rouz.Audio629698.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        expandedIntent.addCategory("android.intent.category.DEFAULT");
                        setCurrentPlaylist(expanded);
                        expandedIntent.putExtra("com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                        this.localBroadcastManager.sendBroadcast(expandedIntent);
                    }
                    // The status then moves from EXPANDED to SAVING, and ends as SAVED with a
                    // PLAYLIST_SAVED broadcast or as ERROR_SAVING with an ERROR broadcast.
                    if (saveAfterExpanding) {
                        this.savePlaylist(expanded, filename);
                    }
                }
                else {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.sendError(null, playlistId);
                }
            }
            else {
                // With no current playlist there is no id to report, so the error carries neither
                // a filename nor a playlist id.
                this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                this.sendError(null, null);
            }
        }
        else if ("com.rentafen.fayrouz.fai_rouz.Audio629698.PlaylistManager.action.SAVE".equals(action)) {
            this.setStatus(PlaylistStatus.SAVING);
            // Saves whatever playlist is current. A null playlist or a missing filename gives
            // ERROR_SAVING.
            this.savePlaylist(getCurrentPlaylist(), intent.getStringExtra("com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.FILENAME"));
        }
        else {
            "com.rentafen.fayrouz.fai_rouz.Audio629698.PlaylistManager.action.CANCEL".equals(action);
        }
    }
    
    /**
     * Returns a playlist only when the status ends as FRESH. Otherwise the status is STALE,
     * NOT_FOUND or ERROR_LOADING, or it stays LOADING when the loader was cancelled, which the
     * caller turns into CANCELLED_LOADING.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        Playlist playlist = null;
        this.playlistLoader = new Playlist.PlaylistLoader();
        if (this.playlistLoader != null) {
            try {
                // The clock is read before load, so the age is measured from when loading began.
                final long currentTimeMillis = System.currentTimeMillis();
                this.playlistLoader.load(this, filename);
                if (!this.playlistLoader.isCancelled() && !this.playlistLoader.hasFailed()) {
                    // Example: with a max age of 86400000 and a timestamp 90000000 ms before now,
                    // the age is 90000000 > 86400000, so the status is STALE and null is returned.
                    final long age = currentTimeMillis - this.playlistLoader.timestamp;
                    // a positive maximum age rejects playlists older than it (or dated in the future)
                    if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
                        this.setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        // The playlist is built only after the age check passes. AudioService is
                        // told before onHandleIntent sends PLAYLIST_LOADED.
                        playlist = this.playlistLoader.getPlaylist(this);
                        this.setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
                else if (!this.playlistLoader.isCancelled()) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException ex) {
                this.setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ex) {
                ex.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }
    
    /**
     * Writes both copies. The field is what the ERROR and NOT_LOADED broadcasts report, and the
     * preference is what the static getters read.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        this.putStatus("STATUS", status);
    }
    
    private void putStatus(final String key, final PlaylistStatus playlistStatus) {
        final SharedPreferences sharedPreferences = this.getSharedPreferences("com.rentafen.fayrouz.fai_rouz.Audio629698.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString(key, playlistStatus.name());
                // commit() writes to storage before it returns, on the worker thread. Its boolean
                // result is ignored.
                edit.commit();
            }
        }
    }
    
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.sendError(filename, null);
        }
        else {
            this.setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field with a saver that wraps the playlist, so a cancel or
            // onDestroy now sees this saver.
            this.playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (this.playlistLoader == null) {
                return;
            }
            try {
                // On success the status is stored as SAVED before PLAYLIST_SAVED is broadcast, so
                // a receiver that calls getStatus sees SAVED.
                this.playlistLoader.save(this, filename);
                this.setStatus(PlaylistStatus.SAVED);
                this.sendPlaylistSaved(filename);
            }
            catch (IOException ex) {
                ex.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_SAVING);
                this.sendError(filename, null);
            }
        }
    }
    
    private void sendError(final String filename, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction("com.rentafen.fayrouz.fai_rouz.Audio629698.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        // Every error carries the current status name. FILENAME and PLAYLIST_ID are added only
        // when they are not null, so receivers must handle either being absent.
        intent.putExtra("com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null) {
            intent.putExtra("com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.localBroadcastManager.sendBroadcast(intent);
    }
    
    private void sendPlaylistSaved(final String filename) {
        final Intent intent = new Intent();
        intent.setAction("com.rentafen.fayrouz.fai_rouz.Audio629698.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory("android.intent.category.DEFAULT");
        // Carries only the filename. Receivers get the playlist itself from getCurrentPlaylist.
        intent.putExtra("com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.FILENAME", filename);
        this.localBroadcastManager.sendBroadcast(intent);
    }
}
