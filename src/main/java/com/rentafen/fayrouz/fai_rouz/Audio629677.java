/*
 * Shows one audio playlist as a list with play, pause, seek, previous, next, shuffle and repeat
 * controls, and drives playback through a bound AudioService while a bound AudioCacheService keeps
 * per-track download records. The playlist is either built at once from resource arrays or loaded
 * and expanded by Audio629677_PlaylistManager; the results come back as local broadcasts, and the
 * loaded list is then shared with the service so both sides agree on the current track. Local
 * broadcast receivers registered in onStart, and the service bindings, keep the controls in step
 * with the service; onStop undoes both. Shuffle and repeat modes persist in shared preferences. A
 * per-track context menu offers track info, sharing, cache actions, and setting a track as
 * ringtone, notification or alarm sound after a chain of permission steps. Track info is fetched
 * by background tasks behind progress dialog 3, and the result is shown in dialog 2.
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

public class Audio629677 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Static, so every instance shares this helper; isParentReachable asks it whether the parent
     * screen can be reached.
     */
    private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();
    /**
     * Holds the last valid swatch colour from onToolbarSwatchReady, which also paints the music
     * controls background with it.
     */
    private int toolbarColor;

    /**
     * -1 means the app name resource is not resolved yet; onCreate asks AppInfo for it once, and
     * the share actions use it for their fallback text.
     */
    int appNameResId = -1;
    /**
     * Starting values only: applyThemeColors replaces both colours from the toolbar theme, and the
     * shuffle and repeat indicators switch between them to show on and off.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;

    /**
     * Inflated once when dialog 2 is created. onPrepareDialog fills it, and onSaveInstanceState
     * reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the track info text. It is saved in the bundle and re-applied by a posted
     * scrollTo, because the view must be laid out first.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are filled by fillTrackInfo and saved in the instance state, so dialog
     * 2 can be refilled after the activity is recreated.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The background task now fetching metadata. Cancelling the progress dialog or destroying the
     * activity cancels it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * The track whose info is being fetched. It is set before showDialog(3) and cleared by
     * showTrackInfo. It is saved as a Parcelable, and when restored it makes onCreate load the
     * playlist with a max age of 0.
     */
    AudioItem pendingTrack;
    /**
     * Compared by isNewBadHtml to skip a stream-metadata fetch for the same URL. volatile makes a
     * write from one thread visible to reads on others.
     */
    volatile String lastBadHtml;
    /**
     * True while dialog 2 is meant to be up. Its OK button and cancel clear it, and
     * onSaveInstanceState stores it.
     */
    boolean showingTrackInfo;

    /**
     * -1 means no ringtone request is in flight. pendingRingtoneType carries the track position
     * chosen in the context menu, not a RingtoneManager type.
     */
    private int pendingRequestCode = -1;
    private int pendingRingtoneType = -1;

    /**
     * The list this screen displays. After onServiceConnected it may be the very same object the
     * service plays, so index changes on either side are shared.
     */
    private Playlist playlist;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Mirrors the text last given to setTrackTitle. Several handlers compare it with the no_track
     * string to decide whether a new title may overwrite it.
     */
    private String statusText;
    /**
     * One Toast is kept and reused, so rapid taps replace its text instead of queueing separate
     * toasts.
     */
    private Toast toast = null;

    /**
     * The view fields are looked up lazily. onStop drops seekBar and trackTitleView, so later
     * calls find them again in the current layout.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * True from a bindService call until the connection is established or onStop runs. It stops
     * onStart from binding a second time while a bind is still pending.
     */
    private boolean serviceBinding = false;
    private boolean cacheBound;
    private boolean serviceBound = false;

    /**
     * These flags decide which context menu entries are added and whether the share action stays
     * in the toolbar; here they all start as true.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationSoundEnabled = true;
    private boolean alarmSoundEnabled = true;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;

    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Cancelled and dropped in onStop so a sync pass does not outlive the visible screen.
     */
    private CacheSyncTask cacheSyncTask;
    private PlaylistLoader playlistLoader;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Toggled on every blink tick, so the current-time label alternates between visible and
     * invisible.
     */
    private boolean blinkVisible = false;
    private int lastRotation = -1;
    /**
     * Remembers that the refresh spinner was asked for before the options menu existed.
     * onCreateOptionsMenu replays it, and it survives recreation through the bundle.
     */
    private boolean startProgressWhenReady;
    /**
     * When false, onCreateOptionsMenu removes the refresh item. It is set only when the playlist
     * can be expanded.
     */
    private boolean needRefreshAction;
    private boolean playlistExpandable;
    /**
     * True for a fresh launch that did not come from the notification. Playback then starts at
     * track 0 once the service and the playlist are both ready, and the flag is then cleared.
     */
    private boolean autoPlayPending;
    private boolean retainedInstance;
    private MenuItem refreshItem;
    /**
     * Track index from the launch intent's AutoPlayTrack extra, or -1 for none. It takes priority
     * over autoPlayPending.
     */
    private int autoPlayTrack = -1;
    /**
     * A no-argument Handler uses the looper of the thread that constructs the activity, so the
     * runnables posted to it run on that thread.
     */
    private final Handler handler = new Handler();

    /**
     * Reconciles this screen with the service as soon as it binds. The UI is refreshed and
     * blinking resumed if this playlist is paused. Then either the service's non-empty copy of the
     * same playlist is adopted, or the local list is handed to the service, and finally any
     * pending auto-play runs.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder only carries a reference to the service. If it yields null, the null
            // checks that follow skip playlist reconciliation and auto-play.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            // Runs before reconciliation, so it judges isPlayingCurrentPlaylist against the local
            // list as it stood before the swap.
            refreshPlaybackUi();
            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkHelper != null) {
                    blinkHelper.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // Adopting the service's object means its current index and player state
                        // show in the list without copying them over.
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter pla = (PlaylistAdapter) recyclerView.getAdapter();
                        if (pla != null) {
                            pla.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The service holds no playlist or an empty one, so it receives the local
                    // list. startIndex 0 and auto-play off match the other branch.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                // An explicit track from the launch intent wins over the plain auto-play request.
                // As in refreshAdapter, either starts only when the service is stopped, or paused
                // on a different playlist. Both are cleared so playback starts only once per
                // launch. Without a playlist they stay set and refreshAdapter handles them later.
                boolean isPlayingCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                boolean canAutoPlay = audioService.isStopped() || audioService.isPaused() && !isPlayingCurrentPlaylist;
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

            // The indicators show the saved modes, which may differ from what the service reports.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its old reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The cache file is selected first and the activity-specific file is merged into it
            // second, so the merge lands in the shared cache.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.mergeCache("Audio629677_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // Dropped together with the lost cache binding.
            playlistLoader = null;
        }
    };

    /**
     * Each tick applies the current blinkVisible and then flips it. Repeated calls from
     * BlinkController alternate the label between visible and invisible while paused. stopBlinking
     * stops the ticks and leaves the label visible.
     */
    private BlinkController blinkHelper = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                int vis = (blinkVisible ? View.VISIBLE : View.INVISIBLE);
                currentTimeView.setVisibility(vis);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service once a second. It reposts itself only while isPlaying is true, so the
     * chain ends on its own after pause or stop. A position of -1 means the service has no
     * position; the label then shows 0:00.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(formatTimeOf(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Any cache status, download or delete broadcast redraws every row, since any of them may have
     * changed.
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

    /**
     * Drops every broadcast while the service plays a different playlist, so another screen's
     * playback never drives these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.rentafen.fayrouz.fai_rouz.broadcast.STATE_CHANGED".equals(action)) {
                String sPS = intent.getStringExtra("com.rentafen.fayrouz.fai_rouz.extra.STATE");
                // The player type extra is read and its value discarded.
                intent.getIntExtra("com.rentafen.fayrouz.fai_rouz.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws NullPointerException for a missing extra and
                // IllegalArgumentException for a name that is not a constant.
                AudioService.PlaybackState ps = AudioService.PlaybackState.valueOf(sPS);
                switch (ps) {
                // A new track is loading: its title shows, the pause button appears early, and the
                // progress resets to the start.
                case Preparing:
                    if (audioService != null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    updatePlayPauseButtons(true);
                    stopBlinking();
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText("0:00");
                    break;
                case Playing:
                    // refreshPlaybackUi resets the duration and restarts the once-a-second
                    // progress polling for the track now playing.
                    refreshPlaybackUi();
                    updatePlayPauseButtons(true);
                    stopBlinking();
                    break;
                case Paused:
                    // Paused shows the play button and starts the blinking time label as a paused
                    // cue.
                    updatePlayPauseButtons(false);
                    if (blinkHelper != null) {
                        blinkHelper.start();
                    }
                    break;
                case Stopped:
                    // The seek bar may have been dropped in onStop, so it is looked up again
                    // before it is reset.
                    if (seekBar == null) {
                        seekBar = (SeekBar)findViewById(R.id.seekbar);
                    }
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText("0:00");
                    updatePlayPauseButtons(false);
                    stopBlinking();
                    // Clears the title after a stop unless it already shows the no_track text,
                    // which stays as it is.
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle("");
                    }
                    break;
                default:
                    break;
                }
                // Every state change redraws the rows, which can show the playing track.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.rentafen.fayrouz.fai_rouz.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing position extra reads as 0, so the bar and label fall back to the
                    // start.
                    int pos = intent.getIntExtra("com.rentafen.fayrouz.fai_rouz.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTimeText(formatTimeOf(pos));
                }
            } else if ("com.rentafen.fayrouz.fai_rouz.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.rentafen.fayrouz.fai_rouz.extra.NOW_PLAYING_TEXT");
                // An empty or missing text becomes no_track. A real text that arrives while
                // stopped is blanked, as the Stopped case does, unless no_track is already
                // showing.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                }
                setTrackTitle(nowPlaying);
            } else if ("com.rentafen.fayrouz.fai_rouz.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.rentafen.fayrouz.fai_rouz.broadcast.ERROR".equals(action)) {
                // An error message replaces the track title and stays until the next state or text
                // broadcast.
                String msg = intent.getStringExtra("com.rentafen.fayrouz.fai_rouz.extra.ERROR_MESSAGE");
                if (msg != null) {
                    setTrackTitle(msg);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.rentafen.fayrouz.fai_rouz.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.rentafen.fayrouz.fai_rouz.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Handles the PlaylistManager results. LOADED and EXPANDED adopt the manager's current
     * playlist and keep the present shuffle and repeat modes. NOT_LOADED starts an expansion from
     * resources. EXPANDED and an expansion error both stop the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.rentafen.fayrouz.fai_rouz.Audio629677.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Taken before the playlist field is replaced, because after that isSamePlaylist would
                // compare the service against the new list. A service with no playlist yet counts
                // as playing this one, so it receives the loaded list.
                boolean isPlayingCurrentPlaylist = (audioService != null && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist)));
                // Read before the playlist field is replaced, so the fallback inside getRepeatMode
                // and getShuffleMode still uses the old list.
                Playlist.RepeatMode prm = getRepeatMode();
                Playlist.ShuffleMode psm = getShuffleMode();
                Playlist loadedPlaylist = Audio629677_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = prm;
                    playlist.shuffleMode = psm;
                    // adjustCurrentTrack copies the service's current track and player state into
                    // the new list and then hands the list to the service.
                    adjustCurrentTrack(playlist);
                    refreshAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Saving right after a load writes the carried-over modes into the playlist
                    // file.
                    savePlaylist();
                    if (isPlayingCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    refreshPlaybackUi();
                    // This isPlayingCurrentPlaylist call now compares the service with the new
                    // list, unlike the flag captured above.
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkHelper != null) {
                            blinkHelper.start();
                        }
                    }
                }
            } else if ("com.rentafen.fayrouz.fai_rouz.Audio629677.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // no playlist available
                expandPlaylist();
            } else if ("com.rentafen.fayrouz.fai_rouz.Audio629677.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as PLAYLIST_LOADED but without savePlaylist; expandPlaylist already
                // asked the manager to save after expanding.
                boolean isPlayingCurrentPlaylist = (audioService != null && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode prm = getRepeatMode();
                Playlist.ShuffleMode psm = getShuffleMode();
                Playlist loadedPlaylist = Audio629677_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = prm;
                    playlist.shuffleMode = psm;
                    adjustCurrentTrack(playlist);
                    refreshAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (isPlayingCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                stopRefreshAnimation();
            } else if ("com.rentafen.fayrouz.fai_rouz.Audio629677.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.rentafen.fayrouz.fai_rouz.Audio629677.PlaylistManager.broadcast.ERROR".equals(action)) {
                // A missing status extra is ignored, but a name that is not a PlaylistStatus
                // constant makes valueOf throw.
                String sPS = intent.getStringExtra("com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.STATUS");
                if (sPS != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(sPS);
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
     * Runs off the main thread to reconcile cache records with the files on disk and with what the
     * service is playing. It returns whether any record changed, so onPostExecute redraws rows
     * only then. All activity state it uses is reached through the audio field.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio629677 audio;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            Playlist playlist = audio.playlist;

            if (playlist != null && audio.audioCacheService != null) {
                // Storage and download permissions are sampled once per pass, not per track.
                boolean isCacheEnabled = NetworkUtils.isStorageAvailable();
                boolean isAutoDownload = NetworkUtils.isDownloadAllowed();
                int count;
                int i = 0;
                if (audio.audioService != null) {
                    boolean isAudioServicePlayingCurrentPlaylist = playlist.isSamePlaylist(audio.audioService.getPlaylist());
                    // When the service plays another list, AudioItem.empty() stands in for its
                    // item, so no track in this list counts as the one being played.
                    AudioItem audioServiceItem = (isAudioServicePlayingCurrentPlaylist ? audio.audioService.getCurrentItem() : AudioItem.empty());
                    count = playlist.size();
                    // isCancelled is checked before each track, so the cancel in onStop ends the
                    // loop between items.
                    for (i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String key = item.url;
                            boolean isCurrentItemBeingPlayed = item.isSameTrack(audioServiceItem);
                            if (audio.audioCacheService.contains(key)) {
                                CacheItem cacheItem = audio.audioCacheService.getItem(key);
                                // A record marked downloaded loses that mark when caching is off,
                                // the file name is empty, or the file is gone.
                                if (cacheItem.downloaded) {
                                    boolean isItemCached = isCacheEnabled && audio.audioCacheService != null
                                            && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                            && new File(audio.audioCacheService.getCachePath(cacheItem.fileName)).exists();
                                    if (!isItemCached) {
                                        audio.audioCacheService.setDownloaded(key, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // file may have been deleted
                                    boolean isItemCached = isCacheEnabled && audio.audioCacheService != null
                                            && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                            && new File(audio.audioCacheService.getCachePath(cacheItem.fileName)).exists();
                                    if (isItemCached) {
                                        audio.audioCacheService.setDownloaded(key, true);
                                    } else {
                                        audio.audioCacheService.setState(key, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued items start downloading only when automatic downloads are
                                // allowed and the item is cacheable and not a live stream.
                                if (isAutoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        audio.audioCacheService.startDownload(item.url);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    if (!isAudioServicePlayingCurrentPlaylist || !isCurrentItemBeingPlayed) {
                                        audio.audioCacheService.setState(key, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The track now playing gets STREAMING, PLAYING or PAUSED from the
                            // service even without an existing record, and it counts as a change
                            // on every pass.
                            if (isAudioServicePlayingCurrentPlaylist && isCurrentItemBeingPlayed) {
                                if (audio.audioService.isPlaying()) {
                                    if (audio.audioService.isStreaming()) {
                                        audio.audioCacheService.setState(key, CacheItem.CacheState.STREAMING);
                                    } else {
                                        audio.audioCacheService.setState(key, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (audio.audioService.isPaused()) {
                                    audio.audioCacheService.setState(key, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // With no service bound, only the file checks run; playback marks are left as
                    // they are.
                    count = playlist.size();
                    for (i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String key = item.url;
                        if (audio.audioCacheService.contains(key)) {
                            CacheItem cacheItem = audio.audioCacheService.getItem(key);
                            if (cacheItem.downloaded) {
                                boolean isItemCached = isCacheEnabled && audio.audioCacheService != null
                                        && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                        && new File(audio.audioCacheService.getCachePath(cacheItem.fileName)).exists();
                                if (!isItemCached) {
                                    audio.audioCacheService.setDownloaded(key, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                // file may have been deleted
                                boolean isItemCached = isCacheEnabled && audio.audioCacheService != null
                                        && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                        && new File(audio.audioCacheService.getCachePath(cacheItem.fileName)).exists();
                                if (isItemCached) {
                                    audio.audioCacheService.setDownloaded(key, true);
                                } else {
                                    audio.audioCacheService.setState(key, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (audio.playlist != null) {
                AudioCacheService cacheService = audio.audioCacheService;
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            boolean changed = (boolean)result;
            // A cancelled pass never touches the views, even if it found changes.
            if (!isCancelled() && changed) {
                if (audio.recyclerView != null) {
                    RecyclerView.Adapter adapter = audio.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * False when there is no service or no local playlist; otherwise it asks the local list
     * whether the service's list is the same playlist.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Below API 23 there is no runtime check for this, so writing system settings counts as
     * allowed.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= 23) {    // Android 6.0+
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * Only the three RingtoneManager types are accepted; any other value throws
     * IllegalArgumentException. setAsAudioType passes only those three constants.
     */
    private String getTypeLabel(int ringtoneType) {
        int resId;
        switch (ringtoneType) {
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
            throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }
        return getString(resId);
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * If no TelephonyManager is available, telephony counts as present; only PHONE_TYPE_NONE makes
     * this false.
     */
    private boolean hasTelephony() {
        boolean result = true;
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null && tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            result = false;
        }
        return result;
    }

    /**
     * Codes 1 to 3 come from requestStorageThenSet and choose the sound type. On a grant the
     * stored track position is set as that type; a denial just ends the chain. Pending state is
     * cleared afterwards for every code, even unrelated ones.
     */
    @Override
    public void onRequestPermissionsResult(int pendingRequestCode, String permissions[], int[] grantResults) {
        switch (pendingRequestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsAudioType(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsAudioType(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsAudioType(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(pendingRequestCode, permissions, grantResults);
                break;
        }
        // The parameter shares the field's name, so this. is needed to clear the field.
        this.pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    /**
     * Shows a ProgressBar in place of the refresh icon. If the menu is not built yet, the request
     * is remembered so onCreateOptionsMenu can start it later.
     */
    private void startRefreshAnimation() {
        boolean pending = false;
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, new ProgressBar(this));
        } else {
            pending = true;
        }
        startProgressWhenReady = pending;
    }

    /**
     * Also clears the pending flag, so a menu built later does not start a spinner that has
     * already been stopped.
     */
    private void stopRefreshAnimation() {
        boolean pending = false;
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, null);
        }
        startProgressWhenReady = pending;
    }

    /**
     * Asks the PlaylistManager service to load the saved JSON playlist, accepted only if no older
     * than maxAgeMillis. The outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.rentafen.fayrouz.fai_rouz.Audio629677.PlaylistManager.action.LOAD", null, this,
                Audio629677_PlaylistManager.class);
        intent.putExtra("com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.FILENAME", "Audio629677_playlist.json");
        intent.putExtra("com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
     * track is not a live stream, and telephony exists when the type is ringtone. The first failed
     * check shows a long toast and stops. Only then does SetRingtoneService receive the item, the
     * playlist folder and the type.
     */
    private void setAsAudioType(final int listIndex, final int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(listIndex)) {
                    item = playlist.getItem(listIndex);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // cannot set live streaming track
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        // lack telephony, cannot set ringtone
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.rentafen.fayrouz.fai_rouz.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.rentafen.fayrouz.fai_rouz.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.rentafen.fayrouz.fai_rouz.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Stores the pending request and asks the user to grant write-settings access. OK opens the
     * system screen for this package under request code 50, and onActivityResult continues the
     * chain. Cancel, the negative button or back clears the pending values.
     */
    private void requestWriteSettingsThenSet(final int requestCode, final int ringtoneType) {
        pendingRequestCode = requestCode;
        pendingRingtoneType = ringtoneType;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int button) {
                // showConfirmDialog gives one listener to both buttons, so the button id decides
                // between opening settings and cancelling.
                switch (button) {
                case DialogInterface.BUTTON_POSITIVE:
                    String action = Settings.ACTION_MANAGE_WRITE_SETTINGS;
                    Intent intent = new Intent(action);
                    intent.setData(Uri.parse("package:com.rentafen.fayrouz.fai_rouz"));
                    startActivityForResult(intent, 50);
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                default:
                    // cancel
                    pendingRequestCode = -1;
                    pendingRingtoneType = -1;
                    break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        });
    }

    /**
     * When storage permission is already held, the sound is set at once and the pending values are
     * cleared. Otherwise it shows a rationale dialog when Android asks for one, or requests the
     * permission directly; the answer reaches onRequestPermissionsResult under the same request
     * code.
     */
    private void requestStorageThenSet(final int requestCode, final int ringtoneType) {
        pendingRequestCode = requestCode;
        pendingRingtoneType = ringtoneType;
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) {
            switch (requestCode) {
                case 1:
                    setAsAudioType(ringtoneType, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsAudioType(ringtoneType, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsAudioType(ringtoneType, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingRingtoneType = -1;
        } else {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int button) {
                        switch (button) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio629677.this,
                                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // cancel
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        }
    }

    /**
     * Both buttons share clickListener, and cancelListener covers back or a tap outside the
     * dialog.
     */
    private void showConfirmDialog(final String message,
            final DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder dialogBuilder
                = new AlertDialog.Builder(this);
        dialogBuilder.setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener).create()
                .show();
    }

    /**
     * True only for a non-null URL that differs from lastBadHtml. For example, with lastBadHtml
     * null and a stream URL given, it returns true and the stream metadata is fetched; a null URL
     * always gives false.
     */
    private boolean isNewBadHtml(String url) {
        boolean result = false;
        if (url != null && !url.equals(lastBadHtml)) {
            result = true;
        }
        return result;
    }

    /**
     * A fixed preferences file for shuffle and repeat modes. It is separate from the activity's
     * own getPreferences file, which holds the list position.
     */
    private SharedPreferences getPreferences3() {
        return getSharedPreferences("com.rentafen.fayrouz.fai_rouz.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The saved preference always wins. It is null only when no preferences object exists, and
     * only then do the fallbacks apply: the local playlist, then the service, then OFF. With
     * nothing saved the default string OFF comes back, so the result is OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode result = readSavedRepeatMode();
        if (result == null) {
            // use current playlist, if available
            if (playlist != null) {
                result = playlist.repeatMode;
            } else if (audioService != null) {
                result = audioService.getRepeatMode();
            } else {
                result = Playlist.RepeatMode.OFF;
            }
        }
        return result;
    }

    /**
     * Same lookup order as getRepeatMode, ending in SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode result = readSavedShuffleMode();
        if (result == null) {
            // use current playlist, if available
            if (playlist != null) {
                result = playlist.shuffleMode;
            } else if (audioService != null) {
                result = audioService.getShuffleMode();
            } else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return result;
    }

    private Playlist.ShuffleMode readSavedShuffleMode() {
        Playlist.ShuffleMode result = null;
        // read last saved shuffle mode
        SharedPreferences preferences = getPreferences3();
        if (preferences != null) {
            // A stored string that is not a ShuffleMode constant name makes valueOf throw
            // IllegalArgumentException.
            String shuffleModeStr = preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            result = Playlist.ShuffleMode.valueOf(shuffleModeStr);
        }
        return result;
    }

    private Playlist.RepeatMode readSavedRepeatMode() {
        Playlist.RepeatMode result = null;
        // read last saved repeat mode
        SharedPreferences preferences = getPreferences3();
        if (preferences != null) {
            String repeatModeStr = preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            result = Playlist.RepeatMode.valueOf(repeatModeStr);
        }
        return result;
    }

    private static String getEventName() {
        // Builds the event name audio_event.
        return "Audio".toLowerCase() + "_event";
    }

    private static String formatTimeOf(int time) {
        return TimeFormatter.format(time);
    }

    /**
     * Activity.getPreferences uses a file named after this activity class. A missing entry scrolls
     * to row 0.
     */
    private void restoreListPosition() {
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row. RecyclerView.NO_POSITION (for an empty list) is saved
     * as 0. commit writes synchronously before the screen goes away.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        // The player state and current index are written next to the list position
                        // whenever a playlist exists.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void setTrackTitle(String text) {
        // statusText is updated even if the view is missing, so later comparisons use the title
        // last requested.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Seeds the manager's static current playlist with an expander built without withResources,
     * unlike the local path in onCreate. The track data goes to the service as resource array ids
     * instead. SAVE_AFTER_EXPANDING makes the manager write the JSON file, and the result arrives
     * as PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.rentafen.fayrouz.fai_rouz.Audio629677.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio629677_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.path = "Audio629677/playlist_9";
        playlistExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = getRepeatMode();
        playlistExpander.ownerClassName = getClass().getName();
        // The static current playlist is set before the service is started.
        Audio629677_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        intent.putExtra("com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio629677_track_files);
        intent.putExtra("com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio629677_track_titles);
        intent.putExtra("com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio629677_track_descriptions);
        intent.putExtra("com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio629677_track_types);
        intent.putExtra("com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.FILENAME", "Audio629677_playlist.json");
        intent.putExtra("com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // rotate selected refresh button
        startRefreshAnimation();
    }

    /**
     * Hands the list over through the manager's static current playlist, then asks the service to
     * write it to the JSON file.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.rentafen.fayrouz.fai_rouz.Audio629677.PlaylistManager.action.SAVE", null,
                this, Audio629677_PlaylistManager.class);
        intent.putExtra("com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.FILENAME", "Audio629677_playlist.json");
        Audio629677_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Creates the adapter the first time and passes this activity in for its listener roles; later
     * calls only swap in the playlist. It then restores the scroll position and, once both
     * playlist and service exist, consumes any pending auto-play. Without a service the flags stay
     * set for onServiceConnected.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio629677));
        } else {
            PlaylistAdapter pla = (PlaylistAdapter)recyclerView.getAdapter();
            if (pla != null) {
                pla.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        boolean pendingAction = false;
        boolean isPlayingCurrentPlaylist = false;
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                isPlayingCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // && binds tighter than ||, so this reads as isStopped() || (isPaused() &&
                // !isPlayingCurrentPlaylist). A stopped service always gets the pending track. A
                // paused one gets it only while it holds a different playlist.
                if (audioService.isStopped() || audioService.isPaused() && !isPlayingCurrentPlaylist) {
                    playTrackAt(autoPlayTrack);
                }
                // The request counts as handled even when the service was busy and nothing
                // started, so it never fires later.
                pendingAction = true;
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                isPlayingCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isPlayingCurrentPlaylist) {
                    playTrackAt(0);
                }
                pendingAction = true;
            }
            if (pendingAction) {
                autoPlayPending = false;
            }
        }
    }

    /**
     * Playlist.sync() runs first. If the service's list does not match the local one but is the
     * same playlist, a new current index is chosen: the service's own index when its item is the
     * playing one, otherwise the playing item is searched in the argument, first as an item and
     * then by URL. For example, if the service says index 3 but the playing track sits at 5 in the
     * reloaded list, index 5 is used. The service's player state is copied, and the list is handed
     * to the service.
     */
    private void adjustCurrentTrack(Playlist playlistArgument) {
        if (audioService != null && playlistArgument != null) {
            Playlist audioServicePlaylist = audioService.getPlaylist();
            if (audioServicePlaylist != null) {
                Playlist.sync();
                if (!audioServicePlaylist.matches(playlist)) {
                    if (!audioServicePlaylist.isSamePlaylist(playlistArgument)) {
                        // A different playlist returns early, so the service keeps its own list.
                        return;
                    }
                    int newTrack = audioServicePlaylist.getCurrentIndex();
                    if (newTrack == -1 ||
                            !AudioItem.areSame(
                                    audioServicePlaylist.getItem(newTrack),
                                    audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            newTrack = playlistArgument.indexOf(item);
                            if (newTrack == -1) {
                                newTrack = playlistArgument.indexOf(item.url);
                            }
                        } else {
                            newTrack = -1;
                        }
                    }
                    if (playlistArgument.isValidIndex(newTrack)) {
                        playlistArgument.setCurrentIndex(newTrack);
                    }
                }
                // transfer state
                playlistArgument.playerState = audioService.getState();
            }
            audioService.setPlaylist(playlistArgument);
            audioService.startIndex = 0;
        }
    }

    private void refreshPlaybackUi() {
        // Looked up fresh every time because onStop drops the cached reference.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service's title replaces the current title only when none is showing or
                    // it is the no_track text, so an error message or blanked title stays.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    String sTime;
                    int nTime = audioService.getCurrentPosition();
                    if (nTime != -1) {
                        seekBar.setProgress(nTime);
                        sTime = formatTimeOf(nTime);
                    } else {
                        seekBar.setProgress(0);
                        sTime = "0:00";
                    }
                    setCurrentTimeText(sTime);

                    // The total time shows 0:00 when the service reports a duration of -1.
                    sTime = "0:00";
                    nTime = audioService.getDuration();
                    if (nTime != -1) {
                        sTime = formatTimeOf(nTime);
                    }
                    setTotalTimeText(sTime);

                    // Starts the once-a-second polling only while playing; progressRunnable stops
                    // reposting itself once playback ends.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only drags by the user seek. The service seeks only when it plays this
                        // playlist, but the time label follows the drag either way.
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingCurrentPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(formatTimeOf(progress));
                            }
                        }
                    }
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // With no service, or another playlist playing, the controls reset to an idle
                // state and the rows are redrawn to drop any playing mark.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void stopBlinking() {
        // Does nothing until currentTimeView has been looked up; otherwise the label ends up
        // visible.
        if (blinkHelper != null && currentTimeView != null) {
            blinkHelper.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Exactly one of the two buttons is visible. Pause shows only while playing and the
        // service holds this playlist, so a call with true still shows play when another playlist
        // is active.
        boolean visible = playing && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (visible) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (visible) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Applies the mode to the service, the local list and the indicator, then commits it to
     * preferences synchronously. A toast appears only when a message is given; the menu paths pass
     * null.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);

        SharedPreferences preferences = getPreferences3();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * ALL_TRACKS first tints the icon with colorPrimary, but the filter after the switch replaces
     * it with activeColor. ONE_TRACK swaps in the repeat-one icon in activeColor. OFF and any
     * other value return early with inactiveColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode playlistMode) {
        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            int color = 0;
            Drawable repeat;
            switch (playlistMode) {
                case ALL_TRACKS:
                    repeat = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    repeatIndicator.setImageDrawable(repeat);
                    int primaryColor = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
                    repeatIndicator.setColorFilter(primaryColor);
                    color = activeColor;
                    break;
                case ONE_TRACK:
                    repeat = getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp);
                    repeatIndicator.setImageDrawable(repeat);
                    color = activeColor;
                    break;
                case OFF:
                default:
                    repeat = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    repeatIndicator.setImageDrawable(repeat);
                    color = inactiveColor;
                    repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            // Shuffling reorders the local list right away; switching back to SEQUENTIAL only
            // changes the mode field here.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist serviceList = null;
        if (audioService != null) {
            serviceList = audioService.getPlaylist();
        }
        if (serviceList != null) {
            serviceList.shuffleMode = shuffleMode;
            // The service's list is shuffled too unless its order already matches the local list,
            // for example when both fields hold the same object. It is always shuffled when there
            // is no local list.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE &&
                    (playlist != null ? !(serviceList.hasSameOrder(playlist)) : true)) {
                serviceList.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);

        SharedPreferences preferences = getPreferences3();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * SHUFFLE keeps the current icon in activeColor. SEQUENTIAL and any other value reset the icon
     * in inactiveColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode playlistMode) {
        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            int color = 0;
            switch (playlistMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                case SHUFFLE:
                    color = activeColor;
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Marks the track as current, takes the item from the adapter, gives the playlist to the
     * service and sends a play intent with the track index. If the service is not bound, it binds
     * with that same intent; otherwise it refreshes the controls. Nothing plays when the adapter
     * has no item or no service is known.
     */
    private void playTrackAt(int index) {
        RecyclerView.Adapter adapter;
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        adapter = recyclerView.getAdapter();
        PlaylistAdapter pla = (PlaylistAdapter)adapter;
        AudioItem item = null;
        if (pla != null) {
            item = (AudioItem)pla.getItem(index);
        }
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.TRACK_INDEX", index);
                startService(intent);
                // Dropped so the next setTrackTitle looks the view up again.
                trackTitleView = null;
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    refreshPlaybackUi();
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            // Play starts the local current index, or 0 without a playlist, and first hands the
            // list to the service.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
                    intent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // When the service plays this list, previous and next go to the service. Otherwise
                // they only move the local selection and redraw the rows.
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
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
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
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Tapping the indicator cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF,
                // with a toast for each step.
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
                }
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 50 returns from the system write-settings screen. If access is now granted and a
        // request is still pending, the chain continues with the storage step; otherwise the
        // pending values are cleared.
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingRingtoneType != -1) {
                        requestStorageThenSet(pendingRequestCode, pendingRingtoneType);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingRingtoneType = -1;
                }
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The group id chooses the action and the item id carries the track position, as
     * onCreateTrackContextMenu adds them. An item id of -1 and unknown groups go to the
     * superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int menuItemId = item.getItemId();
        if (menuItemId == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        int position = menuItemId;
        boolean isPlayingCurrentPlaylist;
        switch (groupId) {
        // Downloads through the bound cache service, or else starts it with a download intent
        // whose AUTOPLAY is false.
        case 12: // add to cache
            if (playlist != null) {
                AudioItem item3 = playlist.getItem(position);
                if (item3 != null) {
                    if (item3.isCacheable() && !item3.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.startDownload(item3.url);
                        } else {
                            Intent cacheIntent = new Intent(
                                    "com.rentafen.fayrouz.fai_rouz.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            cacheIntent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.FROM_URI", item3.url);
                            cacheIntent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                    }
                }
            }
            break;
        // The play intent wrapped in a PendingIntent carries the track index, the playlist id, the
        // manager prefix and the title, plus a PendingIntent that loads the saved playlist file.
        // It is handed to the cache service to fire after the download finishes.
        case 11: // play after caching
            if (playlist != null) {
                AudioItem item3 = playlist.getItem(position);
                if (item3 != null) {
                    if (item3.isCacheable() && !item3.type.isLiveStream()) {
                        // Each PendingIntent gets its own request code from RequestCodes. With an
                        // equal intent under a shared code, Android would hand back the existing
                        // PendingIntent instead of making a new one.
                        int requestCode = RequestCodes.next();
                        Playlist playbackList = playlist;
                        String originalTitle = item3.title;
                        Intent autoPlay = new Intent("com.rentafen.fayrouz.fai_rouz.audio.action.PLAY", null, this, AudioService.class);
                        autoPlay.putExtra("com.rentafen.fayrouz.fai_rouz.extra.TRACK_INDEX", position);
                        autoPlay.putExtra("com.rentafen.fayrouz.fai_rouz.extra.PLAYER_TYPE", 0);
                        if (playbackList != null) {
                            autoPlay.putExtra("com.rentafen.fayrouz.fai_rouz.extra.PLAYLIST_ID", playbackList.id);
                        }
                        autoPlay.putExtra("com.rentafen.fayrouz.fai_rouz.extra.PLAYLIST_MANAGER_PREFIX", Audio629677_PlaylistManager.getActionPrefix());
                        if (originalTitle != null && !originalTitle.isEmpty()) {
                            autoPlay.putExtra("com.rentafen.fayrouz.fai_rouz.extra.TITLE", originalTitle);
                        }
                        Intent loadIntent = Audio629677_PlaylistManager.createLoadIntent(this, "Audio629677_playlist.json");
                        int loadRequestCode = RequestCodes.next();
                        PendingIntent loadPendingIntent = PendingIntent.getService(this, loadRequestCode, loadIntent, 0);
                        autoPlay.putExtra("com.rentafen.fayrouz.fai_rouz.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
                        PendingIntent pending = PendingIntent.getService(this, requestCode, autoPlay, 0);
                        if (pending != null) {
                            if (audioCacheService != null) {
                                audioCacheService.download(item3.url, false, true, pending);
                            } else {
                                Intent cacheIntent = new Intent(
                                        "com.rentafen.fayrouz.fai_rouz.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                cacheIntent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.FROM_URI", item3.url);
                                cacheIntent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.AUTOPLAY_INTENT", pending);
                                startService(cacheIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
            break;
        case 13: // cancel
            if (playlist != null) {
                if (audioCacheService != null) {
                    AudioItem item3 = playlist.getItem(position);
                    if (item3 != null) {
                        audioCacheService.cancelDownload(item3.url);
                    }
                }
            }
            break;
        case 19: // delete from cache
            if (playlist != null) {
                AudioItem item3 = playlist.getItem(position);
                if (item3 != null) {
                    if (audioCacheService != null) {
                        audioCacheService.deleteFromCache(item3.url);
                    } else {
                        Intent cacheIntent = new Intent(
                                "com.rentafen.fayrouz.fai_rouz.AudioCache.action.DELETE",
                                null,
                                getApplicationContext(),
                                AudioCacheService.class);
                        cacheIntent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.FROM_URI", item3.url);
                        startService(cacheIntent);
                    }
                }
            }
            break;
        // Resets the stored cache progress for this URL to 0. If the track is the current one in
        // the playlist the service is playing, playback also seeks to the start.
        case 18: // set priority
            if (audioService != null && playlist != null) {
                boolean changed = false;
                isPlayingCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                if (isPlayingCurrentPlaylist) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    audioService.seekTo(0);
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUrl(position), 0);
                    }
                    changed = true;
                } else if (audioCacheService != null) {
                    audioCacheService.setProgress(playlist.getUrl(position), 0);
                    changed = true;
                }

                if (changed) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            break;
        case 17: // stop
            // Stop and pause act only when the chosen row is the current track of the playlist the
            // service holds; otherwise nothing is sent.
            if (audioService != null && playlist != null) {
                isPlayingCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                if (isPlayingCurrentPlaylist) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            break;
        case 16: // pause
            if (audioService != null && playlist != null) {
                isPlayingCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                if (isPlayingCurrentPlaylist) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            break;
        case 15: // play
        case 14: // play
            playTrackAt(position);
            getEventName();
            getActivityTitleForAnalytics();
            break;
        case 6: // track info
            if (playlist != null) {
                AudioItem ai = playlist.getItem(position);
                if (ai != null) {
                    // The pending track is stored first because onPrepareDialog for dialog 3 reads
                    // it to start the fetch.
                    pendingTrack = ai;
                    showDialog(3);
                }
            }
            break;
        case 1: // set ringtone
            if (ringtoneEnabled) {
                if (canWriteSettings()) {
                    // The second argument is the track position: it is stored as
                    // pendingRingtoneType and finally reaches setAsAudioType as its listIndex.
                    requestStorageThenSet(1, menuItemId);
                } else {
                    requestWriteSettingsThenSet(1, menuItemId);
                }
            }
            break;
        case 2: // set notification sound
            if (notificationSoundEnabled) {
                if (canWriteSettings()) {
                    requestStorageThenSet(2, menuItemId);
                } else {
                    requestWriteSettingsThenSet(2, menuItemId);
                }
            }
            break;
        case 3: // set alarm sound
            if (alarmSoundEnabled) {
                if (canWriteSettings()) {
                    requestStorageThenSet(3, menuItemId);
                } else {
                    requestWriteSettingsThenSet(3, menuItemId);
                }
            }
            break;
        case 4: // share
            if (shareEnabled) {
                String title = null;
                Intent shareIntent = null;
                if (playlist != null) {
                    AudioItem item3 = playlist.getItem(position);
                    if (item3 != null) {
                        title = getNowPlayingText(item3);
                        // If the formatted text is empty, the share falls back to the listening-to
                        // text with the app name.
                        if (title.length() == 0) {
                            title = getString(R.string.listening_to,
                                    AppInfo.getAppName(this, appNameResId));
                        }
                        shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, title);
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
                if (shareIntent != null) {
                    startActivity(shareIntent);
                }
            }
            break;
        default:
            return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share action is forced into the toolbar with its icon, or removed when sharing is
        // off.
        if (showShareAction) {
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
        // save refresh item for start/stop animation
        if (needRefreshAction) {
            // Kept for the spinner; a spinner requested before the menu existed starts now.
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Hands the inflater and menu to the superclass overload, with false as its third
        // argument.
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            return true;
        case R.id.refresh:
            // Saves the scroll position before re-expanding, so refreshAdapter can restore it when
            // PLAYLIST_EXPANDED arrives.
            saveListPosition();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            return true;
        case R.id.repeat_mode_all:
            // Repeat choices are handled only with a playlist; without one they fall through to
            // the superclass.
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                return true;
            }
            break;
        case R.id.repeat_mode_off:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                return true;
            }
            break;
        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                return true;
            }
            break;
        case R.id.share: {
            String text = "";
            // While the service has a track, the share text is the listening-to text with its
            // title, plus the URL for remote items. Otherwise the local current item is used, and
            // the app-name text covers an empty result.
            if (audioService != null && audioService.hasTrack()) {
                String title = audioService.getNowPlayingText();
                if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                    text = getString(R.string.listening_to, title);
                }
                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null && currentItem.isRemote()) {
                    if (text.length() > 0) {
                        text = text + " ";
                    }
                    text = text + currentItem.url;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                text = getNowPlayingText(playlist.getCurrentItem());
            }
            String shareText = text.length() == 0
                    ? getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId)) : text;
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
            startActivity(shareIntent);
            return true;
        }
        case R.id.shuffle_mode_off:
            // The shuffle choices change the mode and then still go on to the superclass.
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;
        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;
        case R.id.stop:
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            return true;
        default:
            break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entries that match the saved modes each time the menu opens.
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
    public void onCreate(Bundle savedInstanceState) {
        // Order matters: inflate the controls, attach listeners, set up the list, restore saved
        // state, read the launch intent, and only then choose where the playlist comes from, since
        // that choice uses the restored flags.
        super.onCreate(savedInstanceState);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio629677_activity_title);

        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // The inflated controls keep the id from their own layout instead of taking one from the
            // stub.
            stub.setInflatedId(View.NO_ID);
            final View inflatedStub = stub.inflate();
            if (inflatedStub == null) {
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

        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // The layout must contain R.id.recycler; setHasFixedSize is called on it with no null
        // check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameResId == -1) {
            appNameResId = AppInfo.getAppNameResId(this);
        }

        boolean trackInfoLoadPending = false;

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The bundle keys match those written in onSaveInstanceState, including LastBad7Html.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            trackInfoLoadPending = (pendingTrack != null);
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // For example, a launch with no saved state and fromNotification false sets auto-play; a
        // launch from the notification or a recreation does not.
        autoPlayPending = (savedInstanceState == null && fromNotification == false);

        // When the manager is not already busy, an expandable playlist is loaded from its saved
        // file, and the result arrives as a broadcast. Otherwise the list is built at once from
        // the resource arrays and shown.
        if (Audio629677_PlaylistManager.isLoadingOrExpanding(this) == false) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio629677_track_types, R.array.Audio629677_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 86,400,000 ms is 24 hours. 0 is used instead when track info was showing or
                // being fetched.
                long maxAge = 86400000;
                if (showingTrackInfo || trackInfoLoadPending) {
                    maxAge = 0;
                }
                loadPlaylist(maxAge);
            } else {
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.path = "Audio629677/playlist_9";
                playlistExpander = playlistExpander.withResources(this, R.array.Audio629677_track_files, R.array.Audio629677_track_titles, R.array.Audio629677_track_descriptions, R.array.Audio629677_track_types);
                playlistExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
                playlistExpander.shuffleMode = getShuffleMode();
                playlistExpander.repeatMode = getRepeatMode();
                playlistExpander.ownerClassName = getClass().getName();
                playlist = playlistExpander.build();
                refreshAdapter();
            }
        } else {
            // already loading/expanding
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio629677_track_types, R.array.Audio629677_track_files);
            }
            if (Audio629677_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 makes applyThemeColors take the colours from the toolbar theme.
        int primaryColor = -1;
        applyThemeColors(primaryColor);
    }

    /**
     * With -1, activeColor comes from the toolbar theme's primary colour, and keeps its previous
     * value if there is no theme. inactiveColor is derived from activeColor. The playback controls
     * and time texts get the active colour, the indicators the inactive one.
     */
    private void applyThemeColors(int primaryColor) {
        if (primaryColor == -1) {
            int toolbarThemeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeRes != 0) {
                primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeStyle(this, toolbarThemeRes));
                activeColor = primaryColor;
            }
        } else {
            activeColor = primaryColor;
        }
        inactiveColor = activeColor;

        int toolbarThemeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeRes != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemeStyle(this, toolbarThemeRes), activeColor);
        }

        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        imageView = (ImageView)findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
        case 3:
            // Dialog 3 is the progress dialog. Cancelling it cancels the fetch and removes the
            // dialog, so the next showDialog(3) builds and prepares it afresh.
            ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        pendingTrack = null;
                        removeDialog(3);
                    }
                }
            });
            break;
        case 2:
            // Dialog 2 is built once around trackInfoView. Its OK button and cancel both clear
            // showingTrackInfo.
            trackInfoView = LayoutInflater.from(this)
                    .inflate(R.layout.audio_track_info, null);

            dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.audio_context_menu_track_info)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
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
        default:
            dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Fills dialog 2 from the saved strings on every showing. Title falls back to
        // track_has_no_title, and the artist, album, year, stream and description sections are
        // each hidden when empty.
        if (id == 2) {
            final View infoView = trackInfoView;
            if (showingTrackInfo && infoView != null) {
                TextView textView = (TextView)infoView.findViewById(R.id.title_text);
                if (textView != null) {
                    String title = "";
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        title = trackInfoTitle;
                    } else {
                        title = getString(R.string.track_has_no_title);
                    }
                    textView.setText(title);
                }

                View heading = infoView.findViewById(R.id.artist_heading);
                View line = infoView.findViewById(R.id.artist_line);
                textView = (TextView)infoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = infoView.findViewById(R.id.album_heading);
                line = infoView.findViewById(R.id.album_line);
                textView = (TextView)infoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = infoView.findViewById(R.id.year_heading);
                line = infoView.findViewById(R.id.year_line);
                textView = (TextView)infoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = infoView.findViewById(R.id.shoutcast_heading);
                line = infoView.findViewById(R.id.shoutcast_line);
                textView = (TextView)infoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = infoView.findViewById(R.id.description_heading);
                line = infoView.findViewById(R.id.description_line);
                textView = (TextView)infoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // restore the saved scroll position
                        final ScrollView scrollView = (ScrollView)infoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll runs after the dialog has laid out its text.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Picks the metadata task by source: stream URL, packaged asset or local file. A
            // missing pending track removes the dialog with a toast.
            AudioItem item = pendingTrack;
            if (item != null) {
                final AudioItem trackItem = item;
                if (item.type.isLiveStream()) {
                    // A live stream fetches its metadata only when its URL differs from
                    // lastBadHtml; otherwise the plain item info shows at once.
                    if (isNewBadHtml(item.url)) {
                        pendingTrack = item;
                        Audio629677TrackDownloadListener callback = new Audio629677TrackDownloadListener(this, trackItem);
                        StreamInfoTask2 task = new StreamInfoTask2(callback);
                        trackInfoTask = task;
                        task.execute(new String[] { item.url });
                    } else {
                        // just show item info
                        showTrackInfo(item, ShoutcastMetadata.empty());
                    }
                } else {
                    pendingTrack = item;
                    Audio629677TrackInfoLoadedCallback callback = new Audio629677TrackInfoLoadedCallback(this, trackItem);
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(callback);
                        trackInfoTask = task;

                        try {
                            String filename = item.url;
                            // A folder on the playlist prefixes the asset path; for example,
                            // folder a and url b.mp3 give a/b.mp3.
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                filename = folder + "/" + filename;
                            }
                            // openFd throws IOException when the asset cannot be opened; the catch
                            // then clears the fetch state and shows the plain info.
                            task.execute(new AssetFileDescriptor[] { getAssets().openFd(filename) });
                        } catch (IOException e) {
                            // unable to open
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrack = null;
                            if (handler != null) {
                                // Posted rather than called directly, so the dialog is swapped
                                // after the current showDialog has finished with it.
                                handler.post(new Audio629677ShowTrackInfoRunnable(this, trackItem));
                            }
                        }
                    } else {
                        // local file
                        StreamInfoTask task = new StreamInfoTask(callback);
                        trackInfoTask = task;
                        task.execute(new String[] { item.url });
                    }
                }
            } else {
                if (handler != null) {
                    handler.post(new Audio629677TrackInfoErrorRunnable(this));
                }
            }
        }
    }

    /**
     * Non-empty metadata puts the stream's song title after the item title, separated by a blank
     * line. It also builds a stream block of status, current and unique listeners, peak, max and
     * bitrate, one per line. Empty metadata leaves only the item title. Artist, album and year are
     * always emptied, so those sections are hidden.
     */
    private void fillTrackInfo(AudioItem item, ShoutcastMetadata sm) {
        String shoutcastText;
        // empty() is compared by reference, so only that exact instance counts as no metadata.
        if (sm != null && sm != ShoutcastMetadata.empty()) {
            String NL = System.getProperty("line.separator");
            if (sm.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + NL + NL + sm.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            shoutcastText = getString(sm.status != 0
                    ? R.string.metadata_status_online
                            : R.string.metadata_status_offline) + NL +
                    getString(R.string.metadata_current_listeners,
                            sm.currentListeners, sm.uniqueListeners) + NL +
                    getString(R.string.metadata_peak_listeners,
                            sm.peakListeners) + NL +
                    getString(R.string.metadata_max_listeners,
                            sm.maxListeners) + NL +
                    getString(R.string.metadata_bitrate,
                            sm.bitrate);
        } else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    void showTrackInfo(final AudioItem item, final ShoutcastMetadata sm) {
        // The fetch state is cleared at once; the dialog swap is posted to the handler's thread.
        trackInfoTask = null;
        pendingTrack = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog is removed before the result dialog opens, and the
                    // scroll resets for the new text.
                    removeDialog(3);
                    fillTrackInfo(item, sm);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBadHtml(item.url);
                }
            });
        }
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu contextMenu, int position) {
        // Each entry uses its action as the group id and the track position as the item id. An
        // invalid position adds nothing. Ringtone needs telephony, and the three cache entries
        // need a cacheable item.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony()) {
                contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundEnabled) {
                contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundEnabled) {
                contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
            }
            if (item != null && item.isCacheable()) {
                contextMenu.add(12, position, 0, R.string.audio_context_menu_download);
                contextMenu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                contextMenu.add(19, position, 0, R.string.audio_context_menu_delete_from_cache);
            }
        }
    }

    /**
     * Builds the title, then any of artist, album and year in brackets, joined by commas. For
     * example, title Song, artist A and year 1970 give Song (A, 1970). A remote item adds a space
     * and its URL, and an item without a title uses its URL alone. The result is wrapped in the
     * listening_to string.
     */
    private String getNowPlayingText(AudioItem item) {
        String nowPlaying = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                if (hasArtist || hasAlbum || hasYear) {
                    title = title + " (";
                    if (hasArtist) {
                        title = title + artist;
                        if (hasAlbum) {
                            title = title + ", " + album;
                        }
                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    } else if (hasAlbum) {
                        title = title + album;
                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    } else if (hasYear) {
                        title = title + year;
                    }
                    title = title + ")";
                }
                nowPlaying = title;
                if (item.isRemote()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying = nowPlaying + " ";
                    }
                    nowPlaying = nowPlaying + item.url;
                }
            } else if (item.url != null && item.url.length() > 0) {
                nowPlaying = item.url;
            }
        }

        return getString(R.string.listening_to, nowPlaying);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Passes this activity and the material key to the shared helper.
        return parentChecker.isReachable(this, "material");
    }

    /**
     * True if activity is a detail view, such as for a bookmark.
     * Used to setup and manage up-navigation from the icon in Toolbar.
     * @return
     */
    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public final void onTrackClick(final int index) {
        // Negative indexes, such as a click with no row position, are ignored.
        if (index >= 0) {
            playTrackAt(index);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio629677_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // Cancels any metadata fetch and drops the service reference; the binding itself is
        // released in onStop.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrack = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int primaryColor) {
        // A swatch of -1 leaves the controls background unchanged. The colours are always
        // reapplied, and a primary colour of -1 derives them from the theme.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(primaryColor);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists refresh here: an EXPANDED status expands again, and a SAVED
        // one reloads the file with a one-day max age.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio629677_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAge = 86400000;
                loadPlaylist(maxAge);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrack != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read live from the dialog's scroll view, so the restored dialog
        // reopens at the same place.
        if (showingTrackInfo && trackInfoView != null) {
            View sv = trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
                trackInfoScrollY = sv.getScrollY();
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

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set here and cleared again in onPause.
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Saves the playlist unless the manager is already saving or expanding it.
        if (playlistExpandable && !Audio629677_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // serviceBinding is reset too, so the next onStart binds again.
        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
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
        if (cacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
        }

        // Views are dropped so they are looked up again after the next start.
        trackTitleView = null;
        seekBar = null;

        // This also clears startProgressWhenReady.
        stopRefreshAnimation();
    }

    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Binds with the START action; BIND_AUTO_CREATE creates the service if it is not running.
        // onServiceConnected then completes the setup.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.rentafen.fayrouz.fai_rouz.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created only when its field is null, so repeated starts never register
        // one twice; onStop unregisters each and nulls the field.
        if (audioServiceReceiver == null) {
            IntentFilter filter;
            filter = new IntentFilter("com.rentafen.fayrouz.fai_rouz.broadcast.STATE_CHANGED");
            filter.addAction("com.rentafen.fayrouz.fai_rouz.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.rentafen.fayrouz.fai_rouz.broadcast.POSITION_CHANGED");
            filter.addAction("com.rentafen.fayrouz.fai_rouz.broadcast.TRACK_CHANGED");
            filter.addAction("com.rentafen.fayrouz.fai_rouz.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter;
            filter = new IntentFilter("com.rentafen.fayrouz.fai_rouz.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.rentafen.fayrouz.fai_rouz.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter;
            filter = new IntentFilter("com.rentafen.fayrouz.fai_rouz.Audio629677.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.rentafen.fayrouz.fai_rouz.Audio629677.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.rentafen.fayrouz.fai_rouz.Audio629677.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.rentafen.fayrouz.fai_rouz.Audio629677.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.rentafen.fayrouz.fai_rouz.Audio629677.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (cacheReceiver == null) {
            IntentFilter cacheFilter = new IntentFilter("com.rentafen.fayrouz.fai_rouz.AudioCache.broadcast.STATUS_CHANGE");
            cacheFilter.addAction("com.rentafen.fayrouz.fai_rouz.AudioCache.broadcast.DOWNLOADED");
            cacheFilter.addAction("com.rentafen.fayrouz.fai_rouz.AudioCache.broadcast.DELETED");
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(cacheReceiver, cacheFilter);
        }

        // Shows the idle state until the service connects and refreshes the controls again.
        refreshPlaybackUi();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saves the scroll position on every pause, so refreshAdapter and onRestart reloads can
        // return to it.
        saveListPosition();
        retainedInstance = false;
    }

}
