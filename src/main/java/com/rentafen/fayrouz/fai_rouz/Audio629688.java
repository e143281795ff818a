package com.rentafen.fayrouz.fai_rouz;

import android.Manifest;
import android.app.Activity;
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
 * Activity that shows the playlist of tracks and the playback controls.
 * It controls the audio service, shows what is playing and handles clicks
 * and context menus on the list items.
 */
public class Audio629688 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener {

    // Dialog ids.
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * These dialog ids must stay distinct, because onCreateDialog and onPrepareDialog switch on
     * them.
     */
    private static final int DIALOG_PROGRESS = 3;

    // Permission and activity request codes.
    private static final int REQUEST_SET_RINGTONE = 1;
    /**
     * These codes are used both for permission requests and as pendingRequestCode, while the write
     * settings screen returns with 50 through onActivityResult.
     */
    private static final int REQUEST_SET_NOTIFICATION = 2;
    private static final int REQUEST_SET_ALARM = 3;
    private static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;

    // Context menu groups.
    private static final int CONTEXT_MENU_GROUP_RINGTONE = 1;
    private static final int CONTEXT_MENU_GROUP_NOTIFICATION = 2;
    private static final int CONTEXT_MENU_GROUP_ALARM = 3;
    private static final int CONTEXT_MENU_GROUP_SHARE = 4;
    private static final int CONTEXT_MENU_GROUP_INFO = 6;
    private static final int CONTEXT_MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int CONTEXT_MENU_GROUP_CACHE = 12;
    private static final int CONTEXT_MENU_GROUP_REMOVE_FROM_CACHE = 13;
    private static final int CONTEXT_MENU_GROUP_PLAY_TRACK = 14;
    private static final int CONTEXT_MENU_GROUP_PAUSE_TRACK = 15;
    private static final int CONTEXT_MENU_GROUP_PAUSE_PLAYING_TRACK = 16;
    private static final int CONTEXT_MENU_GROUP_STOP_PLAYING_TRACK = 17;
    private static final int CONTEXT_MENU_GROUP_RESET_TRACK = 18;
    private static final int CONTEXT_MENU_GROUP_DELETE_CACHED_TRACK = 19;

    // Playlist definition.
    private static final String PLAYLIST_ID = "Audio629688/playlist_20";
    private static final String PLAYLIST_FILENAME = "Audio629688_playlist.json";

    // Preference names and keys.
    private static final String PREFS_FILENAME = "com.rentafen.fayrouz.fai_rouz.AudioActivity";
    private static final String PREFS_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREFS_REPEAT_MODE = "REPEAT_MODE";
    /**
     * These keys go to getPreferences, not to PREFS_FILENAME.
     */
    private static final String PREFS_LIST_INDEX = "listIndex";
    private static final String PREFS_PLAYER_STATE = "playerState";
    private static final String PREFS_CURRENT_TRACK = "currentTrack";

    // Saved instance state keys.
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String LAST_BAD_7_HTML = "LastBad7Html";
    private static final String PENDING_TRACK_INFO_ITEM = "GettingTrackInfo";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String STATUS_TEXT = "StatusText";
    private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

    // Launch intent extras.
    private static final String EXTRA_AUTOPLAY_TRACK = "AutoPlayTrack";
    private static final String EXTRA_FROM_NOTIFICATION = "fromNotification";

    // Audio service actions, extras and broadcasts.
    private static final String ACTION_START = "com.rentafen.fayrouz.fai_rouz.audio.action.START";
    private static final String ACTION_PLAY = "com.rentafen.fayrouz.fai_rouz.audio.action.PLAY";
    private static final String EXTRA_TRACK_INDEX = "com.rentafen.fayrouz.fai_rouz.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "com.rentafen.fayrouz.fai_rouz.extra.PLAYER_TYPE";
    private static final String EXTRA_PLAYLIST_ID = "com.rentafen.fayrouz.fai_rouz.extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_MANAGER_PREFIX = "com.rentafen.fayrouz.fai_rouz.extra.PLAYLIST_MANAGER_PREFIX";
    private static final String EXTRA_TITLE = "com.rentafen.fayrouz.fai_rouz.extra.TITLE";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.rentafen.fayrouz.fai_rouz.extra.PLAYLIST_LOAD_INTENT";
    private static final String EXTRA_STATE = "com.rentafen.fayrouz.fai_rouz.extra.STATE";
    private static final String EXTRA_SEEK_POSITION = "com.rentafen.fayrouz.fai_rouz.extra.SEEK_POSITION";
    private static final String EXTRA_NOW_PLAYING_TEXT = "com.rentafen.fayrouz.fai_rouz.extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_ERROR_MESSAGE = "com.rentafen.fayrouz.fai_rouz.extra.ERROR_MESSAGE";
    private static final String BROADCAST_STATE_CHANGED = "com.rentafen.fayrouz.fai_rouz.broadcast.STATE_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.rentafen.fayrouz.fai_rouz.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = "com.rentafen.fayrouz.fai_rouz.broadcast.POSITION_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = "com.rentafen.fayrouz.fai_rouz.broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = "com.rentafen.fayrouz.fai_rouz.broadcast.ERROR";

    // Audio cache service actions and extras.
    private static final String ACTION_DOWNLOAD = "com.rentafen.fayrouz.fai_rouz.AudioCache.action.DOWNLOAD";
    private static final String ACTION_DELETE = "com.rentafen.fayrouz.fai_rouz.AudioCache.action.DELETE";
    private static final String EXTRA_FROM_URI = "com.rentafen.fayrouz.fai_rouz.extra.FROM_URI";
    private static final String EXTRA_AUTOPLAY = "com.rentafen.fayrouz.fai_rouz.extra.AUTOPLAY";
    private static final String EXTRA_AUTOPLAY_INTENT = "com.rentafen.fayrouz.fai_rouz.extra.AUTOPLAY_INTENT";

    // Set ringtone service extras and broadcasts.
    private static final String EXTRA_AUDIO_ITEM = "com.rentafen.fayrouz.fai_rouz.SetRingtoneService.AUDIO_ITEM";
    private static final String EXTRA_AUDIO_FOLDER = "com.rentafen.fayrouz.fai_rouz.SetRingtoneService.AUDIO_FOLDER";
    private static final String EXTRA_RINGTONE_TYPE = "com.rentafen.fayrouz.fai_rouz.SetRingtoneService.RINGTONE_TYPE";
    private static final String BROADCAST_RINGTONE_SET = "com.rentafen.fayrouz.fai_rouz.SetRingtoneService.RINGTONE_SET";
    private static final String BROADCAST_RINGTONE_ERROR = "com.rentafen.fayrouz.fai_rouz.SetRingtoneService.ERROR";

    // Playlist manager actions, extras and broadcasts.
    private static final String ACTION_LOAD_PLAYLIST = "com.rentafen.fayrouz.fai_rouz.Audio629688.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND_PLAYLIST = "com.rentafen.fayrouz.fai_rouz.Audio629688.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE_PLAYLIST = "com.rentafen.fayrouz.fai_rouz.Audio629688.PlaylistManager.action.SAVE";
    private static final String EXTRA_FILENAME = "com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.STATUS";
    private static final String BROADCAST_PLAYLIST_LOADED = "com.rentafen.fayrouz.fai_rouz.Audio629688.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.rentafen.fayrouz.fai_rouz.Audio629688.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.rentafen.fayrouz.fai_rouz.Audio629688.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.rentafen.fayrouz.fai_rouz.Audio629688.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_ERROR = "com.rentafen.fayrouz.fai_rouz.Audio629688.PlaylistManager.broadcast.ERROR";

