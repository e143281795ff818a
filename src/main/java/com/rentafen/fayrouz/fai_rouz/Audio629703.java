/*
 * Shows a playlist in a RecyclerView and controls a bound AudioService by sending it start-service
 * intents. Local broadcasts from that service, the audio cache service and the playlist manager
 * service come back into receivers that update the seek bar, title, buttons and rows. onStart
 * binds the playback and cache services and registers the receivers, and onStop undoes each step,
 * so these UI updates arrive only while the screen is started. The playlist comes either from the
 * manager service, through load and expand requests answered by broadcasts and a static
 * current-playlist slot, or is built directly from resource arrays in onCreate. Shuffle and repeat
 * modes persist in a named preferences file, and the list position persists in the activity's own
 * preferences. A track's context menu offers sound setting through a settings-then-storage
 * permission chain, sharing, cache downloads, and a track info lookup shown through managed
 * dialogs 2 and 3.
 */
package com.rentafen.fayrouz.fai_rouz;

import android.content.pm.PackageManager;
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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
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
 * The activity itself is the click listener for every playback control button. It is also both
 * listener interfaces of PlaylistAdapter, so track taps come in through onTrackClick and row
 * context menus are built in onCreateTrackContextMenu.
 */
public class Audio629703 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean enabled = true;
    /**
     * One static helper is shared by every instance of this screen. isParentReachable uses it.
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();
    /**
     * Starts at the same value as primaryColor. applyToolbarColors then replaces it with the
     * theme's inactive variant of the primary color. It tints the shuffle and repeat indicators
     * when their mode is off.
     */
    private int secondaryColor;
    /**
     * Holds the last text given to setTrackTitleText. Several places compare it with the no_track
     * string to decide whether a real title is showing before they overwrite or blank it. It is
     * saved and restored with the instance state.
     */
    private String statusText;
    /**
     * Taken from the binder when the playback service connects and set to null in onDestroy. Every
     * use checks it for null first, because the screen can draw and handle clicks before the
     * connection arrives.
     */
    private AudioService audioService;
    /**
     * Registered in onStart and unregistered and nulled in onStop. A null value therefore also
     * means the receiver is not registered, which keeps onStart from registering it twice.
     */
    private AudioServiceReceiver audioReceiver;
    private boolean retainingInstance;


    /**
     * Background pass that makes the cache service's record for each playlist URL agree with the
     * files on disk and, when a playback service is bound, with what it is playing. It returns
     * Boolean.TRUE when it changed any record, and onPostExecute then redraws the list.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute, because doInBackground dereferences it without a null check.
         */
        Audio629703 activity;

        @Override
        protected final Object doInBackground(Object[] paramsArray) {
            boolean modified = false;
            AudioCacheService cacheService;
            boolean useExternalStorage;
            int trackCount;

            // With no playlist or no bound cache service, the task changes nothing and returns
            // false. The assignment in the inner branch does not affect the result.
            if(activity.playlist == null || activity.audioCacheService == null) {
                if (activity.playlist != null) {
                    cacheService = activity.audioCacheService;
                }

            } else {
                // Both flags are read once per run. The first decides whether cached files are
                // checked on disk at all. The second decides whether queued entries may start
                // downloading.
                boolean allowAccess = NetworkUtils.isStorageAvailable();
                boolean allowTrim = NetworkUtils.isDownloadAllowed();
                if(activity.audioService != null) {
                    // When the service is playing a different playlist, the empty item stands in
                    // for the current track, so isCurrentTrack is false for every row and no play
                    // state is written.
                    boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem track = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    trackCount = activity.playlist.size();

                    // The loop also tests isCancelled on each pass, so the cancel(true) in onStop
                    // ends a long scan early.
                    for(int i = 0; i < trackCount && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if(item != null) {
                            String uri = item.url;
                            boolean isCurrentTrack = item.isSameTrack(track);

                            if(activity.audioCacheService.contains(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                File cachedFile;
                                // An entry already flagged as downloaded keeps the flag only if
                                // storage is available, its file name is non-empty and that file
                                // exists. In every other case the flag is cleared and the pass
                                // counts as a change.
                                if(cacheItem.downloaded) {
                                    if(allowAccess) {
                                        useExternalStorage = true;
                                        if(activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                            cachedFile = new File(activity.audioCacheService.getCachePath(cacheItem.fileName));
                                            if(!cachedFile.exists()) {
                                                useExternalStorage = false;
                                            }
                                        } else {
                                            useExternalStorage = false;
                                        }

                                        if(!useExternalStorage) {
                                            activity.audioCacheService.setDownloaded(uri, false);
                                            modified = true;
                                        }
                                    } else {
                                        activity.audioCacheService.setDownloaded(uri, false);
                                        modified = true;
                                    }
                                } else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if(allowAccess) {
                                        useExternalStorage = true;
                                        if(activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                            cachedFile = new File(activity.audioCacheService.getCachePath(cacheItem.fileName));
                                            if(!cachedFile.exists()) {
                                                useExternalStorage = false;
                                            }
                                        } else {
                                            useExternalStorage = false;
                                        }

                                        if(useExternalStorage) {
                                            activity.audioCacheService.setDownloaded(uri, true);
                                        } else {
                                            activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                        }
                                    } else {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }

                                    modified = true;
                                }

                                // The state is taken from the item fetched before the updates
                                // above and decides one of two follow-ups.
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued entries start downloading only when downloads are
                                // allowed, and only for cacheable items that are not live streams.
                                if(allowTrim && cacheState == CacheItem.CacheState.QUEUED) {
                                    if(item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.startDownload(item.url);
                                    }
                                } else if(cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                    if(!samePlaylist || !isCurrentTrack) {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                        modified = true;
                                    }
                                }
                            }

                            // For the service's current track, the entry mirrors the service:
                            // STREAMING or PLAYING while it plays and PAUSED while it is paused. A
                            // stopped service leaves the entry as it is. This part runs even when
                            // the cache had no record for the URL.
                            if(samePlaylist && isCurrentTrack) {
                                CacheItem.CacheState playState;
                                if(activity.audioService.isPlaying()) {
                                    if(activity.audioService.isStreaming()) {
                                        cacheService = activity.audioCacheService;
                                        playState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        cacheService = activity.audioCacheService;
                                        playState = CacheItem.CacheState.PLAYING;
                                    }

                                    cacheService.setState(uri, playState);
                                    modified = true;
                                } else if(activity.audioService.isPaused()) {
                                    cacheService = activity.audioCacheService;
                                    playState = CacheItem.CacheState.PAUSED;

                                    cacheService.setState(uri, playState);
                                    modified = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound playback service, only the file checks run. No play states
                    // are written and no queued downloads are started.
                    trackCount = activity.playlist.size();

                    for(int i = 0; i < trackCount && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if(item != null) {
                            String uri = item.url;
                            if(activity.audioCacheService.contains(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                File cachedFile;
                                if(cacheItem.downloaded) {
                                    if(allowAccess) {
                                        useExternalStorage = true;
                                        if(activity.audioCacheService == null || cacheItem.fileName == null || cacheItem.fileName.length() <= 0) {
                                            useExternalStorage = false;
                                        } else {
                                            cachedFile = new File(activity.audioCacheService.getCachePath(cacheItem.fileName));
                                            if(!cachedFile.exists()) {
                                                useExternalStorage = false;
                                            }
                                        }

                                        // The file exists, so the flag is already right. continue
                                        // skips the change mark at the end of the loop body.
                                        if(useExternalStorage) {
                                            continue;
                                        }
                                    }

                                    // Reached when storage is unavailable or the file is missing,
                                    // so the flag is cleared.
                                    activity.audioCacheService.setDownloaded(uri, false);
                                } else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if(allowAccess) {
                                        useExternalStorage = true;
                                        if(activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                            cachedFile = new File(activity.audioCacheService.getCachePath(cacheItem.fileName));
                                            if(!cachedFile.exists()) {
                                                useExternalStorage = false;
                                            }
                                        } else {
                                            useExternalStorage = false;
                                        }

                                        if(useExternalStorage) {
                                            activity.audioCacheService.setDownloaded(uri, true);
                                        } else {
                                            activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                        }
                                    } else {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                } else {
                                    // Entries that are neither flagged nor in the DOWNLOADED state
                                    // need no file check and are not counted as changed.
                                    continue;
                                }

                                // Both updating branches count as a change, including setting the
                                // flag to true on an entry that was only in the DOWNLOADED state.
                                modified = true;
                            }
                        }
                    }
                }
            }

            return Boolean.valueOf(modified);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object resultObj) {
            // A cancelled task leaves the views alone, because the activity may already be
            // stopped.
            if(!isCancelled()) {
                boolean modified = ((Boolean)resultObj).booleanValue();
                // Only a run that changed something redraws the whole list, which avoids a
                // needless full rebind.
                if(modified && activity.recyclerView != null) {
                    RecyclerView.Adapter recyclerAdapter = activity.recyclerView.getAdapter();
                    if(recyclerAdapter != null) {
                        recyclerAdapter.notifyDataSetChanged();
                    }
                }
            }

        }
    }


    /**
     * Cancelled with interruption and cleared in onStop.
     */
    private Audio629703.CacheSyncTask cacheSyncTask;
    /**
     * Created with the info dialog (id 2). onPrepareDialog fills it, and onSaveInstanceState reads
     * its scroll position from it.
     */
    private View trackInfoView;
    /**
     * Vertical offset of the info dialog's scroll view. showTrackInfo resets it to 0 for a new
     * item. Otherwise it is restored from saved state and applied in a posted runnable once the
     * dialog is laid out.
     */
    int trackInfoScrollY;
    /**
     * These info fields are filled by fillTrackInfo, kept in the saved instance state and shown by
     * onPrepareDialog. A null or empty value hides that row's heading, divider and text.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info lookup is in progress. It is set before showDialog(3) and saved as a
     * parcelable, so a recreated activity starts the lookup again. It is cleared on success, on
     * failure, on cancel and in onDestroy.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running info lookup. It is cancelled when the progress dialog is cancelled or the
     * activity is destroyed.
     */
    TrackInfoTask trackInfoTask;
    /**
     * isNewTrackInfoHtml compares it with a live stream's URL, and a match makes the info dialog
     * show empty metadata without starting a network lookup. volatile makes a write from another
     * thread visible to the UI thread.
     */
    volatile String lastBadHtml;

    /**
     * Reacts to the playlist manager's local broadcasts. The loaded and expanded results are read
     * from the manager's static current-playlist slot, not from the intent.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Playlist.RepeatMode repeatMode;
            Playlist.ShuffleMode shuffleMode;
            boolean playlistWasSame;
            Playlist playlist;
            if("com.rentafen.fayrouz.fai_rouz.Audio629703.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before this.playlist is replaced, because the comparison must be made
                // against the list that was on screen. It is true when the service has no playlist
                // or is on this one.
                playlistWasSame = Audio629703.this.audioService != null && (Audio629703.this.audioService.getPlaylist() == null || Audio629703.this.audioService.getPlaylist().isSamePlaylist(Audio629703.this.playlist));
                // The modes are read before the swap, so the incoming list takes over the user's
                // current shuffle and repeat settings instead of keeping its own.
                repeatMode = Audio629703.this.getRepeatMode();
                shuffleMode = Audio629703.this.getShuffleMode();
                playlist = Audio629703_PlaylistManager.getCurrentPlaylist();
                if(playlist != null) {
                    Audio629703.this.playlist = playlist;
                    Audio629703.this.playlist.repeatMode = repeatMode;
                    Audio629703.this.playlist.shuffleMode = shuffleMode;
                    // The service's list is synced before the view refreshes, so the loaded list's
                    // current index already points at the track the service is on.
                    Audio629703.this.syncServicePlaylist(Audio629703.this.playlist);
                    Audio629703.this.refreshPlaylistView();
                    Audio629703.this.updateShuffleIndicator(Audio629703.this.getShuffleMode());
                    Audio629703.this.updateRepeatIndicator(Audio629703.this.getRepeatMode());
                    // The loaded list, now carrying the current modes, is written back through the
                    // manager's save action.
                    Audio629703.this.savePlaylistToFile();
                    // Only when the service had no playlist or the same one does it receive the
                    // new object. A service busy with another screen's playlist keeps it.
                    if(playlistWasSame) {
                        Audio629703.this.audioService.setPlaylist(Audio629703.this.playlist);
                        Audio629703.this.audioService.startIndex = 0;
                    }

                    Audio629703.this.updateSeekBarAndControls();
                    // A track paused on this playlist makes the elapsed time blink again, matching
                    // the Paused broadcast handling.
                    if(Audio629703.this.audioService != null && Audio629703.this.isPlayingCurrentPlaylist() && Audio629703.this.audioService.getState() == AudioService.PlaybackState.Paused && Audio629703.this.progressHider != null) {
                        Audio629703.this.progressHider.start();
                    }
                }
            } else if("com.rentafen.fayrouz.fai_rouz.Audio629703.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When no stored playlist could be loaded, the playlist is rebuilt from the
                // resource arrays instead.
                Audio629703.this.expandPlaylist();
            } else if("com.rentafen.fayrouz.fai_rouz.Audio629703.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handover as the loaded case, except that nothing is saved here, because the
                // expand request asks the manager to save the list itself.
                playlistWasSame = Audio629703.this.audioService != null && (Audio629703.this.audioService.getPlaylist() == null || Audio629703.this.audioService.getPlaylist().isSamePlaylist(Audio629703.this.playlist));
                repeatMode = Audio629703.this.getRepeatMode();
                shuffleMode = Audio629703.this.getShuffleMode();
                playlist = Audio629703_PlaylistManager.getCurrentPlaylist();
                if(playlist != null) {
                    Audio629703.this.playlist = playlist;
                    Audio629703.this.playlist.repeatMode = repeatMode;
                    Audio629703.this.playlist.shuffleMode = shuffleMode;
                    Audio629703.this.syncServicePlaylist(Audio629703.this.playlist);
                    Audio629703.this.refreshPlaylistView();
                    Audio629703.this.updateShuffleIndicator(Audio629703.this.getShuffleMode());
                    Audio629703.this.updateRepeatIndicator(Audio629703.this.getRepeatMode());
                    if(playlistWasSame) {
                        Audio629703.this.audioService.setPlaylist(Audio629703.this.playlist);
                        Audio629703.this.audioService.startIndex = 0;
                    }
                }

                // The refresh spinner stops once expansion finishes, even when no playlist came
                // back.
                Audio629703.this.hideRefreshAction();
            } else if(!"com.rentafen.fayrouz.fai_rouz.Audio629703.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                if("com.rentafen.fayrouz.fai_rouz.Audio629703.PlaylistManager.broadcast.ERROR".equals(action)) {
                    String statusString = intent.getStringExtra("com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.STATUS");
                    if(statusString != null) {
                        PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                        switch(status) {
                            case ERROR_EXPANDING:
                                Audio629703.this.hideRefreshAction();
                                break;
                            default:
                                break;
                        }
                    }
                }
            }

        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(!"com.rentafen.fayrouz.fai_rouz.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.rentafen.fayrouz.fai_rouz.SetRingtoneService.ERROR".equals(action);
            }

        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any cache status, downloaded or deleted broadcast redraws every row so the cache
            // icons refresh. recyclerView is assumed to be set in onCreate.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if(adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every service broadcast is ignored unless the service is playing this screen's
            // playlist, so playback from another playlist leaves this screen's controls alone.
            if(Audio629703.this.isPlayingCurrentPlaylist()) {
                if("com.rentafen.fayrouz.fai_rouz.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.rentafen.fayrouz.fai_rouz.extra.STATE");
                    intent.getIntExtra("com.rentafen.fayrouz.fai_rouz.extra.PLAYER_TYPE", 0);
                    // Enum.valueOf throws NullPointerException if the state extra is missing and
                    // IllegalArgumentException if the name is unknown.
                    switch(AudioService.PlaybackState.valueOf(stateName)) {
                        // A track that is starting shows its title and the pause button right
                        // away, and progress returns to 0:00 until positions arrive.
                        case Preparing:
                            if(Audio629703.this.audioService != null) {
                                Audio629703.this.setTrackTitleText(Audio629703.this.audioService.getNowPlayingText());
                            }

                            Audio629703.this.updatePlayPauseButtons(true);
                            Audio629703.this.hideTrackPlaceholder();
                            if(Audio629703.this.seekBar != null) {
                                Audio629703.this.seekBar.setProgress(0);
                            }

                            Audio629703.this.setCurrentTimeText("0:00");
                            break;
                        case Stopped:
                            // The seek bar may have been nulled in onStop, so it is looked up
                            // again here before being reset.
                            if(Audio629703.this.seekBar == null) {
                                Audio629703.this.seekBar = (SeekBar)Audio629703.this.findViewById(com.rentafen.fayrouz.fai_rouz.R.id.seekbar);
                            }

                            if(Audio629703.this.seekBar != null) {
                                Audio629703.this.seekBar.setProgress(0);
                            }

                            Audio629703.this.setCurrentTimeText("0:00");
                            Audio629703.this.updatePlayPauseButtons(false);
                            Audio629703.this.hideTrackPlaceholder();
                            // The title is blanked only when something other than the no_track
                            // text is showing, so that placeholder stays visible after a stop.
                            if(Audio629703.this.statusText != null && !Audio629703.this.statusText.equals(Audio629703.this.getString(com.rentafen.fayrouz.fai_rouz.R.string.no_track))) {
                                Audio629703.this.setTrackTitleText("");
                            }
                            break;
                        case Playing:
                            // updateSeekBarAndControls sets the bar's maximum to the duration and
                            // schedules the once-a-second progress updater while playing.
                            Audio629703.this.updateSeekBarAndControls();
                            Audio629703.this.updatePlayPauseButtons(true);
                            Audio629703.this.hideTrackPlaceholder();
                            break;
                        case Paused:
                            Audio629703.this.updatePlayPauseButtons(false);
                            // Paused playback makes the elapsed time text blink until play resumes
                            // or the placeholder is hidden.
                            if(Audio629703.this.progressHider != null) {
                                Audio629703.this.progressHider.start();
                            }
                            break;
                        default:
                            break;
                    }

                    // Every state change redraws the rows, because rows show per-track play state.
                    RecyclerView.Adapter adapter = Audio629703.this.recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if("com.rentafen.fayrouz.fai_rouz.broadcast.POSITION_CHANGED".equals(action)) {
                    if(Audio629703.this.seekBar != null) {
                        // The position uses the same units as the maximum set from getDuration, so
                        // it can go straight into setProgress.
                        int seekPosition = intent.getIntExtra("com.rentafen.fayrouz.fai_rouz.extra.SEEK_POSITION", 0);
                        Audio629703.this.seekBar.setProgress(seekPosition);
                        Audio629703.this.setCurrentTimeText(TimeFormatter.format(seekPosition));
                    }
                } else if("com.rentafen.fayrouz.fai_rouz.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra("com.rentafen.fayrouz.fai_rouz.extra.NOW_PLAYING_TEXT");
                    // An empty text shows the no_track string. A real text that arrives while the
                    // service is stopped and another title is already showing becomes blank
                    // instead, matching the Stopped case.
                    if(nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = Audio629703.this.getString(com.rentafen.fayrouz.fai_rouz.R.string.no_track);
                    } else if(Audio629703.this.audioService != null && Audio629703.this.audioService.getState() == AudioService.PlaybackState.Stopped && Audio629703.this.statusText != null && !Audio629703.this.statusText.equals(Audio629703.this.getString(com.rentafen.fayrouz.fai_rouz.R.string.no_track))) {
                        nowPlayingText = "";
                    }

                    Audio629703.this.setTrackTitleText(nowPlayingText);
                } else if(!"com.rentafen.fayrouz.fai_rouz.broadcast.TRACK_CHANGED".equals(action)) {
                    if("com.rentafen.fayrouz.fai_rouz.broadcast.ERROR".equals(action)) {
                        String statusText = intent.getStringExtra("com.rentafen.fayrouz.fai_rouz.extra.ERROR_MESSAGE");
                        if(statusText != null) {
                            Audio629703.this.setTrackTitleText(statusText);
                        }
                    }
                }
            }

        }
    }

    /**
     * -1 until onCreate resolves the app name resource. It is then used for the share fallback
     * text.
     */
    int appNameResId;
    /**
     * Holds the context menu group, 1 to 3 for ringtone, notification or alarm, across the
     * settings screen and the permission prompt. -1 means no request is pending.
     */
    private int pendingPermissionRequest;
    /**
     * Despite its name, this holds the menu item id, which is the track's playlist position. It is
     * passed later as setAsRingtone's item index.
     */
    private int pendingPermissionRequestType;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1 for none. It is used
     * once, by whichever of the service connection or refreshPlaylistView can first play it.
     */
    private int autoPlayTrack;
    /**
     * True only on a fresh launch that did not come from the notification. It asks for track 0 to
     * be played once both the playlist and the service exist.
     */
    private boolean autoPlayOnStart;
    /**
     * Whether the playlist comes from the manager service, which can expand, load and save it,
     * rather than being built directly from resources. It also decides whether onStop saves and
     * onRestart reloads.
     */
    private boolean playlistIsExpandable;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The toolbar refresh item, or null when the menu has not been built or does not contain it.
     * While it is null, showRefreshAction only records progressPending.
     */
    private MenuItem refreshMenuItem;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item or removes it. It is saved with
     * the instance state.
     */
    private boolean needRefreshAction;
    /**
     * Records a spinner request made before the menu existed. onCreateOptionsMenu honours it once
     * the item is available.
     */
    private boolean progressPending;
    /**
     * The playlist on screen. It can be the same object the service plays, after the connection or
     * a sync.
     */
    private Playlist playlist;
    private PlaylistLoader cacheServiceConnectionTask;
    private PlayerType streamType;
    /**
     * These views are looked up lazily and cached. trackTitleView and seekBar are cleared in
     * onStop and playTrackAt so the next use looks them up again.
     */
    private SeekBar seekBar;
    private Toast toast;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private int primaryColor;
    private int toolbarColor;
    private int displayRotation;
    /**
     * serviceBound is set when the playback connection arrives. serviceBindPending covers the time
     * between bindService and that callback, so onStart and playTrackAt do not bind twice.
     */
    private boolean serviceBound;
    private boolean serviceBindPending;
    /**
     * True from the cache connection until it disconnects or onStop unbinds it.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    /**
     * Every receiver is registered here, so only broadcasts sent inside this process reach this
     * screen.
     */
    private LocalBroadcastManager broadcastManager;
    private AudioCacheServiceReceiver cacheReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * These flags switch the ringtone, notification, alarm and share actions on or off. The
     * constructor sets all of them to true.
     */
    private boolean ringtoneEnabled;
    private boolean notificationSoundEnabled;
    private boolean alarmSoundEnabled;
    private boolean shareEnabled;
    private boolean showShareAction;
    /**
     * The visibility the blink runnable applies on its next tick. It alternates on every tick.
     */
    private boolean textVisible;
    /**
     * True while the info dialog is open. It is cleared by that dialog's OK button and by
     * cancelling, and it is saved so the dialog is restored after recreation.
     */
    boolean showingTrackInfo;
    /**
     * Created in the constructor on the thread that builds the activity. Dialog work is posted
     * through it.
     */
    private final Handler handler;
    private ServiceConnection audioServiceConnection;
    private ServiceConnection cacheServiceConnection;
    /**
     * Blinks the elapsed time while paused. hideTrackPlaceholder stops it.
     */
    private BlinkController progressHider;
    /**
     * Reposts itself every 1000 ms while the service is playing, so the bar follows playback
     * without broadcasts.
     */
    private Runnable progressUpdater;

    /**
     * -1 marks "not set" for appNameResId, the pending permission fields, displayRotation and
     * autoPlayTrack.
     */
    public Audio629703() {
        this.appNameResId = -1;
        this.pendingPermissionRequest = -1;
        this.pendingPermissionRequestType = -1;
        this.streamType = PlayerType.STREAM;
        this.toast = null;
        this.primaryColor = -536870913;
        this.secondaryColor = -536870913;
        this.serviceBound = false;
        this.serviceBindPending = false;
        this.ringtoneEnabled = true;
        this.notificationSoundEnabled = true;
        this.alarmSoundEnabled = true;
        this.shareEnabled = true;
        this.showShareAction = true;
        this.textVisible = false;
        this.handler = new Handler();
        this.displayRotation = -1;
        this.autoPlayTrack = -1;
        this.audioServiceConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName className, IBinder binder) {
                // The binder is a ServiceBinder, and the service instance is read from its
                // reference. Every later step checks the result for null.
                Audio629703.this.audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
                Audio629703.this.serviceBound = true;
                Audio629703.this.updateSeekBarAndControls();
                if(Audio629703.this.audioService != null && Audio629703.this.isPlayingCurrentPlaylist() && Audio629703.this.audioService.getState() == AudioService.PlaybackState.Paused && Audio629703.this.progressHider != null) {
                    Audio629703.this.progressHider.start();
                }

                // When the service already holds a non-empty playlist equal to this one, the
                // activity adopts the service's object so both share index and state. A service
                // with no or an empty playlist is given this one. A service holding a different
                // playlist is left alone.
                if(Audio629703.this.playlist != null && Audio629703.this.audioService != null) {
                    Playlist serviceList = Audio629703.this.audioService.getPlaylist();
                    if(serviceList != null && serviceList.size() != 0) {
                        if(Audio629703.this.playlist.isSamePlaylist(serviceList)) {
                            Audio629703.this.playlist = serviceList;
                            Audio629703.this.audioService.startIndex = 0;
                            Audio629703.this.audioService.setAutoPlay(false);
                            PlaylistAdapter adapter = (PlaylistAdapter)Audio629703.this.recyclerView.getAdapter();
                            if(adapter != null) {
                                adapter.setPlaylist(serviceList);
                            }
                        }
                    } else {
                        Audio629703.this.audioService.setPlaylist(Audio629703.this.playlist);
                        Audio629703.this.audioService.startIndex = 0;
                        Audio629703.this.audioService.setAutoPlay(false);
                    }

                    // An explicit track from the launching intent takes priority over
                    // autoPlayOnStart. Both flags are cleared, so auto-play runs at most once per
                    // launch even if the service connects again. As in the refresh path, it starts
                    // only when the service is stopped, or paused on another playlist.
                    boolean playlistSame = Audio629703.this.playlist.isSamePlaylist(Audio629703.this.audioService.getPlaylist());
                    boolean canAutoPlay = Audio629703.this.audioService.isStopped() || Audio629703.this.audioService.isPaused() && !playlistSame;
                    if(Audio629703.this.autoPlayTrack >= 0) {
                        if(canAutoPlay) {
                            Audio629703.this.playTrackAt(Audio629703.this.autoPlayTrack);
                        }
                        Audio629703.this.autoPlayTrack = -1;
                        Audio629703.this.autoPlayOnStart = false;
                    } else if(Audio629703.this.autoPlayOnStart) {
                        if(canAutoPlay) {
                            Audio629703.this.playTrackAt(0);
                        }
                        Audio629703.this.autoPlayOnStart = false;
                    }
                }

                // The indicators are refreshed here because the mode getters may fall back to the
                // service's modes, which were not available before the connection.
                Playlist.ShuffleMode shuffleMode = Audio629703.this.getShuffleMode();
                Audio629703.this.updateShuffleIndicator(shuffleMode);
                Playlist.RepeatMode repeatMode = Audio629703.this.getRepeatMode();
                Audio629703.this.updateRepeatIndicator(repeatMode);
            }

            @Override
            public final void onServiceDisconnected(ComponentName className) {
                Audio629703.this.serviceBound = false;
            }
        };
        this.cacheServiceConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName className, IBinder binder) {
                Audio629703.this.audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
                Audio629703.this.cacheBound = true;
                // The shared cache file is selected first, and then this screen's own cache file
                // is merged into it.
                Audio629703.this.audioCacheService.selectCache("audio_cache.dat");
                Audio629703.this.audioCacheService.mergeCache("Audio629703_cache.dat");
            }

            @Override
            public final void onServiceDisconnected(ComponentName className) {
                Audio629703.this.cacheBound = false;
                // The cache loader task reference is dropped with the connection.
                Audio629703.this.cacheServiceConnectionTask = null;
            }
        };
        // Each run flips the elapsed time text between VISIBLE and INVISIBLE. textVisible
        // records which state comes next.
        this.progressHider = new BlinkController(new Runnable() {
            @Override
            public final void run() {
                if(Audio629703.this.currentTimeView != null) {
                    int visibility;
                    if(Audio629703.this.textVisible) {
                        visibility = View.VISIBLE;
                    } else {
                        visibility = View.INVISIBLE;
                    }

                    Audio629703.this.currentTimeView.setVisibility(visibility);
                    Audio629703.this.textVisible = !Audio629703.this.textVisible;
                }

            }
        });
        // Polls the service position once a second. A position of -1 shows 0:00. The loop stops by
        // not reposting once playback ends or the seek bar is gone.
        this.progressUpdater = new Runnable() {
            @Override
            public final void run() {
                if(Audio629703.this.audioService != null) {
                    if(Audio629703.this.seekBar != null) {
                        int pos = Audio629703.this.audioService.getCurrentPosition();
                        if(pos != -1) {
                            Audio629703.this.seekBar.setProgress(pos);
                            Audio629703.this.setCurrentTimeText(TimeFormatter.format(pos));
                        } else {
                            Audio629703.this.seekBar.setProgress(pos);
                            Audio629703.this.setCurrentTimeText("0:00");
                        }

                        if(Audio629703.this.audioService.isPlaying()) {
                            Audio629703.this.seekBar.postDelayed(Audio629703.this.progressUpdater, 1000L);
                        }
                    }

                }
            }
        };
    }

    /**
     * Builds share text from a track's fields. For example, title Song, no album, artist Band and
     * year 1970 give "Song (Band, 1970)". A remote item then gets a space and its URL appended. An
     * item without a title uses only its URL. The result is always passed through the listening_to
     * format.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlayingText = "";
        boolean hasAlbum;
        boolean hasArtist;
        boolean hasDetail;
        String album;
        String artist;
        String detail;
        if(item != null) {
            String title = item.title;
            if(title != null && title.length() > 0) {
                album = item.album;
                artist = item.artist;
                detail = item.year;
                hasAlbum = album != null && album.length() > 0;
                hasArtist = artist != null && artist.length() > 0;
                hasDetail = detail != null && detail.length() > 0;
                if(hasAlbum || hasArtist || hasDetail) {
                    title = title + " (";
                    if(hasAlbum) {
                        title = title + album;
                        if(hasArtist) {
                            title = title + ", " + artist;
                        }

                        if(hasDetail) {
                            title = title + ", " + detail;
                        }
                    } else if(hasArtist) {
                        title = title + artist;
                        if(hasDetail) {
                            title = title + ", " + detail;
                        }
                    } else if(hasDetail) {
                        title = title + detail;
                    }

                    title = title + ")";
                }

                if(item.isRemote()) {
                    if(title.length() > 0) {
                        title = title + " ";
                    }

                    detail = item.url;
                    title = title + detail;
                }

                nowPlayingText = title;
            } else {
                detail = item.url;
                if(detail != null && detail.length() > 0) {
                    nowPlayingText = item.url;
                }
            }
        }

        return this.getString(com.rentafen.fayrouz.fai_rouz.R.string.listening_to, nowPlayingText);
    }

    /**
     * Before API 23 there was no separate write-settings grant, so it always counts as allowed.
     */
    private boolean canWriteSettings() {
        boolean writeSettingsAllowed;
        if(Build.VERSION.SDK_INT >= 23) {
            writeSettingsAllowed = Settings.System.canWrite(this);
        } else {
            writeSettingsAllowed = true;
        }

        return writeSettingsAllowed;
    }

    /**
     * An argument of -1 means no palette color. The primary color then comes from the toolbar
     * theme if that attribute resolves, and otherwise keeps its previous value. The secondary
     * color starts equal to the primary and becomes the theme's inactive variant when the theme
     * resolves. Primary tints the play, pause, previous and next buttons and the text. Secondary
     * tints the shuffle and repeat indicators.
     */
    private void applyToolbarColors(int statusSwatchColor) {
        if(statusSwatchColor == -1) {
            int partialColor = ThemeUtils.resolveResourceId(this, com.rentafen.fayrouz.fai_rouz.R.attr.toolbar_theme);
            if(partialColor != 0) {
                Context toolbarContext = ThemeUtils.getThemeStyle(this, partialColor);
                this.primaryColor = ThemeUtils.getPrimaryColor(toolbarContext);
            }
        } else {
            this.primaryColor = statusSwatchColor;
        }

        this.secondaryColor = this.primaryColor;
        int partialColor1 = ThemeUtils.resolveResourceId(this, com.rentafen.fayrouz.fai_rouz.R.attr.toolbar_theme);
        if(partialColor1 != 0) {
            Context toolbarContext1 = ThemeUtils.getThemeStyle(this, partialColor1);
            this.secondaryColor = ThemeUtils.getInactiveColor(toolbarContext1, this.primaryColor);
        }

        ImageView playView = (ImageView)this.findViewById(com.rentafen.fayrouz.fai_rouz.R.id.play);
        if(playView != null) {
            playView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = (ImageView)this.findViewById(com.rentafen.fayrouz.fai_rouz.R.id.pause);
        if(pauseView != null) {
            pauseView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = (TextView)this.findViewById(com.rentafen.fayrouz.fai_rouz.R.id.track_title);
        if(titleView != null) {
            titleView.setTextColor(this.primaryColor);
        }

        TextView currentView = (TextView)this.findViewById(com.rentafen.fayrouz.fai_rouz.R.id.time_current);
        if(currentView != null) {
            currentView.setTextColor(this.primaryColor);
        }

        ImageView prevView = (ImageView)this.findViewById(com.rentafen.fayrouz.fai_rouz.R.id.prev);
        if(prevView != null) {
            prevView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextView = (ImageView)this.findViewById(com.rentafen.fayrouz.fai_rouz.R.id.next);
        if(nextView != null) {
            nextView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleIndView = (ImageView)this.findViewById(com.rentafen.fayrouz.fai_rouz.R.id.indicator_shuffle);
        if(shuffleIndView != null) {
            shuffleIndView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIndView = (ImageView)this.findViewById(com.rentafen.fayrouz.fai_rouz.R.id.indicator_repeat);
        if(repeatIndView != null) {
            repeatIndView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalView = (TextView)this.findViewById(com.rentafen.fayrouz.fai_rouz.R.id.time_total);
        if(totalView != null) {
            totalView.setTextColor(this.primaryColor);
        }

    }

    @Override
    protected boolean isParentReachable() {
        // Uses the shared static helper with the material key to decide whether the parent screen
        // can be reached.
        return activityHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(com.rentafen.fayrouz.fai_rouz.R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        this.setContentView(com.rentafen.fayrouz.fai_rouz.R.layout.audio_main);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(com.rentafen.fayrouz.fai_rouz.R.string.Audio629703_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int statusSwatchColor) {
        // A swatch of -1 leaves the control bar's background as it is, but the colors are still
        // applied from the status swatch.
        if(swatchColor != -1) {
            this.toolbarColor = swatchColor;
            LinearLayout controlsLayout = (LinearLayout)this.findViewById(com.rentafen.fayrouz.fai_rouz.R.id.music_controls);
            if(controlsLayout != null) {
                controlsLayout.setBackgroundColor(this.toolbarColor);
            }
        }

        this.applyToolbarColors(statusSwatchColor);
    }

    /**
     * Returns true when no TelephonyManager is available, or when the phone type is anything other
     * than PHONE_TYPE_NONE. The ringtone action is offered and accepted only when this is
     * true.
     */
    private boolean isPhoneIdle() {
        TelephonyManager phone = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
        return phone == null || phone.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * The view is looked up on first use and cached. If the layout lacks it, the call does
     * nothing.
     */
    private void setTotalTimeText(String timeText) {
        if(this.totalTimeView == null) {
            this.totalTimeView = (TextView)this.findViewById(com.rentafen.fayrouz.fai_rouz.R.id.time_total);
        }

        if(this.totalTimeView != null) {
            this.totalTimeView.setText(timeText);
        }
    }

    private void setCurrentTimeText(String timeText) {
        if(this.currentTimeView == null) {
            this.currentTimeView = (TextView)this.findViewById(com.rentafen.fayrouz.fai_rouz.R.id.time_current);
        }

        if(this.currentTimeView != null) {
            this.currentTimeView.setText(timeText);
        }

    }

    private SharedPreferences getPrefs() {
        // This named file holds the shuffle and repeat modes. The list position goes to the
        // activity's own getPreferences file instead.
        SharedPreferences prefs = this.getSharedPreferences("com.rentafen.fayrouz.fai_rouz.AudioActivity", Context.MODE_PRIVATE);
        return prefs;
    }

    /**
     * The stored name goes through valueOf, so a name the enum lacks throws
     * IllegalArgumentException. The default OFF means a non-null preferences object always yields
     * a mode.
     */
    private Playlist.RepeatMode loadSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = this.getPrefs();
        if(prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        return repeatMode;
    }

    private Playlist.ShuffleMode loadSavedShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = this.getPrefs();
        if(prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        return shuffleMode;
    }

    /**
     * Saved preferences win. The playlist, then the service, then OFF are used only when no
     * preferences object exists.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = this.loadSavedRepeatMode();
        if(repeatMode == null) {
            if(this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            } else if(this.audioService != null) {
                repeatMode = this.audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Same order as getRepeatMode: saved preferences, then the playlist, then the service, then
     * SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = this.loadSavedShuffleMode();
        if(shuffleMode == null) {
            if(this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            } else if(this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause;
        // The pause button appears only when playing and the service's playlist is this one.
        // Exactly one of play and pause is visible at a time.
        if(playing && this.isPlayingCurrentPlaylist()) {
            showPause = true;
        } else {
            showPause = false;
        }

        if(this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(com.rentafen.fayrouz.fai_rouz.R.id.play);
        }

        if(this.playButton != null) {
            if(showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if(this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(com.rentafen.fayrouz.fai_rouz.R.id.pause);
        }

        if(this.pauseButton != null) {
            if(showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }

    }

    /**
     * SHUFFLE keeps the current icon and only tints it with the primary color. Any other mode
     * resets the shuffle icon and tints it with the secondary color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton)this.findViewById(com.rentafen.fayrouz.fai_rouz.R.id.indicator_shuffle);
        if(shuffleButton != null) {
            Drawable drawable;
            switch(shuffleMode) {
                case SEQUENTIAL:
                    drawable = this.getResources().getDrawable(com.rentafen.fayrouz.fai_rouz.R.drawable.ic_shuffle_black_24dp);
                    shuffleButton.setImageDrawable(drawable);
                    shuffleButton.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    drawable = this.getResources().getDrawable(com.rentafen.fayrouz.fai_rouz.R.drawable.ic_shuffle_black_24dp);
                    shuffleButton.setImageDrawable(drawable);
                    shuffleButton.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
            }
        }

    }

    /**
     * ONE_TRACK shows its own icon. ALL_TRACKS uses the same icon as OFF but tinted with the
     * primary color. The two-argument setColorFilter replaces the one-argument filter set just
     * before it.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatButton = (ImageView)this.findViewById(com.rentafen.fayrouz.fai_rouz.R.id.indicator_repeat);
        if(repeatButton != null) {
            Drawable drawable;
            switch(repeatMode) {
                case OFF:
                    drawable = this.getResources().getDrawable(com.rentafen.fayrouz.fai_rouz.R.drawable.ic_repeat_black_24dp);
                    repeatButton.setImageDrawable(drawable);
                    repeatButton.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    drawable = this.getResources().getDrawable(com.rentafen.fayrouz.fai_rouz.R.drawable.ic_repeat_one_black_24dp);
                    repeatButton.setImageDrawable(drawable);
                    repeatButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    drawable = this.getResources().getDrawable(com.rentafen.fayrouz.fai_rouz.R.drawable.ic_repeat_black_24dp);
                    repeatButton.setImageDrawable(drawable);
                    repeatButton.setColorFilter(ThemeUtils.resolveColor(this, com.rentafen.fayrouz.fai_rouz.R.attr.colorPrimary));
                    repeatButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    drawable = this.getResources().getDrawable(com.rentafen.fayrouz.fai_rouz.R.drawable.ic_repeat_black_24dp);
                    repeatButton.setImageDrawable(drawable);
                    repeatButton.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
            }
        }

    }

    /**
     * The new mode goes on the screen's playlist, and shuffle reorders it. The service's playlist
     * then gets the same mode. Commit writes the preference synchronously. The menu passes a null
     * status, so those changes show no toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String statusText) {
        if(this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if(shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }

        Playlist newPlaylist = null;
        if(this.audioService != null) {
            newPlaylist = this.audioService.getPlaylist();
        }

        if(newPlaylist != null) {
            newPlaylist.shuffleMode = shuffleMode;
            // When matches reports that the service list matches this.playlist, that list
            // was already shuffled just above, so it is not shuffled a second time.
            if(shuffleMode == Playlist.ShuffleMode.SHUFFLE && (this.playlist == null || !newPlaylist.matches(this.playlist))) {
                newPlaylist.shuffle();
            }
        }

        this.updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = this.getPrefs();
        if(prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if(edit != null) {
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                edit.commit();
            }
        }

        if(statusText != null && statusText.length() > 0) {
            this.showToast(statusText);
        }

    }

    /**
     * Unlike shuffle, the repeat mode goes to the service through its setter before the screen's
     * playlist is updated. It is then saved and announced the same way.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String statusText) {
        if(this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }

        if(this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }

        this.updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = this.getPrefs();
        if(prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if(edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }

        if(statusText != null && statusText.length() > 0) {
            this.showToast(statusText);
        }

    }

    /**
     * Saves the first fully visible row. NO_POSITION, as with an empty list, is saved as 0. The
     * player state and current index go into the same file, and only when a layout manager exists.
     */
    private void saveListPosition() {
        if(this.layoutManager != null) {
            int position = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if(position == RecyclerView.NO_POSITION) {
                position = 0;
            }

            SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
            if(prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();
                if(edit != null) {
                    edit.putInt("listIndex", position);
                    if(this.playlist != null) {
                        edit.putString("playerState", this.playlist.playerState.name());
                        edit.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }

                    edit.commit();
                }
            }
        }

    }

    /**
     * Scrolls to the saved row, or to row 0 when nothing was saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
        if(prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if(this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }

    }

    /**
     * Gate for most controls: only when the service's playlist is the same as this screen's do
     * service broadcasts and seeking affect it.
     */
    private boolean isPlayingCurrentPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * A null URL counts as not new, so the caller shows empty metadata instead of starting a
     * lookup.
     */
    private boolean isNewTrackInfoHtml(String html) {
        return html != null && !html.equals(this.lastBadHtml);
    }

    private void setTrackTitleText(String trackTitle) {
        // The text is remembered before the view lookup, so statusText stays right even when the
        // view is not found.
        this.statusText = trackTitle;
        if(this.trackTitleView == null) {
            this.trackTitleView = (TextView)this.findViewById(com.rentafen.fayrouz.fai_rouz.R.id.track_title);
        }

        if(this.trackTitleView != null) {
            this.trackTitleView.setText(trackTitle);
        }

    }

    /**
     * The seek bar is always looked up again, because onStop clears it. With the service on this
     * playlist, the bar is enabled, set up with duration and position, and polled while playing.
     * Otherwise the controls reset to a stopped look with the no_track title.
     */
    private void updateSeekBarAndControls() {
        this.seekBar = (SeekBar)this.findViewById(com.rentafen.fayrouz.fai_rouz.R.id.seekbar);
        if(this.seekBar != null) {
            if(this.audioService != null && this.isPlayingCurrentPlaylist()) {
                this.seekBar.setEnabled(true);
                if(this.audioService.hasTrack()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    String timeText;
                    // An existing real title is kept. The service text replaces it only when no
                    // title view is cached, no status is recorded, or the placeholder is showing.
                    if(this.trackTitleView == null || this.statusText == null || this.statusText.equals(this.getString(com.rentafen.fayrouz.fai_rouz.R.string.no_track))) {
                        this.setTrackTitleText(this.audioService.getNowPlayingText());
                    }

                    int pos = this.audioService.getCurrentPosition();
                    if(pos != -1) {
                        this.seekBar.setProgress(pos);
                        timeText = TimeFormatter.format(pos);
                    } else {
                        this.seekBar.setProgress(0);
                        timeText = "0:00";
                    }

                    this.setCurrentTimeText(timeText);
                    pos = this.audioService.getDuration();
                    String timeText1;
                    if(pos != -1) {
                        timeText1 = TimeFormatter.format(pos);
                    } else {
                        timeText1 = "0:00";
                    }

                    this.setTotalTimeText(timeText1);
                    if(this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }

                // The listener is installed again on each call. A user drag seeks the service only
                // if it is still on this playlist when the drag happens.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if(fromUser && Audio629703.this.audioService != null) {
                            if(Audio629703.this.isPlayingCurrentPlaylist()) {
                                Audio629703.this.audioService.seekTo(progress);
                            }

                            Audio629703.this.setCurrentTimeText(TimeFormatter.format(progress));
                        }

                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                this.updatePlayPauseButtons(this.audioService.isPlaying());
            } else {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                this.updatePlayPauseButtons(false);
                this.setCurrentTimeText("0:00");
                this.setTotalTimeText("0:00");
                this.setTrackTitleText(this.getString(com.rentafen.fayrouz.fai_rouz.R.string.no_track));
                this.hideTrackPlaceholder();
                // Redraws the rows so no row still looks active. recyclerView is assumed to be
                // set.
                RecyclerView.Adapter recyclerAdapter = this.recyclerView.getAdapter();
                if(recyclerAdapter != null) {
                    recyclerAdapter.notifyDataSetChanged();
                }
            }
        }

    }

    /**
     * The playlist index is set first. The item is then checked through the adapter, whose row
     * positions match playlist indexes. The service is given the playlist and started with the
     * index, and the title view is cleared so it is looked up again. Nothing is sent when the item
     * or the service is missing.
     */
    private void playTrackAt(int index) {
        if(this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }

        PlaylistAdapter recyclerAdapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        AudioItem item = null;
        if(recyclerAdapter != null) {
            item = (AudioItem)recyclerAdapter.getItem(index);
        }

        if(item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startIndex = 0;
            this.audioService.setAutoPlay(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), (Uri)null, this, this.audioService.getClass());
            intent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.TRACK_INDEX", index);
            this.startService(intent);
            this.trackTitleView = null;
            // serviceBindPending stops onStart from binding a second time before the connection
            // arrives.
            if(!this.serviceBound) {
                this.serviceBindPending = true;
                // The play intent is also used for binding, and the connection callback then syncs
                // the controls.
                this.bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                this.updateSeekBarAndControls();
            }
        }

    }

    private void savePlaylistToFile() {
        // The list to save is placed in the manager's static current-playlist slot, the same slot
        // that loaded lists are read from, before the save service starts.
        Intent intent = new Intent("com.rentafen.fayrouz.fai_rouz.Audio629703.PlaylistManager.action.SAVE", (Uri)null, this, Audio629703_PlaylistManager.class);
        intent.putExtra("com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.FILENAME", "Audio629703_playlist.json");
        Audio629703_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * A single Toast is reused, so a quick series of messages replaces the showing text instead of
     * queueing several toasts.
     */
    private void showToast(String message) {
        if(message != null && message.length() > 0) {
            if(this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if(this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }

    }

    private static boolean isExternalStorageMounted() {
        // Compares with the platform's mounted state string. Ringtone setting requires that state.
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * Stops the paused blink and forces the elapsed time visible. It does nothing until the time
     * view has been looked up once.
     */
    private void hideTrackPlaceholder() {
        if(this.progressHider != null && this.currentTimeView != null) {
            this.progressHider.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }

    }

    /**
     * On API 23 and later, setting a sound needs WRITE_SETTINGS, which is granted only on the
     * system settings screen. The positive button opens that screen for this package. The
     * result returns to onActivityResult as request 50, which then continues with the storage
     * permission. Any other button, or cancelling, clears the pending request.
     */
    private void requestWriteSettingsPermission(int requestCode, int type) {
        this.pendingPermissionRequest = requestCode;
        this.pendingPermissionRequestType = type;
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch(which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        Uri uri = Uri.parse("package:com.rentafen.fayrouz.fai_rouz");
                        intent.setData(uri);
                        Audio629703.this.startActivityForResult(intent, 50);
                        break;
                    default:
                        Audio629703.this.pendingPermissionRequest = -1;
                        Audio629703.this.pendingPermissionRequestType = -1;
                        break;
                }

            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Audio629703.this.pendingPermissionRequest = -1;
                Audio629703.this.pendingPermissionRequestType = -1;
            }
        };
        this.showPermissionDialog(this.getString(com.rentafen.fayrouz.fai_rouz.R.string.write_settings_permission_request), clickListener, cancelListener);
    }

    /**
     * Records the request, then makes sure storage writing is granted. Without the grant, either a
     * rationale dialog asks first or the system prompt opens directly, using the menu group as
     * request code, and onRequestPermissionsResult finishes the request. With the grant, it acts
     * at once: 1 sets a ringtone, 2 a notification sound and 3 an alarm sound.
     */
    private void requestRingtonePermission(int requestCode, int type) {
        this.pendingPermissionRequest = requestCode;
        this.pendingPermissionRequestType = type;
        String permName = "android.permission.WRITE_EXTERNAL_STORAGE";
        if(ContextCompat.checkSelfPermission(this, permName) != PackageManager.PERMISSION_GRANTED) {
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, permName)) {
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch(which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Reads the pending request at click time, which is still the
                                // group stored at the top of the method.
                                ActivityCompat.requestPermissions(Audio629703.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio629703.this.pendingPermissionRequest);
                                break;
                            default:
                                Audio629703.this.pendingPermissionRequest = -1;
                                Audio629703.this.pendingPermissionRequestType = -1;
                                break;
                        }

                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio629703.this.pendingPermissionRequest = -1;
                        Audio629703.this.pendingPermissionRequestType = -1;
                    }
                };
                this.showPermissionDialog(this.getString(com.rentafen.fayrouz.fai_rouz.R.string.file_save_permission_request), clickListener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            }
        } else {
            switch(requestCode) {
                case 1:
                    this.setAsRingtone(type, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    this.setAsRingtone(type, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    this.setAsRingtone(type, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            this.pendingPermissionRequest = -1;
            this.pendingPermissionRequestType = -1;
        }

    }

    /**
     * OK and Cancel share one click listener, which tells them apart by the button code. Back or
     * tapping outside goes to the cancel listener instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Maps the platform constants 1, 2 and 4 to display names. The value 3 and any other value
     * throw, so only those three types may reach the toast messages.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String name;
        switch(ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                name = this.getString(com.rentafen.fayrouz.fai_rouz.R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = this.getString(com.rentafen.fayrouz.fai_rouz.R.string.notification_sound);
                break;
            case 3:
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            case RingtoneManager.TYPE_ALARM:
                name = this.getString(com.rentafen.fayrouz.fai_rouz.R.string.alarm_sound);
        }

        return name;
    }

    /**
     * Checks, in this order: external storage is mounted, a playlist exists, the index is valid
     * and has an item, the item is not a live stream, and for type 1 that isPhoneIdle() holds.
     * Each failure shows a long toast. If all pass, SetRingtoneService receives the
     * item, the playlist folder and the type.
     */
    private void setAsRingtone(int itemIndex, int ringtoneType) {
        if(isExternalStorageMounted()) {
            if(this.playlist != null) {
                AudioItem item = null;
                if(this.playlist.isValidIndex(itemIndex)) {
                    item = this.playlist.getItem(itemIndex);
                }

                if(item != null) {
                    if(item.type.isLiveStream()) {
                        String message = this.getString(com.rentafen.fayrouz.fai_rouz.R.string.unable_to_set_live_stream, this.getRingtoneTypeName(ringtoneType));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else if(!this.isPhoneIdle() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, com.rentafen.fayrouz.fai_rouz.R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent1 = new Intent(this, SetRingtoneService.class);
                        intent1.putExtra("com.rentafen.fayrouz.fai_rouz.SetRingtoneService.AUDIO_ITEM", item);
                        intent1.putExtra("com.rentafen.fayrouz.fai_rouz.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent1.putExtra("com.rentafen.fayrouz.fai_rouz.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        this.startService(intent1);
                    }
                } else {
                    Toast.makeText(this, com.rentafen.fayrouz.fai_rouz.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, com.rentafen.fayrouz.fai_rouz.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String externalStorageMountedErrorText = this.getString(com.rentafen.fayrouz.fai_rouz.R.string.unable_to_set_no_external_storage, this.getRingtoneTypeName(ringtoneType));
            Toast.makeText(this, externalStorageMountedErrorText, Toast.LENGTH_LONG).show();
        }

    }

    @Override
    public void onClick(View view) {
        // Each control is told apart by view id. Play, pause and stop go to the service as
        // intents. Previous and next either ask the service or only move the on-screen selection.
        // Shuffle toggles and repeat cycles.
        if(view != null) {
            int id = view.getId();
            Intent intent;
            if(id == com.rentafen.fayrouz.fai_rouz.R.id.play) {
                if(this.audioService != null) {
                    // Play always hands this screen's playlist to the service and starts at its
                    // current index, or at 0 when there is no playlist.
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startIndex = 0;
                    intent = new Intent(this.audioService.getPlayAction(), (Uri)null, this, this.audioService.getClass());
                    intent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.PLAYER_TYPE", 0);
                    this.startService(intent);
                    sendAnalyticsEvent();
                    this.getActivityTitleForAnalytics();
                }
            } else if(id == com.rentafen.fayrouz.fai_rouz.R.id.pause) {
                if(this.audioService != null) {
                    intent = new Intent(this.audioService.getPauseAction(), (Uri)null, this, this.audioService.getClass());
                    this.startService(intent);
                }
            } else if(id == com.rentafen.fayrouz.fai_rouz.R.id.stop) {
                if(this.audioService != null) {
                    intent = new Intent(this.audioService.getStopAction(), (Uri)null, this, this.audioService.getClass());
                    this.startService(intent);
                }
            } else if(id == com.rentafen.fayrouz.fai_rouz.R.id.prev) {
                // When the service is not on this playlist, previous and next only move the
                // playlist's current index and redraw, without starting playback.
                if(this.isPlayingCurrentPlaylist()) {
                    intent = new Intent(this.audioService.getPreviousAction(), (Uri)null, this, this.audioService.getClass());
                    this.startService(intent);
                } else if(this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, com.rentafen.fayrouz.fai_rouz.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if(id == com.rentafen.fayrouz.fai_rouz.R.id.next) {
                if(this.isPlayingCurrentPlaylist()) {
                    intent = new Intent(this.audioService.getNextAction(), (Uri)null, this, this.audioService.getClass());
                    this.startService(intent);
                } else if(this.playlist != null) {
                    this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, com.rentafen.fayrouz.fai_rouz.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if(id == com.rentafen.fayrouz.fai_rouz.R.id.indicator_shuffle) {
                if(this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(com.rentafen.fayrouz.fai_rouz.R.string.audio_shuffle_is_on));
                } else {
                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(com.rentafen.fayrouz.fai_rouz.R.string.audio_shuffle_is_off));
                }
            } else if(id == com.rentafen.fayrouz.fai_rouz.R.id.indicator_repeat) {
                // Each tap moves the repeat mode one step: OFF to ONE_TRACK, to ALL_TRACKS, and
                // back to OFF.
                Playlist.RepeatMode repeatMode = this.getRepeatMode();
                switch(repeatMode) {
                    case OFF:
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(com.rentafen.fayrouz.fai_rouz.R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(com.rentafen.fayrouz.fai_rouz.R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(com.rentafen.fayrouz.fai_rouz.R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }

    }

    @Override
    public final void onTrackClick(int index) {
        // Negative indexes, such as RecyclerView.NO_POSITION, are ignored.
        if(index >= 0) {
            this.playTrackAt(index);
            sendAnalyticsEvent();
            this.getActivityTitleForAnalytics();
        }

    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        AudioItem contextMenuSelectedItem;
        if(this.playlist != null && this.playlist.isValidIndex(position)) {
            contextMenuSelectedItem = this.playlist.getItem(position);
            if(contextMenuSelectedItem != null) {
                menu.setHeaderTitle(contextMenuSelectedItem.title);
                menu.add(6, position, 0, com.rentafen.fayrouz.fai_rouz.R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(com.rentafen.fayrouz.fai_rouz.R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs isPhoneIdle, the same check setAsRingtone makes before
            // starting the service.
            if(this.ringtoneEnabled && this.isPhoneIdle()) {
                menu.add(1, position, 0, com.rentafen.fayrouz.fai_rouz.R.string.audio_context_menu_ringtone);
            }

            if(this.notificationSoundEnabled) {
                menu.add(2, position, 0, com.rentafen.fayrouz.fai_rouz.R.string.audio_context_menu_notification_sound);
            }

            if(this.alarmSoundEnabled) {
                menu.add(3, position, 0, com.rentafen.fayrouz.fai_rouz.R.string.audio_context_menu_alarm_sound);
            }

            if(this.shareEnabled) {
                menu.add(4, position, 0, com.rentafen.fayrouz.fai_rouz.R.string.audio_context_menu_share);
            }
            if(contextMenuSelectedItem != null && contextMenuSelectedItem.isCacheable()) {
                menu.add(12, position, 0, com.rentafen.fayrouz.fai_rouz.R.string.audio_context_menu_download);
                menu.add(13, position, 0, com.rentafen.fayrouz.fai_rouz.R.string.audio_context_menu_cancel_download);
                menu.add(19, position, 0, com.rentafen.fayrouz.fai_rouz.R.string.audio_context_menu_delete_from_cache);
            }
        }

    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int id = item.getItemId();
        if(id == -1) {
            return super.onContextItemSelected(item);
        } else {
            int groupId = item.getGroupId();
            if(groupId != 6) {
                Intent intent = null;
                int refreshCacheStatus = 0;
                AudioItem selectedItem;
                Intent intent2;
                switch(groupId) {
                    case 1:
                        if(this.ringtoneEnabled) {
                            // Without the write-settings grant, the settings screen comes first,
                            // and onActivityResult then continues with the storage request. Groups
                            // 2 and 3 follow the same path.
                            if(this.canWriteSettings()) {
                                this.requestRingtonePermission(1, id);
                            } else {
                                this.requestWriteSettingsPermission(1, id);
                            }
                        }
                        break;
                    case 2:
                        if(this.notificationSoundEnabled) {
                            if(this.canWriteSettings()) {
                                this.requestRingtonePermission(2, id);
                            } else {
                                this.requestWriteSettingsPermission(2, id);
                            }
                        }
                        break;
                    case 3:
                        if(this.alarmSoundEnabled) {
                            if(this.canWriteSettings()) {
                                this.requestRingtonePermission(3, id);
                            } else {
                                this.requestWriteSettingsPermission(3, id);
                            }
                        }
                        break;
                    case 4:
                        if(this.shareEnabled) {
                            if(this.playlist != null) {
                                AudioItem item2 = this.playlist.getItem(id);
                                if(item2 != null) {
                                    String shareText = this.buildNowPlayingText(item2);
                                    // Falls back to the app name when the built text is empty.
                                    if(shareText.length() == 0) {
                                        shareText = this.getString(com.rentafen.fayrouz.fai_rouz.R.string.listening_to, AppInfo.getAppName(this, this.appNameResId));
                                    }

                                    intent = new Intent("android.intent.action.SEND");
                                    intent.setType("text/plain");
                                    intent.putExtra("android.intent.extra.TEXT", shareText);
                                } else {
                                    Toast.makeText(this, com.rentafen.fayrouz.fai_rouz.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this, com.rentafen.fayrouz.fai_rouz.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }

                            if(intent != null) {
                                this.startActivity(intent);
                            }
                        }
                        break;
                    default:
                        switch(groupId) {
                            case 11:
                                if(this.playlist != null) {
                                    AudioItem downloadItem = this.playlist.getItem(id);
                                    // Downloads the track and then plays it. The play intent and a
                                    // playlist load intent are wrapped in PendingIntents with
                                    // fresh request codes, so earlier ones with the same target
                                    // are not overwritten. The cache service runs the play intent
                                    // once its download finishes.
                                    if(downloadItem != null && downloadItem.isCacheable() && !downloadItem.type.isLiveStream()) {
                                        int trackRequestCode = RequestCodes.next();
                                        Playlist currentPlaylist = this.playlist;
                                        String playTrack = downloadItem.title;
                                        Intent playIntent = new Intent("com.rentafen.fayrouz.fai_rouz.audio.action.PLAY", (Uri)null, this, AudioService.class);
                                        playIntent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.TRACK_INDEX", id);
                                        playIntent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.PLAYER_TYPE", 0);
                                        if(currentPlaylist != null) {
                                            playIntent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.PLAYLIST_ID", currentPlaylist.id);
                                        }

                                        playIntent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.PLAYLIST_MANAGER_PREFIX", Audio629703_PlaylistManager.getActionPrefix());
                                        if(playTrack != null && !playTrack.isEmpty()) {
                                            playIntent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.TITLE", playTrack);
                                        }

                                        Intent playlistLoadIntent = Audio629703_PlaylistManager.createLoadIntent(this, "Audio629703_playlist.json");
                                        playIntent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), playlistLoadIntent, 0));
                                        PendingIntent playTrackIntent = PendingIntent.getService(this, trackRequestCode, playIntent, 0);
                                        if(playTrackIntent != null) {
                                            // A bound cache service is called directly. Otherwise
                                            // the download goes to it as a start-service intent
                                            // with the same autoplay extras.
                                            if(this.audioCacheService != null) {
                                                this.audioCacheService.download(downloadItem.url, false, true, playTrackIntent);
                                            } else {
                                                Intent cacheIntent = new Intent("com.rentafen.fayrouz.fai_rouz.AudioCache.action.DOWNLOAD", (Uri)null, this.getApplicationContext(), AudioCacheService.class);
                                                cacheIntent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.FROM_URI", downloadItem.url);
                                                cacheIntent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.AUTOPLAY", true);
                                                cacheIntent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.AUTOPLAY_INTENT", playTrackIntent);
                                                this.startService(cacheIntent);
                                            }

                                            sendAnalyticsEvent();
                                            this.getActivityTitleForAnalytics();
                                        } else {
                                            Toast.makeText(this, com.rentafen.fayrouz.fai_rouz.R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                        }
                                    }
                                }
                                break;
                            case 12:
                                if(this.playlist != null) {
                                    selectedItem = this.playlist.getItem(id);
                                    if(selectedItem != null && selectedItem.isCacheable() && !selectedItem.type.isLiveStream()) {
                                        if(this.audioCacheService != null) {
                                            // A plain download without autoplay, again sent
                                            // directly or as an intent depending on whether the
                                            // cache is bound.
                                            this.audioCacheService.startDownload(selectedItem.url);
                                        } else {
                                            intent2 = new Intent("com.rentafen.fayrouz.fai_rouz.AudioCache.action.DOWNLOAD", (Uri)null, this.getApplicationContext(), AudioCacheService.class);
                                            intent2.putExtra("com.rentafen.fayrouz.fai_rouz.extra.FROM_URI", selectedItem.url);
                                            intent2.putExtra("com.rentafen.fayrouz.fai_rouz.extra.AUTOPLAY", false);
                                            this.startService(intent2);
                                        }
                                    }
                                }
                                break;
                            case 13:
                                // Cancelling needs a bound cache service. Without one, the entry
                                // does nothing.
                                if(this.playlist != null && this.audioCacheService != null) {
                                    selectedItem = this.playlist.getItem(id);
                                    if(selectedItem != null) {
                                        this.audioCacheService.cancelDownload(selectedItem.url);
                                    }
                                }
                                break;
                            case 14:
                            case 15:
                                this.playTrackAt(id);
                                sendAnalyticsEvent();
                                this.getActivityTitleForAnalytics();
                                break;
                            case 16:
                                if(this.audioService != null && this.playlist != null) {
                                    // Pausing applies only to the row the service is currently
                                    // playing on this playlist. Stop in the next case follows the
                                    // same rule.
                                    boolean isTrackPlaying = this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(id);
                                    if(isTrackPlaying) {
                                        this.audioService.startIndex = 0;
                                        this.audioService.setAutoPlay(false);
                                        intent2 = new Intent(this.audioService.getPauseAction(), (Uri)null, this, this.audioService.getClass());
                                        this.startService(intent2);
                                    }
                                }
                                break;
                            case 17:
                                if(this.audioService != null && this.playlist != null) {
                                    boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                                    if(samePlaylist && this.playlist.isCurrentIndex(id)) {
                                        this.audioService.startIndex = 0;
                                        this.audioService.setAutoPlay(false);
                                        intent2 = new Intent(this.audioService.getStopAction(), (Uri)null, this, this.audioService.getClass());
                                        this.startService(intent2);
                                    }
                                }
                                break;
                            case 18:
                                if(this.audioService != null && this.playlist != null) {
                                    boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                                    // The current track is sought to 0, and its stored cache
                                    // progress is reset too. Any other row only has its stored
                                    // progress reset. The list redraws only when a reset happened.
                                    if(samePlaylist && this.playlist.isCurrentIndex(id)) {
                                        this.audioService.startIndex = 0;
                                        this.audioService.setAutoPlay(false);
                                        this.audioService.seekTo(0);
                                        if(this.audioCacheService != null) {
                                            this.audioCacheService.setProgress(this.playlist.getUrl(id), 0);
                                        }

                                        refreshCacheStatus = 1;
                                    } else if(this.audioCacheService != null) {
                                        this.audioCacheService.setProgress(this.playlist.getUrl(id), 0);
                                        refreshCacheStatus = 1;
                                    }

                                    if(refreshCacheStatus != 0) {
                                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                                        if(adapter != null) {
                                            adapter.notifyDataSetChanged();
                                        }
                                    }
                                }
                                break;
                            case 19:
                                if(this.playlist != null) {
                                    selectedItem = this.playlist.getItem(id);
                                    if(selectedItem != null) {
                                        if(this.audioCacheService != null) {
                                            this.audioCacheService.deleteFromCache(selectedItem.url);
                                        } else {
                                            intent2 = new Intent("com.rentafen.fayrouz.fai_rouz.AudioCache.action.DELETE", (Uri)null, this.getApplicationContext(), AudioCacheService.class);
                                            intent2.putExtra("com.rentafen.fayrouz.fai_rouz.extra.FROM_URI", selectedItem.url);
                                            this.startService(intent2);
                                        }
                                    }
                                }
                                break;
                            default:
                                return super.onContextItemSelected(item);
                        }
                }
            } else if(this.playlist != null) {
                // The info entry only records the item and opens the progress dialog.
                // onPrepareDialog for id 3 starts the actual lookup.
                AudioItem selectedItem = this.playlist.getItem(id);
                if(selectedItem != null) {
                    this.pendingTrackInfoItem = selectedItem;
                    this.showDialog(3);
                }
            }

            return true;
        }
    }

    /**
     * Asks the manager to load the saved JSON playlist. The maximum age goes along with the
     * request. onCreate and onRestart pass 86400000 ms, which is 24 × 60 × 60 × 1000, one day, and
     * 0 while track info is being restored. The result comes back as a broadcast.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.rentafen.fayrouz.fai_rouz.Audio629703.PlaylistManager.action.LOAD", (Uri)null, this, Audio629703_PlaylistManager.class);
        intent.putExtra("com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.FILENAME", "Audio629703_playlist.json");
        intent.putExtra("com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }

    /**
     * Returns the string audio_event, built from the lower-cased activity type.
     */
    private static String sendAnalyticsEvent() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist, then restores the
     * scroll position. With both a playlist and a service present, it handles the pending
     * auto-play the same way as the service connection and clears both requests.
     */
    private void refreshPlaylistView() {
        if(this.recyclerView != null) {
            if(this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, com.rentafen.fayrouz.fai_rouz.R.layout.audio_list_row_audio629703));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }

            this.restoreListPosition();
            if(this.playlist != null && this.audioService != null) {
                boolean playlistSame;
                if(this.autoPlayTrack >= 0) {
                    playlistSame = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                    if(this.audioService.isStopped() || this.audioService.isPaused() && !playlistSame) {
                        this.playTrackAt(this.autoPlayTrack);
                    }

                    this.autoPlayTrack = -1;
                } else {
                    // Returns here when nothing is waiting to auto-play.
                    if(!this.autoPlayOnStart) {
                        return;
                    }

                    playlistSame = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                    if(this.audioService.isStopped() || this.audioService.isPaused() && !playlistSame) {
                        this.playTrackAt(0);
                    }
                }

                this.autoPlayOnStart = false;
            }

        }
    }

    // Hands the freshly loaded playlist to the service, keeping the service's current track where possible.
    private void syncServicePlaylist(Playlist playlist) {
        if(this.audioService != null && playlist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if(servicePlaylist != null) {
                // The list comparison below uses this.playlist. Both callers assign the argument
                // to that field first, so in effect it checks the new list.
                Playlist.sync();
                if(!servicePlaylist.matches(this.playlist)) {
                    // A service playing some other playlist keeps it, and the method returns
                    // without handing anything over.
                    if(!servicePlaylist.isSamePlaylist(playlist)) {
                        return;
                    }

                    // The service's own index is used when it still points at the item being
                    // played. Otherwise the item is searched for in the new list, first as an item
                    // and then by URL. For example, if one track was inserted in front and the
                    // playing item is found at 4, the index becomes 4. An index of -1 leaves the
                    // list's index unchanged.
                    int index = servicePlaylist.getCurrentIndex();
                    if(index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if(currentItem != null) {
                            index = playlist.indexOf(currentItem);
                            if(index == -1) {
                                index = playlist.indexOf(currentItem.url);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    if(playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }

                // The new list also takes over the service's playback state, so the rows show the
                // right play state.
                playlist.playerState = this.audioService.getState();
            }

            this.audioService.setPlaylist(playlist);
            this.audioService.startIndex = 0;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(com.rentafen.fayrouz.fai_rouz.R.string.Audio629703_activity_title);
        ViewStub controlsStub = (ViewStub)this.findViewById(com.rentafen.fayrouz.fai_rouz.R.id.music_controls);
        if(controlsStub != null) {
            controlsStub.setLayoutResource(com.rentafen.fayrouz.fai_rouz.R.layout.music_controls);
            // With View.NO_ID the inflated root keeps the id from its own layout. If
            // inflation yields nothing, the stub is hidden.
            controlsStub.setInflatedId(View.NO_ID);
            if(controlsStub.inflate() == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        if(this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(com.rentafen.fayrouz.fai_rouz.R.id.play);
        }

        if(this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if(this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(com.rentafen.fayrouz.fai_rouz.R.id.pause);
        }

        if(this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton)this.findViewById(com.rentafen.fayrouz.fai_rouz.R.id.prev);
        if(prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton)this.findViewById(com.rentafen.fayrouz.fai_rouz.R.id.next);
        if(nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton)this.findViewById(com.rentafen.fayrouz.fai_rouz.R.id.indicator_shuffle);
        if(shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton)this.findViewById(com.rentafen.fayrouz.fai_rouz.R.id.indicator_repeat);
        if(repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // The list is assumed to be present in the layout. Later methods use recyclerView without
        // checking it for null.
        this.recyclerView = (RecyclerView)this.findViewById(com.rentafen.fayrouz.fai_rouz.R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if(this.appNameResId == -1) {
            this.appNameResId = AppInfo.getAppNameResId(this);
        }

        boolean restoringTrackInfo = false;
        if(savedInstanceState != null) {
            // Track info counts as being restored when its dialog was showing or a lookup was
            // still pending.
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            restoringTrackInfo = this.showingTrackInfo;
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if(this.pendingTrackInfoItem != null) {
                restoringTrackInfo = true;
            }

            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if(this.statusText != null) {
                this.setTrackTitleText(this.statusText);
            }

            this.progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;
        Intent startIntent = this.getIntent();
        if(startIntent != null) {
            this.autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = startIntent.getBooleanExtra("fromNotification", false);
        }

        // Auto-play applies only to a fresh launch, so rotating the screen or returning from the
        // notification does not restart playback.
        this.autoPlayOnStart = savedInstanceState == null && !fromNotification;

        // When the manager is already loading or expanding, its broadcast will bring the playlist,
        // so no new request starts. Only the menu flags and the spinner are set.
        if(!Audio629703_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistIsExpandable = Playlist.isExpandable(this, com.rentafen.fayrouz.fai_rouz.R.array.Audio629703_track_types, com.rentafen.fayrouz.fai_rouz.R.array.Audio629703_track_files);
            long maxAgeMillis;
            if(this.playlistIsExpandable) {
                this.needRefreshAction = true;
                // One day in milliseconds. It drops to 0 while track info is being restored.
                maxAgeMillis = 86400000L;
                if(this.showingTrackInfo || restoringTrackInfo) {
                    maxAgeMillis = 0L;
                }

                this.loadPlaylist(maxAgeMillis);
            } else {
                // A playlist that cannot be expanded is built directly from the resource arrays
                // with the saved modes, and the list shows it at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio629703/playlist_34";
                Playlist.PlaylistExpander resourceExpander = expander.withResources(this, com.rentafen.fayrouz.fai_rouz.R.array.Audio629703_track_files, com.rentafen.fayrouz.fai_rouz.R.array.Audio629703_track_titles, com.rentafen.fayrouz.fai_rouz.R.array.Audio629703_track_descriptions, com.rentafen.fayrouz.fai_rouz.R.array.Audio629703_track_types);
                resourceExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
                resourceExpander.shuffleMode = this.getShuffleMode();
                resourceExpander.repeatMode = this.getRepeatMode();
                resourceExpander.ownerClassName = this.getClass().getName();
                this.playlist = resourceExpander.build();
                this.refreshPlaylistView();
            }
        } else {
            // On recreation the flags restored from the saved state are kept instead.
            if(savedInstanceState == null) {
                this.playlistIsExpandable = Playlist.isExpandable(this, com.rentafen.fayrouz.fai_rouz.R.array.Audio629703_track_types, com.rentafen.fayrouz.fai_rouz.R.array.Audio629703_track_files);
                this.needRefreshAction = this.playlistIsExpandable;
            }

            if(Audio629703_PlaylistManager.isExpanding(this)) {
                this.showRefreshAction();
            }
        }

        // The volume keys change media volume on this screen.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout contentAdView = (LinearLayout)this.findViewById(com.rentafen.fayrouz.fai_rouz.R.id.contentAdLayout);
        AdManager.loadAd(this, contentAdView);
        WindowManager windowManager = (WindowManager)this.getSystemService(Context.WINDOW_SERVICE);
        Display defaultDisplay = windowManager.getDefaultDisplay();
        if(defaultDisplay != null) {
            // The current display rotation is recorded in displayRotation.
            this.displayRotation = defaultDisplay.getRotation();
        }

        // Colors come from the theme first. onToolbarSwatchReady may later replace them with
        // palette colors.
        this.applyToolbarColors(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        // After the superclass's delayed ad step, the content ad slot is loaded again.
        super.onDelayedAdLoad();
        LinearLayout contentAdView = (LinearLayout)this.findViewById(com.rentafen.fayrouz.fai_rouz.R.id.contentAdLayout);
        AdManager.loadAd(this, contentAdView);
    }

    private void expandPlaylist() {
        // The static slot is seeded with an empty playlist carrying the current modes, and the
        // resource array ids describe the tracks. The manager is asked to save after expanding.
        // The spinner stays until the expanded or error broadcast arrives.
        Intent intent = new Intent("com.rentafen.fayrouz.fai_rouz.Audio629703.PlaylistManager.action.EXPAND", (Uri)null, this.getApplicationContext(), Audio629703_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.path = "Audio629703/playlist_34";
        playlistExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
        playlistExpander.shuffleMode = this.getShuffleMode();
        playlistExpander.repeatMode = this.getRepeatMode();
        playlistExpander.ownerClassName = this.getClass().getName();
        Audio629703_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        intent.putExtra("com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.FILES_RES_ID", com.rentafen.fayrouz.fai_rouz.R.array.Audio629703_track_files);
        intent.putExtra("com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.TITLES_RES_ID", com.rentafen.fayrouz.fai_rouz.R.array.Audio629703_track_titles);
        intent.putExtra("com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.DESCRIPTIONS_RES_ID", com.rentafen.fayrouz.fai_rouz.R.array.Audio629703_track_descriptions);
        intent.putExtra("com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.TRACK_TYPES_RES_ID", com.rentafen.fayrouz.fai_rouz.R.array.Audio629703_track_types);
        intent.putExtra("com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.FILENAME", "Audio629703_playlist.json");
        intent.putExtra("com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.showRefreshAction();
    }

    /**
     * Until the menu exists, the request is only recorded. onCreateOptionsMenu calls this again
     * once the refresh item is found.
     */
    private void showRefreshAction() {
        if(this.refreshMenuItem != null) {
            MenuItemCompat.setActionView(this.refreshMenuItem, new ProgressBar(this));
            this.progressPending = false;
        } else {
            this.progressPending = true;
        }

    }

    private void hideRefreshAction() {
        if(this.refreshMenuItem != null) {
            // Clearing the action view brings back the normal refresh icon.
            MenuItemCompat.setActionView(this.refreshMenuItem, null);
        }

        this.progressPending = false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch(requestCode) {
            case 1:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsRingtone(this.pendingPermissionRequestType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsRingtone(this.pendingPermissionRequestType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsRingtone(this.pendingPermissionRequestType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        this.pendingPermissionRequest = -1;
        this.pendingPermissionRequestType = -1;
    }

    @Override
    public void onStart() {
        super.onStart();
        if(!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), this.cacheServiceConnection, BIND_AUTO_CREATE);
        }
        if(cacheReceiver == null) {
            IntentFilter cacheFilter = new IntentFilter("com.rentafen.fayrouz.fai_rouz.AudioCache.broadcast.STATUS_CHANGE");
            cacheFilter.addAction("com.rentafen.fayrouz.fai_rouz.AudioCache.broadcast.DOWNLOADED");
            cacheFilter.addAction("com.rentafen.fayrouz.fai_rouz.AudioCache.broadcast.DELETED");
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(cacheReceiver, cacheFilter);
        }
        this.streamType = PodcastPreferences.getPlayerType(this);
        // The START action binds and creates the service without choosing a track.
        if(!this.serviceBound && !this.serviceBindPending) {
            this.serviceBindPending = true;
            Intent serviceIntent = new Intent("com.rentafen.fayrouz.fai_rouz.audio.action.START", (Uri)null, this, AudioService.class);
            serviceIntent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.PLAYER_TYPE", 0);
            this.bindService(serviceIntent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        IntentFilter serviceReceiverIntentFilter;
        if(this.audioReceiver == null) {
            serviceReceiverIntentFilter = new IntentFilter("com.rentafen.fayrouz.fai_rouz.broadcast.STATE_CHANGED");
            serviceReceiverIntentFilter.addAction("com.rentafen.fayrouz.fai_rouz.broadcast.NOW_PLAYING_TEXT_CHANGED");
            serviceReceiverIntentFilter.addAction("com.rentafen.fayrouz.fai_rouz.broadcast.POSITION_CHANGED");
            serviceReceiverIntentFilter.addAction("com.rentafen.fayrouz.fai_rouz.broadcast.TRACK_CHANGED");
            serviceReceiverIntentFilter.addAction("com.rentafen.fayrouz.fai_rouz.broadcast.ERROR");
            serviceReceiverIntentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioReceiver = new AudioServiceReceiver();
            if(this.audioReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioReceiver, serviceReceiverIntentFilter);
            }
        }

        if(this.ringtoneReceiver == null) {
            serviceReceiverIntentFilter = new IntentFilter("com.rentafen.fayrouz.fai_rouz.SetRingtoneService.RINGTONE_SET");
            serviceReceiverIntentFilter.addAction("com.rentafen.fayrouz.fai_rouz.SetRingtoneService.ERROR");
            serviceReceiverIntentFilter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if(this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, serviceReceiverIntentFilter);
            }
        }

        if(this.playlistManagerReceiver == null) {
            serviceReceiverIntentFilter = new IntentFilter("com.rentafen.fayrouz.fai_rouz.Audio629703.PlaylistManager.broadcast.PLAYLIST_LOADED");
            serviceReceiverIntentFilter.addAction("com.rentafen.fayrouz.fai_rouz.Audio629703.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            serviceReceiverIntentFilter.addAction("com.rentafen.fayrouz.fai_rouz.Audio629703.PlaylistManager.broadcast.PLAYLIST_SAVED");
            serviceReceiverIntentFilter.addAction("com.rentafen.fayrouz.fai_rouz.Audio629703.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            serviceReceiverIntentFilter.addAction("com.rentafen.fayrouz.fai_rouz.Audio629703.PlaylistManager.broadcast.ERROR");
            serviceReceiverIntentFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if(this.playlistManagerReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistManagerReceiver, serviceReceiverIntentFilter);
            }
        }

        // Before the connection arrives this shows the stopped look. The connection callback
        // refreshes the controls again.
        this.updateSeekBarAndControls();
    }

    @Override
    public void onStop() {
        super.onStop();
        if(cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        if(cacheBound) {
            unbindService(this.cacheServiceConnection);
            cacheBound = false;
        }
        if(this.playlistIsExpandable && !Audio629703_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylistToFile();
        }

        if(this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        if(this.serviceBound) {
            this.unbindService(this.audioServiceConnection);
            this.serviceBound = false;
            this.serviceBindPending = false;
        }

        if(this.audioReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }

        if(this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        if(this.playlistManagerReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }

        // Cached views are dropped so they are looked up again after restart. hideRefreshAction
        // also clears any pending spinner request.
        this.trackTitleView = null;
        this.seekBar = null;
        this.hideRefreshAction();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if(this.pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingTrackInfoItem);
        }

        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if(this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(com.rentafen.fayrouz.fai_rouz.R.id.scrollview);
            if(scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.progressPending);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistIsExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedState) {
        super.onRestoreInstanceState(savedState);
    }

    @Override
    public void onDestroy() {
        if(this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }

        this.pendingTrackInfoItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if(this.playlistIsExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio629703_PlaylistManager.readStatus(this);
            if(status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
                return;
            }

            if(status == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
            }
        }

    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is in progress. onPause clears the flag.
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The list position is saved on every pause, so restoreListPosition has a fresh value
        // after recreation.
        this.saveListPosition();
        this.retainingInstance = false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog d;
        switch(id) {
            case 2:
                // A new info view is inflated each time the dialog is created. onPrepareDialog
                // fills it before each showing.
                this.trackInfoView = LayoutInflater.from(this).inflate(com.rentafen.fayrouz.fai_rouz.R.layout.audio_track_info, null);
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        Audio629703.this.showingTrackInfo = false;
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio629703.this.showingTrackInfo = false;
                    }
                };
                d = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, clickListener).setOnCancelListener(cancelListener).create();
                break;
            case 3:
                ProgressDialog progress = new ProgressDialog(this);
                d = progress;
                progress.setMessage(this.getString(com.rentafen.fayrouz.fai_rouz.R.string.getting_track_info));
                progress.setIndeterminate(true);
                DialogInterface.OnCancelListener cancelListener1 = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog stops the lookup, forgets the item, and
                        // removes the dialog so the next showDialog(3) creates a new one.
                        if(Audio629703.this.trackInfoTask != null) {
                            Audio629703.this.trackInfoTask.cancel(true);
                            Audio629703.this.trackInfoTask = null;
                            Audio629703.this.pendingTrackInfoItem = null;
                            Audio629703.this.removeDialog(3);
                        }

                    }
                };
                progress.setOnCancelListener(cancelListener1);
                break;
            default:
                d = super.onCreateDialog(id);
        }

        return d;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if(id == 2) {
            // Fills the view only while showingTrackInfo is true, which showTrackInfo sets before
            // it calls showDialog(2).
            if(this.showingTrackInfo && this.trackInfoView != null) {
                TextView tv = (TextView)this.trackInfoView.findViewById(com.rentafen.fayrouz.fai_rouz.R.id.title_text);
                if(tv != null) {
                    String text;
                    if(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        text = this.trackInfoTitle;
                    } else {
                        text = this.getString(com.rentafen.fayrouz.fai_rouz.R.string.track_has_no_title);
                    }

                    tv.setText(text);
                }

                View v = this.trackInfoView.findViewById(com.rentafen.fayrouz.fai_rouz.R.id.artist_heading);
                View v2 = this.trackInfoView.findViewById(com.rentafen.fayrouz.fai_rouz.R.id.artist_line);
                TextView tv2 = (TextView)this.trackInfoView.findViewById(com.rentafen.fayrouz.fai_rouz.R.id.artist_text);
                // Each of the five info fields shows its heading, divider and text together when
                // non-empty, and hides all three otherwise. The artist, album and year fields are
                // always empty after fillTrackInfo.
                if(this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if(v != null) {
                        v.setVisibility(View.VISIBLE);
                    }

                    if(v2 != null) {
                        v2.setVisibility(View.VISIBLE);
                    }

                    if(tv2 != null) {
                        tv2.setText(this.trackInfoArtist);
                        tv2.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(v != null) {
                        v.setVisibility(View.GONE);
                    }

                    if(v2 != null) {
                        v2.setVisibility(View.GONE);
                    }

                    if(tv2 != null) {
                        tv2.setVisibility(View.GONE);
                    }
                }

                v = this.trackInfoView.findViewById(com.rentafen.fayrouz.fai_rouz.R.id.album_heading);
                v2 = this.trackInfoView.findViewById(com.rentafen.fayrouz.fai_rouz.R.id.album_line);
                tv2 = (TextView)this.trackInfoView.findViewById(com.rentafen.fayrouz.fai_rouz.R.id.album_text);
                if(this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if(v != null) {
                        v.setVisibility(View.VISIBLE);
                    }

                    if(v2 != null) {
                        v2.setVisibility(View.VISIBLE);
                    }

                    if(tv2 != null) {
                        tv2.setText(this.trackInfoAlbum);
                        tv2.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(v != null) {
                        v.setVisibility(View.GONE);
                    }

                    if(v2 != null) {
                        v2.setVisibility(View.GONE);
                    }

                    if(tv2 != null) {
                        tv2.setVisibility(View.GONE);
                    }
                }

                v = this.trackInfoView.findViewById(com.rentafen.fayrouz.fai_rouz.R.id.year_heading);
                v2 = this.trackInfoView.findViewById(com.rentafen.fayrouz.fai_rouz.R.id.year_line);
                tv2 = (TextView)this.trackInfoView.findViewById(com.rentafen.fayrouz.fai_rouz.R.id.year_text);
                if(this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if(v != null) {
                        v.setVisibility(View.VISIBLE);
                    }

                    if(v2 != null) {
                        v2.setVisibility(View.VISIBLE);
                    }

                    if(tv2 != null) {
                        tv2.setText(this.trackInfoYear);
                        tv2.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(v != null) {
                        v.setVisibility(View.GONE);
                    }

                    if(v2 != null) {
                        v2.setVisibility(View.GONE);
                    }

                    if(tv2 != null) {
                        tv2.setVisibility(View.GONE);
                    }
                }

                v = this.trackInfoView.findViewById(com.rentafen.fayrouz.fai_rouz.R.id.shoutcast_heading);
                v2 = this.trackInfoView.findViewById(com.rentafen.fayrouz.fai_rouz.R.id.shoutcast_line);
                tv2 = (TextView)this.trackInfoView.findViewById(com.rentafen.fayrouz.fai_rouz.R.id.shoutcast_text);
                if(this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if(v != null) {
                        v.setVisibility(View.VISIBLE);
                    }

                    if(v2 != null) {
                        v2.setVisibility(View.VISIBLE);
                    }

                    if(tv2 != null) {
                        tv2.setText(this.trackInfoShoutcast);
                        tv2.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(v != null) {
                        v.setVisibility(View.GONE);
                    }

                    if(v2 != null) {
                        v2.setVisibility(View.GONE);
                    }

                    if(tv2 != null) {
                        tv2.setVisibility(View.GONE);
                    }
                }

                v = this.trackInfoView.findViewById(com.rentafen.fayrouz.fai_rouz.R.id.description_heading);
                v2 = this.trackInfoView.findViewById(com.rentafen.fayrouz.fai_rouz.R.id.description_line);
                tv2 = (TextView)this.trackInfoView.findViewById(com.rentafen.fayrouz.fai_rouz.R.id.description_text);
                if(this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if(v != null) {
                        v.setVisibility(View.VISIBLE);
                    }

                    if(v2 != null) {
                        v2.setVisibility(View.VISIBLE);
                    }

                    if(tv2 != null) {
                        tv2.setText(this.trackInfoDescription);
                        tv2.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(com.rentafen.fayrouz.fai_rouz.R.id.scrollview);
                        if(scrollView != null) {
                            // The scroll is posted so it runs after the dialog has laid out its
                            // text. Before layout, the offset would be clamped to an empty view.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio629703.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if(v != null) {
                        v.setVisibility(View.GONE);
                    }

                    if(v2 != null) {
                        v2.setVisibility(View.GONE);
                    }

                    if(tv2 != null) {
                        tv2.setVisibility(View.GONE);
                    }
                }
            }
        } else if(id == 3) {
            final AudioItem item = this.pendingTrackInfoItem;
            if(item != null) {
                // A live stream gets a metadata lookup only when its URL is new. Otherwise empty
                // metadata is shown at once.
                if(item.type.isLiveStream()) {
                    if(this.isNewTrackInfoHtml(item.url)) {
                        this.pendingTrackInfoItem = item;
                        Audio629703TrackDownloadListener listener2 = new Audio629703TrackDownloadListener(this, item);
                        StreamInfoTask2 task2 = new StreamInfoTask2(listener2);
                        this.trackInfoTask = task2;
                        task2.execute(new String[]{item.url});
                    } else {
                        this.showTrackInfo(item, ShoutcastMetadata.empty());
                    }
                } else {
                    this.pendingTrackInfoItem = item;
                    Audio629703TrackInfoLoadedCallback listener = new Audio629703TrackInfoLoadedCallback(this, item);
                    // Asset tracks are read through a file descriptor. A playlist folder is
                    // prefixed, so folder music and URL a.ogg give music/a.ogg. Other tracks get a
                    // stream info lookup by URL.
                    if(item.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                        this.trackInfoTask = assetInfoTask;

                        try {
                            String assetPath = item.url;
                            String playlistDir = this.playlist != null ? this.playlist.folder : null;
                            if(playlistDir != null && !"".equals(playlistDir)) {
                                assetPath = playlistDir + "/" + assetPath;
                            }

                            AssetFileDescriptor assetFd = this.getAssets().openFd(assetPath);
                            assetInfoTask.execute(new AssetFileDescriptor[]{assetFd});
                        } catch (IOException ioe) {
                            // If the asset cannot be opened, the lookup state is cleared and the
                            // info is shown from the item alone.
                            ioe.printStackTrace();
                            this.trackInfoTask = null;
                            this.pendingTrackInfoItem = null;
                            if(this.handler != null) {
                                this.handler.post(new Audio629703ShowTrackInfoRunnable(this, item));
                            }
                        }
                    } else {
                        StreamInfoTask task = new StreamInfoTask(listener);
                        this.trackInfoTask = task;
                        task.execute(new String[]{item.url});
                    }
                }
            } else if(this.handler != null) {
                // With no item to look up, for example after the lookup was cancelled, the
                // progress dialog is removed once preparation returns, and a toast tells.
                this.handler.post(new Audio629703TrackInfoErrorRunnable(this));
            }
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(com.rentafen.fayrouz.fai_rouz.R.menu.audio_list_options_menu, menu);
        if(this.showShareAction) {
            MenuItem shareItem = menu.findItem(com.rentafen.fayrouz.fai_rouz.R.id.share);
            if(shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if(shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(com.rentafen.fayrouz.fai_rouz.R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(com.rentafen.fayrouz.fai_rouz.R.id.share);
        }

        this.refreshMenuItem = null;
        if(this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(com.rentafen.fayrouz.fai_rouz.R.id.refresh);
            if(this.progressPending) {
                this.showRefreshAction();
            }
        } else {
            menu.removeItem(com.rentafen.fayrouz.fai_rouz.R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        String shareText;
        Intent intent;
        switch(item.getItemId()) {
            case com.rentafen.fayrouz.fai_rouz.R.id.goto_current_track:
                Toast.makeText(this, com.rentafen.fayrouz.fai_rouz.R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case com.rentafen.fayrouz.fai_rouz.R.id.refresh:
                this.saveListPosition();
                this.expandPlaylist();
                sendAnalyticsEvent();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            case com.rentafen.fayrouz.fai_rouz.R.id.shuffle_mode_off:
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case com.rentafen.fayrouz.fai_rouz.R.id.shuffle_mode_on:
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case com.rentafen.fayrouz.fai_rouz.R.id.repeat_mode_all:
                // Repeat items change the mode only when a playlist exists. Otherwise the
                // superclass gets the item.
                if(this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }

                handled = false;
                break;
            case com.rentafen.fayrouz.fai_rouz.R.id.repeat_mode_off:
                if(this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }

                handled = false;
                break;
            case com.rentafen.fayrouz.fai_rouz.R.id.repeat_mode_single:
                if(this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }

                handled = false;
                break;
            case com.rentafen.fayrouz.fai_rouz.R.id.share:
                shareText = "";
                // Share text prefers the service's now-playing text, skipping the no_track
                // placeholder, and adds the URL of a remote item. Without a loaded service track,
                // it uses the playlist's current item, and finally the app name.
                if(this.audioService != null && this.audioService.hasTrack()) {
                    String title = this.audioService.getNowPlayingText();
                    if(title != null && title.length() > 0 && !title.equals(this.getString(com.rentafen.fayrouz.fai_rouz.R.string.no_track))) {
                        shareText = this.getString(com.rentafen.fayrouz.fai_rouz.R.string.listening_to, title);
                    }

                    AudioItem item1 = this.audioService.getCurrentItem();
                    if(item1 != null && item1.isRemote()) {
                        if(shareText.length() > 0) {
                            shareText = shareText + " ";
                        }

                        shareText = shareText + item1.url;
                    }
                } else if(this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    shareText = this.buildNowPlayingText(this.playlist.getCurrentItem());
                }

                if(shareText.length() == 0) {
                    shareText = this.getString(com.rentafen.fayrouz.fai_rouz.R.string.listening_to, AppInfo.getAppName(this, this.appNameResId));
                }

                intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                this.startActivity(intent);
                handled = true;
                break;
            case com.rentafen.fayrouz.fai_rouz.R.id.stop:
                if(this.audioService != null) {
                    intent = new Intent(this.audioService.getStopAction(), (Uri)null, this, this.audioService.getClass());
                    this.startService(intent);
                }

                handled = true;
                break;
            default:
                handled = false;
        }

        boolean response;
        if(!handled) {
            response = super.onOptionsItemSelected(item);
        } else {
            response = true;
        }

        return response;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem previousTrackButton = menu.findItem(com.rentafen.fayrouz.fai_rouz.R.id.shuffle_mode);
        int repeatModeItem;
        if(previousTrackButton != null) {
            SubMenu shuffleModeItem = previousTrackButton.getSubMenu();
            if(shuffleModeItem != null) {
                Playlist.ShuffleMode previousRepeatModeItem = this.getShuffleMode();
                if(previousRepeatModeItem == Playlist.ShuffleMode.SEQUENTIAL) {
                    repeatModeItem = com.rentafen.fayrouz.fai_rouz.R.id.shuffle_mode_off;
                } else {
                    repeatModeItem = com.rentafen.fayrouz.fai_rouz.R.id.shuffle_mode_on;
                }

                MenuItem previousShuffleModeItem = shuffleModeItem.findItem(repeatModeItem);
                if(previousShuffleModeItem != null) {
                    previousShuffleModeItem.setChecked(true);
                }
            }
        }

        previousTrackButton = menu.findItem(com.rentafen.fayrouz.fai_rouz.R.id.repeat_mode);
        if(previousTrackButton != null) {
            SubMenu shuffleModeItem1 = previousTrackButton.getSubMenu();
            if(shuffleModeItem1 != null) {
                Playlist.RepeatMode previousRepeatModeItem1 = this.getRepeatMode();
                // OFF is the default, so any mode besides ONE_TRACK and ALL_TRACKS checks the off
                // entry.
                repeatModeItem = com.rentafen.fayrouz.fai_rouz.R.id.repeat_mode_off;
                switch(previousRepeatModeItem1) {
                    case ONE_TRACK:
                        repeatModeItem = com.rentafen.fayrouz.fai_rouz.R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatModeItem = com.rentafen.fayrouz.fai_rouz.R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                MenuItem previouRepeatModeItem1 = shuffleModeItem1.findItem(repeatModeItem);
                if(previouRepeatModeItem1 != null) {
                    previouRepeatModeItem1.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode == 50) {
            if(this.canWriteSettings()) {
                if(this.pendingPermissionRequest != -1 && this.pendingPermissionRequestType != -1) {
                    this.requestRingtonePermission(this.pendingPermissionRequest, this.pendingPermissionRequestType);
                }
            } else {
                this.pendingPermissionRequest = -1;
                this.pendingPermissionRequestType = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    // Fills the track info fields shown by dialog 2.
    private void fillTrackInfo(AudioItem item, ShoutcastMetadata metadata) {
        String shoutcast;
        // The metadata is compared by reference with the empty object, so only that exact instance
        // counts as no metadata.
        if(metadata != null && metadata != ShoutcastMetadata.empty()) {
            String newline = System.getProperty("line.separator");
            // A non-empty song title goes under the item title after a blank line. For example,
            // item Radio and song Tune give Radio, an empty line, then Tune.
            this.trackInfoTitle = metadata.getSongTitle().length() > 0 ? item.title + newline + newline + metadata.getSongTitle() : item.title;
            StringBuilder sb = new StringBuilder();
            // A non-zero status selects the online text, and the listener counts and bitrate
            // follow on separate lines.
            if(metadata.status != 0) {
                sb.append(this.getString(com.rentafen.fayrouz.fai_rouz.R.string.metadata_status_online));
            } else {
                sb.append(this.getString(com.rentafen.fayrouz.fai_rouz.R.string.metadata_status_offline));
            }

            sb.append(newline).append(this.getString(com.rentafen.fayrouz.fai_rouz.R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners));
            sb.append(newline).append(this.getString(com.rentafen.fayrouz.fai_rouz.R.string.metadata_peak_listeners, metadata.peakListeners));
            sb.append(newline).append(this.getString(com.rentafen.fayrouz.fai_rouz.R.string.metadata_max_listeners, metadata.maxListeners));
            sb.append(newline).append(this.getString(com.rentafen.fayrouz.fai_rouz.R.string.metadata_bitrate, metadata.bitrate));
            shoutcast = sb.toString();
        } else {
            this.trackInfoTitle = item.title;
            shoutcast = "";
        }

        this.trackInfoShoutcast = shoutcast;
        // Artist, album and year are always cleared here, so those rows stay hidden in the info
        // dialog.
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = item.description;
    }

    void showTrackInfo(final AudioItem item, final ShoutcastMetadata metadata) {
        // Lookup state is cleared immediately. The dialog work is posted through the handler to
        // the thread that created it.
        this.trackInfoTask = null;
        this.pendingTrackInfoItem = null;
        if(this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    // Order matters: the progress dialog goes away, the fields are filled, and
                    // showingTrackInfo becomes true before showDialog(2), because onPrepareDialog
                    // fills the view only when that flag is set.
                    Audio629703.this.removeDialog(3);
                    Audio629703.this.fillTrackInfo(item, metadata);
                    Audio629703.this.trackInfoScrollY = 0;
                    Audio629703.this.showingTrackInfo = true;
                    Audio629703.this.showDialog(2);
                    Audio629703.this.isNewTrackInfoHtml(item.url);
                }
            });
        }

    }
}
