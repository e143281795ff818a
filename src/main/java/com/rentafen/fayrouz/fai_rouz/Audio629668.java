/*
 * Drives a screen that lists the audio playlist defined by the Audio629668 resource arrays, plays
 * it through a bound AudioService, and offers per-track actions: ringtone, share, cache download
 * and track info. On creation the list is either requested from Audio629668_PlaylistManager, whose
 * answer arrives later as a local broadcast, or built at once from the resource arrays. Either way
 * the result lands in the playlist field and is pushed to the playback service through
 * mergePlaylist or setPlaylist. onStart binds the playback and cache services and registers four
 * local broadcast receivers; onStop undoes all of it, so service references and receivers are live
 * only while the screen is visible. A one-shot autoplay request is consumed by whichever of
 * onServiceConnected or refreshPlaylistAdapter first sees both a playlist and a service, and
 * shuffle and repeat choices persist in shared preferences and are reapplied to every newly
 * arrived playlist.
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

public class Audio629668 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * File name handed to the playlist manager for load, save and expand alike, so a list saved in
     * onStop is the one the next load reads back.
     */
    private static final String FILENAME_PLAYLIST = "Audio629668_playlist.json";
    
    /**
     * Preferences file that holds only the shuffle and repeat modes; the list scroll index, player
     * state and current track go to the activity's own getPreferences store instead.
     */
    private static final String PREFS_NAME = "com.rentafen.fayrouz.fai_rouz.AudioActivity";
    private static final String PREF_LIST_INDEX = "listIndex";
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREF_PLAYER_STATE = "playerState";
    private static final String PREF_CURRENT_TRACK = "currentTrack";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
    
    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate, so the track info
     * dialog, the status text and the refresh-menu state survive recreation.
     */
    private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String KEY_LAST_BAD_HTML = "LastBad7Html";
    private static final String KEY_STATUS_TEXT = "StatusText";
    private static final String KEY_START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    
    /**
     * Launch-intent extras read in onCreate: a track index to start at once, and a flag saying the
     * screen was opened from a notification, which suppresses the generic autoplay of track 0.
     */
    private static final String EXTRA_AUTO_PLAY_TRACK = "AutoPlayTrack";
    private static final String EXTRA_FROM_NOTIFICATION = "fromNotification";
    
    /**
     * Actions sent to the playback service; START is the intent used to bind in onStart, PLAY is
     * wrapped in the autoplay PendingIntent built from the context menu.
     */
    private static final String INTENT_ACTION_START = "com.rentafen.fayrouz.fai_rouz.audio.action.START";
    private static final String INTENT_ACTION_PLAY = "com.rentafen.fayrouz.fai_rouz.audio.action.PLAY";
    
    /**
     * Cache service actions, used only when the cache service is not bound yet and must be started
     * by intent instead of called directly.
     */
    private static final String INTENT_ACTION_CACHE_DOWNLOAD = "com.rentafen.fayrouz.fai_rouz.AudioCache.action.DOWNLOAD";
    private static final String INTENT_ACTION_CACHE_DELETE = "com.rentafen.fayrouz.fai_rouz.AudioCache.action.DELETE";
    
    /**
     * Requests sent to Audio629668_PlaylistManager; each answer comes back as one of the
     * BROADCAST_PLAYLIST_* local broadcasts handled by PlaylistManagerReceiver.
     */
    private static final String PLAYLIST_ACTION_LOAD = "com.rentafen.fayrouz.fai_rouz.Audio629668.PlaylistManager.action.LOAD";
    private static final String PLAYLIST_ACTION_EXPAND = "com.rentafen.fayrouz.fai_rouz.Audio629668.PlaylistManager.action.EXPAND";
    private static final String PLAYLIST_ACTION_SAVE = "com.rentafen.fayrouz.fai_rouz.Audio629668.PlaylistManager.action.SAVE";
    
    /**
     * Local broadcast actions registered in onStart; the first five come from the playback service
     * and are handled by AudioServiceReceiver, the rest by the playlist and ringtone receivers.
     */
    private static final String BROADCAST_STATE_CHANGED = "com.rentafen.fayrouz.fai_rouz.broadcast.STATE_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.rentafen.fayrouz.fai_rouz.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = "com.rentafen.fayrouz.fai_rouz.broadcast.POSITION_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = "com.rentafen.fayrouz.fai_rouz.broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = "com.rentafen.fayrouz.fai_rouz.broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_LOADED = "com.rentafen.fayrouz.fai_rouz.Audio629668.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.rentafen.fayrouz.fai_rouz.Audio629668.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.rentafen.fayrouz.fai_rouz.Audio629668.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.rentafen.fayrouz.fai_rouz.Audio629668.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_ERROR = "com.rentafen.fayrouz.fai_rouz.Audio629668.PlaylistManager.broadcast.ERROR";
    private static final String BROADCAST_RINGTONE_SET = "com.rentafen.fayrouz.fai_rouz.SetRingtoneService.RINGTONE_SET";
    private static final String BROADCAST_RINGTONE_ERROR = "com.rentafen.fayrouz.fai_rouz.SetRingtoneService.ERROR";
    
    /**
     * Extra keys shared with the services; the intents built here must use the same strings the
     * services read, or values are silently dropped.
     */
    private static final String EXTRA_TRACK_INDEX = "com.rentafen.fayrouz.fai_rouz.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "com.rentafen.fayrouz.fai_rouz.extra.PLAYER_TYPE";
    private static final String EXTRA_PLAYLIST_ID = "com.rentafen.fayrouz.fai_rouz.extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_MANAGER_PREFIX = "com.rentafen.fayrouz.fai_rouz.extra.PLAYLIST_MANAGER_PREFIX";
    private static final String EXTRA_TITLE = "com.rentafen.fayrouz.fai_rouz.extra.TITLE";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.rentafen.fayrouz.fai_rouz.extra.PLAYLIST_LOAD_INTENT";
    private static final String EXTRA_SEEK_POSITION = "com.rentafen.fayrouz.fai_rouz.extra.SEEK_POSITION";
    private static final String EXTRA_STATE = "com.rentafen.fayrouz.fai_rouz.extra.STATE";
    private static final String EXTRA_NOW_PLAYING_TEXT = "com.rentafen.fayrouz.fai_rouz.extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_ERROR_MESSAGE = "com.rentafen.fayrouz.fai_rouz.extra.ERROR_MESSAGE";
    private static final String EXTRA_FILENAME = "com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.STATUS";
    private static final String EXTRA_FILES_RES_ID = "com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_AUDIO_ITEM = "com.rentafen.fayrouz.fai_rouz.SetRingtoneService.AUDIO_ITEM";
    private static final String EXTRA_AUDIO_FOLDER = "com.rentafen.fayrouz.fai_rouz.SetRingtoneService.AUDIO_FOLDER";
    private static final String EXTRA_RINGTONE_TYPE = "com.rentafen.fayrouz.fai_rouz.SetRingtoneService.RINGTONE_TYPE";
    private static final String EXTRA_FROM_URI = "com.rentafen.fayrouz.fai_rouz.extra.FROM_URI";
    private static final String EXTRA_AUTOPLAY = "com.rentafen.fayrouz.fai_rouz.extra.AUTOPLAY";
    private static final String EXTRA_AUTOPLAY_INTENT = "com.rentafen.fayrouz.fai_rouz.extra.AUTOPLAY_INTENT";
    
    /**
     * On cache service connect the index file is selected first and the save file is then merged
     * into it; both names must stay stable across runs for cached state to persist.
     */
    private static final String CACHE_INDEX_FILENAME = "audio_cache.dat";
    private static final String CACHE_SAVE_FILENAME = "Audio629668_cache.dat";
    
    private static final String PERMISSION_WRITE = "android.permission.WRITE_EXTERNAL_STORAGE";
    
    /**
     * The three ringtone codes double as permission request codes and as the key that
     * onRequestPermissionsResult and checkStoragePermission map to a RingtoneManager type;
     * REQUEST_WRITE_SETTINGS marks the return from the system settings screen.
     */
    private static final int REQUEST_RINGTONE = 1;
    private static final int REQUEST_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_ALARM_SOUND = 3;
    private static final int REQUEST_WRITE_SETTINGS = 50;
    
    /**
     * Context menu group IDs pick the action in onContextItemSelected, while each entry's item ID
     * carries the track index it was created for.
     */
    private static final int MENU_GROUP_RINGTONE = 1;
    private static final int MENU_GROUP_NOTIFICATION_SOUND = 2;
    private static final int MENU_GROUP_ALARM_SOUND = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_TRACK_INFO = 6;
    private static final int MENU_GROUP_AUTOPLAY = 11;
    private static final int MENU_GROUP_DOWNLOAD = 12;
    private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int MENU_GROUP_PLAY = 14;
    private static final int MENU_GROUP_PLAY_FROM_BEGINNING = 15;
    private static final int MENU_GROUP_PAUSE = 16;
    private static final int MENU_GROUP_STOP = 17;
    private static final int MENU_GROUP_START_AT_BEGINNING = 18;
    private static final int MENU_GROUP_DELETE_FROM_CACHE = 19;
    
    /**
     * IDs for the managed dialogs built in onCreateDialog and refilled in onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    
    private static boolean enabledByDefault = true;
    /**
     * Shared helper whose isReachable result decides isParentReachable.
     */
    private static AndromoActivity.ActivityHelper navigationHelper = new AndromoActivity.ActivityHelper();
    
    
    int appNameResId = -1;
    private int toolbarColor;
    /**
     * Hold a ringtone request across asynchronous permission dialogs: the request code and the
     * track position it applies to, since callers pass the track index as the type argument. -1 in
     * either means nothing pending, and every grant, refusal or cancel path resets both.
     */
    private int pendingRequestCode = -1;
    private int pendingPermissionType = -1;
    
    /**
     * Mirrors the text last passed to setTrackTitle even when the view is missing; it is saved in
     * the bundle and compared against the no-track string to decide whether a title may be
     * overwritten.
     */
    private String statusText;
    
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * The activity's working list; it may be swapped for the service's own instance when both hold
     * the same playlist, or for the manager's freshly loaded list.
     */
    private Playlist playlist;
    
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    
    private Toast toast = null;
    /**
     * Track info dialog state: filled by applyTrackInfo, read by onPrepareDialog, and saved to the
     * bundle so the dialog can be rebuilt after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private View trackInfoView;
    TrackInfoTask trackInfoTask;
    AudioItem pendingTrackInfoItem;
    /**
     * URL for which no new info lookup is made; hasNewHtml compares against it, and volatile makes
     * writes visible across threads.
     */
    volatile String lastBadHtml;
    boolean showingTrackInfo;
    
    /**
     * Placeholder tints until applyThemeColors derives the real active and inactive colours from
     * the theme or the toolbar swatch.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;
    /**
     * serviceBinding marks a bind request in flight, so onStart does not issue a second
     * bindService before onServiceConnected sets serviceBound; onStop clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    
    /**
     * Gates for the context menu entries and their handlers; all start enabled.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationSoundEnabled = true;
    private boolean alarmSoundEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuVisible = true;
    private MenuItem refreshMenuItem;
    /**
     * Set when refresh progress is requested before the options menu exists; onCreateOptionsMenu
     * applies it once the refresh item is available.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the refresh item stays in the options menu; true only for an expandable playlist.
     */
    private boolean needRefreshAction;
    private boolean titleVisible = false;
    private boolean playlistIsExpandable;
    /**
     * One-shot request to auto-start track 0, set only on a fresh launch that did not come from a
     * notification.
     */
    private boolean autoPlayPending;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainedInstance;
    
    private PlaylistLoader mediaLoader;
    /**
     * Created with the activity, so runnables posted to it run on the thread that built the
     * activity, where dialogs may be shown.
     */
    private final Handler handler = new Handler();
    
    private int displayRotation = -1;
    /**
     * Track index from the launch intent to start automatically; -1 means none, and it is reset to
     * -1 once consumed.
     */
    private int autoPlayTrack = -1;
    
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    private LocalBroadcastManager localBroadcastManager;
    private CacheSyncTask cacheSyncTask;
    
    /**
     * Runs when the playback service binds: refreshes the UI, reconciles the activity's playlist
     * with the one the service holds, then consumes any pending autoplay.
     */
    private ServiceConnection playbackServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            // The binder holds only a reference that get() may return as null, which is why later
            // steps check audioService again.
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            updatePlaybackUi();
            // A paused service playing this same list resumes the blinking current-time display,
            // as the Paused broadcast would.
            if (audioService != null && isCurrentPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTask != null) {
                    blinkTask.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                // A service with no list, or an empty one, gets this activity's list without
                // autoplay; a service already holding the same playlist keeps its own instance,
                // which the activity and adapter adopt so both share its current index and state.
                if (serviceList == null || serviceList.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    
                } else if (playlist.isSamePlaylist(serviceList)) {
                    playlist = serviceList;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(serviceList);
                    }
                    
                }
                
                // An explicit track from the launch intent wins over the generic pending autoplay
                // of track 0. Either starts only when the service is stopped, or paused on a
                // different list. Both are cleared either way, so a reconnect does not replay them.
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                boolean idle = audioService.isStopped() || (audioService.isPaused() && !samePlaylist);
                if (autoPlayTrack >= 0) {
                    if (idle) {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (idle) {
                        playTrackAt(0);
                    }
                    autoPlayPending = false;
                }
            }
            // Indicators come from getShuffleMode and getRepeatMode, where a saved preference wins
            // over the list and service values.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };
    
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheServiceBound = true;
            // The index file has to be selected before the saved data is merged into it.
            audioCacheService.selectCache(CACHE_INDEX_FILENAME);
            audioCacheService.mergeCache(CACHE_SAVE_FILENAME);
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            cacheServiceBound = false;
            // Dropping the loader means a later cache connection starts without one.
            mediaLoader = null;
        }
    };
    
    private boolean cacheServiceBound;
    private AudioService audioService;
    private AudioCacheService audioCacheService;

    /**
     * Each tick flips the current-time view between visible and invisible; it runs while playback
     * is paused, and stopBlinking leaves the view visible afterwards.
     */
    private BlinkController blinkTask = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            // The view is looked up lazily, so a tick can arrive before it exists.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(titleVisible ? View.VISIBLE : View.INVISIBLE);
                titleVisible = !titleVisible;
            }
        }
    });
    
    /**
     * Copies the service position to the seek bar and time text, then reposts itself after 1000 ms
     * only while the service is playing, so the loop ends by itself on pause or stop.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar == null) {
                return;
            }
            
            int pos = audioService.getCurrentPosition();
            // A position of -1 means the service has none; the text then falls back to 0:00.
            if (pos != -1) {
                seekBar.setProgress(pos);
                String timeString = TimeFormatter.format(pos);
                setCurrentTimeText(timeString);
            } else {
                seekBar.setProgress(pos);
                setCurrentTimeText("0:00");
            }
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressRunnable, 1000);
            }
        }
    };
    
    /**
     * Builds share text as title, optional bracketed artist, album and year, then the URL for
     * remote items; for example title Song, artist A, no album, year 1970 gives "Song (A, 1970)".
     * The result is always passed through the listening_to format string.
     */
    private String buildTrackDescription(AudioItem audioItem) {
        String description = "";

        if (audioItem != null) {
            String title = audioItem.title;
            boolean hasTitle = title != null && title.length() > 0;
            if (hasTitle) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                description = title;

                // Only present parts are joined, each later one after a comma: album and year
                // alone give "(Album, 1970)", year alone gives "(1970)".
                if (hasArtist || hasAlbum || hasYear) {
                    description += " (";
                    if (hasArtist) {
                        description += artist;
                        if (hasAlbum) {
                            description += ", " + album;
                        }
                        if (hasYear) {
                            description += ", " + year;
                        }
                    } else if (hasAlbum) {
                        description += album;
                        if (hasYear) {
                            description += ", " + year;
                        }
                    } else if (hasYear) {
                        description += year;
                    }
                    description += ")";
                }

                // For remote items the URL is appended after a space, so a shared link can be
                // followed.
                if (audioItem.isRemote()) {
                    if (description.length() > 0) {
                        description += " ";
                    }
                    description += audioItem.url;
                }
            } else {
                String uri = audioItem.url;
                if (uri != null && uri.length() > 0) {
                    description = audioItem.url;
                }
            }
        }

        return getString(R.string.listening_to, description);
    }
    
    /**
     * Stores the request and track position, then takes one of three paths: permission already
     * granted sets the ringtone at once; a previously refused permission shows a rationale dialog
     * first; otherwise the system prompt is shown and the answer arrives in
     * onRequestPermissionsResult.
     */
    private void checkStoragePermission(int requestCode, int type) {
        pendingRequestCode = requestCode;
        pendingPermissionType = type;
        
        if (ContextCompat.checkSelfPermission(this, PERMISSION_WRITE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, PERMISSION_WRITE)) {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                switch (whichButton) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request reuses pendingRequestCode, so
                                        // onRequestPermissionsResult can tell which sound type was
                                        // asked for; the pending values stay set until that
                                        // callback clears them.
                                        ActivityCompat.requestPermissions(
                                                Audio629668.this,
                                                new String[]{PERMISSION_WRITE},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingPermissionType = -1;
                                        break;
                                }
                            }
                        },
                        
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingPermissionType = -1;
                            }
                        }
                );
            } else {
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{PERMISSION_WRITE},
                        requestCode);
            }
        } else {
            // Permission is already held, so the request code is mapped straight to its
            // RingtoneManager type; type here is the track position.
            switch (requestCode) {
                case REQUEST_RINGTONE: {
                    setRingtone(type, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case REQUEST_NOTIFICATION_SOUND: {
                    setRingtone(type, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case REQUEST_ALARM_SOUND: {
                    setRingtone(type, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            pendingRequestCode = -1;
            pendingPermissionType = -1;
        }
    }
    
    /**
     * Asks the manager to read the saved list; onCreate passes 0 while a track info dialog is
     * being restored and 24 hours (86,400,000 ms) otherwise. The answer comes back as
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent(PLAYLIST_ACTION_LOAD, null, Audio629668.this, Audio629668_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, FILENAME_PLAYLIST);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, maxAge);
        Audio629668.this.startService(intent);
        
    }
    
    /**
     * Drops the finished task and pending item at once, then posts the dialog work to the handler
     * so it runs on the handler's thread whatever thread reported the result.
     */
    void showTrackInfo(final AudioItem audioItem, final ShoutcastMetadata metadata) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog is removed before the info dialog opens, and the scroll
                    // position is reset so new content starts at the top.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    applyTrackInfo(audioItem, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    hasNewHtml(audioItem.url);
                }
            });
        }
    }
    
    /**
     * Null metadata or the shared empty instance gives a plain title with no stream section;
     * otherwise the stream's song title is added under a blank line and the stream section lists
     * status, current and unique listeners, peak, maximum and bitrate, one per line. Artist, album
     * and year are always cleared here, so onPrepareDialog hides those sections.
     */
    private void applyTrackInfo(AudioItem audioItem, ShoutcastMetadata metadata) {
        if (metadata == null || metadata == ShoutcastMetadata.empty()) {
            trackInfoTitle = audioItem.title;
            trackInfoShoutcast = "";
        } else {
            // Uses the platform line separator so the multi-line title and stream section wrap as
            // separate lines.
            String nl = System.getProperty("line.separator");
            if (metadata.getSongTitle().length() > 0) {
                trackInfoTitle = audioItem.title + nl + nl + metadata.getSongTitle();
            } else {
                trackInfoTitle = audioItem.title;
            }
            trackInfoShoutcast = getString(
                    metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +
                    nl +
                    getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) +
                    nl +
                    getString(R.string.metadata_peak_listeners, metadata.peakListeners) +
                    nl +
                    getString(R.string.metadata_max_listeners, metadata.maxListeners) +
                    nl +
                    getString(R.string.metadata_bitrate, metadata.bitrate);
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }
    
    /**
     * SHUFFLE tints the button with the active colour and keeps its current drawable; SEQUENTIAL
     * and any other value reset the shuffle icon and tint it inactive.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            int tintColor = inactiveColor;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    tintColor = inactiveColor;
                    break;
                case SHUFFLE:
                    tintColor = activeColor;
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    tintColor = inactiveColor;
                    shuffleButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
    }
    
    /**
     * Applies the mode to both the activity's list and the service's list, reshuffling each when
     * turning shuffle on, then updates the indicator, saves the choice and shows the optional
     * toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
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
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // The service list is reshuffled only when hasSameOrder says its order differs
                // from the just-shuffled activity list, so a list already in that order is not
                // shuffled a second time.
                if (playlist == null || !serviceList.hasSameOrder(playlist)) {
                    serviceList.shuffle();
                }
            }
        }
        
        // commit writes synchronously, so getShuffleMode, which reads the preference first, sees
        // the new mode at once.
        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_PLAYLIST_MODE, shuffleMode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }
    
    /**
     * OFF shows the plain repeat icon in the inactive tint; ONE_TRACK shows the repeat-one icon
     * and ALL_TRACKS the plain icon, both in the active tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            int tintColor = activeColor;
            switch (repeatMode) {
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    tintColor = inactiveColor;
                    break;
                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    tintColor = activeColor;
                    break;
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    tintColor = activeColor;
                    break;
                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    tintColor = inactiveColor;
                    repeatButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
    }
    
    /**
     * The service is told first so it applies to the next track change; then the activity list,
     * the indicator and the saved preference follow, and the toast is shown only for non-empty
     * text.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        
        updateRepeatIndicator(repeatMode);
        
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }
    
    /**
     * Both buttons share one listener that tells them apart by whichButton; back or outside-tap
     * dismissal goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }
    
    /**
     * The pause button shows only when the service is playing and holds this activity's playlist;
     * any other state shows the play button. Both views are looked up lazily.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean active = playing && isCurrentPlaylistPlaying();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (active) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (active) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
        
    }
    
    /**
     * Resolves the name to the cache service's path and checks that the file exists; with no bound
     * cache service, or a null or empty name, it returns false. CacheSyncTask calls it from its
     * background thread.
     */
    private boolean isCached(String filename) {
        if (audioCacheService != null && filename != null && filename.length() > 0) {
            String path = audioCacheService.getCachePath(filename);
            File tmpFile = new File(path);
            return tmpFile.exists();
        }
        return false;
    }
    
    /**
     * True for a non-null value that differs from lastBadHtml; callers pass a track URL, and null
     * always counts as not new.
     */
    private boolean hasNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }
    
    /**
     * Keeps the request pending while the system write-settings screen is open; on return,
     * onActivityResult resumes the storage-permission step with the stored values.
     */
    private void requestSettingsPermission(int requestCode, int type) {
        pendingRequestCode = requestCode;
        pendingPermissionType = type;
        
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        switch (whichButton) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI opens the settings page for this app only.
                                intent.setData(Uri.parse("package:com.rentafen.fayrouz.fai_rouz"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                pendingRequestCode = -1;
                                pendingPermissionType = -1;
                                break;
                            }
                        }
                    }
                },
                
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingPermissionType = -1;
                    }
                }
        );
    }
    
    // Hands a freshly loaded playlist to the service, keeping the service's current track position if it plays the same list.
    private void mergePlaylist(Playlist newPlaylist) {
        // With no service or no new list there is nothing to hand over.
        if (audioService == null || newPlaylist == null) {
            return;
        }
        
        Playlist serviceList = audioService.getPlaylist();
        if (serviceList != null) {
            Playlist.sync();
            // When the service's list does not match the activity's current one, the new list is
            // used only if it is the same playlist as the service's; a service playing some other
            // list is left untouched by the early return.
            if (!serviceList.matches(this.playlist)) {
                if (!serviceList.isSamePlaylist(newPlaylist)) {
                    return;
                }
                // The service's index is kept when its item is still the service's current item;
                // otherwise the current item is searched in the new list, first as an item and
                // then by URL. For example, a current track that moved from index 3 to 5 is found
                // at 5.
                int pos = serviceList.getCurrentIndex();
                if (pos == -1 || !AudioItem.areSame(serviceList.getItem(pos), audioService.getCurrentItem())) {
                    
                    AudioItem item = audioService.getCurrentItem();
                    if (item != null) {
                        pos = newPlaylist.indexOf(item);
                        if (pos == -1) {
                            pos = newPlaylist.indexOf(item.url);
                        }
                    } else {
                        pos = -1;
                    }
                }
                // Only a valid index is applied, so a track missing from the new list leaves the
                // new list's own index unchanged.
                if (newPlaylist.isValidIndex(pos)) {
                    newPlaylist.setCurrentIndex(pos);
                }
            }
            // Copies the service's playback state so the new list reports the same playing or
            // paused state.
            newPlaylist.playerState = audioService.getState();
        }
        audioService.setPlaylist(newPlaylist);
        audioService.startIndex = 0;
    }
    
    
    /**
     * One Toast is reused, so a new message replaces the text on screen instead of queueing behind
     * earlier toasts.
     */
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
    
    
    /**
     * -1 means no swatch colour: the active colour is then derived from the toolbar theme, and if
     * the theme attribute resolves to 0 the previous active colour, initially 0xdfffffff, is kept.
     * The inactive colour starts equal to the active one and is adjusted by
     * ThemeUtils.getInactiveColor when the theme is available.
     */
    private void applyThemeColors(int navigationBarColor) {
        if (navigationBarColor == -1) {
            int tbt = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (tbt != 0) {
                navigationBarColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeStyle(this, tbt));
                activeColor = navigationBarColor;
            }
        } else {
            activeColor = navigationBarColor;
        }
        inactiveColor = activeColor;
        
        int tbt = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (tbt != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemeStyle(this, tbt), activeColor);
        }
        
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        
        TextView audioInfo = (TextView) findViewById(R.id.track_title);
        if (audioInfo != null) {
            audioInfo.setTextColor(activeColor);
        }
        
        audioInfo = (TextView) findViewById(R.id.time_current);
        if (audioInfo != null) {
            audioInfo.setTextColor(activeColor);
        }
        
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        
        // Shuffle and repeat start in the inactive tint; updateShuffleIndicator and
        // updateRepeatIndicator retint them to match the current mode.
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        
        audioInfo = (TextView) findViewById(R.id.time_total);
        if (audioInfo != null) {
            audioInfo.setTextColor(activeColor);
        }
    }
    
    /**
     * Checks in order external storage, a playlist, an item at the position, not a live stream,
     * and, for the ringtone type only, a phone radio; each failure shows its own toast. On success
     * SetRingtoneService gets the item, the playlist folder and the type.
     */
    private void setRingtone(int pos, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(pos)) {
                    audioItem = playlist.getItem(pos);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(type)),
                                Toast.LENGTH_LONG)
                                .show();
                    } else if (!canSetRingtone() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG)
                                .show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra(EXTRA_AUDIO_ITEM, audioItem);
                        intent.putExtra(EXTRA_AUDIO_FOLDER, playlist.folder);
                        intent.putExtra(EXTRA_RINGTONE_TYPE, type);
                        
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG)
                            .show();
                }
            } else {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG)
                        .show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(type)),
                    Toast.LENGTH_LONG)
                    .show();
        }
    }
    
    /**
     * Looked up lazily because the views may not exist when first needed and are cleared in
     * onStop.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }
    
    /**
     * Sets the activity list's current index, reads the item from the adapter so the index follows
     * the displayed order, then hands the list to the service with autoplay off and sends the play
     * action with that index. Without a bound service only the index changes.
     */
    private void playTrackAt(int pos) {
        if (playlist != null) {
            playlist.setCurrentIndex(pos);
        }
        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (playlistAdapter != null) {
            item = (AudioItem) playlistAdapter.getItem(pos);
        }
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, Audio629668.this, audioService.getClass());
                intent.putExtra(EXTRA_TRACK_INDEX, pos);
                startService(intent);
                // Clearing the cached title view makes updatePlaybackUi look it up again, and its
                // null check then replaces the title with the service's now-playing text.
                trackTitleView = null;
                
                // When not yet bound the play intent itself is used to bind, and
                // onServiceConnected refreshes the UI; when bound the UI is refreshed now.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, playbackServiceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlaybackUi();
                }
            }
        }
    }
    
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }
    
    /**
     * Yields "audio_event".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }
    
    /**
     * Maps the three RingtoneManager types to their labels; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeLabel(int type) {
        int id;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return getString(id);
    }
    
    /**
     * statusText is updated even when the view is missing, so the bundle and later title checks
     * always see the latest text.
     */
    private void setTrackTitle(String titleText) {
        statusText = titleText;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(titleText);
        }
    }
    
    /**
     * Registers a playlist built with the same path and the current shuffle and repeat modes as
     * the manager's current list, then asks the manager to expand it from the four resource arrays
     * and save it afterwards. Refresh progress stays on until PLAYLIST_EXPANDED or ERROR_EXPANDING
     * arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(PLAYLIST_ACTION_EXPAND, null, getApplicationContext(), Audio629668_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio629668/playlist_0";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = Audio629668.this.getClass().getName();
        Audio629668_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra(EXTRA_FILES_RES_ID, R.array.Audio629668_track_files);
        intent.putExtra(EXTRA_TITLES_RES_ID, R.array.Audio629668_track_titles);
        intent.putExtra(EXTRA_DESCRIPTIONS_RES_ID, R.array.Audio629668_track_descriptions);
        intent.putExtra(EXTRA_TRACK_TYPES_RES_ID, R.array.Audio629668_track_types);
        intent.putExtra(EXTRA_FILENAME, FILENAME_PLAYLIST);
        intent.putExtra(EXTRA_SAVE_AFTER_EXPANDING, true);
        startService(intent);
        showRefreshProgress();
    }
    
    /**
     * Creates the adapter the first time and otherwise swaps its list, then restores the saved
     * scroll position. With both a playlist and a service it consumes the one-shot autoplay the
     * same way onServiceConnected does; without them both flags stay set for onServiceConnected.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio629668));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListScroll();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Starts only when the service is stopped, or paused on a different list, so a
                // paused track of this same list is not restarted.
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!autoPlayPending) {
                    return;
                }
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrackAt(0);
                }
            }
            autoPlayPending = false;
        }
    }
    
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
    
    private SharedPreferences getPrefs() {
        return getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    }
    
    /**
     * loadRepeatModePref defaults to OFF when nothing was saved and is null only when no
     * preferences object exists, so the playlist, service and OFF fallbacks apply only in that
     * case. An unknown saved name makes valueOf throw IllegalArgumentException.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadRepeatModePref();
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
    
    /**
     * Same lookup order as getRepeatMode, with SEQUENTIAL as the default when nothing was saved.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadShuffleModePref();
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
    
    private Playlist.RepeatMode loadRepeatModePref() {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode repeatMode = null;
        
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(
                    prefs.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        }
        
        return repeatMode;
    }
    
    private Playlist.ShuffleMode loadShuffleModePref() {
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode shuffleMode = null;
        
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(
                    prefs.getString(PREF_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        
        return shuffleMode;
    }
    
    /**
     * Reads the index written by saveListState from the activity's own preferences; 0 scrolls to
     * the top.
     */
    private void restoreListScroll() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        int index = 0;
        if (prefs != null) {
            index = prefs.getInt(PREF_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }
    
    /**
     * Stores the first fully visible row, or 0 when none is fully visible, along with the list's
     * player state and current index. It is called from onPause and before a refresh.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(PREF_LIST_INDEX, index);
                    if (playlist != null) {
                        editor.putString(PREF_PLAYER_STATE, playlist.playerState.name());
                        editor.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }
    
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }
    
    /**
     * True whenever the service holds the same playlist as the activity, in any playback state,
     * not just while audio is playing.
     */
    private boolean isCurrentPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }
    
    /**
     * From API 23 the system write-settings grant is needed; older versions always return true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }
    
    /**
     * A missing TelephonyManager counts as capable; only PHONE_TYPE_NONE, a device without a phone
     * radio, returns false.
     */
    private boolean canSetRingtone() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }
    
    /**
     * Replaces the refresh item with a ProgressBar; before the menu exists it only sets
     * startProgressWhenReady, which onCreateOptionsMenu applies later.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, new ProgressBar(this));
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }
    
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        startProgressWhenReady = false;
    }
    
    /**
     * When the service is absent or holds another list, the controls are reset to a disabled "no
     * track" state and the list is redrawn; otherwise the seek bar, title, times and progress loop
     * follow the service and user seeks are wired up.
     */
    private void updatePlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isCurrentPlaylistPlaying()) {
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
                return;
            }
            
            seekBar.setEnabled(true);
            if (audioService.hasTrack()) {
                seekBar.setMax(audioService.getDuration());
                // The title is taken from the service only when the view was just cleared, none
                // was set, or it shows the no-track text, so a title set by broadcasts is kept.
                if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int pos = audioService.getCurrentPosition();
                if (pos != -1) {
                    seekBar.setProgress(pos);
                    String timeString = TimeFormatter.format(pos);
                    setCurrentTimeText(timeString);
                } else {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }
                int duration = audioService.getDuration();
                setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                
                // Starts the once-a-second progressRunnable loop, which stops by itself once
                // playback stops.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunnable, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }
            
            // A user drag seeks only while the service holds this list, but the time text follows
            // the thumb in every case.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser) {
                        if (audioService != null) {
                            if (isCurrentPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }
                            String timeString = TimeFormatter.format(progress);
                            setCurrentTimeText(timeString);
                        }
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }
    
    /**
     * The intent carries only the file name; the list itself is handed over through
     * setCurrentPlaylist just before the service starts.
     */
    private void savePlaylist() {
        Intent intent = new Intent(PLAYLIST_ACTION_SAVE, null, this, Audio629668_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, FILENAME_PLAYLIST);
        Audio629668_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }
    
    /**
     * Restores visibility so the time is not left hidden halfway through a blink.
     */
    private void stopBlinking() {
        if (blinkTask != null && currentTimeView != null) {
            blinkTask.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }
    
    // TrackClickListener
    @Override
    public final void onTrackClick(int i) {
        // A negative index, such as RecyclerView.NO_POSITION (-1), is ignored.
        if (i < 0) return;
        playTrackAt(i);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    // ContextMenuCreator
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int trackIndex) {
        // Each entry uses the track index as its item ID and the group as the action; track info
        // and the three cache entries need a non-null item, the cache entries also a cacheable
        // one.
        if (playlist == null || !playlist.isValidIndex(trackIndex)) {
            return;
        }
        AudioItem item = playlist.getItem(trackIndex);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(MENU_GROUP_TRACK_INFO, trackIndex, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry also needs a phone radio; notification and alarm entries do not.
        if (ringtoneEnabled && canSetRingtone()) {
            menu.add(MENU_GROUP_RINGTONE, trackIndex, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationSoundEnabled) {
            menu.add(MENU_GROUP_NOTIFICATION_SOUND, trackIndex, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmSoundEnabled) {
            menu.add(MENU_GROUP_ALARM_SOUND, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(MENU_GROUP_SHARE, trackIndex, 0, R.string.audio_context_menu_share);
        }
        if (item != null && item.isCacheable()) {
            menu.add(MENU_GROUP_DOWNLOAD, trackIndex, 0, R.string.audio_context_menu_download);
            menu.add(MENU_GROUP_CANCEL_DOWNLOAD, trackIndex, 0, R.string.audio_context_menu_cancel_download);
            menu.add(MENU_GROUP_DELETE_FROM_CACHE, trackIndex, 0, R.string.audio_context_menu_delete_from_cache);
        }
    }
    
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio629668_activity_title);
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
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    
    @Override
    protected boolean isDetailActivity() {
        return false;
    }
    
    @Override
    protected boolean isParentReachable() {
        // The navigation helper decides whether the parent screen can be reached, for the material
        // style.
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Back from the system write-settings screen: if the grant was given, the stored request
        // continues with the storage permission step; otherwise it is dropped.
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingPermissionType != -1) {
                    checkStoragePermission(pendingRequestCode, pendingPermissionType);
                }
            } else {
                pendingRequestCode = -1;
                pendingPermissionType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play and pause go to the service; prev and next go to the service only when it holds this
     * list, otherwise they move the activity list's cursor and redraw the highlight without
     * playing. Shuffle toggles between two states and repeat cycles through three.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        final int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // The activity's list is handed over first, so the play index refers to it; with
                // no list, index 0 is sent.
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra(Audio629668.EXTRA_TRACK_INDEX, playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra(Audio629668.EXTRA_PLAYER_TYPE, 0);
                startService(intent);
                
                getAnalyticsEventName();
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
            if (isCurrentPlaylistPlaying()) {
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
            if (isCurrentPlaylistPlaying()) {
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
            Playlist.ShuffleMode currentMode = getShuffleMode();
            if (currentMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with its own toast.
            Playlist.RepeatMode currentMode = getRepeatMode();
            switch (currentMode) {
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
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // The item ID is the track index stored by onCreateTrackContextMenu; -1 means the item did
        // not come from that menu, so it goes to the base class.
        int trackIndex = menuItem.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(menuItem);
        }
        switch (menuItem.getGroupId()) {
            // The three sound types follow the same chain: system write-settings grant first (API
            // 23 and up), then the storage permission, then setRingtone.
            case MENU_GROUP_RINGTONE:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        checkStoragePermission(REQUEST_RINGTONE, trackIndex);
                    } else {
                        requestSettingsPermission(REQUEST_RINGTONE, trackIndex);
                    }
                }
                break;
            case MENU_GROUP_NOTIFICATION_SOUND:
                if (notificationSoundEnabled) {
                    if (canWriteSettings()) {
                        checkStoragePermission(REQUEST_NOTIFICATION_SOUND, trackIndex);
                    } else {
                        requestSettingsPermission(REQUEST_NOTIFICATION_SOUND, trackIndex);
                    }
                }
                break;
            case MENU_GROUP_ALARM_SOUND:
                if (alarmSoundEnabled) {
                    if (canWriteSettings()) {
                        checkStoragePermission(REQUEST_ALARM_SOUND, trackIndex);
                    } else {
                        requestSettingsPermission(REQUEST_ALARM_SOUND, trackIndex);
                    }
                }
                break;
            // Stores the item and shows the progress dialog; onPrepareDialog starts the actual
            // lookup for pendingTrackInfoItem.
            case MENU_GROUP_TRACK_INFO: {
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        pendingTrackInfoItem = item;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            }
            case MENU_GROUP_SHARE: {
                if (shareEnabled) {
                    int errorId = R.string.error_no_playlist;
                    Intent intent = null;
                    if (this.playlist != null) {
                            AudioItem item = playlist.getItem(trackIndex);
                            if (item != null) {
                                // Share text comes from buildTrackDescription, falling back to the
                                // app name when it is empty.
                                String description = buildTrackDescription(item);
                                if (description.length() == 0) {
                                    description = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, description);
                            } else {
                            errorId = R.string.error_could_not_get_selected_item;
                            Toast.makeText(this, errorId, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, errorId, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            }
            case MENU_GROUP_PLAY:
            case MENU_GROUP_PLAY_FROM_BEGINNING:
                playTrackAt(trackIndex);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                
                break;
            case MENU_GROUP_PAUSE: {
                // Pause and stop act only on the track that is current in this list while the
                // service holds it; any other track is ignored.
                if (audioService != null && playlist != null
                        && isCurrentPlaylistPlaying() && playlist.isCurrentIndex(trackIndex)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                    
                }
                break;
            }
            case MENU_GROUP_STOP: {
                if (audioService != null && playlist != null
                        && isCurrentPlaylistPlaying() && playlist.isCurrentIndex(trackIndex)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                    
                }
                break;
            }
            // For the current track of this list the service seeks to 0 and the cache's stored
            // progress is reset; for another track only the stored progress is reset, which needs
            // a bound cache service. The list is redrawn only when something changed.
            case MENU_GROUP_START_AT_BEGINNING: {
                if (audioService != null && playlist != null) {
                    boolean invalidate = false;
                    if (isCurrentPlaylistPlaying() && playlist.isCurrentIndex(trackIndex)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUrl(trackIndex), 0);
                        }
                        invalidate = true;
                    } else {
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUrl(trackIndex), 0);
                            invalidate = true;
                        }
                    }
                    if (invalidate) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            case MENU_GROUP_CANCEL_DOWNLOAD: {
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.url);
                    }
                }
                break;
            }
            // Live streams and non-cacheable items are skipped; a bound cache service is called
            // directly, otherwise an intent starts the service with autoplay off.
            case MENU_GROUP_DOWNLOAD: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.startDownload(audioItem.url);
                        } else {
                            Intent intent = new Intent(INTENT_ACTION_CACHE_DOWNLOAD, null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra(EXTRA_FROM_URI, audioItem.url);
                            intent.putExtra(EXTRA_AUTOPLAY, false);
                            startService(intent);
                            
                        }
                    }
                }
                break;
            }
            case MENU_GROUP_DELETE_FROM_CACHE: {
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteFromCache(item.url);
                        } else {
                            Intent intent = new Intent(INTENT_ACTION_CACHE_DELETE, null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra(EXTRA_FROM_URI, item.url);
                            startService(intent);
                            
                        }
                    }
                }
                break;
            }
            // Builds a PLAY intent for AudioService carrying the track index, playlist id, the
            // manager's preference name, the title and a PendingIntent to reload the list, then
            // wraps it in a PendingIntent and hands it to the cache service with the download.
            case MENU_GROUP_AUTOPLAY: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        // Each PendingIntent gets its own code from RequestCodes.next(), since
                        // PendingIntents that differ only in extras would otherwise be treated as
                        // the same one.
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = this.playlist;
                        String titleText = audioItem.title;
                        Intent intent = new Intent(INTENT_ACTION_PLAY, null, this, AudioService.class);
                        intent.putExtra(Audio629668.EXTRA_TRACK_INDEX, trackIndex);
                        intent.putExtra(Audio629668.EXTRA_PLAYER_TYPE, 0);
                        if (currentPlaylist != null) {
                            intent.putExtra(Audio629668.EXTRA_PLAYLIST_ID, currentPlaylist.id);
                        }
                        intent.putExtra(Audio629668.EXTRA_PLAYLIST_MANAGER_PREFIX, Audio629668_PlaylistManager.getPreferencesName());
                        if (titleText != null && !titleText.isEmpty()) {
                            intent.putExtra(Audio629668.EXTRA_TITLE, titleText);
                        }
                        Intent loadIntent = Audio629668_PlaylistManager.createLoadIntent(this, FILENAME_PLAYLIST);
                        intent.putExtra(Audio629668.EXTRA_PLAYLIST_LOAD_INTENT,
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, intent, 0);
                        
                        if (autoplayIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.url, false, true, autoplayIntent);
                            } else {
                                Intent cacheIntent = new Intent(Audio629668.INTENT_ACTION_CACHE_DOWNLOAD, null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra(Audio629668.EXTRA_FROM_URI, audioItem.url);
                                cacheIntent.putExtra(Audio629668.EXTRA_AUTOPLAY, true);
                                cacheIntent.putExtra(Audio629668.EXTRA_AUTOPLAY_INTENT, autoplayIntent);
                                startService(cacheIntent);
                                
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected(menuItem);
        }
        return true;
    }

    @Override
    public void onCreate(final Bundle savedState) {
        // Setup order: inflate the control bar, wire button clicks, set up the recycler, restore
        // saved state, read the autoplay extras, start or build the playlist, then set volume
        // control, ads, rotation and colours.
        super.onCreate(savedState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio629668_activity_title);
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated view keeps the ID from its own layout.
            viewStub.setInflatedId(View.NO_ID);
            
            View inflated = viewStub.inflate();
            if (inflated == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        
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
        
        ImageButton button = null;
        
        button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        
        boolean savedShowingTrackInfo = false;
        boolean savedGettingItem = false;
        // appNameResId uses -1 to mean not resolved yet. It is read again when the share text falls
        // back to the app name.
        if (appNameResId == -1) {
            appNameResId = AppInfo.getAppNameResId(this);
        }
        // Restores the dialog and menu flags; the saved status text goes back on screen at once
        // through setTrackTitle.
        if (savedState != null) {
            savedShowingTrackInfo = savedState.getBoolean(KEY_SHOWING_TRACK_INFO);
            showingTrackInfo = savedShowingTrackInfo;
            lastBadHtml = savedState.getString(KEY_LAST_BAD_HTML);
            pendingTrackInfoItem = savedState.getParcelable(KEY_GETTING_TRACK_INFO);
            savedGettingItem = pendingTrackInfoItem != null;
            trackInfoTitle = savedState.getString(KEY_TRACK_INFO_TITLE);
            trackInfoAlbum = savedState.getString(KEY_TRACK_INFO_ALBUM);
            trackInfoArtist = savedState.getString(KEY_TRACK_INFO_ARTIST);
            trackInfoYear = savedState.getString(KEY_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedState.getString(KEY_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedState.getString(KEY_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedState.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedState.getString(KEY_STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedState.getBoolean(KEY_START_PROGRESS_WHEN_READY);
            needRefreshAction = savedState.getBoolean(KEY_NEED_REFRESH_ACTION);
            playlistIsExpandable = savedState.getBoolean(KEY_PLAYLIST_IS_EXPANDABLE);
        }
            
        boolean notRestoringActivity = false;
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra(EXTRA_AUTO_PLAY_TRACK, -1);
            notRestoringActivity = intent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
        }
        // Autoplay is requested only on a fresh launch: a rotation (saved state present) or a
        // launch from a notification leaves the current playback alone.
        autoPlayPending = savedState == null && !notRestoringActivity;
        
        // When the manager is already loading or expanding, no new request is made and its
        // broadcast delivers the result. Otherwise an expandable list is loaded from the saved
        // file and any other list is built at once from the four resource arrays.
        if (!Audio629668_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio629668_track_types, R.array.Audio629668_track_files);
            if (playlistIsExpandable) {
                needRefreshAction = true;
                // A maximum age of 0 is passed while track info is being restored, and 24 hours in
                // milliseconds otherwise.
                loadPlaylist(showingTrackInfo || savedShowingTrackInfo || savedGettingItem ? 0 : 24 * 60 * 60 * 1000);
            } else {
                Playlist.PlaylistExpander folderExpander = new Playlist.PlaylistExpander(this);
                folderExpander.path = "Audio629668/playlist_0";
                final Playlist.PlaylistExpander playlistExpander = folderExpander
                        .withResources(this,
                                R.array.Audio629668_track_files,
                                R.array.Audio629668_track_titles,
                                R.array.Audio629668_track_descriptions,
                                R.array.Audio629668_track_types);
                playlistExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
                playlistExpander.shuffleMode = getShuffleMode();
                playlistExpander.repeatMode = getRepeatMode();
                playlistExpander.ownerClassName = getClass().getName();
                playlist = playlistExpander.build();
                this.refreshPlaylistAdapter();
                
            }
        } else {
            if (savedState == null) {
                // On a fresh launch while the manager is busy, the refresh action is still decided
                // from the resource arrays, and progress is shown if an expand is running.
                playlistIsExpandable = needRefreshAction = Playlist.isExpandable(this, R.array.Audio629668_track_types, R.array.Audio629668_track_files);
            }
            if (Audio629668_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }
        
        // Hardware volume keys adjust the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            // Rotation is recorded once at creation.
            displayRotation = display.getRotation();
        }
        applyThemeColors(-1);
        
    }

    
    
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            
            // Managed dialogs are created once and cached; the content is filled in
            // onPrepareDialog. Closing with OK or cancel clears showingTrackInfo, so the dialog is
            // not restored after recreation.
            case DIALOG_TRACK_INFO: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });
                
                dialog = builder.create();
                break;
            }
            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog aborts the running lookup and removes the dialog,
                // so a later request builds a fresh one.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        
        // The share action is pinned to the toolbar with its icon when enabled and removed from
        // the menu otherwise.
        if (shareMenuVisible) {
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
        
        // The refresh item is kept only for an expandable list; a progress request made before the
        // menu existed is applied now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // Cancels any running info lookup and drops the item and service references as the
        // activity is torn down.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        
        pendingTrackInfoItem = null;
        audioService = null;
        
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // The scroll position is saved before the list is rebuilt, so restoreListScroll can
            // return to it.
            case R.id.refresh: {
                saveListState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;
            }
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                    
                    
                }
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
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
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.share: {
                String text = "";
                // Prefers the service's now-playing text, adding the URL for remote items; without
                // a current service track it describes the activity list's current item, and as a
                // last resort names the app.
                if (audioService != null && audioService.hasTrack()) {
                    String titleText = audioService.getNowPlayingText();
                    if (titleText != null && titleText.length() > 0 && !titleText.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, titleText);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        if (audioItem.isRemote()) {
                            if (text.length() > 0) {
                                text += " ";
                            }
                            text += audioItem.url;
                        }
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    text = buildTrackDescription(audioItem);
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                handled = true;
                break;
            }
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saves the scroll position each time the screen leaves the foreground.
        saveListState();
        retainedInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // For the info dialog each section of title, artist, album, year, stream and description
        // is filled when non-empty, and its heading, divider and text are hidden otherwise; the
        // title falls back to track_has_no_title.
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }
                    
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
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
                    
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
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
                    
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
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
                    
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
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
                    
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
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
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the saved scroll offset is applied after the
                                // description text has been laid out.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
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
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Runs each time the progress dialog is shown, so a pending item restored from the
            // bundle starts a fresh lookup.
            if (pendingTrackInfoItem != null) {
                final AudioItem audioItem = pendingTrackInfoItem;
                // A live stream whose URL equals lastBadHtml skips the download and shows the
                // dialog at once with empty metadata; otherwise StreamInfoTask2 fetches it.
                if (audioItem.type.isLiveStream()) {
                    if (hasNewHtml(audioItem.url)) {
                        pendingTrackInfoItem = audioItem;
                        StreamInfoTask2.DownloadListener streamTaskListener = new Audio629668TrackDownloadListener(this, audioItem);
                        StreamInfoTask2 streamTask = new StreamInfoTask2(streamTaskListener);
                        trackInfoTask = streamTask;
                        streamTask.execute(new String[]{audioItem.url});
                    } else {
                        showTrackInfo(audioItem, ShoutcastMetadata.empty());
                    }
                } else {
                    pendingTrackInfoItem = audioItem;
                    TrackInfoCallback localTaskListener = new Audio629668TrackInfoLoadedCallback(this, audioItem);
                    // Bundled assets are opened by file descriptor, others are read by
                    // StreamInfoTask from their URL.
                    if (audioItem.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(localTaskListener);
                        trackInfoTask = assetTask;
                        try {
                            String uri = audioItem.url;
                            String folder = playlist != null ? playlist.folder : null;
                            // A non-empty folder prefixes the asset path: folder music and URL
                            // a.mp3 give music/a.mp3.
                            if (folder != null && !"".equals(folder)) {
                                uri = folder + "/" + uri;
                            }
                            AssetFileDescriptor assetFd = getAssets().openFd(uri);
                            assetTask.execute(new AssetFileDescriptor[]{assetFd});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Audio629668ShowTrackInfoRunnable(this, audioItem));
                            }
                        }
                    } else {
                        StreamInfoTask localTask = new StreamInfoTask(localTaskListener);
                        trackInfoTask = localTask;
                        localTask.execute(new String[]{audioItem.url});
                    }
                }
            } else {
                // With no pending item there is nothing to look up, so an error runnable is posted
                // instead.
                if (handler != null) {
                    handler.post(new Audio629668TrackInfoErrorRunnable(this));
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entries matching the current shuffle and repeat modes each time the
        // menu opens; any repeat mode besides ONE_TRACK and ALL_TRACKS checks the off entry.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                Playlist.ShuffleMode currentMode = getShuffleMode();
                MenuItem item = shuffleMenu.findItem(currentMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode currentMode = getRepeatMode();
                int itemId = R.id.repeat_mode_off;
                switch (currentMode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem item = repeatMenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // On a grant the ringtone is set for the stored track position; a refusal does nothing.
        // The pending values are cleared after any result, including codes passed to the base
        // class.
        switch (requestCode) {
            case REQUEST_RINGTONE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case REQUEST_NOTIFICATION_SOUND: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case REQUEST_ALARM_SOUND: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionType, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        pendingRequestCode = -1;
        pendingPermissionType = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // For an expandable list the manager's last status decides the refresh: EXPANDED expands
        // again from resources, SAVED reloads the saved file with a 24-hour maximum age.
        if (playlistIsExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio629668_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000);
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

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being kept across a configuration change.
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The pending item is saved only when non-null, so onCreate reads a null parcelable when
        // no lookup was running.
        if (pendingTrackInfoItem != null) {
            outState.putParcelable(KEY_GETTING_TRACK_INFO, pendingTrackInfoItem);
        }
        outState.putString(KEY_LAST_BAD_HTML, lastBadHtml);
        outState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is read live from the dialog's view, so the restored dialog reopens at
        // the same place.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(KEY_START_PROGRESS_WHEN_READY, startProgressWhenReady);
        outState.putBoolean(KEY_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(KEY_PLAYLIST_IS_EXPANDABLE, playlistIsExpandable);
        outState.putString(KEY_STATUS_TEXT, statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The player type is re-read from preferences on every start.
        playerType = PodcastPreferences.getPlayerType(this);
        // Binding uses the START action; serviceBinding blocks a second bind until
        // onServiceConnected or onStop resets the state.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent startIntent = new Intent(INTENT_ACTION_START, null, this, AudioService.class);
            startIntent.putExtra(EXTRA_PLAYER_TYPE, 0);
            bindService(startIntent, playbackServiceConnection, Context.BIND_AUTO_CREATE);
            
        }

        
        // Each receiver is created and registered only when its field is null; onStop unregisters
        // it and nulls the field, so starts and stops stay paired.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter(BROADCAST_STATE_CHANGED);
            filter.addAction(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
            filter.addAction(BROADCAST_POSITION_CHANGED);
            filter.addAction(BROADCAST_TRACK_CHANGED);
            filter.addAction(BROADCAST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
            
            
        }
        
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(BROADCAST_RINGTONE_SET);
            filter.addAction(BROADCAST_RINGTONE_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(BROADCAST_PLAYLIST_LOADED);
            filter.addAction(BROADCAST_PLAYLIST_NOT_LOADED);
            filter.addAction(BROADCAST_PLAYLIST_SAVED);
            filter.addAction(BROADCAST_PLAYLIST_EXPANDED);
            filter.addAction(BROADCAST_PLAYLIST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // The cache service is rebound on each start because onStop unbinds it.
        if (!cacheServiceBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioCacheServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.rentafen.fayrouz.fai_rouz.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.rentafen.fayrouz.fai_rouz.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.rentafen.fayrouz.fai_rouz.AudioCache.broadcast.DELETED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
        }
        // If the service is not connected yet this shows the "no track" state; onServiceConnected
        // refreshes again once it binds.
        updatePlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        // The list is saved unless the manager is already saving or expanding, so two writes of
        // the same file are not started at once.
        if (playlistIsExpandable) {
            if (!Audio629668_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        
        // Unbinding here means audioService must not be used for control until the next
        // onServiceConnected; the flags are reset so onStart binds again.
        if (serviceBound) {
            unbindService(playbackServiceConnection);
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
        if (audioCacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }
        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
        }
        // Cached views are dropped so the next start looks them up again.
        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int navigationBarColor, int tabColor) {
        // A swatch colour also paints the control bar's background; -1 keeps the existing
        // background, and the tab colour then drives applyThemeColors.
        if (navigationBarColor != -1) {
            toolbarColor = navigationBarColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        
        applyThemeColors(tabColor);
        
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // Supplies the audio screen layout.
        setContentView(R.layout.audio_main);
    }

    
    
    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {}
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts about a list other than this activity's are ignored entirely.
            if (!isCurrentPlaylistPlaying()) {
                return;
            }
            
            if (BROADCAST_STATE_CHANGED.equals(action)) {
                String value = intent.getStringExtra(EXTRA_STATE);
                intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
                // valueOf throws IllegalArgumentException for a missing or unknown state name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(value);
                switch (state) {
                    // Preparing shows the new title and the pause button, resets the time and
                    // stops blinking; Playing refreshes everything; Paused starts the blink;
                    // Stopped resets the bar and blanks a real title.
                    case Preparing: {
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
                    }
                    case Playing: {
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    }
                    case Paused: {
                        updatePlayPauseButtons(false);
                        if (blinkTask != null) {
                            blinkTask.start();
                        }
                        break;
                    }
                    case Stopped: {
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                }
                // Every state change redraws the list so the row highlight follows playback.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                
                
            } else if (BROADCAST_POSITION_CHANGED.equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra(EXTRA_SEEK_POSITION, 0);
                    seekBar.setProgress(position);
                    String timeString = TimeFormatter.format(position);
                    setCurrentTimeText(timeString);
                }
            } else if (BROADCAST_NOW_PLAYING_TEXT_CHANGED.equals(action)) {
                String titleText = intent.getStringExtra(EXTRA_NOW_PLAYING_TEXT);
                // Empty text shows the no-track string; with the service stopped and a real title
                // on screen, non-empty text blanks the title instead.
                if (titleText == null || titleText.length() == 0) {
                    titleText = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            titleText = "";
                        }
                    }
                }
                setTrackTitle(titleText);
                
            } else if (BROADCAST_TRACK_CHANGED.equals(action)) {
                
            } else if (BROADCAST_ERROR.equals(action)) {
                // A playback error message replaces the track title.
                String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }
    
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any cache status, download or delete broadcast redraws the list so each row shows
            // its current cache state.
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
            if (BROADCAST_RINGTONE_SET.equals(action)) {
            } else if (BROADCAST_RINGTONE_ERROR.equals(action)) {
            }
        }
    }
    
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BROADCAST_PLAYLIST_LOADED.equals(action)) {
                // sync has to be computed before playlist is replaced, because it compares the
                // service's list with the old activity list: true when the service has no list or
                // already holds the same playlist.
                boolean sync = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio629668_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    // The new list takes the saved shuffle and repeat modes, is merged into the
                    // service, shown, and saved again; if sync was true the service is then
                    // pointed at it directly.
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    
                    mergePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    savePlaylist();
                    if (sync) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updatePlaybackUi();
                    // A paused service on this list restarts the blink, as onServiceConnected
                    // does.
                    if (audioService != null && isCurrentPlaylistPlaying() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTask != null) {
                            blinkTask.start();
                        }
                    }
                }

            } else if (BROADCAST_PLAYLIST_NOT_LOADED.equals(action)) {
                // No saved list was available, so it is rebuilt from the resource arrays.
                expandPlaylist();
            } else if (BROADCAST_PLAYLIST_EXPANDED.equals(action)) {
                // Same as the loaded case, without the save and UI refresh, and the refresh
                // progress is hidden whether or not a list arrived.
                boolean sync = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio629668_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    
                    mergePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (sync) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                hideRefreshProgress();

            } else if (BROADCAST_PLAYLIST_SAVED.equals(action)) {
            } else if (BROADCAST_PLAYLIST_ERROR.equals(action)) {
                String statusCode = intent.getStringExtra(EXTRA_STATUS);
                if (statusCode != null) {
                    // valueOf throws for an unknown status name; only ERROR_EXPANDING has a
                    // reaction, which ends the refresh progress.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusCode);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            hideRefreshProgress();
                            break;
                        }
                    }
                }
            }
        }
    }
    
    // Reconciles the cache service's per-track state with the playlist and the current playback.
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute; doInBackground reads the activity's fields from the
         * background thread.
         */
        Audio629668 activity;

        
        @Override
        protected final Object doInBackground(Object[] objects) {
            boolean changed = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                // Storage availability decides whether a file counts as cached, and the download
                // setting decides whether queued items start.
                boolean cacheSetting = NetworkUtils.isStorageAvailable();
                boolean downloadSetting = NetworkUtils.isDownloadAllowed();
                if (activity.audioService != null) {
                    boolean isPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service holds another list a placeholder item stands in, so no row
                    // is treated as current.
                    AudioItem currentItem = isPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    String filename;
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            filename = audioItem.url;
                            boolean current = audioItem.isSameTrack(currentItem);
                            if (activity.audioCacheService.contains(filename)) {
                                CacheItem item = activity.audioCacheService.getItem(filename);
                                // An item marked downloaded whose file is gone, or whose storage
                                // is unavailable, loses the flag; an item in DOWNLOADED state
                                // without the flag gains it if the file exists and drops back to
                                // NONE if not.
                                if (item.downloaded) {
                                    boolean cached = cacheSetting && activity.isCached(item.fileName);
                                    if (!cached) {
                                        activity.audioCacheService.setDownloaded(filename, cached);
                                        changed = true;
                                    }
                                } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean cached = cacheSetting && activity.isCached(item.fileName);
                                    if (cached) {
                                        activity.audioCacheService.setDownloaded(filename, cached);
                                    } else {
                                        activity.audioCacheService.setState(filename, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState cacheState = item.state;
                                // Queued items start downloading only when downloads are allowed
                                // and the track is cacheable and not a live stream.
                                if (downloadSetting && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService.startDownload(audioItem.url);
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                    if (!isPlaying || !current) {
                                        activity.audioCacheService.setState(filename, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            if (!isPlaying || !current) {
                            } else {
                                // The current track's state follows the service: STREAMING or
                                // PLAYING while playing, PAUSED while paused, unchanged otherwise.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setState(filename, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setState(filename, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setState(filename, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a playback service only the file-existence checks run; playing
                    // states are left as they are.
                    int size = activity.playlist.size();
                    String filename;
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            filename = audioItem.url;
                            if (activity.audioCacheService.contains(filename)) {
                                CacheItem item = activity.audioCacheService.getItem(filename);
                                if (item.downloaded) {
                                    boolean cached = cacheSetting && activity.isCached(item.fileName);
                                    if (!cached) {
                                        activity.audioCacheService.setDownloaded(filename, cached);
                                        changed = true;
                                    }
                                } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean cached = cacheSetting && activity.isCached(item.fileName);
                                    if (cached) {
                                        activity.audioCacheService.setDownloaded(filename, cached);
                                    } else {
                                        activity.audioCacheService.setState(filename, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }
            return changed;
        }

        
        @Override
        protected final void onCancelled() {
        }

        
        @Override
        protected final void onPostExecute(Object obj) {
            Boolean bool = (Boolean)(obj);
            // The list is redrawn only when a state changed and the task was not cancelled.
            if (!isCancelled() && bool.booleanValue() && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
