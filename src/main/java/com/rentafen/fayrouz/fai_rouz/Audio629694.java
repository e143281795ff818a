/*
 * Shows one audio playlist in a RecyclerView and drives playback through a bound AudioService,
 * download caching through a bound AudioCacheService, and playlist loading, expansion and saving
 * through intents sent to Audio629694_PlaylistManager. onCreate builds the playlist from resources
 * or asks the manager for it. onStart binds both services and registers local broadcast receivers,
 * and onStop undoes each of those steps. The service and the manager report back through
 * broadcasts that the inner receivers handle: they reconcile the shown playlist with the service's
 * playlist and refresh the controls and rows. Shuffle and repeat modes persist in shared
 * preferences and are copied into both playlists, while context menu entries set system sounds
 * after permission checks, share, show track info dialogs and manage cached downloads.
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
 * The activity is its own click listener for the transport buttons and its own track-click and
 * context-menu listener for the PlaylistAdapter rows, so all user input lands in onClick,
 * onTrackClick, onCreateTrackContextMenu and onContextItemSelected.
 */
public class Audio629694 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener {

    
    /**
     * Receives playback broadcasts from the audio service. Every action is dropped at once unless
     * the service is holding the playlist this screen shows, so events about another playlist
     * never change this screen's title, seek bar or buttons.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            // The STATE extra must hold the name of a PlaybackState constant, because valueOf
            // throws on any other string and on null. Each branch sets the play/pause buttons,
            // seek bar, time and blinker for that state, and the list is then redrawn so the row
            // indicators follow the new state.
            if ("com.rentafen.fayrouz.fai_rouz.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.rentafen.fayrouz.fai_rouz.extra.STATE");
                intent.getIntExtra("com.rentafen.fayrouz.fai_rouz.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                RecyclerView.Adapter adapter;
                switch (state) {
                    // A new track is loading: show its now-playing text, show the pause button,
                    // and reset the position to zero so the previous track's time is not left on
                    // screen.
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
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // onStop clears seekBar, so a Stopped event that arrives first after a restart
                    // has to look the view up again before it resets the position.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // The title is blanked on stop, but the no-track placeholder is kept so
                        // the screen does not end up empty when nothing was loaded.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // While paused the blinker flashes the current time. The Preparing, Playing
                    // and Stopped branches call stopBlinking, which halts it and leaves the time
                    // visible.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    default:
                        break;
                }
                // The list is redrawn after every state change, including the default case, so the
                // rows' playing and paused markers match the service.
                adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.rentafen.fayrouz.fai_rouz.broadcast.POSITION_CHANGED".equals(action)) {
                // The position is in the same units the seek bar uses, because refreshPlaybackUi
                // sets its maximum from the service's duration, and the same value is formatted as
                // the current time.
                if (seekBar != null) {
                    int pos = intent.getIntExtra("com.rentafen.fayrouz.fai_rouz.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTime(TimeFormatter.format(pos));
                }
            } else if ("com.rentafen.fayrouz.fai_rouz.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.rentafen.fayrouz.fai_rouz.extra.NOW_PLAYING_TEXT");
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                }
                setTrackTitle(nowPlaying);
            } else if (!"com.rentafen.fayrouz.fai_rouz.broadcast.TRACK_CHANGED".equals(action)
                    && "com.rentafen.fayrouz.fai_rouz.broadcast.ERROR".equals(action)) {
                String msg = intent.getStringExtra("com.rentafen.fayrouz.fai_rouz.extra.ERROR_MESSAGE");
                if (msg != null) {
                    setTrackTitle(msg);
                }
            }
        }
    }

    /**
     * Cache status, downloaded and deleted broadcasts only need the rows redrawn, since each row
     * reads its cache state from the cache service when it binds.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.rentafen.fayrouz.fai_rouz.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.rentafen.fayrouz.fai_rouz.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Reacts to the playlist manager. A loaded or expanded playlist replaces the shown one, keeps
     * the user's current modes and is reconciled with whatever the service holds. A not-loaded
     * result starts an expansion from resources, and an expansion error stops the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.rentafen.fayrouz.fai_rouz.Audio629694.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // This is computed before playlist is replaced. It is true when the service has no
                // playlist or is holding the playlist shown until now; in that case the new
                // playlist is handed to the service further down, even if the reconciliation below
                // did not match.
                boolean replacing = audioService != null  &&  (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                // Both modes are read before the swap because getRepeatMode and getShuffleMode
                // fall back to the current playlist's fields when preferences are unavailable, and
                // the loaded playlist must carry the user's choice and not the modes stored in the
                // file.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio629694_PlaylistManager.getLastPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    if (audioService != null && loadedPlaylist != null) {
                        Playlist servicePlaylist = audioService.getPlaylist();
                        boolean matches = true;
                        if (servicePlaylist != null) {
                            Playlist.sync();
                            // When the service's playlist is the same playlist but differs in
                            // content, the loaded list's current index is set to the track the
                            // service is actually playing. The service's own index is used while
                            // it still points at the playing item; otherwise the item is searched
                            // for by identity and then by URL. For example, if the service reports
                            // index 3 but its playing item sits at 5 in the loaded list, indexOf
                            // gives 5 and that index is applied.
                            if (!servicePlaylist.matches(playlist)) {
                                matches = servicePlaylist.isSamePlaylist(loadedPlaylist);
                                if (matches) {
                                    int position = servicePlaylist.getCurrentIndex();
                                    if (position == -1  ||  !AudioItem.areSame(servicePlaylist.getItem(position), audioService.getCurrentItem())) {
                                        AudioItem trackInfo = audioService.getCurrentItem();
                                        if (trackInfo != null) {
                                            position = loadedPlaylist.indexOf(trackInfo);
                                            if (position == -1) {
                                                position = loadedPlaylist.indexOf(trackInfo.url);
                                            }
                                        } else {
                                            position = -1;
                                        }
                                    }
                                    // A lookup that found nothing leaves position at -1, which
                                    // isValidIndex rejects, so the loaded list keeps the index it
                                    // came with.
                                    if (loadedPlaylist.isValidIndex(position)) {
                                        loadedPlaylist.setCurrentIndex(position);
                                    }
                                }
                            }
                            // matches is still true when the service holds no playlist or its
                            // playlist matched, so the loaded copy takes on the live player state
                            // and its rows show the correct playing or paused marker.
                            if (matches) {
                                loadedPlaylist.playerState = audioService.getState();
                            }
                        }
                        // The service adopts the reconciled copy so that the activity and the
                        // service work on one object. Every setPlaylist call in this class also
                        // resets startIndex to 0.
                        if (matches) {
                            audioService.setPlaylist(loadedPlaylist);
                            audioService.startIndex = 0;
                        }
                    }
                    
                    // The adapter is then pointed at the new list, the indicators are redrawn from
                    // the effective modes, and the merged result is written back through the
                    // manager so it survives the next start.
                    refreshAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    savePlaylist();

                    // replacing implies audioService is non-null, so no extra null check is needed
                    // here.
                    if (replacing) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    // refreshPlaybackUi may have stopped the blinker while resetting the controls,
                    // so it is started again when the service turns out to be paused on this
                    // playlist.
                    refreshPlaybackUi();
                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        AudioService.PlaybackState state = audioService.getState();
                        if (state == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            } else if ("com.rentafen.fayrouz.fai_rouz.Audio629694.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // The manager could not give back a saved playlist, so one is built from the
                // resource arrays. expandPlaylist also starts the refresh spinner, and the
                // EXPANDED or ERROR broadcast stops it.
                expandPlaylist();
            } else if ("com.rentafen.fayrouz.fai_rouz.Audio629694.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean replacing = audioService != null  &&  (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio629694_PlaylistManager.getLastPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    if (audioService != null && loadedPlaylist != null) {
                        Playlist servicePlaylist = audioService.getPlaylist();
                        boolean matches = true;
                        if (servicePlaylist != null) {
                            Playlist.sync();
                            if (!servicePlaylist.matches(playlist)) {
                                matches = servicePlaylist.isSamePlaylist(loadedPlaylist);
                                if (matches) {
                                    int position = servicePlaylist.getCurrentIndex();
                                    if (position == -1  ||  !AudioItem.areSame(servicePlaylist.getItem(position), audioService.getCurrentItem())) {
                                        AudioItem trackInfo = audioService.getCurrentItem();
                                        if (trackInfo != null) {
                                            position = loadedPlaylist.indexOf(trackInfo);
                                            if (position == -1) {
                                                position = loadedPlaylist.indexOf(trackInfo.url);
                                            }
                                        } else {
                                            position = -1;
                                        }
                                    }

                                    if (loadedPlaylist.isValidIndex(position)) {
                                        loadedPlaylist.setCurrentIndex(position);
                                    }
                                }
                            }
                            if (matches) {
                                loadedPlaylist.playerState = audioService.getState();
                            }
                        }
                        if (matches) {
                            audioService.setPlaylist(loadedPlaylist);
                            audioService.startIndex = 0;
                        }
                    }
                    
                    refreshAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (replacing) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The spinner is stopped whether or not a playlist came back, so a null result
                // cannot leave the refresh action spinning.
                stopRefreshAnimation();
            } else if (!"com.rentafen.fayrouz.fai_rouz.Audio629694.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.rentafen.fayrouz.fai_rouz.Audio629694.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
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

    /**
     * Runs off the main thread to bring the cache service's records into line with the files on
     * disk and with the current playback. The activity field has to be set before execute. The
     * result is a Boolean that is true when any record changed, and onPostExecute redraws the list
     * only in that case. Cancellation is checked before each playlist item.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio629694 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Boolean result = false;
            if (activity.playlist != null  &&  activity.cacheService != null) {
                // cache says whether storage is available at all; without it every downloaded flag
                // counts as stale. download controls whether queued items may start downloading
                // now.
                boolean cache = NetworkUtils.isStorageAvailable();
                boolean download = NetworkUtils.isDownloadAllowed();
                if (activity.audioService != null) {
                    // force is true when the service is playing this very playlist. Only then is
                    // its current item compared with each row; otherwise a placeholder item from
                    // AudioItem.empty() is used for the comparison.
                    boolean force = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem trackInfo = force ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; ++i) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.url;
                            boolean eq = item.isSameTrack(trackInfo);
                            if (activity.cacheService.contains(uri)) {
                                CacheItem cacheItemStruct = activity.cacheService.getItem(uri);
                                // A downloaded flag is kept only when storage is available, the
                                // record has a non-empty file name and that file exists in the
                                // cache directory. Failing any of these clears the flag and marks
                                // the list as changed.
                                if (cacheItemStruct.downloaded) {
                                    boolean checkFile = cache  &&  (activity.cacheService != null && !(cacheItemStruct.fileName == null || cacheItemStruct.fileName.length() <= 0  ||  !(new File(activity.cacheService.getCachePath(cacheItemStruct.fileName))).exists()));
                                    if (!checkFile) {
                                        activity.cacheService.setDownloaded(uri, false);
                                        result = true;
                                    }
                                } else {
                                    // A record in state DOWNLOADED but without the downloaded flag
                                    // is resolved one way or the other: the flag is set when the
                                    // file exists, or the state drops back to NONE when it does
                                    // not.
                                    if (cacheItemStruct.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean checkFile = cache  &&  (activity.cacheService != null && !(cacheItemStruct.fileName == null || cacheItemStruct.fileName.length() <= 0  ||  !(new File(activity.cacheService.getCachePath(cacheItemStruct.fileName))).exists()));
                                        if (checkFile) {
                                            activity.cacheService.setDownloaded(uri, true);
                                        } else {
                                            activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
                                        }
                                        result = true;
                                    }
                                }

                                CacheItem.CacheState state = cacheItemStruct.state;
                                // Queued items start downloading only when downloads are allowed,
                                // and only if they are cacheable and not live streams. Rows that
                                // are playing or streaming but are not the service's current track
                                // of this playlist are reset to STOPPED.
                                if (download && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.cacheService.startDownload(item.url);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING  ||  state == CacheItem.CacheState.STREAMING) {
                                    if (!force  ||  !eq) {
                                        activity.cacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                        result = true;
                                    }
                                }
                            }
                            // The row of the track the service is on gets its state from the live
                            // player. For example, while the service streams that track the record
                            // becomes STREAMING; after a pause it becomes PAUSED.
                            if (force  &&  eq) {
                                if (activity.audioService.isPlaying()) {
                                    activity.cacheService.setState(uri, activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING
                                            : CacheItem.CacheState.PLAYING);
                                    result = true;
                                } else if  (activity.audioService.isPaused()) {
                                    activity.cacheService.setState(uri, CacheItem.CacheState.PAUSED);
                                    result = true;
                                }
                            }
                        }
                    }
                } else {
                    // With no audio service bound, only the file checks run and no
                    // playback-related states are changed.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; ++i) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.url;
                            if (activity.cacheService.contains(uri)) {
                                CacheItem cacheItemStruct = activity.cacheService.getItem(uri);
                                if (cacheItemStruct.downloaded) {
                                    boolean checkFile = cache  &&  (activity.cacheService != null && !(cacheItemStruct.fileName == null || cacheItemStruct.fileName.length() <= 0  ||  !(new File(activity.cacheService.getCachePath(cacheItemStruct.fileName))).exists()));
                                    if (!checkFile) {
                                        activity.cacheService.setDownloaded(uri, false);
                                        result = true;
                                    }
                                } else {
                                    if (cacheItemStruct.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean checkFile = cache  &&  (activity.cacheService != null && !(cacheItemStruct.fileName == null || cacheItemStruct.fileName.length() <= 0  ||  !(new File(activity.cacheService.getCachePath(cacheItemStruct.fileName))).exists()));
                                        if (checkFile) {
                                            activity.cacheService.setDownloaded(uri, true);
                                        } else {
                                            activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
                                        }
                                        result = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    AudioCacheService service = activity.cacheService;
                }
            }
            return result;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The cast relies on doInBackground always returning a Boolean. A cancelled task never
            // touches the list.
            Boolean updateList = (Boolean)result;
            if (!isCancelled()) {
                if (updateList && activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    private static boolean sFirstRun = true;
    /**
     * Static, so every instance of this activity shares one helper; isParentReachable uses it.
     */
    private static AndromoActivity.ActivityHelper sParentChecker = new AndromoActivity.ActivityHelper();

