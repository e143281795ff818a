/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the work by the intent's action. Each step records a PlaylistStatus both in a volatile
 * field and in private SharedPreferences, so the static getStatus, isLoading, isExpanding and
 * isSaving helpers can read progress from any context. Results go out as local broadcasts carrying
 * the status, file name or playlist id. The loaded or expanded playlist is kept in a static field
 * that later EXPAND and SAVE requests start from, so a LOAD must succeed first or
 * setCurrentPlaylist must be called. A CANCEL request is acted on in onStartCommand on the main
 * thread, which flags the service and cancels the active loader or expander.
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
 * An {@link IntentService} subclass for handling asynchronous task requests
 *
 */
public class Audio629679_PlaylistManager extends IntentService {
        /**
         * Shared prefix for request actions (action.*) and outgoing broadcast actions
         * (broadcast.*); receivers must match the full strings built from it.
         */
        private static final String ACTION_PREFIX
                = "com.rentafen.fayrouz.fai_rouz.Audio629679.PlaylistManager.";
        private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
        private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
        private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
        private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
        /**
         * Broadcast actions are sent through LocalBroadcastManager, so only receivers registered
         * with that manager in this process get them.
         */
        private static final String ACTION_PLAYLIST_LOADED
                = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
        private static final String ACTION_PLAYLIST_NOT_LOADED
                = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

        private static final String ACTION_PLAYLIST_SAVED
                = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
        private static final String ACTION_PLAYLIST_EXPANDED
                = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
        private static final String ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";

        /**
         * Extras use their own prefix, without the Audio629679 segment, so senders and receivers
         * must use these constants and not ACTION_PREFIX.
         */
        private static final String EXTRA_PREFIX = "com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.";
        private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
        private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
        private static final String EXTRA_FILES_RES_ID =
                EXTRA_PREFIX + "FILES_RES_ID";
        private static final String EXTRA_TITLES_RES_ID =
                EXTRA_PREFIX + "TITLES_RES_ID";
        private static final String EXTRA_DESCRIPTIONS_RES_ID =
                EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
        private static final String EXTRA_TRACK_TYPES_RES_ID =
                EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
        private static final String EXTRA_SAVE_AFTER_EXPANDING
                = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
        private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
        private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

        /**
         * Status is persisted under this preference file and key so the static helpers can read it
         * without a reference to the running service.
         */
        private static final String STATUS_PREFS_NAME = "com.rentafen.fayrouz.fai_rouz.Audio629679.PlaylistManager";
        private static final String STATUS_PREFS_KEY_STATUS = "STATUS";
        /**
         * Volatile because the worker thread writes it while onDestroy, on the main thread, reads
         * it.
         */
        private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

        /**
         * Whichever loader or expander is active; kept in fields so onStartCommand and onDestroy
         * can cancel it from the main thread while onHandleIntent is using it.
         */
        private volatile Playlist.PlaylistLoader playlistStore;
        private volatile Playlist.PlaylistExpander playlistExpander;

        /**
         * Set only by a CANCEL request and checked by the LOAD and EXPAND branches; nothing in
         * this class clears it.
         */
        private volatile boolean cancelled;

        private LocalBroadcastManager broadcastManager;

        /**
         * Static so the last loaded or expanded playlist outlives each service instance; EXPAND
         * and SAVE start from it.
         */
        private static Playlist currentPlaylist;

        /**
         * A max age of 0 turns off the staleness test in loadPlaylist, so any file read without
         * error is accepted; without this extra the LOAD branch would default to one day.
         */
        static Intent createLoadIntent(Context context, String filename) {
            Intent intent = new Intent(ACTION_LOAD, null, context, Audio629679_PlaylistManager.class);
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

            return intent;
        }

        public Audio629679_PlaylistManager() {
            super("Audio629679_PlaylistManager");
        }

