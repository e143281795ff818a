/*
 * Shows one fixed audio playlist in a RecyclerView with a player bar, and plays, caches and sets
 * ringtones by sending work to services instead of playing audio itself. onStart binds
 * AudioService and AudioCacheService and registers local broadcast receivers. onStop saves the
 * playlist, unbinds the services and unregisters the receivers, so the bound flags are false until
 * the next connection. The playlist is either built straight from resource arrays or loaded and
 * expanded by Audio629709_PlaylistManager. That manager's broadcasts replace the playlist field
 * and push the new list into the service through syncServicePlaylist. Service broadcasts drive the
 * seek bar, title and play/pause buttons, but only while the service holds a playlist that
 * isSamePlaylist with this one; shuffle and repeat choices saved in shared preferences take
 * precedence over the playlist's own modes.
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
 * Implements the click listener for the player bar buttons and both PlaylistAdapter callbacks. The
 * adapter created in refreshPlaylistView therefore reports row taps to onTrackClick and row
 * context menus to onCreateTrackContextMenu, with this activity passed as both listeners.
 */
public class Audio629709 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean isEnabled = true;
    /**
     * Shared by all instances of the activity; it is read only by isParentReachable, which asks it
     * about the parent with the "material" key.
     */
    private static AndromoActivity.ActivityHelper themeHelper = new AndromoActivity.ActivityHelper();
    /**
     * Last swatch colour from onToolbarSwatchReady; it is used as the background of the inflated
     * music controls layout.
     */
    private int toolbarColor;

    /**
     * Last text given to setTrackTitle, kept even when the title view is not found. Several
     * branches compare it with the no_track string to decide whether a stopped track's title may
     * be blanked, and it survives recreation through the saved instance state.
     */
    private String statusText;
    /**
     * Taken from the binder in onServiceConnected. The serviceRef.get() call can give null, which
     * is why most uses check it. It is cleared only in onDestroy, so after onStop it can still
     * point at the service while serviceBound is false.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * Each receiver field is non-null exactly while that receiver is registered: onStart creates
     * and registers it only when the field is null, and onStop unregisters it and sets it back to
     * null, so a second onStart never registers twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Background cache reconciliation task; onStop cancels it and drops the reference so it cannot
     * post an adapter refresh to a stopped activity.
     */
    private SyncCacheTask cacheSyncTask;
    /**
     * Root view of the track info dialog, inflated in onCreateDialog for dialog 2. onPrepareDialog
     * fills its rows, and onSaveInstanceState reads its scroll view offset.
     */
    private View trackInfoView;
    /**
     * Vertical offset of the track info scroll view. It is saved only while the dialog is showing,
     * read back with 0 as default, reset to 0 by showTrackInfo and applied by a posted scrollTo in
     * onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are filled by setTrackInfo, saved and restored with the instance
     * state, and shown by onPrepareDialog; a null or empty value hides that field's heading, line
     * and text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose details are being fetched. The context menu sets it before showDialog(3), and it
     * is cleared when the fetch finishes, fails or is cancelled. It is saved as a parcelable so a
     * recreated activity still knows which track was pending.
     */
    AudioItem pendingTrackItem;
    /**
     * Running metadata fetch, kept so the progress dialog's cancel listener and onDestroy can
     * cancel it.
     */
    TrackInfoTask metadataTask;
    /**
     * Volatile because it is read through isBadHtmlChanged, which decides whether a live stream's
     * metadata is downloaded. A stream whose url equals this value skips the download. It is saved
     * under the "LastBad7Html" key.
     */
    volatile String lastBadHtml;
    /**
     * True when the track resource arrays need expanding through the playlist manager. Only then
     * does onStop save the playlist and onRestart check the manager's status.
     */
    private boolean playlistExpandable;
    /**
     * Set only on a first creation that did not come from a notification. It is consumed once, by
     * onServiceConnected or refreshPlaylistView, whichever finds both a playlist and a service
     * first.
     */
    private boolean autoPlayOnStart;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The refresh item of the current options menu, or null when that menu removed it or has not
     * been built yet.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a request to show the refresh spinner made before the menu item existed;
     * onCreateOptionsMenu applies it once the item is found.
     */
    private boolean startProgressPending;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item at all; it is true for expandable
     * playlists.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog should be shown. It is cleared by that dialog's OK button
     * and cancel listener and saved across recreation.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private PlaylistLoader cacheSession;
    /**
     * True between a cache service connection and onStop or a disconnect; onStart binds only when
     * it is false.
     */
    private boolean cacheBound;
    /**
     * The view fields are looked up lazily and re-checked for null on each use. onStop clears
     * seekBar and titleView so the next use finds them again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means not yet resolved; onCreate fills it from AppInfo, and the share fallbacks use it to
     * name the app.
     */
    int appNameResId = -1;
    /**
     * Holds a sound request while a permission prompt or the system settings screen is open. The
     * code is 1 for ringtone, 2 for notification or 3 for alarm, and the type is the track index
     * from the context menu. Both are -1 when nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestType = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast is reused by showToast so that quick repeated toggles replace the shown text
     * instead of queueing messages.
     */
    private Toast toast = null;
    /**
     * Colour used until applyToolbarColors replaces it with a theme or swatch colour; active is
     * used for the main controls and inactive for shuffle and repeat when they are off.
     */
    private int activeIconColor = -536870913;
    private int inactiveIconColor = -536870913;
    /**
     * serviceBound is true once onServiceConnected runs. serviceBinding marks a bind call still in
     * flight so onStart does not issue a second one; onStop resets both.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * These feature switches all start true here; they decide which context menu entries appear,
     * whether the chosen action runs, and whether the share action stays in the options menu.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Toggled by the blink runnable; false at start, so the first tick hides the elapsed time.
     */
    private boolean blinkVisible = false;
    /**
     * Created during construction on the main thread, so the runnables posted to it run on the UI
     * thread where dialogs may be changed.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1 when none. It takes
     * precedence over autoPlayOnStart and is reset to -1 after one attempt.
     */
    private int autoPlayTrack = -1;

    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        // Reconciles this activity's playlist with the service's, then tries a single auto-play.
        // Controls are refreshed first so the seek bar and buttons reflect whatever the service is
        // already doing.
        public final void onServiceConnected(final ComponentName className, final IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            updatePlaybackControls();

            // A paused playback of this list resumes the blinking elapsed time that the Paused
            // broadcast would have started had the activity been listening.
            if (audioService != null && isCurrentPlaylistPlaying()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinkController != null) {
                        blinkController.start();
                    }
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                // A service with no playlist or an empty one receives this list. If the service
                // holds a different playlist, neither branch runs and it keeps playing that list.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // Service doesn't have a playlist, give this playlist to the service
                    audioService.setPlaylist(playlist);
                    // startIndex 0 and autoPlay false hand over the list without asking the
                    // service to start playing it.
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    // The service has a matching playlist, but it may have changed, so switch to it
                    playlist = servicePlaylist;
                    // This activity now shares the service's instance, so the adapter shows the
                    // service's current index and order rather than a stale copy.
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);

                    PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (playlistAdapter != null) {
                        playlistAdapter.setPlaylist(servicePlaylist);
                    }
                }

                // The comparison is made again after the hand-over above. canAutoPlay is false
                // when the service is playing, and false when it is paused on this same list, so
                // the user's paused spot is kept; it is true when stopped or paused on another
                // list.
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist);
                // Both flags are cleared even when playback was refused, so rebinding later (for
                // example after onStop and onStart) never replays the launch request.
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                } else if (autoPlayOnStart) {
                    if (canAutoPlay) {
                        playTrack(0);
                    }
                    autoPlayOnStart = false;
                }
            }

            // The icons follow getShuffleMode and getRepeatMode, which read the saved preferences
            // before the playlist or service.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        // Only the flag is cleared; audioService keeps its reference until onDestroy.
        public final void onServiceDisconnected(final ComponentName arg0) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        public final void onServiceConnected(final ComponentName className, final IBinder service) {
            // Once connected, the shared cache file is selected and the activity's own cache file
            // is merged into it, in that order; until then every cache action falls back to
            // starting the service with an intent.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.mergeCache("Audio629709_cache.dat");
        }

        public final void onServiceDisconnected(final ComponentName arg0) {
            // cacheSession is cleared together with the flag when the cache service goes away.
            cacheBound = false;
            cacheSession = null;
        }
    };

    /**
     * Reconciles AudioCacheService entries for each playlist track with the files on disk and,
     * when AudioService is known, with the current playback state. The activity field must be set
     * before execute, since doInBackground reads every value through it. The result tells
     * onPostExecute whether the rows need redrawing.
     */
    final class SyncCacheTask extends AsyncTask<Object, Object, Boolean> {
        Audio629709 activity;

        @Override
        protected Boolean doInBackground(Object... params) {
            // changed turns true whenever any cache entry was rewritten in a way the list rows
            // show.
            boolean changed = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                // With storage unavailable doCacheCleanup is false, so the existence checks below
                // fail and every downloaded entry is marked not downloaded; doAutoDownload gates
                // the start of queued downloads.
                boolean doCacheCleanup = NetworkUtils.isStorageAvailable();
                boolean doAutoDownload = NetworkUtils.isDownloadAllowed();

                // Sync up activity cache with the cache service

                if (activity.audioService != null) {
                    // currentPlaylistPlaying means the service holds this list in any state.
                    // Otherwise a placeholder item is used so isSameTrack can be called without a
                    // null check, and no row is treated as the playing one.
                    boolean currentPlaylistPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem = currentPlaylistPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int count = activity.playlist.size();
                    for (int i = 0; i < count; ++i) {
                        // Checked on each track so that cancel(true) from onStop ends the loop at
                        // the next item.
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        // The track url is the key into the cache service for every lookup and
                        // state change below.
                        final String uri = item.url;

                        boolean playingItem = item.isSameTrack(currentItem);

                        if (activity.audioCacheService.contains(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                            if (cacheItem.downloaded) {
                                // Check that the cached file still exists, the user may have deleted it
                                if (!(doCacheCleanup && activity.hasCacheFile(cacheItem.fileName))) {
                                    // A downloaded entry whose file is missing, or that cannot be
                                    // checked because storage is unavailable, is marked not
                                    // downloaded.
                                    activity.audioCacheService.setDownloaded(uri, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                // Item is marked as downloaded, check that the file still exists
                                if (doCacheCleanup && activity.hasCacheFile(cacheItem.fileName)) {
                                    // An entry whose state says DOWNLOADED but whose flag is not
                                    // set is reconciled both ways: the flag is set when the file
                                    // exists, otherwise the state drops to NONE. Either way the
                                    // row changes.
                                    activity.audioCacheService.setDownloaded(uri, true);
                                } else {
                                    activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }

                            // The state is read from the CacheItem fetched before the updates
                            // above, so the queued and playing checks see the state that existed
                            // when the track was looked up.
                            CacheItem.CacheState cacheState = cacheItem.state;

                            // Check for queued downloads

                            if (doAutoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                // Live streams are never downloaded
                                if (item.isCacheable() && !item.type.isLiveStream()) {
                                    // Only queued items that are cacheable and not live streams
                                    // start downloading, and only while doAutoDownload is true.
                                    activity.audioCacheService.startDownload(item.url);
                                }
                            } else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                // The activity may have been killed while playing
                                if (!currentPlaylistPlaying || !playingItem) {
                                    // A track left marked playing or streaming is reset to STOPPED
                                    // unless it is the current item of the list the service holds,
                                    // which covers an activity killed mid-playback.
                                    activity.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                        }

                        // Check if this item is currently playing

                        if (currentPlaylistPlaying && playingItem) {
                            // For the service's current track, the live playback state overwrites
                            // the cache state: STREAMING or PLAYING while playing, PAUSED while
                            // paused. A stopped service leaves the state alone.
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setState(uri, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.audioCacheService.setState(uri, CacheItem.CacheState.PLAYING);
                                }
                                changed = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setState(uri, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a playback service, only the file existence checks are applied; no
                    // state is derived from playback.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; ++i) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        final String uri = item.url;

                        if (activity.audioCacheService.contains(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                            if (cacheItem.downloaded) {
                                // Check that the cached file still exists, the user may have deleted it
                                if (!(doCacheCleanup && activity.hasCacheFile(cacheItem.fileName))) {
                                    activity.audioCacheService.setDownloaded(uri, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                // Item is marked as downloaded, check that the file still exists
                                if (doCacheCleanup && activity.hasCacheFile(cacheItem.fileName)) {
                                    activity.audioCacheService.setDownloaded(uri, true);
                                } else {
                                    activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }

            // true only when at least one entry changed, which avoids a needless full list redraw.
            return changed;
        }

        /**
         * Runs on the UI thread; a cancelled task or an unchanged cache leaves the adapter alone.
         */
        @Override
        protected void onPostExecute(Boolean result) {
            boolean changed = result;

            if (!isCancelled()) {
                if (changed) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * Each tick sets the elapsed time view from the current flag and then flips it. Starting from
     * false the views go invisible, visible, invisible and so on; BlinkController decides the
     * timing.
     */
    private BlinkController blinkController = new BlinkController(new Runnable() {
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);

                blinkVisible = !blinkVisible;
            }
        }
    } );

    /**
     * Stops the blinking and forces the view visible, so a stop that lands on a hidden tick does
     * not leave the time invisible.
     */
    private void resetBlink() {
        if (blinkController != null) {
            if (currentTimeView != null) {
                // Cancel the blink
                blinkController.stop();

                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Updates the seek bar and elapsed time from the service, then reposts itself 1000 ms later
     * while the service reports playing. When playback stops the chain ends because nothing is
     * reposted. A position of -1 shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getCurrentPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // Posting through the seek bar ties the callback to that view's message
                        // queue.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Reacts to AudioService state, position, text and error broadcasts. Every message is ignored
     * unless the service holds this playlist, so another list's playback does not disturb this
     * screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();

            // If the current playlist is not currently playing, then these messages are not relevant

            if (!isCurrentPlaylistPlaying()) {
                // With no bound service or a different playlist, the broadcast has nothing to
                // update here.
                return;
            }

            // The STATE extra must be the name of a PlaybackState constant, since valueOf is given
            // it directly.
            if ("com.rentafen.fayrouz.fai_rouz.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.rentafen.fayrouz.fai_rouz.extra.STATE");
                intent.getIntExtra("com.rentafen.fayrouz.fai_rouz.extra.PLAYER_TYPE", 0);

                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    case Stopped: {
                        resetPosition();
                        updatePlayButtons(false);
                        resetBlink();

                        // Clear track title if it doesn't have our default text
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            // A stopped track's title is blanked, but the no_track placeholder is
                            // kept so the bar does not go empty.
                            setTrackTitle("");
                        }
                    }
                    break;

                    case Preparing: {
                        if (audioService != null) {
                            // The now-playing text is taken from the service at preparation time;
                            // the pause button shows at once and the position restarts at zero.
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayButtons(true);
                        resetBlink();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                    }
                    break;

                    case Playing: {
                        // updatePlaybackControls sets the maximum, position and total time and
                        // starts the one-second progress updater while playing.
                        updatePlaybackControls();

                        updatePlayButtons(true);
                        resetBlink();
                    }
                    break;

                    case Paused: {
                        // Paused shows the play button and starts blinking the elapsed time;
                        // resetBlink in the other states stops it.
                        updatePlayButtons(false);

                        if (blinkController != null) {
                            blinkController.start();
                        }
                    }
                    break;

                    default:
                        break;
                }

                // Every state change redraws the rows so per-track play indicators follow the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.rentafen.fayrouz.fai_rouz.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // Position messages update both the bar and the elapsed text; a missing extra
                    // counts as 0.
                    int newPosition = intent.getIntExtra("com.rentafen.fayrouz.fai_rouz.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(newPosition);
                    setCurrentTimeText(TimeFormatter.format(newPosition));
                }
            } else if ("com.rentafen.fayrouz.fai_rouz.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.rentafen.fayrouz.fai_rouz.extra.NOW_PLAYING_TEXT");
                // An empty or missing text becomes the no_track placeholder. When the service is
                // stopped, a non-placeholder title is blanked instead of showing the old track.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null && (audioService.getState() == AudioService.PlaybackState.Stopped)) {
                    // Set track title to empty string if the selected item is not playing,
                    // but don't alter it if it is our default text
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        // For example, after a stop with statusText "Song A", a new text "Song B"
                        // still ends up as an empty title.
                        nowPlayingText = "";
                    }
                }

                setTrackTitle(nowPlayingText);
            } else if ("com.rentafen.fayrouz.fai_rouz.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do
            } else if ("com.rentafen.fayrouz.fai_rouz.broadcast.ERROR".equals(action)) {
                // An error replaces the title with the message; a broadcast without a message
                // changes nothing.
                String errorMessage = intent.getStringExtra("com.rentafen.fayrouz.fai_rouz.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // Any download, status or delete broadcast from the cache service redraws the whole
            // list so per-track cache markers update.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            // Both ringtone results are received but trigger no change on this screen.
            if ("com.rentafen.fayrouz.fai_rouz.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to do
            } else if ("com.rentafen.fayrouz.fai_rouz.SetRingtoneService.ERROR".equals(action)) {
                // Nothing to do
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            // PLAYLIST_LOADED adopts the manager's current playlist, keeps the user's shuffle and
            // repeat modes, syncs the service and saves the list again.
            if ("com.rentafen.fayrouz.fai_rouz.Audio629709.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, so it compares against the old
                // list: true when the service has no playlist or is on the list this activity
                // showed.
                boolean handleChangeEvent = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                // Modes are captured before the swap so the new playlist inherits the saved or
                // current modes instead of whatever it carried.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio629709_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // syncServicePlaylist moves the service's current track position into the new
                    // list before the rows are redrawn.
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // Loaded lists are saved here; expanded lists are not, because expandPlaylist
                    // asks the manager to save after expanding.
                    savePlaylist();

                    // When the service was on no list or on the old list, it is pointed at the new
                    // instance.
                    if (handleChangeEvent) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    // The service may now hold a different instance, so the controls and the
                    // paused blink are recomputed as in onServiceConnected.
                    updatePlaybackControls();

                    if (audioService != null && isCurrentPlaylistPlaying()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkController != null) {
                                blinkController.start();
                            }
                        }
                    }
                }
            } else if ("com.rentafen.fayrouz.fai_rouz.Audio629709.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Start task to expand playlist
                expandPlaylist();
            } else if ("com.rentafen.fayrouz.fai_rouz.Audio629709.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // PLAYLIST_EXPANDED follows the same adoption steps as a load, minus the save and
                // the control refresh, and ends by hiding the refresh spinner.
                boolean handleChangeEvent = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio629709_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (handleChangeEvent) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // The spinner hides even when the manager had no playlist to hand over.
                hideRefreshAction();
            } else if ("com.rentafen.fayrouz.fai_rouz.Audio629709.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.rentafen.fayrouz.fai_rouz.Audio629709.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra must be a PlaylistStatus name; only ERROR_EXPANDING hides the
                // spinner, while other errors leave it as it is.
                String statusString = intent.getStringExtra("com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Hands newPlaylist to the service, first carrying over the service's current track and player
     * state when the service is on the same playlist. A service holding an unrelated playlist that
     * does not match this activity's list is left untouched. A service with no playlist simply
     * receives the new one.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.sync();
                // The comparison uses the playlist field, which the callers have just set to
                // newPlaylist. A matching list skips the index search and only copies the state.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // Playlists match except items may be different, so find the service's current track in the new playlist

                    int playlistIndex = servicePlaylist.getCurrentIndex();
                    // The service list's own index is used when it still points at the service's
                    // current item. Otherwise the item is searched in the new list, first as an
                    // item and then by its url. With no current item the index is -1.
                    if (playlistIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(playlistIndex), audioService.getCurrentItem())) {
                        AudioItem currentAudioItem = audioService.getCurrentItem();
                        if (currentAudioItem != null) {
                            playlistIndex = newPlaylist.indexOf(currentAudioItem);
                            if (playlistIndex == -1) {
                                playlistIndex = newPlaylist.indexOf(currentAudioItem.url);
                            }
                        } else {
                            // With no current item there is nothing to locate, so the new list
                            // keeps its own current index.
                            playlistIndex = -1;
                        }
                    }

                    // An index that the new list cannot hold, such as -1 from a failed search,
                    // leaves its current index unchanged.
                    if (newPlaylist.isValidIndex(playlistIndex)) {
                        newPlaylist.setCurrentIndex(playlistIndex);
                    }
                }

                // The player state is copied so that, for example, a paused service shows as
                // paused in the new list's rows.
                newPlaylist.playerState = audioService.getState();
            }

            // startIndex 0 resets the service's start offset for this hand-over, as every other
            // hand-over in this class does.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * False without a cache service or with a null or empty file name; otherwise true only when
     * the file exists at the path the cache service builds for that name.
     */
    private boolean hasCacheFile(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCachePath(fileName)).exists();
    }

    /**
     * Zeroes the bar and elapsed text, finding the seek bar again if onStop cleared it.
     */
    private void resetPosition() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        if (seekBar != null) {
            seekBar.setProgress(0);
        }

        setCurrentTimeText("0:00");
    }

    /**
     * Each setter looks its view up on demand because onStop and playTrack clear the cached
     * references, and it does nothing when the layout lacks the view.
     */
    private void setCurrentTimeText(final String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(final String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setTrackTitle(final String text) {
        // statusText is recorded before the view lookup, so the title survives in saved state even
        // when no view exists yet.
        statusText = text;

        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }

        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Gives the base class the layout it inflates during its own onCreate; the view lookups below
     * rely on it.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        // The base onCreate must run first because it sets the content view that every
        // findViewById below searches.
        super.onCreate(savedInstanceState);

        // Local broadcasts stay inside this app's process, which is where the audio, cache and
        // playlist services send them.
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio629709_activity_title);

        // The controls are inflated into the stub; NO_ID makes the inflated root keep its own id,
        // which onToolbarSwatchReady later looks up as R.id.music_controls.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        // All player bar buttons share this activity as listener; onClick tells them apart by view
        // id, and a button missing from the layout is skipped.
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

        // The layout must contain the recycler view: it is used without a null check here and in
        // many handlers. Fixed size lets the list skip layout passes when row contents change.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 marks the id as unresolved, so the lookup happens at most once per instance.
        if (appNameResId == -1) {
            appNameResId = AppInfo.getAppNameResId(this);
        }

        boolean restoringTrackInfo = false;

        // Restores the track info and refresh state. restoringTrackInfo becomes true if the info
        // dialog was showing or a fetch was still pending, and it forces an immediate playlist
        // load below.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            restoringTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The restored title is pushed to the view right away instead of waiting for the
            // service.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean handledAutoStart = false;

        // The intent is read on every creation, recreation included. A still-running track is not
        // restarted because the canAutoPlay checks refuse to play while the service is playing.
        if (getIntent() != null) {
            Intent intent = getIntent();

            // Check if we have a track index to auto play
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

            // Don't auto play when started from a notification
            if (intent.getBooleanExtra("fromNotification", false)) {
                // A launch from the notification never auto-plays, so tapping the notification
                // only reopens the screen.
                handledAutoStart = true;
            }
        }

        // Auto-play on start applies only to a first creation; recreation after a configuration
        // change has a saved state and skips it.
        autoPlayOnStart = false;
        if (savedInstanceState == null) {
            if (!handledAutoStart) {
                autoPlayOnStart = true;
            }
        }

        // When the manager is idle, the playlist is either loaded through it (expandable) or built
        // here directly. When it is busy, its next broadcast delivers the list.
        if (!Audio629709_PlaylistManager.isLoadingOrExpanding(this)) {
            // Expandability is decided from the track type and file arrays.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio629709_track_types, R.array.Audio629709_track_files);

            if (playlistExpandable) {
                // Show refresh action until we can start the playlist manager and load the playlist file
                needRefreshAction = true;

                // If the activity is restoring track info, then load at startup
                boolean loadAtStartup = showingTrackInfo || restoringTrackInfo;

                // Start loading the playlist
                loadPlaylist(loadAtStartup ? 0L : 86400000L);
            } else {
                // A non-expandable list is built synchronously from the four resource arrays, with
                // the current modes and this class as owner, and shown immediately without
                // involving the manager.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio629709/playlist_40";
                expander = expander.withResources(this, R.array.Audio629709_track_files, R.array.Audio629709_track_titles, R.array.Audio629709_track_descriptions, R.array.Audio629709_track_types);
                expander.loadMode = Playlist.LoadMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = this.getClass().getName();

                playlist = expander.build();

                refreshPlaylistView();
            }
        } else {
            // When the manager is already busy on a fresh start, the flags are recomputed so the
            // refresh action appears. An expansion in progress shows its spinner now, or as soon
            // as the menu exists.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio629709_track_types, R.array.Audio629709_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Audio629709_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Hardware volume keys on this screen adjust the music stream instead of the ringer.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Only the rotation seen at creation is recorded.
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 asks applyToolbarColors to take the colours from the toolbar theme.
        applyToolbarColors(-1);
    }

    /**
     * Marks that the activity is being recreated with a retained instance; onPause clears the
     * mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The pending track is written only when set, so a restored bundle yields null when no
        // fetch was running.
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing; otherwise no
        // offset is stored and the restore falls back to 0.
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
        outState.putBoolean("StartProgressWhenActionReady", startProgressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Binds the playback and cache services, registers every receiver and refreshes the controls.
     * onStop undoes each step.
     */
    @Override
    public void onStart() {
        super.onStart();

        // The player type preference is read again on each start.
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to AudioService

        if (!serviceBound) {
            // serviceBinding blocks a second bind while the first connection is still pending;
            // bind with BIND_AUTO_CREATE creates the service if it is not running.
            if (!serviceBinding) {
                serviceBinding = true;
                Intent intent = new Intent("com.rentafen.fayrouz.fai_rouz.audio.action.START", null, this, AudioService.class);
                intent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.PLAYER_TYPE", 0);
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }

        // Register AudioService intent receiver

        if (audioServiceReceiver == null) {
            // The audio receiver listens for the five playback broadcasts that
            // AudioServiceReceiver handles; actions outside the filter never reach it.
            IntentFilter iFilter = new IntentFilter("com.rentafen.fayrouz.fai_rouz.broadcast.STATE_CHANGED");
            iFilter.addAction("com.rentafen.fayrouz.fai_rouz.broadcast.NOW_PLAYING_TEXT_CHANGED");
            iFilter.addAction("com.rentafen.fayrouz.fai_rouz.broadcast.POSITION_CHANGED");
            iFilter.addAction("com.rentafen.fayrouz.fai_rouz.broadcast.TRACK_CHANGED");
            iFilter.addAction("com.rentafen.fayrouz.fai_rouz.broadcast.ERROR");
            iFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, iFilter);
            }
        }

        // Register SetRingtoneService receiver

        if (setRingtoneReceiver == null) {
            // Ringtone results are registered for even though the receiver takes no action on
            // them.
            IntentFilter iFilter = new IntentFilter("com.rentafen.fayrouz.fai_rouz.SetRingtoneService.RINGTONE_SET");
            iFilter.addAction("com.rentafen.fayrouz.fai_rouz.SetRingtoneService.ERROR");
            iFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, iFilter);
            }
        }

        // Register Audio629709_PlaylistManager broadcast receiver

        if (playlistManagerReceiver == null) {
            // All five playlist manager actions are registered, PLAYLIST_SAVED included, which the
            // receiver ignores.
            IntentFilter iFilter = new IntentFilter("com.rentafen.fayrouz.fai_rouz.Audio629709.PlaylistManager.broadcast.PLAYLIST_LOADED");
            iFilter.addAction("com.rentafen.fayrouz.fai_rouz.Audio629709.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            iFilter.addAction("com.rentafen.fayrouz.fai_rouz.Audio629709.PlaylistManager.broadcast.PLAYLIST_SAVED");
            iFilter.addAction("com.rentafen.fayrouz.fai_rouz.Audio629709.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            iFilter.addAction("com.rentafen.fayrouz.fai_rouz.Audio629709.PlaylistManager.broadcast.ERROR");
            iFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, iFilter);
            }
        }

        if (!cacheBound) {
            // The cache service bind is guarded only by cacheBound, so a second onStart before the
            // connection arrives binds again.
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioCacheServiceReceiver == null) {
            // Status, downloaded and deleted broadcasts all lead to a list redraw.
            IntentFilter cacheFilter = new IntentFilter("com.rentafen.fayrouz.fai_rouz.AudioCache.broadcast.STATUS_CHANGE");
            cacheFilter.addAction("com.rentafen.fayrouz.fai_rouz.AudioCache.broadcast.DOWNLOADED");
            cacheFilter.addAction("com.rentafen.fayrouz.fai_rouz.AudioCache.broadcast.DELETED");
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(audioCacheServiceReceiver, cacheFilter);
        }

        // Runs before any new connection arrives. On a first start the service is still null and
        // the bar shows the idle state; on a restart the reference kept from the last binding is
        // used.
        updatePlaybackControls();
    }

    private void savePlaylist() {
        // Start PlaylistManager to save this playlist
        Intent intent = new Intent("com.rentafen.fayrouz.fai_rouz.Audio629709.PlaylistManager.action.SAVE", null, this, Audio629709_PlaylistManager.class);
        // The manager takes the playlist from the static setCurrentPlaylist slot, so that slot is
        // filled before the service is started; the file name must match the one loadPlaylist and
        // expandPlaylist use.
        intent.putExtra("com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.FILENAME", "Audio629709_playlist.json");
        Audio629709_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Tears down in a fixed order: save the list, cancel the sync task, unbind playback,
     * unregister the four receivers, unbind the cache service, then drop views and the spinner.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Start playlist manager service to save the playlist (if it is not busy)

        if (playlistExpandable && !Audio629709_PlaylistManager.isSavingOrExpanding(this)) {
            // Saving is skipped while the manager is saving or expanding, so the list sent here
            // does not compete with the manager's own save.
            savePlaylist();
        }

        // Stop the cache sync task if it is running

        if (cacheSyncTask != null) {
            // cancel(true) may interrupt the background loop, and the cancelled task skips its
            // adapter refresh.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind the service and unregister the receivers

        if (this.serviceBound) {
            // Unbinding lets the service stop if nothing else keeps it alive; audioService itself
            // is kept until onDestroy.
            unbindService(audioServiceConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        if (audioCacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }
        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
        }

        // Clearing the title view makes the next updatePlaybackControls take the title from the
        // service, since a null view counts as needing a refresh.
        titleView = null;
        seekBar = null;

        // The refresh spinner is removed so a stopped screen shows no running progress.
        hideRefreshAction();
    }

    /**
     * Resolves the active and inactive icon colours and applies them to the player bar. An
     * argument of -1 takes the primary colour of the toolbar theme, and if no theme is found the
     * previous active colour stays. The inactive colour is derived from the theme when possible,
     * otherwise it equals the active one.
     */
    private void applyToolbarColors(int activeColor) {
        if (activeColor == -1) {
            int toolbarThemeAttr = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeAttr != 0) {
                activeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeStyle(this, toolbarThemeAttr));
                activeIconColor = activeColor;
            }
        } else {
            activeIconColor = activeColor;
        }

        inactiveIconColor = activeIconColor;

        int toolbarThemeAttr = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeAttr != 0) {
            inactiveIconColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemeStyle(this, toolbarThemeAttr), activeIconColor);
        }

        // Apply toolbar colors to our activity controls

        ImageView playview = (ImageView) findViewById(R.id.play);
        // Play, pause, prev, next, the title and both times use the active colour; shuffle and
        // repeat start with the inactive one until their update methods recolour them by mode.
        if (playview != null) {
            playview.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseview = (ImageView) findViewById(R.id.pause);
        if (pauseview != null) {
            pauseview.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(activeIconColor);
        }

        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(activeIconColor);
        }

        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(activeIconColor);
        }
    }

    /**
     * Called with a swatch from the base class. A swatchColor of -1 leaves the background
     * untouched, and a textColor of -1 falls back to the theme colours.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;

            // Apply toolbar color to the player backgrounds

            LinearLayout musicControlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControlsLayout != null) {
                musicControlsLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColors(textColor);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Below API 23 (M) writing system settings needs no runtime grant, so this is true there.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
    }

    /**
     * Remembers the sound request, then asks whether to open the system write-settings screen.
     * That screen's result arrives in onActivityResult under code 50, which continues the request
     * if the grant was given.
     */
    private void requestWriteSettings(int requestCode, int itemType)
    {
        pendingRequestCode = requestCode;
        pendingRequestType = itemType;

        String message = getString(R.string.write_settings_permission_request);

        showConfirmDialog(message,
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // OK opens the settings screen; Cancel, any other button and a dismissal all
                    // clear the pending request.
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            // Go to the system write settings screen
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // The package URI opens the settings page for this app directly rather
                            // than the list of all apps.
                            intent.setData(Uri.parse("package:com.rentafen.fayrouz.fai_rouz"));
                            // Request code 50 must match the check in onActivityResult.
                            startActivityForResult(intent, 50);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                            // Cancel
                            // Fall Through
                        default:
                            pendingRequestCode = -1;
                            pendingRequestType = -1;
                            break;
                    }
                }
            }, new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    pendingRequestCode = -1;
                    pendingRequestType = -1;
                }
            });
    }

    /**
     * Before a restart, an expandable list checks what the manager did meanwhile: an EXPANDED
     * status starts a new expansion, and a SAVED status reloads the file with a one day maximum
     * age (86400000 ms).
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            // The ad is refreshed only on this expandable path.
            AdManager.refresh();

            // Check for playlist status

            PlaylistStatus status = Audio629709_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Codes 1 to 3 are this class's sound requests; the granted one continues with
        // pendingRequestType as the track index. Other codes go to the base class.
        switch (requestCode) {
            case 1:
            case 2:
            case 3:
                // An empty result array, which the platform sends when a request is interrupted,
                // counts as denied.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission Granted
                    switch (requestCode) {
                        case 1:
                            setSound(pendingRequestType, RingtoneManager.TYPE_RINGTONE);
                            break;
                        case 2:
                            setSound(pendingRequestType, RingtoneManager.TYPE_NOTIFICATION);
                            break;
                        case 3:
                            setSound(pendingRequestType, RingtoneManager.TYPE_ALARM);
                            break;
                    }
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending request is cleared whatever the outcome, so a later grant from elsewhere
        // cannot reuse it.
        pendingRequestCode = -1;
        pendingRequestType = -1;
    }

    /**
     * Sets a ringtone, notification or alarm sound once external storage write permission is held.
     * If the system says to explain first, a confirm dialog precedes the request; the result then
     * arrives in onRequestPermissionsResult. Otherwise the sound is set at once and the pending
     * request cleared.
     */
    private void requestAndSetSound(int requestCode, int type) {
        pendingRequestCode = requestCode;
        pendingRequestType = type;

        // External storage write permission is needed before setSound hands the file to the
        // ringtone service.
        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permissionCheck != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // Explain why the permission is needed before requesting it

                String message = getString(R.string.file_save_permission_request);

                // The dialog's OK path uses the stored pendingRequestCode, so the later result
                // routes to the right sound type.
                showConfirmDialog(message,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // Go to request permission
                                    ActivityCompat.requestPermissions(Audio629709.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                    // Cancel
                                    // Fall Through
                                default:
                                    pendingRequestCode = -1;
                                    pendingRequestType = -1;
                                    break;
                            }
                        }
                }, new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialog) {
                            pendingRequestCode = -1;
                            pendingRequestType = -1;
                        }
                    });
            }
            else
            {
                // Without a rationale, the request goes straight to the system using the caller's
                // code.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
            return;
        }

        // Permission Already Granted
        switch (requestCode) {
            // Codes map to RingtoneManager types: 1 ringtone, 2 notification, 3 alarm; any other
            // code does nothing.
            case 1:
                setSound(type, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setSound(type, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setSound(type, RingtoneManager.TYPE_ALARM);
                break;
        }

        pendingRequestCode = -1;
        pendingRequestType = -1;
    }

    /**
     * Checks, in order, that external storage is mounted, a playlist exists, the index is valid,
     * the track is not a live stream and, for ringtones only, the device has a cellular radio. The
     * first failed check shows a toast and stops. Passing tracks go to SetRingtoneService with
     * their folder and the sound type.
     */
    private void setSound(int itemIndex, int ringtoneType) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        // An index outside the playlist becomes null and follows the same toast path as a missing
        // item.
        AudioItem item = playlist.isValidIndex(itemIndex) ? playlist.getItem(itemIndex) : null;
        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        if (item.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        // Only ringtones need telephony; notification and alarm sounds are allowed on devices
        // without a radio.
        if (!hasCellularRadio() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        // The item travels as an intent extra, which is why AudioItem must be parcelable or
        // serializable.
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.rentafen.fayrouz.fai_rouz.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.rentafen.fayrouz.fai_rouz.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.rentafen.fayrouz.fai_rouz.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(intent);
    }

    /**
     * Maps a RingtoneManager type to its user-facing name for toasts; any other type throws, so
     * callers pass only the three types.
     */
    private String getSoundTypeName(int ringtoneType) {
        int nameId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                nameId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                nameId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                nameId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(nameId);
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * A device is treated as a phone unless the telephony service reports PHONE_TYPE_NONE; a
     * missing service also counts as a phone.
     */
    private boolean hasCellularRadio()
    {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        if (tm == null) {
            // Assume a phone if the telephony service is not available
            return true;
        }

        int phoneType = tm.getPhoneType();
        if (phoneType != TelephonyManager.PHONE_TYPE_NONE) {
            return true;
        }

        return false;
    }

    /**
     * One click listener serves both buttons and tells them apart by the which argument; back or
     * an outside tap reaches the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener positiveOnClickListener, DialogInterface.OnCancelListener cancelOnClickListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message)
            .setPositiveButton(android.R.string.ok, positiveOnClickListener)
            .setNegativeButton(android.R.string.cancel, positiveOnClickListener)
            .setOnCancelListener(cancelOnClickListener)
            .create()
            .show();
    }

    // Context Menu

    @Override
    public final void onTrackClick(int trackIndex) {
        // Negative indices are ignored; any other index goes straight to playTrack, which also
        // hands the list to the service.
        if (trackIndex < 0) {
            return;
        }

        playTrack(trackIndex);

        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int menuPosition) {
        // Builds the menu for one row. The group id picks the action and the item id carries the
        // row position, so onContextItemSelected reads the track index from getItemId. Track info
        // and the cache actions need a loaded item; the ringtone entry also needs a cellular
        // radio.
        if (playlist != null && playlist.isValidIndex(menuPosition)) {
            AudioItem item = playlist.getItem(menuPosition);

            if (item != null) {
                menu.setHeaderTitle(item.title);

                // Group 6 asks for the track info dialog for this row.
                menu.add(6, menuPosition, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && hasCellularRadio()) {
                menu.add(1, menuPosition, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                menu.add(2, menuPosition, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(3, menuPosition, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(4, menuPosition, 0, R.string.audio_context_menu_share);
            }

            // Download, cancel download and delete from cache appear only for cacheable tracks.
            if (item != null && item.isCacheable()) {
                menu.add(12, menuPosition, 0, R.string.audio_context_menu_download);
                menu.add(13, menuPosition, 0, R.string.audio_context_menu_cancel_download);
                menu.add(19, menuPosition, 0, R.string.audio_context_menu_delete_from_cache);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        // itemType is the row position set as the item id by onCreateTrackContextMenu, not a menu
        // constant.
        final int itemType = item.getItemId();

        // Items without an id do not come from the track menu and go to the base class.
        if (itemType == View.NO_ID) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            case 1: {
                // Set Ringtone

                if (ringtoneEnabled) {
                    // Each sound type first makes sure settings can be written; without that, the
                    // write-settings screen is offered and the request continues from
                    // onActivityResult.
                    if (canWriteSettings()) {
                        requestAndSetSound(1, itemType);
                    } else {
                        requestWriteSettings(1, itemType);
                    }
                }
            }
            break;

            case 2: {
                // Set Notification Sound

                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestAndSetSound(2, itemType);
                    } else {
                        requestWriteSettings(2, itemType);
                    }
                }
            }
            break;

            case 3: {
                // Set Alarm Sound

                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestAndSetSound(3, itemType);
                    } else {
                        requestWriteSettings(3, itemType);
                    }
                }
            }
            break;

            case 4: {
                // Share

                if (shareEnabled) {
                    // The share text describes the selected track, falling back to a generic line
                    // naming the app; a missing playlist or item shows a toast and nothing is
                    // shared.
                    Intent i = null;

                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(itemType);

                        if (audioItem != null) {
                            String shareText = describeTrack(audioItem);
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, AppInfo.getAppName(Audio629709.this, appNameResId));
                            }

                            i = new Intent(android.content.Intent.ACTION_SEND);
                            i.setType("text/plain");
                            i.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(Audio629709.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(Audio629709.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (i != null) {
                        startActivity(i);
                    }
                }
            }
            break;

            case 6: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemType);

                    if (audioItem != null) {
                        // Query the track metadata and show it in the track info dialog
                        pendingTrackItem = audioItem;
                        // Dialog 3 is the progress dialog; its onPrepareDialog reads
                        // pendingTrackItem and starts the metadata fetch.
                        showDialog(3);
                    }
                }
            }
            break;

            case 11:
            {
                // Play with Download
                if (playlist != null) {
                    // Group 11 builds a play request for after a download: a PendingIntent to
                    // AudioService with the track index, playlist id, manager prefix and title,
                    // plus a nested PendingIntent that loads the saved playlist file.
                    AudioItem audioItem = playlist.getItem(itemType);

                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        // Each PendingIntent gets its own number from RequestCodes.next() as its
                        // request code.
                        int sequence = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;

                        Intent intent = new Intent("com.rentafen.fayrouz.fai_rouz.audio.action.PLAY", null, this, AudioService.class);
                        intent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.TRACK_INDEX", itemType);
                        intent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            intent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        intent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.PLAYLIST_MANAGER_PREFIX", Audio629709_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            intent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.TITLE", title);
                        }

                        Intent playlistIntent = Audio629709_PlaylistManager.createLoadIntent(this, "Audio629709_playlist.json");
                        intent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), playlistIntent, 0));

                        PendingIntent pendingIntent = PendingIntent.getService(this, sequence, intent, 0);

                        if (pendingIntent != null) {
                            if (audioCacheService != null) {
                                // A bound cache service takes the download directly, with the play
                                // PendingIntent attached.
                                audioCacheService.download(audioItem.url, false, true, pendingIntent);
                            } else    {
                                // If the service is not started yet, it will do the download once it starts

                                Intent startIntent = new Intent("com.rentafen.fayrouz.fai_rouz.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                // Without a bound cache service the same request is sent as a
                                // DOWNLOAD intent with AUTOPLAY true and the PendingIntent
                                // attached.
                                startIntent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.FROM_URI", audioItem.url);
                                startIntent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.AUTOPLAY", true);
                                startIntent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.AUTOPLAY_INTENT", pendingIntent);

                                startService(startIntent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            // A null PendingIntent means nothing can start playback later, so the
                            // user is told and no download is queued.
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
            break;

            case 12: {
                // Queue for download

                if (playlist != null) {
                    // Group 12 queues a plain download without play; live streams and uncacheable
                    // tracks are skipped, as in the sync task.
                    AudioItem audioItem = playlist.getItem(itemType);

                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.startDownload(audioItem.url);
                        } else {
                            Intent startIntent = new Intent("com.rentafen.fayrouz.fai_rouz.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            startIntent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.FROM_URI", audioItem.url);
                            startIntent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.AUTOPLAY", false);

                            startService(startIntent);
                        }
                    }
                }
            }
            break;

            case 13: {
                // Cancel Download

                if (playlist != null) {
                    // Cancelling needs a bound cache service; without one the request is dropped.
                    if (audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(itemType);

                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.url);
                        }
                    }
                }
            }
            break;

            case 14:
            case 15: {
                // Play Now
                // Play From Beginning

                playTrack(itemType);

                getEventName();
                getActivityTitleForAnalytics();
            }
            break;

            case 16: {
                // Pause

                if (audioService != null && playlist != null) {
                    // Pause and stop act only when the service holds this list and the row is its
                    // current track; other rows are ignored.
                    boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                    if (isSamePlaylist && playlist.isCurrentIndex(itemType)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
            }
            break;

            case 17: {
                // Stop

                if (audioService != null && playlist != null) {
                    boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                    if (isSamePlaylist && playlist.isCurrentIndex(itemType)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
            }
            break;

            case 18: {
                // Clear from Cache

                if (audioService != null && playlist != null) {
                    // Group 18 resets the stored progress of the track to 0. For the current track
                    // of this list the service also seeks to 0. The list redraws only when
                    // something was reset.
                    boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                    boolean updatedItem = false;

                    if (isSamePlaylist && playlist.isCurrentIndex(itemType)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);

                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUrl(itemType), 0);
                        }

                        updatedItem = true;
                    }
                    else {
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUrl(itemType), 0);
                            updatedItem = true;
                        }
                    }

                    if (updatedItem) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
            break;

            case 19: {
                // Delete Cached Item
                if (playlist != null) {
                    // Group 19 deletes the cached file through the bound service, or through a
                    // DELETE intent that starts the service when it is not bound.
                    AudioItem audioItem = playlist.getItem(itemType);

                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteFromCache(audioItem.url);
                        } else {
                            Intent startIntent = new Intent("com.rentafen.fayrouz.fai_rouz.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            startIntent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.FROM_URI", audioItem.url);

                            startService(startIntent);
                        }
                    }
                }
            }
            break;

            default:
                return super.onContextItemSelected(item);
        }

        // Every listed group counts as handled, even when its action was refused.
        return true;
    }

    /**
     * Builds the share line for a track. A titled track gives title plus any of artist, album and
     * year in parentheses, and the url is appended for remote tracks. An untitled track falls back
     * to its url. The result is wrapped in the listening_to string.
     */
    private String describeTrack(final AudioItem item) {
        String menuTitle = "";

        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                String title = item.title;
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // For example title "Intro" with artist "Band" and year "2" gives "Intro (Band,
                // 2)"; with only an album "Live" it gives "Intro (Live)".
                if (hasArtist || hasAlbum || hasYear) {
                    menuTitle = title + " (";
                    if (hasArtist) {
                        menuTitle += artist;
                        if (hasAlbum) {
                            menuTitle += ", " + album;
                        }
                        if (hasYear) {
                            menuTitle += ", " + year;
                        }
                    } else if (hasAlbum) {
                        menuTitle += album;
                        if (hasYear) {
                            menuTitle += ", " + year;
                        }
                    } else if (hasYear) {
                        menuTitle += year;
                    }
                    menuTitle += ")";
                } else {
                    menuTitle = title;
                }

                if (item.isRemote()) {
                    if (menuTitle.length() > 0) {
                        menuTitle += " ";
                    }
                    menuTitle += item.url;
                }
            } else {
                // An untitled track with no url leaves the text empty, so only the listening_to
                // wording remains.
                if (item.url != null && item.url.length() > 0) {
                    menuTitle = item.url;
                }
            }
        }

        String title = getString(R.string.listening_to, menuTitle);

        return title;
    }

    @Override
    protected Dialog onCreateDialog(final int id) {
        // Dialog 2 is the track info view and dialog 3 the metadata progress; other ids fall back
        // to the base class.
        Dialog dialog = null;

        switch (id) {
            case 2: {
                // Track Info dialog
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                // The view is kept in trackInfoView so onPrepareDialog can fill it each time the
                // dialog is shown; OK and cancel both clear showingTrackInfo so it is not restored
                // later.
                dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.audio_context_menu_track_info)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public final void onClick(final DialogInterface dialogInterface, final int n) {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        public final void onCancel(final DialogInterface arg0) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
            }
            break;

            case 3: {
                // Progress Dialog
                ProgressDialog progressDialog = new ProgressDialog(this);
                // Indeterminate because the metadata fetch reports no progress.
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        // Cancel task
                        if (metadataTask != null) {
                            // Cancelling stops the fetch, forgets the pending track and removes
                            // the dialog, so the next showDialog(3) creates a new dialog.
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
            }
            break;

            default: {
                // Get the super's dialog
                dialog = super.onCreateDialog(id);
            }
            break;
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2: {
                // Fills the info dialog from the trackInfo fields. Each optional field hides its
                // heading, divider line and text when empty, so the dialog shows only the fields
                // that have content.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleTextView != null) {
                        // A missing or empty title shows the no-title text instead of a blank row.
                        titleTextView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setText(trackInfoArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setText(trackInfoAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setText(trackInfoYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setText(trackInfoShoutcast);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setText(trackInfoDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);

                            // The scroll is posted so it runs after layout, once the description's
                            // height is known; it happens only when a description is shown.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setVisibility(View.GONE);
                        }
                    }
                }
            }
            break;

            case 3: {
                // Starts the metadata fetch for the pending track. Live streams use
                // StreamInfoTask2 when isBadHtmlChanged allows it, assets use AssetInfoTask on an
                // opened descriptor, and other tracks use StreamInfoTask on their url. Each
                // listener receives this activity and the item.
                final AudioItem item = pendingTrackItem;
                if (item != null) {
                    // Get metadata

                    if (item.type.isLiveStream()) {
                        // Download stream metadata

                        if (isBadHtmlChanged(item.url)) {
                            // The task is stored in metadataTask so the progress dialog's cancel
                            // and onDestroy can stop it.
                            pendingTrackItem = item;
                            StreamInfoTask2.DownloadListener listener = new Audio629709TrackDownloadListener(this, item);
                            StreamInfoTask2 streamMetadataTask = new StreamInfoTask2(listener);
                            metadataTask = streamMetadataTask;
                            streamMetadataTask.execute(new String[]{item.url});
                        } else {
                            // No metadata to download
                            showTrackInfo(item, ShoutcastMetadata.empty());
                        }
                    } else {
                        // Reassigning the same item keeps the field set for the whole fetch.
                        pendingTrackItem = item;
                        TrackInfoCallback listener = new Audio629709TrackInfoLoadedCallback(this, item);

                        if (item.isAsset()) {
                            // Get asset metadata
                            AssetInfoTask assetMetadataTask = new AssetInfoTask(listener);
                            // An asset path is the playlist folder joined with the track url, or
                            // the url alone when there is no folder.
                            metadataTask = assetMetadataTask;
                            try {
                                String uri = item.url;
                                String folder = playlist != null ? playlist.folder : null;
                                String assetPath;
                                if (folder != null && !"".equals(folder)) {
                                    assetPath = folder + "/" + uri;
                                } else {
                                    assetPath = uri;
                                }
                                assetMetadataTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                            } catch (IOException e) {
                                // When the asset cannot be opened, the fetch state is cleared and
                                // a runnable built from the item is posted instead of run inline.
                                e.printStackTrace();

                                metadataTask = null;
                                pendingTrackItem = null;

                                if (handler != null) {
                                    handler.post(new Audio629709ShowTrackInfoRunnable(this, item));
                                }
                            }
                        } else {
                            // Get local file metadata
                            StreamInfoTask localMetadataTask = new StreamInfoTask(listener);
                            metadataTask = localMetadataTask;
                            localMetadataTask.execute(new String[]{item.url});
                        }
                    }
                } else {
                    // With no pending track, an error runnable is posted.
                    if (handler != null) {
                        handler.post(new Audio629709TrackInfoErrorRunnable(this));
                    }
                }
            }
            break;

            default:
            break;
        }
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist, then scrolls to the
     * saved row. Auto-play runs here only if the service is already connected; otherwise
     * onServiceConnected makes the same single attempt.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            // The adapter gets this activity as both the click and context menu listener and the
            // per-activity row layout.
            PlaylistAdapter playlistAdapter = new PlaylistAdapter(Audio629709.this, this, this, playlist, R.layout.audio_list_row_audio629709);
            recyclerView.setAdapter(playlistAdapter);
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }

        // The saved first visible row is applied every time the list is refreshed, not only on
        // creation.
        restoreListPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Plays when the service is stopped, or paused on another list. A paused playback
                // of this same list is left paused. The flags are cleared either way, so auto-play
                // is tried only once.
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayOnStart = false;
            } else if (autoPlayOnStart) {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    // Activity was started without an auto play track index, so play first track
                    playTrack(0);
                }
                autoPlayOnStart = false;
            }
        }
    }

    /**
     * Sets a bare playlist with only the path, modes and owner as the manager's current list. The
     * intent carries the four resource array ids and the file name, and asks the manager to save
     * after expanding. The spinner shows until an EXPANDED or ERROR broadcast hides it.
     */
    private void expandPlaylist() {
        // Start task to expand playlist
        Intent playlistExpandIntent = new Intent("com.rentafen.fayrouz.fai_rouz.Audio629709.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio629709_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio629709/playlist_40";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = this.getClass().getName();
        Audio629709_PlaylistManager.setCurrentPlaylist(expander.build());
        playlistExpandIntent.putExtra("com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.FILES_RES_ID", R.array.Audio629709_track_files);
        playlistExpandIntent.putExtra("com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio629709_track_titles);
        playlistExpandIntent.putExtra("com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio629709_track_descriptions);
        playlistExpandIntent.putExtra("com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio629709_track_types);
        playlistExpandIntent.putExtra("com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.FILENAME", "Audio629709_playlist.json");
        playlistExpandIntent.putExtra("com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        // The current playlist must be set before startService, because the manager reads it from
        // that static slot.
        startService(playlistExpandIntent);

        showRefreshAction();
    }

    /**
     * Asks the manager to load the saved playlist file. maxAge travels in milliseconds; the result
     * arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAge) {
        // Start PlaylistManager to load this playlist file
        Intent intent = new Intent("com.rentafen.fayrouz.fai_rouz.Audio629709.PlaylistManager.action.LOAD", null, this, Audio629709_PlaylistManager.class);
        intent.putExtra("com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.FILENAME", "Audio629709_playlist.json");
        intent.putExtra("com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * A named preference file, separate from getPreferences, which holds list position per
     * activity class. Shuffle and repeat modes live here.
     */
    private SharedPreferences getAppPreferences() {
        SharedPreferences preferences = getSharedPreferences("com.rentafen.fayrouz.fai_rouz.AudioActivity", MODE_PRIVATE);

        return preferences;
    }

    /**
     * Stores the first fully visible row together with the player state and current track index in
     * the activity's own preferences. commit writes synchronously before onPause returns.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION means no row is fully visible, for example an empty list; row 0 is stored
            // then.
            if (firstVisibleItem == RecyclerView.NO_POSITION) {
                firstVisibleItem = 0;
            }

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor ed = preferences.edit();
                if (ed != null) {
                    ed.putInt("listIndex", firstVisibleItem);

                    // Save player activity state and current track index
                    if (playlist != null) {
                        // playlist.playerState must be non-null here, since its name() is stored
                        // directly.
                        ed.putString("playerState", playlist.playerState.name());
                        ed.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    ed.commit();
                }
            }
        }
    }

    /**
     * Reads only the row index; the stored player state and track index are not read here. An
     * empty store scrolls to row 0.
     */
    private void restoreListPosition() {
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int firstVisibleItem = preferences.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstVisibleItem);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // The list position is saved on every pause, so a later refresh or recreation returns to
        // it.
        saveListPosition();

        retainingInstance = false;
    }

    /**
     * Inflates the options menu, keeps share as an always-visible action when sharing is on, and
     * keeps the refresh item only when needRefreshAction is set. A spinner request made earlier is
     * applied now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                }

                // The share action uses the black share icon.
                share.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressPending) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Replaces the refresh icon with an indeterminate ProgressBar; if the menu item does not exist
     * yet, the request is remembered in startProgressPending instead.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, new ProgressBar(this));
            startProgressPending = false;
        } else {
            startProgressPending = true;
        }
    }

    /**
     * Clears the spinner if the item exists and always drops any pending request, so a later menu
     * build does not show it again.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        startProgressPending = false;
    }

    /**
     * All tracks and one track use the active colour, with a different drawable for one track; off
     * and unknown modes use the plain drawable in the inactive colour.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatImageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatImageView != null) {
            switch (repeatMode) {
                case ALL_TRACKS:
                    repeatImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatImageView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatImageView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                default:
                    repeatImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImageView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * SHUFFLE only recolours the existing drawable; sequential and unknown modes reset the
     * drawable and use the inactive colour.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    imageButton.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to this playlist and, when shuffling, reorders it. The service's playlist
     * is shuffled separately only when it is a different list, so a shared list is not reordered
     * twice. The mode is then saved to preferences and the icon updated; a non-empty toastText is
     * shown.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = this.audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null || !servicePlaylist.isSamePlaylist(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(shuffleMode);

        SharedPreferences preferences = getAppPreferences();
        if (preferences != null) {
            SharedPreferences.Editor edit = preferences.edit();
            if (edit != null) {
                // The enum name is stored so loadSavedShuffleMode can parse it back with valueOf.
                edit.putString("PLAYLIST_MODE", shuffleMode.name());

                edit.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            // Show the toast text
            showToast(toastText);
        }
    }

    /**
     * Pushes the repeat mode to the service and this playlist, redraws the icon and saves the mode
     * name, then shows a non-empty toastText.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }

        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        SharedPreferences preferences = getAppPreferences();
        if (preferences != null) {
            SharedPreferences.Editor edit = preferences.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());

                edit.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            // Show the toast text
            showToast(toastText);
        }
    }

    /**
     * The saved preference wins: loadSavedShuffleMode returns a value whenever the preference file
     * exists, defaulting to SEQUENTIAL. The playlist and service fallbacks apply only if no file
     * is available. A stored string must be a ShuffleMode name.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadSavedShuffleMode();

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

    /**
     * Same order as for shuffle: the saved repeat mode defaults to OFF and wins over the playlist
     * and service modes whenever the preference file exists.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadSavedRepeatMode();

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

    private Playlist.RepeatMode loadSavedRepeatMode() {
        SharedPreferences preferences = getAppPreferences();

        // The default is the name of OFF, so a first run with nothing stored reads OFF.
        return preferences != null ? Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
    }

    private Playlist.ShuffleMode loadSavedShuffleMode() {
        SharedPreferences preferences = getAppPreferences();

        return preferences != null ? Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }

    /**
     * Ticks the sub-menu entries matching the current shuffle and repeat modes before the menu
     * opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                MenuItem modeItem = subMenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();

                MenuItem modeItem;
                switch (repeatMode) {
                    case ALL_TRACKS:
                        modeItem = subMenu.findItem(R.id.repeat_mode_all);
                        break;
                    case ONE_TRACK:
                        modeItem = subMenu.findItem(R.id.repeat_mode_single);
                        break;
                    case OFF:
                    default:
                        modeItem = subMenu.findItem(R.id.repeat_mode_off);
                        break;
                }

                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles the options menu. Refresh saves the list position and expands again; share builds
     * text from the service's track, or this list's current item, or the app name. Repeat entries
     * act only with a loaded playlist. Shuffle entries do not set handled, so the base class also
     * sees them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // This entry only shows a toast.
                Toast.makeText(Audio629709.this, R.string.no_current_track, Toast.LENGTH_LONG).show();

                handled = true;
                break;

            case R.id.refresh:
                // Keep list position, refresh playlist, etc
                saveListPosition();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;

            case R.id.stop:
                // Stop
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }

                handled = true;
                break;

            case R.id.share:
                {
                    String sharingText = "";

                    // The service's now-playing text is shared unless it is empty or the no_track
                    // placeholder; remote tracks add their url.
                    if (audioService != null && audioService.hasTrack()) {
                        final String trackTitle = audioService.getNowPlayingText();
                        if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                            sharingText = getString(R.string.listening_to, trackTitle);
                        }

                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null && audioItem.isRemote()) {
                            if (sharingText.length() > 0) {
                                sharingText += " ";
                            }
                            sharingText += audioItem.url;
                        }
                     } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                        // Without a service track, this list's current item is described instead,
                        // if there is one.
                        sharingText = describeTrack(playlist.getCurrentItem());
                    }

                    // When neither source gave text, the share names the app.
                    if (sharingText.length() == 0) {
                        sharingText = getString(R.string.listening_to, AppInfo.getAppName(Audio629709.this, appNameResId));
                    }

                    Intent i = new Intent(android.content.Intent.ACTION_SEND);
                    i.setType("text/plain");
                    i.putExtra(android.content.Intent.EXTRA_TEXT, sharingText);
                    startActivity(i);

                    handled = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            default:
                break;
        }

        if (handled) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Dispatches the player bar buttons by view id; null views are ignored.
     */
    @Override
    public void onClick(final View v) {
        if (v == null) {
            return;
        }

        final int id = v.getId();

        if (id == R.id.play) {
            // Play
            if (this.audioService != null) {
                // Play hands this list to the service and starts from its current index, or index
                // 0 without a playlist.
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int currentTrackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                intent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.TRACK_INDEX", currentTrackIndex);
                intent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.PLAYER_TYPE", 0);

                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            // Pause
            if (this.audioService != null) {
                // Pause and stop are sent to the service without checking which list it holds.
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            // Stop
            if (this.audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // Previous
            if (isCurrentPlaylistPlaying()) {
                // Previous is sent to the service only when the service holds this list. Otherwise
                // only this list's current index moves and the rows redraw, without playing
                // anything.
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
        } else if (id == R.id.next) {
            // Next
            if (isCurrentPlaylistPlaying()) {
                // Next follows the same rule; the local advance is marked MANUAL.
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
        } else if (id == R.id.indicator_shuffle) {
            // Shuffle Mode
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            // Shuffle toggles between sequential and shuffle, showing a toast for the new state.
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Repeat Mode
            Playlist.RepeatMode repeatMode = getRepeatMode();
            // Repeat cycles OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS and ALL_TRACKS back to OFF,
            // with a toast for each step.
            switch (repeatMode) {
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
        }
    }

    /**
     * Despite the name, it is true whenever the service holds a playlist that isSamePlaylist with
     * this one, whether that service is playing, paused or stopped.
     */
    private boolean isCurrentPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Rebuilds the player bar from the service. When the service holds this list, the bar is
     * enabled and set from the track's duration and position, the updater chain starts if playing,
     * and a fresh seek listener is attached. Otherwise the bar is disabled and reset to the idle
     * state with the no_track title.
     */
    private void updatePlaybackControls() {
        // The seek bar is looked up on every call, so this also restores the reference onStop
        // cleared.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // The title comes from the service only when the view is missing, no title is
                    // set, or it shows the placeholder, so a message such as an error stays
                    // visible.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int currentPosition = audioService.getCurrentPosition();

                    // -1 from the service means no position, shown as 0:00; the same rule applies
                    // to the duration below.
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    // Starts the one-second progress updater only while the service reports
                    // playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek; programmatic setProgress calls are ignored. The
                        // time text follows the drag even when the service holds another list, but
                        // only a matching list is seeked.
                        if (fromUser) {
                            if (audioService != null) {
                                if (isCurrentPlaylistPlaying()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }
                    }

                    public final void onStartTrackingTouch(SeekBar seekBar) {
                        // Do nothing
                    }

                    public final void onStopTrackingTouch(SeekBar seekBar) {
                        // Do nothing
                    }
                });

                // The buttons follow the service's playing flag, which updatePlayButtons also
                // checks against this list.
                updatePlayButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));

                resetBlink();

                // The idle state redraws the rows so no track still looks active.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void updatePlayButtons(boolean playing) {
        // A playing service counts only if it holds this list, so playback of another list shows
        // the play button here.
        final boolean isPlaying = playing && isCurrentPlaylistPlaying();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (isPlaying) {
                // Hide the play button when playing
                playButton.setVisibility(View.GONE);
            } else {
                // Show the play button when not playing
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            // Show the pause button when playing
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                // Hide the pause button when not playing
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Marks the track as current and, when the adapter has that row and a service exists, hands
     * this list to the service and sends PLAY with the index. If the service is not yet bound, the
     * same intent is used to bind and the controls update in onServiceConnected.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The item is looked up through the adapter, which shows the same playlist this method
        // just updated.
        AudioItem audioItem = playlistAdapter != null ? (AudioItem) playlistAdapter.getItem(trackIndex) : null;
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            // Clearing the title view makes the next updatePlaybackControls take the new track's
            // title from the service.
            titleView = null;

            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            updatePlaybackControls();
        }
    }

    /**
     * Builds the analytics event name from a fixed prefix, giving audio_event.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio629709_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the code requestWriteSettings uses for the write-settings screen. If the grant is
        // now given, the stored sound request continues through requestAndSetSound; if not, it is
        // dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRequestType != -1) {
                    requestAndSetSound(pendingRequestCode, pendingRequestType);
                }
            } else {
                pendingRequestCode = -1;
                pendingRequestType = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * True only for a non-null value that differs from lastBadHtml; a null url counts as
     * unchanged, so no metadata is downloaded for it.
     */
    private boolean isBadHtmlChanged(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Reuses one Toast built with empty text; each call changes its text and shows it again. Null
     * or empty text shows nothing.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Fills the trackInfo fields for the dialog. Stream metadata other than the shared empty
     * instance adds the song title under the track title after a blank line, plus a block of
     * status, listener counts and bitrate lines. Artist, album and year are always cleared, and
     * the description comes from the item.
     */
    private void setTrackInfo(AudioItem item, ShoutcastMetadata streamMetadata) {
        // The empty metadata is detected by identity, so only the instance from
        // ShoutcastMetadata.empty() counts as no metadata.
        if (streamMetadata != null && streamMetadata != ShoutcastMetadata.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            trackInfoTitle = streamMetadata.getSongTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + streamMetadata.getSongTitle()
                    : item.title;
            // A non-zero status reads as online, zero as offline; each following line is formatted
            // from one metadata field.
            trackInfoShoutcast = getString(streamMetadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                    + lineSeparator
                    + getString(R.string.metadata_current_listeners, streamMetadata.currentListeners, streamMetadata.uniqueListeners)
                    + lineSeparator
                    + getString(R.string.metadata_peak_listeners, streamMetadata.peakListeners)
                    + lineSeparator
                    + getString(R.string.metadata_max_listeners, streamMetadata.maxListeners)
                    + lineSeparator
                    + getString(R.string.metadata_bitrate, streamMetadata.bitrate);
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    // Replaces the progress dialog with the track info dialog
    void showTrackInfo(final AudioItem item, final ShoutcastMetadata streamMetadata) {
        // The fetch state is cleared at once, so a cancel arriving after this finds no task. The
        // dialog swap is posted to the UI thread because callers may be on a background thread.
        metadataTask = null;
        pendingTrackItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                public final void run() {
                    removeDialog(3);
                    setTrackInfo(item, streamMetadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isBadHtmlChanged(item.url);
                }
            });
        }
    }

    /**
     * Parent class names come from a shared resource array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Reachability of the parent is decided by the shared helper for the "material" theme.
     */
    @Override
    protected boolean isParentReachable() {
        return themeHelper.isReachable(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Empty override, so nothing from the base class runs when the user leaves the activity.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * After the base class's delayed ad handling, the ad is loaded into the same layout that
     * onCreate used.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any metadata fetch and drops the service reference. Unbinding and receiver cleanup
     * already happened in onStop.
     */
    @Override
    public void onDestroy() {
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }

        pendingTrackItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
}
