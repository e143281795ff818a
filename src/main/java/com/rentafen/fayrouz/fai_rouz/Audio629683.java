/*
 * Shows one audio playlist as a scrolling list under a player bar, and drives a bound AudioService
 * with intents while redrawing the bar and rows from the local broadcasts that service sends back.
 * A static playlist is built straight from resource arrays. An expandable one comes from
 * Audio629683_PlaylistManager, which loads, expands and saves it on request, hands the result over
 * through its static current playlist and announces it by a local broadcast. A bound
 * AudioCacheService downloads, deletes and rewinds cached copies of tracks chosen from a per-row
 * context menu, which also offers track info, sharing and setting a track as ringtone,
 * notification or alarm sound. The set-as actions pass through a write-settings screen and a
 * storage permission request, with the pending kind and row kept in two fields across those round
 * trips. Services are bound and receivers registered in onStart and released in onStop, while the
 * shuffle and repeat modes persist by name in shared preferences.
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
 * Serves as the click listener for the player bar buttons, as the row tap listener and as the
 * builder of each row's context menu; refreshList creates the PlaylistAdapter with this activity
 * passed three times.
 */
public class Audio629683 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener
{

    private static boolean enabled = true;

    /**
     * Static, so one helper serves every instance of the activity; in this class only
     * isParentReachable uses it.
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();
    /**
     * Request code for the system write-settings screen opened by requestWriteSettingsPermission,
     * matched in onActivityResult. Its value lies outside 1 to 3, so it cannot be mistaken for the
     * storage permission codes that also pick the sound kind.
     */
    final static int REQUEST_CODE_WRITE_SETTINGS_PERMISSION = 50;
    /**
     * These three codes have two jobs. They are the permission request codes, and they also choose
     * the sound kind. getSetTypeLabel shows those as ringtone, notification sound and alarm sound.
     */
    final static int REQUEST_CODE_RINGTONE_PERMISSION = 1;
    final static int REQUEST_CODE_NOTIFICATION_PERMISSION = 2;
    final static int REQUEST_CODE_ALARM_PERMISSION = 3;
    private static final String SHARE_ACTIVITY_TYPE = "Audio";
    /**
     * Group ids select the action, while each menu item's id carries the adapter row.
     * onContextItemSelected switches on the group and reads the row back from the item id, so
     * group ids must stay distinct from one another.
     */
    private static final int CONTEXT_MENU_GROUP_RINGTONE = 1;
    private static final int CONTEXT_MENU_GROUP_NOTIFICATION_SOUND = 2;
    private static final int CONTEXT_MENU_GROUP_ALARM_SOUND = 3;
    private static final int CONTEXT_MENU_GROUP_SHARE = 4;
    private static final int CONTEXT_MENU_GROUP_TRACK_INFO = 6;
    private static final int CONTEXT_MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int CONTEXT_MENU_GROUP_DOWNLOAD = 12;
    private static final int CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_MENU_GROUP_PLAY = 14;
    private static final int CONTEXT_MENU_GROUP_STREAM = 15;
    private static final int CONTEXT_MENU_GROUP_PAUSE = 16;
    private static final int CONTEXT_MENU_GROUP_STOP = 17;
    private static final int CONTEXT_MENU_GROUP_CLEAR_POSITION = 18;
    private static final int CONTEXT_MENU_GROUP_DELETE_DOWNLOAD = 19;

    /**
     * Ids for the managed dialogs built in onCreateDialog and filled in onPrepareDialog: the info
     * dialog itself, and the indeterminate progress dialog shown while the info is fetched.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Shared preferences file that holds only the shuffle and repeat mode names. The scroll row
     * and player state go to getPreferences instead, a separate file private to this activity.
     */
    private static final String PREFS_NAME = "com.rentafen.fayrouz.fai_rouz.AudioActivity";
    private static final String PREF_SHUFFLE_MODE = "PLAYLIST_MODE";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
    /**
     * File name the playlist manager uses for this list on load, expand and save, and the name
     * given to the reload intent built for download-and-play.
     */
    private static final String PLAYLIST_FILENAME = "Audio629683_playlist.json";
    /**
     * Assigned as the path of each PlaylistExpander built here, both for the static playlist and
     * for the list published before an expand.
     */
    private static final String PLAYLIST_KEY = "Audio629683/playlist_15";
    /**
     * Names handed to the cache service when it connects: selectCache takes CACHE_FILE_NAME, then
     * mergeCache takes CACHE_LIST_FILE_NAME.
     */
    private static final String CACHE_FILE_NAME = "audio_cache.dat";
    private static final String CACHE_LIST_FILE_NAME = "Audio629683_cache.dat";

    /**
     * Keys inside getPreferences. saveScrollPosition writes the first fully visible row, which
     * restoreScrollPosition reads, plus the playlist's player state name and current index.
     */
    private static final String EXTRA_LIST_INDEX = "listIndex";
    private static final String EXTRA_PLAYER_STATE = "playerState";
    private static final String EXTRA_CURRENT_TRACK =  "currentTrack";
    /**
     * Extra keys exchanged with AudioService, AudioCacheService and the playlist manager. Each
     * must equal the key the receiving side reads, so renaming one here breaks that exchange.
     */
    private static final String EXTRA_PLAYER_TYPE = "com.rentafen.fayrouz.fai_rouz.extra.PLAYER_TYPE";
    private static final String EXTRA_PLAYLIST_ID = "com.rentafen.fayrouz.fai_rouz.extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_MANAGER_PREFIX = "com.rentafen.fayrouz.fai_rouz.extra.PLAYLIST_MANAGER_PREFIX";
    private static final String EXTRA_TRACK_INDEX = "com.rentafen.fayrouz.fai_rouz.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.rentafen.fayrouz.fai_rouz.extra.PLAYLIST_LOAD_INTENT";
    private static final String EXTRA_TRACK_TITLE = "com.rentafen.fayrouz.fai_rouz.extra.TITLE";
    private static final String EXTRA_ERROR_MESSAGE = "com.rentafen.fayrouz.fai_rouz.extra.ERROR_MESSAGE";
    private static final String EXTRA_STATE = "com.rentafen.fayrouz.fai_rouz.extra.STATE";
    private static final String EXTRA_SEEK_POSITION = "com.rentafen.fayrouz.fai_rouz.extra.SEEK_POSITION";
    private static final String EXTRA_NOW_PLAYING_TEXT = "com.rentafen.fayrouz.fai_rouz.extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_FROM_URI = "com.rentafen.fayrouz.fai_rouz.extra.FROM_URI";
    private static final String EXTRA_AUTOPLAY = "com.rentafen.fayrouz.fai_rouz.extra.AUTOPLAY";
    private static final String EXTRA_AUTOPLAY_INTENT = "com.rentafen.fayrouz.fai_rouz.extra.AUTOPLAY_INTENT";

    /**
     * Intent actions for AudioService (start, used when binding, and play) and for
     * AudioCacheService (download and delete, used when the cache service is not bound).
     */
    private static final String ACTION_AUDIO_START = "com.rentafen.fayrouz.fai_rouz.audio.action.START";
    private static final String ACTION_AUDIO_PLAY = "com.rentafen.fayrouz.fai_rouz.audio.action.PLAY";
    private static final String ACTION_CACHE_DOWNLOAD = "com.rentafen.fayrouz.fai_rouz.AudioCache.action.DOWNLOAD";
    private static final String ACTION_CACHE_DELETE = "com.rentafen.fayrouz.fai_rouz.AudioCache.action.DELETE";

    /**
     * Actions understood by Audio629683_PlaylistManager, followed by the extra keys for the file
     * name, the cache age in milliseconds, the four resource array ids, the save-after-expand flag
     * and the status name.
     */
    private static final String ACTION_PLAYLIST_LOAD = "com.rentafen.fayrouz.fai_rouz.Audio629683.PlaylistManager.action.LOAD";
    private static final String ACTION_PLAYLIST_EXPAND = "com.rentafen.fayrouz.fai_rouz.Audio629683.PlaylistManager.action.EXPAND";
    private static final String ACTION_PLAYLIST_SAVE = "com.rentafen.fayrouz.fai_rouz.Audio629683.PlaylistManager.action.SAVE";
    private static final String PLAYLIST_MANAGER_FILENAME = "com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.FILENAME";
    private static final String PLAYLIST_MANAGER_MAX_AGE = "com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String PLAYLIST_MANAGER_FILES_RES_ID = "com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.FILES_RES_ID";
    private static final String PLAYLIST_MANAGER_TITLES_RES_ID = "com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.TITLES_RES_ID";
    private static final String PLAYLIST_MANAGER_DESCRIPTIONS_RES_ID = "com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String PLAYLIST_MANAGER_TRACK_TYPES_RES_ID = "com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String PLAYLIST_MANAGER_SAVE_AFTER_EXPANDING = "com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String PLAYLIST_MANAGER_STATUS = "com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.STATUS";

