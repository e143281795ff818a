/*
 * Shows one audio playlist as a scrolling list under a strip of playback controls, while playback
 * runs in a bound AudioService and downloads run in a bound AudioCacheService. onCreate either
 * builds the playlist straight from resource arrays or asks Audio629682_PlaylistManager to load or
 * expand it, and the result comes back as a local broadcast handled by PlaylistManagerReceiver.
 * onStart binds both services and registers the local broadcast receivers, and onStop saves,
 * unbinds and unregisters; between the two, service callbacks and broadcasts push playback state
 * into the seek bar, time labels, title and list rows. Most controls act only when
 * isPlayingCurrentPlaylist() is true, that is when the service is playing this activity's
 * playlist. Shuffle and repeat modes persist in SharedPreferences, and a per-track context menu
 * drives sharing, track info, caching and setting a track as a ringtone, notification or alarm
 * sound through a permission round trip.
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
import android.text.format.DateUtils;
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
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.rentafen.fayrouz.fai_rouz.Playlist.RepeatMode;
import com.rentafen.fayrouz.fai_rouz.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Implements View.OnClickListener for the control buttons and the adapter's track-click and
 * context-menu callbacks, so refreshPlaylistView can pass this activity to PlaylistAdapter for
 * both roles.
 */
public class Audio629682 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Context menu group IDs. onCreateTrackContextMenu stores the action in each entry's group ID
     * and the track position in its item ID, and onContextItemSelected switches on the group. They
     * share no namespace with the dialog IDs or request codes below, so equal values such as 2 do
     * not clash.
     */
    private static final int CONTEXT_MENU_RINGTONE = 1;
    private static final int CONTEXT_MENU_NOTIFICATION_SOUND = 2;
    private static final int CONTEXT_MENU_ALARM_SOUND = 3;
    private static final int CONTEXT_MENU_SHARE = 4;
    private static final int CONTEXT_MENU_TRACK_INFO = 6;
    private static final int CONTEXT_PLAYLIST_CACHE_AND_PLAY = 11;
    private static final int CONTEXT_PLAYLIST_CACHE = 12;
    private static final int CONTEXT_PLAYLIST_CACHE_CANCEL = 13;
    private static final int CONTEXT_PLAYLIST_PLAY = 14;
    private static final int CONTEXT_PLAYLIST_PLAY_MENU = 15;
    private static final int CONTEXT_PLAYLIST_PAUSE = 16;
    private static final int CONTEXT_PLAYLIST_STOP = 17;
    private static final int CONTEXT_PLAYLIST_CACHE_PRIORITY_HIGH = 18;
    private static final int CONTEXT_PLAYLIST_CACHE_DELETE = 19;
    /**
     * IDs of the managed dialogs built in onCreateDialog and filled in onPrepareDialog; they are
     * passed to showDialog and removeDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    // Permission request codes for the sound types
    private static final int REQUEST_RINGTONE = 1;
    /**
     * These codes are stored in permissionRequestCode and passed to
     * ActivityCompat.requestPermissions. setSoundWithPermission and onRequestPermissionsResult map
     * each one back to a RingtoneManager type: 1 to ringtone, 2 to notification, 3 to alarm.
     */
    private static final int REQUEST_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_ALARM_SOUND = 3;
    /**
     * Request code for the system write-settings screen, checked in onActivityResult; 50 keeps it
     * apart from the sound request codes 1 to 3.
     */
    private static final int ACTION_MANAGE_WRITE_SETTINGS = 50;
    /**
     * Preferences file that holds the shuffle and repeat modes. It is separate from the activity's
     * own getPreferences file, which saveListState and restoreListScroll use.
     */
    private static final String PREFS_NAME = "com.rentafen.fayrouz.fai_rouz.AudioActivity";
    /**
     * Both keys store an enum constant's name(), and the loaders read it back with valueOf.
     * valueOf throws IllegalArgumentException for a stored name that matches no constant, so
     * renaming a ShuffleMode or RepeatMode constant breaks values already saved.
     */
    private static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";
    private static final String REPEAT_MODE_KEY = "REPEAT_MODE";
    private static String getEventName() { return "Audio".toLowerCase() + "_event"; }
    private static boolean enabledFlag = true;

    /**
     * Static, so every instance of this activity shares one helper; isParentReachable asks it
     * whether the parent screen can be reached.
     */
    private static AndromoActivity.ActivityHelper navigationHelper = new AndromoActivity.ActivityHelper();

    /**
     * Primary color delivered by onToolbarSwatchReady and applied as the background of the
     * music_controls layout.
     */
    private int toolbarColor;
    /**
     * -1 means not looked up yet. onCreate resolves it once through AppInfo, and both share
     * actions use the app name as fallback text.
     */
    int appNameResId = -1;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Content view of the track-info dialog. onCreateDialog inflates it, onPrepareDialog fills it,
     * and onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * The track-info dialog's content and scroll offset. showTrackInfo fills them, and they are
     * written to and read from the instance state bundle so a recreated activity can show the same
     * dialog.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True from showTrackInfo until the track-info dialog's OK button or cancel. It is saved in
     * the instance state, and when restored it makes onCreate load the playlist with a zero
     * maximum age.
     */
    boolean showingTrackInfo;
    /**
     * Item whose info is being fetched. The context menu sets it, onPrepareDialog reads it, and
     * showTrackInfo, onDestroy and the progress dialog's cancel clear it. It is saved as a
     * Parcelable so a recreated activity can restart the fetch.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running metadata task. onDestroy and the progress dialog's cancel listener cancel it
     * with interruption allowed.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared with a stream URL in differsFromLastHtml and carried across recreation under the
     * key "LastBad7Html". volatile makes a write on one thread visible to reads on other threads.
     */
    volatile String lastTrackInfoHtml;
    /**
     * The playlist shown in the list. onServiceConnected can swap it for the service's own
     * instance, and PlaylistManagerReceiver can swap it for the manager's loaded or expanded
     * playlist.
     */
    private Playlist playlist;
    private PlaylistLoader pendingJob;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Together with pendingItemIndex, records which sound type and track a permission request is
     * for, across the permission dialog or the system settings screen. -1 in either means nothing
     * is pending.
     */
    private int permissionRequestCode = -1;
    private int pendingItemIndex = -1;
    /**
     * Cached title view. playTrack and onStop set it to null so setTrackTitle looks it up again,
     * and refreshPlaybackUi takes null as leave to overwrite the title.
     */
    private TextView titleView;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Read again from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean configChanging;
    /**
     * showToast reuses this one Toast, so a new message replaces the text of the toast already
     * shown instead of creating another.
     */
    private Toast toast = null;
    /**
     * accentColor tints the active controls and baseColor the inactive shuffle and repeat
     * indicators. Both keep these starting values until applyThemeColors runs.
     */
    private int accentColor = 0xDFFFFFFF;
    private int baseColor = 0xDFFFFFFF;
    /**
     * serviceBound is true from onServiceConnected until unbinding or disconnection.
     * serviceBindRequested stops onStart and playTrack from issuing a second bindService while one
     * is pending. onStop resets both.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * Lets onStart bind and onStop unbind the cache service only once each.
     */
    private boolean cacheServiceBound;
    /**
     * Feature switches, checked twice: when the context menu is built and again when an entry is
     * chosen.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationSoundEnabled = true;
    private boolean alarmSoundEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Flipped on each tick of titleBlinkTimer, so the current-time label alternates between
     * visible and invisible.
     */
    private boolean titleBlinkVisible = false;
    /**
     * Created without a Looper argument, so it posts to the thread that constructed the activity,
     * the main thread. showTrackInfo and onPrepareDialog post through it so their work runs there,
     * whichever thread triggers them.
     */
    private final Handler handler = new Handler();

    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, or -1 when the extra is
     * absent. It is used once, by whichever of onServiceConnected or refreshPlaylistView first
     * finds both a playlist and a service.
     */
    private int autoPlayTrackIndex = -1;
    /**
     * Background check of cache entries against files and playback; onStop cancels it.
     */
    private Audio629682.CacheSyncTask cacheSyncTask;
    private int displayRotation = -1;
    /**
     * Last text passed to setTrackTitle. It is kept even when the view is missing, so it can be
     * saved and restored, and several checks compare it with the no_track string.
     */
    private String statusText;
    /**
     * True when the resource arrays describe a playlist that Audio629682_PlaylistManager must
     * expand. It decides whether onStop saves the playlist and onRestart reloads it.
     */
    private boolean playlistExpandable;
    /**
     * Refresh menu entry whose action view becomes a ProgressBar during expansion. It is null
     * before the menu is built or after the entry was removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when startRefreshAnimation runs before the menu exists, so onCreateOptionsMenu can start
     * the animation once refreshMenuItem is available. It is also saved across recreation.
     */
    private boolean progressStartPending;
    /**
     * Whether onCreateOptionsMenu keeps the refresh entry; it is true for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * True only on a fresh launch that did not come from a notification. The first place that has
     * both a playlist and a service then plays track 0 if the service is idle, and clears the
     * flag.
     */
    private boolean startPlayOnConnect;

    /**
     * Builds the share text. The title comes first, followed by whichever of album, artist and
     * year are non-empty, in parentheses, then the URL for remote items. For title "Hymn", artist
     * "Band" and no album or year, the argument is "Hymn (Band)"; with no title the URL alone is
     * used. The argument always goes through the listening_to string, even when it is empty, as it
     * is for a null item.
     */
    private String buildNowPlayingText(AudioItem pa) {
        String result = "";
        if (pa != null) {
            String title = pa.title;
            if (title != null && title.length() > 0) {
                String album = pa.album;
                String artist = pa.artist;
                String year = pa.year;
                boolean needAlbum = album != null && album.length() > 0;
                boolean needArtist = artist != null && artist.length() > 0;
                boolean needYear = year != null && year.length() > 0;
                // The parenthesized part lists album first, then artist and year, separated by
                // commas, so album "Live" plus artist "Band" gives "(Live, Band)".
                if (needAlbum || needArtist || needYear) {
                    result = title + " (";
                    if (needAlbum) {
                        result += album;
                        if (needArtist)
                            result += ", " + artist;
                        if (needYear)
                            result += ", " + year;
                    } else if (needArtist) {
                        result += artist;
                        if (needYear)
                            result += ", " + year;
                    } else if (needYear) {
                        result += year;
                    }
                    result += ")";
                } else {
                    result = title;
                }
                // Remote items get a space and their URL appended after the title part.
                if (pa.isRemote()) {
                    if (result.length() > 0)
                        result += " ";
                    result += pa.url;
                }
            } else {
                // With no title the URL becomes the whole text; with no URL either, the text stays
                // empty.
                String url = pa.url;
                if (url != null && url.length() > 0)
                    result = pa.url;
            }
        }
        return getString(R.string.listening_to, result);
    }
    /**
     * Updates the seek bar and current time once a second. It reposts itself with postDelayed only
     * while the service reports playing, so the loop ends on its own at pause or stop, and
     * refreshPlaybackUi starts it again. A position of -1 shows "0:00".
     */
    private final Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null && seekBar != null) {
                int pos = audioService.getCurrentPosition();
                if (pos != -1) {
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.format(pos));
                } else {
                    seekBar.setProgress(pos);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying())
                    seekBar.postDelayed(this, 1000);
            }
        }
    };

    /**
     * Always returns false. onServiceConnected passes it to setAutoPlay, so connecting never turns
     * the service's autoplay on.
     */
    private static boolean statusTextNotNeeded() {
        return false;
    }

    /**
     * The binder exposes the service through serviceRef, and the result of get() is null-checked
     * below before use.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName cn, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // Controls refresh as soon as audioService is set, and the time label starts blinking
            // if the service is paused on this playlist.
            refreshPlaybackUi();

            if (audioService != null && isPlayingCurrentPlaylist() &&
                    audioService.getState() == AudioService.PlaybackState.Paused) {
                startTitleBlink();
            }

            // Reconciles the two playlists. A service with no playlist, or an empty one, receives
            // this activity's playlist. When the service already holds the same playlist, the
            // activity adopts the service's instance and hands it to the adapter, so both share
            // one current index. A different non-empty playlist is left playing and is not
            // touched.
            if (playlist != null && audioService != null) {
                Playlist op = audioService.getPlaylist();
                if (op == null || op.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(statusTextNotNeeded());
                } else if (playlist.isSamePlaylist(op)) {
                    playlist = op;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(statusTextNotNeeded());
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(op);
                    }
                }
                // The deferred autoplay runs only when the service is stopped, or paused on
                // another playlist, so a session already under way is not cut off. Both flags are
                // cleared so this fires once. refreshPlaylistView repeats the same check because
                // either the connection or the playlist can arrive last.
                if (autoPlayTrackIndex >= 0) {
                    boolean playlistChanged = !playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && playlistChanged))
                        playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    startPlayOnConnect = false;
                } else if (startPlayOnConnect) {
                    boolean playlistChanged = !playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && playlistChanged))
                        playTrack(0);
                    startPlayOnConnect = false;
                }
            }
            // Indicators refresh after connection because getShuffleMode and getRepeatMode can
            // fall back to the service when no preferences are available.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName cn) {
            // Only the flag is cleared here; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };
    /**
     * On connect, the cache "audio_cache.dat" is selected first, and then "Audio629682_cache.dat"
     * is passed to mergeCache.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName cn, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.mergeCache("Audio629682_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName cn) {
            // Disconnection clears the bound flag and pendingJob.
            cacheServiceBound = false;
            pendingJob = null;
        }
    };
    /**
     * Blinks the current-time label by flipping its visibility on each tick. startTitleBlink runs
     * it while playback is paused; stopTitleBlink stops it and leaves the label visible.
     */
    private BlinkController titleBlinkTimer = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(
                        titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });

    /**
     * Looks up the seek bar on every call because onStop clears the field. The full controls are
     * enabled only while the service plays this playlist. Otherwise every control is reset to
     * idle, the title shows no_track, and the rows are redrawn.
     */
    private void refreshPlaybackUi() {
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
            if (seekBar != null) {
                if (audioService != null && isPlayingCurrentPlaylist()) {
                    seekBar.setEnabled(true);
                    if (audioService.hasTrack()) {
                        seekBar.setMax(audioService.getDuration());
                        // The title takes the service's text only when no title view is cached, no
                        // status is stored, or the status reads no_track; otherwise the current
                        // title text is kept.
                        if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        // -1 from the service means no position yet, shown as progress 0 and
                        // "0:00". The duration below follows the same rule.
                        int pos = audioService.getCurrentPosition();
                        if (pos != -1) {
                            seekBar.setProgress(pos);
                            setCurrentTimeText(TimeFormatter.format(pos));
                        } else {
                            seekBar.setProgress(0);
                            setCurrentTimeText("0:00");
                        }
                        int dur = audioService.getDuration();
                        setTotalTimeText(dur != -1 ? TimeFormatter.format(dur) : "0:00");
                        if (audioService.isPlaying())
                            seekBar.postDelayed(progressUpdater, 1000);
                    } else {
                        seekBar.setProgress(0);
                    }
                    // A fresh listener is attached on each refresh. Only user drags seek, and only
                    // while this playlist is playing, but the time label follows the drag in both
                    // cases.
                    seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                                if (fromUser && audioService != null) {
                                    if (isPlayingCurrentPlaylist())
                                        audioService.seekTo(progress);
                                    setCurrentTimeText(TimeFormatter.format(progress));
                                }
                            }
                            @Override
                            public void onStartTrackingTouch(SeekBar seekBar) {}
                            @Override
                            public void onStopTrackingTouch(SeekBar seekBar) {}
                    });
                    updatePlayPauseButtons(audioService.isPlaying());
                } else  {
                    seekBar.setEnabled(false);
                    seekBar.setProgress(0);
                    updatePlayPauseButtons(false);
                    setCurrentTimeText("0:00");
                    setTotalTimeText("0:00");
                    setTrackTitle(getString(R.string.no_track));
                    stopTitleBlink();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
    }
    /**
     * Shows exactly one of play and pause: pause only while the service is playing this activity's
     * playlist, play otherwise. Buttons are looked up lazily, and a missing button is skipped.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean useAltButton = isPlaying && isPlayingCurrentPlaylist();
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (useAltButton)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (useAltButton)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }
    private void startTitleBlink() {
        if (titleBlinkTimer != null)
            titleBlinkTimer.start();
    }
    /**
     * Sets the seek bar and time label to zero, looking the bar up again if onStop cleared it.
     */
    private void resetSeekBar() {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setCurrentTimeText("0:00");
    }
    /**
     * A cached file counts as present only when the cache service is bound, the name is non-empty,
     * and a file exists at the service's cache path for that name.
     */
    private boolean cachedFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCachePath(fileName)).exists();
    }
    /**
     * The intent carries only the file name. The playlist itself reaches the manager through its
     * static setCurrentPlaylist, which is set before the service is started.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.rentafen.fayrouz.fai_rouz.Audio629682.PlaylistManager.action.SAVE", null,
                this, Audio629682_PlaylistManager.class);
        intent.putExtra("com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.FILENAME", "Audio629682_playlist.json");
        Audio629682_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }
    /**
     * Null or empty messages are ignored.
     */
    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    // An accent color of -1 means the color is taken from the toolbar theme
    private void applyThemeColors(int accentColor) {
        // With -1 and no toolbar theme attribute (themeId 0), this.accentColor keeps its previous
        // value and the parameter is not used further.
        if (accentColor == -1) {
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                accentColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeStyle(this, themeId));
                this.accentColor = accentColor;
            }
        } else {
            this.accentColor = accentColor;
        }

        // Determine base color used for shuffle and repeat icons
        baseColor = this.accentColor;
        // If there is a toolbar theme, tint the accent color according to theme
        int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            baseColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemeStyle(this, themeId), this.accentColor);
        }

        // Play, pause, previous, next, the title and both time labels take the accent color. Only
        // the shuffle and repeat indicators take the base color, which updateShuffleIndicator and
        // updateRepeatIndicator later change per mode.
        ImageView playImage = (ImageView) findViewById(R.id.play);
        if (playImage != null)
            playImage.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        ImageView pauseImage = (ImageView) findViewById(R.id.pause);
        if (pauseImage != null)
            pauseImage.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        TextView titleText = (TextView) findViewById(R.id.track_title);
        if (titleText != null)
            titleText.setTextColor(this.accentColor);
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null)
            currentTime.setTextColor(this.accentColor);
        ImageView prevImage = (ImageView) findViewById(R.id.prev);
        if (prevImage != null)
            prevImage.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        ImageView nextImage = (ImageView) findViewById(R.id.next);
        if (nextImage != null)
            nextImage.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        ImageView shuffleImage = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleImage != null)
            shuffleImage.setColorFilter(this.baseColor, PorterDuff.Mode.SRC_IN);
        ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatImage != null)
            repeatImage.setColorFilter(this.baseColor, PorterDuff.Mode.SRC_IN);
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null)
            totalTime.setTextColor(this.accentColor);
    }

    /**
     * SEQUENTIAL and any unlisted mode reset the shuffle drawable and use the inactive base color.
     * SHUFFLE keeps the current drawable and switches to the accent color.
     */
    private void updateShuffleIndicator(ShuffleMode mode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = this.baseColor;
                    break;
                case SHUFFLE:
                    color = this.accentColor;
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = this.baseColor;
                    break;
            }
            shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * A saved preference wins, and it defaults to SEQUENTIAL when nothing is saved. The playlist,
     * then the service, is consulted only if no preferences object is returned.
     */
    private ShuffleMode getShuffleMode() {
        ShuffleMode mode = null;
        mode = loadSavedShuffleMode();
        if (mode == null) {
            if (playlist != null)
                mode = playlist.shuffleMode;
            else if (audioService != null)
                mode = audioService.getShuffleMode();
            else
                mode = ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }
    /**
     * valueOf throws IllegalArgumentException if the stored name matches no ShuffleMode constant.
     */
    private ShuffleMode loadSavedShuffleMode() {
        ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            mode = ShuffleMode.valueOf(prefs.getString(PLAYLIST_MODE_KEY, ShuffleMode.SEQUENTIAL.name()));
        }
        return mode;
    }
    /**
     * The mode is set on both the activity's playlist and the service's playlist. When both are
     * the same object, the first shuffle already gives them the same order, so hasSameOrder is
     * true and the list is not shuffled twice; a separate service copy in another order is
     * shuffled on its own. The mode is then committed synchronously before the optional toast.
     */
    private void setShuffleMode(ShuffleMode mode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }
        Playlist op = null;
        if (audioService != null)
            op = audioService.getPlaylist();
        if (op != null) {
            op.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE) {
                if (!(playlist != null && op.hasSameOrder(playlist)))
                    op.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE_KEY, mode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0)
            showToast(toastText);
    }
    /**
     * ONE_TRACK shows the repeat-one icon and ALL_TRACKS the plain repeat icon, both in the accent
     * color. OFF and any other value show the plain icon in the base color. The final SRC_IN
     * filter sets the tint in every case.
     */
    private void updateRepeatIndicator(RepeatMode mode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            int color;
            switch (mode) {
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = this.accentColor;
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = this.accentColor;
                    break;
                case OFF:
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = this.baseColor;
                    break;
            }
            repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Same order as getShuffleMode: the saved value, defaulting to OFF, and the playlist or
     * service only when no preferences are available.
     */
    private RepeatMode getRepeatMode() {
        RepeatMode mode = null;
        mode = loadSavedRepeatMode();
        if (mode == null) {
            if (playlist != null)
                mode = playlist.repeatMode;
            else if (audioService != null)
                mode = audioService.getRepeatMode();
            else
                mode = RepeatMode.OFF;
        }
        return mode;
    }
    private RepeatMode loadSavedRepeatMode() {
        RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            mode = RepeatMode.valueOf(prefs.getString(REPEAT_MODE_KEY, RepeatMode.OFF.name()));
        }
        return mode;
    }
    /**
     * The service gets the mode through setRepeatMode and the activity's playlist through its
     * field. The choice is then committed to preferences so it outlives the activity.
     */
    private void setRepeatMode(RepeatMode mode, String toastText) {
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.repeatMode = mode;
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE_KEY, mode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0)
            showToast(toastText);
    }

    private SharedPreferences getPrefs() {
        return getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Does nothing without a RecyclerView. The first call creates the adapter with this activity
     * as click and context-menu listener; later calls only swap its playlist. The saved scroll
     * position is restored, then any pending autoplay runs under the same rules as in
     * onServiceConnected.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null)
            return;
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio629682));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }
        restoreListScroll();
        if (playlist != null && audioService != null) {
            if (autoPlayTrackIndex >= 0) {
                boolean playlistChanged = !playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && playlistChanged))
                    playTrack(autoPlayTrackIndex);
                autoPlayTrackIndex = -1;
                startPlayOnConnect = false;
            } else {
                if (startPlayOnConnect) {
                    boolean playlistChanged = !playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && playlistChanged))
                        playTrack(0);
                    startPlayOnConnect = false;
                }
            }
        }
    }

    @Override
    public void onTrackClick(int position) {
        // Negative positions are ignored.
        if (position < 0)
            return;
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * The playlist cursor moves even when nothing can be played. A PLAY intent with the track
     * index is sent only when the adapter has an item at that index and the service is connected,
     * and startService keeps the service running past unbinding. If the binding was lost, a new
     * bind is requested and the UI refreshes on connection; otherwise it refreshes now.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem ia = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (ia != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            intent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.TRACK_INDEX", index);
            startService(intent);
            // Makes setTrackTitle look up the title view again, which also lets refreshPlaybackUi
            // replace the title with the new track's text.
            titleView = null;
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * Looks up the view lazily and does nothing if the layout has none; setTotalTimeText below
     * works the same way.
     */
    private void setCurrentTimeText(String time) {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(time);
    }

    private void setTotalTimeText(String time) {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(time);
    }
    /**
     * The dialog work is posted to handler, so it runs on the main thread whichever thread calls
     * this. The task and pending item are cleared first, so the progress dialog's cancel listener
     * finds nothing left to cancel.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastMetadata metadata) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null)
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String shoutcastInfo = "";
                    // With null metadata, or the ShoutcastMetadata.empty() instance compared by
                    // identity, the dialog shows only the item's title. Otherwise the song title
                    // follows after a blank line, and the stream section lists status, current and
                    // unique listeners, peak, maximum and bitrate, one per line, using the
                    // platform line separator.
                    if (metadata == null || metadata == ShoutcastMetadata.empty()) {
                        trackInfoTitle = item.title;
                    } else {
                        String lineSeparator = System.getProperty("line.separator");
                        trackInfoTitle = item.title;
                        if (metadata.getSongTitle().length() > 0)
                            trackInfoTitle += lineSeparator + lineSeparator + metadata.getSongTitle();
                        shoutcastInfo = getString(metadata.status != 0 ?
                                        R.string.metadata_status_online : R.string.metadata_status_offline) +
                                lineSeparator +
                                getString(R.string.metadata_current_listeners,
                                        metadata.currentListeners, metadata.uniqueListeners) +
                                lineSeparator +
                                getString(R.string.metadata_peak_listeners, metadata.peakListeners) +
                                lineSeparator +
                                getString(R.string.metadata_max_listeners, metadata.maxListeners) +
                                lineSeparator +
                                getString(R.string.metadata_bitrate, metadata.bitrate);
                    }
                    // Artist, album and year are always cleared here, so those dialog sections
                    // stay hidden. The scroll offset restarts at 0, and showDialog then has
                    // onPrepareDialog fill the view.
                    trackInfoShoutcast = shoutcastInfo;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    differsFromLastHtml(item.url);
                }
            });
    }
    /**
     * Does nothing until the time label has been found. Then it stops the timer and makes the
     * label visible, since the last tick may have hidden it.
     */
    private void stopTitleBlink() {
        if (titleBlinkTimer != null && currentTimeView != null) {
            titleBlinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A running info task is cancelled and the service reference dropped before the base class
     * tears down.
     */
    @Override
    public void onDestroy () {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onPause() {
        // The list position is saved every time the activity leaves the foreground.
        super.onPause();
        saveListState();
        configChanging = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedState) {
        super.onRestoreInstanceState(savedState);
    }
    /**
     * Builds the controls and the list, restores the track-info and refresh state, then decides
     * how the playlist is obtained. Binding happens later in onStart, so audioService is still
     * null throughout this method.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio629682_activity_title);

        // The controls come from a ViewStub. Its layout is set to music_controls and inflate()
        // replaces the stub; NO_ID lets the inflated layout keep its own ID.
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(View.NO_ID);
            if (controlsStub.inflate() == null)
                controlsStub.setVisibility(View.GONE);
        }

        // Every control button reports to onClick, which switches on the view ID.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton prev = (ImageButton) findViewById(R.id.prev);
        if (prev != null)
            prev.setOnClickListener(this);
        ImageButton next = (ImageButton) findViewById(R.id.next);
        if (next != null)
            next.setOnClickListener(this);

        ImageButton indicatorShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null)
            indicatorShuffle.setOnClickListener(this);
        ImageButton indicatorRepeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null)
            indicatorRepeat.setOnClickListener(this);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // setHasFixedSize tells RecyclerView that adapter changes do not alter the view's own
        // size.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameResId == -1)
            appNameResId = AppInfo.getAppNameResId(this);
        boolean trackInfoDisplay = false;
        // Restores the track-info dialog and the refresh state. A saved pending item means a fetch
        // was interrupted, and it also counts as showing track info for the load below.
        if (savedInstanceState != null) {
            trackInfoDisplay = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoDisplay;
            lastTrackInfoHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null)
                trackInfoDisplay = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);
            progressStartPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // AutoPlayTrack names an explicit track to start, and a launch from a notification never
        // triggers the automatic start of track 0.
        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        startPlayOnConnect = savedInstanceState == null && !fromNotification;
        // If the manager is not already loading or expanding, an expandable playlist is loaded
        // from "Audio629682_playlist.json" with a maximum age of one day (86,400,000 ms), or 0
        // while track info was showing. A non-expandable playlist is built right away from the
        // resource arrays with the saved modes. If the manager is busy, its broadcast delivers the
        // playlist later and only the refresh state is set here.
        boolean playlistLoaded = Audio629682_PlaylistManager.isLoadingOrExpanding(this);
        if (!playlistLoaded) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio629682_track_types,
                    R.array.Audio629682_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                long expirationMilliSec = (showingTrackInfo  || trackInfoDisplay) ? 0 : DateUtils.DAY_IN_MILLIS;
                loadPlaylist(expirationMilliSec);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio629682/playlist_14";
                Playlist.PlaylistExpander resourceExpander = expander.withResources(this,
                    R.array.Audio629682_track_files,
                    R.array.Audio629682_track_titles,
                    R.array.Audio629682_track_descriptions,
                    R.array.Audio629682_track_types);
                resourceExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.ownerClassName = getClass().getName();
                playlist = resourceExpander.build();
                refreshPlaylistView();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio629682_track_types,
                        R.array.Audio629682_track_files);
                needRefreshAction = playlistExpandable;
            }
            // startRefreshAnimation can only record a pending start here, because refreshMenuItem
            // is still null before the options menu is created.
            if (Audio629682_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        }

        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 takes the accent from the toolbar theme; onToolbarSwatchReady may replace it later.
        applyThemeColors(-1);  // Default
    }

    /**
     * Binding and receiver registration are each guarded by flags or null checks, so a second
     * onStart without an onStop in between does not bind or register twice. The final
     * refreshPlaybackUi uses whatever audioService reference survives from before, and
     * onServiceConnected refreshes again once connected.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent startIntent = new Intent("com.rentafen.fayrouz.fai_rouz.audio.action.START", null,
                    this, AudioService.class);
            startIntent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service if it is not running; the START action and
            // player type 0 travel with the bind intent.
            bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            // These receivers are registered with LocalBroadcastManager, so only broadcasts sent
            // inside this app's process reach them.
            IntentFilter filter = new IntentFilter("com.rentafen.fayrouz.fai_rouz.broadcast.STATE_CHANGED");
            filter.addAction("com.rentafen.fayrouz.fai_rouz.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.rentafen.fayrouz.fai_rouz.broadcast.POSITION_CHANGED");
            filter.addAction("com.rentafen.fayrouz.fai_rouz.broadcast.TRACK_CHANGED");
            filter.addAction("com.rentafen.fayrouz.fai_rouz.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.rentafen.fayrouz.fai_rouz.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.rentafen.fayrouz.fai_rouz.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.rentafen.fayrouz.fai_rouz.Audio629682.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.rentafen.fayrouz.fai_rouz.Audio629682.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.rentafen.fayrouz.fai_rouz.Audio629682.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.rentafen.fayrouz.fai_rouz.Audio629682.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.rentafen.fayrouz.fai_rouz.Audio629682.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }
        if (!cacheServiceBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (cacheReceiver == null) {
            IntentFilter cacheFilter = new IntentFilter("com.rentafen.fayrouz.fai_rouz.AudioCache.broadcast.STATUS_CHANGE");
            cacheFilter.addAction("com.rentafen.fayrouz.fai_rouz.AudioCache.broadcast.DOWNLOADED");
            cacheFilter.addAction("com.rentafen.fayrouz.fai_rouz.AudioCache.broadcast.DELETED");
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(cacheReceiver, cacheFilter);
        }

        refreshPlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();
        // An expandable playlist is saved unless the manager is already saving or expanding;
        // expandPlaylist already asks the manager to save after expanding. Everything started in
        // onStart is then undone, and cached views are cleared so later lookups find the current
        // layout.
        if (playlistExpandable && !Audio629682_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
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
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }
        titleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * statusText is recorded even when no view exists, so the text still reaches
     * onSaveInstanceState.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null)
            titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Background and foreground processing
    ///////////////////////////////////////////////////////////////////////////////////////////////

    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute, because doInBackground reaches the playlist and both
         * services only through it. The task checks each playlist item's cache entry against the
         * files on storage and against the service's playback state, and returns whether any entry
         * changed.
         */
        Audio629682 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean foundChange = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                // Storage availability decides whether a recorded file can count as valid.
                // NetworkUtils' download check decides whether queued entries may start.
                boolean cacheAllowed = NetworkUtils.isStorageAvailable();
                boolean downloadAllowed = NetworkUtils.isDownloadAllowed();
                if (activity.audioService != null) {
                    boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another playlist, AudioItem.empty() is used as the
                    // current item, and isCurrentItem is paired with samePlaylist wherever it
                    // matters.
                    AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String key = item.url;
                            boolean isCurrentItem = item.isSameTrack(currentItem);
                            // Only items that already have a cache entry go through the file and
                            // state checks; the current item is handled afterwards whether or not
                            // it has an entry.
                            if (activity.audioCacheService.contains(key)) {
                                CacheItem citem = activity.audioCacheService.getItem(key);
                                if (citem.downloaded) {
                                    boolean validFile = cacheAllowed && activity.cachedFileExists(citem.fileName);
                                    if (!validFile) {
                                        // Pinned but the file is gone
                                        activity.audioCacheService.setDownloaded(key, false);
                                        foundChange = true;
                                    }
                                } else if (citem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean validFile = cacheAllowed && activity.cachedFileExists(citem.fileName);
                                    if (validFile) {
                                        // Downloaded but not pinned, so pin it
                                        activity.audioCacheService.setDownloaded(key, true);
                                    } else {
                                        activity.audioCacheService.setState(key, CacheItem.CacheState.NONE);
                                    }
                                    foundChange = true;
                                }
                                // A QUEUED entry starts downloading only when downloads are
                                // allowed and the item is cacheable and not a live stream.
                                CacheItem.CacheState state = citem.state;
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.startDownload(item.url);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) &&
                                    !(isCurrentItem && samePlaylist)) {
                                    // The cache says playing, but the audio service isn't playing this item
                                    activity.audioCacheService.setState(key, CacheItem.CacheState.STOPPED);
                                    foundChange = true;
                                }
                            }
                            // The item the service is on takes its state from the service:
                            // STREAMING or PLAYING while playing, PAUSED while paused. A stopped
                            // service leaves the entry unchanged.
                            if (isCurrentItem && samePlaylist) {
                                CacheItem.CacheState state = CacheItem.CacheState.NONE;
                                AudioCacheService service = null;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        service = activity.audioCacheService;
                                        state = CacheItem.CacheState.STREAMING;
                                    } else {
                                        service = activity.audioCacheService;
                                        state = CacheItem.CacheState.PLAYING;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    service = activity.audioCacheService;
                                    state = CacheItem.CacheState.PAUSED;
                                }
                                if (service != null) {
                                    service.setState(key, state);
                                    foundChange = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the file checks run; queued downloads and playback
                    // states are left as they are.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String key = item.url;
                            if (activity.audioCacheService.contains(key)) {
                                CacheItem citem = activity.audioCacheService.getItem(key);
                                if (citem.downloaded) {
                                    boolean validFile = cacheAllowed && activity.cachedFileExists(citem.fileName);
                                    if (!validFile) {
                                        activity.audioCacheService.setDownloaded(key, false);
                                        foundChange = true;
                                    }
                                } else if (citem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean validFile = cacheAllowed && activity.cachedFileExists(citem.fileName);
                                    if (validFile) {
                                        activity.audioCacheService.setDownloaded(key, true);
                                    } else {
                                        activity.audioCacheService.setState(key, CacheItem.CacheState.NONE);
                                    }
                                    foundChange = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            return Boolean.valueOf(foundChange);
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Rows are redrawn only when the task finished without being cancelled and something
            // changed.
            Boolean foundChange = (Boolean) result;
            if (!isCancelled()) {
                if (foundChange && activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }
        @Override
        protected final void onCancelled() {
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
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
    protected boolean isParentReachable() {
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio629682_activity_title);
    }

    /**
     * Every entry uses the row position as its item ID and the action as its group ID. Track info
     * needs a non-null item, the ringtone entry also needs telephony, and the three cache entries
     * appear only for cacheable items. An invalid position builds no menu at all.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(CONTEXT_MENU_TRACK_INFO, position, Menu.NONE,
                        R.string.audio_context_menu_track_info);
            } else {
               menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony())
                menu.add(CONTEXT_MENU_RINGTONE, position, Menu.NONE,
                        R.string.audio_context_menu_ringtone);
            if (notificationSoundEnabled)
                menu.add(CONTEXT_MENU_NOTIFICATION_SOUND, position, Menu.NONE,
                        R.string.audio_context_menu_notification_sound);
            if (alarmSoundEnabled)
                menu.add(CONTEXT_MENU_ALARM_SOUND, position, Menu.NONE,
                        R.string.audio_context_menu_alarm_sound);
            if (shareEnabled)
                menu.add(CONTEXT_MENU_SHARE, position, Menu.NONE,
                        R.string.audio_context_menu_share);
            if (item != null && item.isCacheable()) {
                menu.add(CONTEXT_PLAYLIST_CACHE, position, Menu.NONE, R.string.audio_context_menu_download);
                menu.add(CONTEXT_PLAYLIST_CACHE_CANCEL, position, Menu.NONE, R.string.audio_context_menu_cancel_download);
                menu.add(CONTEXT_PLAYLIST_CACHE_DELETE, position, Menu.NONE, R.string.audio_context_menu_delete_from_cache);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // The item ID carries the track position; INVALID_POSITION (-1) goes straight to the base
        // class.
        int menuItemIndex = menuItem.getItemId();
        if (menuItemIndex != ListView.INVALID_POSITION) {
            boolean trackEvent = false;
            Intent intent = null;
            switch (menuItem.getGroupId()) {
                // Each sound type needs the system write-settings permission first. With it, the
                // storage permission path starts; without it, the user is sent to the settings
                // screen and onActivityResult resumes the request.
                case CONTEXT_MENU_RINGTONE:
                    if (ringtoneEnabled) {
                        if (canWriteSettings())
                            setSoundWithPermission(REQUEST_RINGTONE, menuItemIndex);
                        else
                            requestWriteSettingsPermission(REQUEST_RINGTONE, menuItemIndex);
                    }
                    break;
                case CONTEXT_MENU_NOTIFICATION_SOUND:
                    if (notificationSoundEnabled) {
                        if (canWriteSettings())
                            setSoundWithPermission(REQUEST_NOTIFICATION_SOUND, menuItemIndex);
                        else
                            requestWriteSettingsPermission(REQUEST_NOTIFICATION_SOUND, menuItemIndex);
                    }
                    break;
                case CONTEXT_MENU_ALARM_SOUND:
                    if (alarmSoundEnabled) {
                        if (canWriteSettings())
                            setSoundWithPermission(REQUEST_ALARM_SOUND, menuItemIndex);
                        else
                            requestWriteSettingsPermission(REQUEST_ALARM_SOUND, menuItemIndex);
                    }
                    break;
                case CONTEXT_MENU_SHARE:
                    // Shares the chosen track's text from buildNowPlayingText as plain text, with
                    // the app name as fallback when the text is empty. A missing playlist or item
                    // shows a long toast, and errorMsg 0 means no error.
                    if (shareEnabled) {
                        int errorMsg = 0;
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(menuItemIndex);
                            if (item != null) {
                                String text = buildNowPlayingText(item);
                                if (text.length() == 0)
                                    text = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                errorMsg = R.string.error_could_not_get_selected_item;
                            }
                        } else {
                            errorMsg = R.string.error_no_playlist;
                        }
                        if (intent != null) {
                            startActivity(intent);
                        } else if (errorMsg != 0) {
                            Toast.makeText(this, errorMsg, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                case CONTEXT_MENU_TRACK_INFO:
                    // onPrepareDialog starts the fetch for pendingTrackInfoItem, so the item must
                    // be stored before showDialog.
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(menuItemIndex);
                        if (item != null) {
                            pendingTrackInfoItem = item;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                // Downloads the track and plays it when done. The cache service receives a
                // PendingIntent wrapping a PLAY intent with the track index, player type, playlist
                // ID, manager prefix and title, plus a nested PendingIntent that reloads the saved
                // playlist file. Live streams and uncacheable items do nothing. Without a bound
                // cache service, the same request goes out as a DOWNLOAD intent with autoplay set.
                case CONTEXT_PLAYLIST_CACHE_AND_PLAY:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(menuItemIndex);
                        if (item != null) {
                            if (item.isCacheable() && !item.type.isLiveStream()) {
                                // Each PendingIntent gets a fresh request code from
                                // RequestCodes.next(). PendingIntents that differ only in extras
                                // are treated as the same, so a shared code would let a later
                                // track's play intent collide with an earlier one.
                                int requestCode = RequestCodes.next();
                                Playlist pl = playlist;
                                String title = item.title;
                                Intent playIntent = new Intent("com.rentafen.fayrouz.fai_rouz.audio.action.PLAY", null,
                                        this, AudioService.class);
                                playIntent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.TRACK_INDEX", menuItemIndex);
                                playIntent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.PLAYER_TYPE", 0);
                                if (pl != null)
                                    playIntent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.PLAYLIST_ID", pl.id);
                                playIntent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio629682_PlaylistManager.getActionPrefix());
                                if (title != null && !title.isEmpty())
                                    playIntent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.TITLE", title);
                                Intent reloadPlaylistIntent = Audio629682_PlaylistManager.createLoadIntent(this,
                                        "Audio629682_playlist.json");
                                // The reload PendingIntent draws its own code from
                                // RequestCodes.next(), so it stays distinct from the play
                                // PendingIntent.
                                PendingIntent reloadPlaylistResult = PendingIntent.getService(this,
                                        RequestCodes.next(), reloadPlaylistIntent, 0);
                                playIntent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.PLAYLIST_LOAD_INTENT", reloadPlaylistResult);
                                PendingIntent cacheResult = PendingIntent.getService(this,
                                        requestCode, playIntent, 0);
                                if (cacheResult != null) {
                                    if (audioCacheService != null) {
                                        audioCacheService.download(item.url, false, true, cacheResult);
                                    } else {
                                        Intent cacheIntent = new Intent("com.rentafen.fayrouz.fai_rouz.AudioCache.action.DOWNLOAD", null,
                                                getApplicationContext(), AudioCacheService.class);
                                        cacheIntent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.FROM_URI", item.url);
                                        cacheIntent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.AUTOPLAY", true);
                                        cacheIntent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.AUTOPLAY_INTENT", cacheResult);
                                        startService(cacheIntent);
                                    }
                                    trackEvent = true;
                                } else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                            Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                    break;
                // Queues a plain download, directly when the service is bound or through a
                // DOWNLOAD intent with autoplay off.
                case CONTEXT_PLAYLIST_CACHE:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(menuItemIndex);
                        if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(item.url);
                            } else {
                                Intent cacheIntent = new Intent("com.rentafen.fayrouz.fai_rouz.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.FROM_URI", item.url);
                                cacheIntent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;
                // Cancelling needs the bound service; there is no intent fallback.
                case CONTEXT_PLAYLIST_CACHE_CANCEL:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem item = playlist.getItem(menuItemIndex);
                        if (item != null) {
                            audioCacheService.cancelDownload(item.url);
                        }
                    }
                    break;
                // Resets the track's saved progress to 0. If it is the current track of the
                // playlist the service is playing, the service also seeks to 0. Rows are redrawn
                // only if something was reset.
                case CONTEXT_PLAYLIST_CACHE_PRIORITY_HIGH:
                    if (audioService != null && playlist != null) {
                        boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean changedCursor = false;
                        if (samePlaylist && playlist.isCurrentIndex(menuItemIndex)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null)
                                audioCacheService.setProgress(playlist.getUrl(menuItemIndex), 0);
                            changedCursor = true;
                        } else {
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUrl(menuItemIndex), 0);
                                changedCursor = true;
                            }
                        }
                        if (changedCursor) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                case CONTEXT_PLAYLIST_PLAY:
                case CONTEXT_PLAYLIST_PLAY_MENU:
                    playTrack(menuItemIndex);
                    trackEvent = true;
                    break;
                // Deletion has the same direct or intent-based fallback as downloading.
                case CONTEXT_PLAYLIST_CACHE_DELETE:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(menuItemIndex);
                        if (item != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteFromCache(item.url);
                            } else {
                                Intent deleteIntent = new Intent("com.rentafen.fayrouz.fai_rouz.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.FROM_URI", item.url);
                                startService(deleteIntent);
                            }
                        }
                    }
                    break;
                // Pause and stop act only on the current track of the playlist the service is
                // playing; for any other row nothing is sent.
                case CONTEXT_PLAYLIST_PAUSE: {
                    if (audioService != null && playlist != null) {
                        boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        if (samePlaylist && playlist.isCurrentIndex(menuItemIndex)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
                                    this, audioService.getClass());
                            startService(pauseIntent);
                        }
                    }
                } break;
                case CONTEXT_PLAYLIST_STOP: {
                    if (audioService != null && playlist != null) {
                        boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        if (samePlaylist && playlist.isCurrentIndex(menuItemIndex)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent stopIntent = new Intent(audioService.getStopAction(), null,
                                    this, audioService.getClass());
                            startService(stopIntent);
                        }
                    }
                } break;
                default:
                    return super.onContextItemSelected(menuItem);
            }
            if (trackEvent) {
                getEventName();
                getActivityTitleForAnalytics();
            }
            return true;
        }
        return super.onContextItemSelected(menuItem);
    }

    /**
     * Records the request so the callbacks can replay it, then takes one of three paths. With the
     * storage permission granted, the sound is set at once. If a rationale should be shown, a
     * confirmation dialog asks first. Otherwise the permission is requested directly and
     * onRequestPermissionsResult finishes the job.
     */
    private void setSoundWithPermission(int requestCode, int itemIndex) {
        permissionRequestCode = requestCode;
        pendingItemIndex = itemIndex;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain first; the permission is requested once the user confirms
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE: {
                                        permissionRequestCode = -1;
                                        pendingItemIndex = -1;
                                        break;
                                    }
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        // The stored code is sent, so onRequestPermissionsResult
                                        // can map it back to the right sound type.
                                        ActivityCompat.requestPermissions(Audio629682.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequestCode);
                                        break;
                                    }
                                    default: {
                                        permissionRequestCode = -1;
                                        pendingItemIndex = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                permissionRequestCode = -1;
                                pendingItemIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);

                // permissionRequestCode and pendingItemIndex will be reset in the
                // onRequestPermissionsResult override after user responds to this
                // request.
            }
        } else {
            // Any code other than the three sound types is ignored, and the pending request is
            // cleared in every case.
            switch (requestCode) {
                case REQUEST_RINGTONE:
                    setAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_NOTIFICATION_SOUND:
                    setAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_ALARM_SOUND:
                    setAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            permissionRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Checks run in order: mounted external storage, a playlist, a valid item, not a live stream,
     * and telephony for ringtones. Each failure shows its own long toast. On success
     * SetRingtoneService receives the item, the playlist folder and the RingtoneManager type.
     */
    private void setAsSound(int itemIndex, int ringtoneType) {
        if (hasExternalStorage()) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(itemIndex))
                    item = playlist.getItem(itemIndex);
                if (item != null) {
                    // Anything but a real stream
                    if (!item.type.isLiveStream()) {
                        if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        else {

                            Intent intent = new Intent(this,  SetRingtoneService.class);
                            intent.putExtra("com.rentafen.fayrouz.fai_rouz.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.rentafen.fayrouz.fai_rouz.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.rentafen.fayrouz.fai_rouz.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                    } else {
                        // Stream
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this,  R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this,  R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }
    /**
     * Settings.System.canWrite exists only from API 23, so earlier versions return true.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= 23) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }
    /**
     * The request is recorded before the dialog opens. OK opens the system screen for this package
     * with request code 50, and every other outcome clears the request.
     */
    private void requestWriteSettingsPermission(int requestCode, int itemIndex) {
        permissionRequestCode = requestCode;
        pendingItemIndex = itemIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE: {
                                permissionRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                            }
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.rentafen.fayrouz.fai_rouz"));
                                startActivityForResult(intent, ACTION_MANAGE_WRITE_SETTINGS);
                                break;
                            }
                            default: {
                                permissionRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                });
    }

    /**
     * Only the three RingtoneManager types have names. Any other value throws
     * IllegalArgumentException, so callers must pass one of them.
     */
    private String getSoundTypeName(int ringtoneType) {
        int resId = 0;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE: {
                resId = R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                resId = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                resId = R.string.alarm_sound;
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }
        return getString(resId);
    }

    /**
     * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE counts as none.
     */
    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * OK and Cancel share the same listener and are told apart by its which argument; cancelling
     * the dialog goes to cancelListener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
        DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * The guard behind most controls. It is true only when the service is connected, a playlist
     * exists, and the service's playlist is the same playlist by isSamePlaylist.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null &&
            playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Only MEDIA_MOUNTED counts, so read-only media returns false.
     */
    private static boolean hasExternalStorage() {
        boolean mExternalStorageAvailable = false;
        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state)) {
            // We can read and write the media
            mExternalStorageAvailable = true;
        }
        return mExternalStorageAvailable;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[],
                                           int[] grantResults) {
        // Codes 1 to 3 replay the pending sound request with the stored track index; other codes
        // go to the base class. The pending request is cleared afterwards whatever the answer.
        switch (requestCode) {
            case REQUEST_RINGTONE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case REQUEST_NOTIFICATION_SOUND: {
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case REQUEST_ALARM_SOUND: {
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        permissionRequestCode = -1;
        pendingItemIndex = -1;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // On return from the settings screen, if writing is now allowed, the stored request
        // continues into the storage permission step; otherwise it is dropped.
        if (requestCode == ACTION_MANAGE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && pendingItemIndex != -1)
                    setSoundWithPermission(permissionRequestCode, pendingItemIndex);
            } else {
                permissionRequestCode = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Sets configChanging before the activity is recreated; onPause clears it.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedState) {
        // The pending item is written only when present, so a restore otherwise reads null. The
        // scroll offset is read from the live view only while the dialog shows; otherwise the key
        // is absent and onCreate restores 0.
        super.onSaveInstanceState(savedState);
        if (pendingTrackInfoItem != null)
            savedState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        savedState.putString("LastBad7Html", lastTrackInfoHtml);
        savedState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedState.putString("TrackInfoTitle", trackInfoTitle);
        savedState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedState.putString("TrackInfoArtist", trackInfoArtist);
        savedState.putString("TrackInfoYear", trackInfoYear);
        savedState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedState.putString("TrackInfoDescription", trackInfoDescription);
        savedState.putBoolean("StartProgressWhenActionReady", progressStartPending);
        savedState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedState.putString("StatusText", statusText);
    }

    /**
     * Coming back from the background refreshes the ad and, for expandable playlists, follows the
     * manager's last status. EXPANDED expands again, SAVED reloads the file with a one-day maximum
     * age, and any other status leaves the playlist as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        // Perform pending playlist refresh
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio629682_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long expirationMilliSec = DateUtils.DAY_IN_MILLIS;
                loadPlaylist(expirationMilliSec);
            }
        }
    }

    /**
     * Stores the first fully visible row, or 0 when none is, along with the
     * playback state and current track for the next launch.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION)
                position = 0;
            // getPreferences uses a file private to this activity, separate from PREFS_NAME.
            SharedPreferences savedPrefs = getPreferences(Context.MODE_PRIVATE);
            if (savedPrefs != null) {
                SharedPreferences.Editor editor = savedPrefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void restoreListScroll() {
        // Scrolls to the saved first visible row, or row 0 if nothing was saved.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }
    }

    /**
     * Returns false for a null URL. Otherwise it returns true when the URL differs from
     * lastTrackInfoHtml, including while lastTrackInfoHtml is still null.
     */
    private boolean differsFromLastHtml(String html) {
        return html != null && !html.equals(lastTrackInfoHtml);
    }
    /**
     * When enabled, share is pinned to the toolbar with its icon; otherwise it is removed. The
     * refresh entry is kept only when needRefreshAction is set, and an animation requested before
     * the menu existed starts now that refreshMenuItem is set.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        MenuItem menuItem;
        if (shareMenuEnabled) {
            menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressStartPending)
                startRefreshAnimation();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem x) {
        // A false result also passes the item to super. Shuffle entries always return false after
        // applying the mode, and repeat entries return false when there is no playlist.
        boolean result = true;
        switch (x.getItemId()) {
            case R.id.goto_current_track: {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.refresh: {
                    // The list position is saved before expansion starts, so refreshPlaylistView
                    // can scroll back to it when the new playlist arrives.
                    saveListState();
                    expandPlaylist();
                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;
            case R.id.shuffle_mode_on:
            case R.id.shuffle_mode_off: {
                    ShuffleMode mode = x.getItemId() ==  R.id.shuffle_mode_on ?
                            ShuffleMode.SHUFFLE : ShuffleMode.SEQUENTIAL;
                    setShuffleMode(mode, null);
                    result = false;
                }
                break;
            case R.id.share: {
                    // When the service has a track, its now-playing text is shared, unless it
                    // reads no_track, followed by the URL of a remote item. Otherwise the
                    // playlist's current item is described. If both give nothing, the app name
                    // fills in.
                    String text = "";
                    if (audioService != null && audioService.hasTrack()) {
                        String statusText = audioService.getNowPlayingText();
                        if (statusText != null && statusText.length() > 0 && !statusText.equals(getString(R.string.no_track))) {
                            text = getString(R.string.listening_to, statusText);
                        }
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null && item.isRemote()) {
                            if (text.length() > 0)
                                text += " ";
                            text += item.url;
                        }
                    } else {
                        if (playlist != null && playlist.getCurrentIndex() != -1) {
                            AudioItem ia = playlist.getCurrentItem();
                            text = buildNowPlayingText(ia);
                        }
                    }
                    if (text.length() == 0)
                        text = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_TEXT, text);
                    startActivity(intent);
                }
                break;
            case R.id.stop: {
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    RepeatMode mode = RepeatMode.OFF;
                    setRepeatMode(mode, null);
                } else {
                    result = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    RepeatMode mode = RepeatMode.ALL_TRACKS;
                    setRepeatMode(mode, null);
                } else {
                    result = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    RepeatMode mode = RepeatMode.ONE_TRACK;
                    setRepeatMode(mode, null);
                } else {
                    result = false;
                }
                break;
            default:
                result = false;
        }
        return result || super.onOptionsItemSelected(x);
    }


    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entries that match the current shuffle and repeat modes; a repeat
        // mode other than ONE_TRACK or ALL_TRACKS checks the off entry.
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                int shuffleId = getShuffleMode() == ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                menuItem = subMenu.findItem(shuffleId);
                if (menuItem != null)
                    menuItem.setChecked(true);
            }
        }
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                RepeatMode mode = getRepeatMode();
                int repeatId = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        repeatId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                menuItem = subMenu.findItem(repeatId);
                if (menuItem != null)
                    menuItem.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            switch (view.getId()) {
                // Play always hands this activity's playlist to the service and starts at its
                // current index, or at 0 without a playlist.
                case R.id.play:
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        Intent playIntent = new Intent(audioService.getPlayAction(), null,
                                this, audioService.getClass());
                        playIntent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                        playIntent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.PLAYER_TYPE", 0);
                        startService(playIntent);
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                case R.id.pause:
                    if (audioService != null) {
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
                                this, audioService.getClass());
                        startService(pauseIntent);
                    }
                    break;
                case R.id.stop:
                    if (audioService != null) {
                        Intent stopIntent = new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass());
                        startService(stopIntent);
                    }
                    break;
                // When this playlist is playing, previous and next go to the service. Otherwise
                // only the playlist cursor moves and the rows are redrawn, so a later Play starts
                // from the new position.
                case R.id.prev:
                    if (isPlayingCurrentPlaylist()) {
                        Intent prevIntent = new Intent(audioService.getPreviousAction(), null,
                                this, audioService.getClass());
                        startService(prevIntent);
                    } else if (playlist != null) {
                        // Audio isn't playing, but simulate going to previous track anyway
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.next:
                    if (isPlayingCurrentPlaylist()) {
                        Intent nextIntent = new Intent(audioService.getNextAction(), null,
                                this, audioService.getClass());
                        startService(nextIntent);
                    } else if (playlist != null) {
                        // Audio isn't playing, but simulate going to next track anyway
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.indicator_shuffle:
                    // Toggles between SEQUENTIAL and SHUFFLE, with a toast that confirms the new
                    // state.
                    if (getShuffleMode() == ShuffleMode.SEQUENTIAL)
                        setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    else
                        setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    break;
                case R.id.indicator_repeat:
                    // Cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with
                    // its own toast.
                    RepeatMode mode = getRepeatMode();
                    switch (mode) {
                        case OFF:
                            setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;
                        default:
                            break;
                    }
                    break;
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            if (!"com.rentafen.fayrouz.fai_rouz.SetRingtoneService.RINGTONE_SET".equals(intentAction)) {
                "com.rentafen.fayrouz.fai_rouz.SetRingtoneService.ERROR".equals(intentAction);
            }
        }
    }

    /**
     * Applies the manager's results. For LOADED and EXPANDED, the saved shuffle and repeat modes
     * override those in the incoming playlist before it is shown and handed on.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            if ("com.rentafen.fayrouz.fai_rouz.Audio629682.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(intentAction)) {
                // shouldStart is decided against the old playlist, before the field is replaced:
                // it is true when the service has no playlist or holds the same one.
                boolean shouldStart = audioService != null &&
                    (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                RepeatMode rm = getRepeatMode();
                ShuffleMode sm = getShuffleMode();
                // The loaded playlist comes through the manager's static getter, not the intent,
                // and nothing happens when it is null.
                Playlist loadedPlaylist = Audio629682_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = rm;
                    playlist.shuffleMode = sm;
                    inlineSetPlaylistFromManager(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // After a load the playlist is saved again; the EXPANDED branch below issues
                    // no save.
                    savePlaylist();
                    if (shouldStart) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    refreshPlaybackUi();
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startTitleBlink();
                    }
                }
            } else if ("com.rentafen.fayrouz.fai_rouz.Audio629682.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(intentAction)) {
                // A playlist that could not be loaded is expanded from the resource arrays
                // instead.
                expandPlaylist();
            } else if ("com.rentafen.fayrouz.fai_rouz.Audio629682.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(intentAction)) {
                boolean shouldStart = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                RepeatMode rm = getRepeatMode();
                ShuffleMode sm = getShuffleMode();
                Playlist loadedPlaylist = Audio629682_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = rm;
                    playlist.shuffleMode = sm;
                    inlineSetPlaylistFromManager(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (shouldStart) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                stopRefreshAnimation();
            } else if (!"com.rentafen.fayrouz.fai_rouz.Audio629682.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(intentAction)
                    && "com.rentafen.fayrouz.fai_rouz.Audio629682.PlaylistManager.broadcast.ERROR".equals(intentAction)) {
                // Only ERROR_EXPANDING has an effect: it ends the refresh animation. valueOf
                // throws for a status name that matches no constant.
                String status = intent.getStringExtra("com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any cache broadcast, whether a status change, a finished download or a deletion,
            // redraws every row.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            // Broadcasts are ignored unless the service is playing this activity's playlist.
            if (!isPlayingCurrentPlaylist())
                return;
            if ("com.rentafen.fayrouz.fai_rouz.broadcast.STATE_CHANGED".equals(intentAction)) {
                String state = intent.getStringExtra("com.rentafen.fayrouz.fai_rouz.extra.STATE");
                intent.getIntExtra("com.rentafen.fayrouz.fai_rouz.extra.PLAYER_TYPE", 0);
                // valueOf throws NullPointerException if the state extra is missing. Preparing
                // shows the new title and the pause button; Stopped resets the position and blanks
                // the title unless it already reads no_track; Playing does a full refresh that
                // restarts the progress loop; Paused starts the blink.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopTitleBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startTitleBlink();
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
                return;
            }
            // Position updates move the seek bar and label at once, apart from the one-second
            // loop.
            if ("com.rentafen.fayrouz.fai_rouz.broadcast.POSITION_CHANGED".equals(intentAction)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.rentafen.fayrouz.fai_rouz.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                return;
            }
            // Empty or missing text becomes no_track. Non-empty text is blanked while the service
            // is stopped and the title shows something other than no_track.
            if ("com.rentafen.fayrouz.fai_rouz.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction)) {
                String text = intent.getStringExtra("com.rentafen.fayrouz.fai_rouz.extra.NOW_PLAYING_TEXT");
                if (text != null && text.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track)))
                        text = "";
                } else {
                    text = getString(R.string.no_track);
                }
                setTrackTitle(text);
                return;
            }
            // An ERROR broadcast that carries a message puts that message in the title;
            // TRACK_CHANGED changes nothing here.
            if (!"com.rentafen.fayrouz.fai_rouz.broadcast.TRACK_CHANGED".equals(intentAction)
                    && "com.rentafen.fayrouz.fai_rouz.broadcast.ERROR".equals(intentAction)) {
                String errorMessage = intent.getStringExtra("com.rentafen.fayrouz.fai_rouz.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                    setTrackTitle(errorMessage);
            }
        }
    }

    // Hands the playlist to the audio service, keeping the service's current track
    private void inlineSetPlaylistFromManager(Playlist playlist) {
        // Needs a connected service and a playlist. When the service already has a playlist,
        // Playlist.sync() runs first. If the service's playlist does not match the activity's
        // field and is a different playlist altogether, the method returns without handing
        // anything over. Player state is copied to the new playlist before the handover.
        if (audioService != null && playlist != null) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                Playlist.sync();
                if (!current.matches(this.playlist)) {
                    if (!current.isSamePlaylist(playlist))
                        return;
                    // Carries the current track over. The service's index is kept if it still
                    // names the item being played. Otherwise that item, say X, is looked up in the
                    // new playlist, first as an item and then by URL; if X sits at 5 there, index
                    // 5 becomes current. An index of -1 leaves the new playlist's cursor alone.
                    int index = current.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = playlist.indexOf(item);
                            if (index == -1)
                                index = playlist.indexOf(item.url);
                        } else {
                            index = -1;
                        }
                    }
                    if (playlist.isValidIndex(index))
                        playlist.setCurrentIndex(index);
                }
                playlist.playerState = audioService.getState();
            }
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Asks the manager to load "Audio629682_playlist.json" with the given maximum age;
     * PlaylistManagerReceiver handles the LOADED and NOT_LOADED broadcasts that follow.
     */
    private void loadPlaylist(long expirationMilliSec) {
        Intent intent = new Intent("com.rentafen.fayrouz.fai_rouz.Audio629682.PlaylistManager.action.LOAD", null,
                this, Audio629682_PlaylistManager.class);
        intent.putExtra("com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.FILENAME", "Audio629682_playlist.json");
        intent.putExtra("com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.MAX_AGE_MILLISECS", expirationMilliSec);
        startService(intent);
    }

    /**
     * A playlist built from the path, load mode, saved modes and owner class is placed in the
     * manager first. The intent then supplies the resource array IDs and file name and asks for a
     * save after expanding, and the refresh animation starts.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.rentafen.fayrouz.fai_rouz.Audio629682.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio629682_PlaylistManager.class);
        Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
        pe.path = "Audio629682/playlist_14";
        pe.loadMode = Playlist.LoadMode.AUTOMATIC;
        pe.shuffleMode = getShuffleMode();
        pe.repeatMode = getRepeatMode();
        pe.ownerClassName = getClass().getName();
        Audio629682_PlaylistManager.setCurrentPlaylist(pe.build());
        intent.putExtra("com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.FILES_RES_ID", R.array.Audio629682_track_files);
        intent.putExtra("com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio629682_track_titles);
        intent.putExtra("com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio629682_track_descriptions);
        intent.putExtra("com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio629682_track_types);
        intent.putExtra("com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.FILENAME", "Audio629682_playlist.json");
        intent.putExtra("com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * If the refresh entry exists, its action view becomes a ProgressBar; without it, the start is
     * deferred through progressStartPending.
     */
    private void startRefreshAnimation() {
        boolean needTimer = true;
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, new ProgressBar(this));
            needTimer = false;
        }
        progressStartPending = needTimer;
    }

    /**
     * Clearing the action view brings back the plain refresh entry, and the pending flag is
     * dropped in either case.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        progressStartPending = false;
    }

    @Override
    protected void onUserLeaveHint() {}

    /**
     * Loads the ad into contentAdLayout again after the base class's delayed-load callback.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * A primary color of -1 leaves the controls' background unchanged. The accent goes to
     * applyThemeColors, where -1 also means use the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int accentColor) {
        if (primaryColor != -1) {
            this.toolbarColor = primaryColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null)
                controls.setBackgroundColor(toolbarColor);
        }
        applyThemeColors(accentColor);
    }

    /**
     * The track-info view is kept in trackInfoView for onPrepareDialog and onSaveInstanceState. OK
     * and cancel both clear showingTrackInfo, so a later save does not bring the dialog back.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                dialog = builder.setTitle(R.string.audio_context_menu_track_info)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int button) {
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
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog taskDialog = new ProgressDialog(this);
                dialog = taskDialog;
                taskDialog.setMessage(getString(R.string.getting_track_info));
                taskDialog.setIndeterminate(true);
                // Cancelling the progress dialog while a task runs stops the task and removes the
                // dialog, so the next showDialog builds a fresh one and onPrepareDialog starts a
                // new fetch.
                taskDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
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
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * For track info, each section's heading, divider line and text are shown together when the
     * value is non-empty and hidden together otherwise; a missing title shows track_has_no_title.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null)
                        titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                                trackInfoTitle : getString(R.string.track_has_no_title));
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        // Set heading
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.VISIBLE);
                        // Show line beneath heading
                        if (artistLine != null)
                            artistLine.setVisibility(View.VISIBLE);
                        // Set value and show
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        // Hide heading
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.GONE);
                        // Hide line beneath heading
                        if (artistLine != null)
                            artistLine.setVisibility(View.GONE);
                        // Hide value
                        if (artistText != null)
                            artistText.setVisibility(View.GONE);
                    }
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        // Set heading
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.VISIBLE);
                        // Show line beneath heading
                        if (albumLine != null)
                            albumLine.setVisibility(View.VISIBLE);
                        // Set value and show
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        // Hide heading
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.GONE);
                        // Hide line beneath heading
                        if (albumLine != null)
                            albumLine.setVisibility(View.GONE);
                        // Hide value
                        if (albumText != null)
                            albumText.setVisibility(View.GONE);
                    }
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        // Set heading
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.VISIBLE);
                        // Show line beneath heading
                        if (yearLine != null)
                            yearLine.setVisibility(View.VISIBLE);
                        // Set value and show
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        // Hide heading
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.GONE);
                        // Hide line beneath heading
                        if (yearLine != null)
                            yearLine.setVisibility(View.GONE);
                        // Hide value
                        if (yearText != null)
                            yearText.setVisibility(View.GONE);
                    }
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        // Set heading
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        // Show line beneath heading
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.VISIBLE);
                        // Set value and show
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        // Hide heading
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.GONE);
                        // Hide line beneath heading
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.GONE);
                        // Hide value
                        if (shoutcastText != null)
                            shoutcastText.setVisibility(View.GONE);
                    }
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        // Set heading
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.VISIBLE);
                        // Show line beneath heading
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.VISIBLE);
                        // Set value and show
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            // The scroll is restored in a post, so it runs after the pending
                            // layout pass of the dialog's content.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                        }
                    } else {
                        // Hide heading
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.GONE);
                        // Hide line beneath heading
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.GONE);
                        // Hide value
                        if (descriptionText != null)
                            descriptionText.setVisibility(View.GONE);
                    }
                }
                break;
            case DIALOG_GETTING_TRACK_INFO:
                // A pending item, possibly restored from saved state, picks its metadata task
                // here. Streams use StreamInfoTask2 only when the URL differs from
                // lastTrackInfoHtml. Assets are read through a file descriptor, and anything else
                // goes to StreamInfoTask.
                final AudioItem item = pendingTrackInfoItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        if (differsFromLastHtml(item.url)) {
                            pendingTrackInfoItem = item;
                            StreamInfoTask2 task = new StreamInfoTask2(new Audio629682TrackDownloadListener(this, item));
                            trackInfoTask = task;
                            task.execute(item.url);
                        } else {
                            showTrackInfo(item, ShoutcastMetadata.empty());
                        }
                    } else {
                        pendingTrackInfoItem = item;
                        Audio629682TrackInfoLoadedCallback onCompleted = new Audio629682TrackInfoLoadedCallback(this, item);
                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(onCompleted);
                            trackInfoTask = task;
                            try {
                                String url = item.url;
                                String folder = playlist != null ? playlist.folder : null;
                                // Asset paths get the playlist folder as a prefix, so folder
                                // "music" and URL "a.mp3" open "music/a.mp3"; a null or empty
                                // folder leaves the URL unchanged.
                                if (folder != null && !"".equals(folder))
                                    url = folder + "/" + url;
                                task.execute(getAssets().openFd(url));
                            } catch (IOException e) {
                                // If the asset cannot be opened, the task and pending item are
                                // dropped, and Audio629682ShowTrackInfoRunnable is posted with the
                                // item instead.
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                if (handler != null)
                                    handler.post(new Audio629682ShowTrackInfoRunnable(this, item));
                            }
                        } else {
                            StreamInfoTask task = new StreamInfoTask(onCompleted);
                            trackInfoTask = task;
                            task.execute(item.url);
                        }
                    }
                } else {
                    // With no pending item there is nothing to fetch, so the progress dialog is
                    // removed on the next main-thread pass, with a toast.
                    if (handler != null)
                        handler.post(new Audio629682TrackInfoErrorRunnable(this));
                }
                break;
        }
    }

}