    private static boolean enabled = true;
    private static AndromoActivity.ActivityHelper themeHelper = new AndromoActivity.ActivityHelper();
    private int toolbarColor;
    private String statusText;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private LocalBroadcastManager localBroadcastManager;
    private CacheSyncTask trackInfoTask;
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * This is set while DIALOG_PROGRESS fetches track info, and cleared when the info arrives or
     * the fetch is cancelled.
     */
    AudioItem pendingTrackInfoItem;
    TrackInfoTask trackInfoLoader;
    /**
     * volatile so that a write on one thread is seen on another.
     */
    volatile String lastBadHtml;
    private boolean playlistExpandable;
    /**
     * This is true only on a fresh start not launched from the notification, and cleared once auto
     * play has been handled.
     */
    private boolean autoPlayPending;
    private boolean configChanging;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    private boolean progressWhenReady;
    private boolean refreshActionNeeded;
    boolean showingTrackInfo;
    private Playlist playlist;
    private PlaylistLoader cacheHelper;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    int appNameResId = -1;
    /**
     * -1 in both fields means no system sound request is waiting.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private int iconColor = -536870913;
    private int tintColor = -536870913;
    /**
     * serviceBound follows the connection. bindRequested stops duplicate bindService calls before
     * the callback arrives.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    private boolean blinkVisible = false;
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * -1 means no track requested for auto play.
     */
    private int autoPlayTrack = -1;

    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            updateSeekBar();
            // The service may already be paused when the connection comes up, so the blink starts
            // here instead of waiting for a state broadcast.
            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null)
                    blinkTimer.start();
            }
            if (playlist != null && audioService != null) {
                // The service may already hold a playlist from an earlier run of this screen.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // Adopt the service's copy of the same playlist.
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // Adopting the service's instance of the same playlist makes the activity
                        // and the service share one object, so the current index and player state
                        // set by either side are seen by both.
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // A service with no playlist, or an empty one, receives this activity's
                    // playlist. A service holding a different non-empty playlist keeps it.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                // An explicit track from the launch intent wins over plain auto play. Both flags
                // are cleared here so the play request is sent once. As in refreshAdapter, a track
                // starts only when the service is stopped, or paused on another playlist.
                boolean otherPlaylist = !playlist.isSamePlaylist(audioService.getPlaylist());
                boolean startAllowed = audioService.isStopped() || (audioService.isPaused() && otherPlaylist);
                if (autoPlayTrack >= 0) {
                    if (startAllowed) {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (startAllowed) {
                        playTrackAt(0);
                    }
                    autoPlayPending = false;
                }
            }
            // The indicators are refreshed because the service's modes can now be reached as a
            // fallback.
            updateShuffleIndicator(getPlaylistMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared. The audioService reference is kept, and most code
            // checks that reference rather than serviceBound.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The cache file names are set right after binding, before any other call reaches the
            // cache service.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.mergeCache("Audio629688_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            // cacheHelper is dropped with the connection.
            cacheHelper = null;
        }
    };

    // Toggles the current time text to make it blink while paused.
    private BlinkController blinkTimer = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                // The flag flips after each run. Starting from false, the first run hides the
                // time, the next shows it, and so on.
                blinkVisible = !blinkVisible;
            }
        }
    });

    // Updates the seek bar and current time once a second while playing.
    private Runnable seekBarUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    // -1 means the service has no position yet, and the text then shows 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    // The updater reposts itself only while playing, so it ends on its own after a
                    // pause or stop.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Audio629688.this.seekBarUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the text used to share a track.
     * @param audioItem   the audio item to describe.
     * @return String     the track details.
     */
    private String buildTrackDescription(AudioItem audioItem) {
        // Example: title "Song", album "A", no artist, year "1970" gives "Song (A, 1970)", which
        // is then passed to the listening_to string. A null item gives "".
        String title = "";
        // Show album, artist and year if any or just the title.
        if (audioItem != null) {
            String name = audioItem.title;
            if (name != null && name.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;

                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                title = name;
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist)
                            title += ", " + artist;
                        if (hasYear)
                            title += ", " + year;
                    } else if (hasArtist) {
                        title += artist;
                        if (hasYear)
                            title += ", " + year;
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }

                // The URL is appended after the title and details only when the item asks for it.
                if (audioItem.isRemote()) {
                    if (title.length() > 0)
                        title += " ";

                    title += audioItem.url;
                }
            } else {
                // Without a title the URL alone is used. If that is also empty the text stays "".
                String url = audioItem.url;
                if (url != null && url.length() > 0) {
                    title = audioItem.url;
                }
            }
        }

        // The listening_to format is applied even to an empty text.
        title = getString(R.string.listening_to, title);
        return (title);
    }

    /**
     * Asks for the write storage permission if not granted yet, otherwise
     * sets the selected item as system sound. It keeps the request code and
     * item index for later use after permission is granted.
     * @param requestCode  the code to use.
     * @param fileIndex    the index of the file.
     */
    private void checkStoragePermissionAndSet(final int requestCode, final int fileIndex) {
        // Keep the request code and file index for later.
        pendingRequestCode = requestCode;
        pendingItemIndex = fileIndex;

        // The pending code and index are stored above before any branch, because the dialog
        // buttons and onRequestPermissionsResult read them after this method has returned.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Permission is not granted. Check if need to show an educational UI.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Inform the user about what's going on and then ask for permission.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequestCode = -1;
                                        pendingItemIndex = -1;
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Request the permission. The result shows up in onRequestPermissionsResult().
                                        ActivityCompat.requestPermissions(Audio629688.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEUTRAL:
                                    default:
                                        // Reset pending stuff.
                                        pendingRequestCode = -1;
                                        pendingItemIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Dialog cancelled. Reset pending stuff.
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                            }
                        });
            } else {
                // Request the permission. The result shows up in onRequestPermissionsResult().
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
            // On this path the pending values stay set until the dialog or the permission result
            // clears them.
            return;
        }

        // Get the requested content and set the system sound.
        switch (requestCode) {
            // A request code other than the three set codes does nothing, but the pending values
            // below are still cleared.
            case REQUEST_SET_RINGTONE:
                setAsSystemSound(fileIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case REQUEST_SET_NOTIFICATION:
                setAsSystemSound(fileIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case REQUEST_SET_ALARM:
                setAsSystemSound(fileIndex, RingtoneManager.TYPE_ALARM);
                break;
        }

        // Clear pending stuff.
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * Request playlist manager service to load the playlist of tracks.
     * @param expirationMillisecs   the maximum age of the saved playlist.
     */
    private void loadPlaylist(long expirationMillisecs) {
        Intent serviceIntent = new Intent(
                ACTION_LOAD_PLAYLIST, null, this, Audio629688_PlaylistManager.class);
        serviceIntent.putExtra(EXTRA_FILENAME, PLAYLIST_FILENAME);
        serviceIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, expirationMillisecs);
        startService(serviceIntent);
    }

    /**
     * Shows the track info dialog, i.e. stores the track information and
     * then shows the dialog.
     * @param audioItem the sound item from the playlist.
     * @param metadata the stream metadata, if any.
     */
    void showTrackInfoDialog(final AudioItem audioItem,
                                     final ShoutcastMetadata metadata) {
        // The loader and pending item are cleared first, so cancelling the progress dialog
        // afterwards finds nothing to cancel.
        trackInfoLoader = null;
        pendingTrackInfoItem = null;
        final Activity this2 = this;
        // The handler was created with the activity, so the dialog work below runs on the main
        // thread whatever thread the listener was called on.
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Remove the progress dialog before showing the info.
                    removeDialog(DIALOG_PROGRESS);

                    // Store track info to show when dialog is constructed.
                    String metadataNowPlaying = "";
                    // This is a reference comparison with the value that empty() returns.
                    if (metadata != null && metadata != ShoutcastMetadata.empty()) {
                        String lineSep = System.getProperty("line.separator");

                        // Example: title "Song" and server "Radio" give "Song", two line
                        // separators, then "Radio". An empty server name leaves just the title.
                        trackInfoTitle = metadata.getSongTitle().length() > 0 ?
                                (audioItem.title + lineSep + lineSep + metadata.getSongTitle()) :
                                audioItem.title;

                        // Show online status, current listeners, peak listeners, max listeners and bitrate.
                        metadataNowPlaying = this2.getString((metadata.status != 0) ?
                                R.string.metadata_status_online : R.string.metadata_status_offline) +
                                lineSep +
                                this2.getString(R.string.metadata_current_listeners,
                                        metadata.currentListeners, metadata.uniqueListeners) +
                                lineSep +
                                this2.getString(R.string.metadata_peak_listeners,
                                        metadata.peakListeners) +
                                lineSep +
                                this2.getString(R.string.metadata_max_listeners,
                                        metadata.maxListeners) +
                                lineSep +
                                this2.getString(R.string.metadata_bitrate,
                                        metadata.bitrate);
                    } else {
                        trackInfoTitle = audioItem.title;
                    }
                    trackInfoShoutcast = metadataNowPlaying;
                    // Stream info has no album, artist or year. These are cleared so values from
                    // an earlier dialog do not show.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    // New content always opens scrolled to the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isDifferentFromLastBad(audioItem.url);
                }
            });
        }
    }

    /**
     * Updates the shuffle indicator for the playlist mode.
     * @param playlistMode  is the shuffle mode (sequential or shuffle).
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode playlistMode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            // resId holds a color value here, not a resource id.
            int resId = 0;
            switch (playlistMode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    // Sequential mode uses the tint color and shuffle uses the icon color, so the
                    // two states differ by color.
                    resId = tintColor;
                    break;
                case SHUFFLE:
                    resId = iconColor;
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            int color = resId;
            shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the shuffle mode of the playlists and saves it.
     * @param playlistMode the new shuffle mode.
     * @param statusText the message to show, if any.
     */
    private void setPlaylistMode(Playlist.ShuffleMode playlistMode, String statusText) {
        // Set mode in both local and service playlist instances.
        if (playlist != null) {
            playlist.shuffleMode = playlistMode;
            // The local playlist is shuffled again every time shuffle is chosen.
            if (playlist.shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = audioService != null ?
                audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = playlistMode;
            boolean shuffle = (servicePlaylist.shuffleMode == Playlist.ShuffleMode.SHUFFLE);
            // A service playlist that matches the local one is not shuffled here. A different one
            // gets its own shuffle.
            if (shuffle && (playlist == null || !servicePlaylist.matches(playlist))) {
                servicePlaylist.shuffle();
            }
        }
        // Update the shuffle button.
        updateShuffleIndicator(playlistMode);
        // Save the mode in the preferences.
        SharedPreferences settings = getPrefs();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                // The mode is stored by enum name, and loadPlaylistModePref reads it back with
                // valueOf. Renaming a constant makes the stored value unreadable.
                String prefsValue = playlistMode.name();
                editor.putString(PREFS_PLAYLIST_MODE, prefsValue);
                editor.commit();
            }
        }
        // Show explanatory message if any.
        if (statusText != null && statusText.length() > 0) {
            showToast(statusText);
        }
    }

    /**
     * Updates the repeat indicator icon and tint for the repeat mode.
     * @param repeatMode   the repeat mode.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            int resId = 0;
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    // Off uses the tint color, while ONE_TRACK and ALL_TRACKS use the icon color
                    // with different icons.
                    resId = tintColor;
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp));
                    resId = iconColor;
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    resId = iconColor;
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            int color = resId;
            repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the repeat mode of the playlists and saves it.
     * @param repeatMode   the new repeat mode.
     * @param statusText the message to show, if any.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String statusText) {
        // Set mode in both service and local playlist.
        if (audioService != null) {
            // The service takes the mode through its setter, while the local playlist field is set
            // directly.
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        // Update the repeat button.
        updateRepeatIndicator(repeatMode);
        // Save the mode in the preferences.
        SharedPreferences settings = getPrefs();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                String prefsValue = repeatMode.name();
                editor.putString(PREFS_REPEAT_MODE, prefsValue);
                editor.commit();
            }
        }
        // Show explanatory message if any.
        if (statusText != null && statusText.length() > 0) {
            showToast(statusText);
        }
    }

    /**
     * Displays a confirmation dialog with the message.
     * @param message   the message asking for the permission.
     * @param okClickListener the listener for the button clicks.
     * @param cancelListener  the listener for cancelling.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener okClickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        AlertDialog realBuilder = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, okClickListener)
                .setNegativeButton(android.R.string.cancel, okClickListener)
                .setOnCancelListener(cancelListener)
                .create()
        ;
        realBuilder.show();
    }

    /**
     * Shows the pause button while the current playlist is playing, else the play button.
     * @param playing is set to true, if the audio is in play mode.
     */
    private void updatePlayPauseButtons(boolean playing) {
        // The pause button shows only while the service plays this activity's playlist, and
        // exactly one of the two buttons is visible.
        boolean showPlayButton = !(playing && isPlayingCurrentPlaylist());
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPlayButton)
                playButton.setVisibility(View.VISIBLE);
            else
                playButton.setVisibility(View.GONE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPlayButton)
                pauseButton.setVisibility(View.GONE);
            else
                pauseButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Checks whether the URL differs from the last bad one.
     * @param htmlContrib     the URL to check.
     * @return boolean        true, if there's a difference.
     */
    private boolean isDifferentFromLastBad(String htmlContrib) {
        // A null URL never differs, so it returns false.
        boolean isDifferent = htmlContrib != null && !htmlContrib.equals(lastBadHtml);
        return (isDifferent);
    }

    /**
     * Asks the user for the write settings permission before setting a
     * system sound for the selected item, by opening the settings screen.
     * @param requestCode  the code of the request.
     * @param fileIndex    the index of the item.
     */
    private void requestWriteSettingsPermission(int requestCode, int fileIndex) {
        // Keep the request code and track index for later.
        pendingRequestCode = requestCode;
        // pendingRequestCode keeps which sound type was chosen, while the settings screen itself
        // uses REQUEST_WRITE_SETTINGS_PERMISSION as its code.
        pendingItemIndex = fileIndex;

        // Inform the user about what's going on and then ask for permission.
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                // Open screen to manage permission. The result shows up in
                                // onActivityResult() with the same request code used here.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI opens the write settings page of this app.
                                intent.setData(Uri.parse("package:com.rentafen.fayrouz.fai_rouz"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS_PERMISSION);
                                break;
                            case DialogInterface.BUTTON_NEUTRAL:
                            default:
                                // Reset pending stuff.
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Dialog cancelled. Reset pending stuff.
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                });
    }

    /**
     * Single reusable toast instance.
     */
    private Toast toast = null;

    /**
     * Show toast message if not empty using single reusable instance.
     * @param message   the toast message.
     */
    private void showToast(String message) {
        // Null and empty messages are ignored. One instance is reused, and each new message
        // replaces its text.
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

    /**
     * Sets the icon and accent colors of the playback controls.
     * @param paletteColor  the icon color, or -1 to take it from the toolbar theme.
     */
    private void applyToolbarTheme(int paletteColor) {
        // If the theme attribute is 0, iconColor keeps its previous value.
        if (paletteColor == -1) {
            int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                paletteColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeStyle(this, themeResId));
                iconColor = paletteColor;
            }
        } else {
            iconColor = paletteColor;
        }
        // tintColor starts equal to iconColor and becomes the theme's accent for it when a toolbar
        // theme exists, so iconColor must be set first.
        tintColor = iconColor;
        int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            tintColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemeStyle(this, themeResId), iconColor);
        }

        // Color play and pause buttons in controls view.
        ImageView buttonImage;
        TextView textItem;
        buttonImage = (ImageView) findViewById(R.id.play);
        if (buttonImage != null) {
            buttonImage.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        buttonImage = (ImageView) findViewById(R.id.pause);
        if (buttonImage != null) {
            buttonImage.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        // Color track title.
        textItem = (TextView) findViewById(R.id.track_title);
        if (textItem != null)
            textItem.setTextColor(iconColor);

        // Also color time elapsed text.
        textItem = (TextView) findViewById(R.id.time_current);
        if (textItem != null)
            textItem.setTextColor(iconColor);

        // Color the forward and back button.
        buttonImage = (ImageView) findViewById(R.id.prev);
        if (buttonImage != null) {
            buttonImage.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        buttonImage = (ImageView) findViewById(R.id.next);
        if (buttonImage != null) {
            buttonImage.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        // Color the shuffle and repeat button.
        buttonImage = (ImageView) findViewById(R.id.indicator_shuffle);
        if (buttonImage != null) {
            buttonImage.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        buttonImage = (ImageView) findViewById(R.id.indicator_repeat);
        if (buttonImage != null) {
            buttonImage.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        // Color total time text.
        textItem = (TextView) findViewById(R.id.time_total);
        if (textItem != null)
            textItem.setTextColor(iconColor);
    }

    /**
     * Sets the selected item as a system sound by starting the service
     * that does the work, unless the item can not be used.
     * @param fileIndex is the index of the selected item.
     * @param ringtoneType  is either ringtone, notification or alarm.
     */
    private void setAsSystemSound(int fileIndex, int ringtoneType) {
        // Check for external storage mounted.
        if (isExternalStorageMounted() == false) {
            // ringtoneType must be one of the three RingtoneManager types. getSystemSoundLabel
            // throws for any other value on the error paths.
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getSystemSoundLabel(ringtoneType)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        // Check for playlist.
        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        // Check for selected item.
        AudioItem selectedItem = playlist.isValidIndex(fileIndex) ?
                playlist.getItem(fileIndex) : null;
        // An index outside the playlist and a null item both end here.
        if (selectedItem == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                    Toast.LENGTH_LONG).show();
            return;
        }
        // Don't set system sound from live streams.
        if (selectedItem.type.isLiveStream()) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_live_stream,
                            getSystemSoundLabel(ringtoneType)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        // Check for not having telephone but requesting to set ringtone.
        if (!hasTelephony() &&
                ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        // Get the containing folder.
        String folder = playlist.folder;

        // Start service to set the selected system sound.
        Intent serviceIntent = new Intent(this, SetRingtoneService.class);
        // The item, its folder and the type go to SetRingtoneService. The result comes back
        // through SetRingtoneReceiver.
        serviceIntent.putExtra(EXTRA_AUDIO_ITEM, selectedItem);
        serviceIntent.putExtra(EXTRA_AUDIO_FOLDER, folder);
        serviceIntent.putExtra(EXTRA_RINGTONE_TYPE, ringtoneType);
        startService(serviceIntent);
    }

    /**
     * Displays the total time of the audio track.
     * @param timeText  is displayed at the end of the seek bar.
     */
    private void setTotalTimeText(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    /**
     * Starts playing the item at the playlist index.
     * @param trackIndex  the index of the track.
     */
    private void playTrackAt(int trackIndex) {
        // The local current index moves even if no item is found below.
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        // The item is looked up through the adapter, so nothing plays before refreshAdapter has
        // set one.
        PlaylistAdapter listAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = listAdapter != null ?
                (AudioItem) listAdapter.getItem(trackIndex) : null;

        // Check for track.
        if (audioItem == null)
            return;

        // Start audio service to play the selected track.
        if (audioService != null) {
            // The service always receives this activity's playlist before the play request.
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            // The index goes as an extra, and the service picks the track from the playlist set
            // just above.
            Intent serviceIntent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            serviceIntent.putExtra(EXTRA_TRACK_INDEX, trackIndex);
            startService(serviceIntent);

            // Clearing the cached view makes the next setTrackTitle look it up again.
            trackTitleView = null;

            // Bind to the service if not connected and get info from it.
            if (serviceBound == false) {
                // bindRequested keeps onStart from sending a second bind before the connection
                // callback arrives.
                bindRequested = true;
                bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * Displays the current position of the audio track.
     * @param timeText  is the text to be displayed.
     */
    private void setCurrentTimeText(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    /**
     * Gets the analytics event name.
     * @return String the event name.
     */
    private static String getEventName() {
        // This gives "audio_event".
        String eventName = "Audio".toLowerCase() + "_event";
        return (eventName);
    }

    /**
     * Gets the user readable name of the system sound type.
     * @param ringtoneType  the type of ringtone.
     * @return String   the label of this system sound.
     */
    private String getSystemSoundLabel(int ringtoneType) {
        int soundLabel = 0;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                soundLabel = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                soundLabel = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                soundLabel = R.string.alarm_sound;
                break;
            default:
                // Only the three RingtoneManager types have labels.
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);

        }
        return getString(soundLabel);
    }

    /**
     * Displays the track title.
     * @param trackTitle the title of the track.
     */
    private void setTrackTitle(String trackTitle) {
        // Update saved status text.
        statusText = trackTitle;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    /**
     * Asks the playlist manager to expand the playlist from the resources.
     */
    private void expandPlaylist() {
        Intent serviceIntent = new Intent(
                ACTION_EXPAND_PLAYLIST, null,
                getApplicationContext(), Audio629688_PlaylistManager.class);

        // Set an empty playlist with the current modes in the manager.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        // The manager's current playlist is replaced by an empty one that carries the id, modes
        // and owner before the expand request is sent.
        expander.path = PLAYLIST_ID;
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Playlist emptyList = expander.build();
        Audio629688_PlaylistManager.setCurrentPlaylist(emptyList);

        // Send intent with resource IDs for the items.
        serviceIntent.putExtra(EXTRA_FILES_RES_ID, R.array.Audio629688_track_files);
        // These four array ids are the ones onCreate passes to Playlist.canExpand and
        // withResources.
        serviceIntent.putExtra(EXTRA_TITLES_RES_ID, R.array.Audio629688_track_titles);
        serviceIntent.putExtra(EXTRA_DESCRIPTIONS_RES_ID, R.array.Audio629688_track_descriptions);
        serviceIntent.putExtra(EXTRA_TRACK_TYPES_RES_ID, R.array.Audio629688_track_types);

        // Save the playlist after expanding is done.
        serviceIntent.putExtra(EXTRA_FILENAME, PLAYLIST_FILENAME);
        // The save request rides on the expand request, so the PLAYLIST_EXPANDED handler does not
        // save again.
        serviceIntent.putExtra(EXTRA_SAVE_AFTER_EXPANDING, true);

        startService(serviceIntent);

        // Show progress if refresh menu item exists.
        showRefreshProgress();
    }

    /**
     * Sets or updates the list adapter and starts a pending auto play.
     */
    private void refreshAdapter() {
        // Check for list view not yet ready.
        if (recyclerView == null)
            return;

        // Refresh list adapter.
        if (recyclerView.getAdapter() == null) {
            // The first call creates the adapter. Later calls only swap in the current playlist.
            recyclerView.setAdapter(new PlaylistAdapter(
                    this, this, this,
                    playlist, R.layout.audio_list_row_audio629688));
        } else {
            PlaylistAdapter playlistAdapter =
                    (PlaylistAdapter) recyclerView.getAdapter();
            if (playlistAdapter != null)
                playlistAdapter.setPlaylist(playlist);
        }

        // Restore the list position.
        restoreListScroll();

        // Play the requested track or the first track if auto play is pending.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                // otherPlaylist is true when the service holds a different playlist from the one just
                // set.
                boolean otherPlaylist = !playlist.isSamePlaylist(audioService.getPlaylist());
                // A preparing service, or a paused one holding another playlist, receives the auto
                // play request. A service already busy with this playlist is left alone.
                if (audioService.isStopped() || (audioService.isPaused() && otherPlaylist)) {
                    playTrackAt(autoPlayTrack);
                }
                // The requested track is cleared even if it was not played, so it is never tried
                // twice.
                autoPlayTrack = -1;
            } else {
                // Without a pending auto play there is nothing more to do.
                if (!autoPlayPending)
                    return;
                boolean otherPlaylist = !playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && otherPlaylist)) {
                    playTrackAt(0);
                }
            }
            // This is only reached with both a playlist and a service. Otherwise the pending flag
            // stays set for onServiceConnected.
            autoPlayPending = false;
        }
    }

    /**
     * Gets the preferences used to save the modes.
     * @return SharedPreferences the preferences.
     */
    private SharedPreferences getPrefs() {
        // Modes live in this named file. The list scroll and player state use getPreferences,
        // which is a separate file for this activity.
        return getSharedPreferences(PREFS_FILENAME, MODE_PRIVATE);
    }

    /**
     * Gets the playlist repeat mode from preferences, playlist or service.
     * @return RepeatMode   the repeat mode.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode result = null;

        // First check for saved preference.
        result = loadRepeatModePref();

        // Next with playlist.
        if (result == null) {
            // Preferences always give a value when the preferences object exists, so the playlist
            // and service are used only without one.
            if (playlist != null) {
                result = playlist.repeatMode;

                // Then with audio service.
            } else if (audioService != null) {
                result = audioService.getRepeatMode();

                // Otherwise default is off.
            } else {
                result = Playlist.RepeatMode.OFF;
            }
        }

        return (result);
    }

    /**
     * Gets the playlist shuffle mode from preferences, playlist or service.
     * @return ShuffleMode   the shuffle mode.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode result = null;

        // First check for saved preference.
        result = loadPlaylistModePref();

        // Next with playlist.
        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;

                // Then with audio service.
            } else if (audioService != null) {
                result = audioService.getShuffleMode();

                // Otherwise default is Sequential.
            } else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return (result);
    }

    /**
     * Gets the repeat mode saved in the preferences.
     * @return RepeatMode   the saved repeat mode.
     */
    private Playlist.RepeatMode loadRepeatModePref() {
        Playlist.RepeatMode result = null;
        SharedPreferences settings = getPrefs();
        if (settings != null) {
            // An absent key defaults to OFF.
            String prefsValue = settings.getString(PREFS_REPEAT_MODE,
                    Playlist.RepeatMode.OFF.name());
            // valueOf throws if the stored name is no longer a RepeatMode constant.
            result = Playlist.RepeatMode.valueOf(prefsValue);
        }
        return (result);
    }

    /**
     * Gets the shuffle mode saved in the preferences.
     * @return ShuffleMode   the saved shuffle mode.
     */
    private Playlist.ShuffleMode loadPlaylistModePref() {
        Playlist.ShuffleMode result = null;
        SharedPreferences settings = getPrefs();
        if (settings != null) {
            String prefsValue = settings.getString(PREFS_PLAYLIST_MODE,
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            result = Playlist.ShuffleMode.valueOf(prefsValue);
        }
        return (result);
    }

    // Restore list scroll state.
    private void restoreListScroll() {
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            // Without a saved value the list starts at the top.
            int listIndex = preferences.getInt(PREFS_LIST_INDEX, 0);

            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }
    }

    // Save the current scroll position and player state to preferences.
    private void saveListState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // When no row is completely visible, RecyclerView.NO_POSITION (-1) is stored as 0.
            if (listIndex == RecyclerView.NO_POSITION)
                listIndex = 0;

            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt(PREFS_LIST_INDEX, listIndex);
                    if (playlist != null) {
                        // The player state is stored by enum name, together with the current
                        // index.
                        editor.putString(PREFS_PLAYER_STATE, playlist.playerState.name());
                        editor.putInt(PREFS_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    // commit writes synchronously before onPause returns.
                    editor.commit();
                }
            }
        }
    }

    // Check if audio service is playing the current playlist.
    private boolean isPlayingCurrentPlaylist() {
        // The check is false while the service or the playlist is missing.
        boolean inSameList = (audioService != null &&
                playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
        return (inSameList);
    }

    /**
     * Checks whether the app may write system settings. Always true before Android 6.0.
     * @return boolean  true if settings can be written.
     */
    private boolean canWriteSettings() {
        // Before Android 6.0 (API 23) no runtime check exists, so writing settings counts as
        // allowed.
        return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                || Settings.System.canWrite(this));
    }

    /**
     * Checks whether or not this device is equipped with a phone.
     * @return boolean   true, if the device is a phone.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // A device with no TelephonyManager counts as having telephony, so the ringtone choice is
        // not blocked for it.
        return (telephonyManager == null
                || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Checks whether the external storage is mounted.
     * @return boolean      true, if the external storage is mounted.
     */
    private static boolean isExternalStorageMounted() {
        return (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()));
    }

    // Show refresh menu item progress, or remember to show it when the item is ready.
    private void showRefreshProgress() {
        // Until onCreateOptionsMenu has found the refresh item, the request is kept in
        // progressWhenReady and replayed there.
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, new ProgressBar(this));
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    // Hide refresh menu item progress.
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        // Clearing the flag also drops a request still waiting for the menu item.
        progressWhenReady = false;
    }

    /**
     * Updates the seek bar with current position and the total time length.
     */
    private void updateSeekBar() {
        // The seek bar is looked up again on every call because onStop clears it.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            boolean inSameList = isPlayingCurrentPlaylist();
            // The bar is live only while the service plays this playlist. Otherwise every field is
            // reset below.
            if ((audioService != null) && inSameList) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service title replaces the shown one only when nothing or the no-track
                    // text is shown, so messages such as errors stay until then.
                    if (trackTitleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int totalTime = audioService.getDuration();
                    // -1 means the service has no duration yet, shown as 0:00.
                    setTotalTimeText(totalTime != -1 ?
                            TimeFormatter.format(totalTime) : "0:00");
                    // Update seek bar with current position while playing.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(seekBarUpdater, 1000L);
                } else {
                    seekBar.setProgress(0);
                }
                // The listener is set again on each update. Only touches move the service, and
                // only while it plays this playlist.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
                        // Only act on user seek bar adjustments.
                        if (fromTouch && audioService != null) {
                            // Only seek if the service is playing the current playlist.
                            if (isPlayingCurrentPlaylist())
                                audioService.seekTo(progress);

                            // Update displayed position.
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }
                });

                // Update play and pause buttons.
                updatePlayPauseButtons(audioService.isPlaying());

                // Clear seek bar if the service is not playing the current playlist.
            } else {
                // The list is refreshed so no row keeps a playing icon.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);

                // Clear position and length fields.
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");

                // Update status text to show no content loaded.
                setTrackTitle(getString(R.string.no_track));

                // Stop the time indicator blinking.
                stopStatusBlink();

                // Force playlist adapter update to update playing state icons.
                RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
                if (listAdapter != null) {
                    listAdapter.notifyDataSetChanged();
                }

            }
        }

    }

    // Save current playlist to data file.
    private void savePlaylist() {
        Intent serviceIntent = new Intent(ACTION_SAVE_PLAYLIST,
                null, this, Audio629688_PlaylistManager.class);
        // The manager saves whatever it holds as its current playlist, so this playlist is set
        // there before the request is sent.
        serviceIntent.putExtra(EXTRA_FILENAME, PLAYLIST_FILENAME);

        // Set current playlist in playlist manager.
        Audio629688_PlaylistManager.setCurrentPlaylist(playlist);

        // Send the service intent to start saving.
        startService(serviceIntent);
    }

    // Stop status blink.
    private void stopStatusBlink() {
        if (blinkTimer != null) {
            // Blinking stops only once the time view has been looked up, and the view is left
            // visible.
            if (currentTimeView != null) {
                blinkTimer.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Plays the clicked track.
     * @param position the position of the track.
     */
    @Override
    public final void onTrackClick(int position) {
        // Ignore invalid positions.
        if (position < 0) {
            // RecyclerView.NO_POSITION (-1) and other negative positions are ignored.
            return;
        }

        // Play selected track.
        playTrackAt(position);

        // Analytics event details.
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Context menu factory.
     *
     * @param menu     The context menu instance.
     * @param position The items position in the playlist.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        // Check for playlist and position.
        if (playlist == null || playlist.isValidIndex(position) == false)
            return;

        // The menu item id carries the playlist position and the group carries the action.
        // onContextItemSelected reads them back that way.
        AudioItem audioItem = playlist.getItem(position);
        if (audioItem != null) {
            // Add title.
            menu.setHeaderTitle(audioItem.title);
            // The info entry is offered only when the item exists.
            menu.add(CONTEXT_MENU_GROUP_INFO, position, 0,
                    R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // Add menu items.
        if (ringtoneMenuEnabled && hasTelephony())
            menu.add(CONTEXT_MENU_GROUP_RINGTONE, position, 0,
                    R.string.audio_context_menu_ringtone);
        if (notificationMenuEnabled)
            menu.add(CONTEXT_MENU_GROUP_NOTIFICATION, position, 0,
                    R.string.audio_context_menu_notification_sound);
        if (alarmMenuEnabled)
            menu.add(CONTEXT_MENU_GROUP_ALARM, position, 0,
                    R.string.audio_context_menu_alarm_sound);
        if (shareMenuEnabled)
            menu.add(CONTEXT_MENU_GROUP_SHARE, position, 0,
                    R.string.audio_context_menu_share);
        if (audioItem != null && audioItem.isCacheable()) {
            menu.add(CONTEXT_MENU_GROUP_CACHE, position, 0, R.string.audio_context_menu_download);
            menu.add(CONTEXT_MENU_GROUP_REMOVE_FROM_CACHE, position, 0, R.string.audio_context_menu_cancel_download);
            menu.add(CONTEXT_MENU_GROUP_DELETE_CACHED_TRACK, position, 0, R.string.audio_context_menu_delete_from_cache);
        }

    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return (getString(R.string.Audio629688_activity_title));
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return("Audio");
    }

    // Indicate if custom window color is handled.
    @Override
    protected boolean getHandleCustomWindowColor() {
        return(false);
    }

    // Get the parent class names.
    @Override
    public String[] getParentClassNamesArray() {
        return (getResources().getStringArray(R.array.activity_000_classes));
    }

    // If this is a detail activity.
    @Override
    protected boolean isDetailActivity() {
        return (false);
    }

    // Indicate if the parent activity is reachable.
    @Override
    protected boolean isParentReachable() {
        return (themeHelper.isReachable(this, "material"));
    }

    // Indicates if the toolbar is enabled.
    @Override
    protected boolean isToolbarEnabled() {
        return (true);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS_PERMISSION:
                // Check the permission again on return and reset the pending stuff.
                if (canWriteSettings()) {
                    // The settings screen's result code is not used. Permission is checked again,
                    // and the storage step may still ask for its own permission.
                    if (pendingRequestCode != -1 && pendingItemIndex != -1) {
                        checkStoragePermissionAndSet(pendingRequestCode, pendingItemIndex);
                    }
                } else {
                    // If permission was refused on the settings screen, the pending item is
                    // dropped.
                    pendingRequestCode = -1;
                    pendingItemIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Playback control click listener.
     * @param view       the clicked control.
     */
    @Override
    public void onClick(View view) {
        // A null view is ignored.
        if (view == null)
            return;
        int controlId = view.getId();
        if (controlId == R.id.play) {
            //play
            if (audioService != null) {
                // Play always hands this activity's playlist to the service first and resumes at
                // the playlist's current index, or at 0 without a playlist.
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent serviceIntent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                serviceIntent.putExtra(EXTRA_TRACK_INDEX,
                        playlist != null ? playlist.getCurrentIndex() : 0);
                int playerTypeIndex = 0;
                serviceIntent.putExtra(EXTRA_PLAYER_TYPE, playerTypeIndex);
                startService(serviceIntent);

                // Analytics event details.
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (controlId == R.id.pause) {
            //pause
            if (audioService != null) {
                Intent serviceIntent = new Intent(audioService.getPauseAction(), null,
                        this, audioService.getClass());
                startService(serviceIntent);
            }
        } else if (controlId == R.id.stop) {
            //stop
            if (audioService != null) {
                Intent serviceIntent = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                startService(serviceIntent);
            }
        } else if (controlId == R.id.prev) {
            //previous
            if (isPlayingCurrentPlaylist()) {
                // Previous and next go to the service only while it plays this playlist. Otherwise
                // the local index moves without sound.
                Intent serviceIntent = new Intent(audioService.getPreviousAction(), null,
                        this, audioService.getClass());
                startService(serviceIntent);
            } else if (playlist != null) {
                // Move back silently and update adapter so current track shows.
                playlist.previous();
                RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
                if (listAdapter != null) {
                    listAdapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else if (controlId == R.id.next) {
            //forward
            if (isPlayingCurrentPlaylist()) {
                Intent serviceIntent = new Intent(audioService.getNextAction(), null,
                        this, audioService.getClass());
                startService(serviceIntent);
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
                if (listAdapter != null) {
                    listAdapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
            //shuffle indicator
        } else if (controlId == R.id.indicator_shuffle) {
            // Each press toggles between sequential and shuffle and shows a toast.
            if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            //repeat indicator
        } else if (controlId == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = getRepeatMode();
            // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again.
            switch (repeatMode) {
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
            }
        }
    }

    /**
     * Android context menu selected.
     * @param item       The selected menu item instance.
     * @return boolean   True if item was handled.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Get item index and action.
        int index = item.getItemId();
        // Check for invalid item so do default.
        if (index == -1)
            return super.onContextItemSelected(item);

        // Get context menu group.
        int group = item.getGroupId();
        // The info choice only opens the progress dialog, and onPrepareDialog starts loading the
        // info.
        if (group == CONTEXT_MENU_GROUP_INFO) {
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(index);
                if (audioItem != null) {
                    pendingTrackInfoItem = audioItem;
                    showDialog(DIALOG_PROGRESS);
                }
            }
            return (true);
        }

        // Check for group match and menu item enabled.
        Intent intent = null;
        switch (group) {
            case CONTEXT_MENU_GROUP_RINGTONE:
                if (ringtoneMenuEnabled) {
                    // Writing system settings is checked first. The storage permission is asked
                    // for afterwards, in checkStoragePermissionAndSet or after the settings screen
                    // returns.
                    if (canWriteSettings())
                        checkStoragePermissionAndSet(REQUEST_SET_RINGTONE, index);
                    else
                        requestWriteSettingsPermission(REQUEST_SET_RINGTONE, index);
                }
                break;
            case CONTEXT_MENU_GROUP_NOTIFICATION:
                if (notificationMenuEnabled) {
                    if (canWriteSettings())
                        checkStoragePermissionAndSet(REQUEST_SET_NOTIFICATION, index);
                    else
                        requestWriteSettingsPermission(REQUEST_SET_NOTIFICATION, index);
                }
                break;
            case CONTEXT_MENU_GROUP_ALARM:
                if (alarmMenuEnabled) {
                    if (canWriteSettings())
                        checkStoragePermissionAndSet(REQUEST_SET_ALARM, index);
                    else
                        requestWriteSettingsPermission(REQUEST_SET_ALARM, index);
                }
                break;
            case CONTEXT_MENU_GROUP_SHARE:
                if (shareMenuEnabled) {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            // Get track details.
                            String title = buildTrackDescription(audioItem);
                            // For an empty description the app's share name is used instead.
                            if (title.length() == 0)
                                title = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));

                            // Create intent for sharing track details.
                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, title);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }

                    // Send the intent to start the activity.
                    if (intent != null)
                        startActivity(intent);
                }
                break;

            // Download the track and then play it.
            case CONTEXT_MENU_GROUP_DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);

                    // Only non-live streamable items can be downloaded.
                    if (audioItem == null || !audioItem.isCacheable()
                            || audioItem.type.isLiveStream()) {
                        // Nothing to download.
                    } else {
                        // Build intent to play the track once it is downloaded.
                        int requestCode = RequestCodes.next();
                        // An empty title is not sent as an extra.
                        String title = audioItem.title;
                        intent = new Intent(ACTION_PLAY, null,
                                this, AudioService.class);
                        intent.putExtra(EXTRA_TRACK_INDEX, index);
                        int playerTypeIndex = 0;
                        intent.putExtra(EXTRA_PLAYER_TYPE, playerTypeIndex);
                        if (playlist != null) {
                            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        }
                        intent.putExtra(EXTRA_PLAYLIST_MANAGER_PREFIX,
                                Audio629688_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            intent.putExtra(EXTRA_TITLE, title);
                        }
                        // Add intent so audio service can load the playlist if needed.
                        Intent loadIntent = Audio629688_PlaylistManager.createLoadIntent(
                                this, PLAYLIST_FILENAME);
                        int loadRequestCode = RequestCodes.next();
                        // Each PendingIntent takes its own code from RequestCodes, so the load and
                        // play intents are not matched against each other or against earlier ones
                        // made here.
                        PendingIntent loadPendingIntent = PendingIntent.getService(this,
                                loadRequestCode, loadIntent, 0);
                        intent.putExtra(EXTRA_PLAYLIST_LOAD_INTENT,
                                loadPendingIntent);
                        // The play intent, which carries the load intent, is wrapped only after
                        // all its extras are set. Extras added to intent later would not reach
                        // this PendingIntent.
                        PendingIntent queueIntent = PendingIntent.getService(this,
                                requestCode, intent, 0);
                        // If creating intent failed, then show an error.
                        if (queueIntent == null) {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        } else {
                            // Use the cache service if bound, else start it with an intent.
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.url,
                                        false, true, queueIntent);
                            } else {
                                // queueIntent was already built from the previous value of intent,
                                // so reusing the variable for the download request does not change
                                // what plays after the download.
                                intent = new Intent(ACTION_DOWNLOAD,
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra(EXTRA_FROM_URI, audioItem.url);
                                intent.putExtra(EXTRA_AUTOPLAY, true);
                                intent.putExtra(EXTRA_AUTOPLAY_INTENT, queueIntent);
                                startService(intent);
                            }

                            // Analytics event details.
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                }
                break;

            case CONTEXT_MENU_GROUP_CACHE:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);

                    // Only non-live streamable items can be cached.
                    if (audioItem == null || !audioItem.isCacheable() || audioItem.type.isLiveStream()) {
                        // Nothing to cache.
                    } else {
                        // If we don't have cache service, then send an intent to start it.
                        if (audioCacheService == null) {
                            // An unbound cache service is started with the URL, and autoplay is
                            // off for a plain cache request.
                            intent = new Intent(ACTION_DOWNLOAD,
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra(EXTRA_FROM_URI, audioItem.url);
                            intent.putExtra(EXTRA_AUTOPLAY, false);
                            startService(intent);
                        }
                        // otherwise we have the service, so send it the URL.
                        else {
                            audioCacheService.startDownload(audioItem.url);
                        }
                    }
                }
                break;
            case CONTEXT_MENU_GROUP_REMOVE_FROM_CACHE:
                // Removing from the cache needs the bound service. Without it nothing happens.
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.url);
                    }
                }
                break;

            // Play the track.
            case CONTEXT_MENU_GROUP_PLAY_TRACK:
            case CONTEXT_MENU_GROUP_PAUSE_TRACK:
                // Play and pause choices both start playback at this index.
                playTrackAt(index);

                // Analytics event details.
                getEventName();
                getActivityTitleForAnalytics();
                break;

            // Pause currently playing track.
            case CONTEXT_MENU_GROUP_PAUSE_PLAYING_TRACK:
                if (audioService != null && playlist != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    // Pause and stop act only when the service holds this playlist and
                    // isSelectable(index) is true.
                    boolean isPlaying = playlist.isSamePlaylist(servicePlaylist) &&
                            playlist.isCurrentIndex(index);
                    if (isPlaying) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getPauseAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            // Stop current track.
            case CONTEXT_MENU_GROUP_STOP_PLAYING_TRACK:
                if (audioService != null && playlist != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    boolean isPlaying = playlist.isSamePlaylist(servicePlaylist) &&
                            playlist.isCurrentIndex(index);
                    if (isPlaying) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            // Reset the track position and its cache priority.
            case CONTEXT_MENU_GROUP_RESET_TRACK:
                if (audioService != null && playlist != null) {
                    // Check if currently playing.
                    Playlist servicePlaylist = audioService.getPlaylist();
                    boolean isPlaying = playlist.isSamePlaylist(servicePlaylist) &&
                            playlist.isCurrentIndex(index);
                    boolean didAction = false;

                    // If playing, then seek to the start and reset the priority.
                    if (isPlaying) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        // The track restarts from 0, and its cache priority is reset when the
                        // cache service is bound.
                        audioService.seekTo(0);

                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUrl(index), 0);
                        }
                        didAction = true;

                        // Else just reset the priority.
                    } else if (audioCacheService != null) {
                        // When not playing, only the priority is reset, and only with a bound
                        // cache service.
                        audioCacheService.setProgress(playlist.getUrl(index), 0);
                        didAction = true;
                    }

                    // If did an action, then need to update list view.
                    if (didAction) {
                        RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
                        if (listAdapter != null) {
                            listAdapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // Delete the cached file of the track.
            case CONTEXT_MENU_GROUP_DELETE_CACHED_TRACK:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);

                    if (audioItem != null) {
                        // If we don't have cache service, then send an intent to start it.
                        if (audioCacheService == null) {
                            // An unbound cache service is started with a delete request for the
                            // URL.
                            intent = new Intent(ACTION_DELETE,
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra(EXTRA_FROM_URI, audioItem.url);
                            startService(intent);
                        }
                        // otherwise we have the service, so send it the URL.
                        else {
                            audioCacheService.deleteFromCache(audioItem.url);
                        }
                    }
                }
                break;

            // Not handled by context menu handler above.
            default:
                return super.onContextItemSelected(item);
        }

        return (true);
    }

    /**
     * Sets up the playback controls and the playlist.
     * @param savedInstanceState    the saved instance.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Call parent class method first.
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio629688_activity_title);

        // Inflate the playback controls.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated root with the id from its own layout.
            viewStub.setInflatedId(View.NO_ID);
            View inflatedView = viewStub.inflate();
            if (inflatedView == null)
                viewStub.setVisibility(View.GONE);
        }

        // buttons for prev, next, play, and pause
        playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);

        // Do local handling for shuffle and repeat.
        ImageButton buttonItem = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (buttonItem != null)
            buttonItem.setOnClickListener(this);
        buttonItem = (ImageButton) findViewById(R.id.indicator_repeat);
        if (buttonItem != null)
            buttonItem.setOnClickListener(this);

        // Set up the playlist list.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 means the theme index has not been resolved yet.
        if (appNameResId == -1) {
            appNameResId = AppInfo.getAppNameResId(this);
        }

        // Load values from saved instance bundle.
        boolean trackInfoWasSaved = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(LAST_BAD_7_HTML);
            pendingTrackInfoItem =
                    savedInstanceState.getParcelable(PENDING_TRACK_INFO_ITEM);
            // A saved pending item counts as saved track info and makes the playlist load accept
            // any age.
            if (pendingTrackInfoItem != null) {
                trackInfoWasSaved = true;
            }
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT);
            if (statusText != null) {
                // The saved title is shown before the service connects.
                setTrackTitle(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY, false);
            refreshActionNeeded = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        }

        // Get info from the intent used to launch this activity.
        Intent intent = getIntent();
        boolean notificationLaunch = false;
        if (intent != null) {
            // -1 means no track was requested.
            autoPlayTrack = intent.getIntExtra(EXTRA_AUTOPLAY_TRACK, -1);
            notificationLaunch = intent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
        }

        // Enable auto play on a fresh start not launched from the notification.
        autoPlayPending = (savedInstanceState == null && notificationLaunch == false);

        // When the manager is already loading or expanding, no second request is sent, and its
        // broadcast delivers the playlist.
        boolean expandingAlready = Audio629688_PlaylistManager.isLoadingOrExpanding(this);
        if (expandingAlready == false) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio629688_track_types, R.array.Audio629688_track_files);
            if (playlistExpandable) {
                // The refresh menu item is kept only while refreshActionNeeded is true.
                refreshActionNeeded = true;

                // Load the saved playlist. Accept any age if track info was being shown.
                long expiration = (showingTrackInfo || trackInfoWasSaved) ?
                        0L : 86400000L;
                // 86400000 ms is 24 × 60 × 60 × 1000, one day.
                loadPlaylist(expiration);

                // Else nothing to expand, build the playlist from the resources.
            } else {
                // Without anything to expand, the playlist is built directly from the resource
                // arrays.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = PLAYLIST_ID;
                expander = expander.withResources(this, R.array.Audio629688_track_files,
                        R.array.Audio629688_track_titles,
                        R.array.Audio629688_track_descriptions,
                        R.array.Audio629688_track_types);
                expander.loadMode = Playlist.LoadMode.AUTOMATIC;
                expander.shuffleMode = getPlaylistMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                refreshAdapter();
            }

            // Else already loading or expanding.
        } else {
            // After recreation the refresh flags come from the saved bundle, so they are
            // recomputed only on a fresh start.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio629688_track_types, R.array.Audio629688_track_files);
                refreshActionNeeded = playlistExpandable;
            }

            // If expanding, then show the refresh progress.
            if (Audio629688_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // The hardware volume keys adjust the music stream while this screen shows.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load the banner ad.
        AdManager.loadAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));

        // Get current display rotation.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        // getDefaultDisplay may return null, and then displayRotation stays -1.
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // This runs after the controls are inflated, because it colors their views. -1 asks for
        // colors from the toolbar theme.
        applyToolbarTheme(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                // Show track info.
                LayoutInflater dialogInflater = LayoutInflater.from(this);
                // The inflated view is kept in trackInfoView, which onPrepareDialog and
                // onSaveInstanceState read.
                trackInfoView = dialogInflater.inflate(R.layout.audio_track_info, null);

                AlertDialog realBuilder = new AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                   @Override
                                   public void onClick(DialogInterface dialog, int id) {
                                       // Both closing paths clear showingTrackInfo so the dialog
                                       // is not reopened after recreation.
                                       showingTrackInfo = false;
                                   }
                               }
                        )
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create()
                        ;
                dialog = realBuilder;

                break;
            case DIALOG_PROGRESS:
                ProgressDialog mProgressDialog = new ProgressDialog(this);
                dialog = mProgressDialog;
                mProgressDialog.setMessage(getString(R.string.getting_track_info));
                mProgressDialog.setIndeterminate(true);
                mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface v) {
                        // Cancelling only acts while a loader is running. removeDialog drops the
                        // dialog so the next showDialog builds a fresh one.
                        if (trackInfoLoader != null) {
                            trackInfoLoader.cancel(true);
                            trackInfoLoader = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_PROGRESS);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return (dialog);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater def_inflater = getMenuInflater();

        def_inflater.inflate(R.menu.audio_list_options_menu, menu);

        boolean hasMenu;
        // Show the share menu item as an action.
        if (shareActionEnabled) {
            // The share item is always shown as an action when sharing is enabled.
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        // Else remove the share menu item.
        else {
            menu.removeItem(R.id.share);
        }
        // If the playlist can expand, then keep the refresh menu item.
        if (refreshActionNeeded) {
            // The item is kept so showRefreshProgress can act on it, and a progress request made
            // earlier is replayed now.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            // Without a refresh action, the item is removed and refreshMenuItem is null, so
            // progress requests wait in progressWhenReady.
            menu.removeItem(R.id.refresh);
        }

        hasMenu = super.onCreateOptionsMenu(def_inflater, menu, false);
        return (hasMenu);
    }

    // Called when ads may be loaded.
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdManager.loadAd(this,
                       (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // The running loader is cancelled and the pending item dropped before the activity goes
        // away.
        if (trackInfoLoader != null) {
            trackInfoLoader.cancel(true);
            trackInfoLoader = null;
        }
        pendingTrackInfoItem = null;

        // audioService is cleared without unbinding, since onStop already unbinds.
        audioService = null;
        super.onDestroy();
    }

    /**
    * Called when the user selects an options menu item.
    *
    * @param item The selected menu item instance.
    */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // This choice always shows the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.share:
                String sharedText = "";
                // The share text comes from the service's track when it has one. Otherwise it
                // comes from the local current item, and if that is empty the app's share name is
                // used.
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    // The no-track text is never shared as a title.
                    if (trackTitle != null && trackTitle.length() > 0 && (!trackTitle.equals(getString(R.string.no_track)))) {
                        sharedText = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (sharedText.length() > 0)
                            sharedText += " ";
                        sharedText += audioItem.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    sharedText = buildTrackDescription(currentItem);
                }

                if (sharedText.length() == 0) {
                    sharedText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                }
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_TEXT, sharedText);
                sendIntent.setType("text/plain");
                startActivity(sendIntent);
                handled = true;
                break;

            case R.id.refresh:
                handled = true;

                // Save current list state to preferences.
                saveListState();

                // Expand the playlist again.
                expandPlaylist();

                // Analytics event details.
                getEventName();
                getActivityTitleForAnalytics();
                break;

            // Stop playing.
            case R.id.stop:
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(serviceIntent);
                }
                handled = true;
                break;

            // Changed playlist shuffle mode or repeat mode.
            case R.id.shuffle_mode_on:
                // The shuffle choices leave handled false, so super also receives them.
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_single:
                // Repeat choices are handled only with a playlist. Without one they go to super
                // unchanged.
                handled = (playlist != null);
                if (handled)
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                break;
            case R.id.repeat_mode_all:
                handled = (playlist != null);
                if (handled)
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                break;
            case R.id.repeat_mode_off:
                handled = (playlist != null);
                if (handled)
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                break;
        }
        return handled || super.onOptionsItemSelected(item);

    }

    @Override
    public void onPause() {
        super.onPause();

        // Save list state to preferences.
        saveListState();

        // configChanging is set in onRetainCustomNonConfigurationInstance and cleared here.
        configChanging = false;
    }

    /**
     * Prepares the track info dialog or starts loading the track info
     * for the progress dialog.
     * @param id the dialog id.
     * @param dialog the dialog.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            // Nothing is filled in unless the info is being shown and the dialog view from
            // onCreateDialog exists.
            if (showingTrackInfo == false || trackInfoView == null)
                return;

            // Show title.
            TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (textView != null) {
                // An empty title shows the track_has_no_title text.
                if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                    textView.setText(trackInfoTitle);
                } else {
                    textView.setText(R.string.track_has_no_title);
                }
            }

            // Show artist name or hide heading and text.
            View headingView = trackInfoView.findViewById(R.id.artist_heading);
            View headingLineView = trackInfoView.findViewById(R.id.artist_line);
            textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
            // Each section below is shown with its heading and line only when its text is
            // non-empty, and is hidden otherwise.
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (headingView != null)
                    headingView.setVisibility(View.VISIBLE);
                if (headingLineView != null)
                    headingLineView.setVisibility(View.VISIBLE);
                if (textView != null) {
                    textView.setText(trackInfoArtist);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (headingView != null)
                    headingView.setVisibility(View.GONE);
                if (headingLineView != null)
                    headingLineView.setVisibility(View.GONE);
                if (textView != null)
                    textView.setVisibility(View.GONE);
            }

            // Show album name or hide heading and text.
            headingView = trackInfoView.findViewById(R.id.album_heading);
            headingLineView = trackInfoView.findViewById(R.id.album_line);
            textView = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (headingView != null)
                    headingView.setVisibility(View.VISIBLE);
                if (headingLineView != null)
                    headingLineView.setVisibility(View.VISIBLE);
                if (textView != null) {
                    textView.setText(trackInfoAlbum);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (headingView != null)
                    headingView.setVisibility(View.GONE);
                if (headingLineView != null)
                    headingLineView.setVisibility(View.GONE);
                if (textView != null)
                    textView.setVisibility(View.GONE);
            }

            // Show year or hide heading and text.
            headingView = trackInfoView.findViewById(R.id.year_heading);
            headingLineView = trackInfoView.findViewById(R.id.year_line);
            textView = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (headingView != null)
                    headingView.setVisibility(View.VISIBLE);
                if (headingLineView != null)
                    headingLineView.setVisibility(View.VISIBLE);
                if (textView != null) {
                    textView.setText(trackInfoYear);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (headingView != null)
                    headingView.setVisibility(View.GONE);
                if (headingLineView != null)
                    headingLineView.setVisibility(View.GONE);
                if (textView != null)
                    textView.setVisibility(View.GONE);
            }

            // Show Shoutcast info or hide heading and text.
            headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
            headingLineView = trackInfoView.findViewById(R.id.shoutcast_line);
            textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (headingView != null)
                    headingView.setVisibility(View.VISIBLE);
                if (headingLineView != null)
                    headingLineView.setVisibility(View.VISIBLE);
                if (textView != null) {
                    textView.setText(trackInfoShoutcast);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (headingView != null)
                    headingView.setVisibility(View.GONE);
                if (headingLineView != null)
                    headingLineView.setVisibility(View.GONE);
                if (textView != null)
                    textView.setVisibility(View.GONE);
            }

            // Show description or hide heading and text.
            headingView = trackInfoView.findViewById(R.id.description_heading);
            headingLineView = trackInfoView.findViewById(R.id.description_line);
            textView = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (headingView != null)
                    headingView.setVisibility(View.VISIBLE);
                if (headingLineView != null)
                    headingLineView.setVisibility(View.VISIBLE);
                if (textView != null) {
                    textView.setText(trackInfoDescription);
                    textView.setVisibility(View.VISIBLE);

                    // Scroll track info to previously saved spot.
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        final Runnable scrollTask = new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        };
                        // The scroll is posted so it runs after layout, when the text height is
                        // known.
                        scrollView.post(scrollTask);
                    }
                }
            } else {
                if (headingView != null)
                    headingView.setVisibility(View.GONE);
                if (headingLineView != null)
                    headingLineView.setVisibility(View.GONE);
                if (textView != null)
                    textView.setVisibility(View.GONE);
            }

            // Else start loading the track info for the progress dialog.
        } else if (id == DIALOG_PROGRESS) {
            if (pendingTrackInfoItem != null) {
                final AudioItem audioItem = pendingTrackInfoItem;
                // Live items are read as stream metadata, assets through a file descriptor, and
                // other items as streams.
                if (audioItem.type.isLiveStream()) {
                    // Read stream metadata unless the URL was the last bad one.
                    boolean openDialog = isDifferentFromLastBad(audioItem.url);
                    // A URL equal to the last bad one skips the network read and shows the dialog
                    // with empty metadata.
                    if (openDialog == false) {
                        showTrackInfoDialog(audioItem,
                                ShoutcastMetadata.empty());
                    } else {
                        pendingTrackInfoItem = audioItem;
                        StreamInfoTask2.DownloadListener listener = new Audio629688TrackDownloadListener(this, audioItem);
                        StreamInfoTask2 task = new StreamInfoTask2(listener);
                        trackInfoLoader = task;
                        task.execute(audioItem.url);
                    }
                } else {
                    pendingTrackInfoItem = audioItem;
                    TrackInfoCallback listener = new Audio629688TrackInfoLoadedCallback(this, audioItem);
                    // Check for item in the APK assets.
                    if (audioItem.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        trackInfoLoader = task;
                        try {
                            // Build the asset file path.
                            String filePath = audioItem.url;
                            // Example: folder "audio" and URL "a.mp3" give the asset path
                            // "audio/a.mp3". A null or empty folder leaves the URL unchanged.
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && "".equals(folder) == false)
                                filePath = folder + "/" + filePath;

                            // Open the asset file using a file descriptor so can access info.
                            AssetFileDescriptor afd = getAssets().openFd(filePath);
                            // openFd works only on assets stored uncompressed. Otherwise it throws
                            // an IOException and the catch below removes the dialog.
                            task.execute(afd);
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoLoader = null;
                            pendingTrackInfoItem = null;
                            // The fallback is posted so it runs after onPrepareDialog has returned.
                            if (handler != null) {
                                handler.post(new Audio629688ShowTrackInfoRunnable(this, audioItem));
                            }
                        }
                    } else {
                        // Read the info from a stream.
                        StreamInfoTask task = new StreamInfoTask(listener);
                        trackInfoLoader = task;
                        task.execute(audioItem.url);
                    }
                }
            } else {
                // With no pending item, for example after recreation without one, there is nothing
                // to load and the progress dialog is closed.
                if (handler != null) {
                    handler.post(new Audio629688TrackInfoErrorRunnable(this));
                }
            }
        }

    }

    /**
     * Checks the menu items of the current shuffle and repeat modes.
     * @param def_menu  The menu for the activity.
     * @return boolean true if options menu to be displayed; false otherwise
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu def_menu) {
        MenuItem menuItem;
        SubMenu subMenu;

        // Set selected radio group items.
        menuItem = def_menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                // Sequential checks the off item and every other mode checks the on item.
                int menuResId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem shuffleItem = subMenu.findItem(menuResId);
                if (shuffleItem != null)
                    shuffleItem.setChecked(true);
            }
        }
        menuItem = def_menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // The off item is checked by default.
                int menuResId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case OFF:
                        menuResId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        menuResId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuResId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem repeatItem = subMenu.findItem(menuResId);
                if (repeatItem != null)
                    repeatItem.setChecked(true);
            }
        }

        boolean okay = super.onPrepareOptionsMenu(def_menu);
        return (okay);
    }

    /**
     * Sets the system sound of the pending item if the storage permission was granted.
     * @param requestCode   the request code.
     * @param permissions   the requested permissions.
     * @param grantResults  the result of the grant.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case REQUEST_SET_RINGTONE:
                // An empty grantResults array means the request was interrupted, and it is treated
                // as a denial.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // The item index comes from pendingItemIndex, not from the result, so it must
                    // have been stored before the request was made.
                    setAsSystemSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_SET_NOTIFICATION:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSystemSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_SET_ALARM:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSystemSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                // The pending values below are cleared for every request code, including ones
                // handled by the parent class.
                super.onRequestPermissionsResult(requestCode,
                        permissions, grantResults);
        }

        // Clear the saved request and index.
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only an expandable playlist is reloaded on restart.
        if (playlistExpandable) {
            // Reload the ads.
            AdManager.refresh();

            // Expand again or reload depending on the playlist manager status.
            PlaylistStatus status = Audio629688_PlaylistManager.getStatus(this);
            // An expanded playlist is expanded again, and a saved one is reloaded with the one-day
            // age limit. Other statuses do nothing.
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000);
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
     * Marks a configuration change.
     * @return Object object to be retained.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // This is called only when the activity is being recreated for a configuration change.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    // Save activity state.
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The pending item is saved only when set. onCreate treats its presence as saved track
        // info.
        if (pendingTrackInfoItem != null) {
            outState.putParcelable(PENDING_TRACK_INFO_ITEM, pendingTrackInfoItem);
        }
        outState.putString(LAST_BAD_7_HTML, lastBadHtml);
        outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll position is read from the live dialog view only while it shows. Otherwise the
        // key is absent and onCreate uses 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, progressWhenReady);
        outState.putBoolean(NEED_REFRESH_ACTION, refreshActionNeeded);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        // statusText is restored in onCreate and shown before the service connects.
        outState.putString(STATUS_TEXT, statusText);
    }

    // Binds to the audio service and registers the broadcast receivers.
    @Override
    public void onStart() {
        super.onStart();

        // Check for player type change.
        playerType = PodcastPreferences.getPlayerType(this);

        // Connect to audio service.
        if (serviceBound == false && bindRequested == false) {
            // bindRequested stays true until onStop unbinds, so a bind still in progress is not
            // repeated.
            bindRequested = true;
            Intent serviceIntent = new Intent(ACTION_START, null,
                    this, AudioService.class);

            int playerTypeIndex = 0;
            serviceIntent.putExtra(EXTRA_PLAYER_TYPE, playerTypeIndex);
            bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Register to receive broadcast intents from audio service and playlist manager.
        // Receivers registered here are unregistered in onStop.
        if (audioServiceReceiver == null) {
            // Each receiver is registered only if absent and is unregistered and nulled in onStop,
            // so start and stop stay paired.
            IntentFilter filter = new IntentFilter(BROADCAST_STATE_CHANGED);
            filter.addAction(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
            filter.addAction(BROADCAST_POSITION_CHANGED);
            filter.addAction(BROADCAST_TRACK_CHANGED);
            filter.addAction(BROADCAST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(BROADCAST_RINGTONE_SET);
            filter.addAction(BROADCAST_RINGTONE_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(BROADCAST_PLAYLIST_LOADED);
            filter.addAction(BROADCAST_PLAYLIST_NOT_LOADED);
            filter.addAction(BROADCAST_PLAYLIST_SAVED);
            filter.addAction(BROADCAST_PLAYLIST_EXPANDED);
            filter.addAction(BROADCAST_PLAYLIST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
        }

        // Connect to the cache service, and redraw the list when a cache state changes.
        if (cacheServiceBound == false) {
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.rentafen.fayrouz.fai_rouz.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.rentafen.fayrouz.fai_rouz.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.rentafen.fayrouz.fai_rouz.AudioCache.broadcast.DELETED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(cacheReceiver, filter);
        }

        // Update seek bar and play state from current audio service state.
        updateSeekBar();
    }

    // Saves the playlist, unbinds from the service and unregisters the receivers.
    @Override
    public void onStop() {
        super.onStop();

        // Save the playlist unless the manager is already saving or expanding it.
        if (playlistExpandable && Audio629688_PlaylistManager.isSavingOrExpanding(this) == false)
            savePlaylist();

        // A running cache sync is cancelled so it does not refresh the list after the activity has
        // stopped.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        // Disconnect from audio service.
        if (serviceBound) {
            // Unbinding only when bound avoids the IllegalArgumentException that unbindService
            // throws for a connection that is not bound.
            unbindService(audioServiceConnection);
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
        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
        }

        // Clear widget variables.
        trackTitleView = null;
        // The cached views are cleared so updateSeekBar and setTrackTitle look them up again after
        // restart.
        seekBar = null;

        // Hide progress if refresh menu item exists.
        hideRefreshProgress();
    }

    // Colors the playback controls from the toolbar colors.
    @Override
    protected void onToolbarSwatchReady(int windowColor, int paletteColor) {
        // -1 means no window color, and the controls' background is left as is.
        if (windowColor != -1) {
            toolbarColor = windowColor;
            LinearLayout ll = (LinearLayout) findViewById(R.id.music_controls);
            if (ll != null) {
                ll.setBackgroundColor(toolbarColor);
            }
        }

        // Set the icon and accent colors based on the palette color.
        applyToolbarTheme(paletteColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    // Broadcast receiver for set ringtone service results.
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Both results are received but cause no visible change here.
            if (BROADCAST_RINGTONE_SET.equals(action)) {
            } else if (BROADCAST_RINGTONE_ERROR.equals(action)) {
            }
        }
    }

    // Broadcast receiver for playlist manager events.
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (BROADCAST_PLAYLIST_LOADED.equals(action)) {
                // Hand the new playlist to the service if it has none or the same one.
                boolean playReq = (audioService != null &&
                        (((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist))));

                // Set current playlist from the manager keeping the current modes.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                // playReq and both modes above are read before playlist is replaced. playReq
                // therefore compares the service with the playlist shown before the load. The
                // modes come from preferences first, so they override whatever modes the loaded
                // playlist carried.
                Playlist currentPlaylist = Audio629688_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    applyCurrentPlaylist(playlist);

                    // Refresh adapter and update shuffle/repeat indicators.
                    refreshAdapter();
                    updateShuffleIndicator(getPlaylistMode());
                    updateRepeatIndicator(getRepeatMode());
                    // A loaded playlist is saved again after its modes have been applied.
                    savePlaylist();

                    if (playReq) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    // The seek bar is updated again because the service may now hold this
                    // playlist.
                    updateSeekBar();

                    if (audioService != null
                            && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        // Blink the current time.
                        if (blinkTimer != null)
                            blinkTimer.start();
                    }
                }

            } else if (BROADCAST_PLAYLIST_NOT_LOADED.equals(action)) {
                // Saved playlist could not be loaded, so expand it.
                expandPlaylist();

            } else if (BROADCAST_PLAYLIST_EXPANDED.equals(action)) {
                // This is computed before playlist is replaced. It is true when the service has no
                // playlist, or when it holds the one this activity showed before the expansion.
                boolean playReq = (audioService != null &&
                        (((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist))));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist currentPlaylist = Audio629688_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyCurrentPlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIndicator(getPlaylistMode());
                    updateRepeatIndicator(getRepeatMode());

                    // There is no savePlaylist call here, because expandPlaylist already sent
                    // EXTRA_SAVE_AFTER_EXPANDING so the manager saves the result.
                    if (playReq) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                hideRefreshProgress();

            } else if (BROADCAST_PLAYLIST_SAVED.equals(action)) {

            } else if (BROADCAST_PLAYLIST_ERROR.equals(action)) {
                String statusString = intent.getStringExtra(EXTRA_STATUS);
                if (statusString != null) {
                    // valueOf throws if the status extra names no PlaylistStatus constant. A
                    // missing extra is skipped.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }

        // Syncs the current track index into the new playlist and sets it in the audio service.
        private void applyCurrentPlaylist(Playlist currentPlaylist) {
            if (audioService != null && currentPlaylist != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null) {
                    Playlist.sync();
                    // When the service holds this very object, its index and the local one are the
                    // same, so no search is needed.
                    if (!servicePlaylist.matches(playlist)) {
                        // A service that holds a different playlist keeps it. The new list is not
                        // handed over and no player state is copied.
                        if (!servicePlaylist.isSamePlaylist(currentPlaylist)) {
                            return;
                        }
                        // The service's own index is kept if the item there is the service's
                        // current track. Only when the index is -1 or points at another item is
                        // the track searched for in the new list, first as an item and then by
                        // URL. For example, index -1 with a current item whose URL sits at
                        // position 5 in the new list gives 5.
                        int newIndex = servicePlaylist.getCurrentIndex();

                        // Find the service's current track by item or by URL.
                        if (newIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(newIndex),
                                audioService.getCurrentItem())) {
                            AudioItem audioItem = audioService.getCurrentItem();
                            if (audioItem != null) {
                                newIndex = currentPlaylist.indexOf(audioItem);
                                if (newIndex == -1) {
                                    newIndex = currentPlaylist.indexOf(audioItem.url);
                                }
                            } else {
                                newIndex = -1;
                            }
                        }

                        // A search that finds nothing (-1) or an index outside the new list leaves
                        // its current index unchanged.
                        if (currentPlaylist.isValidIndex(newIndex)) {
                            currentPlaylist.setCurrentIndex(newIndex);
                        }
                    }
                    // The player state is copied even when the index sync was skipped because both
                    // sides hold one instance.
                    currentPlaylist.playerState = audioService.getState();
                }

                // This is also reached when the service had no playlist at all, which makes the
                // new list its first one.
                audioService.setPlaylist(currentPlaylist);
                audioService.startIndex = 0;
            }
        }
    }

    // Broadcast receiver for audio cache service events.
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
            if (listAdapter != null) {
                listAdapter.notifyDataSetChanged();
            }
        }
    }

    // Broadcast receiver for audio service events.
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            AudioService.PlaybackState state;
            int position;
            // Every broadcast is dropped while the service is missing or not playing this
            // activity's playlist, so events about another playlist never change these controls.
            String action = intent.getAction();

            // Ignore events when the service is not playing the current playlist.
            if (isPlayingCurrentPlaylist() == false) {
                return;
            }

            if (BROADCAST_STATE_CHANGED.equals(action)) {
                String stateString = intent.getStringExtra(EXTRA_STATE);
                int type = intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
                // valueOf throws when the state extra is missing or names no PlaybackState
                // constant.
                state = AudioService.PlaybackState.valueOf(stateString);
                switch (state) {
                    case Stopped:
                        // Reset time position.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);

                        stopStatusBlink();
                        // Reset text label.
                        if (statusText != null && (!statusText.equals(getString(R.string.no_track)))) {
                            // The title is cleared only when it is not already the no-track text,
                            // so a stop after the no-track state leaves that text in place.
                            setTrackTitle("");
                        }
                        break;

                    case Preparing:
                        // Set track title.
                        if (audioService != null) {
                            String title = audioService.getNowPlayingText();
                            setTrackTitle(title);
                        }

                        // Preparing counts as playing for the buttons, so the pause button shows
                        // before audio starts.
                        updatePlayPauseButtons(true);
                        stopStatusBlink();
                        // Reset time position.
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    case Playing:
                        // updateSeekBar also restarts the once-a-second position updates while the
                        // service plays.
                        updateSeekBar();

                        updatePlayPauseButtons(true);

                        stopStatusBlink();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);

                        // Blink the current time while paused.
                        if (blinkTimer != null)
                            blinkTimer.start();
                        break;

                    default:
                        break;
                }

                // Update list.
                RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
                // The list is refreshed after every state change so the row icons follow the
                // playback state.
                if (listAdapter != null) {
                    listAdapter.notifyDataSetChanged();
                }

            } else if (BROADCAST_POSITION_CHANGED.equals(action)) {
                if (seekBar != null) {
                    position = intent.getIntExtra(EXTRA_SEEK_POSITION, 0);

                    // Update seek bar and current time text.
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }

            } else if (BROADCAST_NOW_PLAYING_TEXT_CHANGED.equals(action)) {
                String title = intent.getStringExtra(EXTRA_NOW_PLAYING_TEXT);

                // Show "no track" for empty text, and clear the title if it was set while stopped.
                if (title == null || title.length() == 0)
                    title = getString(R.string.no_track);

                else if (audioService != null &&
                        audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null && (!statusText.equals(getString(R.string.no_track)))) {
                    // For example, with the service stopped and statusText holding an old title, a
                    // new text is replaced by "". If statusText is the no-track text, the new text
                    // is shown.
                    title = "";
                }
                setTrackTitle(title);

            } else if (BROADCAST_TRACK_CHANGED.equals(action)) {

            } else if (BROADCAST_ERROR.equals(action)) {
                String message = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                // Show error message if provided.
                if (message != null) {
                    // A null message leaves the title unchanged, while an empty one clears it.
                    setTrackTitle(message);
                }
            }
        }
    }

    // Synchronizes the cache states of the playlist items with the cache service.
    final class CacheSyncTask extends AsyncTask {
        /**
         * audio must be set before execute(), because every step below uses it without a null
         * check.
         */
        Audio629688 audio;

        @Override
        protected void onPostExecute(Object result) {
            // A cancelled task never refreshes the list, even if it changed some cache states
            // before stopping.
            if (this.isCancelled())
                return;

            // A true result means items were updated and the list should refresh.
            Boolean reset = (Boolean) result;
            // doInBackground always returns a boolean, so the unboxing here never sees null.
            if (reset) {
                if (audio.recyclerView != null) {
                    RecyclerView.Adapter listAdapter = audio.recyclerView.getAdapter();
                    if (listAdapter != null) {
                        listAdapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }

        // Sync the cache.
        @Override
        protected Object doInBackground(Object[] param) {
            boolean updated = false;

            if (audio.playlist != null && audio.audioCacheService != null) {
                // wifi gates every file check below. While it is false, isCachedFile is not
                // called, every cached item counts as missing and every downloaded item is reset
                // to NONE.
                boolean wifi = NetworkUtils.isStorageAvailable();
                boolean cacheQueueEnabled = NetworkUtils.isDownloadAllowed();

                if (audio.audioService != null) {
                    boolean isPlaying = audio.playlist.isSamePlaylist(audio.audioService.getPlaylist());
                    // When the service plays another playlist, the empty item is used, so no item
                    // in this list matches as current.
                    AudioItem current = (isPlaying ? audio.audioService.getCurrentItem() : AudioItem.empty());

                    // Walk playlist checking cached state.
                    int count = audio.playlist.size();
                    // The loop stops once the task is cancelled and leaves the remaining items
                    // untouched.
                    for (int i = 0; (i < count) && (isCancelled() == false); ++i) {
                        AudioItem audioItem = audio.playlist.getItem(i);

                        if (audioItem != null) {
                            String from = audioItem.url;
                            boolean isCurrent = audioItem.isSameTrack(current);

                            if (audio.audioCacheService.contains(from)) {
                                CacheItem cacheItem = audio.audioCacheService.getItem(from);

                                // Clear the cached flag if the cached file is not available.
                                if (cacheItem.downloaded) {
                                    // A cached flag whose file is gone, or cannot be checked
                                    // without wifi, is cleared.
                                    boolean cachedFile = wifi && isCachedFile(cacheItem.fileName);
                                    if (cachedFile == false) {
                                        audio.audioCacheService.setDownloaded(from, false);
                                        updated = true;
                                    }
                                    // Mark downloaded items cached if the file exists, else reset them.
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A DOWNLOADED item becomes cached when its file exists, and
                                    // is otherwise reset to NONE. Either way the list needs a
                                    // refresh.
                                    boolean cachedFile = wifi && isCachedFile(cacheItem.fileName);
                                    if (cachedFile) {
                                        audio.audioCacheService.setDownloaded(from, true);
                                    } else {
                                        audio.audioCacheService.setState(from, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // Queued items are sent to the download queue again only when
                                // NetworkUtils allows queueing and the item is a non-live stream.
                                if (cacheQueueEnabled && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isCacheable() &&
                                            audioItem.type.isLiveStream() == false) {
                                        audio.audioCacheService.startDownload(audioItem.url);
                                    }

                                    // Items marked playing or streaming that are not the current one are stopped.
                                } else if ((state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING)
                                        && (isPlaying == false || isCurrent == false)) {
                                    // A PLAYING or STREAMING mark on any item other than the
                                    // service's current track is set to STOPPED, so no other track
                                    // keeps one.
                                    audio.audioCacheService.setState(from, CacheItem.CacheState.STOPPED);
                                    updated = true;
                                }
                            }

                            // Set the state of the current item from the service.
                            if (isPlaying && isCurrent) {
                                // The current item's state follows the service: STREAMING or
                                // PLAYING while playing, PAUSED while paused, unchanged otherwise.
                                // This runs whether or not the item had a cache entry.
                                if (audio.audioService.isPlaying()) {
                                    CacheItem.CacheState cacheState = audio.audioService.isStreaming() ?
                                            CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                                    audio.audioCacheService.setState(from, cacheState);
                                    updated = true;
                                } else if (audio.audioService.isPaused()) {
                                    audio.audioCacheService.setState(from, CacheItem.CacheState.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service, only the cached flags and DOWNLOADED states are
                    // checked, and playing marks are left as they are.
                    int count = audio.playlist.size();
                    for (int i = 0; (i < count) && (isCancelled() == false); ++i) {
                        AudioItem audioItem = audio.playlist.getItem(i);

                        if (audioItem != null) {
                            String from = audioItem.url;
                            if (audio.audioCacheService.contains(from)) {
                                CacheItem cacheItem = audio.audioCacheService.getItem(from);
                                if (cacheItem.downloaded) {
                                    if (wifi && isCachedFile(cacheItem.fileName)) {
                                        continue;
                                    }
                                    audio.audioCacheService.setDownloaded(from, false);
                                } else {
                                    // Items that are neither cached nor DOWNLOADED are skipped and
                                    // do not set updated.
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (wifi && isCachedFile(cacheItem.fileName)) {
                                        audio.audioCacheService.setDownloaded(from, true);
                                    } else {
                                        audio.audioCacheService.setState(from, CacheItem.CacheState.NONE);
                                    }
                                }
                                // Every path that reaches this line changed the item, so the list
                                // gets refreshed.
                                updated = true;
                            }
                        }
                    }
                }

            } else if (audio.playlist != null) {
                AudioCacheService cacheKeeper = audio.audioCacheService;
            }

            // A true value requests an update of the list items.
            return updated;
        }

        // Check if the cached file exists.
        private boolean isCachedFile(String cacheFile) {
            boolean ok = false;
            // A null or empty file name counts as not cached without any file lookup.
            if (audio.audioCacheService != null && cacheFile != null && cacheFile.length() > 0) {
                String path = audio.audioCacheService.getCachePath(cacheFile);
                File file = new File(path);
                ok = file.exists();
            }
            return (ok);
        }
    }
}
