/*
 * Shows one fixed audio playlist in a RecyclerView and keeps a bar of play, pause, previous, next,
 * shuffle, repeat and seek controls in step with a bound AudioService. The playlist is built
 * straight from the track string arrays, or, when those are expandable, loaded or expanded by the
 * playlist manager service, whose results arrive as local broadcasts and replace the shown list.
 * onStart binds the audio and cache services and registers four local receivers, and onStop undoes
 * each step, so every service-dependent path first checks the service fields. Shuffle and repeat
 * are saved in shared preferences and applied to both the shown playlist and the service's
 * playlist. Row context menus set ringtones after permission checks, share, cache, rewind or
 * delete tracks, and open a track-info dialog filled by background tasks.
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

/**
 * Acts as the view click listener for the control bar and as PlaylistAdapter's row-click and
 * row-context-menu listener, so taps from the buttons and from every row arrive in this one
 * instance and work on the same playlist and service fields.
 */
public class Audio629695 extends AndromoActivity
  implements View.OnClickListener,
             PlaylistAdapter.TrackClickListener,
             PlaylistAdapter.ContextMenuListener {

  // Static Fields

  private static boolean          autoStartEnabled = true;
  /**
   * Static, so all instances share it; it is used only by isParentReachable, which checks
   * reachability against the "material" key.
   */
  private static AndromoActivity.ActivityHelper
                                  themeHelper      = new AndromoActivity.ActivityHelper();

  /**
   * -1 means the name resource has not been looked up yet; onCreate fills it once, and both share
   * actions pass it to AppInfo.getAppName to build the fallback share text.
   */
  int appNameResId = -1;

  // Constants

  private static final String     PLAYLIST_PREFS_NAME    = "com.rentafen.fayrouz.fai_rouz.AudioActivity";
  /**
   * Keys inside the PLAYLIST_PREFS_NAME preferences file. Modes are stored as enum names and read
   * back with valueOf, so renaming an enum constant makes a previously stored name throw
   * IllegalArgumentException on the next read.
   */
  private static final String     PLAYLIST_MODE_KEY      = "PLAYLIST_MODE";
  private static final String     REPEAT_MODE_KEY        = "REPEAT_MODE";
  /**
   * Bundle keys for the track-info dialog text, its scroll offset and the title text;
   * onSaveInstanceState writes them and onCreate reads the same keys back.
   */
  private static final String     STATUS_TEXT_KEY        = "StatusText";
  private static final String     TRACK_INFO_ALBUM_KEY   = "TrackInfoAlbum";
  private static final String     TRACK_INFO_ARTIST_KEY  = "TrackInfoArtist";
  private static final String     TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
  private static final String     TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
  private static final String     TRACK_INFO_SCROLLY_KEY = "TrackInfoScrollY";
  private static final String     TRACK_INFO_TITLE_KEY   = "TrackInfoTitle";
  private static final String     TRACK_INFO_YEAR_KEY    = "TrackInfoYear";

  // Members

  private final Handler           handler         = new Handler();
  /**
   * Set in onCreate. Every receiver here registers and unregisters through this
   * LocalBroadcastManager, so they only receive broadcasts sent inside this app's process.
   */
  private LocalBroadcastManager   broadcastManager;
  /**
   * Cancelled and cleared in onStop so a sync never outlives the started state.
   */
  private CacheSyncTask           cacheSyncTask;
  private PlaylistLoader          cacheTask;
  /**
   * The list this screen shows. It is replaced as a whole when the manager reports a loaded or
   * expanded playlist, and swapped for the service's own instance when the service already holds
   * the same playlist, so holding an older reference elsewhere risks working on a stale list.
   */
  private Playlist                playlist;
  private PlayerType              playbackMode       = PlayerType.STREAM;
  /**
   * Compared with a live stream's URL before fetching stream info: an equal URL skips the fetch.
   * It is saved and restored with the instance state.
   */
  volatile String                 lastBadHtml;
  /**
   * Mirror of the text last given to setTrackTitle. Several branches compare it with the no_track
   * string to decide whether the title may be replaced or blanked, so it must change only through
   * setTrackTitle.
   */
  private String                  statusText;
  /**
   * Display rotation recorded in onCreate; -1 until then.
   */
  private int                     lastRotation       = -1;
  /**
   * Row index from the launching intent's AutoPlayTrack extra, or -1. Whichever of
   * onServiceConnected and refreshPlaylistView first has both a playlist and a service uses it
   * once and resets it to -1.
   */
  private int                     autoPlayTrack      = -1;
  /**
   * True when the track resources need expanding through the playlist manager. It decides whether
   * onStop saves the playlist file and whether onRestart reloads or re-expands it, and it survives
   * restarts through the saved state.
   */
  private boolean                 playlistExpandable;
  /**
   * True only for a fresh launch that did not come from the playback notification; consumed once,
   * like autoPlayTrack, to start row 0.
   */
  private boolean                 autoPlayOnStart;
  /**
   * Set when the activity hands over a non-configuration instance and cleared again in onPause.
   */
  private boolean                 retainingInstance;
  /**
   * Ringtone request type (1 ringtone, 2 notification sound, 3 alarm) and the row it applies to,
   * held while a permission prompt or the system settings screen is open. Both are -1 when nothing
   * is pending, and every outcome path resets them.
   */
  private int                     pendingRequestType = -1;
  private int                     pendingTrackIndex  = -1;
  /**
   * Starting tints; applyToolbarColors replaces both. controlColor tints the buttons, title and
   * times; indicatorColor tints the shuffle and repeat icons while their mode is off.
   */
  private int                     indicatorColor     = 0xDFFFFFFF;
  private int                     controlColor       = 0xDFFFFFFF;
  private int                     toolbarColor;
  /**
   * Current blink phase of the time label, flipped by statusBlinker on each tick.
   */
  private boolean                 timeHidden         = false;

  // Fields

  protected RecyclerView          recyclerView;
  /**
   * Used to save the first fully visible row in saveListPosition and to scroll back to it in
   * restoreListPosition.
   */
  protected LinearLayoutManager   layoutManager;
  /**
   * True while the track-info dialog is showing. Its OK and cancel handlers clear it, and it is
   * saved so a recreated activity refills the dialog in onPrepareDialog.
   */
  boolean                         showingTrackInfo;
  /**
   * Track-info dialog text filled by setTrackInfo and saved across restarts; an empty or null
   * value hides the matching heading, divider and text in onPrepareDialog.
   */
  String                          trackInfoTitle;
  String                          trackInfoAlbum;
  String                          trackInfoArtist;
  String                          trackInfoYear;
  String                          trackInfoShoutcast;
  String                          trackInfoDescription;
  /**
   * Vertical scroll of the dialog's ScrollView, read in onSaveInstanceState and reapplied by a
   * posted scrollTo when the description is shown.
   */
  int                             trackInfoScrollY;
  /**
   * The running background fetch for track info, if any; it is cancelled when the progress dialog
   * is cancelled and in onDestroy.
   */
  TrackInfoTask                   trackInfoTask;
  /**
   * Row item whose info is being fetched. Non-null means a fetch is in progress; it is saved in
   * onSaveInstanceState so onCreate can treat track info as active after a restart.
   */
  AudioItem                       pendingTrackInfoItem;

  /**
   * Inflated by onCreateDialog; onPrepareDialog and onSaveInstanceState reach the dialog's views
   * through it.
   */
  private View                    trackInfoView;
  /**
   * Null whenever the options menu has no refresh item; startRefreshAnimation then only sets
   * progressPending, which onCreateOptionsMenu replays once the item exists.
   */
  private MenuItem                refreshMenuItem;
  private boolean                 progressPending;
  /**
   * Whether the options menu keeps its refresh item; set when the playlist is expandable and saved
   * across restarts.
   */
  private boolean                 refreshNeeded;
  private ImageButton             pauseButton;
  private ImageButton             playButton;
  private SeekBar                 seekBar;
  /**
   * View lookups cached lazily by the setters below. titleView is cleared after starting a track
   * and in onStop, and updatePlayerControls treats a null titleView as a signal to take the title
   * from the service again.
   */
  private TextView                currentTimeView;
  private TextView                totalTimeView;
  private TextView                titleView;

  // Services

  private AudioService            audioService;
  /**
   * serviceBinding is set before bindService and, like serviceBound, cleared in onStop after
   * unbinding; onStart binds only when both are false, so a bind already in flight is not
   * repeated. serviceBound turns true in onServiceConnected.
   */
  private boolean                 serviceBound       = false;
  private boolean                 serviceBinding     = false;
  private AudioCacheService        cacheService;
  private boolean                  cacheServiceBound;
  /**
   * Each receiver is null while unregistered. onStart creates and registers one only when its
   * field is null, and onStop unregisters and nulls it, so registrations never stack across start
   * and stop cycles.
   */
  private AudioServiceReceiver     audioServiceReceiver;
  private PlaylistManagerReceiver  playlistReceiver;
  private SetRingtoneReceiver      ringtoneReceiver;
  private AudioCacheServiceReceiver cacheReceiver;

  // Blinks the current time while playback is paused
  private BlinkController statusBlinker = new BlinkController(new Runnable() {

    // Each tick flips the current-time label between visible and invisible and records the new
    // phase in timeHidden; stopStatusBlink forces it visible again, so stopping mid-phase cannot
    // leave the time hidden.
    @Override
    public final void run() {
      if(currentTimeView != null) {
        if(timeHidden) {
          currentTimeView.setVisibility(View.VISIBLE);
        }
        else {
          currentTimeView.setVisibility(View.INVISIBLE);
        }
        timeHidden = !timeHidden;
      }
    }
  });

  /**
   * Polls the service once a second while playing: copies the position into the seek bar and time
   * label, then reposts itself on the seek bar only if the service still reports playing, so the
   * loop ends on its own after a pause or stop.
   */
  private Runnable progressUpdater = new Runnable() {

    @Override
    public final void run() {
      if(audioService != null && seekBar != null) {
        int position = audioService.getCurrentPosition();
        // -1 marks a position the service does not know; the label then reads 0:00.
        if(position != -1) {
          seekBar.setProgress(position);
          setCurrentTimeText(TimeFormatter.format(position));
        }
        else {
          seekBar.setProgress(position);
          setCurrentTimeText("0:00");
        }
        if(audioService.isPlaying()) {
          seekBar.postDelayed(progressUpdater, 1000L);
        }
      }
    }
  };

  // Private Classes

  public class AudioServiceReceiver extends BroadcastReceiver {

    /**
     * Handles playback broadcasts from the audio service. Everything is ignored unless the
     * service's playlist is the one shown here, so playback started from another screen leaves
     * this control bar untouched.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if(!isCurrentPlaylistPlaying())
        return;
      if("com.rentafen.fayrouz.fai_rouz.broadcast.STATE_CHANGED".equals(action)) {
        // The state name is parsed with valueOf, so a missing extra throws NullPointerException
        // and an unknown name throws IllegalArgumentException instead of reaching the default
        // branch.
        String stateName = intent.getStringExtra("com.rentafen.fayrouz.fai_rouz.extra.STATE");
        intent.getIntExtra("com.rentafen.fayrouz.fai_rouz.extra.PLAYER_TYPE", 0);
        AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
        switch(state) {
          // While a track prepares the bar shows pause, stops blinking and rewinds the seek bar
          // and time label to zero, before any position is known.
          case Preparing:
            if(audioService != null) {
              setTrackTitle(audioService.getNowPlayingText());
            }
            updatePlayPauseButtons(true);
            stopStatusBlink();
            if(seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTimeText("0:00");
            break;
          // On stop the title is blanked unless it already shows the no_track placeholder, which
          // is left in place.
          case Stopped:
            resetSeekBar();
            updatePlayPauseButtons(false);
            stopStatusBlink();
            if(statusText != null) {
              if(!statusText.equals(getString(R.string.no_track))) {
                setTrackTitle("");
              }
            }
            break;
          // updatePlayerControls reloads duration and position and restarts progressUpdater for
          // the new playback.
          case Playing:
            updatePlayerControls();
            updatePlayPauseButtons(true);
            stopStatusBlink();
            break;
          // A pause shows the play button and starts blinking the time label until the next state
          // change stops it.
          case Paused:
            updatePlayPauseButtons(false);
            startStatusBlink();
            break;
          default:
            break;
        }
        // Update adapter to update play indicators
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if(adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
      else
      if("com.rentafen.fayrouz.fai_rouz.broadcast.POSITION_CHANGED".equals(action)) {
        if(seekBar != null) {
          int position = intent.getIntExtra("com.rentafen.fayrouz.fai_rouz.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);
          setCurrentTimeText(TimeFormatter.format(position));
        }
      }
      else
      if("com.rentafen.fayrouz.fai_rouz.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        // An empty or missing text becomes the no_track placeholder. Otherwise, when the service
        // is stopped and the title shows something other than no_track, the new text is replaced
        // with an empty string, so a stopped player shows no title.
        String text = intent.getStringExtra("com.rentafen.fayrouz.fai_rouz.extra.NOW_PLAYING_TEXT");
        if(text == null || text.length() == 0) {
          text = getString(R.string.no_track);
        }
        else {
          if(audioService != null) {
            if(audioService.getState() == AudioService.PlaybackState.Stopped) {
              if(statusText != null) {
                if(!statusText.equals(getString(R.string.no_track))) {
                  text = "";  // hide title when stopped
                }
              }
            }
          }
        }
        setTrackTitle(text);
      }
      else
      if("com.rentafen.fayrouz.fai_rouz.broadcast.TRACK_CHANGED".equals(action)) {
      }
      else
      if("com.rentafen.fayrouz.fai_rouz.broadcast.ERROR".equals(action)) {
        // A missing error message leaves the current title in place.
        String error = intent.getStringExtra("com.rentafen.fayrouz.fai_rouz.extra.ERROR_MESSAGE");
        if(error != null) {
          setTrackTitle(error);
        }
      }
    }
  }

  // PlaylistManagerReceiver

  public class PlaylistManagerReceiver extends BroadcastReceiver {

    /**
     * Handles results from the playlist manager service. LOADED and EXPANDED both adopt the
     * manager's static loaded playlist, carrying over the current repeat and shuffle modes and
     * syncing it to the service; NOT_LOADED starts an expansion from resources; an expansion error
     * only stops the refresh spinner.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if("com.rentafen.fayrouz.fai_rouz.Audio629695.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Decided before playlist is replaced: the service is later given the new list only if it
        // has no playlist or holds the same playlist as the outgoing one, so playback of a
        // different list is left alone.
        boolean sync = false;
        if(audioService != null) {
          Playlist conflict = audioService.getPlaylist();
          if(conflict == null || conflict.isSamePlaylist(playlist)) {
            sync = true;
          }
        }
        // Read before the swap, since the effective modes can fall back to the outgoing playlist's
        // own modes when no preferences are available.
        Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
        Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();
        Playlist loadedPlaylist = Audio629695_PlaylistManager.getLoadedPlaylist();
        if(loadedPlaylist != null) {
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);
          refreshPlaylistView();
          updateModeIcons();
          // Writes the adopted playlist back to the JSON file through the manager, using the
          // static slot that savePlaylistFile fills.
          savePlaylistFile();
          if(sync) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }
          updatePlayerControls();
          if(audioService != null) {
            // Check if the service still running (it may have stopped on us)
            if(isCurrentPlaylistPlaying()) {
              if(audioService.getState() == AudioService.PlaybackState.Paused) {
                startStatusBlink();
              }
            }
          }
        }
      }
      else
      if("com.rentafen.fayrouz.fai_rouz.Audio629695.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // The manager had no playlist to hand over, so a fresh expansion from the track resources
        // is started.
        expandPlaylist();
      }
      else if("com.rentafen.fayrouz.fai_rouz.Audio629695.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        // Same adoption as the loaded case, but without a separate save here, because the expand
        // request already carries the save-after-expanding flag, and without refreshing the
        // controls.
        boolean sync = false;
        if(audioService != null) {
          Playlist conflict = audioService.getPlaylist();
          if(conflict == null || conflict.isSamePlaylist(playlist)) {
            sync = true;
          }
        }
        Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
        Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();
        Playlist expandedPlaylist = Audio629695_PlaylistManager.getLoadedPlaylist();
        if(expandedPlaylist != null) {
          playlist = expandedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);
          refreshPlaylistView();
          updateModeIcons();
          if(sync) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }
        }
        // Stopped whether or not a playlist came back, so the refresh spinner cannot be left
        // running.
        stopRefreshAnimation();
      }
      else
      if("com.rentafen.fayrouz.fai_rouz.Audio629695.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
      }
      else
      if("com.rentafen.fayrouz.fai_rouz.Audio629695.PlaylistManager.broadcast.ERROR".equals(action)) {
        // The status name is parsed with valueOf like the playback state; only ERROR_EXPANDING
        // changes anything here.
        String statusName = intent.getStringExtra("com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.STATUS");
        if(statusName != null) {
          PlaylistStatus status = PlaylistStatus.valueOf(statusName);
          switch(status) {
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

  // SetRingtoneReceiver

  public class SetRingtoneReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if("com.rentafen.fayrouz.fai_rouz.SetRingtoneService.RINGTONE_SET".equals(action)) {
      }
      else
      if("com.rentafen.fayrouz.fai_rouz.SetRingtoneService.ERROR".equals(action)) {
      }
    }
  }

  // CacheServiceReceiver

  public class AudioCacheServiceReceiver extends BroadcastReceiver {

    /**
     * Every cache broadcast (status change, downloaded, deleted) simply redraws all rows.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
      RecyclerView.Adapter adapter = recyclerView.getAdapter();
      if(adapter != null) {
        adapter.notifyDataSetChanged();
      }
    }
  }

  // CacheSyncTask

  final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {

    /**
     * Must be set before execute; doInBackground reads it without a null check.
     */
    Audio629695 activity;

    @Override
    protected final Boolean doInBackground(Void ... params) {
      boolean dataChanged = false;
      if(activity.playlist != null && activity.cacheService != null) {
        // Storage availability decides whether a cached file counts as present; download
        // permission decides whether queued downloads may start now.
        boolean allowCacheDownloads = NetworkUtils.isStorageAvailable();
        boolean allowQueuedDownloads = NetworkUtils.isDownloadAllowed();
        if(activity.audioService != null) {
          // Use audioService to get the current item
          boolean sameList = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
          // When the service plays another playlist, currentItem is the empty item, so no row here
          // is treated as the playing one.
          AudioItem currentItem = sameList
            ? activity.audioService.getCurrentItem() : AudioItem.empty();
          int count = activity.playlist.size();
          for(int index = 0; index < count; ++index) {
            if(this.isCancelled()) {
              break;
            }
            AudioItem item = activity.playlist.getItem(index);
            if(item != null) {
              String key = item.url;
              boolean isSamePlayingItem = item.isSameTrack(currentItem);
              // Rows without a cache record skip the reconcile steps but can still get a playing
              // or paused state in the block after this one.
              if(activity.cacheService.contains(key)) {
                CacheItem cacheItem = activity.cacheService.getItem(key);
                // A record flagged as downloaded whose file is gone, or whose storage is
                // unavailable, is unflagged.
                if(cacheItem.downloaded) {
                  boolean isCached = (allowCacheDownloads && isFileInCache(activity, cacheItem.fileName));
                  if(!isCached) {
                    // Uncache
                    activity.cacheService.setDownloaded(key, false);
                    dataChanged = true;
                  }
                }
                else
                if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  boolean isCached = (allowCacheDownloads && isFileInCache(activity, cacheItem.fileName));
                  if(isCached) {
                    // Remove and re-cache
                    activity.cacheService.setDownloaded(key, true);
                  }
                  else {
                    // Download was deleted
                    activity.cacheService.setState(key, CacheItem.CacheState.NONE);
                  }
                  dataChanged = true;
                }
                CacheItem.CacheState state = cacheItem.state;
                // Queued downloads start only when downloading is allowed, and never for live
                // streams or items that are not cacheable.
                if(allowQueuedDownloads && state == CacheItem.CacheState.QUEUED) {
                  if(item.isCacheable() && !item.type.isLiveStream()) {
                    activity.cacheService.startDownload(item.url);
                  }
                }
                else
                if(state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                  if(!sameList || !isSamePlayingItem) {
                    activity.cacheService.setState(key, CacheItem.CacheState.STOPPED);
                    dataChanged = true;
                  }
                }
              }
              // The service's current track gets STREAMING or PLAYING while it plays and PAUSED
              // while paused; this runs even for rows with no prior record.
              if(sameList && isSamePlayingItem) {
                if(activity.audioService.isPlaying()) {
                  if(activity.audioService.isStreaming()) {
                    activity.cacheService.setState(key, CacheItem.CacheState.STREAMING);
                  }
                  else {
                    activity.cacheService.setState(key, CacheItem.CacheState.PLAYING);
                  }
                  dataChanged = true;
                }
                else
                if(activity.audioService.isPaused()) {
                  activity.cacheService.setState(key, CacheItem.CacheState.PAUSED);
                  dataChanged = true;
                }
              }
            }
          }
        }
        else {
          // Use activity.playlist to test the current item
          int count = activity.playlist.size();
          // Without a service only file presence is checked. Rows whose record needs no change are
          // skipped with continue, so dataChanged turns true only for rows whose record was
          // actually updated.
          for(int index = 0; index < count; ++index) {
            if(this.isCancelled()) {
              break;
            }
            AudioItem item = activity.playlist.getItem(index);
            if(item != null) {
              String key = item.url;
              if(activity.cacheService.contains(key)) {
                CacheItem cacheItem = activity.cacheService.getItem(key);
                if(cacheItem.downloaded) {
                  boolean isCached = (allowCacheDownloads && isFileInCache(activity, cacheItem.fileName));
                  if(!isCached) {
                    // Uncache
                    activity.cacheService.setDownloaded(key, false);
                  }
                  else {
                    // Ignore this item
                    continue;
                  }
                }
                else
                if(cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                  // Ignore this item
                  continue;
                }
                else {
                  boolean isCached = (allowCacheDownloads && isFileInCache(activity, cacheItem.fileName));
                  if(isCached) {
                    // Remove and re-cache
                    activity.cacheService.setDownloaded(key, true);
                  }
                  else {
                    // Download was deleted
                    activity.cacheService.setState(key, CacheItem.CacheState.NONE);
                  }
                }
                dataChanged = true;
              }
            }
          }
        }
      }
      else
      if(activity.playlist != null) {
        AudioCacheService audioCacheService = activity.cacheService;
      }
      return Boolean.valueOf(dataChanged);
    }

    /**
     * Redraws only when the task was not cancelled and at least one record changed.
     */
    @Override
    protected final void onPostExecute(Boolean dataChanged) {
      if(!this.isCancelled()) {
        if(dataChanged && activity.recyclerView != null) {
          // Update adapter in case the cached state changed
          RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
          if(adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
      }
    }

    @Override
    protected final void onCancelled() {
    }
  }

  // Service Connections

  private ServiceConnection playerConnection = new ServiceConnection() {

    // Runs once bindService connects. It takes the service from the binder, refreshes the controls
    // and resumes blinking if this playlist is paused, then reconciles playlists: an idle service
    // gets this screen's list, a service already holding the same playlist gives this screen its
    // instance (so the adapter shows the service's order and position), and a service playing a
    // different list is left alone. Finally it performs the one pending auto-play.
    @Override
    public final void onServiceConnected(ComponentName className, IBinder service) {
      // Get the bound service instance from the binder
      ServiceBinder binder = (ServiceBinder)service;
      // Later code still checks audioService for null after this, since the binder's reference is
      // read through get().
      audioService = (AudioService)binder.serviceRef.get();
      serviceBound = true;
      // Set up UI for synchronizing with audioService
      updatePlayerControls();
      // Blink the time display if playback is paused
      if(audioService != null) {
        if(isCurrentPlaylistPlaying()) {
          if(audioService.getState() == AudioService.PlaybackState.Paused) {
            startStatusBlink();
          }
        }
      }
      if(playlist != null) {
        // Sync playlist back from audioService
        if(audioService != null) {
          Playlist servicePlaylist = audioService.getPlaylist();
          // An idle service, one with no playlist or an empty one, receives this screen's playlist
          // with startIndex 0 and auto-play switched off.
          if(servicePlaylist == null || servicePlaylist.size() == 0) {
            // Save our playlist for the running audioService
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
          }
          else {
            // Fetch the current playlist and the position of the playing track
            if(playlist.isSamePlaylist(servicePlaylist)) {
              playlist = servicePlaylist;
              audioService.startIndex = 0;
              audioService.setAutoPlay(false);
              PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
              if(adapter != null) {
                adapter.setPlaylist(servicePlaylist);
              }
            }

          }
          // A track requested by the launching intent takes precedence over auto-playing track 0.
          // Both flags are cleared so auto-play happens once. As in refreshPlaylistView, playback
          // starts only when the service is stopped, or paused on a different playlist.
          boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
          // Example: the service is paused on this same playlist, so sameList is true and
          // canAutoPlay is false; reopening the screen then leaves the paused track alone instead
          // of restarting at row 0.
          boolean canAutoPlay = audioService.isStopped() || audioService.isPaused() && !sameList;
          // The intent's row takes precedence over autoPlayOnStart; both flags are cleared even
          // when playback was not allowed, so a later bind cannot trigger it.
          if(autoPlayTrack >= 0) {
            if(canAutoPlay) {
              playTrackAt(autoPlayTrack);
            }
            autoPlayTrack = -1;
            autoPlayOnStart = false;
          }
          else
          if(autoPlayOnStart) {
            if(canAutoPlay) {
              playTrackAt(0);
            }
            autoPlayOnStart = false;
          }
        }
      }
      // Set up media controls
      updateModeIcons();
    }

    // Called when the connection is lost, not on unbindService. Only the bound flag is cleared;
    // audioService keeps its last value.
    @Override
    public final void onServiceDisconnected(ComponentName className) {
      serviceBound = false;
    }
  };
  private ServiceConnection cacheConnection = new ServiceConnection() {

    // Once connected, the cache service is given the shared cache file name and then this screen's
    // own cache file to merge.
    @Override
    public final void onServiceConnected(ComponentName className,
                                         IBinder service) {
      // Get the bound service instance from the binder
      ServiceBinder binder = (ServiceBinder)service;
      cacheService = (AudioCacheService)binder.serviceRef.get();
      cacheServiceBound = true;
      cacheService.selectCache("audio_cache.dat");
      cacheService.mergeCache("Audio629695_cache.dat");
    }

    @Override
    public final void onServiceDisconnected(ComponentName className) {
      cacheServiceBound = false;
      cacheTask = null;
    }
  };

  // AudioListener

  @Override
  public final void onTrackClick(int position) {
    if(position < 0) {
      return;
    }
    playTrackAt(position);
    getAudioEventName();
    getActivityTitleForAnalytics();
  }

  @Override
  public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
    if(playlist == null || !playlist.isValidIndex(position) ) {
      return;
    }
    AudioItem item = playlist.getItem(position);
    if(item != null) {
      menu.setHeaderTitle(item.title);
      // Track info is offered only when the row has an item, which also supplies the header title.
      menu.add(MENU_ID_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
    }
    else {
      menu.setHeaderTitle(R.string.audio_context_menu_title);
    }

    // Ringtone is offered only on devices with telephony; notification and alarm sounds do not
    // require it.
    if(ringtoneMenuEnabled && hasTelephony()) {
      menu.add(MENU_ID_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
    }
    if(notificationMenuEnabled) {
      menu.add(MENU_ID_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
    }
    if(alarmMenuEnabled) {
      menu.add(MENU_ID_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
    }
    if(shareMenuEnabled) {
      menu.add(MENU_ID_SHARE, position, 0, R.string.audio_context_menu_share);
    }
    // Download, cancel download and delete-from-cache appear only for cacheable items.
    if(item != null && item.isCacheable()) {
      menu.add(MENU_ID_PIN, position, 0, R.string.audio_context_menu_download);
      menu.add(MENU_ID_UNPIN, position, 0, R.string.audio_context_menu_cancel_download);
      menu.add(MENU_ID_DELETE, position, 0, R.string.audio_context_menu_delete_from_cache);
    }
  }

  // Settings

  private void restoreListPosition() {
    // Uses the activity's own preferences file, separate from the shuffle and repeat settings
    // file, and scrolls back to the saved row, defaulting to row 0.
    SharedPreferences prefs = getPreferences(MODE_PRIVATE);
    if(prefs != null) {
      int x = prefs.getInt("listIndex", 0);
      if(layoutManager != null) {
        layoutManager.scrollToPosition(x);
      }
    }
  }

  /**
   * Stores the first fully visible row, with -1 (no row fully visible) stored as 0, plus the
   * playlist's player state name and current index. commit writes synchronously on the calling
   * thread, here onPause and the refresh action.
   */
  private void saveListPosition() {
    if(layoutManager != null) {
      int position = layoutManager.findFirstCompletelyVisibleItemPosition();
      if(position == -1) {
        position = 0;
      }
      SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if(prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
        if(editor != null) {
          editor.putInt("listIndex", position);
          if(playlist != null) {
            editor.putString("playerState", playlist.playerState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  /**
   * Opens the PLAYLIST_PREFS_NAME file that holds the shuffle and repeat mode names.
   */
  private SharedPreferences getSettingsPrefs() {
    return getSharedPreferences(PLAYLIST_PREFS_NAME, MODE_PRIVATE);
  }

  /**
   * The saved preference wins; the playlist, then the service, then SEQUENTIAL are used only when
   * no preferences are available. Because getSavedShuffleMode reads with SEQUENTIAL as its
   * default, a mode that was never saved still comes back as SEQUENTIAL, not as the playlist's own
   * mode.
   */
  private Playlist.ShuffleMode getEffectiveShuffleMode() {
    Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
    if(shuffleMode == null) {
      if(playlist != null) {
        shuffleMode = playlist.shuffleMode;
      }
      else
      if(audioService != null) {
        shuffleMode = audioService.getShuffleMode();
      }
      else {
        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    return shuffleMode;
  }

  /**
   * Returns null only when getSettingsPrefs returns null; a stored name that no longer matches a
   * constant makes valueOf throw.
   */
  private Playlist.ShuffleMode getSavedShuffleMode() {
    SharedPreferences prefs = getSettingsPrefs();
    if(prefs != null) {
      return Playlist.ShuffleMode.valueOf(prefs.getString(PLAYLIST_MODE_KEY, Playlist.ShuffleMode.SEQUENTIAL.name()));
    }
    return null;
  }

  /**
   * Same precedence as the shuffle mode, with OFF as both the read default and the last fallback.
   */
  private Playlist.RepeatMode getEffectiveRepeatMode() {
    Playlist.RepeatMode repeatMode = getSavedRepeatMode();
    if(repeatMode == null) {
      if(playlist != null) {
        repeatMode = playlist.repeatMode;
      }
      else
      if(audioService != null) {
        repeatMode = audioService.getRepeatMode();
      }
      else {
        repeatMode = Playlist.RepeatMode.OFF;
      }
    }
    return repeatMode;
  }

  private Playlist.RepeatMode getSavedRepeatMode() {
    SharedPreferences prefs = getSettingsPrefs();
    if(prefs != null) {
      return Playlist.RepeatMode.valueOf(prefs.getString(REPEAT_MODE_KEY, Playlist.RepeatMode.OFF.name()));
    }
    return null;
  }

  /**
   * Does not look at playback state: a stopped or paused service still counts when it holds the
   * same playlist as this screen.
   */
  private boolean isCurrentPlaylistPlaying() {
    return audioService != null
        && playlist != null
        && playlist.isSamePlaylist(audioService.getPlaylist());
  }

  /**
   * Before Android 6.0 (M) this permission is granted at install time, so true is returned without
   * asking.
   */
  private boolean canWriteSettings() {
    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      return Settings.System.canWrite(this);
    }
    return true;
  }

  /**
   * A missing TelephonyManager counts as telephony present; only a reported PHONE_TYPE_NONE rules
   * it out.
   */
  private boolean hasTelephony() {
    TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
    return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  /**
   * False for null and for a string equal to lastBadHtml.
   */
  private boolean isDifferentFromLastHtml(String html) {
    return html != null && !html.equals(lastBadHtml);
  }

  private static boolean isExternalStorageMounted() {
    return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
  }

  /**
   * Called from CacheSyncTask's background thread with its activity. A null or empty name, or no
   * bound cache service, counts as not cached; otherwise the file at the cache service's path for
   * that name must exist.
   */
  private static boolean isFileInCache(Audio629695 activity, String filename) {
    if(activity.cacheService != null && filename != null && filename.length() > 0) {
      File file = new File(activity.cacheService.getCachePath(filename));
      return file.exists();
    }
    return false;
  }

  // Playlist files

  private void loadPlaylistFile(long maxAge) {
    // Asks the playlist manager service to load the saved JSON playlist. maxAge in milliseconds
    // travels with the request, and the results come back through the broadcasts
    // PlaylistManagerReceiver listens for.
    Intent loadIntent = new Intent("com.rentafen.fayrouz.fai_rouz.Audio629695.PlaylistManager.action.LOAD",
                                   null,
                                   this,
                                   Audio629695_PlaylistManager.class);
    loadIntent.putExtra("com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.FILENAME",
                        "Audio629695_playlist.json");
    loadIntent.putExtra("com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
    startService(loadIntent);
  }

  /**
   * The playlist to save is placed in the manager's static loaded-playlist slot before
   * startService; the intent itself carries only the file name.
   */
  private void savePlaylistFile() {
    Intent saveIntent = new Intent("com.rentafen.fayrouz.fai_rouz.Audio629695.PlaylistManager.action.SAVE",
                                   null,
                                   this,
                                   Audio629695_PlaylistManager.class);
    saveIntent.putExtra("com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.FILENAME",
                        "Audio629695_playlist.json");
    Audio629695_PlaylistManager.setLoadedPlaylist(playlist);
    startService(saveIntent);
  }

  /**
   * Installs newPlaylist in the service while keeping the playing track selected. If the service's
   * list matches this screen's playlist it is replaced directly; if not, it is replaced only when
   * it is the same playlist as newPlaylist, after the playing track is located in newPlaylist, and
   * otherwise the method returns without touching the service. A service with no playlist simply
   * receives newPlaylist.
   */
  private void syncServicePlaylist(Playlist newPlaylist) {
    if(audioService != null && newPlaylist != null) {
      Playlist serviceList = audioService.getPlaylist();
      if(serviceList != null) {
        Playlist.sync();
        if(!serviceList.matches(playlist)) {
          if(!serviceList.isSamePlaylist(newPlaylist)) {
            return;
          }
          // Find the playing track so the index can be kept after swapping the playlists
          int index = serviceList.getCurrentIndex();
          // Index lookup: the service's current index is kept if it still points at the playing
          // item; otherwise newPlaylist is searched for the item, then for its URL. Example:
          // service index 3 holds a different item, the playing item is found by URL at row 5, so
          // newPlaylist's current index becomes 5; -1 leaves it unchanged.
          if(index == -1 || !AudioItem.areSame(serviceList.getItem(index), audioService.getCurrentItem())) {
            AudioItem item = audioService.getCurrentItem();
            if(item != null) {
              index = newPlaylist.indexOf(item);
              if(index == -1) {
                index = newPlaylist.indexOf(item.url);
              }
            }
            else {
              index = -1;
            }
          }
          if(newPlaylist.isValidIndex(index)) {
            newPlaylist.setCurrentIndex(index);
          }
        }
        // The service's playback state is copied onto the new list before it is installed.
        newPlaylist.playerState = audioService.getState();
      }
      audioService.setPlaylist(newPlaylist);
      audioService.startIndex = 0;
    }
  }

  /**
   * Creates the adapter on first use or hands it the current playlist, restores the saved scroll
   * position, and then performs the pending one-time auto-play if the service is already known;
   * otherwise onServiceConnected does it later.
   */
  private void refreshPlaylistView() {
    if(recyclerView == null) {
      return;
    }
    if(recyclerView.getAdapter() == null) {
      recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio629695));
    }
    else {
      PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
      if(adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }
    restoreListPosition();
    if(playlist != null && audioService != null) {
      if(autoPlayTrack >= 0) {
        boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
        // && binds tighter than ||: play when the service is stopped, or when it is paused on a
        // different playlist. Example: paused on this playlist leaves playback paused.
        if(audioService.isStopped() || audioService.isPaused() && !sameList) {
          playTrackAt(autoPlayTrack);
        }
        autoPlayTrack = -1;
      }
      else {
        if(!autoPlayOnStart) {
          return;
        }
        boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
        if(audioService.isStopped() || audioService.isPaused() && !sameList) {
          playTrackAt(0);
        }
      }
      // Cleared after either branch so the start-up auto-play happens at most once.
      autoPlayOnStart = false;
    }
  }

  /**
   * Selects the row, hands this playlist to the service and sends the play action with the row
   * index. Nothing is sent when the adapter has no item at that position or no service is known.
   * If the service is not bound, it is bound now and the controls refresh from onServiceConnected
   * instead of here.
   */
  private void playTrackAt(int position) {
    if(playlist != null) {
      playlist.setCurrentIndex(position);
    }
    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
    if((adapter != null ? (AudioItem)adapter.getItem(position) : null) != null && audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.startIndex = 0;
      audioService.setAutoPlay(false);
      Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      playIntent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.TRACK_INDEX", position);
      startService(playIntent);
      // A null titleView makes the next updatePlayerControls take the title from the service.
      titleView = null;
      if(!serviceBound) {
        serviceBinding = true;
        bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
        return;
      }
      updatePlayerControls();
    }
  }

  // Ringtones

  private void setRingtoneWithPermission(int requestType, int trackIndex) {
    // Storage write permission is required before a track goes to SetRingtoneService. Without it,
    // the method either explains first, when Android says a rationale should be shown, or requests
    // directly, using the request type 1 to 3 as the request code so onRequestPermissionsResult
    // can resume; the pending fields keep the row until then.
    pendingRequestType = requestType;
    pendingTrackIndex = trackIndex;
    if(ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE")
        != PackageManager.PERMISSION_GRANTED) {
      if(ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
        showConfirmDialog(getString(R.string.file_save_permission_request),
          new DialogInterface.OnClickListener() {

            @Override
            public final void onClick(DialogInterface dialog, int which) {
              // The Cancel button reaches this same listener, so any button other than OK drops
              // the pending request.
              if(which == DialogInterface.BUTTON_POSITIVE) {
                ActivityCompat.requestPermissions(Audio629695.this,
                  new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestType);
              }
              else {
                pendingRequestType = -1;
                pendingTrackIndex = -1;
              }
            }
          },
          new DialogInterface.OnCancelListener() {

            @Override
            public final void onCancel(DialogInterface dialog) {
              pendingRequestType = -1;
              pendingTrackIndex = -1;
            }
          });
        return;
      }
      ActivityCompat.requestPermissions(this, new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"}, requestType);
      return;
    }
    // Permission is already held: act now and clear the pending request. Types outside 1 to 3 do
    // nothing.
    switch(requestType) {
      case 1:
        setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
        break;
      case 2:
        setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
        break;
      case 3:
        setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
        break;
      default:
        break;
    }
    pendingRequestType = -1;
    pendingTrackIndex = -1;
  }

  /**
   * Used when canWriteSettings is false. OK opens the system screen for this app's write-settings
   * permission with WRITE_SETTINGS_REQUEST_CODE, and onActivityResult then rechecks and resumes
   * the pending request; Cancel or back drops it.
   */
  private void requestWriteSettings(int requestType, int trackIndex) {
    pendingRequestType = requestType;
    pendingTrackIndex = trackIndex;
    showConfirmDialog(getString(R.string.write_settings_permission_request),
      new DialogInterface.OnClickListener() {

        @Override
        public final void onClick(DialogInterface dialog, int which) {
          if(which == DialogInterface.BUTTON_POSITIVE) {
            Intent settingsIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
            // The package URI tells the settings screen which app's toggle to show.
            settingsIntent.setData(Uri.parse("package:com.rentafen.fayrouz.fai_rouz"));
            startActivityForResult(settingsIntent, WRITE_SETTINGS_REQUEST_CODE);
          }
          else {
            pendingRequestType = -1;
            pendingTrackIndex = -1;
          }
        }
      },
      new DialogInterface.OnCancelListener() {

        @Override
        public final void onCancel(DialogInterface dialog) {
          pendingRequestType = -1;
          pendingTrackIndex = -1;
        }
      });
  }

  /**
   * Checks, in order, that external storage is mounted, a playlist exists, the row is valid, the
   * item is not a live stream and, for the ringtone type only, that the device has telephony. Each
   * failure shows a long toast and returns before any service is started.
   */
  private void setRingtone(int trackIndex, int ringtoneType) {
    if(!isExternalStorageMounted()) {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
        Toast.LENGTH_LONG).show();
      return;
    }
    if(playlist == null) {
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      return;
    }
    AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
    if(item == null) {
      Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
      return;
    }
    if(item.type.isLiveStream()) {
      Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
        Toast.LENGTH_LONG).show();
      return;
    }
    // Only the ringtone needs telephony. Notification and alarm sounds are allowed without it.
    if(!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
      Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
      return;
    }
    Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
    // The item, the playlist's asset folder and the RingtoneManager type travel as extras to
    // SetRingtoneService.
    ringtoneIntent.putExtra("com.rentafen.fayrouz.fai_rouz.SetRingtoneService.AUDIO_ITEM", item);
    ringtoneIntent.putExtra("com.rentafen.fayrouz.fai_rouz.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
    ringtoneIntent.putExtra("com.rentafen.fayrouz.fai_rouz.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
    startService(ringtoneIntent);
  }

  /**
   * Maps a RingtoneManager type to its display string, for example TYPE_NOTIFICATION to the
   * notification_sound string, used in the failure toasts.
   */
  private String getRingtoneTypeName(int ringtoneType) {
    int resId;
    // Any type other than these three throws IllegalArgumentException.
    if(ringtoneType != RingtoneManager.TYPE_ALARM) {
      switch(ringtoneType) {
        case RingtoneManager.TYPE_RINGTONE:
          resId = R.string.ringtone;
          break;
        case RingtoneManager.TYPE_NOTIFICATION:
          resId = R.string.notification_sound;
          break;
        default:
          throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
      }
    }
    else {
      resId = R.string.alarm_sound;
    }
    return getString(resId);
  }

  /**
   * OK and Cancel share one click listener, which tells them apart by which; back or an outside
   * touch goes to the cancel listener instead.
   */
  private void showConfirmDialog(String message,
                                 DialogInterface.OnClickListener clickListener,
                                 DialogInterface.OnCancelListener cancelListener) {
    new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
  }

  // Menus

  private boolean shareActionVisible = true;
  /**
   * Feature switches checked both when the row context menu is built and again when one of its
   * entries is chosen.
   */
  private boolean ringtoneMenuEnabled = true;
  private boolean notificationMenuEnabled = true;
  private boolean alarmMenuEnabled = true;
  private boolean shareMenuEnabled = true;

  /**
   * -1 means no swatch: the control bar keeps its background, and with a -1 text swatch
   * applyToolbarColors falls back to the toolbar theme.
   */
  @Override
  protected void onToolbarSwatchReady(int iconSwatch, int textSwatch) {
    if(iconSwatch != -1) {
      toolbarColor = iconSwatch;
      LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
      if(musicControls != null) {
        musicControls.setBackgroundColor(toolbarColor);
      }
    }
    applyToolbarColors(textSwatch);
  }

  // Appearance

  private void applyToolbarColors(int textSwatch) {
    // controlColor comes from the text swatch or, for -1, from the toolbar theme's primary color;
    // with no theme found it keeps its previous value. indicatorColor is then the theme's inactive
    // shade of controlColor. Shuffle and repeat take indicatorColor here; updateShuffleIcon and
    // updateRepeatIcon switch them to controlColor when a mode is on.
    if(textSwatch == -1) {
      int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
      if(themeResId != 0) {
        controlColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeStyle(this, themeResId));
      }
    }
    else {
      controlColor = textSwatch;
    }
    // Set controls properly based on the toolbar theme colors
    indicatorColor = controlColor;
    int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
    if(themeResId != 0) {
      indicatorColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemeStyle(this, themeResId), controlColor);
    }

    ImageView playImage = (ImageView)findViewById(R.id.play);
    if(playImage != null) {
      playImage.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView pauseImage = (ImageView)findViewById(R.id.pause);
    if(pauseImage != null) {
      pauseImage.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
    }

    TextView trackTitle = (TextView)findViewById(R.id.track_title);
    if(trackTitle != null) {
      trackTitle.setTextColor(controlColor);
    }
    TextView timeCurrent = (TextView)findViewById(R.id.time_current);
    if(timeCurrent != null) {
      timeCurrent.setTextColor(controlColor);
    }

    ImageView prevImage = (ImageView)findViewById(R.id.prev);
    if(prevImage != null) {
      prevImage.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView nextImage = (ImageView)findViewById(R.id.next);
    if(nextImage != null) {
      nextImage.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
    }

    ImageView shuffleImage = (ImageView)findViewById(R.id.indicator_shuffle);
    if(shuffleImage != null) {
      shuffleImage.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView repeatImage = (ImageView)findViewById(R.id.indicator_repeat);
    if(repeatImage != null) {
      repeatImage.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
    }

    TextView timeTotal = (TextView)findViewById(R.id.time_total);
    if(timeTotal != null) {
      timeTotal.setTextColor(controlColor);
    }
  }

  // Methods

  private void showToast(String message) {
    // Empty or null messages are ignored. One Toast is created lazily and reused, so repeated mode
    // changes update the same toast's text.
    if(message != null && message.length() > 0) {
      if(toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if(toast != null) {
        toast.setText(message);
        toast.show();
      }
    }
  }
  private Toast toast = null;

  /**
   * Sets the mode on this playlist and on the service's playlist, reshuffling when turning shuffle
   * on, then updates the icon, stores the mode name and shows the message when one is given.
   */
  private void applyShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {

    if(playlist != null) {
      playlist.shuffleMode = shuffleMode;
      if(shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
    }
    Playlist servicePlaylist = audioService != null
      ? audioService.getPlaylist() : null;
    if(servicePlaylist != null) {
      servicePlaylist.shuffleMode = shuffleMode;
      if(shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
        // The service list is shuffled only when this playlist is missing or hasSameOrder reports
        // a different order, so a service list already in the order of this playlist's fresh
        // shuffle keeps that order.
        if(playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
          servicePlaylist.shuffle();
        }
      }
    }
    updateShuffleIcon(shuffleMode);

    SharedPreferences prefs = getSettingsPrefs();
    if(prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if(editor != null) {
        editor.putString(PLAYLIST_MODE_KEY, shuffleMode.name());
        editor.commit();
      }
    }
    if(message != null && message.length() > 0) {
      showToast(message);
    }
  }

  /**
   * SEQUENTIAL shows the shuffle icon in indicatorColor, SHUFFLE keeps the current drawable in
   * controlColor, and any other value resets to the plain icon in indicatorColor.
   */
  private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
    ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
    if(button != null) {
      int color;
      switch(shuffleMode) {
        case SEQUENTIAL:
          button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          color = indicatorColor;
          break;
        case SHUFFLE:
          color = controlColor;
          break;
        default:
          button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          button.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
          return;
      }
      button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Same pattern as applyShuffleMode: service first, then this playlist, then the icon, the stored
   * REPEAT_MODE name and the optional toast.
   */
  private void applyRepeatMode(Playlist.RepeatMode repeatMode, String message) {

    if(audioService != null) {
      audioService.setRepeatMode(repeatMode);
    }
    if(playlist != null) {
      playlist.repeatMode = repeatMode;
    }
    updateRepeatIcon(repeatMode);
    SharedPreferences prefs = getSettingsPrefs();
    if(prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if(editor != null) {
        editor.putString(REPEAT_MODE_KEY, repeatMode.name());
        editor.commit();
      }
    }
    if(message != null && message.length() > 0) {
      showToast(message);
    }
  }

  /**
   * OFF shows the plain repeat icon in indicatorColor, ONE_TRACK the repeat-one icon in
   * controlColor, and ALL_TRACKS the plain icon in controlColor.
   */
  private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
    ImageView button = (ImageView)findViewById(R.id.indicator_repeat);
    if(button != null) {
      int color;
      switch(repeatMode) {
        case OFF:
          button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          color = indicatorColor;
          break;
        case ONE_TRACK:
          button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          color = controlColor;
          break;
        case ALL_TRACKS:
          button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          button.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
          color = controlColor;
          break;
        default:
          button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          button.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
          return;
      }
      button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Uses the effective modes, so the icons follow the saved preferences rather than only the
   * current playlist.
   */
  private void updateModeIcons() {
    updateShuffleIcon(getEffectiveShuffleMode());
    updateRepeatIcon(getEffectiveRepeatMode());
  }

  /**
   * Puts a ProgressBar into the refresh action. When the menu item does not exist yet,
   * progressPending remembers the request so onCreateOptionsMenu can start the spinner later.
   */
  private void startRefreshAnimation() {
    boolean pending = true;
    if(refreshMenuItem != null) {
      MenuItemCompat.setActionView(refreshMenuItem, new ProgressBar(this));
      pending = false;
    }
    progressPending = pending;
  }

  /**
   * Clears both the spinner and any remembered request.
   */
  private void stopRefreshAnimation() {
    if(refreshMenuItem != null) {
      MenuItemCompat.setActionView(refreshMenuItem, null);
    }
    progressPending = false;
  }

  /**
   * Exactly one of play and pause is visible. Pause shows only when playing is true and the
   * service holds this playlist, so playback of another list shows play here.
   */
  private void updatePlayPauseButtons(boolean playing) {
    boolean showing = playing && isCurrentPlaylistPlaying();
    if(playButton == null) {
      playButton = (ImageButton)findViewById(R.id.play);
    }
    if(playButton != null) {
      if(showing) {
        playButton.setVisibility(View.GONE);
      }
      else {
        playButton.setVisibility(View.VISIBLE);
      }
    }
    if(pauseButton == null) {
      pauseButton = (ImageButton)findViewById(R.id.pause);
    }
    if(pauseButton != null) {
      if(showing) {
        pauseButton.setVisibility(View.VISIBLE);
      }
      else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  /**
   * Used when playback stops, rewinding the seek bar and the time label to zero.
   */
  private void resetSeekBar() {
    if(seekBar == null) {
      seekBar = (SeekBar)findViewById(R.id.seekbar);
    }
    if(seekBar != null) {
      seekBar.setProgress(0);
    }
    setCurrentTimeText("0:00");
  }

  /**
   * Re-syncs the whole control bar with the service. The seek bar is looked up afresh each call,
   * since onStop nulls it, and without it nothing happens. If the service is missing or holds
   * another playlist the bar is disabled and reset to the no_track state; otherwise it loads
   * duration and position, starts progressUpdater while playing and installs the seek listener.
   */
  private void updatePlayerControls() {

    seekBar = (SeekBar)findViewById(R.id.seekbar);
    if(seekBar == null) {
      return;
    }

    if(audioService == null || !isCurrentPlaylistPlaying()) {
      seekBar.setEnabled(false);
      seekBar.setProgress(0);
      updatePlayPauseButtons(false);
      setCurrentTimeText("0:00");
      setTotalTimeText("0:00");
      setTrackTitle(getString(R.string.no_track));

      stopStatusBlink();

      RecyclerView.Adapter adapter = recyclerView.getAdapter();
      if(adapter != null) {
        adapter.notifyDataSetChanged();
      }
      return;
    }

    seekBar.setEnabled(true);

    if(audioService.hasTrack()) {

      seekBar.setMax(audioService.getDuration());

      // The title is taken from the service only when nothing real is showing: no cached view, no
      // text, or the no_track placeholder.
      if(titleView == null || statusText == null
        || statusText.equals(getString(R.string.no_track))) {
        setTrackTitle(audioService.getNowPlayingText());
      }

      // -1 from the service means no position is known, giving progress 0 and 0:00; the same
      // fallback applies to a -1 duration below.
      int position = audioService.getCurrentPosition();
      String timeText = "0:00";
      if(position != -1) {
        seekBar.setProgress(position);
        timeText = TimeFormatter.format(position);
      }
      else {
        seekBar.setProgress(0);
      }
      setCurrentTimeText(timeText);

      int duration = audioService.getDuration();
      timeText = "0:00";
      if(duration != -1) {
        timeText = TimeFormatter.format(duration);
      }
      setTotalTimeText(timeText);

      if(audioService.isPlaying()) {
        seekBar.postDelayed(progressUpdater, 1000);
      }
    }
    else {
      seekBar.setProgress(0);
    }

    // Only user drags seek the service, and only while it holds this playlist; otherwise the time
    // label just follows the thumb.
    seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
          if(fromUser && audioService != null) {
            if(isCurrentPlaylistPlaying()) {
              audioService.seekTo(progress);
            }
            setCurrentTimeText(TimeFormatter.format(progress));
          }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
      });

    // Final sync of the play and pause buttons with the service's current playing state.
    updatePlayPauseButtons(audioService.isPlaying());
  }

  /**
   * Starts the time-label blink that marks a paused track.
   */
  private void startStatusBlink() {
    if(statusBlinker != null) {
      statusBlinker.start();
    }
  }

  /**
   * Stops only once the time view is known, and forces it visible so a blink cycle cannot leave it
   * hidden.
   */
  private void stopStatusBlink() {
    if(statusBlinker != null && currentTimeView != null) {
      statusBlinker.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Builds the share text as title followed by an optional "(artist, album, year)" part, dropping
   * empty fields, plus the URL for remote items, wrapped in the listening_to string. Example:
   * title "A", no artist, album "B", year "C" gives "A (B, C)". A track without a title uses its
   * URL, and one with neither passes an empty string.
   */
  private String buildListeningText(AudioItem item) {
    String text = "";
    if(item != null) {
      String title = item.title;
      if(title != null && title.length() > 0) {
        String artist = item.artist;
        String album = item.album;
        String year = item.year;
        boolean hasArtist = artist != null && artist.length() > 0;
        boolean hasAlbum = album != null && album.length() > 0;
        boolean hasYear = year != null && year.length() > 0;
        if(hasArtist || hasAlbum || hasYear) {
          title += " (";
          if(hasArtist) {
            title += artist;
            if(hasAlbum) {
              title += ", " + album;
            }
            if(hasYear) {
              title += ", " + year;
            }
          }
          else
          if(hasAlbum) {
            title += album;
            if(hasYear) {
              title += ", " + year;
            }
          }
          else
          if(hasYear) {
            title += year;
          }
          title += ")";
        }
        if(item.isRemote()) {
          if(title.length() > 0) {
            title += " ";
          }
          title += item.url;
        }
        text = title;
      }
      else {
        String url = item.url;
        if(url != null && url.length() > 0) {
          text = item.url;
        }
      }
    }
    return getString(R.string.listening_to, text);
  }

  /**
   * statusText changes even when the view cannot be found, so later comparisons with no_track see
   * the intended title.
   */
  private void setTrackTitle(String title) {
    statusText = title;
    if(titleView == null) {
      titleView = (TextView)findViewById(R.id.track_title);
    }
    if(titleView != null) {
      titleView.setText(title);
    }
  }

  /**
   * Looks the view up lazily and does nothing while it is absent.
   */
  private void setCurrentTimeText(String text) {
    if(currentTimeView == null) {
      currentTimeView = (TextView)findViewById(R.id.time_current);
    }
    if(currentTimeView != null) {
      currentTimeView.setText(text);
    }
  }

  /**
   * Same lazy lookup as the current-time setter, for the duration label.
   */
  private void setTotalTimeText(String text) {
    if(totalTimeView == null) {
      totalTimeView = (TextView)findViewById(R.id.time_total);
    }
    if(totalTimeView != null) {
      totalTimeView.setText(text);
    }
  }

  /**
   * Always yields "audio_event".
   */
  private static String getAudioEventName() {
    return "Audio".toLowerCase()
         + "_event";
  }

  /**
   * Starts a full rebuild of the playlist from the four track string arrays through the manager
   * service. A playlist built from the expander settings (path, load mode, current modes and this
   * class name as owner) is placed in the manager's static slot first, then the resource ids,
   * output file name and save-after-expanding flag are sent, and the refresh spinner runs until
   * the manager reports back.
   */
  private void expandPlaylist() {
    Intent expandIntent = new Intent("com.rentafen.fayrouz.fai_rouz.Audio629695.PlaylistManager.action.EXPAND",
                                       null,
                                       getApplicationContext(),
                                       Audio629695_PlaylistManager.class);
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.path = "Audio629695/playlist_26";
    expander.loadMode = Playlist.LoadMode.AUTOMATIC;
    expander.shuffleMode = getEffectiveShuffleMode();
    expander.repeatMode = getEffectiveRepeatMode();
    expander.ownerClassName = getClass().getName();
    Audio629695_PlaylistManager.setLoadedPlaylist(expander.build());
    expandIntent.putExtra("com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.FILES_RES_ID",
                          R.array.Audio629695_track_files);
    expandIntent.putExtra("com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.TITLES_RES_ID",
                          R.array.Audio629695_track_titles);
    expandIntent.putExtra("com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                          R.array.Audio629695_track_descriptions);
    expandIntent.putExtra("com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                          R.array.Audio629695_track_types);
    expandIntent.putExtra("com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.FILENAME",
                          "Audio629695_playlist.json");
    expandIntent.putExtra("com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(expandIntent);
    startRefreshAnimation();
  }

  // Lifecycle

  @Override
  protected void onUserLeaveHint() {
  }

  // Activity Overrides

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  protected boolean isParentReachable() {
    // Checks reachability through the shared themeHelper with the "material" key.
    return themeHelper.isReachable(this, "material");
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Audio";
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Audio629695_activity_title);
  }

  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  // Overrides

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Inflates the control bar from its ViewStub, wires every control button to onClick, sets up
    // the list, restores saved state and chooses how the playlist arrives: if the manager is
    // already loading it waits for the broadcast, if the resources are expandable it asks for the
    // saved file, and otherwise it builds the playlist from resources at once. Services are bound
    // in onStart, not here.
    super.onCreate(savedInstanceState);
    broadcastManager = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Audio629695_activity_title);
    ViewStub playerControlStub = (ViewStub)findViewById(R.id.music_controls);
    if(playerControlStub != null) {
      playerControlStub.setLayoutResource(R.layout.music_controls);
      // NO_ID lets the inflated view keep the id given in its own layout.
      playerControlStub.setInflatedId(ViewStub.NO_ID);
      View inflatedControls = playerControlStub.inflate();
      if(inflatedControls == null) {
        playerControlStub.setVisibility(View.GONE);
      }
    }
    if(playButton == null) {
      playButton = (ImageButton)findViewById(R.id.play);
    }
    if(playButton != null) {
      playButton.setOnClickListener(this);
    }
    if(pauseButton == null) {
      pauseButton = (ImageButton)findViewById(R.id.pause);
    }
    if(pauseButton != null) {
      pauseButton.setOnClickListener(this);
    }
    ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
    if(prevButton != null) {
      prevButton.setOnClickListener(this);
    }
    ImageButton nextButton = (ImageButton)findViewById(R.id.next);
    if(nextButton != null) {
      nextButton.setOnClickListener(this);
    }
    ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
    if(shuffleButton != null) {
      shuffleButton.setOnClickListener(this);
    }
    ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
    if(repeatButton != null) {
      repeatButton.setOnClickListener(this);
    }

    recyclerView = (RecyclerView)findViewById(R.id.recycler);
    // Fixed size lets RecyclerView skip re-measuring itself when row contents change.
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    if(appNameResId == -1) {
      appNameResId = AppInfo.getAppNameResId(this);
    }

    // True when track info was being shown or fetched before the restart
    boolean trackInfoActive;
    // Becomes true when the track-info dialog was showing or its data was being fetched before the
    // restart.
    if(savedInstanceState != null) {
      trackInfoActive = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);
      showingTrackInfo = trackInfoActive;
      lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML_KEY);
      pendingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable(GETTING_TRACK_INFO_KEY);
      if(pendingTrackInfoItem != null) {
        trackInfoActive = true;
      }
      trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
      trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
      trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
      trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
      trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
      trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
      trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLLY_KEY, 0);
      statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
      if(statusText != null) {
        setTrackTitle(statusText);
      }

      progressPending = savedInstanceState.getBoolean(START_PROGRESS_KEY);
      refreshNeeded = savedInstanceState.getBoolean(NEED_REFRESH_ACTION_KEY);
      playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_EXPANDABLE_KEY);
    }
    else {
      trackInfoActive = false;
    }
    Intent intent = getIntent();
    boolean fromNotification = false;
    if(intent != null) {
      autoPlayTrack = intent.getIntExtra(AUTO_PLAY_TRACK_KEY, -1);
      fromNotification = intent.getBooleanExtra(FROM_NOTIFICATION_KEY, false);
    }
    // Auto-play only on a fresh launch: a recreated activity, or one opened from the playback
    // notification, leaves playback alone.
    autoPlayOnStart = (savedInstanceState == null) && !fromNotification;
    // A load or expansion that is already running, for example across a rotation, is not
    // restarted; only the spinner is resumed when it is an expansion.
    if(Audio629695_PlaylistManager.isLoading(this)) {
      if(savedInstanceState == null) {
        // On a fresh launch the expandable flag is computed here; after a restart it was already
        // read from the saved state.
        playlistExpandable =
          Playlist.isExpandable(this, R.array.Audio629695_track_types, R.array.Audio629695_track_files);
        refreshNeeded = playlistExpandable;
      }
      if(Audio629695_PlaylistManager.isExpanding(this)) {
        startRefreshAnimation();
      }
    }
    else {
      playlistExpandable =
        Playlist.isExpandable(this, R.array.Audio629695_track_types, R.array.Audio629695_track_files);
      if(playlistExpandable) {
        refreshNeeded = true;
        // 24 × 60 × 60 × 1000 = 86,400,000 ms, one day; when track info was showing or being
        // fetched before the restart, 0 is sent instead.
        long maxAge = (!showingTrackInfo && !trackInfoActive) ? (24 * 60 * 60 * 1000L) : 0L;
        loadPlaylistFile(maxAge);
      }
      else {
        // Non-expandable resources are built into a playlist right away, so no manager broadcast
        // is needed and the list appears at once.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio629695/playlist_26";
        Playlist.PlaylistExpander resourceExpander = expander.withResources(this,
                                          R.array.Audio629695_track_files,
                                          R.array.Audio629695_track_titles,
                                          R.array.Audio629695_track_descriptions,
                                          R.array.Audio629695_track_types);
        resourceExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
        resourceExpander.shuffleMode = getEffectiveShuffleMode();
        resourceExpander.repeatMode = getEffectiveRepeatMode();
        resourceExpander.ownerClassName = getClass().getName();
        playlist = resourceExpander.build();
        refreshPlaylistView();
      }
    }

    // Makes the hardware volume keys adjust the music stream while this screen is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

    WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);
    Display display = wm.getDefaultDisplay();
    if(display != null) {
      lastRotation = display.getRotation();
    }

    // -1 selects the theme colors until a toolbar swatch arrives in onToolbarSwatchReady.
    applyToolbarColors(-1);
  }

  /**
   * Creates the two managed dialogs: the track-info alert around trackInfoView, whose OK or cancel
   * clears showingTrackInfo, and an indeterminate progress dialog whose cancel stops the running
   * fetch, forgets the item and removes the dialog.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog;
    switch(id) {
      case DIALOG_TRACK_INFO_ID:
        // Kept in a field because onPrepareDialog and onSaveInstanceState reach the dialog's views
        // through it.
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        dialog = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

          @Override
          public final void onClick(DialogInterface dialogInterface, int which) {
            showingTrackInfo = false;
          }
        }).setOnCancelListener(new DialogInterface.OnCancelListener() {

          @Override
          public final void onCancel(DialogInterface dialogInterface) {
            showingTrackInfo = false;
          }
        }).create();
        break;
      case DIALOG_GETTING_TRACK_INFO_ID:
        {
          ProgressDialog progressDialog = new ProgressDialog(this);
          dialog = progressDialog;
          progressDialog.setMessage(getString(R.string.getting_track_info));
          progressDialog.setIndeterminate(true);
          progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public final void onCancel(DialogInterface dialogInterface) {
              if(trackInfoTask != null) {
                trackInfoTask.cancel(true);
                trackInfoTask = null;
                pendingTrackInfoItem = null;
                removeDialog(DIALOG_GETTING_TRACK_INFO_ID);
              }
            }
          });
        }
        break;
      default:
        dialog = super.onCreateDialog(id);
        break;
    }
    return dialog;
  }

  /**
   * Inflates the options menu, keeps share as an always-shown action when enabled, and keeps
   * refresh only when refreshNeeded; a spinner requested before the menu existed, recorded in
   * progressPending, starts now.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);
    if(shareActionVisible) {
      MenuItem  shareMenuItem = menu.findItem(R.id.share);
      if(shareMenuItem != null) {
        shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
      }
      if(shareMenuItem != null) {
        shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
      }
    }
    else {
      menu.removeItem(R.id.share);
    }
    if(refreshNeeded) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if(progressPending) {
        startRefreshAnimation();
      }
    }
    else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  /**
   * Runs each time the menu opens and checks the submenu entries that match the effective modes:
   * ONE_TRACK maps to single, ALL_TRACKS to all, and anything else to off.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
    if(shuffleItem != null) {
      SubMenu subMenu = shuffleItem.getSubMenu();
      if(subMenu != null) {
        MenuItem checkedItem = subMenu.findItem(getEffectiveShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
          ? R.id.shuffle_mode_off
          : R.id.shuffle_mode_on);
        if(checkedItem != null) {
          checkedItem.setChecked(true);
        }
      }
    }
    MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
    if(repeatItem != null) {
      SubMenu subMenu = repeatItem.getSubMenu();
      if(subMenu != null) {
        Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
        int checkedId = R.id.repeat_mode_off;
        switch(repeatMode) {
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
        if(checkedItem != null) {
          checkedItem.setChecked(true);
        }
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * Toolbar actions. Repeat entries act only when a playlist exists. Share text comes from what
   * the service is playing, else from the playlist's current row, else from the app name. The
   * result is ORed with the superclass's handling.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled;
    switch(item.getItemId()) {
      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        handled = true;
        break;
      case R.id.refresh:
        // The scroll position is saved before expanding so the rebuilt list can scroll back to it.
        saveListPosition();
        expandPlaylist();
        getAudioEventName();
        getActivityTitleForAnalytics();
        handled = true;
        break;
      case R.id.repeat_mode_all:
        if(playlist != null) {
          applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          handled = true;
          break;
        }
        handled = false;
        break;
      case R.id.repeat_mode_off:
        if(playlist != null) {
          applyRepeatMode(Playlist.RepeatMode.OFF, null);
          handled = true;
          break;
        }
        handled = false;
        break;
      case R.id.repeat_mode_single:
        if(playlist != null) {
          applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          handled = true;
          break;
        }
        handled = false;
        break;
      case R.id.share:
        {
          String text = "";
          // Example: now-playing text "X" on a remote item gives listening_to applied to "X", then
          // a space and the item's URL. A title equal to no_track is left out.
          if(audioService != null && audioService.hasTrack()) {
            String title = audioService.getNowPlayingText();
            if(title != null && title.length() > 0
              && !title.equals(getString(R.string.no_track))) {
              text = getString(R.string.listening_to, title);
            }
            AudioItem currentItem = audioService.getCurrentItem();
            if(currentItem != null && currentItem.isRemote()) {
              if(text.length() > 0) {
                text = text + " ";
              }
              text = text + currentItem.url;
            }
          }
          else
          if(playlist != null && playlist.getCurrentIndex() != -1) {
            text = buildListeningText(playlist.getCurrentItem());
          }
          // With nothing to describe, the text becomes listening_to applied to the app's name.
          String shareText = text.length() == 0
            ? getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId)) : text;
          Intent shareIntent = new Intent("android.intent.action.SEND");
          shareIntent.setType("text/plain");
          shareIntent.putExtra("android.intent.extra.TEXT", shareText);
          startActivity(shareIntent);
          handled = true;
        }
        break;
      case R.id.shuffle_mode_off:
        applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        handled = false;
        break;
      case R.id.shuffle_mode_on:
        applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        handled = false;
        break;
      case R.id.stop:
        // Stop is sent only when a service is known; the item counts as handled either way.
        if(audioService != null) {
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
        handled = true;
        break;
      default:
        handled = false;
        break;
    }
    return handled || super.onOptionsItemSelected(item);
  }

  /**
   * Dispatches row context-menu choices by group id, with the item id as the row position set in
   * onCreateTrackContextMenu. Every handled group returns true, and unknown groups go to the
   * superclass.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item) {
    int itemId = item.getItemId();
    // An item id of -1 carries no row, so the superclass handles it.
    if(itemId == -1) {
      return super.onContextItemSelected(item);
    }
    int groupId = item.getGroupId();
    // Track info remembers the row and shows the progress dialog; onPrepareDialog then starts the
    // fetch.
    if(groupId == MENU_ID_TRACK_INFO) {
      if(playlist != null) {
        AudioItem audioItem = playlist.getItem(itemId);
        if(audioItem != null) {
          pendingTrackInfoItem = audioItem;
          showDialog(DIALOG_GETTING_TRACK_INFO_ID);
        }
      }
      return true;
    }
    switch(groupId) {
      case MENU_ID_RINGTONE:
        if(ringtoneMenuEnabled) {
          // Ringtone-type entries pass the write-settings check first and the storage permission
          // after it, carrying the codes 1, 2 or 3 as the pending request.
          if(canWriteSettings()) {
            setRingtoneWithPermission(1, itemId);
          }
          else {
            requestWriteSettings(1, itemId);
          }
        }
        break;
      case MENU_ID_NOTIFICATION_SOUND:
        if(notificationMenuEnabled) {
          if(canWriteSettings()) {
            setRingtoneWithPermission(2, itemId);
          }
          else {
            requestWriteSettings(2, itemId);
          }
        }
        break;
      case MENU_ID_ALARM_SOUND:
        if(alarmMenuEnabled) {
          if(canWriteSettings()) {
            setRingtoneWithPermission(3, itemId);
          }
          else {
            requestWriteSettings(3, itemId);
          }
        }
        break;
      case MENU_ID_SHARE:
        if(shareMenuEnabled) {
          Intent shareIntent = null;
          if(playlist != null) {
            AudioItem audioItem = playlist.getItem(itemId);
            if(audioItem != null) {
              String text = buildListeningText(audioItem);
              String shareText = text.length() == 0
                ? getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId)) : text;
              shareIntent = new Intent("android.intent.action.SEND");
              shareIntent.setType("text/plain");
              shareIntent.putExtra("android.intent.extra.TEXT", shareText);
            }
            else {
              Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
          }
          else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
          if(shareIntent != null) {
            startActivity(shareIntent);
          }
        }
        break;
      // Builds a PendingIntent for AudioService's play action carrying the row index, player type
      // 0, playlist id, manager prefix, title and a second PendingIntent that reloads the saved
      // playlist file. It goes with the download request to the bound cache service, or inside a
      // DOWNLOAD intent when none is bound.
      case MENU_ID_DOWNLOAD_AND_PLAY:
        if(playlist != null) {
          AudioItem audioItem = playlist.getItem(itemId);
          if(audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
            // Each PendingIntent gets its own RequestCodes.next() code. With flags 0,
            // PendingIntents whose intents differ only in extras and share a code are treated as
            // the same one, so distinct codes keep them apart.
            int requestCode = RequestCodes.next();
            Playlist currentPlaylist = playlist;
            String title = audioItem.title;
            Intent playIntent = new Intent("com.rentafen.fayrouz.fai_rouz.audio.action.PLAY", null, this, AudioService.class);
            playIntent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.TRACK_INDEX", itemId);
            playIntent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.PLAYER_TYPE", 0);
            if(currentPlaylist != null) {
              playIntent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.PLAYLIST_ID", currentPlaylist.id);
            }
            playIntent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.PLAYLIST_MANAGER_PREFIX",
              Audio629695_PlaylistManager.getPrefix());
            if(title != null && !title.isEmpty()) {
              playIntent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.TITLE", title);
            }
            Intent loadIntent = Audio629695_PlaylistManager.createLoadIntent(this, "Audio629695_playlist.json");
            playIntent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.PLAYLIST_LOAD_INTENT",
              PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
            // A null PendingIntent means nothing can be handed to the cache service, so an error
            // toast is shown instead.
            PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
            if(playPendingIntent != null) {
              if(cacheService != null) {
                cacheService.download(audioItem.url, false, true, playPendingIntent);
              }
              else {
                Intent downloadIntent = new Intent("com.rentafen.fayrouz.fai_rouz.AudioCache.action.DOWNLOAD",
                  null, getApplicationContext(), AudioCacheService.class);
                downloadIntent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.FROM_URI", audioItem.url);
                downloadIntent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.AUTOPLAY", true);
                downloadIntent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.AUTOPLAY_INTENT", playPendingIntent);
                startService(downloadIntent);
              }
              getAudioEventName();
              getActivityTitleForAnalytics();
            }
            else {
              Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
            }
          }
        }
        break;
      case MENU_ID_PIN:
        if(playlist != null) {
          AudioItem audioItem = playlist.getItem(itemId);
          if(audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
            // Without a bound cache service the download is requested by intent with autoplay
            // false; otherwise the bound service starts it directly.
            if(cacheService == null) {
              Intent downloadIntent = new Intent("com.rentafen.fayrouz.fai_rouz.AudioCache.action.DOWNLOAD",
                null, getApplicationContext(), AudioCacheService.class);
              downloadIntent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.FROM_URI", audioItem.url);
              downloadIntent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.AUTOPLAY", false);
              startService(downloadIntent);
            }
            else {
              cacheService.startDownload(audioItem.url);
            }
          }
        }
        break;
      case MENU_ID_UNPIN:
        // Cancelling a download needs the bound cache service; without it nothing happens.
        if(playlist != null && cacheService != null) {
          AudioItem audioItem = playlist.getItem(itemId);
          if(audioItem != null) {
            cacheService.cancelDownload(audioItem.url);
          }
        }
        break;
      case 14:
      case 15:
        // Play the selected track
        playTrackAt(itemId);
        getAudioEventName();
        getActivityTitleForAnalytics();
        break;
      case MENU_ID_PAUSE:
        // Pause and stop act only on the row that is the current track of the playlist the service
        // holds.
        if(audioService != null && playlist != null
          && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
          audioService.startIndex = 0;
          audioService.setAutoPlay(false);
          startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        }
        break;
      case MENU_ID_STOP:
        if(audioService != null && playlist != null
          && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
          audioService.startIndex = 0;
          audioService.setAutoPlay(false);
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
        break;
      case MENU_ID_RESET_POSITION:
        // Rewinds a row: when it is the playing track the service seeks to 0, and in either case
        // the cached progress for the row's URL is cleared when the cache service is bound. The
        // list redraws only if something changed.
        if(audioService != null && playlist != null) {
          boolean changed = false;
          if(playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            audioService.seekTo(0);
            if(cacheService != null) {
              cacheService.setProgress(playlist.getUrl(itemId), 0);
            }
            changed = true;
          }
          else
          if(cacheService != null) {
            cacheService.setProgress(playlist.getUrl(itemId), 0);
            changed = true;
          }
          if(changed) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if(adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
        }
        break;
      case MENU_ID_DELETE:
        // Without a bound cache service the delete is requested by intent; otherwise the bound
        // service removes it directly.
        if(playlist != null) {
          AudioItem audioItem = playlist.getItem(itemId);
          if(audioItem != null) {
            if(cacheService == null) {
              Intent deleteIntent = new Intent("com.rentafen.fayrouz.fai_rouz.AudioCache.action.DELETE",
                null, getApplicationContext(), AudioCacheService.class);
              deleteIntent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.FROM_URI", audioItem.url);
              startService(deleteIntent);
            }
            else {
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
   * Runs on each showDialog. For track info it fills the dialog from the track-info fields, hiding
   * each heading, divider and text whose value is empty. For the progress dialog it starts the
   * fetch that fits the item: StreamInfoTask2 for live streams, AssetInfoTask for bundled assets
   * and StreamInfoTask for everything else, each with a callback built from this activity and the
   * item.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    switch(id) {
      case DIALOG_TRACK_INFO_ID:
        {
          // Skipped when the dialog is no longer meant to show or its view was never inflated.
          if(showingTrackInfo && trackInfoView != null) {
            TextView titleTextView = (TextView)trackInfoView.findViewById(R.id.title_text);
            if(titleTextView != null) {
              String title;
              if(trackInfoTitle != null && trackInfoTitle.length() > 0) {
                title = trackInfoTitle;
              }
              else {
                title = getString(R.string.track_has_no_title);
              }
              titleTextView.setText(title);
            }
            // Artist
            View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
            View artistLineView = trackInfoView.findViewById(R.id.artist_line);
            TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
            // Each of the five sections follows this pattern: a non-empty value shows its heading,
            // divider and text, and an empty one hides all three.
            if(trackInfoArtist != null && trackInfoArtist.length() > 0) {
              if(artistHeadingView != null) {
                artistHeadingView.setVisibility(View.VISIBLE);
              }
              if(artistLineView != null) {
                artistLineView.setVisibility(View.VISIBLE);
              }
              if(artistTextView != null) {
                artistTextView.setText(trackInfoArtist);
                artistTextView.setVisibility(View.VISIBLE);
              }
            }
            else {
              if(artistHeadingView != null) {
                artistHeadingView.setVisibility(View.GONE);
              }
              if(artistLineView != null) {
                artistLineView.setVisibility(View.GONE);
              }
              if(artistTextView != null) {
                artistTextView.setVisibility(View.GONE);
              }
            }
            // Album
            View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
            View albumLineView = trackInfoView.findViewById(R.id.album_line);
            TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
            if(trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
              if(albumHeadingView != null) {
                albumHeadingView.setVisibility(View.VISIBLE);
              }
              if(albumLineView != null) {
                albumLineView.setVisibility(View.VISIBLE);
              }
              if(albumTextView != null) {
                albumTextView.setText(trackInfoAlbum);
                albumTextView.setVisibility(View.VISIBLE);
              }
            }
            else {
              if(albumHeadingView != null) {
                albumHeadingView.setVisibility(View.GONE);
              }
              if(albumLineView != null) {
                albumLineView.setVisibility(View.GONE);
              }
              if(albumTextView != null) {
                albumTextView.setVisibility(View.GONE);
              }
            }
            // Year
            View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
            View yearLineView = trackInfoView.findViewById(R.id.year_line);
            TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
            if(trackInfoYear != null && trackInfoYear.length() > 0) {
              if(yearHeadingView != null) {
                yearHeadingView.setVisibility(View.VISIBLE);
              }
              if(yearLineView != null) {
                yearLineView.setVisibility(View.VISIBLE);
              }
              if(yearTextView != null) {
                yearTextView.setText(trackInfoYear);
                yearTextView.setVisibility(View.VISIBLE);
              }
            }
            else {
              if(yearHeadingView != null) {
                yearHeadingView.setVisibility(View.GONE);
              }
              if(yearLineView != null) {
                yearLineView.setVisibility(View.GONE);
              }
              if(yearTextView != null) {
                yearTextView.setVisibility(View.GONE);
              }
            }
            // Shoutcast
            View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
            if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
              if(shoutcastHeadingView != null) {
                shoutcastHeadingView.setVisibility(View.VISIBLE);
              }
              if(shoutcastLineView != null) {
                shoutcastLineView.setVisibility(View.VISIBLE);
              }
              if(shoutcastTextView != null) {
                shoutcastTextView.setText(trackInfoShoutcast);
                shoutcastTextView.setVisibility(View.VISIBLE);
              }
            }
            else {
              if(shoutcastHeadingView != null) {
                shoutcastHeadingView.setVisibility(View.GONE);
              }
              if(shoutcastLineView != null) {
                shoutcastLineView.setVisibility(View.GONE);
              }
              if(shoutcastTextView != null) {
                shoutcastTextView.setVisibility(View.GONE);
              }
            }
            // Description
            View descHeadingView = trackInfoView.findViewById(R.id.description_heading);
            View descLineView = trackInfoView.findViewById(R.id.description_line);
            TextView descTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
            if(trackInfoDescription != null && trackInfoDescription.length() > 0) {
              if(descHeadingView != null) {
                descHeadingView.setVisibility(View.VISIBLE);
              }
              if(descLineView != null) {
                descLineView.setVisibility(View.VISIBLE);
              }
              if(descTextView != null) {
                descTextView.setText(trackInfoDescription);
                descTextView.setVisibility(View.VISIBLE);
                final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                if(scrollView != null) {
                  // The scroll is posted so it runs after layout, when the restored offset can be
                  // applied to measured content.
                  scrollView.post(new Runnable() {

                    @Override
                    public final void run() {
                      scrollView.scrollTo(0, trackInfoScrollY);
                    }
                  });
                }
              }
            }
            else {
              if(descHeadingView != null) {
                descHeadingView.setVisibility(View.GONE);
              }
              if(descLineView != null) {
                descLineView.setVisibility(View.GONE);
              }
              if(descTextView != null) {
                descTextView.setVisibility(View.GONE);
              }
            }
          }
        }
        break;
      case DIALOG_GETTING_TRACK_INFO_ID:
        {
          final AudioItem item = pendingTrackInfoItem;
          if(item != null) {
            if(item.type.isLiveStream()) {
              // A live-stream URL equal to lastBadHtml skips the network fetch, and the info is
              // shown without stream metadata.
              if(isDifferentFromLastHtml(item.url)) {
                pendingTrackInfoItem = item;
                StreamInfoTask2.DownloadListener trackInfoCallback = new Audio629695TrackDownloadListener(this, item);
                StreamInfoTask2 streamInfoTask = new StreamInfoTask2(trackInfoCallback);
                this.trackInfoTask = streamInfoTask;
                streamInfoTask.execute(item.url);
              }
              else {
                showTrackInfo(item, ShoutcastMetadata.empty());
              }
            }
            else {
              pendingTrackInfoItem = item;
              TrackInfoCallback trackInfoCallback = new Audio629695TrackInfoLoadedCallback(this, item);
              // Bundled assets are opened through AssetManager and their descriptor is handed to
              // the task.
              if(item.isAsset()) {
                AssetInfoTask assetInfoTask = new AssetInfoTask(trackInfoCallback);
                this.trackInfoTask = assetInfoTask;
                try {
                  String filePath = item.url;
                  String folder = playlist != null ? playlist.folder : null;
                  // Assets sit under the playlist's folder when it has one: folder "a" and URL
                  // "t.mp3" open "a/t.mp3".
                  if(folder != null && !"".equals(folder)) {
                    filePath = folder + "/" + filePath;
                  }
                  AssetFileDescriptor assetFd = getAssets().openFd(filePath);
                  assetInfoTask.execute(assetFd);
                }
                catch(IOException e) {
                  // If the asset cannot be opened the fetch is abandoned and the info is shown by
                  // a posted runnable instead.
                  e.printStackTrace();
                  this.trackInfoTask = null;
                  pendingTrackInfoItem = null;
                  if(handler != null) {
                    handler.post(new Audio629695ShowTrackInfoRunnable(this, item));
                  }
                }
              }
              else {
                StreamInfoTask streamInfoTask = new StreamInfoTask(trackInfoCallback);
                this.trackInfoTask = streamInfoTask;
                streamInfoTask.execute(item.url);
              }
            }
          }
          else {
            // With no pending item an error runnable is posted instead of starting a fetch.
            if(handler != null) {
              handler.post(new Audio629695TrackInfoErrorRunnable(this));
            }
          }
        }
        break;
      default:
        break;
    }
  }

  /**
   * Fills the track-info fields; artist, album and year are always cleared. Metadata that is
   * present and not the shared empty instance adds its song title after a blank line and builds a
   * status block of five lines: online state, current and unique listeners, peak, maximum and
   * bitrate.
   */
  private void setTrackInfo(AudioItem item, ShoutcastMetadata metadata) {
    String shoutcastInfo;
    if(metadata != null && metadata != ShoutcastMetadata.empty()) {
      String lineSeparator = System.getProperty("line.separator");
      if(metadata.getSongTitle().length() > 0) {
        trackInfoTitle = item.title + lineSeparator + lineSeparator + metadata.getSongTitle();
      }
      else {
        trackInfoTitle = item.title;
      }
      // A status of 0 reads as offline, any other value as online.
      shoutcastInfo = getString(metadata.status != 0
            ? R.string.metadata_status_online
            : R.string.metadata_status_offline)
                + lineSeparator
                + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)
                + lineSeparator
                + getString(R.string.metadata_peak_listeners, metadata.peakListeners)
                + lineSeparator
                + getString(R.string.metadata_max_listeners, metadata.maxListeners)
                + lineSeparator
                + getString(R.string.metadata_bitrate, metadata.bitrate);
    }
    else {
      trackInfoTitle = item.title;
      shoutcastInfo = "";
    }
    trackInfoShoutcast = shoutcastInfo;
    trackInfoArtist = "";
    trackInfoAlbum = "";
    trackInfoYear = "";
    trackInfoDescription = item.description;
  }

  /**
   * Clears the pending fetch at once, then posts the UI work to the handler created with the
   * activity: remove the progress dialog, fill the fields, reset the scroll to the top and show
   * the info dialog.
   */
  void showTrackInfo(final AudioItem item, final ShoutcastMetadata metadata) {
    trackInfoTask = null;
    pendingTrackInfoItem = null;
    if(handler != null) {
      handler.post(new Runnable() {

        @Override
        public void run() {
          removeDialog(DIALOG_GETTING_TRACK_INFO_ID);
          setTrackInfo(item, metadata);
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(DIALOG_TRACK_INFO_ID);
          isDifferentFromLastHtml(item.url);
        }
      });
    }
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
  }

  /**
   * Back from the write-settings screen: if the permission is now granted and a request is
   * pending, it resumes through setRingtoneWithPermission, which may still ask for storage
   * permission; otherwise the pending request is dropped.
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    if(requestCode == WRITE_SETTINGS_REQUEST_CODE) {
      if(canWriteSettings()) {
        if(pendingRequestType != -1 && pendingTrackIndex != -1) {
          setRingtoneWithPermission(pendingRequestType, pendingTrackIndex);
        }
      }
      else {
        pendingRequestType = -1;
        pendingTrackIndex = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    // Request codes 1, 2 and 3 map to ringtone types as in setRingtoneWithPermission.
    // A denied or empty result sets nothing.
    switch(requestCode) {
      case 1:
        if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      case 2:
        if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      case 3:
        if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }
    // Cleared for every request code, including those passed to the superclass.
    pendingRequestType = -1;
    pendingTrackIndex = -1;
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  /**
   * Binds the audio service once, guarded by serviceBinding, registers the playback, ringtone,
   * playlist-manager and cache receivers that are not yet registered, binds the cache service and
   * refreshes the controls. onStop reverses each step.
   */
  @Override
  public void onStart() {
    super.onStart();
    playbackMode = PodcastPreferences.getPlayerType(this);
    if(!serviceBound && !serviceBinding) {
      serviceBinding = true;
      // BIND_AUTO_CREATE creates the service if needed; binding alone does not deliver the START
      // action to onStartCommand.
      Intent startIntent = new Intent("com.rentafen.fayrouz.fai_rouz.audio.action.START", null, this,
        AudioService.class);
      startIntent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.PLAYER_TYPE", 0);
      bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
    }
    // The filter's DEFAULT category matches the category the broadcasts must carry to be
    // delivered.
    if(audioServiceReceiver == null) {
      IntentFilter filter = new IntentFilter("com.rentafen.fayrouz.fai_rouz.broadcast.STATE_CHANGED");
      filter.addAction("com.rentafen.fayrouz.fai_rouz.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.rentafen.fayrouz.fai_rouz.broadcast.POSITION_CHANGED");
      filter.addAction("com.rentafen.fayrouz.fai_rouz.broadcast.TRACK_CHANGED");
      filter.addAction("com.rentafen.fayrouz.fai_rouz.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      audioServiceReceiver = new AudioServiceReceiver();
      if(audioServiceReceiver != null) {
        broadcastManager.registerReceiver(audioServiceReceiver, filter);
      }
    }
    if(ringtoneReceiver == null) {
      IntentFilter filter = new IntentFilter("com.rentafen.fayrouz.fai_rouz.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.rentafen.fayrouz.fai_rouz.SetRingtoneService.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      ringtoneReceiver = new SetRingtoneReceiver();
      if(ringtoneReceiver != null) {
        broadcastManager.registerReceiver(ringtoneReceiver, filter);
      }
    }
    if(playlistReceiver == null) {
      IntentFilter filter = new IntentFilter("com.rentafen.fayrouz.fai_rouz.Audio629695.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.rentafen.fayrouz.fai_rouz.Audio629695.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.rentafen.fayrouz.fai_rouz.Audio629695.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.rentafen.fayrouz.fai_rouz.Audio629695.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.rentafen.fayrouz.fai_rouz.Audio629695.PlaylistManager.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      playlistReceiver = new PlaylistManagerReceiver();
      if(playlistReceiver != null) {
        broadcastManager.registerReceiver(playlistReceiver, filter);
      }
    }
    // Bound only when not already bound, so onStart after onRestart does not create a second
    // connection.
    if(!cacheServiceBound) {
      bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
    }
    if(cacheReceiver == null) {
      IntentFilter filter = new IntentFilter("com.rentafen.fayrouz.fai_rouz.AudioCache.broadcast.STATUS_CHANGE");
      filter.addAction("com.rentafen.fayrouz.fai_rouz.AudioCache.broadcast.DOWNLOADED");
      filter.addAction("com.rentafen.fayrouz.fai_rouz.AudioCache.broadcast.DELETED");
      filter.addCategory("android.intent.category.DEFAULT");
      cacheReceiver = new AudioCacheServiceReceiver();
      broadcastManager.registerReceiver(cacheReceiver, filter);
    }
    // Runs before the bind completes, so a service not yet known shows the no_track state until
    // onServiceConnected refreshes the bar.
    updatePlayerControls();
  }

  /**
   * Back from stopped: for an expandable playlist, an EXPANDED status starts a fresh expansion and
   * a SAVED status reloads the file with the one-day limit of 86,400,000 ms; other statuses do
   * nothing.
   */
  @Override
  protected void onRestart() {
    super.onRestart();
    if(playlistExpandable) {
      AdManager.refresh();
      PlaylistStatus status = Audio629695_PlaylistManager.readStatus(this);
      if(status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
        return;
      }
      if(status == PlaylistStatus.SAVED) {
        loadPlaylistFile(24 * 60 * 60 * 1000L);
      }
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  public void onResume() {
    super.onResume();
  }

  /**
   * Saves the list position each time the screen leaves the foreground.
   */
  @Override
  public void onPause() {
    super.onPause();
    saveListPosition();
    retainingInstance = false;
  }

  /**
   * Called while the activity is being torn down for a configuration change, so the flag marks
   * that case until the next onPause.
   */
  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * Saves the track-info state, reading the dialog's current scroll offset when it is open, plus
   * the spinner, refresh and expandable flags and the title text; onCreate reads the same keys
   * back.
   */
  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    if(pendingTrackInfoItem != null) {
      outState.putParcelable(GETTING_TRACK_INFO_KEY, pendingTrackInfoItem);
    }
    outState.putString(LAST_BAD_HTML_KEY, lastBadHtml);
    outState.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);
    // The scroll offset is read only while the dialog is open; otherwise the bundle gets no offset
    // and onCreate restores 0.
    if(showingTrackInfo && trackInfoView != null) {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if(scrollView != null) {
        trackInfoScrollY = scrollView.getScrollY();
        outState.putInt(TRACK_INFO_SCROLLY_KEY, trackInfoScrollY);
      }
    }
    outState.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
    outState.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
    outState.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
    outState.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
    outState.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
    outState.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);
    outState.putBoolean(START_PROGRESS_KEY, progressPending);
    outState.putBoolean(NEED_REFRESH_ACTION_KEY, refreshNeeded);
    outState.putBoolean(PLAYLIST_EXPANDABLE_KEY, playlistExpandable);
    outState.putString(STATUS_TEXT_KEY, statusText);
  }

  /**
   * Saves an expandable playlist unless the manager is already saving, cancels the cache sync,
   * unbinds both services, unregisters all four receivers and drops the cached views. audioService
   * itself is kept until onDestroy.
   */
  @Override
  public void onStop() {
    super.onStop();
    if(playlistExpandable && !Audio629695_PlaylistManager.isSaving(this)) {
      savePlaylistFile();
    }
    if(cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }
    // Unbinding only when bound avoids the IllegalArgumentException that unbindService throws for
    // a connection that is not registered.
    if(serviceBound) {
      unbindService(playerConnection);
      serviceBound = false;
      serviceBinding = false;
    }
    if(audioServiceReceiver != null) {
      broadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }
    if(ringtoneReceiver != null) {
      broadcastManager.unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }
    if(playlistReceiver != null) {
      broadcastManager.unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }
    if(cacheReceiver != null) {
      broadcastManager.unregisterReceiver(cacheReceiver);
      cacheReceiver = null;
    }
    if(cacheServiceBound) {
      unbindService(cacheConnection);
      cacheServiceBound = false;
    }
    // The cached views are released here and looked up again on the next refresh.
    titleView = null;
    seekBar = null;
    stopRefreshAnimation();
  }

  /**
   * Cancels any track-info fetch and forgets the item and the service before the activity goes
   * away.
   */
  @Override
  public void onDestroy() {
    if(trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    pendingTrackInfoItem = null;
    audioService = null;
    super.onDestroy();
  }

  // OnClickListener

  @Override
  public void onClick(View view) {
    // Control-bar buttons. Play hands this playlist to the service and plays its current row, or
    // row 0 without a playlist; pause and stop only send actions. Previous and next go to the
    // service when it holds this playlist, and otherwise only move this playlist's current index
    // and redraw. Shuffle toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
    if(view != null) {
      int id = view.getId();
      Intent playIntent = null;
      // Play sends player type 0 together with the current index, so a play after a manual
      // previous or next starts from the row chosen there.
      if(id == R.id.play) {
        if(audioService != null) {
          audioService.setPlaylist(playlist);
          audioService.startIndex = 0;
          playIntent = new Intent(audioService.getPlayAction(), null, Audio629695.this, audioService.getClass());
          playIntent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.TRACK_INDEX",
            playlist != null ? playlist.getCurrentIndex() : 0);
          playIntent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.PLAYER_TYPE", 0);
          startService(playIntent);
          getAudioEventName();
          getActivityTitleForAnalytics();
        }
      }
      else
      if(id == R.id.pause) {
        if(audioService != null) {
          playIntent = new Intent(audioService.getPauseAction(), null, Audio629695.this, audioService.getClass());
          startService(playIntent);
        }
      }
      else
      if(id == R.id.stop) {
        if(audioService != null) {
          playIntent = new Intent(audioService.getStopAction(), null, Audio629695.this, audioService.getClass());
          startService(playIntent);
        }
      }
      else
      if(id == R.id.prev) {
        // Example: the service idles on another playlist, so previous only steps this playlist's
        // current index back and redraws, without starting playback.
        if(isCurrentPlaylistPlaying()) {
          playIntent = new Intent(audioService.getPreviousAction(), null, Audio629695.this, audioService.getClass());
          startService(playIntent);
        }
        else
        if(playlist != null) {
          playlist.previous();
          // Update adapter when we switch tracks
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if(adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
        else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      }
      else
      if(id == R.id.next) {
        if(isCurrentPlaylistPlaying()) {
          playIntent = new Intent(audioService.getNextAction(), null, Audio629695.this, audioService.getClass());
          startService(playIntent);
        }
        else
        if(playlist != null) {
          playlist.advance(Playlist.AdvanceReason.MANUAL);
          // Update adapter when we switch tracks
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if(adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
        else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      }
      else
      if(id == R.id.indicator_shuffle) {
        // The toast text states the new mode: shuffle on after SEQUENTIAL, off after any other
        // mode.
        Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();
        if(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
          applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        }
        else {
          applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
      }
      else
      if(id == R.id.indicator_repeat) {
        // Each tap moves to the next mode in the cycle, and the toast names the mode just chosen.
        Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
        switch(repeatMode) {
          case OFF:
            applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
            break;
          case ONE_TRACK:
            applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
            break;
          case ALL_TRACKS:
            applyRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
            break;
          default:
            break;
        }
      }
    }
  }

  // Dialogs

  /**
   * The dialog ID for the track info display.
   */
  private static final int DIALOG_TRACK_INFO_ID = 2;

  /**
   * The dialog ID for the "Getting Track Info" progress spinner.
   */
  private static final int DIALOG_GETTING_TRACK_INFO_ID = 3;

  /**
   * The request code used when asking for permission to write system settings.
   */
  private static final int WRITE_SETTINGS_REQUEST_CODE = 50;

  // Menus

  /**
   * The Ringtone menu group ID
   */
  private final static int MENU_ID_RINGTONE         = 1;

  /**
   * The Notification Sound menu group ID
   */
  private final static int MENU_ID_NOTIFICATION_SOUND = 2;

  /**
   * The Alarm Sound menu group ID
   */
  private final static int MENU_ID_ALARM_SOUND      = 3;

  /**
   * The Share menu group ID
   */
  private final static int MENU_ID_SHARE            = 4;

  /**
   * The Track Info menu group ID
   */
  private final static int MENU_ID_TRACK_INFO       = 6;

  /**
   * The Download and Play menu group ID
   */
  private final static int MENU_ID_DOWNLOAD_AND_PLAY = 11;

  /**
   * The Pin menu group ID
   */
  private final static int MENU_ID_PIN              = 12;

  /**
   * The Unpin menu group ID
   */
  private final static int MENU_ID_UNPIN            = 13;

  /**
   * The Pause menu group ID
   */
  private final static int MENU_ID_PAUSE            = 16;

  /**
   * The Stop menu group ID
   */
  private final static int MENU_ID_STOP             = 17;

  /**
   * The Reset Position menu group ID
   */
  private final static int MENU_ID_RESET_POSITION   = 18;

  /**
   * The Delete menu group ID
   */
  private final static int MENU_ID_DELETE           = 19;

  // Keys

  /**
   * The bundle key used to store/restore {@link #showingTrackInfo}.
   */
  private final static String SHOWING_TRACK_INFO_KEY  = "ShowingTrackInfo";

  /**
   * The bundle key used to store/restore {@link #lastBadHtml}.
   */
  private final static String LAST_BAD_HTML_KEY      = "LastBad7Html";

  /**
   * The bundle key used to store/restore the {@link #pendingTrackInfoItem}.
   */
  private final static String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";

  /**
   * The bundle key used to store/restore {@link #progressPending}.
   */
  private final static String START_PROGRESS_KEY = "StartProgressWhenActionReady";

  /**
   * The bundle key used to store/restore {@link #refreshNeeded}.
   */
  private final static String NEED_REFRESH_ACTION_KEY = "NeedRefreshAction";

  /**
   * The bundle key used to store/restore {@link #playlistExpandable}.
   */
  private final static String PLAYLIST_EXPANDABLE_KEY = "PlaylistIsExpandable";

  /**
   * The intent extra holding the track to play automatically.
   */
  private final static String AUTO_PLAY_TRACK_KEY = "AutoPlayTrack";

  /**
   * The intent extra set when the activity is opened from the notification.
   */
  private final static String FROM_NOTIFICATION_KEY = "fromNotification";
}
