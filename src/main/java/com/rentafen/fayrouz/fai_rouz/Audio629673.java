/*
 * Shows one audio playlist with play, pause, seek, previous, next, shuffle and repeat controls,
 * and drives playback through a bound AudioService while a bound AudioCacheService handles
 * downloads. The playlist is either built straight from resource arrays or obtained from
 * Audio629673_PlaylistManager, which is started with LOAD, EXPAND or SAVE intents;
 * PlaylistManagerReceiver adopts the manager's last playlist when its broadcasts arrive and pushes
 * it to the service. AudioServiceReceiver moves the controls with playback, but only while
 * isPlayingCurrent says the service plays this activity's playlist, and AudioCacheServiceReceiver
 * redraws rows on cache changes. Shuffle and repeat modes persist in shared preferences. A
 * per-track context menu offers track info, sharing, downloads and setting a track as ringtone,
 * notification or alarm sound, a permission flow held in pendingType and pendingPosition. onStart
 * binds both services and registers the receivers, and onStop undoes that.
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
 * The activity is its own listener three times over: for the control buttons through onClick, and
 * for PlaylistAdapter row taps and row context menus, which is why refreshList passes this three
 * times when it builds the adapter.
 */
public class Audio629673 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Static, so every instance of the activity shares it; isParentReachable is its only user in
     * this class.
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();
    private static boolean started = true;
    private int toolbarColor;
    private String statusText;
    private boolean playlistExpandable;
    private boolean autoPlayOnStart;
    private AudioService audioService;
    private PlayerType playerType = PlayerType.STREAM;
    private AudioCacheService cacheService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private LocalBroadcastManager localBroadcastManager;
    private CacheRefreshTask cacheRefreshTask;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshItem;
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;
    private Playlist playlist;
    private PlaylistLoader loader;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * pendingType holds the context-menu group (1 ringtone, 2 notification, 3 alarm) and
     * pendingPosition the track index while a permission dialog or the system write-settings
     * screen is open; -1 in both means nothing is pending. pendingType also serves as the runtime
     * permission request code, so onRequestPermissionsResult can map it back to a sound type.
     */
    private int pendingType = -1;
    private int pendingPosition = -1;
    private Toast toast = null;
    /**
     * Both start at the same value and are replaced by applyColors from the toolbar theme or the
     * toolbar swatch; activeColor tints the transport controls and labels, inactiveColor the
     * shuffle and repeat indicators when they are off.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;
    private boolean serviceConnected = false;
    private boolean serviceBinding = false;
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareInMenu = true;
    /**
     * Toggled by the blink runnable on each tick, so the current-time label alternates between
     * shown and hidden while playback is paused.
     */
    private boolean blinkVisible = false;
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 when absent. It is
     * consumed once, by refreshList or by onServiceConnected, whichever first sees both a playlist
     * and a bound service.
     */
    private int autoPlayTrack = -1;
    private View trackInfoView;
    /**
     * State of the track info dialog (dialog 2). These values are written in onSaveInstanceState
     * and read back in onCreate, so the dialog can be filled again after the activity is
     * recreated.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info the progress dialog (dialog 3) is fetching; null when no fetch is pending.
     * onSaveInstanceState stores it so onCreate can tell that a fetch was in progress.
     */
    AudioItem gettingTrackInfo;
    TrackInfoTask metadataTask;
    /**
     * Live-stream URL compared by isNewUrl: a stream whose URL equals it gets its info dialog with
     * empty metadata instead of a new fetch. It survives recreation under the "LastBad7Html" key.
     */
    volatile String lastBadHtml;
    boolean showingTrackInfo;

    /*------------------------------------------------------------------------------*/

    private ServiceConnection playerConnection = new ServiceConnection() {
        // Runs when the bindService call from onStart or playTrack connects. It unwraps the
        // service from the binder's serviceRef and refreshes the controls, then reconciles the
        // activity's playlist with the service's one before handling any pending autoplay.
        public final void onServiceConnected(ComponentName className, IBinder localBinder) {
            ServiceBinder serviceBinder = (ServiceBinder) localBinder;
            audioService = (AudioService) serviceBinder.serviceRef.get();
            serviceConnected = true;
            updateControls();

            // A service paused on this playlist is shown by blinking the current time, the same as
            // the Paused state broadcast does.
            if (audioService != null && isPlayingCurrent() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkController != null) {
                    blinkController.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // The service has nothing loaded, so this activity's playlist becomes its
                // playlist, with autoplay switched off so nothing starts on its own.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSamePlaylist(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // An explicit track from the intent is played before the generic start-at-0. As in
                // refreshList, either starts only when the service is stopped, or paused on a
                // different playlist. Both flags are cleared, so a rebind never replays.
                boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !sameList);
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                }
                else if (autoPlayOnStart) {
                    if (canAutoPlay) {
                        playTrack(0);
                    }
                    autoPlayOnStart = false;
                }
            }

            // Indicators are redrawn from getShuffleModeOrDefault and getRepeatModeOrDefault,
            // whose fallback chain can reach the service once audioService is set.
            updateShuffleIndicator(getShuffleModeOrDefault());
            updateRepeatIndicator(getRepeatModeOrDefault());
        }

        // Only the flag is cleared; audioService keeps its last reference, so checks for
        // audioService != null still pass until onDestroy clears it or a new connection replaces
        // it.
        public final void onServiceDisconnected(ComponentName className) {
            serviceConnected = false;
        }
    };

    /*------------------------------------------------------------------------------*/
    int appNameResId = -1;
    /**
     * True from the cache service's connection until a disconnect or onStop's unbind; onStart
     * binds again only while it is false.
     */
    private boolean cacheBound;

    private ServiceConnection cacheConnection = new ServiceConnection() {

        // Selects the shared "audio_cache.dat" cache and then merges this activity's own cache
        // file, so mergeCache always runs with the shared cache already selected.
        public final void onServiceConnected(ComponentName className, IBinder localBinder) {
            ServiceBinder serviceBinder = (ServiceBinder) localBinder;
            cacheService = (AudioCacheService) serviceBinder.serviceRef.get();
            cacheBound = true;
            cacheService.selectCache("audio_cache.dat");

            cacheService.mergeCache("Audio629673_cache.dat");

        }

        // Clearing the bound flag lets the next onStart bind again; loader is dropped along with
        // it.
        public final void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            loader = null;
        }
    };

    /*------------------------------------------------------------------------------*/
    private BlinkController blinkController = new BlinkController(new Runnable() {

        // Called by BlinkController on each tick. It applies blinkVisible and then flips it, so
        // starting from false the first tick hides the time, the second shows it, and so on;
        // hideBlink ends the cycle and forces the label visible.
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the player once a second: each run shows the current position and reposts itself 1000
     * ms later only while the service reports playing, so pausing or stopping ends the loop. A
     * position of -1 is shown as 0:00, and setProgress(-1) leaves the bar at its minimum because
     * ProgressBar clamps progress into its range.
     */
    private Runnable progressRunnable = new Runnable() {

        public final void run() {
            if (audioService != null && seekBar != null) {
                int position = audioService.getCurrentPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunnable, 1000L);
                }
            }
        }
    };

    /*------------------------------------------------------------------------------*/
    public class AudioServiceReceiver extends BroadcastReceiver {

        /**
         * Returns before looking at any action unless the service plays this activity's playlist,
         * so playback of another playlist doesn't move these controls or change this status line.
         */
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrent()) return;

            if ("com.rentafen.fayrouz.fai_rouz.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.rentafen.fayrouz.fai_rouz.extra.STATE");

                intent.getIntExtra("com.rentafen.fayrouz.fai_rouz.extra.PLAYER_TYPE", 0);
                // The STATE extra must be the exact name of a PlaybackState constant; Enum.valueOf
                // throws on a null or unknown name.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
                switch (playbackState) {
                    case Stopped:
                        // seekBar can be null after onStop cleared it, so it is looked up again
                        // before being reset to the start.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                        setPlayPauseVisible(false);
                        hideBlink();
                        // The status line is cleared on stop, unless it already shows the no-track
                        // string, which is kept as it is.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setStatusText("");
                        }
                        break;
                    // While preparing, the service's now-playing text is shown at once and the
                    // pause button appears, with progress and time reset to the start.
                    case Preparing:
                        if (audioService != null) {
                            setStatusText(audioService.getNowPlayingText());
                        }
                        setPlayPauseVisible(true);
                        hideBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                        break;
                    // updateControls re-reads duration, position and status from the service and
                    // starts the one-second progress polling.
                    case Playing:
                        updateControls();
                        setPlayPauseVisible(true);
                        hideBlink();
                        break;
                    // Paused shows the play button again and blinks the current time until the
                    // next Stopped, Preparing or Playing state stops the blink.
                    case Paused:
                        setPlayPauseVisible(false);
                        if (blinkController != null) {
                            blinkController.start();
                        }
                        break;
                    default:
                        break;
                }
                // Every state change redraws all rows, so their marks follow the new playback
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.rentafen.fayrouz.fai_rouz.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.rentafen.fayrouz.fai_rouz.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            }
            else if ("com.rentafen.fayrouz.fai_rouz.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // A null or empty text becomes the no-track string. Otherwise, when the service is
                // stopped and the status line shows something other than the no-track string, the
                // line is cleared instead. The local statusText shadows the field, which is
                // reached as Audio629673.this.statusText.
                String statusText = intent.getStringExtra("com.rentafen.fayrouz.fai_rouz.extra.NOW_PLAYING_TEXT");
                if (statusText == null || statusText.length() == 0) {
                    statusText = getString(R.string.no_track);
                }
                else if ((audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) && Audio629673.this.statusText != null && !Audio629673.this.statusText.equals(getString(R.string.no_track))) {
                    statusText = "";
                }
                setStatusText(statusText);
            }
            else if ("com.rentafen.fayrouz.fai_rouz.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.rentafen.fayrouz.fai_rouz.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setStatusText(errorMessage);
                }
            }
        }
    }

    /*------------------------------------------------------------------------------*/
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        /**
         * Each registered cache action, STATUS_CHANGE, DOWNLOADED or DELETED, is handled the same
         * way, by redrawing all rows.
         */
        public void onReceive(Context context, Intent intent) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }

    }

    /*------------------------------------------------------------------------------*/
    public class SetRingtoneReceiver extends BroadcastReceiver {

        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.rentafen.fayrouz.fai_rouz.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.rentafen.fayrouz.fai_rouz.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /*------------------------------------------------------------------------------*/
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.rentafen.fayrouz.fai_rouz.Audio629673.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, since it compares the service's playlist
                // with the old one: false without a service, true when the service holds no
                // playlist, and otherwise whether the service holds the same playlist as this
                // activity did.
                boolean updateHandler = (audioService == null ? false : (audioService.getPlaylist() == null ? true : audioService.getPlaylist().isSamePlaylist(playlist)));

                // Modes are read while the old playlist is still set, so any fallback inside the
                // OrDefault helpers uses the old playlist, and are then stamped onto the loaded
                // one.
                Playlist.RepeatMode savedRepeatMode = getRepeatModeOrDefault();
                Playlist.ShuffleMode savedShuffleMode = getShuffleModeOrDefault();
                Playlist lastPlaylist = Audio629673_PlaylistManager.getLastPlaylist();

                if (lastPlaylist != null) {
                    playlist = lastPlaylist;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;

                    // syncPlaylist hands the new list to the service with its current track
                    // carried over, refreshList rebinds the adapter and may autoplay, and
                    // savePlaylistFile writes the list back with the stamped modes.
                    syncPlaylist(playlist);
                    refreshList();

                    updateShuffleIndicator(getShuffleModeOrDefault());
                    updateRepeatIndicator(getRepeatModeOrDefault());

                    savePlaylistFile();

                    // When the service held the old playlist or none, it is pointed at the new
                    // instance again, even if syncPlaylist returned early.
                    if (updateHandler) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updateControls();

                    // Mirrors onServiceConnected: a service paused on this playlist blinks the
                    // current time.
                    if (audioService != null && isPlayingCurrent() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkController != null) {
                            blinkController.start();
                        }
                    }
                }
            }
            else if ("com.rentafen.fayrouz.fai_rouz.Audio629673.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // The manager had nothing to load, so the playlist is expanded from the resource
                // arrays, which also starts the refresh spinner.
                expandPlaylist();
            }
            else if ("com.rentafen.fayrouz.fai_rouz.Audio629673.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same adoption as PLAYLIST_LOADED but without saving, since expandPlaylist
                // already asked the manager to save after expanding; the spinner stops whether or
                // not a playlist came back.
                boolean updateHandler = (audioService == null ? false : (audioService.getPlaylist() == null ? true : audioService.getPlaylist().isSamePlaylist(playlist)));

                Playlist.RepeatMode savedRepeatMode = getRepeatModeOrDefault();
                Playlist.ShuffleMode savedShuffleMode = getShuffleModeOrDefault();
                Playlist lastPlaylist = Audio629673_PlaylistManager.getLastPlaylist();

                if (lastPlaylist != null) {
                    playlist = lastPlaylist;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;
                    syncPlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleModeOrDefault());
                    updateRepeatIndicator(getRepeatModeOrDefault());
                    if (updateHandler) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                stopRefreshAnimation();
            }
            else if ("com.rentafen.fayrouz.fai_rouz.Audio629673.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.rentafen.fayrouz.fai_rouz.Audio629673.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra must name a PlaylistStatus constant, as valueOf throws on any
                // other name; only ERROR_EXPANDING has an effect, stopping the refresh spinner.
                String extra = intent.getStringExtra("com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.STATUS");
                if (extra != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(extra);
                    switch (status) {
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

    /*------------------------------------------------------------------------------*/

    final class CacheRefreshTask extends AsyncTask {

        /**
         * Must be assigned before execute, since doInBackground reads the playlist and both
         * services through it.
         */
        Audio629673 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            // Background pass that reconciles each track's cache record with the files on disk and
            // with the player's state; the Boolean result tells onPostExecute whether any record
            // changed.
            boolean changed = false;

            if (activity.playlist != null && activity.cacheService != null) {
                // Storage and download availability are read once for the whole pass, not per
                // track.
                boolean cachingAllowed = NetworkUtils.isStorageAvailable();
                boolean downloadingAllowed = NetworkUtils.isDownloadAllowed();


                if (activity.audioService != null) {
                    // currentItem is the service's track only when the service plays this
                    // playlist; otherwise it is AudioItem.empty(), and isCurrent stays false, so
                    // no track is given a playing state.
                    boolean isCurrent = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem = (isCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty());
                    int trackCount = activity.playlist.size();


                    // isCancelled is checked on every step, so onStop's cancel ends the pass at
                    // the next track.
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);

                        if (audioItem != null) {
                            String uri = audioItem.url;
                            boolean sameItem = audioItem.isSameTrack(currentItem);

                            // A record flagged downloaded keeps the flag only if caching is
                            // allowed and its non-empty file name resolves to an existing file
                            // under the cache path. For example, with storage unavailable
                            // cachingAllowed is false, so every downloaded record in the playlist
                            // loses its flag.
                            if (activity.cacheService.contains(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    boolean exists = (cachingAllowed && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.cacheService.getCachePath(cacheItem.fileName)).exists());

                                    if (!exists) {
                                        activity.cacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                }
                                else {
                                    // The flag is off but the state says DOWNLOADED: an existing
                                    // file sets the flag, a missing one resets the state to NONE,
                                    // and either way the pass counts as changed.
                                    CacheItem.CacheState cacheState = cacheItem.state;
                                    if (cacheState == CacheItem.CacheState.DOWNLOADED) {
                                        boolean exists = (cachingAllowed && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.cacheService.getCachePath(cacheItem.fileName)).exists());

                                        if (exists) {
                                            activity.cacheService.setDownloaded(uri, true);
                                        }
                                        else {
                                            activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }

                                // Queued tracks start downloading when downloads are allowed and
                                // the track is cacheable and not a live stream. A PLAYING or
                                // STREAMING mark on any track other than the service's current one
                                // on this playlist is reset to STOPPED.
                                CacheItem.CacheState cacheState = cacheItem.state;
                                if (downloadingAllowed && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                        activity.cacheService.startDownload(audioItem.url);
                                    }
                                }
                                else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                    if (!isCurrent || !sameItem) {
                                        activity.cacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The current track's record then takes the service state: STREAMING
                            // or PLAYING while playing, depending on isStreaming, and PAUSED while
                            // paused; in any other state it is left as it is.
                            if (isCurrent && sameItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setState(uri, CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        activity.cacheService.setState(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setState(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    } // end for()
                }
                else {
                    // Without a bound player only the disk checks run; no downloads start and no
                    // playing states are set or cleared.
                    int trackCount = activity.playlist.size();

                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);

                        if (audioItem != null) {
                            String uri = audioItem.url;

                            if (activity.cacheService.contains(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);

                                if (cacheItem.downloaded) {
                                    boolean exists = (cachingAllowed && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.cacheService.getCachePath(cacheItem.fileName)).exists());

                                    if (!exists) {
                                        activity.cacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean exists = (cachingAllowed && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            new File(activity.cacheService.getCachePath(cacheItem.fileName)).exists());

                                    if (exists) {
                                        activity.cacheService.setDownloaded(uri, true);
                                    }
                                    else {
                                        activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    } // end for()
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            return changed;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Rows are redrawn only when the pass ran to the end without cancellation, changed
            // something, and the list view still exists.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Builds the share or status text for one track: the title plus a parenthesised list of the
     * non-empty album, artist and year, then the URL for remote items, all wrapped in the
     * listening_to string. For example title "Song", empty album, artist "Band" and year "1999"
     * give "Song (Band, 1999)". With no title the URL alone is used, and with neither an empty
     * string is formatted.
     */
    private String getNowPlayingText(AudioItem audioItem) {
        String statusText = "";

        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean showAlbum = (album != null && album.length() > 0);
                boolean showArtist = (artist != null && artist.length() > 0);
                boolean showYear = (year != null && year.length() > 0);

                if (showAlbum || showArtist || showYear) {
                    title += " (";
                    if (showAlbum) {
                        title += album;
                        if (showArtist) {
                            title += ", " + artist;
                        }
                        if (showYear) {
                            title += ", " + year;
                        }
                    }
                    else {
                        if (showArtist) {
                            title += artist;
                            if (showYear) {
                                title += ", " + year;
                            }
                        }
                        else if (showYear) {
                            title += year;
                        }
                    }
                    title += ")";
                }

                if (audioItem.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += audioItem.url;
                }

                statusText = title;
            }
            else {
                String uri = audioItem.url;
                if (uri != null && uri.length() > 0) {
                    statusText = audioItem.url;
                }
            }
        }

        return getString(R.string.listening_to, statusText);
    }

    private void savePlaylistFile() {
        // The playlist itself goes over through Audio629673_PlaylistManager.setLastPlaylist before
        // the SAVE intent starts, as the intent carries only the file name.
        Intent serviceIntent = new Intent("com.rentafen.fayrouz.fai_rouz.Audio629673.PlaylistManager.action.SAVE", null, Audio629673.this, Audio629673_PlaylistManager.class);
        serviceIntent.putExtra("com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.FILENAME", "Audio629673_playlist.json");
        Audio629673_PlaylistManager.setLastPlaylist(playlist);
        startService(serviceIntent);
    }

    // Hands the new playlist to the service, carrying over the service's current track where it still matches
    private void syncPlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.sync();
                // When the service's list matches the activity's current playlist the index work
                // is skipped and only the player state is copied; when the service is on a
                // different playlist altogether the method returns without handing newPlaylist
                // over.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's own index is kept when it still points at the service's
                    // current item; otherwise the current item is looked up in newPlaylist, first
                    // as an item and then by its URL. For example, index 3 holding the current
                    // track is applied as 3, while an index of -1 with the track at position 5 of
                    // newPlaylist gives 5. An index newPlaylist can't hold is dropped.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOf(currentItem.url);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // newPlaylist takes the service's playback state, so its rows can show the track
                // as playing or paused.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    private void expandPlaylist() {
        // Asks the manager to rebuild the playlist from the four resource arrays and save it
        // afterwards. Before that, a playlist built from the asset path with the current modes is
        // set as the manager's last playlist, and the spinner runs until PLAYLIST_EXPANDED or an
        // ERROR_EXPANDING broadcast stops it.
        Intent serviceIntent = new Intent("com.rentafen.fayrouz.fai_rouz.Audio629673.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio629673_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio629673/playlist_5";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleModeOrDefault();
        expander.repeatMode = getRepeatModeOrDefault();
        expander.ownerClassName = this.getClass().getName();
        Playlist staticPlaylist = expander.build();
        Audio629673_PlaylistManager.setLastPlaylist(staticPlaylist);

        serviceIntent.putExtra("com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.FILES_RES_ID", R.array.Audio629673_track_files);
        serviceIntent.putExtra("com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio629673_track_titles);
        serviceIntent.putExtra("com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio629673_track_descriptions);
        serviceIntent.putExtra("com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio629673_track_types);
        serviceIntent.putExtra("com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.FILENAME", "Audio629673_playlist.json");
        serviceIntent.putExtra("com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(serviceIntent);
        startRefreshAnimation();
    }

    private void refreshList() {
        // Does nothing before the list view exists. The first call builds the adapter with this
        // activity as its three listeners, later calls swap the playlist into the existing
        // adapter, and then the saved scroll position is restored.
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio629673));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreScroll();

        // Autoplay needs both a playlist and the service, so whichever of refreshList and
        // onServiceConnected sees both first consumes the pending request.
        if (playlist != null && audioService != null) {
            boolean sameList = false;
            if (autoPlayTrack >= 0) {
                Playlist servicePlaylist = audioService.getPlaylist();
                sameList = playlist.isSamePlaylist(servicePlaylist);
                if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayOnStart = false;
            }
            else if (autoPlayOnStart) {
                Playlist servicePlaylist = audioService.getPlaylist();
                sameList = playlist.isSamePlaylist(servicePlaylist);
                if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                    playTrack(0);
                }
                autoPlayOnStart = false;
            }
        }
    }

    private SharedPreferences getPrefs() {
        // Repeat and shuffle modes live in this named preferences file, while scroll position and
        // current track go to getPreferences, a file private to this activity.
        return getSharedPreferences("com.rentafen.fayrouz.fai_rouz.AudioActivity", MODE_PRIVATE);
    }

    private Playlist.RepeatMode getRepeatModeOrDefault() {
        // Precedence is saved preference, then playlist, then service, then OFF. readRepeatMode
        // passes OFF's name as the default, so it returns null only when getPrefs does, and only
        // then do the later fallbacks apply.
        Playlist.RepeatMode repeatMode = readRepeatMode();

        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode; // playlist state takes priority over service
            }
            else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF; // default repeat mode is off
            }
        }

        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleModeOrDefault() {
        // Same precedence as getRepeatModeOrDefault, with SEQUENTIAL as the last fallback; a
        // stored or default preference wins whenever the preferences file is available.
        Playlist.ShuffleMode shuffleMode = readShuffleMode();

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode; // playlist state takes priority over service
            }
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL; // default shuffle mode is sequential
            }
        }

        return shuffleMode;
    }

    private Playlist.RepeatMode readRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            // The stored string must be a RepeatMode name, since valueOf throws on any other
            // value.
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        return repeatMode;
    }

    private Playlist.ShuffleMode readShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            // The stored string must be a ShuffleMode name, since valueOf throws on any other
            // value.
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        return shuffleMode;
    }

    private void restoreScroll() {
        // Scrolls to the listIndex that saveListState stored, or to the top when none was saved.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListState() {
        // Stores the first fully visible row, or 0 when none is fully visible, along with the
        // playlist's state and current index. It runs only once the layout manager exists, and
        // commit writes synchronously.
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            // SHUFFLE only changes the tint and keeps the current drawable; SEQUENTIAL and any
            // other mode reset the shuffle icon and tint it inactive.
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        // Updates the activity's playlist and the service's one, shuffling each when shuffle turns
        // on, except that the service's list isn't shuffled again when it matches the activity's.
        // Then it redraws the indicator, persists PLAYLIST_MODE and shows message when non-empty;
        // the options-menu path passes null, so no toast appears there.
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = (audioService != null ? audioService.getPlaylist() : null);
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.matches(playlist))) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            // OFF and unknown modes show the plain icon in the inactive tint; ALL_TRACKS shows it
            // in the active tint, and ONE_TRACK swaps to the repeat-one icon in the active tint.
            switch (mode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(Audio629673.this, R.attr.colorPrimary));
                    imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        // The service is told first, then the playlist, the indicator and the REPEAT_MODE
        // preference, so the next getRepeatModeOrDefault returns mode.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // One Toast is created on first use and reused, so quick repeated taps replace the
            // shown text instead of queueing more toasts.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private boolean isPlayingCurrent() {
        // True only when the service is bound and holds the same playlist as this activity, by
        // isSamePlaylist; receivers and controls use it to ignore playback of other playlists.
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    private boolean canWriteSettings() {
        boolean writeEnabled = true;
        // Writing system settings needs an explicit grant from API 23 on; older releases are
        // treated as allowed.
        if (Build.VERSION.SDK_INT >= 23) {
            writeEnabled = Settings.System.canWrite(this);
        }
        return writeEnabled;
    }

    private boolean canWriteSettingsOrWifi() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // Returns true when there is no telephony service or the device reports a phone type other
        // than PHONE_TYPE_NONE; a device without a phone type gets false, which hides the ringtone
        // menu entry and blocks setting a ringtone in setAudioAs.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        boolean mExternalStorageAvailable;
        String state = Environment.getExternalStorageState();

        // Only MEDIA_MOUNTED counts; read-only and every other state count as unavailable.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            // We can read and write the media
            mExternalStorageAvailable = true;
        } else {
            mExternalStorageAvailable = false;
        }

        return mExternalStorageAvailable;
    }

    private void startRefreshAnimation() {
        // The refresh item exists only after onCreateOptionsMenu, so until then the request is
        // remembered in startProgressWhenReady and started from there.
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, new ProgressBar(this));
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, null);
        }
        // Clears the pending flag as well, so a stopped refresh isn't restarted when the menu is
        // built next.
        startProgressWhenReady = false;
    }

    private static String getEventPrefix() {
        // Always returns "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        // Play hands the playlist to the service and starts its play action at the playlist's
        // current index, or 0 without a playlist; pause and stop only send their actions. Previous
        // and next go to the service only when it plays this playlist; otherwise they move the
        // local playlist's cursor and redraw the rows without starting playback.
        if (view != null) {
            final int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    Intent serviceIntent = new Intent(audioService.getPlayAction(), null, Audio629673.this, audioService.getClass());
                    serviceIntent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
                    serviceIntent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.PLAYER_TYPE", 0);
                    startService(serviceIntent);
                    getEventPrefix();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getPauseAction(), null, Audio629673.this, audioService.getClass());
                    startService(serviceIntent);
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, Audio629673.this, audioService.getClass());
                    startService(serviceIntent);
                }
            }
            else if (id == R.id.prev) {
                if (isPlayingCurrent()) {
                    Intent serviceIntent = new Intent(audioService.getPreviousAction(), null, Audio629673.this, audioService.getClass());
                    startService(serviceIntent);
                }
                else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(Audio629673.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.next) {
                if (isPlayingCurrent()) {
                    Intent serviceIntent = new Intent(audioService.getNextAction(), null, Audio629673.this, audioService.getClass());
                    startService(serviceIntent);
                }
                else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(Audio629673.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE, with a toast naming the new state.
                Playlist.ShuffleMode mode = getShuffleModeOrDefault();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS and ALL_TRACKS back to OFF,
                // with a toast for each step.
                Playlist.RepeatMode mode = getRepeatModeOrDefault();
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    private void setPlayPauseVisible(boolean isPlaying) {
        // One of play and pause is shown: pause only when isPlaying is true and the service plays
        // this playlist, play otherwise. Buttons are looked up on first use, and a missing one is
        // skipped.
        boolean playing = (isPlaying && isPlayingCurrent());

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void hideBlink() {
        // Stopping the blink mid-cycle could leave the label hidden, so it is forced visible here.
        if (blinkController != null && currentTimeView != null) {
            blinkController.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    private void setStatusText(String status) {
        // The text is remembered in statusText, which onSaveInstanceState stores and
        // updateControls compares with the no-track string.
        statusText = status;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(status);
        }
    }

    private void updateControls() {
        // seekBar is looked up on every call, since onStop clears it. When the service is absent
        // or plays another playlist every control resets to the no-track state; otherwise a loaded
        // track sets the bar's range to its duration, shows position and total time, and starts
        // the one-second polling while playing.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isPlayingCurrent()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                setPlayPauseVisible(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setStatusText(getString(R.string.no_track));
                hideBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // The service's now-playing text replaces the status only when no title view
                    // has been found yet or the line shows the no-track string, so text set by
                    // broadcasts stays.
                    if (trackTitleView == null || (statusText == null || statusText.equals(getString(R.string.no_track)))) {
                        setStatusText(audioService.getNowPlayingText());
                    }

                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int duration = audioService.getDuration();
                    // A duration of -1 is shown as 0:00.
                    setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    // User drags seek the player only when it plays this playlist, but the time
                    // label follows the drag either way.
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrent()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }
                });
                setPlayPauseVisible(audioService.isPlaying());
            }
        }
    }


    @Override
    public boolean onContextItemSelected(MenuItem item) {

        // Context items carry the track position as their item id and the action as their group
        // id, as onCreateTrackContextMenu adds them; an item id of -1 or an unknown group goes to
        // the superclass.
        int position = item.getItemId();

        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            case 1: // ringtone
                // With write-settings access the request moves on to the storage permission check
                // in requestSetAudio; without it the user is sent to the system screen, and
                // onActivityResult resumes the request.
                if (ringtoneEnabled) {
                    if (canWriteSettings()) requestSetAudio(1, position);
                    else requestWriteSettings(1, position);
                }
                break;

            case 2: // notification
                if (notificationEnabled) {
                    if (canWriteSettings()) requestSetAudio(2, position);
                    else requestWriteSettings(2, position);
                }
                break;

            // Alarm is group 3 here. requestSetAudio turns it into TYPE_ALARM for setAudioAs.
            case 3: // alarm
                if (alarmEnabled) {
                    if (canWriteSettings()) requestSetAudio(3, position);
                    else requestWriteSettings(3, position);
                }
                break;

            case 4: // share
                // Sends the track's now-playing text as plain text, using listening_to with the
                // app name when that text is empty; a missing playlist or item shows an error
                // toast instead.
                if (shareEnabled) {

                    Intent sendIntent = null;
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(position);
                        if (audioItem != null) {
                            String statusText = getNowPlayingText(audioItem);
                            if (statusText.length() == 0) {
                                statusText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                            }
                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, statusText);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                }
                break;

            case 6: // track info
                // Remembers the track and shows progress dialog 3; onPrepareDialog for that id
                // starts the actual fetch.
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(position);

                    if (audioItem != null) {
                        gettingTrackInfo = audioItem;
                        showDialog(3);
                    }
                }
                break;

            case 11: // download
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(position);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        // The PLAY intent handed to the download carries the track index, playlist
                        // id, manager prefix and title, plus a PendingIntent for loading the saved
                        // playlist file; both request codes come from RequestCodes.next().
                        int requestCode = RequestCodes.next();

                        Playlist currentPlaylist = this.playlist;

                        String title = audioItem.title;

                        Intent autoPlayIntent = new Intent("com.rentafen.fayrouz.fai_rouz.audio.action.PLAY", null, Audio629673.this, AudioService.class);
                        autoPlayIntent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.TRACK_INDEX", position);
                        autoPlayIntent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            autoPlayIntent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        autoPlayIntent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.PLAYLIST_MANAGER_PREFIX", Audio629673_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            autoPlayIntent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.TITLE", title);
                        }

                        Intent loadIntent = Audio629673_PlaylistManager.createLoadIntent(this, "Audio629673_playlist.json");
                        autoPlayIntent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, autoPlayIntent, 0);
                        if (pendingIntent != null) {
                            // A bound cache service takes the download directly; otherwise a
                            // DOWNLOAD intent with the same URI and autoplay intent starts the
                            // service.
                            if (cacheService != null) {
                                // Pass along the action intent that will auto-play the file when complete
                                cacheService.download(audioItem.url, false, true, pendingIntent);
                            } else {
                                Intent cacheIntent = new Intent("com.rentafen.fayrouz.fai_rouz.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.FROM_URI", audioItem.url);
                                cacheIntent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(cacheIntent);
                            }
                            getEventPrefix();
                            getActivityTitleForAnalytics();
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            case 12: // download without autoplay
                // Same checks as the download with autoplay, but no autoplay intent is built or
                // passed.
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(position);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.startDownload(audioItem.url);
                        } else {
                            Intent cacheIntent = new Intent("com.rentafen.fayrouz.fai_rouz.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.FROM_URI", audioItem.url);
                            cacheIntent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                    }
                }
                break;

            case 13: // remove from queue
                // Cancelling needs the bound cache service; without it the request is ignored.
                if (this.playlist != null && cacheService != null) {
                    AudioItem audioItem = this.playlist.getItem(position);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.url);
                    }
                }
                break;

            case 14: // play track
            case 15:
                playTrack(position);
                getEventPrefix();
                getActivityTitleForAnalytics();
                break;

            case 16: // pause
                // Pause and stop act only when the row is the service's current track on this
                // playlist; autoplay is switched off before the action is sent.
                if (audioService != null && this.playlist != null) {
                    boolean isCurrent = (this.playlist.isSamePlaylist(audioService.getPlaylist()) && this.playlist.isCurrentIndex(position));
                    if (isCurrent) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent serviceIntent = new Intent(audioService.getPauseAction(), null, Audio629673.this, audioService.getClass());
                        startService(serviceIntent);
                    }
                }
                break;

            case 17: // stop
                if (audioService != null && this.playlist != null) {
                    boolean isCurrent = (this.playlist.isSamePlaylist(audioService.getPlaylist()) && this.playlist.isCurrentIndex(position));
                    if (isCurrent) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent serviceIntent = new Intent(audioService.getStopAction(), null, Audio629673.this, audioService.getClass());
                        startService(serviceIntent);
                    }
                }
                break;

            case 18: // reset
                // For the playing row the player seeks to 0 and the stored progress is reset; for
                // other rows only the stored progress is reset, which needs the cache service.
                // Rows are redrawn only when one of these ran.
                if (audioService != null && this.playlist != null) {
                    boolean isCurrent = (this.playlist.isSamePlaylist(audioService.getPlaylist()) && this.playlist.isCurrentIndex(position));
                    boolean updated = false;

                    if (isCurrent) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress(this.playlist.getUrl(position), 0);
                        }
                        updated = true;
                    }
                    else if (cacheService != null) {
                        cacheService.setProgress(this.playlist.getUrl(position), 0);
                        updated = true;
                    }

                    if (updated) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case 19: // delete
                // Deletes the cached copy through the bound service or, when it isn't bound,
                // through a DELETE intent.
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(position);
                    if (audioItem != null) {

                        if (cacheService != null) {
                            cacheService.deleteFromCache(audioItem.url);
                        } else {
                            Intent cacheIntent = new Intent("com.rentafen.fayrouz.fai_rouz.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.FROM_URI", audioItem.url);
                            startService(cacheIntent);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Order matters: the controls stub is inflated before buttons are looked up, the list view
        // exists before refreshList may run, and saved state and the intent are read before
        // deciding whether to autoplay and how to obtain the playlist.
        super.onCreate(savedInstanceState);

        // All receivers are registered with this process-local manager, so only broadcasts sent
        // through LocalBroadcastManager in this process reach them.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio629673_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated layout keeps its own root id instead of taking the stub's.
            stub.setInflatedId(View.NO_ID);
            View v_content = stub.inflate();
            if (v_content == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(Audio629673.this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(Audio629673.this);
        }

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(Audio629673.this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(Audio629673.this);
        }

        ImageButton indicatorShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null) {
            indicatorShuffle.setOnClickListener(Audio629673.this);
        }

        ImageButton indicatorRepeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null) {
            indicatorRepeat.setOnClickListener(Audio629673.this);
        }

        // recyclerView is used without null checks elsewhere, so R.id.recycler must exist in
        // audio_main.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameResId == -1) {
            appNameResId = AppInfo.getAppNameResId(this);
        }

        // Local flag that shadows the field: true when a track info fetch was in progress when the
        // state was saved.
        boolean gettingTrackInfo = false;

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // Key names must match those written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            this.gettingTrackInfo = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.gettingTrackInfo != null) {
                gettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setStatusText(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean resuming = false;
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            resuming = intent.getBooleanExtra("fromNotification", false);
        }
        // Autoplay happens only on a fresh launch that didn't come from the notification; for
        // example, a rotation brings a saved state and gives false.
        autoPlayOnStart = (savedInstanceState == null && !resuming);

        // While the manager is already loading or expanding no new request is made and the result
        // arrives by broadcast; the spinner runs only for expanding. On a fresh start the
        // expandable flag is computed here, otherwise it came from the saved state.
        if (Audio629673_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio629673_track_types, R.array.Audio629673_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio629673_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        else {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio629673_track_types, R.array.Audio629673_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                boolean waitForAd = (!showingTrackInfo && !gettingTrackInfo);
                // 1000 * 60 * 60 * 24 is 86,400,000 ms, one day; 0 is passed instead while a track
                // info dialog is shown or pending.
                loadPlaylist(waitForAd ? 1000 * 60 * 60 * 24 : 0); // 1 day or immediately
            } else {
                // static playlist
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // A playlist that can't expand is built synchronously from the resource arrays and
                // shown at once, without the manager.
                expander.path = "Audio629673/playlist_5";
                Playlist.PlaylistExpander resourceExpander = expander.withResources(this,
                        R.array.Audio629673_track_files,
                        R.array.Audio629673_track_titles,
                        R.array.Audio629673_track_descriptions,
                        R.array.Audio629673_track_types);
                resourceExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleModeOrDefault();
                resourceExpander.repeatMode = getRepeatModeOrDefault();
                resourceExpander.ownerClassName = this.getClass().getName();
                playlist = resourceExpander.build();
                refreshList();
            }
        }

        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        final LinearLayout adContainer = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, adContainer);

        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        applyColors(-1);
    }

    private void loadPlaylist(long maxAge) {
        // PlaylistManagerReceiver answers PLAYLIST_LOADED by adopting the playlist and
        // PLAYLIST_NOT_LOADED by expanding from resources.
        Intent serviceIntent = new Intent("com.rentafen.fayrouz.fai_rouz.Audio629673.PlaylistManager.action.LOAD", null, Audio629673.this, Audio629673_PlaylistManager.class);
        serviceIntent.putExtra("com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.FILENAME", "Audio629673_playlist.json");
        serviceIntent.putExtra("com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(serviceIntent);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio629673_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return activityHelper.isReachable(Audio629673.this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = Audio629673.this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share item is forced into the toolbar; the refresh item exists only when the
        // playlist is expandable, and a spinner requested before the menu existed starts here.
        if (shareInMenu) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);

    }


    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entries for the current modes: any shuffle mode other than SEQUENTIAL
        // checks the on entry, and any repeat mode other than ONE_TRACK or ALL_TRACKS checks off.
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null) {
            SubMenu shuffleModeMenu = shuffleModeItem.getSubMenu();
            if (shuffleModeMenu != null) {
                Playlist.ShuffleMode mode = getShuffleModeOrDefault();
                MenuItem modeItem = null;
                switch (mode) {
                    case SEQUENTIAL:
                        modeItem = shuffleModeMenu.findItem(R.id.shuffle_mode_off);
                        break;
                    default:
                        modeItem = shuffleModeMenu.findItem(R.id.shuffle_mode_on);
                        break;
                }
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }

        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu repeatModeMenu = repeatModeItem.getSubMenu();
            if (repeatModeMenu != null) {
                MenuItem modeItem = null;
                Playlist.RepeatMode mode = getRepeatModeOrDefault();
                switch (mode) {
                    case ONE_TRACK:
                        modeItem = repeatModeMenu.findItem(R.id.repeat_mode_single);
                        break;
                    case ALL_TRACKS:
                        modeItem = repeatModeMenu.findItem(R.id.repeat_mode_all);
                        break;
                    default:
                        modeItem = repeatModeMenu.findItem(R.id.repeat_mode_off);
                        break;
                }
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Shuffle entries leave result false, so the superclass still sees them; repeat entries
        // are consumed only when a playlist exists.
        boolean result = false;

        switch(item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, Audio629673.this, audioService.getClass());
                    startService(serviceIntent);
                }
                result = true;
                break;
            case R.id.share: {
                // The share text prefers the service's now-playing text, skipped when it is the
                // no-track string, plus the URL of a remote current item; without a loaded track
                // it uses the local current item, and finally the app name.
                String statusText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        statusText = getString(R.string.listening_to, title);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (statusText.length() > 0) {
                            statusText += " ";
                        }
                        statusText += audioItem.url;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    statusText = getNowPlayingText(playlist.getCurrentItem());
                }

                if (statusText.length() == 0) {
                    statusText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, statusText);
                startActivity(sendIntent);
                result = true;
                break;
            }
            case R.id.refresh:
                // The scroll position is saved before the expansion rebuilds the list.
                saveListState();
                expandPlaylist();
                getEventPrefix();
                getActivityTitleForAnalytics();
                result = true;
                break;
        }

        return result || super.onOptionsItemSelected(item);
    }

    private void applyColors(int primaryColor) {
        // -1 means take the primary color from the toolbar theme overlay; any other value is used
        // directly. inactiveColor is derived from activeColor by ThemeUtils.getInactiveColor when
        // the overlay attribute resolves, and otherwise equals activeColor. For example, with no
        // toolbar_theme overlay and -1, both colors keep activeColor's current value.
        if (primaryColor == -1) {
            int toolbarOverlay = ThemeUtils.resolveResourceId(Audio629673.this, R.attr.toolbar_theme);
            if (toolbarOverlay != 0) {
                int primaryFromTheme = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeStyle(Audio629673.this, toolbarOverlay));
                activeColor = primaryFromTheme;
            }
        }
        else {
            activeColor = primaryColor;
        }

        inactiveColor = activeColor;

        Context theme = null;
        int toolbarOverlay = ThemeUtils.resolveResourceId(Audio629673.this, R.attr.toolbar_theme);
        if (toolbarOverlay != 0) {
            theme = ThemeUtils.getThemeStyle(Audio629673.this, toolbarOverlay);
            inactiveColor = ThemeUtils.getInactiveColor(theme, activeColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(activeColor);
        }

        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(activeColor);
        }

        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        timeView = (TextView) findViewById(R.id.time_total);
        if (timeView != null) {
            timeView.setTextColor(activeColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int darkColor, int primaryColor) {
        // A darkColor of -1 leaves the controls' background alone; primaryColor goes to
        // applyColors in every case.
        if (darkColor != -1) {
            toolbarColor = darkColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyColors(primaryColor);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        final LinearLayout adContainer = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, adContainer);
    }

    @Override
    public void onDestroy() {
        // Cancels any running metadata fetch and drops the pending track and service references
        // before the superclass runs.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        gettingTrackInfo = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        // Dialog 2 wraps a freshly inflated track info view that onPrepareDialog fills, and OK or
        // cancel clears showingTrackInfo. Dialog 3 is an indeterminate progress dialog whose
        // cancel, when a fetch is running, aborts it and removes the dialog, so the next
        // showDialog(3) builds a new one.
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = (new AlertDialog.Builder(this)).setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case 3:
                dialog = new ProgressDialog(this);
                ((ProgressDialog) dialog).setMessage(getString(R.string.getting_track_info));
                ((ProgressDialog) dialog).setIndeterminate(true);
                ((ProgressDialog) dialog).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface dialog) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            gettingTrackInfo = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * Only the three RingtoneManager types have labels. Callers must turn the alarm menu group 3
     * into TYPE_ALARM before calling.
     */
    private String getTypeLabel(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION: return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM: return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    private void requestSetAudio(final int type, final int position) {
        // Records the request, then checks storage write permission. If it is missing, a rationale
        // dialog or a direct request follows with pendingType (1 to 3) as the request code, and
        // onRequestPermissionsResult finishes the job. If it is already granted, the menu group
        // maps to the RingtoneManager type at once and the pending state is cleared.
        pendingType = type;
        pendingPosition = position;

        boolean requestedPermission = false;

        // Permission request/grant for Android >= 6.0
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                requestedPermission = true;
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio629673.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingType = -1;
                                pendingPosition = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingPosition = -1;
                    }
                });
            }
            else {
                // No explanation needed, we can request the permission.
                requestedPermission = true;
                ActivityCompat.requestPermissions(Audio629673.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        pendingType);
                // pendingType is reset in onRequestPermissionsResult()
            }
        }

        if (!requestedPermission) {
            switch (type) {
                case 1:
                    setAudioAs(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAudioAs(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAudioAs(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingType = -1;
            pendingPosition = -1;
        }
    }

    private void showConfirmDialog(String message, final DialogInterface.OnClickListener clickListener, final DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share clickListener, which tells them apart by its which argument;
        // dismissing with back or an outside touch goes to cancelListener.
        new AlertDialog.Builder(Audio629673.this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Request codes 1 to 3 are the menu groups from requestSetAudio and map to ringtone,
        // notification and alarm; an empty result array means the request was cancelled. Pending
        // state is cleared for every code, including those passed to the superclass. If
        // pendingPosition is -1 here, setAudioAs finds no valid item and shows an error toast.
        switch (requestCode) {
            case 1:
            case 2:
            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Maps the request code to the setAudioAs type.
                    int type = (requestCode == 1 ? RingtoneManager.TYPE_RINGTONE : (requestCode == 2 ? RingtoneManager.TYPE_NOTIFICATION : RingtoneManager.TYPE_ALARM));
                    setAudioAs(pendingPosition, type);
                }
                // else permission denied
            }
            break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingType = -1;
        pendingPosition = -1;
    }

    private void requestWriteSettings(final int type, final int position) {

        // Sends the user to the system write-settings screen for this package with request code
        // 50; declining or dismissing clears the pending request.
        pendingType = type;
        pendingPosition = position;

        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.rentafen.fayrouz.fai_rouz"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingType = -1;
                                pendingPosition = -1;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingPosition = -1;
                    }
                }
        );
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The result code is ignored and access is checked directly; with access granted the
        // request goes back through requestSetAudio, which may still ask for storage permission.
        switch (requestCode) {
            case 50: // result of ACTION_MANAGE_WRITE_SETTINGS
                if (canWriteSettings()) {
                    if (pendingType != -1 && pendingPosition != -1) {
                        requestSetAudio(pendingType, pendingPosition);
                    }
                }
                else {
                    pendingType = -1;
                    pendingPosition = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void setAudioAs(int position, final int type) {
        // Checks, in order, mounted storage, a playlist, a valid index, that the track isn't a
        // live stream, and for ringtones that the device has a phone type, then hands item, folder
        // and type to SetRingtoneService. type must be one of the three RingtoneManager types,
        // since getTypeLabel throws for anything else.
        if (isExternalStorageMounted()) {
            if (this.playlist != null) {
                AudioItem audioItem = this.playlist.isValidIndex(position) ? this.playlist.getItem(position) : null;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        String message = getString(R.string.unable_to_set_live_stream, getTypeLabel(type));
                        Toast.makeText(Audio629673.this, message, Toast.LENGTH_LONG).show();
                    }
                    else if (!canWriteSettingsOrWifi() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(Audio629673.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else {
                        Intent saveIntent = new Intent(this, SetRingtoneService.class);
                        saveIntent.putExtra("com.rentafen.fayrouz.fai_rouz.SetRingtoneService.AUDIO_ITEM", audioItem);
                        saveIntent.putExtra("com.rentafen.fayrouz.fai_rouz.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        saveIntent.putExtra("com.rentafen.fayrouz.fai_rouz.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(saveIntent);
                    }
                }
                else {
                    Toast.makeText(Audio629673.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(Audio629673.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            String message = getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type));
            Toast.makeText(Audio629673.this, message, Toast.LENGTH_LONG).show();
        }
    }


    private boolean isNewUrl(String url) {
        // False for a null URL, so a live stream without a URL gets empty metadata instead of a
        // fetch.
        return (url != null && !url.equals(lastBadHtml));
    }

    @Override
    public void onPause() {
        // The list scroll position is saved each time the activity leaves the foreground.
        super.onPause();
        saveListState();
        retainingInstance = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being retained across a configuration change; onPause sets it
        // back to false.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {

        super.onRestoreInstanceState(savedInstanceState);

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Keys mirror those read in onCreate. The dialog's scroll offset is captured only while
        // the track info dialog is showing; otherwise it isn't written.
        super.onSaveInstanceState(outState);

        if (gettingTrackInfo != null) {
            outState.putParcelable("GettingTrackInfo", this.gettingTrackInfo);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Each optional section, artist, album, year, shoutcast and description, shows its
        // heading, divider and text only when the value is non-empty and hides all three
        // otherwise; the title falls back to track_has_no_title.
        if (id == 2) {
            // track info
            if (showingTrackInfo && trackInfoView != null) {
                TextView view = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (view != null) {
                    view.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                text = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                text = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                text = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoDescription);
                        text.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll runs on a later pass of the message queue, once
                            // the new text is in place, restoring the offset saved before
                            // recreation.
                            scrollView.post(new Runnable() {
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == 3) {
            // getting track info
            if (gettingTrackInfo != null) {
                // Live streams use StreamInfoTask2 unless the URL is the one in lastBadHtml;
                // assets are opened from the app's assets and read by AssetInfoTask; anything else
                // is read from its URL by StreamInfoTask. A failed asset open posts
                // FallbackTrackInfoRunnable, and a missing item posts the error runnable.
                final AudioItem audioItem = gettingTrackInfo;
                if (audioItem.type.isLiveStream()) {
                    if (isNewUrl(audioItem.url)) {
                        gettingTrackInfo = audioItem;
                        StreamInfoTask2.DownloadListener listener = new Audio629673TrackInfoDownloadListener(this, audioItem);

                        metadataTask = new StreamInfoTask2(listener);
                        ((StreamInfoTask2) metadataTask).execute(audioItem.url);
                    }
                    else {
                        showTrackInfo(audioItem, ShoutcastMetadata.empty());
                    }
                }
                else {
                    gettingTrackInfo = audioItem;
                    TrackInfoCallback listener = new Audio629673TrackInfoLoadedCallback(this, audioItem);

                    if (audioItem.isAsset()) {
                        metadataTask = new AssetInfoTask(listener);

                        try {
                            String assetUri = audioItem.url;
                            String assetFolder = playlist != null ? playlist.folder : null;
                            // A null or empty folder uses the URL as the asset path; otherwise
                            // they are joined with a slash, so folder "music" and URL "a.mp3" open
                            // "music/a.mp3".
                            String assetPath = (assetFolder == null || "".equals(assetFolder) ? assetUri : assetFolder + "/" + assetUri);
                            AssetFileDescriptor assetFileDescriptor = getAssets().openFd(assetPath);
                            ((AssetInfoTask) metadataTask).execute(assetFileDescriptor);
                        } catch (IOException e) {
                            e.printStackTrace();
                            metadataTask = null;
                            gettingTrackInfo = null;

                            if (this.handler != null) {
                                handler.post(new FallbackTrackInfoRunnable(this, audioItem));
                            }
                        }
                    }
                    else {
                        metadataTask = new StreamInfoTask(listener);
                        ((StreamInfoTask) metadataTask).execute(audioItem.url);
                    }
                }
            }
            else {
                if (this.handler != null) {
                    handler.post(new Audio629673TrackInfoErrorRunnable(this));
                }
            }
        }
    }

    void showTrackInfo(final AudioItem audioItem, final ShoutcastMetadata metadata) {

        // Called with the fetched metadata: the fetch state is cleared right away and the dialog
        // swap is posted to handler, which was created with the activity on the main thread, so
        // the dialogs change there.
        metadataTask = null;
        gettingTrackInfo = null;

        if (this.handler != null) {
            final Runnable task = new Runnable() {
                public final void run() {
                    removeDialog(3);
                    String shoutcast = "";
                    // With real metadata the title gains the current song title after a blank
                    // line, and the shoutcast section lists status, listeners, peak, maximum and
                    // bitrate; a non-zero status reads as online. Artist, album and year are
                    // cleared, so those sections stay hidden.
                    if (metadata != null && metadata != ShoutcastMetadata.empty()) {
                        String newLine = System.getProperty("line.separator");
                        String description = (metadata.getSongTitle().length() > 0 ? audioItem.title + newLine + newLine + metadata.getSongTitle() : audioItem.title);
                        String status = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        shoutcast = status + newLine
                                + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + newLine
                                + getString(R.string.metadata_peak_listeners, metadata.peakListeners) + newLine
                                + getString(R.string.metadata_max_listeners, metadata.maxListeners) + newLine
                                + getString(R.string.metadata_bitrate, metadata.bitrate);
                        trackInfoTitle = description;
                    }
                    else {
                        trackInfoTitle = audioItem.title;
                    }
                    trackInfoShoutcast = shoutcast;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                }
            };
            handler.post(task);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // serviceBinding blocks a second bind while the first is still connecting. Each receiver
        // is registered only when its field is null, which onStop restores, so a stop and start
        // pair registers each receiver once.
        if (!serviceConnected && !serviceBinding) {
            serviceBinding = true;
            Intent serviceIntent = new Intent("com.rentafen.fayrouz.fai_rouz.audio.action.START", null, Audio629673.this, AudioService.class);
            serviceIntent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {

            IntentFilter intentFilter = new IntentFilter("com.rentafen.fayrouz.fai_rouz.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.rentafen.fayrouz.fai_rouz.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.rentafen.fayrouz.fai_rouz.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.rentafen.fayrouz.fai_rouz.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.rentafen.fayrouz.fai_rouz.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.rentafen.fayrouz.fai_rouz.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.rentafen.fayrouz.fai_rouz.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.rentafen.fayrouz.fai_rouz.Audio629673.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.rentafen.fayrouz.fai_rouz.Audio629673.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.rentafen.fayrouz.fai_rouz.Audio629673.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.rentafen.fayrouz.fai_rouz.Audio629673.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.rentafen.fayrouz.fai_rouz.Audio629673.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // The cache service is bound only while cacheBound is false, which its disconnect and
        // onStop reset.
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (cacheReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.rentafen.fayrouz.fai_rouz.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.rentafen.fayrouz.fai_rouz.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.rentafen.fayrouz.fai_rouz.AudioCache.broadcast.DELETED");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(cacheReceiver, intentFilter);
        }

        updateControls();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only an expandable playlist is refreshed: an EXPANDED status re-runs the expansion, and
        // a SAVED one reloads the file with a one-day maximum age.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio629673_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(1000 * 60 * 60 * 24); // 1 day
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // Saves an expandable playlist unless the manager is already saving or expanding, cancels
        // the cache pass, unbinds the player only if connected, unregisters all four receivers and
        // unbinds the cache. The view references are cleared so later calls look them up again.
        if (playlistExpandable && !Audio629673_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistFile();
        }

        if (this.cacheRefreshTask != null) {
            this.cacheRefreshTask.cancel(true);
            this.cacheRefreshTask = null;
        }

        if (serviceConnected) {
            unbindService(playerConnection);
            serviceConnected = false;
            serviceBinding = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        if (cacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    private void playTrack(int position) {
        // Moves the playlist's cursor, then starts the track only if the adapter has an item at
        // position and the service is bound. The play intent doubles as the bind intent when the
        // connection has dropped; otherwise the controls refresh at once. trackTitleView is
        // cleared so updateControls reloads the now-playing text.
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = (adapter != null ? (AudioItem) adapter.getItem(position) : null);

        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            Intent serviceIntent = new Intent(audioService.getPlayAction(), null, Audio629673.this, audioService.getClass());
            serviceIntent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.TRACK_INDEX", position);
            startService(serviceIntent);
            trackTitleView = null;

            if (!serviceConnected) {
                serviceBinding = true;
                bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updateControls();
            }
        }
    }

    @Override
    public final void onTrackClick(int position) {
        // Negative positions are ignored.
        if (position < 0) {
            return;

        }
        playTrack(position);
        getEventPrefix();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int trackIndex) {
        String title;

        // Group ids select the action in onContextItemSelected, and the item id carries the track
        // index. The track info entry needs an item, the ringtone entry needs a phone type, and
        // download, cancel and delete appear only for cacheable tracks.
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem != null) {
                title = audioItem.title;
                menu.setHeaderTitle(title);
                menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info); // track_info
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && canWriteSettingsOrWifi()) {
                menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone); // ringtone
            }

            if (notificationEnabled) {
                menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound); // notification
            }
            if (alarmEnabled) {
                menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound); // alarm
            }

            if (shareEnabled) {
                menu.add(4, trackIndex, 0, R.string.audio_context_menu_share); // share
            }

            if (audioItem != null && audioItem.isCacheable()) {
                menu.add(12, trackIndex, 0, R.string.audio_context_menu_download);
                menu.add(13, trackIndex, 0, R.string.audio_context_menu_cancel_download);
                menu.add(19, trackIndex, 0, R.string.audio_context_menu_delete_from_cache);
            }
        }
    }

}