        @Override
        protected void onHandleIntent(Intent intent) {
            if (intent == null) {
                // TODO report error? not sure how this could happen...
                return;
            }

            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted first so isLoading reports true while the file is read.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Default when the extra is absent: 1000 * 60 * 60 * 24 = 86,400,000 ms, one day.
                final long maxAgeMillis =
                        intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000L * 60L * 60L * 24L);
                final Playlist playlist;

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);

                    broadcastError(filename, null);

                    return;
                } else {
                    // loadPlaylist sets the status itself (FRESH, STALE, NOT_FOUND or
                    // ERROR_LOADING) and returns null unless the result is FRESH.
                    playlist = loadPlaylist(filename, maxAgeMillis);
                }

                // A cancel can arrive from onStartCommand while loadPlaylist runs, so the flag and
                // both workers are checked after it returns; a cancelled load reports an error
                // even if a playlist was read.
                if (cancelled || (playlistStore != null && playlistStore.isCancelled())
                        || (playlistExpander != null && playlistExpander.isCancelled())) {

                    setStatus(PlaylistStatus.CANCELLED_LOADING);

                    broadcastError(filename, null);

                    return;
                }

                if (playlist != null) {
                    broadcastPlaylistLoaded(playlist, filename);
                    return;
                }

                // A null playlist here means STALE, NOT_FOUND or ERROR_LOADING; the status sent
                // tells receivers which.
                broadcastPlaylistNotLoaded(status, filename);
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Read the static once so the whole expansion uses one playlist even if
                // setCurrentPlaylist runs meanwhile.
                final Playlist playlist = currentPlaylist;
                final String playlistId = playlist != null ? playlist.id : null;

                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);

                    // TODO handle this better. any way to send a playlist ID to listeners?
                    broadcastError(null, playlistId);
                    return;
                }

                // Callers must supply all four ids; a missing one defaults to 0, which
                // getStringArray rejects with Resources.NotFoundException.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId
                        = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId
                        = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saving needs a non-empty file name and the SAVE_AFTER_EXPANDING flag; a null
                // file name still passes this test and is then rejected by savePlaylist with
                // ERROR_SAVING.
                final boolean save = !"".equals(filename)
                        && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                final Playlist oldPlaylist = playlist;
                final Playlist newPlaylist;

                // A cancel seen before work starts ends the request with CANCELLED_EXPANDING and
                // the old playlist's id.
                if (cancelled) {
                    newPlaylist = null;

                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                    broadcastError(null, oldPlaylist.id);
                    return;

                } else if (playlist == null) {
                    newPlaylist = null;

                } else {
                    Resources resources = getResources();

                    if (resources == null) {
                        newPlaylist = null;

                    } else {
                        // The expander goes into the field before use so a CANCEL or onDestroy on
                        // the main thread can stop it during addTracks.
                        playlistExpander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.name);

                        if (playlistExpander == null) {
                            newPlaylist = null;
                        } else {
                            // get details of the files. the resources are simple arrays of Strings
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions
                                    = resources.getStringArray(descriptionsResId);
                            String[] templates
                                    = resources.getStringArray(trackTypesResId);

                            // expand the Playlist with the Playlist as a template
                            playlistExpander.source = oldPlaylist.source;
                            playlistExpander.category = oldPlaylist.category;
                            playlistExpander.author = oldPlaylist.author;
                            playlistExpander.image = oldPlaylist.image;

                            newPlaylist
                                = playlistExpander.addTracks(files, titles, descriptions, templates)
                                    .build();
                        }
                    }
                }

                // Checked after expansion because a cancel can land while addTracks runs; it takes
                // priority, and any playlist that was built is dropped.
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                    broadcastError(null, playlistId);

                } else if (newPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);

                    broadcastError(null, playlistId);

                } else {
                    // On success the status, AudioService, receivers and, if asked, the file are
                    // updated in that order; saving afterwards moves the status on to SAVING and
                    // then SAVED or ERROR_SAVING.
                    setStatus(PlaylistStatus.EXPANDED);

                    AudioService.onPlaylistExpanded(newPlaylist);

                    broadcastPlaylistExpanded(newPlaylist);

                    if (save) {
                        savePlaylist(newPlaylist, filename);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                // Saves whatever playlist is current; savePlaylist reports ERROR_SAVING if none is
                // set or the file name is null or empty.
                final Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }

        @Override
        public void onCreate()
        {
            super.onCreate();
            // Created before any intent is handled because every broadcast helper uses it.
            broadcastManager = LocalBroadcastManager.getInstance(this);
        }

        @Override
        public void onDestroy() {
            // The loader is left alone while the status is SAVING; any other pending or running
            // load, and any pending or running expansion, is cancelled.
            if (status != PlaylistStatus.SAVING && playlistStore != null
                    && (playlistStore.isPending() || playlistStore.isRunning())) {
                playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (playlistExpander != null && (playlistExpander.isPending()
                    || playlistExpander.isRunning())) {
                playlistExpander.cancel();
            }

            super.onDestroy();
        }

        @Override
        public int onStartCommand(Intent intent, int flags, int startId) {
            // onStartCommand runs on the main thread before the intent is queued, so a CANCEL
            // takes effect at once instead of waiting behind the request it stops; the intent is
            // still queued and reaches onHandleIntent, which ignores it.
            if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;

                if (playlistStore != null) {
                    playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }

                // Stopping leads to onDestroy, which checks the workers again; requests still
                // waiting in the IntentService queue are dropped.
                stopSelf();
            }

            return super.onStartCommand(intent, flags, startId);
        }

        /**
         * Returns UNKNOWN when nothing is stored; valueOf throws IllegalArgumentException if the
         * stored string is not a PlaylistStatus name.
         */
        static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
            SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(
                STATUS_PREFS_NAME, Context.MODE_PRIVATE);
            PlaylistStatus status = PlaylistStatus.UNKNOWN;

            if (sharedPreferences != null
                    && sharedPreferences.contains(STATUS_PREFS_KEY_STATUS)) {

                status = PlaylistStatus.valueOf(sharedPreferences.getString(
                        STATUS_PREFS_KEY_STATUS, status.name()));
            }

            return status;
        }

        static boolean isLoading(ContextWrapper contextWrapper) {
            PlaylistStatus status = getStatus(contextWrapper);

            // EXPANDING counts as loading too.
            return status == PlaylistStatus.LOADING
                    || status == PlaylistStatus.EXPANDING;
        }

        static boolean isExpanding(ContextWrapper contextWrapper) {
            PlaylistStatus status = getStatus(contextWrapper);

            return status == PlaylistStatus.EXPANDING;
        }

        static boolean isSaving(ContextWrapper contextWrapper) {
            PlaylistStatus status = getStatus(contextWrapper);

            // EXPANDING also counts as saving, since an expand request can save its result when it
            // finishes.
            return status == PlaylistStatus.SAVING
                    || status == PlaylistStatus.EXPANDING;
        }

        /**
         * Every status change goes through here so the field and the stored copy stay in step;
         * commit() writes synchronously, so getStatus called afterwards sees the new value.
         */
        private void setStatus(PlaylistStatus newStatus) {
            status = newStatus;
            saveStatus(STATUS_PREFS_KEY_STATUS, status);
        }

        /**
         * Lets other classes build the action strings, e.g. getActionPrefix() + "broadcast.ERROR".
         */
        public static String getActionPrefix() { return ACTION_PREFIX; }

        private void saveStatus(String key, PlaylistStatus value) {
            SharedPreferences sdp = getSharedPreferences(STATUS_PREFS_NAME, Context.MODE_PRIVATE);
            if (sdp == null) return;

            SharedPreferences.Editor e = sdp.edit();
            if (e == null) return;

            e.putString(key, value.name());
            e.commit();
        }

        private Playlist loadPlaylist(String filename, long maxAgeMillis) {
            Playlist playlist = null;

            // Stored in the field before loading so a CANCEL can set its state to CANCELLED while
            // load runs.
            playlistStore = new Playlist.PlaylistLoader();

            if (playlistStore == null) {
                return playlist;
            }

            try {
                // The clock is read before load, so time spent reading the file does not count
                // toward the age.
                long now = System.currentTimeMillis();

                playlistStore.load(this, filename);

                if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
                    // With maxAgeMillis 86,400,000 and a timestamp 90,000,000 ms before now, the
                    // age exceeds the limit, so the status becomes STALE and null is returned; a
                    // negative age (timestamp after now) is also STALE, and maxAgeMillis 0 skips
                    // the test.
                    long age = now - playlistStore.timestamp;

                    if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistStore.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (!playlistStore.isCancelled()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }

            } catch (FileNotFoundException e) {
                // A missing file is NOT_FOUND and not an error; this catch must stay before
                // IOException because FileNotFoundException is its subclass.
                setStatus(PlaylistStatus.NOT_FOUND);

            } catch (IOException e) {
                e.printStackTrace();

                setStatus(PlaylistStatus.ERROR_LOADING);
            }

            return playlist;
        }

        private void savePlaylist(Playlist playlist, String filename) {
            // Sends an error broadcast carrying the file name, if there is one.
            if (playlist == null || filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_SAVING);

                broadcastError(filename, null);
                return;
            }

            // SAVING is set before the write so onDestroy leaves this loader alone.
            setStatus(PlaylistStatus.SAVING);

            // Replaces the loader field with one wrapping the playlist, which does the write.
            playlistStore = new Playlist.PlaylistLoader(playlist);

            if (playlistStore == null) {
                return;
            }

            try {
                playlistStore.save(this, filename);
                setStatus(PlaylistStatus.SAVED);

                broadcastPlaylistSaved(filename);

            } catch (IOException e) {
                e.printStackTrace();

                setStatus(PlaylistStatus.ERROR_SAVING);

                broadcastError(filename, null);
            }
        }

        private void broadcastPlaylistSaved(String filename) {
            final Intent intent = new Intent();

            intent.setAction(ACTION_PLAYLIST_SAVED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);

            intent.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(intent);
        }

        private void broadcastPlaylistExpanded(Playlist playlist) {
            final Intent intent = new Intent();

            intent.setAction(ACTION_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);

            // Set before sending so receivers calling getCurrentPlaylist see the expanded
            // playlist.
            currentPlaylist = playlist;

            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }

        /**
         * Sends the current status name, so callers must set the failure status before calling
         * this; file name and playlist id are added only when non-null.
         */
        private void broadcastError(String filename, String playlistId) {
            final Intent intent = new Intent();

            intent.setAction(ACTION_ERROR);
            intent.addCategory(Intent.CATEGORY_DEFAULT);

            intent.putExtra(EXTRA_STATUS, status.name());

            if (filename != null) {
                intent.putExtra(EXTRA_FILENAME, filename);
            }

            if (playlistId != null) {
                intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
            }

            broadcastManager.sendBroadcast(intent);
        }

        private void broadcastPlaylistLoaded(Playlist playlist,
                String filename) {
            if (playlist == null) {
                return;
            }

            Intent intent = new Intent();
            intent.setAction(ACTION_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);

            // Same order as broadcastPlaylistExpanded: the loaded playlist becomes current before
            // receivers hear about it.
            currentPlaylist = playlist;

            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

            broadcastManager.sendBroadcast(intent);
        }

        /**
         * The status parameter shadows the field of the same name.
         */
        private void broadcastPlaylistNotLoaded(PlaylistStatus status,
                String filename) {
            Intent intent = new Intent();
            intent.setAction(ACTION_PLAYLIST_NOT_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);

            intent.putExtra(EXTRA_STATUS, status.name());
            intent.putExtra(EXTRA_FILENAME, filename);

            broadcastManager.sendBroadcast(intent);
        }

        /**
         * Accessors for the shared static playlist; setCurrentPlaylist lets another component
         * supply the playlist that EXPAND and SAVE work on.
         */
        static Playlist getCurrentPlaylist() { return currentPlaylist; }
        static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }
    }
