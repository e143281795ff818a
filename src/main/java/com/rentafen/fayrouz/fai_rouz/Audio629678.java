/*
 * Builds or loads one audio playlist, either straight from resource arrays or through
 * Audio629678_PlaylistManager, whose local broadcasts install the result. The list is shown in a
 * RecyclerView while a bound AudioService plays it and a bound AudioCacheService tracks downloads.
 * onStart binds both services and registers four local receivers, and onStop saves an expandable
 * list and releases them. Track info runs from a context-menu choice through dialog 3, whose
 * preparation starts a lookup, to showTrackInfo or a listener that fills the trackInfo fields and
 * shows dialog 2. Dialog, playlist and menu state survive recreation through the saved bundle.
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
import android.content.res.AssetManager;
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
 * The activity implements all three interfaces itself. onClick serves the control buttons wired in
 * onCreate, and refreshList passes this activity to PlaylistAdapter for track clicks and context
 * menus. onTrackClick and onCreateTrackContextMenu therefore receive positions in the adapter's
 * list.
 */
public class Audio629678 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener,
        PlaylistAdapter.ContextMenuListener {

    private static boolean defaultEnabled = true;
    /**
     * Static, so a single helper is shared by every instance of this activity. Only
     * isParentReachable consults it.
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();
    /**
     * These six strings feed the track info dialog. setTrackInfo, the lookup listeners and the
     * saved bundle write them, and onPrepareDialog reads them. A null or empty value hides that
     * row entirely, except the title, which falls back to track_has_no_title.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Restored once the description text has been laid out.
     */
    int trackInfoScrollY;
    /**
     * The item dialog 3 is fetching info for. The track-info menu choice sets it before
     * showDialog(3). It is cleared when showTrackInfo runs, when the asset cannot be opened, when
     * the progress dialog is cancelled during a fetch, and in onDestroy. A non-null value is saved
     * under GettingTrackInfo, and onCreate then reloads the playlist with a max age of 0.
     */
    AudioItem pendingTrackItem;
    /**
     * The running info fetch, whichever of StreamInfoTask2, AssetInfoTask or StreamInfoTask
     * onPrepareDialog started. It is kept so cancelling dialog 3 and onDestroy can cancel it with
     * interruption allowed. showTrackInfo drops it as soon as a result arrives.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Both are created once in setupRecyclerView. The layout manager is also what saveListState
     * reads and restoreListIndex scrolls.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * True while dialog 2 should be on screen. It is set just before showDialog(2) and cleared by
     * the dialog's OK button or by cancelling it. onPrepareDialog fills the views only while it is
     * true, and the saved value makes a recreated activity reload the playlist with max age 0.
     */
    boolean showingTrackInfo;
    /**
     * Last text passed to setTrackTitle, kept even when titleView is missing. Several paths
     * compare it with the no_track string to tell a real title from the placeholder text. It is
     * saved as StatusText so onCreate can put the same title back.
     */
    private String statusText;
    /**
     * Assigned when the playback binding connects and nulled only in onDestroy.
     * onServiceDisconnected and onStop leave it set, so a non-null value does not by itself mean
     * the binding is up; serviceBound tracks that.
     */
    private AudioService audioService;
    /**
     * Each of the four receivers is created and registered in onStart only while its field is
     * null, then unregistered and nulled in onStop. No receiver is therefore registered twice
     * across start and stop cycles.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    /**
     * Obtained in onCreate, before any onStart, because all four receivers are registered and
     * unregistered through it.
     */
    private LocalBroadcastManager broadcastManager;
    private CacheSyncTask cacheSyncTask;
    /**
     * Content view of dialog 2, inflated in onCreateDialog and null until that dialog has been
     * created once. onPrepareDialog fills its rows, and onSaveInstanceState reads the scroll
     * offset of its scroll view.
     */
    private View trackInfoView;
    /**
     * Urls equal to this are not fetched for stream info. The value is kept across recreation.
     */
    volatile String lastBadHtml;
    /**
     * Whether the track arrays describe a playlist that has to be expanded through the manager. It
     * decides whether onRestart refreshes the list and onStop saves it. It is restored from the
     * bundle, so a recreation while the manager is busy does not recompute it.
     */
    private boolean playlistExpandable;
    /**
     * Set in onCreate only for a fresh launch that does not come from a notification. refreshList
     * and the playback connection each clear it after one attempt, and a pending autoPlayTrack
     * takes precedence over it.
     */
    private boolean autoPlayOnStart;
    private boolean retainingInstance;
    /**
     * Holds the last swatch color other than -1, which is also set as the background of the
     * music_controls layout.
     */
    private int toolbarColor;
    /**
     * The refresh menu item, or null before the menu is built or when needRefreshAction is false.
     * startRefreshAnimation and stopRefreshAnimation only touch the menu while it is non-null.
     */
    private MenuItem refreshItem;
    /**
     * Remembers a refresh animation that was asked for before refreshItem existed.
     * onCreateOptionsMenu starts it when set, and stopRefreshAnimation clears it. It is saved
     * across recreation, so an expansion still in progress keeps its animation.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh item in the options menu. It becomes true when the playlist is expandable
     * and is saved in the bundle.
     */
    private boolean needRefreshAction;
    /**
     * The list this activity shows and edits. A LOADED or EXPANDED broadcast replaces it with the
     * manager's list, and the playback connection may swap in the service's own instance, so a
     * reference taken earlier can go stale.
     */
    private Playlist playlist;
    private PlaylistLoader playlistLoader;
    /**
     * The control views are looked up on first use and cached. onStop drops titleView and seekBar
     * so they are found again after a restart, and updateTrackDisplay always looks the seek bar up
     * afresh.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    @SuppressWarnings("FieldCanBeLocal")
    private ImageButton playButton;
    @SuppressWarnings("FieldCanBeLocal")
    private ImageButton pauseButton;
    /**
     * Resolved from AppInfo in onCreate while still -1. The share actions use it to put the app
     * name into listening_to when no track text is available.
     */
    int appNameResId = -1;
    /**
     * -1 means no request is pending. Pending values outlive the write-settings screen and the
     * permission dialog.
     */
    private int pendingPermissionType = -1;
    /**
     * The list position the pending sound request applies to. onActivityResult and
     * onRequestPermissionsResult read it back, because neither callback carries the position.
     */
    private int pendingTrackPosition = -1;
    /**
     * Refreshed from PodcastPreferences at the start of every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Created on the first showToast call and reused for every later message.
     */
    private Toast toast = null;
    /**
     * Both tints are replaced by applyColors, which onCreate calls last. activeColor tints play,
     * pause, prev, next, the title and both time labels. inactiveColor tints the shuffle and
     * repeat indicators while they are off.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * bindRequested stops onStart from binding twice while a connection is pending, and both flags
     * are reset in onStop.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * These five flags start as true and are never changed in this class. Each one gates a
     * context-menu entry and the matching branch of onContextItemSelected. shareActionEnabled also
     * keeps the share item in the options menu.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * The visibility the next blink tick applies to the current time; each tick flips it.
     */
    private boolean blinkVisible = false;
    /**
     * Final and created with the activity, so it is never null. showTrackInfo and onPrepareDialog
     * post their dialog work through it.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation captured near the end of onCreate.
     */
    private int lastRotation = -1;
    /**
     * On connect, the cache service gets both the shared cache file and this activity's own file.
     * On disconnect, playlistLoader is dropped along with the binding.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder is cast to ServiceBinder and its serviceRef to AudioCacheService, so a
            // binder of any other type makes the cast throw.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            // The shared cache file is selected before this activity's own file is handed to
            // mergeCache. Both calls run again on every connect.
            cacheService.selectCache("audio_cache.dat");
            cacheService.mergeCache("Audio629678_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the fields change here. cacheService keeps its old reference, and since
            // cacheBound is now false, the next onStart binds again.
            cacheBound = false;
            playlistLoader = null;
        }
    };

    /**
     * True only when the service is bound and holds the same playlist. Play controls, seeking and
     * the service receiver act only then.
     */
    private boolean isPlayingPlaylist() {
        // Example: once the service has been handed another screen's list, this is false, so prev
        // and next here only move this list's index and service broadcasts are ignored.
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Only fully mounted external storage counts, so read-only or absent storage returns false.
     */
    private static boolean isStorageMounted() {
        String state = Environment.getExternalStorageState();

        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Before API 23 there is no runtime write-settings grant, so this is always true there.
     */
    private boolean canWriteSettings() {
        return (Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true);
    }

    // check if device has a phone
    private boolean hasPhone() {
        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

        // A missing TelephonyManager counts as having a phone.
        return (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Accepts only the three RingtoneManager types, and any other value throws
     * IllegalArgumentException.
     */
    private String getTypeName(int type) {
        // RingtoneManager constants are expected here, so the context-menu group numbers 1 to 3
        // are mapped to them first, as setAsSound and onRequestPermissionsResult do. Example:
        // TYPE_ALARM yields the alarm_sound string.
        int id;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: {
                id = R.string.ringtone;

                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                id = R.string.notification_sound;

                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                id = R.string.alarm_sound;

                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }

        return (getString(id));
    }

    /**
     * Remembers the pending sound request, then asks the user to grant write-settings access in
     * the system screen for this package. Any answer other than the positive button, or cancelling
     * the dialog, drops the request.
     */
    private void requestWriteSettings(final int type, final int position) {
        // The request is stored before the dialog appears. A positive answer that leads through
        // the settings screen can then be resumed in onActivityResult with the same type and
        // position.
        pendingPermissionType = type;
        pendingTrackPosition = position;

        String text = getString(R.string.write_settings_permission_request);
        // OK starts the settings screen and leaves the request pending for onActivityResult. Every
        // other answer forgets it.
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);

                        // The uri names this app's package, so the write-settings screen opens on
                        // this app's own entry.
                        intent.setData(Uri.parse("package:com.rentafen.fayrouz.fai_rouz"));
                        // The result comes back to onActivityResult under request code 50.
                        startActivityForResult(intent, 50);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                    // The dialog only has OK and Cancel, so Cancel and any unexpected button both
                    // land here and drop the request.
                    default: {
                        // cancelled, forget the request
                        pendingPermissionType = -1;
                        pendingTrackPosition = -1;
                        break;
                    }
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                // cancelled, forget the request
                pendingPermissionType = -1;
                pendingTrackPosition = -1;
            }
        };

        // One listener serves both buttons and switches on which. Back or touching outside goes to
        // cancelListener instead.
        showConfirmDialog(text, listener, cancelListener);
    }

    // type is the context menu group: 1 ringtone, 2 notification sound, 3 alarm sound
    private void setAsSound(int type, int position) {
        // Stored before any permission request, because onRequestPermissionsResult only gets the
        // request code. The request code is the type itself (1, 2 or 3), and the track position is
        // read back from here.
        pendingPermissionType = type;
        pendingTrackPosition = position;

        // Before API 23 this permission is granted at install, so checkSelfPermission reports it
        // granted and the else branch saves directly.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            // permission has not been granted yet
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // show an explanation why we need the permission
                String text = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // pendingPermissionType serves as the request code here, matching
                                // the cases in onRequestPermissionsResult.
                                ActivityCompat.requestPermissions(Audio629678.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionType);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE: {
                                // cancelled, forget the request
                                pendingPermissionType = -1;
                                pendingTrackPosition = -1;
                                break;
                            }
                            default: {
                                // cancelled, forget the request
                                pendingPermissionType = -1;
                                pendingTrackPosition = -1;
                                break;
                            }
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // cancelled, forget the request
                        pendingPermissionType = -1;
                        pendingTrackPosition = -1;
                    }
                };

                showConfirmDialog(text, listener, cancelListener);
            } else {
                // Without a rationale the system prompt is shown at once. The answer arrives in
                // onRequestPermissionsResult, which also clears the pending request whatever the
                // outcome.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // permission already been granted, we can do the save
            switch (type) {
                // Context menu groups 1, 2 and 3 map to ringtone, notification and alarm. Any
                // other type does nothing but still clears the pending request.
                case 1: {
                    saveAsSound(position, RingtoneManager.TYPE_RINGTONE);

                    break;
                }
                case 2: {
                    saveAsSound(position, RingtoneManager.TYPE_NOTIFICATION);

                    break;
                }
                case 3: {
                    saveAsSound(position, RingtoneManager.TYPE_ALARM);

                    break;
                }
                default: {
                    break;
                }
            }

            // we are done, forget the request
            pendingPermissionType = -1;
            pendingTrackPosition = -1;
        }
    }

    /**
     * Checks run in order: storage, playlist, index, live stream, then phone. Each failure shows a
     * long toast. On success, SetRingtoneService gets the item, the folder and the type.
     */
    private void saveAsSound(int position, int type) {
        if (isStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;

                // isValidIndex guards getItem, so an out-of-range position leaves item null and
                // ends in the error_could_not_get_selected_item toast.
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }

                if (item != null) {
                    if (!item.type.isLiveStream()) {
                        // Only ringtones need a phone; notification and alarm sounds can be set on
                        // any device.
                        if (hasPhone() || type != RingtoneManager.TYPE_RINGTONE) {
                            // SetRingtoneReceiver is registered for this service's RINGTONE_SET
                            // and ERROR actions, and neither action changes anything in the
                            // activity.
                            Intent intent = new Intent(this, SetRingtoneService.class);

                            intent.putExtra("com.rentafen.fayrouz.fai_rouz.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.rentafen.fayrouz.fai_rouz.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            intent.putExtra("com.rentafen.fayrouz.fai_rouz.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        } else {
                            String msg = getString(R.string.unable_to_set_ringtone_on_wifi);

                            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        // getTypeName throws for any type other than the three RingtoneManager
                        // types, and the callers in this class only pass those three.
                        String msg = getString(R.string.unable_to_set_live_stream, getTypeName(type));

                        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                    }
                } else {
                    String msg = getString(R.string.error_could_not_get_selected_item);

                    Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                }
            } else {
                String msg = getString(R.string.error_no_playlist);

                Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
            }
        } else {
            String msg = getString(R.string.unable_to_set_no_external_storage, getTypeName(type));

            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * maxAge goes to the manager in milliseconds. Callers pass 86,400,000 (24 hours), or 0 when
     * the track info must be restored.
     */
    private void loadPlaylist(long maxAge) {
        // FILENAME matches the file that expandPlaylist and savePlaylistToFile name, and
        // MAX_AGE_MILLISECS carries maxAge. PlaylistManagerReceiver is registered for the
        // manager's PLAYLIST_LOADED and PLAYLIST_NOT_LOADED broadcasts, and NOT_LOADED falls back
        // to expandPlaylist.
        Intent intent = new Intent("com.rentafen.fayrouz.fai_rouz.Audio629678.PlaylistManager.action.LOAD", null, this,
                Audio629678_PlaylistManager.class);

        intent.putExtra("com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.FILENAME", "Audio629678_playlist.json");
        intent.putExtra("com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Only fills the trackInfo fields that onPrepareDialog shows. Artist, album and year stay
     * empty here, so those rows are hidden.
     */
    private void setTrackInfo(AudioItem item, ShoutcastMetadata parts) {
        // Artist, album and year start empty and stay empty, and the Shoutcast text is only built
        // when real metadata is present. The dialog therefore shows at most the title, Shoutcast
        // and description rows.
        String album = "";
        String artist = "";
        String title;
        String year = "";
        String description;
        String shoutcast = "";

        // The comparison is by reference against what empty() returns. When there is metadata, the
        // server name goes under the title after a blank line.
        if (parts != null && parts != ShoutcastMetadata.empty()) {
            // Example: an item titled Radio with song title Tune gives Radio, an empty line, then
            // Tune, joined with the platform line separator.
            String newLine = System.getProperty("line.separator");

            if (parts.getSongTitle().length() > 0) {
                title = item.title + newLine + newLine + parts.getSongTitle();
            } else {
                title = item.title;
            }

            // Any nonzero online value counts as online.
            shoutcast = getString((parts.status != 0) ?
                    R.string.metadata_status_online : R.string.metadata_status_offline) + newLine +
                    getString(R.string.metadata_current_listeners, parts.currentListeners,
                            parts.uniqueListeners) + newLine + getString(
                    R.string.metadata_peak_listeners, parts.peakListeners) + newLine +
                    getString(R.string.metadata_max_listeners, parts.maxListeners) + newLine +
                    getString(R.string.metadata_bitrate, parts.bitrate);
        } else {
            title = item.title;
        }

        // The description always comes from the item, with or without metadata.
        description = item.description;
        trackInfoTitle = title;
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = artist;
        trackInfoAlbum = album;
        trackInfoYear = year;
        trackInfoDescription = description;
    }

    /**
     * Called when a fetch finishes. The task and the pending item are cleared at once, so a later
     * save does not record a finished fetch. The dialog work is posted to the handler, which runs
     * on the thread that created the activity.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastMetadata parts) {
        trackInfoTask = null;
        pendingTrackItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Closes the progress dialog (id 3) before the info dialog (id 2) is shown,
                    // and new info starts scrolled to the top.
                    removeDialog(3);
                    setTrackInfo(item, parts);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewUrl(item.url);
                }
            });
        }
    }

    /**
     * Builds a fresh AlertDialog on each call. Both buttons report to the same listener, which
     * tells them apart by its which argument. Dismissing with back or by touching outside calls
     * cancelListener instead.
     */
    private void showConfirmDialog(String text, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);

        dialogBuilder.setMessage(text).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Pause shows only while the service plays this activity's playlist; otherwise play shows.
     * Exactly one of the two is visible when both exist.
     */
    private void updateControls(boolean playing) {
        // Example: the service is playing another playlist, so playing is true but enabled is
        // false, and this screen shows play rather than pause.
        boolean enabled = (playing && isPlayingPlaylist());

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (enabled) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (enabled) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * playColor -1 means take the color from the toolbar theme; if the theme attribute is missing,
     * activeColor keeps its earlier value. Shuffle and repeat indicators start with the inactive
     * tint, while the other controls and times use the active color.
     */
    private void applyColors(int playColor) {

        if (playColor == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

            if (toolbarTheme != 0) {
                activeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeStyle(this, toolbarTheme));
            }
        } else {
            activeColor = playColor;
        }

        // inactiveColor starts equal to activeColor and only becomes a separate shade when the
        // toolbar theme attribute resolves. Without that attribute both tints match.
        inactiveColor = activeColor;

        // The theme is resolved again even when playColor was given, because the inactive shade is
        // always derived from the theme together with activeColor.
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

        if (toolbarTheme != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemeStyle(this, toolbarTheme), activeColor);
        }

        ImageView icon;
        TextView textView;

        icon = (ImageView) findViewById(R.id.play);

        if (icon != null) {
            icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        icon = (ImageView) findViewById(R.id.pause);

        if (icon != null) {
            icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.track_title);

        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        textView = (TextView) findViewById(R.id.time_current);

        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        icon = (ImageView) findViewById(R.id.prev);

        if (icon != null) {
            icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        icon = (ImageView) findViewById(R.id.next);

        if (icon != null) {
            icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        icon = (ImageView) findViewById(R.id.indicator_shuffle);

        if (icon != null) {
            icon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        icon = (ImageView) findViewById(R.id.indicator_repeat);

        if (icon != null) {
            icon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);

        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    /**
     * A null url is never new.
     */
    private boolean isNewUrl(String url) {
        // With lastBadHtml null, every non-null url counts as new, because equals(null) is false.
        return (url != null && !url.equals(lastBadHtml));
    }

    /**
     * Returns false when the cache service is not bound or the path is empty; otherwise it checks
     * the resolved file on disk.
     */
    private boolean cacheFileExists(String path) {
        return (cacheService != null && path != null && path.length() > 0 &&
                new File(cacheService.getCachePath(path)).exists());
    }

    /**
     * One Toast is reused, so a new message replaces the one shown instead of queuing. Null or
     * empty text shows nothing.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                // Created with empty text and LENGTH_SHORT. setText then replaces the text on this
                // same toast, so rapid calls show only the latest message.
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Looks up time_current on first use and caches the view. When the layout lacks it, the text
     * is dropped.
     */
    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Same lazy lookup for time_total.
     */
    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * statusText is updated before the view lookup, so the text is remembered and saved even when
     * no title view exists.
     */
    private void setTrackTitle(String text) {
        statusText = text;

        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }

        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Only the progress and the current time go back to zero; the total time label keeps its
     * value.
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

    /**
     * Blinking can leave the time hidden, so it is made visible again. Does nothing before
     * currentTimeView has been looked up.
     */
    private void stopBlink() {
        if (blinkController != null && currentTimeView != null) {
            blinkController.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Unknown modes fall through to SEQUENTIAL. SHUFFLE changes only the tint and keeps the
     * current drawable.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton icon = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (icon != null) {
            switch (mode) {
                default:
                case SEQUENTIAL: {
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    icon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SHUFFLE: {
                    icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * OFF and ALL_TRACKS share a drawable and differ only in tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView icon = (ImageView) findViewById(R.id.indicator_repeat);

        if (icon != null) {
            switch (mode) {
                case OFF: {
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    icon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK: {
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS: {
                    int color;

                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));

                    // Of the two filters set here, the later SRC_IN one is the one that stays on
                    // the icon, so ALL_TRACKS is tinted activeColor like ONE_TRACK.
                    color = ThemeUtils.resolveColor(this, R.attr.colorPrimary);

                    icon.setColorFilter(color);
                    icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    icon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * The playlist's current index moves even without a service. Playback needs both an adapter
     * item at this position and a service. The service then gets this playlist and a play intent
     * carrying TRACK_INDEX.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            // The index moves first, so even when nothing can be played, the list marks this
            // position as current.
            playlist.setCurrentIndex(position);
        }

        // recyclerView is used without a null check, so this must not run before
        // setupRecyclerView. The item is taken from the adapter, not from playlist.
        PlaylistAdapter ad = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (ad != null ? (AudioItem) ad.getItem(position) : null);

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            // startIndex goes back to 0 on every hand-over in this class. Auto play is also
            // switched off here, on connect, and in the context-menu pause, stop and restart
            // actions.
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            // The play action string comes from the service, and TRACK_INDEX picks the track by
            // position. Example: tapping row 2 sets the playlist index to 2 and asks the service
            // to play index 2.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

            intent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.TRACK_INDEX", position);
            startService(intent);

            // Clearing titleView makes updateTrackDisplay take the title from the service.
            titleView = null;

            // Without a binding, the display is refreshed from onServiceConnected instead.
            if (!serviceBound) {
                bindRequested = true;
                // The same play intent is used to bind. onServiceConnected then redraws the
                // display and may adopt the service's list.
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateTrackDisplay();
            }
        }
    }

    /**
     * The manager service gets the playlist shell through a static setter before it is started,
     * along with the ids of the four track arrays. The refresh animation runs until
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        // The EXPAND action goes to the same manager class as loads and saves, but is built on the
        // application context.
        Intent intent = new Intent("com.rentafen.fayrouz.fai_rouz.Audio629678.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio629678_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

        // Path, load mode, saved modes and owner class match the direct build in onCreate. The
        // tracks themselves are left out here, and the four array ids travel as extras instead.
        expander.path = "Audio629678/playlist_10";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = resolveShuffleMode();
        expander.repeatMode = resolveRepeatMode();
        expander.ownerClassName = getClass().getName();
        // The shell is set as the manager's current playlist before startService, because the
        // manager receives it through that static holder rather than through the intent.
        Audio629678_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio629678_track_files);
        intent.putExtra("com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio629678_track_titles);
        intent.putExtra("com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio629678_track_descriptions);
        intent.putExtra("com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio629678_track_types);
        // FILENAME is the same file loadPlaylist reads and savePlaylistToFile writes, and
        // SAVE_AFTER_EXPANDING is set to true.
        intent.putExtra("com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.FILENAME", "Audio629678_playlist.json");
        intent.putExtra("com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The animation is requested even before the menu exists; startRefreshAnimation then
        // defers it.
        startRefreshAnimation();
    }

    /**
     * Creates the adapter once and afterwards only swaps its playlist, then scrolls to the saved
     * list position. Pending auto play is also tried here.
     */
    private void refreshList() {
        // Returns quietly when the list view does not exist yet.
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            // This activity serves the adapter as context, track-click listener and context-menu
            // listener, and the rows use the audio629678 row layout.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio629678));
        } else {
            PlaylistAdapter ad = (PlaylistAdapter) recyclerView.getAdapter();

            if (ad != null) {
                ad.setPlaylist(playlist);
            }
        }

        // Scrolls to the row saved by the last saveListState, so a replaced list keeps its place.
        restoreListIndex();

        // Without a playlist or a bound service nothing is attempted here. onServiceConnected
        // makes the same attempt, so a pending auto play runs from whichever of the two arrives
        // second.
        if (playlist != null && audioService != null) {
            boolean samePlaylist;

            if (autoPlayTrack >= 0) {
                samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                // Plays only when the service is loaded, or paused on a different playlist.
                // samePlaylist is true when the service already holds this list.
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }

                // auto play track pre-empts auto play on start
                autoPlayTrack = -1;
            } else if (autoPlayOnStart) {
                samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            } else {
                // With nothing pending, the method returns before the reset below, and
                // autoPlayOnStart is already false.
                return;
            }

            // Cleared whether or not playback started, so auto play is attempted at most once from
            // here.
            autoPlayOnStart = false;
        }
    }

    /**
     * Shuffle and repeat modes are kept in this fixed-name file, while the list position uses the
     * activity's own getPreferences file.
     */
    private SharedPreferences getPrefs() {
        String prefsName = "com.rentafen.fayrouz.fai_rouz.AudioActivity";

        return (getSharedPreferences(prefsName, Context.MODE_PRIVATE));
    }

    /**
     * Defaults to SEQUENTIAL when nothing is stored. A stored name that is not a ShuffleMode
     * constant makes valueOf throw.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        SharedPreferences preferences = getPrefs();

        // Example: a stored PLAYLIST_MODE of SHUFFLE gives SHUFFLE, and no stored value gives
        // SEQUENTIAL.
        return (preferences != null ?
                Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE",
                        Playlist.ShuffleMode.SEQUENTIAL.name())) : null);
    }

    /**
     * The saved preference wins. getSavedShuffleMode returns null only when getPrefs does, so the
     * playlist, service and SEQUENTIAL fallbacks apply only then.
     */
    private Playlist.ShuffleMode resolveShuffleMode() {
        Playlist.ShuffleMode mode = getSavedShuffleMode();

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return (mode);
    }

    /**
     * Applies the mode to this playlist and to the service's, then updates the icon and stores the
     * mode. commit writes synchronously, so the mode is on disk before the toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String msg) {
        if (playlist != null) {
            playlist.shuffleMode = mode;

            // SHUFFLE reorders the list at once, while going back to SEQUENTIAL only changes the
            // mode field here.
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist;

        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }

        // A service without a playlist is left alone, and only the service's own list gets the
        // mode.
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // A service list that matches this one is not shuffled a second time.
                if (playlist == null || !servicePlaylist.matches(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }

        // The icon, the stored preference and the toast follow even without a playlist or service,
        // so the choice is remembered for the next build.
        updateShuffleIcon(mode);

        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                // The enum name is stored, and getSavedShuffleMode turns it back with valueOf.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * Defaults to OFF when nothing is stored. A stored name that is not a RepeatMode constant
     * makes valueOf throw.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences preferences = getPrefs();

        return (preferences != null ?
                Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE",
                        Playlist.RepeatMode.OFF.name())) : null);
    }

    /**
     * Same fallback order as resolveShuffleMode, ending with OFF.
     */
    private Playlist.RepeatMode resolveRepeatMode() {
        Playlist.RepeatMode mode = getSavedRepeatMode();

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return (mode);
    }

    /**
     * Applies the mode to the service and to this playlist, then updates the icon and stores the
     * mode synchronously.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
        // Unlike shuffle, repeat reaches the service through its setter rather than through its
        // playlist's field.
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
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    // hands the given playlist to the service, carrying over the service's current track if it is the same list
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Does nothing without a bound service or a new list.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                // Playlist.sync is a static call made once, before the lists are compared.
                Playlist.sync();

                // When the service already holds this activity's current playlist, the new list is
                // handed over without carrying a track index across.
                if (!servicePlaylist.matches(playlist)) {
                    // If the service holds a different list from the one being handed over, the
                    // service keeps its own list and nothing changes, not even the setPlaylist
                    // below.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // Example: the service's list is on index 4 and its item 4 is still the
                    // service's current item. The index 4 is then kept and applied below if the
                    // new list accepts it as valid.
                    int currentIndex = servicePlaylist.getCurrentIndex();

                    // A service index of -1, or one whose item no longer matches the item the
                    // service reports as current, is not trusted. The current item is then looked
                    // up in the new list, first as an item and then by its url.
                    if (currentIndex == -1 ||
                            !AudioItem.areSame(servicePlaylist.getItem(currentIndex),
                                    audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();

                        if (currentItem != null) {
                            currentIndex = newPlaylist.indexOf(currentItem);

                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOf(currentItem.url);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }

                    // An index that was not found (-1) or lies outside the new list is not
                    // applied, so the new list keeps its own current index.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }

                // The playback state is copied whenever the service had a list and the early
                // return was not taken, so the new list reports the same state as the service.
                newPlaylist.playerState = audioService.getState();
            }

            // This is also reached when the service had no playlist at all. trackIndex is reset to
            // 0 after every hand-over, as in playTrack and onClick.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Before the menu is built, refreshItem is null, so the start is deferred through
     * startProgressWhenReady, which onCreateOptionsMenu checks.
     */
    private void startRefreshAnimation() {
        startProgressWhenReady = true;

        if (refreshItem != null) {
            startProgressWhenReady = false;
            // A ProgressBar as the action view takes the refresh icon's place until
            // stopRefreshAnimation sets the action view back to null.
            MenuItemCompat.setActionView(refreshItem, new ProgressBar(this));
        }
    }

    /**
     * Clears the action view and the deferred start flag, so a later menu build does not bring the
     * animation back.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, null);
        }

        startProgressWhenReady = false;
    }

    /**
     * The playlist travels to the manager through a static setter, so it must be set before
     * startService.
     */
    private void savePlaylistToFile() {
        Intent intent = new Intent("com.rentafen.fayrouz.fai_rouz.Audio629678.PlaylistManager.action.SAVE", null,
                this, Audio629678_PlaylistManager.class);

        intent.putExtra("com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.FILENAME", "Audio629678_playlist.json");
        // The manager reads the list from this static holder. The LOADED and EXPANDED branches
        // also read back through getCurrentPlaylist.
        Audio629678_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Scrolls to the row saved under listIndex, or to row 0 when none is stored. The scroll is
     * skipped while the layout manager is missing.
     */
    private void restoreListIndex() {
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        int listIndex = 0;

        if (preferences != null) {
            listIndex = preferences.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Writes the first fully visible row to the activity's own preferences, plus the playlist's
     * player state name and current index when a playlist exists. Nothing is written without a
     * layout manager.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            // -1 means no row is fully visible, for example in an empty list, and it is stored as
            // 0.
            if (listIndex == -1) {
                listIndex = 0;
            }

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);

            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();

                if (editor != null) {
                    editor.putInt("listIndex", listIndex);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * R.id.recycler must be in the layout, because recyclerView is used unchecked elsewhere, for
     * example in playTrack.
     */
    private void setupRecyclerView() {
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // setHasFixedSize lets RecyclerView skip measuring itself again when adapter contents
        // change.
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
    }

    /**
     * The seek bar is looked up again on every call. Controls are enabled only while the service
     * plays this playlist; otherwise they reset to the no-track state.
     */
    private void updateTrackDisplay() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            boolean enable = (audioService != null && isPlayingPlaylist());

            if (enable) {
                seekBar.setEnabled(true);

                // Without a loaded track, the bar stays enabled at 0, and the times and title keep
                // whatever they showed.
                if (audioService.hasTrack()) {
                    int duration = audioService.getDuration();

                    seekBar.setMax(duration);

                    // The title is replaced only when nothing real is shown: no cached title view,
                    // no text yet, or the no_track placeholder. Clearing titleView, as playTrack
                    // does, forces the service's text in.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getCurrentPosition();
                    String time;

                    // -1 means no position, so progress and text read 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        time = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        time = "0:00";
                    }

                    setCurrentTime(time);
                    // Duration is read a second time for the label, and -1 again gives 0:00.
                    duration = audioService.getDuration();

                    if (duration != -1) {
                        time = TimeFormatter.format(duration);
                    } else {
                        time = "0:00";
                    }

                    setTotalTime(time);

                    if (audioService.isPlaying()) {
                        // progressUpdater reposts itself every 1000 ms for as long as the service
                        // keeps playing.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // A new listener replaces the old one on every call.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, since programmatic setProgress calls report
                        // fromUser as false.
                        if (fromUser && audioService != null) {
                            // Dragging while another playlist plays only moves the time label.
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }

                            String time = TimeFormatter.format(progress);

                            setCurrentTime(time);
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                // Whether play or pause is visible follows the service's own playing flag.
                updateControls(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updateControls(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlink();

                // Rows are redrawn because the service is not on this playlist. recyclerView is
                // used here without a null check.
                RecyclerView.Adapter ad = recyclerView.getAdapter();

                if (ad != null) {
                    ad.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * On connect, the activity and the service settle on one playlist. An empty service gets this
     * activity's list, and a service already on the same list hands over its own instance. Any
     * pending auto play then runs once.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // audioService is set first, because updateTrackDisplay and isPlayingPlaylist below
            // both read it.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            updateTrackDisplay();

            // A paused player on this playlist makes the current time blink.
            if (audioService != null && isPlayingPlaylist() &&
                    audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkController != null) {
                    blinkController.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // the service has no playlist yet, give it ours
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    // Adopting the service's instance keeps the index and state shown in the list
                    // in step with what is playing.
                    playlist = servicePlaylist;

                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);

                    PlaylistAdapter ad = (PlaylistAdapter) recyclerView.getAdapter();

                    if (ad != null) {
                        ad.setPlaylist(servicePlaylist);
                    }
                }

                // A specific AutoPlayTrack takes precedence over auto play on start. Either plays
                // only when the service is stopped, or paused on a different playlist, as in
                // refreshList. Both are cleared so neither repeats on a later connect.
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                boolean canAutoPlay = audioService.isStopped() ||
                        (audioService.isPaused() && !samePlaylist);

                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                } else if (autoPlayOnStart) {
                    if (canAutoPlay) {
                        playTrack(0);
                    }
                    autoPlayOnStart = false;
                }
            }

            // Both icons follow the resolved modes on every connect.
            Playlist.ShuffleMode shuffleMode = resolveShuffleMode();

            updateShuffleIcon(shuffleMode);

            Playlist.RepeatMode repeatMode = resolveRepeatMode();

            updateRepeatIcon(repeatMode);
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // audioService is kept and bindRequested stays true, so onStart does not bind again
            // before onStop. playTrack binds anew because it only checks serviceBound.
            serviceBound = false;
        }
    };
    /**
     * Set only when the cache binding connects. onStart binds the cache service while it is false,
     * and onStop unbinds only when it is true.
     */
    private boolean cacheBound;
    /**
     * Null until the cache binding connects. Download and delete fall back to start intents when
     * it is null. Cancel download, and the progress reset of a track that is not playing, do
     * nothing without it.
     */
    private AudioCacheService cacheService;
    /**
     * Track index from the AutoPlayTrack extra, -1 for none. refreshList or the playback
     * connection consumes it once, whichever runs with both a playlist and a bound service. It
     * takes precedence over autoPlayOnStart.
     */
    private int autoPlayTrack = -1;
    /**
     * Each tick flips the current time's visibility.
     */
    private BlinkController blinkController = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Stops reposting once the service is no longer playing, and updateTrackDisplay restarts it.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();

                    if (position != -1) {
                        seekBar.setProgress(position);

                        String time = TimeFormatter.format(position);

                        setCurrentTime(time);
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Example: title Song, artist A, album B and year 1970 give Song (A, B, 1970), and with only a
     * year, Song (1970). Streams append their url after a space, and without a title the url is
     * used alone. The result is always wrapped in the listening_to string.
     */
    private String buildNowPlaying(AudioItem currentItem) {
        String nowPlayingText = "";

        if (currentItem != null) {
            String title = currentItem.title;

            if (title != null && title.length() > 0) {
                String album, artist, year;
                boolean showAlbum, showArtist, showYear;

                artist = currentItem.artist;
                album = currentItem.album;
                year = currentItem.year;
                showArtist = (artist != null && artist.length() > 0);
                showAlbum = (album != null && album.length() > 0);
                showYear = (year != null && year.length() > 0);

                if (showArtist || showAlbum || showYear) {
                    title += " (";

                    if (showArtist) {
                        title += artist;

                        if (showAlbum) {
                            title += ", " + album;
                        }

                        if (showYear) {
                            title += ", " + year;
                        }
                    } else if (showAlbum) {
                        title += album;

                        if (showYear) {
                            title += ", " + year;
                        }
                    } else if (showYear) {
                        title += year;
                    }

                    title += ")";
                }

                nowPlayingText = title;

                // isRemote, not isLiveStream, decides whether the url is appended. Example: a
                // remote item titled Song with no tags gives Song, a space, then its url.
                if (currentItem.isRemote()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }

                    nowPlayingText += currentItem.url;
                }
            } else {
                // Without a title only the url is used, and an empty url leaves the text empty.
                String url = currentItem.url;

                if (url != null && url.length() > 0) {
                    nowPlayingText = currentItem.url;
                }
            }
        }

        return (getString(R.string.listening_to, nowPlayingText));
    }

    /**
     * Always yields audio_event.
     */
    private static String getEventKey() {
        return (("Audio").toLowerCase() + "_event");
    }

    /**
     * A color of -1 leaves the controls background as it is. textColor is passed on, where -1
     * again means theme colors.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        if (color != -1) {
            toolbarColor = color;

            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);

            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        applyColors(textColor);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return (false);
    }

    /**
     * Request code 50 is the one used by requestWriteSettings. If write-settings access was
     * granted, setAsSound resumes the saved request, and it may still ask for storage permission.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == 50) {
            if (canWriteSettings()) {
                // Both must still be set. A request cleared by a cancelled dialog is not resumed.
                if (pendingPermissionType != -1 && pendingTrackPosition != -1) {
                    setAsSound(pendingPermissionType, pendingTrackPosition);
                }
            } else {
                // forget the request
                pendingPermissionType = -1;
                pendingTrackPosition = -1;
            }
        }

        // Every result, including code 50, still reaches the superclass.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play hands this activity's playlist to the service and starts at the playlist's current
     * index, or at 0 without a playlist.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();

            if (id == R.id.play) {
                // Play does nothing until the playback binding has supplied audioService.
                if (audioService != null) {
                    // The service always gets this activity's playlist, even when it was playing
                    // another one.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    Intent intent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    int trackIndex;

                    // Example: with the playlist's current index at 3, playback starts at track 3.
                    trackIndex = (playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.TRACK_INDEX", trackIndex);
                    // PLAYER_TYPE 0 is the same value that onStart binds with and that the
                    // context-menu play intent carries.
                    intent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventKey();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                // Pause and stop are sent whether or not the service is on this playlist.
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // Prev and next drive the service only while it plays this playlist. Otherwise
                // they just move the playlist's current index and redraw the list, without
                // playing.
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(),
                            null, this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.previous();

                        RecyclerView.Adapter ad = recyclerView.getAdapter();

                        if (ad != null) {
                            ad.notifyDataSetChanged();
                        }
                    } else {
                        String msg = getString(R.string.error_no_playlist);

                        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);

                        RecyclerView.Adapter ad = recyclerView.getAdapter();

                        if (ad != null) {
                            ad.notifyDataSetChanged();
                        }
                    } else {
                        String msg = getString(R.string.error_no_playlist);

                        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE.
                Playlist.ShuffleMode shuffleMode = resolveShuffleMode();

                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    String msg = getString(R.string.audio_shuffle_is_on);

                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, msg);
                } else {
                    String msg = getString(R.string.audio_shuffle_is_off);

                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, msg);
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = resolveRepeatMode();

                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
                switch (repeatMode) {
                    case OFF: {
                        String msg = getString(R.string.repeating_current_song);

                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, msg);

                        break;
                    }
                    case ONE_TRACK: {
                        String msg = getString(R.string.repeating_all_songs);

                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, msg);

                        break;
                    }
                    case ALL_TRACKS: {
                        String msg = getString(R.string.repeat_is_off);

                        setRepeatMode(Playlist.RepeatMode.OFF, msg);

                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
        }
    }

    /**
     * Order matters here. The controls stub is inflated before the buttons are looked up. Saved
     * state is read before the playlist decision, because showingTrackInfo and the pending track
     * item decide whether the playlist is reloaded at once.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Intent intent;

        super.onCreate(savedInstanceState);

        // Must run before onStart, which registers all receivers through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio629678_activity_title);

        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);

        if (viewStub != null) {
            // The controls layout replaces the stub, so the findViewById calls below find the
            // control buttons inside it.
            viewStub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps the id from its own layout instead of taking the
            // stub's.
            viewStub.setInflatedId(View.NO_ID);

            View inflated = viewStub.inflate();

            if (inflated == null) {
                // no point having viewStub stick around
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

        ImageButton button;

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

        // The list must exist before any branch below calls refreshList.
        setupRecyclerView();

        if (appNameResId == -1) {
            appNameResId = AppInfo.getAppNameResId(this);
        }

        boolean restoreTrackInfo = false;

        // These keys must match those written in onSaveInstanceState, including the spelling
        // LastBad7Html.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A saved item makes restoreTrackInfo true, which forces the max-age-0 load below.
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

            if (pendingTrackItem != null) {
                restoreTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The title is put back at once, before the service binds.
            statusText = savedInstanceState.getString("StatusText");

            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        intent = getIntent();

        boolean fromNotification = false;

        // see if we received a request to auto play any specific track
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Auto play on start happens only for a fresh launch that does not come from a
        // notification. For example, after a rotation savedInstanceState is non-null and nothing
        // starts playing. An AutoPlayTrack extra of -1 means no specific track.
        autoPlayOnStart = (!(savedInstanceState != null || fromNotification));

        // While the manager is loading or expanding, no second load is started;
        // PlaylistManagerReceiver picks up the running one's broadcasts.
        if (!Audio629678_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio629678_track_types,
                    R.array.Audio629678_track_files);

            if (playlistExpandable) {
                // An expandable list needs the refresh action in the options menu.
                needRefreshAction = true;

                // When the track info dialog was showing or being fetched, the load uses a max age
                // of 0 instead of the daily limit.
                boolean forceExpand = (showingTrackInfo || restoreTrackInfo);

                if (!forceExpand) {
                    // 24 * 60 * 60 * 1000 = 86,400,000 ms.
                    long maxAge = (24 * 60 * 60 * 1000);    // 24 hours

                    loadPlaylist(maxAge);
                } else {
                    loadPlaylist(0);
                }
            } else {
                // A non-expandable playlist is built straight from the four resource arrays and
                // shown without going through the manager.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                Playlist playlist;

                expander.path = "Audio629678/playlist_10";
                // The returned expander replaces the local one and carries the four track arrays.
                expander = expander.withResources(this, R.array.Audio629678_track_files,
                        R.array.Audio629678_track_titles,
                        R.array.Audio629678_track_descriptions,
                        R.array.Audio629678_track_types);
                expander.loadMode = Playlist.LoadMode.AUTOMATIC;
                expander.shuffleMode = resolveShuffleMode();
                expander.repeatMode = resolveRepeatMode();
                expander.ownerClassName = getClass().getName();
                // The list is built here synchronously, so it is on screen before any broadcast or
                // binding arrives.
                playlist = expander.build();
                this.playlist = playlist;
                // audioService is still null in a new instance, so any auto play waits for the
                // playback connection.
                refreshList();
            }
        } else {
            // On recreation these flags came from the bundle, so only a fresh start recomputes
            // them.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable =
                        Playlist.isExpandable(this, R.array.Audio629678_track_types,
                                R.array.Audio629678_track_files);
            }

            if (Audio629678_PlaylistManager.isExpanding(this)) {
                // The menu may not exist yet, in which case the animation is deferred through
                // startProgressWhenReady.
                startRefreshAnimation();
            }
        }

        // Hardware volume keys then adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // onDelayedAdLoad repeats this same ad load.
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager systemService = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = systemService.getDefaultDisplay();

        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 asks applyColors to derive the colors from the toolbar theme.
        applyColors(-1);
    }

    /**
     * Dialog 2 shows track info, and dialog 3 is the progress shown while that info is fetched.
     * Closing dialog 2 clears showingTrackInfo, so it is no longer saved as showing.
     */
    @Override
    protected Dialog onCreateDialog(int dialogType) {
        Dialog dialog;

        switch (dialogType) {
            case 2: {
                LayoutInflater inflater;
                int layoutID = R.layout.audio_track_info;
                AlertDialog.Builder dialogBuilder;

                inflater = LayoutInflater.from(this);
                // The view is kept so that onPrepareDialog fills this same instance on each
                // showing and onSaveInstanceState can read its scroll offset.
                trackInfoView = inflater.inflate(layoutID, null);
                dialogBuilder = new AlertDialog.Builder(this);
                dialog = dialogBuilder.setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();

                break;
            }
            case 3: {
                ProgressDialog progressDialog;
                String text = getString(R.string.getting_track_info);

                // Indeterminate, because the fetch reports no progress.
                progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(text);
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // clean up - cancel task, free the item
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            // removeDialog discards the managed dialog, so the next showDialog(3)
                            // builds a new one through onCreateDialog.
                            removeDialog(3);
                        }
                    }
                });

                break;
            }
            default: {
                dialog = super.onCreateDialog(dialogType);

                break;
            }
        }

        return (dialog);
    }

    /**
     * For dialog 2, each row is filled from the trackInfo fields, and a row's heading, divider and
     * text are hidden together when its value is empty. Dialog 3 starts a fetch for
     * pendingTrackItem every time it is shown.
     */
    @Override
    protected void onPrepareDialog(int dialogType, Dialog dialog) {
        super.onPrepareDialog(dialogType, dialog);

        boolean showButton;

        if (dialogType == 2) {
            // When showingTrackInfo is false, for example after OK, the views keep their earlier
            // text.
            if (showingTrackInfo && trackInfoView != null) {
                TextView textview;

                textview = (TextView) trackInfoView.findViewById(R.id.title_text);

                if (textview != null) {
                    String itemTitle = trackInfoTitle;

                    // Only the title row is never hidden.
                    if (itemTitle == null || itemTitle.length() <= 0) {
                        itemTitle = getString(R.string.track_has_no_title);
                    }

                    textview.setText(itemTitle);
                }

                // The artist, album, year, Shoutcast and description rows all follow this pattern.
                // A non-empty value makes the heading, divider and text visible, and an empty one
                // sets all three to GONE.
                View title = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);

                textview = (TextView) trackInfoView.findViewById(R.id.artist_text);
                showButton = (trackInfoArtist != null && trackInfoArtist.length() > 0);

                if (showButton) {
                    if (title != null) {
                        title.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (textview != null) {
                        textview.setText(trackInfoArtist);
                        textview.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (title != null) {
                        title.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (textview != null) {
                        textview.setVisibility(View.GONE);
                    }
                }

                title = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);

                textview = (TextView) trackInfoView.findViewById(R.id.album_text);
                showButton = (trackInfoAlbum != null && trackInfoAlbum.length() > 0);

                if (showButton) {
                    if (title != null) {
                        title.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (textview != null) {
                        textview.setText(trackInfoAlbum);
                        textview.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (title != null) {
                        title.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (textview != null) {
                        textview.setVisibility(View.GONE);
                    }
                }

                title = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);

                textview = (TextView) trackInfoView.findViewById(R.id.year_text);
                showButton = (trackInfoYear != null && trackInfoYear.length() > 0);

                if (showButton) {
                    if (title != null) {
                        title.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (textview != null) {
                        textview.setText(trackInfoYear);
                        textview.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (title != null) {
                        title.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (textview != null) {
                        textview.setVisibility(View.GONE);
                    }
                }

                title = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);

                textview = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                showButton = (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0);

                if (showButton) {
                    if (title != null) {
                        title.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (textview != null) {
                        textview.setText(trackInfoShoutcast);
                        textview.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (title != null) {
                        title.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (textview != null) {
                        textview.setVisibility(View.GONE);
                    }
                }

                title = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);

                textview = (TextView) trackInfoView.findViewById(R.id.description_text);
                showButton = (trackInfoDescription != null && trackInfoDescription.length() > 0);

                if (showButton) {
                    if (title != null) {
                        title.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (textview != null) {
                        textview.setText(trackInfoDescription);
                        textview.setVisibility(View.VISIBLE);

                        // restore the scroll position once the view has been laid out
                        final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                        if (scroll != null) {
                            // Posting waits for layout, because a scroll made now would be clamped
                            // to the old content height.
                            scroll.post(new Runnable() {
                                @Override
                                public void run() {
                                    // trackInfoScrollY is read when the runnable runs, not when it
                                    // is posted.
                                    scroll.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (title != null) {
                        title.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (textview != null) {
                        textview.setVisibility(View.GONE);
                    }
                }
            }
        } else if (dialogType == 3) {
            AudioItem item = pendingTrackItem;

            if (item != null) {
                // Live streams are looked up by url with StreamInfoTask2 and reported through the
                // download listener. All other items go through a TrackInfo callback.
                if (item.type.isLiveStream()) {
                    // A live url equal to lastBadHtml is not fetched again, and the info is shown
                    // without stream metadata.
                    if (isNewUrl(item.url)) {
                        pendingTrackItem = item;

                        // The listener is bound to this activity and the item, and the task takes
                        // the url as its only argument.
                        Audio629678TrackDownloadListener trackInfoListener = new Audio629678TrackDownloadListener(this, item);
                        StreamInfoTask2 task = new StreamInfoTask2(trackInfoListener);

                        trackInfoTask = task;
                        task.execute(new String[]{item.url});
                    } else {
                        // ShoutcastMetadata.empty() is the exact reference setTrackInfo checks, so
                        // no Shoutcast block is built.
                        showTrackInfo(item, ShoutcastMetadata.empty());
                    }
                } else {
                    pendingTrackItem = item;

                    // Non-live items use a TrackInfo lookup instead: asset items through a file
                    // descriptor, and all others by url.
                    Audio629678TrackInfoLoadedCallback trackInfoListener = new Audio629678TrackInfoLoadedCallback(this, item);

                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(trackInfoListener);

                        trackInfoTask = task;

                        try {
                            AssetManager assetManager;
                            AssetFileDescriptor fd;
                            String filename;
                            String folder;
                            String path;

                            filename = item.url;
                            folder = playlist != null ? playlist.folder : null;

                            // Example: folder music and url a.mp3 open the asset music/a.mp3,
                            // while a null or empty folder opens a.mp3.
                            if (folder != null && !"".equals(folder)) {
                                path = folder + "/" + filename;
                            } else {
                                path = filename;
                            }

                            assetManager = getAssets();
                            // openFd throws IOException when the asset is missing or is stored
                            // compressed, and the catch below then shows the item's own fields.
                            fd = assetManager.openFd(path);

                            task.execute(new AssetFileDescriptor[]{fd});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;

                            if (handler != null) {
                                // The fallback is posted rather than run here, so dialog 2 is
                                // shown after this preparation has returned.
                                handler.post(new Audio629678ShowTrackInfoRunnable(this, item));
                            }
                        }
                    } else {
                        // Items that are neither live nor assets are fetched by url with
                        // StreamInfoTask.
                        StreamInfoTask task = new StreamInfoTask(trackInfoListener);

                        trackInfoTask = task;
                        task.execute(new String[]{item.url});
                    }
                }
            } else {
                if (handler != null) {
                    // A null pending item posts the error runnable instead of starting a fetch.
                    handler.post(new Audio629678TrackInfoErrorRunnable(this));
                }
            }
        }
    }

    /**
     * Refresh stays only when needRefreshAction is set. Otherwise refreshItem is cleared, so
     * animation calls do nothing.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionEnabled) {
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

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);

            // Starts an animation requested before the menu existed, for example from onCreate
            // while the manager is expanding.
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;

            menu.removeItem(R.id.refresh);
        }

        return (super.onCreateOptionsMenu(inflater, menu, false));
    }

    /**
     * Each entry's group id names the action, and its item id carries the list position;
     * onContextItemSelected decodes both. Nothing is added for an invalid position.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Track info is offered only when an item exists at this position.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Setting a ringtone is offered only on devices with a phone, matching the check in
            // saveAsSound.
            if (ringtoneMenuEnabled && hasPhone()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationMenuEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmMenuEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareMenuEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }

            if (item != null && item.isCacheable()) {
                // Download, cancel download and delete from cache are offered only for cacheable
                // items.
                menu.add(12, position, 0, R.string.audio_context_menu_download);
                menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                menu.add(19, position, 0, R.string.audio_context_menu_delete_from_cache);
            }
        }
    }

    /**
     * An item id of -1 carries no position and is passed to the superclass, as are unknown group
     * ids. Groups 1 to 3 set a sound, 4 shares, 6 shows track info, and 11 to 19 act on the cache
     * or the player.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean processed = false;
        boolean sendEvent = false;
        // The item id is the list position that onCreateTrackContextMenu stored.
        int id = item.getItemId();

        if (id == -1) {
            return (super.onContextItemSelected(item));
        }

        int groupId = item.getGroupId();

        switch (groupId) {
            case 1: {
                if (ringtoneMenuEnabled) {
                    // From API 23 on, setting a sound needs write-settings access. Below that,
                    // canWriteSettings is always true and setAsSound runs directly.
                    if (canWriteSettings()) {
                        setAsSound(1, id);
                    } else {
                        requestWriteSettings(1, id);
                    }
                }

                break;
            }
            case 2: {
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        setAsSound(2, id);
                    } else {
                        requestWriteSettings(2, id);
                    }
                }

                break;
            }
            case 3: {
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        setAsSound(3, id);
                    } else {
                        requestWriteSettings(3, id);
                    }
                }

                break;
            }
            case 4: {
                if (shareMenuEnabled) {
                    Intent intent = null;

                    if (playlist != null) {
                        AudioItem currentItem = playlist.getItem(id);

                        if (currentItem != null) {
                            String nowPlayingText = buildNowPlaying(currentItem);

                            if (nowPlayingText.length() == 0) {
                                String appName = AppInfo.getAppName(this, appNameResId);

                                nowPlayingText = getString(R.string.listening_to, appName);
                            }

                            // ACTION_SEND with text/plain hands the line to any app that accepts
                            // shared text.
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                        } else {
                            String msg = getString(R.string.error_could_not_get_selected_item);

                            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        String msg = getString(R.string.error_no_playlist);

                        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }

                break;
            }
            // Track info opens the progress dialog (id 3), and onPrepareDialog starts the fetch
            // for pendingTrackItem.
            case 6: {
                if (playlist != null) {
                    AudioItem track = playlist.getItem(id);

                    if (track != null) {
                        pendingTrackItem = track;
                        showDialog(3);
                    }
                }

                break;
            }
            case 11: {
                if (playlist != null) {
                    AudioItem track = playlist.getItem(id);

                    if (track != null && track.isCacheable() && !track.type.isLiveStream()) {
                        // Each PendingIntent gets its own request code from RequestCodes.next, so
                        // the two do not match each other or earlier ones.
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = track.title;
                        // The play intent names AudioService directly. It carries the track index,
                        // player type, playlist id and manager prefix, the title when present, and
                        // a pending load intent for this playlist file.
                        Intent playIntent = new Intent("com.rentafen.fayrouz.fai_rouz.audio.action.PLAY",
                                null, this, AudioService.class);

                        playIntent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.TRACK_INDEX", id);
                        playIntent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.PLAYER_TYPE", 0);

                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.PLAYLIST_ID", currentPlaylist.id);
                        }

                        playIntent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio629678_PlaylistManager.getPackagePrefix());

                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.TITLE", title);
                        }

                        Intent loadIntent = Audio629678_PlaylistManager.createLoadIntent(this,
                                "Audio629678_playlist.json");

                        playIntent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                        // The play intent goes to the cache download: directly to a bound cache
                        // service, or inside a DOWNLOAD start intent with AUTOPLAY set when none
                        // is bound.
                        PendingIntent pendingPlay = PendingIntent.getService(this, requestCode, playIntent, 0);

                        if (pendingPlay != null) {
                            if (cacheService != null) {
                                cacheService.download(track.url, false, true, pendingPlay);
                            } else {
                                Intent intent = new Intent("com.rentafen.fayrouz.fai_rouz.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);

                                intent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.FROM_URI", track.url);
                                intent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.AUTOPLAY", true);
                                intent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.AUTOPLAY_INTENT", pendingPlay);
                                startService(intent);
                            }

                            // sendEvent only triggers the analytics lookups after the switch.
                            sendEvent = true;
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }

                break;
            }
            case 12: {
                if (playlist != null) {
                    AudioItem track = playlist.getItem(id);

                    // Only cacheable, non-live tracks can be queued. Without a bound cache service
                    // the request goes through a DOWNLOAD start intent with AUTOPLAY false.
                    if (track != null && track.isCacheable() && !track.type.isLiveStream()) {
                        if (cacheService == null) {
                            Intent intent;

                            intent = new Intent("com.rentafen.fayrouz.fai_rouz.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.FROM_URI", track.url);
                            intent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.AUTOPLAY", false);
                            startService(intent);
                        } else {
                            cacheService.startDownload(track.url);
                        }
                    }
                }

                break;
            }
            case 13: {
                // Cancel needs a bound cache service and has no start-intent fallback.
                if (playlist != null && cacheService != null) {
                    AudioItem track = playlist.getItem(id);

                    if (track != null) {
                        cacheService.cancelDownload(track.url);
                    }
                }

                break;
            }
            // Both groups simply play the track at this position.
            case 14:
            case 15: {
                playTrack(id);

                sendEvent = true;
                break;
            }
            case 16: {
                // Pause and stop act only when the position is the active track of the playlist
                // the service is playing.
                if (audioService != null && playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);

                    Intent intent;

                    intent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }

                break;
            }
            case 17: {
                if (audioService != null && playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);

                    Intent intent;

                    intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }

                break;
            }
            case 18: {
                if (audioService != null && playlist != null) {
                    // For the playing track, the player seeks to 0 and the cached start position
                    // is reset. For any other track only the cached start position is reset, which
                    // needs a bound cache service. The list is redrawn only if one of these
                    // happened.
                    boolean isPlayingTrack = (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id));

                    if (isPlayingTrack) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);

                        if (cacheService != null) {
                            // getUrl(id) names the cache entry whose saved progress goes back to
                            // 0.
                            cacheService.setProgress(playlist.getUrl(id), 0);
                        }

                        processed = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUrl(id), 0);
                        processed = true;
                    }

                    if (processed) {
                        RecyclerView.Adapter ad = recyclerView.getAdapter();

                        if (ad != null) {
                            ad.notifyDataSetChanged();
                        }
                    }
                }

                break;
            }
            case 19: {
                if (playlist != null) {
                    AudioItem track = playlist.getItem(id);

                    if (track != null) {
                        if (cacheService == null) {
                            Intent intent;

                            // Mirrors the download case: without a bound cache service, a start
                            // intent with the DELETE action carries the url.
                            intent = new Intent("com.rentafen.fayrouz.fai_rouz.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.FROM_URI", track.url);
                            startService(intent);
                        } else {
                            cacheService.deleteFromCache(track.url);
                        }
                    }
                }

                break;
            }
            default: {
                return (super.onContextItemSelected(item));
            }
        }

        if (sendEvent) {
            getEventKey();
            getActivityTitleForAnalytics();
        }

        // Handled groups report true even when their checks let nothing happen, so the superclass
        // never sees them.
        return (true);
    }

    /**
     * Each time the menu is about to show, the shuffle and repeat sub-menu entries that match the
     * resolved modes are checked. A missing item or sub-menu is skipped.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;
        int id;

        MenuItem item = menu.findItem(R.id.shuffle_mode);
        SubMenu sub;
        MenuItem checkableItem;

        if (item != null) {
            sub = item.getSubMenu();

            if (sub != null) {
                shuffleMode = resolveShuffleMode();

                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    id = R.id.shuffle_mode_off;
                } else {
                    // Any mode other than SEQUENTIAL checks shuffle_mode_on.
                    id = R.id.shuffle_mode_on;
                }

                checkableItem = sub.findItem(id);

                if (checkableItem != null) {
                    checkableItem.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);

        if (item != null) {
            sub = item.getSubMenu();

            if (sub != null) {
                repeatMode = resolveRepeatMode();

                switch (repeatMode) {
                    case ONE_TRACK: {
                        id = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        id = R.id.repeat_mode_all;
                        break;
                    }
                    default: {
                        id = R.id.repeat_mode_off;
                        break;
                    }
                }

                checkableItem = sub.findItem(id);

                if (checkableItem != null) {
                    checkableItem.setChecked(true);
                }
            }
        }

        return (super.onPrepareOptionsMenu(menu));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        Playlist.RepeatMode repeatMode;
        Playlist.ShuffleMode shuffleMode;

        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                // This item only shows the no_current_track toast.
                String msg = getString(R.string.no_current_track);

                Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                result = true;

                break;
            }
            // The list position is saved first so restoreListIndex can scroll back to it once the
            // expanded list arrives.
            case R.id.refresh: {
                saveListState();
                expandPlaylist();

                getEventKey();
                getActivityTitleForAnalytics();

                result = true;
                break;
            }
            case R.id.repeat_mode_all: {
                // Repeat items need a playlist. Without one they return false, and the superclass
                // sees them.
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    result = true;
                } else {
                    result = false;
                }

                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    result = true;
                } else {
                    result = false;
                }

                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    result = true;
                } else {
                    result = false;
                }

                break;
            }
            // Prefers the service's title unless it is the no-track text, and appends stream urls
            // after a space. With no track in the service, the playlist's current item is used. An
            // empty result falls back to the app name.
            case R.id.share: {
                String nowPlayingText = "";

                if (audioService != null && audioService.hasTrack()) {
                    String title;

                    title = audioService.getNowPlayingText();

                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to, title);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();

                    if (currentItem != null && currentItem.isRemote()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText += " ";
                        }

                        nowPlayingText += currentItem.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlayingText = buildNowPlaying(playlist.getCurrentItem());
                }

                if (nowPlayingText.length() == 0) {
                    String appName = AppInfo.getAppName(this, appNameResId);

                    nowPlayingText = getString(R.string.listening_to, appName);
                }

                Intent intent;

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(intent);

                result = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                // Unlike the shuffle button, these menu items pass a null message, so no toast
                // appears.
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                result = false;

                break;
            }
            case R.id.shuffle_mode_on: {
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                result = false;

                break;
            }
            // Stop is sent without checking which playlist the service is on.
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent;

                    intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }

                result = true;
                break;
            }
            default: {
                result = false;
                break;
            }
        }

        // Shuffle items report false so the superclass also sees them, and repeat items without a
        // playlist do the same.
        return (result || super.onOptionsItemSelected(item));
    }

    /**
     * The list position is saved on every pause so restoreListIndex can return to it.
     */
    @Override
    public void onPause() {
        super.onPause();

        saveListState();
        retainingInstance = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any running fetch. This runs after onSaveInstanceState, so clearing the pending item
     * here does not affect what was saved.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackItem = null;
        // Only the field is cleared here; unbinding happens in onStop.
        audioService = null;

        super.onDestroy();
    }

    /**
     * Only expandable playlists are refreshed here. An EXPANDED status expands again, a SAVED one
     * loads the file with a 24-hour max age, and other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio629678_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAge = (24 * 60 * 60 * 1000);    // 24 hours

                loadPlaylist(maxAge);
            }
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is keeping an instance, and onPause sets it back to
        // false.
        retainingInstance = true;

        return (super.onRetainCustomNonConfigurationInstance());
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Everything written here is read back in onCreate under the same keys. The scroll offset is
     * saved only while the track info dialog is showing; otherwise onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Only a running track info fetch is saved. onCreate then reloads the playlist with a max
        // age of 0.
        if (pendingTrackItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View v = trackInfoView.findViewById(R.id.scrollview);

                if (v != null) {
                    // The live offset updates the field as well as the bundle.
                    trackInfoScrollY = v.getScrollY();
                    savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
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

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Binds to the player at most once per start. bindRequested blocks a second bind while the
     * first is pending, and onStop resets it. The three local receivers registered here are
     * unregistered in onStop.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        String action;
        Intent intent;

        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            action = "com.rentafen.fayrouz.fai_rouz.audio.action.START";
            intent = new Intent(action, null, this, AudioService.class);
            // PLAYER_TYPE 0 matches the play intents sent from onClick and the context menu.
            intent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.rentafen.fayrouz.fai_rouz.broadcast.STATE_CHANGED");

            intentFilter.addAction("com.rentafen.fayrouz.fai_rouz.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.rentafen.fayrouz.fai_rouz.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.rentafen.fayrouz.fai_rouz.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.rentafen.fayrouz.fai_rouz.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("com.rentafen.fayrouz.fai_rouz.SetRingtoneService.RINGTONE_SET");

            intentFilter.addAction("com.rentafen.fayrouz.fai_rouz.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.rentafen.fayrouz.fai_rouz.Audio629678.PlaylistManager.broadcast.PLAYLIST_LOADED");

            intentFilter.addAction(
                    "com.rentafen.fayrouz.fai_rouz.Audio629678.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.rentafen.fayrouz.fai_rouz.Audio629678.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction(
                    "com.rentafen.fayrouz.fai_rouz.Audio629678.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.rentafen.fayrouz.fai_rouz.Audio629678.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }
        if (!cacheBound) {
            // cacheBound only turns true once the connection arrives.
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (cacheReceiver == null) {
            IntentFilter cacheFilter = new IntentFilter("com.rentafen.fayrouz.fai_rouz.AudioCache.broadcast.STATUS_CHANGE");
            cacheFilter.addAction("com.rentafen.fayrouz.fai_rouz.AudioCache.broadcast.DOWNLOADED");
            cacheFilter.addAction("com.rentafen.fayrouz.fai_rouz.AudioCache.broadcast.DELETED");
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(cacheReceiver, cacheFilter);
        }

        // Also runs before the service connects. With no service yet, the controls show the
        // no-track state.
        updateTrackDisplay();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding it, then
     * releases what onStart took. The cached titleView and seekBar are dropped so the next start
     * looks them up again.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio629678_PlaylistManager.isSaving(this)) {
            savePlaylistToFile();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound) {
            unbindService(playbackConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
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

        // Also drops a deferred animation start, so a restart does not resume it.
        stopRefreshAnimation();
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
     */
    @Override
    public final void onTrackClick(int position) {
        if (position < 0) {
            return;
        }

        playTrack(position);

        getEventKey();
        getActivityTitleForAnalytics();
    }

    @Override
    protected boolean isDetailActivity() {
        return (false);
    }

    @Override
    protected boolean isParentReachable() {
        return (activityHelper.isReachable(this, "material"));
    }

    @Override
    protected boolean isToolbarEnabled() {
        return (true);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return (getString(R.string.Audio629678_activity_title));
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return ("Audio");
    }

    @Override
    public String[] getParentClassNamesArray() {
        String[] parentClassNames;

        parentClassNames = getResources().getStringArray(R.array.activity_000_classes);

        return (parentClassNames);
    }

    /**
     * audio_main must hold the views that onCreate looks up: the recycler, the music_controls stub
     * and contentAdLayout.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Request codes 1, 2 and 3 are the sound types passed by setAsSound, and the track comes from
     * pendingTrackPosition. A denied request is simply dropped.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // Example: a grant for request code 2 saves the track at pendingTrackPosition as the
        // notification sound.
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    saveAsSound(pendingTrackPosition, RingtoneManager.TYPE_RINGTONE);
                }

                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    saveAsSound(pendingTrackPosition, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    saveAsSound(pendingTrackPosition, RingtoneManager.TYPE_ALARM);
                }

                break;
            }
            default: {
                // Codes other than 1 to 3 go to the superclass, and the pending request is still
                // cleared below.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        // we are done, forget the request
        pendingPermissionType = -1;
        pendingTrackPosition = -1;
    }

    /**
     * Receives the set-ringtone result actions, and neither branch changes anything.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.rentafen.fayrouz.fai_rouz.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.rentafen.fayrouz.fai_rouz.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Handles the playlist manager's broadcasts. LOADED and EXPANDED install the new list,
     * NOT_LOADED falls back to an expansion, and an ERROR_EXPANDING status stops the refresh
     * animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.rentafen.fayrouz.fai_rouz.Audio629678.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // This is decided before playlist is replaced below. The service is re-attached
                // only when it has no list, or when it holds the same list as the one being
                // replaced.
                boolean attachToService = true;

                if (audioService == null ||
                        (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))) {
                    attachToService = false;
                }

                Playlist.RepeatMode repeatMode;
                Playlist.ShuffleMode shuffleMode;

                repeatMode = resolveRepeatMode();
                shuffleMode = resolveShuffleMode();

                // The manager hands the list over through the same static holder that
                // expandPlaylist and savePlaylistToFile fill.
                Playlist loadedPlaylist = Audio629678_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;

                    // Saved shuffle and repeat modes override whatever the loaded list carries, so
                    // the user's last choice survives a reload.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // syncServicePlaylist may set the new list's current index from the service
                    // before refreshList shows it.
                    syncServicePlaylist(playlist);
                    refreshList();

                    updateShuffleIcon(resolveShuffleMode());
                    updateRepeatIcon(resolveRepeatMode());

                    // Writes the freshly loaded list back through the manager, which receives it
                    // through a static setter.
                    savePlaylistToFile();

                    if (attachToService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    // Unlike the EXPANDED branch, a load also redraws the controls and may start
                    // the pause blink.
                    updateTrackDisplay();

                    if (audioService != null && isPlayingPlaylist() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkController != null) {
                            blinkController.start();
                        }
                    }
                }
            } else if ("com.rentafen.fayrouz.fai_rouz.Audio629678.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // A failed load falls back to a full expansion from the resource arrays, which
                // also starts the refresh animation.
                expandPlaylist();
            } else if ("com.rentafen.fayrouz.fai_rouz.Audio629678.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Same hand-over as PLAYLIST_LOADED, except the list is not written back and the
                // controls are not redrawn.
                boolean attachToService = true;

                if (audioService == null ||
                        (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))) {
                    attachToService = false;
                }

                Playlist.RepeatMode repeatMode;
                Playlist.ShuffleMode shuffleMode;

                repeatMode = resolveRepeatMode();
                shuffleMode = resolveShuffleMode();

                Playlist loadedPlaylist = Audio629678_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshList();

                    updateShuffleIcon(resolveShuffleMode());
                    updateRepeatIcon(resolveRepeatMode());

                    if (attachToService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // Stopped whether or not a list arrived, so the animation started by
                // expandPlaylist ends with this broadcast.
                stopRefreshAnimation();
            } else if ("com.rentafen.fayrouz.fai_rouz.Audio629678.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            } else if ("com.rentafen.fayrouz.fai_rouz.Audio629678.PlaylistManager.broadcast.ERROR".equals(action)) {
                String text = intent.getStringExtra("com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.STATUS");

                if (text != null) {
                    // valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(text);

                    switch (status) {
                        case ERROR_EXPANDING: {
                            stopRefreshAnimation();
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
     * Any cache status, download or delete broadcast just redraws the list, so recyclerView must
     * already exist.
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
     * Updates the controls from the player's local broadcasts. Every broadcast is ignored while
     * the service is not on this activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // only react to the service while it is playing our playlist
            if (!isPlayingPlaylist()) {
                return;
            }

            if ("com.rentafen.fayrouz.fai_rouz.broadcast.STATE_CHANGED".equals(action)) {
                String s = intent.getStringExtra("com.rentafen.fayrouz.fai_rouz.extra.STATE");

                intent.getIntExtra("com.rentafen.fayrouz.fai_rouz.extra.PLAYER_TYPE", 0);

                // s is the STATE extra. It must name an AudioService.PlaybackState constant, or
                // valueOf throws.
                switch (AudioService.PlaybackState.valueOf(s)) {
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        // Preparing shows pause straight away, before playback begins.
                        updateControls(true);
                        stopBlink();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                        break;
                    }
                    case Stopped: {
                        resetSeekBar();
                        updateControls(false);
                        stopBlink();

                        // A stopped player clears a real title but leaves the no-track text in
                        // place.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }

                        break;
                    }
                    case Playing: {
                        // Playing rebuilds the display, which also restarts the one-second
                        // progress loop.
                        updateTrackDisplay();
                        updateControls(true);
                        stopBlink();
                        break;
                    }
                    case Paused: {
                        // Paused shows play and starts blinking the current time.
                        updateControls(false);

                        if (blinkController != null) {
                            blinkController.start();
                        }

                        break;
                    }
                    default:
                        break;
                }

                // Every state change redraws the rows.
                RecyclerView.Adapter ad = recyclerView.getAdapter();

                if (ad != null) {
                    ad.notifyDataSetChanged();
                }
            } else if ("com.rentafen.fayrouz.fai_rouz.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing SEEK_POSITION extra counts as 0.
                    int position = intent.getIntExtra("com.rentafen.fayrouz.fai_rouz.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(position);

                    String time = TimeFormatter.format(position);

                    setCurrentTime(time);
                }
            } else if ("com.rentafen.fayrouz.fai_rouz.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText;

                nowPlayingText =
                        intent.getStringExtra("com.rentafen.fayrouz.fai_rouz.extra.NOW_PLAYING_TEXT");

                // While the player is stopped and a title is shown, incoming text is dropped and
                // the title is cleared. Null or empty text shows the no-track string.
                if (nowPlayingText != null && nowPlayingText.length() != 0) {
                    if (audioService != null &&
                            audioService.getState() == AudioService.PlaybackState.Stopped &&
                            statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                } else {
                    nowPlayingText = getString(R.string.no_track);
                }

                setTrackTitle(nowPlayingText);
            } else if ("com.rentafen.fayrouz.fai_rouz.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.rentafen.fayrouz.fai_rouz.broadcast.ERROR".equals(action)) {
                String text =
                        intent.getStringExtra("com.rentafen.fayrouz.fai_rouz.extra.ERROR_MESSAGE");

                if (text != null) {
                    // Error text replaces the title, and statusText along with it.
                    setTrackTitle(text);
                }
            }
        }
    }

    // brings the cache states of the playlist's tracks in line with the files and the player
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute. doInBackground reads the activity's playlist and services
         * from the worker thread without locking.
         */
        Audio629678 activity;

        /**
         * Runs one pass over the playlist on a worker thread. It returns a Boolean that tells
         * onPostExecute whether any cache entry changed.
         */
        @Override
        protected Object doInBackground(Object[] parameters) {
            Playlist playlist = activity.playlist;
            boolean changed = false;

            // Nothing changes without a playlist or a bound cache service. The result then stays
            // false and the list is not redrawn.
            if (playlist != null && activity.cacheService != null) {
                // Both checks are read once per pass, so a change during the loop is not seen
                // until the next pass.
                boolean online = NetworkUtils.isStorageAvailable();
                boolean wifi = NetworkUtils.isDownloadAllowed();

                // With a bound player, this pass also marks the current track's play state.
                // Without one, only kept and downloaded entries are reconciled.
                if (activity.audioService != null) {
                    boolean matchesCurrent = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the player is on another playlist, no track is treated as current.
                    // isCurrentTrack is only acted on together with matchesCurrent.
                    AudioItem currentItem = matchesCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = activity.playlist.size();

                    // isCancelled is checked on every iteration, so a cancel from onStop stops the
                    // loop between tracks.
                    for (int x = 0; x < trackCount && !isCancelled(); x++) {
                        AudioItem item = activity.playlist.getItem(x);

                        if (item != null) {
                            String name = item.url;
                            boolean isCurrentTrack = item.isSameTrack(currentItem);

                            if (activity.cacheService.contains(name)) {
                                CacheItem cachedItem = activity.cacheService.getItem(name);

                                // A kept entry stays kept only while the device is online and its
                                // file exists. Losing either one clears keep.
                                if (cachedItem.downloaded) {
                                    if (!(online && activity.cacheFileExists(cachedItem.fileName))) {
                                        // de-cache it if missing
                                        activity.cacheService.setDownloaded(name, false);
                                        changed = true;
                                    }
                                } else if (cachedItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (online && activity.cacheFileExists(cachedItem.fileName)) {
                                        activity.cacheService.setDownloaded(name, true);
                                    } else {
                                        activity.cacheService.setState(name, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }

                                CacheItem.CacheState cacheState = cachedItem.state;

                                // Queued downloads are re-queued only on Wi-Fi, and only for
                                // cacheable, non-live items.
                                if (wifi && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.cacheService.startDownload(item.url);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING ||
                                        cacheState == CacheItem.CacheState.STREAMING) &&
                                        (!matchesCurrent || !isCurrentTrack)) {
                                    activity.cacheService.setState(name, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current track's state follows the player: STREAMING or PLAYING
                            // while playing, and PAUSED while paused. In any other player state
                            // its entry is left alone.
                            if (matchesCurrent && isCurrentTrack) {
                                CacheItem.CacheState newCacheState;

                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newCacheState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newCacheState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }

                                    newCacheState = CacheItem.CacheState.PAUSED;
                                }

                                // This runs for every playing or paused current track, so changed
                                // is true whenever the player is active on this list.
                                activity.cacheService.setState(name, newCacheState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a player, the same kept and downloaded reconciliation runs, and
                    // continue skips the changed flag when nothing needed adjusting.
                    int trackCount = activity.playlist.size();

                    for (int x = 0; x < trackCount && !isCancelled(); x++) {
                        AudioItem item = activity.playlist.getItem(x);

                        if (item != null) {
                            String name = item.url;

                            if (activity.cacheService.contains(name)) {
                                CacheItem cachedItem = activity.cacheService.getItem(name);

                                if (cachedItem.downloaded) {
                                    if (online && activity.cacheFileExists(cachedItem.fileName)) {
                                        continue;
                                    }

                                    // de-cache it if missing
                                    activity.cacheService.setDownloaded(name, false);
                                } else {
                                    if (cachedItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }

                                    if (online && activity.cacheFileExists(cachedItem.fileName)) {
                                        activity.cacheService.setDownloaded(name, true);
                                    } else {
                                        activity.cacheService.setState(name, CacheItem.CacheState.NONE);
                                    }
                                }

                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }

            return (changed);
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object result) {
            // doInBackground always returns a Boolean, so this cast holds.
            Boolean changed = (Boolean) result;

            // Redraws only when the pass changed an entry and was not cancelled. onStop cancels
            // the task.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter ad = activity.recyclerView.getAdapter();

                if (ad != null) {
                    ad.notifyDataSetChanged();
                }
            }
        }
    }
}