    /**
     * Created in onCreate. The receivers below are registered with it in onStart and unregistered
     * in onStop.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Each receiver field is non-null only while it is registered. onStart checks for null to
     * avoid registering twice, and onStop sets the field back to null.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    /**
     * Cancelled and cleared in onStop.
     */
    private CacheSyncTask cacheTask;

    /**
     * Inflated in onCreateDialog for dialog 2 and filled from the trackInfo fields in
     * onPrepareDialog.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the description in the info dialog. It is captured in onSaveInstanceState
     * and applied after layout in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are what dialog 2 displays. showTrackInfo sets them and they are saved
     * and restored across recreation; an empty or null value hides that section.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched. It is non-null while progress dialog 3 is up and is
     * saved in instance state, so a recreated activity starts the fetch again.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running info fetch. It is cancelled when progress dialog 3 is cancelled or the activity
     * is destroyed.
     */
    TrackInfoTask infoTask;

    /**
     * Compared by isNewHtml; saved and restored under the LastBad7Html key.
     */
    volatile String lastHtml;

    /**
     * Whether the playlist is built and stored through the manager. It gates saving in onStop and
     * reloading in onRestart, and survives recreation through saved state.
     */
    private boolean playlistExpandable;

    /**
     * True on a fresh launch that did not come from a notification. It is consumed once, by
     * refreshAdapter or onServiceConnected, whichever finds both a playlist and a service first.
     */
    private boolean autoPlayPending;
    private boolean retainingConfig;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * -1 until onCreate resolves the app name resource. The share actions use it as the fallback
     * text.
     */
    int appNameResId = -1;