    /**
     * Local broadcasts from the playlist manager, all handled by PlaylistManagerReceiver once
     * onStart registers it.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = "com.rentafen.fayrouz.fai_rouz.Audio629683.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.rentafen.fayrouz.fai_rouz.Audio629683.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.rentafen.fayrouz.fai_rouz.Audio629683.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.rentafen.fayrouz.fai_rouz.Audio629683.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_ERROR = "com.rentafen.fayrouz.fai_rouz.Audio629683.PlaylistManager.broadcast.ERROR";

    /**
     * SetRingtoneService takes the item, the playlist folder and the RingtoneManager type through
     * the three extras; its two broadcasts reach SetRingtoneReceiver, which takes no action on
     * either.
     */
    private static final String BROADCAST_RINGTONE_SET = "com.rentafen.fayrouz.fai_rouz.SetRingtoneService.RINGTONE_SET";
    private static final String BROADCAST_RINGTONE_ERROR = "com.rentafen.fayrouz.fai_rouz.SetRingtoneService.ERROR";
    private static final String RINGTONE_EXTRA_AUDIO_ITEM = "com.rentafen.fayrouz.fai_rouz.SetRingtoneService.AUDIO_ITEM";
    private static final String RINGTONE_EXTRA_AUDIO_FOLDER = "com.rentafen.fayrouz.fai_rouz.SetRingtoneService.AUDIO_FOLDER";
    private static final String RINGTONE_EXTRA_TYPE = "com.rentafen.fayrouz.fai_rouz.SetRingtoneService.RINGTONE_TYPE";

    /**
     * Keys for onSaveInstanceState and onCreate. GETTING_TRACK_INFO holds the item whose info was
     * being fetched, and the track info keys hold the texts and scroll offset of an open info
     * dialog.
     */
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String LAST_ERROR_HTML = "LastBad7Html";
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String START_PROGRESS_AFTER_ACTION_READY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATUS_TEXT = "StatusText";

    /**
     * Player broadcasts handled by AudioServiceReceiver, which drops them whenever the service
     * holds a different playlist.
     */
    private static final String BROADCAST_STATE_CHANGED = "com.rentafen.fayrouz.fai_rouz.broadcast.STATE_CHANGED";

    private static final String BROADCAST_POSITION_CHANGED = "com.rentafen.fayrouz.fai_rouz.broadcast.POSITION_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = "com.rentafen.fayrouz.fai_rouz.broadcast.TRACK_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.rentafen.fayrouz.fai_rouz.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_ERROR = "com.rentafen.fayrouz.fai_rouz.broadcast.ERROR";

    /**
     * Resolved once in onCreate through AppInfo, with -1 meaning not resolved yet. It supplies the
     * app name that becomes the share text when a track yields none.
     */
    int appNameResId = -1;

    /**
     * With pendingRequestType, remembers a set-as request while permission screens and dialogs are
     * open. The code is 1, 2 or 3 and picks the sound kind, while pendingRequestType, despite its
     * name, holds the list row. Both return to -1 after each outcome, and onActivityResult retries
     * only when both differ from -1.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestType = -1;

    /**
     * Read again from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One Toast object that showToast reuses: each new message replaces the text of the same
     * object before show is called again.
     */
    private Toast toast = null;

    /**
     * Colors for the player bar. applyToolbarTheme may replace accentColor and tintColor in
     * onCreate, and again when onToolbarSwatchReady supplies a text color. accentColor marks
     * active controls and tintColor the inactive mode indicators.
     */
    private int toolbarColor;
    private int accentColor = -536870913;
    private int tintColor = -536870913;

    /**
     * The activity's playlist. It is null until the static build in onCreate or a manager
     * broadcast sets it, and it may later be swapped for the service's own object when the
     * connection arrives.
     */
    private Playlist playlist;

    /**
     * Last text written to the title, kept so a recreated activity can show it again. It is also
     * compared with the no_track text to decide whether the service's text may replace it.
     */
    private String statusText;

    /**
     * Taken from the binder when the connection arrives and set back to null only in onDestroy.
     * Between onStop and the next connection it still refers to the service from the previous
     * binding.
     */
    private AudioService audioService;
    /**
     * Set before bindService, so onStart does not bind again while a connection is pending; onStop
     * clears it together with serviceBound.
     */
    private boolean bindRequested = false;
    private boolean serviceBound = false;
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder is cast to ServiceBinder, and serviceRef.get() may yield null, which is
            // why each later step tests audioService again.
            ServiceBinder binder = (ServiceBinder)service;
            audioService = (AudioService)binder.serviceRef.get();
            serviceBound = true;
            // The bar is drawn before the playlists are reconciled. On a first connection the
            // service has no playlist yet, so isPlayingThisPlaylist is false and the bar shows the
            // idle state.
            updatePlayerUi();

            // A service paused on this playlist makes the current time blink, as the Paused
            // broadcast does in AudioServiceReceiver.
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            // Get the player state and update the playlist
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no playlist, or an empty one, receives this list with its own
                // autoplay off. Only the pending autoplay handled below can then start a track.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // Send playlist to service
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    // Copy the modified service playlist to the main playlist
                    playlist = servicePlaylist;

