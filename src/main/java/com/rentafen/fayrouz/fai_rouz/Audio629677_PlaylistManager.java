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
 * {@link Audio629677_PlaylistManager} is a background service that loads, expands
 * and saves the current playlist.
 */
public class Audio629677_PlaylistManager extends IntentService {
    // Contains the current playlist, if there is one. It is kept in this static
    // field so that activities and services can get direct access to it.
    private static Playlist currentPlaylist = null;

    // Current playlist loader.
    private volatile Playlist.PlaylistLoader loader = null;

    // Current playlist expander.
    private volatile Playlist.PlaylistExpander expander = null;

    // Current status.
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // Whether to cancel the current load work or not.
    private volatile boolean cancelled = false;

    // Broadcast manager for sending local broadcasts.
    private LocalBroadcastManager broadcastManager;

    // Create load intent
    static Intent createLoadIntent(Context context, String filename) {
        // A max age of 0 disables the age check in loadPlaylist, so a file of any age is accepted.
        // Intents that omit the extra fall back to 24 hours in onHandleIntent.
        Intent intent = new Intent(getActionPrefix() + "action.LOAD", null,
                context, Audio629677_PlaylistManager.class);
        intent.putExtra("com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    // Load playlist.
    private Playlist loadPlaylist(String filename, long maxAge) {
        // Returns null for a cancelled, failed, stale, missing or unreadable playlist. Only a
        // fresh load yields a playlist.
        Playlist result = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before load() runs, so age is measured from when loading
                // started.
                long currentTime = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled or failed load that throws nothing leaves result null. A cancel does
                // not change the status; a failure sets ERROR_LOADING.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Example: maxAge 86,400,000 and a timestamp two hours old give age 7,200,000,
                    // which is within the limit, so FRESH. A timestamp in the future gives a
                    // negative age, which counts as STALE unless maxAge is 0 or less.
                    long age = currentTime - loader.timestamp;
                    // If the playlist isn't older than maxAge (or there is no
                    // maxAge), return the loaded playlist object.
                    if (maxAge <= 0L || (age >= 0L && age <= maxAge)) {
                        result = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told here, before onHandleIntent stores the playlist in
                        // currentPlaylist.
                        AudioService.onPlaylistLoaded(result);
                    } else {
                        // The playlist is older than maxAge.
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException ioex) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioex) {
                ioex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    // Have the current playlist write itself to disk.
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename is rejected without touching the loader.
        // With a null filename the error intent carries no FILENAME extra.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // This replaces the loader field, so onDestroy and CANCEL see the save loader from
            // here on.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException ioex) {
                    ioex.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    // Update status.
    private void setStatus(PlaylistStatus newStatus) {
        // Kept both in memory and in preferences. broadcastError reads the field, so setStatus
        // must run before broadcastError.
        status = newStatus;
        writeStatus("STATUS", newStatus);
    }

    // Notify the world that we've finished saving the playlist.
    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    // Write to settings.
    private void writeStatus(String key, PlaylistStatus newStatus) {
        // The preferences name and key must match getStatus, which other components use to read
        // this status.
        SharedPreferences settings = getSharedPreferences(
                "com.rentafen.fayrouz.fai_rouz.Audio629677.PlaylistManager", Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor settingsEditor = settings.edit();
            if (settingsEditor != null) {
                settingsEditor.putString(key, newStatus.name());
                // commit() writes synchronously, so a getStatus call made after this returns sees
                // the new value.
                settingsEditor.commit();
            }
        }
    }

    // Tell the listeners that we hit an error.
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Reports the status set just before this call.
        intent.putExtra("com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra("com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    // Return the current playlist.
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    // Replace the current playlist.
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    // Retrieve the current status.
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = contextWrapper.getSharedPreferences(
                "com.rentafen.fayrouz.fai_rouz.Audio629677.PlaylistManager", Context.MODE_PRIVATE);
        // With no stored status, UNKNOWN is returned. The value is shared through preferences, not
        // tied to a running service instance.
        if (settings != null && settings.contains("STATUS")) {
            String statusString = settings.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            // valueOf throws on a name that is not a PlaylistStatus constant. Renaming a constant
            // breaks reading a value already stored under the old name.
            status = PlaylistStatus.valueOf(statusString);
        }

        return status;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    // Prefix of actions and broadcasts.
    public static String getActionPrefix() {
        // Action strings are this prefix plus "action.*" or "broadcast.*". Extra keys use a
        // different prefix, without Audio629677.
        return "com.rentafen.fayrouz.fai_rouz.Audio629677.PlaylistManager.";
    }

    public Audio629677_PlaylistManager() {
        super("Audio629677_PlaylistManager");
    }

    // Called when the service is created. Used for initial setup.
    @Override
    public void onCreate() {
        super.onCreate();
        // Create broadcast manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * An in-progress save is not cancelled, so it can run to completion. The expander is cancelled
     * in any state.
     */
    @Override
    public void onDestroy() {
        // Cancel any loader that is in the process of saving or loading.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isPending() || loader.isRunning()) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }

        // Cancel any expander that is in the process of loading or saving.
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    /**
     * Invoked on the worker thread, one Intent at a time.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            // Actions are matched against the same prefix that createLoadIntent uses.
            if ((getActionPrefix() + "action.LOAD").equals(action)) {
                // Load the specified file.
                setStatus(PlaylistStatus.LOADING);
                
                String filename = intent.getStringExtra("com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.FILENAME");
                // 86,400,000 ms = 24 × 60 × 60 × 1000, one day.
                long maxAge = intent.getLongExtra("com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        86400000L);
                
                // A null or empty filename skips loading and goes straight to ERROR_LOADING.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    // We need to load the playlist.
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // Check if we've been cancelled.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        // Cancellation wins over a successful load: the loaded playlist is dropped
                        // and never becomes current.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        // If we have loaded something, broadcast that it's available.
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent i = new Intent();
                                i.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                                i.addCategory(Intent.CATEGORY_DEFAULT);
                                // currentPlaylist is set before the intent is passed to
                                // broadcastManager, so listeners that call getCurrentPlaylist()
                                // get the new playlist.
                                currentPlaylist = playlist;
                                i.putExtra("com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.FILENAME", filename);
                                i.putExtra("com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                                broadcastManager.sendBroadcast(i);
                            }
                        } else {
                            Intent i = new Intent();
                            i.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status here is whatever loadPlaylist left: STALE, NOT_FOUND
                            // or ERROR_LOADING.
                            i.putExtra("com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.STATUS", status.name());
                            i.putExtra("com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.FILENAME", filename);
                            broadcastManager.sendBroadcast(i);
                        }
                    }
                }
            } else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
                // Expand the current playlist.
                setStatus(PlaylistStatus.EXPANDING);

                // A local snapshot, so a setCurrentPlaylist call during expansion doesn't change
                // which playlist is expanded.
                final Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    final String playlistId = playlist.id;
                    Playlist expandedPlaylist = null;
                    // All four resource ids must be supplied. getStringArray throws
                    // Resources.NotFoundException for the default 0, and nothing here catches it.
                    final int filesResId = intent.getIntExtra(
                            "com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra(
                            "com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptorsResId = intent.getIntExtra(
                            "com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra(
                            "com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra(
                            "com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.FILENAME");
                    // Only an empty filename is excluded here. A null filename still passes, and
                    // savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = (!"".equals(filename)) &&
                            intent.getBooleanExtra("com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    // Check if we've been cancelled.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        // Get the resource strings.
                        Resources res = this.getResources();
                        if (res != null) {
                            // The expander takes the id and editable flag of the source playlist,
                            // so the expanded playlist is published under the same id.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if (expander != null) {
                                String[] filenames = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptors = res.getStringArray(descriptorsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);

                                // Copied so the expanded playlist keeps the name and playback
                                // state of the original.
                                expander.ownerClassName = playlist.name;
                                expander.shuffleMode = playlist.shuffleMode;
                                expander.repeatMode = playlist.repeatMode;
                                expander.position = playlist.position;

                                expandedPlaylist = expander.addTracks(filenames, titles, descriptors, trackTypes).build();
                            }
                        }
                    }

                    // If the the expansion was cancelled while we were working, do nothing.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        // expandedPlaylist stays null when getResources() returns null, which
                        // leads to ERROR_EXPANDING.
                        if (expandedPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);

                            // Hand the expanded playlist to the audio service.
                            AudioService.onPlaylistExpanded(expandedPlaylist);

                            if (expandedPlaylist != null) {
                                Intent i = new Intent();
                                i.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                                i.addCategory(Intent.CATEGORY_DEFAULT);
                                // The expanded playlist is made current only after AudioService
                                // has been given it.
                                currentPlaylist = expandedPlaylist;
                                i.putExtra("com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                                broadcastManager.sendBroadcast(i);
                            }

                            // The save runs on this same worker thread, after the EXPANDED
                            // broadcast.
                            if (saveAfterExpanding) {
                                savePlaylist(expandedPlaylist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                } else {
                    // Without a current playlist there is nothing to expand, so the error intent
                    // carries neither filename nor playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ((getActionPrefix() + "action.SAVE").equals(action)) {
                // Save the current playlist to disk as filename.
                setStatus(PlaylistStatus.SAVING);

                // savePlaylist sets SAVING again and checks the playlist and filename itself.
                savePlaylist(currentPlaylist, intent.getStringExtra("com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.FILENAME"));
            } else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                // Cancellation is handled in onStartCommand(), so that loading and
                // expanding can be cancelled while work is still in progress.
            }
        }
    }

    /**
     * onStartCommand runs on the main thread, before the intent is queued for the worker thread.
     * That lets CANCEL reach a loader or expander that is still working. The CANCEL intent is
     * still queued and does nothing in onHandleIntent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Check if we have received a cancellation command.
        // Setting the cancelled flag here allows cancellation to occur
        // while the worker thread is occupied doing other work.
        if (intent != null) {
            final String action = intent.getAction();
            if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                cancelled = true;

                if (loader != null) {
                    // The loader state is set directly. Unlike onDestroy, this also cancels a save
                    // in progress.
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }

                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