    /**
     * True while info dialog 2 is shown. Its button and cancel listeners set it back to false.
     */
    boolean showingTrackInfo;

    /**
     * The playlist on screen. It may be replaced by the loaded copy from the manager or by the
     * service's own instance when both describe the same playlist.
     */
    private Playlist playlist;
    private PlaylistLoader pendingTask;

    /**
     * These views are found lazily and cached. onStop clears titleView and seekBar so they are
     * looked up again after a restart. statusText mirrors the title text even when the view is
     * missing.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private String statusText;

    private View expandingView;

    /**
     * The refresh menu item exists only after onCreateOptionsMenu. refreshAnimating records a
     * spinner requested before that point, and needRefreshAction decides whether the item is shown
     * at all.
     */
    private MenuItem refreshItem;
    private boolean refreshAnimating;
    private boolean needRefreshAction;

    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * The system-sound request waiting for a permission, or -1 when there is none. Codes 1, 2 and
     * 3 stand for ringtone, notification and alarm, matching the context menu groups.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;

    private int toolbarColor;

    private PlayerType playerType = PlayerType.STREAM;

    private Toast toast = null;

    /**
     * Default tints, used until applyToolbarTheme derives both colours from the toolbar theme.
     */
    private int highlightColor = 0xdfffffff;
    private int iconColor = 0xdfffffff;

    /**
     * serviceBound is set by the connection callback. serviceBinding marks a bind already in
     * flight, so onStart and playTrackAt do not bind twice.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * Feature switches for the context menu and the share action. Each is checked both when the
     * menu is built and when an item is selected.
     */
    private boolean contextRingtoneEnabled = true;
    private boolean contextNotificationEnabled = true;
    private boolean contextAlarmEnabled = true;
    private boolean contextShareEnabled = true;
    private boolean shareMenuEnabled = true;

    private AudioCacheService cacheService;
    private boolean cacheBound;

    /**
     * Null until playerConnection connects and set back to null in onDestroy, so every use checks
     * for null first.
     */
    private AudioService audioService;
    private boolean blinkVisible = false;

    /**
     * Created with the activity, so posted runnables run on the thread the activity was built on;
     * showTrackInfo and the info callbacks post dialog work through it.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;

    /**
     * Row to play on start, taken from the AutoPlayTrack intent extra; -1 means none. It takes
     * priority over autoPlayPending and is cleared after one attempt.
     */
    private int autoPlayTrack = -1;

    /**
     * Binding callback for the audio service. On connect it takes the service from the binder,
     * refreshes the controls, shares one playlist object between the activity and the service, and
     * runs any pending autoplay.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            audioService = (AudioService)binder.serviceRef.get();
            serviceBound = true;
            refreshPlaybackUi();
            if (audioService != null  &&  isPlayingCurrentPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }
            // A service with no playlist or an empty one adopts the shown playlist without
            // autoplaying. If it already holds the same playlist, the activity switches to the
            // service's instance so the current index and player state are shared, and the adapter
            // is pointed at it.
            if (playlist != null  &&  audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null  ||  servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                // An explicit track wins over the pending first-track autoplay. As in
                // refreshAdapter, playback starts only when the service is stopped, or paused on
                // another playlist.
                boolean canAutoPlay = audioService.isStopped() ||
                        (audioService.isPaused()  &&  !playlist.isSamePlaylist(audioService.getPlaylist()));
                // For example, a launch with AutoPlayTrack=4 while the service is stopped plays
                // row 4. If the service is busy on this playlist, the request is simply dropped.
                // Either way both autoplay markers are cleared so they fire at most once.
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (canAutoPlay) {
                        playTrackAt(0);
                    }
                    autoPlayPending = false;
                }
            }
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Binding callback for the cache service. Once connected it selects the common cache file and
     * merges in this activity's cache file.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            cacheService = (AudioCacheService)binder.serviceRef.get();
            cacheBound = true;
            cacheService.selectCache("audio_cache.dat");
            cacheService.mergeCache("Audio629694_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // The pending loader is dropped together with the cache binding.
            pendingTask = null;
        }
    };

    // Toggles the current time display while playback is paused
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Builds the share text for one item. The title is followed by a bracket with the non-empty
     * album, artist and year, joined by commas, and remote items get their URL appended. For
     * example, title "Song", album "A", artist "B" and no year give "Song (A, B)". Without a title
     * the URL alone is used. The result is always passed through the listening_to format string.
     */
    private String describeItem(AudioItem item) {
        String trackInfo = "";
        if (item != null) {
            String name = item.title;
            if (name != null && name.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String trackNumber = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasTrackNumber = trackNumber != null && trackNumber.length() > 0;
                if (hasAlbum || hasArtist || hasTrackNumber) {
                    name += " (";
                    if (hasAlbum) {
                        name += album;
                        if (hasArtist) {
                            name += ", " + artist;
                        }
                        if (hasTrackNumber) {
                            name += ", " + trackNumber;
                        }
                    } else {
                        if (hasArtist) {
                            name += artist;
                            if (hasTrackNumber) {
                                name += ", " + trackNumber;
                            }
                        } else {
                            if (hasTrackNumber) {
                                name += trackNumber;
                            }
                        }
                    }
                    name += ")";
                }
                if (item.isRemote()) {
                    if (name.length() > 0) {
                        name += " ";
                    }
                    name += item.url;
                }
                trackInfo = name;
            } else {
                String uri = item.url;
                if (uri != null  && uri.length() > 0) {
                    trackInfo = item.url;
                }
            }
        }
        return getString(R.string.listening_to, trackInfo);
    }

