/*
 * Runs a screen that lists an audio playlist and has play, pause, previous, next, shuffle and
 * repeat controls plus a seek bar. Playback goes through a bound AudioService, and every action is
 * started with an intent. The playlist is either built at once from bundled resource arrays or
 * loaded, expanded and saved by Audio629674_PlaylistManager, whose results come back as local
 * broadcasts. onStart binds the playback and cache services and registers four receivers; onStop
 * unbinds and unregisters each of them, so UI code must cope with those references being null. A
 * per-track context menu offers track info, setting a ringtone, notification or alarm sound after
 * two permission gates, sharing, and cache download or delete.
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
import android.graphics.Color;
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
 * Implements the control-button click listener and both PlaylistAdapter callbacks, so
 * refreshAdapter can pass the activity itself to the adapter as the context and as both listeners.
 */
public class Audio629674 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * Ids of the two managed dialogs. onCreateDialog builds each one once, and onPrepareDialog
     * refills it on every showDialog call. Any other id goes to the superclass.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Context-menu group ids. onCreateTrackContextMenu adds each item under one of these groups
     * with the track index as its item id, and onContextItemSelected dispatches on the group. The
     * values must stay distinct from each other, and they are: 6, 1 to 4, and 11 to 19.
     */
    private static final int MI_GROUP_TRACK_INFO = 6;
    private static final int MI_GROUP_RINGTONE = 1;
    private static final int MI_GROUP_NOTIFICATION = 2;
    private static final int MI_GROUP_ALARM = 3;
    private static final int MI_GROUP_SHARE = 4;

    /**
     * Groups that onContextItemSelected handles. DOWNLOAD, CANCEL_DOWNLOAD and DELETE are the ones
     * onCreateTrackContextMenu adds, and only for cacheable tracks.
     */
    private static final int MI_GROUP_PLAY = 11;
    private static final int MI_GROUP_DOWNLOAD = 12;
    private static final int MI_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int MI_GROUP_PLAY_DIRECT = 14;
    private static final int MI_GROUP_PLAY_CACHED = 15;
    private static final int MI_GROUP_MARK_AS_PAUSED = 16;
    private static final int MI_GROUP_MARK_AS_STOPPED = 17;
    private static final int MI_GROUP_MARK_AS_NEW = 18;
    private static final int MI_GROUP_DELETE = 19;

    /**
     * Request codes for the three sound targets. They are reused as requestPermissions codes, so
     * onRequestPermissionsResult can tell which target the user was setting.
     * setRingtoneWithPermission maps each one to a RingtoneManager type.
     */
    private static final int RC_SET_RINGTONE = 1;
    private static final int RC_SET_NOTIFICATION_SOUND = 2;
    private static final int RC_SET_ALARM_SOUND = 3;

    /**
     * Request code for the system write-settings screen, checked in onActivityResult. Its value is
     * apart from 1 to 3, so it cannot be taken for a sound target.
     */
    private static final int RC_REQUEST_WRITE_SETTINGS = 50;

    // track info stuff
    int trackInfoScrollY;
    /**
     * Text sections of the track info dialog. fillTrackInfo writes them, onPrepareDialog reads
     * them, and onSaveInstanceState and onCreate carry them across recreation so the dialog can be
     * refilled.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched. onContextItemSelected sets it before showing
     * DIALOG_GETTING_TRACK_INFO. It is cleared when the fetch ends, fails or is cancelled, and it
     * is saved as a parcelable while non-null.
     */
    AudioItem pendingItem;
    /**
     * The running info fetch, kept so the progress dialog's cancel handler and onDestroy can
     * cancel it; null when no fetch is running.
     */
    TrackInfoTask currentTask;
    /**
     * URL compared by isDifferentFromLastBad. A live stream whose URL equals it skips the metadata
     * request and opens the dialog with empty metadata. It is saved and restored with the instance
     * state.
     */
    volatile String lastBadHtml;
    /**
     * Content view of the track info dialog, inflated in onCreateDialog. It stays null until that
     * dialog has been created once, and onPrepareDialog and onSaveInstanceState check for that.
     */
    private View trackInfoView;

    /**
     * True when the track arrays must be expanded by the playlist manager. It decides whether
     * onStop saves the playlist and whether onRestart reloads or re-expands it.
     */
    private boolean playlistExpandable;
    /**
     * Set in onCreate only for a fresh launch that did not come from a notification. Whichever of
     * playerConnection or refreshAdapter first has both a playlist and a service may start track
     * 0, and then it clears this flag.
     */
    private boolean autoPlayPending;
    /**
     * Set by onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh action item of the current options menu, or null when there is no menu or the
     * refresh item was removed. showRefreshAction puts a ProgressBar into it as its action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a request to show the refresh spinner that came before the menu existed.
     * onCreateOptionsMenu shows the spinner when it sees this flag.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps its refresh item. It follows playlistExpandable and is
     * carried across recreation.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is meant to be shown. The dialog's OK and cancel handlers
     * clear it, and it is saved across recreation.
     */
    boolean showingTrackInfo;
    /**
     * This screen's playlist. It may stay null until the playlist manager reports a load or an
     * expansion, and it is then replaced as a whole.
     */
    private Playlist playlist;
    private PlaylistLoader serviceSession;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    /**
     * The bound playback service, or null before the first connection and after onDestroy. Nearly
     * every use checks it for null first.
     */
    private AudioService audioService;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Each receiver field also serves as a registered flag: onStart registers a receiver only when
     * its field is null, and onStop unregisters it and sets the field back to null.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Last text passed to setTrackTitle. It is saved across recreation and compared with the
     * no_track string to tell whether a real title is on screen.
     */
    private String statusText;
    /**
     * -1 until onCreate resolves it through AppInfo. It is used for the fallback share text that
     * names the app.
     */
    int appNameResId = -1;
    private int toolbarColor;
    /**
     * A sound request parked across the permission round trips: the RC_SET_* code, and in
     * pendingRingtoneType the track index passed in as position. -1 in either field means nothing
     * is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingRingtoneType = -1;
    /**
     * Re-read from PodcastPreferences at each onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;
    /**
     * A single Toast reused by showToast. It is created on the first message and then only gets
     * new text.
     */
    private Toast toast = null;
    /**
     * Tints for active and inactive controls. Both start as a mostly opaque white, and
     * applyToolbarTheme replaces them.
     */
    private int accentTint = 0xDFFFFFFF;
    private int dimTint = 0xDFFFFFFF;
    /**
     * Cache-state check task. onStop cancels it and drops the reference.
     */
    private Audio629674.CacheCheckTask cacheTask;
    /**
     * serviceBound follows the player connection. bindPending keeps onStart from sending a second
     * bind while one is on its way. onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindPending = false;
    /**
     * Feature switches for the context-menu entries and the share toolbar icon.
     * onContextItemSelected checks the same switches again before it acts.
     */
    private boolean showRingtoneItem = true;
    private boolean showNotificationItem = true;
    private boolean showAlarmItem = true;
    private boolean showShareItem = true;
    private boolean showShareIcon = true;
    /**
     * The bound cache service, or null while unbound. Several context actions fall back to sending
     * an intent to AudioCacheService when it is null.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    /**
     * Blink phase: the next blink tick shows the current-time view when this is true and hides it
     * when it is false, then flips the flag.
     */
    private boolean blinkVisible = false;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted here run
     * on the UI thread.
     */
    private final Handler handler = new Handler();
    private int rotation = -1;
    /**
     * Track index from the AutoPlayTrack extra, or -1 for none. It is used once, by whichever of
     * playerConnection or refreshAdapter first has both a playlist and a service.
     */
    private int autoPlayTrack = -1;
    private static boolean sEnabled = true;
    /**
     * Static helper shared by all instances; isParentReachable asks it.
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

    /**
     * Player connection. On connect it redraws the controls, reconciles this playlist with the
     * service's playlist, and handles any pending auto-play.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder)
        {
            // The service comes through the binder's serviceRef; later steps still check
            // audioService for null.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            // Redraws the controls from the newly bound service before any playlist change is
            // made.
            updateSeekBarAndControls();
            // A paused track of this playlist is shown by blinking the elapsed time.
            if (audioService != null && isCurrentPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused)
            {
                startBlink();
            }

            if (playlist != null && audioService != null)
            {
                // If the service already holds tracks and they form this playlist, the service's
                // instance is adopted, so both sides share one current index and state. A service
                // holding some other non-empty playlist is left alone. A service with no tracks is
                // given ours.
                Playlist playlist2 = audioService.getPlaylist();
                if (playlist2 != null && playlist2.size() != 0)
                {
                    if (playlist.isSamePlaylist(playlist2))
                    {
                        playlist = playlist2;
                        // startIndex is set to 0 and auto-play is turned off here, as at the other
                        // places in this class where a playlist is handed to the service.
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(playlist2);
                        }
                    }
                }
                else
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }

                // Auto-play is allowed only when the service is stopped, or paused on a different
                // playlist. For example, a service paused on this playlist gives canAutoPlay
                // false, so its paused track is not restarted.
                boolean servicePlaylistIsOurPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                boolean canAutoPlay = audioService.isStopped() ||
                        (audioService.isPaused() && !servicePlaylistIsOurPlaylist);
                // An explicit track from the launch intent takes priority over the plain auto-play
                // of track 0. Both flags are cleared even when playback was not allowed, so each
                // is tried only once.
                if (autoPlayTrack >= 0)
                {
                    if (canAutoPlay)
                    {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    if (canAutoPlay)
                    {
                        playTrackAt(0);
                    }
                    autoPlayPending = false;
                }
            }

            // Redraws the shuffle and repeat icons from the stored preferences, which take
            // priority over the playlist or service modes.
            updateIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0)
        {
            // Called only when the service is lost unexpectedly, not on unbindService; onStop
            // clears serviceBound itself.
            serviceBound = false;
        }
    };

    /**
     * Cache connection. On each connect it records the service and calls selectCache and then
     * mergeCache with fixed file names.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder)
        {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;

            // selectCache is called before mergeCache on every connect.
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.mergeCache("Audio629674_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0)
        {
            cacheBound = false;
            serviceSession = null;
        }
    };

    /**
     * Blink callback. Each run toggles the current-time view between visible and invisible.
     * resetStatusBlink stops it and leaves the view visible.
     */
    private BlinkController blinker = new BlinkController(new Runnable()
    {
        @Override
        public final void run()
        {
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Seek-bar poller. It reads the service position and reposts itself after 1000 ms only while
     * the service is playing, so it stops by itself once playback pauses or stops.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int position = audioService.getCurrentPosition();
                    // -1 means the service has no position. ProgressBar clamps the -1 up to its
                    // minimum, and the time label shows 0:00.
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    // This condition ends the loop. updateSeekBarAndControls starts it again.
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Scrolls the list back to the row index saved by saveScrollPosition, or to the top when
     * nothing was saved. It is called after each adapter refresh.
     */
    private void restoreScrollPosition()
    {
        // The activity's own preferences file. It is separate from getPreferences2's named file,
        // which holds the shuffle and repeat modes.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Saves the scroll index, and, when a playlist exists, its player state and current track.
     * Nothing is written when the layout manager is null.
     */
    private void saveScrollPosition()
    {
        if (layoutManager != null)
        {
            // This returns NO_POSITION when no row is fully on screen, such as with one tall row or
            // an empty list. 0 is stored instead, so restore scrolls to the top.
            int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItem == RecyclerView.NO_POSITION)
            {
                firstVisibleItem = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", firstVisibleItem);
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are stored before onPause
                    // returns.
                    editor.commit();
                }
            }
        }
    }

    /**
     * True when the service's playlist is this screen's playlist, whether the service is playing,
     * paused or stopped; the playback state is not checked. Controls use it to choose between
     * service commands and moving the local index.
     */
    private boolean isCurrentPlaylistPlaying()
    {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Row tap from PlaylistAdapter. Negative positions are ignored; any other index goes to
     * playTrackAt.
     */
    @Override
    public final void onTrackClick(int pos)
    {
        int index = pos;
        if (index < 0) return;

        playTrackAt(index);

        // Analytics
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the context menu for one row. Every item carries the track index as its item id, so
     * onContextItemSelected knows the row. The show* switches gate each item, and the ringtone
     * item also needs a phone radio.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu cm, int trackIndex)
    {
        // For an invalid index nothing is added, not even a header.
        if (playlist == null || !playlist.isValidIndex(trackIndex)) return;

        AudioItem track = playlist.getItem(trackIndex);
        // A null item still gets the sound and share entries under a generic header; only track
        // info and the cache entries need the item.
        if (track != null)
        {
            cm.setHeaderTitle(track.title);
            cm.add(MI_GROUP_TRACK_INFO, trackIndex, 0, R.string.audio_context_menu_track_info);
        }
        else
        {
            cm.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (showRingtoneItem && isPhoneAvailable())
        {
            cm.add(MI_GROUP_RINGTONE, trackIndex, 0, R.string.audio_context_menu_ringtone);
        }
        if (showNotificationItem)
        {
            cm.add(MI_GROUP_NOTIFICATION, trackIndex, 0, R.string.audio_context_menu_notification_sound);
        }
        if (showAlarmItem)
        {
            cm.add(MI_GROUP_ALARM, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (showShareItem)
        {
            cm.add(MI_GROUP_SHARE, trackIndex, 0, R.string.audio_context_menu_share);
        }
        // Cacheable tracks get all three cache entries together, whatever their current cache
        // state.
        if (track != null && track.isCacheable())
        {
            cm.add(MI_GROUP_DOWNLOAD, trackIndex, 0, R.string.audio_context_menu_download);
            cm.add(MI_GROUP_CANCEL_DOWNLOAD, trackIndex, 0, R.string.audio_context_menu_cancel_download);
            cm.add(MI_GROUP_DELETE, trackIndex, 0, R.string.audio_context_menu_delete_from_cache);
        }
    }

    /**
     * Answered by the shared static helper using a fixed key.
     */
    @Override
    protected boolean isParentReachable()
    {
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio629674_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * Left empty and does not call super.
     */
    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Handles the return from the write-settings screen. The grant is checked with
     * canWriteSettings, not with the result code. If it was granted, the parked sound request
     * continues; if not, the request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        switch (requestCode)
        {
            case RC_REQUEST_WRITE_SETTINGS:
            {
                if (canWriteSettings())
                {
                    if (pendingRequestCode != -1 && pendingRingtoneType != -1)
                    {
                        // The request then goes through the storage-permission step, because
                        // writing settings and writing storage are separate grants.
                        setRingtoneWithPermission(pendingRequestCode, pendingRingtoneType);
                    }
                }
                else
                {
                    pendingRequestCode = -1;
                    pendingRingtoneType = -1;
                }
                break;
            }
        }
        // super runs for every request code, handled here or not.
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Dispatches the control buttons by view id. Transport buttons send service intents. Prev and
     * next only move the local current index when another playlist owns the service.
     */
    @Override
    public void onClick(View view)
    {
        if (view == null)
        {
            return;
        }

        int id = view.getId();
        if (id == R.id.play)
        {
            if (audioService != null)
            {
                // Play first hands this playlist to the service, so pressing play while another
                // playlist is loaded switches the service over. It then starts at this playlist's
                // current index, or 0 when there is no playlist.
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.PLAYER_TYPE", 0);
                startService(intent);

                // Analytics
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause)
        {
            if (audioService != null)
            {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        }
        else if (id == R.id.stop)
        {
            if (audioService != null)
            {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        }
        else if (id == R.id.prev)
        {
            // When the service is on this playlist, the service changes tracks. Otherwise only the
            // local current index moves and nothing plays; with no playlist at all, an error toast
            // is shown.
            if (isCurrentPlaylistPlaying())
            {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            }
            else if (playlist != null)
            {
                // Moves the local index back. Every row is then redrawn so the list shows the new
                // current index.
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next)
        {
            if (isCurrentPlaylistPlaying())
            {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            }
            else if (playlist != null)
            {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle)
        {
            // Toggles between sequential and shuffle; the toast text confirms the new mode.
            if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
            {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else
            {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat)
        {
            // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again.
            switch (getRepeatMode())
            {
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

    /**
     * Supplies this screen's layout. onCreate then inflates the music controls into its ViewStub.
     */
    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Wires the controls, restores the saved dialog and status state, and decides on auto-play. It
     * then obtains the playlist: built at once from resource arrays, or requested from the
     * playlist manager when the arrays need expanding or the manager is already busy.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // All service and manager messages on this screen travel as local broadcasts. Receivers
        // are registered against this manager in onStart.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio629674_activity_title);

        // setInflatedId(View.NO_ID) keeps the inflated layout root's own id. onToolbarSwatchReady
        // can then still find R.id.music_controls, provided the music_controls layout root carries
        // that id.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        // The play and pause fields are looked up here, or in updatePlayPauseButtons, whichever
        // runs first.
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        ImageButton button = (ImageButton)findViewById(R.id.prev);
        if (button != null)
        {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.next);
        if (button != null)
        {
            button.setOnClickListener(this);
        }

        button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null)
        {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.indicator_repeat);
        if (button != null)
        {
            button.setOnClickListener(this);
        }

        // setHasFixedSize tells RecyclerView that adapter changes do not alter its own size, so it
        // can skip a full relayout of itself.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved once; -1 marks the id as not yet resolved.
        if (appNameResId == -1)
        {
            appNameResId = AppInfo.getAppNameResId(this);
        }

        // restoringTrackInfo is true when the info dialog was open or a fetch was in progress.
        // Either one makes the playlist load below use a max age of 0.
        boolean restoringTrackInfo = false;
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            restoringTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // Keys here must match those in onSaveInstanceState exactly, including LastBad7Html. A
            // saved pendingItem means a track-info fetch was under way when the state was saved.
            pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
            {
                restoringTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                // The saved title is shown at once, before the service has bound.
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null)
        {
            // -1 when the launch intent asks for no particular track.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Auto-play happens only on a fresh launch. It does not happen after recreation, such as a
        // rotation, or when the screen is opened from a notification.
        autoPlayPending = savedInstanceState == null && !fromNotification;

        // When the manager is already loading or expanding, no new request is made. In that branch
        // this method never assigns playlist, so it arrives only through PlaylistManagerReceiver.
        final boolean dataMgrLoaded = Audio629674_PlaylistManager.isLoadingOrExpanding(this);
        if (!dataMgrLoaded)
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio629674_track_types, R.array.Audio629674_track_files);
            // An expandable playlist is loaded asynchronously, and playlist stays null until
            // PLAYLIST_LOADED arrives. PLAYLIST_NOT_LOADED starts an expansion instead, which ends
            // with PLAYLIST_EXPANDED.
            if (playlistExpandable)
            {
                needRefreshAction = true;
                long maxAgeMillis = showingTrackInfo || restoringTrackInfo ? 0 : 86400000L; // zero or one day
                loadPlaylistWithMaxAge(maxAgeMillis);
            }
            else
            {
                // Non-expandable: the playlist is built on the spot from the four track string
                // arrays with the stored shuffle and repeat modes, then shown.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio629674/playlist_6";
                Playlist.PlaylistExpander tracks = expander.withResources(this, R.array.Audio629674_track_files, R.array.Audio629674_track_titles, R.array.Audio629674_track_descriptions, R.array.Audio629674_track_types);
                tracks.loadMode = Playlist.LoadMode.AUTOMATIC;
                tracks.shuffleMode = getPlaylistMode();
                tracks.repeatMode = getRepeatMode();
                tracks.ownerClassName = getClass().getName();
                playlist = tracks.build();
                refreshAdapter();
            }
        }
        else
        {
            // After recreation these flags came from the bundle; only a fresh start recomputes
            // them.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio629674_track_types, R.array.Audio629674_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Shows the refresh spinner while an expansion is running. If the menu does not exist
            // yet, showRefreshAction defers it through startProgressWhenReady.
            if (Audio629674_PlaylistManager.isExpanding(this))
            {
                showRefreshAction();
            }
        }

        // The hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display disp = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (disp != null)
        {
            rotation = disp.getRotation();
        }

        // Passing Color.WHITE makes applyToolbarTheme take the accent from the toolbar theme.
        // onToolbarSwatchReady may later apply a palette colour.
        applyToolbarTheme(Color.WHITE);
    }

    /**
     * Binds the player and cache services and registers the four local receivers. Each step is
     * guarded so that a repeated start does not bind or register twice.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        // Refreshed at each start, so a change of player preference made elsewhere is picked up.
        streamType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindPending)
        {
            bindPending = true;
            // BIND_AUTO_CREATE creates the service if it is not running. The result arrives in
            // playerConnection, which clears nothing but sets serviceBound.
            Intent intent = new Intent("com.rentafen.fayrouz.fai_rouz.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.rentafen.fayrouz.fai_rouz.broadcast.STATE_CHANGED");
            filter.addAction("com.rentafen.fayrouz.fai_rouz.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.rentafen.fayrouz.fai_rouz.broadcast.POSITION_CHANGED");
            filter.addAction("com.rentafen.fayrouz.fai_rouz.broadcast.TRACK_CHANGED");
            filter.addAction("com.rentafen.fayrouz.fai_rouz.broadcast.ERROR");
            // A filter category matters only when the sender adds categories; intents with no
            // category still match this filter.
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.rentafen.fayrouz.fai_rouz.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.rentafen.fayrouz.fai_rouz.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
            {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.rentafen.fayrouz.fai_rouz.Audio629674.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.rentafen.fayrouz.fai_rouz.Audio629674.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.rentafen.fayrouz.fai_rouz.Audio629674.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.rentafen.fayrouz.fai_rouz.Audio629674.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.rentafen.fayrouz.fai_rouz.Audio629674.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // The cache file selection happens in cacheConnection once the bind completes.
        if (!cacheBound)
        {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (cacheReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.rentafen.fayrouz.fai_rouz.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.rentafen.fayrouz.fai_rouz.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.rentafen.fayrouz.fai_rouz.AudioCache.broadcast.DELETED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(cacheReceiver, filter);
        }

        // Redraws the controls from whatever service reference is held now; playerConnection
        // redraws them again once the bind completes.
        updateSeekBarAndControls();
    }

    /**
     * Saves the scroll position and player state on every pause, not only on stop.
     */
    @Override
    public void onPause()
    {
        super.onPause();
        saveScrollPosition();
        retainingInstance = false;
    }

    /**
     * Saves an expandable playlist, then cancels the cache check, unbinds both services,
     * unregisters all four receivers and clears cached views.
     */
    @Override
    public void onStop()
    {
        super.onStop();
        // The save goes through the manager service. It is skipped while the manager reports that
        // it is saving or expanding.
        if (playlistExpandable && !Audio629674_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }
        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // bindPending is cleared with serviceBound, so the next onStart binds again.
        if (serviceBound)
        {
            unbindService(playerConnection);
            serviceBound = false;
            bindPending = false;
        }
        if (audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        if (cacheReceiver != null)
        {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        if (cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // Cached views are dropped so they are looked up again later. A null titleView also makes
        // updateSeekBarAndControls rewrite the title.
        titleView = null;
        seekBar = null;
        // Removes the spinner and any deferred spinner request.
        hideRefreshAction();
    }

    /**
     * Saves every track-info and status field under the keys onCreate reads. The info dialog's
     * scroll offset is read from its scroll view at this moment.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);

        // Saved only when non-null, so a missing key means no fetch was under way.
        if (pendingItem != null)
        {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }

        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is saved only while the dialog is shown and its view exists; onCreate
        // otherwise reads 0.
        if (showingTrackInfo && trackInfoView != null)
        {
            View sv = trackInfoView.findViewById(R.id.scrollview);
            if (sv != null)
            {
                trackInfoScrollY = sv.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);

        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * All restoring is done in onCreate instead.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Cancels a running info fetch and drops pendingItem and the service reference; both services
     * were already unbound in onStop.
     */
    @Override
    public void onDestroy()
    {
        if (currentTask != null)
        {
            currentTask.cancel(true);
            currentTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    /**
     * Runs each time a managed dialog is shown. For the info dialog it fills each section from the
     * trackInfo fields and hides empty ones. For the progress dialog it starts the fetch that
     * suits the pending track's kind.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        switch (id)
        {
            case DIALOG_TRACK_INFO:
            {
                // Nothing to fill when the dialog view was never inflated or the shown flag is
                // already cleared.
                if (!showingTrackInfo || trackInfoView == null) break;

                TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleText != null)
                {
                    // The title falls back to track_has_no_title when it is null or empty; the
                    // other sections are hidden instead.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                    {
                        titleText.setText(trackInfoTitle);
                    }
                    else
                    {
                        titleText.setText(R.string.track_has_no_title);
                    }
                }

                // Each optional section is three views shown or hidden together: the heading, the
                // _line view and the text.
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null)
                    {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                    if (artistLine != null) artistLine.setVisibility(View.GONE);
                    if (artistText != null) artistText.setVisibility(View.GONE);
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                    if (albumText != null)
                    {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                    if (albumLine != null) albumLine.setVisibility(View.GONE);
                    if (albumText != null) albumText.setVisibility(View.GONE);
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (yearHeading != null)
                    {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null)
                    {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null)
                    {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                    if (yearLine != null) yearLine.setVisibility(View.GONE);
                    if (yearText != null) yearText.setVisibility(View.GONE);
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null)
                    {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null)
                    {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // The scroll restore is posted so it runs after the new text has been laid
                        // out; scrolling at once could be limited by the old content height.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public final void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                    if (descriptionText != null) descriptionText.setVisibility(View.GONE);
                }
                break;
            }
            case DIALOG_GETTING_TRACK_INFO:
            {
                // The fetch works on pendingItem, which onContextItemSelected set or onCreate
                // restored.
                final AudioItem item = pendingItem;
                // With no pending track, an error runnable is posted instead of starting a fetch.
                if (item == null)
                {
                    if (handler != null)
                    {
                        handler.post(new Audio629674TrackInfoErrorRunnable(this));
                    }
                    break;
                }

                // Live streams get server metadata through StreamInfoTask2. If their URL fails
                // isDifferentFromLastBad, the info dialog opens at once with empty metadata.
                if (item.type.isLiveStream())
                {
                    String url = item.url;
                    if (isDifferentFromLastBad(url))
                    {
                        pendingItem = item;
                        StreamInfoTask2.DownloadListener cb = new Audio629674TrackMetadataListener(this, item);
                        StreamInfoTask2 task = new StreamInfoTask2(cb);
                        currentTask = task;
                        task.execute(url);
                    }
                    else
                    {
                        showTrackInfo(item, ShoutcastMetadata.empty());
                    }
                }
                else
                {
                    // Non-stream tracks report through a TrackInfoCallback. Assets are read by
                    // AssetInfoTask from an opened asset descriptor, and anything else by
                    // StreamInfoTask from its URL.
                    pendingItem = item;
                    TrackInfoCallback cb = new Audio629674TrackInfoLoadListener(this, item);
                    if (item.isAsset())
                    {
                        AssetInfoTask task = new AssetInfoTask(cb);
                        currentTask = task;
                        try
                        {
                            String filePath = item.url;
                            // Assets sit under the playlist folder when it is set. For example,
                            // folder "a" and url "b.mp3" open "a/b.mp3", while a null or empty
                            // folder opens "b.mp3".
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder))
                            {
                                filePath = folder + "/" + filePath;
                            }
                            // openFd throws IOException when the asset is missing or stored
                            // compressed; the catch below then shows the item's own info.
                            AssetFileDescriptor fd = getAssets().openFd(filePath);
                            task.execute(fd);
                        }
                        catch (IOException e)
                        {
                            e.printStackTrace();

                            // Both are cleared first, so the progress dialog's cancel handler
                            // finds no task for this failed fetch.
                            currentTask = null;
                            pendingItem = null;

                            // fall back to the info that the playlist item itself holds
                            if (handler != null)
                            {
                                handler.post(new Audio629674TrackInfoFallback(this, item));
                            }
                        }
                    }
                    else
                    {
                        StreamInfoTask task = new StreamInfoTask(cb);
                        currentTask = task;
                        task.execute(item.url);
                    }
                }
                break;
            }
        }
    }

    /**
     * Builds each managed dialog once. onPrepareDialog refills it on each show, and removeDialog
     * forces a fresh build next time.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;
        switch (id)
        {
            case DIALOG_TRACK_INFO:
            {
                LayoutInflater factory = LayoutInflater.from(this);
                // Inflated without a parent because AlertDialog supplies one. The view is kept so
                // onPrepareDialog and onSaveInstanceState can reach it.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                // OK and cancel both clear showingTrackInfo, so the dialog is no longer saved as
                // open.
                dialog = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            }
            case DIALOG_GETTING_TRACK_INFO:
            {
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling the spinner cancels the fetch and removes the dialog, so the next
                // request builds a new one. When no task is running, cancelling changes nothing
                // here.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface arg0)
                    {
                        if (currentTask != null)
                        {
                            currentTask.cancel(true);
                            currentTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                dialog = progress;
                break;
            }
            default:
            {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    /**
     * Inflates the options menu, then pins or removes share according to showShareIcon. It keeps
     * the refresh item only when needRefreshAction is set, and shows any spinner that was
     * requested before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareIcon)
        {
            // Share is pinned to the toolbar, with its icon set in code.
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // refreshMenuItem is captured again on each menu creation, because an item from an earlier
        // menu no longer belongs to the one on screen.
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
            {
                showRefreshAction();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Each time the menu opens, it checks the submenu items that match the current shuffle and
     * repeat modes.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null)
        {
            SubMenu submenu = shuffleItem.getSubMenu();
            if (submenu != null)
            {
                MenuItem item = null;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    item = submenu.findItem(R.id.shuffle_mode_off);
                }
                else
                {
                    item = submenu.findItem(R.id.shuffle_mode_on);
                }
                if (item != null)
                {
                    item.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null)
        {
            SubMenu submenu = repeatItem.getSubMenu();
            if (submenu != null)
            {
                MenuItem item = null;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Starts at repeat_mode_off in case the switch matches no mode.
                int id = R.id.repeat_mode_off;
                switch (repeatMode)
                {
                    case OFF: id = R.id.repeat_mode_off; break;
                    case ONE_TRACK: id = R.id.repeat_mode_single; break;
                    case ALL_TRACKS: id = R.id.repeat_mode_all; break;
                }
                item = submenu.findItem(id);
                if (item != null)
                {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles the toolbar actions. ret stays false for items not handled here, and those go on to
     * the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();

        boolean ret = false;
        switch (id)
        {
            case R.id.refresh:
            {
                // The scroll position is saved before expanding, so refreshAdapter can return to
                // it once the new playlist arrives.
                saveScrollPosition();
                expandPlaylist();

                // Analytics
                getAnalyticsEventName();
                getActivityTitleForAnalytics();

                ret = true;
                break;
            }
            case R.id.share:
            {
                // Share text comes from the service's now-playing text when the service has a
                // track, adding the URL for remote items. Otherwise it describes this playlist's
                // current track. With neither, it names the app.
                String shareString = "";
                if (audioService != null && audioService.hasTrack())
                {
                    String title = audioService.getNowPlayingText();
                    // The no_track placeholder does not count as a title and is left out.
                    if (title != null
                            && title.length() > 0
                            && !title.equals(getString(R.string.no_track)))
                    {
                        shareString = getString(R.string.listening_to, title);
                    }

                    AudioItem current = audioService.getCurrentItem();
                    // Example: now-playing text T and a remote item with URL U give the
                    // listening_to text for T, a space, then U. With no usable text the result is
                    // U alone.
                    if (current != null && current.isRemote())
                    {
                        if (shareString.length() > 0)
                        {
                            shareString += " ";
                        }
                        shareString += current.url;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    AudioItem current = playlist.getCurrentItem();
                    shareString = buildNowPlayingText(current);
                }

                if (shareString.length() == 0)
                {
                    shareString = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                }

                // A plain ACTION_SEND with text/plain, started without a chooser.
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareString);
                startActivity(sendIntent);

                ret = true;
                break;
            }
            case R.id.repeat_mode_off:
            {
                // The repeat menu items need a playlist; the shuffle items below work without one.
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    ret = true;
                }
                break;
            }
            case R.id.repeat_mode_single:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    ret = true;
                }
                break;
            }
            case R.id.repeat_mode_all:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    ret = true;
                }
                break;
            }
            case R.id.shuffle_mode_off:
            {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.shuffle_mode_on:
            {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.stop:
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                ret = true;
                break;
            }
            case R.id.goto_current_track:
            {
                int msgId = R.string.no_current_track;
                Toast.makeText(this, msgId, Toast.LENGTH_LONG).show();
                ret = true;
                break;
            }
        }
        return ret || super.onOptionsItemSelected(item);
    }

    /**
     * The item id is the track index and the group id is the action, both as set in
     * onCreateTrackContextMenu. Items with id -1 are not ours and go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        final int position = item.getItemId();
        if (position == -1)
        {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        // Track info remembers the track and shows the spinner; onPrepareDialog for that spinner
        // starts the fetch.
        if (groupId == MI_GROUP_TRACK_INFO)
        {
            if (playlist != null)
            {
                AudioItem item2 = playlist.getItem(position);
                if (item2 != null)
                {
                    pendingItem = item2;
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }
            return true;
        }

        switch (groupId)
        {
            // Each sound target first needs the system write-settings grant. Without it the user
            // is asked, and the request stays parked in the pending fields until onActivityResult.
            case MI_GROUP_RINGTONE:
            {
                if (showRingtoneItem)
                {
                    if (canWriteSettings())
                    {
                        setRingtoneWithPermission(RC_SET_RINGTONE, position);
                    }
                    else
                    {
                        requestWriteSettingsPermission(RC_SET_RINGTONE, position);
                    }
                }
                break;
            }
            case MI_GROUP_NOTIFICATION:
            {
                if (showNotificationItem)
                {
                    if (canWriteSettings())
                    {
                        setRingtoneWithPermission(RC_SET_NOTIFICATION_SOUND, position);
                    }
                    else
                    {
                        requestWriteSettingsPermission(RC_SET_NOTIFICATION_SOUND, position);
                    }
                }
                break;
            }
            case MI_GROUP_ALARM:
            {
                if (showAlarmItem)
                {
                    if (canWriteSettings())
                    {
                        setRingtoneWithPermission(RC_SET_ALARM_SOUND, position);
                    }
                    else
                    {
                        requestWriteSettingsPermission(RC_SET_ALARM_SOUND, position);
                    }
                }
                break;
            }
            case MI_GROUP_SHARE:
            {
                if (showShareItem)
                {
                    Intent intent = null;
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null)
                        {
                            String shareString = buildNowPlayingText(audioItem);
                            if (shareString.length() == 0)
                            {
                                shareString = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                            }

                            intent = new Intent();
                            intent.setAction(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareString);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null)
                    {
                        startActivity(intent);
                    }
                }
                break;
            }
            // Plays through the cache. It builds a PLAY intent for this track and playlist and
            // wraps it in a PendingIntent that is handed to the cache service. Live streams and
            // tracks that cannot be cached are skipped.
            case MI_GROUP_PLAY:
            {
                if (playlist != null)
                {
                    AudioItem item2 = playlist.getItem(position);
                    if (item2 != null && item2.isCacheable() && !item2.type.isLiveStream())
                    {
                        // Each PendingIntent gets its own request code from RequestCodes.next().
                        // PendingIntents that differ only in extras count as equal, so separate
                        // codes keep requests for different tracks apart.
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = item2.title;

                        Intent intent = new Intent("com.rentafen.fayrouz.fai_rouz.audio.action.PLAY", null, this, AudioService.class);
                        intent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.TRACK_INDEX", position);
                        intent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null)
                        {
                            intent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        intent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.PLAYLIST_MANAGER_PREFIX", Audio629674_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty())
                        {
                            intent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.TITLE", title);
                        }
                        // A second PendingIntent carries a manager load request for the saved
                        // playlist file.
                        Intent playlistIntent = Audio629674_PlaylistManager.buildLoadIntent(this, "Audio629674_playlist.json");
                        intent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), playlistIntent, 0));

                        PendingIntent intent2 = PendingIntent.getService(this, requestCode, intent, 0);
                        if (intent2 != null)
                        {
                            // Tell the cache service to download the track and play it once it is ready.
                            if (audioCacheService != null)
                            {
                                audioCacheService.download(item2.url, false, true, intent2);
                            }
                            else
                            {
                                // When the cache service is not bound, the same request goes as a
                                // DOWNLOAD intent with the autoplay extras.
                                Intent download = new Intent("com.rentafen.fayrouz.fai_rouz.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                download.putExtra("com.rentafen.fayrouz.fai_rouz.extra.FROM_URI", item2.url);
                                download.putExtra("com.rentafen.fayrouz.fai_rouz.extra.AUTOPLAY", true);
                                download.putExtra("com.rentafen.fayrouz.fai_rouz.extra.AUTOPLAY_INTENT", intent2);
                                startService(download);
                            }

                            // Analytics
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            case MI_GROUP_DOWNLOAD:
            {
                if (playlist != null)
                {
                    AudioItem item2 = playlist.getItem(position);
                    if (item2 != null && item2.isCacheable() && !item2.type.isLiveStream())
                    {
                        // Download without playing: a direct call when the service is bound, or
                        // otherwise a DOWNLOAD intent with AUTOPLAY false.
                        if (audioCacheService == null)
                        {
                            Intent intent = new Intent("com.rentafen.fayrouz.fai_rouz.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.FROM_URI", item2.url);
                            intent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                        else
                        {
                            audioCacheService.startDownload(item2.url);
                        }
                    }
                }
                break;
            }
            case MI_GROUP_CANCEL_DOWNLOAD:
            {
                // Cancelling needs the bound cache service; when it is unbound, nothing happens.
                if (playlist != null && audioCacheService != null)
                {
                    AudioItem item2 = playlist.getItem(position);
                    if (item2 != null)
                    {
                        audioCacheService.cancelDownload(item2.url);
                    }
                }
                break;
            }
            // Both play groups take the same path through playTrackAt.
            case MI_GROUP_PLAY_DIRECT:
            case MI_GROUP_PLAY_CACHED:
            {
                playTrackAt(position);

                // Analytics
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            }
            case MI_GROUP_MARK_AS_PAUSED:
            {
                // Pause and stop act only when this row is the current track of this playlist in
                // the service.
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            }
            case MI_GROUP_MARK_AS_STOPPED:
            {
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            }
            // Marking as new rewinds the track. If this row is the service's current track, the
            // service seeks to 0. Either way the cache's stored progress for the track URL is set
            // to 0 when the cache service is bound. The list is redrawn only when something
            // changed.
            case MI_GROUP_MARK_AS_NEW:
            {
                if (audioService != null && playlist != null)
                {
                    boolean needsUpdate = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);

                        if (audioCacheService != null)
                        {
                            audioCacheService.setProgress(playlist.getUrl(position), 0);
                        }
                        needsUpdate = true;
                    }
                    else if (audioCacheService != null)
                    {
                        audioCacheService.setProgress(playlist.getUrl(position), 0);
                        needsUpdate = true;
                    }
                    if (needsUpdate)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            case MI_GROUP_DELETE:
            {
                if (playlist != null)
                {
                    AudioItem item2 = playlist.getItem(position);
                    if (item2 != null)
                    {
                        // Delete goes as an intent when the cache service is unbound, or as a
                        // direct call otherwise. AudioCacheServiceReceiver, which listens for
                        // DELETED, redraws the list.
                        if (audioCacheService == null)
                        {
                            Intent intent = new Intent("com.rentafen.fayrouz.fai_rouz.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.FROM_URI", item2.url);
                            startService(intent);
                        }
                        else
                        {
                            audioCacheService.deleteFromCache(item2.url);
                        }
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected(item);
        }
        // Every handled group consumes the event, even when a guard skipped the action.
        return true;
    }

    /**
     * Builds "audio_event": the fixed name in lower case plus "_event".
     */
    private static String getAnalyticsEventName()
    {
        String nm = "Audio";
        String ret = nm.toLowerCase() + "_event";
        return ret;
    }

    /**
     * Reloads the ad into the same container that onCreate uses.
     */
    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Sets accentTint and dimTint and recolours every control. Color.WHITE means no palette colour
     * was given: the accent then comes from the toolbar theme's primary colour, or keeps its old
     * value if no theme resolves. dimTint is the theme's inactive shade of that accent.
     */
    private void applyToolbarTheme(int accent)
    {
        if (accent == Color.WHITE)
        {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0)
            {
                accent = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeStyle(this, toolbarTheme));
                accentTint = accent;
            }
        }
        else
        {
            accentTint = accent;
        }

        // dimTint equals the accent itself when no toolbar theme resolves.
        dimTint = accentTint;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0)
        {
            dimTint = ThemeUtils.getInactiveColor(ThemeUtils.getThemeStyle(this, toolbarTheme), accentTint);
        }

        // Play, pause, prev, next and the three text views take the accent. Shuffle and repeat
        // start dimmed, and updateIndicators recolours them by mode.
        ImageView view = (ImageView)findViewById(R.id.play);
        if (view != null)
        {
            view.setColorFilter(accentTint, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView)findViewById(R.id.pause);
        if (view != null)
        {
            view.setColorFilter(accentTint, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null)
        {
            textView.setTextColor(accentTint);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null)
        {
            textView.setTextColor(accentTint);
        }

        view = (ImageView)findViewById(R.id.prev);
        if (view != null)
        {
            view.setColorFilter(accentTint, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView)findViewById(R.id.next);
        if (view != null)
        {
            view.setColorFilter(accentTint, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView)findViewById(R.id.indicator_shuffle);
        if (view != null)
        {
            view.setColorFilter(dimTint, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView)findViewById(R.id.indicator_repeat);
        if (view != null)
        {
            view.setColorFilter(dimTint, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null)
        {
            textView.setTextColor(accentTint);
        }
    }

    /**
     * A named preferences file, shared with any other code that opens the same name. It holds
     * REPEAT_MODE and PLAYLIST_MODE; unlike getPreferences, it is not tied to this activity.
     */
    private SharedPreferences getPreferences2()
    {
        SharedPreferences prefs = getSharedPreferences("com.rentafen.fayrouz.fai_rouz.AudioActivity", Context.MODE_PRIVATE);
        return prefs;
    }

    /**
     * True only when the cache service is bound, the name is non-empty, and the file at the
     * service's cache path exists. CacheCheckTask calls it off the UI thread.
     */
    private boolean isCachedFile(String fileName)
    {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCachePath(fileName)).exists();
    }

    /**
     * The stored preference comes first. The playlist, then the service, then OFF are used only if
     * the preferences object is null.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode ret = loadRepeatPref();
        if (ret == null)
        {
            if (playlist != null)
            {
                ret = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                ret = audioService.getRepeatMode();
            }
            else
            {
                ret = Playlist.RepeatMode.OFF;
            }
        }
        return ret;
    }

    /**
     * Before API 23 (Android 6.0) the permission is granted at install, so this returns true. From
     * API 23 on, the user must allow it on the system settings page.
     */
    private boolean canWriteSettings()
    {
        boolean ret = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            ret = Settings.System.canWrite(this);
        }
        return ret;
    }

    /**
     * Parks the request, then asks in a confirmation dialog. OK opens this app's write-settings
     * page, and the answer comes back through onActivityResult. The negative button or a cancel
     * drops the parked request.
     */
    private void requestWriteSettingsPermission(int requestCode, int index)
    {
        pendingRequestCode = requestCode;
        pendingRingtoneType = index;

        int msgId = R.string.write_settings_permission_request;

        DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener()
        {
            @Override
            public final void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                    {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI opens the settings page for this app only.
                        Uri uri = Uri.parse("package:com.rentafen.fayrouz.fai_rouz");
                        intent.setData(uri);
                        startActivityForResult(intent, RC_REQUEST_WRITE_SETTINGS);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                    {
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                        break;
                    }
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {
            @Override
            public final void onCancel(DialogInterface dialog)
            {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        };
        showConfirmDialog(getString(msgId), okListener, cancelListener);
    }

    /**
     * Hands a newly loaded playlist to the service. A service with no playlist simply receives it;
     * a service on an unrelated playlist is left alone. A service on the same playlist keeps its
     * place: the new instance takes the service's current index and player state.
     */
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if (audioService == null || newPlaylist == null)
        {
            return;
        }

        Playlist servicePlaylist = audioService.getPlaylist();
        // The index is fixed only when the service's playlist is not the same instance as ours;
        // when it is, only the player state is copied.
        if (servicePlaylist != null)
        {
            Playlist.sync();
            if (!servicePlaylist.matches(playlist))
            {
                if (!servicePlaylist.isSamePlaylist(newPlaylist))
                {
                    return;
                }

                // Keep the position of the track that the service is playing.
                int position = servicePlaylist.getCurrentIndex();
                // The service playlist's index is used only if it points at the item that is
                // actually playing. Otherwise the playing item is searched for in the new
                // playlist, first as an item and then by URL. Example: the service index is 3, but
                // the playing item now sits at 5, so the new index becomes 5.
                if (position == -1 || !AudioItem.areSame(servicePlaylist.getItem(position), audioService.getCurrentItem()))
                {
                    AudioItem current = audioService.getCurrentItem();
                    if (current != null)
                    {
                        position = newPlaylist.indexOf(current);
                        if (position == -1)
                        {
                            position = newPlaylist.indexOf(current.url);
                        }
                    }
                    else
                    {
                        position = -1;
                    }
                }
                // -1, or an index outside the new playlist, leaves the new playlist's own current
                // index unchanged.
                if (newPlaylist.isValidIndex(position))
                {
                    newPlaylist.setCurrentIndex(position);
                }
            }
            // Copies the service's playback state, so rows can show it as soon as the adapter
            // redraws.
            newPlaylist.playerState = audioService.getState();
        }
        audioService.setPlaylist(newPlaylist);
        audioService.startIndex = 0;
    }

    /**
     * Hands the playlist to the manager through its static holder rather than through the intent,
     * so the holder is set before the save request starts.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.rentafen.fayrouz.fai_rouz.Audio629674.PlaylistManager.action.SAVE", null, this, Audio629674_PlaylistManager.class);
        intent.putExtra("com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.FILENAME", "Audio629674_playlist.json");
        Audio629674_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Shows pause while this playlist is the one playing and play otherwise; exactly one of the
     * two buttons is visible whenever both exist.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        boolean enabled = playing && isCurrentPlaylistPlaying();
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (enabled)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (enabled)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Redraws the whole player strip. When the service is on this playlist, it sets max, position,
     * both times and the title, starts the poller if playing, and installs the seek listener.
     * Otherwise it resets to the no-track state and redraws the list.
     */
    private void updateSeekBarAndControls()
    {
        // Looked up again on each call, because onStop sets the field to null.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if (audioService != null && isCurrentPlaylistPlaying())
            {
                seekBar.setEnabled(true);
                if (audioService.hasTrack())
                {
                    seekBar.setMax(audioService.getDuration());
                    // The title is rewritten only when no real title is shown, so a status or
                    // error text already on screen is kept.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int audioPos = audioService.getCurrentPosition();
                    if (audioPos != -1)
                    {
                        seekBar.setProgress(audioPos);
                        String text = TimeFormatter.format(audioPos);
                        setCurrentTime(text);
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        String text = "0:00";
                        setCurrentTime(text);
                    }

                    int duration = audioService.getDuration();
                    // A -1 duration shows 0:00.
                    if (duration != -1)
                    {
                        String text = TimeFormatter.format(duration);
                        setTotalTime(text);
                    }
                    else
                    {
                        String text = "0:00";
                        setTotalTime(text);
                    }

                    // Starts the 1 s poller; it keeps rescheduling itself only while playing.
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }

                // Installed on every refresh. Only user drags seek, and only while the service is
                // on this playlist, but the time label follows the drag in both cases.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        if (fromUser && audioService != null)
                        {
                            if (isCurrentPlaylistPlaying())
                            {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar arg0)
                    {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar arg0)
                    {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
                // The no-track state: bar disabled and at 0, play visible, both times 0:00, title
                // set to no_track, blink stopped.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetStatusBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Zeroes the bar and the elapsed time on stop; the total time and title are left to the
     * caller.
     */
    private void resetSeekBar()
    {
        if (seekBar == null)
        {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null)
        {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Records the text in statusText even when the view is missing, so it can still be saved and
     * compared.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;
        if (titleView == null)
        {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null)
        {
            titleView.setText(title);
        }
    }

    /**
     * The view is looked up once and kept; onStop does not clear this one.
     */
    private void setCurrentTime(String time)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTime(String time)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null)
        {
            totalTimeView.setText(time);
        }
    }

    /**
     * Starts the time blink; the blinker runnable toggles the view on each tick.
     */
    private void startBlink()
    {
        if (blinker != null)
        {
            blinker.start();
        }
    }

    /**
     * Stops blinking and makes the time visible. It does nothing if the time view was never looked
     * up.
     */
    private void resetStatusBlink()
    {
        if (blinker != null && currentTimeView != null)
        {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Redraws both indicators from getPlaylistMode and getRepeatMode, so stored preferences decide
     * the icons.
     */
    private void updateIndicators()
    {
        updateShuffleIndicator(getPlaylistMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * True only for primary external storage mounted read-write; MEDIA_MOUNTED_READ_ONLY counts as
     * not mounted.
     */
    private static boolean isExternalStorageMounted()
    {
        boolean ret = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        return ret;
    }

    /**
     * Applies the mode to the service and the playlist, redraws the icon, stores it in the shared
     * preferences file, and toasts msg when it is non-empty. Menu choices pass null so no toast
     * appears.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);

        // Stored with commit, so the next getRepeatMode call reads the new value.
        SharedPreferences prefs = getPreferences2();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0)
        {
            showToast(msg);
        }
    }

    /**
     * OFF shows the plain icon dimmed. ONE_TRACK uses the repeat-one icon and ALL_TRACKS the plain
     * icon, both in the accent tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null)
        {
            switch (repeatMode)
            {
                case OFF:
                {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(dimTint, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK:
                {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(accentTint, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS:
                {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(accentTint, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                }
                default:
                {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(dimTint, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Sets the mode on this playlist and on the service's playlist. Turning shuffle on reshuffles
     * ours, and reshuffles the service's only when its order differs from ours, so a shared
     * instance is not shuffled twice.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String msg)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        Playlist playlist2 = audioService != null ? audioService.getPlaylist() : null;
        if (playlist2 != null)
        {
            playlist2.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                // After our shuffle, the same instance, or one already in the same order, has the
                // same order and is left as is.
                boolean sameTracks = playlist != null && playlist2.hasSameOrder(playlist);
                if (!sameTracks)
                {
                    playlist2.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getPreferences2();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0)
        {
            showToast(msg);
        }
    }

    /**
     * SEQUENTIAL resets the icon and dims it. SHUFFLE only retints the current icon with the
     * accent.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (imageButton != null)
        {
            int tint;
            switch (shuffleMode)
            {
                case SEQUENTIAL:
                {
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    tint = dimTint;
                    break;
                }
                case SHUFFLE:
                {
                    tint = accentTint;
                    break;
                }
                default:
                {
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(dimTint, android.graphics.PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            imageButton.setColorFilter(tint, android.graphics.PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The stored preference comes first. The playlist, then the service, then SEQUENTIAL are used
     * only if the preferences object is null.
     */
    private Playlist.ShuffleMode getPlaylistMode()
    {
        Playlist.ShuffleMode ret = loadPlaylistModePref();
        if (ret == null)
        {
            if (playlist != null)
            {
                ret = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                ret = audioService.getShuffleMode();
            }
            else
            {
                ret = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return ret;
    }

    /**
     * Returns OFF when nothing is stored, and null only if the preferences object is null.
     */
    private Playlist.RepeatMode loadRepeatPref()
    {
        SharedPreferences prefs = getPreferences2();
        // Enum valueOf throws IllegalArgumentException if the stored name is not a RepeatMode
        // constant.
        Playlist.RepeatMode repeat = prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
        return repeat;
    }

    private Playlist.ShuffleMode loadPlaylistModePref()
    {
        SharedPreferences prefs = getPreferences2();
        Playlist.ShuffleMode mode = prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
        return mode;
    }

    /**
     * True for a non-null URL that differs from lastBadHtml. A null URL counts as not different,
     * so a live stream without a URL opens with empty metadata.
     */
    private boolean isDifferentFromLastBad(String html)
    {
        boolean ret = html != null && !html.equals(lastBadHtml);
        return ret;
    }

    /**
     * Ignores null or empty messages, and otherwise shows the text in the shared Toast.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Puts the refresh icon back by removing the spinner view, and cancels any deferred spinner
     * request.
     */
    private void hideRefreshAction()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        startProgressWhenReady = false;
    }

    /**
     * With a menu item, puts an indeterminate ProgressBar in its place. Without one, sets
     * startProgressWhenReady so onCreateOptionsMenu shows it later.
     */
    private void showRefreshAction()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.setActionView(refreshMenuItem, new ProgressBar(this));
            startProgressWhenReady = false;
        }
        else
        {
            startProgressWhenReady = true;
        }
    }

    /**
     * The OK and Cancel buttons share okClickListener, which tells them apart by its which
     * argument. Back or a touch outside goes to cancelListener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener okClickListener, DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, okClickListener).setNegativeButton(android.R.string.cancel, okClickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Maps a RingtoneManager type to its display name for messages; any other type throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType)
    {
        int id;
        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE :
                id = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        String name = getString(id);
        return name;
    }

    /**
     * Marks the index as current. If the adapter has an item there and the service is known, it
     * gives the service this playlist and starts PLAY at that index. It then binds again if the
     * connection was dropped, or otherwise redraws the controls at once.
     */
    private void playTrackAt(int index)
    {
        final Playlist playlist2 = playlist;
        if (playlist2 != null)
        {
            playlist2.setCurrentIndex(index);
        }

        // The item is read from the adapter, so an index the adapter does not hold starts nothing.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.TRACK_INDEX", index);
            startService(intent);
            // A null titleView makes the next redraw show the new track's title.
            titleView = null;
            // The bind reuses the play intent. The controls redraw when playerConnection fires.
            if (!serviceBound)
            {
                bindPending = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                updateSeekBarAndControls();
            }
        }
    }

    /**
     * Asks the manager service to load the saved JSON playlist, passing the allowed age in
     * milliseconds. PlaylistManagerReceiver handles both the loaded and the not-loaded reply.
     */
    private void loadPlaylistWithMaxAge(long maxAgeInMillis)
    {
        Intent intent = new Intent("com.rentafen.fayrouz.fai_rouz.Audio629674.PlaylistManager.action.LOAD", null, this, Audio629674_PlaylistManager.class);
        intent.putExtra("com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.FILENAME", "Audio629674_playlist.json");
        intent.putExtra("com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMillis);
        startService(intent);
    }

    /**
     * Builds a base playlist from the path and current modes and places it in the manager's static
     * holder. The resource arrays go by id in the intent, and the manager is asked to expand them
     * and save the result. The spinner stays until PLAYLIST_EXPANDED or ERROR_EXPANDING.
     */
    private void expandPlaylist()
    {
        Context context = getApplicationContext();
        Intent intent = new Intent("com.rentafen.fayrouz.fai_rouz.Audio629674.PlaylistManager.action.EXPAND", null, context, Audio629674_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio629674/playlist_6";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio629674_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.FILES_RES_ID", R.array.Audio629674_track_files);
        intent.putExtra("com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio629674_track_titles);
        intent.putExtra("com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio629674_track_descriptions);
        intent.putExtra("com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio629674_track_types);
        intent.putExtra("com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.FILENAME", "Audio629674_playlist.json");
        intent.putExtra("com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshAction();
    }

    /**
     * Checks in order that storage is mounted, a playlist exists, the index is valid, the track is
     * not a live stream, and, for ringtones, a phone radio exists. The first failure is toasted;
     * otherwise the item, folder and type go to SetRingtoneService.
     */
    private void setRingtoneOfType(int index, int ringtoneType)
    {
        if (!isExternalStorageMounted())
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        Playlist playlist2 = playlist;
        if (playlist2 == null)
        {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item = null;
        if (playlist2.isValidIndex(index))
        {
            item = playlist2.getItem(index);
        }
        if (item == null)
        {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        if (item.type.isLiveStream())
        {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }
        // Only the ringtone needs a phone radio; notification and alarm sounds pass this check.
        if (!isPhoneAvailable() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
        {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.rentafen.fayrouz.fai_rouz.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.rentafen.fayrouz.fai_rouz.SetRingtoneService.AUDIO_FOLDER", playlist2.folder);
        intent.putExtra("com.rentafen.fayrouz.fai_rouz.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(intent);
    }

    /**
     * Builds share text. It is the title plus a bracketed, comma-separated list of whichever of
     * artist, album and year exist, followed by the URL for remote items. Without a title it is
     * the URL alone, or empty. The result always passes through listening_to.
     */
    private String buildNowPlayingText(AudioItem current)
    {
        String shareString = "";
        if (current != null)
        {
            String str1 = current.title;
            if (str1 != null && str1.length() > 0)
            {
                String artist = current.artist;
                String album = current.album;
                String year = current.year;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYear = year != null && year.length() > 0;

                // Example: title "Blue", artist "A", no album, year "1970" gives "Blue (A, 1970)".
                // With no details the title stays bare.
                if (haveArtist || haveAlbum || haveYear)
                {
                    String details = str1 + " (";

                    if (haveArtist)
                    {
                        details += artist;
                        if (haveAlbum)
                        {
                            details += ", " + album;
                        }
                        if (haveYear)
                        {
                            details += ", " + year;
                        }
                    }
                    else if (haveAlbum)
                    {
                        details += album;
                        if (haveYear)
                        {
                            details += ", " + year;
                        }
                    }
                    else if (haveYear)
                    {
                        details += year;
                    }
                    str1 = details + ")";
                }

                // Remote items add their URL after a space; local items share the text only.
                if (current.isRemote())
                {
                    shareString = (str1.length() > 0 ? str1 + " " : str1) + current.url;
                }
                else
                {
                    shareString = str1;
                }
            }
            else
            {
                String str2 = current.url;
                if (str2 != null && str2.length() > 0)
                {
                    shareString = current.url;
                }
            }
        }
        shareString = getString(R.string.listening_to, shareString);
        return shareString;
    }

    /**
     * The second gate is storage write permission. If it is granted, the sound is set now and the
     * parked request is cleared. If not, permission is requested, with an explanation dialog first
     * when the platform says one should be shown. The answer comes back in
     * onRequestPermissionsResult under the same code.
     */
    private void setRingtoneWithPermission(int requestCode, int position)
    {
        pendingRequestCode = requestCode;
        // Parked first, because the permission answer arrives later in a separate callback.
        pendingRingtoneType = position;

        int permission = ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permission != PackageManager.PERMISSION_GRANTED)
        {
            // The explanation dialog's OK requests the permission with the parked code; the
            // negative button or a cancel drops the request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                ActivityCompat.requestPermissions(
                                    Audio629674.this,
                                    new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                    pendingRequestCode
                                );
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                            {
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;
                            }
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                };

                int messageId = R.string.file_save_permission_request;
                String message = getString(messageId);
                showConfirmDialog(message, okListener, cancelListener);
            }
            else
            {
                // No explanation is due, so the system prompt is shown directly.
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        }
        else
        {
            switch (requestCode)
            {
                case RC_SET_RINGTONE:
                {
                    setRingtoneOfType(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case RC_SET_NOTIFICATION_SOUND:
                {
                    setRingtoneOfType(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case RC_SET_ALARM_SOUND:
                {
                    setRingtoneOfType(position, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            pendingRequestCode = -1;
            pendingRingtoneType = -1;
        }
    }

    /**
     * Completes a parked sound request when the first result is a grant, using the parked track
     * index. The pending fields are cleared afterwards whatever the outcome. An empty result
     * array, as when the request is interrupted, sets nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        switch (requestCode)
        {
            case RC_SET_RINGTONE :
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtoneOfType(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case RC_SET_NOTIFICATION_SOUND:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtoneOfType(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case RC_SET_ALARM_SOUND:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtoneOfType(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    /**
     * False only when the telephony service reports PHONE_TYPE_NONE, as on devices without a phone
     * radio. If no telephony service is returned, the device counts as having a phone.
     */
    private boolean isPhoneAvailable()
    {
        boolean ret = true;
        TelephonyManager mgr = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (mgr != null)
        {
            int phoneType = mgr.getPhoneType();
            if (phoneType == TelephonyManager.PHONE_TYPE_NONE)
            {
                ret = false;
            }
        }
        return ret;
    }

    /**
     * Marks that the activity is being kept for a configuration change. No extra object is
     * retained beyond what the superclass returns.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * When a stopped screen with an expandable playlist comes back, it refreshes ads and reads the
     * manager's status again. EXPANDED runs the expansion again, and SAVED reloads the file with
     * the one-day limit.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdManager.refresh();
            PlaylistStatus status = Audio629674_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                long maxAgeInMillis = 86400000; // one day
                loadPlaylistWithMaxAge(maxAgeInMillis);
            }
        }
    }

    /**
     * Fills the dialog fields from a track and its stream metadata. Artist, album and year are
     * always cleared, and the description always comes from the item.
     */
    private void fillTrackInfo(AudioItem item, ShoutcastMetadata metaData)
    {
        String shoutcast;
        // Metadata counts as empty when it is null or the very object ShoutcastMetadata.empty()
        // returns; in that case only the title and description are shown.
        if (metaData != null && metaData != ShoutcastMetadata.empty())
        {
            String lineSeparator = System.getProperty("line.separator");
            trackInfoTitle = metaData.getSongTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + metaData.getSongTitle()
                    : item.title;
            // Any non-zero status reads as online. Each line is a formatted resource string,
            // joined by the platform line separator.
            shoutcast =
                    getString(metaData.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator +
                            getString(R.string.metadata_current_listeners, metaData.currentListeners, metaData.uniqueListeners) + lineSeparator +
                            getString(R.string.metadata_peak_listeners, metaData.peakListeners) + lineSeparator +
                            getString(R.string.metadata_max_listeners, metaData.maxListeners) + lineSeparator +
                            getString(R.string.metadata_bitrate, metaData.bitrate);
        }
        else
        {
            trackInfoTitle = item.title;
            shoutcast = "";
        }

        trackInfoShoutcast = shoutcast;
        // Set to empty rather than null, so onPrepareDialog hides these sections.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Receives fetch results. It clears the fetch state at once, then on the main thread replaces
     * the spinner with the info dialog, scrolled to the top.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastMetadata metaData)

    {
        // Cleared before posting, so cancelling the spinner in the meantime finds no task to
        // cancel.
        currentTask = null;
        pendingItem = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    fillTrackInfo(item, metaData);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isDifferentFromLastBad(item.url);
                }
            });
        }
    }

    /**
     * Checks cache records against files on disk and against playback state in the background,
     * then reports whether any record changed so the list is redrawn on the UI thread.
     */
    final class CacheCheckTask extends AsyncTask
    {
        /**
         * Must be set before execute; doInBackground dereferences it without a null check.
         */
        Audio629674 activity;

        @Override
        protected final Object doInBackground(Object[] none)
        {
            boolean required = false;
            if (activity.playlist != null && activity.audioCacheService != null)
            {
                // Storage availability and the download allowance are read once per run.
                boolean ok = NetworkUtils.isStorageAvailable();
                boolean autoDownload = NetworkUtils.isDownloadAllowed();

                if (activity.audioService != null)
                {
                    boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service is on another playlist, AudioItem.empty() is used as the
                    // playing track, so no row counts as current.
                    AudioItem playable = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); ++i)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String source = item.url;
                            boolean isCurrentTrack = item.isSameTrack(playable);
                            if (activity.audioCacheService.contains(source))
                            {
                                CacheItem entry = activity.audioCacheService.getItem(source);
                                // The downloaded flag and the DOWNLOADED state are matched against
                                // the file. A flagged entry whose file is gone is unflagged. An
                                // unflagged entry in DOWNLOADED state is flagged if its file
                                // exists, or reset to NONE if not.
                                if (entry.downloaded)
                                {
                                    if (!(ok && activity.isCachedFile(entry.fileName)))
                                    {
                                        activity.audioCacheService.setDownloaded(source, false);
                                        required = true;
                                    }
                                }
                                else if (entry.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if (ok && activity.isCachedFile(entry.fileName))
                                    {
                                        activity.audioCacheService.setDownloaded(source, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setState(source, CacheItem.CacheState.NONE);
                                    }
                                    required = true;
                                }

                                CacheItem.CacheState state = entry.state;
                                // QUEUED entries start downloading when downloads are allowed. A
                                // PLAYING or STREAMING mark on any row other than the current
                                // track of this playlist is turned into STOPPED.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED)
                                {
                                    if (item.isCacheable() && !item.type.isLiveStream())
                                    {
                                        activity.audioCacheService.startDownload(item.url);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!isCurrentPlaylist || !isCurrentTrack))
                                {
                                    activity.audioCacheService.setState(source, CacheItem.CacheState.STOPPED);
                                    required = true;
                                }
                            }
                            // The current track's state is then written from the service:
                            // STREAMING or PLAYING while playing, PAUSED when paused, and
                            // unchanged when stopped.
                            if (isCurrentPlaylist && isCurrentTrack)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    CacheItem.CacheState state2 = activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                                    activity.audioCacheService.setState(source, state2);
                                    required = true;
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.audioCacheService.setState(source, CacheItem.CacheState.PAUSED);
                                    required = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without a service only the file checks run; playback states are left alone.
                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); ++i)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String source = item.url;
                            if (activity.audioCacheService.contains(source))
                            {
                                CacheItem entry = activity.audioCacheService.getItem(source);
                                if (entry.downloaded)
                                {
                                    if (!(ok && activity.isCachedFile(entry.fileName)))
                                    {
                                        activity.audioCacheService.setDownloaded(source, false);
                                        required = true;
                                    }
                                }
                                else if (entry.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if (ok && activity.isCachedFile(entry.fileName))
                                    {
                                        activity.audioCacheService.setDownloaded(source, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setState(source, CacheItem.CacheState.NONE);
                                    }
                                    required = true;
                                }
                            }
                        }
                    }
                }
            }
            // The boolean result tells onPostExecute whether any record changed.
            return required;
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            // Unboxed without a null check; doInBackground returns a Boolean on every path.
            Boolean needDataSetChanged = (Boolean)result;
            if (!isCancelled() && needDataSetChanged && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled()
        {
        }
    }

    /**
     * Attaches or updates the adapter with the current playlist and restores the saved scroll
     * position. It then uses any pending auto-play in the same way playerConnection does. Without
     * a service, the pending flags are left for the connection.
     */
    private void refreshAdapter()
    {
        if (recyclerView == null)
        {
            return;
        }

        if (recyclerView.getAdapter() == null)
        {
            // The activity serves as the context and as both listener interfaces; the row layout
            // belongs to this screen.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio629674));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }
        restoreScrollPosition();

        // Auto-play here follows the same rule as in playerConnection: only when the service is
        // stopped, or paused on a different playlist.
        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                boolean servicePlaylistIsOurPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !servicePlaylistIsOurPlaylist))
                {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else
            {
                if (!autoPlayPending)
                {
                    return;
                }
                boolean servicePlaylistIsOurPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !servicePlaylistIsOurPlaylist))
                {
                    playTrackAt(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Copies service broadcasts into the controls, but only while the service's playlist is this
     * screen's. Every row is redrawn after each state change.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!isCurrentPlaylistPlaying())
            {
                return; // ignore it if it's not our playlist
            }

            if ("com.rentafen.fayrouz.fai_rouz.broadcast.STATE_CHANGED".equals(action))
            {
                String stateName = intent.getStringExtra("com.rentafen.fayrouz.fai_rouz.extra.STATE");
                intent.getIntExtra("com.rentafen.fayrouz.fai_rouz.extra.PLAYER_TYPE", 0);
                // valueOf throws if the STATE extra is missing or is not a PlaybackState name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state)
                {
                    case Preparing:
                    {
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        resetStatusBlink();
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    }
                    // On stop the title is set to empty rather than to no_track, unless no_track
                    // is already shown.
                    case Stopped:
                    {
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        resetStatusBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;
                    }
                    case Playing:
                    {
                        updateSeekBarAndControls();
                        updatePlayPauseButtons(true);
                        resetStatusBlink();
                        break;
                    }
                    // Paused blinks the elapsed time; Playing and Preparing stop the blink.
                    case Paused:
                    {
                        updatePlayPauseButtons(false);
                        startBlink();
                        break;
                    }
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.rentafen.fayrouz.fai_rouz.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // The position defaults to 0 when the extra is absent.
                    int position = intent.getIntExtra("com.rentafen.fayrouz.fai_rouz.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            }
            else if ("com.rentafen.fayrouz.fai_rouz.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlayingText = intent.getStringExtra("com.rentafen.fayrouz.fai_rouz.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track. Text that arrives while the service is stopped and a
                // real title is on screen becomes an empty title.
                if (nowPlayingText == null || nowPlayingText.length() == 0)
                {
                    nowPlayingText = getString(R.string.no_track);
                }
                else
                {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)))
                    {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            }
            else if ("com.rentafen.fayrouz.fai_rouz.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.rentafen.fayrouz.fai_rouz.broadcast.ERROR".equals(action))
            {
                // Errors replace the title line; a missing message changes nothing.
                String msg = intent.getStringExtra("com.rentafen.fayrouz.fai_rouz.extra.ERROR_MESSAGE");
                if (msg != null)
                {
                    setTrackTitle(msg);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.rentafen.fayrouz.fai_rouz.SetRingtoneService.RINGTONE_SET".equals(action))
            {

            }
            else if ("com.rentafen.fayrouz.fai_rouz.SetRingtoneService.ERROR".equals(action))
            {

            }
        }
    }

    /**
     * Any cache broadcast (status change, downloaded or deleted) redraws every row; the intent
     * itself is not read.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.notifyDataSetChanged();
            }
        }

    }

    /**
     * Applies the manager's results. A loaded or expanded playlist replaces this screen's, takes
     * the stored modes, is synced to the service and shown. A failed load starts an expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.rentafen.fayrouz.fai_rouz.Audio629674.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before the playlist is replaced: was the service following the old
                // playlist, or holding none? Example: a service with no playlist gives true, and a
                // null service gives false.
                boolean isCurrentPlaylist = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))
                {
                    isCurrentPlaylist = false;
                }

                // Modes are read before the swap, so the preference value, or the old playlist's
                // value, carries over to the new instance.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist loaded = Audio629674_PlaylistManager.getCurrentPlaylist();
                if (loaded != null)
                {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshAdapter();
                    updateIndicators();

                    // The loaded playlist is saved back straight away through the manager's static
                    // holder.
                    savePlaylist();
                    if (isCurrentPlaylist)
                    {
                        // audioService cannot be null here, because isCurrentPlaylist is false
                        // whenever it is.
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBarAndControls();
                    if (audioService != null && isCurrentPlaylistPlaying()
                            && audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        startBlink();
                    }
                }
            }
            else if ("com.rentafen.fayrouz.fai_rouz.Audio629674.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // PLAYLIST_NOT_LOADED starts an expansion from the resource arrays, which ends in
                // PLAYLIST_EXPANDED.
                expandPlaylist();
            }
            else if ("com.rentafen.fayrouz.fai_rouz.Audio629674.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean isCurrentPlaylist = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))
                {
                    isCurrentPlaylist = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist expanded = Audio629674_PlaylistManager.getCurrentPlaylist();
                if (expanded != null)
                {
                    playlist = expanded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshAdapter();
                    updateIndicators();

                    if (isCurrentPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The spinner is hidden even when the manager had no playlist to hand over.
                hideRefreshAction();
            }
            else if ("com.rentafen.fayrouz.fai_rouz.Audio629674.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {

            }
            else if ("com.rentafen.fayrouz.fai_rouz.Audio629674.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusName = intent.getStringExtra("com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.STATUS");
                if (statusName != null)
                {
                    // valueOf throws on an unknown status name. Only ERROR_EXPANDING needs
                    // handling here, and it stops the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status)
                    {
                        case ERROR_EXPANDING:
                        {
                            hideRefreshAction();
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Palette callback. A non-white background colours the music-control strip to match the
     * toolbar. The foreground colour becomes the accent, and white falls back to the theme as in
     * onCreate.
     */
    @Override
    protected void onToolbarSwatchReady(int bgColor, int fgColor)
    {
        if (bgColor != Color.WHITE)
        {
            toolbarColor = bgColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null)
            {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(fgColor);
    }
}
