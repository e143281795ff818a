/*
 * Shows a list of audio tracks with a control bar and drives playback through a bound
 * AudioService, keeping the screen in step with local broadcasts from the player, the playlist
 * manager service, the cache service and the ringtone service. onCreate either builds the playlist
 * straight from resource arrays or asks the playlist manager to load or expand it. The manager's
 * LOADED, NOT_LOADED and EXPANDED broadcasts then attach the result, and attachLoadedPlaylist or
 * playTrack hands it to the player. onStart binds the player and cache services and registers four
 * receivers, and onStop undoes each of those steps, so broadcasts and bindings only matter between
 * the two calls. The shared fields playlist, audioService and cacheService can each be null at any
 * time, so most methods test them first. Context-menu commands are keyed by menu group id, and
 * setting a track as a system sound passes through a two-step permission flow remembered in
 * pendingRequestCode and pendingItemIndex.
 */
package com.rentafen.fayrouz.fai_rouz;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the control buttons and its own track-click and
 * context-menu listener for PlaylistAdapter; refreshList passes this as those listeners when it
 * builds the adapter.
 */
public class Audio629705 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.TrackClickListener,
        PlaylistAdapter.ContextMenuListener {
    /**
     * -1 means not yet looked up; onCreate fills it from AppInfo once, and it is used only to
     * build the fallback share text when a track yields no share text of its own.
     */
    int appNameResId = -1;

    /**
     * Bundle keys written by onSaveInstanceState and read back in onCreate, so the refresh-action
     * flags, expandability and title text survive recreation.
     */
    private static final String EXTRA_STATUS_TEXT = "StatusText";
    private static final String EXTRA_START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private static final String EXTRA_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String EXTRA_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

    /**
     * Obtained in onCreate and used for every register and unregister call, so the receivers below
     * hear only broadcasts sent through LocalBroadcastManager inside this process.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Mirrors the player's state, position, now-playing text and errors into the control bar and
     * the list rows.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // Every player event is dropped unless the player holds the same playlist as this
            // screen, so a player busy with another list never changes these controls.
            if (!isPlayingCurrentPlaylist())
                return; // don't process events unless it's the current playlist
                if ("com.rentafen.fayrouz.fai_rouz.broadcast.STATE_CHANGED".equals(action)) {
                    final String stateName = intent .getStringExtra("com.rentafen.fayrouz.fai_rouz.extra.STATE");
                    intent.getIntExtra("com.rentafen.fayrouz.fai_rouz.extra.PLAYER_TYPE", 0);
                    // valueOf throws IllegalArgumentException for a state name that is not a
                    // PlaybackState constant, and NullPointerException if the extra is missing.
                    final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                    switch (state) {
                    // While preparing, the pause button is shown and the seek bar and clock are
                    // reset to zero because the new track's position is not yet known.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Playing:
                        updateControls();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // A paused track is shown by blinking the current-time label; the blinker is
                    // stopped again by every other state.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null)
                            blinker.start();
                        break;
                    // The title is blanked only when it is not already the no-track placeholder,
                    // so the placeholder text set elsewhere is kept.
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    // After any state change the rows are redrawn so per-row playing indicators
                    // follow the player; recyclerView is set in onCreate and not checked for null
                    // here.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else if ("com.rentafen.fayrouz.fai_rouz.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // The position is in the same unit as the seek bar's maximum, which
                        // updateControls sets from getDuration, so it can be passed straight to
                        // setProgress.
                        final int seekPosition = intent.getIntExtra( "com.rentafen.fayrouz.fai_rouz.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.format(seekPosition));
                    }
                } else if ("com.rentafen.fayrouz.fai_rouz.broadcast.NOW_PLAYING_TEXT_CHANGED" .equals(action)) {
                    // Non-empty text is shown as is, except that a stopped player with a real
                    // title on screen gets an empty title; null or empty text falls back to the
                    // no-track placeholder.
                    String nowPlayingText = intent .getStringExtra("com.rentafen.fayrouz.fai_rouz.extra.NOW_PLAYING_TEXT");
                    if (nowPlayingText != null && nowPlayingText.length() != 0) {
                        if (audioService != null
                                && audioService.getState() == AudioService.PlaybackState.Stopped
                                && statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            // Player's been stopped but we haven't reset
                            // the title. Fix that up.
                            nowPlayingText = "";
                        }
                    } else {
                        nowPlayingText = getString(R.string.no_track);
                    }
                    setTrackTitle(nowPlayingText);
                } else if ("com.rentafen.fayrouz.fai_rouz.broadcast.TRACK_CHANGED".equals(action)) {
                    // nothing to do
                } else if ("com.rentafen.fayrouz.fai_rouz.broadcast.ERROR".equals(action)) {
                    // An error message replaces the track title; a broadcast without a message
                    // leaves the title unchanged.
                    final String errorMessage = intent .getStringExtra("com.rentafen.fayrouz.fai_rouz.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
        }
    }

    /**
     * Reacts to the playlist manager: attaches a loaded or expanded playlist, starts an expansion
     * when no saved list could be loaded, and stops the refresh spinner when expansion ends or
     * fails.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.rentafen.fayrouz.fai_rouz.Audio629705.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // see if we're playing a track from this playlist; if so,
                // continue playing
                final boolean resume = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist() .isSamePlaylist(playlist));
                // remember repeat and shuffle mode in case it's changed
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                // The resume test above compares the player's list with the old playlist field, so
                // it must run before the field is replaced below; the modes are read now so the
                // user's current repeat and shuffle choices carry over to the new list.
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // attach the playlist
                final Playlist loadedPlaylist = Audio629705_PlaylistManager .getCurrentPlaylist();
                // A broadcast that arrives with no current playlist in the manager changes
                // nothing.
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // The player is pointed at the new list before refreshList runs, so
                    // refreshList's auto-play test already sees the player holding this playlist.
                    attachLoadedPlaylist(playlist);

                    // re-assign the adapter (could be new playlist) and refresh the display
                    refreshList();
                    // set shuffle icon to the current mode
                    updateShuffleIcon(getShuffleMode());
                    // set repeat icon to the current mode
                    updateRepeatIcon(getRepeatMode());
                    // save the playlist to disk
                    savePlaylist();

                    // If we were playing before, restore it
                    if (resume) {
                        // resume guarantees audioService is not null here; handing over the list
                        // again and zeroing startIndex keeps a track that was already playing from
                        // this list going.
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    // The playlist object just changed, so isPlayingCurrentPlaylist is
                    // re-evaluated for the seek bar, clock, title and buttons, and blinking
                    // resumes below if the player is paused on this list.
                    updateControls();

                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.rentafen.fayrouz.fai_rouz.Audio629705.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" .equals(action)) {
                // kick off the expander
                expandPlaylist();
            } else if ("com.rentafen.fayrouz.fai_rouz.Audio629705.PlaylistManager.broadcast.PLAYLIST_EXPANDED" .equals(action)) {
                // see if we're playing a track from this playlist; if so,
                // continue playing
                final boolean resume = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist() .isSamePlaylist(playlist));
                // remember repeat and shuffle mode in case it's changed
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                // Same attach sequence as for a loaded list, except there is no save here:
                // expandPlaylist asks the manager to save after expanding, and controls are not
                // refreshed.
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // attach the playlist
                final Playlist loadedPlaylist = Audio629705_PlaylistManager .getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // As above, attaching before refreshList matters for the auto-play decision
                    // made inside refreshList.
                    attachLoadedPlaylist(playlist);

                    // re-assign the adapter (could be new playlist) and refresh the display
                    refreshList();
                    // set shuffle icon to the current mode
                    updateShuffleIcon(getShuffleMode());
                    // set repeat icon to the current mode
                    updateRepeatIcon(getRepeatMode());

                    // If we were playing before, restore it
                    if (resume) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // The spinner stops whether or not the manager returned a playlist.
                stopRefreshAnimation();
            } else if ("com.rentafen.fayrouz.fai_rouz.Audio629705.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // nothing to do once the list is saved
            } else if ("com.rentafen.fayrouz.fai_rouz.Audio629705.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING has an effect; any other status, or a missing one, leaves
                // the screen as it is. valueOf throws for a status name that is not a
                // PlaylistStatus constant.
                final String statusString = intent .getStringExtra("com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    final PlaylistStatus loadStatus = PlaylistStatus .valueOf(statusString);
                    switch (loadStatus) {
                    case ERROR_EXPANDING:
                        stopRefreshAnimation();
                        break;
                    default:
                        break;
                    }
                }
            }
        }
    }

    /**
     * Any cache status change, finished download or deletion just redraws the rows, which read
     * their cache state as they bind.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
                adapter.notifyDataSetChanged();
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // what task did we get?
            final String action = intent.getAction();
            if ("com.rentafen.fayrouz.fai_rouz.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // nothing to do
            } else if ("com.rentafen.fayrouz.fai_rouz.SetRingtoneService.ERROR".equals(action)) {
                // nothing to do
            }
        }
    }

    /**
     * Background pass that reconciles cache entries for every track with the files on disk and
     * with the player's state, returning Boolean true when anything changed. The activity field
     * has no constructor and must be assigned before execute, otherwise doInBackground throws
     * NullPointerException.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio629705 activity;

        @Override
        protected final Object doInBackground(Object[] args) {
            boolean changed = false;
            // Nothing is checked without both a playlist and a bound cache service; the result is
            // then false.
            if (activity.playlist != null && activity.cacheService != null) {
                // Remove any cache files from cache that no longer are valid
                final boolean internalOk = NetworkUtils.isStorageAvailable();
                final boolean canDownload = NetworkUtils.isDownloadAllowed();

                // With a player bound, the loop also syncs playing, streaming and paused states;
                // without one, the second loop below only checks files.
                if (activity.audioService != null) {
                    final boolean currentPlaylist = activity.playlist
                            .isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem;
                    // When the player is on another list, each item is compared against
                    // AudioItem.empty(), so no item counts as the current one.
                    if (currentPlaylist)
                        currentItem = activity.audioService.getCurrentItem();
                    else
                        currentItem = AudioItem.empty();
                    final int itemCount = activity.playlist.size();
                    // isCancelled is tested on every item so onStop's cancel(true) ends the pass
                    // between items.
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        final AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            final String audioUri = item.url;
                            final boolean isCurrentItem = item
                                    .isSameTrack(currentItem);
                            if (activity.cacheService.contains(audioUri)) {
                                final CacheItem cacheItem = activity.cacheService
                                        .getItem(audioUri);
                                // A downloaded entry is kept only when storage is available and
                                // its file exists in the cache folder; otherwise the downloaded
                                // flag is cleared so the row stops offering local playback.
                                if (cacheItem.downloaded) {
                                    // The cache item has resolved to a
                                    // local file; make sure it's one we
                                    // can use.
                                    boolean deleteEntry = true;
                                    if (internalOk
                                            && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        deleteEntry = false;
                                    }
                                    if (deleteEntry) {
                                        activity.cacheService.setDownloaded(audioUri,
                                                false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // We have a cache entry; does the referenced file exist?
                                    boolean deleteEntry = true;
                                    // An entry whose state is DOWNLOADED but whose flag is not set
                                    // is reset to NONE when the file is gone, or has its flag set
                                    // when the file is there.
                                    if (internalOk
                                            && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        deleteEntry = false;
                                    }
                                    if (deleteEntry) {
                                        activity.cacheService.setState(audioUri,
                                                CacheItem.CacheState.NONE);
                                        changed = true;
                                    } else {
                                        // The cached file exists: flag
                                        // it as such.
                                        activity.cacheService.setDownloaded(audioUri,
                                                true);
                                    }
                                    changed = true;
                                }
                                // Start queued downloads if downloading is allowed
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued items start downloading only when downloads are allowed
                                // and the item is cacheable and not a live stream; otherwise they
                                // stay queued.
                                if (canDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable()
                                            && !item.type.isLiveStream()) {
                                        activity.cacheService.startDownload(item.url);
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING
                                        || cacheState == CacheItem.CacheState.STREAMING) {
                                    // Entries left in PLAYING or STREAMING for a track the player
                                    // is not on are set to STOPPED, so after the pass only the
                                    // player's current track can show as playing.
                                    if (!currentPlaylist || !isCurrentItem) {
                                        activity.cacheService.setState(audioUri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The current track takes its state from the player: STREAMING or
                            // PLAYING while playing, PAUSED while paused; any other player state
                            // leaves the entry as it was.
                            if (currentPlaylist && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming())
                                        activity.cacheService.setState(audioUri,
                                                CacheItem.CacheState.STREAMING);
                                    else
                                        activity.cacheService.setState(audioUri,
                                                CacheItem.CacheState.PLAYING);
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setState(audioUri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a player the same file checks run, but playing states are not
                    // touched since there is nothing to compare them with.
                    final int itemCount = activity.playlist.size();
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        final AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            final String audioUri = item.url;
                            if (activity.cacheService.contains(audioUri)) {
                                final CacheItem cacheItem = activity.cacheService.getItem(audioUri);
                                if (cacheItem.downloaded) {
                                    // The cache item has resolved to a local
                                    // file; make sure it's one we can use.
                                    boolean deleteEntry = true;
                                    if (internalOk
                                            && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        deleteEntry = false;
                                    }
                                    if (deleteEntry) {
                                        activity.cacheService.setDownloaded(audioUri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // We have a cache entry; does the referenced file exist?
                                    boolean deleteEntry = true;
                                    if (internalOk && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        deleteEntry = false;
                                    }
                                    if (deleteEntry) {
                                        activity.cacheService.setState(audioUri, CacheItem.CacheState.NONE);
                                    } else {
                                        // The cached file exists: flag it as such.
                                        activity.cacheService.setDownloaded(audioUri, true);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }

            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            // The Boolean travels to onPostExecute, which casts it back.
            return Boolean.valueOf(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object arg) {
            // Rows are redrawn only for a pass that was not cancelled and that changed something,
            // and only while the list view exists.
            final Boolean changed = (Boolean) arg;
            if (!isCancelled()) {
                if (changed.booleanValue() && activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Returns "audio_event": "Audio" lower-cased with a suffix appended.
     */
    private final static String audioEventName() {
        return (("Audio").toLowerCase() + "_event");
    }

    // content view
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    // --- AndromoActivity configuration ------------------------------------------------

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        // Returns false, so the base class does not apply its own window colour handling for this
        // screen.
        return !(true);
    }

    private static boolean defaultEnabled = true;

    /**
     * One helper shared by every instance; isParentReachable asks it about the "material"
     * navigation style.
     */
    private static AndromoActivity.ActivityHelper navigationChecker = new AndromoActivity.ActivityHelper();

    @Override
    protected boolean isParentReachable() {
        return navigationChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent class names come from a resource array rather than code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    // Activity title used for analytics.
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio629705_activity_title);
    }

    // The type string to use for analytics
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    // Broadcast Receivers
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Each receiver is non-null only between onStart and onStop; onStart's null checks keep a
     * receiver from being registered twice, and onStop nulls them after unregistering.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheServiceReceiver cacheReceiver;

    // Player
    private AudioService audioService;
    // Cache service
    private AudioCacheService cacheService;

    // UI
    private CacheSyncTask cacheTask;
    /**
     * Inflated in onCreateDialog for the track-info dialog and read by onPrepareDialog to fill it
     * and by onSaveInstanceState to capture its scroll position.
     */
    private View trackInfoView;
    /**
     * Copy of the text in the title view, set through setTrackTitle; code compares it with the
     * no-track string to tell a real title from the placeholder.
     */
    private String statusText;

    // track info dialog
    static final int DIALOG_TRACK_INFO = 2;
    /**
     * Ids passed to showDialog; onCreateDialog and onPrepareDialog switch on them.
     */
    static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Scroll offset of the info dialog's text, saved on rotation and reapplied when the
     * description is shown; showTrackInfo resets it to 0 for a new track.
     */
    int trackInfoScrollY;
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear,
            trackInfoShoutcast, trackInfoDescription;
    AudioItem trackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * URL compared by isNewHtml: a live stream whose URL equals it is shown without fetching its
     * metadata. It is saved and restored across recreation, and volatile makes writes from other
     * threads visible to the UI thread.
     */
    volatile String lastBadHtml;

    /**
     * True when the playlist comes through the playlist manager; it decides whether onStop saves
     * the list and whether onRestart reloads or re-expands it.
     */
    private boolean playlistExpandable;
    /**
     * Set in onCreate only for a fresh launch not coming from the notification; refreshList or
     * onServiceConnected uses it up at most once.
     */
    private boolean autoPlayOnStart;

    /**
     * Set when the activity is handed over for a configuration change and cleared again in
     * onPause.
     */
    private boolean retainedForConfigChange;

    // track list
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh menu item, present only after onCreateOptionsMenu and only for expandable lists; the
     * spinner is attached to it as an action view.
     */
    private MenuItem refreshItem;
    /**
     * Records a spinner request made before the menu existed, so onCreateOptionsMenu can start it
     * once the item is available.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps its refresh item; true for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * True while the track-info dialog is open; cleared by the dialog's OK and cancel handlers.
     */
    boolean showingTrackInfo;
    /**
     * The list shown on screen. It may be a different object from the player's list even when
     * isSamePlaylist says they match, and onServiceConnected can swap it for the player's copy.
     */
    private Playlist playlist;

    /**
     * -1 means no sound-setting request is pending. Otherwise the code is the context-menu group
     * id (1 ringtone, 2 notification, 3 alarm) and the index is the list row, kept while the user
     * visits the settings screen or the permission prompt.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;

    // media player
    private PlayerType playerType = PlayerType.STREAM;
    private PlaylistLoader cacheLoader;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private int toolbarColor;
    private Toast toast = null;
    /**
     * Both start as the same translucent white; applyThemeColors replaces them with the toolbar
     * colour and its inactive variant.
     */
    private int activeColor = 0xdfffffff, inactiveColor = 0xdfffffff;

    /**
     * serviceBound follows the player connection; bindRequested blocks a second bindService while
     * the first is still pending, and both are reset in onStop.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;

    // blink controls
    private boolean blinkVisible = false;
    /**
     * Each run flips the current-time label between visible and invisible; blinkVisible holds
     * which way the next run goes. Nothing happens while the label has not been looked up.
     */
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    // Handler for posting UI work
    private final Handler handler = new Handler();

    /**
     * Display rotation captured in onCreate.
     */
    private int displayRotation = -1;

    /**
     * Row requested by the launching intent's AutoPlayTrack extra, -1 for none; cleared as soon as
     * it is acted on.
     */
    private int autoPlayTrack = -1;

    // Service connections
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The service instance is taken from the binder's serviceRef; the controls are
            // refreshed at once because isPlayingCurrentPlaylist may now be true.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            updateControls();

            // Blinking is the paused indicator, so it resumes when reconnecting to a player that
            // is paused on this list.
            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                // resume blinking if the player is paused
                startBlinking();
            }

            // If we've been destroyed and recreated, such as after an orientation change,
            // restore the player's playlist.
            if (playlist != null && audioService != null) {
                // If the player already has a non-empty copy of this list, that copy replaces the
                // local one, so both sides share one object and its current index; otherwise the
                // player receives the local list without auto-play.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        final PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView .getAdapter();
                        if (playlistAdapter != null)
                            playlistAdapter.setPlaylist(servicePlaylist);
                    }
                } else {
                    // The player had no list or an empty one, so it gets this one; auto-play is
                    // switched off so handing over the list does not start playback on its own.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }

                // An explicit AutoPlayTrack from the launching intent wins over auto-playing the
                // first track. Each is used up so it fires at most once per start, even if
                // playTrack finds no row to play. As in refreshList, either starts only when the
                // player is stopped, or paused on another playlist.
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
                        playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                } else if (autoPlayOnStart) {
                    if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
                        playTrack(0);
                    autoPlayOnStart = false;
                }
            }
            // The icons are redrawn after binding because getShuffleMode and getRepeatMode can
            // fall back to the player's modes.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The cache service instance is taken from the binder; cacheBound lets onStart skip a
            // second bind and onStop unbind.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            // selectCache and then mergeCache are called with these two file names, in this order,
            // each time the cache service connects.
            cacheService.selectCache("audio_cache.dat");
            cacheService.mergeCache("Audio629705_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheLoader = null;
        }
    };
    private boolean cacheBound;

    // Runnables
    /**
     * Dead simple polling runnable to update controls per second while playing
     */
    private Runnable progressTicker = new Runnable() {
        @Override
        public void run() {
            // Polls the player once per second; each run posts the next only while the player is
            // still playing, so the chain stops by itself on pause or stop.
            if (audioService != null && seekBar != null) {
                final int position = audioService.getCurrentPosition();
                // -1 means the player has no position; the clock then shows 0:00.
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }
                // Posted on the seek bar, so the ticks run on the UI thread tied to that view.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressTicker, 1000L);
                }
            }
        }
    };

    // interfaces
    @Override
    public void onTrackClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION for a row being removed, are
        // ignored.
        if (position >= 0) {
            playTrack(position);
            audioEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        // who's the menu for?
        if (playlist == null || !playlist.isValidIndex(position))
            return;

        // The menu item id is the row position and the group id is the action;
        // onContextItemSelected reads both back. Groups: 6 info, 1 ringtone, 2 notification, 3
        // alarm, 4 share, 12 download, 13 cancel download, 19 delete from cache.
        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        // The ringtone entry needs a phone radio as well as the enabled flag; see hasTelephony.
        if (this.ringtoneMenuEnabled && hasTelephony())
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        if (this.notificationMenuEnabled)
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        if (this.alarmMenuEnabled)
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        if (this.shareMenuEnabled)
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        // Download, cancel and delete are offered only for cacheable items; a null item gets a
        // generic header and none of these.
        if (item != null && item.isCacheable()) {
            menu.add(12, position, 0, R.string.audio_context_menu_download);
            menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
            menu.add(19, position, 0, R.string.audio_context_menu_delete_from_cache);
        }
    }

    // Audio Settings and Preferences
    private SharedPreferences getSettingsPreferences() {
        // Settings file holding the repeat mode under REPEAT_MODE and the shuffle mode under
        // PLAYLIST_MODE; setRepeatMode and setShuffleMode write it.
        return getSharedPreferences("com.rentafen.fayrouz.fai_rouz.AudioActivity", MODE_PRIVATE);
    }

    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getSettingsPreferences();
        if (prefs != null) {
            // Missing keys default to OFF and SEQUENTIAL; a stored name that is not a constant
            // makes valueOf throw IllegalArgumentException.
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString(
                    "REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getSettingsPreferences();
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString(
                    "PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return shuffleMode;
    }

    private Playlist.RepeatMode getRepeatMode() {
        // The saved preference wins; the playlist, the player and OFF are consulted in that order
        // only when getSettingsPreferences returns null. getShuffleMode below follows the same
        // order.
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    // Save and restore state
    private void saveListPosition() {
        // Save list position
        if (layoutManager != null) {
            // Written to the activity's own preferences, not the settings file above, together
            // with the playlist's player state and current index; restoreListPosition reads back
            // only listIndex.
            int firstCompletelyVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION, as for an empty or not yet laid-out list, is saved as 0, so the
            // restore scrolls to the top.
            if (firstCompletelyVisibleItem == RecyclerView.NO_POSITION) firstCompletelyVisibleItem = 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstCompletelyVisibleItem);
                    // Save player state, too
                    if (playlist != null) {
                        // playerState is stored by its enum name and the current track by its
                        // index.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void restoreListPosition() {
        // Restore list position.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // Defaults to the top when nothing was saved; without a layout manager nothing
            // scrolls.
            int sel = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(sel);
        }
    }

    // --- Utility routines -------------------------------------------------------------

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private boolean isPlayingCurrentPlaylist() {
        // The main test used across the class: true only when the player is bound, a playlist is
        // shown and the player holds the same playlist.
        return audioService != null &&
                playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    // Whether the cache service has an existing file for the given cache file name
    private boolean isCachedFileAvailable(String fileName) {
        // Null or empty names and an unbound cache service all count as unavailable; otherwise the
        // file at the cache service's path must exist.
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getCachePath(fileName)).exists();
    }

    // Formats the share text for a track: title (details) and link, if any
    private String formatNowPlaying(AudioItem item) {
        // Builds share text. Title "Song" with artist "A" and year "1970" gives "Song (A, 1970)";
        // album "B" and year only gives "Song (B, 1970)"; year only gives "Song (1970)". A remote
        // item then gets " " and its URL; an item without a title uses its URL alone.
        String nowPlaying = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum)
                            details = details + ", " + album;
                        if (hasYear)
                            details = details + ", " + year;
                    } else if (!hasAlbum) {
                        if (hasYear)
                            details = details + year;
                    } else {
                        details = details + album;
                        if (hasYear)
                            details = details + ", " + year;
                    }
                    title = details + ")";
                }
                // For a remote item the URL is appended after a space, unless the title part is
                // empty.
                nowPlaying = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.url : title;
            } else {
                String uri = item.url;
                if (uri != null && uri.length() > 0) {
                    nowPlaying = item.url;
                }
            }
        }
        // The text goes into the listening_to format string; a null item or an empty url passes an
        // empty argument.
        return getString(R.string.listening_to, nowPlaying);
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // One Toast is created and reused, so a new message replaces one still on screen
            // instead of queuing behind it.
            if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        // Both buttons share one click listener, which tells them apart by the which argument;
        // dismissing the dialog goes to the cancel listener.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    private boolean canWriteSettings() {
        // Before Android 6.0 (API 23) the permission comes with installation, so true is returned
        // without asking.
        boolean canWriteSettings = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        }
        return (canWriteSettings);
    }

    private void requestWriteSettings(int requestCode, int itemIndex) {
        // The request is remembered because the settings screen returns through onActivityResult
        // with request code 50, which then continues with these values.
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Opens the system screen where the user allows this package to
                                // modify system settings.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.rentafen.fayrouz.fai_rouz"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 50 is the return from the write-settings screen; the pending request continues only
        // if permission is now granted and both pending values are set.
        switch (requestCode) {
            case 50:
                // Returning from request of Settings.System write permission
                if (canWriteSettings()) {
                    // permission is granted! Continue.
                    if (pendingRequestCode != -1 && pendingItemIndex != -1) {
                        // Continues the flow in applySoundWithPermission, which still checks
                        // storage permission.
                        applySoundWithPermission(pendingRequestCode, pendingItemIndex);
                    }
                } else {
                    // permission denied
                    pendingRequestCode = -1;
                    pendingItemIndex = -1;
                }
                break;
            default:
                break;
        }
        // The base class sees every result, including code 50.
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void applySoundWithPermission(int requestCode, int itemIndex) {
        // The caller has already checked the permission to write settings.
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;
        // Without storage permission the request is deferred: a rationale dialog or the system
        // prompt uses the group id as request code, and onRequestPermissionsResult completes it
        // with pendingItemIndex.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // We need to show a rationale
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingRequestCode was set to requestCode just above, so
                                        // the system prompt carries the group id.
                                        ActivityCompat.requestPermissions(Audio629705.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingItemIndex = -1;
                                        break;
                                }

                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                            }
                        });
                return;
            } else {
                // Request the permission.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
                return;
            }
        }
        // Group ids map to sound types: 1 ringtone, 2 notification, 3 alarm; any other code does
        // nothing.
        switch (requestCode) {
            case 1:
                setTrackAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setTrackAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setTrackAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
                break;
        }
        // The request is complete, so the pending values are cleared.
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    private void setTrackAsSound(int position, int type) {
        // Checks run in order: external storage mounted, playlist present, valid row, not a live
        // stream, and phone radio for ringtones; the first failure shows a toast and stops.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem selection = null;
                if (playlist.isValidIndex(position)) {
                    selection = playlist.getItem(position);
                }
                if (selection != null) {
                    // Live streams can't be used as sounds; ringtones need telephony
                    if (selection.type.isLiveStream()) {
                        Toast.makeText(Audio629705.this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE)
                        Toast.makeText(Audio629705.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    else {
                        // The actual work is done by SetRingtoneService, which receives the item,
                        // the playlist folder and the RingtoneManager type.
                        final Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.rentafen.fayrouz.fai_rouz.SetRingtoneService.AUDIO_ITEM", selection);
                        intent.putExtra("com.rentafen.fayrouz.fai_rouz.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.rentafen.fayrouz.fai_rouz.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    final Toast errorToast = Toast.makeText(Audio629705.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
                    errorToast.show();
                }
            } else {
                final Toast errorToast = Toast.makeText(Audio629705.this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                errorToast.show();
            }
        } else {
            final Toast errorToast = Toast.makeText(Audio629705.this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG);
            errorToast.show();
        }
    }

    private String getSoundTypeName(int type) {
        // Maps RingtoneManager types to names for the error toasts; any other value throws
        // IllegalArgumentException.
        int resourceId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resourceId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resourceId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resourceId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return getString(resourceId);
    }

    private boolean hasTelephony() {
        // Assumes telephony when no TelephonyManager is returned; only PHONE_TYPE_NONE makes it
        // false.
        boolean hasTelephony = true;
        TelephonyManager tm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
                hasTelephony = false;
        }
        return (hasTelephony);
    }

    // UI Controls
    private void applyThemeColors(int statusBarColor) {
        // 0xFFFFFFFF means no colour was supplied, as from onCreate, so the active colour comes
        // from the toolbar theme's primary colour; any other value is used directly.
        if (statusBarColor == 0xFFFFFFFF) {
            int themeResource = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeResource != 0) {
                activeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeStyle(this, themeResource));
            }
        } else {
            activeColor = statusBarColor;
        }
        // Inactive starts equal to active and is replaced by the theme's inactive variant only
        // when the toolbar theme resolves; shuffle and repeat start tinted inactive and their
        // update methods retint them by mode.
        inactiveColor = activeColor;
        int themeResource = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeResource != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemeStyle(this, themeResource), activeColor);
        }
        ImageView v = (ImageView) findViewById(R.id.play);
        if (v != null) {
            v.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        v = (ImageView) findViewById(R.id.pause);
        if (v != null) {
            v.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView t = (TextView) findViewById(R.id.track_title);
        if (t != null) {
            t.setTextColor(activeColor);
        }
        t = (TextView) findViewById(R.id.time_current);
        if (t != null) {
            t.setTextColor(activeColor);
        }
        v = (ImageView) findViewById(R.id.prev);
        if (v != null) {
            v.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        v = (ImageView) findViewById(R.id.next);
        if (v != null) {
            v.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        v = (ImageView) findViewById(R.id.indicator_shuffle);
        if (v != null) {
            v.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        v = (ImageView) findViewById(R.id.indicator_repeat);
        if (v != null) {
            v.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        t = (TextView) findViewById(R.id.time_total);
        if (t != null) {
            t.setTextColor(activeColor);
        }
    }

    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            // SHUFFLE keeps the current drawable and tints it active; SEQUENTIAL and any other
            // mode set the shuffle drawable and tint it inactive.
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        // if there's a local playlist, update it
        if (playlist != null) {
            // Shuffling is applied to the local list at once, and the mode is stored on it for
            // later advances.
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) playlist.shuffle();
        }
        // and the player service one
        Playlist servicePlaylist = null;
        // The player's list is reached only when the player is bound.
        if (audioService != null) servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean shuffleNow = true;
                // After the local shuffle, the player's list is shuffled only if its order now
                // differs from the local one, which skips a second shuffle when both hold the same
                // order, such as when they are one object.
                if (playlist != null) shuffleNow = !servicePlaylist.hasSameOrder(playlist);
                if (shuffleNow) servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(shuffleMode);
        // The mode is persisted so getShuffleMode returns it on the next start.
        SharedPreferences prefs = getSettingsPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) showToast(message);
    }

    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            // OFF shows the plain repeat icon dimmed, ONE_TRACK the repeat-one icon active,
            // ALL_TRACKS the plain icon active; the last SRC_IN filter set is the one in effect.
            switch (repeatMode) {
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        // Repeat mode is set through the player's setter but written directly on the playlist,
        // then saved for later sessions.
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (playlist != null)
            playlist.repeatMode = repeatMode;

        updateRepeatIcon(repeatMode);
        // Save mode
        SharedPreferences prefs = getSettingsPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
            showToast(message);
    }

    private void updatePlayPauseButtons(boolean playing) {
        // A playing player counts only when it plays this playlist, so playing another list shows
        // the play button here. Play and pause are never both visible.
        final boolean isPlaying = playing && isPlayingCurrentPlaylist();
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (isPlaying)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (isPlaying)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    private void setCurrentTime(String time) {
        // View lookups in these setters are cached in fields and repeated only while null; onStop
        // and playTrack null some of them to force a fresh lookup.
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(time);
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(time);
    }

    private void setTrackTitle(String title) {
        // statusText is updated even if the view is missing, so the text can be restored later.
        statusText = title;
        if (titleView == null)
            titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setText(title);
    }

    private void resetSeekBar() {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setCurrentTime("0:00");
    }

    /**
     * Update the control information display with current state
     */
    private void updateControls() {
        // The seek bar is looked up again on every call instead of reusing the cached field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // No player or another list: everything is reset to zero and the no-track placeholder,
            // and the rows are redrawn.
            if (audioService == null || !isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    // The maximum is set from the duration before progress, so positions from the
                    // player and the ticker map onto the bar.
                    seekBar.setMax(audioService.getDuration());
                    // The player's text is used only when the title is unset or still the
                    // placeholder, so an error or stream text already shown is kept.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    // -1 from getCurrentPosition or getDuration means unknown, shown as 0:00.
                    int timeOffset = audioService.getCurrentPosition();
                    if (timeOffset != -1) {
                        seekBar.setProgress(timeOffset);
                        setCurrentTime(TimeFormatter.format(timeOffset));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }

                    // Starts the once-a-second ticker while playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressTicker, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // The listener is set again on every call.
                seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public final void onProgressChanged(SeekBar p1,
                                                                int incoming, boolean fromUser) {
                                // Since this is an auto-updating seekbar and we
                                // don't want to override ourselves, we ignore
                                // non-user changes.
                                if (fromUser && audioService != null) {
                                    // Seeking reaches the player only while it plays this list;
                                    // otherwise only the label follows the thumb.
                                    if (isPlayingCurrentPlaylist())
                                        audioService.seekTo(incoming);
                                    setCurrentTime(TimeFormatter.format(incoming));
                                }
                            }

                            @Override
                            public final void onStartTrackingTouch(SeekBar p1) {
                            }

                            @Override
                            public final void onStopTrackingTouch(SeekBar p1) {
                            }
                        }
                );
                // The pause button is shown only while the player is actually playing this list.
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    private void startBlinking() {
        if (blinker != null)
            blinker.start();
    }

    private void stopBlinking() {
        // Nothing happens until the label has been looked up; the label is forced visible so
        // blinking cannot leave it hidden.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int titleTextColor) {
        // 0xFFFFFFFF again means no colour, so the control bar background is kept; the title text
        // colour is applied in either case.
        if (toolbarColor != 0xFFFFFFFF) {
            this.toolbarColor = toolbarColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
        }
        applyThemeColors(titleTextColor);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Set up an ad
        AdManager.loadAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    // button listener
    @Override
    public void onClick(View v) {
        // Play, pause and stop go to the player as service intents; prev and next go to the player
        // only when it plays this list, otherwise they just move the list's current index.
        if (v == null)
            return;
        switch (v.getId()) {
            case R.id.play: {
                if (audioService != null) {
                    // Start service here instead of binding, so music doesn't stop when activity dies.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // The track index is the playlist's current index, or 0 with no playlist.
                    intent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    audioEventName();
                    getActivityTitleForAnalytics();
                }
            }
            break;
            case R.id.pause: {
                if (audioService != null) {
                    // Pause and stop are sent even if the player is on another list.
                    final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            break;
            case R.id.stop: {
                if (audioService != null) {
                    final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            break;
            case R.id.prev: {
                // Here nothing plays; only the highlighted row moves back, and the rows are
                // redrawn to show it.
                if (isPlayingCurrentPlaylist()) {
                    final Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    // move pointer
                    playlist.previous();
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    final Toast errorToast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                    errorToast.show();
                }
            }
            break;
            case R.id.next: {
                // Advances with reason MANUAL and redraws the rows; playback is not started.
                if (isPlayingCurrentPlaylist()) {
                    final Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    // move pointer
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    final Toast errorToast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                    errorToast.show();
                }
            }
            break;
            case R.id.indicator_shuffle:
                // Toggles between SEQUENTIAL and SHUFFLE and confirms with a toast.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                break;
            case R.id.indicator_repeat:
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each.
                switch (getRepeatMode()) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
    }

    // --- override base class methods --------------------------------------------------

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // set up the content view
        super.onCreate(savedInstanceState);

        // Get the local broadcast manager instance
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Set the toolbar title using the activity title
        setToolbarTitle(R.string.Audio629705_activity_title);

        // The control bar is a ViewStub filled with the music_controls layout.
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated layout's own id in place instead of giving the view the
            // stub's inflated id.
            musicControls.setInflatedId(View.NO_ID);
            View inflated = musicControls.inflate();
            if (inflated == null) {
                musicControls.setVisibility(View.GONE);
            }
        }
        // Buttons are looked up here and cached so updatePlayPauseButtons can reuse them.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        // set listeners on the navigation, shuffle and repeat controls

        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null)
            button.setOnClickListener(this);
        button = (ImageButton) findViewById(R.id.next);
        if (button != null)
            button.setOnClickListener(this);
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null)
            button.setOnClickListener(this);
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null)
            button.setOnClickListener(this);

        // The list view is assumed to exist; many methods use recyclerView without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // app index used for the share text
        if (appNameResId == -1) appNameResId = AppInfo.getAppNameResId(this);

        // A saved trackInfoItem means a metadata fetch was in progress at recreation; it also
        // makes the playlist load below ignore any saved copy.
        boolean showingInfo = false;
        if (savedInstanceState != null) {
            // restore state

            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // Keys must match those written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable( "GettingTrackInfo");
            if (trackInfoItem != null)
                showingInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The title is restored from the bundle before the player reconnects, so
            // updateControls sees a real title and does not replace it.
            statusText = savedInstanceState.getString(EXTRA_STATUS_TEXT);
            if (statusText != null)
                setTrackTitle(statusText);

            startProgressWhenReady = savedInstanceState.getBoolean(EXTRA_START_PROGRESS_WHEN_READY);
            needRefreshAction = savedInstanceState.getBoolean(EXTRA_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(EXTRA_PLAYLIST_IS_EXPANDABLE);
        }

        // Auto-play only on a fresh start that wasn't launched from the notification.
        boolean fromNotification = false;
        // AutoPlayTrack names a row to play; fromNotification disables the first-track auto-play.
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Only a fresh launch outside the notification auto-plays; a restore or notification
        // launch leaves playback alone.
        autoPlayOnStart = savedInstanceState == null && !fromNotification;

        // If the playlist manager isn't running, set up the playlist now
        if (!Audio629705_PlaylistManager.isLoadingOrExpanding(this)) {
            // See if we should expand a playlist
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio629705_track_types,
                    R.array.Audio629705_track_files);
            // An expandable list is requested from the playlist manager, which replies by
            // broadcast; the refresh action is enabled for it.
            if (playlistExpandable) {
                needRefreshAction = true;
                // Max age in milliseconds: 0 when an info dialog is open or was being fetched,
                // otherwise 86400000 = 24 × 60 × 60 × 1000, one day.
                final long cacheTime = showingTrackInfo || showingInfo ? 0 : 86400000L;
                loadPlaylist(cacheTime);
            } else {
                // A fixed list is built synchronously from the resource arrays, with no manager
                // round trip.
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.path = "Audio629705/playlist_36";
                Playlist.PlaylistExpander resourceExpander = playlistExpander.withResources(this,
                                R.array.Audio629705_track_files,
                                R.array.Audio629705_track_titles,
                                R.array.Audio629705_track_descriptions,
                                R.array.Audio629705_track_types);
                resourceExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.ownerClassName = this.getClass().getName();
                // The built playlist takes the current shuffle and repeat modes and this class
                // name as owner.
                playlist = resourceExpander.build();
                // this will make a new adapter
                refreshList();
            }
        } else {
            // The manager is already busy, so no new request is made; expandability is computed
            // only on a fresh start because a restore reads it from the bundle.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio629705_track_types, R.array.Audio629705_track_files);
            }
            // An expansion in progress shows the spinner; the EXPANDED or ERROR broadcast stops
            // it.
            if (Audio629705_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        }

        // set the volume controls to control the music streams
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);


        // Set up an ad
        AdManager.loadAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));

        // what's the rotation?
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            // Rotation is recorded at creation time.
            displayRotation = display.getRotation();
        }
        applyThemeColors(0xFFFFFFFF); // these will get updated by the toolbar swatch methods
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Share is shown in the toolbar or removed, and the refresh item is kept only for
        // expandable lists.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // share button
        if (shareActionEnabled) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // A spinner requested before the menu existed is started now that refreshItem is
        // available.
        if (needRefreshAction) {
            // grab the refresh menu item and start the animation, if needed
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
                startRefreshAnimation();
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        // call the base class method
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the row position stored by onCreateTrackContextMenu and the group id
        // picks the action; unknown groups go to the base class.
        int itemIndex = item.getItemId();
        Intent intent = null;
        switch (itemIndex) {
            // An item id of -1 is not a row, so the base class handles it.
            case -1:
                // no item selected
                return super.onContextItemSelected(item);
            default:
                // Groups 11 and 14 to 18 are handled below even though onCreateTrackContextMenu
                // adds only groups 1 to 4, 6, 12, 13 and 19.
                final int groupId = item.getGroupId();
                switch (groupId) {
                    case 1:
                        // set a ringtone (fall-through)
                    case 2:
                        // set a notification sound (fall-through)
                    case 3:
                        // set an alarm sound (fall-through)
                        if ((groupId == 1 && ringtoneMenuEnabled) ||
                            (groupId == 2 && notificationMenuEnabled) ||
                            (groupId == 3 && alarmMenuEnabled)) {
                            // Writing system settings is checked first, then storage permission
                            // inside applySoundWithPermission; each may pause the flow for a user
                            // prompt.
                            if (canWriteSettings()) {
                                applySoundWithPermission(groupId, itemIndex);
                            } else {
                                requestWriteSettings(groupId, itemIndex);
                            }
                        }
                        break;
                    case 4:
                        // share this
                        if (shareMenuEnabled) {
                            if (playlist != null) {
                                final AudioItem audioItem = playlist.getItem(itemIndex);
                                if (audioItem != null) {
                                    // Shares the formatted track text as plain text.
                                    String nowPlaying = formatNowPlaying(audioItem);
                                    if (nowPlaying.length() == 0)
                                        nowPlaying = getString(R.string.listening_to, AppInfo.getAppName(this,
                                                        appNameResId));
                                    intent = new Intent(Intent.ACTION_SEND);
                                    intent.setType("text/plain");
                                    intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                                } else {
                                    final Toast errorToast = Toast.makeText(Audio629705.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
                                    errorToast.show();
                                }
                            } else {
                                final Toast errorToast = Toast.makeText(Audio629705.this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                                errorToast.show();
                            }
                            if (intent != null)
                                startActivity(intent);
                        }
                        break;
                    case 6:
                        // get info about this
                        if (playlist != null) {
                            final AudioItem audioItem = playlist.getItem(itemIndex);
                            if (audioItem != null) {
                                // The chosen item is stored for onPrepareDialog, which starts the
                                // metadata fetch when the progress dialog is shown.
                                trackInfoItem = audioItem;
                                showDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        }
                        break;
                    case 11:
                        // download now
                        if (playlist != null) {
                            AudioItem cacheItem = playlist.getItem(itemIndex);
                            if (cacheItem != null) {
                                if (cacheItem.isCacheable()
                                        && !cacheItem.type.isLiveStream()) {
                                    // A PLAY intent for this row is wrapped in a PendingIntent so
                                    // the cache service can start playback once the download
                                    // completes; a second PendingIntent reloads the saved playlist
                                    // file. Each gets its own code from RequestCodes.next() so the
                                    // two do not replace each other.
                                    final int pendingRequestCode = RequestCodes.next();
                                    final Playlist p = playlist;
                                    final String title = cacheItem.title;
                                    intent = new Intent("com.rentafen.fayrouz.fai_rouz.audio.action.PLAY", null, this, AudioService.class);
                                    intent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.TRACK_INDEX", itemIndex);
                                    intent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.PLAYER_TYPE", 0);
                                    if (p != null)
                                        intent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.PLAYLIST_ID", p.id);
                                    intent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.PLAYLIST_MANAGER_PREFIX", Audio629705_PlaylistManager.getActionPrefix());
                                    if (title != null && !title.isEmpty())
                                        intent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.TITLE", title);
                                    Intent playlistIntent = Audio629705_PlaylistManager.createLoadIntent(this,
                                            "Audio629705_playlist.json");
                                    // The load intent is passed as an extra so whatever fires the
                                    // play intent can reload the playlist first.
                                    intent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(
                                            this, RequestCodes.next(), playlistIntent, 0));
                                    final PendingIntent pendingIntent = PendingIntent.getService(this, pendingRequestCode, intent, 0);
                                    if (pendingIntent != null) {
                                        // With the cache service bound the download is requested
                                        // directly; otherwise the service is started with a
                                        // DOWNLOAD action, the source URL and auto-play on.
                                        if (cacheService != null)
                                            cacheService.download(cacheItem.url, false, true, pendingIntent);
                                        else {
                                            intent = new Intent("com.rentafen.fayrouz.fai_rouz.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                            intent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.FROM_URI", cacheItem.url);
                                            intent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.AUTOPLAY", true);
                                            intent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.AUTOPLAY_INTENT", pendingIntent);
                                            startService(intent);
                                        }
                                        audioEventName();
                                        getActivityTitleForAnalytics();
                                    } else {
                                        final Toast errorToast = Toast.makeText(Audio629705.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG);
                                        errorToast.show();
                                    }
                                }
                            }
                        }
                        break;
                    case 12:
                        // get in queue to download
                        if (playlist != null) {
                            AudioItem cacheItem = playlist.getItem(itemIndex);
                            if (cacheItem != null) {
                                if (cacheItem.isCacheable()
                                        && !cacheItem.type.isLiveStream()) {
                                    // Downloads without auto-play, directly or through a started
                                    // service.
                                    if (cacheService != null) {
                                        cacheService.startDownload(cacheItem.url);
                                    } else {
                                        intent = new Intent("com.rentafen.fayrouz.fai_rouz.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.FROM_URI", cacheItem.url);
                                        intent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.AUTOPLAY", false);
                                        startService(intent);
                                    }
                                }
                            }
                        }
                        break;
                    case 13:
                        // pause download
                        if (playlist != null && cacheService != null) {
                            // Cancelling needs a bound cache service; without one nothing is sent.
                            AudioItem cacheItem = playlist.getItem(itemIndex);
                            if (cacheItem != null) {
                                cacheService.cancelDownload(cacheItem.url);
                            }
                        }
                        break;
                    case 14:
                        // play from cache (fall-through)
                    case 15:
                        // play from cache
                        playTrack(itemIndex);
                        audioEventName();
                        getActivityTitleForAnalytics();
                        break;
                    case 16:
                        // skip to this track and pause it
                        if (audioService != null &&
                                playlist != null &&
                                playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(itemIndex)) {
                            // Acts only when the row is the player's current track on this list;
                            // auto-play is turned off before the pause or stop intent.
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                        break;
                    case 17:
                        // skip to this track and stop it
                        if (audioService != null &&
                                playlist != null &&
                                playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(itemIndex)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                        break;
                    case 18:
                        // set the play position for this track to 0
                        boolean update = false;
                        // For the player's current track the player seeks to 0 and the cached
                        // progress is reset; for other rows only the cached progress is reset,
                        // which needs the cache service.
                        if (audioService != null && playlist != null) {
                            if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
                                audioService.startIndex = 0;
                                audioService.setAutoPlay(false);
                                audioService.seekTo(0);
                                if (cacheService != null) cacheService.setProgress(playlist.getUrl(itemIndex), 0);
                                update = true;
                            } else if (cacheService != null) {
                                // Progress is keyed by the track's URL.
                                cacheService.setProgress(playlist.getUrl(itemIndex), 0);
                                update = true;
                            }
                            if (update) {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) adapter.notifyDataSetChanged();
                            }
                        }
                        break;
                    case 19:
                        // remove from cache
                        if (playlist != null) {
                            AudioItem cacheItem = playlist.getItem(itemIndex);
                            if (cacheItem != null) {
                                // Deletion goes directly to a bound cache service or through a
                                // started service with a DELETE action.
                                if (cacheService != null) {
                                    cacheService.deleteFromCache(cacheItem.url);
                                } else {
                                    intent = new Intent("com.rentafen.fayrouz.fai_rouz.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.FROM_URI", cacheItem.url);
                                    startService(intent);
                                }
                            }
                        }
                        break;
                    default:
                        // we handle what we handle, otherwise we pass it up the chain.
                        return super.onContextItemSelected(item);
                }
                break;
        }
        // Every handled group returns true so the base class does not also act.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // handle item click here
        boolean handledHere = false;
        switch (item.getItemId()) {
            case R.id.refresh:
                // The list position is saved before expanding so refreshList can restore it when
                // the EXPANDED broadcast comes back.
                saveListPosition();
                expandPlaylist();
                audioEventName();
                getActivityTitleForAnalytics();
                handledHere = true;
                break;
            case R.id.share: {
                // this is essentially the same code that we use when adding the share intent option
                String sharedTitle = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null &&
                            title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        sharedTitle = getString(R.string.listening_to, title);
                    }
                    AudioItem currentTrack = audioService.getCurrentItem();
                    if (currentTrack != null &&
                            currentTrack.isRemote()) {
                        if (sharedTitle.length() > 0) {
                            sharedTitle = sharedTitle + " ";
                        }
                        sharedTitle = sharedTitle + currentTrack.url;
                    }
                } else if (playlist != null) {
                    // Without a track in the player, the list's current item is formatted instead;
                    // -1 means no current item.
                    int position = playlist.getCurrentIndex();
                    if (position != -1) {
                        sharedTitle = formatNowPlaying(playlist.getCurrentItem());
                    }
                }
                // Nothing to share falls back to the listening_to text with the app name.
                if (sharedTitle.length() == 0)
                    sharedTitle = getString(R.string.listening_to, AppInfo.getAppName(this,
                            appNameResId));
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, sharedTitle);
                startActivity(intent);
                handledHere = true;
                break;
            }
            case R.id.goto_current_track:
                Toast.makeText(Audio629705.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handledHere = true;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_all:
                // Repeat choices apply only with a playlist; without one the click is passed on.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handledHere = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handledHere = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handledHere = true;
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    // Stop is marked handled even when the player is not bound.
                    final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handledHere = true;
                break;
            default: // don't eat the click!
                break;
        }
        /*
         * otherwise let the base class handle it
         */
        return handledHere || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu items that match the current shuffle and repeat modes before the menu
        // opens.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // OFF and any unlisted mode check the off item.
                int checkedId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Save the list position for next time
        saveListPosition();
        // Cleared here so the flag is true only for a configuration change handover.
        retainedForConfigChange = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    // start playing
    @Override
    public void onStart() {
        super.onStart();

        // The player type is read from preferences on every start.
        playerType = PodcastPreferences.getPlayerType(this);
        // Spin up the service if it's not already running
        if (!serviceBound && !bindRequested) {
            // Binding with the START action and BIND_AUTO_CREATE creates the service if needed;
            // the connection callback then fills audioService.
            bindRequested = true;
            final Intent intent = new Intent("com.rentafen.fayrouz.fai_rouz.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, BIND_AUTO_CREATE);
        }

        // Set up player receiver to keep us synced
        if (audioServiceReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("com.rentafen.fayrouz.fai_rouz.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.rentafen.fayrouz.fai_rouz.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.rentafen.fayrouz.fai_rouz.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.rentafen.fayrouz.fai_rouz.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.rentafen.fayrouz.fai_rouz.broadcast.ERROR");
            // The default category is added to each filter.
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, audioFilter);
            }
        }
        // Also set up the ringtone receiver
        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.rentafen.fayrouz.fai_rouz.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.rentafen.fayrouz.fai_rouz.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        // Set up the loader receiver so we can update the playlist when it's available
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.rentafen.fayrouz.fai_rouz.Audio629705.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.rentafen.fayrouz.fai_rouz.Audio629705.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.rentafen.fayrouz.fai_rouz.Audio629705.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.rentafen.fayrouz.fai_rouz.Audio629705.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.rentafen.fayrouz.fai_rouz.Audio629705.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        // The cache service is bound alongside the player; its callback sets cacheService and
        // selects its cache files.
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }
        // Cache broadcasts only cause the rows to be redrawn.
        if (cacheReceiver == null) {
            IntentFilter cacheFilter = new IntentFilter("com.rentafen.fayrouz.fai_rouz.AudioCache.broadcast.STATUS_CHANGE");
            cacheFilter.addAction("com.rentafen.fayrouz.fai_rouz.AudioCache.broadcast.DOWNLOADED");
            cacheFilter.addAction("com.rentafen.fayrouz.fai_rouz.AudioCache.broadcast.DELETED");
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(cacheReceiver, cacheFilter);
        }
        // Establish which mode we're in based on the player state
        updateControls();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // A pending track-info item is saved so onCreate knows a fetch was interrupted.
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The dialog's scroll offset is captured only while it is showing; otherwise the stored
        // value is written as is.
        if (showingTrackInfo && trackInfoView != null) {
            // Save the scroll location if we're showing the track info dialog
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        // Spinner, refresh and expandability flags and the title are restored by onCreate with the
        // same keys.
        outState.putBoolean(EXTRA_START_PROGRESS_WHEN_READY, startProgressWhenReady);
        outState.putBoolean(EXTRA_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(EXTRA_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(EXTRA_STATUS_TEXT, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedState) {
        super.onRestoreInstanceState(savedState);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Save an expandable playlist unless the playlist manager is busy with it
        if (playlistExpandable && !Audio629705_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        // Shut down the cache task if it's active
        if (cacheTask != null) {
            // cancel(true) lets the loop in doInBackground stop at its next isCancelled check;
            // onPostExecute then skips redrawing.
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Unbinding will keep the service alive if it's been started and not stopped.
        if (serviceBound) {
            // Unbinding is paired with binding from onStart, and both flags are reset so the next
            // onStart binds again.
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        if (cacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        // Dropped view references are looked up again by the setters after a restart.
        titleView = null;
        seekBar = null; // drop ref to view; we don't want to retain views unnecessarily between runs!

        // Shut down the UI as well
        stopRefreshAnimation();
    }

    @Override
    public void onDestroy() {
        // Cancel the track info task
        if (trackInfoTask != null) {
            // A running metadata fetch is cancelled so it does not report to a destroyed activity.
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        // Clearing audioService here means a late callback finds no player.
        trackInfoItem = null;
        // drop refs to service
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Builds the two managed dialogs; each later showDialog goes through onPrepareDialog
        // first.
        Dialog dialog = null;
        switch (id) {
            case DIALOG_TRACK_INFO:
                // The view is kept in a field so onPrepareDialog and onSaveInstanceState can reach
                // the dialog's widgets.
                trackInfoView =
                        LayoutInflater.from(this).inflate(
                                R.layout.audio_track_info,
                                null);
                dialog =
                        new AlertDialog.Builder(this)
                                .setTitle(R.string.audio_context_menu_track_info)
                                .setView(trackInfoView)
                                .setPositiveButton(android.R.string.ok,
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                // Both OK and cancel clear showingTrackInfo, so a
                                                // rotation after closing does not bring the dialog
                                                // back.
                                                showingTrackInfo = false;
                                            }
                                        }
                                )
                                .setOnCancelListener(
                                        new DialogInterface.OnCancelListener() {
                                            @Override
                                            public void onCancel(DialogInterface dialog) {
                                                showingTrackInfo = false;
                                            }
                                        }
                                )
                                .create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                // Indeterminate spinner shown while metadata is fetched.
                final ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {

                                // Cancelling kills the fetch task and removes the dialog, so the
                                // next request builds a fresh one and runs onPrepareDialog again.
                                if (trackInfoTask != null) {
                                    trackInfoTask.cancel(true);
                                    trackInfoTask = null;
                                    trackInfoItem = null;
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                }
                            }
                        }
                );
                break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Info dialog: fills each field from the trackInfo strings and hides the heading, line and
        // text of any empty section. Progress dialog: starts the metadata fetch for trackInfoItem.
        if (id == DIALOG_TRACK_INFO) {
            // Nothing is filled unless the dialog is meant to show and its view exists.
            if (showingTrackInfo && trackInfoView != null) {
                // title
                TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                // An empty title shows the track_has_no_title text instead.
                if (tv != null)
                    tv.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                            trackInfoTitle : getString(R.string.track_has_no_title));
                // Artist if we have it
                View divider = trackInfoView.findViewById(R.id.artist_heading);
                View dividerLine = trackInfoView.findViewById(R.id.artist_line);
                tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Empty or null artist hides all three artist views; album, year, stream status
                // and description below follow the same pattern.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (divider != null)
                        divider.setVisibility(View.VISIBLE);
                    if (dividerLine != null)
                        dividerLine.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (divider != null)
                        divider.setVisibility(View.GONE);
                    if (dividerLine != null)
                        dividerLine.setVisibility(View.GONE);
                    if (tv != null)
                        tv.setVisibility(View.GONE);
                }

                // Album if we have it
                divider = trackInfoView.findViewById(R.id.album_heading);
                dividerLine = trackInfoView.findViewById(R.id.album_line);
                tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (divider != null)
                        divider.setVisibility(View.VISIBLE);
                    if (dividerLine != null)
                        dividerLine.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (divider != null)
                        divider.setVisibility(View.GONE);
                    if (dividerLine != null)
                        dividerLine.setVisibility(View.GONE);
                    if (tv != null)
                        tv.setVisibility(View.GONE);
                }

                // year if we have it
                divider = trackInfoView.findViewById(R.id.year_heading);
                dividerLine = trackInfoView.findViewById(R.id.year_line);
                tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (divider != null)
                        divider.setVisibility(View.VISIBLE);
                    if (dividerLine != null)
                        dividerLine.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (divider != null)
                        divider.setVisibility(View.GONE);
                    if (dividerLine != null)
                        dividerLine.setVisibility(View.GONE);
                    if (tv != null)
                        tv.setVisibility(View.GONE);
                }

                // shoutcast if we have it
                divider = trackInfoView.findViewById(R.id.shoutcast_heading);
                dividerLine = trackInfoView.findViewById(R.id.shoutcast_line);
                tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (divider != null)
                        divider.setVisibility(View.VISIBLE);
                    if (dividerLine != null)
                        dividerLine.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (divider != null)
                        divider.setVisibility(View.GONE);
                    if (dividerLine != null)
                        dividerLine.setVisibility(View.GONE);
                    if (tv != null)
                        tv.setVisibility(View.GONE);
                }

                // description
                divider = trackInfoView.findViewById(R.id.description_heading);
                dividerLine = trackInfoView.findViewById(R.id.description_line);
                tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (divider != null)
                        divider.setVisibility(View.VISIBLE);
                    if (dividerLine != null)
                        dividerLine.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackInfoDescription);
                        tv.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the text is laid out; scrolling
                        // before layout would have no height to scroll into.
                        final ScrollView scrollView =
                                (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView
                                    .post(
                                            new Runnable() {
                                                @Override
                                                public void run() {
                                                    scrollView.scrollTo(0, trackInfoScrollY);
                                                }
                                            }
                                    );
                        }
                    }
                } else {
                    if (divider != null)
                        divider.setVisibility(View.GONE);
                    if (dividerLine != null)
                        dividerLine.setVisibility(View.GONE);
                    if (tv != null)
                        tv.setVisibility(View.GONE);
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Live streams use StreamInfoTask2 unless their URL equals lastBadHtml, in which case
            // info shows without metadata; assets are opened from the app's assets; other items
            // use StreamInfoTask.
            if (trackInfoItem != null) {
                // Launch a task to get the metadata
                final AudioItem item = trackInfoItem;
                // Each branch stores the running task in trackInfoTask so cancelling the dialog or
                // destroying the activity can cancel it.
                if (item.type.isLiveStream()) {
                    // A URL matching lastBadHtml is shown right away with empty metadata.
                    if (isNewHtml(item.url)) {
                        trackInfoItem = item;
                        final StreamInfoTask2.DownloadListener receiver = new Audio629705TrackDownloadListener(this, item);
                        StreamInfoTask2 streamTask = new StreamInfoTask2(receiver);
                        trackInfoTask = streamTask;
                        streamTask.execute(new String[]{item.url});
                    } else {
                        // just show it
                        showTrackInfo(item, ShoutcastMetadata.empty());
                    }
                } else {
                    trackInfoItem = item;
                    final TrackInfoCallback receiver = new TrackInfoHandler(this, item);
                    // Asset paths are resolved through the playlist folder before opening.
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(receiver);
                        trackInfoTask = assetTask;
                        try {
                            String filename = item.url;
                            String folder = playlist != null ? playlist.folder : null;
                            // Folder "audio" and file "a.mp3" give "audio/a.mp3"; a null or empty
                            // folder leaves the file name alone.
                            String path = folder != null && !"".equals(folder) ? folder + "/" + filename : filename;
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                            // The asset could not be opened, so the task references are cleared
                            // and Audio629705TrackInfoFallback is posted to the handler.
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Audio629705TrackInfoFallback(this, item));
                            }
                        }
                    } else {
                        // Any other item is read from its URL by StreamInfoTask.
                        StreamInfoTask localTask = new StreamInfoTask(receiver);
                        trackInfoTask = localTask;
                        localTask.execute(new String[]{item.url});
                    }
                }
            } else {
                // no item to get info about; just close the progress dialog
                if (handler != null) {
                    // With no item, Audio629705TrackInfoErrorToast is posted to the handler.
                    handler.post(new Audio629705TrackInfoErrorToast(this));
                }
            }
        }
    }

    /**
     * Shows the track info dialog for the given item and stream metadata.
     *
     * @param item
     * @param metadata
     */
    void showTrackInfo(final AudioItem item, final ShoutcastMetadata metadata) {
        // Called when a fetch finishes: task references are cleared at once, and the dialog work
        // is posted so it runs on the UI thread.
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed before the info dialog is shown.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String streamInfo = "";
                    // Metadata is compared by identity with ShoutcastMetadata.empty(), so only a
                    // real result fills the stream section.
                    if (metadata != null && metadata != ShoutcastMetadata.empty()) {
                        String newline = System.getProperty("line.separator");
                        if (metadata.getSongTitle().length() > 0) {
                            // A stream's current song goes below the item title after a blank
                            // line, using the platform line separator.
                            trackInfoTitle = item.title + newline + newline + metadata.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // Stream text has five lines: online or offline from a non-zero status,
                        // current and unique listeners, peak, maximum and bitrate.
                        streamInfo = getString(metadata.status != 0 ?
                                R.string.metadata_status_online :
                                R.string.metadata_status_offline) +
                                newline +
                                getString(R.string.metadata_current_listeners,
                                        metadata.currentListeners, metadata.uniqueListeners) +
                                newline +
                                getString(R.string.metadata_peak_listeners, metadata.peakListeners) +
                                newline +
                                getString(R.string.metadata_max_listeners, metadata.maxListeners) +
                                newline +
                                getString(R.string.metadata_bitrate, metadata.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = streamInfo;
                    // Artist, album and year are emptied, so onPrepareDialog hides those sections;
                    // the description comes from the item.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    // The description comes from the media item
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    // The first showDialog builds the dialog in onCreateDialog; every call then
                    // goes through onPrepareDialog, which reads the fields set above.
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.url);
                }
            });
        }
    }

    /**
     * Whether the given URL differs from the last one that failed.
     *
     * @param urlString
     */
    private boolean isNewHtml(final String urlString) {
        // Null URLs count as not new.
        return urlString != null && !urlString.equals(lastBadHtml);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1 to 3 are the group ids sent by applySoundWithPermission; a grant applies
        // the matching sound type to pendingItemIndex, and an empty result array counts as a
        // denial.
        switch (requestCode) {
            case 1:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared whatever the outcome.
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * Marks that the activity is being retained for a configuration change.
     *
     * @return
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being handed over for a configuration change; the base class
        // value is returned unchanged.
        retainedForConfigChange = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // If the list is expandable, reload or expand it as needed
        if (playlistExpandable) {
            // Only expandable lists are reloaded on restart; the ad is refreshed in the same case.
            AdManager.refresh();

            // Status EXPANDED re-expands the list and SAVED reloads the saved file with a one-day
            // maximum age; any other status does nothing.
            PlaylistStatus loadStatus = Audio629705_PlaylistManager.readStatus(this);
            if (loadStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (loadStatus == PlaylistStatus.SAVED) {
                // Try reading
                loadPlaylist(86400000L);
            }
        }
    }

    // Playlist helpers
    private void startRefreshAnimation() {
        // With no refresh item yet, the request is remembered and onCreateOptionsMenu starts the
        // spinner; otherwise a ProgressBar replaces the item's icon.
        startProgressWhenReady = refreshItem == null;
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, new ProgressBar(this));
        }
    }

    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, null);
        }
        // Clearing the flag stops a later onCreateOptionsMenu from restarting the spinner.
        startProgressWhenReady = false;
    }

    private void loadPlaylist(long maxAge) {
        // Asks the playlist manager to load the saved JSON file, accepting it only within maxAge
        // milliseconds; the receiver handles the LOADED or NOT_LOADED reply.
        Intent intent = new Intent("com.rentafen.fayrouz.fai_rouz.Audio629705.PlaylistManager.action.LOAD", null, this, Audio629705_PlaylistManager.class);
        intent.putExtra("com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.FILENAME", "Audio629705_playlist.json");
        intent.putExtra("com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    private void savePlaylist() {
        // Saves the shown playlist to the JSON file through the playlist manager.
        Intent intent = new Intent("com.rentafen.fayrouz.fai_rouz.Audio629705.PlaylistManager.action.SAVE", null, this, Audio629705_PlaylistManager.class);
        intent.putExtra("com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.FILENAME", "Audio629705_playlist.json");
        // The list is published through the manager's static setter before the service starts, so
        // the service finds it when it runs.
        Audio629705_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void expandPlaylist() {
        // Asks the manager to expand the playlist from the resource arrays and to save it
        // afterwards; the reply is the EXPANDED or ERROR broadcast.
        final Intent intent = new Intent("com.rentafen.fayrouz.fai_rouz.Audio629705.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio629705_PlaylistManager.class);
        final Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        // Fill with info about the playlist we want to retrieve
        playlistExpander.path = "Audio629705/playlist_36";
        playlistExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = getRepeatMode();
        playlistExpander.ownerClassName = this.getClass().getName();

        // An empty expander-built list carrying the current modes and owner is published first as
        // the manager's current playlist.
        Audio629705_PlaylistManager.setCurrentPlaylist(playlistExpander.build());

        // Here are the rest of the options
        intent.putExtra("com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.FILES_RES_ID", R.array.Audio629705_track_files);
        intent.putExtra("com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio629705_track_titles);
        intent.putExtra("com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio629705_track_descriptions);
        intent.putExtra("com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio629705_track_types);
        intent.putExtra("com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.FILENAME", "Audio629705_playlist.json");
        // Saving after expansion is why the EXPANDED branch of the receiver does not save.
        intent.putExtra("com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The spinner runs until the EXPANDED or ERROR broadcast stops it.
        startRefreshAnimation();
    }

    // Points the player service at a newly loaded playlist, keeping the current track if it's the same list
    private void attachLoadedPlaylist(Playlist loadedPlaylist) {
        // Requires both a player and a list. If the player's list does not match the shown one and
        // is a different playlist from the loaded one, it returns without handing anything over.
        if (audioService != null && loadedPlaylist != null) {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null) {
                // Playlist.sync() is called before the comparisons below.
                Playlist.sync();
                // When the player's list matches the shown one, the track search is skipped and
                // only the player state is copied.
                if (!currentPlaylist.matches(playlist)) {
                    if (!currentPlaylist.isSamePlaylist(loadedPlaylist)) {
                        return;
                    }
                    // It's the same playlist; see if we're playing the same track.
                    int oldTrackIndex = currentPlaylist.getCurrentIndex();
                    // The player's stored index is trusted only if it still points at the item
                    // being played; otherwise the item is searched for in the loaded list, first
                    // by item and then by URL.
                    if (oldTrackIndex == -1
                            || !AudioItem.areSame(currentPlaylist.getItem(oldTrackIndex), audioService.getCurrentItem())) {
                        AudioItem currentTrack = audioService.getCurrentItem();
                        if (currentTrack != null) {
                            // If the player was on track 3 and that track is at 5 in the loaded
                            // list, the loaded list's current index becomes 5; not found gives -1
                            // and the index is left unchanged.
                            oldTrackIndex = loadedPlaylist.indexOf(currentTrack);
                            if (oldTrackIndex == -1)
                                oldTrackIndex = loadedPlaylist.indexOf(currentTrack.url);
                        } else {
                            oldTrackIndex = -1;
                        }
                    }
                    // Invalid indices, including -1, leave the loaded list's current index
                    // unchanged.
                    if (loadedPlaylist.isValidIndex(oldTrackIndex)) {
                        loadedPlaylist.setCurrentIndex(oldTrackIndex);
                    }
                }
                // The loaded list takes the player's state so rows show the right playing status.
                loadedPlaylist.playerState = audioService.getState();
            }
            // Reached when the player had no list or the lists match; the player then switches to
            // the loaded list from its start index 0.
            audioService.setPlaylist(loadedPlaylist);
            audioService.startIndex = 0;
        }
    }

    private void playTrack(int position) {
        // The index is set before the adapter check, so even a click that plays nothing moves the
        // current row.
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        // Playback starts only if the adapter has an item at the position and the player is bound.
        if ((playlistAdapter != null ? (AudioItem) playlistAdapter.getItem(position) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.TRACK_INDEX", position);
            startService(intent);
            // The title view is looked up again on the next update.
            titleView = null;
            // If the service is not bound, the play intent is also used to bind, and
            // updateControls is left to onServiceConnected.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, serviceConnection, BIND_AUTO_CREATE);
                return;
            }
            updateControls();
        }
    }

    private void refreshList() {
        // If the list is null or doesn't have an adapter, make one
        if (recyclerView == null)
            return;
        // The first call creates the adapter with this activity as its listeners and the row
        // layout; later calls swap in the current playlist.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                    new PlaylistAdapter(
                            this,
                            this,
                            this,
                            playlist,
                            R.layout.audio_list_row_audio629705
                    )
            );
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (playlistAdapter != null) playlistAdapter.setPlaylist(playlist);
        }
        // and since the caller will typically want to just reset the adapter, let's restore the position here.
        restoreListPosition();
        // Auto-play needs both a list and a player, so a call made before binding leaves it
        // pending for onServiceConnected.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // && binds tighter than ||, so this reads isStopped() || (isPaused() && !samePlaylist).
                // A requested track starts when the player is stopped, or when it is paused on
                // another playlist. A pause on this same playlist is left alone.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // With no track requested and no auto-play wanted, nothing else is done.
                if (!autoPlayOnStart)
                    return;
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
                    playTrack(0);
            }
            // Both auto-play requests are used up here, so a later refresh does not start playback
            // again.
            autoPlayOnStart = false;
        }
    }
}