    /**
     * Records the request as pending and then checks the storage write permission. If it is
     * missing, either a rationale dialog or the system prompt follows, and
     * onRequestPermissionsResult finishes the work using the request code as the permission
     * request code. If it is granted, code 1, 2 or 3 is sent straight to setAsRingtone and the
     * pending request is cleared.
     */
    private void handleSetSoundRequest(int requestCode, int itemIndex) {
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // showConfirmDialog attaches this one listener to both buttons, so Cancel
                        // also arrives here and goes through the default branch, which drops the
                        // pending request.
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio629694.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                };
                showConfirmDialog(getString(R.string.file_save_permission_request), listener,
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            switch (requestCode) {
                case 1:
                    setAsRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Asks the manager to load the saved JSON playlist, accepting it only if it is no older than
     * maxAgeMillis. The outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     * onCreate passes 86400000 ms (24 hours), or 0 while the track info dialog is involved.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.rentafen.fayrouz.fai_rouz.Audio629694.PlaylistManager.action.LOAD", null, this, Audio629694_PlaylistManager.class);
        intent.putExtra("com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.FILENAME", "Audio629694_playlist.json");
        intent.putExtra("com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Called when an info fetch finishes. The task references are cleared first, so
     * onSaveInstanceState no longer records a pending fetch. The dialog work is then posted to the
     * handler: progress dialog 3 is removed and dialog 2 is shown. Null or empty metadata gives
     * just the item title. Otherwise the stream's song title is appended after a blank line, and
     * status, listener counts and bitrate lines are filled in. Artist, album and year are cleared
     * and the scroll offset is reset to the top.
     */
    void showTrackInfo(AudioItem item, ShoutcastMetadata metadata) {
        infoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    String shoutcastInfo = "";
                    if (metadata == null  ||  metadata == ShoutcastMetadata.empty()) {
                        trackInfoTitle = item.title;
                    } else {
                        String lineSep = System.getProperty("line.separator");
                        if (metadata.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + lineSep + lineSep + metadata.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        shoutcastInfo =
                                getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSep +
                                        getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + lineSep +
                                        getString(R.string.metadata_peak_listeners, metadata.peakListeners) + lineSep +
                                        getString(R.string.metadata_max_listeners, metadata.maxListeners) + lineSep +
                                        getString(R.string.metadata_bitrate, metadata.bitrate);
                    }
                    trackInfoShoutcast = shoutcastInfo;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);

                    isNewHtml(item.url);
                }
            });
        }
    }

    /**
     * Applies the shuffle mode to the shown playlist and to the service's playlist. The service
     * copy is reshuffled only when its order differs from the freshly shuffled shown list, so a
     * single shared instance is not shuffled twice. The mode is stored under PLAYLIST_MODE and a
     * non-empty message is shown as a toast.
     */
    private void setPlaylistMode(Playlist.ShuffleMode playlistMode, String msg) {
        if (playlist != null) {
            playlist.shuffleMode = playlistMode;
            if (playlistMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = playlistMode;
            if (playlistMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(playlistMode);
        SharedPreferences pref = getModePrefs();
        if (pref != null) {
            SharedPreferences.Editor editor;
            if ((editor = pref.edit()) != null) {
                editor.putString("PLAYLIST_MODE", playlistMode.name());
                editor.commit();
            }
        }
        if (msg != null) {
            if (msg.length() > 0) {
                showToast(msg);
            }
        }
    }

    /**
     * Sequential, and any unknown mode, shows the plain shuffle icon in the inactive colour;
     * SHUFFLE keeps the icon and uses the highlight colour.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode playlistMode) {
        ImageButton imageView = (ImageButton)findViewById(R.id.indicator_shuffle);
        int color = iconColor;
        if (imageView != null) {
            switch (playlistMode) {
                case SEQUENTIAL:
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = iconColor;
                    break;
                case SHUFFLE:
                    color = highlightColor;
                    break;
            }
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * ONE_TRACK swaps in the repeat-one icon. ONE_TRACK and ALL_TRACKS use the highlight tint and
     * OFF uses the inactive tint; the final setColorFilter call decides the colour in every case.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        int color = iconColor;
        if (imageView != null) {
            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = iconColor;
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = highlightColor;
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = highlightColor;
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = iconColor;
                    break;
            }
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the repeat mode on the service, if bound, and on the shown playlist, redraws the
     * indicator and stores the mode under REPEAT_MODE. A non-empty message is shown as a toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences pref = getModePrefs();
        if (pref != null) {
            SharedPreferences.Editor editor;
            if ((editor = pref.edit()) != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (msg != null) {
            if (msg.length() > 0) {
                showToast(msg);
            }
        }
    }

    /**
     * Both buttons report to okListener, which tells them apart by the which argument.
     * cancelListener covers dismissal by back press or an outside touch.
     */
    private void showConfirmDialog(String msg,
                                   DialogInterface.OnClickListener okListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, okListener)
                .setNegativeButton(android.R.string.cancel, okListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Records the pending sound request and asks the user to open the system screen that grants
     * this package permission to modify system settings. That screen is started with request code
     * 50, and onActivityResult resumes the request when the user comes back.
     */
    private void requestWriteSettingsPermission(int requestCode, int itemIndex) {
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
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
        };

        showConfirmDialog(getString(R.string.write_settings_permission_request), listener,
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                });
    }

    /**
     * Transport button handler. Play hands the shown playlist to the service and starts the
     * current index, or index 0 when there is no playlist. Pause and stop only forward the
     * matching service action.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int viewId = v.getId();
            switch (viewId) {
                case R.id.play:
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;

                        int track = playlist != null ? playlist.getCurrentIndex() : 0;
                        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        intent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.TRACK_INDEX", track);
                        intent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.PLAYER_TYPE", 0);
                        startService(intent);

                        analyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                case R.id.pause:
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case R.id.stop:
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case R.id.prev:
                    // When the service is playing this playlist, the service moves to the track.
                    // Otherwise only the shown playlist's cursor moves and the list is redrawn,
                    // without starting playback.
                    if (isPlayingCurrentPlaylist()) {
                        Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                        startService(intent);
                    } else if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.next:
                    if (isPlayingCurrentPlaylist()) {
                        Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(intent);
                    } else if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                // The shuffle button toggles between SEQUENTIAL and SHUFFLE, and any mode other
                // than SEQUENTIAL counts as on.
                case R.id.indicator_shuffle: {
                    Playlist.ShuffleMode mode = getShuffleMode();
                    if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                        setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                }
                break;
                // The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, showing
                // a toast at each step.
                case R.id.indicator_repeat: {
                    Playlist.RepeatMode mode = getRepeatMode();
                    switch (mode) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;
                    }
                }
                break;
            }
        }
    }

    @Override
    public final void onTrackClick(int position) {
        if (position < 0)  {
            return;
        }
        playTrackAt(position);
        analyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem item = playlist.getItem(position);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(6, position, 0,  R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if (contextRingtoneEnabled  && isTelephonyAvailable()) {
                    menu.add(1, position, 0,  R.string.audio_context_menu_ringtone);
                }
                if (contextNotificationEnabled) {
                    menu.add(2, position, 0,  R.string.audio_context_menu_notification_sound);
                }
                if (contextAlarmEnabled) {
                    menu.add(3, position, 0,  R.string.audio_context_menu_alarm_sound);
                }
                if (contextShareEnabled) {
                    menu.add(4, position, 0, R.string.audio_context_menu_share);
                }
                if (item != null && item.isCacheable()) {
                    menu.add(12, position, 0, R.string.audio_context_menu_download);
                    menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                    menu.add(19, position, 0, R.string.audio_context_menu_delete_from_cache);
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        int itemIndex = item.getItemId();
        if (itemIndex == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            // Sound requests check the system-settings write permission first, which only applies
            // from Android 6 on, and then go through handleSetSoundRequest for the storage
            // permission.
            case 1:
                if (contextRingtoneEnabled) {
                    if (canWriteSettings()) {
                        handleSetSoundRequest(1, itemIndex);
                    } else {
                        requestWriteSettingsPermission(1, itemIndex);
                    }
                }
                break;
            case 2:
                if (contextNotificationEnabled) {
                    if (canWriteSettings()) {
                        handleSetSoundRequest(2, itemIndex);
                    } else {
                        requestWriteSettingsPermission(2, itemIndex);
                    }
                }
                break;
            case 3:
                if (contextAlarmEnabled) {
                    if (canWriteSettings()) {
                        handleSetSoundRequest(3, itemIndex);
                    } else {
                        requestWriteSettingsPermission(3, itemIndex);
                    }
                }
                break;
            // Shares the row's description as plain text, or the app name when the description is
            // empty. A missing playlist or item shows an error toast and nothing is sent.
            case 4:
                if (contextShareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemIndex);
                        if (audioItem != null) {
                            String trackInfo = describeItem(audioItem);
                            if (trackInfo.length() == 0) {
                                trackInfo = getString(R.string.listening_to,
                                        AppInfo.getAppName(this, appNameResId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, trackInfo);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            // Stores the item and opens progress dialog 3; its onPrepareDialog starts the actual
            // fetch.
            case 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null) {
                        pendingTrackInfoItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            case 11:
                // Download the track and play it once it is cached
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        // Two separate request codes keep the play PendingIntent and the
                        // playlist-load PendingIntent distinct, so neither replaces the other.
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;

                        Intent autoplayIntent = new Intent("com.rentafen.fayrouz.fai_rouz.audio.action.PLAY", null, this,
                                AudioService.class);
                        autoplayIntent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.TRACK_INDEX", itemIndex);
                        autoplayIntent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            autoplayIntent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        autoplayIntent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio629694_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            autoplayIntent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.TITLE", title);
                        }
                        // The play intent carries the row index, playlist id, manager action
                        // prefix, title and a pending load intent for the playlist file. The cache
                        // service fires it once the download completes, either directly when bound
                        // or through the DOWNLOAD action when not.
                        Intent requestIntent = Audio629694_PlaylistManager.newLoadIntent(this, "Audio629694_playlist.json");
                        PendingIntent intentLoad = PendingIntent.getService(this, RequestCodes.next(),
                                requestIntent, 0);
                        autoplayIntent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.PLAYLIST_LOAD_INTENT", intentLoad);
                        PendingIntent playIntent = PendingIntent.getService(this, requestCode, autoplayIntent, 0);

                        if (playIntent != null) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.url, false, true, playIntent);
                            } else {
                                Intent intent = new Intent("com.rentafen.fayrouz.fai_rouz.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.FROM_URI", audioItem.url);
                                intent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.AUTOPLAY", true);
                                intent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.AUTOPLAY_INTENT", playIntent);
                                startService(intent);
                            }
                            analyticsEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Downloads without autoplay, either directly or through the DOWNLOAD intent with
            // AUTOPLAY false when the cache service is not bound. Live streams and non-cacheable
            // items are skipped.
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        if (cacheService == null) {
                            Intent intent = new Intent("com.rentafen.fayrouz.fai_rouz.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.FROM_URI", audioItem.url);
                            intent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.AUTOPLAY", false);
                            startService(intent);
                        } else {
                            cacheService.startDownload(audioItem.url);
                        }
                    }
                }
                break;
            // A download can only be cancelled while the cache service is bound.
            case 13:
                if (playlist != null) {
                    if (cacheService != null) {
                        AudioItem audioItem = playlist.getItem(itemIndex);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.url);
                        }
                    }
                }
                break;
            case 14:
            case 15:
                playTrackAt(itemIndex);
                analyticsEventName();
                getActivityTitleForAnalytics();
                break;
            // Pause and stop act only when this row is the current track of the playlist the
            // service holds, so they cannot affect a different playlist.
            case 16:
                if ((audioService != null) && (playlist != null) &&
                        (playlist.isSamePlaylist(audioService.getPlaylist())) && playlist.isCurrentIndex(itemIndex)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case 17:
                if ((audioService != null) && (playlist != null) &&
                        (playlist.isSamePlaylist(audioService.getPlaylist())) && playlist.isCurrentIndex(itemIndex)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            // Restarts the track from the beginning. For the track the service is on, the player
            // seeks to 0 and the cached progress is reset; for any other row only the cached
            // progress is reset, which requires the cache service. The list is redrawn only if
            // something changed.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean streamRestarted = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUrl(itemIndex), 0);
                        }
                        streamRestarted = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUrl(itemIndex), 0);
                        streamRestarted = true;
                    }
                    if (streamRestarted) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the item's cached file, using the DELETE intent when the cache service is
            // not bound.
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null) {
                        if (cacheService == null) {
                            Intent intent = new Intent("com.rentafen.fayrouz.fai_rouz.AudioCache.action.DELETE", null, getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.FROM_URI", audioItem.url);
                            startService(intent);
                        } else {
                            cacheService.deleteFromCache(audioItem.url);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Builds the analytics event name, "audio_event".
     */
    private static String analyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Gives the label used in error toasts for a RingtoneManager type. Any type other than alarm,
     * notification or ringtone throws IllegalArgumentException.
     */
    private String ringtoneTypeName(int ringtoneType) {
        int resId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resId);
    }

    private boolean isTelephonyAvailable() {
        // A missing TelephonyManager counts as available; only a phone type of NONE reports no
        // telephony.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Validates the request and hands it to SetRingtoneService with the item, the playlist folder
     * and the sound type. It refuses when external storage is not mounted, when the index is
     * invalid, for live streams, and for ringtones on devices without telephony, showing a toast
     * each time.
     */
    private void setAsRingtone(int itemIndex, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                boolean enabled = playlist.isValidIndex(itemIndex);
                if (enabled) {
                    item = playlist.getItem(itemIndex);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else {
                        if (!isTelephonyAvailable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent locatingIntent = new Intent(this, SetRingtoneService.class);
                            locatingIntent.putExtra("com.rentafen.fayrouz.fai_rouz.SetRingtoneService.AUDIO_ITEM", item);
                            locatingIntent.putExtra("com.rentafen.fayrouz.fai_rouz.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            locatingIntent.putExtra("com.rentafen.fayrouz.fai_rouz.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(locatingIntent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The time views are found lazily, so calls made before the layout exists, or after onStop, do
     * nothing harmful.
     */
    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    private void setTrackTitle(String title) {
        // statusText is updated even when no view is found, so later comparisons and saved state
        // still see the intended title.
        statusText = title;
        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Moves the playlist cursor, then reads the item through the adapter. Without an adapter or a
     * service nothing plays. The service adopts the shown playlist and receives a play intent for
     * the position. titleView is cleared so it is looked up again. If the service is not bound
     * yet, the same intent is used to bind it, and onServiceConnected refreshes the controls.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);

                // New service, or starting new track
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.TRACK_INDEX", position);
                startService(intent);
                titleView = null;
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    refreshPlaybackUi();
                }
            }
        }
    }

    /**
     * Registers a placeholder playlist with the manager, carrying the path, modes and owning
     * class, and then sends the resource arrays to expand. The manager saves the result afterwards
     * and answers with PLAYLIST_EXPANDED or ERROR, where the spinner started here is stopped.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.rentafen.fayrouz.fai_rouz.Audio629694.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio629694_PlaylistManager.class);
        
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio629694/playlist_25";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio629694_PlaylistManager.setLastPlaylist(expander.build());
        
        intent.putExtra("com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.FILES_RES_ID", R.array.Audio629694_track_files);
        intent.putExtra("com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio629694_track_titles);
        intent.putExtra("com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio629694_track_descriptions);
        intent.putExtra("com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio629694_track_types);
        intent.putExtra("com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.FILENAME", "Audio629694_playlist.json");
        intent.putExtra("com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use or points the existing one at the current playlist, then
     * restores the saved scroll position. If a service is bound it also runs a pending autoplay,
     * using the same rule as onServiceConnected: play when the service is stopped, or paused on
     * another playlist. For example, autoPlayTrack 2 with a stopped service plays row 2, and both
     * markers are then cleared.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter == null) {
            PlaylistAdapter adapter2 = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio629694);
            recyclerView.setAdapter(adapter2);
        } else {
            PlaylistAdapter adapter2 = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter2 != null) {
                adapter2.setPlaylist(playlist);
            }
        }
        restoreListPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused()  &&  !samePlaylist)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else {
                if (autoPlayPending) {
                    boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                        playTrackAt(0);
                    }
                    autoPlayPending = false;
                }
            }
        }
    }

    /**
     * Private preference file holding REPEAT_MODE and PLAYLIST_MODE.
     */
    private SharedPreferences getModePrefs() {
        return getSharedPreferences("com.rentafen.fayrouz.fai_rouz.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Preferences come first, and loadRepeatMode returns a value whenever they are readable,
     * defaulting to OFF. The playlist, then the service, then OFF are used only when preferences
     * are unavailable.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else {
                if (audioService != null) {
                    repeatMode = audioService.getRepeatMode();
                } else {
                    repeatMode = Playlist.RepeatMode.OFF;
                }
            }
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    shuffleMode = audioService.getShuffleMode();
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return shuffleMode;
    }

    /**
     * The stored string must name a RepeatMode constant, because valueOf throws otherwise. A
     * missing key yields OFF.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences pref = getModePrefs();
        if (pref != null) {
            String name = pref.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(name);
        }
        return repeatMode;
    }

    /**
     * Same rule as loadRepeatMode: a missing key yields SEQUENTIAL and any unknown name throws.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences pref = getModePrefs();
        if (pref != null) {
            String name = pref.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(name);
        }
        return shuffleMode;
    }

    /**
     * Reads listIndex from the activity's own preferences and scrolls there. The default is 0, the
     * top of the list.
     */
    private void restoreListPosition() {
        SharedPreferences pref = getPreferences(MODE_PRIVATE);
        if (pref != null) {
            int index = pref.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Stores the first fully visible row, with NO_POSITION stored as 0, along with the playlist's
     * player state and current index.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }

            SharedPreferences pref = getPreferences(MODE_PRIVATE);
            if (pref != null) {
                SharedPreferences.Editor editor = pref.edit();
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

    /**
     * False when the service or the playlist is missing. Many UI updates use it to ignore playback
     * that belongs to another playlist.
     */
    private boolean isPlayingCurrentPlaylist() {
        boolean playing = false;
        if (audioService != null && playlist != null) {
            playing = playlist.isSamePlaylist(audioService.getPlaylist());
        }
        return playing;
    }

    /**
     * Before Android 6 the system-settings permission is granted at install time, so only newer
     * versions need the runtime check.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * True only for a non-null value that differs from lastHtml.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastHtml);
    }

    /**
     * Before the menu exists, the request is remembered in refreshAnimating and replayed by
     * onCreateOptionsMenu; once the item exists a ProgressBar replaces its icon.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, new ProgressBar(this));
            refreshAnimating = false;
        } else {
            refreshAnimating = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, null);
        }
        refreshAnimating = false;
    }


    /**
     * Brings the controls up to date with the service. The seek bar is looked up again each time
     * because onStop clears it. When the service holds this playlist, the bar is enabled and sized
     * to the duration, the time labels are filled, progressUpdater is scheduled while playing and
     * a seek listener is installed. Otherwise every control is reset to the no-track state.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null  &&  isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The now-playing text replaces the title only when there is no title yet or
                    // it is the no-track placeholder.
                    if (titleView == null || statusText == null  ||  (statusText != null && statusText.equals(getString(R.string.no_track)))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    // -1 stands for an unknown position or duration, and each is shown as 0:00.
                    int currentPos = audioService.getCurrentPosition();

                    // display current position
                    if (currentPos != -1) {
                        seekBar.setProgress(currentPos);
                        setCurrentTime(TimeFormatter.format(currentPos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    // display track length
                    int totalLen = audioService.getDuration();
                    if (totalLen != -1) {
                        setTotalTime(TimeFormatter.format(totalLen));
                    } else {
                        setTotalTime("0:00");
                    }

                    // update progress
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags reach the service. The setProgress calls made by the
                        // updater and the receivers arrive with fromUser false, so they do not
                        // seek again.
                        if (fromUser  &&  audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }
                    public final void onStartTrackingTouch(SeekBar seekBar) {

                    }
                    public final void onStopTrackingTouch(SeekBar seekBar) {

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
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Playing counts only for this playlist. Exactly one of play and pause is visible, and the
        // other is set to GONE.
        playing = playing && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * A colour of -1 means the toolbar theme's primary colour is used, when the theme attribute
     * resolves. The shuffle and repeat icons get an inactive variant of the highlight colour; the
     * transport buttons and time labels get the highlight colour itself.
     */
    private void applyToolbarTheme(int color) {
        if (color == -1) {
            int themeAttribute = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeAttribute != 0) {
                highlightColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeStyle(this, themeAttribute));
            }
        } else {
            highlightColor = color;
        }
        iconColor = highlightColor;
        int themeAttribute = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeAttribute != 0) {
            iconColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemeStyle(this, themeAttribute), highlightColor);
        }

        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(highlightColor);
        }
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(highlightColor);
        }
        imageView = (ImageView)findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(highlightColor);
        }
    }

    private void stopBlinking() {
        // Only runs once the time view has been found. It forces the view visible, because the
        // blink may have stopped in its hidden phase.
        if (blinker != null) {
            if (currentTimeView != null) {
                blinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    protected void setContentView() {
        // Inflates the shared audio_main layout, whose music_controls stub onCreate fills.
        this.setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio629694_activity_title);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static helper for the material style.
        return sParentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onToolbarSwatchReady(int requestedColor, int primaryColor) {
        if (requestedColor != -1) {
            toolbarColor = requestedColor;
            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(primaryColor);
    }


    /**
     * Updates the seek bar and current time and reposts itself every second while the service is
     * playing. The chain ends as soon as playback pauses or stops, and refreshPlaybackUi starts it
     * again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPos = audioService.getCurrentPosition();
                    if (currentPos != -1) {
                        seekBar.setProgress(currentPos);
                        setCurrentTime(TimeFormatter.format(currentPos));
                    } else {
                        seekBar.setProgress(currentPos);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * The intent carries only the file name, so the playlist object is passed through
     * setLastPlaylist, which has to happen before the service is started.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.rentafen.fayrouz.fai_rouz.Audio629694.PlaylistManager.action.SAVE", null, this, Audio629694_PlaylistManager.class);
        intent.putExtra("com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.FILENAME", "Audio629694_playlist.json");
        Audio629694_PlaylistManager.setLastPlaylist(playlist);
        startService(intent);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshAnimating) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                MenuItem subItem = subMenu.findItem(( mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on ));
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int subMenuId = R.id.repeat_mode_off;
                switch (mode) {
                    case OFF:
                        subMenuId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        subMenuId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        subMenuId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem subItem = subMenu.findItem(subMenuId);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            case R.id.refresh:
                saveListState();
                expandPlaylist();
                analyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // The share text prefers the service's now-playing text plus the stream URL for remote
            // items. Without a loaded track it falls back to the current playlist item, and
            // finally to the app name.
            case R.id.share: {
                String trackInfo = "";
                if (audioService != null && audioService.hasTrack()) {
                    String loadedTitle = audioService.getNowPlayingText();
                    if (loadedTitle != null && loadedTitle.length() > 0 && !loadedTitle.equals(getString(R.string.no_track))) {
                        trackInfo = getString(R.string.listening_to, loadedTitle);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        if (audioItem.isRemote()) {
                            String streamUri = audioItem.url;
                            if (trackInfo.length() > 0) {
                                trackInfo = trackInfo + " ";
                            }
                            trackInfo = trackInfo + streamUri;
                        }
                    }
                }  else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        trackInfo = describeItem(playlist.getCurrentItem());
                    }
                }
                if (trackInfo.length() == 0) {
                    trackInfo = getString(R.string.listening_to,
                            AppInfo.getAppName(this, appNameResId));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, trackInfo);
                startActivity(shareIntent);
                handled = true;
            }

        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 2: //  TrackInfo dialog
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int i) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case 3: //  TrackInfo progress dialog
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingTrackInfoItem = null;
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

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2: // TrackInfo
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }
                    View view = trackInfoView.findViewById(R.id.artist_heading);
                    View view2 = trackInfoView.findViewById(R.id.artist_line);
                    TextView textView2 = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (view2 != null) {
                            view2.setVisibility(View.VISIBLE);
                        }
                        if (textView2 != null) {
                            textView2.setText(trackInfoArtist);
                            textView2.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (view2 != null) {
                            view2.setVisibility(View.GONE);
                        }
                        if (textView2 != null) {
                            textView2.setVisibility(View.GONE);
                        }
                    }
                    view = trackInfoView.findViewById(R.id.album_heading);
                    view2 = trackInfoView.findViewById(R.id.album_line);
                    TextView textView3 = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (view2 != null) {
                            view2.setVisibility(View.VISIBLE);
                        }
                        if (textView3 != null) {
                            textView3.setText(trackInfoAlbum);
                            textView3.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (view2 != null) {
                            view2.setVisibility(View.GONE);
                        }
                        if (textView3 != null) {
                            textView3.setVisibility(View.GONE);
                        }
                    }
                    view = trackInfoView.findViewById(R.id.year_heading);
                    view2 = trackInfoView.findViewById(R.id.year_line);
                    TextView textView4 = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (view2 != null) {
                            view2.setVisibility(View.VISIBLE);
                        }
                        if (textView4 != null) {
                            textView4.setText(trackInfoYear);
                            textView4.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (view2 != null) {
                            view2.setVisibility(View.GONE);
                        }
                        if (textView4 != null) {
                            textView4.setVisibility(View.GONE);
                        }
                    }
                    view = trackInfoView.findViewById(R.id.shoutcast_heading);
                    view2 = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView textView5 = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (view2 != null) {
                            view2.setVisibility(View.VISIBLE);
                        }
                        if (textView5 != null) {
                            textView5.setText(trackInfoShoutcast);
                            textView5.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (view2 != null) {
                            view2.setVisibility(View.GONE);
                        }
                        if (textView5 != null) {
                            textView5.setVisibility(View.GONE);
                        }
                    }
                    final View dialogView = trackInfoView;
                    view = trackInfoView.findViewById(R.id.description_heading);
                    view2 = trackInfoView.findViewById(R.id.description_line);
                    TextView textView6 = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (view2 != null) {
                            view2.setVisibility(View.VISIBLE);
                        }
                        if (textView6 != null) {
                            textView6.setText(trackInfoDescription);
                            textView6.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) dialogView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after layout, when the
                                // description's height is known.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (view2 != null) {
                            view2.setVisibility(View.GONE);
                        }
                        if (textView6 != null) {
                            textView6.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case 3: // Getting TrackInfo
                if (pendingTrackInfoItem != null) {
                    final AudioItem audioItem = pendingTrackInfoItem;
                    // Live streams are queried only when their URL differs from lastHtml;
                    // otherwise empty metadata is shown at once.
                    if (audioItem.type.isLiveStream()) {
                        if (isNewHtml(audioItem.url)) {
                            pendingTrackInfoItem = audioItem;
                            StreamInfoTask2.DownloadListener listener = new Audio629694TrackDownloadListener(this, audioItem);
                            StreamInfoTask2 streamInfoTask = new StreamInfoTask2(listener);
                            infoTask = streamInfoTask;
                            streamInfoTask.execute(new String[]{audioItem.url});
                        } else {
                            showTrackInfo(audioItem, ShoutcastMetadata.empty());
                        }
                    } else {
                        pendingTrackInfoItem = audioItem;

                        TrackInfoCallback listener = new Audio629694TrackInfoLoadedCallback(this, audioItem);
                        // Bundled assets are opened under the playlist folder when there is one.
                        // For example, folder "f" and url "a.mp3" open "f/a.mp3". If opening
                        // fails, the fetch is abandoned and a runnable posted to the handler shows
                        // what the item already has. Other items are read from their URL.
                        if (audioItem.isAsset()) {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                            infoTask = assetInfoTask;
                            try {
                                String assetFile = audioItem.url;
                                String folder = playlist != null ? playlist.folder : null;
                                String assetPath;
                                if (folder == null || "".equals(folder))
                                    assetPath = assetFile;
                                else
                                    assetPath = folder + "/" + assetFile;
                                assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                infoTask = null;
                                pendingTrackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Audio629694ShowTrackInfoRunnable(this, audioItem));
                                }
                            }
                        } else {
                            StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
                            infoTask = streamInfoTask;
                            streamInfoTask.execute(new String[]{audioItem.url});
                        }
                    }
                } else {
                    if (handler != null) {
                        handler.post(new Audio629694TrackInfoErrorRunnable(this));
                    }
                }
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Brings the screen back in step with the manager: an EXPANDED status expands again, and a
     * SAVED status reloads the file if it is less than 24 hours old.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio629694_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000);
            }
        }
    }

    @Override
    public void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // Bind to the audio service
            Intent serviceIntent = new Intent("com.rentafen.fayrouz.fai_rouz.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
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
            IntentFilter filter = new IntentFilter("com.rentafen.fayrouz.fai_rouz.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.rentafen.fayrouz.fai_rouz.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.rentafen.fayrouz.fai_rouz.Audio629694.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.rentafen.fayrouz.fai_rouz.Audio629694.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.rentafen.fayrouz.fai_rouz.Audio629694.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.rentafen.fayrouz.fai_rouz.Audio629694.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.rentafen.fayrouz.fai_rouz.Audio629694.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.rentafen.fayrouz.fai_rouz.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.rentafen.fayrouz.fai_rouz.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.rentafen.fayrouz.fai_rouz.AudioCache.broadcast.DELETED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(cacheReceiver, filter);
        }
        refreshPlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();
        // The activity is about to become hidden.
        if (playlistExpandable && !Audio629694_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        titleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    public void onSaveInstanceState(Bundle savedState) {
        super.onSaveInstanceState(savedState);
        if (pendingTrackInfoItem != null) {
            savedState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        savedState.putString("LastBad7Html", lastHtml);
        savedState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View view = trackInfoView.findViewById(R.id.scrollview);
                if (view != null) {
                    trackInfoScrollY = view.getScrollY();
                    savedState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        savedState.putString("TrackInfoTitle", trackInfoTitle);
        savedState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedState.putString("TrackInfoArtist", trackInfoArtist);
        savedState.putString("TrackInfoYear", trackInfoYear);
        savedState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedState.putString("TrackInfoDescription", trackInfoDescription);
        savedState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        savedState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedState) {
        super.onRestoreInstanceState(savedState);
    }

    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio629694_activity_title);

        // The controls layout is inflated into the stub; if inflation yields nothing, the stub is
        // hidden.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View control = stub.inflate();
            if (control == null) {
                stub.setVisibility(View.GONE);
            }
        }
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
        ImageButton imageButton = (ImageButton)findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton)findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        // The RecyclerView is required, because this and many other methods use it without a null
        // check.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameResId == -1) {
            appNameResId = AppInfo.getAppNameResId(this);
        }

        boolean recoveringTrackInfo = false;
        // Restores the dialog, title and spinner state. A pending info item marks
        // recoveringTrackInfo, which makes the playlist load accept only a fresh file.
        if (savedState != null) {
            boolean loadedShowingTrackInfo = savedState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = loadedShowingTrackInfo;
            lastHtml = savedState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem)savedState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                // An info task was pending
                recoveringTrackInfo = true;
            }
            trackInfoTitle = savedState.getString("TrackInfoTitle");
            trackInfoAlbum = savedState.getString("TrackInfoAlbum");
            trackInfoArtist = savedState.getString("TrackInfoArtist");
            trackInfoYear = savedState.getString("TrackInfoYear");
            trackInfoShoutcast = savedState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedState.getString("TrackInfoDescription");
            trackInfoScrollY = savedState.getInt("TrackInfoScrollY", 0);
            statusText = savedState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshAnimating = savedState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedState.getBoolean("NeedRefreshAction");
            // Needed in onStop() and onRestart()
            playlistExpandable = savedState.getBoolean("PlaylistIsExpandable");
        }
        boolean fromNotification = false;
        Intent startIntent = getIntent();
        if (startIntent != null) {
            autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = startIntent.getBooleanExtra("fromNotification", false);
        }
        // Autoplay is armed only on a fresh launch, so recreation and notification taps leave the
        // current playback alone.
        autoPlayPending = savedState == null && !fromNotification; // Do not autoplay after orientation change, or user click notification
        {
            // With the manager idle, an expandable playlist is loaded from its saved file and the
            // refresh action is enabled; otherwise the playlist is built right away from the
            // resource arrays and shown.
            if (!Audio629694_PlaylistManager.isLoadingOrExpanding(this)) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio629694_track_types, R.array.Audio629694_track_files);
                if (playlistExpandable) {
                    needRefreshAction = true;
                    // Get the playlist from manager
                    loadPlaylist(!showingTrackInfo  &&  !recoveringTrackInfo ? 86400000 : 0);
                } else {
                    // Playlist is not expandable
                    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                    expander.path = "Audio629694/playlist_25";
                    expander = expander.withResources(this, R.array.Audio629694_track_files,
                            R.array.Audio629694_track_titles, R.array.Audio629694_track_descriptions,
                            R.array.Audio629694_track_types);
                    expander.loadMode = Playlist.LoadMode.AUTOMATIC;
                    expander.shuffleMode = getShuffleMode();
                    expander.repeatMode = getRepeatMode();
                    expander.ownerClassName = getClass().getName();
                    // Populate the adapter
                    playlist = expander.build();
                    refreshAdapter();
                }
            } else {
                // During an ongoing load or expansion, a fresh start still decides whether the
                // playlist is expandable; a recreated one keeps the restored flags. Only an
                // expansion starts the spinner.
                if (savedState == null) {
                    playlistExpandable = Playlist.isExpandable(this, R.array.Audio629694_track_types, R.array.Audio629694_track_files);
                    needRefreshAction = playlistExpandable;
                }
                // A load or expansion is currently in progress.
                if (Audio629694_PlaylistManager.isExpanding(this)) {
                    startRefreshAnimation();
                }
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, contentAdLayout);
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        applyToolbarTheme(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, contentAdLayout);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1  &&  pendingItemIndex != -1) {
                    handleSetSoundRequest(pendingRequestCode, pendingItemIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saves the scroll position and player state whenever the screen loses focus.
        saveListState();
        retainingConfig = false;
    }

    /**
     * Reuses one Toast, so a new message updates the same toast instead of creating another. Null
     * or empty messages are ignored.
     */
    private void showToast(String msg) {
        if (msg != null) {
            if (msg.length() > 0) {
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(msg);
                    toast.show();
                }
            }
        }
    }

}
