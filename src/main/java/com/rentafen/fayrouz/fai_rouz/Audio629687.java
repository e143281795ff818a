/*
 * Lists an audio playlist and drives it through a bound AudioService, a bound AudioCacheService
 * and the Audio629687_PlaylistManager service. onCreate builds the list and then loads, expands or
 * directly builds the playlist. onStart binds both services and registers the local broadcast
 * receivers, and onStop undoes this. The playlist field is passed back and forth with the player,
 * and isPlayingThisPlaylist decides whether broadcasts and controls act on it. A long press on a
 * row offers track info, ringtone, share and cache actions, and track info runs a lookup under
 * dialog 3 and shows the result in dialog 2.
 */
package com.rentafen.fayrouz.fai_rouz;

import android.annotation.TargetApi;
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
 * The activity implements View.OnClickListener and the adapter's TrackClickListener and
 * ContextMenuListener itself. Button taps therefore arrive in onClick, row taps in onTrackClick
 * and row long presses in onCreateTrackContextMenu, and the chosen menu entry comes back through
 * onContextItemSelected. Most state below lives in plain fields used on the main thread.
 * CacheSyncTask is the one place shown that reads these fields from a background thread.
 */
public class Audio629687 extends AndromoActivity
    implements View.OnClickListener, PlaylistAdapter.TrackClickListener,
    PlaylistAdapter.ContextMenuListener {

    private static boolean sEnabled = true;

    /**
     * Lower-cases "Audio" and appends "_event", so it always returns "audio_event". It uses
     * nothing from the instance, which is why it can be static. It is called next to
     * getActivityTitleForAnalytics after play, download and refresh actions.
     */
    private static String getEventName() {
        return (("Audio").toLowerCase()) + "_event";
    }

    /**
     * Player service reference, filled in onServiceConnected and set to null only in onDestroy.
     * Almost every action checks it for null first, because a tap can arrive before the
     * asynchronous bind started in onStart has connected.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Cache service reference set by cacheConnection. Download and delete call it directly when it
     * is set and otherwise fall back to startService intents. cacheFileExists and CacheSyncTask
     * return or do nothing useful without it.
     */
    private AudioCacheService cacheService;
    /**
     * True from cacheConnection's connect callback until onStop unbinds or the service
     * disconnects. onStart binds the cache service only while it is false.
     */
    private boolean cacheDlBound;
    private CacheSyncTask cacheSyncTask;
    /**
     * The lookup that onPrepareDialog starts for dialog 3: a StreamInfoTask2 for live streams, an
     * AssetInfoTask for assets, and a StreamInfoTask otherwise. showTrackInfo, the asset open
     * failure, the progress dialog's cancel listener and onDestroy clear it, and the last two also
     * cancel it.
     */
    TrackInfoTask infoTask;
    /**
     * Item whose details are being fetched. The track info menu entry sets it before dialog 3 is
     * shown, and onPrepareDialog starts the lookup for it. showTrackInfo, the cancel listener and
     * the asset failure clear it. While it is set, it is written into the saved state and read
     * back in onCreate.
     */
    AudioItem pendingItem;
    /**
     * Result of Playlist.isExpandable on the track arrays. When it is true, the playlist comes
     * through the manager service instead of being built directly. onStop then saves it, and
     * onRestart may expand or reload it.
     */
    private boolean playlistExpandable;

    /**
     * Group ids for the row context menu. onCreateTrackContextMenu stores the row position as the
     * item id and one of these as the group id. The values 1, 2 and 3 are also the permission
     * request codes of saveRingtoneWithPermission and are matched again in
     * onRequestPermissionsResult, so they must not clash with REQUEST_CHANGE_SETTINGS (50).
     */
    public static final int CONTEXT_SAVE_AS_RINGTONE = 1;
    public static final int CONTEXT_SET_AS_NOTIFICATION_SOUND = 2;
    public static final int CONTEXT_SET_AS_ALARM_SOUND = 3;
    public static final int CONTEXT_SHARE = 4;
    public static final int CONTEXT_MENU_TRACK_INFO = 6;

    /**
     * More group ids dispatched by onContextItemSelected. The group id alone selects the action,
     * so every value here must differ from the CONTEXT_ ids above. onCreateTrackContextMenu adds
     * only the three cache entries from this set.
     */
    private static final int CACHE_MENU_DOWNLOAD_FILE = 11;
    private static final int CACHE_MENU_DOWNLOAD = 12;
    private static final int CACHE_MENU_CANCEL_DOWNLOAD = 13;
    private static final int MENU_PLAY_TRACK = 14;
    private static final int MENU_ITEM_DETAILS = 15;
    private static final int MENU_PAUSE_TRACK = 16;
    private static final int MENU_STOP_TRACK = 17;
    private static final int MENU_REPLAY_TRACK = 18;
    private static final int CACHE_MENU_DELETE_FILE = 19;

    /**
     * Shared static helper that isParentReachable asks with the "material" key.
     */
    private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();

    /**
     * Resource id of the app name. It is -1 until onCreate asks AppInfo for it. Both share actions
     * pass it to AppInfo.getAppName to build the fallback caption.
     */
    int appNameResId = -1;

    /**
     * Generic auto-play of track 0 on a fresh launch. onCreate sets it, and it is used up by
     * onServiceConnected or refreshPlaylistAdapter, whichever first sees both a playlist and a
     * bound player. An explicit autoPlayTrack from the intent takes precedence over it.
     */
    private boolean autoPlayPending;

    /**
     * Ringtone type (1 to 3) and track position waiting on a permission step. Both are -1 when
     * nothing is waiting.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh menu item, taken in onCreateOptionsMenu only when needRefreshAction is true.
     * showRefreshAction and hideRefreshAction put a ProgressBar in and out as its action view.
     * While the item is null they fall back to startProgressPending.
     */
    private MenuItem refreshItem;
    private boolean startProgressPending;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. onCreate sets it from
     * playlistExpandable, and it is carried through the saved state.
     */
    private boolean needRefreshAction;
    /**
     * The playlist shown in the list and handed to the player. The object itself gets replaced:
     * onServiceConnected may swap in the service's instance, and the LOADED and EXPANDED
     * broadcasts install the manager's current playlist. Code that needs it should read this field
     * again instead of keeping its own reference. The adapter is switched with setPlaylist each
     * time, so that list and player share one object.
     */
    private Playlist playlist;
    private PlaylistLoader playlistLoader;
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Contents of dialog 2. showTrackInfo writes all of them before showDialog, and
     * onPrepareDialog reads them to fill and hide the sections. They are saved and restored with
     * the instance state, so a recreated dialog shows the same text. trackInfoScrollY is the
     * vertical offset of the dialog's scroll view.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Last text passed to setTrackTitleText, including error messages and the no_track string.
     * Several places compare it with no_track to decide whether the title may be blanked or
     * replaced. It is saved so that onCreate can put the same title back.
     */
    private String statusText;

    /**
     * Written on the main thread and read when deciding whether a stream needs a new lookup.
     */
    volatile String lastTrackInfoHtml;

    /**
     * True while dialog 2 is showing its content. Showing the dialog sets it, and the dialog's OK
     * and cancel listeners clear it. onPrepareDialog fills the view only while it is set.
     */
    boolean showingTrackInfo;
    /**
     * Content view of dialog 2, inflated in onCreateDialog. onPrepareDialog finds the section
     * views inside it, and onSaveInstanceState reads the scroll offset from it while the dialog is
     * showing.
     */
    private View trackInfoView;

    /**
     * Playlist file name used for the load, expand and save requests to the manager and for the
     * load PendingIntent attached to a download-and-play request, so all of them refer to the same
     * stored playlist.
     */
    private static final String PLAYLIST_FILENAME = "Audio629687_playlist.json";

    /**
     * PREF_LIST_INDEX, PREF_CURRENT_TRACK and PREF_PLAYER_STATE go to the per-activity
     * getPreferences file that saveListScrollPosition writes. PREF_REPEAT_MODE and
     * PREF_PLAYLIST_MODE go to the named file from getAppPrefs, where the repeat and shuffle
     * choices are kept.
     */
    private static final String PREF_LIST_INDEX = "listIndex";
    private static final String PREF_CURRENT_TRACK = "currentTrack";
    private static final String PREF_PLAYER_STATE = "playerState";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";

    /**
     * Intent extra keys shared with AudioService, AudioCacheService and the playlist manager. The
     * receiving side reads the same strings, so changing one here alone breaks the hand-over.
     */
    private static final String EXTRA_TRACK_INDEX = "com.rentafen.fayrouz.fai_rouz.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "com.rentafen.fayrouz.fai_rouz.extra.PLAYER_TYPE";
    private static final String EXTRA_PLAYLIST_ID = "com.rentafen.fayrouz.fai_rouz.extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_MANAGER_PREFIX = "com.rentafen.fayrouz.fai_rouz.extra.PLAYLIST_MANAGER_PREFIX";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.rentafen.fayrouz.fai_rouz.extra.PLAYLIST_LOAD_INTENT";
    private static final String EXTRA_FROM_URI = "com.rentafen.fayrouz.fai_rouz.extra.FROM_URI";
    private static final String EXTRA_AUTOPLAY = "com.rentafen.fayrouz.fai_rouz.extra.AUTOPLAY";
    private static final String EXTRA_MANAGER_FILENAME = "com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.FILENAME";

    /**
     * Keys for onSaveInstanceState and the restore in onCreate, and both sides must use the same
     * constant. STATE_AUTO_PLAY_TRACK and STATE_FROM_NOTIFICATION are the exception: they are read
     * from the launch intent, not from the bundle.
     */
    private static final String STATE_TRACK_INFO_HTML = "LastBad7Html";
    private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String STATE_AUTO_PLAY_TRACK = "AutoPlayTrack";
    private static final String STATE_FROM_NOTIFICATION = "fromNotification";
    private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String STATE_START_PROGRESS = "StartProgressWhenActionReady";
    private static final String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATE_STATUS_TEXT = "StatusText";

    /**
     * Dialog ids for showDialog and removeDialog. DIALOG_PROGRESS shows while a lookup task runs,
     * and showTrackInfo always removes it before DIALOG_TRACK_INFO is shown.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_PROGRESS = 3;

    private boolean retainingConfig;

    /**
     * Last background colour from onToolbarSwatchReady, which is also applied to the music control
     * bar.
     */
    private int toolbarColor;
    /**
     * Colour of the shuffle and repeat indicators when they are off. Both colours hold the same
     * start value until applyThemeColors replaces them; it is called at the end of onCreate and
     * again from onToolbarSwatchReady.
     */
    private int inactiveColor = -536870913;
    /**
     * A single Toast is reused by showToast, so fast mode changes replace the text instead of
     * queuing several toasts.
     */
    private Toast toast = null;
    /**
     * Cached views. onStop clears trackTitleView and seekBar, and they are looked up again when
     * needed. setElapsedTimeText and setTotalTimeText fill blinkView and totalTimeView on first
     * use.
     */
    private TextView trackTitleView;
    private SeekBar seekBar;
    private TextView blinkView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private int activeColor = -536870913;

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio629687_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        String[] parentClassNames = getResources().getStringArray(R.array.activity_000_classes);
        return parentClassNames;
    }

    /**
     * serviceBinding keeps onStart from binding a second time while a bind is still on its way.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * One connection object serves both binds: onStart binds with the START action, and
     * playTrackAt binds with a PLAY intent when no binding exists yet. onStop unbinds it only when
     * serviceBound is true.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {

        // Runs each time the playback service binds. It adopts the service playlist when it
        // matches ours, or else gives ours to the service, and then carries out any auto-play the
        // activity is waiting for.
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The service instance comes out of the binder's serviceRef. The checks on
            // audioService below still guard against a null result.
            audioService = (AudioService) ((ServiceBinder)binder).serviceRef.get();
            serviceBound = true;

            // Refreshed before the playlist hand-over, so the seek bar and title show what the
            // service holds at this moment.
            refreshPlaybackUi();

            if(audioService != null) {
                // A player paused on this playlist starts the elapsed-time blink here too,
                // matching a Paused broadcast, because the receiver ignores every broadcast until
                // audioService is set.
                if(isPlayingThisPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                    if (blinkTask != null) {
                        blinkTask.start();
                    }
                }
            }

            if(playlist != null) {
                if(audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                        // The service copy replaces ours so that list rows show the service's
                        // current index and state. The adapter has to be switched to the same
                        // object, or the list and the player drift apart.
                        if(playlist.isSamePlaylist(servicePlaylist)) {
                            playlist = servicePlaylist;
                            // startIndex 0 and setAutoPlay(false) go with every playlist hand-over
                            // in this class. Playback itself starts through PLAY intents such as
                            // the one playTrackAt sends.
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);

                            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                    }
                    else {
                        // An empty or missing service playlist means nothing is loaded there yet,
                        // so ours becomes the service playlist without starting playback.
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                    }
                    // An explicit track from the launch intent wins over the generic first-track
                    // auto-play. Both flags are cleared so that a later rebind does not play
                    // again. As in refreshPlaylistAdapter, playback starts only when the player is
                    // stopped, or paused on another playlist.
                    boolean playerAndPlaylistTheSame = playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !playerAndPlaylistTheSame);
                    if (autoPlayTrack >= 0) {
                        if (canAutoPlay) {
                            playTrackAt(autoPlayTrack);
                        }
                        autoPlayTrack = -1;
                        autoPlayPending = false;
                    }
                    else if (autoPlayPending) {
                        if (canAutoPlay) {
                            playTrackAt(0);
                        }
                        autoPlayPending = false;
                    }
                }
            }
            // The icons follow getShuffleMode and getRepeatMode, which read the saved preferences
            // first. The service's own modes show here only when no preferences object exists.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is reset. audioService keeps its reference until onDestroy sets it to
            // null.
            serviceBound = false;
        }
    };

    /**
     * Selects index in the playlist and asks the service to play it. Nothing is sent when the
     * adapter is missing, when it has no item at index, or when the service is not bound yet.
     */
    private void playTrackAt(int index) {
        if(playlist != null) {
            // The index is stored before the service gets the playlist, so the service sees the
            // chosen track as current.
            playlist.setCurrentIndex(index);
        }
        AudioItem item = null;
        // The adapter decides whether the index holds an item. An index past the end, or a call
        // before any adapter is attached, sends nothing to the service, even though the playlist's
        // current index has already been moved above.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if(adapter != null) {
            item = adapter.getItem(index);

        }
        if(item != null) {
            if (audioService != null) {
                // The whole playlist goes to the service on every play and replaces whatever
                // playlist it held. The chosen index travels in EXTRA_TRACK_INDEX, so a tap on row
                // 4 sends index 4.
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);

                // The action string comes from the service, so the intent carries the play action
                // that this service instance expects.
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra(EXTRA_TRACK_INDEX, index);
                startService(intent);

                // Dropped so that the next setTrackTitleText looks the view up again.
                trackTitleView = null;

                // Binding with the play intent reuses the same service component. The connection
                // callback then refreshes the UI, and otherwise the refresh happens right away.
                if (serviceBound == false) {
                    serviceBinding = true;
                    bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
                }
                else {
                    refreshPlaybackUi();
                }
            }
        }
    }

    /**
     * Feature switches for the row menu and the share menu item. They gate both the entries added
     * in onCreateTrackContextMenu and their handling in onContextItemSelected, so turning one off
     * hides and disables the action together.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareVisible = true;


    /**
     * Receives local broadcasts from the playback service. Every broadcast is ignored unless the
     * service is playing this activity's playlist, so another playlist cannot drive these
     * controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {

            final String action = intent.getAction();

            if(isPlayingThisPlaylist() == false) {
                return;
            }
            if("com.rentafen.fayrouz.fai_rouz.broadcast.STATE_CHANGED".equals(action)) {
                final String stateString = intent.getStringExtra("com.rentafen.fayrouz.fai_rouz.extra.STATE");
                intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);

                // valueOf throws when the STATE extra is missing or names no PlaybackState, so the
                // sender must always fill it with an enum name.
                final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch(state) {
                    case Playing:
                        // Playing rebuilds the whole player view through refreshPlaybackUi, which
                        // also restarts the once-a-second progress updater. It then shows the
                        // pause button and stops any blink.
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        showStatusText();
                        break;

                    case Paused:
                        // Paused shows the play button and makes the elapsed time blink. The
                        // progress updater ends by itself on its next run, because it reschedules
                        // only while isPlaying is true.
                        updatePlayPauseButtons(false);
                        if (blinkTask != null) {
                            blinkTask.start();
                        }
                        break;

                    case Stopped:
                        // The seek bar is looked up again because onStop clears the cached field
                        // and the activity may not have refreshed since.
                        if(seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if(seekBar != null) {
                            seekBar.setProgress(0);

                        }
                        setElapsedTimeText("0:00");
                        updatePlayPauseButtons(false);
                        showStatusText();
                        // After a stop the title is cleared unless it already shows the "no track"
                        // text, which is kept.
                        if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                            setTrackTitleText("");
                        }
                        break;

                    case Preparing:
                        // Preparing shows the upcoming track's text, switches to the pause button
                        // and zeroes the position. The old track's time is therefore not shown
                        // until POSITION_CHANGED arrives.
                        if(audioService != null) {
                            setTrackTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        showStatusText();
                        if(seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setElapsedTimeText("0:00");
                        break;

                    default:
                        break;
                }
                // After any state change every row is redrawn, since the adapter draws rows from
                // the same playlist object the service changes.
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.rentafen.fayrouz.fai_rouz.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates are dropped while the seek bar is unknown, for example after
                // onStop has cleared it.
                if(seekBar != null) {
                    final int seekPosition = intent.getIntExtra("com.rentafen.fayrouz.fai_rouz.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setElapsedTimeText(TimeFormatter.format(seekPosition));
                }
            }
            else if("com.rentafen.fayrouz.fai_rouz.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra("com.rentafen.fayrouz.fai_rouz.extra.NOW_PLAYING_TEXT");
                // An empty now-playing text falls back to "no track". While stopped, the text is
                // blanked instead, unless the current status already is "no track".
                if((title == null) || (title.length() == 0)) {
                    title = getString(R.string.no_track);
                }
                else if(audioService != null) {
                    if(audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                            title = "";
                        }
                    }
                }
                setTrackTitleText(title);
            }
            else if("com.rentafen.fayrouz.fai_rouz.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if("com.rentafen.fayrouz.fai_rouz.broadcast.ERROR".equals(action)) {
                // An error message replaces the title and becomes statusText. While a title view
                // is cached, refreshPlaybackUi then leaves it up instead of writing the
                // now-playing text over it.
                final String errorMessage = intent.getStringExtra("com.rentafen.fayrouz.fai_rouz.extra.ERROR_MESSAGE");
                if(errorMessage != null) {
                    setTrackTitleText(errorMessage);
                }
            }
        }
    }

    /**
     * Connection to the cache service. On binding it picks the shared cache file first and then
     * the per-activity legacy file.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder)binder).serviceRef.get();
            cacheDlBound = true;
            cacheService.selectCache("audio_cache.dat");
            cacheService.mergeCache("Audio629687_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // The loader is dropped together with the binding.
            cacheDlBound = false;
            playlistLoader = null;
        }
    };

    // Toggles the elapsed time label on each run so that it blinks
    private BlinkController blinkTask = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            if(blinkView != null) {
                // The visibility is applied first and then flipped. Since labelVisible starts
                // false, the first tick hides the label.
                blinkView.setVisibility(labelVisible ? View.VISIBLE : View.INVISIBLE);
                labelVisible = !labelVisible;
            }
        }
    });

    /**
     * Created when the activity object is constructed, so it posts to the main thread.
     * showTrackInfo and the lookup paths in onPrepareDialog use it to run dialog changes outside
     * the current call.
     */
    private final Handler handler = new Handler();
    private int rotation = -1;
    private boolean labelVisible = false;


    // A single progress updater that asks the AudioService for its position and
    // reschedules itself every second while playing.

    private Runnable progressUpdater = new Runnable() {

        @Override
        public final void run() {
            if(audioService != null) {

                // Without a seek bar the chain ends here and is not rescheduled. The next
                // refreshPlaybackUi posts it again.
                if(seekBar == null) {
                    return;
                }

                int position = audioService.getCurrentPosition();

                // A position of -1 means no position is known. The bar gets -1 and the label shows
                // 0:00.
                if(position != -1) {
                    seekBar.setProgress(position);
                    setElapsedTimeText(TimeFormatter.format(position));
                }
                else {
                    seekBar.setProgress(position);
                    setElapsedTimeText("0:00");
                }

                // Reschedules itself only while playing. After a pause or stop the chain ends
                // until refreshPlaybackUi posts it again.
                if(audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Caches the time_current view in blinkView, so the blink runnable and showStatusText act on
     * the same label once it has been found. Before the view exists, the text is dropped.
     */
    private void setElapsedTimeText(String timeString) {
        if(blinkView == null) {
            blinkView = (TextView) findViewById(R.id.time_current);
        }
        if(blinkView != null) {
            blinkView.setText(timeString);
        }
    }

    /**
     * Track index from the launch intent. When it is -1, only the generic first-track auto-play
     * can apply.
     */
    private int autoPlayTrack = -1;

    /**
     * Indexes below 0 are ignored. Every other index goes through playTrackAt, which checks the
     * upper bound through the adapter.
     */
    @Override
    public final void onTrackClick(int index) {
        if(index < 0) {
            return;
        }

        playTrackAt(index);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the share caption for an item. With title "Song", artist "A" and year "1970" it gives
     * "Song (A, 1970)", and with only an album "B" it gives "Song (B)". A URL is appended when the
     * item shows its URL. Without a title the URL alone is used. The result is always wrapped in
     * the listening_to string.
     */
    private String buildTrackLabel(AudioItem item) {
        String url = "";

        if((item != null)){
            if((item.title != null) && (item.title.length() > 0)) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = ((artist != null) && (artist.length() > 0));
                boolean hasAlbum = ((album != null) && (album.length() > 0));
                boolean hasYear = ((year != null) && (year.length() > 0));

                url = item.title;
                // The parentheses are added only when at least one of artist, album or year is
                // present, so a bare title gets no empty "()".
                if (hasArtist || hasAlbum || hasYear) {
                    url += " (";
                }
                if(hasArtist) {
                    url += artist;
                    if(hasAlbum) {
                        url += ", " + album;
                    }
                    if(hasYear) {
                        url += ", " + year;
                    }
                }
                else if(hasAlbum) {
                    url += album;
                    if(hasYear) {
                        url += ", " + year;
                    }
                }
                else if(hasYear) {
                    url += year;
                }
                if (hasArtist || hasAlbum || hasYear) {
                    url += ")";
                }
                // With title "Song", no artist, album or year and a remote item, the text becomes
                // "Song" followed by a space and item.url, before listening_to wraps it.
                if(item.isRemote()) {
                    if(url.length() > 0) {
                        url += " ";
                    }
                    url += item.url;
                }
            }
            else if((item.url != null) && (item.url.length() > 0)){
                url = item.url;
            }
            else {
                url = "";
            }

        }
        // A null item reaches this line with an empty url, so the result is listening_to formatted
        // with an empty string.
        return getString(R.string.listening_to, url);
    }

    /**
     * Registered in onStart for the ringtone service's result and error broadcasts. Both branches
     * are empty, so these broadcasts change nothing here.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {

            final String action = intent.getAction();

            if("com.rentafen.fayrouz.fai_rouz.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if("com.rentafen.fayrouz.fai_rouz.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Receives the results of the playlist manager service for this activity's playlist file.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            if("com.rentafen.fayrouz.fai_rouz.Audio629687.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // The loaded playlist goes to the service only when the service is bound and is
                // either empty or already holds a playlist that matches ours. A service busy with
                // another playlist is left alone.
                boolean startPlaying = false;

                if(audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    startPlaying = true;
                    if (servicePlaylist != null) {
                        if(!servicePlaylist.isSamePlaylist(playlist)) {
                            startPlaying = false;
                        }
                    }
                }

                // The modes are read before the playlist is swapped. getRepeatMode and
                // getShuffleMode therefore fall back to the old playlist's modes only when no
                // preferences object is available.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager hands over its current playlist. The saved repeat and shuffle modes
                // are applied to it, because the stored copy may carry other modes.
                Playlist loadedPlaylist = Audio629687_PlaylistManager.getCurrentPlaylist();

                if(loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Before the adapter is refreshed, syncPlaylistFromService carries the
                    // player's current index and state into the loaded playlist, so the
                    // highlighted row matches what the player is on.
                    syncPlaylistFromService(playlist);
                    refreshPlaylistAdapter();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // Written back right away so that the file holds the modes just applied.
                    savePlaylistToFile();
                    if (startPlaying == true) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    // The controls are rebuilt after the hand-over, so refreshPlaybackUi judges
                    // them against the newly installed playlist.
                    refreshPlaybackUi();
                    if(audioService != null) {
                        if(isPlayingThisPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                            if (blinkTask != null) {
                                blinkTask.start();
                            }
                        }
                    }
                }
            }
            else if("com.rentafen.fayrouz.fai_rouz.Audio629687.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No stored playlist could be loaded, so it is rebuilt from the resource arrays.
                expandPlaylist();
            }
            else if("com.rentafen.fayrouz.fai_rouz.Audio629687.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Same hand-over as PLAYLIST_LOADED, except that the result is not saved here,
                // because expandPlaylist already asked the manager to save after expanding.
                // refreshPlaybackUi is not called on this path.
                boolean startPlaying = false;
                if(audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    startPlaying = true;

                    if (servicePlaylist != null) {
                        if(!servicePlaylist.isSamePlaylist(playlist)) {
                            startPlaying = false;
                        }
                    }
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Audio629687_PlaylistManager.getCurrentPlaylist();

                if(expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistFromService(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (startPlaying == true) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // Expansion has ended, so the refresh spinner stops whether or not a playlist was
                // produced.
                hideRefreshAction();
            }
            else if("com.rentafen.fayrouz.fai_rouz.Audio629687.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if("com.rentafen.fayrouz.fai_rouz.Audio629687.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.STATUS");
                if(statusString != null) {
                    // valueOf throws on a STATUS string that is not a PlaylistStatus name. Only
                    // ERROR_EXPANDING needs action here.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch(status) {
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
     * The menu item id carries the playlist position and the group id carries the action, as set
     * by onCreateContextMenu. An id of -1 goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        int position = item.getItemId();
        if(position != -1) {
            switch(item.getGroupId()) {
            case CONTEXT_SHARE:
                if(shareEnabled) {
                    // Share builds a plain-text ACTION_SEND intent from the row's item. A missing
                    // playlist or item shows a toast instead, and no activity is started.
                    Intent intent = null;
                    if(playlist != null) {

                        AudioItem audioItem = playlist.getItem(position);
                        if(audioItem != null) {
                            String caption = buildTrackLabel(audioItem);

                            if(caption.length() == 0) {
                                caption = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, caption);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if(intent != null) {
                        startActivity(intent);
                    }
                }
                break;

            case CONTEXT_MENU_TRACK_INFO:
                if(playlist != null) {
                    AudioItem item2 = playlist.getItem(position);
                    if(item2 != null) {
                        // The item is stored before showDialog, because onPrepareDialog for
                        // DIALOG_PROGRESS reads pendingItem to start the lookup.
                        pendingItem = item2;
                        showDialog(DIALOG_PROGRESS);
                    }
                }
                break;

            case CONTEXT_SAVE_AS_RINGTONE:
                if(ringtoneEnabled) {
                    // Without write-settings access, requestWriteSettingsPermission first sends
                    // the user to the system screen. onActivityResult then resumes with the same
                    // type and position, which flows into the storage permission step of
                    // saveRingtoneWithPermission.
                    if(canWriteSettings()) {
                        saveRingtoneWithPermission(CONTEXT_SAVE_AS_RINGTONE, position);
                    }
                    else {
                        requestWriteSettingsPermission(CONTEXT_SAVE_AS_RINGTONE, position);
                    }
                }
                break;

            case CONTEXT_SET_AS_NOTIFICATION_SOUND:
                if(notificationEnabled) {
                    if(canWriteSettings()) {
                        saveRingtoneWithPermission(CONTEXT_SET_AS_NOTIFICATION_SOUND, position);
                    }
                    else {
                        requestWriteSettingsPermission(CONTEXT_SET_AS_NOTIFICATION_SOUND, position);
                    }
                }
                break;

            case CONTEXT_SET_AS_ALARM_SOUND:
                if(alarmEnabled ){
                    if(canWriteSettings()) {
                        saveRingtoneWithPermission(CONTEXT_SET_AS_ALARM_SOUND, position);
                    }
                    else {
                        requestWriteSettingsPermission(CONTEXT_SET_AS_ALARM_SOUND, position);
                    }
                }
                break;

            case CACHE_MENU_DOWNLOAD_FILE:
                if(playlist != null) {
                    AudioItem item2 = playlist.getItem(position);

                    // Only remote tracks that are not live streams can be downloaded.
                    if((item2 != null) && (item2.isCacheable() && !item2.type.isLiveStream())) {

                        // Two separate codes from RequestCodes, so the play PendingIntent and the
                        // load PendingIntent never replace each other.
                        int requestCode = RequestCodes.next();

                        Playlist currentPlaylist = playlist;
                        String title = item2.title;

                        // The play intent targets AudioService directly. It names the track by
                        // position together with the playlist id and the manager's action prefix,
                        // and it adds the title only when one exists.
                        Intent playIntent = new Intent("com.rentafen.fayrouz.fai_rouz.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra(EXTRA_TRACK_INDEX, position);
                        playIntent.putExtra(EXTRA_PLAYER_TYPE, 0);

                        if(currentPlaylist != null) {
                            playIntent.putExtra(EXTRA_PLAYLIST_ID, currentPlaylist.id);
                        }
                        playIntent.putExtra(EXTRA_PLAYLIST_MANAGER_PREFIX, Audio629687_PlaylistManager.getActionPrefix());

                        if((title != null) && (!title.isEmpty())) {
                            playIntent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.TITLE", title);
                        }

                        // The play intent carries a PendingIntent that loads this activity's
                        // playlist file, along with the playlist id and the manager's action
                        // prefix.
                        Intent loadIntent = Audio629687_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                        playIntent.putExtra(EXTRA_PLAYLIST_LOAD_INTENT,
                            PendingIntent.getService(this, RequestCodes.next(), loadIntent,0));

                        PendingIntent jitPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if(jitPendingIntent != null) {
                            // A bound cache service is called directly. Otherwise the cache
                            // service is started with the download action, and it plays the track
                            // when done through the auto-play intent.
                            if(cacheService != null) {
                                cacheService.download(item2.url, false, true, jitPendingIntent);
                            }
                            else {
                                Intent cacheIntent = new Intent("com.rentafen.fayrouz.fai_rouz.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra(EXTRA_FROM_URI, item2.url);
                                cacheIntent.putExtra(EXTRA_AUTOPLAY, true);
                                cacheIntent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.AUTOPLAY_INTENT", jitPendingIntent);
                                startService(cacheIntent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            // Plain download without playback. A bound cache service starts it directly; otherwise
            // the DOWNLOAD intent goes out with AUTOPLAY false and no PendingIntent.
            case CACHE_MENU_DOWNLOAD:
                if(playlist != null) {
                    AudioItem item1 = playlist.getItem(position);

                    if((item1 != null) && (item1.isCacheable() && !item1.type.isLiveStream())) {
                        if(cacheService == null) {
                            Intent cacheIntent = new Intent("com.rentafen.fayrouz.fai_rouz.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra(EXTRA_FROM_URI, item1.url);
                            cacheIntent.putExtra(EXTRA_AUTOPLAY, false);
                            startService(cacheIntent);
                        }
                        else {
                            cacheService.startDownload(item1.url);
                        }
                    }
                }
                break;

            // Delete does not check isCacheable or the live-stream flag, so any row with an item
            // is removed from the cache by its URL.
            case CACHE_MENU_DELETE_FILE:
                if(playlist != null) {
                    AudioItem item1 = playlist.getItem(position);

                    if(item1 != null) {
                        if(cacheService == null) {
                            Intent cacheIntent = new Intent("com.rentafen.fayrouz.fai_rouz.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra(EXTRA_FROM_URI, item1.url);
                            startService(cacheIntent);
                        }
                        else {
                            cacheService.deleteFromCache(item1.url);
                        }
                    }
                }
                break;

            case CACHE_MENU_CANCEL_DOWNLOAD:
                // Cancel works only while the cache service is bound, and there is no fallback
                // intent.
                if((playlist != null) && (cacheService != null)) {
                    AudioItem item1 = playlist.getItem(position);

                    if(item1 != null) {
                        cacheService.cancelDownload(item1.url);
                    }
                }
                break;

            // Both entries go through playTrackAt, which hands this playlist to the service and
            // plays the given row.
            case MENU_PLAY_TRACK:
            case MENU_ITEM_DETAILS:
                playTrackAt(position);
                getEventName();
                getActivityTitleForAnalytics();
                break;

            case MENU_PAUSE_TRACK:
                if((audioService != null) && (playlist != null)) {
                    // Pause and stop act only when the service plays this playlist and the row can
                    // be selected. Other rows do nothing.
                    if((playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))){
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            case MENU_STOP_TRACK:
                if((audioService != null) && (playlist != null)) {
                    if((playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))){
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            case MENU_REPLAY_TRACK:
                if((audioService != null) && (playlist != null)) {
                    boolean shouldReplay = false;

                    // For the playing playlist, replay seeks to the start and also asks the cache
                    // for the track from offset 0. For any other playlist it only requests the
                    // cache, and only while the cache service is bound.
                    if(playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        shouldReplay = true;

                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        audioService.seekTo(0);
                        if(cacheService != null) {
                            String url = playlist.getUrl(position);
                            cacheService.setProgress(url, 0);
                        }
                    }
                    else {
                        if(cacheService != null) {
                            shouldReplay = true;
                            String url = playlist.getUrl(position);
                            cacheService.setProgress(url, 0);
                        }
                    }

                    // The list is redrawn only when a replay was actually requested.
                    if(shouldReplay) {
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // Group ids without a case go to the superclass. Every handled case falls through to
            // the return true at the end.
            default:
                return super.onContextItemSelected(item);
            }
        }
        else {
            return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Builds the long-press menu for one row. Every entry stores the position as its item id,
     * which onContextItemSelected reads back. An invalid position gives an empty menu.
     */
    @Override
    public final void onCreateTrackContextMenu(final ContextMenu menu, int position) {
        if((playlist != null) && (playlist.isValidIndex(position))) {
            AudioItem item = playlist.getItem(position);
            if(item != null) {
                menu.setHeaderTitle(item.title);
                // The track info entry is added only when the row has an item. Without an item,
                // the menu still offers the sound and share entries under a generic title.
                menu.add(CONTEXT_MENU_TRACK_INFO, position, Menu.NONE, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if(ringtoneEnabled) {
                // A ringtone entry is offered only on devices that report telephony.
                if(hasTelephony()) {
                    menu.add(CONTEXT_SAVE_AS_RINGTONE, position, Menu.NONE, R.string.audio_context_menu_ringtone);
                }
            }

            if(notificationEnabled) {
                menu.add(CONTEXT_SET_AS_NOTIFICATION_SOUND, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }

            if(alarmEnabled) {
                menu.add(CONTEXT_SET_AS_ALARM_SOUND, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }

            if(shareEnabled) {
                menu.add(CONTEXT_SHARE, position, Menu.NONE, R.string.audio_context_menu_share);
            }

            // Cache entries appear only for cacheable items. Download, cancel and delete are all
            // offered whatever the item's current cache state.
            if((item != null) && item.isCacheable()) {
                menu.add(CACHE_MENU_DOWNLOAD, position, Menu.NONE, R.string.audio_context_menu_download);
                menu.add(CACHE_MENU_CANCEL_DOWNLOAD, position, Menu.NONE, R.string.audio_context_menu_cancel_download);
                menu.add(CACHE_MENU_DELETE_FILE, position, Menu.NONE, R.string.audio_context_menu_delete_from_cache);
            }
        }
    }

    /**
     * Last step before the ringtone service runs: it makes sure storage permission is granted. The
     * ringtone type constant (1 to 3) is also the permission request code, which
     * onRequestPermissionsResult switches on.
     */
    private void saveRingtoneWithPermission(int ringtoneType, int position) {
        String permission = "android.permission.WRITE_EXTERNAL_STORAGE";

        // Saved first, because the permission callback brings back only the request code and not
        // the track position.
        pendingRequestCode = ringtoneType;
        pendingTrackIndex = position;

        int result = ContextCompat.checkSelfPermission(this, permission);
        if(result != PackageManager.PERMISSION_GRANTED) {
            // When a rationale is due, the request goes out only after the user confirms, and
            // declining or cancelling clears the pending pair.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                int messageID = R.string.file_save_permission_request;

                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int whichButton) {
                        switch(whichButton) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingRequestCode is read when the user confirms, not when the
                                // dialog was built. It still holds ringtoneType unless a cancel
                                // cleared it in between.
                                ActivityCompat.requestPermissions(Audio629687.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, pendingRequestCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };

                showConfirmDialog(getString(messageID), listener, cancelListener);

            }
            else {
                // Without a rationale, the request goes straight out with the ringtone type as its
                // request code.
                int requestCode = ringtoneType;
                ActivityCompat.requestPermissions(this, new String[] { permission }, requestCode);
            }
        }
        else {
            // Permission is already granted, so the work is done at once and the pending pair is
            // cleared.
            switch(ringtoneType) {
                // CONTEXT_SAVE_AS_RINGTONE (1) becomes TYPE_RINGTONE,
                // CONTEXT_SET_AS_NOTIFICATION_SOUND (2) becomes TYPE_NOTIFICATION and
                // CONTEXT_SET_AS_ALARM_SOUND (3) becomes TYPE_ALARM. Any other value does nothing,
                // and the pending pair is still cleared below.
                case CONTEXT_SAVE_AS_RINGTONE:
                    setAsRingtoneOrSound(position, RingtoneManager.TYPE_RINGTONE); break;
                case CONTEXT_SET_AS_NOTIFICATION_SOUND:
                    setAsRingtoneOrSound(position, RingtoneManager.TYPE_NOTIFICATION); break;
                case CONTEXT_SET_AS_ALARM_SOUND:
                    setAsRingtoneOrSound(position, RingtoneManager.TYPE_ALARM); break;

                default:
                    break;
            }

            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Finishes a storage permission request made by saveRingtoneWithPermission. The pending track
     * index saved there picks the track.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode,
               final String[] permissions,
               final int[] grantResults) {

        switch(requestCode) {

            case CONTEXT_SAVE_AS_RINGTONE:
                // grantResults can be empty when the request was interrupted, so the length is
                // checked before reading it.
                if((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    // pendingTrackIndex is not part of the saved instance state. After a
                    // recreation it is -1, and setAsRingtoneOrSound receives that value and checks
                    // it with isValidIndex.
                    setAsRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case CONTEXT_SET_AS_ALARM_SOUND:
                if((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            case CONTEXT_SET_AS_NOTIFICATION_SOUND:
                if((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Cleared for every request code, including ones passed to the superclass.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Maps a RingtoneManager type to its display name. Any other type throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(final int ringtoneType) {
        // Expects RingtoneManager type values, not the CONTEXT_ menu constants.
        // setAsRingtoneOrSound passes the RingtoneManager value it was given.
        int resId = -1;

        switch(ringtoneType) {
        case RingtoneManager.TYPE_RINGTONE:
            resId = R.string.ringtone;
            break;

        case RingtoneManager.TYPE_ALARM:
            resId = R.string.alarm_sound;
            break;

        case RingtoneManager.TYPE_NOTIFICATION:
            resId = R.string.notification_sound;
            break;

        default:
            throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(resId);
    }

    /**
     * Before API 23 there is no system-settings permission to ask for, so writing counts as
     * allowed.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private boolean canWriteSettings() {
        boolean result = true;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * A missing TelephonyManager is treated as telephony being present, so only a manager
     * reporting PHONE_TYPE_NONE counts as "no phone".
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return ((tm == null) ||
            (tm != null && tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }

    /**
     * Only the MEDIA_MOUNTED state passes, so storage mounted read-only fails the check.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private static final int REQUEST_CHANGE_SETTINGS = 50;

    /**
     * Asks the user to allow system-settings writes. After a confirmation the system settings
     * screen opens, and its result comes back in onActivityResult under REQUEST_CHANGE_SETTINGS
     * (50), a value away from the ringtone codes 1 to 3.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private void requestWriteSettingsPermission(int ringtoneType, int position) {
        // The pair is stored first, because the settings screen returns only request code 50 and
        // onActivityResult has to recover type and position from these fields.
        pendingRequestCode = ringtoneType;
        pendingTrackIndex = position;

        int messageID =  R.string.write_settings_permission_request;
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialogInterface, int whichButton) {
                    switch(whichButton) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // Points the settings screen at this package.
                        intent.setData(Uri.parse("package:com.rentafen.fayrouz.fai_rouz"));
                        startActivityForResult(intent, REQUEST_CHANGE_SETTINGS);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                    }
                }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };

        showConfirmDialog(getString(messageID), listener, cancelListener);
    }

    /**
     * Back from the write-settings screen. If writing is now allowed, the flow goes on with the
     * storage permission step for the remembered track, and otherwise the pending pair is dropped.
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {

        if(requestCode == REQUEST_CHANGE_SETTINGS) {
            if(canWriteSettings()) {
                // Both values must still be set. A cancelled dialog leaves -1 in them.
                if((pendingRequestCode != -1 && (pendingTrackIndex != -1))) {
                    // Going on to saveRingtoneWithPermission stores the pair again and checks
                    // storage permission. On a device where it is already granted, the flow ends
                    // directly in setAsRingtoneOrSound.
                    saveRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            }
            else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        // The superclass sees every result, REQUEST_CHANGE_SETTINGS included.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Checks the conditions in order: storage mounted, a playlist present, a valid index, not a
     * live stream, and telephony for the ringtone type only. Each failure shows its own toast, and
     * only then is SetRingtoneService started.
     */
    private void setAsRingtoneOrSound(int position, int ringtoneType) {

        if(isExternalStorageMounted()) {

            if(playlist != null) {
                AudioItem audioItem = null;
                if(playlist.isValidIndex(position)) {
                    audioItem = playlist.getItem(position);
                }
                if (audioItem != null) {
                    // A live stream is refused first, before the telephony check. The toast names
                    // the target sound through getRingtoneTypeName.
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                    else if (!hasTelephony() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else {
                        Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);

                        // The service receives the whole item, the playlist folder (the same
                        // folder onPrepareDialog puts in front of asset URLs) and the
                        // RingtoneManager type.
                        setRingtoneIntent.putExtra("com.rentafen.fayrouz.fai_rouz.SetRingtoneService.AUDIO_ITEM", audioItem);
                        setRingtoneIntent.putExtra("com.rentafen.fayrouz.fai_rouz.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        setRingtoneIntent.putExtra("com.rentafen.fayrouz.fai_rouz.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(setRingtoneIntent);
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Asks the manager to load the saved playlist file. A maxAge of 86400000 ms is 24 hours, and 0
     * is passed when a dialog is being restored.
     */
    private void loadPlaylistWithMaxAge(long maxAge) {
        // The manager answers with PLAYLIST_LOADED, PLAYLIST_NOT_LOADED or ERROR.
        // PlaylistManagerReceiver acts on them only while it is registered, between onStart and
        // onStop.
        Intent loadIntent = new Intent("com.rentafen.fayrouz.fai_rouz.Audio629687.PlaylistManager.action.LOAD", null, this, Audio629687_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_MANAGER_FILENAME, PLAYLIST_FILENAME);
        loadIntent.putExtra("com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
    }

    /**
     * True only for a non-null value that differs from lastTrackInfoHtml. The method changes no
     * state.
     */
    private boolean isNewTrackInfo(String html) {
        boolean newInfo = false;

        if((html != null) && !html.equals(lastTrackInfoHtml)) {
            newInfo = true;
        }

        return newInfo;
    }

    /**
     * False while the cache service is unbound or the name is null or empty, so callers can pass
     * record fields without checks.
     */
    private boolean cacheFileExists(String fileName) {
        return (cacheService != null) && (fileName != null) && (fileName.length() > 0)
            && new File(cacheService.getCachePath(fileName)).exists();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // broadcastManager has to exist before onStart registers the receivers with it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio629687_activity_title);

        // Inflate the music control panel from its view stub
        ViewStub vs = (ViewStub) findViewById(R.id.music_controls);
        if(vs != null) {
            vs.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated controls keep the ids from their own layout, which
            // the lookups below depend on.
            vs.setInflatedId(View.NO_ID);
            if (vs.inflate() == null) {
                vs.setVisibility(View.GONE);
            }
        }

        // Play and pause are kept in fields because updatePlayPauseButtons switches their
        // visibility. The other buttons only need the click listener.
        if(playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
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

        ImageButton button = (ImageButton)findViewById(R.id.prev);
        if(button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton)findViewById(R.id.next);
        if(button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if(button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton)findViewById(R.id.indicator_repeat);
        if(button != null) {
            button.setOnClickListener(this);
        }

        // Setup the RecyclerView for the playlist
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // The layout must contain R.id.recycler, because recyclerView is used without a null check
        // here and later.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if(appNameResId == -1) {
            appNameResId = AppInfo.getAppNameResId(this);
        }

        boolean showingDialog = false;

        if(savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
            // A restored track info dialog, or a lookup that was still running, counts as a
            // showing dialog for the load below.
            showingDialog = showingTrackInfo;

            // Restoring lastTrackInfoHtml keeps isNewTrackInfo giving the same answer for a stream
            // after recreation.
            lastTrackInfoHtml = savedInstanceState.getString(STATE_TRACK_INFO_HTML);

            // A track info request that was still running gets restarted
            pendingItem = savedInstanceState.getParcelable(STATE_GETTING_TRACK_INFO);
            showingDialog = showingDialog || (pendingItem != null);

            trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
            if(statusText != null) {
                // setTrackTitleText writes statusText back with the same value and shows it if the
                // title view can already be found.
                setTrackTitleText(statusText);
            }

            // These three flags restore the refresh state: whether a spinner was requested before
            // the menu existed, whether the menu keeps refresh, and whether the playlist is
            // expandable.
            startProgressPending = savedInstanceState.getBoolean(STATE_START_PROGRESS);
            needRefreshAction = savedInstanceState.getBoolean(STATE_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_IS_EXPANDABLE);
        }

        boolean fromNotification = false;
        Intent intent = getIntent();
        if(intent != null) {

            // Both values are read from the launch intent, not from the bundle. autoPlayTrack
            // stays -1 when the extra is missing.
            autoPlayTrack = intent.getIntExtra(STATE_AUTO_PLAY_TRACK, -1);
            fromNotification = intent.getBooleanExtra(STATE_FROM_NOTIFICATION, false);
        }

        // First-track auto-play only happens on a fresh launch that did not come from the
        // notification.
        autoPlayPending = (((savedInstanceState == null) && (fromNotification == false)));

        // isLoadingOrExpanding asks the manager whether a request is already running, so the
        // broadcast from that request fills the playlist instead.
        if (Audio629687_PlaylistManager.isLoadingOrExpanding(this)) {

            // A load is already running, so no second one is started. Expandability is worked out
            // only on a fresh start, because restored state already holds it.
            if(savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio629687_track_types,
                    R.array.Audio629687_track_files);

                needRefreshAction = playlistExpandable;
            }

            if(Audio629687_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        else {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio629687_track_types, R.array.Audio629687_track_files);

            if(playlistExpandable) {
                needRefreshAction = true;
                // A dialog being restored forces a maxAge of 0, and otherwise a stored file up to
                // a day old is accepted.
                loadPlaylistWithMaxAge(((showingDialog == false) && (showingTrackInfo == false)) ? 86400000L : 0L);
            }
            else {
                // Populate the playlist directly from the static resource arrays
                Playlist.PlaylistExpander playlistBuilder = new Playlist.PlaylistExpander(this);
                // The path is the same one expandPlaylist uses, so both routes describe the
                // playlist the same way.
                playlistBuilder.path = "Audio629687/playlist_19";
                Playlist.PlaylistExpander resourceBuilder = playlistBuilder.withResources(this, R.array.Audio629687_track_files,
                        R.array.Audio629687_track_titles,
                        R.array.Audio629687_track_descriptions,
                        R.array.Audio629687_track_types);
                resourceBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                // The playlist id is the activity class name. isSame comparisons with the service
                // playlist depend on it.
                resourceBuilder.ownerClassName = this.getClass().getName();
                // A playlist built here never goes through the manager, so the adapter is
                // refreshed at once instead of on a broadcast.
                playlist = resourceBuilder.build();

                refreshPlaylistAdapter();
            }
        }

        // The volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, contentAdLayout);

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if(display != null) {
            rotation = display.getRotation();
        }

        // -1 asks applyThemeColors to take the colour from the toolbar theme. onToolbarSwatchReady
        // may recolour the controls later.
        applyThemeColors(-1);
    }

    /**
     * Rebuilds the playlist from the resource arrays through the manager service. It sets an empty
     * playlist with the current modes as the manager's current one, asks for a save once done, and
     * shows the refresh spinner. The result arrives as PLAYLIST_EXPANDED.
     */
    private void expandPlaylist() {
        String adapterIDstr = "Audio629687/playlist_19";
        String playlistIDstr = getClass().getName();

        Intent expanderIntent = new Intent("com.rentafen.fayrouz.fai_rouz.Audio629687.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio629687_PlaylistManager.class);

        Playlist.PlaylistExpander playlistBuilder = new Playlist.PlaylistExpander(this);
        playlistBuilder.path = adapterIDstr;
        playlistBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
        playlistBuilder.shuffleMode = getShuffleMode();
        playlistBuilder.repeatMode = getRepeatMode();
        playlistBuilder.ownerClassName = playlistIDstr;

        // Has to happen before the service starts, since the service works on the manager's
        // current playlist.
        Audio629687_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
        // The manager receives resource ids rather than the array contents, together with the file
        // name to save to.
        expanderIntent.putExtra("com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.FILES_RES_ID", R.array.Audio629687_track_files);
        expanderIntent.putExtra("com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio629687_track_titles);
        expanderIntent.putExtra("com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio629687_track_descriptions);
        expanderIntent.putExtra("com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio629687_track_types);
        expanderIntent.putExtra(EXTRA_MANAGER_FILENAME, PLAYLIST_FILENAME);
        expanderIntent.putExtra("com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expanderIntent);
        // The spinner stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING status reaches the
        // receiver, or until onStop hides it.
        showRefreshAction();
    }

    /**
     * Attaches or updates the adapter and restores the scroll position. When the player is bound
     * it also runs a pending auto-play. With the player unbound, auto-play waits for
     * onServiceConnected.
     */
    private void refreshPlaylistAdapter() {

        if(recyclerView == null) {
            return;
        }

        if(recyclerView.getAdapter() == null) {
            // The adapter is created once. Later calls only swap in the current playlist object,
            // so the list and the playlist field stay the same object.
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio629687);
            recyclerView.setAdapter(adapter);
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if(adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // The saved row index is applied again on every call, even when only the playlist object
        // changed.
        restoreListScrollPosition();

        if(playlist != null) {
            if(audioService != null) {
                if(autoPlayTrack >= 0) {
                    boolean playerAndPlaylistTheSame = playlist.isSamePlaylist(audioService.getPlaylist());
                    // Auto-play goes ahead only when the player is active, or paused on another
                    // playlist. A player paused on this playlist is not restarted.
                    if((audioService.isStopped()) || (audioService.isPaused() && (playerAndPlaylistTheSame == false))) {
                        playTrackAt(autoPlayTrack);
                    }
                    // The explicit track is used up even when the player state held it back, so a
                    // later call does not try it again.
                    autoPlayTrack = -1;
                }
                else if(autoPlayPending) {

                    boolean playerAndPlaylistTheSame = playlist.isSamePlaylist(audioService.getPlaylist());
                    if((audioService.isStopped()) || (audioService.isPaused() && (playerAndPlaylistTheSame == false))) {
                        playTrackAt(0);
                    }
                }
                // The generic auto-play is spent once the player is known, even if the condition
                // above held it back.
                autoPlayPending = false;
            }
        }
    }

    /**
     * Both buttons share acceptListener, which tells them apart by the button id. A dismissal
     * without a button goes to cancelListener.
     */
    private void showConfirmDialog(final String message, final DialogInterface.OnClickListener acceptListener,  DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message)
            .setPositiveButton(android.R.string.ok, acceptListener)
            .setNegativeButton(android.R.string.cancel, acceptListener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * A named preferences file, separate from the per-activity getPreferences file that holds the
     * list position.
     */
    private SharedPreferences getAppPrefs() {
        SharedPreferences prefs = getSharedPreferences("com.rentafen.fayrouz.fai_rouz.AudioActivity", Context.MODE_PRIVATE);
        return prefs;
    }

    /**
     * The saved preference defaults to OFF, so the playlist and service fallbacks only apply when
     * no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = loadSavedRepeatMode();
        if(mode == null) {
            if(playlist != null) {
                mode = playlist.repeatMode;
            }
            else {
                if(audioService != null) {
                    mode = audioService.getRepeatMode();
                }
                else {
                    mode = Playlist.RepeatMode.OFF;
                }
            }
        }
        return mode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = loadSavedShuffleMode();
        if(mode == null) {
            if(playlist != null) {
                mode = playlist.shuffleMode;
            }
            else {
                if(audioService != null) {
                    mode = audioService.getShuffleMode();
                }
                else {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return mode;
    }

    /**
     * Returns OFF when nothing is stored, and null only when getAppPrefs returns null.
     */
    private Playlist.RepeatMode loadSavedRepeatMode() {
        Playlist.RepeatMode mode = null;

        SharedPreferences config = getAppPrefs();
        if(config != null) {
            String modeName = config.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            // valueOf throws if the stored string is not a RepeatMode name.
            mode = Playlist.RepeatMode.valueOf(modeName);
        }
        return mode;
    }

    /**
     * Returns SEQUENTIAL when nothing is stored. valueOf throws on a stored string that is not a
     * ShuffleMode name.
     */
    private Playlist.ShuffleMode loadSavedShuffleMode() {
        Playlist.ShuffleMode mode = null;

        SharedPreferences config = getAppPrefs();
        if(config != null) {
            String modeName = config.getString(PREF_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(modeName);
        }
        return mode;
    }

    /**
     * Reads the row saved by saveListScrollPosition, 0 when none was saved, and scrolls there.
     */
    private void restoreListScrollPosition() {
        SharedPreferences savedConfig = getPreferences(Context.MODE_PRIVATE);
        if(savedConfig != null) {
            int listIndex = savedConfig.getInt(PREF_LIST_INDEX, 0);
            if(layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Called from onPause and before a refresh. Besides the first fully visible row, it records
     * the playlist's player state and current index.
     */
    private void saveListScrollPosition() {

        if(layoutManager == null) {
            return;
        }

        int firstCompleteVisibleRow = layoutManager.findFirstCompletelyVisibleItemPosition();
        // NO_POSITION (-1) is stored as 0, so a restore scrolls to the top.
        if(firstCompleteVisibleRow == RecyclerView.NO_POSITION)  {
            firstCompleteVisibleRow = 0;
        }

        SharedPreferences configData = getPreferences(Context.MODE_PRIVATE);
        if(configData != null) {
            SharedPreferences.Editor config = configData.edit();
            if(config != null) {

                config.putInt(PREF_LIST_INDEX, firstCompleteVisibleRow);

                if(playlist != null) {
                    config.putString(PREF_PLAYER_STATE, playlist.playerState.name());
                    config.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
                }

                // commit writes synchronously, so the values are on disk before onPause returns.
                config.commit();
            }
        }
    }

    /**
     * True whenever the service holds a matching playlist, whether it is playing, paused or
     * stopped.
     */
    private boolean isPlayingThisPlaylist() {
        return ((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    @Override
    public void onStart() {

        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // No service bound at all, and if we're not in the middle of binding,
        // now's our chance.

        if((serviceBound == false) && (serviceBinding == false)) {
            serviceBinding = true;
            // bindService with BIND_AUTO_CREATE creates the service when needed, and
            // onServiceConnected follows asynchronously.
            Intent startIntent = new Intent("com.rentafen.fayrouz.fai_rouz.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra(EXTRA_PLAYER_TYPE, 0);
            bindService(startIntent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when it is null, and onStop unregisters it and nulls it
        // again, so a start-stop cycle never registers twice.
        if(audioServiceReceiver == null) {
            IntentFilter broadcastFilter = new IntentFilter("com.rentafen.fayrouz.fai_rouz.broadcast.STATE_CHANGED");
            broadcastFilter.addAction("com.rentafen.fayrouz.fai_rouz.broadcast.NOW_PLAYING_TEXT_CHANGED");
            broadcastFilter.addAction("com.rentafen.fayrouz.fai_rouz.broadcast.POSITION_CHANGED");
            broadcastFilter.addAction("com.rentafen.fayrouz.fai_rouz.broadcast.TRACK_CHANGED");
            broadcastFilter.addAction("com.rentafen.fayrouz.fai_rouz.broadcast.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if(audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, broadcastFilter);
            }

        }

        if(ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.rentafen.fayrouz.fai_rouz.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.rentafen.fayrouz.fai_rouz.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if(ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        if(playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.rentafen.fayrouz.fai_rouz.Audio629687.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.rentafen.fayrouz.fai_rouz.Audio629687.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.rentafen.fayrouz.fai_rouz.Audio629687.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.rentafen.fayrouz.fai_rouz.Audio629687.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.rentafen.fayrouz.fai_rouz.Audio629687.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if(playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }

        // The cache service is bound only when it is not bound yet. cacheConnection sets
        // cacheDlBound once the connection is made.
        if(cacheDlBound == false) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if(cacheReceiver == null) {
            IntentFilter cacheFilter = new IntentFilter("com.rentafen.fayrouz.fai_rouz.AudioCache.broadcast.STATUS_CHANGE");
            cacheFilter.addAction("com.rentafen.fayrouz.fai_rouz.AudioCache.broadcast.DOWNLOADED");
            cacheFilter.addAction("com.rentafen.fayrouz.fai_rouz.AudioCache.broadcast.DELETED");
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(cacheReceiver, cacheFilter);
        }

        // Brings the controls in line with whatever the service holds. Before binding completes,
        // this shows the idle state.
        refreshPlaybackUi();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if(shareVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if(item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                if(item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for expandable playlists. A spinner requested before the
        // menu existed is shown now.
        if(needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if(startProgressPending) {
                showRefreshAction();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        final int itemId = item.getItemId();

        switch(itemId) {
        case R.id.refresh:
            // Save configuration settings as we're changing playlists
            saveListScrollPosition();

            expandPlaylist();

            getEventName();
            getActivityTitleForAnalytics();
            handled = true;
            break;

        // Stop sends the service's stop action whatever playlist the service holds.
        case R.id.stop:
            if(audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            handled = true;
            break;


        // This item only shows a toast; it does not scroll the list.
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;

        case R.id.share:
            {
                String caption = "";

                // A service with a track gives its title, unless that is the "no track" text, plus
                // the URL when the item shows it. Without one, the playlist's current item is
                // used, and the app link label is the last fallback.
                if((audioService != null) && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if((title != null) && (title.length() > 0) && ((title.equals(getString(R.string.no_track))) == false )) {
                        caption = getString(R.string.listening_to, title);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if((currentItem != null) && currentItem.isRemote()) {
                        if(caption.length() > 0) {
                            caption += " ";
                        }
                        caption += currentItem.url;
                    }
                }
                else if(playlist != null) {
                    int currentIndex = playlist.getCurrentIndex();
                    if(currentIndex != -1) {
                        AudioItem item1 = playlist.getCurrentItem();
                        caption = buildTrackLabel(item1);
                    }
                }

                if(caption.length() == 0) {
                    caption = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, caption);

                startActivity(intent);
                handled = true;
            }
            break;

        // Repeat choices count as handled only with a playlist. Without one the superclass also
        // receives them.
        case R.id.repeat_mode_single:
            if(playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
            break;

        case R.id.repeat_mode_all:
            if(playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
            break;

        case R.id.repeat_mode_off:
            if(playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
            break;

        // The shuffle choices leave handled false, so the superclass also receives them.
        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;

        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;

        default:
            break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * The indicator is looked up on every call. SEQUENTIAL and any other value put back the plain
     * shuffle drawable with inactiveColor.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton indicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if(indicator != null) {
            switch(mode) {
                // SHUFFLE only recolours the indicator and keeps the current drawable.
                case SHUFFLE:
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies mode to the local playlist and to the service's playlist, repaints the indicator and
     * saves the mode so that getShuffleMode reads it back. Only SHUFFLE reorders; SEQUENTIAL just
     * sets the field and leaves the current order as it is.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        if(playlist != null) {
            playlist.shuffleMode = mode;
            if(mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if(audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }

        if(servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if(mode == Playlist.ShuffleMode.SHUFFLE) {
                // The service playlist is shuffled separately only when it is not identical to the
                // local one, which was shuffled above, so the shared copy is not shuffled twice.
                if((playlist == null) || !servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(mode);

        SharedPreferences appPrefs = getAppPrefs();
        if(appPrefs != null) {
            SharedPreferences.Editor appPrefsEditor = appPrefs.edit();
            if(appPrefsEditor != null) {
                appPrefsEditor.putString(PREF_PLAYLIST_MODE, mode.name());
                appPrefsEditor.commit();
            }
        }

        if((toastMessage != null) && (toastMessage.length() > 0)) {
            showToast(toastMessage);
        }
    }

    /**
     * Reuses one Toast, so each message replaces the text of the previous one.
     */
    private void showToast(String message) {
        if((message != null) && (message.length() > 0)) {
            if(toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if(toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one icon. ALL_TRACKS and OFF share the plain icon and
     * differ only in colour.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView image = (ImageView)findViewById(R.id.indicator_repeat);
        if(image != null) {
            switch(mode) {
                case ALL_TRACKS:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    image.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case OFF:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {

        // The service is updated before the local playlist, and the choice is saved so that
        // getRepeatMode returns it from now on.
        if(audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if(playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        SharedPreferences appPrefs = getAppPrefs();
        if(appPrefs != null) {
            SharedPreferences.Editor appPrefsEditor = appPrefs.edit();
            if(appPrefsEditor != null) {
                appPrefsEditor.putString(PREF_REPEAT_MODE, mode.name());
                appPrefsEditor.commit();
            }
        }

        if((toastMessage != null) && (toastMessage.length() > 0)) {
            showToast(toastMessage);
        }
    }

    // Resolves the control colors; -1 takes the text color of the toolbar theme
    private void applyThemeColors(int color) {
        if(color == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if(toolbarTheme != 0) {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeStyle(this, toolbarTheme));
                activeColor = color;
            }
        }
        else {
            activeColor = color;
        }

        // Inactive starts as active and is then softened from the toolbar theme. When -1 is passed
        // and no toolbar theme exists, activeColor keeps its previous value.
        inactiveColor = activeColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if(toolbarTheme != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemeStyle(this, toolbarTheme), activeColor);
        }

        // Playback controls and time labels take activeColor, and the shuffle and repeat
        // indicators take inactiveColor. updateShuffleIcon and updateRepeatIcon later recolour the
        // indicators by mode.
        ImageView play = (ImageView)findViewById(R.id.play);
        if(play != null) {
            play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView)findViewById(R.id.pause);
        if(pause != null) {
            pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView)findViewById(R.id.track_title);
        if(trackTitle != null) {
            trackTitle.setTextColor(activeColor);
        }
        TextView timeCurrent = (TextView)findViewById(R.id.time_current);
        if(timeCurrent != null) {
            timeCurrent.setTextColor(activeColor);
        }
        ImageView prev = (ImageView)findViewById(R.id.prev);
        if(prev != null) {
            prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView)findViewById(R.id.next);
        if(next != null) {
            next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffle = (ImageView)findViewById(R.id.indicator_shuffle);
        if(shuffle != null) {
            shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
        if(repeat != null) {
            repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotal = (TextView)findViewById(R.id.time_total);
        if(timeTotal != null) {
            timeTotal.setTextColor(activeColor);
        }
    }

    /**
     * Checks the submenu entries that match the saved shuffle and repeat modes.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if(item != null) {
            SubMenu shuffleItems = item.getSubMenu();
            if(shuffleItems != null) {
                // Any shuffle mode other than SEQUENTIAL checks the "on" item.
                item = shuffleItems.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if(item != null) {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if(item != null) {
            SubMenu repeatItems = item.getSubMenu();
            if(repeatItems != null) {
                int menuItemID = R.id.repeat_mode_off;
                Playlist.RepeatMode mode = getRepeatMode();
                switch(mode) {
                    case ALL_TRACKS:
                        menuItemID = R.id.repeat_mode_all;
                        break;

                    case ONE_TRACK:
                        menuItemID = R.id.repeat_mode_single;
                        break;

                    case OFF:
                    default:
                        menuItemID = R.id.repeat_mode_off;
                        break;
                }

                item = repeatItems.findItem(menuItemID);
                if(item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Runs on every pause, so the list row and current track are stored before the activity
        // can be stopped.
        saveListScrollPosition();
        // Reset on every pause. onRetainCustomNonConfigurationInstance sets it again when a
        // configuration change follows.
        retainingConfig = false;
    }

    @Override
    public void onStop() {

        super.onStop();

        // An expandable playlist is saved on stop, unless the manager is already saving.
        if((playlistExpandable) && (Audio629687_PlaylistManager.isSavingOrExpanding(this)) == false) {
            savePlaylistToFile();
        }

        if(cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding clears both flags, so the next onStart binds again.
        if(serviceBound == true) {
            unbindService(playbackConnection);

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

        if(cacheDlBound) {
            unbindService(cacheConnection);
            cacheDlBound = false;
        }
        // Cached views are dropped and looked up again after a restart.
        trackTitleView = null;
        seekBar = null;
        // hideRefreshAction also clears startProgressPending, so a spinner requested before the
        // menu existed is dropped on stop.
        hideRefreshAction();
    }

    @Override
    public void onDestroy() {
        // The running lookup is cancelled and pendingItem cleared. onSaveInstanceState runs before
        // this and has already stored the item if there was one.
        if(infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }

        pendingItem = null;

        // audioService is cleared last. After this, every method here treats the player as
        // unbound.
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if(playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus managerStatus = Audio629687_PlaylistManager.readStatus(this);
            // EXPANDED means a finished expansion was not yet taken in, so it is expanded again.
            // SAVED reloads the file and accepts a copy up to a day old.
            if(managerStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if(managerStatus == PlaylistStatus.SAVED) {
                loadPlaylistWithMaxAge(86400000L);
            }
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {

        super.onSaveInstanceState(outState);

        // Stored only when set. On restore, getParcelable returns null for the missing key.
        if(pendingItem != null) {
            outState.putParcelable(STATE_GETTING_TRACK_INFO, pendingItem);
        }

        outState.putString(STATE_TRACK_INFO_HTML, lastTrackInfoHtml);
        outState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);

        // The scroll offset is read from the live dialog view, so a recreated dialog reopens at
        // the same spot.
        if(showingTrackInfo && (trackInfoView != null)) {
            View sv = trackInfoView.findViewById(R.id.scrollview);
            if(sv != null) {
                trackInfoScrollY = sv.getScrollY();
                outState.putInt(STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }

        outState.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);

        // The refresh flags are saved so that onCreateOptionsMenu can rebuild the menu the same
        // way after recreation.
        outState.putBoolean(STATE_START_PROGRESS, startProgressPending);
        outState.putBoolean(STATE_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(STATE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);

        // statusText is saved so that onCreate can put the same title back before the service
        // reconnects.
        outState.putString(STATE_STATUS_TEXT, statusText);
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {

        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {

        if(view == null) {
            return;
        }

        int viewId = view.getId();

        // Play hands the playlist to the service and starts its current track, whatever the
        // service was playing before.
        if (viewId == R.id.play) {
            if(audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;

                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // Plays the playlist's current track, or track 0 when there is no playlist.
                playIntent.putExtra(EXTRA_TRACK_INDEX,
                    (playlist != null) ? playlist.getCurrentIndex() : 0);

                playIntent.putExtra(EXTRA_PLAYER_TYPE, 0);
                startService(playIntent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if(viewId == R.id.pause) {
            // Pause and stop act on whatever the service is playing, not only on this playlist.
            if(audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, Audio629687.this, audioService.getClass());
                startService(intent);
            }
        }
        else if (viewId == R.id.stop) {
            if(audioService != null) {
                final Intent stop = new Intent(audioService.getStopAction(), null, Audio629687.this, audioService.getClass());
                startService(stop);
            }
        }
        else if (viewId == R.id.prev) {
            if(isPlayingThisPlaylist() == true) {
                final Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else {
                // When the service is playing another playlist, prev and next only move this
                // playlist's cursor and redraw the list. Nothing starts playing.
                if(playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (viewId == R.id.next) {
            if(isPlayingThisPlaylist() == true) {
                final Intent next = new Intent(audioService.getNextAction(), null, Audio629687.this, audioService.getClass());
                startService(next);
            }
            else {
                if(playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if(viewId == R.id.indicator_shuffle) {
            // The toggle reads the saved mode, so each tap flips between SEQUENTIAL and SHUFFLE
            // and shows the matching toast.
            if(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if(viewId == R.id.indicator_repeat) {
            Playlist.RepeatMode mode = getRepeatMode();
            // Each tap moves the repeat mode on by one step: OFF to ONE_TRACK, ONE_TRACK to
            // ALL_TRACKS, and ALL_TRACKS back to OFF.
            switch(mode) {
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

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        // -1 means no background colour was found, and the controls keep their own.
        if(backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if(controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        // The foreground colour goes straight to applyThemeColors, where -1 means it is taken from
        // the toolbar theme.
        applyThemeColors(foregroundColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Shows the info dialog for a live stream. It can be called from a task callback, so every UI
     * change is posted to the handler.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastMetadata metadata) {

        // These are cleared at once on the calling thread, before the posted runnable runs. A
        // cancel of the progress dialog in between therefore finds no task and leaves the result
        // to be shown.
        infoTask = null;
        pendingItem = null;

        if(handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {

                    Audio629687.this.removeDialog(DIALOG_PROGRESS);

                    // Compared by identity: only the shared empty() instance counts as "no
                    // metadata".
                    if((metadata != null) && (metadata != ShoutcastMetadata.empty())) {
                        String linefeed = System.getProperty("line.separator");

                        // The now-playing text goes under the title after a blank line. Title
                        // "Radio" with now playing "Song" gives "Radio", an empty line, then
                        // "Song".
                        trackInfoTitle = metadata.getSongTitle().length() > 0 ? item.title + linefeed + linefeed + metadata.getSongTitle() : item.title;
                        // A status of 0 gives metadata_status_offline as the first line, and any
                        // other value gives metadata_status_online. The next four lines format the
                        // listener counts and the bitrate, joined by the platform line separator.
                        trackInfoShoutcast =
                        getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + linefeed +
                        getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + linefeed +
                        getString(R.string.metadata_peak_listeners, metadata.peakListeners) + linefeed +
                        getString(R.string.metadata_max_listeners, metadata.maxListeners) + linefeed +
                        getString(R.string.metadata_bitrate, metadata.bitrate);
                    }
                    else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Artist, album and year are always emptied on this path, so onPrepareDialog
                    // hides those sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    Audio629687.this.showDialog(DIALOG_TRACK_INFO);
                    Audio629687.this.isNewTrackInfo(item.url);
                }
            });
        }
    }

    /**
     * Creates the two dialogs. The progress dialog is removed after each lookup, so it is created
     * fresh, and onPrepareDialog starts a new lookup each time it is shown.
     */
    @Override
    protected Dialog onCreateDialog(int id) {

        Dialog dialog = null;

        switch(id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                // showDialog creates dialog 2 once and reuses it until it is removed.
                // onPrepareDialog refreshes its content on each show.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.audio_context_menu_track_info)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            // OK and cancel both clear the flag, so onSaveInstanceState no longer
                            // records the dialog as showing.
                            showingTrackInfo = false;
                        }
                        }
                    )
                    .setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }
                    )
                    .create();
                break;

            case DIALOG_PROGRESS:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling stops the running lookup. If none is running, the dialog
                        // simply closes.
                        if(infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_PROGRESS);
                        }
                    }
                } );
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * For the info dialog, it fills each section and hides any section whose text is empty. For
     * the progress dialog, it starts the lookup for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if(id == DIALOG_TRACK_INFO) {
            // The view is filled only while showingTrackInfo is set. A dialog prepared after the
            // flag was cleared keeps its previous content.
            if(showingTrackInfo && (trackInfoView != null)) {
                TextView tv = (TextView)trackInfoView.findViewById(R.id.title_text);
                if(tv != null) {
                    // An empty title falls back to track_has_no_title. The other sections are
                    // hidden instead of getting a placeholder.
                    tv.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                // Each section below is a heading, a divider line and a text view. All three are
                // shown or hidden together, so an empty artist leaves no gap in the dialog.
                View v = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);

                tv = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if(v != null) {
                        v.setVisibility(View.VISIBLE);
                    }
                    if(line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if(tv != null) {
                        tv.setText(trackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if(v != null) {
                        v.setVisibility(View.GONE);
                    }
                    if(line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if(tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                v = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);

                tv = (TextView)trackInfoView.findViewById(R.id.album_text);
                if((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if(v != null) {
                        v.setVisibility(View.VISIBLE);
                    }
                    if(line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if(tv != null) {
                        tv.setText(trackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if(v != null) {
                        v.setVisibility(View.GONE);
                    }
                    if(line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if(tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                v = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);

                tv = (TextView)trackInfoView.findViewById(R.id.year_text);
                if((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if(v != null) {
                        v.setVisibility(View.VISIBLE);
                    }
                    if(line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if(tv != null) {
                        tv.setText(trackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if(v != null) {
                        v.setVisibility(View.GONE);
                    }
                    if(line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if(tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                // The shoutcast section has text only after showTrackInfo received real stream
                // metadata.
                v = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);

                tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if(v != null) {
                        v.setVisibility(View.VISIBLE);
                    }
                    if(line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if(tv != null) {
                        tv.setText(trackInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if(v != null) {
                        v.setVisibility(View.GONE);
                    }
                    if(line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if(tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                v = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);

                tv = (TextView)trackInfoView.findViewById(R.id.description_text);
                // The description is the last section and also where the saved scroll offset is
                // applied. The offset is therefore restored only when a description exists.
                if((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if(v != null) {
                        v.setVisibility(View.VISIBLE);
                    }
                    if(line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if(tv != null) {
                        tv.setText(trackInfoDescription);
                        tv.setVisibility(View.VISIBLE);

                        final ScrollView scrollview = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if(scrollview != null) {
                            // Posted so the scroll offset is applied after the dialog has laid out
                            // its content.
                            scrollview.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollview.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if(v != null) {
                        v.setVisibility(View.GONE);
                    }
                    if(line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if(tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if(id == DIALOG_PROGRESS) {
            AudioItem item = pendingItem;
            if (item != null) {

                if (item.type.isLiveStream()) {

                    // A live stream is queried only when its URL differs from lastTrackInfoHtml.
                    // Otherwise the dialog opens with empty metadata.
                    if(isNewTrackInfo(item.url)) {
                        // pendingItem stays set while the task runs, so a save during the lookup
                        // stores it and onCreate can read it back.
                        pendingItem = item;
                        Audio629687MetadataDownloadListener callback = new Audio629687MetadataDownloadListener(this, item);
                        StreamInfoTask2 streamInfoTask = new StreamInfoTask2(callback);
                        infoTask = streamInfoTask;
                        streamInfoTask.execute(new String[] { item.url });
                    }
                    else {
                        // Empty metadata goes straight to showTrackInfo, which removes dialog 3
                        // and opens dialog 2 with only title and description.
                        showTrackInfo(item, ShoutcastMetadata.empty());
                    }
                }
                else {
                    pendingItem = item;
                    // The same callback serves the asset path and the stream path. Only the task
                    // type differs.
                    Audio629687TrackInfoLoadedCallback callback = new Audio629687TrackInfoLoadedCallback(this, item);

                    if(item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(callback);
                        infoTask = assetTask;

                        try {
                            String url = item.url;

                            // Assets in a playlist folder are opened as "folder/url", for example
                            // "music/track.mp3".
                            String folder = playlist != null ? playlist.folder : null;
                            if((folder != null) && !"".equals(folder)) {
                                url = folder + "/" + url;
                            }
                            // openFd throws an IOException when the asset cannot be opened as a
                            // file descriptor, and the catch below then takes over for this item.
                            assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(url)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            infoTask = null;
                            pendingItem = null;

                            if(handler != null) {
                                handler.post(new Audio629687ShowTrackInfoRunnable(this, item));
                            }
                        }
                    }
                    else {
                        // Items that are neither live streams nor assets are looked up through
                        // StreamInfoTask with the item URL.
                        StreamInfoTask streamInfoTask = new StreamInfoTask(callback);
                        infoTask = streamInfoTask;
                        streamInfoTask.execute(new String[] { item.url });
                    }
                }
            }
            else {
                // With nothing to look up, the progress dialog is closed. This is posted because
                // it runs during prepare.
                if(handler != null) {
                    handler.post(new TrackInfoFailedRunnable(this));
                }
            }
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, contentAdLayout);
    }

    /**
     * Before the options menu exists, the request is remembered in startProgressPending and
     * onCreateOptionsMenu shows the spinner later.
     */
    private void showRefreshAction() {
        if(refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, new ProgressBar(this));
            startProgressPending = false;
        }
        else {
            startProgressPending = true;
        }
    }

    /**
     * Always clears the pending flag, even when no menu item exists yet.
     */
    private void hideRefreshAction() {
        if(refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, null);
        }
        startProgressPending = false;
    }

    /**
     * Rebuilds the player controls from the service. They are enabled only while the service plays
     * this playlist, and everything else shows the idle state.
     */
    private void refreshPlaybackUi() {
        // The seek bar is looked up on every call, which also fills the field again after onStop
        // cleared it.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if(seekBar != null) {
            if((audioService != null) && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if(audioService.hasTrack()) {
                    // The bar's maximum is the track duration, so the service's positions and
                    // POSITION_CHANGED values are in the same units as the bar.
                    seekBar.setMax(audioService.getDuration());
                    // The title is overwritten only when no view is cached or the status shows
                    // nothing or "no track", so error or status text stays up.
                    if((trackTitleView == null) || (statusText == null) || (statusText.equals(getString(R.string.no_track)))) {
                        setTrackTitleText(audioService.getNowPlayingText());
                    }

                    int position = audioService.getCurrentPosition();
                    int duration = 0;
                    String timeString = "";

                    if(position != -1) {
                        seekBar.setProgress(position);
                        timeString = TimeFormatter.format(position);
                    }
                    else {
                        seekBar.setProgress(0);
                        timeString = "0:00";
                    }
                    setElapsedTimeText(timeString);

                    duration = audioService.getDuration();
                    if(duration != -1) {
                        timeString = TimeFormatter.format(duration);
                    }
                    else {
                        timeString = "0:00";
                    }
                    setTotalTimeText(timeString);

                    // Restarts the once-a-second progress updater while playing.
                    if(audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }

                // A new listener is attached on every refresh. A SeekBar keeps only one listener,
                // so this replaces the previous one.
                final SeekBar.OnSeekBarChangeListener seekListener = new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, and only on this playlist. The elapsed label still
                        // follows the drag.
                        if(fromUser) {
                            if(audioService != null) {
                                if(isPlayingThisPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setElapsedTimeText(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                };
                seekBar.setOnSeekBarChangeListener(seekListener);

                // audioService is known to be non-null here, so the buttons follow its current
                // playing state.
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {

                // Idle state: bar disabled and at zero, times 0:00, title "no track", and the list
                // redrawn to clear row highlights.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);
                setElapsedTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitleText(getString(R.string.no_track));

                showStatusText();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * statusText records the text even when the view is missing, and onSaveInstanceState keeps it.
     */
    private void setTrackTitleText(String title) {
        statusText = title;
        if(trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if(trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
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
     * Every cache broadcast, whether a status change, a download or a delete, redraws all rows, so
     * each row is bound again against the cache service.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if(adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }

    }

    /**
     * Background pass that brings the cache service's per-URL records in line with the playlist
     * and the player. audioActivity is never set in a constructor, so it has to be assigned before
     * execute() or doInBackground fails on the first field access.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {

        Audio629687 audioActivity;

        /**
         * Works off the UI thread, so it reads activity fields directly while the UI may change
         * them. The loop checks isCancelled() on every item, which lets onStop end a pass early
         * through cancel(true). The return value is a Boolean that is true when any cache record
         * was changed.
         */
        @Override
        protected final Object doInBackground(Object[] params) {

            Playlist currentPlaylist = audioActivity.playlist;
            boolean cacheChanged = false;

            if((currentPlaylist != null) && (audioActivity.cacheService != null)) {

                boolean hasWifi = NetworkUtils.isStorageAvailable();
                boolean hasNetwork = NetworkUtils.isDownloadAllowed();

                // With a bound player, the cache state of the current item has to match what the
                // player is doing. When the player holds another playlist, current is
                // AudioItem.empty(), so isCurrent is expected to be false for every row.
                if(audioActivity.audioService != null) {
                    boolean playerAndPlaylistTheSame = audioActivity.playlist.isSamePlaylist(audioActivity.audioService.getPlaylist());
                    AudioItem current = (playerAndPlaylistTheSame ? audioActivity.audioService.getCurrentItem() : AudioItem.empty());

                    int totalFiles = audioActivity.playlist.size();

                    for(int index = 0; (index < totalFiles) && !isCancelled(); ++index)  {
                        AudioItem item = audioActivity.playlist.getItem(index);

                        if(item != null) {
                            String url = item.url;
                            boolean isCurrent = item.isSameTrack(current);

                            // Rows the cache service has no record for skip these rules and go
                            // straight to the current-track handling below.
                            if(audioActivity.cacheService.contains(url)) {
                                CacheItem cacheItem = audioActivity.cacheService.getItem(url);
                                // Rule for kept files: the keep flag survives only while Wi-Fi is
                                // up and the cached file is on disk, and otherwise it is dropped.
                                // A DOWNLOADED item that is not kept is promoted to kept under the
                                // same two conditions, or reset to NONE, and either way the pass
                                // counts as a change.
                                if(cacheItem.downloaded) {
                                    if(!(hasWifi && audioActivity.cacheFileExists(cacheItem.fileName))) {
                                        audioActivity.cacheService.setDownloaded(url, false);
                                        cacheChanged = true;
                                    }
                                }
                                else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if(hasWifi && audioActivity.cacheFileExists(cacheItem.fileName)) {
                                        audioActivity.cacheService.setDownloaded(url, true);
                                    }
                                    else {
                                        audioActivity.cacheService.setState(url, CacheItem.CacheState.NONE);
                                    }
                                    cacheChanged = true;
                                }

                                // This is the state read before the edits above, so a record reset
                                // to NONE just now is still judged here by its old state.
                                CacheItem.CacheState state = cacheItem.state;

                                // With downloads allowed, a QUEUED download of a remote, non-live
                                // item is queued again. A PLAYING or STREAMING record is set to
                                // STOPPED unless it belongs to the track the player is on for this
                                // playlist, so only one row can look active.
                                if(hasNetwork && (state == CacheItem.CacheState.QUEUED)) {
                                    if(item.isCacheable() && !item.type.isLiveStream()) {
                                        // startDownload is called again for a queued record. The
                                        // record is not changed, so this does not set
                                        // cacheChanged.
                                        audioActivity.cacheService.startDownload(item.url);
                                    }
                                }
                                else if(((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING))
                                        && (!playerAndPlaylistTheSame || !isCurrent)) {
                                    audioActivity.cacheService.setState(url, CacheItem.CacheState.STOPPED);
                                    cacheChanged = true;
                                }
                            }

                            // The current track's record mirrors the player: STREAMING or PLAYING
                            // while it plays, and PAUSED while it is paused.
                            if (playerAndPlaylistTheSame && isCurrent) {
                                if (audioActivity.audioService.isPlaying()) {
                                    if (audioActivity.audioService.isStreaming()) {
                                        audioActivity.cacheService.setState(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        audioActivity.cacheService.setState(url, CacheItem.CacheState.PLAYING);
                                    }
                                } else {
                                    // A player that is neither playing nor paused leaves the
                                    // current record alone, and that item does not count as a
                                    // change.
                                    if (!audioActivity.audioService.isPaused()) {
                                        continue;
                                    }
                                    audioActivity.cacheService.setState(url, CacheItem.CacheState.PAUSED);
                                }
                                cacheChanged = true;
                            }
                        }
                    }
                }
                else {
                    // Without a player only the keep and DOWNLOADED rules apply. Items that pass
                    // the keep check, or that are not DOWNLOADED, are skipped before cacheChanged
                    // is set.
                    int totalFiles = audioActivity.playlist.size();

                    for(int index = 0; (index < totalFiles) && !isCancelled(); ++index)  {
                        AudioItem item = audioActivity.playlist.getItem(index);

                        if(item != null) {
                            String url = item.url;

                            if(audioActivity.cacheService.contains(url)) {
                                CacheItem cacheItem = audioActivity.cacheService.getItem(url);
                                if(cacheItem.downloaded) {
                                    if(hasWifi && audioActivity.cacheFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    audioActivity.cacheService.setDownloaded(url, false);
                                }
                                else {
                                    if(cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if(hasWifi && audioActivity.cacheFileExists(cacheItem.fileName)) {
                                        audioActivity.cacheService.setDownloaded(url, true);
                                    }
                                    else {
                                        audioActivity.cacheService.setState(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                cacheChanged = true;
                            }
                        }
                    }
                }
            }
            else if(audioActivity.playlist != null) {
                AudioCacheService service = audioActivity.cacheService;
            }

            return cacheChanged;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Cast back from the Object that doInBackground returned. The list is redrawn only
            // when something changed and the task was not cancelled.
            Boolean cacheChanged = (Boolean)result;
            if(!isCancelled() && cacheChanged && (audioActivity.recyclerView != null)) {
                RecyclerView.Adapter adapter = audioActivity.recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        /**
         * A cancelled pass does nothing more, and the list keeps what it last drew.
         */
        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Stops the blink and makes the label visible. Both must be present.
     */
    private void showStatusText() {
        if((blinkTask != null) && (blinkView != null)) {
            blinkTask.stop();
            blinkView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Like setElapsedTimeText, caches the time_total view on first lookup and drops the text until
     * the view exists.
     */
    private void setTotalTimeText(String timeString) {
        if(totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if(totalTimeView != null) {
            totalTimeView.setText(timeString);
        }
    }

    /**
     * The pause button is shown only while playing this playlist, and the play button in every
     * other case.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean isPlayingThisPlaylist = isPlaying && isPlayingThisPlaylist();

        if(playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if(playButton != null) {
            if(isPlayingThisPlaylist) {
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
            if(isPlayingThisPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Copies the player's position and state into target and then hands target to the service.
     * When the service holds a different playlist, the method returns early and the service keeps
     * its own playlist.
     */
    private void syncPlaylistFromService(Playlist target) {
        if((audioService != null) && (target != null)) {
            Playlist source = audioService.getPlaylist();
            if(source != null) {
                Playlist.sync();
                // When the service already holds this very playlist object, its index is already
                // right and the matching below is skipped. Only the state is copied.
                if(!source.matches(playlist)) {
                    // Same content but a different object. The index is carried over only when
                    // both describe the same playlist.
                    if(!source.isSamePlaylist(target)) {
                        return;
                    }
                    int index = source.getCurrentIndex();
                    // The service's own index is trusted only when its item is the track the
                    // player reports. Otherwise the track is looked up in target, first by item
                    // and then by URL, for example after a reload that built fresh item objects.
                    if((index == -1) || !AudioItem.areSame(source.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if(current != null) {
                            index = target.indexOf(current);
                            if(index == -1) {
                                index = target.indexOf(current.url);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    // An index of -1, or one outside target's range, leaves target's current index
                    // unchanged.
                    if(target.isValidIndex(index)) {
                        target.setCurrentIndex(index);
                    }
                }
                // The player state is copied in every case reached here, including when the
                // service already holds this very object.
                target.playerState = audioService.getState();
            }
            // The service now plays from target, and startIndex is reset to 0 the same way as in
            // every other hand-over in this class.
            audioService.setPlaylist(target);
            audioService.startIndex = 0;
        }
    }

    /**
     * The playlist has to be set as the manager's current one before the save starts, because the
     * service saves that one.
     */
    private void savePlaylistToFile() {
        Intent saveIntent = new Intent("com.rentafen.fayrouz.fai_rouz.Audio629687.PlaylistManager.action.SAVE", null, this, Audio629687_PlaylistManager.class);
        // The file name matches the one used by loadPlaylistWithMaxAge and expandPlaylist, so the
        // next load reads what this save writes.
        saveIntent.putExtra(EXTRA_MANAGER_FILENAME, PLAYLIST_FILENAME);
        Audio629687_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }
}
