/*
 * Drives an audio playlist screen. It builds or loads a playlist, shows it in a RecyclerView with
 * transport controls, and mirrors the state of a bound AudioService and AudioCacheService.
 * Playback commands go out as start-service intents to the audio service, while state, position,
 * title and error updates come back as local broadcasts that the inner receivers turn into control
 * and row redraws. Expandable playlists are loaded, expanded and saved through
 * Audio629698_PlaylistManager, which also answers by broadcast; fixed playlists are built directly
 * from resource arrays in onCreate. Bindings and receivers are set up in onStart and torn down in
 * onStop, and the service fields stay null until the connection callbacks arrive.
 */
package com.rentafen.fayrouz.fai_rouz;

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

public class Audio629698 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener {

    // Synchronizes the cache state of the playlist items with the cache service
    final class CacheSyncTask extends AsyncTask {
        /**
         * Activity whose playlist and services are read. doInBackground dereferences it without a
         * null check, so it must be assigned before the task is executed.
         */
        Audio629698 activity;

        /**
         * Runs off the main thread and returns true when any cache entry's state or downloaded
         * flag was changed. For each playlist URL the cache knows, a downloaded flag is dropped
         * when the storage check fails or the file is missing, and a bare DOWNLOADED state is
         * turned into the flag or reset to NONE. With the audio service bound it also starts
         * queued downloads and writes the service's current track as PLAYING, STREAMING or PAUSED.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean changed = false;
            if ((playlist != null) && (activity.cacheService != null)) {
                // isWifi holds the storage-availability check and isOnline the download-permission
                // check. Both are read once per run, so a change during the loop is only seen on
                // the next run.
                final boolean isWifi = NetworkUtils.isStorageAvailable();
                final boolean isOnline = NetworkUtils.isDownloadAllowed();
                if (activity.audioService != null) {
                    // is_playing means the service holds this same playlist; only then is the
                    // service's current item fetched, otherwise AudioItem.empty() is what each
                    // track is compared against.
                    final boolean is_playing = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    final AudioItem currentItem = is_playing ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int count = activity.playlist.size();
                    for (int i = 0; i < count; ++i) {
                        // Cancellation is checked per item, so cancel(true) from onStop ends the
                        // scan at the next track instead of after the whole list.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.url;
                            boolean isCurrent = item.isSameTrack(currentItem);
                            if (activity.cacheService.contains(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                // first look for things that are no longer valid
                                if (cacheItem.downloaded) {
                                    // Example: a track flagged downloaded whose cache file was
                                    // deleted fails isCachedFileAvailable, so its flag is cleared
                                    // and changed makes onPostExecute redraw the rows.
                                    if (!(isWifi && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.cacheService.setDownloaded(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A DOWNLOADED state without the flag is reconciled either
                                    // way: the flag is set when the file is really there,
                                    // otherwise the entry drops back to NONE. Both paths count as
                                    // a change.
                                    if (isWifi && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.cacheService.setDownloaded(url, true);
                                    } else {
                                        activity.cacheService.setState(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued entries are started only when downloads are allowed, and
                                // never for live streams or for items that are not cacheable.
                                if (isOnline && (state == CacheItem.CacheState.QUEUED)) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.cacheService.startDownload(item.url);
                                    }
                                } else if (((state == CacheItem.CacheState.PLAYING)
                                        || (state == CacheItem.CacheState.STREAMING))
                                        && (!is_playing || !isCurrent)) {
                                    // A row still marked PLAYING or STREAMING that is not the
                                    // service's current track of this playlist is moved to
                                    // STOPPED, so rows left from an earlier track stop showing as
                                    // active.
                                    activity.cacheService.setState(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's state is written even when its URL has no cache
                            // entry; a paused service gives PAUSED, and a service that is neither
                            // playing nor paused leaves the state as it was.
                            if (is_playing && isCurrent) {
                                // Update the state of the current track
                                if (activity.audioService.isPlaying()) {
                                    CacheItem.CacheState state = activity.audioService.isStreaming()
                                            ? CacheItem.CacheState.STREAMING
                                            : CacheItem.CacheState.PLAYING;
                                    activity.cacheService.setState(url, state);
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setState(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service only the downloaded-file checks run; playback
                    // states are left untouched.
                    final int count = activity.playlist.size();
                    for (int i = 0; i < count; ++i) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.url;
                            if (activity.cacheService.contains(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                if (cacheItem.downloaded) {
                                    if (!(isWifi && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.cacheService.setDownloaded(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (isWifi && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.cacheService.setDownloaded(url, true);
                                    } else {
                                        activity.cacheService.setState(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.cacheService;
            }
            // changed is autoboxed to a Boolean, which onPostExecute casts back.
            return changed;
        }

        /**
         * Runs on the main thread. The whole list is redrawn only when the background pass changed
         * something and the task was not cancelled, so a cancelled run does not touch the views.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled()) {
                if (changed && (activity.recyclerView != null)) {
                    RecyclerView.Adapter a = activity.recyclerView.getAdapter();
                    if (a != null) {
                        a.notifyDataSetChanged();
                    }
                }
            }
        }

        /**
         * Nothing to undo on cancellation; AsyncTask calls this instead of onPostExecute for a
         * cancelled task.
         */
        @Override
        protected final void onCancelled() {
        }
    }


