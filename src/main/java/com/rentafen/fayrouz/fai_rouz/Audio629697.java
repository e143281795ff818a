/*
 * Drives one audio playlist screen: a list of tracks with play, pause, previous, next, shuffle and
 * repeat controls, a seek bar and per-track context menus. onCreate builds the views and then
 * either builds the playlist straight from resource arrays or asks a playlist manager service to
 * load or expand it. onStart binds the playback and cache services and registers local broadcast
 * receivers; onStop undoes both and saves an expandable playlist. Commands reach the services
 * either as direct calls on the bound instance or as started-service intents, and their state
 * comes back through the receivers, which update the controls and rebind the rows. Shuffle and
 * repeat modes persist in shared preferences, and track-info lookups run as background tasks whose
 * results appear in managed dialogs.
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
 * Acts as its own click listener for the transport buttons and as the adapter's row-tap and
 * context-menu listener, so all row and control input ends up in this class.
 */
public class Audio629697 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Starting value for both tint colors until applyThemeColor replaces them. applyThemeColor
     * leaves it in place when it is given -1 and the toolbar theme attribute resolves to nothing.
     */
    private static final int UNSET_ACCENT_COLOR = 0xDFFFFFFF;
    /**
     * Managed dialog ids used with showDialog and removeDialog. onCreateDialog builds each dialog
     * and onPrepareDialog fills it by these values, so the two numbers must stay distinct.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult matches it to resume a
     * ringtone action that was waiting on that grant. It arrives through a different callback than
     * the permission codes 1 to 3, so it only has to differ from other activity-result codes.
     */
    private static final int ACTIVITY_RESULT_REQUEST_WRITE_SETTINGS = 50;

    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate. Renaming a key on only
     * one side would quietly restore the default value for that field.
     */
    private static final String STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATE_LAST_TRACK_INFO_HTML = "LastBad7Html";
    private static final String STATE_GETTING_TRACK_FOR_INFO = "GettingTrackInfo";
    private static final String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String STATE_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String STATE_STATUS_TEXT = "StatusText";

    private static boolean loggingEnabled = true;
    /**
     * One static helper shared by every instance; isParentReachable asks it whether a parent
     * screen can be reached.
     */
    private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    private boolean progressPending;
    private boolean needRefreshAction;
    /**
     * -1 means the app-name string resource has not been looked up yet. onCreate fills it once,
     * and both share actions use the app name as fallback text.
     */
    int appNameResId = -1;
    /**
     * Ringtone action waiting on a permission grant (1 ringtone, 2 notification, 3 alarm) and the
     * playlist row it applies to; -1 in either means nothing is pending. Both are set before any
     * dialog or request and reset after each outcome, because the asynchronous permission
     * callbacks read them back.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestValue = -1;
    /**
     * The list shown in the RecyclerView. onCreate builds it for plain playlists; otherwise it is
     * replaced whenever the playlist manager broadcasts a loaded or expanded list. After
     * onServiceConnected it can be the very object the playback service holds.
     */
    private Playlist playlist;
    private PlaylistLoader cacheHolder;
    /**
     * Read from podcast preferences in every onStart; STREAM only until the first start.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean nonConfigurationInstanceRetained;

    /**
     * A single Toast reused by showToast, so a new tip replaces the text of the previous one
     * instead of queueing another toast.
     */
    private Toast toast = null;

    private int accentColor = UNSET_ACCENT_COLOR;
    private int inactiveColor = UNSET_ACCENT_COLOR;

    /**
     * Last toolbar swatch color, applied as the background of the music controls.
     */
    private int toolbarColor;

    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Bound playback service: null before the first connection and again after onDestroy.
     */
    private AudioService audioService;
    /**
     * serviceBound is set only by onServiceConnected. bindRequested is set whenever bindService is
     * called, so onStart does not issue a second bind while one is in flight. onStop clears both
     * after unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    /**
     * Bound cache service. While it is not bound, the context-menu download, queue and delete
     * actions fall back to started-service intents.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;

    /**
     * Feature switches checked by onCreateOptionsMenu and the context-menu code before offering or
     * carrying out the share, ringtone, notification sound and alarm actions.
     */
    private boolean shareMenuVisible = true;
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;

    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    /**
     * Last text given to setTitleText, kept even when the title view is missing. It is saved
     * across recreation and compared with the no_track string to decide whether a now-playing text
     * may overwrite the title.
     */
    private String statusText;
    /**
     * Each receiver is registered on the local broadcast manager in onStart only while its field
     * is null. onStop unregisters it and nulls the field, so there is at most one registration per
     * visible period.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    private AudioCacheServiceReceiver cacheReceiver;
    /**
     * Background cache reconciliation task; onStop cancels it.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Visibility the blinker applies on its next tick; it flips after every tick.
     */
    private boolean titleBlinkVisible = false;

    /**
     * Created with the activity on the main thread and used to post dialog work from task
     * callbacks.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation captured in onCreate.
     */
    private int displayRotation = -1;

    /**
     * Row to play once both the playlist and the service exist, taken from the AutoPlayTrack
     * intent extra; -1 means none.
     */
    private int autoPlayTrack = -1;
    /**
     * True only on a fresh launch, with no saved state, that did not come from the notification.
     */
    private boolean autoPlayOnStart;
    /**
     * True when the track resources must be expanded by the playlist manager. Such a playlist is
     * loaded from and saved to a JSON file, gets a refresh menu item, is reloaded in onRestart and
     * is saved in onStop.
     */
    private boolean playlistExpandable;

    /**
     * Track whose info is being fetched. It is set before showDialog because onPrepareDialog reads
     * it to start the fetch, and it is saved in the instance state so the fetch restarts after
     * recreation.
     */
    AudioItem pendingTrackItem;
    /**
     * Content view of the track info dialog, inflated in onCreateDialog and filled on every
     * onPrepareDialog.
     */
    private View trackInfoView;
    /**
     * True while the track info dialog is up. The dialog's OK and cancel handlers clear it, so a
     * later restore does not show the dialog again.
     */
    boolean showingTrackInfo;

    /**
     * Texts and scroll offset shown by the track info dialog. They are kept in fields and saved in
     * the bundle so the dialog can be rebuilt after a configuration change without fetching again.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Info task currently running; it is cancelled when the progress dialog is cancelled or the
     * activity is destroyed.
     */
    TrackInfoTask currentTask;
    /**
     * Compared with a live stream's url in hasNewTrackInfoHtml before a fetch starts. It is saved
     * and restored with the instance state, and while it is null any non-null url counts as new.
     */
    volatile String lastTrackInfoHtml;

    /**
     * On connect, adopts the service's playlist when it is the same list, or hands over this
     * screen's list when the service has none, then applies any pending autoplay and refreshes the
     * controls.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The steps below test audioService for null rather than assume this lookup produced a
            // service.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            // Runs before the playlist hand-over so the seek bar and times reflect the service at
            // once; it shows the idle state while this screen's playlist is not the service's.
            updateSeekBarAndTimes();

            // A service already paused on this playlist starts the blinking time display, the same
            // signal the Paused broadcast gives.
            if (audioService != null && isServiceOnThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (titleBlinker != null)
                    titleBlinker.start();
            }

            if (playlist != null && audioService != null) {
                Playlist theirList = audioService.getPlaylist();
                // Three cases. If the service holds this same list, this screen switches to the
                // service's object so both share one current index. If it holds a different
                // non-empty list, that list is left alone. If it holds nothing, this screen's list
                // is handed over.
                if (theirList != null && theirList.size() != 0) {
                    if (playlist.isSamePlaylist(theirList)) {
                        // After this swap, edits made through playlist, such as shuffling or
                        // moving the cursor, act on the service's object as well.
                        playlist = theirList;
                        // Zeroes the service's startIndex and clears its autoplay flag; pause,
                        // stop, reset and playTrackAt do the same before acting.
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        // The adapter may not exist yet when no playlist has arrived;
                        // refreshPlaylistAdapter later hands it whatever playlist holds.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(theirList);
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }

                // An explicit AutoPlayTrack wins over the first-launch autoplay. Both are cleared
                // here so a later rebind cannot start playback again. With no playlist yet, both
                // stay set and refreshPlaylistAdapter acts on them once the playlist arrives. As
                // there, playback starts only when the service is stopped, or paused on a
                // different playlist.
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !samePlaylist);
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay)
                        playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                } else if (autoPlayOnStart) {
                    if (canAutoPlay)
                        playTrackAt(0);
                    autoPlayOnStart = false;
                }
            }

            // The mode indicators can fall back to the service's modes, so they are redrawn once
            // the service is known.
            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Only the bound flag is cleared here. onStart also checks bindRequested, so it issues
            // no new bind until onStop resets that flag.
            serviceBound = false;
        }
    };

    /**
     * Each time the cache service connects, selects the shared cache file and then merges this
     * screen's own cache file into it, in that order.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder bindObj) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) bindObj).serviceRef.get();
            cacheBound = true;
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.mergeCache("Audio629697_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheHolder = null;
        }
    };

    /**
     * Blinks the current-time label, not the title, by flipping its visibility on each tick that
     * BlinkController schedules. stopTitleBlink stops it and forces the label visible, so it
     * cannot stay hidden.
     */
    private BlinkController titleBlinker = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });

    /**
     * Polls the service once a second while it is playing and stops rescheduling itself as soon as
     * isPlaying is false. A position of -1 is written to the seek bar unchanged but shown as 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getCurrentPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }
                    // The next tick is posted through the seek bar, so it runs on the main thread.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio629697_activity_title);
    }

    /**
     * Keeps the base activity out of window coloring; this screen tints its own controls in
     * applyThemeColor and onToolbarSwatchReady.
     */
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Builds the analytics event action from the activity type, which gives "audio_event".
     */
    private static String getEventAction() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public void onTrackClick(int position) {
        // A negative position, such as RecyclerView's NO_POSITION of -1, is ignored.
        if (position < 0)
            return;

        // Row taps go through playTrackAt, which also hands the playlist to the service.
        playTrackAt(position);
        getEventAction();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        // Rows are looked up by position, so an invalid index or a missing playlist produces no
        // menu at all.
        if (this.playlist == null || !this.playlist.isValidIndex(position))
            return;

        AudioItem track = this.playlist.getItem(position);
        // A null item still gets a menu, with a generic header but no track-info entry.
        if (track != null) {
            menu.setHeaderTitle(track.title);
            // Group 6 starts the track info flow in onContextItemSelected.
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry appears only when the device reports a phone radio; setAsRingtone
        // repeats that check for the ringtone type.
        if (this.ringtoneAllowed && isCellularAvailable())
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);

        if (this.notificationAllowed)
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);

        if (this.alarmAllowed)
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);

        if (this.shareAllowed)
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        // The download, cancel and delete-from-cache entries appear only for tracks the cache can
        // hold.
        if (track != null && track.isCacheable()) {
            menu.add(12, position, 0, R.string.audio_context_menu_download);
            menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
            menu.add(19, position, 0, R.string.audio_context_menu_delete_from_cache);
        }
    }


    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the row position and the group id carries the action. These must
        // match the ids and groups added in onCreateTrackContextMenu and in the adapter's menus.
        int position = item.getItemId();
        // Menu items that carry no row position (id -1) are left to the base class.
        if (position != -1) {
            int groupId = item.getGroupId();
            Intent intent = null;
            switch (groupId) {
                case 1://Ringtone
                    // Ringtone, notification and alarm share one flow. With system write-settings
                    // access the storage permission step runs now; otherwise the user is first
                    // sent to the settings screen. Example: on API 23 or later without that
                    // access, choosing Alarm on row 5 stores code 3 and row 5, and
                    // onActivityResult resumes with those two values.
                    if (this.ringtoneAllowed) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(1, position);
                        } else {
                            requestWriteSettingsPermission(1, position);
                        }
                    }
                    break;
                case 2://Notification
                    if (this.notificationAllowed) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(2, position);
                        } else {
                            requestWriteSettingsPermission(2, position);
                        }
                    }
                    break;
                case 3://Alarm
                    if (this.alarmAllowed) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(3, position);
                        } else {
                            requestWriteSettingsPermission(3, position);
                        }
                    }
                    break;
                case 4://Share
                    if (this.shareAllowed) {
                        // Shares describeTrack's text for the row as plain text; if that text
                        // comes back empty, the app name is shared instead.
                        if (this.playlist != null) {
                            AudioItem audioItem = this.playlist.getItem(position);
                            if (audioItem != null) {
                                String text = describeTrack(audioItem);
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to, AppInfo.getAppName(this, this.appNameResId));
                                }

                                intent = new Intent(android.content.Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        // The intent stays null after either error toast, so nothing is started in
                        // those cases.
                        if (intent != null)
                            startActivity(intent);
                    }
                    break;
                case 6://TrackInfo
                    if (this.playlist != null) {
                        AudioItem track = this.playlist.getItem(position);
                        if (track != null) {
                            // pendingTrackItem must be set before showDialog, because
                            // onPrepareDialog reads it to choose and start the info task.
                            pendingTrackItem = track;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                case 11://Download and play
                    if (this.playlist != null) {
                        AudioItem track = this.playlist.getItem(position);
                        // Live streams are not downloaded; only cacheable file tracks go further.
                        if (track != null && track.isCacheable() && !track.type.isLiveStream()) {
                            // Each download gets fresh request codes from RequestCodes.next().
                            // With flags 0, getService returns an already existing PendingIntent
                            // whose code and intent match, along with its old extras. Distinct
                            // codes keep this track's index and title from being replaced by those
                            // of an earlier request.
                            int requestCode = RequestCodes.next();
                            Playlist currentPlaylist = this.playlist;
                            String title = track.title;
                            // The PLAY intent carries the row index, player type 0, the playlist
                            // id, the manager's action prefix and the title when there is one. It
                            // also carries a second PendingIntent that starts the manager's load
                            // of this playlist file. The whole intent goes to the cache service
                            // with the download request.
                            Intent playIntent = new Intent("com.rentafen.fayrouz.fai_rouz.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.TRACK_INDEX", position);
                            playIntent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null)
                                playIntent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.PLAYLIST_ID", currentPlaylist.id);
                            playIntent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.PLAYLIST_MANAGER_PREFIX", Audio629697_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty())
                                playIntent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.TITLE", title);
                            Intent loadIntent = Audio629697_PlaylistManager.createLoadIntent(this, "Audio629697_playlist.json");
                            playIntent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                            PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (pendingIntent != null) {
                                // A bound cache service is called directly. Otherwise the same
                                // request goes out as a DOWNLOAD intent carrying the url, the
                                // autoplay flag and the play PendingIntent as extras.
                                if (this.audioCacheService != null) {
                                    this.audioCacheService.download(track.url, false, true, pendingIntent);
                                } else {
                                    intent = new Intent("com.rentafen.fayrouz.fai_rouz.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.FROM_URI", track.url);
                                    intent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.AUTOPLAY", true);
                                    intent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(intent);
                                }
                                getEventAction();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                case 12://Queue
                    if (this.playlist != null) {
                        AudioItem track = this.playlist.getItem(position);
                        if (track != null && track.isCacheable() && !track.type.isLiveStream()) {
                            // Queues the download without playback; the unbound fallback sends
                            // AUTOPLAY false.
                            if (this.audioCacheService != null) {
                                this.audioCacheService.startDownload(track.url);
                            } else {
                                intent = new Intent("com.rentafen.fayrouz.fai_rouz.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.FROM_URI", track.url);
                                intent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case 13://Cancel
                    // Cancelling needs the bound cache service; unlike download and delete, there
                    // is no intent fallback here.
                    if (this.playlist != null && this.audioCacheService != null) {
                        AudioItem track = this.playlist.getItem(position);
                        if (track != null) {
                            this.audioCacheService.cancelDownload(track.url);
                        }
                    }
                    break;
                case 14://Play
                case 15://Open
                    playTrackAt(position);
                    getEventAction();
                    getActivityTitleForAnalytics();
                    break;
                case 16://Pause
                    // Pause and stop act only when the service is on this same playlist and this
                    // row is its current index, so a row menu cannot pause or stop playback
                    // started from another list.
                    if (audioService != null && this.playlist != null && this.playlist.isSamePlaylist(audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case 17://Stop
                    if (audioService != null && this.playlist != null && this.playlist.isSamePlaylist(audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case 18://Reset position and cache priority
                    // When the row is the service's current track, playback seeks to 0 and the
                    // cached progress is zeroed. For any other row only the cached progress is
                    // zeroed, which needs the cache service. Rows are rebound only when one of
                    // these happened.
                    boolean changed = false;
                    if (audioService != null && this.playlist != null) {
                        if (this.playlist.isSamePlaylist(audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (this.audioCacheService != null) {
                                this.audioCacheService.setProgress(this.playlist.getUrl(position), 0);
                            }
                            changed = true;
                        } else if (this.audioCacheService != null) {
                            this.audioCacheService.setProgress(this.playlist.getUrl(position), 0);
                            changed = true;
                        }

                        if (changed) {
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                case 19://Delete Cache Item
                    if (this.playlist != null) {
                        AudioItem track = this.playlist.getItem(position);
                        if (track != null) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.deleteFromCache(track.url);
                            } else {
                                intent = new Intent("com.rentafen.fayrouz.fai_rouz.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.FROM_URI", track.url);
                                startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    // Unknown groups go to the base class; every handled group returns true below.
                    return super.onContextItemSelected(item);

            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Builds the share text for one track inside the listening_to string. With a title, the
     * artist, album and year follow in parentheses, joined by commas and skipping empty ones, and
     * a remote track appends a space and its url. Example: title "Song", artist "A", no album and
     * year "1970" give "Song (A, 1970)". Without a title only the url is used, and a null track
     * gives an empty item.
     */
    private String describeTrack(AudioItem track) {
        String item = "";

        if (track != null) {
            item = track.title;
            if (item != null && item.length() > 0) {
                String artist = track.artist;
                String album = track.album;
                String year = track.year;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYear = year != null && year.length() > 0;

                // The parentheses are added only when at least one of the three parts is present,
                // so a bare title stays bare.
                if (haveArtist || haveAlbum || haveYear) {
                    item = item + " (";

                    if (haveArtist) {
                        item = item + artist;
                        if (haveAlbum)
                            item = item + ", " + album;
                        if (haveYear)
                            item = item + ", " + year;
                    } else {
                        if (haveAlbum) {
                            item = item + album;
                            if (haveYear)
                                item = item + ", " + year;
                        } else if (haveYear) {
                            item = item + year;
                        }
                    }

                    item = item + ")";
                }

                if (track.isRemote()) {
                    if (item.length() > 0)
                        item = item + " ";
                    item = item + track.url;
                }
            } else {
                String url = track.url;
                if (url != null && url.length() > 0)
                    item = track.url;
            }
        }
        return getString(R.string.listening_to, item);
    }


    /**
     * Checks the preference first, then the playlist, then the service, then falls back to OFF.
     * loadRepeatModePref uses OFF for a missing key and returns null only when getPrefs returns
     * null, so the later sources matter only in that case.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = loadRepeatModePref();
        if (mode == null) {
            if (this.playlist != null)
                mode = this.playlist.repeatMode;
            else if (this.audioService != null)
                mode = this.audioService.getRepeatMode();
            else
                mode = Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    /**
     * Same order of sources as getRepeatMode, with SEQUENTIAL as the last fallback.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = loadShuffleModePref();
        if (mode == null) {
            if (this.playlist != null)
                mode = this.playlist.shuffleMode;
            else if (this.audioService != null)
                mode = this.audioService.getShuffleMode();
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Parses the stored enum name with valueOf, which throws IllegalArgumentException for a name
     * that is not a current constant. Renaming a RepeatMode constant therefore breaks reading
     * values stored earlier.
     */
    private Playlist.RepeatMode loadRepeatModePref() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String value = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(value);
        }
        return mode;
    }

    /**
     * Applies the mode to the service and this playlist, retints the indicator, and stores it with
     * a synchronous commit before the optional tip toast. The stored value is what getRepeatMode
     * reads first.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String tip) {
        if (this.audioService != null)
            this.audioService.setRepeatMode(mode);

        if (this.playlist != null)
            this.playlist.repeatMode = mode;

        updateRepeatIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (tip != null && tip.length() > 0)
            showToast(tip);
    }

    /**
     * Asks the playlist manager service to load this screen's JSON file, accepting a copy no older
     * than maxAgeMillisecs. The outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast, and the latter triggers expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        Intent intent = new Intent("com.rentafen.fayrouz.fai_rouz.Audio629697.PlaylistManager.action.LOAD", null, this, Audio629697_PlaylistManager.class);
        intent.putExtra("com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.FILENAME", "Audio629697_playlist.json");
        intent.putExtra("com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    /**
     * Builds an empty playlist shell with this screen's path, the current modes and the owner
     * class, and makes it the manager's current playlist. It then starts an EXPAND request that
     * names the four resource arrays and sets SAVE_AFTER_EXPANDING. The refresh spinner stays
     * until the EXPANDED or ERROR_EXPANDING broadcast arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.rentafen.fayrouz.fai_rouz.Audio629697.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio629697_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio629697/playlist_28";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = this.getClass().getName();

        Audio629697_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.FILES_RES_ID", R.array.Audio629697_track_files);
        intent.putExtra("com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio629697_track_titles);
        intent.putExtra("com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio629697_track_descriptions);
        intent.putExtra("com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio629697_track_types);
        intent.putExtra("com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.FILENAME", "Audio629697_playlist.json");
        intent.putExtra("com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshMenu();
    }

    /**
     * Shuffle and repeat modes live in this named preferences file; the scroll position uses the
     * activity's own getPreferences file instead.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.rentafen.fayrouz.fai_rouz.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Same parsing and fallback as loadRepeatModePref, under the key PLAYLIST_MODE with SEQUENTIAL
     * as the default.
     */
    private Playlist.ShuffleMode loadShuffleModePref() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String value = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(value);
        }
        return mode;
    }

    /**
     * Sets the mode on both this playlist and the service's playlist, and shuffles each when
     * SHUFFLE is chosen. The service's list is shuffled only if its order differs from this one.
     * When onServiceConnected made them one object, the first shuffle already reordered it, so
     * hasSameOrder is true and a second shuffle is skipped.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String tip) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
                this.playlist.shuffle();
        }

        Playlist audioPlaylist = this.audioService != null ? this.audioService.getPlaylist() : null;
        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (this.playlist == null ? true : !audioPlaylist.hasSameOrder(this.playlist))
                    audioPlaylist.shuffle();
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (tip != null && tip.length() > 0)
            showToast(tip);
    }

    /**
     * Installs this playlist as the manager's current one, then starts a SAVE request for the JSON
     * file.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.rentafen.fayrouz.fai_rouz.Audio629697.PlaylistManager.action.SAVE", null, this, Audio629697_PlaylistManager.class);
        intent.putExtra("com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.FILENAME", "Audio629697_playlist.json");
        Audio629697_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    /**
     * The dialog's scroll offset is read from the live view only while the info dialog is showing;
     * otherwise no offset is written and onCreate restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // A null pending track is not written, so onCreate sees no fetch to resume.
        if (this.pendingTrackItem != null)
            outState.putParcelable(STATE_GETTING_TRACK_FOR_INFO, this.pendingTrackItem);

        outState.putString(STATE_LAST_TRACK_INFO_HTML, this.lastTrackInfoHtml);

        outState.putBoolean(STATE_SHOWING_TRACK_INFO, this.showingTrackInfo);
        if (this.showingTrackInfo) {
            if (this.trackInfoView != null) {
                View scrollview = this.trackInfoView.findViewById(R.id.scrollview);
                if (scrollview != null) {
                    this.trackInfoScrollY = scrollview.getScrollY();
                    outState.putInt(STATE_TRACK_INFO_SCROLL_Y, this.trackInfoScrollY);
                }
            }
        }

        outState.putString(STATE_TRACK_INFO_TITLE, this.trackInfoTitle);
        outState.putString(STATE_TRACK_INFO_ALBUM, this.trackInfoAlbum);
        outState.putString(STATE_TRACK_INFO_ARTIST, this.trackInfoArtist);
        outState.putString(STATE_TRACK_INFO_YEAR, this.trackInfoYear);
        outState.putString(STATE_TRACK_INFO_SHOUTCAST, this.trackInfoShoutcast);
        outState.putString(STATE_TRACK_INFO_DESCRIPTION, this.trackInfoDescription);

        outState.putBoolean(STATE_START_PROGRESS_WHEN_ACTION_READY, this.progressPending);
        outState.putBoolean(STATE_NEED_REFRESH_ACTION, this.needRefreshAction);
        outState.putBoolean(STATE_PLAYLIST_IS_EXPANDABLE, this.playlistExpandable);

        outState.putString(STATE_STATUS_TEXT, this.statusText);
    }

    /**
     * When shareMenuVisible is true the share item is forced into the action bar; otherwise it is
     * removed. The refresh item exists only for expandable playlists. If a spinner was requested
     * before the menu was built, progressPending is true and the spinner is shown now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (this.shareMenuVisible) {
            final MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.progressPending)
                showRefreshMenu();
        } else {
            this.refreshMenuItem = null;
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
     * Cancels a running info task and drops the pending track and service references before the
     * base teardown.
     */
    @Override
    public void onDestroy() {
        if (this.currentTask != null) {
            this.currentTask.cancel(true);
            this.currentTask = null;
        }
        this.pendingTrackItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * handled stays true for actions consumed here. The shuffle items, and the repeat items when
     * there is no playlist, set it to false so the base class also sees them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        boolean handled = true;
        switch (itemId) {
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            }
            break;
            case R.id.refresh: {
                // The list position is saved before expanding, because the new playlist replaces
                // the adapter's contents and refreshPlaylistAdapter restores the saved row.
                saveScrollPosition();
                expandPlaylist();
                getEventAction();
                getActivityTitleForAnalytics();
            }
            break;
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
            }
            break;
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
            }
            break;
            case R.id.repeat_mode_off: {
                if (this.playlist != null)
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                else
                    handled = false;
            }
            break;
            case R.id.repeat_mode_single: {
                if (this.playlist != null)
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                else
                    handled = false;
            }
            break;
            case R.id.repeat_mode_all: {
                if (this.playlist != null)
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                else
                    handled = false;
            }
            break;
            // Prefers the service's now-playing text, unless it is empty or the no_track text,
            // plus the url of a remote current item. Without a loaded track it describes the
            // playlist's current row, and as a last resort it uses the app name.
            case R.id.share: {
                String text = "";
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String title = this.audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                        text = getString(R.string.listening_to, title);
                    AudioItem item2 = this.audioService.getCurrentItem();
                    if (item2 != null && item2.isRemote()) {
                        if (text.length() > 0)
                            text = text + " ";
                        text = text + item2.url;
                    }
                } else {
                    if (this.playlist != null && this.playlist.getCurrentIndex() != -1)
                        text = describeTrack(this.playlist.getCurrentItem());
                }

                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppInfo.getAppName(this, this.appNameResId));
                }

                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                startActivity(intent);
            }
            break;
            case R.id.stop: {
                if (this.audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            break;
            default: {
                handled = false;
            }
            break;
        }
        // Returns true at once for handled items; otherwise the base class decides.
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * When the refresh item exists, it is replaced by a progress bar. When it does not exist yet,
     * progressPending records the request; onCreateOptionsMenu shows the spinner once the item is
     * created, and onSaveInstanceState keeps the flag across recreation.
     */
    private void showRefreshMenu() {
        if (this.refreshMenuItem != null)
            MenuItemCompat.setActionView(this.refreshMenuItem, new ProgressBar(this));
        this.progressPending = this.refreshMenuItem == null;
    }

    /**
     * Restores the plain refresh icon and clears any pending request; the EXPANDED and
     * ERROR_EXPANDING broadcasts and onStop call it.
     */
    private void hideRefreshMenu() {
        if (this.refreshMenuItem != null)
            MenuItemCompat.setActionView(this.refreshMenuItem, null);
        this.progressPending = false;
    }

    /**
     * True for a non-null text that differs from lastTrackInfoHtml; null does not count as new.
     */
    private boolean hasNewTrackInfoHtml(String text) {
        return text != null && !text.equals(this.lastTrackInfoHtml);
    }

    /**
     * The handler was created with the activity on the main thread, so dialog work runs there
     * whatever thread the task listener calls back on.
     */
    void showTrackInfo(final AudioItem track, final ShoutcastMetadata metadata) {
        // Clears the task and the pending track before posting, so onSaveInstanceState no longer
        // saves a fetch in progress and a new info request may start.
        this.currentTask = null;
        this.pendingTrackItem = null;

        if (this.handler != null) {
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed rather than dismissed, so onCreateDialog
                    // builds a fresh one the next time it is needed.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    String shoutcastInfo1 = "";

                    // Without metadata (null or the empty instance) only the track title is shown.
                    // With metadata, the song title follows the track title after a blank line,
                    // and a status block lists online status, current and unique listeners, peak
                    // and maximum listeners and bitrate, one per line.
                    if (metadata == null || metadata == ShoutcastMetadata.empty()) {
                        trackInfoTitle = track.title;
                    } else {
                        String newline = System.getProperty("line.separator");
                        trackInfoTitle = metadata.getSongTitle().length() > 0 ? track.title + newline + newline + metadata.getSongTitle() : track.title;

                        shoutcastInfo1 = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline +
                                getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + newline +
                                getString(R.string.metadata_peak_listeners, metadata.peakListeners) + newline +
                                getString(R.string.metadata_max_listeners, metadata.maxListeners) + newline +
                                getString(R.string.metadata_bitrate, metadata.bitrate);
                    }

                    trackInfoShoutcast = shoutcastInfo1;
                    // Artist, album and year are cleared, so onPrepareDialog hides those sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = track.description;
                    // A newly fetched dialog opens at the top; only a restored dialog uses a saved
                    // offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // All fields are set before showDialog, because onPrepareDialog reads them to
                    // fill the view.
                    showDialog(Audio629697.DIALOG_TRACK_INFO);
                    hasNewTrackInfoHtml(track.url);
                }
            };

            this.handler.post(runnable);
        }
    }

    /**
     * Marks that a configuration change is retaining this instance; onPause clears the mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.nonConfigurationInstanceRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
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
     * Only expandable playlists reload on return. An EXPANDED status from the manager expands
     * again, a SAVED status reloads the file with a 24-hour (86,400,000 ms) maximum age, and any
     * other status loads nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio629697_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Saves the list position on every pause, so returning restores the same first visible row.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveScrollPosition();
        this.nonConfigurationInstanceRetained = false;
    }

    /**
     * Scrolls to the stored first visible row, or to 0 when none was saved.
     */
    private void restoreScrollPosition() {
        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        if (settings != null) {
            int index = settings.getInt("listIndex", 0);
            if (this.layoutManager != null)
                this.layoutManager.scrollToPosition(index);
        }
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, plus the playlist's
     * player state name and current index, with a synchronous commit.
     */
    private void saveScrollPosition() {
        if (this.layoutManager != null) {
            int index = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION)
                index = 0;

            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();

                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playerState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * color is -1 when no swatch was found. The controls then keep their background, but the
     * accent is still applied.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int accentColor) {
        if (color != -1) {
            this.toolbarColor = color;
            LinearLayout musicControlsView = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControlsView != null)
                musicControlsView.setBackgroundColor(this.toolbarColor);
        }
        applyThemeColor(accentColor);
    }

    /**
     * SHUFFLE keeps the current drawable and tints it with the accent color; every other mode
     * restores the shuffle drawable with the inactive tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        final ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            switch (mode) {
                case SHUFFLE:
                    indicator.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * OFF and unknown modes show the plain repeat icon in the inactive tint. ONE_TRACK switches to
     * the repeat-one icon and ALL_TRACKS to the plain icon, both in the accent tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        final ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (mode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Redraws both indicators from the current effective modes.
     */
    private void updateModeIndicators() {
        this.updateShuffleIndicator(this.getShuffleMode());
        this.updateRepeatIndicator(this.getRepeatMode());
    }

    /**
     * Stores the action and row first, because the permission callbacks read them back. Without
     * storage permission it either shows a rationale dialog whose OK requests the permission, or
     * requests it directly. With permission it sets the sound at once and clears the pending
     * values. The request code doubles as the action code 1 to 3 that onRequestPermissionsResult
     * maps back to a ringtone type.
     */
    private void setRingtoneWithPermission(int requestCode, int soundIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingRequestValue = soundIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Uses the stored code, which equals requestCode here,
                                        // because this listener runs after the method has
                                        // returned.
                                        ActivityCompat.requestPermissions(Audio629697.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequestCode = -1;
                                        pendingRequestValue = -1;
                                        break;
                                    default:
                                        pendingRequestCode = -1;
                                        pendingRequestValue = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                pendingRequestCode = -1;
                                pendingRequestValue = -1;
                            }
                        }
                );
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // A code outside 1 to 3 sets nothing here but still clears the pending values.
            switch (requestCode) {
                case 1:
                    setAsRingtone(soundIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtone(soundIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(soundIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingRequestValue = -1;
        }
    }

    /**
     * Remembers the action and row, then, after the user confirms, opens the system write-settings
     * screen for this app's package; onActivityResult resumes when it returns. Declining or
     * cancelling the dialog forgets the pending action.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int index){
        this.pendingRequestCode = requestCode;
        this.pendingRequestValue = index;

        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch(which){
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.rentafen.fayrouz.fai_rouz"));
                                startActivityForResult(intent, ACTIVITY_RESULT_REQUEST_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingRequestValue = -1;
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingRequestValue = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingRequestValue = -1;
                    }
                }
        );
    }

    /**
     * Before API 23 there is no separate grant for this, so it reports true.
     */
    private boolean canWriteSettings(){
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * True when there is no TelephonyManager or the device reports any phone type other than NONE;
     * only a device stating it has no phone radio gives false.
     */
    private boolean isCellularAvailable(){
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE)
        {
            return true;
        }

        return false;
    }

    /**
     * OK and Cancel share one click listener, which tells them apart by the button code; back or
     * an outside tap goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * After the settings screen returns, access is checked again rather than relying on
     * resultCode. With access and a complete pending request it moves on to the storage permission
     * step; without access the request is forgotten.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode){
            case ACTIVITY_RESULT_REQUEST_WRITE_SETTINGS:
                if(canWriteSettings()){
                    if(this.pendingRequestCode != -1 && this.pendingRequestValue != -1){
                        this.setRingtoneWithPermission(this.pendingRequestCode, this.pendingRequestValue);
                    }
                }else{
                    this.pendingRequestValue = this.pendingRequestCode = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Codes 1, 2 and 3 become the ringtone, notification and alarm types. For example, code 2 with
     * a granted first result sets the pending row as the notification sound. An empty result
     * array, as returned for an interrupted request, sets nothing. The pending values are cleared
     * whatever the outcome.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
            case 2:
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsRingtone(this.pendingRequestValue,
                            requestCode == 1 ?
                            RingtoneManager.TYPE_RINGTONE :
                            (requestCode == 2 ?
                                    RingtoneManager.TYPE_NOTIFICATION :
                                    RingtoneManager.TYPE_ALARM));
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.pendingRequestCode = -1;
        this.pendingRequestValue = -1;
    }

    /**
     * broadcastManager is created in onCreate, which runs before onStart. Each bind and
     * registration is guarded by its flag or field, and onStop undoes each one, so they happen
     * once per visible period.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }
        if (cacheReceiver == null) {
            IntentFilter cacheFilter = new IntentFilter("com.rentafen.fayrouz.fai_rouz.AudioCache.broadcast.STATUS_CHANGE");
            cacheFilter.addAction("com.rentafen.fayrouz.fai_rouz.AudioCache.broadcast.DOWNLOADED");
            cacheFilter.addAction("com.rentafen.fayrouz.fai_rouz.AudioCache.broadcast.DELETED");
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(cacheReceiver, cacheFilter);
        }
        // Re-read on every start, so a preference change takes effect when the screen returns.
        this.playerType = PodcastPreferences.getPlayerType(this);

        if (!this.serviceBound && !this.bindRequested) {
            this.bindRequested = true;
            // The service is bound with a START action and player type 0; BIND_AUTO_CREATE creates
            // the service if it is not running.
            Intent intent = new Intent("com.rentafen.fayrouz.fai_rouz.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.PLAYER_TYPE", 0);
            bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (this.audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.rentafen.fayrouz.fai_rouz.broadcast.STATE_CHANGED");
            filter.addAction("com.rentafen.fayrouz.fai_rouz.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.rentafen.fayrouz.fai_rouz.broadcast.POSITION_CHANGED");
            filter.addAction("com.rentafen.fayrouz.fai_rouz.broadcast.TRACK_CHANGED");
            filter.addAction("com.rentafen.fayrouz.fai_rouz.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }

        if (this.setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.rentafen.fayrouz.fai_rouz.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.rentafen.fayrouz.fai_rouz.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
            }
        }

        if (this.playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.rentafen.fayrouz.fai_rouz.Audio629697.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.rentafen.fayrouz.fai_rouz.Audio629697.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.rentafen.fayrouz.fai_rouz.Audio629697.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.rentafen.fayrouz.fai_rouz.Audio629697.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.rentafen.fayrouz.fai_rouz.Audio629697.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
            }
        }

        // Shows the current or idle controls right away; onServiceConnected refreshes them once
        // the service is bound.
        this.updateSeekBarAndTimes();
    }

    /**
     * Play hands this playlist to the service and plays its current index, or 0 with no playlist;
     * pause and stop act on whatever the service is playing. Previous and next drive the service
     * only when it is on this playlist. Otherwise they move this playlist's cursor and rebind the
     * rows without playing anything.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startIndex = 0;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    intent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventAction();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    Intent intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                if (isServiceOnThisPlaylist()) {
                    Intent intent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
                    startService(intent);
                } else {
                    if (this.playlist != null) {
                        this.playlist.previous();
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isServiceOnThisPlaylist()) {
                    Intent intent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
                    startService(intent);
                } else {
                    if (this.playlist != null) {
                        this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE, showing a tip for the new state.
                Playlist.ShuffleMode mode = this.getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL)
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a tip for each step.
                Playlist.RepeatMode mode = this.getRepeatMode();
                switch (mode) {
                    case OFF:
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        this.setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Does nothing when the time label or blinker is missing, so it can be called from any state.
     */
    private void stopTitleBlink() {
        if (this.titleBlinker != null && this.currentTimeView != null) {
            this.titleBlinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
     * item is not a live stream and, for the ringtone type, a phone radio is present. Passing
     * every check starts SetRingtoneService with the item, the playlist folder and the type. A
     * missing playlist or item is reported by one toast at the end; the other failures show their
     * own toasts.
     */
    private void setAsRingtone(int index, int ringtoneType) {
        int errorString = -1;
        if (isExternalStorageMounted()) {
            if (this.playlist != null) {
                AudioItem item = this.playlist.isValidIndex(index) ? this.playlist.getItem(index) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if(!this.isCellularAvailable() && ringtoneType == RingtoneManager.TYPE_RINGTONE){
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }else {

                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.rentafen.fayrouz.fai_rouz.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.rentafen.fayrouz.fai_rouz.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.rentafen.fayrouz.fai_rouz.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    errorString = R.string.error_could_not_get_selected_item;
                }
            } else {
                errorString = R.string.error_no_playlist;
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }

        if (errorString != -1)
            Toast.makeText(this, errorString, Toast.LENGTH_LONG).show();
    }

    /**
     * Throws IllegalArgumentException for any type other than ringtone, notification or alarm;
     * setAsRingtone only reaches it with those three.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String name = "";

        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return name;
    }

    /**
     * True only when the service exists, this screen has a playlist, and both hold the same list.
     * The transport buttons, the seek bar and the broadcast handlers check it, so another screen's
     * playback is left alone.
     */
    private boolean isServiceOnThisPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    // Hands the newly loaded playlist to the audio service, keeping the service's current track selected
    private void syncWithServicePlaylist(Playlist newList) {
        // When the service already matches this screen's playlist, only its playback state is
        // copied to the new list before the hand-over.
        if (this.audioService != null && newList != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.sync();
                // A service playing some other list keeps it: the method returns before handing
                // anything over.
                if (!servicePlaylist.matches(this.playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newList))
                        return;

                    // The service's own index is trusted only if that row holds the item the
                    // service reports as current, and it is then applied unchanged to the new
                    // list. Otherwise the new list is searched for that item, then for its url.
                    // Example: the service's list marks row 3 as current, but its current item is
                    // a different track found at row 5 of the new list, so indexOf gives 5.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem current = this.audioService.getCurrentItem();
                        if (current != null) {
                            index = newList.indexOf(current);
                            if (index == -1)
                                index = newList.indexOf(current.url);
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1, or one outside the new list, leaves the new list's current
                    // index unchanged.
                    if (newList.isValidIndex(index))
                        newList.setCurrentIndex(index);
                }
                newList.playerState = this.audioService.getState();
            }
            this.audioService.setPlaylist(newList);
            this.audioService.startIndex = 0;
        }
    }

    /**
     * Looks up the seek bar again when onStop has cleared it.
     */
    private void resetSeekBarAndTime() {
        if (this.seekBar == null)
            this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null)
            this.seekBar.setProgress(0);
        setCurrentTimeText("0:00");
    }

    /**
     * The pause button shows only while the service is playing this screen's playlist; in every
     * other case the play button shows, so only one of the two is visible.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean play = playing && isServiceOnThisPlaylist();
        if (this.playButton == null)
            this.playButton = (ImageButton) findViewById(R.id.play);
        if (this.playButton != null) {
            if (play)
                this.playButton.setVisibility(View.GONE);
            else
                this.playButton.setVisibility(View.VISIBLE);
        }
        if (this.pauseButton == null)
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        if (this.pauseButton != null) {
            if (play)
                this.pauseButton.setVisibility(View.VISIBLE);
            else
                this.pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * The seek bar is looked up on each call because onStop clears the cached field. When the
     * service is on this playlist and has a track, its duration becomes the bar's maximum and the
     * position and total times are written, with 0:00 standing in for -1. A playing service also
     * starts the one-second progressUpdater.
     */
    private void updateSeekBarAndTimes() {
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && isServiceOnThisPlaylist()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.hasTrack()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The now-playing text replaces the title only when no title view is cached,
                    // no status exists yet, or the status is the no_track text, so an error
                    // message already on screen stays.
                    if (this.titleView == null || this.statusText == null || this.statusText.equals(getString(R.string.no_track)))
                        setTitleText(this.audioService.getNowPlayingText());
                    int pos = this.audioService.getCurrentPosition();
                    if (pos != -1) {
                        this.seekBar.setProgress(pos);
                        String hms = TimeFormatter.format(pos);
                        setCurrentTimeText(hms);
                    } else {
                        this.seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    pos = this.audioService.getDuration();
                    String hms = pos != -1 ? TimeFormatter.format(pos) : "0:00";
                    setTotalTimeText(hms);
                    if (this.audioService.isPlaying())
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                } else {
                    this.seekBar.setProgress(0);
                }

                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onStopTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar bar) {
                    }

                    // Only user drags seek, and only on this playlist. setProgress from code
                    // arrives with fromTouch false, so the updater's writes do not loop back into
                    // seekTo.
                    @Override
                    public void onProgressChanged(SeekBar bar, int pos, boolean fromTouch) {
                        if (fromTouch && audioService != null) {
                            if (isServiceOnThisPlaylist()) {
                                audioService.seekTo(pos);
                            }

                            setCurrentTimeText(TimeFormatter.format(pos));
                        }
                    }

                });

                updatePlayPauseButtons(this.audioService.isPlaying());
            } else {
                // Idle state: the bar is disabled and zeroed, both times read 0:00, the title says
                // no_track, blinking stops and the rows are rebound.
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTitleText(getString(R.string.no_track));
                stopTitleBlink();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * statusText is updated even when the view cannot be found, so later comparisons still see the
     * latest text.
     */
    private void setTitleText(String title) {
        this.statusText = title;
        if (this.titleView == null) {
            this.titleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.titleView != null)
            this.titleView.setText(title);
    }

    private void setCurrentTimeText(String hms) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null)
            this.currentTimeView.setText(hms);
    }

    private void setTotalTimeText(String hms) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null)
            this.totalTimeView.setText(hms);
    }

    /**
     * -1 means no accent was supplied, so the primary color of the toolbar theme style is used; if
     * the theme attribute resolves to nothing, accentColor keeps its previous value. The inactive
     * color starts equal to the accent and is replaced by the theme's inactive variant when a
     * toolbar theme exists. Play, pause, previous, next, the title and both time labels take the
     * accent; shuffle and repeat take the inactive color.
     */
    private void applyThemeColor(int themeColor) {
        if (themeColor == -1) {
            int resource = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (resource != 0) {
                themeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeStyle(this, resource));
                this.accentColor = themeColor;
            }
        } else {
            this.accentColor = themeColor;
        }

        this.inactiveColor = this.accentColor;

        int resource1 = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (resource1 != 0) {
            this.inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemeStyle(this, resource1), this.accentColor);
        }

        ImageView playImage = (ImageView) findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseImage = (ImageView) findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(this.accentColor);
        }

        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(this.accentColor);
        }

        ImageView prevImage = (ImageView) findViewById(R.id.prev);
        if (prevImage != null) {
            prevImage.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextImage = (ImageView) findViewById(R.id.next);
        if (nextImage != null) {
            nextImage.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleImage = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleImage != null) {
            shuffleImage.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatImage != null) {
            repeatImage.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(this.accentColor);
        }
    }

    /**
     * Tears down what onStart set up. An expandable playlist is saved unless the manager is
     * already saving. bindRequested is reset together with serviceBound so the next onStart binds
     * again. The cached title and seek bar views are dropped, and hideRefreshMenu clears any
     * pending spinner request.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (this.playlistExpandable) {
            if (!Audio629697_PlaylistManager.isSaving(this))
                savePlaylist();
        }

        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        if (this.serviceBound) {
            unbindService(this.audioConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }

        if (this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if (this.setRingtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }

        if (this.playlistManagerReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }

        this.titleView = null;
        this.seekBar = null;
        hideRefreshMenu();
    }

    /**
     * Supplies the audio_main layout as this screen's content.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * broadcastManager is fetched first, because onStart registers every receiver on it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio629697_activity_title);

        // The music controls arrive through a ViewStub. setInflatedId(NO_ID) lets the inflated
        // root keep the id from its own layout, and the stub is hidden if inflation yields
        // nothing.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View stubImported = stub.inflate();
            if (stubImported == null)
                stub.setVisibility(View.GONE);
        }

        if (this.playButton == null)
            this.playButton = (ImageButton) findViewById(R.id.play);
        if (this.playButton != null)
            this.playButton.setOnClickListener(this);

        if (this.pauseButton == null)
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        if (this.pauseButton != null)
            this.pauseButton.setOnClickListener(this);

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);

        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null)
            shuffleIndicator.setOnClickListener(this);

        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null)
            repeatIndicator.setOnClickListener(this);

        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);

        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);

        if (this.appNameResId == -1)
            this.appNameResId = AppInfo.getAppNameResId(this);

        boolean extracted = false;

        // A restored pending track sets extracted, which, like a showing info dialog, makes the
        // playlist load below pass a max age of 0 instead of one day.
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
            this.lastTrackInfoHtml = savedInstanceState.getString(STATE_LAST_TRACK_INFO_HTML);
            AudioItem item = (AudioItem) savedInstanceState.getParcelable(STATE_GETTING_TRACK_FOR_INFO);
            if (item != null) {
                this.pendingTrackItem = item;
                extracted = true;
            }

            this.trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
            this.trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
            this.trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
            this.trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
            this.trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
            this.trackInfoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
            this.trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);

            this.statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
            // A restored status text goes straight to the title view.
            if (this.statusText != null)
                setTitleText(this.statusText);

            this.progressPending = savedInstanceState.getBoolean(STATE_START_PROGRESS_WHEN_ACTION_READY);
            this.needRefreshAction = savedInstanceState.getBoolean(STATE_NEED_REFRESH_ACTION);
            this.playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_IS_EXPANDABLE);
        }

        Intent intent = getIntent();

        boolean fromNotification = false;

        if (intent != null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Only a fresh launch not opened from the notification autoplays from the first row; an
        // explicit AutoPlayTrack is handled separately and takes precedence.
        this.autoPlayOnStart = savedInstanceState == null && !fromNotification;

        // If the manager is not already loading, an expandable playlist is loaded from its saved
        // file, and a plain one is built here from the resource arrays with the stored modes and
        // shown at once. If the manager is already loading, the result reaches this screen through
        // the receiver registered in onStart.
        if (!Audio629697_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio629697_track_types, R.array.Audio629697_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;

                long maxAgeMillisecs = !this.showingTrackInfo && !extracted ? 86400000L : 0L;
                loadPlaylist(maxAgeMillisecs);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio629697/playlist_28";
                Playlist.PlaylistExpander withTracks = expander.withResources(this, R.array.Audio629697_track_files, R.array.Audio629697_track_titles, R.array.Audio629697_track_descriptions, R.array.Audio629697_track_types);
                withTracks.loadMode = Playlist.LoadMode.AUTOMATIC;
                withTracks.shuffleMode = getShuffleMode();
                withTracks.repeatMode = getRepeatMode();
                withTracks.ownerClassName = this.getClass().getName();
                this.playlist = withTracks.build();
                refreshPlaylistAdapter();
            }
        } else {
            // On a fresh create the expandable flag is computed here; after recreation the
            // restored values are kept.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio629697_track_types, R.array.Audio629697_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            // An expansion still running shows the spinner, or records the request until the menu
            // exists.
            if (Audio629697_PlaylistManager.isExpanding(this)) {
                showRefreshMenu();
            }
        }

        // The hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            this.displayRotation = display.getRotation();

        // Tints the controls from the toolbar theme until onToolbarSwatchReady supplies an accent.
        applyThemeColor(-1);
    }

    /**
     * Ignores null or empty text. One Toast is created on first use, then updated and shown again
     * for each later message.
     */
    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (this.toast != null) {
                this.toast.setText(msg);
                this.toast.show();
            }
        }
    }

    /**
     * When a task is running, cancelling the progress dialog stops that task and removes the
     * dialog so it is rebuilt next time. The track info dialog inflates a new content view into
     * trackInfoView each time it is created, and its OK and cancel handlers clear
     * showingTrackInfo.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_GETTING_TRACK_INFO:
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (currentTask != null) {
                            currentTask.cancel(true);
                            currentTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });

                dialog = progressDialog;
                break;
            case DIALOG_TRACK_INFO:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int btn) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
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
        // Runs on every showDialog. The title falls back to track_has_no_title. Each of the
        // artist, album, year, stream metadata and description sections (heading, divider line and
        // text) is shown only when its text is non-empty.
        if (id == DIALOG_TRACK_INFO) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }

                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.GONE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.GONE);
                    if (artistText != null)
                        artistText.setVisibility(View.GONE);
                }

                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);
                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.GONE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.GONE);
                    if (albumText != null)
                        albumText.setVisibility(View.GONE);
                }

                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);
                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.GONE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.GONE);
                    if (yearText != null)
                        yearText.setVisibility(View.GONE);
                }

                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null)
                        shoutcastText.setVisibility(View.GONE);
                }

                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after layout, when the restored offset
                        // can be reached.
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                } else {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.GONE);
                    if (descriptionText != null)
                        descriptionText.setVisibility(View.GONE);
                }
                return;
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Chooses the fetch. A live stream whose url is new to hasNewTrackInfoHtml uses
            // StreamInfoTask2; any other live stream shows the dialog at once with empty metadata.
            // An asset opens its file descriptor under the playlist folder, and any other track
            // uses StreamInfoTask. With no pending track, an error runnable is posted instead.
            final AudioItem track = this.pendingTrackItem;
            if (track != null) {
                if (track.type.isLiveStream()) {
                    if (hasNewTrackInfoHtml(track.url)) {
                        this.pendingTrackItem = track;
                        Audio629697TrackInfoDownloadListener streamListener = new Audio629697TrackInfoDownloadListener(this, track);
                        StreamInfoTask2 streamTask = new StreamInfoTask2(streamListener);
                        this.currentTask = streamTask;
                        streamTask.execute(new String[]{track.url});
                        return;
                    }
                    showTrackInfo(track, ShoutcastMetadata.empty());
                    return;
                }
                this.pendingTrackItem = track;
                Audio629697TrackInfoLoadedCallback fileListener = new Audio629697TrackInfoLoadedCallback(this, track);
                if (track.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(fileListener);
                    this.currentTask = assetTask;
                    try {
                        String url = track.url;
                        String folder = this.playlist != null ? this.playlist.folder : null;
                        // Example: folder "music" and url "a.mp3" give "music/a.mp3"; a null or
                        // empty folder leaves "a.mp3".
                        String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException ex) {
                        ex.printStackTrace();
                        this.currentTask = null;
                        this.pendingTrackItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Audio629697ShowTrackInfoRunnable(this, track));
                        }
                        return;
                    }
                }
                StreamInfoTask remoteTask = new StreamInfoTask(fileListener);
                this.currentTask = remoteTask;
                remoteTask.execute(new String[]{track.url});
                return;
            }
            if (this.handler != null) {
                this.handler.post(new Audio629697TrackInfoErrorRunnable(this));
            }
        }
    }

    /**
     * Checks the submenu item that matches each effective mode. An unknown shuffle mode checks the
     * on item, and an unknown repeat mode checks the off item.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenu != null) {
            SubMenu shuffleSubMenu = shuffleMenu.getSubMenu();
            if (shuffleSubMenu != null) {
                int checkId = 0;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                switch (shuffleMode) {
                    case SEQUENTIAL:
                        checkId = R.id.shuffle_mode_off;
                        break;
                    case SHUFFLE:
                    default:
                        checkId = R.id.shuffle_mode_on;
                        break;
                }

                MenuItem menuToCheck = shuffleSubMenu.findItem(checkId);
                if (menuToCheck != null)
                    menuToCheck.setChecked(true);
            }
        }

        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if (repeatMenu != null) {
            SubMenu repeatSubMenu = repeatMenu.getSubMenu();
            if (repeatSubMenu != null) {
                int checkId = 0;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case ONE_TRACK:
                        checkId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkId = R.id.repeat_mode_all;
                        break;
                    case OFF:
                    default:
                        checkId = R.id.repeat_mode_off;
                        break;
                }

                MenuItem menuToCheck = repeatSubMenu.findItem(checkId);
                if (menuToCheck != null)
                    menuToCheck.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Background pass over every playlist row that reconciles the cache service's records with the
     * files on disk and with the playback service's state. It returns whether any record changed,
     * so onPostExecute can rebind the rows, and it stops between rows once cancelled.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio629697 activity;

        @Override
        protected final Object doInBackground(Object[] objects) {
            boolean changed = false;
            if (this.activity.playlist != null && this.activity.audioCacheService != null) {
                boolean cacheEnabled = NetworkUtils.isStorageAvailable();
                boolean downloadsEnabled = NetworkUtils.isDownloadAllowed();
                if (this.activity.audioService != null) {
                    boolean inSync = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
                    // When the playlists are out of sync the current item is AudioItem.empty(),
                    // and the inSync checks below keep playback states from being written.
                    AudioItem currentItem = inSync ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = this.activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.url;
                            boolean isTrack = item.isSameTrack(currentItem);
                            if (this.activity.audioCacheService.contains(url)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getItem(url);
                                // A record marked downloaded loses the flag when its cache file is
                                // missing or storage is unavailable. A record in state DOWNLOADED
                                // without the flag gains it if the file exists, or else falls back
                                // to NONE.
                                if (cacheItem.downloaded) {
                                    boolean cacheReady = cacheEnabled && this.activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(this.activity.audioCacheService.getCachePath(cacheItem.fileName))).exists();
                                    if (!cacheReady) {
                                        this.activity.audioCacheService.setDownloaded(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean cacheReady = cacheEnabled && this.activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(this.activity.audioCacheService.getCachePath(cacheItem.fileName))).exists();
                                    if (cacheReady) {
                                        this.activity.audioCacheService.setDownloaded(url, true);
                                    } else {
                                        this.activity.audioCacheService.setState(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // Queued downloads start only while downloads are allowed and the
                                // track is a cacheable file rather than a live stream. A PLAYING
                                // or STREAMING record becomes STOPPED for any row that is not the
                                // service's current track on this playlist.
                                if (downloadsEnabled && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        this.activity.audioCacheService.startDownload(item.url);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    if (!inSync || !isTrack) {
                                        this.activity.audioCacheService.setState(url, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            if (inSync) {
                                // The service's current track is marked STREAMING or PLAYING while
                                // playing and PAUSED while paused; any other state leaves the
                                // record unchanged.
                                if (isTrack) {
                                    if (this.activity.audioService.isPlaying()) {
                                        this.activity.audioCacheService.setState(url, this.activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    } else if (this.activity.audioService.isPaused()) {
                                        this.activity.audioCacheService.setState(url, CacheItem.CacheState.PAUSED);
                                        changed = true;
                                    }
                                }

                            }
                        }
                    }
                } else {
                    // Without a playback service only the file checks run, and playback states are
                    // left untouched.
                    int size = this.activity.playlist.size();

                    for (int i = 0; i < size && !isCancelled(); ++i) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.url;
                            if (this.activity.audioCacheService.contains(url)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getItem(url);
                                boolean cacheReady;
                                if (cacheItem.downloaded) {
                                    cacheReady = cacheEnabled && this.activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(this.activity.audioCacheService.getCachePath(cacheItem.fileName))).exists();
                                    if (!cacheReady) {
                                        this.activity.audioCacheService.setDownloaded(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    cacheReady = cacheEnabled && this.activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(this.activity.audioCacheService.getCachePath(cacheItem.fileName))).exists();
                                    if (cacheReady) {
                                        this.activity.audioCacheService.setDownloaded(url, true);
                                    } else {
                                        this.activity.audioCacheService.setState(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }

            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * The result is the boxed changed flag; rows are rebound only when something changed and
         * the task was not cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * True only when the external storage state is MEDIA_MOUNTED; a read-only mount gives false.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Creates the adapter on first use, with this activity as all three listeners and this
     * screen's row layout, or else swaps the playlist into the existing adapter. It then restores
     * the saved scroll row. Autoplay is tried only when the service is also known; otherwise both
     * autoplay values stay set for onServiceConnected.
     */
    private void refreshPlaylistAdapter() {
        if (this.recyclerView == null)
            return;

        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio629697));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(this.playlist);
        }

        restoreScrollPosition();
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrack >= 0) {
                boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
                    playTrackAt(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            } else {
                if (!this.autoPlayOnStart)
                    return;
                boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
                    playTrackAt(0);
                }
            }
            this.autoPlayOnStart = false;
        }
    }

    /**
     * Moves this playlist's cursor first, then reads the row from the adapter. With no adapter, no
     * item or no service, nothing is sent; otherwise the playlist goes to the service and a PLAY
     * intent carrying the index is started.
     */
    private void playTrackAt(int trackIndex) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(trackIndex);
        }
        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        if (adapter != null)
            item = (AudioItem) adapter.getItem(trackIndex);
        if (item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startIndex = 0;
            this.audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.TRACK_INDEX", trackIndex);
            this.startService(intent);

            // The cached title view is dropped so setTitleText looks it up afresh.
            this.titleView = null;
            // With a service reference but no live connection, the same intent is used to bind
            // again; with the connection up, the controls are refreshed now.
            if (!this.serviceBound) {
                this.bindRequested = true;
                this.bindService(intent, this.audioConnection, BIND_AUTO_CREATE);
            } else {
                updateSeekBarAndTimes();
            }
        }
    }

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR actions.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String type = intent.getAction();
            if (!"com.rentafen.fayrouz.fai_rouz.SetRingtoneService.RINGTONE_SET".equals(type)) {
                "com.rentafen.fayrouz.fai_rouz.SetRingtoneService.ERROR".equals(type);
            }
        }
    }

    /**
     * Applies the playlist manager's results: loaded and expanded lists replace the shown
     * playlist, a missing file triggers expansion, and an expansion error ends the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.rentafen.fayrouz.fai_rouz.Audio629697.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean switchToNewPlaylist = true;
                // Decided before playlist is replaced, because it compares the service's list with
                // the old one: it stays true when a service exists and its list is null or the
                // same list. Example: if the service is playing another screen's list, it becomes
                // false and the loaded list stays local.
                if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)))
                    switchToNewPlaylist = false;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loaded = Audio629697_PlaylistManager.getCurrentPlaylist();
                // A loaded list takes the user's current modes, is synced with the service, shown,
                // saved back to the file and, when allowed, handed to the service; the blinker
                // restarts if the service is paused on it.
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateModeIndicators();
                    savePlaylist();

                    if (switchToNewPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updateSeekBarAndTimes();

                    if (audioService != null && isServiceOnThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (titleBlinker != null)
                            titleBlinker.start();
                    }
                }
            } else if ("com.rentafen.fayrouz.fai_rouz.Audio629697.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file, so the list is expanded from resources instead.
                expandPlaylist();
            } else if ("com.rentafen.fayrouz.fai_rouz.Audio629697.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same as a load but without a save here, since the expand request already set
                // SAVE_AFTER_EXPANDING. The spinner is hidden whether or not a list arrived.
                boolean switchToNewPlaylist = true;
                if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)))
                    switchToNewPlaylist = false;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loaded = Audio629697_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateModeIndicators();

                    if (switchToNewPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                hideRefreshMenu();
            } else if ("com.rentafen.fayrouz.fai_rouz.Audio629697.PlaylistManager.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.STATUS");
                if (error != null) {
                    // The status text is parsed with PlaylistStatus.valueOf; only ERROR_EXPANDING
                    // ends the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(error);
                    switch (status) {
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
     * Any cache status change, download or deletion rebinds every row.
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
     * Ignores every broadcast while the service is not on this playlist, so another screen's
     * playback does not change these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isServiceOnThisPlaylist())
                return;

            if ("com.rentafen.fayrouz.fai_rouz.broadcast.STATE_CHANGED".equals(action)) {
                String extra = intent.getStringExtra("com.rentafen.fayrouz.fai_rouz.extra.STATE");
                intent.getIntExtra("com.rentafen.fayrouz.fai_rouz.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(extra);

                switch (state) {
                    // Preparing already shows the pause button and zeroes the progress, so the
                    // controls respond before playback begins.
                    case Preparing: {
                        if (audioService != null) {
                            setTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTitleBlink();

                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    break;
                    case Stopped: {
                        // Stopped resets the bar and times and clears the title unless it already
                        // reads no_track.
                        resetSeekBarAndTime();
                        updatePlayPauseButtons(false);
                        stopTitleBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTitleText("");
                    }
                    break;
                    case Playing: {
                        // Playing recomputes the duration and times and restarts the one-second
                        // updater.
                        updateSeekBarAndTimes();

                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                    }
                    break;
                    // Paused shows the play button and starts the blinking time display.
                    case Paused: {
                        updatePlayPauseButtons(false);
                        if (titleBlinker != null)
                            titleBlinker.start();
                    }
                    break;
                    default:
                        break;
                }

                // Every state change rebinds the rows.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.rentafen.fayrouz.fai_rouz.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The seek position extra, 0 when absent, goes to both the bar and the
                    // current-time label.
                    int pos = intent.getIntExtra("com.rentafen.fayrouz.fai_rouz.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(pos);

                    String hms = TimeFormatter.format(pos);
                    setCurrentTimeText(hms);
                }
            } else if ("com.rentafen.fayrouz.fai_rouz.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String whatsPlaying = intent.getStringExtra("com.rentafen.fayrouz.fai_rouz.extra.NOW_PLAYING_TEXT");

                // Empty text becomes no_track. While the service is stopped, non-empty text is
                // blanked unless the title already reads no_track, matching the Stopped case.
                if (whatsPlaying == null || whatsPlaying.length() == 0) {
                    whatsPlaying = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            whatsPlaying = "";
                    }
                }
                setTitleText(whatsPlaying);
            } else if ("com.rentafen.fayrouz.fai_rouz.broadcast.ERROR".equals(action)) {
                // A null error message leaves the title as it was.
                String errorMessage = intent.getStringExtra("com.rentafen.fayrouz.fai_rouz.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                    setTitleText(errorMessage);
            }
        }
    }
}