                    // The activity now holds the service's own playlist object, so the current
                    // index and player state the rows show are the service's. Autoplay in the
                    // service stays off.
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);

                    // The adapter is pointed at that same object, so the rows redraw from it.
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // An explicit "AutoPlayTrack" from the launch intent wins over the plain pending
                // auto-play, which starts at track 0. Both are cleared once used, so a later
                // rebind does not start playback again. refreshList consumes the same two flags,
                // and whichever of the two first sees both a playlist and a bound service acts on
                // them.
                // As in refreshList, playback starts only when the service is stopped, or paused on
                // a different playlist.
                boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                // Traced cases: a stopped service gives true, and a service paused on another list
                // gives true. A service paused on this list gives false, which keeps the user's
                // paused place, and a playing service gives false.
                boolean startAllowed = audioService.isStopped() || (audioService.isPaused() && !sameList);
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

            // Init the loop mode icons
            updateModeIcons();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    AudioCacheService cacheService;
    private boolean cacheBound = false;
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            cacheService = (AudioCacheService)binder.serviceRef.get();
            cacheBound = true;

            // Tell the cache service our name for cache files
            cacheService.selectCache(CACHE_FILE_NAME);
            // mergeCache runs after selectCache, so CACHE_FILE_NAME is already chosen when the
            // list file is merged.
            cacheService.mergeCache(CACHE_LIST_FILE_NAME);
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            pendingLoader = null;
        }
    };

    /**
     * Taken in onCreate. Each receiver here is registered on it in onStart and unregistered in
     * onStop, so only broadcasts sent within this app's process reach them.
     */
    private LocalBroadcastManager broadcastManager;
    private SeekBar seekBar;
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Each receiver is created and registered in onStart only while its field is null, and
     * unregistered and nulled in onStop. A start therefore never registers the same receiver
     * twice.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheServiceReceiver cacheReceiver;

    /**
     * Set in onCreate, before onStart registers the receivers that read its adapter.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Requests that track 0 starts once a playlist and a bound service are both present; an
     * autoPlayTrack of 0 or more takes its place.
     */
    private boolean autoPlayPending;
    /**
     * Decides in onCreateOptionsMenu whether the refresh item stays. It is true only for an
     * expandable playlist and survives recreation in the saved state.
     */
    private boolean needRefresh;
    private MenuItem refreshMenuItem;
    /**
     * Records that a refresh spinner was requested before the options menu existed;
     * onCreateOptionsMenu replays it through showRefreshMenu.
     */
    private boolean progressPending;

    /**
     * Row requested by the "AutoPlayTrack" launch extra, or -1 for none; reset to -1 once
     * consumed, whether or not it played.
     */
    private int autoPlayTrack = -1;

    /**
     * The running track-info task. Cancelling the progress dialog cancels it, onDestroy cancels it
     * too, and showTrackInfo clears the reference.
     */
    TrackInfoTask currentTask;
    private PlaylistLoader pendingLoader;
    /**
     * Item whose info dialog is being prepared. onPrepareDialog reads it to start the fetch, and
     * onSaveInstanceState stores it so that a recreated activity knows a fetch was under way.
     */
    AudioItem pendingItem;
    /**
     * Compared by isNewErrorPage with an item's url. Declared volatile, so a value written on one
     * thread is seen by the others.
     */
    volatile String lastErrorHtml;
    /**
     * True while the info dialog is open; its OK button and cancel reset it, and onCreate reads
     * the restored value to ask the manager for a zero cache age.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll of the info dialog's text, captured in onSaveInstanceState and reapplied by
     * onPrepareDialog after layout.
     */
    int trackInfoScrollY;
    private CacheSyncTask cacheTask;
    /**
     * Content view of the info dialog, inflated in onCreateDialog and searched by onPrepareDialog
     * and onSaveInstanceState.
     */
    private View trackInfoView;

    /**
     * Texts for the info dialog, written by showTrackInfo and kept in the saved state, so
     * onPrepareDialog can refill a dialog the system recreates after a configuration change.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Whether the playlist comes from the playlist manager rather than straight from the
     * resources; it gates saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Set when the system retains state for a configuration change, and cleared again in onPause.
     */
    private boolean retainingConfig;

    /**
     * Switches for the per-row context menu entries; onContextItemSelected checks each switch
     * again when its entry is chosen.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * When false, onCreateOptionsMenu removes the share item.
     */
    private boolean shareMenuShown = true;
    /**
     * Phase of the blink: the next tick shows the time when this is true and hides it when false.
     */
    private boolean statusVisible = false;
    /**
     * Created with the default constructor during construction on the main thread, so runnables
     * posted to it run on the UI thread; task callbacks use it to move dialog work there.
     */
    private final Handler handler = new Handler();

    // Toggles the current time display while playback is paused
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public void run() {
            // Does nothing until setCurrentTime has found the view. Example: with statusVisible
            // false, a tick hides the time and flips the flag to true, and the next tick shows it
            // again.
            if (currentTimeView != null) {
                if (statusVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                statusVisible = !statusVisible;
            }
        }
    });

    /**
     * Polls the service once every 1000 ms while it plays. Each run reschedules itself only while
     * the service still plays, so the loop ends by itself after a pause or stop, and
     * updatePlayerUi starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
         public void run() {
             if (audioService == null) {
                 return;
             }
             if (seekBar != null) {
                 int position = audioService.getCurrentPosition();
                 // A position of -1 means the service has none. The bar then gets -1, which
                 // ProgressBar clamps to its minimum, and the label reads 0:00.
                 if (position != -1) {
                     seekBar.setProgress(position);
                     setCurrentTime(TimeFormatter.format(position));
                 } else {
                     seekBar.setProgress(position);
                     setCurrentTime("0:00");
                 }
                 if (audioService.isPlaying()) {
                     seekBar.postDelayed(progressUpdater, 1000);
                 }
             }
        }
    };

    /**
     * Display rotation, read once in onCreate.
     */
    private int rotation = -1;

    /**
     * Builds the "listening to" share text: the title, then artist, album and year in parentheses,
     * then the url for remote items. Examples: title Song, artist A and year 1999 give "Song (A,
     * 1999)", a title alone gives "Song", and no title gives the url alone. A null item still
     * returns the formatted resource with an empty argument.
     */
    private String describeTrack(AudioItem item) {
        String trackText = "";

        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean haveArtist = (artist != null && artist.length() > 0);
                boolean haveAlbum = (album != null && album.length() > 0);
                boolean haveYear = (year != null && year.length() > 0);

                // Parentheses appear only when at least one of artist, album and year is
                // non-empty.
                if (haveArtist || haveAlbum || haveYear) {
                    trackText = title + " (";
                    if (haveArtist) {
                        trackText += artist;
                        if (haveAlbum) {
                            trackText += ", " + album;
                        }
                        if (haveYear) {
                            trackText += ", " + year;
                        }
                    } else {
                        // Without an artist the text starts with the album: album B and year 1999
                        // give "Song (B, 1999)", while a year alone gives "Song (1999)".
                        if (haveAlbum) {
                            trackText += album;
                            if (haveYear) {
                                trackText += ", " + year;
                            }
                        } else if (haveYear) {
                            trackText += year;
                        }
                    }
                    trackText += ")";
                } else {
                    trackText = title;
                }
                // Remote items get their url appended after a single space, after any
                // parenthesised part.
                if (item.isRemote()) {
                    if (trackText.length() > 0)
                        trackText += " ";
                    trackText += item.url;
                }
            } else {
                // With no title, any artist, album or year is ignored and only a non-empty url is
                // used.
                String fileDescription = item.url;
                if (fileDescription != null && fileDescription.length() > 0)
                    trackText = item.url;
            }
        }
        return getString(R.string.listening_to, trackText);
    }

    /**
     * Stores the request, then either acts at once or asks for storage permission. When permission
     * is missing and a rationale is due, a confirm dialog comes first; otherwise the system
     * request goes out with requestCode and onRequestPermissionsResult completes it. With
     * permission already held, the sound is set here and the pending pair cleared.
     */
    private void requestSetAsType(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingRequestType = position;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Uses the stored code rather than the parameter, so the
                                        // permission result comes back under the sound kind kept
                                        // in pendingRequestCode.
                                        ActivityCompat.requestPermissions(Audio629683.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // Cancel, any other button and a dismissal all drop the
                                        // pending request.
                                        pendingRequestCode = -1;
                                        pendingRequestType = -1;
                                        break;

                                    default:
                                        pendingRequestCode = -1;
                                        pendingRequestType = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingRequestType = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Maps each code to its RingtoneManager type: 1 to ringtone, 2 to notification and 3
            // to alarm. Any other code sets nothing but still clears the pending pair below.
            switch(requestCode) {
                case REQUEST_CODE_RINGTONE_PERMISSION:
                    setAsRingtoneType(position, RingtoneManager.TYPE_RINGTONE);
                    break;

                case REQUEST_CODE_NOTIFICATION_PERMISSION:
                    setAsRingtoneType(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case REQUEST_CODE_ALARM_PERMISSION:
                    setAsRingtoneType(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingRequestType = -1;
        }
    }

    /**
     * Completes a storage permission request made by requestSetAsType: the request code names the
     * sound kind and pendingRequestType supplies the row. An empty grantResults array, as when the
     * request is interrupted, sets nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_RINGTONE_PERMISSION:
                // grantResults[0] is the storage permission, the only one these requests ask for.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneType(pendingRequestType, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case REQUEST_CODE_NOTIFICATION_PERMISSION:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneType(pendingRequestType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case REQUEST_CODE_ALARM_PERMISSION:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneType(pendingRequestType, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Cleared for every code, including those passed on to the superclass.
        pendingRequestCode = -1;
        pendingRequestType = -1;
    }

    /**
     * Asks the playlist manager to load the saved list, accepting a cached copy up to maxCacheAge
     * milliseconds old. The answer comes as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the second
     * makes PlaylistManagerReceiver expand the playlist.
     */
    private void startPlaylistLoad(long maxCacheAge) {
        Intent intent = new Intent(ACTION_PLAYLIST_LOAD, null, this, Audio629683_PlaylistManager.class);
        intent.putExtra(PLAYLIST_MANAGER_FILENAME, PLAYLIST_FILENAME);
        intent.putExtra(PLAYLIST_MANAGER_MAX_AGE, maxCacheAge);
        startService(intent);
    }

    /**
     * Callback target of the info tasks and runnables. The task references are dropped at once,
     * and the dialog work is posted to the main handler, so it runs on the UI thread whichever
     * thread calls this.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastMetadata metadata) {
        currentTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                 @Override
                 public void run() {
                     // The progress dialog is removed rather than dismissed, so the next request
                     // builds a fresh one in onCreateDialog.
                     removeDialog(DIALOG_GETTING_TRACK_INFO);

                     // Show track info dialog
                     String track;
                     String shoutcast;
                     String newline = System.getProperty("line.separator");
                     // The empty value is recognised by reference, so only the object returned by
                     // ShoutcastMetadata.empty() counts as no metadata.
                     if (metadata != null && metadata != ShoutcastMetadata.empty()) {
                         // A song title from the stream is added below the item title after a
                         // blank line: item Radio and song Tune give "Radio", two line separators,
                         // then "Tune".
                         if (metadata.getSongTitle().length() > 0) {
                             track = item.title + newline + newline + metadata.getSongTitle();
                         } else {
                             track = item.title;
                         }
                         // Five lines joined with the platform line separator: online when status
                         // is non-zero and offline otherwise, then current and unique listeners,
                         // peak, maximum and bitrate.
                         shoutcast = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                                 + newline
                                 + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)
                                 + newline
                                 + getString(R.string.metadata_peak_listeners, metadata.peakListeners)
                                 + newline
                                 + getString(R.string.metadata_max_listeners, metadata.maxListeners)
                                 + newline
                                 + getString(R.string.metadata_bitrate, metadata.bitrate);
                     } else {
                         track = item.title;
                         shoutcast = "";
                     }
                     // Album, artist and year are always empty on this path, so onPrepareDialog
                     // hides their rows for any track shown through it.
                     String album = "";
                     String artist = "";
                     String year = "";
                     String description = item.description;

                     trackInfoTitle = track;
                     trackInfoAlbum = album;
                     trackInfoArtist = artist;
                     trackInfoYear = year;
                     trackInfoShoutcast = shoutcast;
                     trackInfoDescription = description;
                     // The scroll goes back to the top for each newly shown track.
                     trackInfoScrollY = 0;
                     showingTrackInfo = true;
                     // onPrepareDialog fills the dialog from the fields assigned just above.
                     showDialog(DIALOG_TRACK_INFO);
                     isNewErrorPage(item.url);
                 }
             });
        }
    }

    /**
     * Shuffle on only recolors the current image with accentColor; shuffle off also reloads the
     * shuffle drawable and uses tintColor.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (shuffleMode) {
                case SHUFFLE:
                    shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to the activity's playlist and to the service's playlist, updates the icon
     * and saves the mode name. A non-empty message is shown as a toast; the menu paths pass null.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's list is shuffled too, unless hasSameOrder reports that it already
                // matches the list shuffled above, so one shared order is not shuffled twice.
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(mode);

        // Save the setting
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // commit writes synchronously. The stored enum name is read back with valueOf, so
                // renaming a ShuffleMode constant would make a previously saved value throw.
                editor.putString(PREF_SHUFFLE_MODE, mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF and any other value show the plain repeat drawable in tintColor. ONE_TRACK shows the
     * repeat-one drawable, and ALL_TRACKS the plain drawable, both in accentColor.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeatButton != null) {
            switch (repeatMode) {
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the mode on the service and on the activity's playlist, redraws the icon and stores the
     * mode name in PREFS_NAME. onClick passes a toast text and the menu passes null.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Each mode is read through the saved preference first, so the icons follow the stored setting
     * rather than the playlist's own field.
     */
    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * Both buttons share one click listener and are told apart by the which argument; back or an
     * outside touch goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * Exactly one of play and pause ends up visible. Pause shows only when playing is true and the
     * service holds this playlist, so a service playing another list leaves play visible here.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only with a bound cache service, a non-empty name, and an existing file at the path the
     * cache service gives for that name.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getCachePath(fileName)).exists();
    }

    /**
     * Hands newPlaylist to the service while keeping the service's current track. When the service
     * holds a list that neither matches nor is the same playlist as newPlaylist, it returns early
     * and the service keeps its list. When the service has no playlist, newPlaylist is set
     * directly.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.sync();
                // At both call sites playlist already refers to newPlaylist, so this compares the
                // service's list with the new one.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Carry the service's current track over to the new playlist
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's own index is kept only when it is valid and its item is the
                    // one the service is playing. Otherwise the current item is searched in
                    // newPlaylist, first as an item and then by its url.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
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
                    // An index of -1, or any other invalid result, leaves newPlaylist's current
                    // index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // newPlaylist takes over the service's playback state.
                newPlaylist.playerState = audioService.getState();
            }
            // Reached both after the index is carried over and when the service had no playlist;
            // startIndex returns to 0, as at every other hand-over here.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public void onTrackClick(int position) {
        if (position < 0)
            return;

        playTrackAt(position);

        analyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Called when the context menu for a list item is about to be shown.
     *
     * @param menu     the context menu that is being built
     * @param position The position of the long-touched item in the adapter.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        // Each entry uses the row position as its item id, so onContextItemSelected can recover
        // the row. Track info needs an item, ringtone needs its switch plus telephony, and
        // download, cancel and delete appear only for cacheable items.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(CONTEXT_MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(CONTEXT_MENU_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(CONTEXT_MENU_GROUP_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(CONTEXT_MENU_GROUP_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(CONTEXT_MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
            }
            if (item != null && item.isCacheable()) {
                menu.add(CONTEXT_MENU_GROUP_DOWNLOAD, position, 0, R.string.audio_context_menu_download);
                menu.add(CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD, position, 0, R.string.audio_context_menu_cancel_download);
                menu.add(CONTEXT_MENU_GROUP_DELETE_DOWNLOAD, position, 0, R.string.audio_context_menu_delete_from_cache);
            }
        }
    }

    /**
     * This method is called when an item in the context menu is selected
     * @param item The context menu item that was selected.
     * @return 	Return false to allow normal context menu processing to proceed,
     * 			true to consume it here.
     * @see android.app.Activity#onContextItemSelected(android.view.MenuItem)
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The row comes from the item id set in onCreateTrackContextMenu; NO_POSITION is passed to
        // the superclass.
        int position = item.getItemId();
        if (position == RecyclerView.NO_POSITION) {
            return super.onContextItemSelected(item);
        }

        Intent requestIntent = null;
        switch (item.getGroupId()) {
            // Each set-as entry first needs permission to write system settings. Without it, the
            // settings screen is offered, and onActivityResult resumes through requestSetAsType.
            case CONTEXT_MENU_GROUP_RINGTONE:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestSetAsType(REQUEST_CODE_RINGTONE_PERMISSION, position);
                    } else {
                        requestWriteSettingsPermission(REQUEST_CODE_RINGTONE_PERMISSION, position);
                    }
                }
                break;

            case CONTEXT_MENU_GROUP_ALARM_SOUND:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestSetAsType(REQUEST_CODE_ALARM_PERMISSION, position);
                    } else {
                        requestWriteSettingsPermission(REQUEST_CODE_ALARM_PERMISSION, position);
                    }
                }
                break;

            case CONTEXT_MENU_GROUP_NOTIFICATION_SOUND:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestSetAsType(REQUEST_CODE_NOTIFICATION_PERMISSION, position);
                    } else {
                        requestWriteSettingsPermission(REQUEST_CODE_NOTIFICATION_PERMISSION, position);
                    }
                }
                break;

            // Share builds plain text from the row's description and starts whatever app handles
            // ACTION_SEND with it.
            case CONTEXT_MENU_GROUP_SHARE:
                if (shareEnabled) {
                    if (playlist != null) {
                        // Get the shared item
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null) {
                            // Get the item description
                            String shareText = describeTrack(selectedItem);

                            // Fall back to the app name
                            if (shareText.length() == 0) {
                               shareText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                            }

                            // Create the share intent
                            requestIntent = new Intent(Intent.ACTION_SEND);
                            requestIntent.setType("text/plain");
                            requestIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(Audio629683.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(Audio629683.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    // Start the intent
                    if (requestIntent != null) {
                        startActivity(requestIntent);
                    }
                }
                break;

            // Only stores the item and opens the progress dialog; onPrepareDialog starts the
            // actual fetch for pendingItem.
            case CONTEXT_MENU_GROUP_TRACK_INFO:
                if (playlist != null) {
                    AudioItem itemForDialog = playlist.getItem(position);
                    if (itemForDialog != null) {
                        pendingItem = itemForDialog;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;

            // Play and stream both start the row through playTrackAt.
            case CONTEXT_MENU_GROUP_PLAY:
            case CONTEXT_MENU_GROUP_STREAM:
                playTrackAt(position);
                analyticsEventName();
                getActivityTitleForAnalytics();
                break;

            // Pause and stop act only when the row is the current index of this playlist and the
            // service holds this same playlist; any other row is ignored.
            case CONTEXT_MENU_GROUP_PAUSE:
                if (audioService != null && playlist != null) {
                    boolean isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(position);

                    if (isCurrentTrack) {
                        // User wants to pause the current track
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        startService(new Intent(audioService.getPauseAction(), null, Audio629683.this, audioService.getClass()));
                    }
                }
                break;

            case CONTEXT_MENU_GROUP_STOP:
                if (audioService != null && playlist != null) {
                    boolean isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(position);

                    if (isCurrentTrack) {
                        // User wants to stop the current track
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        startService(new Intent(audioService.getStopAction(), null, Audio629683.this, audioService.getClass()));
                    }
                }
                break;

            // Download skips live streams and items that are not cacheable. A bound cache service
            // is called directly; otherwise an intent starts the cache service with the url and
            // autoplay off.
            case CONTEXT_MENU_GROUP_DOWNLOAD:
                if (playlist != null) {
                    // Get the item to download
                    AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.type.isLiveStream()) {
                        // Queue the item to download
                        if (cacheService != null) {
                            cacheService.startDownload(selectedItem.url);
                        } else {
                            Intent intent = new Intent(ACTION_CACHE_DOWNLOAD, null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra(EXTRA_FROM_URI, selectedItem.url);
                            intent.putExtra(EXTRA_AUTOPLAY, false);
                            startService(intent);
                        }
                    }
                }
                break;

            // Download-and-play packs a PendingIntent asking AudioService to play this row, with
            // the playlist id, the manager prefix, the title and a nested PendingIntent that
            // reloads the playlist from PLAYLIST_FILENAME. The cache service receives it together
            // with the url.
            case CONTEXT_MENU_GROUP_DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    // Get the item to download
                    AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.type.isLiveStream()) {
                        PendingIntent autoPlayIntent;
                        // Each of the two PendingIntents gets its own request code from
                        // RequestCodes.next().
                        int requestCode = RequestCodes.next();

                        // Create autoplay intent
                        Playlist p = playlist;
                        String title = selectedItem.title;
                        Intent intent = new Intent(ACTION_AUDIO_PLAY, null, Audio629683.this, AudioService.class);
                        intent.putExtra(EXTRA_TRACK_INDEX, position);
                        intent.putExtra(EXTRA_PLAYER_TYPE, 0);
                        if (p != null) {
                            intent.putExtra(EXTRA_PLAYLIST_ID, p.id);
                        }
                        intent.putExtra(Audio629683.EXTRA_PLAYLIST_MANAGER_PREFIX, Audio629683_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty()) {
                            intent.putExtra(Audio629683.EXTRA_TRACK_TITLE, title);
                        }

                        Intent loadIntent = Audio629683_PlaylistManager.createLoadIntent(Audio629683.this, PLAYLIST_FILENAME);
                        intent.putExtra(Audio629683.EXTRA_PLAYLIST_LOAD_INTENT, PendingIntent.getService(Audio629683.this, RequestCodes.next(), loadIntent, 0));
                        autoPlayIntent = PendingIntent.getService(this, requestCode, intent, 0);

                        // Queue the item to download with autoplay
                        if (autoPlayIntent != null) {
                            if (cacheService != null) {
                                cacheService.download(selectedItem.url, false, true, autoPlayIntent);
                            } else {
                                Intent requestCacheIntent = new Intent(ACTION_CACHE_DOWNLOAD, null, getApplicationContext(), AudioCacheService.class);
                                requestCacheIntent.putExtra(EXTRA_FROM_URI, selectedItem.url);
                                requestCacheIntent.putExtra(EXTRA_AUTOPLAY, true);
                                requestCacheIntent.putExtra(EXTRA_AUTOPLAY_INTENT, autoPlayIntent);
                                startService(requestCacheIntent);
                            }
                            analyticsEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(Audio629683.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            // Cancelling needs a bound cache service.
            case CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD:
                if (playlist != null && cacheService != null) {
                    AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null) {
                        cacheService.cancelDownload(selectedItem.url);
                    }
                }
                break;

            // Delete goes to the bound cache service, or otherwise starts the cache service with
            // ACTION_CACHE_DELETE and the url.
            case CONTEXT_MENU_GROUP_DELETE_DOWNLOAD:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null) {
                        // Delete the downloaded item
                        if (cacheService != null) {
                            cacheService.deleteFromCache(selectedItem.url);
                        } else {
                            Intent intent = new Intent(ACTION_CACHE_DELETE, null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra(EXTRA_FROM_URI, selectedItem.url);
                            startService(intent);
                        }
                    }
                }
                break;

            // Clearing the saved position of the current row also seeks the service to 0; for any
            // other row only the cache service's stored progress is reset. The rows redraw only
            // when something changed.
            case CONTEXT_MENU_GROUP_CLEAR_POSITION:
                if (audioService != null && playlist != null) {
                    boolean updateList = false;

                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        // The selected track is the current one, rewind the player too
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUrl(position), 0);
                        }
                        updateList = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUrl(position), 0);
                        updateList = true;
                    }
                    if (updateList) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }
        // Every handled group consumes the event, even when its checks stopped the action.
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio629683_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return SHARE_ACTIVITY_TYPE;
    }

    /**
     * Always returns "audio_event": the type name in lower case with a suffix.
     */
    private static String analyticsEventName() {
        return SHARE_ACTIVITY_TYPE.toLowerCase() + "_event";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        // Set the view
        setContentView(R.layout.audio_main);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return activityHelper.isReachable(Audio629683.this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Accepts only the three RingtoneManager types. Any other value throws
     * IllegalArgumentException.
     */
    private String getSetTypeLabel(int setType) {
        int resID;
        switch(setType) {
            case RingtoneManager.TYPE_RINGTONE:
                resID = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resID = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resID = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + setType);
        }
        return getString(resID);
    }

    /**
     * Return from the system write-settings screen. When the right is now granted and a request is
     * pending, requestSetAsType runs again and moves on to the storage permission; otherwise the
     * pending pair is dropped. The superclass still sees every result.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_CODE_WRITE_SETTINGS_PERMISSION:
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingRequestType != -1) {
                        requestSetAsType(pendingRequestCode, pendingRequestType);
                    }
                } else {
                    // Set was not granted
                    pendingRequestCode = -1;
                    pendingRequestType = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Routes the player bar buttons. Play, pause and stop need a bound service. Previous and next
     * go to the service only when it holds this playlist; otherwise they only move the list's own
     * current row.
     */
    @Override
    public void onClick(View view) {
        Intent intent = null;
        if (view != null) {
            int id = view.getId();

            if (id == R.id.play) {
                // Send start intent to the player
                if (audioService != null) {
                    // Play always hands this playlist to the service first, then asks it to play
                    // the playlist's current index.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // With no playlist, index 0 is sent.
                    int index = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra(EXTRA_TRACK_INDEX, index);
                    intent.putExtra(EXTRA_PLAYER_TYPE, 0);
                    startService(intent);

                    analyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    // Without the service on this list, previous only moves the local cursor and
                    // redraws the rows; no sound starts.
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
                        if (recyclerAdapter != null) {
                            recyclerAdapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    // As with previous, next then only advances the local cursor and redraws the
                    // rows.
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
                        if (recyclerAdapter != null) {
                            recyclerAdapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Click to toggle shuffle
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // Toggle: sequential becomes shuffle, and any other mode becomes sequential.
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Click to cycle through repeat modes
                Playlist.RepeatMode loopMode = getRepeatMode();
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, showing a toast for
                // each new mode.
                switch(loopMode) {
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
    }

    /**
     * The player bar and list are built before the saved title is written and before refreshList
     * attaches the adapter; binding to the services waits for onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Taken here, before onStart registers any receiver on it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio629683_activity_title);

        // Inflate the music controls
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps the id from its own layout instead of taking one
            // from the stub.
            stub.setInflatedId(View.NO_ID);
            View container = stub.inflate();
            // If nothing was inflated the stub is hidden; each control lookup below tests for
            // null.
            if (container == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // Collect the player controls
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

        ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        // Create the playlist container
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Declares that content changes do not change the list's own size, so RecyclerView can
        // skip a full layout for them.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Restore activity state
        boolean gettingTrackInfo = false;
        if (appNameResId == -1) {
            appNameResId = AppInfo.getAppNameResId(this);
        }
        // Restores the info dialog texts, the pending fetch item, the status text and the menu
        // flags; the last error url goes back into lastErrorHtml for isNewErrorPage.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            lastErrorHtml = savedInstanceState.getString(LAST_ERROR_HTML);
            // A saved pending item means an info fetch was interrupted by recreation.
            pendingItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            if (pendingItem != null) {
                gettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT);
            // The restored text goes straight to the title, before any service state is known.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressPending = savedInstanceState.getBoolean(START_PROGRESS_AFTER_ACTION_READY);
            needRefresh = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        }

        boolean alreadyPlaying = false;

        // Get intent parameters
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            // A launch flagged fromNotification turns off the plain autoplay below.
            alreadyPlaying = intent.getBooleanExtra("fromNotification", false);
        }

        // Example: a launcher start gives true, while a rotation (saved state present) or a
        // notification tap gives false.
        autoPlayPending = savedInstanceState == null && !alreadyPlaying;

        // Check whether the playlist manager already has the playlist
        if (!Audio629683_PlaylistManager.isLoadingOrExpanding(this)) {
            // The resource arrays decide whether the playlist needs expanding through the manager.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio629683_track_types, R.array.Audio629683_track_files);
            // An expandable list is never built here, so playlist stays null until the LOADED or
            // EXPANDED broadcast arrives.
            if (playlistExpandable) {
                // This method uses a service to expand the playlist
                needRefresh = true;

                // Use a cached copy of the playlist that is less than one day old
                long maxAge = 1000 * 60 * 60 * 24;
                // The default age is 1000 × 60 × 60 × 24 = 86,400,000 ms, one day; an open or
                // pending info dialog passes 0 instead.
                if (showingTrackInfo || gettingTrackInfo) {
                    maxAge = 0;
                }
                startPlaylistLoad(maxAge);
            } else {
                // The playlist is static, so just load it from the resources
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // Static list: built straight from the four resource arrays with the saved modes,
                // and shown at once.
                expander.path = PLAYLIST_KEY;
                Playlist.PlaylistExpander loaded = expander.withResources(this, R.array.Audio629683_track_files, R.array.Audio629683_track_titles, R.array.Audio629683_track_descriptions, R.array.Audio629683_track_types);
                loaded.loadMode = Playlist.LoadMode.AUTOMATIC;
                loaded.shuffleMode = getShuffleMode();
                loaded.repeatMode = getRepeatMode();
                loaded.ownerClassName = this.getClass().getName();
                playlist = loaded.build();
                // audioService is still null in a fresh instance, so refreshList only attaches the
                // adapter, and any autoplay waits for onServiceConnected.
                refreshList();
            }
        } else {
            // While the manager is busy, a fresh start recomputes the flags and a recreated
            // activity keeps its restored ones; the running job's broadcast will deliver the
            // playlist.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio629683_track_types, R.array.Audio629683_track_files);
                needRefresh = playlistExpandable;
            }
            // The menu does not exist yet, so showRefreshMenu only sets progressPending for
            // onCreateOptionsMenu.
            if (Audio629683_PlaylistManager.isExpanding(this)) {
                showRefreshMenu();
            }
        }

        // Set the system stream to handle the player's volume control
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load ads
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // Apply the theme
        applyToolbarTheme(-1);
    }

    /**
     * Builds each managed dialog once; the system calls onPrepareDialog before each showing to
     * fill it.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch(id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                // Kept in trackInfoView because onPrepareDialog and onSaveInstanceState read the
                // rows from it.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // OK and cancel both mark the dialog closed, so a later save does
                                // not bring it back.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface arg0) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            // Indeterminate progress while the info is fetched; cancelling it stops the task.
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface arg0) {
                        // Acts only while a task runs; the dialog is then removed, so the next
                        // request builds a new one.
                        if (currentTask != null) {
                            currentTask.cancel(true);
                            currentTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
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

    /**
     * Inflates the options menu, then removes the share item when it is switched off and the
     * refresh item when the playlist is not expandable.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuShown) {
            // Show share menu
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            // Hide share menu
            menu.removeItem(R.id.share);
        }

        // A spinner requested before the menu existed is shown now through showRefreshMenu, which
        // clears progressPending.
        if (needRefresh) {
            // Show refresh menu
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                showRefreshMenu();
            }
        } else {
            // Hide refresh menu
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running info task and drops the item and service references before the activity is
     * destroyed.
     */
    @Override
    public void onDestroy() {
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Handles the options menu. Any item left with result false here, including both shuffle
     * items, is passed on to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;

        switch(item.getItemId()) {
            case R.id.share: {
                String shareText = "";
                // Share prefers the service's now-playing text whenever the service has a track,
                // even when it plays another playlist, and skips the no_track text. A remote
                // current item adds its url.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, title);
                    }
                    // Append the address of a URL item
                    AudioItem andromoItem = audioService.getCurrentItem();
                    if (andromoItem != null && andromoItem.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += andromoItem.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Without a service track, the current row of this playlist is described
                    // instead.
                    AudioItem currentItem = playlist.getCurrentItem();
                    shareText = describeTrack(currentItem);
                }
                // Final fallback: "listening to" with the app name.
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                result = true;
                break;
            }

            // Always answers with the no-current-track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;

            case R.id.refresh:
                // Load the playlist
                saveScrollPosition();
                // The scroll row is saved first so refreshList can restore it once the expanded
                // list arrives.
                expandPlaylist();

                analyticsEventName();
                getActivityTitleForAnalytics();
                result = true;
                break;

            // Sends stop even when the service holds another playlist.
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                result = true;
                break;

            // The shuffle items set the mode without a toast and leave result false.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            // The repeat items act only when a playlist exists; otherwise the superclass receives
            // them.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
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
        }

        // Allow the super version to handle the item
        if (!result) {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    /**
     * Saves the first visible row and the player state each time the activity leaves the
     * foreground.
     */
    @Override
    public void onPause() {
        super.onPause();

        saveScrollPosition();
        retainingConfig = false;
    }

    /**
     * Fills the info dialog each time it shows: each heading, divider and text group is visible
     * only when its text is non-empty. For the progress dialog it starts the fetch for pendingItem
     * instead.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                // Show the title
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    String title;
                    // An empty title falls back to the track_has_no_title text; the title row
                    // itself is not hidden.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        title = trackInfoTitle;
                    } else {
                        title = getString(R.string.track_has_no_title);
                    }
                    titleView.setText(title);
                }

                // Show the artist, if available
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistView != null) {
                        artistView.setText(trackInfoArtist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistView != null) {
                        artistView.setVisibility(View.GONE);
                    }
                }

                // Show the album, if available
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumView != null) {
                        albumView.setText(trackInfoAlbum);
                        albumView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumView != null) {
                        albumView.setVisibility(View.GONE);
                    }
                }

                // Show the year if present
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearView != null) {
                        yearView.setText(trackInfoYear);
                        yearView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearView != null) {
                        yearView.setVisibility(View.GONE);
                    }
                }

                // Show the SHOUTcast data, if present
                View shouty7Heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shouty7Line = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shouty7View = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                // trackInfoShoutcast is non-empty only for live streams whose fetch returned
                // metadata.
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shouty7Heading != null) {
                        shouty7Heading.setVisibility(View.VISIBLE);
                    }
                    if (shouty7Line != null) {
                        shouty7Line.setVisibility(View.VISIBLE);
                    }
                    if (shouty7View != null) {
                        shouty7View.setText(trackInfoShoutcast);
                        shouty7View.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shouty7Heading != null) {
                        shouty7Heading.setVisibility(View.GONE);
                    }
                    if (shouty7Line != null) {
                        shouty7Line.setVisibility(View.GONE);
                    }
                    if (shouty7View != null) {
                        shouty7View.setVisibility(View.GONE);
                    }
                }

                // Show the description, if available
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setText(trackInfoDescription);
                        descriptionView.setVisibility(View.VISIBLE);

                        final ScrollView scrollview = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollview != null) {
                            // Posted so the scroll runs after the dialog has laid out its text;
                            // before layout there is no content height to scroll within.
                            scrollview.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollview.scrollTo(0, trackInfoScrollY);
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
                    if (descriptionView != null) {
                        descriptionView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Starts the fetch for pendingItem; each listener object receives this activity and
            // the item.
            final AudioItem item = pendingItem;
            if (item != null) {
                String key = item.url;
                // A live stream is queried with StreamInfoTask2 only when isNewErrorPage accepts
                // its uri. Otherwise the dialog opens at once with empty metadata.
                if (item.type.isLiveStream()) {
                    // Only query the stream when its status page did not fail before
                    if (isNewErrorPage(key)) {
                        pendingItem = item;
                        Audio629683TrackDownloadListener resultListener = new Audio629683TrackDownloadListener(this, item);
                        StreamInfoTask2 shoutcastTask = new StreamInfoTask2(resultListener);
                        currentTask = shoutcastTask;
                        shoutcastTask.execute(item.url);
                    } else {
                        // A stream whose url isNewErrorPage rejects shows the dialog at once with
                        // empty metadata.
                        showTrackInfo(item, ShoutcastMetadata.empty());
                    }
                } else {
                    pendingItem = item;
                    Audio629683TrackInfoLoadedCallback resultListener = new Audio629683TrackInfoLoadedCallback(this, item);
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(resultListener);
                        currentTask = assetTask;
                        try {
                            // Asset paths are prefixed with the playlist folder. Example: folder
                            // "music" and url "a.mp3" open "music/a.mp3", while an empty or null
                            // folder leaves "a.mp3".
                            String assetName = item.url;
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                assetName = folder + "/" + assetName;
                            }
                            // openFd runs here on the UI thread, and only the resulting descriptor
                            // goes to the task.
                            assetTask.execute(getAssets().openFd(assetName));
                        } catch (IOException ex) {
                            // A missing asset clears the task and item, then posts
                            // Audio629683ShowTrackInfoRunnable with the item.
                            ex.printStackTrace();
                            currentTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Audio629683ShowTrackInfoRunnable(this, item));
                            }
                        }
                    } else {
                        // Non-live items that are not assets are handed to StreamInfoTask by url.
                        StreamInfoTask streamTask = new StreamInfoTask(resultListener);
                        currentTask = streamTask;
                        streamTask.execute(item.url);
                    }
                }
            } else {
                // With no item to fetch, the progress dialog is removed on the next message loop
                // pass, not from inside its own prepare call, with a toast.
                if (handler != null) {
                    handler.post(new Audio629683TrackInfoErrorRunnable(this));
                }
            }
        }
    }

    /**
     * Checks the submenu entry that matches each current mode; a repeat mode matching none of the
     * three cases leaves repeat_mode_off checked.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Find the shuffle mode menu options
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu submenu = menuItem.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode playlistMode = getShuffleMode();
                int itemId;
                if (playlistMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    itemId = R.id.shuffle_mode_off;
                } else {
                    itemId = R.id.shuffle_mode_on;
                }
                MenuItem item = submenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu submenu = menuItem.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int itemId = R.id.repeat_mode_off;
                switch(repeatMode) {
                    case OFF:
                        itemId = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem item = submenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only an expandable playlist reacts here. EXPANDED status starts a new expand, SAVED a
        // load that accepts a day-old cache, and any other status nothing.
        if (playlistExpandable) {
            AdManager.refresh();

            // Check the status of the playlist expander
            PlaylistStatus playlistStatus = Audio629683_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                startPlaylistLoad((long) (1000 * 60 * 60 * 24));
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
        // Marks that the system is retaining state for a configuration change.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the info dialog state and the menu flags. pendingItem is written only when set, so its
     * presence in onCreate means a fetch was running.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable(GETTING_TRACK_INFO, pendingItem);
        }
        outState.putString(LAST_ERROR_HTML, lastErrorHtml);
        outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            // Save the scroll status
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                // Reads the live scroll offset, so a rotation keeps the reader's place in a long
                // description.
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
        // The spinner, refresh and expandable flags survive recreation, so onCreateOptionsMenu can
        // rebuild the refresh item as it was.
        outState.putBoolean(START_PROGRESS_AFTER_ACTION_READY, progressPending);
        outState.putBoolean(NEED_REFRESH_ACTION, needRefresh);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(STATUS_TEXT, statusText);
    }

    /**
     * Binds the audio service, registers the four local receivers, binds the cache service and
     * redraws the bar, each step guarded by its flag or null check. At the final redraw
     * audioService may still hold the service from an earlier binding.
     */
    @Override
    public void onStart() {
        super.onStart();

        // Get the previous player type
        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            // The bound intent is ACTION_AUDIO_START with player type 0; BIND_AUTO_CREATE creates
            // the service if it is not running.
            Intent intent = new Intent(ACTION_AUDIO_START, null, this, AudioService.class);
            intent.putExtra(EXTRA_PLAYER_TYPE, 0);
            bindService(intent, serviceConnection, BIND_AUTO_CREATE);
        }

        // Create the state change receiver
        if (audioReceiver == null) {
            // All player broadcasts go to one receiver, which drops them while the service holds
            // another playlist.
            IntentFilter filter = new IntentFilter(BROADCAST_STATE_CHANGED);
            filter.addAction(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
            filter.addAction(BROADCAST_POSITION_CHANGED);
            filter.addAction(BROADCAST_TRACK_CHANGED);
            filter.addAction(BROADCAST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        // Create the ringtone receiver
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(BROADCAST_RINGTONE_SET);
            filter.addAction(BROADCAST_RINGTONE_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Create the playlist receiver
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(BROADCAST_PLAYLIST_LOADED);
            filter.addAction(BROADCAST_PLAYLIST_NOT_LOADED);
            filter.addAction(BROADCAST_PLAYLIST_SAVED);
            filter.addAction(BROADCAST_PLAYLIST_EXPANDED);
            filter.addAction(BROADCAST_PLAYLIST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        // The cache service is bound without an action; its connection callback selects the cache
        // files.
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (cacheReceiver == null) {
            // Status, downloaded and deleted broadcasts from the cache service all just redraw the
            // rows.
            IntentFilter cacheFilter = new IntentFilter("com.rentafen.fayrouz.fai_rouz.AudioCache.broadcast.STATUS_CHANGE");
            cacheFilter.addAction("com.rentafen.fayrouz.fai_rouz.AudioCache.broadcast.DOWNLOADED");
            cacheFilter.addAction("com.rentafen.fayrouz.fai_rouz.AudioCache.broadcast.DELETED");
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(cacheReceiver, cacheFilter);
        }

        // Display the player status
        updatePlayerUi();
    }

    /**
     * Mirrors onStart: saves an expandable playlist unless the manager is already saving or
     * expanding, cancels the cache task, unbinds both services, unregisters each receiver and
     * drops view references.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio629683_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Stop the cache task
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbind from the services
        if (serviceBound) {
            // Clearing bindRequested lets the next onStart bind again.
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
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

        // Erase the GUI references
        titleView = null;
        // titleView and seekBar are nulled so their next use looks them up again.
        seekBar = null;

        hideRefreshMenu();
    }

    /**
     * A toolbarColor of -1 leaves the player bar background untouched; the buttons are themed with
     * textColor either way.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int textColor) {
        if (toolbarColor != -1) {
            // Theme the player tint
            this.toolbarColor = toolbarColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(this.toolbarColor);
            }
        }

        // Theme the player buttons
        applyToolbarTheme(textColor);
    }

    /**
     * With textColor -1 the accent comes from the primary color of the toolbar theme attribute, if
     * one resolves; any other value becomes the accent directly. tintColor starts equal to the
     * accent and, with a toolbar theme, becomes its inactive variant. Active controls and both
     * times take accentColor, the shuffle and repeat indicators tintColor.
     */
    private void applyToolbarTheme(int textColor) {
        // Save the toolbar text color
        if (textColor == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                accentColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeStyle(this, toolbarTheme));
            }
        } else {
            accentColor = textColor;
        }

        // Save the icon color
        tintColor = accentColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            tintColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemeStyle(this, toolbarTheme), accentColor);
        }

        // Theme the player buttons
        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        // Theme the player title
        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(accentColor);
        }
        title = (TextView) findViewById(R.id.time_current);
        if (title != null) {
            title.setTextColor(accentColor);
        }

        // Theme the controls buttons
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        // Theme the control mode tints
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        // The indicators start in tintColor; updateModeIcons later recolors an active mode with
        // accentColor.
        if (imageView != null) {
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        // Theme the time display
        TextView timeView = (TextView) findViewById(R.id.time_total);
        if (timeView != null) {
            timeView.setTextColor(accentColor);
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * The checks run in this order: external storage, playlist, valid position, not a live stream,
     * and telephony for the ringtone only. Each failure shows its own toast. ringtoneType must be
     * one of the three RingtoneManager types, because the error toasts call getSetTypeLabel, which
     * throws for any other value.
     */
    private void setAsRingtoneType(int position, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(Audio629683.this, getString(R.string.unable_to_set_live_stream, getSetTypeLabel(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else {
                        if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(Audio629683.this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        } else {
                            // SetRingtoneService receives the item, the playlist folder and the
                            // RingtoneManager type; its results come back as local broadcasts to
                            // SetRingtoneReceiver.
                            Intent intent = new Intent(Audio629683.this, SetRingtoneService.class);
                            intent.putExtra(RINGTONE_EXTRA_AUDIO_ITEM, item);
                            intent.putExtra(RINGTONE_EXTRA_AUDIO_FOLDER, playlist.folder);
                            intent.putExtra(RINGTONE_EXTRA_TYPE, ringtoneType);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(Audio629683.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Audio629683.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Audio629683.this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getSetTypeLabel(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Looks up the view on first use, so calls made before the controls exist do nothing.
     */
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

    /**
     * Puts the bar at 0 and the time label at 0:00.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Acts only after currentTimeView was found. The time is left visible, so a blink stopped in
     * its hidden phase does not leave it hidden.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Moves the playlist's current row; then, if the service is present and the adapter has an
     * item at that row, hands the playlist to the service and sends play for the row. With no
     * service the row moves but nothing plays.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter recyclerAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The item is read from the adapter, which refreshList gives the same playlist.
        AudioItem item = recyclerAdapter != null ? (AudioItem) recyclerAdapter.getItem(position) : null;
        if (item != null) {
            if (audioService != null) {
                // Start the service
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra(EXTRA_TRACK_INDEX, position);
                // Sent as a started command. titleView is nulled next, so updatePlayerUi's title
                // check passes and the title is rewritten from the service's now-playing text.
                startService(intent);

                // Force GUI update
                titleView = null;

                // With no connection up, the play intent itself is used to bind; otherwise the bar
                // redraws at once.
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(intent, serviceConnection, BIND_AUTO_CREATE);
                } else {
                    updatePlayerUi();
                }
            }
        }
    }

    /**
     * Stores the text in statusText even when the view is missing, so it can be saved and compared
     * later.
     */
    private void setTrackTitle(String text) {
        this.statusText = text;

        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Asks the playlist manager to expand the list from the four resource arrays and save it
     * afterwards. A new playlist with the current modes is published first through
     * setCurrentPlaylist, and the spinner runs until PLAYLIST_EXPANDED or an expand error arrives.
     */
    private void expandPlaylist() {
        // Expand the playlist in the service
        Intent intent = new Intent(ACTION_PLAYLIST_EXPAND, null, getApplicationContext(), Audio629683_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = PLAYLIST_KEY;
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = this.getClass().getName();

        Audio629683_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra(PLAYLIST_MANAGER_FILES_RES_ID, R.array.Audio629683_track_files);
        intent.putExtra(PLAYLIST_MANAGER_TITLES_RES_ID, R.array.Audio629683_track_titles);
        intent.putExtra(PLAYLIST_MANAGER_DESCRIPTIONS_RES_ID, R.array.Audio629683_track_descriptions);
        intent.putExtra(PLAYLIST_MANAGER_TRACK_TYPES_RES_ID, R.array.Audio629683_track_types);
        intent.putExtra(PLAYLIST_MANAGER_FILENAME, PLAYLIST_FILENAME);
        intent.putExtra(PLAYLIST_MANAGER_SAVE_AFTER_EXPANDING, true);
        startService(intent);

        // Show the refresh progress
        showRefreshMenu();
    }

    /**
     * Attaches or updates the adapter, restores the scroll row, then uses up the autoplay flags
     * once a service is bound.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        // The adapter is created only once; later calls just give it the new playlist.
        if (recyclerView.getAdapter() == null) {
            // Create a new adapter
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio629683);
            recyclerView.setAdapter(adapter);
        } else {
            // Update the playlist on the existing adapter
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Place the list at the saved position
        restoreScrollPosition();

        // Update the service and player
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean otherPlaylist = !playlist.isSamePlaylist(audioService.getPlaylist());
                // Example: a service paused on this list stays paused, while one that is stopped
                // or paused on another list plays the requested row.
                if (audioService.isStopped() || (audioService.isPaused() && otherPlaylist)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean otherPlaylist = !playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && otherPlaylist)) {
                    playTrackAt(0);
                }
                autoPlayPending = false;
            }
        }
    }

    private SharedPreferences getPrefs() {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        return prefs;
    }

    /**
     * The saved preference wins. The playlist, then the service, then OFF are used only when
     * loadSavedRepeatMode returns null, which happens only if getPrefs returns null.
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

    /**
     * Same order of sources as getRepeatMode, ending with SEQUENTIAL.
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
     * With nothing stored the default name OFF is returned, so a first run reads OFF. valueOf
     * throws IllegalArgumentException for a stored name that matches no constant.
     */
    private Playlist.RepeatMode loadSavedRepeatMode() {
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String modeName = prefs.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            return Playlist.RepeatMode.valueOf(modeName);
        } else {
            return null;
        }
    }

    /**
     * Defaults to SEQUENTIAL, with the same valueOf rule as the repeat mode.
     */
    private Playlist.ShuffleMode loadSavedShuffleMode() {
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String modeName = prefs.getString(PREF_SHUFFLE_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
            return Playlist.ShuffleMode.valueOf(modeName);
        } else {
            return null;
        }
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Reads the row saved by saveScrollPosition from this activity's own preferences, or 0 when
     * none was saved.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt(EXTRA_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveScrollPosition() {
        if (layoutManager == null) {
            return;
        }
        // Only the first fully visible row is kept, not a pixel offset.
        int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        // When no row is fully visible, row 0 is saved.
        if (listIndex == RecyclerView.NO_POSITION) {
            listIndex = 0;
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt(EXTRA_LIST_INDEX, listIndex);

                // If there is a current playlist, also save the player state
                if (playlist != null) {
                    // With a playlist, its player state name and current index are stored next to
                    // the row.
                    AudioService.PlaybackState state = playlist.playerState;
                    String stateName = state.name();
                    editor.putString(EXTRA_PLAYER_STATE, stateName);
                    editor.putInt(EXTRA_CURRENT_TRACK, playlist.getCurrentIndex());
                }

                // commit writes synchronously.
                editor.commit();
            }
        }
    }

    /**
     * True whenever the service holds this playlist, whether playing, paused or stopped; a null
     * service or playlist gives false.
     */
    private boolean isPlayingThisPlaylist() {
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            return playlist.isSamePlaylist(servicePlaylist);
        }
        return false;
    }

    private boolean canWriteSettings() {
        // The write-settings right exists from API 23 on; earlier versions always allow the write.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Stores the request, explains it, and on OK opens the system screen for this package; the
     * answer reaches onActivityResult under REQUEST_CODE_WRITE_SETTINGS_PERMISSION.
     */
    private void requestWriteSettingsPermission(int requestCode, int position) {
        // Store parameters for retry
        pendingRequestCode = requestCode;
        pendingRequestType = position;

        // Show confirmation dialog
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.rentafen.fayrouz.fai_rouz"));
                                startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS_PERMISSION);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingRequestType = -1;
                                break;

                            default:
                                pendingRequestCode = -1;
                                pendingRequestType = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRequestType = -1;
                    }
                });

    }

    /**
     * A missing TelephonyManager counts as having telephony. Only a reported PHONE_TYPE_NONE hides
     * the ringtone option and blocks the ringtone type.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * When the menu exists, a spinner replaces the refresh item's view; before that,
     * progressPending records the request.
     */
    private void showRefreshMenu() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, new ProgressBar(this));
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    private void hideRefreshMenu() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        progressPending = false;
    }

    /**
     * Null or empty messages are ignored.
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
     * Redraws the player bar. With the service on this playlist, the seek bar is enabled and sized
     * to the track, the title and times are filled, polling starts while it plays and a user drag
     * seeks. Otherwise the bar goes back to the idle no_track state and the rows redraw.
     */
    private void updatePlayerUi() {
        // The seek bar is looked up on each call because onStop nulls it.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                // Enable the seekbar
                seekBar.setEnabled(true);

                // Initialize the seekbar
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service title replaces the current one only when no title view is
                    // cached, no status is known or the no_track text is showing, so an earlier
                    // error message stays.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int currentPosition;
                    String time;
                    currentPosition = audioService.getCurrentPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        time = TimeFormatter.format(currentPosition);
                    } else {
                        seekBar.setProgress(0);
                        time = "0:00";
                    }
                    setCurrentTime(time);
                    int duration = audioService.getDuration();
                    // A duration of -1 shows 0:00.
                    time = duration != -1 ? TimeFormatter.format(duration) : "0:00";
                    setTotalTime(time);

                    // Progress the seekbar
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener is set on each redraw. It seeks only for user changes while the
                // service holds this playlist, but the time label follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar sb, int progress, boolean fromUser) {
                        // Seek when the user changes the time
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                        // Not implemented
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        // Not implemented
                    }
                });

                // Change playing icon to pause
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // Disable the seekbar
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                // Change pause icon to play
                updatePlayPauseButtons(false);

                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                // Stopping the blink leaves the time visible.
                stopBlinking();

                RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
                if (recyclerAdapter != null) {
                    recyclerAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * True for a non-null url that differs from lastErrorHtml, and false for null. Example: with
     * lastErrorHtml null, any url counts as new.
     */
    private boolean isNewErrorPage(String html) {
        if (html != null && !html.equals(lastErrorHtml)) {
            return true;
        }
        return false;
    }

    /**
     * Publishes the playlist through the manager's static slot, then asks the manager to save it
     * to PLAYLIST_FILENAME; the reply is PLAYLIST_SAVED.
     */
    private void savePlaylist() {
        Intent intent = new Intent(ACTION_PLAYLIST_SAVE, null, this, Audio629683_PlaylistManager.class);
        intent.putExtra(PLAYLIST_MANAGER_FILENAME, PLAYLIST_FILENAME);

        // Pass the playlist
        Audio629683_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BROADCAST_RINGTONE_SET.equals(action)) {
                // Nothing to do when the ringtone is set
            } else if (BROADCAST_RINGTONE_ERROR.equals(action)) {
                // Nothing to do on an error
            }
        }
    }

    /**
     * Handles playlist manager results. A loaded or expanded list replaces the activity's
     * playlist, with the saved modes applied, and is pushed to the rows and the service; a failed
     * load starts an expand, and an expand error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String status;

            if (BROADCAST_PLAYLIST_LOADED.equals(action)) {
                // Computed before playlist is replaced, so it compares the service's list with the
                // old activity list: the service takes the new list only if it had none or held
                // this same playlist.
                boolean update = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager hands the list over through its static current playlist; null leaves
                // everything unchanged.
                Playlist loadedPlaylist = Audio629683_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // The saved modes override whatever modes the loaded list carried.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIcons();

                    // Save the playlist for offline use
                    savePlaylist();

                    // startIndex returns to 0, as at every other hand-over to the service.
                    if (update) {
                        // Replace the playlist in the service
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    // Redraws the bar after the hand-over so the seek bar follows the new list.
                    updatePlayerUi();

                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if (BROADCAST_PLAYLIST_NOT_LOADED.equals(action)) {
                // Expand the playlist in the background. The playlist will be saved and broadcast when ready.
                expandPlaylist();
            } else if (BROADCAST_PLAYLIST_EXPANDED.equals(action)) {
                // Replace the old playlist
                boolean update = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                // Expanded follows the loaded case, but without saving again, since expandPlaylist
                // asked the manager to save after expanding, and without redrawing the bar; the
                // spinner stops even when no list arrived.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Audio629683_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIcons();

                    if (update) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // Stop the progress animation
                hideRefreshMenu();
            } else if (BROADCAST_PLAYLIST_SAVED.equals(action)) {
                // There is nothing to do
            } else if (BROADCAST_PLAYLIST_ERROR.equals(action)) {
                // The status extra holds a PlaylistStatus name: only ERROR_EXPANDING stops the
                // spinner, and valueOf throws on an unknown name.
                status = intent.getStringExtra(PLAYLIST_MANAGER_STATUS);
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            hideRefreshMenu();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Any cache status, download or delete broadcast redraws all rows.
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
     * Turns player broadcasts into bar updates. They are all dropped while the service holds a
     * different playlist or is not available.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Just return if the current playlist is not being used
            if (!isPlayingThisPlaylist()) {
                return;
            }
            // Player Buttons
            if (BROADCAST_STATE_CHANGED.equals(action)) {
                String stateString = intent.getStringExtra(EXTRA_STATE);
                intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
                // The state arrives as an enum constant name and is parsed with valueOf.
                AudioService.PlaybackState playerState = AudioService.PlaybackState.valueOf(stateString);
                switch(playerState) {
                    case Playing:
                        // Playing redraws the whole bar first, which also starts the progress
                        // polling.
                        updatePlayerUi();
                        // Change playing icon to pause
                        updatePlayPauseButtons(true);

                        // Stop the blinker
                        stopBlinking();
                        break;

                    // Paused keeps the position but makes the time blink.
                    case Paused:
                        // Change pause icon to play
                        updatePlayPauseButtons(false);

                        startBlinking();
                        break;

                    // Preparing shows the service title and the pause button at once, and resets
                    // the bar to 0 before playback begins.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        // Change playing icon to pause
                        updatePlayPauseButtons(true);

                        // Stop the blinker
                        stopBlinking();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    // Stopped resets the bar and shows play; a title other than no_track is
                    // blanked.
                    case Stopped:
                        resetSeekBar();
                        // Change pause icon to play
                        updatePlayPauseButtons(false);

                        // Stop the blinker
                        stopBlinking();

                        // Clear the title unless it shows the "no track" text
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                }
                // After any state change all rows redraw, so each row shows its new state.
                RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
                if (recyclerAdapter != null) {
                    recyclerAdapter.notifyDataSetChanged();
                }
            } else if (BROADCAST_POSITION_CHANGED.equals(action)) {
                // Position updates need the seek bar reference that updatePlayerUi sets.
                if (seekBar != null) {
                    int currentPosition = intent.getIntExtra(EXTRA_SEEK_POSITION, 0);
                    seekBar.setProgress(currentPosition);
                    setCurrentTime(TimeFormatter.format(currentPosition));
                }
            } else if (BROADCAST_NOW_PLAYING_TEXT_CHANGED.equals(action)) {
                String title = intent.getStringExtra(EXTRA_NOW_PLAYING_TEXT);
                // Empty text shows no_track. A real title arriving while the service is stopped
                // and the title is not no_track is blanked instead, as the Stopped handling does.
                if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    title = "";
                }
                setTrackTitle(title);
            } else if (BROADCAST_TRACK_CHANGED.equals(action)) {
                // Nothing to do
            } else if (BROADCAST_ERROR.equals(action)) {
                // An error replaces the title with the service's message.
                String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Background pass that reconciles the cache service's records with the files on storage and
     * with the player. doInBackground walks each row and collects whether anything changed, and
     * onPostExecute then redraws the rows on the UI thread unless the task was cancelled. onStop
     * cancels a running pass, and the loops also stop early once cancelled.
     */
    final class CacheSyncTask extends AsyncTask {

        /**
         * The activity whose playlist and services the pass reads; it must be set before execute.
         */
        Audio629683 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The Boolean returned by doInBackground.
            boolean changed = ((Boolean) result).booleanValue();

            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final Object doInBackground(Object[] args) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;

            // With no playlist or no cache service, the pass reports no change.
            if (currentPlaylist != null && activity.cacheService != null) {
                boolean storageAvailable = NetworkUtils.isStorageAvailable();
                boolean useDownloadQueue = NetworkUtils.isDownloadAllowed();
                // With an audio service the pass also syncs play states; without one only the
                // files are checked.
                if (activity.audioService != null) {
                    boolean isPlayingThisList = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service holds another list, AudioItem.empty() is compared instead,
                    // and each later use of the match also requires isPlayingThisList.
                    AudioItem playingItem = isPlayingThisList ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();

                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String key = item.url;
                            boolean isPlayerCurrentItem = item.isSameTrack(playingItem);

                            // Update the cache status
                            if (activity.cacheService.contains(key)) {
                                CacheItem cacheItem = activity.cacheService.getItem(key);

                                // A record marked downloaded whose file is gone, or whose storage
                                // is unavailable, is marked not downloaded.
                                if (cacheItem.downloaded) {
                                    boolean fileAvailable = storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName);
                                    if (!fileAvailable) {
                                        activity.cacheService.setDownloaded(key, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileAvailable = storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName);
                                    if (fileAvailable) {
                                        activity.cacheService.setDownloaded(key, true);
                                    } else {
                                        // Change the state to none
                                        activity.cacheService.setState(key, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued items restart only while downloads are allowed and the
                                // item is still cacheable and not a live stream.
                                if (useDownloadQueue && state == CacheItem.CacheState.QUEUED) {
                                    // Restart the download if the item is still downloadable
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.cacheService.startDownload(item.url);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    // Stop items that the player is no longer using
                                    if (!isPlayingThisList || !isPlayerCurrentItem) {
                                        // A record left PLAYING or STREAMING for a track the
                                        // service is no longer on becomes STOPPED.
                                        activity.cacheService.setState(key, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The service's current track becomes STREAMING or PLAYING while it
                            // plays and PAUSED while paused; otherwise its state is left as it is.
                            if (isPlayingThisList && isPlayerCurrentItem) {
                                // Update the playing item
                                boolean isPlaying = activity.audioService.isPlaying();
                                if (isPlaying) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setState(key, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setState(key, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else {
                                    isPlaying = activity.audioService.isPaused();
                                    if (isPlaying) {
                                        activity.cacheService.setState(key, CacheItem.CacheState.PAUSED);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // Without an audio service, only the file checks run.
                    int size = activity.playlist.size();

                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String key = item.url;

                            // Update the cache status
                            if (activity.cacheService.contains(key)) {
                                CacheItem cacheItem = activity.cacheService.getItem(key);

                                if (cacheItem.downloaded) {
                                    boolean fileAvailable = storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName);
                                    if (!fileAvailable) {
                                        activity.cacheService.setDownloaded(key, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileAvailable = storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName);
                                    if (fileAvailable) {
                                        activity.cacheService.setDownloaded(key, true);
                                    } else {
                                        // Change the state to none
                                        activity.cacheService.setState(key, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            // Autoboxed to Boolean for onPostExecute.
            return changed;
        }
    }

}