    /**
     * Handles the audio service's local broadcasts, registered in onStart for STATE_CHANGED,
     * POSITION_CHANGED, NOW_PLAYING_TEXT_CHANGED, TRACK_CHANGED and ERROR. Every broadcast is
     * dropped unless the service is playing this activity's playlist, so playback of another
     * playlist never rewrites these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!isCurrentPlaylistPlaying()) {
                return;
            }

            if ("com.rentafen.fayrouz.fai_rouz.broadcast.STATE_CHANGED".equals(action)) {
                final String playbackStateString = intent.getStringExtra("com.rentafen.fayrouz.fai_rouz.extra.STATE");
                intent.getIntExtra("com.rentafen.fayrouz.fai_rouz.extra.PLAYER_TYPE", 0);
                // valueOf throws IllegalArgumentException for a name that is not a PlaybackState
                // constant, and NullPointerException when the state extra is missing.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(playbackStateString);
                switch (playbackState) {
                    // A new track is being prepared: show its title, switch to the pause button,
                    // stop any blinking and reset the position display to zero.
                    case Preparing:
                        if (audioService != null) {
                            // Update the track title
                            setTrackTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        resetStatusTicker();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    case Playing:
                        // Update the UI buttons
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        resetStatusTicker();
                        break;

                    // Paused starts the blinker, so the current-time view flashes until another
                    // state calls resetStatusTicker.
                    case Paused:
                        // Update UI buttons
                        updatePlayPauseButtons(false);
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                        break;

                    // Stopped can arrive after onStop cleared seekBar, so it is looked up again.
                    // The title is cleared unless it already shows the no-track text.
                    case Stopped:
                        // Update UI buttons
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        resetStatusTicker();
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitleText("");
                        }
                        break;

                    default:
                        break;
                }
                // After any state change every row is redrawn so the list reflects the new
                // playback state.
                RecyclerView.Adapter a = recyclerView.getAdapter();
                if (a != null) {
                    a.notifyDataSetChanged();
                }
            } else if ("com.rentafen.fayrouz.fai_rouz.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates are dropped while seekBar is null, which is the case between
                // onStop and the next refreshPlaybackUi.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.rentafen.fayrouz.fai_rouz.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.rentafen.fayrouz.fai_rouz.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Get the updated "Now Playing" text from the player status
                String nowPlayingText = intent.getStringExtra("com.rentafen.fayrouz.fai_rouz.extra.NOW_PLAYING_TEXT");
                // Example: empty text becomes the no-track string; non-empty text on a stopped
                // player whose title bar already shows something other than the no-track string
                // becomes an empty title; otherwise the reported text is shown.
                if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
                    nowPlayingText = getString(R.string.no_track);
                } else if ((audioService != null) &&
                        (audioService.getState() == AudioService.PlaybackState.Stopped) &&
                        (statusText != null) &&
                                        !statusText.equals(getString(R.string.no_track))) {
                    // Ignore the value of the "Now Playing" text if the player is stopped and a track
                    // has already been loaded.
                    nowPlayingText = "";
                }
                setTrackTitleText(nowPlayingText);
            } else if ("com.rentafen.fayrouz.fai_rouz.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.rentafen.fayrouz.fai_rouz.broadcast.ERROR".equals(action)) {
                // A non-null error message replaces the track title; without a message the title
                // stays as it is.
                String error_message = intent.getStringExtra("com.rentafen.fayrouz.fai_rouz.extra.ERROR_MESSAGE");
                if (error_message != null) {
                    setTrackTitleText(error_message);
                }
            }
        }
    }
    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts and
     * unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.rentafen.fayrouz.fai_rouz.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.rentafen.fayrouz.fai_rouz.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }


    /**
     * Any cache broadcast, whether a status change, a finished download or a deletion, redraws
     * every row. recyclerView is used without a null check, so it relies on onCreate having found
     * the list.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }


    /**
     * Handles the playlist manager's broadcasts: a loaded or expanded playlist replaces the
     * activity's one, a playlist that could not be loaded triggers expansion, and an expansion
     * error stops the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.rentafen.fayrouz.fai_rouz.Audio629698.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // First figure out if we were playing the same file before the file was loaded.
                boolean service_needs_updating = (audioService != null)
                        && ((audioService.getPlaylist() == null)
                        || audioService.getPlaylist().isSamePlaylist(playlist));
                // service_needs_updating is worked out first because it compares the service's
                // list with the old playlist. The repeat and shuffle modes are also captured first
                // and copied onto the loaded list, so it keeps the modes in effect before the
                // reload rather than whatever the file held.
                Playlist.RepeatMode saved_repeat_mode = getRepeatMode();
                Playlist.ShuffleMode saved_shuffle_mode = getShuffleMode();
                Playlist loadedPlaylist = Audio629698_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = saved_repeat_mode;
                    playlist.shuffleMode = saved_shuffle_mode;
                    // The service is offered the new list, keeping its current track where
                    // possible, before the adapter is rebound, the icons redrawn and the list
                    // written back through savePlaylistFile.
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    savePlaylistFile();
                    // Only a service that had no playlist or had this same one is repointed and
                    // has its start index reset; a service busy with another playlist is left
                    // alone.
                    if (service_needs_updating) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    refreshPlaybackUi();
                    // If the service is paused on this playlist the time blink is restarted here,
                    // because refreshPlaybackUi does not start it.
                    if ((audioService != null) && isCurrentPlaylistPlaying()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (titleBlinker != null) {
                                titleBlinker.start();
                            }
                        }
                    }
                }
            } else if ("com.rentafen.fayrouz.fai_rouz.Audio629698.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Expand the playlists
                expandPlaylist();
            } else if ("com.rentafen.fayrouz.fai_rouz.Audio629698.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Do the same thing we do when the playlist is loaded, but also stop the spinning
                // refresh icon.
                boolean service_needs_updating = (audioService != null)
                        && ((audioService.getPlaylist() == null)
                        || audioService.getPlaylist().isSamePlaylist(playlist));
                // Same steps as the loaded case, except the list is not saved here, since
                // expandPlaylist asks the manager to save after expanding, and the spinner is
                // stopped even when no playlist came back.
                Playlist.RepeatMode saved_repeat_mode = getRepeatMode();
                Playlist.ShuffleMode saved_shuffle_mode = getShuffleMode();
                Playlist loadedPlaylist = Audio629698_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = saved_repeat_mode;
                    playlist.shuffleMode = saved_shuffle_mode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (service_needs_updating) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                stopRefreshAnimation();
            } else if ("com.rentafen.fayrouz.fai_rouz.Audio629698.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.rentafen.fayrouz.fai_rouz.Audio629698.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status arrives as an enum name and valueOf throws for an unknown one. Only
                // ERROR_EXPANDING gets a reaction, which is to stop the refresh spinner.
                final String statusString = intent.getStringExtra("com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        // only stop the refresh icon
                        case ERROR_EXPANDING: {
                            stopRefreshAnimation();
                        }
                        break;

                        default: break;
                    }

                }
            }
        }
    }


    private static boolean sDefaultEnabled = true;
    /**
     * Shared by all instances; isParentReachable asks it whether the parent screen can be reached.
     */
    private static AndromoActivity.ActivityHelper sParentChecker = new AndromoActivity.ActivityHelper();

    // Private variables
    private Playlist playlist;

    /**
     * Last toolbar swatch colour, also painted behind the music controls in onToolbarSwatchReady.
     */
    private int toolbarColor;

    /**
     * Tint for the active buttons and texts; applyToolbarColors replaces it with the toolbar text
     * colour or the theme's primary colour.
     */
    private int accentColor = 0xDFFFFFFF;
    /**
     * Tint for the shuffle and repeat icons while their mode is off, derived from accentColor and
     * the toolbar theme.
     */
    private int inactiveColor = 0xDFFFFFFF;

    // Services
    private AudioService audioService;
    /**
     * Bound in onStart through cacheConnection and called directly when non-null; otherwise the
     * cache actions fall back to starting AudioCacheService with an intent.
     */
    private AudioCacheService cacheService;
    /**
     * True from onServiceConnected until onStop unbinds or the service disconnects.
     */
    private boolean serviceBound = false;
    /**
     * Set when bindService is called and cleared in onStop, so onStart does not bind again while a
     * connection is still pending.
     */
    private boolean bindRequested = false;
    /**
     * Tracks the cache binding so onStop only unbinds a connection that was made.
     */
    private boolean cacheBound;
    /**
     * Re-read from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    // Broadcast receivers
    private AudioServiceReceiver serviceReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Local broadcast manager used to register and unregister all four receivers.
     */
    private LocalBroadcastManager broadcastManager;
    private AudioCacheServiceReceiver cacheReceiver;

    // Asynchronous tasks
    private PlaylistLoader loaderTask;
    /**
     * Background cache reconciliation task; onStop cancels it and drops the reference.
     */
    private CacheSyncTask cacheTask;
    /**
     * Running track-info query; it is cancelled when the progress dialog is cancelled or the
     * activity is destroyed.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Item whose info is being fetched. It is saved in the instance state so a recreated activity
     * resumes the query, and cleared when the result is shown or the query is cancelled.
     */
    AudioItem gettingTrackInfo;

    // The playlist
    protected RecyclerView recyclerView;
    /**
     * Used to scroll to, and to report, the first fully visible row for the saved list position.
     */
    protected LinearLayoutManager layoutManager;

    // Controls
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView trackTitleView;
    /**
     * Last text given to setTrackTitleText. It is compared with the no-track string to decide
     * whether a real title is already showing, and is kept across recreation.
     */
    private String statusText;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Looked up lazily; onStop clears it, and it stays null until refreshPlaybackUi or the Stopped
     * broadcast finds it again.
     */
    private SeekBar seekBar;
    /**
     * Toggled on each blinker tick to alternate the time view between visible and invisible.
     */
    private boolean titleVisible = false;

    // View state
    private boolean playlistExpandable;
    /**
     * Set while a non-configuration instance is being handed over and cleared again in onPause.
     */
    private boolean retainingInstance;

    // User Interface elements
    private MenuItem refreshMenuItem;
    /**
     * True when the spinner should run but the refresh menu item did not exist yet;
     * onCreateOptionsMenu starts it then, and the flag is saved across recreation.
     */
    private boolean refreshAnimating;
    /**
     * Whether the options menu keeps the refresh item; it is set for expandable playlists.
     */
    private boolean needRefreshAction;

    // Context menu options
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * Decides whether the options menu shows the share action or removes it.
     */
    private boolean shareMenuEnabled = true;

    // A toast, to show short messages
    private Toast toast = null;

    // Handlers
    private final Handler mainHandler = new Handler();

    // Track info
    private View trackInfoView;
    /**
     * True while the track-info dialog should be showing; the dialog's OK button and its cancel
     * handler clear it.
     */
    boolean showingTrackInfo;
    /**
     * Scroll offset of the info dialog, captured when saving state and applied again after the
     * dialog is filled.
     */
    int trackInfoScrollY;
    /**
     * Texts shown by the track-info dialog, filled by setTrackInfo and kept in the saved state;
     * trackInfoOverview is stored under the TrackInfoDescription key.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoOverview;
    // The stream address whose metadata could not be retrieved last time
    volatile String lastInfoHtml;

    /**
     * Resource id of the app name, looked up on the first onCreate; -1 means it has not been
     * looked up yet.
     */
    int appNameResId = -1;

    // The display rotation
    private int displayRotation = -1;

    // Whether to auto-play the playlist
    private boolean autoPlayFirst;

    // The track to auto-play initially
    private int autoPlayTrackIndex = -1;

    // A temporary variable, used to hold a request type if we have to prompt for permission to
    // write external files or system settings.
    private int pendingRequestType = -1;
    // A temporary variable, used to hold track index if we have to prompt for permission to write
    // external files or system settings.
    private int pendingTrackIndex = -1;


