/*
 * Playlist screen that lists tracks, shows a transport bar and a track info dialog, and drives
 * playback through a bound AudioService and downloads through a bound AudioCacheService. The
 * playlist is either built from resource arrays or loaded and expanded by
 * Audio629712_PlaylistManager, whose local broadcasts replace the playlist field. It is then
 * reconciled by playlist id with whatever the service already holds. Service broadcasts update the
 * controls only while the service plays this playlist. Showing dialog 3 starts a background track
 * lookup whose callbacks swap in dialog 2. Ringtone actions carry their request code and track
 * index in pending fields across the permission steps.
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
 * The activity handles row taps and row context menus itself, so it is passed to PlaylistAdapter
 * in updateRecyclerList alongside the playlist and the row layout.
 */
public class Audio629712 extends AndromoActivity implements View.OnClickListener,
  PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener {
    private static final String ACTIVITY_TYPE = "Audio";
    /**
     * The playlist manager loads this file in loadPlaylist, saves it in savePlaylist, and writes
     * it after an expansion that asks for saving. The same name goes into the load intent that
     * case 11 wraps in a PendingIntent.
     */
    private static final String PLAYLIST_FILENAME = "Audio629712_playlist.json";
    /**
     * When the cache service connects, METADATA_CACHE_FILENAME is passed to selectCache first and
     * this name to mergeCache second.
     */
    private static final String CACHE_FILENAME = "Audio629712_cache.dat";
    private static final String METADATA_CACHE_FILENAME = "audio_cache.dat";
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
    /**
     * These codes travel through pendingPermissionRequest and come back in
     * onRequestPermissionsResult, where 1, 2 and 3 map to ringtone, notification and alarm. They
     * have the same values as the context menu groups 1 to 3 that start each request.
     */
    private static final int REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE = 1;
    private static final int REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION = 2;
    private static final int REQUEST_WRITE_EXTERNAL_STORAGE_ALARM = 3;
    /**
     * Kept apart from the permission request codes 1 to 3 so onActivityResult and
     * onRequestPermissionsResult cannot confuse them.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    /**
     * Context menu group ids. onContextItemSelected switches on the group, and the item id carries
     * the track index. Group 6 does not collide with 1 to 4, nor with the plain numbers 11 to 19
     * used for the download and playback entries.
     */
    private static final int MENU_CTX_RINGTONE = 1;
    private static final int MENU_CTX_NOTIFICATION = 2;
    private static final int MENU_CTX_ALARM = 3;
    private static final int MENU_CTX_SHARE = 4;
    private static final int MENU_CTX_TRACK_INFO = 6;
    private static boolean enabled = true;
    /**
     * Static, so one helper serves every instance. isParentReachable passes it this activity and
     * the "material" key.
     */
    private static AndromoActivity.ActivityHelper reachabilityChecker = new AndromoActivity.ActivityHelper();
    /**
     * Assigned in onCreate before anything reads it. Adapter look-ups throughout the class
     * dereference it without a null check.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private boolean retainingConfiguration;
    private AudioServiceReceiver audioServiceReceiver;
    private LocalBroadcastManager localBroadcastManager;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * Vertical offset of the info dialog's scrollview. onSaveInstanceState stores it, onCreate
     * restores it, onPrepareDialog reapplies it with a posted scrollTo, and every new info display
     * resets it to 0.
     */
    int trackInfoScrollY;
    /**
     * -1 until onCreate resolves it through AppInfo. The share actions use it to fall back to the
     * app name when the share text comes out empty.
     */
    int appNameResId;
    private int toolbarColor;
    /**
     * Backing values for dialog 2. onPrepareDialog hides each section whose value is null or
     * empty, and all six values survive rotation through the instance bundle.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * The item whose info is being looked up. It is set when the track info entry is chosen and
     * cleared when the lookup ends or is cancelled. onSaveInstanceState saves it under
     * GettingTrackInfo, so a rotation mid-lookup restarts the lookup.
     */
    AudioItem trackInfoItem;
    /**
     * The running lookup, kept so that cancelling dialog 3 or destroying the activity can call
     * cancel(true) on it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * volatile so that a value written on one thread is seen by isNewHtml and onSaveInstanceState
     * when they read it on another.
     */
    volatile String lastBadHtml;
    private MenuItem refreshMenuItem;
    private boolean startProgressWhenReady;
    /**
     * True for expandable playlists. onCreateOptionsMenu keeps the refresh item only when this is
     * set, and it is saved across rotation.
     */
    private boolean needRefreshAction;
    /**
     * True while dialog 2 should be on screen. The dialog's OK button and cancel clear it. It is
     * saved across rotation, and onPrepareDialog fills the views only while it is set.
     */
    boolean showingTrackInfo;
    /**
     * Root of dialog 2's inflated layout. It is created in onCreateDialog and read by
     * onPrepareDialog and onSaveInstanceState. It stays null until dialog 2 has been created once.
     */
    private View trackInfoView;
    private Playlist playlist;
    private PlaylistLoader pendingLoader;
    private CacheSyncTask cacheSyncTask;
    /**
     * -1 means nothing is pending. Both fields are set together before any permission prompt and
     * reset together on every outcome, so they always describe the same request.
     */
    private int pendingPermissionRequest;
    private int pendingTrackIndex;
    /**
     * True when the resource arrays describe a playlist the manager must expand. It decides
     * whether the playlist is loaded asynchronously, saved on stop and refreshed on restart.
     */
    private boolean playlistExpandable;
    /**
     * True only on a fresh launch that did not come from the playback notification. It is consumed
     * once both the service and the playlist are available, in onServiceConnected or
     * updateRecyclerList.
     */
    private boolean shouldAutoPlay;
    private PlayerType playerType;
    /**
     * Cached view look-ups. titleView and seekBar are set to null in onStop, and titleView also
     * when a track starts, so the next use looks them up again.
     */
    private TextView titleView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Last text put into the title view. It lets updatePlaybackUi and the Stopped case tell
     * whether the title still shows no_track, and it is saved in the bundle.
     */
    private String statusText;
    private Toast toast;
    /**
     * Control tints. The active tint is for buttons and enabled modes, the inactive one for modes
     * that are off. applyToolbarTint sets both, deriving inactive from active.
     */
    private int activeTint;
    private int inactiveTint;
    /**
     * serviceBound runs from onServiceConnected until disconnect or unbind. serviceBinding is set
     * when a bind is requested, so onStart does not issue a second bind before the first connects.
     */
    private boolean cacheServiceBound;
    private boolean serviceBound;
    private boolean serviceBinding;
    /**
     * Gate the matching context menu entries and their actions. Each starts true in the
     * constructor.
     */
    private boolean ringtoneMenuEnabled;
    private boolean notificationMenuEnabled;
    private boolean alarmMenuEnabled;
    private boolean shareMenuEnabled;
    private boolean shareActionVisible;
    /**
     * The visibility the blink runnable applies on its next tick. The runnable flips it after
     * every tick.
     */
    private boolean blinkVisible;
    /**
     * Created with the no-argument constructor, so it is tied to the looper of the thread
     * constructing the activity. showTrackInfo uses it to move lookup results onto that thread.
     */
    private final Handler handler;
    private int displayRotation;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1. It takes precedence over
     * shouldAutoPlay and is reset to -1 once acted on.
     */
    private int autoPlayTrack;
    private ServiceConnection audioServiceConnection;
    private ServiceConnection cacheServiceConnection;
    private BlinkController blinkController;
    private Runnable progressUpdater;

    /**
     * Fields start in their no-data states: -1 for the pending request, track index, rotation and
     * auto-play track, and the stream player type. The two service connections and the blink and
     * progress runnables are created once here and reused for every bind and post during the
     * activity's life.
     */
    public Audio629712() {
        this.appNameResId = -1;
        this.pendingPermissionRequest = -1;
        this.pendingTrackIndex = -1;
        this.playerType = PlayerType.STREAM;
        this.toast = null;
        // Overwritten by applyToolbarTint, which onCreate calls.
        this.activeTint = -536870913;
        this.inactiveTint = -536870913;
        this.serviceBound = false;
        this.serviceBinding = false;
        this.ringtoneMenuEnabled = true;
        this.notificationMenuEnabled = true;
        this.alarmMenuEnabled = true;
        this.shareMenuEnabled = true;
        this.shareActionVisible = true;
        this.blinkVisible = false;
        this.handler = new Handler();
        this.displayRotation = -1;
        this.autoPlayTrack = -1;
        // The binder's serviceRef is dereferenced with no null check on the binder or the
        // reference. audioService may still be null afterwards, so every use below checks it
        // again.
        this.audioServiceConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
                // The binder must be a ServiceBinder, or the cast throws ClassCastException.
                audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
                serviceBound = true;
                // The controls are refreshed from the newly bound service before any playlist is
                // handed over. The reconciliation below can replace the playlist object the
                // activity holds.
                updatePlaybackUi();
                // A service already paused on this playlist starts the blinking time label at
                // once, as the Paused broadcast case does.
                if (audioService != null && isPlayingCurrentPlaylist()
                  && audioService.getState() == AudioService.PlaybackState.Paused) {
                    startBlinking();
                }
                if (playlist != null && audioService != null) {
                    final Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist != null && servicePlaylist.size() != 0) {
                        // If the service already holds a non-empty playlist with the same id, the
                        // activity adopts the service's instance, so both sides share one object
                        // and one current index. A playlist with a different id is left alone, so
                        // whatever the service is playing from another screen keeps playing.
                        if (playlist.isSamePlaylist(servicePlaylist)) {
                            playlist = servicePlaylist;
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                    } else {
                        // If the service has no playlist yet, it is given the activity's playlist
                        // without auto-start, so binding alone never starts playback.
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                    }
                    // An explicit AutoPlayTrack index from the launching intent takes precedence
                    // over the generic first-track auto-play. Both flags are cleared so a later
                    // rebind does not play again. As in updateRecyclerList, either starts only when
                    // the service is stopped, or paused on a different playlist.
                    if (autoPlayTrack >= 0) {
                        if (audioService.isStopped()
                          || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()))) {
                            playTrackAt(autoPlayTrack);
                        }
                        autoPlayTrack = -1;
                        shouldAutoPlay = false;
                    } else if (shouldAutoPlay) {
                        if (audioService.isStopped()
                          || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()))) {
                            playTrackAt(0);
                        }
                        shouldAutoPlay = false;
                    }
                }
                // Mode icons are redrawn once the service is bound, because getShuffleMode and
                // getRepeatMode can fall back to the service's modes.
                updateModeIcons();
            }

            @Override
            public final void onServiceDisconnected(final ComponentName componentName) {
                serviceBound = false;
            }
        };
        this.cacheServiceConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
                // Same binder contract as the audio connection: the cast requires a ServiceBinder.
                audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
                cacheServiceBound = true;
                // The calls run in a fixed order: selectCache with the shared metadata file, then
                // mergeCache with this screen's own cache file.
                audioCacheService.selectCache(METADATA_CACHE_FILENAME);
                audioCacheService.mergeCache(CACHE_FILENAME);
            }

            @Override
            public final void onServiceDisconnected(final ComponentName componentName) {
                cacheServiceBound = false;
                pendingLoader = null;
            }
        };
        // Toggles the current time label while playback is paused.
        this.blinkController = new BlinkController(new Runnable() {
            @Override
            public final void run() {
                // Nothing happens until the time label has been looked up, which the first
                // setCurrentTimeText does.
                if (currentTimeView != null) {
                    final TextView view = Audio629712.this.currentTimeView;
                    int visibility;
                    if (Audio629712.this.blinkVisible) {
                        visibility = View.VISIBLE;
                    } else {
                        visibility = View.INVISIBLE;
                    }
                    view.setVisibility(visibility);
                    // blinkVisible starts false, so the first tick hides the label, the second
                    // shows it, and so on until stopBlinking forces it visible.
                    Audio629712.this.blinkVisible = !Audio629712.this.blinkVisible;
                }
            }
        });
        // Polls the service position once a second. The chain stops by itself as soon as
        // isPlaying() is false.
        this.progressUpdater = new Runnable() {
            @Override
            public final void run() {
                // The chain ends silently once onStop sets seekBar to null or the service
                // reference is gone, because nothing reposts the runnable then.
                if (audioService != null && seekBar != null) {
                    final int position = audioService.getCurrentPosition();
                    String currentTimeText;
                    // -1 means the service has no position to report. The label then reads 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        currentTimeText = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(position);
                        currentTimeText = "0:00";
                    }
                    setCurrentTimeText(currentTimeText);
                    if (audioService.isPlaying()) {
                        // postDelayed on the seek bar runs the next tick on the UI thread one
                        // second later. updatePlaybackUi starts the chain, and the Playing
                        // broadcast restarts it.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        };
    }

    /**
     * Builds "title (artist, album, year)", leaving out any empty parts. For example, title "T",
     * artist "A" and year "1970" give "T (A, 1970)". Remote items get the URI appended after a
     * space.
     */
    private String buildNowPlayingText(final AudioItem audioItem) {
        String text = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                final String artist = audioItem.artist;
                final String album = audioItem.album;
                final String year = audioItem.year;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;
                // The bracket is added only when at least one of artist, album and year is
                // non-empty. Otherwise the plain title is used.
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    // Parts are joined in the order artist, album, year with ", " between them,
                    // and the first part present has no comma before it. For example, artist "A"
                    // and album "B" with no year give "T (A, B)", and year "1970" alone gives "T
                    // (1970)".
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasAlbum) {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasYear) {
                        details = details + year;
                    }
                    title = details + ")";
                }
                // The result always goes through the listening_to format. A null item or empty
                // title and URI still yields that string around an empty text.
                if (audioItem.isRemote()) {
                    // The title is non-empty in this branch, so the URI always follows a single
                    // space. For example, title "T" and URI "u" give "T u".
                    text = (title.length() > 0 ? title + " " : title) + audioItem.url;
                } else {
                    text = title;
                }
            } else {
                // With no title, the URI alone is used, and only if it is non-empty.
                final String uri = audioItem.url;
                if (uri != null && uri.length() > 0) {
                    text = audioItem.url;
                }
            }
        }
        return this.getString(R.string.listening_to, text);
    }

    /**
     * The pending request and track are stored before any prompt, because the permission result
     * arrives later in onRequestPermissionsResult and is read from these fields. They are reset to
     * -1 on every exit path so a stale request cannot run later.
     */
    private void ensureStoragePermission(final int pendingPermissionRequest, final int pendingTrackIndex) {
        this.pendingPermissionRequest = pendingPermissionRequest;
        this.pendingTrackIndex = pendingTrackIndex;
        // Without the permission, a rationale dialog comes first when the system says one is due,
        // and its OK button makes the request. Otherwise the request is made directly. Either way
        // the method returns, and the work resumes in onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        switch (which) {
                            // Any other button, like a cancel, drops the pending request.
                            case DialogInterface.BUTTON_POSITIVE: {
                                // The request code is read from the field, not the parameter, so
                                // it is whatever was pending when OK is pressed.
                                ActivityCompat.requestPermissions(Audio629712.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, Audio629712.this.pendingPermissionRequest);
                                return;
                            }
                            default: {
                                Audio629712.this.pendingPermissionRequest = -1;
                                Audio629712.this.pendingTrackIndex = -1;
                                return;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Audio629712.this.pendingPermissionRequest = -1;
                        Audio629712.this.pendingTrackIndex = -1;
                    }
                });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, pendingPermissionRequest);
            return;
        }
        // Request codes 1, 2 and 3 map to ringtone types 1, 2 and 4, the values getTypeLabel
        // accepts. Any other code does nothing.
        switch (pendingPermissionRequest) {
            case 1: {
                this.startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            }
            case 2: {
                this.startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }
            case 3: {
                this.startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                break;
            }
            default:
                break;
        }
        // Reached only when the permission was already granted, after the switch has started or
        // declined the ringtone work. No result callback will come to clear the fields.
        this.pendingPermissionRequest = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Asks the playlist manager service to load PLAYLIST_FILENAME and passes maxAge as
     * MAX_AGE_MILLISECS. onCreate passes 0 when track info is being restored and 86 400 000
     * otherwise, and onRestart passes 86 400 000. The outcome arrives as a PlaylistManagerReceiver
     * broadcast.
     */
    private void loadPlaylist(final long maxAge) {
        final Intent intent = new Intent("com.rentafen.fayrouz.fai_rouz.Audio629712.PlaylistManager.action.LOAD", null, this, Audio629712_PlaylistManager.class);
        intent.putExtra("com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        this.startService(intent);
    }

    /**
     * Shoutcast metadata replaces the artist, album and year sections. Those three fields are
     * blanked so onPrepareDialog hides them.
     */
    private void setTrackInfo(final AudioItem item, final ShoutcastMetadata metadata) {
        String shoutcastText;
        // The metadata is compared by reference with ShoutcastMetadata.empty(), and that value
        // takes the no-metadata branch.
        if (metadata != null && metadata != ShoutcastMetadata.empty()) {
            final String property = System.getProperty("line.separator");
            // A non-empty song title is appended below the item title after two line separators,
            // for example "Station", a blank line, then "Song".
            this.trackTitle = metadata.getSongTitle().length() > 0 ? item.title + property + property + metadata.getSongTitle() : item.title;
            // Five lines, each from a string resource, separated by the platform line separator.
            // They are online or offline status (any non-zero status counts as online), current
            // and unique listeners, peak listeners, max listeners and bitrate.
            shoutcastText = new StringBuilder()
                    .append(this.getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(property)
                    .append(this.getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)).append(property)
                    .append(this.getString(R.string.metadata_peak_listeners, metadata.peakListeners)).append(property)
                    .append(this.getString(R.string.metadata_max_listeners, metadata.maxListeners)).append(property)
                    .append(this.getString(R.string.metadata_bitrate, metadata.bitrate)).toString();
        } else {
            this.trackTitle = item.title;
            shoutcastText = "";
        }
        this.trackShoutcast = shoutcastText;
        this.trackArtist = "";
        this.trackAlbum = "";
        this.trackYear = "";
        // The description always comes from the item, so it shows for live streams with or without
        // metadata.
        this.trackDescription = item.description;
    }

    /**
     * Clears the lookup state and then swaps the progress dialog (3) for the info dialog (2) on
     * the handler's thread. Listener callbacks may arrive on another thread.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastMetadata shoutcastMetadata) {
        // The task and pending item are cleared on the calling thread before the post. From then
        // on, onSaveInstanceState no longer saves a lookup in progress.
        this.trackInfoTask = null;
        this.trackInfoItem = null;
        // The handler is final and set in the constructor, so the post always happens in practice.
        // Without it nothing would be shown.
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    setTrackInfo(item, shoutcastMetadata);
                    // The scroll is reset before showDialog, so onPrepareDialog's posted scrollTo
                    // moves the new text to the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.url);
                }
            });
        }
    }

    /**
     * SHUFFLE keeps whatever drawable is already set and only switches to the active tint.
     */
    private void updateShuffleIcon(final Playlist.ShuffleMode shuffleMode) {
        final ImageButton button = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            // A null mode makes this switch throw NullPointerException. Any unmatched mode resets
            // both drawable and tint to the inactive look.
            switch (shuffleMode) {
                case SEQUENTIAL: {
                    button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = this.inactiveTint;
                    break;
                }
                case SHUFFLE: {
                    color = this.activeTint;
                    break;
                }
                default: {
                    button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(this.inactiveTint, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The mode goes onto both the activity's playlist and the service's playlist, which may be
     * different objects.
     */
    private void setPlaylistMode(final Playlist.ShuffleMode shuffleMode, final String text) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // SHUFFLE reshuffles the activity's playlist on every call, even if it was already
                // shuffled.
                this.playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // The service's playlist is reshuffled only when sameShuffleOrder reports a mismatch
            // with the activity's order. With no activity playlist it is always reshuffled.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
              && (this.playlist != null ? !servicePlaylist.hasSameOrder(this.playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        // The icon, the saved preference and the toast follow the playlist changes. The options
        // menu passes null text, so it changes the mode without a toast.
        this.updateShuffleIcon(shuffleMode);
        final SharedPreferences playerPreferences = this.getPlayerPreferences();
        if (playerPreferences != null) {
            final SharedPreferences.Editor edit = playerPreferences.edit();
            if (edit != null) {
                edit.putString(PREF_PLAYLIST_MODE, shuffleMode.name());
                // commit() writes synchronously, so getShuffleMode reads the new value immediately
                // afterwards.
                edit.commit();
            }
        }
        if (text != null && text.length() > 0) {
            this.showToast(text);
        }
    }

    /**
     * Draws the repeat indicator. OFF uses the plain icon in the inactive tint. ONE_TRACK uses the
     * repeat-one icon and ALL_TRACKS the plain icon, both in the active tint.
     */
    private void updateRepeatIcon(final Playlist.RepeatMode repeatMode) {
        final ImageView imageView = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            int color;
            switch (repeatMode) {
                case OFF: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = this.inactiveTint;
                    break;
                }
                case ONE_TRACK: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = this.activeTint;
                    break;
                }
                case ALL_TRACKS: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    // The colorPrimary filter set here is replaced by the active-tint filter
                    // applied after the switch.
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = this.activeTint;
                    break;
                }
                default: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.inactiveTint, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a repeat mode to the service first, then to the activity's playlist. It redraws the
     * icon, commits the mode name under REPEAT_MODE, and shows the text only when it is non-empty.
     * Unlike shuffle, the service's mode goes through the service itself and not through its
     * playlist.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String text) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        this.updateRepeatIcon(repeatMode);
        final SharedPreferences playerPreferences = this.getPlayerPreferences();
        if (playerPreferences != null) {
            final SharedPreferences.Editor edit = playerPreferences.edit();
            if (edit != null) {
                edit.putString(PREF_REPEAT_MODE, repeatMode.name());
                edit.commit();
            }
        }
        if (text != null && text.length() > 0) {
            this.showToast(text);
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument.
     * Dismissing the dialog with back or outside touch calls the cancel listener instead.
     */
    private void showConfirmDialog(final String message, final DialogInterface.OnClickListener onClickListener,
      final DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener)
          .setNegativeButton(android.R.string.cancel, onClickListener)
          .setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Exactly one of play and pause is visible at a time. Pause shows only when playing is true
     * and the service holds this activity's playlist, so playback from another screen leaves the
     * play button showing.
     */
    private void updatePlayPauseButtons(final boolean playing) {
        final boolean showPause;
        if (playing && this.isPlayingCurrentPlaylist()) {
            showPause = true;
        } else {
            showPause = false;
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * False when the cache service is not bound or the name is empty. Otherwise the file's
     * existence decides.
     */
    private boolean isCachedFileAvailable(final String fileName) {
        return this.audioCacheService != null && fileName != null && fileName.length() > 0
          && new File(this.audioCacheService.getCachePath(fileName)).exists();
    }

    /**
     * False for a null URI or one equal to lastBadHtml. A null lastBadHtml never matches a
     * non-null URI, so every lookup counts as new until something is stored.
     */
    private boolean isNewHtml(final String s) {
        return s != null && !s.equals(this.lastBadHtml);
    }

    /**
     * Sends the user to the system screen for this package's write-settings access. The answer
     * comes back in onActivityResult with REQUEST_WRITE_SETTINGS.
     */
    private void requestWriteSettingsPermission(final int pendingPermissionRequest, final int pendingTrackIndex) {
        this.pendingPermissionRequest = pendingPermissionRequest;
        this.pendingTrackIndex = pendingTrackIndex;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(final DialogInterface dialogInterface, final int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        // The data URI names this application's package, so the settings screen
                        // opens on this app's entry.
                        intent.setData(Uri.parse("package:com.rentafen.fayrouz.fai_rouz"));
                        Audio629712.this.startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        return;
                    }
                    default: {
                        // Declining here, like cancelling below, clears the pending request, so
                        // nothing is left for onActivityResult to resume.
                        Audio629712.this.pendingPermissionRequest = -1;
                        Audio629712.this.pendingTrackIndex = -1;
                        return;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(final DialogInterface dialogInterface) {
                Audio629712.this.pendingPermissionRequest = -1;
                Audio629712.this.pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Hands a freshly loaded playlist to the service while keeping the service's current track and
     * playback state. With a null service or a null new playlist it does nothing.
     */
    private void syncServicePlaylist(final Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            final Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                // If the service's playlist is not the activity's playlist, the new one is only
                // handed over when its id matches. A playlist with another id returns early and
                // the service keeps its own.
                Playlist.sync();
                if (!servicePlaylist.matches(this.playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's current index is trusted only if the item at that index is the
                    // item actually playing. Otherwise the playing item is searched in the new
                    // list, first by item equality and then by URI. For example, a reloaded list
                    // where the track moved from slot 2 to slot 5 gets current index 5.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        final AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOf(currentItem.url);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // If the playing track is not found (index -1), the new playlist keeps its own
                    // current index.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copying the playback state keeps saveListPosition and the list rows consistent
                // with what the service is doing. This step also runs when the playlists already
                // matched.
                newPlaylist.playerState = this.audioService.getState();
            }
            // Reached when the service had no playlist, when the playlists already matched, and
            // after a same-id reconciliation. In each case the new object replaces the service's
            // playlist.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startIndex = 0;
        }
    }

    /**
     * A single Toast is reused, so a new message replaces the one showing instead of queuing
     * behind it.
     */
    private void showToast(final String text) {
        if (text != null && text.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(text);
                this.toast.show();
            }
        }
    }

    /**
     * -1 means no color was supplied, so the primary text color of the toolbar theme is used.
     * activeTint must be set before inactiveTint, which is derived from it as the theme's
     * secondary color.
     */
    private void applyToolbarTint(int textColor) {
        // If the theme has no toolbar_theme attribute, activeTint keeps its previous value, which
        // on the first call is the constructor's default.
        if (textColor == -1) {
            final int themeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeRes != 0) {
                textColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeStyle(this, themeRes));
                this.activeTint = textColor;
            }
        } else {
            this.activeTint = textColor;
        }
        this.inactiveTint = this.activeTint;
        final int themeRes2 = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeRes2 != 0) {
            this.inactiveTint = ThemeUtils.getInactiveColor(ThemeUtils.getThemeStyle(this, themeRes2), this.activeTint);
        }
        // Play, pause, prev, next, the title and both time labels take the active tint.
        final ImageView imageView = (ImageView) this.findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
        }
        final ImageView imageView2 = (ImageView) this.findViewById(R.id.pause);
        if (imageView2 != null) {
            imageView2.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
        }
        final TextView textView = (TextView) this.findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.activeTint);
        }
        final TextView textView2 = (TextView) this.findViewById(R.id.time_current);
        if (textView2 != null) {
            textView2.setTextColor(this.activeTint);
        }
        final ImageView imageView3 = (ImageView) this.findViewById(R.id.prev);
        if (imageView3 != null) {
            imageView3.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
        }
        final ImageView imageView4 = (ImageView) this.findViewById(R.id.next);
        if (imageView4 != null) {
            imageView4.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
        }
        final ImageView imageView5 = (ImageView) this.findViewById(R.id.indicator_shuffle);
        // Shuffle and repeat start in the inactive tint. updateShuffleIcon and updateRepeatIcon
        // re-tint them for the active modes.
        if (imageView5 != null) {
            imageView5.setColorFilter(this.inactiveTint, PorterDuff.Mode.SRC_IN);
        }
        final ImageView imageView6 = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (imageView6 != null) {
            imageView6.setColorFilter(this.inactiveTint, PorterDuff.Mode.SRC_IN);
        }
        final TextView textView3 = (TextView) this.findViewById(R.id.time_total);
        if (textView3 != null) {
            textView3.setTextColor(this.activeTint);
        }
    }

    /**
     * The checks run in order: storage mounted, playlist present, valid index, not a live stream,
     * and for type 1 a phone radio. Each failure shows its own toast.
     */
    private void startSetRingtone(final int trackIndex, final int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (this.playlist != null) {
                AudioItem audioItem;
                if (this.playlist.isValidIndex(trackIndex)) {
                    audioItem = this.playlist.getItem(trackIndex);
                } else {
                    audioItem = null;
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        // getTypeLabel throws for any type other than 1, 2 or 4, so only
                        // RingtoneManager's ringtone, notification and alarm constants may reach
                        // this method.
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!this.hasCellularPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The item, the playlist's folder and the type go to SetRingtoneService. Its
                    // result comes back as a RINGTONE_SET or ERROR broadcast to
                    // SetRingtoneReceiver.
                    final Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.rentafen.fayrouz.fai_rouz.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.rentafen.fayrouz.fai_rouz.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("com.rentafen.fayrouz.fai_rouz.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    this.startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    /**
     * The label is looked up on first use. If the layout has no time_total view, the text is
     * dropped without error.
     */
    private void setTotalTimeText(final String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    /**
     * The playlist's current index is moved even when nothing is then played, for example when no
     * adapter item exists at that index.
     */
    private void playTrackAt(final int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        // The adapter decides whether the index names a real row. A null adapter or a null item at
        // that index plays nothing, and neither does an unbound service.
        final PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        if ((adapter != null ? (AudioItem) adapter.getItem(index) : null) != null && this.audioService != null) {
            // The activity's playlist replaces the service's on every play, so playing from this
            // screen takes the service over from any other screen.
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startIndex = 0;
            this.audioService.setAutoPlay(false);
            final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            // TRACK_INDEX tells the service which entry to play. Tapping row 3, for example, sends
            // 3.
            intent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.TRACK_INDEX", index);
            this.startService(intent);
            // Clearing titleView makes updatePlaybackUi replace the status text with the service's
            // now-playing text.
            this.titleView = null;
            // When not yet bound, the UI refresh is left to onServiceConnected.
            if (!this.serviceBound) {
                this.serviceBinding = true;
                // Binding with the play intent creates the service if needed. onServiceConnected
                // then refreshes the controls once the connection arrives.
                this.bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            this.updatePlaybackUi();
        }
    }

    private void setCurrentTimeText(final String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    /**
     * For example, "Audio" gives "audio_event".
     */
    private static String getAnalyticsEventName() {
        return ACTIVITY_TYPE.toLowerCase() + "_event";
    }

    /**
     * Only types 1, 2 and 4 are valid. Anything else throws IllegalArgumentException.
     */
    private String getTypeLabel(final int type) {
        int stringId = 0;
        switch (type) {
            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
            case RingtoneManager.TYPE_RINGTONE: {
                stringId = R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                stringId = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                stringId = R.string.alarm_sound;
                break;
            }
        }
        return this.getString(stringId);
    }

    /**
     * statusText is stored even when no title view exists yet, so updatePlaybackUi and
     * onSaveInstanceState still see the latest text.
     */
    private void setStatusText(final String text) {
        this.statusText = text;
        if (this.titleView == null) {
            this.titleView = (TextView) this.findViewById(R.id.track_title);
        }
        if (this.titleView != null) {
            this.titleView.setText(text);
        }
    }

    /**
     * The manager is handed a playlist with this id but no tracks, and builds the tracks from the
     * resource array IDs in the extras. SAVE_AFTER_EXPANDING makes it write PLAYLIST_FILENAME
     * afterwards.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.rentafen.fayrouz.fai_rouz.Audio629712.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio629712_PlaylistManager.class);
        final Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        // This is the same path as the synchronous build in onCreate, which keeps the rebuilt
        // playlist's id equal.
        playlistExpander.path = "Audio629712/playlist_43";
        playlistExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
        // The modes come from the saved preferences, so a rebuilt playlist keeps the user's
        // shuffle and repeat choices.
        playlistExpander.shuffleMode = this.getShuffleMode();
        playlistExpander.repeatMode = this.getRepeatMode();
        playlistExpander.ownerClassName = this.getClass().getName();
        Audio629712_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        intent.putExtra("com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.FILES_RES_ID", R.array.Audio629712_track_files);
        intent.putExtra("com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio629712_track_titles);
        intent.putExtra("com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio629712_track_descriptions);
        intent.putExtra("com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio629712_track_types);
        intent.putExtra("com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        // The spinner stops on PLAYLIST_EXPANDED, or on an ERROR broadcast whose status is
        // ERROR_EXPANDING.
        this.startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist, then restores the
     * saved scroll position.
     */
    private void updateRecyclerList() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio629712));
        } else {
            final PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(this.playlist);
            }
        }
        // The scroll position is restored every time the list is rebound, from the listIndex saved
        // in onPause or before a refresh.
        this.restoreListPosition();
        if (this.playlist != null && this.audioService != null) {
            // Auto-play only starts if the service is stopped, or paused on a different playlist,
            // so it never interrupts this playlist's paused or running track. autoPlayTrack is
            // consumed whether or not it played.
            if (this.autoPlayTrack >= 0) {
                final boolean sameId = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !sameId)) {
                    this.playTrackAt(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            } else if (this.shouldAutoPlay) {
                final boolean sameId = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !sameId)) {
                    this.playTrackAt(0);
                }
            } else {
                // With nothing to auto-play, shouldAutoPlay is left as it is. With no service yet,
                // both flags survive for onServiceConnected.
                return;
            }
            this.shouldAutoPlay = false;
        }
    }

    /**
     * Player modes live in a shared preferences file separate from the activity-private one used
     * for the list position.
     */
    private SharedPreferences getPlayerPreferences() {
        return this.getSharedPreferences("com.rentafen.fayrouz.fai_rouz.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Falls back to the playlist, then the service, then OFF. The saved value always has a
     * default, so the fallbacks are reached only when the preferences object is null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = this.getSavedRepeatMode();
        if (repeatMode == null) {
            if (this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                repeatMode = this.audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same fallback chain as getRepeatMode: saved preference, then the playlist, then the service,
     * then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = this.getSavedShuffleMode();
        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private Playlist.RepeatMode getSavedRepeatMode() {
        final SharedPreferences playerPreferences = this.getPlayerPreferences();
        Playlist.RepeatMode valueOf = null;
        if (playerPreferences != null) {
            // A stored name that is not a RepeatMode constant makes valueOf throw
            // IllegalArgumentException.
            valueOf = Playlist.RepeatMode.valueOf(playerPreferences.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        }
        return valueOf;
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {
        final SharedPreferences playerPreferences = this.getPlayerPreferences();
        Playlist.ShuffleMode valueOf = null;
        if (playerPreferences != null) {
            // A stored name that is not a ShuffleMode constant makes valueOf throw
            // IllegalArgumentException.
            valueOf = Playlist.ShuffleMode.valueOf(playerPreferences.getString(PREF_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return valueOf;
    }

    /**
     * Scrolls to the saved listIndex, or to row 0 when none was saved. Without a layout manager
     * nothing happens.
     */
    private void restoreListPosition() {
        final SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            final int position = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(position);
            }
        }
    }

    /**
     * When no row is fully visible, NO_POSITION is stored as 0. The playlist state and index are
     * saved next to the position.
     */
    private void saveListPosition() {
        if (this.layoutManager != null) {
            int findFirstCompletelyVisibleItemPosition = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (findFirstCompletelyVisibleItemPosition == RecyclerView.NO_POSITION) {
                findFirstCompletelyVisibleItemPosition = 0;
            }
            final SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                final SharedPreferences.Editor edit = preferences.edit();
                if (edit != null) {
                    edit.putInt("listIndex", findFirstCompletelyVisibleItemPosition);
                    if (this.playlist != null) {
                        edit.putString("playerState", this.playlist.playerState.name());
                        edit.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * Returns the seek bar and the current time label to zero. The Stopped broadcast uses it.
     */
    private void resetSeekBar() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        this.setCurrentTimeText("0:00");
    }

    /**
     * True only when a service is bound, this activity has a playlist, and the service's playlist
     * is the same playlist by isSamePlaylist. Most controls, and every service broadcast, are
     * gated on it.
     */
    private boolean isPlayingCurrentPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * Before API 23 no runtime permission exists for system settings, so this returns true.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    /**
     * A missing TelephonyManager counts as having a phone.
     */
    private boolean hasCellularPhone() {
        final TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void startBlinking() {
        if (this.blinkController != null) {
            this.blinkController.start();
        }
    }

    /**
     * "mounted" is the value of Environment.MEDIA_MOUNTED. Read-only or missing storage fails the
     * check.
     */
    private static boolean isExternalStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * Until the options menu exists, refreshMenuItem is null. The request is remembered in
     * startProgressWhenReady and replayed by onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.setActionView(this.refreshMenuItem, new ProgressBar(this));
            this.startProgressWhenReady = false;
        } else {
            this.startProgressWhenReady = true;
        }
    }

    /**
     * The deferred request is cleared too, so a later onCreateOptionsMenu does not restart the
     * spinner.
     */
    private void stopRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.setActionView(this.refreshMenuItem, null);
        }
        this.startProgressWhenReady = false;
    }

    /**
     * seekBar is looked up again on every call, because onStop nulls it.
     */
    private void updatePlaybackUi() {
        this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            // The seek bar is enabled only while the service plays this activity's playlist. In
            // any other case the controls are reset to 0:00 and no_track.
            if (this.audioService != null && this.isPlayingCurrentPlaylist()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.hasTrack()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The status text is replaced by the service's now-playing text only if it is
                    // missing or still shows no_track, so an error message or a custom status is
                    // not overwritten.
                    if (this.titleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                        this.setStatusText(this.audioService.getNowPlayingText());
                    }
                    final int position = this.audioService.getCurrentPosition();
                    String currentTimeText;
                    // A position of -1 (no position available) is shown as 0:00.
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        currentTimeText = TimeFormatter.format(position);
                    } else {
                        this.seekBar.setProgress(0);
                        currentTimeText = "0:00";
                    }
                    this.setCurrentTimeText(currentTimeText);
                    final int duration = this.audioService.getDuration();
                    this.setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    // The progress updater is only scheduled while playing, and it reschedules
                    // itself once a second.
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                // A new listener is set on every refresh and replaces the previous one, so only
                // one is ever attached.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
                        // Only user drags seek. Programmatic setProgress calls from the updater do
                        // not feed back into the service. Dragging while another playlist plays
                        // only changes the label.
                        if (fromUser && Audio629712.this.audioService != null) {
                            if (Audio629712.this.isPlayingCurrentPlaylist()) {
                                Audio629712.this.audioService.seekTo(progress);
                            }
                            Audio629712.this.setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(final SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(final SeekBar seekBar) {
                    }
                });
                // Play and pause follow the service's live playing flag once the seek bar is set
                // up.
                this.updatePlayPauseButtons(this.audioService.isPlaying());
                return;
            }
            this.seekBar.setEnabled(false);
            this.seekBar.setProgress(0);
            this.updatePlayPauseButtons(false);
            this.setCurrentTimeText("0:00");
            this.setTotalTimeText("0:00");
            this.setStatusText(this.getString(R.string.no_track));
            this.stopBlinking();
            // After the controls are reset, the rows are redrawn against the same playlist.
            final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * The playlist is handed over through the static setter before the service starts, because the
     * SAVE intent carries only the file name.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("com.rentafen.fayrouz.fai_rouz.Audio629712.PlaylistManager.action.SAVE", null, this, Audio629712_PlaylistManager.class);
        intent.putExtra("com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio629712_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * Redraws both indicators from the current modes, which are read from preferences first.
     */
    private void updateModeIcons() {
        this.updateShuffleIcon(this.getShuffleMode());
        this.updateRepeatIcon(this.getRepeatMode());
    }

    /**
     * stopBlinking only acts when the label exists, and it always leaves the label visible.
     */
    private void stopBlinking() {
        if (this.blinkController != null && this.currentTimeView != null) {
            this.blinkController.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public final void onTrackClick(final int index) {
        // Negative indexes, such as a row that is no longer positioned, are ignored.
        if (index < 0) {
            return;
        }
        this.playTrackAt(index);
        getAnalyticsEventName();
        this.getActivityTitleForAnalytics();
    }

    /**
     * Builds the long-press menu for row n. Every entry uses n as its item id, and
     * onContextItemSelected reads it back as the track index. An invalid n or a missing playlist
     * adds no entries at all.
     */
    @Override
    public final void onCreateTrackContextMenu(final ContextMenu contextMenu, final int n) {
        if (this.playlist != null && this.playlist.isValidIndex(n)) {
            final AudioItem audioItem = this.playlist.getItem(n);
            if (audioItem != null) {
                contextMenu.setHeaderTitle(audioItem.title);
                // Track info is offered only when an item exists at n. Otherwise the header falls
                // back to a generic title.
                contextMenu.add(MENU_CTX_TRACK_INFO, n, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry is offered only on devices that have a phone radio.
            if (this.ringtoneMenuEnabled && this.hasCellularPhone()) {
                contextMenu.add(MENU_CTX_RINGTONE, n, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationMenuEnabled) {
                contextMenu.add(MENU_CTX_NOTIFICATION, n, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmMenuEnabled) {
                contextMenu.add(MENU_CTX_ALARM, n, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareMenuEnabled) {
                contextMenu.add(MENU_CTX_SHARE, n, 0, R.string.audio_context_menu_share);
            }
            // Cacheable items get download (12), cancel download (13) and delete from cache (19)
            // entries.
            if (audioItem != null && audioItem.isCacheable()) {
                contextMenu.add(12, n, 0, R.string.audio_context_menu_download);
                contextMenu.add(13, n, 0, R.string.audio_context_menu_cancel_download);
                contextMenu.add(19, n, 0, R.string.audio_context_menu_delete_from_cache);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio629712_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return ACTIVITY_TYPE;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return reachabilityChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Only REQUEST_WRITE_SETTINGS is handled here, and super is called afterwards for every
     * request code, that one included.
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (this.canWriteSettings()) {
                // Continues to the storage permission step only if a ringtone request was pending
                // when the system settings screen was opened. If write access was refused, the
                // request is dropped.
                if (this.pendingPermissionRequest != -1 && this.pendingTrackIndex != -1) {
                    this.ensureStoragePermission(this.pendingPermissionRequest, this.pendingTrackIndex);
                }
            } else {
                this.pendingPermissionRequest = -1;
                this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches taps on the transport bar and the mode indicators by view id. A null view is
     * ignored.
     */
    @Override
    public void onClick(final View view) {
        if (view != null) {
            final int id = view.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    // Play hands the activity's playlist to the service and sends a play intent
                    // for the playlist's current index. With no service bound, the tap does
                    // nothing.
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startIndex = 0;
                    final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    // With no playlist, track index 0 is sent.
                    intent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.TRACK_INDEX", (this.playlist != null) ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.PLAYER_TYPE", 0);
                    this.startService(intent);
                    getAnalyticsEventName();
                    this.getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    // Pause and stop go to the service even when it is playing another screen's
                    // playlist.
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // When the service is on another playlist, prev and next only move this playlist's
                // cursor and redraw the rows. Nothing plays.
                if (this.isPlayingCurrentPlaylist()) {
                    this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (this.isPlayingCurrentPlaylist()) {
                    this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                    final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // The next mode is chosen from the saved preference, so each tap toggles between
                // SEQUENTIAL and SHUFFLE and shows the matching toast.
                if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                } else {
                    this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Each tap cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
                final Playlist.RepeatMode repeatMode = this.getRepeatMode();
                switch (repeatMode) {
                    case OFF: {
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                    }
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        // The item id carries the track index (onCreateTrackContextMenu adds items with id n). -1
        // goes to the superclass.
        final int itemId = menuItem.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        final int groupId = menuItem.getGroupId();
        // Track info stores the item and opens dialog 3. Preparing dialog 3 then starts the
        // lookup.
        if (groupId == MENU_CTX_TRACK_INFO) {
            if (this.playlist != null) {
                final AudioItem audioItem = this.playlist.getItem(itemId);
                if (audioItem != null) {
                    this.trackInfoItem = audioItem;
                    this.showDialog(3);
                }
            }
            return true;
        }
        switch (groupId) {
            case 1: {
                if (this.ringtoneMenuEnabled) {
                    // If write-settings access is missing, the request goes through the settings
                    // screen first. onActivityResult then resumes it with the same code and index.
                    if (this.canWriteSettings()) {
                        this.ensureStoragePermission(REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE, itemId);
                    } else {
                        this.requestWriteSettingsPermission(REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE, itemId);
                    }
                }
                break;
            }
            case 2: {
                if (this.notificationMenuEnabled) {
                    if (this.canWriteSettings()) {
                        this.ensureStoragePermission(REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION, itemId);
                    } else {
                        this.requestWriteSettingsPermission(REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION, itemId);
                    }
                }
                break;
            }
            case 3: {
                if (this.alarmMenuEnabled) {
                    if (this.canWriteSettings()) {
                        this.ensureStoragePermission(REQUEST_WRITE_EXTERNAL_STORAGE_ALARM, itemId);
                    } else {
                        this.requestWriteSettingsPermission(REQUEST_WRITE_EXTERNAL_STORAGE_ALARM, itemId);
                    }
                }
                break;
            }
            case 4: {
                if (this.shareMenuEnabled) {
                    Intent intent = null;
                    if (this.playlist != null) {
                        final AudioItem audioItem = this.playlist.getItem(itemId);
                        if (audioItem != null) {
                            final String text = this.buildNowPlayingText(audioItem);
                            final String shareText = text.length() == 0
                              ? this.getString(R.string.listening_to, AppInfo.getAppName(this, this.appNameResId)) : text;
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        this.startActivity(intent);
                    }
                }
                break;
            }
            // Downloads a cacheable, non-live item and has it played when the download ends. Other
            // items are ignored without a toast.
            case 11: {
                if (this.playlist != null) {
                    final AudioItem audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        // The play and load PendingIntents get distinct request codes from
                        // RequestCodes.next(), so Android does not treat them as one PendingIntent
                        // and overwrite the extras.
                        final int requestCode = RequestCodes.next();
                        final Playlist currentPlaylist = this.playlist;
                        final String title = audioItem.title;
                        // This PendingIntent plays the track once the download finishes. It
                        // carries the playlist id, the manager's action prefix and a load intent,
                        // so the service can play the track even when this activity is gone.
                        final Intent playIntent = new Intent("com.rentafen.fayrouz.fai_rouz.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.PLAYLIST_MANAGER_PREFIX", Audio629712_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.TITLE", title);
                        }
                        final Intent loadIntent = Audio629712_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                        playIntent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        final PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (service != null) {
                            if (this.audioCacheService != null) {
                                // With the cache service bound, the download is requested
                                // directly. Otherwise the same request goes out as a DOWNLOAD
                                // intent carrying the play PendingIntent as AUTOPLAY_INTENT.
                                this.audioCacheService.download(audioItem.url, false, true, service);
                            } else {
                                final Intent downloadIntent = new Intent("com.rentafen.fayrouz.fai_rouz.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.FROM_URI", audioItem.url);
                                downloadIntent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.AUTOPLAY_INTENT", service);
                                this.startService(downloadIntent);
                            }
                            getAnalyticsEventName();
                            this.getActivityTitleForAnalytics();
                            break;
                        }
                        // Reached only when PendingIntent.getService returned null.
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            }
            case 12: {
                if (this.playlist != null) {
                    final AudioItem audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        if (this.audioCacheService == null) {
                            // Download without autoplay. It is sent as a service intent when the
                            // cache service is not bound.
                            final Intent intent = new Intent("com.rentafen.fayrouz.fai_rouz.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.FROM_URI", audioItem.url);
                            intent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.AUTOPLAY", false);
                            this.startService(intent);
                            break;
                        }
                        // startDownload is used when the cache service is bound. The intent above
                        // covers the unbound case.
                        this.audioCacheService.startDownload(audioItem.url);
                    }
                }
                break;
            }
            case 13: {
                if (this.playlist != null && this.audioCacheService != null) {
                    final AudioItem audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null) {
                        // Cancel needs a bound cache service. With none, the entry does nothing.
                        this.audioCacheService.cancelDownload(audioItem.url);
                    }
                }
                break;
            }
            case 14:
            case 15: {
                // Groups 14 and 15 both play the chosen track through the same path as a row tap.
                this.playTrackAt(itemId);
                getAnalyticsEventName();
                this.getActivityTitleForAnalytics();
                break;
            }
            // Pause, stop (17) and rewind (18) affect playback only when the chosen track is the
            // current track of the playlist the service is playing.
            case 16: {
                if (this.audioService != null && this.playlist != null
                  && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.startIndex = 0;
                    this.audioService.setAutoPlay(false);
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
                break;
            }
            case 17: {
                if (this.audioService != null && this.playlist != null
                  && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.startIndex = 0;
                    this.audioService.setAutoPlay(false);
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                break;
            }
            // Rewind always resets the cached playback position when a cache service is bound. The
            // list is refreshed only if something was reset.
            case 18: {
                if (this.audioService != null && this.playlist != null) {
                    boolean changed = false;
                    if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoPlay(false);
                        this.audioService.seekTo(0);
                        if (this.audioCacheService != null) {
                            this.audioCacheService.setProgress(this.playlist.getUrl(itemId), 0);
                        }
                        changed = true;
                    } else if (this.audioCacheService != null) {
                        this.audioCacheService.setProgress(this.playlist.getUrl(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            case 19: {
                if (this.playlist != null) {
                    final AudioItem audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null) {
                        // Deletion falls back to a DELETE service intent when the cache service is
                        // not bound.
                        if (this.audioCacheService == null) {
                            final Intent intent = new Intent("com.rentafen.fayrouz.fai_rouz.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.FROM_URI", audioItem.url);
                            this.startService(intent);
                            break;
                        }
                        this.audioCacheService.deleteFromCache(audioItem.url);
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
    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        // The broadcast manager must exist before onStart registers the receivers with it.
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio629712_activity_title);
        // The controls live in the stub's layout, so it must be inflated before the play, pause,
        // prev and next buttons are looked up. With NO_ID the inflated root keeps the id from its
        // layout file.
        final ViewStub viewStub = (ViewStub) this.findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        final ImageButton imageButton = (ImageButton) this.findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        final ImageButton imageButton2 = (ImageButton) this.findViewById(R.id.next);
        if (imageButton2 != null) {
            imageButton2.setOnClickListener(this);
        }
        final ImageButton imageButton3 = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (imageButton3 != null) {
            imageButton3.setOnClickListener(this);
        }
        final ImageButton imageButton4 = (ImageButton) this.findViewById(R.id.indicator_repeat);
        if (imageButton4 != null) {
            imageButton4.setOnClickListener(this);
        }
        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        // setHasFixedSize tells RecyclerView that adapter content changes do not change its own
        // size, so it can skip a full layout pass on updates.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.appNameResId == -1) {
            this.appNameResId = AppInfo.getAppNameResId(this);
        }
        // This local also counts a restored lookup in progress, while the field reflects only the
        // saved dialog state. Both feed the max-age choice below.
        boolean showingTrackInfo = false;
        if (bundle != null) {
            showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;
            // The key "LastBad7Html" must match the one used in onSaveInstanceState.
            this.lastBadHtml = bundle.getString("LastBad7Html");
            // A saved in-progress lookup counts as showing track info, which makes the load use a
            // max age of 0.
            if ((this.trackInfoItem = (AudioItem) bundle.getParcelable("GettingTrackInfo")) != null) {
                showingTrackInfo = true;
            }
            this.trackTitle = bundle.getString("TrackInfoTitle");
            this.trackAlbum = bundle.getString("TrackInfoAlbum");
            this.trackArtist = bundle.getString("TrackInfoArtist");
            this.trackYear = bundle.getString("TrackInfoYear");
            this.trackShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            // The restored status text goes back into the title view right away, before any
            // service broadcast arrives.
            this.statusText = bundle.getString("StatusText");
            if (this.statusText != null) {
                this.setStatusText(this.statusText);
            }
            this.startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        final Intent intent = this.getIntent();
        boolean fromNotification;
        if (intent != null) {
            // AutoPlayTrack is read on every creation, including after rotation, while
            // shouldAutoPlay below depends on the bundle.
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        } else {
            fromNotification = false;
        }
        boolean shouldAutoPlay = false;
        // Auto-play happens only on a fresh launch. It is skipped after a configuration restore
        // (bundle present) and when the activity was opened from the playback notification.
        if (bundle == null && !fromNotification) {
            shouldAutoPlay = true;
        }
        this.shouldAutoPlay = shouldAutoPlay;
        // While the playlist manager is already loading or expanding, no new load is started. Its
        // broadcast delivers the result to PlaylistManagerReceiver.
        if (!Audio629712_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio629712_track_types, R.array.Audio629712_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                long maxAge;
                // A restored track-info dialog, shown or in progress, passes a max age of 0.
                // Otherwise 86 400 000 ms (24 h) is passed as the max-age extra.
                if (this.showingTrackInfo || showingTrackInfo) {
                    maxAge = 0L;
                } else {
                    maxAge = 86400000L;
                }
                this.loadPlaylist(maxAge);
            } else {
                // A playlist that is not expandable is built synchronously from the resource
                // arrays. Its id must stay equal to the one in expandPlaylist, because playlists
                // are matched by id throughout this class.
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.path = "Audio629712/playlist_43";
                playlistExpander = playlistExpander.withResources(this, R.array.Audio629712_track_files, R.array.Audio629712_track_titles, R.array.Audio629712_track_descriptions,
                  R.array.Audio629712_track_types);
                playlistExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
                playlistExpander.shuffleMode = this.getShuffleMode();
                playlistExpander.repeatMode = this.getRepeatMode();
                playlistExpander.ownerClassName = this.getClass().getName();
                this.playlist = playlistExpander.build();
                // With no manager round trip, the list is bound right here and any pending
                // auto-play is tried at once.
                this.updateRecyclerList();
            }
        } else {
            // After a restore, playlistExpandable and needRefreshAction come from the bundle. Only
            // a fresh start recomputes them.
            if (bundle == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio629712_track_types, R.array.Audio629712_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            // If an expansion is still running, the refresh spinner is shown, or deferred until
            // the menu exists.
            if (Audio629712_PlaylistManager.isExpanding(this)) {
                this.startRefreshAnimation();
            }
        }
        // The volume keys control music volume on this screen.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        final Display defaultDisplay = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.displayRotation = defaultDisplay.getRotation();
        }
        // -1 takes the toolbar theme's colors. onToolbarSwatchReady may later repaint with a
        // concrete color.
        this.applyToolbarTint(-1);
    }

    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog;
        switch (id) {
            case 2: {
                // Dialog 2 shows track info. Dismissing it by button or by cancel clears
                // showingTrackInfo, so it is not restored after rotation.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        Audio629712.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Audio629712.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            }
            case 3: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running lookup, so its listener never
                // opens dialog 2.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        // This acts only while a lookup is running. With no task, cancelling just
                        // closes the dialog.
                        if (Audio629712.this.trackInfoTask != null) {
                            Audio629712.this.trackInfoTask.cancel(true);
                            Audio629712.this.trackInfoTask = null;
                            Audio629712.this.trackInfoItem = null;
                            Audio629712.this.removeDialog(3);
                        }
                    }
                });
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        // When shareActionVisible is set, the share action is pinned to the toolbar with its icon.
        // Otherwise it is removed from the menu.
        if (this.shareActionVisible) {
            final MenuItem item = menu.findItem(R.id.share);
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
        // The refresh action exists only for expandable playlists. Without it the refresh item is
        // dropped and any deferred spinner is lost.
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                this.startRefreshAnimation();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    /**
     * A running lookup is cancelled so its callbacks do not touch a destroyed activity's dialogs.
     */
    @Override
    public void onDestroy() {
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.trackInfoItem = null;
        // The service reference is dropped here. The unbind itself happens in onStop.
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            // goto_current_track always shows the no_current_track toast.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.refresh: {
                // The scroll position is saved before the refresh, so the rebuilt list reopens at
                // the same row.
                this.saveListPosition();
                this.expandPlaylist();
                getAnalyticsEventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.repeat_mode_all: {
                if (this.playlist != null) {
                    // The repeat submenu items apply only with a playlist and show no toast.
                    // Without a playlist, the item falls through to the superclass.
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_off: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.share: {
                String text = "";
                // The service's now-playing text is preferred when it is prepared. Otherwise the
                // playlist's current item is described. Text that is still empty becomes the app
                // name.
                if (this.audioService != null && this.audioService.hasTrack()) {
                    final String nowPlaying = this.audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
                        text = this.getString(R.string.listening_to, nowPlaying);
                    }
                    final AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + currentItem.url;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    text = this.buildNowPlayingText(this.playlist.getCurrentItem());
                }
                final String shareText = text.length() == 0
                  ? this.getString(R.string.listening_to, AppInfo.getAppName(this, this.appNameResId)) : text;
                final Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                this.startActivity(intent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                // The shuffle submenu items return false, so the superclass also receives them
                // after the mode is set.
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }
            case R.id.stop: {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            }
            default: {
                handled = false;
                break;
            }
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The list position is saved on every pause, so restoreListPosition can use it when the
        // list is rebound.
        this.saveListPosition();
        this.retainingConfiguration = false;
    }

    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Dialog 2 is filled from the track fields each time it is shown. Each section's
            // heading, divider and text are shown or hidden together. Nothing is refilled once
            // showingTrackInfo is false.
            if (this.showingTrackInfo && this.trackInfoView != null) {
                final TextView textView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    String trackTitle = this.trackTitle;
                    // Null or empty titles show the track_has_no_title string.
                    if (trackTitle == null || trackTitle.length() <= 0) {
                        trackTitle = this.getString(R.string.track_has_no_title);
                    }
                    textView.setText(trackTitle);
                }
                final View viewById = this.trackInfoView.findViewById(R.id.artist_heading);
                final View viewById2 = this.trackInfoView.findViewById(R.id.artist_line);
                final TextView textView2 = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackArtist != null && this.trackArtist.length() > 0) {
                    if (viewById != null) {
                        viewById.setVisibility(View.VISIBLE);
                    }
                    if (viewById2 != null) {
                        viewById2.setVisibility(View.VISIBLE);
                    }
                    if (textView2 != null) {
                        textView2.setText(this.trackArtist);
                        textView2.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (viewById != null) {
                        viewById.setVisibility(View.GONE);
                    }
                    if (viewById2 != null) {
                        viewById2.setVisibility(View.GONE);
                    }
                    if (textView2 != null) {
                        textView2.setVisibility(View.GONE);
                    }
                }
                final View viewById3 = this.trackInfoView.findViewById(R.id.album_heading);
                final View viewById4 = this.trackInfoView.findViewById(R.id.album_line);
                final TextView textView3 = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackAlbum != null && this.trackAlbum.length() > 0) {
                    if (viewById3 != null) {
                        viewById3.setVisibility(View.VISIBLE);
                    }
                    if (viewById4 != null) {
                        viewById4.setVisibility(View.VISIBLE);
                    }
                    if (textView3 != null) {
                        textView3.setText(this.trackAlbum);
                        textView3.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (viewById3 != null) {
                        viewById3.setVisibility(View.GONE);
                    }
                    if (viewById4 != null) {
                        viewById4.setVisibility(View.GONE);
                    }
                    if (textView3 != null) {
                        textView3.setVisibility(View.GONE);
                    }
                }
                final View viewById5 = this.trackInfoView.findViewById(R.id.year_heading);
                final View viewById6 = this.trackInfoView.findViewById(R.id.year_line);
                final TextView textView4 = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackYear != null && this.trackYear.length() > 0) {
                    if (viewById5 != null) {
                        viewById5.setVisibility(View.VISIBLE);
                    }
                    if (viewById6 != null) {
                        viewById6.setVisibility(View.VISIBLE);
                    }
                    if (textView4 != null) {
                        textView4.setText(this.trackYear);
                        textView4.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (viewById5 != null) {
                        viewById5.setVisibility(View.GONE);
                    }
                    if (viewById6 != null) {
                        viewById6.setVisibility(View.GONE);
                    }
                    if (textView4 != null) {
                        textView4.setVisibility(View.GONE);
                    }
                }
                final View viewById7 = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                final View viewById8 = this.trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView textView5 = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                // setTrackInfo fills this for live streams with metadata and blanks artist, album
                // and year. Those three sections are then hidden and this one takes their place.
                if (this.trackShoutcast != null && this.trackShoutcast.length() > 0) {
                    if (viewById7 != null) {
                        viewById7.setVisibility(View.VISIBLE);
                    }
                    if (viewById8 != null) {
                        viewById8.setVisibility(View.VISIBLE);
                    }
                    if (textView5 != null) {
                        textView5.setText(this.trackShoutcast);
                        textView5.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (viewById7 != null) {
                        viewById7.setVisibility(View.GONE);
                    }
                    if (viewById8 != null) {
                        viewById8.setVisibility(View.GONE);
                    }
                    if (textView5 != null) {
                        textView5.setVisibility(View.GONE);
                    }
                }
                final View viewById9 = this.trackInfoView.findViewById(R.id.description_heading);
                final View viewById10 = this.trackInfoView.findViewById(R.id.description_line);
                final TextView textView6 = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackDescription != null && this.trackDescription.length() > 0) {
                    if (viewById9 != null) {
                        viewById9.setVisibility(View.VISIBLE);
                    }
                    if (viewById10 != null) {
                        viewById10.setVisibility(View.VISIBLE);
                    }
                    if (textView6 != null) {
                        textView6.setText(this.trackDescription);
                        textView6.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the dialog has laid out the new
                        // text. The offset is restored only when a description is shown.
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio629712.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (viewById9 != null) {
                        viewById9.setVisibility(View.GONE);
                    }
                    if (viewById10 != null) {
                        viewById10.setVisibility(View.GONE);
                    }
                    if (textView6 != null) {
                        textView6.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Dialog 3 is the progress dialog. Preparing it starts the lookup, whose listeners
            // later remove it and show dialog 2 with the results.
            final AudioItem item = this.trackInfoItem;
            if (item != null) {
                // Live streams get Shoutcast metadata from StreamInfoTask2. If the URI equals
                // lastBadHtml, the lookup is skipped and the dialog opens with empty metadata.
                if (item.type.isLiveStream()) {
                    if (this.isNewHtml(item.url)) {
                        // The item is stored again before the task starts, so onSaveInstanceState
                        // saves it while the lookup runs.
                        this.trackInfoItem = item;
                        final StreamInfoTask2.DownloadListener listener = new Audio629712TrackMetadataListener(this, item);
                        final StreamInfoTask2 task = new StreamInfoTask2(listener);
                        // The task is kept in trackInfoTask so that cancelling dialog 3 or
                        // destroying the activity can cancel it.
                        this.trackInfoTask = task;
                        task.execute(new String[] { item.url });
                        return;
                    }
                    // showTrackInfo posts its work through the handler, so the dialog swap happens
                    // after this preparation returns.
                    this.showTrackInfo(item, ShoutcastMetadata.empty());
                    return;
                }
                this.trackInfoItem = item;
                final TrackInfoCallback listener2 = new Audio629712TrackInfoLoadedCallback(this, item);
                // Bundled assets are read through a file descriptor, with the playlist's asset
                // folder prefixed when it is set. For example, folder "audio" and URI "a.mp3" open
                // "audio/a.mp3".
                if (item.isAsset()) {
                    final AssetInfoTask task = new AssetInfoTask(listener2);
                    this.trackInfoTask = task;
                    try {
                        final String uri = item.url;
                        final String assetFolder = this.playlist != null ? this.playlist.folder : null;
                        final String path = assetFolder != null && !"".equals(assetFolder) ? assetFolder + "/" + uri : uri;
                        task.execute(new AssetFileDescriptor[] { this.getAssets().openFd(path) });
                        return;
                    } catch (IOException ex) {
                        ex.printStackTrace();
                        // A missing asset clears the lookup state. The error runnable is posted,
                        // so it runs after onPrepareDialog returns.
                        this.trackInfoTask = null;
                        this.trackInfoItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Audio629712TrackInfoErrorRunnable(this));
                        }
                        return;
                    }
                }
                // Every other item, neither live nor asset, is read by StreamInfoTask from its
                // URI.
                final StreamInfoTask task2 = new StreamInfoTask(listener2);
                this.trackInfoTask = task2;
                task2.execute(new String[] { item.url });
                return;
            }
            // With no item recorded, for example after a restore that lost it, the progress dialog
            // is dismissed with the error toast.
            if (this.handler != null) {
                this.handler.post(new Audio629712TrackInfoErrorRunnable(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        // Checks the submenu entries that match the current modes each time the menu opens. OFF,
        // or any unmatched repeat mode, checks repeat_mode_off.
        final MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            final SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                final MenuItem item2 = subMenu.findItem((this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item2 != null) {
                    item2.setChecked(true);
                }
            }
        }
        final MenuItem item3 = menu.findItem(R.id.repeat_mode);
        if (item3 != null) {
            final SubMenu subMenu2 = item3.getSubMenu();
            if (subMenu2 != null) {
                final Playlist.RepeatMode repeatMode = this.getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK: {
                        id = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        id = R.id.repeat_mode_all;
                        break;
                    }
                    default:
                        break;
                }
                final MenuItem item4 = subMenu2.findItem(id);
                if (item4 != null) {
                    item4.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        // Request codes 1 to 3 map to ringtone types 1, 2 and 4, as in ensureStoragePermission.
        // The pending fields are cleared afterwards for every code, including ones handed to
        // super.
        switch (requestCode) {
            case 1: {
                // An empty grantResults array (an interrupted request) is treated as a denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.startSetRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.startSetRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.startSetRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                // Unknown request codes go to the superclass. The pending fields below are still
                // reset.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        this.pendingPermissionRequest = -1;
        this.pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // On return, an EXPANDED playlist is expanded again and a SAVED one is reloaded with a
        // 24-hour max age.
        if (this.playlistExpandable) {
            AdManager.refresh();
            final PlaylistStatus readStatus = Audio629712_PlaylistManager.readStatus(this);
            if (readStatus == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
                return;
            }
            if (readStatus == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration change in progress. onPause clears the flag again.
        this.retainingConfiguration = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(final Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // trackInfoItem is saved only while a lookup is running. onCreate uses its presence to
        // restore the progress state.
        if (this.trackInfoItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.trackInfoItem);
        }
        bundle.putString("LastBad7Html", this.lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing. Otherwise the
        // last stored value is kept.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            final View viewById = this.trackInfoView.findViewById(R.id.scrollview);
            if (viewById != null) {
                this.trackInfoScrollY = viewById.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackTitle);
        bundle.putString("TrackInfoAlbum", this.trackAlbum);
        bundle.putString("TrackInfoArtist", this.trackArtist);
        bundle.putString("TrackInfoYear", this.trackYear);
        bundle.putString("TrackInfoShoutcast", this.trackShoutcast);
        bundle.putString("TrackInfoDescription", this.trackDescription);
        // The refresh and expandability flags are saved so that onCreate can restore them when it
        // skips recomputing them while the manager is busy.
        bundle.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        // serviceBinding guards against a second bind before onServiceConnected has run.
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            // Binding with the START action and BIND_AUTO_CREATE creates the service if needed.
            // Binding alone delivers no start command.
            final Intent intent = new Intent("com.rentafen.fayrouz.fai_rouz.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // The receivers use LocalBroadcastManager, so only broadcasts from this process arrive.
        // Each is registered at most once per start.
        if (this.audioServiceReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.rentafen.fayrouz.fai_rouz.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.rentafen.fayrouz.fai_rouz.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.rentafen.fayrouz.fai_rouz.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.rentafen.fayrouz.fai_rouz.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.rentafen.fayrouz.fai_rouz.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            final IntentFilter intentFilter2 = new IntentFilter("com.rentafen.fayrouz.fai_rouz.SetRingtoneService.RINGTONE_SET");
            intentFilter2.addAction("com.rentafen.fayrouz.fai_rouz.SetRingtoneService.ERROR");
            intentFilter2.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, intentFilter2);
            }
        }
        if (this.playlistManagerReceiver == null) {
            final IntentFilter intentFilter3 = new IntentFilter("com.rentafen.fayrouz.fai_rouz.Audio629712.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter3.addAction("com.rentafen.fayrouz.fai_rouz.Audio629712.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter3.addAction("com.rentafen.fayrouz.fai_rouz.Audio629712.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter3.addAction("com.rentafen.fayrouz.fai_rouz.Audio629712.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter3.addAction("com.rentafen.fayrouz.fai_rouz.Audio629712.PlaylistManager.broadcast.ERROR");
            intentFilter3.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, intentFilter3);
            }
        }
        // The cache service is bound on every start while it is not bound. Unlike the audio
        // service, it has no in-progress flag.
        if (!this.cacheServiceBound) {
            this.bindService(new Intent(this, AudioCacheService.class), this.cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (this.audioCacheServiceReceiver == null) {
            final IntentFilter intentFilter4 = new IntentFilter("com.rentafen.fayrouz.fai_rouz.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter4.addAction("com.rentafen.fayrouz.fai_rouz.AudioCache.broadcast.DOWNLOADED");
            intentFilter4.addAction("com.rentafen.fayrouz.fai_rouz.AudioCache.broadcast.DELETED");
            intentFilter4.addCategory("android.intent.category.DEFAULT");
            this.audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            this.localBroadcastManager.registerReceiver(this.audioCacheServiceReceiver, intentFilter4);
        }
        // The controls are refreshed at once from any service already known. onServiceConnected
        // refreshes them again after binding.
        this.updatePlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();
        // An expandable playlist is saved on stop, unless the manager is already saving or
        // expanding.
        if (this.playlistExpandable && !Audio629712_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }
        if (this.cacheSyncTask != null) {
            // A running cache sync is cancelled, so its onPostExecute skips the list refresh.
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        // Unbinding clears both flags, so the next onStart binds again.
        if (this.serviceBound) {
            this.unbindService(this.audioServiceConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }
        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        if (this.audioCacheServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioCacheServiceReceiver);
            this.audioCacheServiceReceiver = null;
        }
        if (this.cacheServiceBound) {
            this.unbindService(this.cacheServiceConnection);
            this.cacheServiceBound = false;
        }
        // The cached views are dropped so onStart looks them up again.
        this.titleView = null;
        this.seekBar = null;
        this.stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(final int backgroundColor, final int textColor) {
        // -1 means no background color. The control bar keeps its current background, and only the
        // tint is reapplied.
        if (backgroundColor != -1) {
            this.toolbarColor = backgroundColor;
            final LinearLayout linearLayout = (LinearLayout) this.findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyToolbarTint(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!"com.rentafen.fayrouz.fai_rouz.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.rentafen.fayrouz.fai_rouz.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles the playlist manager's broadcasts. It is registered in onStart and removed in
     * onStop, so results sent while stopped are not delivered here.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.rentafen.fayrouz.fai_rouz.Audio629712.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // updateService is decided from the old playlist before this.playlist is replaced.
                // The service is only re-pointed if it has no playlist or is already on this
                // playlist's id.
                boolean updateService = true;
                if (Audio629712.this.audioService == null
                  || Audio629712.this.audioService.getPlaylist() != null && !Audio629712.this.audioService.getPlaylist().isSamePlaylist(Audio629712.this.playlist)) {
                    updateService = false;
                }
                // Repeat and shuffle are read before the swap, so the loaded playlist takes the
                // user's saved modes rather than the ones stored with it.
                final Playlist.RepeatMode repeatMode = Audio629712.this.getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = Audio629712.this.getShuffleMode();
                final Playlist currentPlaylist = Audio629712_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    Audio629712.this.playlist = currentPlaylist;
                    Audio629712.this.playlist.repeatMode = repeatMode;
                    Audio629712.this.playlist.shuffleMode = shuffleMode;
                    Audio629712.this.syncServicePlaylist(Audio629712.this.playlist);
                    Audio629712.this.updateRecyclerList();
                    Audio629712.this.updateModeIcons();
                    // The loaded playlist is written back right away, so the saved modes are
                    // persisted with it.
                    Audio629712.this.savePlaylist();
                    if (updateService) {
                        Audio629712.this.audioService.setPlaylist(Audio629712.this.playlist);
                        Audio629712.this.audioService.startIndex = 0;
                    }
                    Audio629712.this.updatePlaybackUi();
                    if (Audio629712.this.audioService != null && Audio629712.this.isPlayingCurrentPlaylist()
                      && Audio629712.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        Audio629712.this.startBlinking();
                    }
                }
                return;
            }
            // With no playlist available to load, it is rebuilt from the resource arrays through
            // expandPlaylist.
            if ("com.rentafen.fayrouz.fai_rouz.Audio629712.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audio629712.this.expandPlaylist();
                return;
            }
            // Same as PLAYLIST_LOADED but without savePlaylist, because expandPlaylist asks the
            // manager to save after expanding. The refresh animation stops even when no playlist
            // came back.
            if ("com.rentafen.fayrouz.fai_rouz.Audio629712.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean updateService = true;
                if (Audio629712.this.audioService == null
                  || Audio629712.this.audioService.getPlaylist() != null && !Audio629712.this.audioService.getPlaylist().isSamePlaylist(Audio629712.this.playlist)) {
                    updateService = false;
                }
                final Playlist.RepeatMode repeatMode = Audio629712.this.getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = Audio629712.this.getShuffleMode();
                final Playlist currentPlaylist = Audio629712_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    Audio629712.this.playlist = currentPlaylist;
                    Audio629712.this.playlist.repeatMode = repeatMode;
                    Audio629712.this.playlist.shuffleMode = shuffleMode;
                    Audio629712.this.syncServicePlaylist(Audio629712.this.playlist);
                    Audio629712.this.updateRecyclerList();
                    Audio629712.this.updateModeIcons();
                    if (updateService) {
                        Audio629712.this.audioService.setPlaylist(Audio629712.this.playlist);
                        Audio629712.this.audioService.startIndex = 0;
                    }
                }
                Audio629712.this.stopRefreshAnimation();
                return;
            }
            // PLAYLIST_SAVED needs no action. Only ERROR is inspected further.
            if (!"com.rentafen.fayrouz.fai_rouz.Audio629712.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
              && "com.rentafen.fayrouz.fai_rouz.Audio629712.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String stringExtra = intent.getStringExtra("com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.STATUS");
                if (stringExtra != null) {
                    // The STATUS extra must be a PlaylistStatus constant name, or valueOf throws.
                    // Only ERROR_EXPANDING has a visible effect here.
                    switch (PlaylistStatus.valueOf(stringExtra)) {
                        case ERROR_EXPANDING: {
                            Audio629712.this.stopRefreshAnimation();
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
     * Any cache broadcast, whether a status change, a finished download or a deletion, redraws
     * every row.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final RecyclerView.Adapter adapter = Audio629712.this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            // Every service broadcast is ignored unless the service is playing this activity's
            // playlist. Otherwise another screen's playback would drive this seek bar and title.
            if (!Audio629712.this.isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.rentafen.fayrouz.fai_rouz.broadcast.STATE_CHANGED".equals(action)) {
                final String stringExtra = intent.getStringExtra("com.rentafen.fayrouz.fai_rouz.extra.STATE");
                intent.getIntExtra("com.rentafen.fayrouz.fai_rouz.extra.PLAYER_TYPE", 0);
                // A missing or unknown STATE extra makes valueOf throw.
                switch (AudioService.PlaybackState.valueOf(stringExtra)) {
                    case Preparing: {
                        if (Audio629712.this.audioService != null) {
                            Audio629712.this.setStatusText(Audio629712.this.audioService.getNowPlayingText());
                        }
                        // Preparing shows the pause button and resets progress before the track
                        // has a position.
                        Audio629712.this.updatePlayPauseButtons(true);
                        Audio629712.this.stopBlinking();
                        if (Audio629712.this.seekBar != null) {
                            Audio629712.this.seekBar.setProgress(0);
                        }
                        Audio629712.this.setCurrentTimeText("0:00");
                        break;
                    }
                    case Stopped: {
                        Audio629712.this.resetSeekBar();
                        Audio629712.this.updatePlayPauseButtons(false);
                        Audio629712.this.stopBlinking();
                        // Any status other than no_track, such as the previous title, is blanked
                        // on stop.
                        if (Audio629712.this.statusText != null && !Audio629712.this.statusText.equals(Audio629712.this.getString(R.string.no_track))) {
                            Audio629712.this.setStatusText("");
                        }
                        break;
                    }
                    case Playing: {
                        // Playing runs the full refresh, which also restarts the one-second
                        // progress updater.
                        Audio629712.this.updatePlaybackUi();
                        Audio629712.this.updatePlayPauseButtons(true);
                        Audio629712.this.stopBlinking();
                        break;
                    }
                    case Paused: {
                        Audio629712.this.updatePlayPauseButtons(false);
                        Audio629712.this.startBlinking();
                        break;
                    }
                    default:
                        break;
                }
                // Rows are redrawn after every state change, including unmatched ones.
                final RecyclerView.Adapter adapter = Audio629712.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.rentafen.fayrouz.fai_rouz.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio629712.this.seekBar != null) {
                    // The seek bar and label jump to the broadcast position, defaulting to 0,
                    // without calling back into the service.
                    final int intExtra = intent.getIntExtra("com.rentafen.fayrouz.fai_rouz.extra.SEEK_POSITION", 0);
                    Audio629712.this.seekBar.setProgress(intExtra);
                    Audio629712.this.setCurrentTimeText(TimeFormatter.format(intExtra));
                }
                return;
            }
            if ("com.rentafen.fayrouz.fai_rouz.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.rentafen.fayrouz.fai_rouz.extra.NOW_PLAYING_TEXT");
                // Empty text shows the no_track string. Non-empty text is blanked while the
                // service is stopped and the status already shows something other than no_track,
                // which matches the Stopped case above.
                if (nowPlaying != null && nowPlaying.length() != 0) {
                    if (Audio629712.this.audioService != null && Audio629712.this.audioService.getState() == AudioService.PlaybackState.Stopped
                      && Audio629712.this.statusText != null
                      && !Audio629712.this.statusText.equals(Audio629712.this.getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                } else {
                    nowPlaying = Audio629712.this.getString(R.string.no_track);
                }
                Audio629712.this.setStatusText(nowPlaying);
                return;
            }
            if (!"com.rentafen.fayrouz.fai_rouz.broadcast.TRACK_CHANGED".equals(action)
              && "com.rentafen.fayrouz.fai_rouz.broadcast.ERROR".equals(action)) {
                // ERROR replaces the status text with the message when one is present.
                // TRACK_CHANGED takes no action.
                final String error = intent.getStringExtra("com.rentafen.fayrouz.fai_rouz.extra.ERROR_MESSAGE");
                if (error != null) {
                    Audio629712.this.setStatusText(error);
                }
            }
        }
    }

    /**
     * Reconciles each playlist entry's cache record with the files on disk and with the service's
     * playback state. It returns true when anything was written, so onPostExecute knows to refresh
     * the list. The activity field must be set before execute, because doInBackground dereferences
     * it without a check.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by the creator before execute. The task reads and writes the activity's fields from
         * the background thread.
         */
        Audio629712 activity;

        @Override
        protected final Object doInBackground(final Object[] params) {
            final Playlist currentPlaylist = this.activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && this.activity.audioCacheService != null) {
                // Storage availability and download permission are read once per run, not once per
                // item.
                final boolean cacheAvailable = NetworkUtils.isStorageAvailable();
                final boolean downloadAllowed = NetworkUtils.isDownloadAllowed();
                if (this.activity.audioService != null) {
                    final boolean isCurrentPlaylist = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
                    // When the service is playing another playlist, AudioItem.empty() is compared
                    // instead, so no entry counts as the current track.
                    final AudioItem currentItem = isCurrentPlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int count = this.activity.playlist.size();
                    changed = false;
                    // The loop checks isCancelled before each item, so cancellation stops it
                    // between items. Items already updated keep their changes.
                    for (int i = 0; i < count && !this.isCancelled(); i++) {
                        final AudioItem audioItem = this.activity.playlist.getItem(i);
                        if (audioItem != null) {
                            final String uri = audioItem.url;
                            final boolean isCurrentItem = audioItem.isSameTrack(currentItem);
                            if (this.activity.audioCacheService.contains(uri)) {
                                final CacheItem cacheItem = this.activity.audioCacheService.getItem(uri);
                                // A record flagged as downloaded whose file is gone, or whose
                                // storage is unavailable, loses the flag.
                                if (cacheItem.downloaded) {
                                    if (!(cacheAvailable && this.activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        this.activity.audioCacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheAvailable && this.activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        this.activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                final CacheItem.CacheState state = cacheItem.state;
                                // Queued downloads are started only when NetworkUtils allows
                                // downloading, and never for live streams or items that are not
                                // cacheable.
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                        this.activity.audioCacheService.startDownload(audioItem.url);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                  && (!isCurrentPlaylist || !isCurrentItem)) {
                                    this.activity.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's state follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused. In any other service state the
                            // record is left as it is.
                            if (isCurrentPlaylist && isCurrentItem) {
                                final AudioCacheService service;
                                final CacheItem.CacheState newState;
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        service = this.activity.audioCacheService;
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        service = this.activity.audioCacheService;
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!this.activity.audioService.isPaused()) {
                                        // A stopped or preparing service skips to the next item,
                                        // so changed is not set for the current track.
                                        continue;
                                    }
                                    service = this.activity.audioCacheService;
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                service.setState(uri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // With no audio service bound, only the downloaded-flag and file
                    // reconciliation runs. Playback states are not touched.
                    final int count = this.activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !this.isCancelled(); i++) {
                        final AudioItem audioItem = this.activity.playlist.getItem(i);
                        if (audioItem != null) {
                            final String uri = audioItem.url;
                            if (this.activity.audioCacheService.contains(uri)) {
                                final CacheItem cacheItem = this.activity.audioCacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    if (cacheAvailable && this.activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    this.activity.audioCacheService.setDownloaded(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheAvailable && this.activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        this.activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (this.activity.playlist != null) {
                final AudioCacheService service = this.activity.audioCacheService;
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(final Object result) {
            // doInBackground always returns a Boolean, so this cast holds.
            final Boolean changed = (Boolean) result;
            // A cancelled task never refreshes the adapter, even if it changed cache records
            // before cancellation.
            if (!this.isCancelled() && changed && this.activity.recyclerView != null) {
                final RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
