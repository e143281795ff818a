/*
 * Runs a playlist screen for audio tracks: it lists one playlist in a RecyclerView, binds to
 * AudioService for playback and to AudioCacheService for downloads, and mirrors their local
 * broadcasts in the play and pause buttons, seek bar, time labels and track title. The playlist is
 * either built straight from bundled resource arrays or obtained from Audio629685_PlaylistManager,
 * which loads, expands and saves it as a JSON file and reports back through broadcasts handled by
 * PlaylistManagerReceiver. Fields such as the current playlist, the two service references, the
 * auto-play flags and the track-info strings are the shared state that lifecycle callbacks,
 * receivers, click handlers and dialogs read and update. Services are bound and receivers
 * registered in onStart and undone in onStop, so every path checks the service references for
 * null. Track info, ringtone setting and permission prompts run through dialogs, background tasks
 * and result callbacks that hand control back to this activity.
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

import com.rentafen.fayrouz.fai_rouz.AudioService.PlaybackState;
import com.rentafen.fayrouz.fai_rouz.CacheItem.CacheState;
import com.rentafen.fayrouz.fai_rouz.Playlist.RepeatMode;
import com.rentafen.fayrouz.fai_rouz.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Serves as the click listener for its own transport buttons and as the row-click and context-menu
 * listener that refreshList passes to each PlaylistAdapter it creates.
 */
