/*
 * Runs playlist load, expand and save requests as a background service, one request at a time on a
 * worker thread, and answers each through local broadcasts. A load reads a file and checks its
 * age, an expand adds tracks from string array resources to the playlist held in the static
 * currentPlaylist, and a save writes that playlist to a file. Each step records a PlaylistStatus
 * both in memory and in SharedPreferences, so other components can poll it through readStatus and
 * the is* helpers. An expand needs a playlist from an earlier load, expand or setCurrentPlaylist
 * call. ACTION_CANCEL is handled as soon as it arrives, which stops the loader or expander that is
 * working now.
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

public class Audio629710_PlaylistManager extends IntentService {
    private LocalBroadcastManager broadcastManager;
    /**
     * Volatile because onStartCommand and onDestroy read and cancel it while onHandleIntent may be
     * writing it. It holds the reading loader during a load and is replaced by a saving loader
     * during a save.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by ACTION_CANCEL. Once true, it stays true for this service instance, so every
     * later load or expand in the same instance ends as cancelled.
     */
    private volatile boolean cancelled;

    // the Playlist last loaded or expanded, shared with the callers of this service
    private static Playlist currentPlaylist;

    /**
     * The in-memory copy of the persisted status. The NOT_LOADED and ERROR broadcasts read it when
     * they are sent, so setStatus must run before them.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio629710_PlaylistManager() {
        super("Audio629710_PlaylistManager");
    }

    public static String getActionPrefix() {
        return "com.rentafen.fayrouz.fai_rouz.Audio629710.PlaylistManager.";
    }

    /**
     * Static, so the playlist is kept by the process rather than by one service instance and
     * remains readable after the service stops.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audio629710_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * Loads a Playlist from the file named by the EXTRA_FILENAME extra.
     * If EXTRA_MAX_AGE_MILLISECS is greater than zero and the file is older
     * than that, PLAYLIST_NOT_LOADED is broadcast with the STALE status.
     */
    static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    /**
     * Sent when the file named by the EXTRA_FILENAME extra was loaded.
     * Carries EXTRA_FILENAME and the EXTRA_PLAYLIST_ID of the loaded Playlist.
     */
    static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    /**
     * EXTRA_STATUS and EXTRA_FILENAME extras are returned.
     */
    static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";

    /**
     * Expands the current Playlist with the string array resources given by the
     * EXTRA_FILES_RES_ID, EXTRA_TITLES_RES_ID, EXTRA_DESCRIPTIONS_RES_ID and
     * EXTRA_TRACK_TYPES_RES_ID extras. If EXTRA_SAVE_AFTER_EXPANDING is set,
     * the expanded Playlist is saved to the file named by EXTRA_FILENAME.
     */
    static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    /**
     * The ID of the expanded Playlist is returned in the EXTRA_PLAYLIST_ID extra.
     */
    static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";

    /**
     * Saves currentPlaylist to the file named by EXTRA_FILENAME and answers with PLAYLIST_SAVED or
     * ERROR.
     */
    static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    /**
     * The file name is returned in the EXTRA_FILENAME extra.
     */
    static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    /**
     * Carries EXTRA_STATUS and, when known, EXTRA_FILENAME and EXTRA_PLAYLIST_ID.
     */
    static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";

    // stop a load or expand operation that is in progress
    static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    /**
     * Get the last status stored by the PlaylistManager Service.
     * @return the stored PlaylistStatus, or UNKNOWN if none was stored
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        // Stays UNKNOWN when the service has never written a status in this app's data.
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        //use a key-value SharedPreferences object
        SharedPreferences prefs = context.getSharedPreferences(
                "com.rentafen.fayrouz.fai_rouz.Audio629710.PlaylistManager", Context.MODE_PRIVATE);
        if(prefs!=null && prefs.contains("STATUS")) {
            String resultStr = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            // valueOf throws IllegalArgumentException if the stored text is not the name of a
            // PlaylistStatus member.
            result = PlaylistStatus.valueOf(resultStr);
        }

        return result;
    }

    /**
     * EXPANDING counts as loading here, so isLoading is true during both a load and an expand.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);

        return status==PlaylistStatus.LOADING ||
                status==PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);

        return status==PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING also counts as saving, so an expand reports as saving even when no save follows
     * it.
     */
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);

        return status==PlaylistStatus.SAVING ||
                status==PlaylistStatus.EXPANDING;
    }

    static final String EXTRA_FILENAME = "com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.FILENAME";
    // this is a resource ID of a String array
    static final String EXTRA_FILES_RES_ID = "com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.FILES_RES_ID";
    // same as EXTRA_FILES_RES_ID
    static final String EXTRA_TITLES_RES_ID = "com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.TITLES_RES_ID";
    // same as EXTRA_FILES_RES_ID
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    // same as EXTRA_FILES_RES_ID
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * a String that indicates the current status of this Service. Returned in the
     * PLAYLIST_NOT_LOADED and ERROR broadcasts.
     * The String is the name of a PlaylistStatus enum member.
     */
    static final String EXTRA_STATUS = "com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.STATUS";
    static final String EXTRA_PLAYLIST_ID = "com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_MAX_AGE_MILLISECS = "com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Keeps the field and the stored preference in step, so readers inside the service and readers
     * in other components see the same value.
     */
    private void setStatus(PlaylistStatus newStatus) {
        this.status = newStatus;
        saveStatus("STATUS", newStatus);
    }

    /**
     * commit writes synchronously and blocks until the value is stored; this happens on the worker
     * thread. Every caller shown passes the key "STATUS".
     */
    private void saveStatus(String key, PlaylistStatus value) {
        //use a key-value SharedPreferences object
        SharedPreferences prefs = getSharedPreferences(
                "com.rentafen.fayrouz.fai_rouz.Audio629710.PlaylistManager", Audio629710_PlaylistManager.MODE_PRIVATE);
        if(prefs!=null) {
            SharedPreferences.Editor Ed = prefs.edit();
            if(Ed!=null) {
                Ed.putString(key, value.name());
                Ed.commit();
            }
        }

    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        String action = intent.getAction();

        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);

            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // When the extra is absent, the default is one day: 24 × 3600 × 1000 = 86,400,000 ms.
            // createLoadIntent always passes 0, which turns the age check off.
            long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 3600 * 1000L);
            // A null or empty name ends the request with ERROR_LOADING. For a null name, the ERROR
            // broadcast carries no filename.
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);

                broadcastError(filename, null);

                return;
            }
            Playlist playlist = loadPlaylist(filename, maxAge);

            // Cancellation wins even if the file loaded. The expander is checked too because
            // ACTION_CANCEL cancels both.
            if (cancelled || (loader != null && loader.isCancelled())
                    || (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);

                broadcastError(filename, null);

                return;
            }
            if (playlist != null) {
                if (playlist != null) {
                    Intent responseIntent = new Intent();
                    responseIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // currentPlaylist is set before the broadcast, so a receiver that calls
                    // getCurrentPlaylist gets the playlist that was just loaded.
                    currentPlaylist = playlist;
                    responseIntent.putExtra(EXTRA_FILENAME, filename);
                    responseIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                    broadcastManager.sendBroadcast(responseIntent);
                }

                return;
            }

            if (playlist == null) {
                Intent responseIntent = new Intent();
                responseIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // status here is whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
                responseIntent.putExtra(EXTRA_STATUS, status.name());
                responseIntent.putExtra(EXTRA_FILENAME, filename);

                broadcastManager.sendBroadcast(responseIntent);

                return;
            }
        } else if (ACTION_EXPAND.equals(action)) {
            // The four resource IDs below name parallel string arrays that are passed in this
            // order to addTracks.
            setStatus(PlaylistStatus.EXPANDING);

            Playlist playlist = currentPlaylist;
            // With nothing loaded yet, the expand fails with ERROR_EXPANDING and the broadcast
            // carries no playlist ID.
            if (playlist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);

                broadcastError(null, null);

                return;
            }
            String playlistId = playlist.id;
            // Each ID defaults to 0 when its extra is missing. Resources.getStringArray throws
            // NotFoundException for an ID that does not exist, so a caller should supply all four.
            int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

            String filenameForSaveAfter = intent.getStringExtra(EXTRA_FILENAME);
            boolean saveAfterExpanding = false;
            // A save is only considered when the name is not the empty string. A null name can
            // still set the flag, and savePlaylist then reports ERROR_SAVING.
            if (!"".equals(filenameForSaveAfter)) {
                saveAfterExpanding =
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            }
            Playlist expandedPlaylist = null;
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                broadcastError(null, playlist.id);

                return;
            } else if (playlist != null) {
                Resources res = getResources();

                if (res != null) {
                    // Stored in the field before the work starts, so a cancel that arrives during
                    // addTracks or build can reach it.
                    expander =
                            new Playlist.PlaylistExpander(playlist.id, playlist.name);

                    if (expander != null) {
                        String[] samplePlaylistFiles = res.getStringArray(filesResId);
                        String[] samplePlaylistTitles = res.getStringArray(titlesResId);
                        String[] samplePlaylistDescriptions = res.getStringArray(descriptionsResId);
                        String[] samplePlaylistTypes = res.getStringArray(trackTypesResId);

                        // Copies the source playlist's metadata so the expanded playlist keeps it.
                        expander.source = playlist.source;
                        expander.title = playlist.title;
                        expander.category = playlist.category;
                        expander.author = playlist.author;

                        expandedPlaylist = expander
                                .addTracks(
                                        samplePlaylistFiles,
                                        samplePlaylistTitles,
                                        samplePlaylistDescriptions,
                                        samplePlaylistTypes
                                )
                                .build();
                    }
                }
            }

            // Checked after build, so a cancel during expansion throws away the built playlist.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                broadcastError(null, playlistId);

                return;
            }

            if (expandedPlaylist != null) {
                // AudioService is told first, then currentPlaylist is replaced and the EXPANDED
                // broadcast is sent. A save, if requested, then moves the status on to SAVING and
                // afterwards to SAVED or ERROR_SAVING.
                setStatus(PlaylistStatus.EXPANDED);

                AudioService.onPlaylistExpanded(expandedPlaylist);

                if (expandedPlaylist != null) {
                    Intent responseIntent = new Intent();
                    responseIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = expandedPlaylist;
                    responseIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

                    broadcastManager.sendBroadcast(responseIntent);
                }

                if (saveAfterExpanding) {
                    savePlaylist(expandedPlaylist, filenameForSaveAfter);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);

                broadcastError(null, playlistId);
            }

        }
        else if (ACTION_SAVE.equals(action)) {
            // savePlaylist sets SAVING again, or sets ERROR_SAVING if the playlist or the name is
            // missing.
            setStatus(PlaylistStatus.SAVING);

            Playlist playlist = currentPlaylist;
            String filename = intent.getStringExtra(EXTRA_FILENAME);

            savePlaylist(playlist, filename);
        }
        else if (ACTION_CANCEL.equals(action)) {
            // cancelling is handled in onStartCommand
        }

    }

    /**
     * Builds an explicit intent aimed at this service for the caller to pass to startService. It
     * always loads the file, whatever the file's age.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent =
                new Intent(ACTION_LOAD,
                        null, context, Audio629710_PlaylistManager.class);

        intent.putExtra(EXTRA_FILENAME, filename);

        // a max age of zero loads the file regardless of its age
        long maxAge = 0L;
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, maxAge);

        return intent;
    }

    /**
     * Returns null on every failure and leaves the reason in status: ERROR_LOADING, STALE or
     * NOT_FOUND. If the loader was cancelled without failing, the status stays LOADING, and
     * onHandleIntent then sets CANCELLED_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
        Playlist result = null;

        PlaylistStatus errorStatus;
        loader = new Playlist.PlaylistLoader();
        if(loader != null) {
            try {
                // Taken before load runs, so the time spent opening the file is not counted in the
                // file's age.
                long openStartTime = System.currentTimeMillis();

                loader.load(this, filename);

                if (loader.isCancelled() || loader.hasFailed()) {
                    if (loader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return result;
                }

                // Example: the timestamp is 90,000 ms before the start and the limit is 60,000 ms,
                // so the file is STALE. A negative age, meaning a timestamp in the future, is also
                // STALE.
                long age = openStartTime - loader.timestamp;
                if(maxAgeMilliseconds>0 && (age<0 || age>maxAgeMilliseconds)) {
                    setStatus(PlaylistStatus.STALE);

                    return result;
                }

                // Reached only when the file is fresh, or when the age check is off because maxAge
                // is 0.
                result = loader.getPlaylist(this); // read the contents of the opened file

                setStatus(PlaylistStatus.FRESH);

                // AudioService is notified only after FRESH has been stored.
                AudioService.onPlaylistLoaded(result);

            } catch (FileNotFoundException fnf) {
                // This catch must come before the IOException catch, because FileNotFoundException
                // is a subclass of IOException.
                errorStatus = PlaylistStatus.NOT_FOUND;
                setStatus(errorStatus);
            } catch (IOException io) {
                io.printStackTrace();

                errorStatus = PlaylistStatus.ERROR_LOADING;
                setStatus(errorStatus);
            }
        }

        return result;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Created here, before any intent is handled, because every broadcast helper in this
        // service uses it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        /**
         * stop a running load or expand task when the service is destroyed,
         * but let a save finish.
         */
        if (status != PlaylistStatus.SAVING &&
                loader != null && (loader.isPending() || loader.isRunning())) {
            // The loader's state is set directly, which works whether the loader is pending or
            // running.
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        // The expander is cancelled even during a save, unlike the loader above.
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent responseIntent = new Intent();
        responseIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
        responseIntent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(responseIntent);
    }

    /**
     * A null playlist or a null or empty name ends the request with ERROR_SAVING and an ERROR
     * broadcast; no file is written.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null ||
                filename == null ||
                "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);

            broadcastError(filename, null);

            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // Replaces the loader field, so a cancel or onDestroy from now on acts on this saving
        // loader and not on an earlier reading loader.
        loader = new Playlist.PlaylistLoader(playlist);
        if(loader == null) {
            return;
        }

        boolean success = false;
        try {
            if(false)
                throw new IOException();
            loader.save(this, filename);

            // SAVED is stored before the broadcast, so a receiver that calls readStatus sees
            // SAVED.
            success = true;
            setStatus(PlaylistStatus.SAVED);

            broadcastPlaylistSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            success = false;
        }

        // A failed save stores ERROR_SAVING and broadcasts the filename it was given, but no
        // playlist ID.
        if (!success) {
            setStatus(PlaylistStatus.ERROR_SAVING);

            broadcastError(filename, null);
        }

        return;
    }

    /**
     * EXTRA_STATUS is always sent. The filename and the playlist ID are added only when they are
     * not null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent responseIntent = new Intent();
        responseIntent.setAction(BROADCAST_ERROR);
        responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
        responseIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            responseIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            responseIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(responseIntent);
    }

    /**
     * Runs on the main thread as soon as an intent arrives, ahead of the queue, so ACTION_CANCEL
     * can stop work running on the worker thread. Every intent, including CANCEL, is still passed
     * to super, which queues it; onHandleIntent then ignores CANCEL.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if(ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;

                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }

                // stopSelf ends the service, and onDestroy then cancels anything that is still
                // pending or running.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
