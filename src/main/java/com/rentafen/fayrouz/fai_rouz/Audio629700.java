/*
 * Runs the playlist screen for one audio collection: a scrolling track list, playback controls
 * with a seek bar, shuffle and repeat toggles, and a long-press menu per track. Playback is done
 * by AudioService and caching by AudioCacheService. The activity binds to both in onStart, unbinds
 * in onStop, and follows them through local broadcast receivers registered and removed at the same
 * points. The playlist is either built from resource arrays in onCreate or loaded and expanded by
 * Audio629700_PlaylistManager. That service receives and returns the playlist through a static
 * slot and answers with a broadcast. Shuffle and repeat modes live in shared preferences and are
 * copied onto the activity's playlist and the service's playlist whenever either one changes.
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
 * Serves as click listener for the control buttons and as the adapter's track-click and
 * context-menu listener, so every row tap and long press arrives here with the row's position as
 * the track index.
 */
public class Audio629700 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean enabled = true;
    /**
     * Static, so all instances share it; isParentReachable is its only user here and passes
     * "material" to it.
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();
    /**
     * Holds the last text given to setTrackTitle, even when the title view was not found. It
     * survives recreation through the saved bundle. It is compared with the no_track string to
     * decide whether an incoming title may replace what is shown.
     */
    private String statusText;
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    protected LinearLayoutManager layoutManager;
    /**
     * Stored by onToolbarSwatchReady and painted onto the controls bar; a swatch of -1 leaves this
     * unchanged.
     */
    private int swatchColor;
    protected RecyclerView recyclerView;
    /**
     * Playlist the adapter shows. It is null until a load, expand or resource build completes.
     * When the bound service already holds the same playlist it is replaced by that object, so
     * both sides share one current index and one order.
     */
    private Playlist playlist;
    private PlaylistLoader playlistTaskHandle;
    int appNameResId = -1;
    /**
     * Keep a ringtone, notification or alarm request alive across the permission dialogs, the
     * system permission prompt and the write-settings screen. The type is 1, 2 or 3, matching the
     * context-menu group, and the index is the track; -1 in either means nothing is pending. Every
     * outcome path resets both.
     */
    private int pendingSoundType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Checked by isNewUrl so a live stream's info is not fetched again for this URL. Saved and
     * restored through the bundle under its existing key.
     */
    volatile String lastBadUrl;
    private AudioService audioService;
    /**
     * serviceBinding is raised before bindService and serviceBound when the connection arrives.
     * Together they stop onStart from binding a second time while a bind is still in flight.
     * onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * autoPlayTrack comes from the launching intent's "AutoPlayTrack" extra, with -1 meaning none.
     * autoPlayPending is true only on a fresh launch that did not come from a notification.
     * Whichever of refreshPlaylistView or onServiceConnected first sees both a playlist and a
     * service consumes them.
     */
    private boolean autoPlayPending;
    private int autoPlayTrack = -1;
    private TextView totalTimeView;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * True when the playlist can be expanded, which keeps the refresh item in the options menu;
     * otherwise onCreateOptionsMenu removes it.
     */
    private boolean needRefreshAction;
    /**
     * Null before the menu is created or when the refresh item was removed; startRefreshAnimation
     * checks it to decide whether to show the spinner now or later.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when a refresh spinner is requested before the menu exists, so onCreateOptionsMenu can
     * start it once the item is found. Also kept across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * True while the track-info details dialog is meant to be visible. Cleared by its OK and
     * cancel handlers, saved in the bundle, and used in onCreate to choose the load age.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * Texts shown by details dialog 2, filled by showTrackInfo and restored across recreation so a
     * rotated dialog shows the same content.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the details dialog, captured in onSaveInstanceState and reapplied by
     * onPrepareDialog after layout.
     */
    int trackInfoScrollY;
    /**
     * trackInfoLoader is the running background fetch and trackInfoItem the track it is for. Both
     * are non-null only while dialog 3 is waiting. A saved trackInfoItem tells onCreate that a
     * fetch was in progress.
     */
    TrackInfoTask trackInfoLoader;
    AudioItem trackInfoItem;
    /**
     * Whether the resource track list needs expansion by the playlist manager. When true, the
     * playlist is saved on stop and reloaded or re-expanded on restart.
     */
    private boolean playlistExpandable;
    /**
     * Cancelled and cleared in onStop so a running sync stops between tracks.
     */
    private CacheSyncTask cacheTask;
    private LocalBroadcastManager broadcastManager;
    private AudioCacheServiceReceiver cacheReceiver;
    /**
     * Rotation of the default display read in onCreate; -1 when no display was returned.
     */
    private int displayRotation = -1;

    /**
     * Lower-cases the type name and adds a suffix, giving "audio_event".
     */
    private static String getEventKey() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps the RingtoneManager sound types to labels. Any other value, including 3, throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int i) {
        int resId;
        // TYPE_ALARM is tested first and the other two types go through the switch; both paths end
        // with a string resource id that getString resolves.
        if (i != RingtoneManager.TYPE_ALARM) {
            switch (i) {
                case RingtoneManager.TYPE_RINGTONE:
                    resId = R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    resId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(i)));
            }
        } else {
            resId = R.string.alarm_sound;
        }
        return getString(resId);
    }

    /**
     * i is the track index and i2 the RingtoneManager sound type. The checks run in order:
     * storage, playlist, valid item, not a live stream, ringtone only on a phone. Each failure
     * shows a long toast and stops.
     */
    private void startSetRingtone(int i, int i2) {
        if (isExternalStorageMounted()) {
            if (this.playlist != null) {
                AudioItem item;
                // An index outside the playlist gives a null item, which falls through to the
                // "could not get selected item" toast below instead of throwing.
                if (this.playlist.isValidIndex(i)) {
                    item = this.playlist.getItem(i);
                } else {
                    item = null;
                }
                if (item != null) {
                    // A live stream has no fixed file to install, so it is refused with a toast
                    // naming the sound type, for example the notification label.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(i2)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Only ringtones need telephony; notification and alarm sounds are still
                    // allowed on devices without a phone radio.
                    if (!isCellularPhone() && i2 == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // SetRingtoneService receives the item, the playlist's asset folder and the
                    // RingtoneManager type. Completion or failure comes back as the RINGTONE_SET
                    // or ERROR broadcast that SetRingtoneReceiver listens for.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.rentafen.fayrouz.fai_rouz.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.rentafen.fayrouz.fai_rouz.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("com.rentafen.fayrouz.fai_rouz.SetRingtoneService.RINGTONE_TYPE", i2);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(i2)), Toast.LENGTH_LONG).show();
    }

    @Override
    public void onTrackClick(int i) {
        // A negative position, such as the adapter reporting no position, is ignored so playTrack
        // never sees it.
        if (i >= 0) {
            playTrack(i);
            getEventKey();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Builds share text from title, artist, album and year. Title "Song" with artist "A" and year
     * "1970" but no album gives "Song (A, 1970)". A remote item then gets a space and its URL
     * appended. Without a title the URL alone is used; with neither the inner text is empty. The
     * result is always wrapped in the listening_to format string.
     */
    private String describeTrack(AudioItem audioItem) {
        String str = "";
        if (audioItem != null && audioItem.title != null && audioItem.title.length() > 0) {
            String str2 = audioItem.title;
            boolean hasArtist = audioItem.artist != null && audioItem.artist.length() > 0;
            boolean hasAlbum = audioItem.album != null && audioItem.album.length() > 0;
            boolean hasYear = audioItem.year != null && audioItem.year.length() > 0;
            // The parenthesis is opened only when at least one of artist, album or year is
            // non-empty, so a bare title stays unchanged.
            if (hasArtist || hasAlbum || hasYear) {
                str = str2 + " (";
                if (hasArtist) {
                    str2 = str + audioItem.artist;
                    if (hasAlbum) {
                        str2 = str2 + ", " + audioItem.album;
                    }
                    if (hasYear) {
                        str2 = str2 + ", " + audioItem.year;
                    }
                } else if (!hasAlbum) {
                    str2 = hasYear ? str + audioItem.year : str;
                } else {
                    str2 = str + audioItem.album;
                    if (hasYear) {
                        str2 = str2 + ", " + audioItem.year;
                    }
                }
                str2 = str2 + ")";
            }
            // str2 always holds the non-empty title at this point, so a remote item's URL is
            // always separated by a space.
            if (audioItem.isRemote()) {
                str = (str2.length() > 0 ? str2 + " " : str2) + audioItem.url;
            } else {
                str = str2;
            }
        } else if (audioItem != null && audioItem.url != null && audioItem.url.length() > 0) {
            str = audioItem.url;
        }
        return getString(R.string.listening_to, str);
    }

    /**
     * Stores an empty playlist shell with the current modes in the manager's static slot and only
     * then starts the EXPAND request. That request carries the resource arrays, the JSON file name
     * and a flag asking for a save afterwards. The manager answers with PLAYLIST_EXPANDED or
     * ERROR, and PlaylistManagerReceiver reads the result back from the same slot. The spinner
     * started here is stopped by that receiver.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.rentafen.fayrouz.fai_rouz.Audio629700.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio629700_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        // Uses the same id as the playlist built in onCreate, so isSamePlaylist still matches the
        // service's copy after an expand.
        playlistExpander.path = "Audio629700/playlist_31";
        playlistExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
        // Modes come from preferences first, so an expanded list keeps the user's shuffle and
        // repeat choice instead of any default in the resources.
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = getRepeatMode();
        playlistExpander.ownerClassName = getClass().getName();
        Audio629700_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        intent.putExtra("com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.FILES_RES_ID", R.array.Audio629700_track_files);
        intent.putExtra("com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio629700_track_titles);
        intent.putExtra("com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio629700_track_descriptions);
        intent.putExtra("com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio629700_track_types);
        intent.putExtra("com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.FILENAME", "Audio629700_playlist.json");
        intent.putExtra("com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on first call and later only swaps its playlist, then restores the saved
     * scroll position. If the service is connected it applies autoplay. An explicit autoPlayTrack
     * wins over the generic start-at-track-0 request. Play starts only when the service is
     * stopped, or paused on a different playlist, so ongoing playback and a pause on this same
     * list are left alone.
     */
    private void refreshPlaylistView() {
        if (this.recyclerView != null) {
            if (this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio629700));
            } else {
                PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
                if (playlistAdapter != null) {
                    playlistAdapter.setPlaylist(this.playlist);
                }
            }
            restoreListPosition();
            // Without a service nothing is consumed here; onServiceConnected applies the same
            // autoplay rules once binding finishes.
            if (this.playlist != null && this.audioService != null) {
                boolean sameList;
                if (this.autoPlayTrack >= 0) {
                    sameList = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                    if (this.audioService.isStopped() || (this.audioService.isPaused() && !sameList)) {
                        playTrack(this.autoPlayTrack);
                    }
                    this.autoPlayTrack = -1;
                } else if (!this.autoPlayPending) {
                    return;
                } else {
                    sameList = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                    if (this.audioService.isStopped() || (this.audioService.isPaused() && !sameList)) {
                        playTrack(0);
                    }
                }
                this.autoPlayPending = false;
            }
        }
    }

    /**
     * Uses a fixed file name rather than this class, so the PLAYLIST_MODE and REPEAT_MODE keys are
     * read by any code that opens the same name.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.rentafen.fayrouz.fai_rouz.AudioActivity", MODE_PRIVATE);
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Precedence is stored preference, then this playlist, then the service, then SEQUENTIAL.
     * loadShuffleMode returns SEQUENTIAL when nothing is stored, so the later sources are
     * consulted only when no preferences object is returned.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadShuffleMode();
        if (shuffleMode != null) {
            return shuffleMode;
        }
        if (this.playlist != null) {
            return this.playlist.shuffleMode;
        }
        if (this.audioService != null) {
            return this.audioService.getShuffleMode();
        }
        return Playlist.ShuffleMode.SEQUENTIAL;
    }

    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences audioPreferences = getAudioPreferences();
        if (audioPreferences != null) {
            // valueOf needs an exact constant name; a stored string that is not one throws
            // IllegalArgumentException.
            shuffleMode = Playlist.ShuffleMode.valueOf(audioPreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return shuffleMode;
    }

    /**
     * Applies the mode to this playlist, reshuffling it for SHUFFLE, and then to the service's
     * playlist. It updates the icon, commits the choice to preferences and shows the optional
     * toast. A null or empty message shows nothing, which is how menu selections stay silent.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String str) {
        Playlist servicePlaylist;
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // With no activity playlist the service list is always reshuffled. Otherwise it is
                // reshuffled only when its order differs from the one just produced, so a shared
                // playlist object is not shuffled twice.
                if (this.playlist != null ? !servicePlaylist.hasSameOrder(this.playlist) : true) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(shuffleMode);
        SharedPreferences audioPreferences = getAudioPreferences();
        if (audioPreferences != null) {
            SharedPreferences.Editor edit = audioPreferences.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so a getShuffleMode call right after this reads the
                // new value.
                edit.commit();
            }
        }
        if (str != null && str.length() > 0) {
            showToast(str);
        }
    }

    /**
     * SHUFFLE only re-tints the current drawable, while every other mode also resets the icon to
     * the default shuffle drawable in the inactive colour.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            switch (shuffleMode) {
                case SHUFFLE:
                    imageButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    return;
                default:
                    // Resources.getDrawable without a theme is the older overload; the tint
                    // applied next sets the visible colour anyway.
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
        }
    }

    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode loadRepeatMode = loadRepeatMode();
        if (loadRepeatMode != null) {
            return loadRepeatMode;
        }
        if (this.playlist != null) {
            return this.playlist.repeatMode;
        }
        if (this.audioService != null) {
            return this.audioService.getRepeatMode();
        }
        return Playlist.RepeatMode.OFF;
    }

    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences audioPreferences = getAudioPreferences();
        if (audioPreferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(audioPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return repeatMode;
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String str) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences audioPreferences = getAudioPreferences();
        if (audioPreferences != null) {
            SharedPreferences.Editor edit = audioPreferences.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (str != null && str.length() > 0) {
            showToast(str);
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one drawable. ALL_TRACKS and OFF both use the plain repeat
     * drawable and differ only in active versus inactive tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeatMode) {
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    return;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    return;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
        }
    }

    /**
     * Both icons are derived through the getters, so they reflect stored preferences even before a
     * playlist or service exists.
     */
    private void updateModeIndicators() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * Reads the per-activity preferences, not the shared audio file; with no saved value the list
     * scrolls to the top.
     */
    private void restoreListPosition() {
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int i = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(i);
            }
        }
    }

    /**
     * Saves the first fully visible row. findFirstCompletelyVisibleItemPosition gives -1 when no
     * row is fully visible, for example an empty list, and that is stored as 0. The playlist's
     * player state name and current index go into the same per-activity preferences. Nothing is
     * written when the layout manager is null.
     */
    private void saveListPosition() {
        if (this.layoutManager != null) {
            int findFirstCompletelyVisibleItemPosition = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (findFirstCompletelyVisibleItemPosition == -1) {
                findFirstCompletelyVisibleItemPosition = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor edit = preferences.edit();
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
     * True only when the service reference is set, this playlist exists and the service holds the
     * same playlist. Controls, seeking, prev/next routing and the service receiver all gate on it.
     */
    private boolean isPlayingCurrentPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    // Hands the given playlist to the service, keeping the service's current track selected when it is the same list
    private void syncServicePlaylist(Playlist newPlaylist) {
        // If the service already plays a different playlist it is left untouched.
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.sync();
                // When the service's list matches this one, only the player state is copied below.
                // Otherwise the current index is carried into newPlaylist. It takes the service's
                // index when that slot still holds the service's current item. If not, it searches
                // newPlaylist by item and then by URL. A service at index -1 playing URL X, with X
                // at position 5 in newPlaylist, makes newPlaylist's current index 5.
                if (!servicePlaylist.matches(this.playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOf(currentItem.url);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index not found, -1, leaves newPlaylist's own current index as it was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playerState = this.audioService.getState();
            }
            this.audioService.setPlaylist(newPlaylist);
            // Reset whenever a playlist is handed to the service, matching playTrack, the play
            // button and onServiceConnected.
            this.audioService.startIndex = 0;
        }
    }

    /**
     * Binds the cache service and the audio service with BIND_AUTO_CREATE and registers four local
     * receivers. It then draws the controls. Each receiver is created only when its field is null
     * and onStop nulls them again, so a start without a matching stop never registers twice.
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
            // Local broadcasts reach only this process; the three cache actions all lead to a list
            // redraw.
            broadcastManager.registerReceiver(cacheReceiver, cacheFilter);
        }
        // Read from preferences on each start.
        this.playerType = PodcastPreferences.getPlayerType(this);
        if (!(this.serviceBound || this.serviceBinding)) {
            // Raised before binding so a second onStart before onServiceConnected does not bind
            // again.
            this.serviceBinding = true;
            Intent intent = new Intent("com.rentafen.fayrouz.fai_rouz.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.PLAYER_TYPE", 0);
            // Binding creates the service if it is not running.
            bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (this.audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.rentafen.fayrouz.fai_rouz.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.rentafen.fayrouz.fai_rouz.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.rentafen.fayrouz.fai_rouz.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.rentafen.fayrouz.fai_rouz.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.rentafen.fayrouz.fai_rouz.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }
        if (this.ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.rentafen.fayrouz.fai_rouz.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.rentafen.fayrouz.fai_rouz.SetRingtoneService.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, intentFilter);
            }
        }
        if (this.playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.rentafen.fayrouz.fai_rouz.Audio629700.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.rentafen.fayrouz.fai_rouz.Audio629700.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.rentafen.fayrouz.fai_rouz.Audio629700.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.rentafen.fayrouz.fai_rouz.Audio629700.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.rentafen.fayrouz.fai_rouz.Audio629700.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistManagerReceiver, intentFilter);
            }
        }
        // At this point the service is usually not yet connected, so this draws the disabled,
        // no-track state; onServiceConnected calls it again with real data.
        updateControls();
    }

    /**
     * Tears down in this order: cache receiver and binding, an optional playlist save, the cache
     * sync task, the player binding, then the three player-side receivers. The save runs only for
     * expandable lists and only when the manager is not already saving or expanding, so two writes
     * of the same file are not started.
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
        if (this.playlistExpandable && !Audio629700_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }
        if (this.serviceBound) {
            unbindService(this.playerConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }
        if (this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        // Dropping the view references makes setTrackTitle and updateControls look the views up
        // again. A null title view also lets updateControls take the service's now-playing text on
        // the next start.
        this.trackTitleView = null;
        this.seekBar = null;
        // Clears both the spinner and the deferred-start flag, so a pending spinner request does
        // not survive into the next start.
        stopRefreshAnimation();
    }

    /**
     * Puts this playlist in the manager's static slot before starting the SAVE request for the
     * same JSON file that loadPlaylist reads. The PLAYLIST_SAVED answer is ignored by the
     * receiver.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.rentafen.fayrouz.fai_rouz.Audio629700.PlaylistManager.action.SAVE", null, this, Audio629700_PlaylistManager.class);
        intent.putExtra("com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.FILENAME", "Audio629700_playlist.json");
        Audio629700_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    /**
     * From API 23, changing system sounds needs the special write-settings access, which is
     * queried here; older versions always report true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Remembers the request and asks the user first. OK opens the system write-settings screen for
     * this package with request code 50, which onActivityResult matches. Cancel, back or tapping
     * outside clears the pending request.
     */
    private void requestWriteSettings(int i, int i2) {
        this.pendingSoundType = i;
        this.pendingTrackIndex = i2;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int whichButton) {
                switch (whichButton) {
                    // Any other button, and cancel, drop the pending request.
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.rentafen.fayrouz.fai_rouz"));
                        Audio629700.this.startActivityForResult(intent, 50);
                        return;
                    default:
                        Audio629700.this.pendingSoundType = -1;
                        Audio629700.this.pendingTrackIndex = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                Audio629700.this.pendingSoundType = -1;
                Audio629700.this.pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Reuses one Toast object, so a second message before the first disappears updates the same
     * toast instead of queuing another.
     */
    private void showToast(String str) {
        if (str != null && str.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(str);
                this.toast.show();
            }
        }
    }

    /**
     * Runs on the UI thread through seekBar.postDelayed and moves the seek bar and elapsed time
     * once per second. It reschedules itself only while the service reports playing, so the loop
     * ends on pause or stop. A position of -1 means none is known; the label then shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null && seekBar != null) {
                int position = audioService.getCurrentPosition();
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
    };

    /**
     * One listener handles both buttons and tells them apart by whichButton. The cancel listener
     * covers back and outside taps, which call neither button.
     */
    private void showPermissionDialog(String str, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this).setMessage(str).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Sets up the controls, wires the buttons and the list, and restores saved state. It reads the
     * autoplay extras, then either waits for a manager already at work or starts getting a
     * playlist. That means a saved-JSON load for expandable lists or a synchronous build from
     * resource arrays otherwise. It finishes with volume routing, the ad, the display rotation and
     * theme colours.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio629700_activity_title);
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated layout keeps its own id.
            viewStub.setInflatedId(View.NO_ID);
            View inflate = viewStub.inflate();
            if (inflate == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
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
        // The layout must contain the recycler; later code uses recyclerView without checking it.
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.appNameResId == -1) {
            this.appNameResId = AppInfo.getAppNameResId(this);
        }
        boolean fromNotification = false;
        boolean gettingTrackInfo;
        // A non-null bundle means the activity is being recreated, so dialog, title and refresh
        // state come from it instead of defaults.
        if (bundle != null) {
            gettingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = gettingTrackInfo;
            this.lastBadUrl = bundle.getString("LastBad7Html");
            this.trackInfoItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            // A saved trackInfoItem means a fetch was under way when the old instance went away,
            // and is treated like the details dialog being open.
            if (this.trackInfoItem != null) {
                gettingTrackInfo = true;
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
                setTrackTitle(this.statusText);
            }
            this.startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            gettingTrackInfo = false;
        }
        Intent intent = getIntent();
        if (intent != null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Only a fresh launch that did not come from a notification autoplays. A recreated
        // activity or a return from the notification does not restart playback.
        this.autoPlayPending = bundle == null && !fromNotification;
        // While the manager is already loading or expanding, no new request is sent; its broadcast
        // will deliver the result. On a fresh create the expandable flags are still computed, and
        // an expansion in progress gets the spinner.
        if (Audio629700_PlaylistManager.isLoadingOrExpanding(this)) {
            if (bundle == null) {
                boolean expandable = Playlist.isExpandable(this, R.array.Audio629700_track_types, R.array.Audio629700_track_files);
                this.playlistExpandable = expandable;
                this.needRefreshAction = expandable;
            }
            if (Audio629700_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        } else {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio629700_track_types, R.array.Audio629700_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // The maximum age is 0 when the details dialog is open or being fetched, and
                // otherwise 86400000 ms, which is 24 hours.
                long maxAge = 0;
                if (!(this.showingTrackInfo || gettingTrackInfo)) {
                    maxAge = 86400000;
                }
                loadPlaylist(maxAge);
            } else {
                // Non-expandable lists are built here on the UI thread from the four resource
                // arrays, with no manager round trip. The same path id is used as in
                // expandPlaylist.
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.path = "Audio629700/playlist_31";
                playlistExpander = playlistExpander.withResources(this, R.array.Audio629700_track_files, R.array.Audio629700_track_titles, R.array.Audio629700_track_descriptions, R.array.Audio629700_track_types);
                playlistExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
                playlistExpander.shuffleMode = getShuffleMode();
                playlistExpander.repeatMode = getRepeatMode();
                playlistExpander.ownerClassName = getClass().getName();
                this.playlist = playlistExpander.build();
                refreshPlaylistView();
            }
        }
        // Hardware volume keys change the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout linearLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, linearLayout);
        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.displayRotation = defaultDisplay.getRotation();
        }
        // -1 makes applyThemeColors resolve the colour from the toolbar theme;
        // onToolbarSwatchReady may repaint later with a real swatch.
        applyThemeColors(-1);
    }

    /**
     * Asks the manager to read the saved JSON no older than the given age. The reply is
     * PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which the receiver turns into an expansion.
     */
    private void loadPlaylist(long j) {
        Intent intent = new Intent("com.rentafen.fayrouz.fai_rouz.Audio629700.PlaylistManager.action.LOAD", null, this, Audio629700_PlaylistManager.class);
        intent.putExtra("com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.FILENAME", "Audio629700_playlist.json");
        intent.putExtra("com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.MAX_AGE_MILLISECS", j);
        startService(intent);
    }

    /**
     * Managed dialogs: id 2 is the details dialog and id 3 the indeterminate "getting track info"
     * progress. The inflated details view is kept in trackInfoView for onPrepareDialog and
     * onSaveInstanceState.
     */
    @Override
    protected Dialog onCreateDialog(int i) {
        switch (i) {
            case 2:
                LayoutInflater from = LayoutInflater.from(this);
                this.trackInfoView = from.inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int whichButton) {
                        // Clearing the flag on OK and on cancel stops a later recreation from
                        // reopening the dialog.
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                }).create();
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Cancelling the progress dialog stops the running fetch and drops the
                        // item so it is not saved. removeDialog discards the dialog so the next
                        // showDialog(3) creates a fresh one.
                        if (trackInfoLoader != null) {
                            trackInfoLoader.cancel(true);
                            trackInfoLoader = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(i);
        }
    }

    /**
     * Called before each showing. For id 2 it fills the details view from the trackInfo fields.
     * For id 3 it starts the fetch for trackInfoItem that will feed those fields.
     */
    @Override
    protected void onPrepareDialog(int i, Dialog dialog) {
        super.onPrepareDialog(i, dialog);
        if (i == 2) {
            // Only filled while showingTrackInfo is set; otherwise the dialog keeps whatever it
            // showed last.
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView textView;
                String string;
                View findViewById;
                View findViewById2;
                TextView textView2 = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (textView2 != null) {
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        string = this.trackInfoTitle;
                    } else {
                        // An empty title is replaced by a fixed "no title" string, unlike the
                        // other fields which hide instead.
                        string = getString(R.string.track_has_no_title);
                    }
                    textView2.setText(string);
                }
                findViewById = this.trackInfoView.findViewById(R.id.artist_heading);
                findViewById2 = this.trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                // Each optional field hides its heading, divider and text together when empty and
                // shows all three otherwise. The same pattern repeats for album, year, shoutcast
                // and description.
                if (this.trackInfoArtist == null || this.trackInfoArtist.length() <= 0) {
                    if (findViewById != null) {
                        findViewById.setVisibility(View.GONE);
                    }
                    if (findViewById2 != null) {
                        findViewById2.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if (findViewById != null) {
                        findViewById.setVisibility(View.VISIBLE);
                    }
                    if (findViewById2 != null) {
                        findViewById2.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                findViewById = this.trackInfoView.findViewById(R.id.album_heading);
                findViewById2 = this.trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum == null || this.trackInfoAlbum.length() <= 0) {
                    if (findViewById != null) {
                        findViewById.setVisibility(View.GONE);
                    }
                    if (findViewById2 != null) {
                        findViewById2.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if (findViewById != null) {
                        findViewById.setVisibility(View.VISIBLE);
                    }
                    if (findViewById2 != null) {
                        findViewById2.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                findViewById = this.trackInfoView.findViewById(R.id.year_heading);
                findViewById2 = this.trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear == null || this.trackInfoYear.length() <= 0) {
                    if (findViewById != null) {
                        findViewById.setVisibility(View.GONE);
                    }
                    if (findViewById2 != null) {
                        findViewById2.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if (findViewById != null) {
                        findViewById.setVisibility(View.VISIBLE);
                    }
                    if (findViewById2 != null) {
                        findViewById2.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                findViewById = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                findViewById2 = this.trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast == null || this.trackInfoShoutcast.length() <= 0) {
                    if (findViewById != null) {
                        findViewById.setVisibility(View.GONE);
                    }
                    if (findViewById2 != null) {
                        findViewById2.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if (findViewById != null) {
                        findViewById.setVisibility(View.VISIBLE);
                    }
                    if (findViewById2 != null) {
                        findViewById2.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                findViewById = this.trackInfoView.findViewById(R.id.description_heading);
                findViewById2 = this.trackInfoView.findViewById(R.id.description_line);
                TextView textView3 = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription == null || this.trackInfoDescription.length() <= 0) {
                    if (findViewById != null) {
                        findViewById.setVisibility(View.GONE);
                    }
                    if (findViewById2 != null) {
                        findViewById2.setVisibility(View.GONE);
                    }
                    if (textView3 != null) {
                        textView3.setVisibility(View.GONE);
                        return;
                    }
                    return;
                }
                if (findViewById != null) {
                    findViewById.setVisibility(View.VISIBLE);
                }
                if (findViewById2 != null) {
                    findViewById2.setVisibility(View.VISIBLE);
                }
                if (textView3 != null) {
                    textView3.setText(this.trackInfoDescription);
                    textView3.setVisibility(View.VISIBLE);
                    // The scroll is posted so it runs after the dialog's views are laid out. A
                    // restored scroll after rotation then lands on the same spot.
                    final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            }
        } else if (i == 3) {
            // Picks the fetch by item kind. A live stream uses StreamInfoTask2 unless its URL
            // equals lastBadUrl, in which case the details show at once with empty metadata. A
            // packaged asset uses AssetInfoTask on its file descriptor. Anything else uses
            // StreamInfoTask on the URL. The callback object created for each receives the result.
            final AudioItem audioItem = this.trackInfoItem;
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    if (isNewUrl(audioItem.url)) {
                        this.trackInfoItem = audioItem;
                        Audio629700TrackDownloadListener shoutcastListener = new Audio629700TrackDownloadListener(this, audioItem);
                        StreamInfoTask2 shoutcastInfoTask = new StreamInfoTask2(shoutcastListener);
                        this.trackInfoLoader = shoutcastInfoTask;
                        shoutcastInfoTask.execute(new String[]{audioItem.url});
                        return;
                    }
                    showTrackInfo(audioItem, ShoutcastMetadata.empty());
                    return;
                }
                this.trackInfoItem = audioItem;
                Audio629700TrackInfoLoadedCallback trackListener = new Audio629700TrackInfoLoadedCallback(this, audioItem);
                if (audioItem.isAsset()) {
                    AssetInfoTask assetInfoTask = new AssetInfoTask(trackListener);
                    this.trackInfoLoader = assetInfoTask;
                    try {
                        String uri = audioItem.url;
                        String folder = this.playlist != null ? this.playlist.folder : null;
                        // An asset path is the playlist folder joined with the item URL. Folder
                        // "music" with "a.mp3" gives "music/a.mp3"; a null or empty folder leaves
                        // "a.mp3".
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        this.trackInfoLoader = null;
                        this.trackInfoItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Audio629700ShowTrackInfoRunnable(this, audioItem));
                        }
                        return;
                    }
                }
                StreamInfoTask streamInfoTask = new StreamInfoTask(trackListener);
                this.trackInfoLoader = streamInfoTask;
                streamInfoTask.execute(new String[]{audioItem.url});
                return;
            }
            // With no item to fetch, for example after recreation lost it, an error runnable is
            // posted rather than leaving the progress dialog waiting.
            if (this.handler != null) {
                this.handler.post(new Audio629700TrackInfoErrorRunnable(this));
            }
        }
    }

    private boolean isCellularPhone() {
        // "phone" is Context.TELEPHONY_SERVICE. A missing TelephonyManager counts as cellular.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Share is forced onto the action bar with its icon when enabled and removed otherwise.
     * Refresh is kept only for expandable playlists, and a spinner requested before the menu
     * existed is started now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareMenuEnabled) {
            MenuItem findItem = menu.findItem(R.id.share);
            if (findItem != null) {
                findItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (findItem != null) {
                    findItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    findItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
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
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio629700_activity_title);
    }

    /**
     * Delegates to the shared helper with the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    /**
     * Writes the keys onCreate reads back. trackInfoItem is stored only while a fetch is running.
     * The details scroll is sampled from the live view only while the dialog shows; otherwise the
     * last known value is saved.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.trackInfoItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.trackInfoItem);
        }
        bundle.putString("LastBad7Html", this.lastBadUrl);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View findViewById = this.trackInfoView.findViewById(R.id.scrollview);
            if (findViewById != null) {
                this.trackInfoScrollY = findViewById.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * A swatch of -1 leaves the controls background alone. The second colour goes to
     * applyThemeColors, where -1 again means resolve from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int i, int i2) {
        if (i != -1) {
            this.swatchColor = i;
            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.swatchColor);
            }
        }
        applyThemeColors(i2);
    }

    /**
     * Only expandable playlists react, based on the manager's stored status. EXPANDED triggers a
     * fresh expansion and SAVED a reload of the JSON no older than 24 hours; any other status does
     * nothing here.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio629700_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * The scroll position and playlist state are saved on every pause so a restart or recreation
     * can restore them. retainingInstance goes back to false here.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        this.retainingInstance = false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    private boolean retainingInstance;

    /**
     * Raised while the framework collects retained state for a configuration change; the base
     * class still supplies the returned object.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Returns true for items handled here. Anything else, and the repeat items when there is no
     * playlist, falls through to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean z;
        switch (menuItem.getItemId()) {
            case R.id.goto_current_track:
                // Always shows the "no current track" toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                z = true;
                break;
            case R.id.refresh:
                // The scroll position is saved before expansion so refreshPlaylistView can return
                // to it when the new list arrives.
                saveListPosition();
                expandPlaylist();
                getEventKey();
                getActivityTitleForAnalytics();
                z = true;
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    z = true;
                    break;
                }
                z = false;
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    z = true;
                    break;
                }
                z = false;
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    z = true;
                    break;
                }
                z = false;
                break;
            case R.id.share:
                // Share text prefers the service's now-playing text, ignoring the no_track string,
                // and appends the URL of a remote current item. Playing "Song" from remote URL u
                // gives listening_to("Song") followed by " u". Without a service track it
                // describes this playlist's current item. Empty text falls back to listening_to
                // with the app name.
                String str = "";
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String nowPlaying = this.audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        str = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (str.length() > 0) {
                            str = str + " ";
                        }
                        str = str + currentItem.url;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    str = describeTrack(this.playlist.getCurrentItem());
                }
                String shareText = str.length() == 0 ? getString(R.string.listening_to, AppInfo.getAppName(this, this.appNameResId)) : str;
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                startActivity(intent);
                z = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                z = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                z = false;
                break;
            case R.id.stop:
                // Stop is sent as a start command carrying the service's stop action, so it works
                // through the intent rather than a method call.
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                z = true;
                break;
            default:
                z = false;
                break;
        }
        return z || super.onOptionsItemSelected(menuItem);
    }

    /**
     * Each time the menu opens, the radio items matching the stored shuffle and repeat modes are
     * checked. OFF is the default choice for repeat when the mode is neither of the other two.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem findItem = menu.findItem(R.id.shuffle_mode);
        if (findItem != null) {
            SubMenu subMenu = findItem.getSubMenu();
            if (subMenu != null) {
                int i;
                MenuItem findItem2;
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    i = R.id.shuffle_mode_off;
                } else {
                    i = R.id.shuffle_mode_on;
                }
                findItem2 = subMenu.findItem(i);
                if (findItem2 != null) {
                    findItem2.setChecked(true);
                }
            }
        }
        findItem = menu.findItem(R.id.repeat_mode);
        if (findItem != null) {
            SubMenu subMenu2 = findItem.getSubMenu();
            if (subMenu2 != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int i2 = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        i2 = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        i2 = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                findItem = subMenu2.findItem(i2);
                if (findItem != null) {
                    findItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * With the refresh item present, its action view becomes a ProgressBar at once. Otherwise the
     * request is remembered in startProgressWhenReady for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.setActionView(this.refreshMenuItem, new ProgressBar(this));
            this.startProgressWhenReady = false;
            return;
        }
        this.startProgressWhenReady = true;
    }

    /**
     * Restores the normal refresh icon and drops any deferred request; calling it with no menu
     * item only clears the flag.
     */
    void stopRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.setActionView(this.refreshMenuItem, null);
        }
        this.startProgressWhenReady = false;
    }

    /**
     * Re-finds the seek bar and draws either the live state of the service or the disabled
     * no-track state. The live path is used only when the service plays this playlist. There the
     * seek range is the duration and the time labels and play/pause come from the service. The
     * progress loop starts if playing, and a user seek listener is installed.
     */
    private void updateControls() {
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && isPlayingCurrentPlaylist()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.hasTrack()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The service's now-playing text replaces the title only when the title view
                    // was just reset, no status exists or the no_track string shows. Text set by
                    // broadcasts is not overwritten.
                    if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(this.audioService.getNowPlayingText());
                    }
                    int position = this.audioService.getCurrentPosition();
                    String time;
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        time = TimeFormatter.format(position);
                    } else {
                        this.seekBar.setProgress(0);
                        time = "0:00";
                    }
                    setCurrentTime(time);
                    int duration = this.audioService.getDuration();
                    // A duration of -1 shows 0:00 as the total.
                    setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                // A new listener replaces any earlier one. The playlist check is repeated at drag
                // time because the service may have switched lists since. The label follows the
                // thumb even when no seek is sent.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(this.audioService.isPlaying());
                return;
            }
            // Disabled state: everything reset to zero, the play button shown, the title set to
            // no_track, blinking stopped and rows redrawn so no row shows as active.
            this.seekBar.setEnabled(false);
            this.seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();
            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Marks the track current in this playlist and hands the whole playlist to the service with
     * autoplay off, then starts the play action for index i. Starting, not only binding, keeps
     * playback running after the activity unbinds. Nothing is sent when the adapter has no item at
     * i or the service is not connected.
     */
    private void playTrack(int i) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(i);
        }
        PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem audioItem = playlistAdapter != null ? (AudioItem) playlistAdapter.getItem(i) : null;
        if (audioItem != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startIndex = 0;
            this.audioService.setAutoPlay(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.TRACK_INDEX", i);
            startService(intent);
            // Clearing the title view lets updateControls take the service's new now-playing text.
            this.trackTitleView = null;
            if (this.serviceBound) {
                updateControls();
                return;
            }
            // When the service reference exists but the binding flag was lost, it is bound again
            // with the same intent.
            this.serviceBinding = true;
            bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * The pause button shows only when playing is reported and the service plays this playlist;
     * otherwise the play button shows. Exactly one of the two is visible when both exist.
     */
    private void updatePlayPauseButtons(boolean z) {
        boolean z2 = false;
        if (z && isPlayingCurrentPlaylist()) {
            z2 = true;
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (z2) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (z2) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void startBlinking() {
        if (this.blinker != null) {
            this.blinker.start();
        }
    }

    /**
     * Needs the time view as well as the blinker, and leaves the label visible so it does not stay
     * hidden on an off phase.
     */
    private void stopBlinking() {
        if (this.blinker != null && this.currentTimeView != null) {
            this.blinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void resetSeekBar() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * This and the next two setters look their view up lazily and tolerate a layout without it.
     * setTrackTitle still records statusText so the text is saved.
     */
    private void setCurrentTime(String str) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(str);
        }
    }

    private void setTotalTime(String str) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(str);
        }
    }

    private void setTrackTitle(String str) {
        this.statusText = str;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(str);
        }
    }

    /**
     * A null URL is never new, so a live stream without a URL goes straight to empty metadata in
     * onPrepareDialog.
     */
    private boolean isNewUrl(String str) {
        return str != null && !str.equals(this.lastBadUrl);
    }

    /**
     * Turns a cache file name into a path through the cache service and checks that the file
     * exists. It is false when the service is unbound or the name is null or empty. CacheSyncTask
     * calls it from its background thread.
     */
    private boolean isCachedFilePresent(String str) {
        return this.cacheService != null && str != null && str.length() > 0 && new File(this.cacheService.getCachePath(str)).exists();
    }

    /**
     * Clears the fetch state at once and posts the rest to the activity's handler, so it can be
     * called from a background thread. The posted work removes the progress dialog, fills the
     * details fields and opens dialog 2. Artist, album and year are emptied here, so those rows
     * hide.
     */
    void showTrackInfo(final AudioItem audioItem, final ShoutcastMetadata shoutcastMetadata) {
        this.trackInfoLoader = null;
        this.trackInfoItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    String str = "";
                    // Real metadata extends the title with the current song after a blank line. It
                    // also builds five lines: online or offline (status other than 0 is online),
                    // current and unique listeners, peak, maximum and bitrate. Empty or missing
                    // metadata leaves the item title and no stream section.
                    if (!(shoutcastMetadata == null || shoutcastMetadata == ShoutcastMetadata.empty())) {
                        String property = System.getProperty("line.separator");
                        trackInfoTitle = shoutcastMetadata.getSongTitle().length() > 0 ? audioItem.title + property + property + shoutcastMetadata.getSongTitle() : audioItem.title;
                        StringBuilder stringBuilder = new StringBuilder();
                        stringBuilder.append(getString(shoutcastMetadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline));
                        stringBuilder.append(property);
                        stringBuilder.append(getString(R.string.metadata_current_listeners, shoutcastMetadata.currentListeners, shoutcastMetadata.uniqueListeners));
                        stringBuilder.append(property);
                        stringBuilder.append(getString(R.string.metadata_peak_listeners, shoutcastMetadata.peakListeners));
                        stringBuilder.append(property);
                        stringBuilder.append(getString(R.string.metadata_max_listeners, shoutcastMetadata.maxListeners));
                        stringBuilder.append(property);
                        stringBuilder.append(getString(R.string.metadata_bitrate, shoutcastMetadata.bitrate));
                        str = stringBuilder.toString();
                    } else {
                        trackInfoTitle = audioItem.title;
                    }
                    trackInfoShoutcast = str;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewUrl(audioItem.url);
                }
            });
        }
    }

    /**
     * Sets activeColor from the given colour or, for -1, from the primary colour of the toolbar
     * theme style. If that attribute does not resolve, the previous activeColor stays.
     * inactiveColor is derived from it through the same theme. Play, pause, prev, next and the
     * time and title texts take the active colour. Shuffle and repeat start inactive until
     * updateModeIndicators tints them by mode.
     */
    private void applyThemeColors(int i) {
        if (i == -1) {
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                i = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeStyle(this, themeId));
                this.activeColor = i;
            }
        } else {
            this.activeColor = i;
        }
        this.inactiveColor = this.activeColor;
        int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            this.inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemeStyle(this, themeId), this.activeColor);
        }
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.activeColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.activeColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(this.activeColor);
        }
    }

    /**
     * Builds the long-press menu for track i, using the group id as the action and the item id as
     * the track index. Group 6 is track info, 1 ringtone (only on phones), 2 notification, 3 alarm
     * and 4 share. 12, 13 and 19 are download, cancel download and delete from cache, offered only
     * for cacheable items. An invalid index adds nothing.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu contextMenu, int i) {
        if (this.playlist != null && this.playlist.isValidIndex(i)) {
            AudioItem item = this.playlist.getItem(i);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(6, i, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.ringtoneEnabled && isCellularPhone()) {
                contextMenu.add(1, i, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationEnabled) {
                contextMenu.add(2, i, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmEnabled) {
                contextMenu.add(3, i, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareEnabled) {
                contextMenu.add(4, i, 0, R.string.audio_context_menu_share);
            }
            if (item != null && item.isCacheable()) {
                contextMenu.add(12, i, 0, R.string.audio_context_menu_download);
                contextMenu.add(13, i, 0, R.string.audio_context_menu_cancel_download);
                contextMenu.add(19, i, 0, R.string.audio_context_menu_delete_from_cache);
            }
        }
    }

    /**
     * Dispatches on the group id and uses the item id as the track index; -1 goes to the base
     * class. Group 6 stores the item and opens progress dialog 3, whose onPrepareDialog starts the
     * fetch. Groups 1 to 3 first check write-settings access and either apply the sound or ask for
     * access. Every group handled here returns true even when its preconditions fail.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        if (itemId != -1) {
            int groupId = menuItem.getGroupId();
            if (groupId != 6) {
                switch (groupId) {
                    case 1:
                        if (this.ringtoneEnabled) {
                            if (canWriteSettings()) {
                                applyTrackSound(1, itemId);
                                break;
                            }
                            requestWriteSettings(1, itemId);
                        }
                        break;
                    case 2:
                        if (this.notificationEnabled) {
                            if (canWriteSettings()) {
                                applyTrackSound(2, itemId);
                                break;
                            }
                            requestWriteSettings(2, itemId);
                        }
                        break;
                    case 3:
                        if (this.alarmEnabled) {
                            if (canWriteSettings()) {
                                applyTrackSound(3, itemId);
                                break;
                            }
                            requestWriteSettings(3, itemId);
                        }
                        break;
                    case 4:
                        if (this.shareEnabled) {
                            Intent intent = null;
                            if (this.playlist != null) {
                                AudioItem item = this.playlist.getItem(itemId);
                                if (item != null) {
                                    String describeTrack = describeTrack(item);
                                    // describeTrack always wraps its text in listening_to, so the
                                    // app-name fallback applies only if that result is empty.
                                    String shareText = describeTrack.length() == 0
                                            ? getString(R.string.listening_to, AppInfo.getAppName(this, this.appNameResId))
                                            : describeTrack;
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
                                startActivity(intent);
                            }
                        }
                        break;
                    // Downloads a cacheable, non-live track and plays it when done. The cache
                    // service is given a PendingIntent for the play action carrying the track
                    // index, playlist id, manager prefix and title. A nested PendingIntent lets
                    // the playlist be reloaded first. Distinct RequestCodes values keep these
                    // PendingIntents from being merged with earlier ones whose intents differ only
                    // in extras. Without a bound cache service the request goes by startService.
                    case 11:
                        if (this.playlist != null) {
                            AudioItem item = this.playlist.getItem(itemId);
                            if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
                                int requestCode = RequestCodes.next();
                                Playlist currentPlaylist = this.playlist;
                                String title = item.title;
                                Intent playIntent = new Intent("com.rentafen.fayrouz.fai_rouz.audio.action.PLAY", null, this, AudioService.class);
                                playIntent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.TRACK_INDEX", itemId);
                                playIntent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.PLAYER_TYPE", 0);
                                if (currentPlaylist != null) {
                                    playIntent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.PLAYLIST_ID", currentPlaylist.id);
                                }
                                playIntent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.PLAYLIST_MANAGER_PREFIX", Audio629700_PlaylistManager.getActionPrefix());
                                if (title != null && !title.isEmpty()) {
                                    playIntent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.TITLE", title);
                                }
                                Intent loadIntent = Audio629700_PlaylistManager.createLoadIntent(this, "Audio629700_playlist.json");
                                playIntent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                                PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
                                if (service != null) {
                                    if (this.cacheService != null) {
                                        this.cacheService.download(item.url, false, true, service);
                                    } else {
                                        Intent downloadIntent = new Intent("com.rentafen.fayrouz.fai_rouz.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.FROM_URI", item.url);
                                        downloadIntent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.AUTOPLAY", true);
                                        downloadIntent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.AUTOPLAY_INTENT", service);
                                        startService(downloadIntent);
                                    }
                                    getEventKey();
                                    getActivityTitleForAnalytics();
                                    break;
                                }
                                // A null PendingIntent aborts the download and shows the "unable
                                // to start audio service" toast.
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                        break;
                    case 12:
                        if (this.playlist != null) {
                            AudioItem item = this.playlist.getItem(itemId);
                            if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
                                // Without a bound cache service the download is requested by
                                // intent, with autoplay off, instead of a direct call.
                                if (this.cacheService == null) {
                                    Intent downloadIntent = new Intent("com.rentafen.fayrouz.fai_rouz.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.FROM_URI", item.url);
                                    downloadIntent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.AUTOPLAY", false);
                                    startService(downloadIntent);
                                    break;
                                }
                                this.cacheService.startDownload(item.url);
                            }
                        }
                        break;
                    case 13:
                        // Cancelling needs the bound cache service; there is no intent fallback.
                        if (this.playlist != null && this.cacheService != null) {
                            AudioItem item = this.playlist.getItem(itemId);
                            if (item != null) {
                                this.cacheService.cancelDownload(item.url);
                            }
                        }
                        break;
                    case 14:
                    case 15:
                        playTrack(itemId);
                        getEventKey();
                        getActivityTitleForAnalytics();
                        break;
                    // Pause and stop apply only when this track is the current one of the playlist
                    // the service is playing; otherwise they do nothing.
                    case 16:
                        if (this.audioService != null && this.playlist != null
                                && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                            this.audioService.startIndex = 0;
                            this.audioService.setAutoPlay(false);
                            startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                        }
                        break;
                    case 17:
                        if (this.audioService != null && this.playlist != null
                                && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                            this.audioService.startIndex = 0;
                            this.audioService.setAutoPlay(false);
                            startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                        }
                        break;
                    // Rewinds the current track to 0 when it is playing from this list. In either
                    // case the stored cache progress for its URL is reset when the cache service
                    // is bound. Rows are redrawn only when something changed.
                    case 18:
                        if (this.audioService != null && this.playlist != null) {
                            boolean changed = false;
                            if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                                this.audioService.startIndex = 0;
                                this.audioService.setAutoPlay(false);
                                this.audioService.seekTo(0);
                                if (this.cacheService != null) {
                                    this.cacheService.setProgress(this.playlist.getUrl(itemId), 0);
                                }
                                changed = true;
                            } else if (this.cacheService != null) {
                                this.cacheService.setProgress(this.playlist.getUrl(itemId), 0);
                                changed = true;
                            }
                            if (changed) {
                                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                        break;
                    // Deletion goes to the bound cache service, or by intent when it is not bound.
                    case 19:
                        if (this.playlist != null) {
                            AudioItem item = this.playlist.getItem(itemId);
                            if (item != null) {
                                if (this.cacheService == null) {
                                    Intent deleteIntent = new Intent("com.rentafen.fayrouz.fai_rouz.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                    deleteIntent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.FROM_URI", item.url);
                                    startService(deleteIntent);
                                    break;
                                }
                                this.cacheService.deleteFromCache(item.url);
                            }
                        }
                        break;
                    default:
                        return super.onContextItemSelected(menuItem);
                }
            } else if (this.playlist != null) {
                AudioItem item = this.playlist.getItem(itemId);
                if (item != null) {
                    this.trackInfoItem = item;
                    showDialog(3);
                }
            }
            return true;
        }
        return super.onContextItemSelected(menuItem);
    }

    /**
     * Maps group 1, 2 or 3 to the RingtoneManager ringtone, notification or alarm type after
     * making sure external storage can be written. Without permission it shows a rationale dialog
     * or requests directly. The group number is the request code, which onRequestPermissionsResult
     * dispatches on. With permission it starts the change and clears the pending request; other
     * values do nothing.
     */
    private void applyTrackSound(int i, int i2) {
        this.pendingSoundType = i;
        this.pendingTrackIndex = i2;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int whichButton) {
                        switch (whichButton) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingSoundType still equals i here because it was stored at
                                // the top of this method.
                                ActivityCompat.requestPermissions(Audio629700.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingSoundType);
                                return;
                            default:
                                Audio629700.this.pendingSoundType = -1;
                                Audio629700.this.pendingTrackIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio629700.this.pendingSoundType = -1;
                        Audio629700.this.pendingTrackIndex = -1;
                    }
                });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, i);
            return;
        }
        switch (i) {
            case 1:
                startSetRingtone(i2, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                startSetRingtone(i2, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                startSetRingtone(i2, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        this.pendingSoundType = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Request codes 1 to 3 come from applyTrackSound and resume the matching sound type for the
     * pending track once storage access is granted; other codes go to the base class. The pending
     * request is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // An empty array, as after an interrupted request, counts as denied.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.pendingSoundType = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Code 50 is the write-settings screen opened by requestWriteSettings. If access is now
     * granted, the pending request is replayed through applyTrackSound, which may still ask for
     * storage permission; if not, it is dropped. Every result also reaches the base class.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (!(this.pendingSoundType == -1 || this.pendingTrackIndex == -1)) {
                    applyTrackSound(this.pendingSoundType, this.pendingTrackIndex);
                }
            } else {
                this.pendingSoundType = -1;
                this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Cancels any track-info fetch and drops the service reference; unbinding already happened in
     * onStop.
     */
    @Override
    public void onDestroy() {
        if (this.trackInfoLoader != null) {
            this.trackInfoLoader.cancel(true);
            this.trackInfoLoader = null;
        }
        this.trackInfoItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Handles the control bar. Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, and
     * shuffle toggles, each with a toast. Play, pause and stop are sent to the service as start
     * commands. Prev and next go to the service when it plays this playlist. Otherwise they only
     * move the selection in this playlist and redraw the rows, without starting playback.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        Intent intent;
        int trackIndex;
        switch (view.getId()) {
            case R.id.indicator_repeat:
                switch (getRepeatMode()) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        return;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        return;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        return;
                    default:
                        return;
                }
            case R.id.indicator_shuffle:
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    return;
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    return;
                }
            case R.id.pause:
                if (this.audioService != null) {
                    intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    startService(intent);
                    return;
                }
                return;
            case R.id.play:
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startIndex = 0;
                    // Play resumes from this playlist's current index, or 0 when there is no
                    // playlist, after handing the playlist to the service.
                    trackIndex = this.playlist != null ? this.playlist.getCurrentIndex() : 0;
                    intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    intent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventKey();
                    getActivityTitleForAnalytics();
                    return;
                }
                return;
            case R.id.stop:
                if (this.audioService != null) {
                    intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    startService(intent);
                    return;
                }
                return;
            case R.id.prev:
                if (isPlayingCurrentPlaylist()) {
                    intent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
                    startService(intent);
                    return;
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                        return;
                    }
                    return;
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }
            case R.id.next:
                if (isPlayingCurrentPlaylist()) {
                    intent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
                    startService(intent);
                    return;
                } else if (this.playlist != null) {
                    this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter2 = this.recyclerView.getAdapter();
                    if (adapter2 != null) {
                        adapter2.notifyDataSetChanged();
                        return;
                    }
                    return;
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }
            default:
                return;
        }
    }

    /**
     * On connect: it draws the controls, starts blinking when paused on this list, then reconciles
     * playlists. A non-empty service list that is the same playlist is adopted here, so index and
     * order are shared. An empty or missing one receives ours, and a different one is left alone.
     * Autoplay follows, then mode icons. On disconnect only the bound flag drops; the service
     * reference is kept.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            updateControls();
            // Blinking of the elapsed time marks a paused state restored from a running service.
            if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                // Autoplay after binding follows the same priority as refreshPlaylistView: the
                // explicit track first, then track 0. As there, it starts only if the service is
                // stopped, or paused on a different playlist.
                boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !sameList);
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (canAutoPlay) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
            // Run last so the icons reflect the playlist chosen above.
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };
    private AudioCacheService cacheService;
    private boolean cacheBound;
    /**
     * On connect it selects one cache file and then merges this screen's own cache file, in that
     * order. On disconnect it clears the bound flag and the task handle, but the service reference
     * stays set.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            cacheService.selectCache("audio_cache.dat");
            cacheService.mergeCache("Audio629700_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName component) {
            cacheBound = false;
            playlistTaskHandle = null;
        }
    };
    /**
     * Initial colours, replaced by applyThemeColors once a theme or swatch colour resolves.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    // Toggles the elapsed-time label to make it blink while playback is paused
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                // Shows the label on one tick and hides it on the next, flipping blinkVisible each
                // time; timing comes from BlinkController.
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    private boolean blinkVisible = false;
    private Toast toast = null;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it run
     * on the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * Background pass that brings cache records in line with files on disk and with playback. It
     * returns whether any record changed. activity must be set before execute because
     * doInBackground dereferences it. The loops check isCancelled each iteration, so cancel(true)
     * from onStop stops between tracks.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio629700 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean changed = false;
            if (playlist != null && activity.cacheService != null) {
                boolean storageAvailable = NetworkUtils.isStorageAvailable();
                boolean downloadAllowed = NetworkUtils.isDownloadAllowed();
                // With a connected service the pass also tracks playback. The current track is the
                // service's item only when it plays this playlist; otherwise an empty item is
                // compared.
                if (activity.audioService != null) {
                    boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentTrack = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.url;
                            boolean isCurrentTrack = item.isSameTrack(currentTrack);
                            if (activity.cacheService.contains(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                // A record marked downloaded whose file is gone, or whose storage
                                // is unavailable, is marked not downloaded. One in DOWNLOADED
                                // state without the flag gets the flag when the file exists, and
                                // drops to NONE otherwise.
                                if (cacheItem.downloaded) {
                                    if (!(storageAvailable && activity.isCachedFilePresent(cacheItem.fileName))) {
                                        activity.cacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.cacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued downloads start only when downloads are allowed and the
                                // item is cacheable and not live. A record left PLAYING or
                                // STREAMING for a track that is not the one now playing becomes
                                // STOPPED.
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.cacheService.startDownload(item.url);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isCurrentPlaylist || !isCurrentTrack)) {
                                    activity.cacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's record then takes the service's state: STREAMING
                            // or PLAYING while playing, PAUSED while paused. A stopped service
                            // writes nothing.
                            if (isCurrentPlaylist && isCurrentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setState(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setState(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setState(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the service only the downloaded flag and state are reconciled. The
                    // continue statements skip records that already agree, so changed stays false
                    // for them.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.url;
                            if (activity.cacheService.contains(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    if (storageAvailable && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setDownloaded(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.cacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return Boolean.valueOf(changed);
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // Rows are redrawn only if something changed and the task was not cancelled; the
            // adapter is read through the activity's recycler.
            if (!isCancelled() && changed.booleanValue() && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Handles playlist manager results. LOADED and EXPANDED adopt the playlist from the manager's
     * static slot with the current modes applied, sync it to the service and redraw. NOT_LOADED
     * falls back to an expansion. SAVED is ignored, and an ERROR with status ERROR_EXPANDING stops
     * the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.rentafen.fayrouz.fai_rouz.Audio629700.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced. It is true when the service is
                // connected and holds either no playlist or the same playlist as the old one, so
                // the new list is pushed to it below.
                boolean updateService = !(audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loaded = Audio629700_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    // Stored modes override whatever the loaded file contains.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();
                    // The loaded list is saved back at once, which puts the same content in the
                    // manager's slot.
                    savePlaylist();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateControls();
                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.rentafen.fayrouz.fai_rouz.Audio629700.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.rentafen.fayrouz.fai_rouz.Audio629700.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean updateService = !(audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode2 = getRepeatMode();
                Playlist.ShuffleMode shuffleMode2 = getShuffleMode();
                // Expanded lists are not saved here; the expand request already asked the manager
                // to save.
                Playlist expanded = Audio629700_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    playlist = expanded;
                    playlist.repeatMode = repeatMode2;
                    playlist.shuffleMode = shuffleMode2;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The spinner stops whether or not an expanded playlist was found.
                stopRefreshAnimation();
            } else if (!"com.rentafen.fayrouz.fai_rouz.Audio629700.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.rentafen.fayrouz.fai_rouz.Audio629700.PlaylistManager.broadcast.ERROR".equals(action)) {
                String stringExtra = intent.getStringExtra("com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.STATUS");
                if (stringExtra != null) {
                    // valueOf needs an exact PlaylistStatus name; any other status only returns.
                    switch (PlaylistStatus.valueOf(stringExtra)) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    /**
     * Reacts to player broadcasts only while the service plays this playlist, so another screen's
     * playback does not change these controls. STATE_CHANGED redraws buttons, blinking, time and
     * rows. POSITION_CHANGED moves the seek bar, NOW_PLAYING_TEXT_CHANGED and ERROR change the
     * title, and TRACK_CHANGED is ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingCurrentPlaylist()) {
                String str;
                if ("com.rentafen.fayrouz.fai_rouz.broadcast.STATE_CHANGED".equals(action)) {
                    String stringExtra = intent.getStringExtra("com.rentafen.fayrouz.fai_rouz.extra.STATE");
                    intent.getIntExtra("com.rentafen.fayrouz.fai_rouz.extra.PLAYER_TYPE", 0);
                    // valueOf needs the STATE extra to be an exact constant name; a missing or
                    // unknown value throws.
                    AudioService.PlaybackState fromName = AudioService.PlaybackState.valueOf(stringExtra);
                    switch (fromName) {
                        // Preparing already shows the pause button and resets time to 0:00, so the
                        // controls answer before audio starts.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;
                        case Stopped:
                            resetSeekBar();
                            updatePlayPauseButtons(false);
                            stopBlinking();
                            // On stop the title is blanked unless it shows no_track, which stays.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        case Playing:
                            // Playing calls updateControls to set the seek range and restart the
                            // once-a-second progress loop.
                            updateControls();
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            break;
                        case Paused:
                            updatePlayPauseButtons(false);
                            startBlinking();
                            break;
                        default:
                            break;
                    }
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                        return;
                    }
                    return;
                } else if ("com.rentafen.fayrouz.fai_rouz.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // A missing SEEK_POSITION extra counts as 0.
                        int intExtra = intent.getIntExtra("com.rentafen.fayrouz.fai_rouz.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(intExtra);
                        setCurrentTime(TimeFormatter.format(intExtra));
                        return;
                    }
                    return;
                } else if ("com.rentafen.fayrouz.fai_rouz.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String stringExtra2 = intent.getStringExtra("com.rentafen.fayrouz.fai_rouz.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes no_track. While stopped with a real title still showing,
                    // the new text is blanked to match the Stopped branch.
                    if (stringExtra2 == null || stringExtra2.length() == 0) {
                        stringExtra2 = getString(R.string.no_track);
                    } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        stringExtra2 = "";
                    }
                    setTrackTitle(stringExtra2);
                    return;
                } else if ("com.rentafen.fayrouz.fai_rouz.broadcast.TRACK_CHANGED".equals(action)) {
                    return;
                } else {
                    if ("com.rentafen.fayrouz.fai_rouz.broadcast.ERROR".equals(action)) {
                        str = intent.getStringExtra("com.rentafen.fayrouz.fai_rouz.extra.ERROR_MESSAGE");
                        if (str != null) {
                            setTrackTitle(str);
                            return;
                        }
                        return;
                    }
                    return;
                }
            }
        }
    }

    /**
     * Any of the three cache broadcasts redraws all rows.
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
     * Registered in onStart for SetRingtoneService's RINGTONE_SET and ERROR actions and removed in
     * onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.rentafen.fayrouz.fai_rouz.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.rentafen.fayrouz.fai_rouz.SetRingtoneService.ERROR".equals(action);
            }
        }
    }
}
