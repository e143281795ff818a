/*
 * Runs playlist jobs in the background: loading a saved playlist, expanding the last one with
 * track data from string-array resources, saving it, and cancelling work in progress. Requests
 * arrive as intents. onHandleIntent handles load, expand and save one at a time on the
 * IntentService worker thread, while onStartCommand reacts to a cancel at once on the main thread.
 * Each step records a PlaylistStatus both in a field and in private SharedPreferences, so the
 * static readStatus helpers can query it from other components. The static lastPlaylist links the
 * jobs: a load or expand stores its result there, and expand and save read it. Outcomes are
 * reported through local broadcasts and calls into AudioService.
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

public class Audio629673_PlaylistManager extends IntentService {


    /**
     * Action and broadcast names all begin with the string returned by getActionPrefix. The extra
     * keys use a shorter prefix without the Audio629673 part.
     */
    private static final String ACTION_LOAD = "com.rentafen.fayrouz.fai_rouz.Audio629673.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.rentafen.fayrouz.fai_rouz.Audio629673.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.rentafen.fayrouz.fai_rouz.Audio629673.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.rentafen.fayrouz.fai_rouz.Audio629673.PlaylistManager.action.CANCEL";
    public static final String BROADCAST_PLAYLIST_LOADED = "com.rentafen.fayrouz.fai_rouz.Audio629673.PlaylistManager.broadcast.PLAYLIST_LOADED";

    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.rentafen.fayrouz.fai_rouz.Audio629673.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.rentafen.fayrouz.fai_rouz.Audio629673.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.rentafen.fayrouz.fai_rouz.Audio629673.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ERROR = "com.rentafen.fayrouz.fai_rouz.Audio629673.PlaylistManager.broadcast.ERROR";
    private static final String EXTRA_FILENAME = "com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.FILENAME";
    /**
     * Read as a long. A value of 0 or less turns off the age check in loadPlaylist, and an absent
     * extra means one day.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_FILES_RES_ID = "com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Key under which setStatus stores the enum constant's name in the PREF_NAME preferences file.
     */
    private static final String PREF_KEY_STATUS = "STATUS";
    private static final String PREF_NAME = "com.rentafen.fayrouz.fai_rouz.Audio629673.PlaylistManager";
    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread and
     * touch them while onHandleIntent may be using them on the worker thread. Each load and save
     * replaces loader, and each expand replaces expander, so a cancel reaches only the most recent
     * one.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by onStartCommand on a cancel request; nothing in this class resets it.
     */
    private volatile boolean cancelled = false;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static so it outlives a service instance. It holds the playlist from the last successful
     * load or expand, or one handed in through setLastPlaylist, and ACTION_EXPAND and ACTION_SAVE
     * act on it.
     */
    private static Playlist lastPlaylist;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    public Audio629673_PlaylistManager() { super("Audio629673_PlaylistManager"); }

    /**
     * Builds a load request with a maxAge of 0, which skips the staleness check, so a playlist of
     * any age is accepted. The 0l literal matters: getLongExtra returns its default for an extra
     * stored as an int.
     */
    static Intent createLoadIntent(Context c, String playlistName) {
        Intent intent = new Intent(ACTION_LOAD, null, c, Audio629673_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, playlistName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
        return intent;
    }

    /**
     * Returns null when the playlist is stale, missing or unreadable, or when open() was cancelled
     * or failed. In the cancelled case the status is left as it was, normally LOADING; a failed
     * load sets ERROR_LOADING.
     */
    private Playlist loadPlaylist(String playlistName, long maxAge) {
        Playlist p = null;
        // The loader is stored in the field before load() runs, so a cancel from onStartCommand or
        // onDestroy can mark this instance CANCELLED while it is loading.
        loader = new Playlist.PlaylistLoader();
        if(loader != null) {
            try {
                // The time is taken before load() so the age does not include the time spent
                // opening. With a maxAge of 86,400,000 and a timestamp 90,000,000 ms before now,
                // the age exceeds maxAge and the result is STALE.
                long now = System.currentTimeMillis();
                loader.load(this, playlistName);
                if (loader.hasFailed()) { setStatus(PlaylistStatus.ERROR_LOADING); }
                if (loader.isCancelled() || loader.hasFailed()) { return null; }
                long age = now - loader.timestamp;
                // a positive maxAge rejects playlists saved too long ago or with a future timestamp
                if (maxAge > 0 && (age < 0 || age > maxAge)) {
                    setStatus(PlaylistStatus.STALE);
                } else {
                    // Only a fresh playlist is read out of the loader and passed to AudioService.
                    // On the STALE path p stays null.
                    p = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(p);
                }
            } catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return p;
    }

    /**
     * Reads the status last committed by setStatus, from any ContextWrapper such as an Activity.
     * It returns UNKNOWN when nothing has been stored yet. The stored text always comes from
     * name() in putStatus, so valueOf maps it back to the same constant.
     */
    static PlaylistStatus readStatus(ContextWrapper cw) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = cw.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains(PREF_KEY_STATUS)) {
            status = PlaylistStatus.valueOf(preferences.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String getActionPrefix() { return "com.rentafen.fayrouz.fai_rouz.Audio629673.PlaylistManager."; }

    /**
     * Lets other code supply the playlist that the next expand or save acts on. The next
     * successful load or expand replaces it again.
     */
    static void setLastPlaylist(Playlist p) {
        lastPlaylist = p;
    }

    /**
     * A null playlist, or a null or empty filename, fails before SAVING is set, with an error
     * broadcast carrying whatever filename was given. Otherwise the playlist is wrapped in a new
     * loader stored in the loader field, which onDestroy leaves alone while the status is SAVING.
     */
    private void savePlaylist(Playlist p, String filename) {
        if (p == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        loader = new Playlist.PlaylistLoader(p);
        if (loader == null) { return; }
        try {
            loader.save(this, filename);
            // SAVED is set before the broadcast, so a receiver that calls readStatus sees the
            // final state.
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Every status change goes through here, so the field and the stored copy agree.
     * broadcastError and the NOT_LOADED broadcast read the field, so the status must be set before
     * either is sent.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus(PREF_KEY_STATUS, status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void putStatus(String key, PlaylistStatus value) {
        SharedPreferences preferences = getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit() writes synchronously, so a readStatus on another thread right
                // afterwards sees the new value.
                editor.commit();
            }
        }
    }

    /**
     * EXTRA_STATUS carries the current status field, which tells receivers which step failed, for
     * example ERROR_SAVING or CANCELLED_EXPANDING. The filename and playlist id are added only
     * when non-null.
     */
    private void broadcastError(String filename, String playlistID) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistID != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getLastPlaylist() { return lastPlaylist; }

    static boolean isExpanding(ContextWrapper cw) { return readStatus(cw) == PlaylistStatus.EXPANDING; }

    /**
     * Answers from the stored status. LOADING and EXPANDING are each committed at the start of
     * their jobs in onHandleIntent.
     */
    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        PlaylistStatus s = readStatus(cw);
        return (s == PlaylistStatus.LOADING) || (s == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper cw) {
        PlaylistStatus s = readStatus(cw);
        return (s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish. Otherwise a pending or running loader is marked
        // CANCELLED directly through its state field, and a pending or running expander is
        // cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if(loader.isPending() || loader.isRunning()) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) { expander.cancel(); }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is committed before any check, so isLoadingOrExpanding reports true as
                // soon as the job starts. An empty or missing name then turns it into
                // ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                final String playlistName = intent.getStringExtra(EXTRA_FILENAME);
                // 24 * 60 * 60 * 1000 = 86,400,000 ms, one day. This default applies only when the
                // intent has no such extra, and createLoadIntent always supplies 0.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
                if (playlistName == null || "".equals(playlistName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistName, null);
                    return;
                } else {
                    final Playlist p = loadPlaylist(playlistName, maxAge);
                    // Cancellation is checked after the load and overrides whatever status
                    // loadPlaylist set. Even a FRESH playlist then ends as CANCELLED_LOADING and
                    // is neither stored in lastPlaylist nor announced as loaded.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(playlistName, null);
                    } else {
                        if (p != null) {
                            if(p != null) {
                                Intent in = new Intent();
                                in.setAction(Audio629673_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
                                in.addCategory(Intent.CATEGORY_DEFAULT);
                                // lastPlaylist is set before the broadcast, so a receiver that
                                // calls getLastPlaylist sees this playlist.
                                lastPlaylist = p;
                                in.putExtra(EXTRA_FILENAME, playlistName);
                                in.putExtra(EXTRA_PLAYLIST_ID, p.id);
                                broadcastManager.sendBroadcast(in);
                            }
                        } else {
                            Intent in = new Intent();
                            in.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            in.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status tells STALE, NOT_FOUND or ERROR_LOADING.
                            in.putExtra(EXTRA_STATUS, status.name());
                            in.putExtra(EXTRA_FILENAME, playlistName);
                            broadcastManager.sendBroadcast(in);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Copied to a local once, so the whole expand works on one playlist even if
                // setLastPlaylist runs meanwhile on another thread.
                final Playlist laPlaylist = lastPlaylist;
                if (laPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                final String playlistID = laPlaylist.id;
                // All four resource ids are needed. A missing extra gives 0, and getStringArray
                // throws Resources.NotFoundException for an id with no resource.
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
                // Saving after the expand needs a filename. An empty one forces save to false,
                // while a null one with the flag set still reaches savePlaylist, which then
                // reports ERROR_SAVING.
                final boolean save = "".equals(playlistFilename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                Playlist expandedPlaylist = null;
                // A cancel that arrived before this point stops the job before any resources are
                // read.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, laPlaylist.id);
                    return;
                } else if (laPlaylist != null) {
                    Resources res = getResources();
                    if (res != null) {
                        // The expanded playlist keeps the id and name of laPlaylist and copies its
                        // description, image, author and category. Only the tracks come from the
                        // four arrays, passed to addTracks in the order filenames, titles,
                        // descriptions, trackTypes.
                        expander = new Playlist.PlaylistExpander(laPlaylist.id, laPlaylist.name);
                        if (expander != null) {
                            String[] filenames = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descriptionsResId);
                            String[] trackTypes = res.getStringArray(trackTypesResId);
                            expander.description = laPlaylist.description;
                            expander.image = laPlaylist.image;
                            expander.author = laPlaylist.author;
                            expander.category = laPlaylist.category;
                            expandedPlaylist = expander.addTracks(filenames, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // A cancel that arrived during addTracks or build is checked first, so a playlist
                // built before that cancel is dropped.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistID);
                } else if (expandedPlaylist != null) {
                    // On success AudioService gets the playlist first, then lastPlaylist is
                    // replaced and the broadcast sent. The optional save runs last, so SAVED or
                    // ERROR_SAVING follows EXPANDED.
                    setStatus(PlaylistStatus.EXPANDED);
                    // Receives the expanded playlist.
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    if(expandedPlaylist != null) {
                        Intent in = new Intent();
                        in.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        in.addCategory(Intent.CATEGORY_DEFAULT);
                        lastPlaylist = expandedPlaylist;
                        in.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(in);
                    }
                    if (save) {
                        savePlaylist(expandedPlaylist, playlistFilename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistID);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVING is set here and again inside savePlaylist. A null lastPlaylist or an
                // empty filename still ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(lastPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf() with no id asks the service to stop regardless of later start
                // requests. onDestroy then cancels any loader or expander still pending or
                // running.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