    /**
     * Swaps the refresh item for a ProgressBar. When the menu has not been built yet the request
     * is remembered in refreshAnimating and replayed by onCreateOptionsMenu; once the spinner is
     * shown the flag is cleared, so a state save records no pending request.
     */
    private void startRefreshAnimation() {
        // Display the spinning refresh icon
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, new ProgressBar(this));
            refreshAnimating = false;
        } else {
            refreshAnimating = true;
        }
    }


    /**
     * Restores the normal refresh icon and also drops any pending spinner request.
     */
    private void stopRefreshAnimation() {
        // clear the spinner
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        refreshAnimating = false;
    }


    /**
     * Sets up controls, list and playlist. The order matters: broadcast manager and views first,
     * then saved state, then the launch intent, and only then the playlist, because its max load
     * age and the auto-play flags depend on what was restored.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio629698_activity_title);

        // Set up the media controls
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        // The controls layout is inflated into the stub; if inflation yields nothing the stub is
        // hidden.
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated root keeps the id from its own layout.
            controlsStub.setInflatedId(View.NO_ID);
            View controlView = controlsStub.inflate();
            if (controlView == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }
        // Each control is wired only when the layout contains it, so a layout missing some buttons
        // does not cause a crash here.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton barPrevButton = (ImageButton)findViewById(R.id.prev);
        if (barPrevButton != null) {
            barPrevButton.setOnClickListener(this);
        }
        ImageButton barNextButton = (ImageButton)findViewById(R.id.next);
        if (barNextButton != null) {
            barNextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // Set up the playlist
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The RecyclerView's own size does not depend on its content, which lets it skip relayout
        // when rows change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameResId == -1) {
            appNameResId = AppInfo.getAppNameResId(this);
        }

        // Restore saved instance state
        boolean showingTrackInfoOnStart;
        // State from a previous instance is restored here; the keys match the ones written in
        // onSaveInstanceState.
        if (savedInstanceState != null) {
            showingTrackInfoOnStart = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showingTrackInfoOnStart;
            lastInfoHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfo = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A pending info query means the info dialog will come back, which also makes the
            // playlist file load below use an age of 0 instead of one day.
            if (gettingTrackInfo != null) {
                showingTrackInfoOnStart = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoOverview = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitleText(statusText);
            }

            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            showingTrackInfoOnStart = false;
        }

        // Check the intent for special actions
        Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            // AutoPlayTrack asks for a specific track to start once the service connects, with -1
            // meaning none. A launch from the notification, or any recreation, never auto-plays
            // the first track.
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Figure out whether to auto-play the playlist
        autoPlayFirst = (savedInstanceState == null) && !fromNotification;

        // Load the static playlist
        boolean loaded_from_file = Audio629698_PlaylistManager.isLoading(this);
        // If the playlist manager is already loading, the activity waits for its broadcast instead
        // of building a list. Otherwise an expandable playlist is loaded from its JSON file, and a
        // fixed one is built at once from the resource arrays.
        if (!loaded_from_file) {
            playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Audio629698_track_types,
                    R.array.Audio629698_track_files
            );
            if (playlistExpandable) {
                needRefreshAction = true;
                // The max age is 86,400,000 ms, one day, unless the info dialog is or will be
                // showing, in which case 0 is passed. Example: a fresh launch passes 86,400,000; a
                // recreation with ShowingTrackInfo true passes 0.
                loadPlaylistFile(!showingTrackInfo && !showingTrackInfoOnStart ? 86400000L : 0L);
            } else {
                // The expander gets the playlist path, the four resource arrays, automatic load
                // mode, the current modes and this class name as owner, then builds the list that
                // the adapter shows.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio629698/playlist_29";
                Playlist.PlaylistExpander resourceExpander = expander.withResources(
                        this,
                        R.array.Audio629698_track_files,
                        R.array.Audio629698_track_titles,
                        R.array.Audio629698_track_descriptions,
                        R.array.Audio629698_track_types
                );
                resourceExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.ownerClassName = getClass().getName();
                playlist = resourceExpander.build();
                refreshPlaylistView();
            }
        } else {
            // On recreation the expandable flags come from the saved state, so they are only
            // computed on a fresh start.
            if (savedInstanceState == null) {
                // We only need to know that it is expandable
                needRefreshAction = playlistExpandable = Playlist.isExpandable(
                        this,
                        R.array.Audio629698_track_types,
                        R.array.Audio629698_track_files
                );
            }
            // An expansion still in progress gets its spinner back.
            if (Audio629698_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load ads
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Get the display rotation
        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        // The default display can be null, in which case displayRotation stays -1.
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 makes applyToolbarColors take the text colour from the toolbar theme.
        applyToolbarColors(-1);
    }


    /**
     * Writes every key onCreate reads back. The info dialog's scroll position is taken from the
     * live view only while the dialog is showing; otherwise the key is omitted and onCreate falls
     * back to 0.
     */
    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);

        if (gettingTrackInfo != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfo);
        }

        outState.putString("LastBad7Html", lastInfoHtml);

        // Save the state of the track info dialog
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollview = trackInfoView.findViewById(R.id.scrollview);
            if (scrollview != null) {
                trackInfoScrollY = scrollview.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoOverview);

        outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }


    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }


    @Override
    public void onResume() {
         super.onResume();
    }


    /**
     * Each time the activity leaves the foreground, the list scroll position and the playlist's
     * player state and current track are saved.
     */
    @Override
    public void onPause() {
        super.onPause();

        // Save the playlist position to the Preferences
        saveListPosition();

        retainingInstance = false;
    }


    /**
     * Marks that a non-configuration instance is being handed over; onPause clears the mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }


    /**
     * Returning from stopped, an expandable playlist is checked again: if the manager holds an
     * expanded list it is expanded once more, and if it was saved the file is reloaded with a
     * one-day max age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            // Refresh the ads
            AdManager.refresh();

            // Check the state of the playlist and reload it if needed.
            PlaylistStatus file_status = Audio629698_PlaylistManager.getStatus(this);
            if (file_status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (file_status == PlaylistStatus.SAVED) {
                loadPlaylistFile(86400000L);
            }
        }
    }


    @Override
    protected void onUserLeaveHint() {
    }


    /**
     * Binds both services and registers the four receivers. Each registration is guarded by a null
     * receiver field, and onStop unregisters and nulls them, so repeated onStart calls without an
     * onStop do not register twice.
     */
    @Override
    public void onStart() {
        super.onStart();
        // The cache service is created if needed and stays bound while the activity is started.
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }
        if (cacheReceiver == null) {
            IntentFilter cacheFilter = new IntentFilter("com.rentafen.fayrouz.fai_rouz.AudioCache.broadcast.STATUS_CHANGE");
            cacheFilter.addAction("com.rentafen.fayrouz.fai_rouz.AudioCache.broadcast.DOWNLOADED");
            cacheFilter.addAction("com.rentafen.fayrouz.fai_rouz.AudioCache.broadcast.DELETED");
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(cacheReceiver, cacheFilter);
        }

        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the audio service
        if (!serviceBound && !bindRequested) {
            bindRequested = true;  // avoid duplicate requests
            // Binding with the START action intent also creates the audio service if needed;
            // playerConnection fills audioService when the bind completes.
            final Intent playerIntent = new Intent(
                    "com.rentafen.fayrouz.fai_rouz.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            playerIntent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.PLAYER_TYPE", 0);
            bindService(playerIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Register for broadcasts from the audio service
        if (serviceReceiver == null) {
            final IntentFilter serviceFilter = new IntentFilter("com.rentafen.fayrouz.fai_rouz.broadcast.STATE_CHANGED");
            serviceFilter.addAction("com.rentafen.fayrouz.fai_rouz.broadcast.NOW_PLAYING_TEXT_CHANGED");
            serviceFilter.addAction("com.rentafen.fayrouz.fai_rouz.broadcast.POSITION_CHANGED");
            serviceFilter.addAction("com.rentafen.fayrouz.fai_rouz.broadcast.TRACK_CHANGED");
            serviceFilter.addAction("com.rentafen.fayrouz.fai_rouz.broadcast.ERROR");
            serviceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            serviceReceiver = new AudioServiceReceiver();
            if (serviceReceiver != null) {
                broadcastManager.registerReceiver(serviceReceiver, serviceFilter);
            }
        }

        // Register for broadcasts from ringtone service
        if (ringtoneReceiver == null) {
            final IntentFilter ringtoneFilter = new IntentFilter("com.rentafen.fayrouz.fai_rouz.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.rentafen.fayrouz.fai_rouz.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        // Register for broadcasts from the playlist manager service
        if (playlistReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.rentafen.fayrouz.fai_rouz.Audio629698.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.rentafen.fayrouz.fai_rouz.Audio629698.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.rentafen.fayrouz.fai_rouz.Audio629698.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.rentafen.fayrouz.fai_rouz.Audio629698.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.rentafen.fayrouz.fai_rouz.Audio629698.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Draws the controls at once; until the service connection arrives they show the no-track
        // state.
        refreshPlaybackUi();

    }


    /**
     * Undoes onStart. The playlist is saved before the audio service is unbound, but the save is
     * skipped while the manager is already saving or expanding.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // Save the file if necessary
        if (playlistExpandable && !Audio629698_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistFile();
        }

        // Cancel background tasks
        if (cacheTask != null) {
            // Cancelling with interruption lets the cache pass stop at its next isCancelled check.
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbind from the audio service
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }

        // Stop listening for broadcasts from the audio service
        if (serviceReceiver != null) {
            broadcastManager.unregisterReceiver(serviceReceiver);
            serviceReceiver = null;
        }

        // Stop listening for broadcasts from the ringtone service
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        // Stop listening for broadcasts from the playlist manager service
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Clear out the references to the track title view and the seek bar
        trackTitleView = null;
        seekBar = null;

        // Removes the spinner and drops any pending spinner request.
        stopRefreshAnimation();
    }


    /**
     * Cancels an unfinished info query and drops the service reference before the base class tears
     * down.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        gettingTrackInfo = null;
        audioService = null;
        super.onDestroy();
    }


    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }


    /**
     * Builds the menu from audio_list_options_menu. The share item becomes an always-shown action
     * when enabled, and the refresh item is kept only when needRefreshAction is set; a spinner
     * requested earlier is started now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
            final MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // Configure the refresh action (the icon may have to spin)
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshAnimating) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }


    /**
     * Checks the submenu entry that matches the current mode each time the menu opens. Example:
     * ONE_TRACK checks repeat_mode_single, while OFF or any other value checks repeat_mode_off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        SubMenu submenu;

        // Check the current shuffle and repeat mode options
        MenuItem shuffleModeMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeMenuItem != null) {
            submenu = shuffleModeMenuItem.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int shuffleModeOptionId;
                shuffleModeOptionId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on;
                MenuItem shuffleOptionMenuItem = submenu.findItem(shuffleModeOptionId);
                if (shuffleOptionMenuItem != null) {
                    shuffleOptionMenuItem.setChecked(true);
                }
            }
        }

        MenuItem repeatModeMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeMenuItem != null) {
            submenu = repeatModeMenuItem.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int repeatModeOptionId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        repeatModeOptionId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        repeatModeOptionId = R.id.repeat_mode_all;
                        break;

                    case OFF:
                    default:
                        break;
                }
                MenuItem repeatOptionMenuItem = submenu.findItem(repeatModeOptionId);
                if (repeatOptionMenuItem != null) {
                    repeatOptionMenuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }


    /**
     * Returns true when an item is handled here. Shuffle choices set retVal to false, so the base
     * class also receives them; the same happens for repeat choices when there is no playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int itemId = item.getItemId();
        boolean retVal = true;
        Playlist.RepeatMode repeatMode;
        switch (itemId) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            // Refresh saves the scroll position first, then re-expands the playlist, which starts
            // the spinner.
            case R.id.refresh: {
                saveListPosition();
                expandPlaylist();
                getEventKey();
                getActivityTitleForAnalytics();
            }
            break;

            // The share text comes from the service's track when it has one: the listening-to
            // string with the now-playing title, followed by the URL for remote items. Otherwise
            // the playlist's current track label is used, and an empty text falls back to the
            // listening-to string with the app name.
            case R.id.share: {
                String msg = "";
                if ((audioService != null) && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if ((trackTitle != null) && (trackTitle.length() > 0) && !trackTitle.equals(getString(R.string.no_track))) {
                        msg = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) && currentItem.isRemote()) {
                        if (msg.length() > 0) {
                            msg += " ";
                        }
                        msg += currentItem.url;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    // Share the current track
                    msg = buildTrackLabel(playlist.getCurrentItem());
                }
                String shareBody = (msg.length() == 0)
                        ? getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId))
                        : msg;
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareBody);
                startActivity(intent);
            }
            break;

            case R.id.shuffle_mode_on:
                applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                retVal = false;
                break;

            case R.id.shuffle_mode_off:
                applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                retVal = false;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    applyRepeatMode(repeatMode, null);
                } else {
                    retVal = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    applyRepeatMode(repeatMode, null);
                } else {
                    retVal = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    applyRepeatMode(repeatMode, null);
                } else {
                    retVal = false;
                }
                break;

            // Stop goes to the service as its stop action intent, not as a direct call.
            case R.id.stop:
                if (audioService != null) {
                    Intent playerIntent = new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(playerIntent);
                }
                break;

            default:
                retVal = false;
                break;
        }
        return retVal || super.onOptionsItemSelected(item);

    }


    /**
     * Dialog 2 is the track-info dialog, whose view is kept in trackInfoView for onPrepareDialog;
     * its OK button and cancelling both clear showingTrackInfo. Dialog 3 is an indeterminate
     * progress dialog shown while the info is fetched.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;

            case 3:
                final ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the query and removes dialog 3, so the
                // next showDialog(3) creates and prepares it again and starts a fresh query.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancel the track info query
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfo = null;
                            removeDialog(3);
                        }
                    }
                });
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }


    /*
     * Fill in the track info dialog, or start fetching the track info
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Dialog 2 is filled from the trackInfo fields; each optional section's heading, divider
        // and text are shown when its value is non-empty and hidden otherwise. Dialog 3 starts the
        // query for gettingTrackInfo: live streams use StreamInfoTask2 unless their URL equals
        // lastInfoHtml, assets use AssetInfoTask on an opened descriptor, and other items use
        // StreamInfoTask.
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && (trackInfoView != null)) {
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    // A missing or empty title shows the track_has_no_title string instead.
                    titleView.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0)
                            ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoOverview != null) && (trackInfoOverview.length() > 0)) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoOverview);
                        descriptionText.setVisibility(View.VISIBLE);
                        // Restore the scroll position of the dialog
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        // The scroll is posted so it runs after the view has laid out the new
                        // description text.
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Start the async task
            final AudioItem item = gettingTrackInfo;
            if (item != null) {
                // For a live stream, a URL equal to lastInfoHtml skips the network query and shows
                // the dialog at once with empty metadata.
                if (item.type.isLiveStream()) {
                    if (hasNewHtml(item.url)) {
                        gettingTrackInfo = item;
                        StreamInfoTask2 streamTask = new StreamInfoTask2(new Audio629698TrackDownloadListener(this, item));
                        trackInfoTask = streamTask;
                        streamTask.execute(new String[]{item.url});
                        return;
                    }
                    showTrackInfo(item, ShoutcastMetadata.empty());
                    return;
                }
                gettingTrackInfo = item;
                Audio629698TrackInfoLoadedCallback listener = new Audio629698TrackInfoLoadedCallback(this, item);
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(listener);
                    trackInfoTask = assetTask;
                    try {
                        String filename = item.url;
                        // Asset paths are the playlist folder plus the file name. Example: folder
                        // music and file a.mp3 open music/a.mp3, while a null or empty folder
                        // opens a.mp3 alone.
                        String folder = playlist != null ? playlist.folder : null;
                        String path = ((folder != null) && !"".equals(folder)) ? folder + "/" + filename : filename;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        // If the asset cannot be opened, the query state is cleared and the info
                        // is shown from a posted runnable without any metadata query.
                        e.printStackTrace();
                        trackInfoTask = null;
                        gettingTrackInfo = null;
                        if (mainHandler != null) {
                            mainHandler.post(new Audio629698ShowTrackInfoRunnable(this, item));
                        }
                        return;
                    }
                }
                // Items that are neither live streams nor assets are queried by URL.
                StreamInfoTask remoteTask = new StreamInfoTask(listener);
                trackInfoTask = remoteTask;
                remoteTask.execute(new String[]{item.url});
                return;
            }
            // No item to query, so the progress dialog is removed and a toast says so. The removal is
            // posted because it cannot happen inside the prepare call.
            if (mainHandler != null) {
                mainHandler.post(new Audio629698TrackInfoErrorRunnable(this));
            }
        }
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }


    /**
     * Routes clicks from the transport, shuffle and repeat buttons. Play, pause and stop are sent
     * to the service as start-service intents; prev and next go to the service only when it holds
     * this playlist, and otherwise just move the local cursor.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                // Play always hands this playlist to the service first, then starts its current
                // index, or 0 when there is no playlist.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent playerIntent = new Intent(
                            audioService.getPlayAction(),
                            null,
                            this,
                            audioService.getClass());
                    int index = (playlist != null) ? playlist.getCurrentIndex() : 0;
                    playerIntent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.TRACK_INDEX", index);
                    playerIntent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.PLAYER_TYPE", 0);
                    this.startService(playerIntent);

                    // Analytics event
                    getEventKey();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent playerIntent = new Intent(
                            audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(playerIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent playerIntent = new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(playerIntent);
                }
            } else if (id == R.id.prev) {
                // Example: with another playlist in the service, prev only moves this list's
                // current index and redraws the rows; the sound does not change.
                if (isCurrentPlaylistPlaying()) {
                    Intent playerIntent = new Intent(
                            audioService.getPreviousAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(playerIntent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter a = recyclerView.getAdapter();
                    if (a != null) {
                        a.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(
                            this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG
                    ).show();
                }

            } else if (id == R.id.next) {
                if (isCurrentPlaylistPlaying()) {
                    Intent playerIntent = new Intent(
                            audioService.getNextAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(playerIntent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter a = recyclerView.getAdapter();
                    if (a != null) {
                        a.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(
                            this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG
                    ).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // The shuffle button toggles between SEQUENTIAL and SHUFFLE and toasts the new
                // state.
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    applyShuffleMode(
                            Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on)
                    );
                } else {
                    applyShuffleMode(
                            Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off)
                    );
                }
            } else if (id == R.id.indicator_repeat) {
                // The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF,
                // toasting each step.
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        applyRepeatMode(
                                Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song)
                        );
                        break;

                    case ONE_TRACK:
                        applyRepeatMode(
                                Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs)
                        );
                        break;

                    case ALL_TRACKS:
                        applyRepeatMode(
                                Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off)
                        );
                        break;

                    default:
                        break;
                }
            }
        }
    }


    /**
     * Called by the adapter for a row tap; negative positions are ignored and any other is played
     * through playTrackAt.
     */
    @Override
    public final void onTrackClick(final int index) {
        // Do nothing if we don't have a valid position
        if (index < 0) {
            return;
        }

        // Start audio playing
        playTrackAt(index);
        getEventKey();
        getActivityTitleForAnalytics();
    }


    /**
     * Each added item uses the row position as its item id and a group number for the action,
     * which onContextItemSelected reads back. The ringtone entry appears only on devices with
     * telephony, and cacheable items get download, cancel-download and delete-from-cache entries.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if ((playlist != null) && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);

                // Add track info
                final int TRACK_INFO_GROUP = 6;
                menu.add(TRACK_INFO_GROUP, position, 0, R.string.audio_context_menu_track_info);
            } else {
                // A null item still gets the sound and share entries under a generic header.
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Add menu items for setting the ring tone, etc.
            if (ringtoneEnabled && isPhone()) {
                final int RINGTONE_MENU_GROUP = 1;
                menu.add(RINGTONE_MENU_GROUP, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                final int NOTIFICATION_MENU_GROUP = 2;
                menu.add(NOTIFICATION_MENU_GROUP, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                final int ALARM_MENU_GROUP = 3;
                menu.add(ALARM_MENU_GROUP, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            // Add menu item for sharing
            if (shareEnabled) {
                final int SHARE_MENU_GROUP = 4;
                menu.add(SHARE_MENU_GROUP, position, 0, R.string.audio_context_menu_share);
            }
            if (item != null && item.isCacheable()) {
                menu.add(12, position, 0, R.string.audio_context_menu_download);
                menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                menu.add(19, position, 0, R.string.audio_context_menu_delete_from_cache);
            }
        }

    }


    /**
     * Dispatches on the group id, with the item id holding the track position. Item id -1 and
     * unknown groups go to the base class; every handled group returns true even when nothing was
     * done, for example with no playlist.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        final int itemId = menuItem.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        final int menuGroup = menuItem.getGroupId();
        switch (menuGroup) {
            // Records the item and shows the progress dialog, whose prepare step starts the query.
            case 6:
                // Track info
                if (playlist != null) {
                    AudioItem item = playlist.getItem(itemId);
                    if (item != null) {
                        gettingTrackInfo = item;
                        showDialog(3);
                    }
                }
                break;

            // Groups 1, 2 and 3 set the track as ring, notification or alarm sound; without
            // permission to write system settings the user is asked for it first.
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setAsSoundWithPermission(1, itemId);
                    } else {
                        // Prompt to give the app the WRITE_SETTINGS permission.
                        requestWriteSettingsPermission(1, itemId);
                    }
                }
                break;

            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setAsSoundWithPermission(2, itemId);
                    } else {
                        // Prompt to give the app the WRITE_SETTINGS permission.
                        requestWriteSettingsPermission(2, itemId);
                    }
                }
                break;

            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setAsSoundWithPermission(3, itemId);
                    } else {
                        // Prompt to give the app the WRITE_SETTINGS permission.
                        requestWriteSettingsPermission(3, itemId);
                    }
                }
                break;

            // Builds a label from the selected track for a plain-text share; an empty label falls
            // back to the app-name text, and a missing item or playlist is reported with a toast.
            case 4:
                if (shareEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(itemId);
                        if (item != null) {
                            // Get label for item
                            String msg = buildTrackLabel(item);
                            String shareBody = (msg.length() == 0)
                                    ? getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId))
                                    : msg;
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
                        } else {
                            Toast.makeText(
                                    this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG
                            ).show();
                        }
                    } else {
                        Toast.makeText(
                                this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG
                        ).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;

            // Downloads the track and then plays it. The play request is a PendingIntent for the
            // service's PLAY action carrying the track index, playlist id, manager action prefix,
            // title and a second PendingIntent that loads the playlist file.
            case 11:
                // Cache the track, then play it
                if (playlist != null) {
                    AudioItem item = playlist.getItem(itemId);
                    if ((item != null) && item.isCacheable() && !item.type.isLiveStream()) {
                        // Each PendingIntent gets its own request code from RequestCodes.next(),
                        // so a new request is not matched to an earlier one with the same action.
                        final int cookie = RequestCodes.next();

                        // Create an intent that will play this track in the selected playlist when
                        // it is ready.
                        Playlist cachePlaylist = playlist;
                        String itemTitle = item.title;
                        Intent cachedPlaylistIntent = new Intent(
                                "com.rentafen.fayrouz.fai_rouz.audio.action.PLAY",
                                null,
                                this,
                                AudioService.class);
                        cachedPlaylistIntent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.TRACK_INDEX", itemId);
                        cachedPlaylistIntent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.PLAYER_TYPE", 0);
                        if (cachePlaylist != null) {
                            cachedPlaylistIntent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.PLAYLIST_ID", cachePlaylist.id);
                        }
                        cachedPlaylistIntent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio629698_PlaylistManager.getActionPrefix());
                        if ((itemTitle != null) && !itemTitle.isEmpty()) {
                            cachedPlaylistIntent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.TITLE", itemTitle);
                        }

                        // The audio service loads the playlist with this intent if it is not available.
                        Intent plIntent = Audio629698_PlaylistManager.createLoadIntent(
                                this,
                                "Audio629698_playlist.json"
                        );
                        cachedPlaylistIntent.putExtra(
                                "com.rentafen.fayrouz.fai_rouz.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), plIntent, 0)
                        );

                        PendingIntent playTrack = PendingIntent.getService(
                                this, cookie, cachedPlaylistIntent, 0
                        );

                        if (playTrack != null) {
                            // Download the file using the caching service
                            if (cacheService != null) {
                                cacheService.download(
                                        item.url,
                                        false,
                                        true,
                                        playTrack
                                );
                            } else {
                                Intent cache_intent = new Intent(
                                        "com.rentafen.fayrouz.fai_rouz.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                cache_intent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.FROM_URI", item.url);
                                cache_intent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.AUTOPLAY", true);
                                cache_intent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.AUTOPLAY_INTENT", playTrack);
                                startService(cache_intent);
                            }

                            // Analytics event
                            getEventKey();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(
                                    this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG
                            ).show();
                        }
                    }
                }
                break;

            // Plain download, only for cacheable non-live items, through the bound service or a
            // DOWNLOAD intent with autoplay off.
            case 12:
                // Cache the track
                if (playlist != null) {
                    AudioItem item = playlist.getItem(itemId);
                    if ((item != null) && item.isCacheable() && !item.type.isLiveStream()) {
                        if (cacheService == null) {
                            Intent cache_intent = new Intent(
                                    "com.rentafen.fayrouz.fai_rouz.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(),
                                    AudioCacheService.class
                            );
                            cache_intent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.FROM_URI", item.url);
                            cache_intent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.AUTOPLAY", false);
                            startService(cache_intent);
                        } else {
                            cacheService.startDownload(item.url);
                        }
                    }
                }
                break;

            // Cancelling a download needs the bound cache service; without it nothing happens.
            case 13:
                if ((playlist != null) && (cacheService != null)) {
                    AudioItem item = playlist.getItem(itemId);
                    if (item != null) {
                        cacheService.cancelDownload(item.url);
                    }
                }
                break;

            // Groups 14 and 15 both play the selected track.
            case 14:
            case 15:
                playTrackAt(itemId);
                getEventKey();
                getActivityTitleForAnalytics();
                break;

            // Pause acts only when the selected row is the current track of the playlist the
            // service holds; auto-play is turned off before the pause intent is sent.
            case 16:
                // Pause the track
                if (audioService != null) {
                    boolean isCurrentPlaylist = (playlist != null)
                            && playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(itemId);
                    if (isCurrentPlaylist) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent playerIntent = new Intent(
                                audioService.getPauseAction(),
                                null,
                                this,
                                audioService.getClass());
                        startService(playerIntent);
                    }
                }
                break;

            case 17:
                // Stop the track
                if (audioService != null) {
                    // Stop follows the same rule as pause: only the current track of the service's
                    // playlist, with auto-play turned off first.
                    boolean isCurrentPlaylist = (playlist != null)
                            && this.playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(itemId);
                    if (isCurrentPlaylist) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent playerIntent = new Intent(
                                audioService.getStopAction(),
                                null,
                                this,
                                audioService.getClass());
                        startService(playerIntent);
                    }
                }
                break;

            // Resets the saved position to zero. For the service's current track it also seeks to
            // 0; for any other track only the cache progress is cleared, which needs the bound
            // cache service. Rows are redrawn only when something changed.
            case 18:
                if ((audioService != null) && (playlist != null)) {
                    boolean changed = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUrl(itemId), 0);
                        }
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUrl(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter a = recyclerView.getAdapter();
                        if (a != null) {
                            a.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // Deletes the cached copy through the bound service, or with a DELETE intent when it
            // is not bound.
            case 19:
                // Delete the cached file
                if (playlist != null) {
                    AudioItem item = playlist.getItem(itemId);
                    if (item != null) {
                        if (cacheService == null) {
                            Intent cache_intent = new Intent(
                                    "com.rentafen.fayrouz.fai_rouz.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class
                            );
                            cache_intent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.FROM_URI", item.url);
                            startService(cache_intent);
                        } else {
                            cacheService.deleteFromCache(item.url);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(menuItem);
        }
        return true;
    }


    /**
     * Called by the base class to supply the audio_main layout.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }


    /**
     * Parent screen class names come from a string array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }


    @Override
    protected boolean isParentReachable() {
        return sParentChecker.isReachable(this, "material");
    }


    @Override
    protected boolean isDetailActivity() {
        return false;
    }


    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio629698_activity_title);
    }


    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }


    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }


    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }


    /**
     * A colour of -1 means no swatch, so the controls' background is left alone; the text colour
     * is applied either way.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        if (color != -1) {
            toolbarColor = color;
            LinearLayout ll = (LinearLayout) findViewById(R.id.music_controls);
            if (ll != null) {
                ll.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(textColor);
    }


    /**
     * Picks accentColor for play, pause, prev, next and the title and time texts, and
     * inactiveColor for the shuffle and repeat icons. With textColor -1 the accent comes from the
     * toolbar theme's primary colour, and keeps its old value when no toolbar theme is set.
     */
    private void applyToolbarColors(int textColor) {
        // Determine the active color from the toolbar theme if no text color is given.
        if (textColor == -1) {
            final int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                textColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeStyle(this, themeResId));
                accentColor = textColor;
            }
        } else {
            accentColor = textColor;
        }
        // Without a toolbar theme the inactive colour equals the accent, so the mode icons look
        // the same whether on or off.
        inactiveColor = accentColor;
        final int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemeStyle(this, themeResId), accentColor);
        }

        // Adjust the button colors to match the toolbar text
        ImageView img;
        img = (ImageView) findViewById(R.id.play);
        if (img != null) {
            img.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        img = (ImageView) findViewById(R.id.pause);
        if (img != null) {
            img.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView text_view;
        text_view = (TextView) findViewById(R.id.track_title);
        if (text_view != null) {
            text_view.setTextColor(accentColor);
        }
        text_view = (TextView) findViewById(R.id.time_current);
        if (text_view != null) {
            text_view.setTextColor(accentColor);
        }
        img = (ImageView) findViewById(R.id.prev);
        if (img != null) {
            img.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        img = (ImageView) findViewById(R.id.next);
        if (img != null) {
            img.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        img = (ImageView) findViewById(R.id.indicator_shuffle);
        if (img != null) {
            img.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        img = (ImageView) findViewById(R.id.indicator_repeat);
        if (img != null) {
            img.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        text_view = (TextView) findViewById(R.id.time_total);
        if (text_view != null) {
            text_view.setTextColor(accentColor);
        }
    }


    /**
     * Set up a service connection
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        // Takes the service from the binder's reference, draws the controls and restarts the blink
        // when paused on this playlist. If the service already holds a non-empty copy of this
        // playlist, the activity and adapter switch to the service's instance so both change the
        // same object; if it has none or an empty one, it is given this playlist. Auto-play is
        // decided last.
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            refreshPlaybackUi();
            if ((audioService != null) && isCurrentPlaylistPlaying()
                    && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                // Kick off the animation for the time view
                if (titleBlinker != null) {
                    titleBlinker.start();
                }
            }
            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // The two playlists match. Use the service's instance.
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        // Pass the new playlist instance to the adapter
                        PlaylistAdapter a = (PlaylistAdapter) recyclerView.getAdapter();
                        if (a != null) {
                            a.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                // A track requested by the launch intent wins over plain first-track auto-play,
                // and both flags are cleared once either one is used. As in refreshPlaylistView,
                // playback starts only when the service is stopped, or paused on a different
                // playlist.
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Operator precedence makes this stopped OR (paused AND a different playlist).
                // Example: paused on this same playlist gives false, so reconnecting does not
                // restart a track the user paused.
                boolean canAutoPlay = audioService.isStopped() || audioService.isPaused() && !isSamePlaylist;
                if (autoPlayTrackIndex >= 0) {
                    if (canAutoPlay) {
                        playTrackAt(autoPlayTrackIndex);
                    }
                    autoPlayTrackIndex = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    if (canAutoPlay) {
                        playTrackAt(0);
                    }
                    autoPlayFirst = false;
                }
            }

            // Update the icon colors
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        // Only the flag is cleared; audioService keeps its reference until onDestroy.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };


    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Once bound, the cache service switches to the shared audio_cache.dat file and merges
            // in this screen's own cache file.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            cacheService.selectCache("audio_cache.dat");
            cacheService.mergeCache("Audio629698_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // The cache flag and the loader task are cleared; cacheService itself keeps its
            // reference.
            cacheBound = false;
            loaderTask = null;
        }
    };


    /**
     * Reuses a single Toast so a new message replaces the one on screen instead of queueing behind
     * it; null or empty messages are ignored.
     */
    private void showToast(String msg) {
        if ((msg != null) && (msg.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }


    /**
     * Asks the playlist manager to load Audio629698_playlist.json, passing the age limit in
     * milliseconds. The result arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylistFile(long overallFileAge) {
        final Intent playlistIntent = new Intent(
                "com.rentafen.fayrouz.fai_rouz.Audio629698.PlaylistManager.action.LOAD",
                null,
                this,
                Audio629698_PlaylistManager.class);
        playlistIntent.putExtra("com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.FILENAME", "Audio629698_playlist.json");
        playlistIntent.putExtra("com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.MAX_AGE_MILLISECS", overallFileAge);
        startService(playlistIntent);
    }


    /**
     * The SAVE intent carries only the file name, so the playlist itself is published through
     * setCurrentPlaylist before the service is started.
     */
    private void savePlaylistFile() {
        final Intent playlistIntent = new Intent(
                "com.rentafen.fayrouz.fai_rouz.Audio629698.PlaylistManager.action.SAVE",
                null,
                this,
                Audio629698_PlaylistManager.class);
        playlistIntent.putExtra("com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.FILENAME", "Audio629698_playlist.json");
        Audio629698_PlaylistManager.setCurrentPlaylist(playlist);
        startService(playlistIntent);
    }


    /**
     * Stops the pause blink and leaves the time visible; while the time view is still unknown,
     * nothing changes and the blinker keeps running.
     */
    private void resetStatusTicker() {
        if (titleBlinker != null) {
            if (currentTimeView != null) {
                titleBlinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }


    // Blinks the current time while playback is paused
    private BlinkController titleBlinker = new BlinkController(new Runnable() {
        // Each tick flips the time view between visible and invisible.
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(titleVisible ? View.VISIBLE : View.INVISIBLE);
                titleVisible = !titleVisible;
            }
        }
    });
    /**
     * Polls the service position, draws it, and re-posts itself after 1000 ms while the service is
     * playing, so the loop ends once playback stops. A position of -1 is shown as 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };


    /**
     * Redraws the controls from the service. When the service holds this playlist and has a track,
     * the seek bar range is the duration, durations or positions of -1 show 0:00, and polling
     * starts if playing. Otherwise the seek bar is disabled and everything is reset to the
     * no-track state.
     */
    private void refreshPlaybackUi() {
        // Update the seek bar and track title
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            boolean isCurrentPlaylist = (audioService != null) && isCurrentPlaylistPlaying();
            seekBar.setEnabled(isCurrentPlaylist);
            if ((audioService != null) && isCurrentPlaylist) {
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service title is written only when the title view has not been looked up
                    // yet or no real title is recorded, so an error text or a cleared title
                    // otherwise stays.
                    if ((trackTitleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitleText(audioService.getNowPlayingText());
                    }
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int total = audioService.getDuration();
                    String totalText = "0:00";
                    if (total != -1) {
                        totalText = TimeFormatter.format(total);
                    }
                    setTotalTimeText(totalText);
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // User drags seek the service only while this playlist is current, and the time
                // text follows either way; progress set from code is ignored.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && (audioService != null)) {
                            if (isCurrentPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }
                            String timeString = TimeFormatter.format(progress);
                            setCurrentTimeText(timeString);
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                // Update the play/pause button visibility
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitleText(getString(R.string.no_track));

                resetStatusTicker();

                // Update the UI
                RecyclerView.Adapter a = recyclerView.getAdapter();
                if (a != null) {
                    a.notifyDataSetChanged();
                }
            }
        }
    }


    private void setTrackTitleText(String titleText) {
        // This text is used to determine if we need to set the title text.
        statusText = titleText;

        // The view is found lazily because onStop and playTrackAt clear the cached reference.
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(titleText);
        }
    }


    private void setCurrentTimeText(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }


    private void setTotalTimeText(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }


    /**
     * The pause button shows only when playing and the service holds this playlist; in every other
     * case the play button shows. Example: isPlaying true with another playlist in the service
     * shows play.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean isActiveTrack = isPlaying && isCurrentPlaylistPlaying();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isActiveTrack) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isActiveTrack) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }


    // Fill in the track info fields from the item and its stream metadata
    private void setTrackInfo(AudioItem item, ShoutcastMetadata metadata) {
        // Fills the info fields from the item and, for non-empty metadata, its stream status. The
        // song title is appended after a blank line, and the status block lists online state,
        // current and unique listeners, peak, maximum and bitrate. Artist, album and year are
        // cleared in both branches, so those sections are hidden.
        String info;
        if ((metadata != null) && (metadata != ShoutcastMetadata.empty())) {
            String lineSeparator = System.getProperty("line.separator");
            trackInfoTitle = (metadata.getSongTitle().length() > 0)
                    ? item.title + lineSeparator + lineSeparator + metadata.getSongTitle()
                    : item.title;
            info = new StringBuilder()
                    .append(getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners, metadata.peakListeners))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners, metadata.maxListeners))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate, metadata.bitrate))
                    .toString();
        } else {
            trackInfoTitle = item.title;
            info = "";
        }
        trackInfoShoutcast = info;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoOverview = item.description;
    }


    /**
     * Called when a query finishes, possibly off the main thread. The query state is cleared at
     * once and the dialog work is posted to the main handler, which removes the progress dialog,
     * fills the fields, scrolls to the top and shows the info dialog.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastMetadata metadata) {
        trackInfoTask = null;
        gettingTrackInfo = null;

        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    setTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    hasNewHtml(item.url);
                }
            });
        }
    }


    /**
     * True for a non-null URL that differs from lastInfoHtml; a null URL never counts as new.
     */
    private boolean hasNewHtml(String uri) {
        return (uri != null) && !uri.equals(lastInfoHtml);
    }


    /**
     * Builds the share text as listening_to(label). The title gets artist, album and year in
     * parentheses, skipping empty ones, and remote items add their URL. Example: title Song,
     * artist A, no album, year 1999 and remote URL u give Song (A, 1999) u. An item without a
     * title uses its URL, and a null item gives an empty label.
     */
    private String buildTrackLabel(AudioItem item) {
        String label = "";
        if (item != null) {
            String title = item.title;
            if ((title != null) && (title.length() > 0)) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (!hasAlbum) {
                        if (hasYear) {
                            details = details + year;
                        }
                    } else {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }
                label = item.isRemote() ? ((title.length() > 0) ? title + " " : title) + item.url : title;
            } else {
                String uri = item.url;
                if ((uri != null) && (uri.length() > 0)) {
                    label = item.url;
                }
            }
        }
        return getString(R.string.listening_to, label);
    }


    //
    // UI update methods

    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        // SHUFFLE tints the icon with the accent and keeps its current drawable; SEQUENTIAL and
        // any other value reset the shuffle drawable and tint it inactive.
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL: {
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                }
                break;

                case SHUFFLE: {
                    shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                }
                break;

                default: {
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                }
                break;
            }
        }
    }


    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        // ONE_TRACK uses the repeat-one drawable; OFF and ALL_TRACKS use the plain repeat
        // drawable, tinted inactive for OFF and with the accent for ALL_TRACKS.
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            switch (repeatMode) {
                case OFF: {
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                }
                break;

                case ONE_TRACK: {
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                }
                break;

                case ALL_TRACKS: {
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                }
                break;

                default: {
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                }
                break;
            }
        }
    }

    /**
     * Mode settings live in a named private preferences file, separate from the activity
     * preferences that hold the list position.
     */
    private SharedPreferences getAppPreferences() {
        return getSharedPreferences("com.rentafen.fayrouz.fai_rouz.AudioActivity", MODE_PRIVATE);
    }


    /**
     * Returns the stored shuffle mode, or SEQUENTIAL when none is stored; null only if no
     * preferences object is returned. valueOf throws for a stored name that is not a ShuffleMode
     * constant.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        final SharedPreferences prefs = getAppPreferences();
        Playlist.ShuffleMode shuffleMode = null;
        if (prefs != null) {
            final String MODE_KEY = "PLAYLIST_MODE";
            final String default_mode = Playlist.ShuffleMode.SEQUENTIAL.name();
            String shuffleModeString = prefs.getString(MODE_KEY, default_mode);
            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeString);
        }
        return shuffleMode;
    }


    /**
     * Returns the stored repeat mode, or OFF when none is stored; null only if no preferences
     * object is returned, and valueOf throws for an unknown stored name.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        final SharedPreferences prefs = getAppPreferences();
        Playlist.RepeatMode repeatMode = null;
        if (prefs != null) {
            final String MODE_KEY = "REPEAT_MODE";
            final String default_mode = Playlist.RepeatMode.OFF.name();
            String repeatModeString = prefs.getString(MODE_KEY, default_mode);
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeString);
        }
        return repeatMode;
    }


    /**
     * Preferences win; the playlist, then the service, then SEQUENTIAL are used only when the
     * saved lookup gave null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
        if (shuffleMode == null) {
            // If the mode is not saved, check to see if the playlist has a mode, and if so,
            // use that. If not, check to see if the audio service has a mode to use.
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


    /**
     * Same order as getShuffleMode: preferences first, then playlist, then service, then OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();
        if (repeatMode == null) {
            // If the mode is not saved, check to see if the playlist has a mode, and if so,
            // use that. If not, check to see if the audio service has a mode to use.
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


    /**
     * Sets the mode on the activity's playlist and on the service's playlist, reshuffling when
     * SHUFFLE is chosen, then updates the icon, persists the choice synchronously with commit and
     * shows the optional toast.
     */
    private void applyShuffleMode(Playlist.ShuffleMode newShuffleMode, String msg) {
        // Update the activity playlist
        if (playlist != null) {
            playlist.shuffleMode = newShuffleMode;
            if (newShuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        // Update the audio service playlist
        Playlist audioServicePlaylist = (audioService != null)
                ? audioService.getPlaylist()
                : null;
        if (audioServicePlaylist != null) {
            // Reshuffle the service's list if shuffle is enabled and it is not the same list.
            audioServicePlaylist.shuffleMode = newShuffleMode;
            if (newShuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's list is reshuffled only when there is no local playlist or its
                // order now differs from the local one; when both are the same instance it was
                // just shuffled above and is left as is.
                if ((playlist == null) || !audioServicePlaylist.hasSameOrder(playlist)) {
                    audioServicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(newShuffleMode);
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                final String MODE_KEY = "PLAYLIST_MODE";
                String shuffleModeString = newShuffleMode.name();
                ed.putString(MODE_KEY, shuffleModeString);
                ed.commit();
            }
        }

        // Show toast
        if ((msg != null) && (msg.length() > 0)) {
            showToast(msg);
        }
    }


    /**
     * The repeat mode goes to the service through setRepeatMode and to the local playlist field,
     * then to the icon and the preferences.
     */
    private void applyRepeatMode(Playlist.RepeatMode newRepeatMode, String msg) {

        if (audioService != null) {
            audioService.setRepeatMode(newRepeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = newRepeatMode;
        }
        updateRepeatIcon(newRepeatMode);
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                final String MODE_KEY = "REPEAT_MODE";
                String repeatModeString = newRepeatMode.name();
                ed.putString(MODE_KEY, repeatModeString);
                ed.commit();
            }
        }
        if ((msg != null) && (msg.length() > 0)) {
            showToast(msg);
        }

    }


    // Hand the new playlist to the audio service, keeping the current track if it is in the list
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Hands newPlaylist to the service and resets its start index. If the service holds a
        // playlist that neither matches the current one nor is the same playlist, it keeps its own
        // and nothing changes. Otherwise the new list's current index follows the service's
        // playing track before the handover.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.sync();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's index is kept when it still points at the playing item;
                    // otherwise the item is searched by identity, then by URL. Example: the
                    // service sits at index 3 but plays a different item that is at 5 in the new
                    // list, so 5 becomes current. An item found nowhere leaves the new list's
                    // index as it was.
                    if ((index == -1) || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOf(currentItem.url);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The player state is copied so the new list reports the same playback state as
                // the service.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }


    /**
     * A cached file counts only when the cache service is bound, the name is non-empty and the
     * file exists at the service's cache path.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return (cacheService != null) && (fileName != null) && (fileName.length() > 0)
                && new File(cacheService.getCachePath(fileName)).exists();
    }


    /**
     * Makes position current, then, if the adapter has an item there and the service is known,
     * hands the playlist to the service with auto-play off and sends a play intent for that index.
     * When not yet bound, the same intent is used to bind, and the UI is redrawn later from
     * onServiceConnected.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        // Find the playlist item to update the title bar
        PlaylistAdapter a = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (a != null) ? (AudioItem) a.getItem(position) : null;
        if ((item != null) && (audioService != null)) {

            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            // Play the requested track in the service
            final Intent playerIntent = new Intent(
                    audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass());
            playerIntent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.TRACK_INDEX", position);
            startService(playerIntent);

            // Clearing the cached title view makes the next setTrackTitleText look it up again.
            trackTitleView = null;

            if (!serviceBound) {
                bindRequested = true;
                bindService(playerIntent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlaybackUi();
        }
    }


    /**
     * Starts the manager's EXPAND action with the four resource array ids and the JSON file name,
     * asking it to save afterwards. A freshly built playlist with the current modes, path and
     * owner is published first through setCurrentPlaylist. Completion arrives as a
     * PLAYLIST_EXPANDED or ERROR broadcast, which stops the spinner started here.
     */
    private void expandPlaylist() {
        final Intent playlistIntent = new Intent(
                "com.rentafen.fayrouz.fai_rouz.Audio629698.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio629698_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio629698/playlist_29";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio629698_PlaylistManager.setCurrentPlaylist(expander.build());

        // Use an intent to expand the playlist in a service
        playlistIntent.putExtra(
                "com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio629698_track_files
        );
        playlistIntent.putExtra(
                "com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio629698_track_titles
        );
        playlistIntent.putExtra(
                "com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio629698_track_descriptions
        );
        playlistIntent.putExtra(
                "com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio629698_track_types
        );
        playlistIntent.putExtra("com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.FILENAME", "Audio629698_playlist.json");
        playlistIntent.putExtra("com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(playlistIntent);
        startRefreshAnimation();
    }


    /**
     * Creates the adapter on first use with this activity as click and context-menu listener, or
     * gives the existing adapter the new list, then restores the scroll position. With a playlist
     * and a bound service it consumes the auto-play request: a requested track first, otherwise
     * track 0 when autoPlayFirst is set, both only when the service is stopped or paused on a
     * different playlist.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio629698));
        } else {
            PlaylistAdapter a = (PlaylistAdapter) recyclerView.getAdapter();
            if (a != null) {
                a.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrackIndex >= 0) {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isSamePlaylist) {
                    playTrackAt(autoPlayTrackIndex);
                }
                // The requested track is cleared even when playback was not allowed, so it is
                // tried only once.
                autoPlayTrackIndex = -1;
            } else {
                // Without a pending first-track auto-play there is nothing more to do.
                if (!autoPlayFirst) {
                    return;
                }
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isSamePlaylist) {
                    playTrackAt(0);
                }
            }
            autoPlayFirst = false;
        }
    }


    /**
     * Scrolls to the saved first visible row, or row 0 when none is stored.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }


    /**
     * Stores the first fully visible row, 0 when no row is fully visible, together with the
     * playlist's player state name and current track index.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor ed = prefs.edit();
                if (ed != null) {
                    ed.putInt("listIndex", position);
                    if (playlist != null) {
                        ed.putString("playerState", playlist.playerState.name());
                        ed.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    ed.commit();
                }
            }
        }
    }


    /**
     * True only when the service is bound, a playlist exists and the service's playlist is the
     * same playlist as this activity's.
     */
    private boolean isCurrentPlaylistPlaying() {
        return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
    }


    /**
     * From API 23 writing system settings needs a grant checked with Settings.System.canWrite;
     * earlier versions always allow it.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }


    /**
     * A missing TelephonyManager is treated as a phone; otherwise any phone type other than NONE
     * counts.
     */
    private boolean isPhone() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }


    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }


    /**
     * Always returns audio_event.
     */
    private static String getEventKey() {
        return "Audio".toLowerCase() + "_event";
    }


    /**
     * Maps a RingtoneManager type to its display name; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType) {
        int resId;
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(soundType)));
        }
        return getString(resId);
    }


    private void showConfirmDialog(String msg, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // OK and Cancel share one listener, which tells them apart by its which argument;
        // dismissing with back goes to cancelListener.
        new AlertDialog.Builder(this).setMessage(msg).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }


    /**
     * Request code 50 is the return from the write-settings screen: if writing is now allowed and
     * a request is pending, it is retried, otherwise the pending request is dropped. Every result
     * also reaches the base class.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    // Call the original method again to write the file
                    if ((pendingRequestType != -1) && (pendingTrackIndex != -1)) {
                        setAsSoundWithPermission(pendingRequestType, pendingTrackIndex);
                    }
                } else {
                    // Clear the pending request.
                    pendingRequestType = -1;
                    pendingTrackIndex = -1;
                }
                break;

            default:
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }


    /**
     * Remembers the pending sound type and track, then asks the user; OK opens the system
     * write-settings screen for this package with request code 50, and declining or cancelling
     * clears the pending request.
     */
    private void requestWriteSettingsPermission(final int requestType, final int index) {
        pendingRequestType = requestType;
        pendingTrackIndex = index;
        String msg = getString(R.string.write_settings_permission_request);
        showConfirmDialog(
                msg,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Show the settings screen to ask the user for permission
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.rentafen.fayrouz.fai_rouz"));
                                startActivityForResult(intent, 50);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }


    /**
     * Checks in order that external storage is mounted, a playlist exists, the index holds an
     * item, the item is not a live stream, and for ringtones that the device is a phone; each
     * failure shows a toast. On success SetRingtoneService receives the item, the playlist folder
     * and the RingtoneManager type.
     */
    private void setAsSoundType(int index, int soundType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!isPhone() && (soundType == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.rentafen.fayrouz.fai_rouz.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.rentafen.fayrouz.fai_rouz.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.rentafen.fayrouz.fai_rouz.SetRingtoneService.RINGTONE_TYPE", soundType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)),
                Toast.LENGTH_LONG).show();
    }


    /**
     * Needs storage write permission before handing off to setAsSoundType. The sound type 1, 2 or
     * 3 doubles as the permission request code so onRequestPermissionsResult can tell which sound
     * was asked for, while pendingTrackIndex keeps the track. When a rationale should be shown,
     * the user confirms first.
     */
    private void setAsSoundWithPermission(int soundType, int index) {
        pendingRequestType = soundType;
        pendingTrackIndex = index;
        boolean granted = (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
        if (!granted) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String msg = getString(R.string.file_save_permission_request);
                showConfirmDialog(
                        msg,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio629698.this,
                                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestType);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }

                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
                return;
            }
            final String[] permissions = {android.Manifest.permission.WRITE_EXTERNAL_STORAGE};
            ActivityCompat.requestPermissions(this, permissions, soundType);
            return;
        }
        // The permission is granted, so set the sound now
        switch (soundType) {
            // Example: type 2 with the permission granted sets the track as the notification
            // sound, after which the pending request is cleared.
            case 1: {
                setAsSoundType(index, RingtoneManager.TYPE_RINGTONE);
            }
            break;

            case 2: {
                setAsSoundType(index, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;

            case 3: {
                setAsSoundType(index, RingtoneManager.TYPE_ALARM);
            }
            break;

            default:
                break;
        }
        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }


    /**
     * Request codes 1, 2 and 3 come from setAsSoundWithPermission and map to ring, notification
     * and alarm sound for pendingTrackIndex when the first result is granted. The pending request
     * is cleared for every code, including those passed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSoundType(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
            }
            break;

            case 2: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSoundType(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
            }
            break;

            case 3: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSoundType(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
            }
            break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }
}
