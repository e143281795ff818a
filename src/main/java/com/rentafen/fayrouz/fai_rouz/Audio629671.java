/*
 * Shows an audio playlist in a RecyclerView with transport controls. Playback runs through a bound
 * AudioService, and per-track downloads run through a bound AudioCacheService. The playlist is
 * built directly from resource arrays in onCreate or, when it is expandable, requested from
 * Audio629671_PlaylistManager, whose results come back as local broadcasts to
 * PlaylistManagerReceiver. onStart binds both services and registers four local receivers; onStop
 * saves an expandable playlist, unbinds the services and unregisters the receivers. On each
 * connect and each load, the activity's playlist, the service's playlist and the adapter's list
 * are brought into line, and the controls are redrawn from the service's state. Shuffle and repeat
 * choices are kept in a private preferences file and applied to both playlists.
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
 * The activity is its own click listener for the play, pause, previous, next, shuffle and repeat
 * buttons, which onCreate wires up. It is also the row-click and context-menu listener for
 * PlaylistAdapter, because refreshPlaylistView passes this instance to the adapter's constructor.
 */
public class Audio629671 extends AndromoActivity implements
        View.OnClickListener,
        PlaylistAdapter.TrackClickListener,
        PlaylistAdapter.ContextMenuListener {

    /**
     * Name of the SharedPreferences file that holds PLAYLIST_MODE and REPEAT_MODE. It is separate
     * from the activity-scoped getPreferences file, where saveListPosition writes the scroll
     * position, player state and current track.
     */
    private static final String AUDIO_ACTIVITY_SHARED_PREFS = "com.rentafen.fayrouz.fai_rouz.AudioActivity";
    /**
     * Request code for the system write-settings screen that runWithWriteSettingsPermission opens.
     * onActivityResult matches this code before it resumes the pending sound request.
     */
    private static final int WRITE_SETTINGS_PERMISSION_CODE = 50;

    // Permission request codes:
    private static final int WRITE_EXTERNAL_STORAGE_RINGTONE_PERMISSION = 1;
    /**
     * Each value is used both as the requestPermissions request code and as pendingPermissionType.
     * This lets runWithStoragePermission and onRequestPermissionsResult map 1, 2 and 3 back to the
     * ringtone, notification and alarm sound types.
     */
    private static final int WRITE_EXTERNAL_STORAGE_NOTIFICATION_PERMISSION = 2;
    private static final int WRITE_EXTERNAL_STORAGE_ALARM_PERMISSION = 3;

    /**
     * Passed as the FILENAME extra on every load, expand and save request, so the PlaylistManager
     * reads and writes one stored playlist for this screen.
     */
    private static final String CURRENT_PLAYLIST_FILENAME = "Audio629671_playlist.json";
    /**
     * Cache selected on the cache service each time it connects; the next constant names the file
     * that is merged into it right after.
     */
    private static final String DEFAULT_FILE_CACHE_FILENAME = "audio_cache.dat";
    private static final String CACHE_SERVICE_FILE_TAG = "Audio629671_cache.dat";

    /**
     * Bundle key for statusText. It is written in onSaveInstanceState and read back in onCreate to
     * restore the track title line after recreation.
     */
    private static final String EXTRA_STATUS_TEXT = "StatusText";

    // Constants for Dialogs:
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Ids for the managed dialogs. Showing the progress id makes onPrepareDialog start fetching
     * info for pendingTrackInfoItem; showTrackInfo later removes the progress dialog and shows the
     * info dialog.
     */
    private static final int DIALOG_GET_TRACK_INFO_PROGRESS = 3;

    // Order value used for the context menu items:
    private static final int CONTEXT_MENU_FIRST = 0;

    // Constants for context menu item "group" IDs:
    private static final int CONTEXT_GROUP_RINGTONE = 1;
    /**
     * Each context menu item is added with one of these as its group id and the track's playlist
     * position as its item id. onContextItemSelected therefore switches on the group and uses the
     * item id as the track index.
     */
    private static final int CONTEXT_GROUP_NOTIFICATION = 2;
    private static final int CONTEXT_GROUP_ALARM = 3;
    private static final int CONTEXT_GROUP_SHARE = 4;
    private static final int CONTEXT_GROUP_GET_INFO = 6;
    private static final int CONTEXT_GROUP_CACHE_QUEUE_DOWNLOAD = 11;
    private static final int CONTEXT_GROUP_CACHE_DOWNLOAD = 12;
    private static final int CONTEXT_GROUP_CACHE_REMOVE = 13;
    private static final int CONTEXT_GROUP_PLAY = 14;
    private static final int CONTEXT_GROUP_CACHE_PLAY = 15;
    private static final int CONTEXT_GROUP_AUDIO_PAUSE = 16;
    private static final int CONTEXT_GROUP_AUDIO_STOP = 17;
    private static final int CONTEXT_GROUP_AUDIO_RESET = 18;
    private static final int CONTEXT_GROUP_DELETE = 19;

    // Fields used to track the current playlist and its status:
    private Playlist playlist;
    private PlaylistLoader pendingTask;

    /**
     * Last text passed to setTrackTitle. updatePlaybackUi and AudioServiceReceiver compare it with
     * the no_track string to decide whether the title line may be overwritten. It is also saved
     * across recreation under EXTRA_STATUS_TEXT.
     */
    private String statusText;

    // Fields used to handle UI related activities (dialogs, toasts, etc.):
    boolean showingTrackInfo;
    /**
     * The trackInfo fields hold the content of the info dialog. showTrackInfo fills them,
     * onPrepareDialog copies them into the views, and onSaveInstanceState and onCreate carry them
     * across recreation, so a rebuilt dialog shows the same text without fetching again.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched. It is set before the progress dialog is shown and read by
     * onPrepareDialog. showTrackInfo, the progress dialog's cancel listener and onDestroy clear
     * it, and it is saved across recreation so the fetch can restart.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running info fetch. It is kept so that cancelling the progress dialog or destroying the
     * activity can cancel it with interruption.
     */
    TrackInfoTask trackInfoTask;
    private View trackInfoView;
    /**
     * Created on first use by showMessage and then reused, so a new message replaces the text of
     * the toast already showing instead of queuing another one.
     */
    private Toast toast = null;
    private int toolbarColor;

    // Fields used to manage options menu:
    private MenuItem refreshMenuItem;
    /**
     * Set when a refresh spinner is requested before refreshMenuItem exists. onCreateOptionsMenu
     * replays showRefreshAction when it finds this flag set, and the flag is saved across
     * recreation.
     */
    private boolean progressPending;
    /**
     * Whether the options menu keeps the Refresh item. onCreate sets it from playlistExpandable or
     * restores it from the saved state.
     */
    private boolean needRefreshAction;
    /**
     * True when the resource arrays describe a playlist that the PlaylistManager has to load or
     * expand. It switches onCreate, onStop and onRestart between the manager path and the direct
     * resource build.
     */
    private boolean playlistExpandable;
    /**
     * Asks for the first track to be played once both a playlist and the service are present. It
     * is set only on a fresh launch that did not come from a notification, and it is cleared after
     * its first use.
     */
    private boolean autoPlayOnStart;
    private boolean retainingInstance;

    // Fields used for responding to permission requests:
    private int pendingPermissionType = -1;
    /**
     * Track index waiting on a permission answer. As with pendingPermissionType, -1 means nothing
     * is pending.
     */
    private int pendingTrackIndex = -1;

    // Fields representing services and service receivers:
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;

    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * True from the cache service's onServiceConnected until onServiceDisconnected or the unbind
     * in onStop. onStart binds again only while it is false.
     */
    private boolean cacheBound;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    /**
     * Obtained in onCreate, before onStart registers receivers on it. All four receivers are
     * registered with this manager, so they receive only broadcasts sent within the app process.
     */
    private LocalBroadcastManager localBroadcastManager;

    // Fields related to the Playlist UI:
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    // Fields for views that need to be accessed frequently for runtime updates:
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private CacheSyncTask cacheSyncTask;

    /**
     * String resource id of the app name. It is looked up once in onCreate and used to build share
     * text when no track text is available.
     */
    int appNameResId = -1;

    // Player type loaded from the podcast preferences:
    private PlayerType playerType = PlayerType.STREAM;

    // Fields related to detecting display rotation changes:
    private int displayRotation = -1;

    // Fields representing themed UI element colors:
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;

    // Fields related to the audio service connection:
    private boolean serviceBound = false;
    /**
     * Set once bindService has been called and before onServiceConnected runs, so onStart does not
     * bind a second time. playTrackAt checks only serviceBound and sets this flag when it binds;
     * onStop clears it together with serviceBound.
     */
    private boolean serviceBindRequested = false;
    /**
     * Track position taken from the AutoPlayTrack extra of the start intent, or -1 when absent. It
     * takes priority over autoPlayOnStart and is cleared once used.
     */
    private int autoPlayTrackIndex = -1;

    // Fields used to configure menu items' visibility:
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareTrackEnabled = true;
    private boolean shareActionEnabled = true;

    // Handler used to run routines on the UI thread:
    private final Handler handler = new Handler();

    // Fields used to implement the blinking time display:
    private boolean blinkVisible = false;

    // Fields used to store error message contents:
    volatile String lastBadHtml;

    private static boolean defaultFlag = true;

    // Helper used to determine whether the parent activity is reachable:
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

    // Connection to the audio service:
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        // Called by Android to indicate that we have connected to the service:
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // Extract the audio service reference from the binder wrapper:
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();

            // Complete the connection:
            serviceBound = true;

            // Update playback status displays and current position display as necessary:
            updatePlaybackUi();

            // If the current playlist is paused, start blinking the time display:
            if ((audioService != null) && (isCurrentPlaylistPlaying())) {
                // Reached only when the service holds this activity's playlist. A paused service
                // restarts the blinking time display, so a reconnected screen shows the same
                // paused cue as a live Paused broadcast would.
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
            }

            // Align the service's playlist with UI playlist copy (if any, and if necessary):
            if (playlist != null) {
                // Three cases follow. A service without tracks receives this playlist. A service
                // holding the same list has its object adopted, so the activity and the service
                // share one current index and player state. A service holding a different list is
                // left alone, so what it plays carries on.
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                        // No playlist in service... assign the current one:
                        audioService.setPlaylist(playlist);
                        // startIndex 0 with autoplay off hands the list over without starting
                        // playback; playTrackAt below sends the explicit play request when one is
                        // wanted.
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                    } else {
                        // Service has a playlist assigned... check whether contents match:
                        if (playlist.isSamePlaylist(servicePlaylist)) {
                            // Lists match; use the service's copy:
                            playlist = servicePlaylist;
                            // From here on the activity and the service share one Playlist object,
                            // so later changes, such as setPlaylistMode's shuffle or playTrackAt's
                            // current index, act on both.
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);

                            // Notify list adapter of modified list:
                            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                            // The adapter still holds the activity's previous list object, so it
                            // is switched to the shared one to show the service's current track
                            // and state.
                            if (adapter != null) {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                    }

                    // An explicit track from the start intent wins over autoPlayOnStart. As in
                    // refreshPlaylistView, either starts only when the service is stopped, or
                    // paused on a different list. Both requests are cleared once used, so a later
                    // reconnect does not restart playback.
                    boolean newPlaylist =
                        (playlist.isSamePlaylist(audioService.getPlaylist()) == false);
                    // Example: the activity is opened with AutoPlayTrack 3 while the service is
                    // stopped, so track 3 plays. If the service is already playing, or is paused
                    // on this same list, nothing starts, yet the index is still reset to -1.
                    if (autoPlayTrackIndex >= 0) {
                        // Start playing the indicated track:
                        if ((audioService.isStopped()) ||
                                ((audioService.isPaused()) &&
                                        (newPlaylist == true)) ) {
                            playTrackAt(autoPlayTrackIndex);
                        }
                        // autoPlayOnStart is cleared as well, so the explicit track is not
                        // followed by a second start at track 0.
                        autoPlayTrackIndex = -1;
                        autoPlayOnStart = false;
                    } else if (autoPlayOnStart) {
                        // Start playing the first track:
                        if ((audioService.isStopped()) ||
                                ((audioService.isPaused()) &&
                                        (newPlaylist == true)) ) {
                            // Position 0 goes to playTrackAt, which marks it as the playlist's
                            // current index before sending the play request to the service.
                            playTrackAt(0);
                        }
                        autoPlayOnStart = false;
                    }
                }
            }

            // Configure shuffle and repeat icons to match current playlist:
            updateShuffleIcon(getPlaylistMode());
            // Both modes come from the stored preferences first, so the icons show the user's last
            // choice even when the service's list was not adopted.
            updateRepeatIcon(getRepeatMode());
        }

        // Called by Android to indicate that we have disconnected:
        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Update the service connection status:
            serviceBound = false;
        }
    };

    // Connection to the audio cache service:
    private ServiceConnection audioCacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder is a ServiceBinder whose serviceRef holds the service. The cast relies on
            // this connection being used only for the AudioCacheService bind made in onStart.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            // On each connection the default cache file is selected, and then the entries stored
            // under this activity's tag are merged in.
            audioCacheService.selectCache(DEFAULT_FILE_CACHE_FILENAME);
            audioCacheService.mergeCache(CACHE_SERVICE_FILE_TAG);
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Disconnection clears cacheBound so the next onStart binds again. The
            // audioCacheService reference itself is left in place.
            cacheBound = false;
            pendingTask = null;
        }
    };

    // Toggles the visibility of the current time display while playback is paused:
    private BlinkController blinkTimer = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            // Does nothing until setCurrentTimeText or updatePlaybackUi has looked up the time
            // view.
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                // The flag flips after each tick. Because blinkVisible starts false, the first
                // tick hides the time and the next one shows it again.
                blinkVisible = !blinkVisible;
            }
        }
    });

    // Updates the playback position display once per second while playing:
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // Runs from the seek bar's message queue. The chain ends once the service reference is
            // gone, the seek bar field has been cleared by onStop, or the service no longer
            // reports playing.
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    // -1 means the service has no position yet; the seek bar then receives -1 and
                    // the time text shows 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    // Reposts itself 1000 ms later only while the service reports playing, so
                    // pausing or stopping ends the loop after the current tick.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Audio629671.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /*
     * Constructs summary information String for the given item (used to populate the Share
     * Intent object).
     */
    private String buildNowPlayingText(AudioItem item) {
        // Example: title Song, album Live, artist Band and an empty year give "Song (Live, Band)".
        // A remote item then gets a space and its url appended, and the whole text is passed to
        // the listening_to format string.
        String currentTitle = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                // Empty strings count as absent, so the parenthesis is added only when at least
                // one of album, artist or year has text.
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                // Separators appear only between parts that are present. Album and year without an
                // artist give "(Live, 1999)", and a year alone gives "(1999)".
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasArtist) {
                        title += artist;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }

                // The url is appended only for remote items, after a separating space.
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.url;
                }
                currentTitle = title;
            } else {
                // Without a title the url alone is used; with neither, currentTitle stays empty.
                String location = item.url;
                if (location != null && location.length() > 0) {
                    currentTitle = item.url;
                }
            }
        }
        // A null item, or an item without title or url, still produces the listening_to text,
        // formatted with an empty string.
        currentTitle = getString(R.string.listening_to, currentTitle);
        return currentTitle;
    }

    /*
     * Checks permission (prompting the user if necessary) to write to external storage, then
     * saves the indicated track as the given type of system-wide sound.
     */
    private void runWithStoragePermission(int permissionType, int trackIndex) {
        // Save the request code in case we return without running the routine:
        pendingPermissionType = permissionType;

        // Also save the track in case we return without running the routine:
        pendingTrackIndex = trackIndex;

        // Check for permission to write to external storage:
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // We do not have WRITE_EXTERNAL_STORAGE permission... Check whether the user
            // previously disallowed this permission.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // User had previously denied permission... Show the dialog, explaining
                // why this permission is needed.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog,
                                                      int which) {
                                // One listener serves both buttons, so the button constant
                                // decides. Cancel, or any other value, drops the pending request;
                                // OK asks the system again.
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // Clear pending actions:
                                        pendingPermissionType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    // The request code is pendingPermissionType, so
                                    // onRequestPermissionsResult knows which sound to set. The
                                    // track stays in pendingTrackIndex until that callback reads
                                    // it.
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Attempt to request permission again:
                                        ActivityCompat.requestPermissions(Audio629671.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionType);
                                        break;
                                    default:
                                        // Clear pending actions:
                                        pendingPermissionType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            // Back or an outside touch dismisses the dialog without a button, and
                            // the pending request is dropped just as with Cancel.
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                // Clear pending actions:
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
            } else {
                // No explanation is needed; simply request the permission...
                // A callback method processes the permission request result returned by the system:
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        permissionType);
            }
        } else {
            // Permission is granted, save the track as the indicated sound and finish:
            switch (permissionType) {
                // With permission already held, the sound is set at once. The switch maps the
                // request code to the RingtoneManager type, and an unknown code sets nothing.
                case WRITE_EXTERNAL_STORAGE_RINGTONE_PERMISSION:
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case WRITE_EXTERNAL_STORAGE_NOTIFICATION_PERMISSION:
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case WRITE_EXTERNAL_STORAGE_ALARM_PERMISSION:
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            // Clear pending actions:
            pendingPermissionType = -1;
            // Cleared here because no permission callback will arrive for this request.
            pendingTrackIndex = -1;
        }
    }

    /*
     * Sets the track at the indicated index within the current playlist as the indicated
     * system-wide sound (if possible), otherwise displays an error message.
     */
    private void setAsSound(int trackIndex, int type) {
        // Checks run in this order: storage mounted, playlist present, index valid and item found,
        // not a live stream, and phone hardware for ringtones. Each failure shows its own long
        // toast.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }

                if (item != null) {
                    // Live streams are refused, and the sound type name from getSoundTypeName is
                    // inserted into the message.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(Audio629671.this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Only the ringtone type needs phone hardware; notification and alarm sounds
                    // go ahead on devices without it.
                    if (!hasPhoneHardware() && (type == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(Audio629671.this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();

                    } else {
                        // The work runs in SetRingtoneService. It receives the item, the playlist
                        // folder and the RingtoneManager type, and SetRingtoneReceiver listens for
                        // its RINGTONE_SET and ERROR broadcasts.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.rentafen.fayrouz.fai_rouz.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.rentafen.fayrouz.fai_rouz.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.rentafen.fayrouz.fai_rouz.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(Audio629671.this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                // No playlist... Display error:
                Toast.makeText(Audio629671.this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            // No external storage is mounted... Display error:
            Toast.makeText(Audio629671.this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /*
     * Submits a new load request for the current playlist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        // The PlaylistManager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, both handled by
        // PlaylistManagerReceiver; a not-loaded answer leads to expandPlaylist. onCreate passes
        // 86,400,000 ms (one day), or 0 while track info is pending, and onRestart passes one day.
        Intent request = new Intent("com.rentafen.fayrouz.fai_rouz.Audio629671.PlaylistManager.action.LOAD",
                null,
                Audio629671.this,
                Audio629671_PlaylistManager.class);
        request.putExtra("com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.FILENAME", CURRENT_PLAYLIST_FILENAME);
        request.putExtra("com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(request);
    }

    /*
     * Displays dialog containing track info.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastMetadata info) {
        // Clearing the task and the pending item first means onSaveInstanceState no longer records
        // a fetch in progress, and the progress dialog's cancel listener finds nothing to cancel.
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        // The handler was created on the UI thread with the activity, so the posted work touches
        // dialogs and views on that thread whichever thread calls this method.
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // removeDialog discards the progress dialog, so the next showDialog for it
                    // builds a new one and onPrepareDialog starts a new fetch.
                    removeDialog(DIALOG_GET_TRACK_INFO_PROGRESS);

                    String title;
                    String artist;
                    String album;
                    String year;
                    String shoutcast;
                    String description;

                    // Set up track information values:
                    String lineSeparator = System.getProperty("line.separator");

                    // The comparison is by reference, so it matches the object that
                    // ShoutcastMetadata.empty() returns, as onPrepareDialog passes it when a url
                    // equals lastBadHtml. Any other non-null metadata fills the stream section.
                    if ((info != null) && (info != ShoutcastMetadata.empty())) {
                        // Example: item title Radio One and song title Evening Tune give "Radio
                        // One", two line separators, then "Evening Tune". An empty song title
                        // leaves just the item title.
                        title = info.getSongTitle().length() > 0 ? item.title + lineSeparator + lineSeparator + info.getSongTitle() : item.title;
                        artist = "";
                        album = "";
                        year = "";

                        // A non-zero status selects the online text. The listener, peak, maximum
                        // and bitrate lines follow, one per line separator, and together make up
                        // the stream section.
                        String statusText = getString((info.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        String currentListeners = getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
                        String peakListeners = getString(R.string.metadata_peak_listeners, info.peakListeners);
                        String maxListeners = getString(R.string.metadata_max_listeners, info.maxListeners);
                        String bitrate = getString(R.string.metadata_bitrate, info.bitrate);
                        shoutcast = statusText + lineSeparator +
                                currentListeners + lineSeparator +
                                peakListeners + lineSeparator +
                                maxListeners + lineSeparator +
                                bitrate;

                    } else {
                        title = item.title;
                        artist = "";
                        album = "";
                        year = "";
                        shoutcast = "";
                    }
                    // The description comes from the playlist item in both branches, not from the
                    // fetched metadata.
                    description = item.description;

                    trackInfoTitle = title;
                    trackInfoAlbum = album;
                    trackInfoArtist = artist;
                    trackInfoYear = year;
                    trackInfoShoutcast = shoutcast;
                    trackInfoDescription = description;
                    // The scroll position resets to the top for new info; only a dialog rebuilt
                    // after recreation restores a saved offset in onPrepareDialog.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showingTrackInfo is set before showDialog because onPrepareDialog fills the
                    // views only while it is true.
                    showDialog(DIALOG_TRACK_INFO);
                    differsFromLastBadHtml(item.url);
                }
            });
        }
    }

    /*
     * Updates Shuffle indicator icon to match the given shuffle mode.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        // The indicator is looked up on every call and nothing happens when the layout has no such
        // id.
        ImageButton currentIcon = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (currentIcon != null) {
            int color;
            switch (mode) {
                // Shuffle keeps the current drawable and recolors it with the active color.
                // Sequential resets the shuffle drawable and uses the inactive color. Any other
                // value resets the drawable, applies the inactive color and returns.
                case SHUFFLE:
                    color = activeColor;
                    break;
                case SEQUENTIAL:
                    currentIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                default:
                    currentIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    currentIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            currentIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /*
     * Sets indicated shuffle mode for current playlist and the service's playlist, saves the
     * mode to player preferences then displays requested message to user.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
        // Apply the shuffle mode to the current playlist (if possible):
        Playlist servicePlaylist = null;
        // The activity's list takes the mode and, for Shuffle, is shuffled again on every call,
        // even if it was already shuffled.
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        // When the service's list is the same object as the activity's, as onServiceConnected
        // arranges for matching lists, the mode and shuffle above already apply to it.
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null) {
                    // The service list is shuffled again only when hasSameOrder reports that its
                    // order differs from the activity's list. Without an activity list it is
                    // shuffled on its own.
                    if (!servicePlaylist.hasSameOrder(playlist)) {
                        servicePlaylist.shuffle();
                    }
                } else {
                    servicePlaylist.shuffle();
                }
            }
        }

        // Update the shuffle icon to match:
        updateShuffleIcon(mode);

        // Save the shuffle mode to player preferences:
        SharedPreferences prefs = getPlayerPrefs();
        // The enum name is stored and read back with valueOf by loadStoredPlaylistMode. commit
        // writes synchronously before the message is shown.
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        // Menu selections pass null and get no toast; the indicator buttons in onClick pass
        // confirmation text.
        if ((message != null) && (message.length() > 0)) {
            // Show a confirmation message:
            showMessage(message);
        }
    }

    /*
     * Updates Repeat indicator icon to match the given repeat mode.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView currentIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (currentIcon != null) {
            int color;
            // Off and All tracks use the plain repeat drawable, and One track uses the repeat-one
            // drawable. One track and All tracks end with the active color, Off with the inactive
            // one.
            switch (mode) {
                case OFF:
                    currentIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                case ONE_TRACK:
                    currentIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                case ALL_TRACKS:
                    currentIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    currentIcon.setColorFilter(ThemeUtils.resolveColor(Audio629671.this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
                default:
                    currentIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    currentIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            currentIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /*
     * Applies the indicated repeat mode to the service and current playlist (if any), saves it
     * to player preferences then displays requested message to user.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        // The service receives the mode through its own setter, while the activity list's field is
        // assigned directly.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        // Update the repeat icon:
        updateRepeatIcon(mode);

        // Save the repeat mode to player preferences:
        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            // Show a confirmation message:
            showMessage(message);
        }
    }

    /*
     * Displays a dialog that contains the given message and allows the user to cancel or
     * continue with the indicated actions.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // OK and Cancel share one listener, which tells them apart by the button constant. The
        // cancel listener covers dismissal by back or an outside touch.
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener);
        // Both callers pass listeners that either continue or clear the pending permission
        // request, so every way out of the dialog ends in one of them.
        builder.create().show();
    }

    /*
     * If 'showPauseButton' is set to True and the current playlist is playing, displays the
     * Pause button and hides the Play button; otherwise, displays the Play button and hides the
     * Pause button.
     */
    private void updatePlayPauseButtons(boolean showPauseButton) {
        // A requested Pause button is shown only if the service holds this activity's playlist;
        // otherwise the Play button is shown.
        if (showPauseButton) {
            showPauseButton = isCurrentPlaylistPlaying();
        }

        // Button references are cached after the first successful lookup. When both buttons exist,
        // exactly one of them is visible afterwards.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPauseButton) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPauseButton) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /*
     * Returns True if the given html is not null and differs from the last recorded bad html;
     * otherwise, it returns False.
     */
    private boolean differsFromLastBadHtml(String html) {
        // Example: with lastBadHtml "a", the value "b" gives true and "a" gives false. null always
        // gives false, and while lastBadHtml is null any non-null value gives true.
        boolean differentHtml = false;
        if (html != null && !html.equals(lastBadHtml)) {
            differentHtml = true;
        }
        return differentHtml;
    }

    /*
     * Returns True if the cache service is available and the indicated cached file exists.
     */
    private boolean cachedFileExists(String fileName) {
        // The checks short-circuit left to right, so a missing service or an empty name returns
        // false before any file is checked.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCachePath(fileName)).exists();
    }

    /*
     * Asks the user whether the app should be granted permission to write the system's
     * settings; if the user agrees, the system settings screen for this app is opened.
     */
    private void runWithWriteSettingsPermission(int permissionType, int trackIndex) {
        // Save the request code in case we return without running the routine:
        pendingPermissionType = permissionType;

        // Also save the track in case we return without running the routine:
        pendingTrackIndex = trackIndex;

        // The OK button leaves the app for the system screen; the request then resumes in
        // onActivityResult through the pending fields set above.
        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog,
                                          int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_NEGATIVE:
                            // Clear pending actions:
                            pendingPermissionType = -1;
                            pendingTrackIndex = -1;
                            break;
                        // Opens the system page where the user can let this package modify
                        // settings; the result comes back on WRITE_SETTINGS_PERMISSION_CODE.
                        case DialogInterface.BUTTON_POSITIVE:
                            // Start the dedicated "Write Settings" screen for this app:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // The package: URI limits the settings screen to this app.
                            intent.setData(Uri.parse("package:com.rentafen.fayrouz.fai_rouz"));
                            startActivityForResult(intent, WRITE_SETTINGS_PERMISSION_CODE);
                            break;
                        default:
                            // Clear pending actions:
                            pendingPermissionType = -1;
                            pendingTrackIndex = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    // Clear pending actions:
                    pendingPermissionType = -1;
                    pendingTrackIndex = -1;
                }
            }
        );
    }

    /*
     * Hands the given playlist to the audio service, keeping the service's current track
     * selected if the service is playing a matching playlist.
     */
    private void alignServicePlaylist(Playlist newPlaylist) {
        // The receiver has already stored newPlaylist in the playlist field before calling this,
        // so the matches check below compares the service's list with that new list.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.sync();
                if (!servicePlaylist.matches(playlist)) {
                    // A service holding some other playlist keeps it: the method returns before
                    // setPlaylist, so playback there is not disturbed.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service list's current index is trusted only if its item is the
                    // service's current item. Otherwise the current item is searched for in the
                    // new list, first as an item, then by url.
                    int position = servicePlaylist.getCurrentIndex();
                    if (position == -1 || !AudioItem.areSame(servicePlaylist.getItem(position), audioService.getCurrentItem())) {
                        AudioItem serviceTrack = audioService.getCurrentItem();
                        if (serviceTrack != null) {
                            // Example: the service index is -1 and its current item b.mp3 sits at
                            // position 4 of the new list, so 4 is selected. If neither search
                            // finds the item, -1 fails isValidIndex and the new list keeps its own
                            // index.
                            position = newPlaylist.indexOf(serviceTrack);
                            if (position == -1) {
                                position = newPlaylist.indexOf(serviceTrack.url);
                            }
                        } else {
                            position = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(position)) {
                        newPlaylist.setCurrentIndex(position);
                    }
                }
                // The new list takes over the service's playback state in both the matching and
                // the re-indexed case.
                newPlaylist.playerState = audioService.getState();
            }
            // Also reached when the service had no playlist, which simply receives the new one.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /*
     * Displays requested text to the user, instantiating a Toast as needed.
     */
    private void showMessage(String text) {
        // Null or empty text is ignored.
        if ((text != null) && (text.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(Audio629671.this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /*
     * Applies theme-based colors to the relevant UI elements. If the indicated color is -1, the
     * color is taken from the toolbar theme.
     */
    private void applyThemeColors(int toolbarColor) {
        // -1 means no explicit color, so the toolbar theme's primary color is used. If the theme
        // attribute does not resolve, activeColor keeps its previous value.
        if (toolbarColor == -1) {
            int themeId = ThemeUtils.resolveResourceId(Audio629671.this, R.attr.toolbar_theme);
            if (themeId != 0) {
                toolbarColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeStyle(Audio629671.this, themeId));
                activeColor = toolbarColor;
            }
        } else {
            activeColor = toolbarColor;
        }
        // Without a toolbar theme the inactive color equals the active one; with a theme,
        // getInactiveColor derives it from the active color.
        inactiveColor = activeColor;
        int themeId = ThemeUtils.resolveResourceId(Audio629671.this, R.attr.toolbar_theme);
        if (themeId != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemeStyle(Audio629671.this, themeId), activeColor);
        }

        // Set the active color on the play, pause, track title, current time, prev and next elements:
        ImageView exampleView = (ImageView) findViewById(R.id.play);
        // Each view is null-checked because the layout may not contain it.
        if (exampleView != null) {
            exampleView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        exampleView = (ImageView) findViewById(R.id.pause);
        if (exampleView != null) {
            exampleView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView exampleText = (TextView) findViewById(R.id.track_title);
        if (exampleText != null) {
            exampleText.setTextColor(activeColor);
        }
        exampleText = (TextView) findViewById(R.id.time_current);
        if (exampleText != null) {
            exampleText.setTextColor(activeColor);
        }
        exampleView = (ImageView) findViewById(R.id.prev);
        if (exampleView != null) {
            exampleView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        exampleView = (ImageView) findViewById(R.id.next);
        if (exampleView != null) {
            exampleView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        // Set the inactive color on the shuffle and repeat images:
        ImageView indicator = (ImageView) findViewById(R.id.indicator_shuffle);
        // Both indicators start with the inactive color here; updateShuffleIcon and
        // updateRepeatIcon recolor them for the current modes.
        if (indicator != null) {
            indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView timeText = (TextView) findViewById(R.id.time_total);
        if (timeText != null) {
            timeText.setTextColor(activeColor);
        }
    }

    /*
     * Returns a description of the indicated ringtone "type" value (if valid; throws
     * IllegalArgumentException otherwise).
     */
    private String getSoundTypeName(int type) {
        // Callers pass only the three RingtoneManager constants handled here; any other value
        // throws IllegalArgumentException.
        int typeNameRes = 0;
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                typeNameRes = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeNameRes = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                typeNameRes = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(typeNameRes);
    }

    /*
     * Updates the track title field, looking it up if necessary.
     */
    private void setTrackTitle(String title) {
        // statusText is updated even when no title view exists, so the saved state and the
        // no_track comparisons always see the latest text.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /*
     * Submits a new expansion request for the current playlist.
     */
    private void expandPlaylist() {
        // The playlist to fill is handed to the PlaylistManager through its static setter before
        // the request starts. The Intent itself carries only resource array ids, the file name and
        // the save flag.
        Intent request = new Intent("com.rentafen.fayrouz.fai_rouz.Audio629671.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio629671_PlaylistManager.class);
        // The expander uses the same path, stored modes and owner class name as the direct
        // resource build in onCreate.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio629671/playlist_3";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio629671_PlaylistManager.setCurrentPlaylist(expander.build());
        // Resource array ids for files, titles, descriptions and track types are sent so the
        // manager can read the tracks itself.
        request.putExtra("com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.FILES_RES_ID", R.array.Audio629671_track_files);
        request.putExtra("com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio629671_track_titles);
        request.putExtra("com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio629671_track_descriptions);
        request.putExtra("com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio629671_track_types);
        request.putExtra("com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.FILENAME", CURRENT_PLAYLIST_FILENAME);
        // The manager is asked to save after expanding, and the receiver's EXPANDED branch does
        // not save the list again.
        request.putExtra("com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(request);
        // The spinner stays until a PLAYLIST_EXPANDED broadcast or an ERROR_EXPANDING status
        // reaches hideRefreshAction.
        showRefreshAction();
    }

    /*
     * Assigns the current playlist to the list adapter, restoring last scroll position and
     * starting auto-play if requested.
     */
    private void refreshPlaylistView() {
        // Without a RecyclerView nothing is shown, and the auto-play requests stay pending.
        if (recyclerView == null) {
            return;
        }

        // The adapter is created once; later calls only swap its list, so the same adapter
        // instance stays attached.
        if (recyclerView.getAdapter() == null) {
            // Instantiate the list adapter:
            recyclerView.setAdapter(new PlaylistAdapter(this,
                this,
                this,
                playlist,
                R.layout.audio_list_row_audio629671));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Scroll to the last saved list position:
        restoreListPosition();

        // Auto-play needs both a playlist and the service. If the service is not connected yet,
        // both requests stay set for onServiceConnected to use.
        if (playlist != null) {
            if ((audioService != null)) {
                if (autoPlayTrackIndex >= 0) {
                    // Start playing the indicated track:
                    boolean newPlaylist =
                        (playlist.isSamePlaylist(audioService.getPlaylist()) == false);
                    // Example: autoPlayTrackIndex 2 with the service paused on another list starts
                    // track 2. If the service is paused on this same list, nothing starts, and the
                    // index is cleared either way.
                    if ((audioService.isStopped()) ||
                            ((audioService.isPaused()) &&
                                    (newPlaylist == true)) ) {
                        playTrackAt(autoPlayTrackIndex);
                    }
                    autoPlayTrackIndex = -1;

                } else if (autoPlayOnStart) {
                    // Start playing the first track:
                    boolean newPlaylist =
                        (playlist.isSamePlaylist(audioService.getPlaylist()) == false);
                    if ((audioService.isStopped()) ||
                            ((audioService.isPaused()) &&
                                    (newPlaylist == true)) ) {
                        playTrackAt(0);
                    }
                }
                // Cleared whenever the service is present, including after the explicit-track
                // branch, so the first-track request is used at most once.
                autoPlayOnStart = false;
            }
        }
    }

    /*
     * Returns the saved shuffle mode, or the one of the current playlist or service.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        // loadStoredPlaylistMode returns Sequential when nothing was saved, so the playlist and
        // service fallbacks apply only when getPlayerPrefs returns null.
        Playlist.ShuffleMode mode = loadStoredPlaylistMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /*
     * Returns the SharedPreferences used to save/load player settings:
     */
    private SharedPreferences getPlayerPrefs() {
        // MODE_PRIVATE keeps the file to this app. This is a named file, unlike the
        // activity-scoped getPreferences file used for the list position.
        SharedPreferences prefs = getSharedPreferences(AUDIO_ACTIVITY_SHARED_PREFS, Context.MODE_PRIVATE);
        return prefs;
    }

    /*
     * Returns the saved repeat mode, or the one of the current playlist or service.
     */
    private Playlist.RepeatMode getRepeatMode() {
        // Same order as getPlaylistMode: the stored value, which is Off when nothing was saved,
        // wins over the playlist's and the service's modes.
        Playlist.RepeatMode mode = loadStoredRepeatMode();
        if (mode == null) {
            if (playlist != null) {
                mode =  playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /*
     * Retrieves current repeat mode from SharedPreferences file, or returns null:
     */
    private Playlist.RepeatMode loadStoredRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            // An unrecognized stored name would make valueOf throw IllegalArgumentException;
            // setRepeatMode writes only enum names.
            String value = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(value);
        }
        return mode;
    }

    /*
     * Retrieves current shuffle mode from SharedPreferences file, or returns null:
     */
    private Playlist.ShuffleMode loadStoredPlaylistMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            // Same default and parsing as loadStoredRepeatMode, with Sequential used when nothing
            // was saved.
            String value = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(value);
        }
        return mode;
    }

    /*
     * Retrieves last saved list position and ensures it is visible.
     */
    private void restoreListPosition() {
        // The index is the first fully visible row saved by saveListPosition. With no saved value,
        // the list scrolls to row 0.
        int index = 0;
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /*
     * Saves the index of the first visible playlist item to user settings.
     */
    private void saveListPosition() {
        // Called from onPause and before a refresh, so the row position survives recreation and
        // reloading. Nothing is saved without a layout manager.
        int currentIndex = 0;
        if (layoutManager != null) {
            // NO_POSITION, meaning no row is fully visible, is stored as 0.
            currentIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (currentIndex == RecyclerView.NO_POSITION) {
                currentIndex = 0;
            }

            // Save the list position and playlist state/current track to app preferences:
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", currentIndex);
                    // The player state name and the current track index are written alongside, but
                    // only when a playlist exists.
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /*
     * Indicates whether the service holds the current playlist.
     */
    private boolean isCurrentPlaylistPlaying() {
        // True whenever the service holds a list that isSamePlaylist accepts as this one, whether
        // it is playing, paused or stopped. False without a service or a playlist.
        boolean playing = false;
        if (audioService != null) {
            playing = (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
        }
        return playing;
    }

    /*
     * Indicates whether the current device has phone hardware; used to determine whether a
     * ringtone can be set.
     */
    private boolean hasPhoneHardware() {
        // Phone hardware is assumed when no TelephonyManager is available; a device reporting
        // PHONE_TYPE_NONE gives false.
        boolean hasPhoneHardware = true;
        TelephonyManager telManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telManager != null) {
            hasPhoneHardware = (telManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        }
        return hasPhoneHardware;
    }

    /*
     * Checks whether external storage is mounted.
     */
    private static boolean isExternalStorageMounted() {
        // A read-only mount reports MEDIA_MOUNTED_READ_ONLY, so it counts as not mounted.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /*
     * Displays the Refresh action item as a progress indicator, or remembers to do so once the
     * menu item is available:
     */
    private void showRefreshAction() {
        // Until onCreateOptionsMenu has stored the Refresh item, the request is only remembered in
        // progressPending and replayed when the menu is built.
        boolean startProgress = true;
        if (refreshMenuItem != null) {
            // A ProgressBar set as the action view replaces the Refresh icon with a spinner until
            // hideRefreshAction removes it.
            MenuItemCompat.setActionView(refreshMenuItem, new ProgressBar(this));
            startProgress = false;
        }
        progressPending = startProgress;
    }

    /*
     * Displays a normal Refresh action:
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        progressPending = false;
    }

    /*
     * Updates playback position/status display controls to match the state of the audio
     * service, which may already be playing when the activity is rebuilt.
     */
    private void updatePlaybackUi() {
        // The seek bar is looked up on every call because onStop clears the cached reference.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Idle state: with no service, or a service holding another list, the bar is disabled
            // at 0, Play is shown, both times read 0:00, the title is no_track and the time
            // display stops blinking.
            if ((audioService == null) || !isCurrentPlaylistPlaying()) {
                // Disable the SeekBar:
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinkingTime();

                // All rows are redrawn so they reflect the idle state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                // Enable the SeekBar:
                seekBar.setEnabled(true);
                // Without a loaded track only the bar is reset; the duration, times and title stay
                // as they were.
                if (audioService.hasTrack()) {
                    // Update the SeekBar maximum value:
                    seekBar.setMax(audioService.getDuration());

                    // Update the track title (if necessary):
                    if ((trackTitleView == null) ||
                            (statusText == null) ||
                            (statusText.equals(getString(R.string.no_track)))) {
                        // The title is replaced only when the view is not cached, no text was set,
                        // or the text is no_track, so error text from broadcasts is kept.
                        // playTrackAt clears trackTitleView to force this refresh.
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    // Update the playback position and time displays:
                    String elapsedTime;
                    // -1 means the position or duration is unknown, and it is shown as 0:00.
                    int currentPosition = audioService.getCurrentPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        elapsedTime = TimeFormatter.format(currentPosition);
                    } else {
                        seekBar.setProgress(0);
                        elapsedTime = "0:00";
                    }
                    setCurrentTimeText(elapsedTime);

                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        elapsedTime = TimeFormatter.format(duration);
                    } else {
                        elapsedTime = "0:00";
                    }
                    setTotalTimeText(elapsedTime);

                    // If the track is playing, invoke the progress updater:
                    if (audioService.isPlaying()) {
                        // Starts the once-per-second progressUpdater loop, which stops on its own
                        // when playback stops.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // Configure the OnSeekBarChangeListener used to interact with the user:
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    // Only drags by the user have an effect. They seek the service when it holds
                    // this playlist; otherwise they just update the elapsed time text.
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Update the elapsed time field:
                        if (fromUser && (audioService != null)) {
                            if (isCurrentPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                // Update playback status display control:
                boolean showPause = audioService.isPlaying();
                // Pause is shown only while the service reports playing, and
                // updatePlayPauseButtons also checks the playlist again.
                updatePlayPauseButtons(showPause);
            }
        }
    }

    /*
     * Dispatches a request to the Playlist Manager service to save the current playlist.
     */
    private void savePlaylistFile() {
        // Paired with setCurrentPlaylist below, because the Intent carries only the file name. The
        // PLAYLIST_SAVED broadcast that follows is received without further action.
        Intent request = new Intent("com.rentafen.fayrouz.fai_rouz.Audio629671.PlaylistManager.action.SAVE",
                null,
                Audio629671.this,
                Audio629671_PlaylistManager.class);
        request.putExtra("com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.FILENAME", CURRENT_PLAYLIST_FILENAME);
        Audio629671_PlaylistManager.setCurrentPlaylist(playlist);
        startService(request);
    }

    /*
     * Stops blinking the current time display, restoring it to a steady on state.
     */
    private void stopBlinkingTime() {
        // Skipped until the time view has been looked up. Otherwise the view is forced visible,
        // because a tick may have left it hidden.
        if (blinkTimer != null) {
            if (currentTimeView != null) {
                blinkTimer.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /*
     * Updates the current time display field, looking it up if necessary.
     */
    private void setCurrentTimeText(String time) {
        // The reference is cached after the first successful lookup. Unlike trackTitleView and
        // seekBar, it is not cleared in onStop.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /*
     * Updates the total time display field, looking it up if necessary.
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
     * Returns "audio_event"; callers invoke it together with getActivityTitleForAnalytics.
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /*
     * Starts playback of the track at the indicated position in the current playlist.
     */
    private void playTrackAt(int position) {
        // The current index is set before the adapter is read. With no adapter, or no item at that
        // position, nothing is sent to the service.
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(position);
        }

        if (item != null) {
            if (audioService != null) {
                // The whole list goes to the service with autoplay off, and the play action then
                // names the track by its position through TRACK_INDEX.
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);

                // Submit an audio service request to play the cued track:
                Intent request = new Intent(audioService.getPlayAction(),
                        null,
                        Audio629671.this,
                        audioService.getClass());
                request.putExtra("com.rentafen.fayrouz.fai_rouz.extra.TRACK_INDEX", position);
                // startService delivers the play action even while a binding is still being set
                // up.
                startService(request);

                // Cleanup state:
                trackTitleView = null;

                // Clearing trackTitleView just above makes updatePlaybackUi replace the title with
                // the now-playing text. If the connection is not up, the same play Intent is used
                // to bind and onServiceConnected redraws the controls; otherwise they are redrawn
                // here.
                if (!serviceBound) {
                    serviceBindRequested = true;
                    bindService(request, audioServiceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlaybackUi();
                }
            }
        }
    }

    /*
     * Called when a playlist item is clicked; starts playback of the selected track.
     */
    @Override
    public final void onTrackClick(int position) {
        // Negative positions, such as a row reporting NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Let the parent class perform its required startup operations:
        super.onCreate(savedInstanceState);

        // Obtained here because onStart registers all the receivers on it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Specify the activity's title (used by the toolbar):
        setToolbarTitle(R.string.Audio629671_activity_title);

        // Inflate playback control layout:
        ViewStub layoutStub = (ViewStub) findViewById(R.id.music_controls);
        // The music controls are inflated from a stub; if inflation returns null, the stub is
        // hidden.
        if (layoutStub != null) {
            layoutStub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the ids declared in the inflated layout rather than giving its root the
            // stub's inflated id.
            layoutStub.setInflatedId(View.NO_ID);
            View inflatedView = layoutStub.inflate();
            if (inflatedView == null) {
                layoutStub.setVisibility(View.GONE);
            }
        }

        // Install click handlers for the play and pause buttons:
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

        // Update previous and next button click handlers:
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        // Update shuffle and repeat button click handlers:
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // Assign the layout manager:
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The layout has to contain R.id.recycler, since the view is used here without a null
        // check.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Looked up once and kept for the share fallback text.
        if (appNameResId == -1) {
            appNameResId = AppInfo.getAppNameResId(this);
        }

        // Restore state from the SavedInstanceState object, if it exists:
        boolean trackInfoPending = false;
        String statusLabel = null;
        // The keys below match those written in onSaveInstanceState, including "LastBad7Html".
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoPending = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A restored pending item counts as pending info, which keeps the playlist cache from
            // expiring below.
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusLabel = savedInstanceState.getString(EXTRA_STATUS_TEXT);
            if (statusLabel != null) {
                setTrackTitle(statusLabel);
            }
            // The restored menu state lets onCreateOptionsMenu rebuild the Refresh item and its
            // spinner as they were.
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Check whether the Activity was started from a notification:
        boolean autoStarted = false;
        Intent startIntent = getIntent();
        if (startIntent != null) {
            // AutoPlayTrack names a track to play once the service connects; fromNotification
            // marks a launch from a notification.
            autoPlayTrackIndex = startIntent.getIntExtra("AutoPlayTrack",
                -1);
            autoStarted = startIntent.getBooleanExtra("fromNotification", false);
        }

        // If the saved instance state is null and the activity was not started from a
        // notification, set the flag to auto-play when an audio service is bound:
        autoPlayOnStart = false;
        if ((savedInstanceState == null) && (!autoStarted)) {
            autoPlayOnStart = true;
        }

        // Check for a saved playlist instance or load one from resources:
        if (Audio629671_PlaylistManager.isLoadingOrExpanding(this) == false) {
            // The manager is idle here. An expandable list sends a new load request, and a list
            // that is not expandable is built from resources at once.
            playlistExpandable = Playlist.isExpandable(Audio629671.this,
                R.array.Audio629671_track_types,
                R.array.Audio629671_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                // 1000 * 60 * 60 * 24 = 86,400,000 ms, one day, well within int range.
                long cacheTime = 1000 * 60 * 60 * 24;
                if (showingTrackInfo || trackInfoPending) {
                    // Do not expire the cache if we are showing track info...
                    cacheTime = 0;
                }
                // The result arrives later as a broadcast, handled by the PlaylistManagerReceiver
                // registered in onStart.
                loadPlaylist(cacheTime);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio629671/playlist_3";
                Playlist.PlaylistExpander resExpander =
                    expander.withResources(this,
                            R.array.Audio629671_track_files,
                            R.array.Audio629671_track_titles,
                            R.array.Audio629671_track_descriptions,
                            R.array.Audio629671_track_types);
                resExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
                resExpander.shuffleMode = getPlaylistMode();
                resExpander.repeatMode = getRepeatMode();
                resExpander.ownerClassName = getClass().getName();
                // The built list is shown at once. Auto-play then waits for onServiceConnected
                // unless a service reference is already held.
                playlist = resExpander.build();
                refreshPlaylistView();
            }
        } else {
            // A saved playlist instance exists...
            if (savedInstanceState == null) {
                // A manager that is still loading or expanding will deliver its broadcast later.
                // On a fresh start the expandable flag and the Refresh item are computed here;
                // after recreation they were restored above.
                playlistExpandable = Playlist.isExpandable(Audio629671.this,
                    R.array.Audio629671_track_types,
                    R.array.Audio629671_track_files);
                needRefreshAction = playlistExpandable;
            }

            // An expansion in progress shows the spinner, or remembers to show it once the menu
            // exists.
            if (Audio629671_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Let the volume keys control the music stream:
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load ads:
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Record the display rotation:
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // If no display is returned, the rotation stays -1.
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Set up the colors for the app:
        applyThemeColors(-1);
    }

    /*
     * Creates the track info dialog and the track info progress dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs are created once per id and then reused; onPrepareDialog fills them on
        // every showDialog.
        Dialog dialog = null;
        AlertDialog.Builder builder;
        switch (id) {
            case DIALOG_TRACK_INFO:
                builder = new AlertDialog.Builder(Audio629671.this).setTitle(R.string.audio_context_menu_track_info);
                LayoutInflater inflater = LayoutInflater.from(Audio629671.this);
                // The inflated view is kept in trackInfoView so onPrepareDialog and
                // onSaveInstanceState can reach its text and scroll views.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                builder.setView(trackInfoView);
                // OK and cancel both clear showingTrackInfo, so onSaveInstanceState stops
                // recording the dialog as open.
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog,
                                              int which) {
                        showingTrackInfo = false;
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });
                AlertDialog alert = builder.create();

                dialog = alert;
                break;
            // The progress dialog is indeterminate; the fetch itself is started in
            // onPrepareDialog.
            case DIALOG_GET_TRACK_INFO_PROGRESS:
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling interrupts the running task, drops the pending item and
                        // removes the dialog so the next request builds a fresh one. With no task
                        // running, the dialog just closes.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_GET_TRACK_INFO_PROGRESS);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /*
     * Applies the toolbar swatch colors to the music controls.
     */
    @Override
    protected void onToolbarSwatchReady(final int toolbarColor, int lightVibrantColor) {
        // Update the music controls background, if a color is available:
        if (toolbarColor != -1) {
            // -1 means the swatch has no toolbar color, and the controls background is left
            // unchanged.
            this.toolbarColor = toolbarColor;
            LinearLayout controlBackground =
                (LinearLayout) findViewById(R.id.music_controls);
            if (controlBackground != null) {
                controlBackground.setBackgroundColor(this.toolbarColor);
            }
        }

        // Update colors for icons and fonts:
        applyThemeColors(lightVibrantColor);
    }

    /*
     * Creates Options Menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the options menu layout:
        MenuInflater inflater = getMenuInflater();
        // The inflated menu is then trimmed: Share is kept as a toolbar action or removed, and
        // Refresh is kept only when needRefreshAction is set.
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // If allowed, turn the Share menu item into a primary action item, so it always appears in
        // the toolbar:
        if (shareActionEnabled) {
            // SHOW_AS_ACTION_ALWAYS keeps Share in the toolbar rather than the overflow menu,
            // shown with the share icon.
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

        // If refresh menu item is not needed, remove it from the menu object:
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // Replays a spinner request that was made before this menu existed.
            if (progressPending) {
                showRefreshAction();
            }
        } else {
            // Clearing the field makes showRefreshAction fall back to the pending flag and
            // hideRefreshAction only clear it.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /*
     * Configures checked state of Options Menu items.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Set the appropriate selection for the Shuffle mode sub-menu:
        MenuItem shuffleMode = menu.findItem(R.id.shuffle_mode);
        // Marks the shuffle submenu choice from getPlaylistMode: Sequential maps to off, and every
        // other mode maps to on.
        if (shuffleMode != null) {
            SubMenu submenu = shuffleMode.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode mode = getPlaylistMode();
                int modeId;
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    modeId = R.id.shuffle_mode_off;
                } else {
                    modeId = R.id.shuffle_mode_on;
                }
                MenuItem modeItem = submenu.findItem(modeId);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }

        // Set the appropriate selection for the Repeat mode sub-menu:
        MenuItem repeatMode = menu.findItem(R.id.repeat_mode);
        if (repeatMode != null) {
            SubMenu submenu = repeatMode.getSubMenu();
            if (submenu != null) {
                int modeId;
                Playlist.RepeatMode mode = getRepeatMode();
                // Off and any unlisted mode both map to the off choice.
                switch (mode) {
                    case ALL_TRACKS:
                        modeId = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        modeId = R.id.repeat_mode_single;
                        break;
                    case OFF:
                    default:
                        modeId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem modeItem = submenu.findItem(modeId);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /*
     * Handles item selections.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean returnValue = false;

        switch (item.getItemId()) {
            // Only shows a toast; the list is not scrolled.
            case R.id.goto_current_track:
                Toast.makeText(Audio629671.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                returnValue = true;
                break;
            // The scroll position is saved before expanding so restoreListPosition can return to
            // it when the expanded list is shown.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                returnValue = true;
                break;
            // Repeat choices apply only when a playlist exists. Without one, returnValue stays
            // false and the item goes to the superclass.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    returnValue = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    returnValue = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    returnValue = true;
                }
                break;
            // The share text prefers the service's now-playing text, with a remote item's url
            // appended. Otherwise it describes the activity list's current item, and failing that
            // it uses the app name.
            case R.id.share: {
                String message = "";
                if ((audioService != null) && audioService.hasTrack()) {
                    // Use the now playing text of the service:
                    String trackTitle = audioService.getNowPlayingText();
                    // The no_track text is never shared, so a service with no title contributes
                    // only the url of a remote item, or leaves the app-name fallback.
                    if ((trackTitle != null) && (trackTitle.length() > 0) &&
                            (!trackTitle.equals(getString(R.string.no_track)))) {
                        message = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem item2 = audioService.getCurrentItem();
                    if ((item2 != null) && (item2.isRemote())) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += item2.url;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    AudioItem item2 = playlist.getCurrentItem();
                    message = buildNowPlayingText(item2);
                }
                // Example: with no service track and no current index, the message stays empty and
                // becomes listening_to with the app name.
                if (message.length() == 0) {
                    message = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                }

                // Start a Share Intent:
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(shareIntent);
                returnValue = true;
                break;
            }
            // Shuffle choices leave returnValue false, so the superclass also receives the
            // selection after the mode is applied.
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            // Stop is sent to the service as an Intent action; the item is reported handled even
            // without a service.
            case R.id.stop:
                if (audioService != null) {
                    Intent request = new Intent(audioService.getStopAction(),
                            null,
                            Audio629671.this,
                            audioService.getClass());
                    startService(request);
                }
                returnValue = true;
                break;
            default:
                break;
        }

        // Unhandled ids, and the cases above that left returnValue false, go to the superclass.
        if (returnValue == false) {
            returnValue = super.onOptionsItemSelected(item);
        }

        return returnValue;
    }

    /*
     * Callback that processes OS results from other activities.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // If the requestCode is a match, process the pending action (if any):
        if (requestCode == WRITE_SETTINGS_PERMISSION_CODE) {
            // Example: choosing Ringtone on track 5 without write-settings access stores (1, 5)
            // and opens the settings screen. On return with access granted, the request continues
            // with runWithStoragePermission(1, 5).
            if (canWriteSettings() == true) {
                // Both pending fields must still be set; if the dialog was dismissed in between,
                // they have already been cleared.
                if ((pendingPermissionType != -1) && (pendingTrackIndex != -1)) {
                    // We have write settings permission; run the previously requested action:
                    runWithStoragePermission(pendingPermissionType, pendingTrackIndex);
                }
            } else {
                // Permission not granted. Clear pending operation:
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        }
        // The superclass sees every result, including this request code.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /*
     * Callback used to load the ad after a delay.
     */
    @Override
    public void onDelayedAdLoad() {
        // Reloads the ad into the same layout that onCreate used.
        super.onDelayedAdLoad();

        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /*
     * Used to set up dialogs.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Allow the standard dialog preparation to occur:
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO:
                // Filled only while the dialog is meant to be visible and its view exists.
                if ((showingTrackInfo == true) && (trackInfoView != null)) {
                    TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        String title;
                        // An empty title falls back to the track_has_no_title text.
                        if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                            title = trackInfoTitle;
                        } else {
                            title = getString(R.string.track_has_no_title);
                        }
                        titleView.setText(title);
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // Each section (artist, album, year, stream and description) shows its
                    // heading, divider and text only when its value is non-empty, and hides all
                    // three otherwise. showTrackInfo sets artist, album and year to empty strings.
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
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

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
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

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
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

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastView != null) {
                            shoutcastView.setText(trackInfoShoutcast);
                            shoutcastView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastView != null) {
                            shoutcastView.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionView != null) {
                            descriptionView.setText(trackInfoDescription);
                            descriptionView.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after the new text has been laid
                            // out. trackInfoScrollY is 0 for new info and the saved offset after
                            // recreation.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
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
                        if (descriptionView != null) {
                            descriptionView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            // Showing the progress dialog starts the fetch here, so a dialog restored after
            // recreation fetches again for the restored pendingTrackInfoItem.
            case DIALOG_GET_TRACK_INFO_PROGRESS: {
                AudioItem item = pendingTrackInfoItem;
                if (item != null) {
                    // Start a new track info request:
                    if (item.type.isLiveStream()) {
                        // Example: if lastBadHtml equals this stream's url, the dialog opens with
                        // empty metadata; any other url starts StreamInfoTask2 with the url.
                        if (differsFromLastBadHtml(item.url)) {
                            pendingTrackInfoItem = item;
                            // The callback receives this activity and the item, and the task is
                            // kept in trackInfoTask so it can be cancelled.
                            Audio629671MetadataDownloadListener callback = new Audio629671MetadataDownloadListener(this, item);
                            StreamInfoTask2 task = new StreamInfoTask2(callback);
                            trackInfoTask = task;
                            task.execute(new String[]{item.url});
                        } else {
                            // Do not start another metadata request, since previous one failed and
                            // the html has not changed.
                            showTrackInfo(item, ShoutcastMetadata.empty());
                        }
                    } else {
                        pendingTrackInfoItem = item;
                        Audio629671TrackInfoLoadedCallback callback = new Audio629671TrackInfoLoadedCallback(this, item);
                        // Assets are opened from the app's assets through a file descriptor; every
                        // other item that is not a live stream goes to StreamInfoTask with its
                        // url.
                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(callback);
                            trackInfoTask = task;
                            try {
                                String filename = item.url;
                                String assetFolder = playlist != null ? playlist.folder : null;
                                // Example: folder music and url a.mp3 open music/a.mp3; a null or
                                // empty folder opens a.mp3 as it is.
                                if ((assetFolder != null) && (!"".equals(assetFolder))) {
                                    filename = assetFolder + "/" + filename;
                                }
                                // openFd throws an IOException for an asset it cannot open as a
                                // file descriptor, which leads to the fallback below.
                                AssetFileDescriptor fd = getAssets().openFd(filename);

                                task.execute(new AssetFileDescriptor[]{fd});
                            } catch (IOException e) {
                                e.printStackTrace();

                                // The failed task is dropped, and ShowFallbackTrackInfoRunnable is
                                // posted with the item instead.
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new ShowFallbackTrackInfoRunnable(this, item));
                                }
                            }
                        } else {
                            StreamInfoTask task = new StreamInfoTask(callback);
                            trackInfoTask = task;
                            task.execute(new String[]{item.url});
                        }
                    }
                } else {
                    // No track has been set:
                    if (handler != null) {
                        // With no pending item, an error runnable is posted instead of starting a
                        // fetch.
                        handler.post(new Audio629671TrackInfoErrorRunnable(this));
                    }
                }
                break;
            }
        }
    }

    /*
     * Callback invoked when a context menu item is selected.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Item ids are playlist positions; -1 is passed to the superclass untouched.
        boolean handled = false;

        int itemId = item.getItemId();
        if (itemId != -1) {
            int groupId = item.getGroupId();
            switch (groupId) {
                case CONTEXT_GROUP_CACHE_QUEUE_DOWNLOAD: {
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(itemId);
                        if ((selectedItem != null) &&
                                (selectedItem.isCacheable() == true) &&
                                (selectedItem.type.isLiveStream() == false)) {

                            // Build the request that plays the track once it has been downloaded:
                            int listenerId = RequestCodes.next();
                            // Builds a play request for AudioService that runs after the download
                            // finishes. It carries the track index, the playlist id and a nested
                            // PendingIntent that reloads the stored playlist.
                            Playlist servicePlaylist = playlist;
                            String title = selectedItem.title;
                            Intent request = new Intent("com.rentafen.fayrouz.fai_rouz.audio.action.PLAY",
                                    null,
                                    Audio629671.this,
                                    AudioService.class);
                            request.putExtra("com.rentafen.fayrouz.fai_rouz.extra.TRACK_INDEX", itemId);
                            request.putExtra("com.rentafen.fayrouz.fai_rouz.extra.PLAYER_TYPE", 0);
                            if (servicePlaylist != null) {
                                request.putExtra("com.rentafen.fayrouz.fai_rouz.extra.PLAYLIST_ID", servicePlaylist.id);
                            }
                            request.putExtra("com.rentafen.fayrouz.fai_rouz.extra.PLAYLIST_MANAGER_PREFIX", Audio629671_PlaylistManager.getActionPrefix());
                            if ((title != null) && (!title.isEmpty())) {
                                request.putExtra("com.rentafen.fayrouz.fai_rouz.extra.TITLE", title);
                            }
                            // Set up the playlist Load intent:
                            Intent playlistLoadIntent =
                                Audio629671_PlaylistManager.createLoadIntent(Audio629671.this, CURRENT_PLAYLIST_FILENAME);
                            // Each PendingIntent gets its own request code from RequestCodes.next,
                            // so the playlist-load and play PendingIntents are created separately.
                            request.putExtra("com.rentafen.fayrouz.fai_rouz.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(Audio629671.this, RequestCodes.next(), playlistLoadIntent, 0));
                            PendingIntent completedIntent =
                                PendingIntent.getService(Audio629671.this, listenerId, request, 0);

                            // With a bound cache service the download is requested directly.
                            // Otherwise a DOWNLOAD Intent with AUTOPLAY true and the PendingIntent
                            // starts the service.
                            if (completedIntent != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(selectedItem.url, false, true, completedIntent);
                                } else {
                                    Intent serviceRequest = new Intent("com.rentafen.fayrouz.fai_rouz.AudioCache.action.DOWNLOAD",
                                                                     null,
                                                                     getApplicationContext(),
                                                                     AudioCacheService.class);
                                    serviceRequest.putExtra("com.rentafen.fayrouz.fai_rouz.extra.FROM_URI", selectedItem.url);
                                    serviceRequest.putExtra("com.rentafen.fayrouz.fai_rouz.extra.AUTOPLAY", true);
                                    serviceRequest.putExtra("com.rentafen.fayrouz.fai_rouz.extra.AUTOPLAY_INTENT", completedIntent);
                                    startService(serviceRequest);
                                }
                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(Audio629671.this,
                                                    R.string.error_unable_to_start_audio_service,
                                                    Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }
                // A plain download with no play request; live streams and items that are not
                // cacheable are ignored.
                case CONTEXT_GROUP_CACHE_DOWNLOAD:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(itemId);
                        if (selectedItem != null) {
                            if ((selectedItem.isCacheable()) &&
                                    (!selectedItem.type.isLiveStream())) {
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(selectedItem.url);
                                } else {
                                    Intent serviceRequest = new Intent("com.rentafen.fayrouz.fai_rouz.AudioCache.action.DOWNLOAD",
                                                                     null,
                                                                     getApplicationContext(),
                                                                     AudioCacheService.class);
                                    serviceRequest.putExtra("com.rentafen.fayrouz.fai_rouz.extra.FROM_URI", selectedItem.url);
                                    serviceRequest.putExtra("com.rentafen.fayrouz.fai_rouz.extra.AUTOPLAY", false);
                                    startService(serviceRequest);
                                }
                            }
                        }
                    }
                    break;
                // Cancels an unfinished download through the bound service; without the service,
                // nothing happens.
                case CONTEXT_GROUP_CACHE_REMOVE:
                    if (playlist != null) {
                        if (audioCacheService != null) {
                            AudioItem item2 = playlist.getItem(itemId);
                            if (item2 != null) {
                                audioCacheService.cancelDownload(item2.url);
                            }
                        }
                    }
                    break;
                case CONTEXT_GROUP_SHARE:
                    if (shareTrackEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem selectedItem = playlist.getItem(itemId);
                            if (selectedItem != null) {
                                String message = buildNowPlayingText(selectedItem);
                                if (message.length() == 0) {
                                    message = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                                }

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                            } else {
                                Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                                    Toast.LENGTH_LONG).show();
                            }
                        } else {
                            // No playlist... Display error:
                            Toast.makeText(this,
                                R.string.error_no_playlist,
                                                    Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                // Both play groups go through playTrackAt with the position.
                case CONTEXT_GROUP_PLAY:
                case CONTEXT_GROUP_CACHE_PLAY: {
                    // Start selected track playback (if possible):
                    playTrackAt(itemId);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                // Setting the pending item before showDialog lets onPrepareDialog start the fetch
                // for it.
                case CONTEXT_GROUP_GET_INFO:
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(itemId);
                        if (item2 != null) {
                            pendingTrackInfoItem = item2;
                            showDialog(DIALOG_GET_TRACK_INFO_PROGRESS);
                        }
                    }
                    break;
                // Deletion goes through the bound cache service or, when it is unbound, through a
                // DELETE Intent that starts it.
                case CONTEXT_GROUP_DELETE:
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(itemId);
                        if (item2 != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteFromCache(item2.url);
                            } else {
                                Intent serviceRequest = new Intent("com.rentafen.fayrouz.fai_rouz.AudioCache.action.DELETE",
                                                                 null,
                                                                 getApplicationContext(),
                                                                 AudioCacheService.class);
                                serviceRequest.putExtra("com.rentafen.fayrouz.fai_rouz.extra.FROM_URI", item2.url);
                                startService(serviceRequest);
                            }
                        }
                    }
                    break;
                // Setting a sound needs write-settings access first, and storage permission is
                // checked only after that. Without access, the write-settings prompt leads to the
                // same step through onActivityResult.
                case CONTEXT_GROUP_RINGTONE:
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            runWithStoragePermission(
                                WRITE_EXTERNAL_STORAGE_RINGTONE_PERMISSION,
                                itemId
                            );
                        } else {
                            runWithWriteSettingsPermission(
                                WRITE_EXTERNAL_STORAGE_RINGTONE_PERMISSION,
                                itemId
                            );
                        }
                    }
                    break;
                case CONTEXT_GROUP_NOTIFICATION:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            runWithStoragePermission(
                                WRITE_EXTERNAL_STORAGE_NOTIFICATION_PERMISSION,
                                itemId
                            );
                        } else {
                            runWithWriteSettingsPermission(
                                WRITE_EXTERNAL_STORAGE_NOTIFICATION_PERMISSION,
                                itemId
                            );
                        }
                    }
                    break;
                case CONTEXT_GROUP_ALARM:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            runWithStoragePermission(
                                WRITE_EXTERNAL_STORAGE_ALARM_PERMISSION,
                                itemId
                            );
                        } else {
                            runWithWriteSettingsPermission(
                                WRITE_EXTERNAL_STORAGE_ALARM_PERMISSION,
                                itemId
                            );
                        }
                    }
                    break;
                // Pause and stop act only when the service holds this list and the selected item
                // is its current track.
                case CONTEXT_GROUP_AUDIO_PAUSE:
                    if ((audioService != null) && (playlist != null) &&
                            ((playlist.isSamePlaylist(audioService.getPlaylist())) &&
                                    (playlist.isCurrentIndex(itemId)))) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        Intent pauseIntent = new Intent(audioService.getPauseAction(),
                                null,
                                Audio629671.this,
                                audioService.getClass());
                        startService(pauseIntent);
                    }
                    break;
                case CONTEXT_GROUP_AUDIO_STOP:
                    if ((audioService != null) && (playlist != null) &&
                            ((playlist.isSamePlaylist(audioService.getPlaylist())) &&
                                    (playlist.isCurrentIndex(itemId)))) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        Intent stopIntent = new Intent(audioService.getStopAction(),
                                null,
                                Audio629671.this,
                                audioService.getClass());
                        startService(stopIntent);
                    }
                    break;
                // Reset seeks to 0 and clears the saved progress for the playing track. For any
                // other track, only the cached progress is cleared, and only when a cache service
                // is bound.
                case CONTEXT_GROUP_AUDIO_RESET:
                    if ((audioService != null) && (playlist != null)) {
                        boolean changed = false;
                        if ((playlist.isSamePlaylist(audioService.getPlaylist())) &&
                                (playlist.isCurrentIndex(itemId))) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);

                            if (audioCacheService != null) {
                                String streamUri = playlist.getUrl(itemId);
                                audioCacheService.setProgress(streamUri, 0);
                            }
                            changed = true;
                        } else {
                            if (audioCacheService != null) {
                                String streamUri = playlist.getUrl(itemId);
                                audioCacheService.setProgress(streamUri, 0);
                                changed = true;
                            }
                        }

                        // Rows are redrawn only when something changed.
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                default:
                    // Unknown groups return the superclass's result directly; every handled group
                    // reports true, even if nothing happened.
                    return super.onContextItemSelected(item);
            }
            handled = true;
        } else {
            handled = super.onContextItemSelected(item);
        }

        return handled;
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
     * Sets retainingInstance, which onPause clears again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /*
     * Saves track info, menu and status state so it can be restored in onCreate().
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Keys match those read in onCreate; the pending item is written only when present.
        super.onSaveInstanceState(outState);
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is shown; otherwise no
        // offset is written and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {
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
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString(EXTRA_STATUS_TEXT, statusText);
    }

    /*
     * Called when a context menu is created for an item of the playlist; populates the
     * ContextMenu object.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {

        // With no playlist or an invalid position the menu stays empty, without even a header.
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem item = playlist.getItem(position);
                // A null item gets a generic header and no Info entry, but still the sound and
                // share entries.
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(CONTEXT_GROUP_GET_INFO,
                        position,
                        CONTEXT_MENU_FIRST,
                        R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                if (ringtoneMenuEnabled) {
                    // Ringtone is offered only on devices with phone hardware, the same check
                    // setAsSound makes.
                    if (hasPhoneHardware()) {
                        menu.add(CONTEXT_GROUP_RINGTONE,
                            position,
                            CONTEXT_MENU_FIRST,
                            R.string.audio_context_menu_ringtone);
                    }
                }

                if (notificationMenuEnabled) {
                    menu.add(CONTEXT_GROUP_NOTIFICATION,
                        position,
                        CONTEXT_MENU_FIRST,
                        R.string.audio_context_menu_notification_sound);
                }

                if (alarmMenuEnabled) {
                    menu.add(CONTEXT_GROUP_ALARM,
                        position,
                        CONTEXT_MENU_FIRST,
                        R.string.audio_context_menu_alarm_sound);
                }

                if (shareTrackEnabled) {
                    menu.add(CONTEXT_GROUP_SHARE,
                        position,
                        CONTEXT_MENU_FIRST,
                        R.string.audio_context_menu_share);
                }

                // Download, cancel and delete are offered only for cacheable items; only the
                // download action checks for live streams again when it is selected.
                if ((item != null) && item.isCacheable()) {
                    menu.add(CONTEXT_GROUP_CACHE_DOWNLOAD, position, CONTEXT_MENU_FIRST, R.string.audio_context_menu_download);
                    menu.add(CONTEXT_GROUP_CACHE_REMOVE, position, CONTEXT_MENU_FIRST, R.string.audio_context_menu_cancel_download);
                    menu.add(CONTEXT_GROUP_DELETE, position, CONTEXT_MENU_FIRST, R.string.audio_context_menu_delete_from_cache);
                }
            }
        }
    }

    /*
     * Binds to the audio service and registers the broadcast receivers.
     */
    @Override
    public void onStart() {
        super.onStart();

        // Load the player type preference:
        playerType = PodcastPreferences.getPlayerType(Audio629671.this);

        // If a connection to the Audio service is not already up, bind to the service:
        Intent request = null;
        // Binds only when no connection is up or pending; serviceBindRequested prevents a second
        // bind while the first is in progress.
        if ((serviceBound == false) && (!serviceBindRequested)) {
            serviceBindRequested = true;

            // Build an intent to bind to the audio service:
            request = new Intent("com.rentafen.fayrouz.fai_rouz.audio.action.START",
                                 null,
                                 Audio629671.this,
                                 AudioService.class);
            // PLAYER_TYPE 0 is the same value that onClick's play request and the download-play
            // request send.
            request.putExtra("com.rentafen.fayrouz.fai_rouz.extra.PLAYER_TYPE", 0);

            // BIND_AUTO_CREATE creates the service if needed, and onServiceConnected then aligns
            // the playlists and handles auto-play.
            bindService(request, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // If a receiver for service broadcast events is not already up, add it now:
        if (audioServiceReceiver == null) {
            // Set up request to receive Broadcasts from the Audio service:
            IntentFilter filter = new IntentFilter("com.rentafen.fayrouz.fai_rouz.broadcast.STATE_CHANGED");
            // Each receiver is registered once per onStart and onStop pair. onStop unregisters it
            // and clears the field so the next onStart registers it again.
            filter.addAction("com.rentafen.fayrouz.fai_rouz.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.rentafen.fayrouz.fai_rouz.broadcast.POSITION_CHANGED");
            filter.addAction("com.rentafen.fayrouz.fai_rouz.broadcast.TRACK_CHANGED");
            filter.addAction("com.rentafen.fayrouz.fai_rouz.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            // Instantiate the AudioServiceReceiver:
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                // Do the actual work to register the receiver:
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        // If a receiver for Ringtone events is not already up, add it now:
        if (setRingtoneReceiver == null) {
            // Set up request to receive success/error Broadcasts from the SetRingtone service:
            IntentFilter filter = new IntentFilter("com.rentafen.fayrouz.fai_rouz.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.rentafen.fayrouz.fai_rouz.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            // Instantiate the SetRingtoneReceiver:
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                // Do the actual work to register the receiver:
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        // Instantiate the receiver used to listen for playlist events:
        if (playlistManagerReceiver == null) {
            // Set up request to receive Broadcasts from the Playlist Manager service:
            IntentFilter filter = new IntentFilter("com.rentafen.fayrouz.fai_rouz.Audio629671.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.rentafen.fayrouz.fai_rouz.Audio629671.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.rentafen.fayrouz.fai_rouz.Audio629671.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.rentafen.fayrouz.fai_rouz.Audio629671.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.rentafen.fayrouz.fai_rouz.Audio629671.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            // Instantiate the PlaylistManagerReceiver:
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                // Do the actual work to register the receiver:
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // The cache service is bound with a plain Intent on each start while it is unbound.
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), audioCacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioCacheServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.rentafen.fayrouz.fai_rouz.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.rentafen.fayrouz.fai_rouz.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.rentafen.fayrouz.fai_rouz.AudioCache.broadcast.DELETED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
        }

        // Ensure the playback display controls are up to date:
        updatePlaybackUi();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

    }

    /*
     * The code in onPause() is executed when the activity loses the foreground.
     */
    @Override
    public void onPause() {
        // The row position is saved on every pause so it survives recreation.
        super.onPause();

        // Save current list position to application preferences:
        saveListPosition();

        retainingInstance = false;
    }

    /*
     * Cancels the pending track info request and releases the service reference.
     */
    @Override
    public void onDestroy() {
        // Clean up scheduled tasks:
        if (trackInfoTask != null) {
            // A running info fetch is cancelled with interruption, and its pending item is dropped
            // together with the service reference.
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;

        // Only the field is cleared here; unbinding already happened in onStop.
        audioService = null;

        // Let the superclass clean up...
        super.onDestroy();
    }

    /*
     * The code in onStop() is called when the activity is no longer visible.
     */
    @Override
    public void onStop() {
        // The playlist is saved only when it is expandable and the manager is not already saving
        // or expanding.
        super.onStop();

        // Save current playlist through the Playlist manager service:
        if (playlistExpandable == true) {
            if (Audio629671_PlaylistManager.isSavingOrExpanding(this) == false) {
                savePlaylistFile();
            }
        }

        // A running cache sync is cancelled; its loops check isCancelled between items.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Both flags are reset so the next onStart binds again.
        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        if (audioServiceReceiver != null) {
            // Shut down the receiver:
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            // Shut down the receiver:
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            // Shut down the receiver:
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        if (audioCacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }
        if (cacheBound) {
            unbindService(audioCacheConnection);
            cacheBound = false;
        }

        // Clean up any UI fields that may have been assigned:
        trackTitleView = null;
        // Cleared view references are looked up again on next use, and the spinner is removed so a
        // restart shows the plain Refresh icon.
        seekBar = null;
        hideRefreshAction();
    }

    @Override
    protected void setContentView() {
        // Supplies the audio_main layout as the activity's content view.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /*
     * Used to determine if the app's parent is reachable.
     */
    @Override
    protected boolean isParentReachable() { return activityHelper.isReachable(this, "material"); }

    /*
     * Indicates whether the toolbar is enabled.
     */
    @Override
    protected boolean isToolbarEnabled() { return true; }

    /*
     * Used to determine whether to use activity's custom window color.
     */
    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    /*
     * Used to determine whether activity is detail-type or master-type (detail-type
     * returns true).
     */
    @Override
    protected boolean isDetailActivity() {
        // Marks this as a master-type activity.
        return false;
    }

    /*
     * Used in order to identify the activity type in analytics.
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return ("Audio");
    }

    /*
     * Used in order to identify the activity's title in analytics.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        // The title comes from the same string resource as the toolbar title set in onCreate.
        String title = getString(R.string.Audio629671_activity_title);

        return (title);
    }

    /*
     * Used to return an array containing the names of the activities belonging to the parent
     * stack.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /*
     * Handles System callback for app permission requests that were launched by this app:
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The track comes from pendingTrackIndex, set before the request. grantResults is empty
        // when the request was interrupted, so no sound is set then.
        switch (requestCode) {
            case WRITE_EXTERNAL_STORAGE_RINGTONE_PERMISSION:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case WRITE_EXTERNAL_STORAGE_NOTIFICATION_PERMISSION:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case WRITE_EXTERNAL_STORAGE_ALARM_PERMISSION:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default: {
                // Other permission requests...
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        // Reset variables for pending actions:
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    /*
     * Checks whether the app can write to the system's settings:
     */
    private boolean canWriteSettings() {
        // Below API 23 (M) there is no separate write-settings grant, so this returns true.
        boolean canWriteSettings = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        }
        return canWriteSettings;
    }

    /*
     * Restarts playlist expansion or loading depending on the Playlist Manager's state.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        // Only an expandable playlist is refreshed on restart; a list built from resources is kept
        // as it is.
        if (playlistExpandable) {
            AdManager.refresh();

            // Determine the state of the PlaylistManager and start operations as necessary:
            PlaylistStatus status = Audio629671_PlaylistManager.readStatus(this);
            // EXPANDED runs the expansion again, SAVED reloads with a one-day maximum age, and any
            // other status leaves the list alone.
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();

            } else if(status == PlaylistStatus.SAVED) {
                loadPlaylist(1000*60*60*24);
            }
        }
    }

    /*
     * Implements OnClickListener's onClick method.
     */
    @Override
    public void onClick(View view) {
        // A null view is ignored.
        if (view == null) {
        } else {
            int itemId = view.getId();
            if (itemId == R.id.play) {
                // Start currently selected track playback (if possible):
                if (audioService != null) {
                    // Play hands the whole list to the service and plays the playlist's current
                    // index, or 0 without a playlist. Unlike playTrackAt, it neither sets autoplay
                    // off nor binds.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent playIntent = new Intent(audioService.getPlayAction(),
                            null,
                            Audio629671.this,
                            audioService.getClass());
                    int trackIndex = 0;
                    if (playlist != null) {
                        trackIndex = playlist.getCurrentIndex();
                    }
                    playIntent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.TRACK_INDEX", trackIndex);
                    playIntent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.PLAYER_TYPE", 0);

                    startService(playIntent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }

            } else if (itemId == R.id.pause) {
                // Pause current playback (if possible):
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(),
                            null,
                            Audio629671.this,
                            audioService.getClass());
                    startService(pauseIntent);
                }

            } else if (itemId == R.id.stop) {
                // Stop current playback (if possible):
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null,
                            Audio629671.this,
                            audioService.getClass());
                    startService(stopIntent);
                }

            } else if (itemId == R.id.prev) {
                // isCurrentPlaylistPlaying is false without a service, so the service branch
                // always has a reference. Otherwise the selection moves only in the local list and
                // the rows are redrawn.
                if (isCurrentPlaylistPlaying()) {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(),
                            null,
                            Audio629671.this,
                            audioService.getClass());
                    startService(prevIntent);
                } else {
                    // Select the previous track in the playlist (if possible):
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Audio629671.this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                    }
                }

            } else if (itemId == R.id.next) {
                if (isCurrentPlaylistPlaying()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(),
                            null,
                            Audio629671.this,
                            audioService.getClass());
                    startService(nextIntent);
                } else {
                    // Select the next track in the playlist (if possible):
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Audio629671.this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                    }
                }

            } else if (itemId == R.id.indicator_shuffle) {
                // Shuffle icon was clicked; toggle shuffle to opposite setting:
                Playlist.ShuffleMode mode = getPlaylistMode();
                // Toggles between Sequential and Shuffle with a confirmation toast; any mode other
                // than Sequential counts as shuffled and switches to Sequential.
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    mode = Playlist.ShuffleMode.SHUFFLE;
                    setPlaylistMode(mode, getString(R.string.audio_shuffle_is_on));
                } else {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                    setPlaylistMode(mode, getString(R.string.audio_shuffle_is_off));
                }

            } else if (itemId == R.id.indicator_repeat) {
                // Repeat icon was clicked; toggle repeat mode to next setting:
                Playlist.RepeatMode mode = getRepeatMode();
                // Cycles Off to One track, One track to All tracks, and All tracks back to Off,
                // each with its own confirmation text.
                switch (mode) {
                    case OFF:
                        mode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(mode, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        mode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(mode, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        mode = Playlist.RepeatMode.OFF;
                        setRepeatMode(mode, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /*
     * Receives playback state, position, now playing text and error broadcasts from the
     * audio service.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Determine what type of action occurred:
            String action = intent.getAction();

            // Ignore broadcasts if the service does not hold the current playlist:
            if (isCurrentPlaylistPlaying() == false) {
                // Broadcasts are ignored when the service holds a list other than this activity's,
                // or when no service is connected.
                return;
            }

            // The state name is parsed with valueOf, so a missing or unknown name throws.
            if ("com.rentafen.fayrouz.fai_rouz.broadcast.STATE_CHANGED".equals(action)) {
                // Extract the playback state from the message extras:
                String stateName = intent.getStringExtra("com.rentafen.fayrouz.fai_rouz.extra.STATE");
                intent.getIntExtra("com.rentafen.fayrouz.fai_rouz.extra.PLAYER_TYPE", 0);

                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // Preparing shows the new title and the Pause button and resets the position
                    // to 0:00 while the track loads.
                    case Preparing:
                        // Display the track title:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinkingTime();

                        // Reset playback position:
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        break;
                    // The seek bar may have been cleared by onStop, so it is looked up again.
                    case Stopped:
                        // Reset playback position:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");

                        // Update play state:
                        updatePlayPauseButtons(false);

                        // Stop blinking the time display:
                        stopBlinkingTime();

                        // Example: a title showing "Song" is erased to an empty title; a title
                        // already showing no_track is kept.
                        String trackTitle = getString(R.string.no_track);
                        if ((statusText != null) && (!statusText.equals(trackTitle))) {
                            // Erase the track title field:
                            setTrackTitle("");
                        }
                        break;
                    // Playing redraws the whole control state, which also restarts the progress
                    // loop.
                    case Playing:
                        // Ensure correct playback status is displayed:
                        updatePlaybackUi();

                        // Change "Play" button to "Pause" button:
                        updatePlayPauseButtons(true);

                        // Stop blinking the time display:
                        stopBlinkingTime();
                        break;
                    // Paused starts the blinking time display; Preparing, Stopped and Playing each
                    // stop it.
                    case Paused:
                        // Change "Pause" button to "Play" button:
                        updatePlayPauseButtons(false);

                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                }

                // Every state change redraws the rows.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.rentafen.fayrouz.fai_rouz.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates are applied only while a seek bar reference is held.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.rentafen.fayrouz.fai_rouz.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.rentafen.fayrouz.fai_rouz.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String newValue = intent.getStringExtra("com.rentafen.fayrouz.fai_rouz.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. While the service is stopped, new text becomes an
                // empty title unless the title already shows no_track.
                if ((newValue == null) || (newValue.length() == 0)) {
                    newValue = getString(R.string.no_track);
                } else {
                    if ((audioService != null) &&
                            (audioService.getState() == AudioService.PlaybackState.Stopped)) {
                        String trackTitle = getString(R.string.no_track);
                        if ((statusText != null) && (!statusText.equals(trackTitle))) {
                            newValue = "";
                        }
                    }
                }
                setTrackTitle(newValue);
            } else if ("com.rentafen.fayrouz.fai_rouz.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.rentafen.fayrouz.fai_rouz.broadcast.ERROR".equals(action)) {
                // Errors are shown in the title line in place of the track name.
                String errorMessage = intent.getStringExtra("com.rentafen.fayrouz.fai_rouz.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        /**
         * Any status, download or delete broadcast redraws all rows.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }

    }

    /*
     * Brings the cache state of the playlist's items in line with the cached files and the
     * audio service's playback state.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {

        /**
         * The activity whose playlist and services are read; it has to be set before execute,
         * since doInBackground uses it directly.
         */
        Audio629671 activity;

        @Override
        protected final Object doInBackground(Object... params) {
            Playlist currentPlaylist = activity.playlist;
            boolean dataChanged = false;
            // Needs both a playlist and a cache service; otherwise the task reports no change.
            if (currentPlaylist != null && activity.audioCacheService != null) {
                // Storage availability decides whether a cached file can count as present, and
                // download permission decides whether queued items start.
                boolean cacheUsable = NetworkUtils.isStorageAvailable();
                boolean downloadAllowed = NetworkUtils.isDownloadAllowed();
                if (activity.audioService != null) {
                    boolean activePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service holds this list, its current item is the selected one;
                    // otherwise AudioItem.empty() is used as the comparison item.
                    AudioItem selectedItem = (activePlaylist) ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    // The loop stops early once the task is cancelled.
                    for (int position = 0; position < count && isCancelled() == false; ++position) {
                        AudioItem item = activity.playlist.getItem(position);
                        if (item == null) {
                            continue;
                        }
                        String itemUri = item.url;
                        boolean isSelected = item.isSameTrack(selectedItem);
                        if (activity.audioCacheService.contains(itemUri)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(itemUri);
                            // A downloaded flag without a usable file is cleared. A DOWNLOADED
                            // state without the flag is marked downloaded when the file exists,
                            // and is reset to NONE otherwise.
                            if (cacheItem.downloaded) {
                                if (!(cacheUsable && activity.cachedFileExists(cacheItem.fileName))) {
                                    activity.audioCacheService.setDownloaded(itemUri, false);
                                    dataChanged = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (cacheUsable && activity.cachedFileExists(cacheItem.fileName)) {
                                    activity.audioCacheService.setDownloaded(itemUri, true);
                                } else {
                                    activity.audioCacheService.setState(itemUri, CacheItem.CacheState.NONE);
                                }
                                dataChanged = true;
                            }
                            CacheItem.CacheState songState = cacheItem.state;
                            // Queued items start downloading when downloads are allowed, skipping
                            // live streams and items that are not cacheable. A playing or
                            // streaming state on any row that is not the service's current track
                            // becomes STOPPED.
                            if (downloadAllowed && songState == CacheItem.CacheState.QUEUED) {
                                if (item.isCacheable() && item.type.isLiveStream() == false) {
                                    activity.audioCacheService.startDownload(item.url);
                                }
                            } else if ((songState == CacheItem.CacheState.PLAYING || songState == CacheItem.CacheState.STREAMING)
                                    && (!activePlaylist || !isSelected)) {
                                activity.audioCacheService.setState(itemUri, CacheItem.CacheState.STOPPED);
                                dataChanged = true;
                            }
                        }
                        // The selected row then takes the service's state: STREAMING or PLAYING
                        // while playing, PAUSED while paused. A stopped service leaves it
                        // unchanged.
                        if (activePlaylist && isSelected) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setState(itemUri, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.audioCacheService.setState(itemUri, CacheItem.CacheState.PLAYING);
                                }
                                dataChanged = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setState(itemUri, CacheItem.CacheState.PAUSED);
                                dataChanged = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the file checks run; queued and playing states are
                    // not touched.
                    int count = activity.playlist.size();
                    for (int position = 0; position < count && isCancelled() == false; ++position) {
                        AudioItem item = activity.playlist.getItem(position);
                        if (item == null) {
                            continue;
                        }
                        String itemUri = item.url;
                        if (activity.audioCacheService.contains(itemUri)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(itemUri);
                            // Same reconciliation as above: an entry is changed, and counted as a
                            // change, only when its flag or DOWNLOADED state disagrees with the
                            // files.
                            if (cacheItem.downloaded) {
                                if (cacheUsable && activity.cachedFileExists(cacheItem.fileName)) {
                                    continue;
                                }
                                activity.audioCacheService.setDownloaded(itemUri, false);
                            } else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (cacheUsable && activity.cachedFileExists(cacheItem.fileName)) {
                                    activity.audioCacheService.setDownloaded(itemUri, true);
                                } else {
                                    activity.audioCacheService.setState(itemUri, CacheItem.CacheState.NONE);
                                }
                            }
                            dataChanged = true;
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            // Autoboxed into a Boolean for onPostExecute.
            return dataChanged;
        }

        @Override
        protected final void onCancelled() {

        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean dataChanged = (Boolean) result;
            // Rows are redrawn only when something changed, the task was not cancelled and the
            // list still exists.
            if (isCancelled() == false && dataChanged && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /*
     * Receives playlist load, expansion, save and error broadcasts from the Playlist Manager
     * service.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Determine what type of action occurred:
            String action = intent.getAction();
            // Computed before the playlist field is replaced. It is true when a service exists and
            // either holds no list or holds a list matching the old one, and false without a
            // service.
            boolean serviceRunningSameList =
                (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
            if ("com.rentafen.fayrouz.fai_rouz.Audio629671.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Playlist is now up to date; display it:
                Playlist.RepeatMode repeatPreference = getRepeatMode();
                // The stored modes override whatever the loaded list carries, so the user's last
                // choice wins.
                Playlist.ShuffleMode modePreference = getPlaylistMode();
                Playlist newPlaylist = Audio629671_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatPreference;
                    playlist.shuffleMode = modePreference;

                    // alignServicePlaylist runs before the view refresh, so the service's current
                    // track and state are copied into the new list first.
                    alignServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIcon(getPlaylistMode());
                    updateRepeatIcon(getRepeatMode());

                    // The loaded list, now carrying the stored modes, is written back through the
                    // manager.
                    savePlaylistFile();

                    // A service that held the old copy or no list receives the new object, even if
                    // alignServicePlaylist has already handed it over.
                    if (serviceRunningSameList) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    // Redraws the controls against the new list and restarts blinking if the
                    // service is paused on it.
                    updatePlaybackUi();

                    if ((audioService != null) && (isCurrentPlaylistPlaying())) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            } else if ("com.rentafen.fayrouz.fai_rouz.Audio629671.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // The playlist could not be loaded; expand it now:
                expandPlaylist();
            } else if ("com.rentafen.fayrouz.fai_rouz.Audio629671.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Recently requested expansion has completed; display the expanded playlist:
                Playlist.RepeatMode repeatPreference = getRepeatMode();
                Playlist.ShuffleMode modePreference = getPlaylistMode();
                // Same steps as for a loaded list, except that no save is requested here, since
                // the expand request already asked the manager to save.
                Playlist newPlaylist = Audio629671_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatPreference;
                    playlist.shuffleMode = modePreference;

                    alignServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIcon(getPlaylistMode());
                    updateRepeatIcon(getRepeatMode());

                    if (serviceRunningSameList) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // The spinner is removed even when the manager returned no playlist.
                hideRefreshAction();
            } else if ("com.rentafen.fayrouz.fai_rouz.Audio629671.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.rentafen.fayrouz.fai_rouz.Audio629671.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Get error from the status extra:
                String statusValue = intent.getStringExtra("com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.STATUS");
                if (statusValue != null) {
                    // The status name is parsed with valueOf. Only ERROR_EXPANDING has a visible
                    // effect, removing the spinner; other error statuses are ignored.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusValue);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Determine what type of action occurred:
            String action = intent.getAction();
            if ("com.rentafen.fayrouz.fai_rouz.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.rentafen.fayrouz.fai_rouz.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }
}
