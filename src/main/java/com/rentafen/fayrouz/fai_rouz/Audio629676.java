/*
 * Runs a music player screen that lists one playlist in a RecyclerView, mirrors the state of a
 * bound AudioService, and lets each track be played, shared, cached or set as a ringtone,
 * notification or alarm sound. The playlist is built directly from resource arrays, or, when it is
 * expandable, loaded, expanded and saved in the background by Audio629676_PlaylistManager, which
 * answers through local broadcasts handled by PlaylistManagerReceiver. onStart binds the audio and
 * cache services and registers four receivers, and onStop saves the playlist, unbinds and
 * unregisters, so service calls are guarded by null checks or by isPlayingThisList. When the
 * service already holds the same list, the activity adopts the service's Playlist object so both
 * share one cursor and order. Shuffle and repeat modes persist in a shared preferences file, and
 * the list scroll position persists in this activity's own preferences.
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
 * Acts as its own click, track click and context menu listener, which is why refreshList passes
 * this instance to the PlaylistAdapter constructor three times.
 */
public class Audio629676 extends AndromoActivity implements
        View.OnClickListener, PlaylistAdapter.TrackClickListener,
        PlaylistAdapter.ContextMenuListener {

    private static boolean featureEnabled;
    /**
     * Assigned by the static block at the end of the class, which runs during class initialisation
     * before any instance exists, so isParentReachable always finds it set.
     */
    private static AndromoActivity.ActivityHelper parentChecker;

    static {
        featureEnabled = true;
    }

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private int activeColor;
    private boolean alarmEnabled;
    /**
     * Service instance delivered by playerConnection.onServiceConnected; null before the first
     * connection and after onDestroy, so every use here either checks it or goes through
     * isPlayingThisList.
     */
    private AudioService audioService;
    private LocalBroadcastManager broadcastManager;
    private int displayRotation;
    private boolean notificationEnabled;
    private boolean playlistExpandable;
    private boolean ringtoneEnabled;
    /**
     * True from onServiceConnected until onServiceDisconnected or the unbind in onStop; onStart
     * and playTrack test it before binding.
     */
    private boolean serviceBound;
    boolean showingTrackInfo;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private PlayerType playerType;
    private int toolbarColor;
    /**
     * Track index taken from the AutoPlayTrack intent extra, or -1 for none. It is consumed once,
     * by refreshList or by onServiceConnected, whichever first has both a playlist and a service,
     * and it takes precedence over shouldAutoPlay.
     */
    private int autoPlayIndex;
    /**
     * Set only on a fresh start that did not come from a notification, and asks for track 0 to
     * start under the same conditions as autoPlayIndex; cleared after the first attempt either
     * way.
     */
    private boolean shouldAutoPlay;
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private CacheSyncTask cacheTask;
    /**
     * Whether the options menu keeps its refresh item; set when the playlist is expandable and
     * carried through the saved instance state.
     */
    private boolean needRefresh;
    /**
     * The list the adapter displays. When the bound service already holds the same list,
     * onServiceConnected replaces it with the service's own object, so cursor moves made by either
     * side are seen by both.
     */
    private Playlist playlist;
    private PlaylistLoader pendingLoader;
    private View trackInfoView;
    /**
     * Fetch started by onPrepareDialog for progress dialog 3; cleared when onTrackInfoLoaded runs,
     * when the progress dialog is cancelled, on an asset read failure and in onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * trackTitle through trackDescription, together with scrollY, hold the content of info dialog
     * 2. onTrackInfoLoaded fills them, onPrepareDialog reads them, and onSaveInstanceState with
     * onCreate carries them across recreation.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    int scrollY;
    /**
     * Holds request code 1, 2 or 3 while a permission step for setting a sound is outstanding, and
     * -1 otherwise; pendingMode holds the matching track index and is reset together with it.
     */
    private int pendingRequest;
    private int pendingMode;
    /**
     * Item whose info is being fetched behind dialog 3. It is saved as a Parcelable under
     * GettingTrackInfo, so onCreate can tell that a fetch was interrupted by recreation.
     */
    AudioItem pendingItem;
    /**
     * Stream URL compared by isNewHtml; a live stream whose URL equals it gets empty metadata
     * without any fetch. Restored from the bundle key LastBad7Html.
     */
    volatile String lastBadHtml;
    int appNameResId;
    /**
     * Last text given to setTrackTitle. Several paths compare it with the no_track string to
     * decide whether new text may replace it, and it is saved as StatusText for recreation.
     */
    private String statusText;
    private MenuItem refreshItem;
    /**
     * Set when showRefreshItem runs before the options menu exists, so onCreateOptionsMenu can
     * start the spinner once the refresh item is available.
     */
    private boolean startProgressWhenReady;
    private boolean shareItemEnabled;
    private Toast toast;
    private SeekBar seekBar;
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private int inactiveColor;
    /**
     * Set when a bind request has been issued and not yet answered, so onStart does not call
     * bindService a second time.
     */
    private boolean bindPending;
    private boolean shareMenuEnabled;
    private boolean retainingInstance;
    private boolean blinkVisible;
    /**
     * Created in the constructor, so it posts to the main thread on which the framework creates
     * activities; onTrackInfoLoaded uses it to move a fetch result back onto that thread before
     * touching dialogs.
     */
    private final Handler handler;

    /**
     * Wraps the blink runnable built in the constructor. It is started when the player is paused
     * on this list and stopped by stopBlink.
     */
    private BlinkController blinker;

    /**
     * Seek bar ticker; refreshPlaybackUi schedules it, and it keeps rescheduling itself while the
     * service reports playing.
     */
    private Runnable progressUpdater;

    /**
     * Sets the -1 values used throughout for none, enables all sound and share options, and builds
     * the two runnables. activeColor and inactiveColor start equal and keep that value unless
     * applyThemeColors finds a toolbar theme or receives a colour.
     */
    public Audio629676() {
        handler = new Handler();
        pendingRequest = -1;
        pendingMode = -1;
        toast = null;
        autoPlayIndex = -1;
        appNameResId = -1;
        ringtoneEnabled = true;
        notificationEnabled = true;
        alarmEnabled = true;
        shareItemEnabled = true;
        shareMenuEnabled = true;
        blinkVisible = false;
        displayRotation = -1;
        playerType = PlayerType.STREAM;
        activeColor = 0xdfffffff;
        inactiveColor = 0xdfffffff;
        serviceBound = false;
        bindPending = false;
        // Each run flips the current-time label between visible and invisible. blinkVisible starts
        // false, so the first run hides the label, the second shows it, and so on; stopBlink
        // forces it visible again afterwards.
        blinker = new BlinkController(new Runnable() {

            public final void run() {
                if (currentTimeView != null) {
                    TextView view;
                    int visibility;
                    if (blinkVisible) {
                        view = currentTimeView;
                        visibility = View.VISIBLE;
                    } else {
                        view = currentTimeView;
                        visibility = View.INVISIBLE;
                    }
                    view.setVisibility(visibility);
                    blinkVisible = !blinkVisible;
                }
            }
        });
        // One post is enough to keep the bar moving: each run reposts itself one second later
        // while the service is playing, and the chain ends on its own once playback pauses or
        // stops.
        progressUpdater = new Runnable() {

            public final void run() {
                if (audioService != null) {
                    if (seekBar != null) {
                        int position = audioService.getCurrentPosition();
                        // A position of -1 is shown as 0:00, while the bar itself is given -1.
                        if (position != -1) {
                            seekBar.setProgress(position);
                            setCurrentTime(TimeFormatter.format(position));
                        } else {
                            seekBar.setProgress(position);
                            setCurrentTime("0:00");
                        }
                        if (audioService.isPlaying()) {
                            seekBar.postDelayed(progressUpdater, 1000L);
                        }
                    }
                }
            }
        };
    }

    /**
     * Builds share text for one item and always returns it wrapped in the listening_to format
     * string. Non-empty artist, album and year are added in brackets after the title, separated by
     * commas; for example title Song, artist A, no album and year 1970 give Song (A, 1970), and
     * album B with year 1970 but no artist give Song (B, 1970). A null item gives the format
     * filled with an empty string.
     */
    private String buildTrackTitle(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist;
                boolean hasAlbum;
                boolean hasYear;
                if (artist != null && artist.length() > 0) {
                    hasArtist = true;
                } else {
                    hasArtist = false;
                }
                if (album != null && album.length() > 0) {
                    hasAlbum = true;
                } else {
                    hasAlbum = false;
                }
                if (year != null && year.length() > 0) {
                    hasYear = true;
                } else {
                    hasYear = false;
                }
                if (hasArtist || hasAlbum || hasYear) {
                    title = (new StringBuilder()).append(title).append(" (").toString();
                    if (hasArtist) {
                        title = (new StringBuilder()).append(title).append(artist).toString();
                        if (hasAlbum) {
                            title = (new StringBuilder()).append(title).append(", ").append(album).toString();
                        }
                        if (hasYear) {
                            title = (new StringBuilder()).append(title).append(", ").append(year).toString();
                        }
                    } else if (hasAlbum) {
                        title = (new StringBuilder()).append(title).append(album).toString();
                        if (hasYear) {
                            title = (new StringBuilder()).append(title).append(", ").append(year).toString();
                        }
                    } else if (hasYear) {
                        title = (new StringBuilder()).append(title).append(year).toString();
                    }
                    title = (new StringBuilder()).append(title).append(")").toString();
                }
                text = title;
                // A remote item also gets a space and its URL, so Song (A, 1970) with URL u
                // becomes Song (A, 1970) u before wrapping.
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title = (new StringBuilder()).append(title).append(" ").toString();
                    }
                    text = (new StringBuilder()).append(title).append(item.url).toString();
                }
            } else {
                // Without a title, a non-empty URL becomes the whole argument of the format; a
                // null or empty URL leaves it empty.
                String uri = item.url;
                text = "";
                if (uri != null) {
                    text = "";
                    if (uri.length() > 0) {
                        return getString(R.string.listening_to, item.url);
                    }
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Second permission step for setting a sound, reached once writing system settings is allowed.
     * It records the request and track in the pending fields, then either asks for external
     * storage write permission, first showing a rationale dialog when the platform says one is
     * due, or, if permission is already held, calls setSound at once. An asked-for permission
     * answers in onRequestPermissionsResult under the same request code, which reads pendingMode
     * for the track.
     */
    private void requestSetSound(int request, int itemIndex) {
        pendingRequest = request;
        pendingMode = itemIndex;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                // The OK branch reads pendingRequest when tapped rather than the request argument,
                // so the code used is whatever is pending at that moment.
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    public final void onClick(DialogInterface dialog, int which) {
                        // Any other button also clears the pending request.
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio629676.this, (new String[]{
                                    "android.permission.WRITE_EXTERNAL_STORAGE"
                                }), pendingRequest);
                                return;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequest = -1;
                                pendingMode = -1;
                                return;
                        }
                        pendingRequest = -1;
                        pendingMode = -1;
                    }
                }, new DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequest = -1;
                        pendingMode = -1;
                    }
                });
            } else {
                // No rationale due: permission is requested directly, and the pending fields stay
                // set until the result arrives.
                ActivityCompat.requestPermissions(this, (new String[]{
                    "android.permission.WRITE_EXTERNAL_STORAGE"
                }), request);
            }
        } else {
            // Request codes 1, 2 and 3 map to the ringtone, notification and alarm types. These are
            // the only values soundTypeName accepts.
            switch (request) {
            case 1:
                setSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                setSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                setSound(itemIndex, RingtoneManager.TYPE_ALARM);
                break;
            }
            // setSound ran synchronously, so nothing is pending any more.
            pendingRequest = -1;
            pendingMode = -1;
        }
    }

    /**
     * Asks the playlist manager service to read the saved JSON playlist, allowing a saved copy up
     * to maxAge old. The reply arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED at
     * PlaylistManagerReceiver, and the latter falls back to expandPlaylist.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.rentafen.fayrouz.fai_rouz.Audio629676.PlaylistManager.action.LOAD", null, this, Audio629676_PlaylistManager.class);
        intent.putExtra("com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.FILENAME", "Audio629676_playlist.json");
        intent.putExtra("com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Receives the fetch result for the item behind dialog 3. The fetch state is cleared at once,
     * then on the handler's thread the progress dialog is removed, the dialog-2 fields are filled
     * and dialog 2 is shown. Artist, album and year are always set empty, so onPrepareDialog hides
     * those sections, and scrollY returns to 0 so the new dialog opens at the top.
     */
    void onTrackInfoLoaded(final AudioItem item, final ShoutcastMetadata info) {

        trackInfoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                public final void run() {
                    Audio629676.this.removeDialog(3);
                    String infoText;
                    // Metadata is used only when non-null and not the object returned by
                    // ShoutcastMetadata.empty(); the comparison is by reference.
                    if (info != null && info != ShoutcastMetadata.empty()) {
                        String separator = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0) {
                            // Example: item title Radio and song title Tune give Radio, two line
                            // separators, then Tune; an empty song title leaves the item title
                            // alone.
                            trackTitle = item.title + separator + separator + info.getSongTitle();
                        } else {
                            trackTitle = item.title;
                        }
                        StringBuilder infoBuilder = new StringBuilder();
                        int statusRes;
                        // Any non-zero status counts as online.
                        if (info.status != 0) {
                            statusRes = R.string.metadata_status_online;
                        } else {
                            statusRes = R.string.metadata_status_offline;
                        }
                        infoBuilder.append(getString(statusRes));
                        infoBuilder.append(separator);
                        infoBuilder.append(getString(R.string.metadata_current_listeners,
                                info.currentListeners, info.uniqueListeners));
                        infoBuilder.append(separator);
                        infoBuilder.append(getString(R.string.metadata_peak_listeners, info.peakListeners));
                        infoBuilder.append(separator);
                        infoBuilder.append(getString(R.string.metadata_max_listeners, info.maxListeners));
                        infoBuilder.append(separator);
                        infoBuilder.append(getString(R.string.metadata_bitrate, info.bitrate));
                        infoText = infoBuilder.toString();
                    } else {
                        trackTitle = item.title;
                        infoText = "";
                    }
                    trackShoutcast = infoText;
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = item.description;
                    scrollY = 0;
                    showingTrackInfo = true;
                    Audio629676.this.showDialog(2);
                    isNewHtml(item.url);
                }
            });
        }
    }

    /**
     * SEQUENTIAL resets the shuffle drawable and tints it inactiveColor; SHUFFLE only changes the
     * tint to activeColor and keeps whatever drawable is set. shuffleMode must be non-null, since
     * a switch on a null enum throws NullPointerException.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            switch (shuffleMode) {
            case SEQUENTIAL:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                color = inactiveColor;
                break;

            case SHUFFLE:
                color = activeColor;
                break;

            default:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to the local playlist and to the service's playlist, updates the
     * icon, stores the mode under PLAYLIST_MODE and toasts the message when it is non-empty. The
     * service list is shuffled only when hasSameOrder says it differs from the local order, so
     * after the local shuffle the two are not scrambled independently; with no local playlist the
     * service list is shuffled on its own.
     */
    private void setPlayMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean needShuffle;
                if (playlist != null) {
                    needShuffle = !servicePlaylist.hasSameOrder(playlist);
                } else {
                    needShuffle = true;
                }
                if (needShuffle) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(shuffleMode);
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so the new mode is stored before resolvePlayMode
                // next reads it.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF shows the plain repeat icon tinted inactiveColor, ONE_TRACK shows the repeat-one icon in
     * activeColor, and ALL_TRACKS shows the plain icon in activeColor. The view is looked up each
     * call and a missing one is skipped.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            int color;
            switch (repeatMode) {
            case OFF:
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                color = inactiveColor;
                break;

            case ONE_TRACK:
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                color = activeColor;
                break;

            case ALL_TRACKS:
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                color = activeColor;
                break;

            default:
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                return;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Same pattern as setPlayMode for the repeat mode: service first, then local playlist, icon,
     * the REPEAT_MODE preference and an optional toast. Menu callers pass a null message, so only
     * the control button shows a toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Both buttons share clickListener, so it has to tell them apart by its which argument; back
     * presses and outside taps reach cancelListener instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        (new AlertDialog.Builder(this)).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Shows pause and hides play only when playing is true and the service holds this activity's
     * list; in every other case play is shown and pause hidden. Both buttons are looked up lazily
     * and cached in their fields.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause;
        if (playing && isPlayingThisList()) {
            showPause = true;
        } else {
            showPause = false;
        }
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
     * True when s is non-null and differs from lastBadHtml; a null URL never counts as new.
     */
    private boolean isNewHtml(String s) {
        return s != null && !s.equals(lastBadHtml);
    }

    /**
     * First permission step, used when canWriteSettings is false. It records the request, and OK
     * opens the system screen for granting write settings to this package with request code 50;
     * onActivityResult then resumes the sound request if the grant now holds. The cancel button,
     * back or any other outcome clears the pending fields.
     */
    private void requestWriteSettingsPermission(int request, int itemIndex) {
        pendingRequest = request;
        pendingMode = itemIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {

            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                    intent.setData(Uri.parse((new StringBuilder()).append("package:").append("com.rentafen.fayrouz.fai_rouz").toString()));
                    startActivityForResult(intent, 50);
                    return;

                case DialogInterface.BUTTON_NEGATIVE:
                    pendingRequest = -1;
                    pendingMode = -1;
                    return;
                }
                pendingRequest = -1;
                pendingMode = -1;
            }

        }, new DialogInterface.OnCancelListener() {

            public final void onCancel(DialogInterface dialog) {
                pendingRequest = -1;
                pendingMode = -1;
            }

        });
    }

    /**
     * One Toast instance is reused and its text replaced on each call. Null or empty messages are
     * ignored.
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
     * Tints the player controls. A color of -1 means none was supplied: activeColor then becomes
     * the primary colour of the toolbar theme, or keeps its previous value if R.attr.toolbar_theme
     * does not resolve. inactiveColor is derived from that theme and activeColor, or equals
     * activeColor without a theme. Play, pause, prev, next, the title and both time labels get
     * activeColor, while shuffle and repeat get inactiveColor until their update methods apply the
     * current mode.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeStyle(this, toolbarTheme));
                activeColor = color;
            }
        } else {
            activeColor = color;
        }
        inactiveColor = activeColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemeStyle(this, toolbarTheme), activeColor);
        }
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(activeColor);
        }
        TextView currentView = (TextView) findViewById(R.id.time_current);
        if (currentView != null) {
            currentView.setTextColor(activeColor);
        }
        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalView = (TextView) findViewById(R.id.time_total);
        if (totalView != null) {
            totalView.setTextColor(activeColor);
        }
    }

    /**
     * Checks storage, playlist, item, live stream and telephony in that order, and the first
     * failure shows a long toast. Only when every check passes does
     * SetRingtoneService receive the item, the playlist folder and the sound type.
     */
    private void setSound(int itemIndex, int soundType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(itemIndex)) {
                    item = playlist.getItem(itemIndex);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundTypeName(soundType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Only a ringtone needs a phone; notification and alarm sounds pass this check
                    // on any device.
                    if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    } else {
                        // The service gets the item as an intent extra along with the playlist
                        // folder and the RingtoneManager type; its answer comes back as a
                        // RINGTONE_SET or ERROR broadcast to SetRingtoneReceiver.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.rentafen.fayrouz.fai_rouz.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.rentafen.fayrouz.fai_rouz.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.rentafen.fayrouz.fai_rouz.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(intent);
                        return;
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    return;
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundTypeName(soundType)), Toast.LENGTH_LONG).show();
            return;
        }
    }

    /**
     * Looks the label up once and caches it; without the view the call does nothing.
     */
    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(index);
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.TRACK_INDEX", index);
            startService(intent);
            titleView = null;
            if (!serviceBound) {
                bindPending = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * Same lazy lookup as setTotalTime. currentTimeView is also the label that the blink runnable
     * and stopBlink act on.
     */
    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Returns the string audio_event.
     */
    private static String eventName() {
        return (new StringBuilder()).append("Audio".toLowerCase()).append("_event").toString();
    }

    /**
     * Maps the three RingtoneManager types to their label strings. Any other value throws
     * IllegalArgumentException.
     */
    private String soundTypeName(int soundType) {
        int nameRes;
        switch (soundType) {
        default:
            throw new IllegalArgumentException((new StringBuilder("Invalid type: ")).append(soundType).toString());

        case RingtoneManager.TYPE_RINGTONE:
            nameRes = R.string.ringtone;
            break;

        case RingtoneManager.TYPE_NOTIFICATION:
            nameRes = R.string.notification_sound;
            break;

        case RingtoneManager.TYPE_ALARM:
            nameRes = R.string.alarm_sound;
            break;
        }
        return getString(nameRes);
    }

    /**
     * statusText is recorded even when the view cannot be found, so the text still reaches
     * onSaveInstanceState.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Rebuilds the playlist from the resource arrays in the background. A fresh Playlist carrying
     * the path, load mode, current modes and owner class is placed in the manager's static slot
     * before the EXPAND intent is sent, because startService is asynchronous and the manager reads
     * that slot when it handles the intent. The intent names the four resource arrays, the JSON
     * filename and asks for a save afterwards. The refresh item spins until PLAYLIST_EXPANDED or
     * an ERROR_EXPANDING status hides it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.rentafen.fayrouz.fai_rouz.Audio629676.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio629676_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Audio629676/playlist_8";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = resolvePlayMode();
        builder.repeatMode = resolveRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio629676_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.FILES_RES_ID", R.array.Audio629676_track_files);
        intent.putExtra("com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio629676_track_titles);
        intent.putExtra("com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio629676_track_descriptions);
        intent.putExtra("com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio629676_track_types);
        intent.putExtra("com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.FILENAME", "Audio629676_playlist.json");
        intent.putExtra("com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshItem();
    }

    /**
     * Binds the current playlist to the RecyclerView, creating the adapter on first use and
     * otherwise swapping its playlist, then restores the saved scroll row and handles any pending
     * auto-play. Auto-play needs both a playlist and a service; until both exist the pending
     * values are kept, and onServiceConnected may consume them instead.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio629676));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if (playlist == null || audioService == null) {
            return;
        }
        // An explicit index wins over shouldAutoPlay. It plays only if the service is stopped, or
        // paused on another list, since && binds tighter than ||. Example: autoPlayIndex 3 while
        // the service is paused on this same list plays nothing, yet the index is still cleared.
        if (autoPlayIndex >= 0) {
            boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() || audioService.isPaused() && !sameList) {
                playTrack(autoPlayIndex);
            }
            autoPlayIndex = -1;
        } else
        if (shouldAutoPlay) {
            boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() || audioService.isPaused() && !sameList) {
                playTrack(0);
            }
        } else {
            return;
        }
        // Reached from both auto-play branches, so shouldAutoPlay is also cleared after an
        // explicit index was handled.
        shouldAutoPlay = false;
    }

    /**
     * This shared file holds the shuffle and repeat modes. The list position lives in a separate
     * per-activity file obtained from getPreferences.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.rentafen.fayrouz.fai_rouz.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Prefers the stored mode. savedRepeatMode returns null only when getPrefs gives no
     * preferences object, and otherwise supplies OFF itself, so the playlist and service branches
     * matter only in that case.
     */
    private Playlist.RepeatMode resolveRepeatMode() {
        Playlist.RepeatMode repeatMode = savedRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else
            if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same order as resolveRepeatMode: stored mode, then the local playlist, then the service,
     * then SEQUENTIAL.
     */
    private Playlist.ShuffleMode resolvePlayMode() {
        Playlist.ShuffleMode shuffleMode = savedPlayMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else
            if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * valueOf throws IllegalArgumentException if the stored string is not a RepeatMode name;
     * setRepeatMode stores repeatMode.name(), which always matches.
     */
    private Playlist.RepeatMode savedRepeatMode() {
        SharedPreferences preferences = getPrefs();
        Playlist.RepeatMode repeatMode = null;
        if (preferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return repeatMode;
    }

    /**
     * Same rule as savedRepeatMode, for the PLAYLIST_MODE key written by setPlayMode.
     */
    private Playlist.ShuffleMode savedPlayMode() {
        SharedPreferences preferences = getPrefs();
        Playlist.ShuffleMode shuffleMode = null;
        if (preferences != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return shuffleMode;
    }

    /**
     * Scrolls to the row stored under listIndex in this activity's own preferences, or row 0 when
     * nothing is stored. refreshList calls it each time the list is rebound.
     */
    private void restoreListPosition() {
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int position = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    /**
     * Stores the first fully visible row, plus the playlist's player state and current index when
     * a playlist exists. onPause and the refresh action call it, so the list comes back to the
     * same row after recreation or expansion.
     */
    private void saveListPosition() {
        if (layoutManager == null) {
            return;
        }
        int position = layoutManager.findFirstCompletelyVisibleItemPosition();
        // NO_POSITION means no row is fully visible. It is stored as 0.
        if (position == RecyclerView.NO_POSITION) {
            position = 0;
        }
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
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

    /**
     * True only when the service is bound, a local playlist exists and isSamePlaylist says the
     * service holds the same list. Controls that would act on the service test this first.
     */
    private boolean isPlayingThisList() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * From API 23 writing system settings needs a separate user grant; earlier versions allow it
     * without one.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony. Only PHONE_TYPE_NONE blocks
        // setting a ringtone.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Compares with the literal value of Environment.MEDIA_MOUNTED, so read-only or absent storage
     * counts as unavailable.
     */
    private static boolean isExternalStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * Swaps a spinning ProgressBar in for the refresh menu item. If the menu has not been created
     * yet, the request is kept in startProgressWhenReady and carried out by onCreateOptionsMenu.
     */
    private void showRefreshItem() {
        boolean startLater = true;
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, new ProgressBar(this));
            startLater = false;
        }
        startProgressWhenReady = startLater;
    }

    /**
     * Restores the plain refresh item and cancels any deferred spinner request.
     */
    private void hideRefreshItem() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Brings the seek bar, time labels, title and play/pause buttons in line with the service. The
     * seek bar is looked up again on each call, and without it nothing changes. When the service
     * holds this list, the bar is enabled, sized to the track duration and, while playing,
     * progressUpdater is scheduled; otherwise every control returns to the idle state and the list
     * is redrawn.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }
        if (audioService != null && isPlayingThisList()) {
            seekBar.setEnabled(true);
            if (audioService.hasTrack()) {
                seekBar.setMax(audioService.getDuration());
                // The service's text replaces the shown title only when no title view is cached,
                // no title is recorded, or the recorded one is the no_track text.
                if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getCurrentPosition();
                String time;
                if (position != -1) {
                    seekBar.setProgress(position);
                    time = TimeFormatter.format(position);
                } else {
                    seekBar.setProgress(0);
                    time = "0:00";
                }
                setCurrentTime(time);
                int duration = audioService.getDuration();
                if (duration != -1) {
                    time = TimeFormatter.format(duration);
                } else {
                    time = "0:00";
                }
                setTotalTime(time);
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            } else {
                seekBar.setProgress(0);
            }
            // User drags seek the service only while it plays this list, and the time label
            // follows the thumb either way. Progress set by code has fromUser false and is
            // ignored, so setProgress calls never feed back into seekTo.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                    if (!fromUser || audioService == null) {
                        return;
                    }
                    if (isPlayingThisList()) {
                        audioService.seekTo(progress);
                    }
                    setCurrentTime(TimeFormatter.format(progress));
                }

                public final void onStartTrackingTouch(SeekBar bar) {
                }

                public final void onStopTrackingTouch(SeekBar bar) {
                }

            });
            updatePlayPauseButtons(audioService.isPlaying());
            return;
        }
        // Idle state, used when no service is bound or it holds another list.
        seekBar.setEnabled(false);
        seekBar.setProgress(0);
        updatePlayPauseButtons(false);
        setCurrentTime("0:00");
        setTotalTime("0:00");
        setTrackTitle(getString(R.string.no_track));
        stopBlink();
        // recyclerView is dereferenced without a check, so this needs onCreate to have run.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Places the current playlist in the manager's static slot, then asks it to write
     * Audio629676_playlist.json; the slot is set before startService for the same reason as in
     * expandPlaylist.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.rentafen.fayrouz.fai_rouz.Audio629676.PlaylistManager.action.SAVE", null, this, Audio629676_PlaylistManager.class);
        intent.putExtra("com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.FILENAME", "Audio629676_playlist.json");
        Audio629676_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Stops the blinking and forces the time label visible, since blinking may have left it
     * hidden. Does nothing until the label has been looked up.
     */
    private void stopBlink() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    // Carries the service's current track and state over to a newly loaded playlist.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.sync();
                // When the service list matches the one currently shown, only the player state is
                // copied below. Otherwise the new list takes over the service's cursor only when
                // it is the same list; a different list returns early and leaves the service
                // untouched.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service index is kept only when it points at the item the service is
                    // actually playing; otherwise the current item is searched in the new list by
                    // item and then by URL. Example: index 4 holding another item leads to both
                    // lookups, and -1 from both leaves the new list's cursor as it was.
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
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playerState = audioService.getState();
            }
            // Also reached when the service had no playlist, in which case the new list is simply
            // installed without copying state.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * False when the cache service is unbound or the name is null or empty; otherwise checks for
     * the file at the path the cache service builds from that name.
     */
    private boolean cachedFileExists(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getCachePath(fileName)).exists();
    }

    /**
     * Negative indices are ignored; any other index goes to playTrack.
     */
    @Override
    public final void onTrackClick(int index) {
        if (index < 0) {
            return;
        }
        playTrack(index);
        eventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the long-press menu for one row. The group id encodes the action and the item id
     * carries the track index, which onContextItemSelected decodes: 6 info, 1 ringtone, 2
     * notification, 3 alarm, 4 share, 12 download, 13 cancel download and 19 delete from cache.
     * Ringtone also needs telephony, and the three cache entries appear only for cacheable items.
     * An invalid index or missing playlist leaves the menu empty.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int index) {
        if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }
        AudioItem item = playlist.getItem(index);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, index, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (ringtoneEnabled && hasTelephony()) {
            menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareItemEnabled) {
            menu.add(4, index, 0, R.string.audio_context_menu_share);
        }
        if (item != null && item.isCacheable()) {
            menu.add(12, index, 0, R.string.audio_context_menu_download);
            menu.add(13, index, 0, R.string.audio_context_menu_cancel_download);
            menu.add(19, index, 0, R.string.audio_context_menu_delete_from_cache);
        }
    }

    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio629676_activity_title);
    }

    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 is the write settings screen opened by requestWriteSettingsPermission. If
     * writing is now allowed and a request is pending, it resumes at the storage step in
     * requestSetSound; if still not allowed, the pending request is dropped.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequest != -1 && pendingMode != -1) {
                    requestSetSound(pendingRequest, pendingMode);
                }
            } else
            {
                pendingRequest = -1;
                pendingMode = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control row. Play, pause and stop go straight to the service when bound. Prev
     * and next act on the service only while it holds this list, and otherwise just move the local
     * cursor and redraw, so no audio starts. A null view is ignored.
     */
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            // Play hands the local list to the service and starts it at the local cursor, or at 0
            // when there is no playlist.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int trackIndex = 0;
                if (playlist != null) {
                    trackIndex = playlist.getCurrentIndex();
                }
                intent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.PLAYER_TYPE", 0);
                startService(intent);
                eventName();
                getActivityTitleForAnalytics();
            }
            return;
        }
        if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
            return;
        }
        if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            return;
        }
        if (id == R.id.prev) {
            if (isPlayingThisList()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            } else
            if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            return;
        }
        if (id == R.id.next) {
            if (isPlayingThisList()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            } else
            if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            return;
        }
        // The toggle reads the stored mode, not the icon, so it stays right after recreation.
        if (id == R.id.indicator_shuffle) {
            if (resolvePlayMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlayMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setPlayMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
            return;
        }
        // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with its own
        // toast.
        if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = resolveRepeatMode();
            switch (repeatMode) {
            case OFF:
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                break;

            case ONE_TRACK:
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                return;

            case ALL_TRACKS:
                setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                break;

            default:
                break;
            }
        }
    }

    /**
     * Runs a context menu choice: the group id names the action and the item id is the track
     * index. Item id -1 and unknown groups go to the superclass; every other group reports the
     * event as handled, even when its preconditions fail and nothing happens.
     */
    public boolean onContextItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        int groupId = menuItem.getGroupId();
        // Info only records the item and shows progress dialog 3; onPrepareDialog starts the
        // actual fetch.
        if (groupId == 6) {
            if (playlist != null) {
                AudioItem item = playlist.getItem(itemId);
                if (item != null) {
                    pendingItem = item;
                    showDialog(3);
                }
            }
            return true;
        }
        switch (groupId) {
        // Setting a sound takes up to two permission steps: write settings here, then external
        // storage inside requestSetSound. Either step may pause the flow and resume from a
        // callback using the pending fields.
        case 1:
            if (ringtoneEnabled) {
                if (canWriteSettings()) {
                    requestSetSound(1, itemId);
                } else {
                    requestWriteSettingsPermission(1, itemId);
                }
            }
            break;

        case 2:
            if (notificationEnabled) {
                if (canWriteSettings()) {
                    requestSetSound(2, itemId);
                } else {
                    requestWriteSettingsPermission(2, itemId);
                }
            }
            break;

        case 3:
            if (alarmEnabled) {
                if (canWriteSettings()) {
                    requestSetSound(3, itemId);
                } else {
                    requestWriteSettingsPermission(3, itemId);
                }
            }
            break;

        case 4:
            if (shareItemEnabled) {
                Intent shareIntent = null;
                if (playlist != null) {
                    AudioItem item = playlist.getItem(itemId);
                    if (item != null) {
                        String text = buildTrackTitle(item);
                        // The buildTrackTitle result is shared as it is, and only empty text is
                        // replaced by the listening_to text naming the app.
                        String shareText = text.length() == 0
                                ? getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId)) : text;
                        shareIntent = new Intent("android.intent.action.SEND");
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if (shareIntent != null) {
                    startActivity(shareIntent);
                }
            }
            break;

        // Downloads the track and plays it when done. The play intent is wrapped in a
        // PendingIntent for the cache service to fire on completion, and a second PendingIntent
        // that reloads the saved playlist travels inside it. Each gets its own RequestCodes.next
        // value, because PendingIntents whose intents differ only in extras are treated as the
        // same one and would reuse the earlier extras.
        case 11:
            if (playlist != null) {
                AudioItem item = playlist.getItem(itemId);
                if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
                    int requestCode = RequestCodes.next();
                    Playlist currentPlaylist = playlist;
                    String title = item.title;
                    Intent playIntent = new Intent("com.rentafen.fayrouz.fai_rouz.audio.action.PLAY", null, this, AudioService.class);
                    playIntent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.TRACK_INDEX", itemId);
                    playIntent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.PLAYER_TYPE", 0);
                    if (currentPlaylist != null) {
                        playIntent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.PLAYLIST_ID", currentPlaylist.id);
                    }
                    playIntent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.PLAYLIST_MANAGER_PREFIX", Audio629676_PlaylistManager.getActionPrefix());
                    if (title != null && !title.isEmpty()) {
                        playIntent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.TITLE", title);
                    }
                    Intent loadIntent = Audio629676_PlaylistManager.createLoadIntent(this, "Audio629676_playlist.json");
                    playIntent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                    PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                    if (pendingIntent != null) {
                        // A bound cache service is called directly; otherwise a DOWNLOAD intent
                        // starts it with the same URL and autoplay intent.
                        if (cacheService != null) {
                            cacheService.download(item.url, false, true, pendingIntent);
                        } else {
                            Intent downloadIntent = new Intent("com.rentafen.fayrouz.fai_rouz.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.FROM_URI", item.url);
                            downloadIntent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.AUTOPLAY_INTENT", pendingIntent);
                            startService(downloadIntent);
                        }
                        eventName();
                        getActivityTitleForAnalytics();
                    } else {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
            }
            break;

        // Plain download without autoplay; live streams and non-cacheable items are skipped.
        case 12:
            if (playlist != null) {
                AudioItem item = playlist.getItem(itemId);
                if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
                    if (cacheService == null) {
                        Intent downloadIntent = new Intent("com.rentafen.fayrouz.fai_rouz.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.FROM_URI", item.url);
                        downloadIntent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                    } else {
                        cacheService.startDownload(item.url);
                    }
                }
            }
            break;

        // Cancelling needs the bound cache service; unlike download and delete, there is no intent
        // fallback.
        case 13:
            if (playlist != null && cacheService != null) {
                AudioItem item = playlist.getItem(itemId);
                if (item != null) {
                    cacheService.cancelDownload(item.url);
                }
            }
            break;

        case 14:
        case 15:
            playTrack(itemId);
            eventName();
            getActivityTitleForAnalytics();
            break;

        // Pause here and stop in group 17 act only when the row is the service's current track in
        // this same list, so they cannot interrupt a different track.
        case 16:
            if (audioService != null && playlist != null
                    && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
            break;

        case 17:
            if (audioService != null && playlist != null
                    && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            break;

        // Restarts a track from the beginning: the playing one seeks to 0, and with a bound cache
        // service the stored progress for its URL is reset to 0 as well. The list is redrawn only
        // if one of these happened.
        case 18:
            if (audioService != null && playlist != null) {
                boolean changed = false;
                if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    audioService.seekTo(0);
                    if (cacheService != null) {
                        cacheService.setProgress(playlist.getUrl(itemId), 0);
                    }
                    changed = true;
                } else if (cacheService != null) {
                    cacheService.setProgress(playlist.getUrl(itemId), 0);
                    changed = true;
                }
                if (changed) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            break;

        // Delete from cache, directly when the cache service is bound, otherwise through a DELETE
        // intent.
        case 19:
            if (playlist != null) {
                AudioItem item = playlist.getItem(itemId);
                if (item != null) {
                    if (cacheService == null) {
                        Intent deleteIntent = new Intent("com.rentafen.fayrouz.fai_rouz.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.FROM_URI", item.url);
                        startService(deleteIntent);
                    } else {
                        cacheService.deleteFromCache(item.url);
                    }
                }
            }
            break;

        default:
            return super.onContextItemSelected(menuItem);
        }
        return true;
    }

    /**
     * Sets up controls and list, restores dialog and menu state from the bundle, decides about
     * auto-play and obtains the playlist. With the manager idle, an expandable playlist is
     * requested from its saved JSON and arrives later by broadcast, while a fixed one is built
     * synchronously from resource arrays. With the manager already busy, the playlist will come
     * from its pending broadcast, and only the flags and spinner are set here.
     */
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio629676_activity_title);
        // The control row is inflated from a ViewStub; if inflation yields no view the stub is
        // hidden.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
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
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Dereferenced without a check, so the layout set by setContentView must contain
        // R.id.recycler.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (appNameResId == -1) {
            appNameResId = AppInfo.getAppNameResId(this);
        }
        boolean restoringTrackInfo;
        // A fetch that was pending at recreation counts like a shown info dialog, so the playlist
        // below is requested with max age 0.
        if (bundle != null) {
            restoringTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = bundle.getString("LastBad7Html");
            pendingItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                restoringTrackInfo = true;
            }
            trackTitle = bundle.getString("TrackInfoTitle");
            trackAlbum = bundle.getString("TrackInfoAlbum");
            trackArtist = bundle.getString("TrackInfoArtist");
            trackYear = bundle.getString("TrackInfoYear");
            trackShoutcast = bundle.getString("TrackInfoShoutcast");
            trackDescription = bundle.getString("TrackInfoDescription");
            scrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            needRefresh = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        Intent intent = getIntent();
        boolean fromNotification;
        if (intent != null) {
            autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        } else {
            fromNotification = false;
        }
        // Auto-play applies only to a fresh start that did not come from a notification;
        // recreation or a tap on the player notification leaves playback as it is.
        shouldAutoPlay = bundle == null && !fromNotification;
        if (!Audio629676_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio629676_track_types, R.array.Audio629676_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                long maxAge;
                // Max age 0 while track info is shown or pending, otherwise the fixed age
                // 0x5265c00 that onRestart also uses.
                if (showingTrackInfo || restoringTrackInfo) {
                    maxAge = 0L;
                } else {
                    maxAge = 0x5265c00L;
                }
                loadPlaylist(maxAge);
            } else {
                // Not expandable: the list is built synchronously from the four resource arrays
                // with the stored modes and shown at once.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Audio629676/playlist_8";
                Playlist.PlaylistExpander resourceBuilder = builder.withResources(this, R.array.Audio629676_track_files, R.array.Audio629676_track_titles, R.array.Audio629676_track_descriptions, R.array.Audio629676_track_types);
                resourceBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                resourceBuilder.shuffleMode = resolvePlayMode();
                resourceBuilder.repeatMode = resolveRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();
                refreshList();
            }
        } else {
            // Manager busy: a fresh start computes the flags here, while recreation already
            // restored them from the bundle.
            if (bundle == null) {
                boolean expandable = Playlist.isExpandable(this, R.array.Audio629676_track_types, R.array.Audio629676_track_files);
                playlistExpandable = expandable;
                needRefresh = expandable;
            }
            if (Audio629676_PlaylistManager.isExpanding(this)) {
                showRefreshItem();
            }
        }
        // The volume keys control music volume.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 supplies no colour, so the toolbar theme decides the tints.
        applyThemeColors(-1);
    }

    /**
     * Two managed dialogs: 2 shows track info and 3 is the progress dialog shown while that info
     * is fetched. Their content is filled in onPrepareDialog, which the framework calls on every
     * showDialog.
     */
    protected Dialog onCreateDialog(int id) {
        switch (id) {
        case 2:
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            return (new AlertDialog.Builder(this)).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                // Closing the info dialog either way clears showingTrackInfo, so onPrepareDialog
                // and onSaveInstanceState stop treating it as shown.
                public final void onClick(DialogInterface dialog, int which) {
                    showingTrackInfo = false;
                }

            }).setOnCancelListener(new DialogInterface.OnCancelListener() {

                public final void onCancel(DialogInterface dialog) {
                    showingTrackInfo = false;
                }

            }).create();

        case 3:
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                // Cancelling the progress dialog abandons the fetch and removes the dialog, so the
                // next showDialog builds it again.
                public final void onCancel(DialogInterface dialog) {
                    if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        pendingItem = null;
                        removeDialog(3);
                    }
                }

            });
            return progressDialog;
        }
        return super.onCreateDialog(id);
    }

    /**
     * The share item is forced into the action bar when enabled and removed otherwise. The refresh
     * item exists only when needRefresh is set, and its reference is kept so showRefreshItem can
     * swap in a spinner; a spinner requested before the menu existed starts here.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshItem();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels an outstanding fetch and drops the service reference; unbinding already happened in
     * onStop.
     */
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Menu actions. The shuffle items apply their mode and then return false, so the superclass
     * also sees them; repeat items need a playlist and otherwise count as unhandled.
     */
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled;
        switch (menuItem.getItemId()) {
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;

        // The scroll row is saved before expanding so refreshList can restore it when the expanded
        // list arrives.
        case R.id.refresh:
            saveListPosition();
            expandPlaylist();
            eventName();
            getActivityTitleForAnalytics();
            handled = true;
            break;

        case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
                break;
            }
            handled = false;
            break;

        case R.id.repeat_mode_off:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
                break;
            }
            handled = false;
            break;

        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
                break;
            }
            handled = false;
            break;

        // Share text prefers the service's now-playing text plus a remote URL, then the local
        // current item, then the app name. Example: now playing Tune from remote URL u gives the
        // listening_to text for Tune, a space and u.
        case R.id.share: {
            String text = "";
            if (audioService != null && audioService.hasTrack()) {
                String nowPlaying = audioService.getNowPlayingText();
                if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                    text = getString(R.string.listening_to, nowPlaying);
                }
                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null && currentItem.isRemote()) {
                    if (text.length() > 0) {
                        text = text + " ";
                    }
                    text = text + currentItem.url;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                text = buildTrackTitle(playlist.getCurrentItem());
            }
            String shareText = text.length() == 0
                    ? getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId)) : text;
            Intent intent = new Intent("android.intent.action.SEND");
            intent.setType("text/plain");
            intent.putExtra("android.intent.extra.TEXT", shareText);
            startActivity(intent);
            handled = true;
            break;
        }

        case R.id.shuffle_mode_off:
            setPlayMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            handled = false;
            break;

        case R.id.shuffle_mode_on:
            setPlayMode(Playlist.ShuffleMode.SHUFFLE, null);
            handled = false;
            break;

        case R.id.stop:
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            handled = true;
            break;

        default:
            handled = false;
            break;
        }
        return handled || super.onOptionsItemSelected(menuItem);
    }

    /**
     * Saves the scroll row each time the screen leaves the foreground.
     */
    public void onPause() {
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    /**
     * For dialog 2, fills each section from the stored track fields; a section's heading, divider
     * line and text are shown only when its field is non-empty. For dialog 3, starts the fetch
     * whose result reaches onTrackInfoLoaded, choosing a task by item type.
     */
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    String title;
                    // An empty or null title shows track_has_no_title instead of a blank line.
                    if (trackTitle != null && trackTitle.length() > 0) {
                        title = trackTitle;
                    } else {
                        title = getString(R.string.track_has_no_title);
                    }
                    titleText.setText(title);
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackArtist != null && trackArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackAlbum != null && trackAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackYear != null && trackYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackShoutcast != null && trackShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackDescription != null && trackDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the new text has been laid out,
                        // when the saved offset scrollY can actually be reached.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                public final void run() {
                                    scrollView.scrollTo(0, scrollY);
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
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            final AudioItem item = pendingItem;
            if (item != null) {
                // Live streams: a URL equal to lastBadHtml skips the network and reports empty
                // metadata, which shows the dialog with title and description only.
                if (item.type.isLiveStream()) {
                    if (isNewHtml(item.url)) {
                        pendingItem = item;
                        AudioItemLoadCallback callback = new AudioItemLoadCallback(this, item);
                        StreamInfoTask2 task = new StreamInfoTask2(callback);
                        trackInfoTask = task;
                        task.execute(new String[] {
                            item.url
                        });
                    } else {
                        onTrackInfoLoaded(item, ShoutcastMetadata.empty());
                    }
                } else {
                    pendingItem = item;
                    Audio629676TrackInfoCallback callback = new Audio629676TrackInfoCallback(this, item);
                    // Assets are read through a file descriptor opened under the playlist folder.
                    // On IOException the fetch state is cleared and TrackDetailsRunnable is posted
                    // in place of a task result.
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(callback);
                        trackInfoTask = assetTask;
                        try {
                            String path = item.url;
                            String folder = playlist != null ? playlist.folder : null;
                            // Asset path example: folder "audio" with uri "a.mp3" gives
                            // "audio/a.mp3". A null or empty folder leaves the uri unchanged.
                            if (folder != null && !"".equals(folder)) {
                                path = folder + "/" + path;
                            }
                            AssetFileDescriptor descriptor = getAssets().openFd(path);
                            assetTask.execute(new AssetFileDescriptor[] {
                                descriptor
                            });
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new TrackDetailsRunnable(this, item));
                            }
                        }
                    } else {
                        StreamInfoTask streamTask = new StreamInfoTask(callback);
                        trackInfoTask = streamTask;
                        streamTask.execute(new String[] {
                            item.url
                        });
                    }
                }
            } else if (handler != null) {
                // No item to fetch: Audio629676TrackInfoErrorRunnable is posted instead.
                handler.post(new Audio629676TrackInfoErrorRunnable(this));
            }
        }
    }

    /**
     * Each time the menu opens, checks the submenu entries that match the stored shuffle and
     * repeat modes; any repeat mode other than ONE_TRACK or ALL_TRACKS checks repeat off.
     */
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                MenuItem checkedItem = shuffleMenu.findItem(resolvePlayMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode repeatMode = resolveRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                switch (repeatMode) {
                case ONE_TRACK:
                    checkedId = R.id.repeat_mode_single;
                    break;

                case ALL_TRACKS:
                    checkedId = R.id.repeat_mode_all;
                    break;

                default:
                    break;
                }
                MenuItem checkedItem = repeatMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * pendingMode carries the track index saved by requestSetSound. Both pending fields are reset
     * whatever the outcome.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;

        case 1:
            // An empty result array means the request was interrupted, and it is treated like a
            // denial.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setSound(pendingMode, RingtoneManager.TYPE_RINGTONE);
            }
            break;

        case 2:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setSound(pendingMode, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;

        case 3:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setSound(pendingMode, RingtoneManager.TYPE_ALARM);
            }
            break;
        }
        pendingRequest = -1;
        pendingMode = -1;
    }

    /**
     * Returning from the background re-syncs an expandable playlist by the manager's saved status:
     * EXPANDED re-runs the expansion, and SAVED reloads the JSON with the same nonzero age
     * onCreate uses. Any other status changes nothing.
     */
    protected void onRestart() {
        super.onRestart();
        if (!playlistExpandable) {
            return;
        }
        AdManager.refresh();
        PlaylistStatus status = Audio629676_PlaylistManager.readStatus(this);
        if (status == PlaylistStatus.EXPANDED) {
            expandPlaylist();
        } else
        if (status == PlaylistStatus.SAVED) {
            loadPlaylist(0x5265c00L);
        }
    }

    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    public void onResume() {
        super.onResume();
    }

    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves dialog state, menu flags and statusText for onCreate to read back. The scroll offset
     * is read from the live info dialog only while it is shown; otherwise no offset is stored and
     * onCreate reads 0.
     */
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (pendingItem != null) {
            bundle.putParcelable("GettingTrackInfo", pendingItem);
        }
        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                scrollY = view.getScrollY();
                bundle.putInt("TrackInfoScrollY", scrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackTitle);
        bundle.putString("TrackInfoAlbum", trackAlbum);
        bundle.putString("TrackInfoArtist", trackArtist);
        bundle.putString("TrackInfoYear", trackYear);
        bundle.putString("TrackInfoShoutcast", trackShoutcast);
        bundle.putString("TrackInfoDescription", trackDescription);
        bundle.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", needRefresh);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    /**
     * Binds the player and cache services and registers the four local receivers, each only when
     * not already done, then refreshes the playback UI; onStop undoes each step. The player is
     * bound with a START intent, and the UI refresh here is repeated by onServiceConnected once
     * the service arrives.
     */
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // bindPending stops a second bindService while the first is still in flight, and
        // onServiceConnected sets serviceBound.
        if (!serviceBound && !bindPending) {
            bindPending = true;
            Intent intent = new Intent("com.rentafen.fayrouz.fai_rouz.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // Receivers go through LocalBroadcastManager, so only broadcasts sent inside this app
        // reach them.
        if (audioReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("com.rentafen.fayrouz.fai_rouz.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.rentafen.fayrouz.fai_rouz.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.rentafen.fayrouz.fai_rouz.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.rentafen.fayrouz.fai_rouz.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.rentafen.fayrouz.fai_rouz.broadcast.ERROR");
            audioFilter.addCategory("android.intent.category.DEFAULT");
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, audioFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.rentafen.fayrouz.fai_rouz.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.rentafen.fayrouz.fai_rouz.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory("android.intent.category.DEFAULT");
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.rentafen.fayrouz.fai_rouz.Audio629676.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.rentafen.fayrouz.fai_rouz.Audio629676.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.rentafen.fayrouz.fai_rouz.Audio629676.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.rentafen.fayrouz.fai_rouz.Audio629676.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.rentafen.fayrouz.fai_rouz.Audio629676.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory("android.intent.category.DEFAULT");
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (cacheReceiver == null) {
            IntentFilter cacheFilter = new IntentFilter("com.rentafen.fayrouz.fai_rouz.AudioCache.broadcast.STATUS_CHANGE");
            cacheFilter.addAction("com.rentafen.fayrouz.fai_rouz.AudioCache.broadcast.DOWNLOADED");
            cacheFilter.addAction("com.rentafen.fayrouz.fai_rouz.AudioCache.broadcast.DELETED");
            cacheFilter.addCategory("android.intent.category.DEFAULT");
            cacheReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(cacheReceiver, cacheFilter);
        }
        refreshPlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels any
     * cache sync, unbinds both services, unregisters all receivers and forgets the cached title
     * view and seek bar so they are looked up again later.
     */
    public void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio629676_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            bindPending = false;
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
        titleView = null;
        seekBar = null;
        hideRefreshItem();
    }

    /**
     * A background of -1 leaves the control row's background alone; the text colour goes to
     * applyThemeColors, where -1 again means use the theme.
     */
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(textColor);
    }

    protected void onUserLeaveHint() {
    }

    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    static
    {
        parentChecker = new AndromoActivity.ActivityHelper();
    }

    /**
     * Reconciles the cache service's records for the playlist items with the files on disk and,
     * when the player is bound, with playback state. activity must be assigned before execute,
     * since doInBackground dereferences it. The loop runs off the main thread, stops early when
     * cancelled, and returns whether any record changed; onPostExecute redraws the list only then.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio629676 activity;

        protected final Object doInBackground(Object[] params)
        {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.cacheService != null)
            {
                // Both flags from NetworkUtils are read once per run, so changes during the loop
                // are not seen until the next run.
                boolean cacheAvailable = NetworkUtils.isStorageAvailable();
                boolean online = NetworkUtils.isDownloadAllowed();
                if (activity.audioService != null)
                {
                    boolean playingThisList = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service is on another list, each item is compared with
                    // AudioItem.empty() instead of the service's item; isCurrent is only used
                    // together with playingThisList below.
                    AudioItem currentItem = playingThisList ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String uri = item.url;
                            boolean isCurrent = item.isSameTrack(currentItem);
                            if (activity.cacheService.contains(uri))
                            {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                // A record flagged downloaded loses the flag when storage is
                                // unavailable or its file is gone. A record in state DOWNLOADED
                                // without the flag gains it if the file exists, and otherwise
                                // drops back to NONE.
                                if (cacheItem.downloaded)
                                {
                                    if (!(cacheAvailable && activity.cachedFileExists(cacheItem.fileName)))
                                    {
                                        activity.cacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else
                                if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if (cacheAvailable && activity.cachedFileExists(cacheItem.fileName))
                                    {
                                        activity.cacheService.setDownloaded(uri, true);
                                    } else
                                    {
                                        activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // When downloads are allowed, a queued cacheable non-live item
                                // starts downloading, which by itself does not count as a change.
                                // Otherwise a record still PLAYING or STREAMING that is not the
                                // current track of this list becomes STOPPED.
                                if (online && state == CacheItem.CacheState.QUEUED)
                                {
                                    if (item.isCacheable() && !item.type.isLiveStream())
                                    {
                                        activity.cacheService.startDownload(item.url);
                                    }
                                } else
                                if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!playingThisList || !isCurrent))
                                {
                                    activity.cacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // Outside the contains check, the current track's record follows the
                            // player: STREAMING or PLAYING while playing, PAUSED while paused.
                            if (playingThisList && isCurrent)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.cacheService.setState(uri, CacheItem.CacheState.STREAMING);
                                    } else
                                    {
                                        activity.cacheService.setState(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else
                                if (activity.audioService.isPaused())
                                {
                                    activity.cacheService.setState(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else
                {
                    // Without the player only the downloaded flag is reconciled, by the same rules
                    // as above; each continue skips a record that needs no change, so changed is
                    // not set for it.
                    int size = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String uri = item.url;
                            if (activity.cacheService.contains(uri))
                            {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.downloaded)
                                {
                                    if (cacheAvailable && activity.cachedFileExists(cacheItem.fileName))
                                    {
                                        continue;
                                    }
                                    activity.cacheService.setDownloaded(uri, false);
                                } else
                                {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                    {
                                        continue;
                                    }
                                    if (cacheAvailable && activity.cachedFileExists(cacheItem.fileName))
                                    {
                                        activity.cacheService.setDownloaded(uri, true);
                                    } else
                                    {
                                        activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return changed;
        }

        protected final void onCancelled()
        {
        }

        /**
         * result is the Boolean from doInBackground; a cancelled run leaves the list as it is.
         */
        protected final void onPostExecute(Object result)
        {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed.booleanValue() && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }

    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!"com.rentafen.fayrouz.fai_rouz.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.rentafen.fayrouz.fai_rouz.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies results from the playlist manager. LOADED and EXPANDED both install the manager's
     * current playlist with the stored shuffle and repeat modes, sync it with the service and
     * rebind the list and icons. NOT_LOADED falls back to expanding from resources, and ERROR with
     * status ERROR_EXPANDING hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            boolean updateService = true;
            if ("com.rentafen.fayrouz.fai_rouz.Audio629676.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // updateService is decided before playlist is replaced: the service gets the new
                // list only when bound and holding either no list or the same list as the old
                // local one, so a service playing another list keeps it. When it stays true,
                // audioService is non-null by this test.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))
                {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = resolveRepeatMode();
                Playlist.ShuffleMode shuffleMode = resolvePlayMode();
                Playlist loadedPlaylist = Audio629676_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(resolvePlayMode());
                    updateRepeatIcon(resolveRepeatMode());
                    // A loaded list is saved again here; the EXPANDED branch skips this because
                    // expandPlaylist already asked the manager to save after expanding.
                    savePlaylist();
                    if (updateService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    refreshPlaybackUi();
                    // A list that loads while the service is paused on it starts the time label
                    // blinking, as onServiceConnected does.
                    if (audioService != null && isPlayingThisList() && audioService.getState() == AudioService.PlaybackState.Paused && blinker != null)
                    {
                        blinker.start();
                    }
                }
                return;
            }
            if ("com.rentafen.fayrouz.fai_rouz.Audio629676.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                expandPlaylist();
                return;
            }
            if ("com.rentafen.fayrouz.fai_rouz.Audio629676.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))
                {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = resolveRepeatMode();
                Playlist.ShuffleMode shuffleMode = resolvePlayMode();
                Playlist expandedPlaylist = Audio629676_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null)
                {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(resolvePlayMode());
                    updateRepeatIcon(resolveRepeatMode());
                    if (updateService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                hideRefreshItem();
                return;
            }
            if (!"com.rentafen.fayrouz.fai_rouz.Audio629676.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.rentafen.fayrouz.fai_rouz.Audio629676.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusName = intent.getStringExtra("com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.STATUS");
                if (statusName != null)
                {
                    // valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status)
                    {
                    case ERROR_EXPANDING:
                        hideRefreshItem();
                        break;
                    default:
                        break;
                    }
                }
            }
        }
    }

    /**
     * Any cache status, download or delete broadcast redraws the whole list. recyclerView is set
     * in onCreate, before onStart registers this receiver.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        public void onReceive(Context context, Intent intent)
        {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }

    }

    /**
     * Mirrors player broadcasts into the controls, but only while the service holds this list;
     * broadcasts about another list are dropped before the action is read.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!isPlayingThisList())
            {
                return;
            }
            if ("com.rentafen.fayrouz.fai_rouz.broadcast.STATE_CHANGED".equals(action))
            {
                String state = intent.getStringExtra("com.rentafen.fayrouz.fai_rouz.extra.STATE");
                intent.getIntExtra("com.rentafen.fayrouz.fai_rouz.extra.PLAYER_TYPE", 0);
                // The STATE extra must be present and name a PlaybackState; a null makes valueOf
                // throw NullPointerException.
                switch (AudioService.PlaybackState.valueOf(state))
                {
                case Preparing:
                    if (audioService != null)
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    updatePlayPauseButtons(true);
                    stopBlink();
                    if (seekBar != null)
                    {
                        seekBar.setProgress(0);
                    }
                    setCurrentTime("0:00");
                    break;

                // Stopped resets bar, time and buttons, and blanks the title unless it already
                // shows no_track.
                case Stopped:
                    if (seekBar == null)
                    {
                        seekBar = (SeekBar) findViewById(R.id.seekbar);
                    }
                    if (seekBar != null)
                    {
                        seekBar.setProgress(0);
                    }
                    setCurrentTime("0:00");
                    updatePlayPauseButtons(false);
                    stopBlink();
                    if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle("");
                    }
                    break;

                case Playing:
                    refreshPlaybackUi();
                    updatePlayPauseButtons(true);
                    stopBlink();
                    break;

                // Paused keeps the position and starts the blink; Playing and Preparing stop it.
                case Paused:
                    updatePlayPauseButtons(false);
                    if (blinker != null)
                    {
                        blinker.start();
                    }
                    break;

                default:
                    break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.rentafen.fayrouz.fai_rouz.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    int position = intent.getIntExtra("com.rentafen.fayrouz.fai_rouz.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
                return;
            }
            if ("com.rentafen.fayrouz.fai_rouz.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlaying = intent.getStringExtra("com.rentafen.fayrouz.fai_rouz.extra.NOW_PLAYING_TEXT");
                String title;
                // Empty text means no track. While the service is stopped, a title showing
                // anything other than no_track is blanked rather than replaced.
                if (nowPlaying != null && nowPlaying.length() != 0)
                {
                    title = nowPlaying;
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track)))
                    {
                        title = "";
                    }
                } else
                {
                    title = getString(R.string.no_track);
                }
                setTrackTitle(title);
                return;
            }
            // Only ERROR changes anything here, putting its message in the title; TRACK_CHANGED is
            // received without effect.
            if (!"com.rentafen.fayrouz.fai_rouz.broadcast.TRACK_CHANGED".equals(action)
                    && "com.rentafen.fayrouz.fai_rouz.broadcast.ERROR".equals(action))
            {
                String errorMessage = intent.getStringExtra("com.rentafen.fayrouz.fai_rouz.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * On connect, stores the service, refreshes the UI and reconciles playlists: if the service
     * already has a non-empty copy of this list, the activity adopts the service's object so both
     * share one cursor; if it has none or an empty one, it receives the local list. Pending
     * auto-play is then resolved, and the mode icons are refreshed.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            // The service comes from serviceRef on the binder; if it is null, the null checks that
            // follow skip the playlist work.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            refreshPlaybackUi();
            if (audioService != null && isPlayingThisList() && audioService.getState() == AudioService.PlaybackState.Paused && blinker != null)
            {
                blinker.start();
            }
            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0)
                {
                    if (playlist.isSamePlaylist(servicePlaylist))
                    {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                // Pending auto-play starts here, as in refreshList, only when the service is
                // stopped, or paused on a different list.
                boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                boolean canAutoPlay = audioService.isStopped() || audioService.isPaused() && !sameList;
                if (autoPlayIndex >= 0)
                {
                    if (canAutoPlay)
                    {
                        playTrack(autoPlayIndex);
                    }
                    autoPlayIndex = -1;
                    shouldAutoPlay = false;
                } else
                if (shouldAutoPlay)
                {
                    if (canAutoPlay)
                    {
                        playTrack(0);
                    }
                    shouldAutoPlay = false;
                }
            }
            updateShuffleIcon(resolvePlayMode());
            updateRepeatIcon(resolveRepeatMode());
        }

        // Only the flag is cleared; audioService keeps its reference until onDestroy.
        public void onServiceDisconnected(ComponentName name)
        {
            serviceBound = false;
        }
    };

    /**
     * On connect, stores the cache service, marks it bound, selects audio_cache.dat and then
     * merges Audio629676_cache.dat. cacheBound lets onStart skip a second bind and makes onStop
     * unbind only once.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            cacheService.selectCache("audio_cache.dat");
            cacheService.mergeCache("Audio629676_cache.dat");
        }

        public void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            pendingLoader = null;
        }
    };

}
