/*
 * An IntentService that loads, expands and saves a Playlist on its worker thread and reports each
 * outcome through local broadcasts. The action of each queued Intent selects a branch in
 * onHandleIntent. Load reads a file through PlaylistLoader and checks its age. Expand builds a new
 * playlist from four string-array resources with PlaylistExpander. Save writes a playlist back
 * through a loader. The static currentPlaylist is replaced after a successful load or expand and
 * is what expand and save work on, so it must be set first. Progress is kept in status and
 * mirrored to SharedPreferences so the static helpers can query it.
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

public class Audio629687_PlaylistManager extends IntentService
{
    /**
     * Ends with a dot so it can serve as a prefix for action strings, unlike
     * SHARED_PREFERENCES_NAME, which names the preferences file holding the persisted status.
     */
    private static final String PREFERENCE_NAME = "com.rentafen.fayrouz.fai_rouz.Audio629687.PlaylistManager.";
    private static final String SHARED_PREFERENCES_NAME = "com.rentafen.fayrouz.fai_rouz.Audio629687.PlaylistManager";

    private static final String ACTION_LOAD   = "com.rentafen.fayrouz.fai_rouz.Audio629687.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.rentafen.fayrouz.fai_rouz.Audio629687.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE   = "com.rentafen.fayrouz.fai_rouz.Audio629687.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.rentafen.fayrouz.fai_rouz.Audio629687.PlaylistManager.action.CANCEL";

    private static final String BROADCAST_PLAYLIST_LOADED     = "com.rentafen.fayrouz.fai_rouz.Audio629687.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.rentafen.fayrouz.fai_rouz.Audio629687.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED   = "com.rentafen.fayrouz.fai_rouz.Audio629687.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED      = "com.rentafen.fayrouz.fai_rouz.Audio629687.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR               = "com.rentafen.fayrouz.fai_rouz.Audio629687.PlaylistManager.broadcast.ERROR";

    /**
     * Extra keys use a shorter prefix than the actions and broadcasts, so senders and receivers
     * must use these exact constants.
     */
    private static final String EXTRA_FILENAME                 = "com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS        = "com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID             = "com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID            = "com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID      = "com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID       = "com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING     = "com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS                   = "com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID              = "com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Static so the playlist survives the service instance, which IntentService destroys once its
     * queue is empty.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Volatile because onStartCommand and onDestroy read these on the main thread while
     * onHandleIntent replaces them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader = null;
    private volatile Playlist.PlaylistExpander expander = null;

    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a CANCEL request and never cleared within an instance, so every later request
     * handled by the same instance ends as cancelled.
     */
    private volatile boolean cancelled = false;

    private LocalBroadcastManager broadcastManager = null;

    public static String getActionPrefix() { return PREFERENCE_NAME; }

    /**
     * Static so other components can check progress without binding to the service. A missing
     * "STATUS" key yields UNKNOWN, and a stored string that is not a PlaylistStatus name makes
     * valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = contextWrapper.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);

        if (preferences != null)
        {
            if (preferences.contains("STATUS"))
                status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    static boolean isExpanding(ContextWrapper contextWrapper)
    {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * Reads the persisted status once, so both comparisons test the same value.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Callers see null until a load or expand has succeeded or setCurrentPlaylist has been called.
     */
    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    // Intents

    static Intent createLoadIntent(Context context, String playlistFilename)
    {
        // A max age of 0 disables the freshness check in loadPlaylist, overriding the one-day
        // default onHandleIntent applies when the extra is absent.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio629687_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, playlistFilename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns a playlist only when it loaded and is fresh; every other path returns null and
     * leaves the reason in status. If the loader was cancelled without failing, status stays
     * LOADING, and onHandleIntent detects the cancel.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis)
    {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();

        if (loader != null)
        {
            try
            {
                long startLoadTime = System.currentTimeMillis();

                loader.load(this, filename);

                if (!loader.isCancelled() && !loader.hasFailed())
                {
                    // Difference between the moment loading began and the loader's timestamp.
                    // Example: start 1,000,000 and timestamp 400,000 give 600,000 ms, within the
                    // one-day default of 86,400,000. A negative difference counts as stale unless
                    // maxAgeMillis is 0 or below.
                    long loadTime = startLoadTime - loader.timestamp;

                    if (maxAgeMillis <= 0 || (loadTime >= 0 && loadTime <= maxAgeMillis))
                    {
                        playlist =
                                loader.getPlaylist(this);

                        setStatus(PlaylistStatus.FRESH);

                        // AudioService hears about the playlist before the broadcast, and before
                        // broadcastPlaylistLoaded makes it current.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                    else
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
                else if (loader.hasFailed())
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException e)
            {
                // Caught before IOException because it is a subclass; a missing file is reported
                // as NOT_FOUND rather than a load error.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * The name is given to the worker thread that runs onHandleIntent.
     */
    public Audio629687_PlaylistManager()
    {
        super("Audio629687_PlaylistManager");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        // Must be set before any broadcast; onHandleIntent only runs after onCreate, so every
        // broadcast helper can use it.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // Not done while SAVING, because savePlaylist reuses the loader field for writing, and
        // marking it cancelled there would target the save.
        if (status != PlaylistStatus.SAVING)
            if (loader != null && (loader.isPending() || loader.isRunning()))
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

        if (expander != null && (expander.isPending() || expander.isRunning()))
            expander.cancel();

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action))
            {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

                if (filename == null || "".equals(filename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else
                {
                    // Load playlist
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                    // Cancellation wins over a result, so a playlist that did load is dropped and
                    // never becomes current.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);

                        broadcastError(filename, null);
                    }
                    else if (playlist != null)
                    {
                        // Broadcast PLAYLIST_LOADED Intent

                        broadcastPlaylistLoaded(playlist, filename);
                    }
                    else
                    {
                        // Broadcast PLAYLIST_NOT_LOADED Intent

                        broadcastPlaylistNotLoaded(filename);
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);

                if (currentPlaylist == null)
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
                else
                {
                    // Captured up front so later error broadcasts carry the id of the playlist
                    // being expanded.
                    final String playlistId               = currentPlaylist.id;
                    // Missing extras default to 0, and Resources.getStringArray throws
                    // Resources.NotFoundException for an id that does not exist.
                    final int filesResourceId             = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResourceId            = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResourceId      = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResourceId        = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename                 = intent.getStringExtra(EXTRA_FILENAME);
                    // Only an empty filename turns saving off. A null filename with the flag set
                    // still reaches savePlaylist, which rejects it with ERROR_SAVING.
                    final boolean savePlaylistAfterExpanding =
                            !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist playlist = null;

                    // A cancel that arrived before this request returns early without creating an
                    // expander.
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        return;
                    }
                    else if (currentPlaylist != null)
                    {
                        Resources resources = getResources();

                        if (resources != null)
                        {
                            // The new playlist keeps the current playlist's id and name; the
                            // metadata fields are copied next, and the tracks come from the
                            // resources.
                            expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);

                            if (expander != null)
                            {
                                // Get files resources

                                final String[] files        = resources.getStringArray(filesResourceId);
                                final String[] titles       = resources.getStringArray(titlesResourceId);
                                final String[] descriptions = resources.getStringArray(descriptionsResourceId);
                                final String[] trackTypes   = resources.getStringArray(trackTypesResourceId);

                                expander.description =
                                        currentPlaylist.description;

                                expander.image =
                                        currentPlaylist.image;

                                expander.author =
                                        currentPlaylist.author;

                                expander.category =
                                        currentPlaylist.category;

                                // The four arrays are passed side by side as parallel track data.
                                playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // Checked after build because a cancel from the main thread can arrive while
                    // tracks are being added.
                    if (expander != null && expander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (playlist != null)
                    {
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService is told first; broadcastPlaylistExpanded then makes the
                        // expanded playlist current.
                        AudioService.onPlaylistExpanded(playlist);

                        if (playlist != null)
                        {
                            // Broadcast PLAYLIST_EXPANDED Intent

                            broadcastPlaylistExpanded(playlist);
                        }

                        if (savePlaylistAfterExpanding)
                        {
                            // Runs after the broadcast, so the saved playlist is the one now
                            // current.
                            savePlaylist(playlist, filename);
                        }
                    }
                    else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                setStatus(PlaylistStatus.SAVING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                // Works on whatever is current; if nothing has been loaded or expanded,
                // savePlaylist reports ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Checks its inputs first, then writes through a loader that wraps the playlist. It ends in
     * SAVED or ERROR_SAVING and sends a matching broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if (playlist == null || filename == null || "".equals(filename))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
        else
        {
            setStatus(PlaylistStatus.SAVING);

            // Replacing the shared field means a later cancel or onDestroy acts on this saving
            // loader.
            loader = new Playlist.PlaylistLoader(playlist);

            if (loader != null)
            {
                try
                {
                    loader.save(this, filename);

                    setStatus(PlaylistStatus.SAVED);

                    // Broadcast PLAYLIST_SAVED Intent

                    broadcastPlaylistSaved(filename);
                }
                catch (IOException e)
                {
                    e.printStackTrace();

                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel takes effect while the
     * worker is busy. The CANCEL intent is still handed to super and later reaches onHandleIntent,
     * where it does nothing.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            final String action = intent.getAction();

            if (ACTION_CANCEL.equals(action))
            {
                cancelled = true;

                if (loader != null)
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

                if (expander != null)
                    expander.cancel();

                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * commit writes synchronously on the worker thread, so the new status is stored before the
     * broadcast that follows.
     */
    private void persistStatus(String name, PlaylistStatus value)
    {
        SharedPreferences preferences = getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);

        if (preferences != null)
        {
            SharedPreferences.Editor editor =
                    preferences.edit();

            if (editor != null)
            {
                editor.putString(name, value.name());
                editor.commit();
            }
        }
    }

    /**
     * Must run before broadcastError or broadcastPlaylistNotLoaded, which put the in-memory status
     * into their intents.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;

        // Persist status to SharedPreferences

        persistStatus("STATUS", status);
    }

    private void broadcastPlaylistLoaded(Playlist playlist, String filename)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // A loaded playlist becomes current only here, when the success broadcast is sent.
        currentPlaylist =
                playlist;

        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_PLAYLIST_ID,
                playlist.id);

        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistNotLoaded(String filename)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the reason set by loadPlaylist, such as STALE, NOT_FOUND or ERROR_LOADING, so
        // receivers can choose whether to expand or reload.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded(Playlist playlist)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        currentPlaylist =
                playlist;

        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(String filename)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Receivers tell which stage failed from EXTRA_STATUS; the filename and id extras are added
     * only when non-null, so either may be absent.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);

        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

        broadcastManager.sendBroadcast(intent);
    }

}
