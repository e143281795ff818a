/*
 * Drives AudioService directly through onStartCommand, with every data source given a 1000 ms
 * duration, so advancing the looper's clock past that ends a track. setUp builds a three-track
 * playlist of one asset and two file urls and collects every error message the service broadcasts.
 * send idles the main looper after each command, so prepare and completion callbacks run before
 * the assertions. Each test gets a fresh service and playlist.
 */
package com.rentafen.fayrouz.fai_rouz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * AudioService's own rules: what follows the end of a track, the notification's actions, and a
 * track that cannot be prepared. Each track lasts one second of the looper's clock.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
	/**
	 * Shadow players take their media info and errors from what is registered for each data
	 * source, so these urls are never fetched.
	 */
	private static final String FILES = "http://localhost:8765/files/";

	private AudioService service;
	private Playlist playlist;
	private final List<String> errors = new ArrayList<String>();

	@Before
	public void setUp() {
		// The provider answers for any source, so no per-file registration is needed;
		// aTrackThatCannotBePreparedIsReported adds an exception for one source on top of it.
		ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
			@Override
			public ShadowMediaPlayer.MediaInfo get(DataSource source) {
				return new ShadowMediaPlayer.MediaInfo(1000, 0);
			}
		});
		service = Robolectric.buildService(AudioService.class).create().get();
		// addTracks takes parallel arrays of files, titles, descriptions and types, where entry i
		// of each belongs to track i. The second argument is the class the notification's content
		// intent opens.
		playlist = new Playlist.PlaylistExpander("Audio629669/playlist_1", "com.rentafen.fayrouz.fai_rouz.Audio629669")
				.addTracks(new String[] {"tone.wav", FILES + "a.wav", FILES + "b.wav"}, new String[] {"Tone", "A", "B"},
						new String[0], new String[] {"asset", "file", "file"}).build();
		service.setPlaylist(playlist);
		IntentFilter filter = new IntentFilter(AudioService.BROADCAST_ERROR);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(service).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				errors.add(intent.getStringExtra(AudioService.EXTRA_ERROR_MESSAGE));
			}
		}, filter);
	}

	private void send(Intent intent) {
		// Calls onStartCommand directly, with no controller, then idles so posted work finishes
		// before the caller asserts.
		service.onStartCommand(intent, 0, 1);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void play(int index) {
		Intent intent = new Intent(service.getPlayAction());
		intent.putExtra(AudioService.EXTRA_TRACK_INDEX, index);
		send(intent);
	}

	private void endTrack() {
		// 1100 ms is the 1000 ms track plus a 100 ms margin, so the completion callback has fired
		// when this returns.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
	}

	@Test
	public void notificationControlsPlaybackAndOpensTheScreen() {
		play(0);
		assertEquals(AudioService.PlaybackState.Playing, service.getState());
		Notification notification = shadowOf(service).getLastForegroundNotification();
		assertEquals("Tone", notification.extras.getString(Notification.EXTRA_TITLE));
		Intent open = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals("com.rentafen.fayrouz.fai_rouz.Audio629669", open.getComponent().getClassName());
		assertTrue(open.getBooleanExtra("fromNotification", false));
		// The test uses the actions as 0 to toggle play and pause, 1 to stop and 2 to skip to the
		// next track.
		assertEquals(3, notification.actions.length);

		send(shadowOf(notification.actions[0].actionIntent).getSavedIntent());
		assertEquals(AudioService.PlaybackState.Paused, service.getState());
		// The notification is read again so action 0 comes from the one posted in the paused
		// state.
		notification = shadowOf(service).getLastForegroundNotification();
		send(shadowOf(notification.actions[0].actionIntent).getSavedIntent());
		assertEquals(AudioService.PlaybackState.Playing, service.getState());
		assertEquals(0, playlist.getCurrentIndex());

		send(shadowOf(notification.actions[2].actionIntent).getSavedIntent());
		assertEquals(1, playlist.getCurrentIndex());
		send(shadowOf(notification.actions[1].actionIntent).getSavedIntent());
		assertEquals(AudioService.PlaybackState.Stopped, service.getState());
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void theEndOfATrackFollowsTheRepeatAndShuffleModes() {
		// Index 2 is the last track, so with the default repeat mode its end stops playback.
		play(2);
		endTrack();
		assertEquals(AudioService.PlaybackState.Stopped, service.getState());

		service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
		play(2);
		endTrack();
		assertEquals(2, playlist.getCurrentIndex());
		assertEquals(AudioService.PlaybackState.Playing, service.getState());

		service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
		// With ALL_TRACKS the end of the last track wraps to index 0.
		endTrack();
		assertEquals(0, playlist.getCurrentIndex());

		service.setRepeatMode(Playlist.RepeatMode.OFF);
		playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		// With repeat OFF, each track plays once from the current index 0 until the last end stops
		// playback, which ends the loop.
		playlist.shuffle();
		List<Integer> played = new ArrayList<Integer>();
		while (service.isPlaying()) {
			played.add(playlist.getCurrentIndex());
			endTrack();
		}
		assertEquals(3, played.size());
		// The order after the first track is shuffled, so only membership is checked for 1 and 2,
		// while 0 must come first.
		assertTrue(played.contains(1) && played.contains(2) && played.get(0) == 0);
	}

	@Test
	public void playingAnotherRowSwitchesTheTrackAndTheSameRowResumes() {
		play(0);
		send(new Intent(service.getPauseAction()));
		// Playing the paused track's own index resumes it.
		play(0);
		assertEquals(AudioService.PlaybackState.Playing, service.getState());
		// A screen moves the playlist's index to the tapped row before it sends PLAY.
		playlist.setCurrentIndex(1);
		play(1);
		assertEquals("A", shadowOf(service).getLastForegroundNotification().extras.getString(Notification.EXTRA_TITLE));
	}

	@Test
	public void aTrackThatCannotBePreparedIsReported() {
		ShadowMediaPlayer.addException(DataSource.toDataSource(FILES + "b.wav"), new IOException("gone"));
		// The exception is keyed on b.wav's data source, so preparing track 2 fails while the
		// other tracks still play.
		play(2);
		assertEquals(AudioService.PlaybackState.Stopped, service.getState());
		// Exactly one error is expected, formatted from unable_to_play_track with the title "B".
		assertEquals("[" + service.getString(R.string.unable_to_play_track, "B") + "]", errors.toString());
		// No foreground notification was ever posted, since playback never started.
		assertNull(shadowOf(service).getLastForegroundNotification());
	}
}