public class Audio629685 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Receives the result broadcasts of SetRingtoneService, which setRingtone starts; an instance
     * is registered with the local broadcast manager in onStart and unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        public SetRingtoneReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.rentafen.fayrouz.fai_rouz.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.rentafen.fayrouz.fai_rouz.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Applies the playlist manager's replies: a loaded or expanded playlist replaces the current
     * one, a failed load falls back to expansion, and an expansion error stops the refresh
     * spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        public PlaylistManagerReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if ("com.rentafen.fayrouz.fai_rouz.Audio629685.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Computed before the playlist field is reassigned, because it compares the
                // service's list with the list shown until now: it is true when the service has no
                // list yet or is already playing this same list, and false when another playlist
                // owns playback.
                boolean playIfLoaded = (audioService != null) && ((audioService.getPlaylist() == null)
                        || audioService.getPlaylist().isSamePlaylist(playlist));

                // The modes are captured first so the newly loaded list takes the user's current
                // repeat and shuffle choice rather than whatever was stored with it.
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();

                // The manager hands the result over through a static slot; when that slot is null
                // the broadcast changes nothing.
                Playlist newPlaylist = Audio629685_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {

                    playlist = newPlaylist;

                    // Set the repeat and shuffle modes
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Gives the service the new list while keeping its current track when the
                    // service was playing the same list under a different instance.
                    Audio629685.this.inlineSetPlaylist(playlist);

                    refreshList();
                    updateTrackIndicators();
                    // Writes the list, now carrying the current modes, back to the JSON file
                    // through the manager service.
                    savePlaylist();

                    // Only an idle service or one playing this same list gets the new list, so
                    // playback of an unrelated playlist is never switched out from under the user.
                    if (playIfLoaded) {
                        // Update the audio service's playlist
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    // Once the list is in place the seek bar and labels are rebuilt; if this list
                    // is the one paused in the service, the current-time label starts blinking
                    // again.
                    updateSeekBarAndLabels();
                    if (audioService != null) {
                        if (isPlayingCurrentPlaylist() && (audioService.getState() == PlaybackState.Paused)) {
                            if (blinkController != null) {
                                blinkController.start();
                            }
                        }
                    }
                }
            } else if ("com.rentafen.fayrouz.fai_rouz.Audio629685.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved file could be used, so the list is rebuilt from the resource arrays;
                // the manager later answers with PLAYLIST_EXPANDED or ERROR.
                expandPlaylist();
            } else if ("com.rentafen.fayrouz.fai_rouz.Audio629685.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Same adoption steps as the loaded case, but no save follows here because
                // expandPlaylist already asks the manager to save after expanding.
                boolean playIfLoaded = (audioService != null) && ((audioService.getPlaylist() == null)
                        || audioService.getPlaylist().isSamePlaylist(playlist));

                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio629685_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {

                    playlist = newPlaylist;

                    // Set the repeat and shuffle modes
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    Audio629685.this.inlineSetPlaylist(playlist);

                    refreshList();
                    updateTrackIndicators();

                    if (playIfLoaded) {
                        // Update the audio service's playlist
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // The spinner is stopped whether or not an expanded list was available, so a null
                // result does not leave the refresh action spinning.
                stopRefreshAnimation();
            } else if ("com.rentafen.fayrouz.fai_rouz.Audio629685.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.rentafen.fayrouz.fai_rouz.Audio629685.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra must hold the name of a PlaylistStatus constant; valueOf throws
                // IllegalArgumentException for any other string, and a missing extra is skipped by
                // the null check.
                String sPlaylistStatus = intent.getStringExtra("com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.STATUS");
                if (sPlaylistStatus != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(sPlaylistStatus);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            stopRefreshAnimation();
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Reflects AudioService broadcasts in the controls, but only while the service is playing this
     * activity's playlist, so another list's events never overwrite this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        public AudioServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // If the current playlist is not playing, then no sense updating its status
            if (isPlayingCurrentPlaylist()) {

                // A state change updates the buttons, blink, title and seek bar, then redraws the
                // rows so each row's playback indicator follows the new state.
                if ("com.rentafen.fayrouz.fai_rouz.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.rentafen.fayrouz.fai_rouz.extra.STATE");
                    intent.getIntExtra("com.rentafen.fayrouz.fai_rouz.extra.PLAYER_TYPE", 0);
                    // The STATE extra has to carry a PlaybackState name; a null or unknown value
                    // makes valueOf throw.
                    switch (PlaybackState.valueOf(state)) {
                        // While preparing a new track the title is taken from the service and the
                        // progress is reset to 0:00 before any position broadcast arrives.
                        case Preparing: {
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            startBlink();

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;
                        }
                        // On stop the title is blanked, except when it already shows the no-track
                        // text, which is left in place.
                        case Stopped: {
                            resetSeekBar();
                            updatePlayPauseButtons(false);
                            startBlink();

                            if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        }
                        case Playing: {
                            updateSeekBarAndLabels();
                            updatePlayPauseButtons(true);
                            startBlink();
                            break;
                        }
                        // Pausing keeps the current position visible but starts blinking it
                        // through blinkController.
                        case Paused: {
                            updatePlayPauseButtons(false);
                            if (blinkController != null) {
                                blinkController.start();
                            }
                            break;
                        }
                        default: {
                            break;
                        }
                    }

                    // Rows are redrawn for every state broadcast, whatever the state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.rentafen.fayrouz.fai_rouz.broadcast.POSITION_CHANGED".equals(action)) {

                    if (seekBar != null) {
                        // Positions arrive in the same units as the seek bar's maximum, which
                        // updateSeekBarAndLabels sets from the service's duration.
                        int position = intent.getIntExtra("com.rentafen.fayrouz.fai_rouz.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                } else if ("com.rentafen.fayrouz.fai_rouz.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                    // Empty or missing text is replaced by the no-track string; when the service
                    // is stopped, new text is suppressed to an empty title unless the title
                    // currently reads no-track, so a stopped player does not reappear as playing.
                    String text = intent.getStringExtra("com.rentafen.fayrouz.fai_rouz.extra.NOW_PLAYING_TEXT");
                    if ((text == null) || (text.length() == 0)) {
                        text = getString(R.string.no_track);
                    } else if ((audioService != null) && (audioService.getState() == PlaybackState.Stopped)) {
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }

                    setTrackTitle(text);
                } else if ("com.rentafen.fayrouz.fai_rouz.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.rentafen.fayrouz.fai_rouz.broadcast.ERROR".equals(action)) {
                    // Errors are shown in place of the track title; a broadcast without a message
                    // leaves the title unchanged.
                    String message = intent.getStringExtra("com.rentafen.fayrouz.fai_rouz.extra.ERROR_MESSAGE");
                    if (message != null) {
                        setTrackTitle(message);
                    }
                }
            }
        }
    }

    /**
     * Redraws every row for any cache broadcast (status change, download finished, deletion) so
     * the rows' cache markers stay current.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        public AudioCacheServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Reconciles the cache service's records for every playlist item with the files on disk and
     * with playback state, off the main thread; it returns a Boolean telling onPostExecute whether
     * any record changed and the list needs redrawing.
     */
    final class CacheSyncTask extends AsyncTask<Object, Void, Object> {
        /**
         * Must be set before execute, since doInBackground dereferences it immediately.
         */
        Audio629685 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean updated = false;
            if ((activity.playlist != null) && (activity.cacheService != null)) {

                // When the first flag is false every item marked as downloaded is treated as not
                // cached; the second flag decides whether queued items get their downloads
                // started.
                boolean wifiConnected = NetworkUtils.isStorageAvailable();
                boolean ensureAllQueuedCached = NetworkUtils.isDownloadAllowed();

                // See if the same playlist is currently playing
                if (activity.audioService != null) {

                    boolean isCurrentTrack;
                    AudioItem currentItem;
                    // When another list is playing, currentItem is an empty item; isCurrentTrack
                    // then only feeds branches that already require isPlayingPlaylist to be true.
                    boolean isPlayingPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    if (isPlayingPlaylist) {
                        currentItem = activity.audioService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.empty();
                    }

                    int totalItems = activity.playlist.size();
                    // The isCancelled check on each pass lets onStop's cancel(true) end a long
                    // scan early.
                    for (int i = 0; (i < totalItems) && (! isCancelled()); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.url;

                            isCurrentTrack = item.isSameTrack(currentItem);

                            if (activity.cacheService.contains(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                // A record flagged as downloaded is kept only if the flags allow
                                // caching, it has a non-empty file name, and the file exists at
                                // the cache path; otherwise the flag is cleared, e.g. a record for
                                // a deleted file becomes not downloaded.
                                if (cacheItem.downloaded) {

                                    // Make sure that the cached file really exists
                                    boolean cached;
                                    if ((!wifiConnected) || (activity.cacheService == null)
                                            || (cacheItem.fileName == null) || (cacheItem.fileName.length() <= 0)
                                            || (!new File(activity.cacheService.getCachePath(cacheItem.fileName)).exists())){
                                        cached = false;
                                    } else {
                                        cached = true;
                                    }

                                    if (cached == false) {
                                        activity.cacheService.setDownloaded(uri, false);
                                        updated = true;
                                    }
                                } else if (cacheItem.state == CacheState.DOWNLOADED) {

                                    // Make sure that the item really has been cached
                                    boolean cached;
                                    if ((!wifiConnected) || (activity.cacheService == null)
                                            || (cacheItem.fileName == null) || (cacheItem.fileName.length() <= 0)
                                            || (!new File(activity.cacheService.getCachePath(cacheItem.fileName)).exists())){
                                        cached = false;
                                    } else {
                                        cached = true;
                                    }

                                    if (cached) {
                                        activity.cacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.cacheService.setState(uri, CacheState.NONE);
                                    }
                                    updated = true;
                                }

                                // Make sure the queued items are cached
                                CacheState state = cacheItem.state;
                                // Queued items restart their download only when allowed, cacheable
                                // and not live streams, since a live stream has no finite file to
                                // store.
                                if (ensureAllQueuedCached && (state == CacheState.QUEUED)) {

                                    if (item.isCacheable()) {
                                        if (item.type.isLiveStream() == false) {
                                            activity.cacheService.startDownload(item.url);
                                        }
                                    }

                                } else if ((state == CacheState.PLAYING) || (state == CacheState.STREAMING)) {

                                    // If not playing, flag as stopped
                                    if ((!isPlayingPlaylist) || (!isCurrentTrack)) {
                                        activity.cacheService.setState(uri, CacheState.STOPPED);
                                        updated = true;
                                    }
                                }
                            }

                            // After reconciliation the current track's record is set from the
                            // service: STREAMING or PLAYING while playing, PAUSED while paused.
                            if (isPlayingPlaylist) {
                                if (isCurrentTrack) {
                                    if (activity.audioService.isPlaying()) {
                                        if (activity.audioService.isStreaming()) {
                                            activity.cacheService.setState(uri, CacheState.STREAMING);
                                        } else {
                                            activity.cacheService.setState(uri, CacheState.PLAYING);
                                        }
                                        updated = true;

                                    } else if (activity.audioService.isPaused()) {
                                        activity.cacheService.setState(uri, CacheState.PAUSED);
                                        updated = true;
                                    }
                                }

                            }
                        }
                    }
                } else {
                    // Without a bound audio service only the file checks run; no playback states
                    // are written because nothing is known about the current track.
                    int totalItems = activity.playlist.size();
                    for (int i = 0; (i < totalItems) && (! isCancelled()); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.url;
                            if (activity.cacheService.contains(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.downloaded) {

                                    // Make sure that the cached file really exists
                                    boolean cached;
                                    if ((!wifiConnected) || (activity.cacheService == null)
                                            || (cacheItem.fileName == null) || (cacheItem.fileName.length() <= 0)
                                            || (!new File(activity.cacheService.getCachePath(cacheItem.fileName)).exists())){
                                        cached = false;
                                    } else {
                                        cached = true;
                                    }

                                    if (cached == false) {
                                        activity.cacheService.setDownloaded(uri, false);
                                        updated = true;
                                    }
                                } else if (cacheItem.state == CacheState.DOWNLOADED) {

                                    // Make sure that the item really has been cached
                                    boolean cached;
                                    if ((!wifiConnected) || (activity.cacheService == null)
                                            || (cacheItem.fileName == null) || (cacheItem.fileName.length() <= 0)
                                            || (!new File(activity.cacheService.getCachePath(cacheItem.fileName)).exists())){
                                        cached = false;
                                    } else {
                                        cached = true;
                                    }

                                    if (cached) {
                                        activity.cacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.cacheService.setState(uri, CacheState.NONE);
                                    }
                                    updated = true;
                                }
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    if (activity.cacheService != null) {
                    }
                }
            }

            // Autoboxed to Boolean for onPostExecute.
            return updated;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean updated = (Boolean) result;
            // A cancelled task or one that changed nothing leaves the list as drawn.
            if ((! isCancelled()) && updated && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private static boolean enabled = true;

    /**
     * Shared by every instance; isParentReachable uses it to test whether the parent screen can be
     * reached.
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

    // The index of the app in the master list of app info items
    int appNameResId = -1;

    // The permissions type and item
    private int permissionType = -1;
    /**
     * Both stay -1 while no permission request is pending; otherwise they hold the context-menu
     * group (1 ringtone, 2 notification, 3 alarm) and the track index, so a request that leaves
     * the activity can resume in onActivityResult or onRequestPermissionsResult.
     */
    private int permissionItem = -1;

    // The current playlist
    private Playlist playlist;

    private PlayerType playerType = PlayerType.STREAM;

    /**
     * A single Toast is reused by showToast so quick repeated messages replace each other instead
     * of queuing.
     */
    private Toast toast = null;
    /**
     * mainColor tints the transport buttons and time labels, accentColor the shuffle and repeat
     * indicators in their off state; applyThemeColors sets both, and onCreate calls it before the
     * controls are used.
     */
    private int mainColor = -536870913;
    private int accentColor = -536870913;
    private int toolbarColor;

    // Track info
    private View trackInfoView;
    /**
     * Scroll offset of the track-info dialog, saved with the instance state and applied when the
     * dialog is prepared again.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched; non-null only between choosing Track info and the result,
     * and saved as a Parcelable so the fetch restarts after recreation.
     */
    AudioItem pendingItem;
    /**
     * Running metadata task; cancelled when the progress dialog is cancelled or the activity is
     * destroyed.
     */
    TrackInfoTask metadataTask;
    /**
     * A live stream whose URL equals this value is not queried again and shows empty metadata
     * instead; volatile makes a write from another thread visible to the main thread.
     */
    volatile String lastBadHtml;

    /**
     * True only on a fresh start not opened from a notification; the first chance to auto-play
     * clears it, so track 0 starts at most once.
     */
    private boolean autoPlayFirst;
    /**
     * True when the track resource arrays need the playlist manager to expand them, in which case
     * the list is loaded, refreshed and saved through that service.
     */
    private boolean playlistExpandable;
    private boolean retaining;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Null until the options menu exists or when the refresh action was removed;
     * startRefreshAnimation then only records the request in startProgressWhenReady.
     */
    private MenuItem refreshItem;
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;
    boolean showingTrackInfo;

    private PlaylistLoader playlistLoader;
    /**
     * bindRequested stops onStart from issuing a second bind while an earlier one has not yet
     * connected; both are reset in onStop after unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private LocalBroadcastManager broadcastManager;
    /**
     * Cancelled and cleared in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;

    private ImageButton playButton;
    private ImageButton pauseButton;

    private boolean showRingtone = true, showNotification = true, showAlarm = true;
    private boolean showShare = true, showShareMenu = true;

    /**
     * Toggled by each blink step so the current-time label alternates between visible and
     * invisible.
     */
    private boolean blinkOn = false;
    /**
     * Created on the main thread with the activity, so runnables posted to it touch views and
     * dialogs safely from task callbacks.
     */
    private final Handler handler = new Handler();

    /**
     * Last text given to setTrackTitle, kept even when the view is missing; it is saved across
     * recreation and compared with the no-track string to decide whether a title may be replaced.
     */
    private String statusText;
    private int displayRotation = -1;

    /**
     * Track index from the AutoPlayTrack intent extra, or -1; it is consumed once by refreshList
     * or by the service connection and then reset to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Return the text for the Now Playing status bar.
     *
     * @param item The audio item
     * @return The string
     */
    private String getNowPlayingText(AudioItem item) {
        // Builds the title followed by the non-empty artist, year and album in parentheses, e.g.
        // title "Song", artist "A", no year, album "B" gives "Song (A, B)"; remote items then get
        // a space and the URL.
        String nowPlayingText = "";
        if (item != null) {

            String trackTitle = item.title;
            if ((trackTitle != null) && (trackTitle.length() > 0)) {
                String trackArtist = item.artist;
                String trackAltArtist = item.year;
                String trackAlbum = item.album;

                boolean hasArtist = ((trackArtist != null) && (trackArtist.length() > 0));
                boolean hasAltArtist = ((trackAltArtist != null) && (trackAltArtist.length() > 0));
                boolean hasAlbum = ((trackAlbum != null) && (trackAlbum.length() > 0));

                if (hasArtist || hasAltArtist || hasAlbum) {
                    trackTitle += " (";
                    if (hasArtist) {
                        trackTitle += trackArtist;

                        if (hasAltArtist) {
                            trackTitle += ", " + trackAltArtist;
                        }

                        if (hasAlbum) {
                            trackTitle += ", " + trackAlbum;
                        }
                    } else {
                        if (hasAltArtist) {
                            trackTitle += trackAltArtist;

                            if (hasAlbum) {
                                trackTitle += ", " + trackAlbum;
                            }
                        } else {
                            if (hasAlbum) {
                                trackTitle += trackAlbum;
                            }
                        }
                    }

                    trackTitle += ")";
                }

                nowPlayingText = trackTitle;
                // Remote items carry their URL so the shared text points at the stream or file.
                if (item.isRemote()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }

                    nowPlayingText += item.url;
                }
            } else {
                // An untitled item falls back to its URL; a null item or one with neither title
                // nor URL formats an empty string into the listening-to text.
                String path = item.url;
                if ((path != null) && (path.length() > 0)) {
                    nowPlayingText = item.url;
                }
            }
        }

        // The result is always wrapped in the listening_to format, so it is never empty even when
        // no details were found.
        return getString(R.string.listening_to, nowPlayingText);
    }

    @Override
    protected void onToolbarSwatchReady(int bgColor, int fgColor) {
        // -1 means no background color came from the swatch, so the controls keep their layout
        // background.
        if (bgColor != -1) {
            toolbarColor = bgColor;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }

        // Passing the swatch's foreground through lets -1 fall back to the toolbar theme's primary
        // color inside applyThemeColors.
        applyThemeColors(fgColor);
    }

    private void applyThemeColors(int foreground) {
        // -1 means no foreground was supplied, so the primary color of the toolbar theme style is
        // used; if the theme attribute does not resolve, mainColor keeps its current value.
        if (foreground == -1) {

            // Apply themed colors to menus and other widgets
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

            if (toolbarTheme != 0) {
                mainColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeStyle(this, toolbarTheme));
            }
        } else {
            mainColor = foreground;
        }

        // accentColor starts equal to mainColor and is replaced by the theme's inactive shade only
        // when the toolbar theme resolves.
        accentColor = mainColor;

        // Apply themed colors to menus and other widgets
        int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            accentColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemeStyle(this, theme), mainColor);
        }

        // Each control is looked up and skipped if absent, so layouts without a given control
        // still get the rest tinted.
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(mainColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(mainColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(mainColor);
        }

        TextView currentView = (TextView) findViewById(R.id.time_current);
        if (currentView != null) {
            currentView.setTextColor(mainColor);
        }

        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(mainColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(mainColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalView = (TextView) findViewById(R.id.time_total);
        if (totalView != null) {
            totalView.setTextColor(mainColor);
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio629685_activity_title);
    }

    private static String getEventName() {
        // Evaluates to "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareMenu) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            // refreshItem must be set before startRefreshAnimation, which only swaps the action
            // view when it is non-null.
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                RepeatMode mode = getRepeatMode();
                // OFF and any unmatched mode both check the off entry.
                int itemId = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK: {
                        itemId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        itemId = R.id.repeat_mode_all;
                        break;
                    }
                    default: {
                        break;
                    }
                }

                MenuItem checkedItem = subMenu.findItem(itemId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.refresh: {
                // The visible position is saved first so the list reopens at the same row when the
                // expanded playlist replaces it.
                saveListState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.share: {
                // The share text comes from the service's current track, with its URL if remote,
                // then from the local list's current item, and finally from the app name when
                // neither gives text.
                String trackStatus = "";
                if ((audioService != null) && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if ((nowPlaying != null) && (nowPlaying.length() > 0)
                            && !nowPlaying.equals(getString(R.string.no_track))) {
                        trackStatus = getString(R.string.listening_to, nowPlaying);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) && currentItem.isRemote()) {
                        if (trackStatus.length() > 0) {
                            trackStatus = trackStatus + " ";
                        }
                        trackStatus = trackStatus + currentItem.url;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    trackStatus = getNowPlayingText(playlist.getCurrentItem());
                }

                String shareText = (trackStatus.length() == 0)
                        ? getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId)) : trackStatus;
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    // The stop command is sent as an intent to the service class rather than as a
                    // direct call.
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            }
            default: {
                handled = false;
                break;
            }
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    private void savePlaylist() {
        // The playlist travels to the manager through its static current-playlist slot, set just
        // before the service is started; the intent carries only the file name.
        Intent intent = new Intent("com.rentafen.fayrouz.fai_rouz.Audio629685.PlaylistManager.action.SAVE", null, this,
                Audio629685_PlaylistManager.class);
        intent.putExtra("com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.FILENAME", "Audio629685_playlist.json");
        Audio629685_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Shows an indeterminate ProgressBar as the refresh item's action view; if the menu is not
     * built yet, the request waits in startProgressWhenReady for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {

        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, new ProgressBar(this));
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Clears the pending flag as well, so a later menu creation does not start a spinner for
     * finished work.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, null);
        }
        startProgressWhenReady = false;
    }

    private void restoreListIndex() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // Defaults to the first row when nothing was saved.
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores, in the activity's own preferences, the first fully visible row plus the list's
     * player state and current index; nothing is written while the layout manager is missing.
     */
    private void saveListState() {
        if (layoutManager != null) {

            // Get the current view's first item
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            // When no row is completely visible, the top is saved instead.
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private boolean isPlayingCurrentPlaylist() {
        // True only when both sides exist and the service's list is the same playlist as the one
        // shown here.
        boolean playing = ((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()));
        return playing;
    }

    private SharedPreferences getPrefs() {
        // A named preferences file, separate from the per-activity file used for the list
        // position, holding REPEAT_MODE and PLAYLIST_MODE.
        return getSharedPreferences("com.rentafen.fayrouz.fai_rouz.AudioActivity", Context.MODE_PRIVATE);
    }

    private void updatePlayPauseButtons(boolean playing) {

        int visible;
        // Pause shows only when playing and the service is on this list; e.g. playing=true while
        // another list plays still shows Play here.
        if (playing && isPlayingCurrentPlaylist()) {
            visible = View.VISIBLE;
        } else {
            visible = View.GONE;
        }

        // Buttons are looked up lazily and cached, so calls made before the views exist just skip
        // them.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (visible == View.VISIBLE) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (visible == View.VISIBLE) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private RepeatMode getSavedRepeatMode() {

        RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // Missing keys default to OFF; a stored string that is not a RepeatMode name makes
            // valueOf throw.
            String sRepeatMode = prefs.getString("REPEAT_MODE", RepeatMode.OFF.name());
            mode = RepeatMode.valueOf(sRepeatMode);
        }

        return mode;
    }

    private ShuffleMode getSavedShuffleMode() {

        ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // Defaults to SEQUENTIAL; an unknown stored name makes valueOf throw.
            String sPlaylistMode = prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name());
            mode = ShuffleMode.valueOf(sPlaylistMode);
        }

        return mode;
    }

    private RepeatMode getRepeatMode() {

        // The saved preference decides; the playlist, then the service, then OFF are consulted
        // only when no preferences object was returned.
        RepeatMode mode = getSavedRepeatMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = RepeatMode.OFF;
            }
        }

        return mode;
    }

    private ShuffleMode getShuffleMode() {

        // Same order as getRepeatMode: preference, playlist, service, then SEQUENTIAL.
        ShuffleMode mode = getSavedShuffleMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // 50 is the request code setWriteSettingsPermission uses for the system write-settings
        // screen; if permission was granted the stored sound request resumes, otherwise it is
        // dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((permissionType != -1) && (permissionItem != -1)) {
                    setSoundWithPermission(permissionType, permissionItem);
                }
            } else {
                permissionType = -1;
                permissionItem = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    private void setRepeatMode(RepeatMode mode, String audioRepeatingText) {
        // The mode is pushed to the service, the local list, the indicator and the preference so
        // later reads through getRepeatMode agree.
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

        // Menu selections pass null and show no toast; button taps pass a message.
        if ((audioRepeatingText != null) && (audioRepeatingText.length() > 0)) {
            showToast(audioRepeatingText);
        }
    }

    private void showToast(String message) {

        // Empty or null messages are ignored without touching the Toast.
        if ((message != null) && (message.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void updateTrackIndicators() {
        // Both indicators are redrawn from getShuffleMode and getRepeatMode, which read the saved
        // preferences first.
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    private void updateShuffleIndicator(ShuffleMode mode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleButton != null) {

            int resid = R.drawable.ic_shuffle_black_24dp;
            int color = accentColor;
            // SHUFFLE only retints the current drawable with mainColor; SEQUENTIAL and any other
            // mode reset the drawable and tint it with accentColor before returning.
            switch (mode) {
                case SHUFFLE: {
                    color = mainColor;
                    break;
                }
                case SEQUENTIAL:
                default: {
                    shuffleButton.setImageDrawable(getResources().getDrawable(resid));
                    shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }

            shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setShuffleMode(ShuffleMode mode, String audioShuffleText) {
        if (playlist != null) {
            // Setting SHUFFLE reorders the local list immediately; SEQUENTIAL only records the
            // mode.
            playlist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE) {
                // With no local list the service's list is always shuffled; otherwise it is
                // shuffled only when matches reports that it differs from the local list.
                if ((playlist != null) ? (! servicePlaylist.matches(playlist)) : true) {
                    servicePlaylist.shuffle();
                }
            }
        }

        // The indicator and preference follow even when neither list exists, so the choice applies
        // to the next list loaded.
        updateShuffleIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if ((audioShuffleText != null) && (audioShuffleText.length() > 0)) {
            showToast(audioShuffleText);
        }
    }

    private void updateRepeatIndicator(RepeatMode mode) {
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeatIcon != null) {

            int resid = R.drawable.ic_repeat_black_24dp;
            int color = accentColor;
            // ALL_TRACKS and ONE_TRACK set their drawable and reach the final mainColor tint; OFF
            // and any other mode show the plain repeat icon tinted with accentColor and return
            // early.
            switch (mode) {
                case ALL_TRACKS: {
                    resid = R.drawable.ic_repeat_black_24dp;
                    color = mainColor;
                    repeatIcon.setImageDrawable(getResources().getDrawable(resid));
                    repeatIcon.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    break;
                }
                case ONE_TRACK: {
                    resid = R.drawable.ic_repeat_one_black_24dp;
                    color = mainColor;
                    repeatIcon.setImageDrawable(getResources().getDrawable(resid));
                    break;
                }
                case OFF:
                default: {
                    repeatIcon.setImageDrawable(getResources().getDrawable(resid));
                    repeatIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }

            repeatIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    public void onTrackClick(int position) {

        // Ignore invalid positions
        if (position < 0) {
            return;
        }

        // Play the item
        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {

        final int index = menuItem.getItemId();

        if (index == -1) {
            return super.onContextItemSelected(menuItem);
        } else {

            Intent intent = null;
            switch (menuItem.getGroupId()) {
                case 1: {

                    // Set ringtone
                    if (showRingtone) {
                        // Writing a system sound needs write-settings permission first; without it
                        // the user is sent to the settings screen and the request resumes in
                        // onActivityResult.
                        if (canWriteSettings()) {
                            setSoundWithPermission(1, index);
                        } else {
                            setWriteSettingsPermission(1, index);
                        }
                    }
                    break;
                }
                case 2: {

                    // Set notification sound
                    if (showNotification) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(2, index);
                        } else {
                            setWriteSettingsPermission(2, index);
                        }
                    }
                    break;
                }
                case 3: {

                    // Set alarm
                    if (showAlarm) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(3, index);
                        } else {
                            setWriteSettingsPermission(3, index);
                        }
                    }
                    break;
                }
                case 4: {

                    // Share
                    if (showShare) {

                        Intent shareIntent = null;
                        if (playlist != null) {
                            // getItem yields null for an index that no longer maps to a track,
                            // which produces the error toast below.
                            AudioItem item = playlist.getItem(index);
                            if (item != null) {

                                String trackStatus = getNowPlayingText(item);
                                if (trackStatus.length() == 0) {
                                    trackStatus = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                                }

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, trackStatus);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }

                    break;
                }
                case 6: {

                    // Get track info
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            // Only the pending item is recorded here; showing dialog 3 makes
                            // onPrepareDialog start the matching metadata task.
                            pendingItem = item;
                            showDialog(3);
                        }
                    }

                    break;
                }
                case 11: {

                    // Download the item and play it when it's ready
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(index);
                        if ((item != null) && item.isCacheable() && !item.type.isLiveStream()) {

                            // A fresh request code keeps this PendingIntent distinct from others
                            // built from similar intents, so the system does not hand back an
                            // older one with stale extras.
                            int requestCode = RequestCodes.next();

                            // Create the intent that will be fired when the file is ready
                            String description = item.title;
                            // This PLAY intent is what the cache service fires when the download
                            // completes; it names the track, the playlist id and the manager's
                            // action prefix, plus a load intent so the service can reload the
                            // playlist if needed.
                            Intent pendingIntent = new Intent("com.rentafen.fayrouz.fai_rouz.audio.action.PLAY", null, this,
                                    AudioService.class);
                            pendingIntent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.TRACK_INDEX", index);
                            pendingIntent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.PLAYER_TYPE", 0);
                            if (playlist != null) {
                                pendingIntent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.PLAYLIST_ID", playlist.id);
                            }
                            pendingIntent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio629685_PlaylistManager.getActionPrefix());
                            if ((description != null) && !description.isEmpty()) {
                                pendingIntent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.TITLE", description);
                            }

                            Intent loadIntent = Audio629685_PlaylistManager.createLoadIntent(this, "Audio629685_playlist.json");
                            pendingIntent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                            PendingIntent intentReadyPendingIntent = PendingIntent.getService(this, requestCode,
                                    pendingIntent, 0);
                            if (intentReadyPendingIntent != null) {
                                // With the cache service bound the download is requested directly;
                                // otherwise a DOWNLOAD intent starts the service with the same
                                // auto-play PendingIntent.
                                if (cacheService != null) {
                                    cacheService.download(item.url, false, true, intentReadyPendingIntent);
                                } else {
                                    Intent downloadIntent = new Intent("com.rentafen.fayrouz.fai_rouz.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.FROM_URI", item.url);
                                    downloadIntent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.AUTOPLAY_INTENT",
                                            intentReadyPendingIntent);
                                    startService(downloadIntent);
                                }

                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }

                    break;
                }
                case 12: {

                    // Cache item
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(index);
                        if ((item != null) && item.isCacheable() && !item.type.isLiveStream()) {
                            // When the service is not bound the DOWNLOAD intent is only built here
                            // and started after the switch.
                            if (cacheService != null) {
                                cacheService.startDownload(item.url);
                            } else {
                                intent = new Intent("com.rentafen.fayrouz.fai_rouz.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.FROM_URI", item.url);
                                intent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.AUTOPLAY", false);
                            }
                        }
                    }

                    break;
                }
                case 13: {

                    // Uncache item
                    if ((playlist != null) && (cacheService != null)) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            cacheService.cancelDownload(item.url);
                        }
                    }

                    break;
                }
                case 14:
                case 15: {

                    // Groups 14 and 15 both play the chosen track.
                    playTrack(index);

                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                case 16: {

                    // Pause item
                    if ((audioService != null) && (playlist != null) &&
                            (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    }

                    break;
                }
                case 17: {

                    // Stop item
                    if ((audioService != null) && (playlist != null) &&
                            (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    }

                    break;
                }
                case 18: {

                    if ((audioService != null) && (playlist != null)) {

                        // For the current track both the player and the stored cache progress go
                        // back to zero; for any other track only the stored progress is reset, and
                        // only when the cache service is bound.
                        boolean handled = false;

                        // Check if it's the item that's currently playing
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {

                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);

                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUrl(index), 0);
                            }

                            handled = true;
                        } else {
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUrl(index), 0);
                                handled = true;
                            }
                        }

                        if (handled) {
                            // Redrawn only if a reset actually happened, so rows reflect the
                            // zeroed progress.
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }

                    break;
                }
                case 19: {

                    // Delete the item
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            // Deletion goes straight to the bound cache service, or through a
                            // DELETE intent started after the switch.
                            if (cacheService != null) {
                                cacheService.deleteFromCache(item.url);
                            } else {
                                intent = new Intent("com.rentafen.fayrouz.fai_rouz.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.FROM_URI", item.url);
                            }
                        }
                    }

                    break;
                }
                default: {

                    // Unknown selection.
                    return super.onContextItemSelected(menuItem);
                }
            }

            // Cases that could not call a bound service directly leave an intent here, which is
            // started once for them.
            if (intent != null) {
                startService(intent);
            }
        }

        // Every handled group, including ones whose conditions failed, reports the selection as
        // consumed.
        return true;
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    // Play hands the service this list and starts it at the list's current index,
                    // or 0 without a list.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.TRACK_INDEX",
                            (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.prev) {
                // While this list plays, previous and next go to the service; otherwise only the
                // local list's cursor moves and the rows are redrawn to show it.
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // The shuffle indicator toggles between SEQUENTIAL and SHUFFLE and toasts the new
                // state.
                ShuffleMode mode = getShuffleMode();
                if (mode == ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                RepeatMode mode = getRepeatMode();
                // Each tap cycles OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS, ALL_TRACKS back to
                // OFF.
                switch (mode) {

                    case OFF: {
                        setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 2: {

                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Both closing paths clear showingTrackInfo so the dialog is not
                                // restored after recreation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();

                break;
            }
            case 3: {

                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog stops the running task and forgets the
                        // pending item; removeDialog makes the next request build a fresh dialog.
                        if ((metadataTask != null)) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });

                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2: {
                if (showingTrackInfo && (trackInfoView != null)) {

                    TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        // A missing title shows the no-title string instead of an empty line.
                        titleView.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ?
                                trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    final View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                    final View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                    final TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);

                    // Each optional section hides its heading, divider and text together when its
                    // value is empty, so no empty heading is left.
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (artistHeadingView != null) {
                            artistHeadingView.setVisibility(View.VISIBLE);
                        }

                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.VISIBLE);
                        }

                        if (artistView != null) {
                            artistView.setText(trackInfoArtist);
                            artistView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeadingView != null) {
                            artistHeadingView.setVisibility(View.GONE);
                        }

                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.GONE);
                        }

                        if (artistView != null) {
                            artistView.setVisibility(View.GONE);
                        }
                    }

                    final View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                    final View albumLineView = trackInfoView.findViewById(R.id.album_line);
                    final TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);

                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (albumHeadingView != null) {
                            albumHeadingView.setVisibility(View.VISIBLE);
                        }

                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.VISIBLE);
                        }

                        if (albumView != null) {
                            albumView.setText(trackInfoAlbum);
                            albumView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeadingView != null) {
                            albumHeadingView.setVisibility(View.GONE);
                        }

                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.GONE);
                        }

                        if (albumView != null) {
                            albumView.setVisibility(View.GONE);
                        }
                    }

                    final View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                    final View yearLineView = trackInfoView.findViewById(R.id.year_line);
                    final TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);

                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (yearHeadingView != null) {
                            yearHeadingView.setVisibility(View.VISIBLE);
                        }

                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.VISIBLE);
                        }

                        if (yearView != null) {
                            yearView.setText(trackInfoYear);
                            yearView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeadingView != null) {
                            yearHeadingView.setVisibility(View.GONE);
                        }

                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.GONE);
                        }

                        if (yearView != null) {
                            yearView.setVisibility(View.GONE);
                        }
                    }

                    final View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    final View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    final TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (shoutcastHeadingView != null) {
                            shoutcastHeadingView.setVisibility(View.VISIBLE);
                        }

                        if (shoutcastLineView != null) {
                            shoutcastLineView.setVisibility(View.VISIBLE);
                        }

                        if (shoutcastView != null) {
                            shoutcastView.setText(trackInfoShoutcast);
                            shoutcastView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeadingView != null) {
                            shoutcastHeadingView.setVisibility(View.GONE);
                        }

                        if (shoutcastLineView != null) {
                            shoutcastLineView.setVisibility(View.GONE);
                        }

                        if (shoutcastView != null) {
                            shoutcastView.setVisibility(View.GONE);
                        }
                    }

                    final View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                    final View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                    final TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);

                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (descriptionHeadingView != null) {
                            descriptionHeadingView.setVisibility(View.VISIBLE);
                        }

                        if (descriptionLineView != null) {
                            descriptionLineView.setVisibility(View.VISIBLE);
                        }

                        if (descriptionView != null) {
                            descriptionView.setText(trackInfoDescription);
                            descriptionView.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posting defers the scroll until after layout, when the
                                // description's height is known and the saved offset can be
                                // reached.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeadingView != null) {
                            descriptionHeadingView.setVisibility(View.GONE);
                        }

                        if (descriptionLineView != null) {
                            descriptionLineView.setVisibility(View.GONE);
                        }

                        if (descriptionView != null) {
                            descriptionView.setVisibility(View.GONE);
                        }
                    }
                }

                break;
            }
            case 3: {

                final AudioItem item = pendingItem;
                if (item != null) {
                    // Live streams use StreamInfoTask2 unless the URL equals lastBadHtml, in which
                    // case empty metadata is shown at once; assets use AssetInfoTask and other
                    // items StreamInfoTask.
                    if (item.type.isLiveStream()) {
                        if (isNewBadHtml(item.url)) {

                            pendingItem = item;

                            Audio629685TrackDownloadListener listener = new Audio629685TrackDownloadListener(this, item);

                            StreamInfoTask2 scTask2 = new StreamInfoTask2(listener);
                            metadataTask = scTask2;
                            scTask2.execute(new String[]{item.url});
                        } else {

                            showTrackInfo(item, ShoutcastMetadata.empty());
                        }
                    } else {
                        pendingItem = item;

                        Audio629685TrackInfoLoadedCallback listener = new Audio629685TrackInfoLoadedCallback(this, item);

                        if (item.isAsset()) {

                            // Get the track's metadata
                            AssetInfoTask task = new AssetInfoTask(listener);
                            metadataTask = task;
                            try {
                                String fileName = item.url;
                                String folderName = playlist != null ? playlist.folder : null;
                                // The playlist folder prefixes asset names, e.g. folder "tracks"
                                // and url "a.mp3" open "tracks/a.mp3".
                                if ((folderName != null) && !"".equals(folderName)) {
                                    fileName = folderName + "/" + fileName;
                                }

                                AssetFileDescriptor asset = getAssets().openFd(fileName);
                                task.execute(new AssetFileDescriptor[]{asset});
                            } catch (IOException e) {
                                e.printStackTrace();
                                metadataTask = null;
                                pendingItem = null;

                                // When the asset cannot be opened, the dialog still appears with
                                // the item's title and its description in the artist slot.
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);

                                            trackInfoTitle = item.title;
                                            trackInfoAlbum = trackInfoYear = trackInfoShoutcast = null;
                                            trackInfoArtist = item.description;
                                            trackInfoDescription = null;

                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(2);
                                        }
                                    });
                                }
                            }
                        } else {
                            // Get stream info
                            StreamInfoTask scTask = new StreamInfoTask(listener);
                            metadataTask = scTask;
                            scTask.execute(new String[]{item.url});
                        }
                    }
                } else {
                    // Without a pending item, e.g. after the item was cleared, a failure message
                    // is shown in the track-info dialog instead.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);

                                trackInfoTitle = getString(R.string.getting_track_info_failed);
                                trackInfoAlbum = trackInfoYear = trackInfoShoutcast = null;
                                trackInfoArtist = getString(R.string.getting_track_info_failed_because_no_track);
                                trackInfoDescription = null;
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(2);
                            }
                        });
                    }
                }

                break;
            }
            default: {
                break;
            }
        }
    }

    private boolean isNewBadHtml(String uri) {
        // A null URL counts as not new.
        return (uri != null) && ! uri.equals(lastBadHtml);
    }

    /**
     * Entry point for metadata results: clears the task state, then on the main thread replaces
     * the progress dialog with the track-info dialog.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastMetadata metadata) {
        metadataTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Audio629685.this.removeDialog(3);

                    String description = "";
                    // Compared by reference with the empty sentinel, so only real results produce
                    // the stream status lines.
                    if ((metadata != null) && (metadata != ShoutcastMetadata.empty())) {

                        String endl = System.getProperty("line.separator");

                        trackInfoTitle = item.title;
                        String trackTitle = metadata.getSongTitle();
                        // A song title from the stream is appended after a blank line, e.g.
                        // "Radio" and "Tune" give "Radio", two line breaks, "Tune".
                        if (trackTitle.length() > 0) {
                            trackInfoTitle += endl + endl + trackTitle;
                        }

                        // A non-zero status reads as online; the listener counts and bitrate are
                        // formatted into one line each.
                        description =
                                getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                                        + endl +
                                        getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + endl +
                                        getString(R.string.metadata_peak_listeners, metadata.peakListeners) + endl +
                                        getString(R.string.metadata_max_listeners, metadata.maxListeners) + endl +
                                        getString(R.string.metadata_bitrate, metadata.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }

                    trackInfoShoutcast = description;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBadHtml(item.url);
                }
            });
        }
    }

    /**
     * Stops the blinking and leaves the current-time label visible; it does nothing until the time
     * view has been found.
     */
    void startBlink() {
        if ((blinkController != null) && (currentTimeView != null)) {
            blinkController.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Receivers are created and registered in onStart and set back to null in onStop, so a
     * non-null value means currently registered.
     */
    private SetRingtoneReceiver ringtoneReceiver;

    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheServiceReceiver cacheReceiver;

    /**
     * Each run flips the label between visible and invisible; the controller supplies the timing.
     */
    private BlinkController blinkController = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int index) {
        if (playlist != null) {
            if (playlist.isValidIndex(index)) {
                AudioItem item = playlist.getItem(index);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(6, index, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                if (showRingtone && hasPhone()) {
                    menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
                }

                if (showNotification) {
                    menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
                }

                if (showAlarm) {
                    menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
                }

                if (showShare) {
                    menu.add(4, index, 0, R.string.audio_context_menu_share);
                }

                if (item != null && item.isCacheable()) {
                    menu.add(12, index, 0, R.string.audio_context_menu_download);
                    menu.add(13, index, 0, R.string.audio_context_menu_cancel_download);
                    menu.add(19, index, 0, R.string.audio_context_menu_delete_from_cache);
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio629685_activity_title);

        // The controls stub is inflated with the music_controls layout; NO_ID keeps the inflated
        // view's own id.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View custom = stub.inflate();
            if (custom == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Each transport and indicator button routes clicks to onClick.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameResId == -1) {
            appNameResId = AppInfo.getAppNameResId(this);
        }

        // Local flags shadow the field; the local showingTrackInfo becomes true also when a fetch
        // was interrupted, which forces an immediate reload below.
        boolean startedLoad = false, showingTrackInfo = false;

        if (savedInstanceState != null) {
            showingTrackInfo = this.showingTrackInfo =
                    savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A saved pending item means a track-info fetch was cut off by recreation, so
            // startedLoad is set.
            if ((pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo")) != null) {
                showingTrackInfo = startedLoad = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The restored title is shown before the service connects.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Get the Intent that started this activity and process it
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }

        // Auto-play only on a fresh start that didn't come from a notification
        autoPlayFirst = ((savedInstanceState == null) && ((intent == null) || (! intent.getBooleanExtra("fromNotification", false))));

        // Initialize the playlist, if necessary
        if (! Audio629685_PlaylistManager.isLoadingOrExpanding(this)) {
            // See if the initial playlist will be expandable
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio629685_track_types, R.array.Audio629685_track_files);
            if (playlistExpandable) {

                needRefreshAction = true;
                // Passed as the maximum age: 0 when track info is being restored, otherwise
                // 24*60*60*1000 = 86,400,000 ms, one day.
                startPlaylistLoad((showingTrackInfo || startedLoad) ? 0 : 24 * 60 * 60 * 1000L);
            } else {

                // Create the initial playlist from the local resources
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                // A non-expandable list is built directly from the four resource arrays with the
                // current modes, without the manager service.
                builder.path = "Audio629685/playlist_17";
                Playlist.PlaylistExpander trackBuilder = builder.withResources(this, R.array.Audio629685_track_files,
                        R.array.Audio629685_track_titles, R.array.Audio629685_track_descriptions,
                        R.array.Audio629685_track_types);
                trackBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = getRepeatMode();
                trackBuilder.ownerClassName = getClass().getName();
                playlist = trackBuilder.build();

                refreshList();
            }
        } else {
            // The manager is already busy, so no new request starts; on a fresh start the flags
            // are recomputed, after recreation they came from the bundle.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio629685_track_types, R.array.Audio629685_track_files);
                needRefreshAction = playlistExpandable;
            }

            // An expansion in progress gets its spinner back.
            if (Audio629685_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, contentAdLayout);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 asks for theme-derived colors until a toolbar swatch supplies its own.
        applyThemeColors(-1);
    }

    private void startPlaylistLoad(long maxAgeMillis) {
        // Asks the manager to load the saved JSON file; the answer arrives as PLAYLIST_LOADED or
        // PLAYLIST_NOT_LOADED.
        Intent intent = new Intent("com.rentafen.fayrouz.fai_rouz.Audio629685.PlaylistManager.action.LOAD", null, this,
                Audio629685_PlaylistManager.class);
        intent.putExtra("com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.FILENAME", "Audio629685_playlist.json");
        intent.putExtra("com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, contentAdLayout);
    }

    @Override
    public void onDestroy() {
        // Cancelling prevents a late result from calling showTrackInfo on a destroyed activity.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    private boolean hasPhone() {
        // Defaults to true when no TelephonyManager is available.
        boolean hasPhone = true;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            int phoneType = telephonyManager.getPhoneType();
            hasPhone = (phoneType != TelephonyManager.PHONE_TYPE_NONE);
        }

        return hasPhone;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Records the request, then either asks for storage permission, whose result returns to
     * onRequestPermissionsResult with the type as request code, or sets the sound at once.
     */
    private void setSoundWithPermission(int type, int index) {
        permissionType = type;
        permissionItem = index;

        if ((ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED)) {

            // When the system says a rationale is due, a confirm dialog explains the request
            // before the system prompt.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        ActivityCompat.requestPermissions(Audio629685.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionType);
                                        break;
                                    }
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default: {
                                        permissionType = -1;
                                        permissionItem = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                permissionType = -1;
                                permissionItem = -1;
                            }
                        });
            } else {

                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }

        } else {
            switch (type) {
                case 1: {
                    setRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    setRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
                }
                default: {
                    break;
                }
            }

            // Cleared once the sound is set so a later permission result does not repeat it.
            permissionType = -1;
            permissionItem = -1;
        }
    }

    /**
     * Checks in order storage mounted, a playlist, a valid item, not a live stream and, for
     * ringtones, a phone; each failure shows its own toast, and only full success starts
     * SetRingtoneService with item, folder and type.
     */
    private void setRingtone(int index, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                } else {
                    item = null;
                }

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    if (!hasPhone() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.rentafen.fayrouz.fai_rouz.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.rentafen.fayrouz.fai_rouz.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.rentafen.fayrouz.fai_rouz.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                    return;
                }

                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }

            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)),
                Toast.LENGTH_LONG).show();
    }

    /**
     * Opens the system write-settings screen for this package with request code 50; declining
     * clears the stored request.
     */
    private void setWriteSettingsPermission(int type, int index) {
        permissionType = type;
        permissionItem = index;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.rentafen.fayrouz.fai_rouz"));
                                Audio629685.this.startActivityForResult(intent, 50);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                permissionType = -1;
                                permissionItem = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionType = -1;
                        permissionItem = -1;
                    }
                });
    }

    private boolean canWriteSettings() {

        boolean canWriteSettings = true;
        // Before API 23 the permission is granted at install time, so only newer versions need
        // Settings.System.canWrite.
        if (Build.VERSION.SDK_INT >= 23) {
            canWriteSettings = Settings.System.canWrite(this);
        }

        return canWriteSettings;
    }

    private void showConfirmDialog(String prompt, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {

        // Both buttons share one listener, which tells them apart by the which argument.
        new AlertDialog.Builder(this).setMessage(prompt)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1 to 3 are the sound types passed from setSoundWithPermission; an empty
        // grantResults counts as denied.
        switch (requestCode) {
            case 1: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(permissionItem, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(permissionItem, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(permissionItem, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        // The stored request is cleared whether or not permission was granted.
        permissionType = -1;
        permissionItem = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // On return to the screen an expandable list is refreshed: an EXPANDED status re-expands,
        // a SAVED status reloads the file with a one-day maximum age.
        if (playlistExpandable == true) {
            AdManager.refresh();

            PlaylistStatus currentStatus = Audio629685_PlaylistManager.getStatus(this);
            if (currentStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (currentStatus == PlaylistStatus.SAVED) {
                startPlaylistLoad(24 * 60 * 60 * 1000L);
            }
        }
    }

    /**
     * Puts an empty playlist with the current modes into the manager's static slot, then asks the
     * manager to fill it from the resource arrays and save it; the spinner runs until
     * PLAYLIST_EXPANDED or ERROR arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.rentafen.fayrouz.fai_rouz.Audio629685.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio629685_PlaylistManager.class);

        Playlist.PlaylistExpander expansion = new Playlist.PlaylistExpander(this);
        expansion.path = "Audio629685/playlist_17";
        expansion.loadMode = Playlist.LoadMode.AUTOMATIC;
        expansion.shuffleMode = getShuffleMode();
        expansion.repeatMode = getRepeatMode();
        expansion.ownerClassName = getClass().getName();

        Audio629685_PlaylistManager.setCurrentPlaylist(expansion.build());

        intent.putExtra("com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.FILES_RES_ID", R.array.Audio629685_track_files);
        intent.putExtra("com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio629685_track_titles);
        intent.putExtra("com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio629685_track_descriptions);
        intent.putExtra("com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio629685_track_types);
        intent.putExtra("com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.FILENAME", "Audio629685_playlist.json");
        intent.putExtra("com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // Show the refresh progress indicator
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use and swaps its playlist afterwards, restores the scroll
     * position, then tries the one-time auto-play.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio629685));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListIndex();

        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                boolean isServicePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Parsed as isStopped() or (isPaused() and not this list), so a service paused on
                // this same list is never restarted.
                if (audioService.isStopped() || audioService.isPaused() && !isServicePlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Returning here leaves autoPlayFirst untouched, and without a service
                // autoPlayFirst stays set so playbackConnection can still act on it.
                if (!autoPlayFirst) {
                    return;
                }

                boolean isServicePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isServicePlaylist) {
                    playTrack(0);
                }
            }

            autoPlayFirst = false;
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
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
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    private void resetSeekBar() {
        // The seek bar is looked up again when onStop has cleared it.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        if (seekBar != null) {
            seekBar.setProgress(0);
        }

        setCurrentTime("0:00");
    }

    /**
     * Only the three RingtoneManager types used here are accepted; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {

        String name;
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION: {
                name = getString(R.string.notification_sound);
                break;
            }
            case RingtoneManager.TYPE_RINGTONE: {
                name = getString(R.string.ringtone);
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                name = getString(R.string.alarm_sound);
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
            }
        }

        return name;
    }

    private void updateSeekBarAndLabels() {

        // Looked up every time because onStop sets seekBar to null.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Set the seek bar's maximum to equal the playback length
            if ((audioService != null) && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is overwritten only when nothing meaningful is shown, so a
                    // stopped-state blank or an error message set earlier is kept.
                    if ((trackTitleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    String time;
                    int position = audioService.getCurrentPosition();
                    // -1 from the service means no position yet and is shown as 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        time = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        time = "0:00";
                    }
                    setCurrentTime(time);

                    int totalTime = audioService.getDuration();
                    time = (totalTime != -1) ? TimeFormatter.format(totalTime) : "0:00";
                    setTotalTime(time);

                    if (audioService.isPlaying()) {
                        // Starts the once-a-second polling of progressRunnable while playback
                        // runs.
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek; progress set by code must not loop back into the
                        // player, and a drag on another list's bar only updates the label.
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingCurrentPlaylist()) {
                                    audioService.seekTo(progress);
                                }

                                setCurrentTime(TimeFormatter.format(progress));
                            }
                        }
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");

                setTotalTime("0:00");

                setTrackTitle(getString(R.string.no_track));
                startBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void setCurrentTime(final String time) {
        // Views are looked up lazily and cached; calls before the layout exists just skip the
        // text.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTime(final String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    private void setTrackTitle(String title) {
        // Recorded before the view lookup so the text survives even when the view is not available
        // yet.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Polls the position every 1000 ms and reposts itself only while the service reports playing,
     * so the loop ends by itself on pause or stop.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    /**
     * On connect, the activity and service settle which playlist instance both use, then the
     * one-time auto-play runs and the indicators are redrawn.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            updateSeekBarAndLabels();
            if (audioService != null) {
                if (isPlayingCurrentPlaylist() && (audioService.getState() == PlaybackState.Paused)) {
                    if (blinkController != null) {
                        blinkController.start();
                    }
                }
            }

            if ((playlist != null) && (audioService != null)) {

                Playlist serviceList = audioService.getPlaylist();
                // A service with a non-empty list of the same playlist keeps its instance, which
                // the activity adopts so both share the current index; a service with no list
                // receives this one.
                if ((serviceList != null) && (serviceList.size() != 0)) {
                    if (playlist.isSamePlaylist(serviceList)) {
                        playlist = serviceList;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(serviceList);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }

                // An explicit AutoPlayTrack from the intent wins over playing the first track.
                // Either way both flags are cleared so it happens once. As in refreshList, playback
                // starts only when the service is stopped, or paused on a different list.
                boolean isServicePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Same precedence as in refreshList: stopped, or paused on a different list.
                boolean canAutoPlay = audioService.isStopped() || audioService.isPaused() && !isServicePlaylist;
                if (autoPlayTrack >= 0){
                    if (canAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    // Play the first item.
                    if (canAutoPlay) {
                        playTrack(0);
                    }
                    autoPlayFirst = false;
                }
            }

            updateTrackIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The service reference comes from the binder's serviceRef; a shared cache file is
            // selected, then this screen's own cache file is merged into it.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            cacheService.selectCache("audio_cache.dat");
            cacheService.mergeCache("Audio629685_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            playlistLoader = null;
        }
    };

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // The START intent used for binding tells the service which player type to prepare.
        if ((! serviceBound) && ! bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.rentafen.fayrouz.fai_rouz.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.rentafen.fayrouz.fai_rouz.broadcast.STATE_CHANGED");
            filter.addAction("com.rentafen.fayrouz.fai_rouz.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.rentafen.fayrouz.fai_rouz.broadcast.POSITION_CHANGED");
            filter.addAction("com.rentafen.fayrouz.fai_rouz.broadcast.TRACK_CHANGED");
            filter.addAction("com.rentafen.fayrouz.fai_rouz.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {

            // Create a filter and a receiver for the broadcast intent from the Ringtone service
            IntentFilter filter = new IntentFilter("com.rentafen.fayrouz.fai_rouz.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.rentafen.fayrouz.fai_rouz.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            // Create a filter and a receiver for the broadcast intent from the
            // Playlist Manager service
            IntentFilter filter = new IntentFilter("com.rentafen.fayrouz.fai_rouz.Audio629685.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.rentafen.fayrouz.fai_rouz.Audio629685.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.rentafen.fayrouz.fai_rouz.Audio629685.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.rentafen.fayrouz.fai_rouz.Audio629685.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.rentafen.fayrouz.fai_rouz.Audio629685.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // Bound on every start while not bound; cacheBound is reset in onStop after unbinding.
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (cacheReceiver == null) {
            IntentFilter cacheFilter = new IntentFilter("com.rentafen.fayrouz.fai_rouz.AudioCache.broadcast.STATUS_CHANGE");
            cacheFilter.addAction("com.rentafen.fayrouz.fai_rouz.AudioCache.broadcast.DOWNLOADED");
            cacheFilter.addAction("com.rentafen.fayrouz.fai_rouz.AudioCache.broadcast.DELETED");
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(cacheReceiver, cacheFilter);
        }

        updateSeekBarAndLabels();
    }

    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio629685_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound) {
            unbindService(playbackConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // Cached views are dropped so the next setTrackTitle or updateSeekBarAndLabels looks them
        // up again.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Save the list position and list
        saveListState();

        retaining = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change; onPause clears
        // it.
        retaining = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Hand a newly loaded playlist to the audio service, keeping the
     * service's current track and playback state when it plays the same list.
     */
    private void inlineSetPlaylist(Playlist newPlaylist) {
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.sync();
                // Playlist.sync runs first; when the service list differs from the current one but
                // has the new list's identity, the service's current track is found in the new
                // list so playback keeps its place.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    int trackIndex = servicePlaylist.getCurrentIndex();
                    // An index of -1 or one that no longer points at the service's current item is
                    // searched again, first by item and then by URL; e.g. a track that moved from
                    // index 2 to 5 ends at 5.
                    if ((trackIndex == -1)
                            || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            trackIndex = newPlaylist.indexOf(currentItem);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOf(currentItem.url);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }

                    // An index not found in the new list leaves its current index unchanged.
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }

                // The playback state is copied so the new list's player state matches the service.
                newPlaylist.playerState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Selects the index locally, then plays it only when the adapter has an item there and the
     * service reference exists.
     */
    private void playTrack(int index) {
        // Play the item
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if ((((adapter != null) ? (AudioItem) adapter.getItem(index) : null) != null) && (audioService != null)) {
            // Update the audio service's playlist
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.TRACK_INDEX", index);
            startService(intent);

            // Cleared so the next setTrackTitle looks up the view again.
            trackTitleView = null;

            // If the service is not bound yet, the play intent is also used to bind; the UI is
            // then refreshed by onServiceConnected instead of here.
            if (! serviceBound) {
                bindRequested = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            updateSeekBarAndLabels();
        }
    }
}
