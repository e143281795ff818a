/*
 * Shows one audio playlist with player controls and a track list, and keeps them in step with a
 * bound AudioService, which plays the tracks, and a bound AudioCacheService, which downloads them.
 * onCreate builds the playlist from resource arrays or asks Audio629693_PlaylistManager to load or
 * expand it, and the result returns as a local broadcast handled by PlaylistManagerReceiver.
 * onStart binds both services and registers four receivers, and onStop saves, unbinds and
 * unregisters them again. When the player connects, the activity's playlist and the service's
 * playlist are reconciled and a pending auto-play may start. Setting a track as ringtone,
 * notification or alarm sound passes through the write-settings screen and the storage permission,
 * then reaches SetRingtoneService. Two managed dialogs (ids 2 and 3) show track info and the wait
 * while it is fetched.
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

public class Audio629693 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Shared by all instances and used only by isParentReachable.
     */
    private static AndromoActivity.ActivityHelper activityHelper = new ActivityHelper();
    private static boolean isEnabled = true;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Set while the track info dialog (id 2) is showing and cleared by its OK button or cancel; it
     * survives recreation through the saved-state bundle.
     */
    boolean showingTrackInfo;
    /**
     * The trackInfo* strings are filled by fillTrackInfo, drawn by onPrepareDialog for dialog 2
     * and saved in onSaveInstanceState, so the dialog can be redrawn after recreation without
     * fetching again.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the info dialog, read from the live ScrollView on save and reapplied
     * after layout in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * The track whose info is being fetched; non-null means dialog 3 is in progress. It is saved
     * as "GettingTrackInfo", and onCreate treats a restored value as a reason to reload the
     * playlist with a zero maximum age.
     */
    AudioItem trackInfoItem;
    /**
     * The running fetch; cancelled when the progress dialog is cancelled and in onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared with a track URL in hasNewTrackHtml. volatile makes a write from any thread visible
     * to reads on the UI thread.
     */
    volatile String lastBadHtml;
    /**
     * -1 until onCreate resolves it through AppInfo; it names the app in share text when no track
     * can be described.
     */
    int appNameResId = -1;
    private int toolbarColor;
    /**
     * Last text put in the title bar; refreshPlaybackUi and the receivers compare it with the "no
     * track" string to decide whether to overwrite it.
     */
    private String statusText;
    private View infoDialogView;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    /**
     * playlistExpandable says the playlist comes through the manager service rather than straight
     * from resources. autoPlayPending asks for track 0 to start once both the playlist and the
     * player are ready.
     */
    private boolean playlistExpandable, autoPlayPending;
    private boolean lastRotationUnused;
    private MenuItem refreshMenuItem;
    /**
     * progressStartPending records a spinner request made before the options menu existed.
     * needRefreshAction decides whether the refresh item stays in the menu.
     */
    private boolean progressStartPending, needRefreshAction;
    /**
     * The pending ringtone job: request code 1..3 and playlist index. -1 in both means nothing is
     * pending, and every path that ends the job resets both.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionType = -1;

    private Playlist playlist;
    private PlaylistLoader playlistLoader;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Overwritten in onStart from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast is reused so a new message replaces the shown text.
     */
    private Toast toast = null;
    /**
     * Both tints are replaced in onCreate by applyThemeColors before any indicator is drawn.
     */
    private int activeTint = -536870913;
    private int inactiveTint = -536870913;
    private LocalBroadcastManager localBroadcastManager;
    private AudioService audioService;
    /**
     * serviceBound is true between onServiceConnected and unbind. serviceBinding is true from
     * bindService until onStop, so onStart and playTrackAt do not bind twice.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * These flags gate the matching context menu items and their handlers; the share flags also
     * control the share action.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean contextShareEnabled = true;
    private boolean optionsShareEnabled = true;
    private boolean blinkVisible = false;
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    /**
     * Created when the activity is constructed on the main thread, so posted runnables update
     * dialogs and views on that thread.
     */
    private final Handler handler = new Handler();
    private CacheUpdateTask cacheUpdateTask;
    /**
     * Display rotation read at the end of onCreate.
     */
    private int lastRotation = -1;
    /**
     * Track index from the "AutoPlayTrack" intent extra; -1 means none. It wins over
     * autoPlayPending and is cleared once it has been tried.
     */
    private int autoPlayTrack = -1;
    /**
     * Player connection. On connect the UI is redrawn, the two playlists are reconciled and a
     * pending auto-play may start; on disconnect only the bound flag drops.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName componentName, final IBinder iBinder) {
            // The binder carries a reference holder, and its get() can give null, so the steps
            // below check audioService before use.
            audioService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();
            serviceBound = true;
            refreshPlaybackUi();

            // Resumes the blinking time display if the service is paused on this playlist.
            if (audioService != null) {
                if (isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinkAnimator != null) {
                        blinkAnimator.start();
                    }
                }
            }

            // Reconciliation. A service with no tracks receives our playlist. A service already on
            // the same list keeps its own object, and the activity and the adapter switch to it,
            // so the current index and player state live in one object.
            if (playlist != null && audioService != null) {
                final Playlist v = audioService.getPlaylist();
                if (v == null || v.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSamePlaylist(v)) {
                    playlist = v;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    final PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (playlistAdapter != null) {
                        playlistAdapter.setPlaylist(v);
                    }
                }
                // Auto-play is allowed only when the service is stopped, or paused on a different
                // playlist, so a paused track of this same list is not restarted from another
                // track.
                final boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));
                // A track index from the intent takes precedence over the plain auto-play flag.
                // Both are cleared whether or not playback started, so each request is tried only
                // once.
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

            // Indicators are drawn from the saved preferences, which win over the playlist's own
            // modes.
            updateShuffleIndicator(getPlaylistMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(final ComponentName componentName) {
            serviceBound = false;
        }
    };
    /**
     * Cache connection. It selects "audio_cache.dat" and then calls mergeCache with this
     * activity's own cache file; the order of the two calls follows the code.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.mergeCache("Audio629693_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(final ComponentName componentName) {
            cacheBound = false;
            playlistLoader = null;
        }
    };
    /**
     * Each run flips the current-time view between visible and invisible, which makes it blink
     * while playback is paused. stopBlink leaves it visible.
     */
    private BlinkController blinkAnimator = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Refreshes the seek bar and the time label, then reposts itself one second later only while
     * the service is playing, so the loop ends by itself on pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService == null) {
                return;
            }

            if (seekBar != null) {
                final int c = audioService.getCurrentPosition();
                // -1 means the service has no position yet; the label then shows 0:00.
                if (c != -1) {
                    seekBar.setProgress(c);
                    setCurrentTime(TimeFormatter.format(c));
                } else {
                    seekBar.setProgress(c);
                    setCurrentTime("0:00");
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Builds share text such as "Song (Artist, Album, Year)", leaving out empty parts and dropping
     * the parentheses when all three are empty. For title "Song", album "Live" and no artist or
     * year, this gives "Song (Live)". A remote item gets its URL appended after a space. With no
     * title, only the URL is used. The result is always passed through the listening_to format.
     */
    private String describeTrack(final AudioItem item) {
        String s = "";
        if (item != null) {
            final String c = item.title;
            if (c != null && c.length() > 0) {
                final String f = item.artist;
                final String g = item.album;
                final String h = item.year;
                final boolean b = f != null && f.length() > 0;
                final boolean b2 = g != null && g.length() > 0;
                final boolean b3 = h != null && h.length() > 0;
                String s2 = c;
                if (b || b2 || b3) {
                    s2 = c + " (";
                    if (b) {
                        s2 += f;
                        if (b2) {
                            s2 = s2 + ", " + g;
                        }
                        if (b3) {
                            s2 = s2 + ", " + h;
                        }
                    } else if (b2) {
                        s2 += g;
                        if (b3) {
                            s2 = s2 + ", " + h;
                        }
                    } else if (b3) {
                        s2 += h;
                    }
                    s2 += ")";
                }
                s = s2;
                // Only remote items add the URL; local assets are described by text alone.
                if (item.isRemote()) {
                    String s3 = s2;
                    if (s2.length() > 0) {
                        s3 = s2 + " ";
                    }
                    s = s3 + item.url;
                }
            } else {
                final String url = item.url;
                if (url != null && url.length() > 0) {
                    s = item.url;
                }
            }
        }
        return this.getString(R.string.listening_to, s);
    }

    /**
     * Stores the pending job, then makes sure write access to external storage exists. If it is
     * granted, the job runs at once and is cleared. If not, the request is made, after an
     * explanation dialog when the system asks for a rationale, and the answer reaches
     * onRequestPermissionsResult under the same request code.
     */
    private void requestStoragePermission(final int pendingPermissionRequest, final int pendingPermissionType) {
        this.pendingPermissionRequest = pendingPermissionRequest;
        this.pendingPermissionType = pendingPermissionType;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // True when the user has refused the permission before without choosing never to be
            // asked again.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int n) {
                        switch (n) {
                            // The system prompt then reports through onRequestPermissionsResult
                            // with the stored request code.
                            case DialogInterface.BUTTON_POSITIVE: {
                                ActivityCompat.requestPermissions(Audio629693.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio629693.this.pendingPermissionRequest);
                                break;
                            }
                            // Declining or dismissing drops the pending pair, so nothing runs
                            // later.
                            case DialogInterface.BUTTON_NEGATIVE: {
                                Audio629693.this.pendingPermissionRequest = -1;
                                Audio629693.this.pendingPermissionType = -1;
                                break;
                            }
                            default: {
                                Audio629693.this.pendingPermissionRequest = -1;
                                Audio629693.this.pendingPermissionType = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Audio629693.this.pendingPermissionRequest = -1;
                        Audio629693.this.pendingPermissionType = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingPermissionRequest);
            }
        } else {
            // Same mapping as in onRequestPermissionsResult.
            switch (pendingPermissionRequest) {
                case 1: {
                    this.setAsRingtoneOrSound(pendingPermissionType, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    this.setAsRingtoneOrSound(pendingPermissionType, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    this.setAsRingtoneOrSound(pendingPermissionType, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            this.pendingPermissionRequest = -1;
            this.pendingPermissionType = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist. n is a maximum age in
     * milliseconds; callers pass 0 or 86400000 (24 × 60 × 60 × 1000, one day). Success and failure
     * return as PLAYLIST_LOADED and PLAYLIST_NOT_LOADED broadcasts, which PlaylistManagerReceiver
     * handles.
     */
    private void loadPlaylist(final long n) {
        final Intent intent = new Intent("com.rentafen.fayrouz.fai_rouz.Audio629693.PlaylistManager.action.LOAD", null, this, Audio629693_PlaylistManager.class);
        intent.putExtra("com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.FILENAME", "Audio629693_playlist.json");
        intent.putExtra("com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.MAX_AGE_MILLISECS", n);
        this.startService(intent);
    }

    /**
     * Fills the fields that dialog 2 shows. With real stream metadata (compared by identity with
     * the empty instance), the title gets the current song title after a blank line, and a
     * five-line summary lists status, listeners, peak, maximum and bitrate. Artist, album and year
     * are always set to empty, so those rows stay hidden.
     */
    private void fillTrackInfo(final AudioItem item, final ShoutcastMetadata metadata) {
        String shoutcast;
        if (metadata != null && metadata != ShoutcastMetadata.empty()) {
            final String separator = System.getProperty("line.separator");
            this.trackInfoTitle = metadata.getSongTitle().length() > 0 ? item.title + separator + separator + metadata.getSongTitle() : item.title;
            shoutcast = new StringBuilder()
                    .append(this.getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(separator)
                    .append(this.getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)).append(separator)
                    .append(this.getString(R.string.metadata_peak_listeners, metadata.peakListeners)).append(separator)
                    .append(this.getString(R.string.metadata_max_listeners, metadata.maxListeners)).append(separator)
                    .append(this.getString(R.string.metadata_bitrate, metadata.bitrate)).toString();
        } else {
            this.trackInfoTitle = item.title;
            shoutcast = "";
        }
        this.trackInfoShoutcast = shoutcast;
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = item.description;
    }

    /**
     * Called when a fetch finishes. The task and item are cleared first, so a save now no longer
     * records a fetch in progress. The UI steps are posted to the main thread: dialog 3 is
     * removed, the fields are filled, the scroll is reset and dialog 2 is shown.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastMetadata metadata) {
        this.trackInfoTask = null;
        this.trackInfoItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio629693.this.removeDialog(3);
                    Audio629693.this.fillTrackInfo(item, metadata);
                    Audio629693.this.trackInfoScrollY = 0;
                    Audio629693.this.showingTrackInfo = true;
                    Audio629693.this.showDialog(2);
                    Audio629693.this.hasNewTrackHtml(item.url);
                }
            });
        }
    }

    /**
     * SEQUENTIAL sets the shuffle icon with the inactive tint. SHUFFLE keeps the current drawable
     * and uses the active tint. Any other mode resets both.
     */
    private void updateShuffleIndicator(final Playlist.ShuffleMode shuffleMode) {
        final ImageButton imageButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            int n;
            switch (shuffleMode) {
                case SEQUENTIAL: {
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    n = this.inactiveTint;
                    break;
                }
                case SHUFFLE: {
                    n = this.activeTint;
                    break;
                }
                default: {
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.inactiveTint, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            imageButton.setColorFilter(n, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the activity's playlist and to the service's playlist, which may be the
     * same object. The service's list is shuffled only if its order differs from ours, so one
     * shared object is not shuffled twice and the two lists keep one order. The mode is persisted
     * under PLAYLIST_MODE with a synchronous commit. A toast appears only for non-empty text,
     * which is why the menu handlers pass null.
     */
    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String text) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist v = null;
        if (this.audioService != null) {
            v = this.audioService.getPlaylist();
        }
        if (v != null) {
            v.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (this.playlist == null || !v.hasSameOrder(this.playlist))) {
                v.shuffle();
            }
        }
        this.updateShuffleIndicator(shuffleMode);
        final SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                edit.commit();
            }
        }
        if (text != null && text.length() > 0) {
            this.showToast(text);
        }
    }

    /**
     * OFF shows the plain repeat icon inactive, ONE_TRACK the repeat-one icon active, and
     * ALL_TRACKS the plain icon active. The final setColorFilter applies the chosen tint.
     */
    private void updateRepeatIndicator(final Playlist.RepeatMode repeatMode) {
        final ImageView imageView = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            int n = 0;
            switch (repeatMode) {
                case OFF: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    n = this.inactiveTint;
                    break;
                }
                case ONE_TRACK: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    n = this.activeTint;
                    break;
                }
                case ALL_TRACKS: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    n = this.activeTint;
                    break;
                }
                default: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.inactiveTint, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            imageView.setColorFilter(n, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Pushes the mode to the service and the playlist, redraws the indicator and persists it under
     * REPEAT_MODE, which getRepeatMode reads back first.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String text) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        this.updateRepeatIndicator(repeatMode);
        final SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (text != null && text.length() > 0) {
            this.showToast(text);
        }
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument.
     */
    private void showConfirmDialog(final String s, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this).setMessage(s).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * b tells whether playback is running. The pause button shows only when it is running and the
     * service plays this playlist; otherwise the play button shows. Exactly one of the two is
     * visible.
     */
    private void updatePlayPauseButtons(final boolean b) {
        final boolean b2 = b && this.isPlayingPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (b2) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (b2) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * False unless the cache service is bound and the name is non-empty; otherwise the cached file
     * must exist at the path the service derives.
     */
    private boolean isCachedFilePresent(final String fileName) {
        return this.audioCacheService != null && fileName != null && fileName.length() > 0 && new File(this.audioCacheService.getCachePath(fileName)).exists();
    }

    /**
     * True for a non-null URL that differs from lastBadHtml. onPrepareDialog uses it to decide
     * whether a live stream's metadata is fetched.
     */
    private boolean hasNewTrackHtml(final String s) {
        return s != null && !s.equals(this.lastBadHtml);
    }

    private void showToast(final String s) {
        if (s != null && s.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(s);
                this.toast.show();
            }
        }
    }

    /**
     * Explains the need first, then opens the system screen that grants this package write access
     * to system settings, under request code 50. onActivityResult re-checks the access and
     * continues to the storage step. Refusal or cancel drops the pending job.
     */
    private void requestWriteSettingsPermission(final int pendingPermissionRequest, final int pendingPermissionType) {
        this.pendingPermissionRequest = pendingPermissionRequest;
        this.pendingPermissionType = pendingPermissionType;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(final DialogInterface dialogInterface, final int n) {
                switch (n) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.rentafen.fayrouz.fai_rouz"));
                        Audio629693.this.startActivityForResult(intent, 50);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE: {
                        Audio629693.this.pendingPermissionRequest = -1;
                        Audio629693.this.pendingPermissionType = -1;
                        break;
                    }
                    default: {
                        Audio629693.this.pendingPermissionRequest = -1;
                        Audio629693.this.pendingPermissionType = -1;
                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(final DialogInterface dialogInterface) {
                Audio629693.this.pendingPermissionRequest = -1;
                Audio629693.this.pendingPermissionType = -1;
            }
        });
    }

    /** Hands the given playlist to the service, keeping the service's current track selected when both lists match. */
    private void syncServicePlaylist(final Playlist newPlaylist) {
        // Nothing happens until the service is bound and a playlist is given.
        if (this.audioService != null && newPlaylist != null) {
            final Playlist current = this.audioService.getPlaylist();
            if (current != null) {
                Playlist.sync();
                // The index work runs only when the service holds a different object that
                // describes the same list. A service on an unrelated list keeps it, and the method
                // returns without handing over the new one.
                if (!current.matches(this.playlist)) {
                    if (!current.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Prefer the service list's current index if it still points at the item being
                    // played; otherwise search the new list for that item, first by the item and
                    // then by its URL. -1 means nothing was found.
                    int index = current.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(current.getItem(index), this.audioService.getCurrentItem())) {
                        final AudioItem item = this.audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOf(item.url);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index that is not valid for the new list is ignored, and the list keeps
                    // its own current index.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Carries the service's playback state into the new list before the service
                // receives it.
                newPlaylist.playerState = this.audioService.getState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startIndex = 0;
        }
    }

    private void setTotalTime(final String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    /**
     * tint -1 means the color comes from the toolbar theme's primary color; otherwise the given
     * color is used. The inactive tint is derived from the theme and the active tint, and stays
     * equal to the active tint when the theme has no toolbar style. Transport buttons, title and
     * times get the active tint. Shuffle and repeat start inactive until their update methods
     * redraw them.
     */
    private void applyThemeColors(final int tint) {
        if (tint == -1) {
            final int e = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (e != 0) {
                this.activeTint = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeStyle(this, e));
            }
        } else {
            this.activeTint = tint;
        }
        this.inactiveTint = this.activeTint;
        final int e2 = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (e2 != 0) {
            this.inactiveTint = ThemeUtils.getInactiveColor(ThemeUtils.getThemeStyle(this, e2), this.activeTint);
        }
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
     * n is a playlist index and n2 a RingtoneManager type. Checks run in a fixed order: external
     * storage mounted, playlist present, index valid, not a live stream, and for a ringtone a phone
     * radio. The first check that fails shows a toast and nothing is started.
     */
    private void setAsRingtoneOrSound(final int n, final int n2) {
        if (isExternalStorageMounted()) {
            if (this.playlist != null) {
                AudioItem b;
                if (this.playlist.isValidIndex(n)) {
                    b = this.playlist.getItem(n);
                } else {
                    b = null;
                }
                if (b != null) {
                    if (b.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getRingtoneTypeName(n2)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Only the ringtone needs telephony. Notification and alarm sounds are allowed
                    // on devices without a phone.
                    if (!this.hasPhone() && n2 == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // The service receives the item, the playlist's asset folder and the
                        // RingtoneManager type. Its outcome comes back as RINGTONE_SET or ERROR
                        // broadcasts to SetRingtoneReceiver.
                        final Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.rentafen.fayrouz.fai_rouz.SetRingtoneService.AUDIO_ITEM", b);
                        intent.putExtra("com.rentafen.fayrouz.fai_rouz.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.rentafen.fayrouz.fai_rouz.SetRingtoneService.RINGTONE_TYPE", n2);
                        this.startService(intent);
                        return;
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getRingtoneTypeName(n2)), Toast.LENGTH_LONG).show();
        }
    }

    private void setCurrentTime(final String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    /**
     * The playlist's current index is moved first, then the item is read from the adapter, so
     * recyclerView must already have been set in onCreate. Playback starts only if that item
     * exists and the player is bound. The service gets our playlist and a play intent carrying the
     * index.
     */
    private void playTrackAt(final int c) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(c);
        }
        AudioItem item = null;
        final PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        if (playlistAdapter != null) {
            item = (AudioItem) playlistAdapter.getItem(c);
        }
        if (item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startIndex = 0;
            this.audioService.setAutoPlay(false);
            final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.TRACK_INDEX", c);
            this.startService(intent);
            // With the view reference cleared, the check in refreshPlaybackUi passes and the title
            // is rewritten with the service's now-playing text.
            this.trackTitleView = null;
            // If the service is not bound yet, binding with the same intent leads to
            // onServiceConnected, which refreshes the UI.
            // serviceBinding stops onStart from binding a second time.
            if (!this.serviceBound) {
                this.serviceBinding = true;
                this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                this.refreshPlaybackUi();
            }
        }
    }

    /**
     * Gives "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Accepts only the three RingtoneManager types and throws IllegalArgumentException for anything
     * else. Callers must map request codes 1..3 to these types first.
     */
    private String getRingtoneTypeName(final int n) {
        int n_2 = 0;
        switch (n) {
            case RingtoneManager.TYPE_RINGTONE: {
                n_2 = R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                n_2 = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                n_2 = R.string.alarm_sound;
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + n);
            }
        }
        return this.getString(n_2);
    }

    /**
     * statusText is recorded even when the view is missing, so a later save or comparison sees the
     * last requested text.
     */
    private void setTrackTitle(final String statusText) {
        this.statusText = statusText;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(statusText);
        }
    }

    /**
     * Builds an empty playlist with this activity's path, saved modes and class name, and hands it
     * to the manager through its static slot. The intent carries the resource arrays to expand and
     * asks for the result to be saved. The refresh spinner runs until PLAYLIST_EXPANDED or an
     * ERROR_EXPANDING broadcast hides it.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.rentafen.fayrouz.fai_rouz.Audio629693.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio629693_PlaylistManager.class);
        final Playlist.PlaylistExpander a = new Playlist.PlaylistExpander(this);
        a.path = "Audio629693/playlist_24";
        a.loadMode = Playlist.LoadMode.AUTOMATIC;
        a.shuffleMode = this.getPlaylistMode();
        a.repeatMode = this.getRepeatMode();
        a.ownerClassName = this.getClass().getName();
        Audio629693_PlaylistManager.setLoadedPlaylist(a.build());
        intent.putExtra("com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.FILES_RES_ID", R.array.Audio629693_track_files);
        intent.putExtra("com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio629693_track_titles);
        intent.putExtra("com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio629693_track_descriptions);
        intent.putExtra("com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio629693_track_types);
        intent.putExtra("com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.FILENAME", "Audio629693_playlist.json");
        intent.putExtra("com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.showRefreshItem();
    }

    /**
     * Creates the adapter the first time and afterwards only swaps its playlist. It then restores
     * the scroll position and, when the player is bound, runs the same auto-play choice as
     * onServiceConnected. When the player is not bound yet, the pending auto-play waits for
     * onServiceConnected.
     */
    private void refreshList() {
        if (this.recyclerView == null) {
            return;
        }

        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio629693));
        } else {
            final PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(this.playlist);
            }
        }

        this.restoreListPosition();

        if (this.playlist != null && this.audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean sameList = this.playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                    playTrackAt(autoPlayTrack);
                }
                // Falls through to clear autoPlayPending as well, so a tried track index also ends
                // a plain auto-play request.
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean sameList = this.playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                    playTrackAt(0);
                }
            } else {
                return;
            }
            autoPlayPending = false;
        }
    }

    /**
     * A named preferences file holding PLAYLIST_MODE and REPEAT_MODE. It is separate from
     * getPreferences(MODE_PRIVATE), which holds the list position.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("com.rentafen.fayrouz.fai_rouz.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * loadRepeatMode returns OFF by default whenever preferences exist, so the playlist and
     * service fallbacks apply only when getSharedPreferences gives null. A stored name that
     * matches no constant makes valueOf throw.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = this.loadRepeatMode();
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
     * Same order as getRepeatMode: saved preference, then playlist, then service, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode shuffleMode = this.loadPlaylistMode();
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

    private Playlist.RepeatMode loadRepeatMode() {
        final SharedPreferences prefs = this.getPrefs();
        Playlist.RepeatMode repeatMode;
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        } else {
            repeatMode = null;
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode loadPlaylistMode() {
        final SharedPreferences prefs = this.getPrefs();
        Playlist.ShuffleMode shuffleMode;
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        } else {
            shuffleMode = null;
        }
        return shuffleMode;
    }

    /**
     * Reads "listIndex" from the activity's own preferences, 0 by default, and scrolls there. It
     * runs each time refreshList runs.
     */
    private void restoreListPosition() {
        final SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            final int int1 = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(int1);
            }
        }
    }

    /**
     * Stores the first fully visible row; -1, when no row is fully visible, is stored as 0. With a
     * playlist, its player state and current index are saved too. Called from onPause and before a
     * manual refresh.
     */
    private void saveListPosition() {
        if (this.layoutManager != null) {
            int firstCompletelyVisibleItemPosition;
            if ((firstCompletelyVisibleItemPosition = this.layoutManager.findFirstCompletelyVisibleItemPosition()) == -1) {
                firstCompletelyVisibleItemPosition = 0;
            }
            final SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                final SharedPreferences.Editor edit = preferences.edit();
                if (edit != null) {
                    edit.putInt("listIndex", firstCompletelyVisibleItemPosition);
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
     * Central gate: true only when the player is bound and its playlist is the same list as ours.
     * AudioServiceReceiver drops every broadcast when this is false.
     */
    private boolean isPlayingPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * Before Android 6.0 (API 23) there is no runtime check for writing system settings, so it
     * counts as granted.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
    }

    /**
     * A missing TelephonyManager counts as having a phone. Only PHONE_TYPE_NONE reports no
     * phone, which hides the ringtone item and blocks setting a ringtone.
     */
    private boolean hasPhone() {
        final TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Compares with the literal value of Environment.MEDIA_MOUNTED.
     */
    private static boolean isExternalStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * Shows a progress bar in place of the refresh icon. If the menu is not built yet, the request
     * is kept in progressStartPending and applied in onCreateOptionsMenu.
     */
    private void showRefreshItem() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.setActionView(this.refreshMenuItem, new ProgressBar(this));
            this.progressStartPending = false;
        } else {
            this.progressStartPending = true;
        }
    }

    private void hideRefreshItem() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.setActionView(this.refreshMenuItem, null);
        }
        this.progressStartPending = false;
    }

    /**
     * Looks the seek bar up again on every call, because onStop drops the reference. When the
     * service plays this playlist, the bar is enabled, sized to the duration and filled with the
     * position, the title is updated if empty or "no track", and the one-second updater starts
     * while playing. Otherwise every control is reset to the idle state and the list is redrawn.
     */
    private void refreshPlaybackUi() {
        this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && this.isPlayingPlaylist()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.hasTrack()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }
                    final int c;
                    if ((c = this.audioService.getCurrentPosition()) != -1) {
                        this.seekBar.setProgress(c);
                        this.setCurrentTime(TimeFormatter.format(c));
                    } else {
                        this.seekBar.setProgress(0);
                        this.setCurrentTime("0:00");
                    }
                    final int i;
                    if ((i = this.audioService.getDuration()) != -1) {
                        this.setTotalTime(TimeFormatter.format(i));
                    } else {
                        this.setTotalTime("0:00");
                    }

                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                // Reacts only to changes made by the user. The service seeks only when it plays
                // this playlist, while the label follows the thumb either way.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(final SeekBar seekBar, final int n, final boolean b) {
                        if (b && Audio629693.this.audioService != null) {
                            if (Audio629693.this.isPlayingPlaylist()) {
                                Audio629693.this.audioService.seekTo(n);
                            }
                            Audio629693.this.setCurrentTime(TimeFormatter.format(n));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(final SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(final SeekBar seekBar) {
                    }
                });
                this.updatePlayPauseButtons(this.audioService.isPlaying());
            } else {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                this.updatePlayPauseButtons(false);
                this.setCurrentTime("0:00");
                this.setTotalTime("0:00");
                this.setTrackTitle(this.getString(R.string.no_track));
                this.stopBlink();
                final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Hands our playlist to the manager through its static slot, then starts the SAVE action for
     * the JSON file.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("com.rentafen.fayrouz.fai_rouz.Audio629693.PlaylistManager.action.SAVE", null, this, Audio629693_PlaylistManager.class);
        intent.putExtra("com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.FILENAME", "Audio629693_playlist.json");
        Audio629693_PlaylistManager.setLoadedPlaylist(this.playlist);
        this.startService(intent);
    }

    private void stopBlink() {
        if (this.blinkAnimator != null && this.currentTimeView != null) {
            this.blinkAnimator.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public final void onTrackClick(final int n) {
        // A negative index from the adapter is ignored.
        if (n < 0) {
            return;
        }
        this.playTrackAt(n);
        getEventName();
        this.getActivityTitleForAnalytics();
    }

    /**
     * In each added item the group id selects the action and the item id carries the track index,
     * which is how onContextItemSelected tells them apart. The ringtone item also needs a phone,
     * and the download items appear only for cacheable tracks.
     */
    @Override
    public final void onCreateTrackContextMenu(final ContextMenu contextMenu, final int i) {
        if (this.playlist != null && this.playlist.isValidIndex(i)) {
            final AudioItem b = this.playlist.getItem(i);
            if (b != null) {
                contextMenu.setHeaderTitle(b.title);
                contextMenu.add(6, i, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.ringtoneEnabled && hasPhone()) {
                contextMenu.add(1, i, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationEnabled) {
                contextMenu.add(2, i, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmEnabled) {
                contextMenu.add(3, i, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.contextShareEnabled) {
                contextMenu.add(4, i, 0, R.string.audio_context_menu_share);
            }
            if (b != null && b.isCacheable()) {
                contextMenu.add(12, i, 0, R.string.audio_context_menu_download);
                contextMenu.add(13, i, 0, R.string.audio_context_menu_cancel_download);
                contextMenu.add(19, i, 0, R.string.audio_context_menu_delete_from_cache);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio629693_activity_title);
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
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Reachability of the parent screen comes from the shared helper with the "material" key.
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(final int n, final int resultCode, final Intent intent) {
        // 50 is the code used when opening the write-settings screen. The result code is not read;
        // canWriteSettings decides. When access was granted and a job is pending, the job moves on
        // to the storage permission step.
        if (n == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingPermissionRequest != -1 && this.pendingPermissionType != -1) {
                    this.requestStoragePermission(this.pendingPermissionRequest, this.pendingPermissionType);
                }
            } else {
                this.pendingPermissionRequest = -1;
                this.pendingPermissionType = -1;
            }
        }
        // super runs after this activity's own handling.
        super.onActivityResult(n, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play hands our playlist to the service and starts the current index, or 0 without a
     * playlist. Pause and stop are sent as service actions. Previous and next go to the service
     * while it plays this playlist; otherwise they only move the selection in our playlist and
     * redraw the list.
     */
    @Override
    public void onClick(final View view) {
        if (view == null) {
            return;
        }
        final int id = view.getId();
        if (id == R.id.play) {
            if (this.audioService == null) {
                return;
            }
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startIndex = 0;
            final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            int c;
            if (this.playlist != null) {
                c = this.playlist.getCurrentIndex();
            } else {
                c = 0;
            }
            intent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.TRACK_INDEX", c);
            intent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.PLAYER_TYPE", 0);
            this.startService(intent);
            getEventName();
            this.getActivityTitleForAnalytics();
        } else if (id == R.id.pause) {
            if (this.audioService == null) {
                return;
            }
            this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
        } else if (id == R.id.stop) {
            if (this.audioService == null) {
                return;
            }
            this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
        } else if (id == R.id.prev) {
            if (this.isPlayingPlaylist()) {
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
            if (this.isPlayingPlaylist()) {
                this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
            } else if (this.playlist != null) {
                this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                final RecyclerView.Adapter adapter2 = this.recyclerView.getAdapter();
                if (adapter2 != null) {
                    adapter2.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between the two modes, and the toast confirms the new one.
                if (this.getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                    return;
                } else {
                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                    return;
                }
            }
            if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, one step per tap.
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
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        final int itemId = menuItem.getItemId();
        // Items without a track index belong to the superclass.
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        final int groupId = menuItem.getGroupId();
        switch (groupId) {
            default: {
                return super.onContextItemSelected(menuItem);
            }
            case 6: {
                if (this.playlist != null) {
                    final AudioItem b = this.playlist.getItem(itemId);
                    if (b != null) {
                        this.trackInfoItem = b;
                        this.showDialog(3);
                    }
                }
                break;
            }
            case 12: {
                if (this.playlist != null) {
                    final AudioItem b2 = this.playlist.getItem(itemId);
                    // Live streams and items that cannot be cached are not downloaded. Without a
                    // bound cache service the request goes out as a DOWNLOAD intent with autoplay
                    // off.
                    if (b2 == null || !b2.isCacheable() || b2.type.isLiveStream()) {
                        break;
                    }
                    if (this.audioCacheService == null) {
                        final Intent intent = new Intent("com.rentafen.fayrouz.fai_rouz.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.FROM_URI", b2.url);
                        intent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.AUTOPLAY", false);
                        this.startService(intent);
                    } else {
                        this.audioCacheService.startDownload(b2.url);
                    }
                }
                break;
            }
            case 13: {
                if (this.playlist != null && this.audioCacheService != null) {
                    final AudioItem b3 = this.playlist.getItem(itemId);
                    if (b3 != null) {
                        this.audioCacheService.cancelDownload(b3.url);
                    }
                }
                break;
            }
            case 15:
                this.playTrackAt(itemId);
                getEventName();
                this.getActivityTitleForAnalytics();
                break;
            case 19:
                if (this.playlist != null) {
                    final AudioItem b4 = this.playlist.getItem(itemId);
                    if (b4 == null) {
                        break;
                    }
                    if (this.audioCacheService == null) {
                        final Intent intent = new Intent("com.rentafen.fayrouz.fai_rouz.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.FROM_URI", b4.url);
                        this.startService(intent);
                    } else {
                        this.audioCacheService.deleteFromCache(b4.url);
                    }
                }
                break;
            case 14: {
                this.playTrackAt(itemId);
                getEventName();
                this.getActivityTitleForAnalytics();
                break;
            }
            // Restarts a track from zero. If it is the service's current track, the player seeks
            // to 0 and its cached progress is reset. For any other track only the cached progress
            // is reset, which needs the cache service. The list is redrawn only if something was
            // reset.
            case 18: {
                if (this.audioService == null || this.playlist == null) {
                    return true;
                }
                boolean b5;
                boolean b6;
                if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    b5 = true;
                } else {
                    b5 = false;
                }
                if (b5) {
                    this.audioService.startIndex = 0;
                    this.audioService.setAutoPlay(false);
                    this.audioService.seekTo(0);
                    if (this.audioCacheService != null) {
                        this.audioCacheService.setProgress(this.playlist.getUrl(itemId), 0);
                    }
                    b6 = true;
                } else if (this.audioCacheService != null) {
                    this.audioCacheService.setProgress(this.playlist.getUrl(itemId), 0);
                    b6 = true;
                } else {
                    b6 = false;
                }
                if (!b6) {
                    break;
                }
                final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                    break;
                }
                break;
            }
            // Pause and stop act only when the item is the track the service is currently on.
            case 16: {
                if (this.audioService == null || this.playlist == null) {
                    return true;
                }
                boolean b7;
                if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    b7 = true;
                } else {
                    b7 = false;
                }
                if (!b7) {
                    break;
                }
                this.audioService.startIndex = 0;
                this.audioService.setAutoPlay(false);
                this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                break;
            }
            case 17: {
                if (this.audioService == null || this.playlist == null) {
                    return true;
                }
                boolean b8;
                if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    b8 = true;
                } else {
                    b8 = false;
                }
                if (!b8) {
                    break;
                }
                this.audioService.startIndex = 0;
                this.audioService.setAutoPlay(false);
                this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                break;
            }
            // Ringtone, notification and alarm share one flow: with write-settings access the
            // storage step runs at once, and without it the write-settings screen comes first. The
            // request code 1..3 and the track index travel as the pending pair.
            case 1: {
                if (!this.ringtoneEnabled) {
                    break;
                }
                if (this.canWriteSettings()) {
                    this.requestStoragePermission(1, itemId);
                    return true;
                }
                this.requestWriteSettingsPermission(1, itemId);
                break;
            }
            case 2: {
                if (!this.notificationEnabled) {
                    break;
                }
                if (this.canWriteSettings()) {
                    this.requestStoragePermission(2, itemId);
                    return true;
                }
                this.requestWriteSettingsPermission(2, itemId);
                break;
            }
            case 3: {
                if (!this.alarmEnabled) {
                    break;
                }
                if (this.canWriteSettings()) {
                    this.requestStoragePermission(3, itemId);
                    return true;
                }
                this.requestWriteSettingsPermission(3, itemId);
                break;
            }
            // Shares a plain-text description of the chosen track through the system chooser,
            // falling back to the app name.
            case 4: {
                if (!this.contextShareEnabled) {
                    break;
                }
                Intent intent = null;
                if (this.playlist != null) {
                    final AudioItem b9 = this.playlist.getItem(itemId);
                    if (b9 != null) {
                        String s;
                        if ((s = describeTrack(b9)).length() == 0) {
                            s = this.getString(R.string.listening_to, AppInfo.getAppName(this, this.appNameResId));
                        }
                        intent = new Intent("android.intent.action.SEND");
                        intent.setType("text/plain");
                        intent.putExtra("android.intent.extra.TEXT", s);
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if (intent != null) {
                    this.startActivity(intent);
                    break;
                }
                break;
            }
            // Downloads a track and plays it afterwards. A play PendingIntent is built with the
            // index, the playlist id, the manager's action prefix, the title and a PendingIntent
            // that reloads the saved playlist, each with its own code from RequestCodes.next().
            // The cache service receives the play PendingIntent directly or inside a DOWNLOAD
            // intent with AUTOPLAY set.
            case 11: {
                if (this.playlist != null) {
                    final AudioItem b10 = this.playlist.getItem(itemId);
                    if (b10 == null || !b10.isCacheable() || b10.type.isLiveStream()) {
                        break;
                    }
                    final int requestCode = RequestCodes.next();
                    final Playlist currentPlaylist = this.playlist;
                    final String title = b10.title;
                    final Intent playIntent = new Intent("com.rentafen.fayrouz.fai_rouz.audio.action.PLAY", null, this, AudioService.class);
                    playIntent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.TRACK_INDEX", itemId);
                    playIntent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.PLAYER_TYPE", 0);
                    if (currentPlaylist != null) {
                        playIntent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.PLAYLIST_ID", currentPlaylist.id);
                    }
                    playIntent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.PLAYLIST_MANAGER_PREFIX", Audio629693_PlaylistManager.getActionPrefix());
                    if (title != null && !title.isEmpty()) {
                        playIntent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.TITLE", title);
                    }
                    final Intent loadIntent = Audio629693_PlaylistManager.createLoadIntent(this, "Audio629693_playlist.json");
                    playIntent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                    final PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
                    if (service == null) {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        break;
                    }
                    if (this.audioCacheService != null) {
                        this.audioCacheService.download(b10.url, false, true, service);
                    } else {
                        final Intent intent2 = new Intent("com.rentafen.fayrouz.fai_rouz.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                        intent2.putExtra("com.rentafen.fayrouz.fai_rouz.extra.FROM_URI", b10.url);
                        intent2.putExtra("com.rentafen.fayrouz.fai_rouz.extra.AUTOPLAY", true);
                        intent2.putExtra("com.rentafen.fayrouz.fai_rouz.extra.AUTOPLAY_INTENT", service);
                        this.startService(intent2);
                    }
                    getEventName();
                    this.getActivityTitleForAnalytics();
                }
                break;
            }
        }
        return true;
    }

    /**
     * Inflates the control bar, wires the buttons to onClick, sets up the list, restores the saved
     * state and chooses how the playlist is obtained. Playback UI is drawn later, in onStart and
     * on service connect.
     */
    @Override
    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio629693_activity_title);
        final ViewStub viewStub = (ViewStub) this.findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated root keeps the id from its own layout instead of taking
            // one from the stub.
            viewStub.setInflatedId(View.NO_ID);
            final View inflate = viewStub.inflate();
            if (inflate == null) {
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
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.appNameResId == -1) {
            this.appNameResId = AppInfo.getAppNameResId(this);
        }
        boolean showingTrackInfo = false;
        if (bundle != null) {
            showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;
            // The bundle keys here must match those written in onSaveInstanceState, including the
            // spelling "LastBad7Html".
            this.lastBadHtml = bundle.getString("LastBad7Html");
            this.trackInfoItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            // A fetch in progress counts as a showing dialog, which forces a fresh playlist load
            // below.
            if (this.trackInfoItem != null) {
                showingTrackInfo = true;
            }
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            this.progressStartPending = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        boolean booleanExtra = false;
        final Intent intent = this.getIntent();
        if (intent != null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            booleanExtra = intent.getBooleanExtra("fromNotification", false);
        }
        // Auto-play is requested only on a fresh launch not opened from the notification. After
        // recreation or from the notification it stays false, so the current playback is left
        // alone.
        if (bundle == null && !booleanExtra) {
            booleanExtra = true;
        } else {
            booleanExtra = false;
        }
        this.autoPlayPending = booleanExtra;
        // When the manager is idle, an expandable playlist is loaded from its saved file, with
        // maximum age 0 if track info is on screen and 24 hours otherwise. A plain playlist is
        // built from the resource arrays at once. When the manager is busy, only the flags are
        // re-derived on a fresh start and the spinner is shown while it expands.
        if (!Audio629693_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio629693_track_types, R.array.Audio629693_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                long n;
                if (this.showingTrackInfo || showingTrackInfo) {
                    n = 0L;
                } else {
                    n = 86400000L;
                }
                this.loadPlaylist(n);
            } else {
                final Playlist.PlaylistExpander a = new Playlist.PlaylistExpander(this);
                a.path = "Audio629693/playlist_24";
                final Playlist.PlaylistExpander expander = a.withResources(this, R.array.Audio629693_track_files, R.array.Audio629693_track_titles, R.array.Audio629693_track_descriptions, R.array.Audio629693_track_types);
                expander.loadMode = Playlist.LoadMode.AUTOMATIC;
                expander.shuffleMode = this.getPlaylistMode();
                expander.repeatMode = this.getRepeatMode();
                expander.ownerClassName = this.getClass().getName();
                this.playlist = expander.build();
                this.refreshList();
            }
        } else {
            if (bundle == null) {
                this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio629693_track_types, R.array.Audio629693_track_files);
            }
            if (Audio629693_PlaylistManager.isExpanding(this)) {
                this.showRefreshItem();
            }
        }
        // Volume keys then control the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));

        final Display defaultDisplay = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.lastRotation = defaultDisplay.getRotation();
        }
        // -1 asks for colors from the theme; onToolbarSwatchReady may override them later.
        this.applyThemeColors(-1);
    }

    /**
     * Managed dialogs: this runs once per id, and onPrepareDialog runs on every show. Id 2 keeps
     * its inflated view in infoDialogView for filling and scroll saving. Id 3 is an indeterminate
     * wait that, when cancelled, stops the fetch and removes itself, so the next showDialog(3)
     * builds a new one.
     */
    @Override
    protected Dialog onCreateDialog(final int n) {
        switch (n) {
            default: {
                return super.onCreateDialog(n);
            }
            case 2: {
                this.infoDialogView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(this.infoDialogView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int n) {
                        Audio629693.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Audio629693.this.showingTrackInfo = false;
                    }
                }).create();
            }
            case 3: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        if (Audio629693.this.trackInfoTask != null) {
                            Audio629693.this.trackInfoTask.cancel(true);
                            Audio629693.this.trackInfoTask = null;
                            Audio629693.this.trackInfoItem = null;
                            Audio629693.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }
        }
    }

    /**
     * The share item is pinned to the action bar or removed by its flag. The refresh item is kept
     * only for manager-backed playlists, and a spinner requested earlier is applied here.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.optionsShareEnabled) {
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
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.progressStartPending) {
                this.showRefreshItem();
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
     * Stops any fetch so its callback finds no pending item; the service reference is dropped as
     * well.
     */
    @Override
    public void onDestroy() {
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.trackInfoItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Shuffle items set the mode but return false, so super also sees them. The repeat items need
     * a playlist. Share prefers the service's now-playing text plus a remote URL, then the
     * playlist's current track, then the app name.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        boolean b = false;
        switch (menuItem.getItemId()) {
            default: {
                b = false;
                break;
            }
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                b = true;
                break;
            }
            case R.id.refresh: {
                this.saveListPosition();
                this.expandPlaylist();
                getEventName();
                this.getActivityTitleForAnalytics();
                b = true;
                break;
            }
            case R.id.stop: {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                b = true;
                break;
            }
            case R.id.share: {
                String s = "";
                if (this.audioService != null && this.audioService.hasTrack()) {
                    final String z = this.audioService.getNowPlayingText();
                    if (z != null && z.length() > 0 && !z.equals(this.getString(R.string.no_track))) {
                        s = this.getString(R.string.listening_to, z);
                    }
                    final AudioItem b2 = this.audioService.getCurrentItem();
                    if (b2 != null && b2.isRemote()) {
                        if (s.length() > 0) {
                            s += " ";
                        }
                        s += b2.url;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    s = describeTrack(this.playlist.getCurrentItem());
                }
                String string;
                if ((string = s).length() == 0) {
                    string = this.getString(R.string.listening_to, AppInfo.getAppName(this, this.appNameResId));
                }
                final Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", string);
                this.startActivity(intent);
                b = true;
                break;
            }
            case R.id.repeat_mode_off: {
                if (this.playlist == null) {
                    break;
                }
                this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                b = true;
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist == null) {
                    break;
                }
                this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                b = true;
                break;
            }
            case R.id.repeat_mode_all: {
                if (this.playlist == null) {
                    break;
                }
                this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                b = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                b = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                b = false;
                break;
            }
        }
        return b || super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The list position and playlist state are saved on every pause.
        this.saveListPosition();
        this.lastRotationUnused = false;
    }

    /**
     * Dialog 3 starts a fetch that matches the track. With no item, an error runnable is posted. A
     * live stream is queried only when its URL differs from lastBadHtml; otherwise empty metadata
     * is shown at once. An asset is opened from the playlist folder. Anything else is fetched by
     * URL. Dialog 2 fills its rows from the trackInfo fields.
     */
    @Override
    protected void onPrepareDialog(final int n, final Dialog dialog) {
        super.onPrepareDialog(n, dialog);
        if (n != 2) {
            if (n == 3) {
                final AudioItem trackInfoItem;
                if ((trackInfoItem = this.trackInfoItem) == null) {
                    if (this.handler != null) {
                        this.handler.post(new Audio629693TrackInfoErrorRunnable(this));
                    }
                } else if (trackInfoItem.type.isLiveStream()) {
                    if (this.hasNewTrackHtml(trackInfoItem.url)) {
                        this.trackInfoItem = trackInfoItem;
                        final StreamInfoTask2.DownloadListener fetchInfoListener = new Audio629693TrackDownloadListener(this, trackInfoItem);
                        final StreamInfoTask2 streamInfoTask = new StreamInfoTask2(fetchInfoListener);
                        this.trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{trackInfoItem.url});
                    } else {
                        this.showTrackInfo(trackInfoItem, ShoutcastMetadata.empty());
                    }
                } else {
                    this.trackInfoItem = trackInfoItem;
                    final TrackInfoCallback trackInfoListener = new Audio629693TrackInfoLoadedCallback(this, trackInfoItem);
                    if (trackInfoItem.isAsset()) {
                        final AssetInfoTask trackInfoTask = new AssetInfoTask(trackInfoListener);
                        this.trackInfoTask = trackInfoTask;
                        try {
                            final String url = trackInfoItem.url;
                            final String folder = this.playlist != null ? this.playlist.folder : null;
                            // The asset path is "folder/url" when the playlist has a non-empty
                            // folder, else the bare URL.
                            final String s = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                            trackInfoTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(s)});
                            return;
                        } catch (IOException ex) {
                            // If the asset cannot be opened, the info dialog shows what the item
                            // itself holds.
                            ex.printStackTrace();
                            this.trackInfoTask = null;
                            this.trackInfoItem = null;
                            if (this.handler != null) {
                                this.handler.post(new Audio629693ShowTrackInfoRunnable(this, trackInfoItem));
                            }
                            return;
                        }
                    }
                    final StreamInfoTask trackInfoTask2 = new StreamInfoTask(trackInfoListener);
                    this.trackInfoTask = trackInfoTask2;
                    trackInfoTask2.execute(new String[]{trackInfoItem.url});
                }
            }
        } else if (this.showingTrackInfo && this.infoDialogView != null) {
            // An empty title shows a "no title" text instead. Each other row, made of heading,
            // line and text, shows only when its value is non-empty.
            final TextView textView = (TextView) this.infoDialogView.findViewById(R.id.title_text);
            if (textView != null) {
                String trackInfoTitle = this.trackInfoTitle;
                if (trackInfoTitle == null || trackInfoTitle.length() <= 0) {
                    trackInfoTitle = this.getString(R.string.track_has_no_title);
                }
                textView.setText(trackInfoTitle);
            }
            final View viewById = this.infoDialogView.findViewById(R.id.artist_heading);
            final View viewById2 = this.infoDialogView.findViewById(R.id.artist_line);
            final TextView textView2 = (TextView) this.infoDialogView.findViewById(R.id.artist_text);
            if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                if (viewById != null) {
                    viewById.setVisibility(View.VISIBLE);
                }
                if (viewById2 != null) {
                    viewById2.setVisibility(View.VISIBLE);
                }
                if (textView2 != null) {
                    textView2.setText(this.trackInfoArtist);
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
            final View viewById3 = this.infoDialogView.findViewById(R.id.album_heading);
            final View viewById4 = this.infoDialogView.findViewById(R.id.album_line);
            final TextView textView3 = (TextView) this.infoDialogView.findViewById(R.id.album_text);
            if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                if (viewById3 != null) {
                    viewById3.setVisibility(View.VISIBLE);
                }
                if (viewById4 != null) {
                    viewById4.setVisibility(View.VISIBLE);
                }
                if (textView3 != null) {
                    textView3.setText(this.trackInfoAlbum);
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
            final View viewById5 = this.infoDialogView.findViewById(R.id.year_heading);
            final View viewById6 = this.infoDialogView.findViewById(R.id.year_line);
            final TextView textView4 = (TextView) this.infoDialogView.findViewById(R.id.year_text);
            if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                if (viewById5 != null) {
                    viewById5.setVisibility(View.VISIBLE);
                }
                if (viewById6 != null) {
                    viewById6.setVisibility(View.VISIBLE);
                }
                if (textView4 != null) {
                    textView4.setText(this.trackInfoYear);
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
            final View viewById7 = this.infoDialogView.findViewById(R.id.shoutcast_heading);
            final View viewById8 = this.infoDialogView.findViewById(R.id.shoutcast_line);
            final TextView textView5 = (TextView) this.infoDialogView.findViewById(R.id.shoutcast_text);
            if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                if (viewById7 != null) {
                    viewById7.setVisibility(View.VISIBLE);
                }
                if (viewById8 != null) {
                    viewById8.setVisibility(View.VISIBLE);
                }
                if (textView5 != null) {
                    textView5.setText(this.trackInfoShoutcast);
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
            final View viewById9 = this.infoDialogView.findViewById(R.id.description_heading);
            final View viewById10 = this.infoDialogView.findViewById(R.id.description_line);
            final TextView textView6 = (TextView) this.infoDialogView.findViewById(R.id.description_text);
            if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                if (viewById9 != null) {
                    viewById9.setVisibility(View.VISIBLE);
                }
                if (viewById10 != null) {
                    viewById10.setVisibility(View.VISIBLE);
                }
                if (textView6 != null) {
                    textView6.setText(this.trackInfoDescription);
                    textView6.setVisibility(View.VISIBLE);
                    final ScrollView scrollView = (ScrollView) this.infoDialogView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // The scroll is posted so it runs after the dialog has laid out its text;
                        // before that, scrollTo would have no height to scroll.
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, Audio629693.this.trackInfoScrollY);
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
    }

    /**
     * Checks the submenu entries that match the current modes each time the menu is shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        final MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            final SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                int n;
                if (this.getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    n = R.id.shuffle_mode_off;
                } else {
                    n = R.id.shuffle_mode_on;
                }
                final MenuItem item2 = subMenu.findItem(n);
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
                int n_2 = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK: {
                        n_2 = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        n_2 = R.id.repeat_mode_all;
                        break;
                    }
                    case OFF: {
                        n_2 = R.id.repeat_mode_off;
                        break;
                    }
                }
                final MenuItem item4 = subMenu2.findItem(n_2);
                if (item4 != null) {
                    item4.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1, 2 and 3 come from the ringtone, notification and alarm context items. They
     * map to the matching RingtoneManager types, the only values getRingtoneTypeName accepts. An
     * empty result array counts as refused.
     */
    @Override
    public void onRequestPermissionsResult(final int n, final String[] array, final int[] array2) {
        switch (n) {
            case 1: {
                if (array2.length <= 0 || array2[0] != PackageManager.PERMISSION_GRANTED) {
                    break;
                }
                this.setAsRingtoneOrSound(this.pendingPermissionType, RingtoneManager.TYPE_RINGTONE);
                break;
            }
            case 2: {
                if (array2.length <= 0 || array2[0] != PackageManager.PERMISSION_GRANTED) {
                    break;
                }
                this.setAsRingtoneOrSound(this.pendingPermissionType, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }
            case 3: {
                if (array2.length <= 0 || array2[0] != PackageManager.PERMISSION_GRANTED) {
                    break;
                }
                this.setAsRingtoneOrSound(this.pendingPermissionType, RingtoneManager.TYPE_ALARM);
                break;
            }
            default: {
                super.onRequestPermissionsResult(n, array, array2);
                break;
            }
        }
        // The pending pair is cleared for every request code, granted or not.
        this.pendingPermissionRequest = -1;
        this.pendingPermissionType = -1;
    }

    /**
     * When returning to a manager-backed playlist: an EXPANDED status expands again, and a SAVED
     * status reloads the file with a 24-hour maximum age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.refresh();
            final PlaylistStatus status = Audio629693_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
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
        this.lastRotationUnused = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * A fetch in progress is kept under "GettingTrackInfo". The dialog's scroll is read from the
     * live view only while it is showing; otherwise the stored value is not written.
     */
    @Override
    public void onSaveInstanceState(final Bundle bundle) {
        super.onSaveInstanceState(bundle);

        if (this.trackInfoItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.trackInfoItem);
        }
        bundle.putString("LastBad7Html", this.lastBadHtml);

        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.infoDialogView != null) {
            final View viewById = this.infoDialogView.findViewById(R.id.scrollview);
            if (viewById != null) {
                this.trackInfoScrollY = viewById.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);

        bundle.putBoolean("StartProgressWhenActionReady", this.progressStartPending);
        bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    /**
     * Binds the player with a START intent unless bound or binding, registers each receiver only
     * when its field is null, and binds the cache service. refreshPlaybackUi runs at the end,
     * before the player connection may exist, so the idle state is drawn until onServiceConnected
     * redraws it.
     */
    @Override
    public void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        // serviceBinding prevents a second bind before onServiceConnected runs.
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            final Intent intent = new Intent("com.rentafen.fayrouz.fai_rouz.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
        }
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
            final IntentFilter intentFilter = new IntentFilter("com.rentafen.fayrouz.fai_rouz.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.rentafen.fayrouz.fai_rouz.SetRingtoneService.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, intentFilter);
            }
        }

        if (this.playlistManagerReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.rentafen.fayrouz.fai_rouz.Audio629693.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.rentafen.fayrouz.fai_rouz.Audio629693.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.rentafen.fayrouz.fai_rouz.Audio629693.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.rentafen.fayrouz.fai_rouz.Audio629693.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.rentafen.fayrouz.fai_rouz.Audio629693.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, intentFilter);
            }
        }
        if (!this.cacheBound) {
            this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (this.audioCacheServiceReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.rentafen.fayrouz.fai_rouz.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.rentafen.fayrouz.fai_rouz.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.rentafen.fayrouz.fai_rouz.AudioCache.broadcast.DELETED");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            this.localBroadcastManager.registerReceiver(this.audioCacheServiceReceiver, intentFilter);
        }

        this.refreshPlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();
        // A manager-backed playlist is saved unless the manager is already saving or expanding.
        if (this.playlistExpandable && !Audio629693_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }

        if (this.cacheUpdateTask != null) {
            this.cacheUpdateTask.cancel(true);
            this.cacheUpdateTask = null;
        }

        // Each unbind and unregister is matched by resetting its field, so the next onStart binds
        // and registers again.
        if (this.serviceBound) {
            this.unbindService(this.playerConnection);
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
        if (this.cacheBound) {
            this.unbindService(this.cacheConnection);
            this.cacheBound = false;
        }

        // Views are looked up again after the restart.
        this.trackTitleView = null;
        this.seekBar = null;
        this.hideRefreshItem();
    }

    /**
     * toolbarColor -1 means no swatch, and the control bar background stays unchanged. n goes to
     * applyThemeColors, where -1 again means theme colors.
     */
    @Override
    protected void onToolbarSwatchReady(final int toolbarColor, final int n) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            final LinearLayout linearLayout = (LinearLayout) this.findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyThemeColors(n);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.rentafen.fayrouz.fai_rouz.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.rentafen.fayrouz.fai_rouz.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Reacts to the playlist manager. LOADED and EXPANDED adopt the manager's playlist with the
     * saved modes, sync the service and redraw. NOT_LOADED falls back to expanding from resources.
     * ERROR_EXPANDING stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            boolean b = true;
            final String action = intent.getAction();
            if ("com.rentafen.fayrouz.fai_rouz.Audio629693.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Because && binds tighter than ||, b turns false when there is no service, or
                // when the service has a playlist that is not the same list as ours. In that case
                // the service keeps its list.
                if (Audio629693.this.audioService == null
                        || Audio629693.this.audioService.getPlaylist() != null && !Audio629693.this.audioService.getPlaylist().isSamePlaylist(Audio629693.this.playlist)) {
                    b = false;
                }
                final Playlist.RepeatMode repeatMode = Audio629693.this.getRepeatMode();
                final Playlist.ShuffleMode playlistMode = Audio629693.this.getPlaylistMode();
                final Playlist loadedPlaylist = Audio629693_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    Audio629693.this.playlist = loadedPlaylist;
                    Audio629693.this.playlist.repeatMode = repeatMode;
                    Audio629693.this.playlist.shuffleMode = playlistMode;
                    Audio629693.this.syncServicePlaylist(Audio629693.this.playlist);
                    Audio629693.this.refreshList();
                    Audio629693.this.updateShuffleIndicator(Audio629693.this.getPlaylistMode());
                    Audio629693.this.updateRepeatIndicator(Audio629693.this.getRepeatMode());
                    // A freshly loaded playlist is written back at once. The EXPANDED branch does
                    // not do this, because expansion was asked to save.
                    Audio629693.this.savePlaylist();
                    if (b) {
                        Audio629693.this.audioService.setPlaylist(Audio629693.this.playlist);
                        Audio629693.this.audioService.startIndex = 0;
                    }
                    Audio629693.this.refreshPlaybackUi();
                    if (Audio629693.this.audioService != null && Audio629693.this.isPlayingPlaylist() && Audio629693.this.audioService.getState() == AudioService.PlaybackState.Paused && Audio629693.this.blinkAnimator != null) {
                        Audio629693.this.blinkAnimator.start();
                    }
                }
            } else if ("com.rentafen.fayrouz.fai_rouz.Audio629693.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audio629693.this.expandPlaylist();
            } else if ("com.rentafen.fayrouz.fai_rouz.Audio629693.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (Audio629693.this.audioService == null
                        || Audio629693.this.audioService.getPlaylist() != null && !Audio629693.this.audioService.getPlaylist().isSamePlaylist(Audio629693.this.playlist)) {
                    b = false;
                }
                final Playlist.RepeatMode repeatMode2 = Audio629693.this.getRepeatMode();
                final Playlist.ShuffleMode playlistMode2 = Audio629693.this.getPlaylistMode();
                final Playlist loadedPlaylist2 = Audio629693_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist2 != null) {
                    Audio629693.this.playlist = loadedPlaylist2;
                    Audio629693.this.playlist.repeatMode = repeatMode2;
                    Audio629693.this.playlist.shuffleMode = playlistMode2;
                    Audio629693.this.syncServicePlaylist(Audio629693.this.playlist);
                    Audio629693.this.refreshList();
                    Audio629693.this.updateShuffleIndicator(Audio629693.this.getPlaylistMode());
                    Audio629693.this.updateRepeatIndicator(Audio629693.this.getRepeatMode());
                    if (b) {
                        Audio629693.this.audioService.setPlaylist(Audio629693.this.playlist);
                        Audio629693.this.audioService.startIndex = 0;
                    }
                }
                // The spinner stops even when no playlist arrived.
                Audio629693.this.hideRefreshItem();
            } else if ("com.rentafen.fayrouz.fai_rouz.Audio629693.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.rentafen.fayrouz.fai_rouz.Audio629693.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String stringExtra = intent.getStringExtra("com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.STATUS");
                if (stringExtra != null) {
                    switch (PlaylistStatus.valueOf(stringExtra)) {
                        case ERROR_EXPANDING: {
                            Audio629693.this.hideRefreshItem();
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Any cache status change, completed download or deletion redraws the list so rows show the
     * new cache state.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final RecyclerView.Adapter adapter = Audio629693.this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            // Broadcasts about a playlist other than ours leave this screen unchanged.
            if (!Audio629693.this.isPlayingPlaylist()) {
                return;
            }
            if ("com.rentafen.fayrouz.fai_rouz.broadcast.STATE_CHANGED".equals(action)) {
                final String stringExtra = intent.getStringExtra("com.rentafen.fayrouz.fai_rouz.extra.STATE");
                intent.getIntExtra("com.rentafen.fayrouz.fai_rouz.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(stringExtra)) {
                    // Preparing shows the new title and resets the position. Playing redraws
                    // everything and restarts the updater. Paused starts the blink. Stopped resets
                    // the bar and clears the title unless it is already "no track". Every state
                    // change redraws the list afterwards.
                    case Preparing: {
                        if (Audio629693.this.audioService != null) {
                            Audio629693.this.setTrackTitle(Audio629693.this.audioService.getNowPlayingText());
                        }
                        Audio629693.this.updatePlayPauseButtons(true);
                        Audio629693.this.stopBlink();
                        if (Audio629693.this.seekBar != null) {
                            Audio629693.this.seekBar.setProgress(0);
                        }
                        Audio629693.this.setCurrentTime("0:00");
                        break;
                    }
                    case Playing: {
                        Audio629693.this.refreshPlaybackUi();
                        Audio629693.this.updatePlayPauseButtons(true);
                        Audio629693.this.stopBlink();
                        break;
                    }
                    case Paused: {
                        Audio629693.this.updatePlayPauseButtons(false);
                        if (Audio629693.this.blinkAnimator != null) {
                            Audio629693.this.blinkAnimator.start();
                            break;
                        }
                        break;
                    }
                    case Stopped: {
                        if (Audio629693.this.seekBar == null) {
                            Audio629693.this.seekBar = (SeekBar) Audio629693.this.findViewById(R.id.seekbar);
                        }
                        if (Audio629693.this.seekBar != null) {
                            Audio629693.this.seekBar.setProgress(0);
                        }
                        Audio629693.this.setCurrentTime("0:00");
                        Audio629693.this.updatePlayPauseButtons(false);
                        Audio629693.this.stopBlink();
                        if (Audio629693.this.statusText != null && !Audio629693.this.statusText.equals(Audio629693.this.getString(R.string.no_track))) {
                            Audio629693.this.setTrackTitle("");
                            break;
                        }
                        break;
                    }
                    default: {
                        break;
                    }
                }
                final RecyclerView.Adapter adapter = Audio629693.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.rentafen.fayrouz.fai_rouz.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio629693.this.seekBar != null) {
                    final int intExtra = intent.getIntExtra("com.rentafen.fayrouz.fai_rouz.extra.SEEK_POSITION", 0);
                    Audio629693.this.seekBar.setProgress(intExtra);
                    Audio629693.this.setCurrentTime(TimeFormatter.format(intExtra));
                }
            } else if ("com.rentafen.fayrouz.fai_rouz.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text becomes "no track". When the service is stopped and a real title is
                // showing, the title is cleared instead.
                String stringExtra = intent.getStringExtra("com.rentafen.fayrouz.fai_rouz.extra.NOW_PLAYING_TEXT");
                if (stringExtra == null || stringExtra.length() == 0) {
                    stringExtra = Audio629693.this.getString(R.string.no_track);
                } else if (Audio629693.this.audioService != null && Audio629693.this.audioService.getState() == AudioService.PlaybackState.Stopped && Audio629693.this.statusText != null && !Audio629693.this.statusText.equals(Audio629693.this.getString(R.string.no_track))) {
                    stringExtra = "";
                }
                Audio629693.this.setTrackTitle(stringExtra);
            } else if ("com.rentafen.fayrouz.fai_rouz.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.rentafen.fayrouz.fai_rouz.broadcast.ERROR".equals(action)) {
                final String stringExtra = intent.getStringExtra("com.rentafen.fayrouz.fai_rouz.extra.ERROR_MESSAGE");
                if (stringExtra != null) {
                    Audio629693.this.setTrackTitle(stringExtra);
                }
            }
        }
    }

    /**
     * Background pass that makes the cache entries agree with the files on disk and with what the
     * player is doing. It returns whether any entry changed, and onPostExecute then redraws the
     * list unless the task was cancelled. The activity field must be set before execute, and
     * cancellation is checked before each item.
     */
    final class CacheUpdateTask extends AsyncTask {
        Audio629693 activity;

        @Override
        protected final Object doInBackground(final Object[] array) {
            final Playlist playlist = this.activity.playlist;
            boolean changed = false;
            if (playlist != null && this.activity.audioCacheService != null) {
                final boolean storageReady = NetworkUtils.isStorageAvailable();
                final boolean canDownload = NetworkUtils.isDownloadAllowed();
                // With the player bound, the current track's entry gets PLAYING, STREAMING or
                // PAUSED, and other tracks left in PLAYING or STREAMING become STOPPED. For
                // example, if track 2 is current and playing from a stream while track 5 is still
                // marked PLAYING, track 2 becomes STREAMING and track 5 STOPPED.
                if (this.activity.audioService != null) {
                    final boolean playingThisList = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
                    final AudioItem currentItem = playingThisList ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int count = this.activity.playlist.size();
                    changed = false;
                    for (int n = 0; n < count && !this.isCancelled(); ++n) {
                        final AudioItem audioItem = this.activity.playlist.getItem(n);
                        if (audioItem != null) {
                            final String url = audioItem.url;
                            final boolean isCurrent = audioItem.isSameTrack(currentItem);
                            if (this.activity.audioCacheService.contains(url)) {
                                final CacheItem cacheItem = this.activity.audioCacheService.getItem(url);
                                // A downloaded flag whose file is missing, or with storage
                                // unavailable, is cleared. A DOWNLOADED state without the flag
                                // gets the flag when the file exists and drops to NONE otherwise.
                                if (cacheItem.downloaded) {
                                    if (!(storageReady && this.activity.isCachedFilePresent(cacheItem.fileName))) {
                                        this.activity.audioCacheService.setDownloaded(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageReady && this.activity.isCachedFilePresent(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setDownloaded(url, true);
                                    } else {
                                        this.activity.audioCacheService.setState(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                final CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued items start downloading only when downloads are allowed
                                // and the item is cacheable and not live.
                                if (canDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                        this.activity.audioCacheService.startDownload(audioItem.url);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!playingThisList || !isCurrent)) {
                                    this.activity.audioCacheService.setState(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            if (playingThisList && isCurrent) {
                                CacheItem.CacheState newState;
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    // With the service stopped, the current track's entry is left
                                    // as it is.
                                    if (!this.activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                this.activity.audioCacheService.setState(url, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the player, only the file checks run.
                    final int count = this.activity.playlist.size();
                    changed = false;
                    for (int n = 0; n < count && !this.isCancelled(); ++n) {
                        final AudioItem audioItem = this.activity.playlist.getItem(n);
                        if (audioItem != null) {
                            final String url = audioItem.url;
                            if (this.activity.audioCacheService.contains(url)) {
                                final CacheItem cacheItem = this.activity.audioCacheService.getItem(url);
                                if (cacheItem.downloaded) {
                                    if (storageReady && this.activity.isCachedFilePresent(cacheItem.fileName)) {
                                        continue;
                                    }
                                    this.activity.audioCacheService.setDownloaded(url, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageReady && this.activity.isCachedFilePresent(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setDownloaded(url, true);
                                    } else {
                                        this.activity.audioCacheService.setState(url, CacheItem.CacheState.NONE);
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
        protected final void onPostExecute(final Object o) {
            final Boolean b = (Boolean) o;
            if (!this.isCancelled() && b && this.activity.recyclerView != null) {
                final RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
