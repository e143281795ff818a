/*
 * Tests the app end to end under Robolectric. Each test opens the Audio629668 screen and acts
 * through its views, menus, context menus and notification. It then checks the screen, the bound
 * AudioService and AudioCacheService, the toasts and the preferences. The two services are created
 * once per test and bound to the screen through the shadow application. run() plays the system's
 * part: it feeds every started service intent to those services or to a freshly built one, and
 * idles the main looper. Most helpers end in settle(), so each assertion sees the state after all
 * the work the action queued.
 */
package com.rentafen.fayrouz.fai_rouz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * The jobs of the app, on Audio629668 as the launcher opens it. The test drives the screen's own
 * buttons and menus, and starts each service the screen asks for as Android would. The screen's
 * bundled list holds the tone asset, the download from the stand-in StreamServer and its stream.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio629668JobsTest {
    /**
     * Row positions in the bundled list; they are also the track indexes that the service and the
     * AutoPlayTrack extra use.
     */
    private static final int TONE = 0;
    private static final int DOWNLOAD = 1;
    private static final int STREAM = 2;

    private final Application app = RuntimeEnvironment.getApplication();
    private StreamServer server;
    /**
     * Created but never started by Robolectric itself; run() calls onStartCommand on these same
     * instances.
     */
    private ServiceController<AudioService> playback;
    private ServiceController<AudioCacheService> cache;
    private ActivityController<Audio629668> controller;
    private Audio629668 screen;

    @Before
    public void setUp() throws Exception {
        server = new StreamServer();
        // The ringtone jobs check that external storage is mounted; one test unmounts it again.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Every source reports 60000 ms and prepares with no delay, which the screen shows as
        // 1:00.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        playback = Robolectric.buildService(AudioService.class).create();
        cache = Robolectric.buildService(AudioCacheService.class).create();
        // Binding returns the binder of the very instance that run() starts, so the screen's calls
        // and its start intents reach one service.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                playback.get().onBind(null));
        // AudioCacheService is bound through an intent, so its binder is registered for that
        // intent.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), cache.get().onBind(null));
    }

    @After
    public void tearDown() {
        if (controller != null) {
            // The screen is torn down first, so it unbinds while both services still exist.
            controller.pause().stop().destroy();
        }
        playback.destroy();
        cache.destroy();
        // The cache map is static and outlives the service, so it is cleared for the next test.
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
        server.stop();
    }

    /** Opens the screen from the launcher, and lets its playlist manager load the list. */
    private void open(Intent extras) {
        // The launcher's list is the first child of the content view. Its Playlist 1 row is
        // clicked, and the activity this starts is built with the extras added.
        Activity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = (ListView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
        for (int i = 0; i < list.getCount(); i++) {
            if (list.getItemAtPosition(i).toString().equals("Playlist 1")) {
                list.performItemClick(null, i, i);
            }
        }
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        controller = Robolectric.buildActivity(Audio629668.class, intent.putExtras(extras)).setup();
        screen = controller.get();
        // Waits until the manager has filled the adapter with the three bundled tracks.
        run(() -> rows().getAdapter() != null && rows().getAdapter().getItemCount() == 3);
        settle();
    }

    private void open() {
        open(new Intent());
    }

    /** Starts each service the app asked for, as Android would, until the condition holds. */
    private void run(Callable<Boolean> condition) {
        // The 10 s deadline is checked before each pass, never inside one.
        long end = System.currentTimeMillis() + 10000;
        try {
            do {
                assertTrue("timed out", System.currentTimeMillis() < end);
                Intent intent;
                // Every queued start intent is drained before the looper idles, including intents
                // that an earlier pass queued.
                while ((intent = shadowOf(app).getNextStartedService()) != null) {
                    Class<?> type = Class.forName(intent.getComponent().getClassName());
                    // The two bound services get their intents directly. Any other service is
                    // built fresh for its intent and run once.
                    if (type == AudioService.class) {
                        playback.get().onStartCommand(intent, 0, 1);
                    } else if (type == AudioCacheService.class && intent.getAction() == null) {
                        // Robolectric lists the screen's bindService here too.
                    } else if (type == AudioCacheService.class) {
                        cache.get().onStartCommand(intent, 0, 1);
                    } else {
                        Robolectric.buildService(type.asSubclass(android.app.Service.class), intent)
                                .create().startCommand(0, 1);
                    }
                }
                // Idling runs posted work such as toasts and broadcasts. The sleep gives
                // background threads time before the condition is checked again.
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            } while (!condition.call());
        } catch (Exception exception) {
            // Exceptions, such as a null row that the condition reads before layout, become
            // assertion failures. A timeout is already an AssertionError and passes straight
            // through.
            throw new AssertionError(exception);
        }
    }

    private void settle() {
        // The do-while runs its body once before it tests, so a condition of true makes exactly
        // one pass.
        run(() -> true);
    }

    private RecyclerView rows() {
        RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
        // Robolectric lays nothing out by itself, so the list is measured and laid out at 480 by
        // 800 before every use. findViewByPosition sees only rows that have been laid out.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 800);
        return recycler;
    }

    private View row(int position) {
        return rows().getLayoutManager().findViewByPosition(position);
    }

    private String rowText(int position, int id) {
        return ((TextView) row(position).findViewById(id)).getText().toString();
    }

    /** The stand-in server's address as the screen's tracks name it. */
    private String url(String path) {
        return "http://localhost:" + server.getPort() + "/" + path;
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        settle();
    }

    private void menu(int id) {
        shadowOf(screen).clickMenuItem(id);
        settle();
    }

    /** Long-presses a row and picks the entry of its context menu. */
    private void contextMenu(int position, int title) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        View view = row(position);
        // The row's own listener, the adapter's RowHolder, builds the menu through the screen, and
        // the entry is then chosen by its title.
        shadowOf(view).getOnCreateContextMenuListener().onCreateContextMenu(menu, view, null);
        MenuItem picked = null;
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().toString().equals(screen.getString(title))) {
                picked = menu.getItem(i);
            }
        }
        assertNotNull(screen.getString(title), picked);
        screen.onContextItemSelected(picked);
        settle();
    }

    private void allowSettingsAndStorage() {
        // Allows the write-settings app op and grants storage, so a sound job skips both requests.
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(app).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
    }

    private void play(int position) {
        // The tap reaches the adapter's TrackClickListener with the row position.
        row(position).performClick();
        settle();
    }

    @Test
    public void launcherListsTheScreenByTitleAndUpGoesBack() {
        open();
        // The title matches the launcher entry that opened the screen.
        assertEquals("Playlist 1", screen.getTitle().toString());
        // Up starts the launcher and finishes the screen.
        menu(android.R.id.home);
        assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void playlistIsExpandedFromTheBundledListAndRefreshedFromTheMenu() {
        open();
        assertEquals("Tone", rowText(TONE, R.id.row_title));
        assertEquals("Download", rowText(DOWNLOAD, R.id.row_title));
        assertEquals("Live stream", rowText(STREAM, R.id.row_title));
        // Expanding the bundled list ends with the status saved in the manager's preferences.
        assertEquals(PlaylistStatus.SAVED, Audio629668_PlaylistManager.readStatus(screen));
        shadowOf(screen).clickMenuItem(R.id.refresh);
        // Refresh starts the manager with its expand action. The test waits until the manager has
        // saved again, with the same three tracks.
        assertTrue(shadowOf(app).peekNextStartedService().getAction().endsWith("PlaylistManager.action.EXPAND"));
        run(() -> Audio629668_PlaylistManager.readStatus(screen) == PlaylistStatus.SAVED);
        assertEquals(3, rows().getAdapter().getItemCount());
    }

    @Test
    public void noPlaylistYetSaysSo() {
        controller = Robolectric.buildActivity(Audio629668.class).setup();
        // Built without the launcher's intent, the screen has no playlist, and the toast appears
        // at once without any run.
        screen = controller.get();
        screen.findViewById(R.id.next).performClick();
        assertEquals("No playlist", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void tappingARowPlaysItAndPostsTheNotification() {
        open();
        // A fresh start plays the first track; it is stopped to play another one.
        assertTrue(playback.get().isPlaying());
        // Stopping first makes the row tap start the Download track from rest.
        menu(R.id.stop);
        play(DOWNLOAD);
        assertTrue(playback.get().isPlaying());
        assertEquals("Download", text(R.id.track_title));
        // 60000 ms gives 1:00, and a track that has just started shows 0:00.
        assertEquals("1:00", text(R.id.time_total));
        assertEquals("0:00", text(R.id.time_current));
        // Only the current row is activated, through PlaylistAdapter's bind.
        assertTrue(row(DOWNLOAD).isActivated());
        assertFalse(row(TONE).isActivated());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        // The foreground notification names the track that is playing.
        Notification notification = shadowOf(playback.get()).getLastForegroundNotification();
        assertEquals("Download", notification.extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void pauseBlinksResumeAndStopFromButtonsMenuAndNotification() throws Exception {
        open();
        play(TONE);
        click(R.id.pause);
        // While playback is paused the current-time label blinks, so after 500 ms of looper time
        // its visibility has changed.
        assertTrue(playback.get().isPaused());
        View time = screen.findViewById(R.id.time_current);
        int before = time.getVisibility();
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
        assertTrue(before != time.getVisibility());
        click(R.id.play);
        assertTrue(playback.get().isPlaying());
        // Resuming leaves the label visible.
        assertEquals(View.VISIBLE, time.getVisibility());
        menu(R.id.stop);
        assertTrue(playback.get().isStopped());
        play(TONE);
        Notification notification = shadowOf(playback.get()).getLastForegroundNotification();
        // The notification's first action is a PendingIntent. Sending it queues a start intent,
        // and settle() hands it to the service, which pauses.
        notification.actions[0].actionIntent.send();
        settle();
        assertTrue(playback.get().isPaused());
        click(R.id.stop);
        assertTrue(playback.get().isStopped());
    }

    @Test
    public void nextAndPreviousGoThroughTheServiceOrMoveTheRow() {
        open();
        play(TONE);
        click(R.id.next);
        // With this list in the service, next moves the service on to index 1.
        assertEquals(DOWNLOAD, playback.get().getPlaylist().getCurrentIndex());
        assertEquals("Download", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Tone", text(R.id.track_title));
        // While the service plays another screen's list, the buttons move this list's row.
        menu(R.id.stop);
        // Giving the service an empty Playlist under other names means this screen's list is no
        // longer the one playing.
        playback.get().setPlaylist(new Playlist("other", "other", java.util.Collections.<AudioItem>emptyList()));
        click(R.id.next);
        // Next then leaves the service stopped and moves this list's mark from row 0, where prev
        // left it, to row 1.
        assertTrue(playback.get().isStopped());
        assertTrue(row(DOWNLOAD).isActivated());
    }

    @Test
    public void seekBarMovesThePosition() {
        open();
        play(TONE);
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // A change of 30000 ms made by the user seeks the service, and the label shows 30 s as
        // 0:30.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        settle();
        assertEquals(30000, playback.get().getCurrentPosition());
        assertEquals("0:30", text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatToastAndAreKept() {
        open();
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        // Repeat clicks go from off to the current song, and then to all songs.
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
        menu(R.id.repeat_mode_off);
        menu(R.id.shuffle_mode_off);
        // Menu choices are kept in the preferences named after AudioActivity, under PLAYLIST_MODE
        // and REPEAT_MODE.
        assertEquals("SEQUENTIAL", app.getSharedPreferences("com.rentafen.fayrouz.fai_rouz.AudioActivity", 0)
                .getString("PLAYLIST_MODE", null));
        assertEquals("OFF", app.getSharedPreferences("com.rentafen.fayrouz.fai_rouz.AudioActivity", 0)
                .getString("REPEAT_MODE", null));
        // From off, one click sets ONE_TRACK again, so the cycle starts over from the stored mode.
        click(R.id.indicator_repeat);
        assertEquals("ONE_TRACK", app.getSharedPreferences("com.rentafen.fayrouz.fai_rouz.AudioActivity", 0)
                .getString("REPEAT_MODE", null));
    }

    @Test
    public void trackInfoShowsTheStreamServerStatus() throws Exception {
        open();
        contextMenu(STREAM, R.string.audio_context_menu_track_info);
        // A progress dialog is shown first while the status is fetched.
        run(() -> screen.showingTrackInfo);
        assertTrue(ShadowDialog.getShownDialogs().get(0) instanceof ProgressDialog);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(((TextView) dialog.findViewById(R.id.title_text)).getText().toString().startsWith("Live stream"));
        String status = ((TextView) dialog.findViewById(R.id.shoutcast_text)).getText().toString();
        // The status text starts with the online line and includes the bitrate read from the
        // server's status page.
        assertTrue(status, status.startsWith("Stream is online"));
        assertTrue(status, status.contains("Bitrate"));
        // The description comes from the playlist item.
        assertEquals("The stand-in live stream",
                ((TextView) dialog.findViewById(R.id.description_text)).getText().toString());
    }

    @Test
    public void offlineStreamTrackInfoKeepsTheUrlAndShowsTheItem() {
        open();
        String stream = url("stream");
        // With the server stopped, the status request cannot connect, so onError hands the stream
        // URL to the screen.
        server.stop();
        contextMenu(STREAM, R.string.audio_context_menu_track_info);
        run(() -> screen.showingTrackInfo);
        assertEquals(stream, screen.lastBadHtml);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The dialog still opens, and its title is exactly the item's title, with no status added.
        assertEquals("Live stream", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
    }

    @Test
    public void ringtoneAsksForTheSettingsThenStorageAndIsSet() throws Exception {
        open();
        AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        // An errored app op means the app may not write settings, so the job first asks through a
        // dialog.
        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
                AppOpsManager.MODE_ERRORED);
        contextMenu(TONE, R.string.audio_context_menu_ringtone);
        Dialog ask = ShadowDialog.getLatestDialog();
        ((android.support.v7.app.AlertDialog) ask).getButton(Dialog.BUTTON_POSITIVE).performClick();
        settle();
        // The dialog's positive button opens the write-settings screen for a result.
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
                AppOpsManager.MODE_ALLOWED);
        // Returning with the app op now allowed moves the job on to the storage permission.
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        shadowOf(app).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        // The screen's storage request is answered as granted, which starts the sound job.
        screen.onRequestPermissionsResult(1, new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"},
                new int[] {PackageManager.PERMISSION_GRANTED});
        // The success toast comes from the ringtone service's report, and the default ringtone URI
        // is no longer null.
        run(() -> "Tone is now the ringtone".equals(ShadowToast.getTextOfLatestToast()));
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void aStreamIsRefusedAsAnAlarm() {
        open();
        allowSettingsAndStorage();
        contextMenu(STREAM, R.string.audio_context_menu_alarm_sound);
        // A live stream has no file to copy, so it is refused before any service starts.
        assertEquals(screen.getString(R.string.unable_to_set_live_stream), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void withoutExternalStorageNoSoundIsSet() {
        open();
        allowSettingsAndStorage();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        contextMenu(TONE, R.string.audio_context_menu_notification_sound);
        // With storage unmounted, the job stops with a toast and starts nothing.
        assertEquals("No external storage to save the sound on", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void refusedSettingsSetNoSound() {
        open();
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        contextMenu(TONE, R.string.audio_context_menu_alarm_sound);
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        settle();
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        // Cancelling the settings screen ends the job: there is no storage request and no alarm
        // sound.
        shadowOf(screen).receiveResult(settings, Activity.RESULT_CANCELED, null);
        settle();
        assertNull(shadowOf(screen).getLastRequestedPermission());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void aTrackThatFailsToPlayShowsWhy() {
        open();
        menu(R.id.stop);
        // Setting the stream's data source now throws, so playing the stream fails.
        ShadowMediaPlayer.addException(DataSource.toDataSource(url("stream")), new java.io.IOException("refused"));
        play(STREAM);
        // The failure shows in the title label and leaves the service without a track.
        assertEquals("Unable to play Live stream", text(R.id.track_title));
        assertFalse(playback.get().hasTrack());
    }

    @Test
    public void shareSendsWhatIsPlaying() {
        open();
        contextMenu(STREAM, R.string.audio_context_menu_share);
        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        // Sharing a row sends its title and the stream's URL.
        assertEquals("Listening to Live stream " + url("stream"), sent.getStringExtra(Intent.EXTRA_TEXT));
        play(TONE);
        menu(R.id.share);
        // Sharing from the menu sends what is playing; for the tone, only the title is sent.
        assertEquals("Listening to Tone", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void downloadShowsInTheRowAndIsDeleted() {
        open();
        contextMenu(DOWNLOAD, R.string.audio_context_menu_download);
        // The download runs through AudioCacheService. The row's label reads Downloaded once the
        // cache item's downloaded flag is set.
        run(() -> "Downloaded".equals(rowText(DOWNLOAD, R.id.row_cache_state)));
        assertTrue(cache.get().isDownloaded(url("files/tone_629668.wav")));
        contextMenu(DOWNLOAD, R.string.audio_context_menu_delete_from_cache);
        run(() -> !cache.get().isDownloaded(url("files/tone_629668.wav")));
        // After deletion the adapter finds no state for the URL and hides the label.
        assertEquals(View.GONE, row(DOWNLOAD).findViewById(R.id.row_cache_state).getVisibility());
    }

    @Test
    public void gotoCurrentTrackAndAutoplay() {
        open(new Intent().putExtra("AutoPlayTrack", STREAM));
        // The AutoPlayTrack extra of 2 starts the stream at once.
        assertTrue(playback.get().hasTrack());
        assertEquals(STREAM, playback.get().getPlaylist().getCurrentIndex());
        menu(R.id.goto_current_track);
        // In this state the go-to-current-track entry answers with the no-current-track toast.
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void reopeningAScreenLeavesItsPlayingTrackAlone() {
        // Audio629671 builds its list at once, so its service connection starts the autoplay.
        ActivityController<Audio629671> first = Robolectric.buildActivity(Audio629671.class).setup();
        settle();
        // The first opening autoplays track 0, and next moves the service to track 1.
        assertEquals(0, playback.get().getPlaylist().getCurrentIndex());
        first.get().findViewById(R.id.next).performClick();
        settle();
        first.pause().stop().destroy();
        ActivityController<Audio629671> again = Robolectric.buildActivity(Audio629671.class).setup();
        settle();
        // Opening the screen again must not restart the list: the service still plays track 1.
        assertTrue(playback.get().isPlaying());
        assertEquals(1, playback.get().getPlaylist().getCurrentIndex());
        again.pause().stop().destroy();
    }

    @Test
    public void recreationKeepsTrackInfoModesAndTrack() throws Exception {
        open();
        click(R.id.indicator_shuffle);
        play(TONE);
        contextMenu(TONE, R.string.audio_context_menu_track_info);
        run(() -> screen.showingTrackInfo);
        // Recreating the activity must bring back the open info dialog, the playing track's title
        // and its row mark. It must also keep the shuffle mode on the service's playlist.
        controller.recreate();
        screen = controller.get();
        // The new screen needs its service connection before the title shows, hence the wait.
        run(() -> "Tone".equals(text(R.id.track_title)));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Tone", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
        assertEquals("Tone", text(R.id.track_title));
        assertTrue(row(TONE).isActivated());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, playback.get().getPlaylist().shuffleMode);
    }
}
