/*
 * Drives each screen's playlist IntentService under Robolectric, sending it action intents built
 * from a per-screen prefix and recording each local broadcast it answers with as an "ACTION
 * STATUS" string in one shared list. One helper registers the receiver and another creates a
 * manager, handles one intent and drains the main looper so the broadcasts arrive before the
 * assertions; a variant first delivers a CANCEL start command. Each manager's static methods are
 * found by reflection from their signatures alone. The first test covers the normal and
 * corrupt-file paths for every screen; the second covers stale, unnamed, cancelled and null-list
 * cases on one screen.
 */
package com.rentafen.fayrouz.fai_rouz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The 44 playlist managers, driven with the intents the screens send: load, expand and save, and
 * the broadcasts and statuses they answer with.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
	/**
	 * Extra keys carry no screen name, so one prefix serves every manager, unlike the action
	 * prefix built in listen.
	 */
	private static final String EXTRA = "com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.";

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Shared by every receiver; each receiver matches only its own screen's actions, so receivers
	 * left from earlier screens add nothing.
	 */
	private final List<String> received = new ArrayList<String>();

	private String listen(String screen) {
		String prefix = "com.rentafen.fayrouz.fai_rouz." + screen + ".PlaylistManager.";
		IntentFilter filter = new IntentFilter();
		for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
			filter.addAction(prefix + "broadcast." + b);
		}
		// A filter without DEFAULT would reject broadcasts that carry that category.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				String status = intent.getStringExtra(EXTRA + "STATUS");
				// Keeps only the last dot segment, e.g.
				// "...Audio629668.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" with STATUS
				// "NOT_FOUND" becomes "PLAYLIST_NOT_LOADED NOT_FOUND"; without a status only the
				// segment is kept.
				received.add(action.substring(action.lastIndexOf('.') + 1) + (status != null ? " " + status : ""));
			}
		}, filter);
		return prefix;
	}

	private IntentServiceController<? extends IntentService> run(Class<? extends IntentService> manager, Intent intent) {
		IntentServiceController<? extends IntentService> controller = Robolectric.buildIntentService(manager, intent).create();
		// handleIntent runs the intent synchronously on the test thread.
		controller.handleIntent();
		// LocalBroadcastManager delivers through the main looper, so without idling the receiver
		// would see nothing before the assertions.
		shadowOf(Looper.getMainLooper()).idle();
		return controller;
	}

	/** Cancels the manager after it takes the intent and before it handles it. */
	private void runCancelled(Class<? extends IntentService> manager, String prefix, Intent intent) {
		IntentServiceController<? extends IntentService> controller = Robolectric.buildIntentService(manager, intent).create();
		// The CANCEL action reaches onStartCommand before the built intent is handled, so that
		// handling already sees the cancel.
		controller.get().onStartCommand(new Intent(prefix + "action.CANCEL"), 0, 1);
		controller.handleIntent();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private Intent load(String prefix, String screen, long maxAge) {
		Intent intent = new Intent(prefix + "action.LOAD");
		intent.putExtra(EXTRA + "FILENAME", screen + "_playlist.json");
		intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
		return intent;
	}

	/**
	 * Matches on being static, the exact return type and the exact parameter list; throws an
	 * AssertionError naming the class when none fits.
	 */
	private static Method staticMethod(Class<?> manager, Class<?> returned, Class<?>... params) {
		for (Method m : manager.getDeclaredMethods()) {
			if (Modifier.isStatic(m.getModifiers()) && m.getReturnType() == returned &&
					java.util.Arrays.equals(m.getParameterTypes(), params)) {
				m.setAccessible(true);
				return m;
			}
		}
		throw new AssertionError(manager + " has no static " + returned);
	}

	@SuppressWarnings("unchecked")
	private Class<? extends IntentService> manager(String screen) throws Exception {
		// For example "Audio629668" loads class Audio629668_PlaylistManager.
		return (Class<? extends IntentService>) Class.forName("com.rentafen.fayrouz.fai_rouz." + screen + "_PlaylistManager");
	}

	@Test
	public void everyManagerExpandsSavesAndLoadsItsList() throws Exception {
		// Every media source reports a 1000 ms duration, so the audio service can prepare each
		// track.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		AudioService service = Robolectric.buildService(AudioService.class).create().get();
		for (int n = 629668; n <= 629712; n++) {
			// Skipping this number leaves 44 screens in the loop.
			if (n == 629689) {
				continue;
			}
			String screen = "Audio" + n;
			Class<? extends IntentService> manager = manager(screen);
			String prefix = listen(screen);
			received.clear();

			// Nothing has been saved yet, so even a one-day maximum age yields NOT_FOUND.
			run(manager, load(prefix, screen, 86400000L));
			assertEquals(screen, "[PLAYLIST_NOT_LOADED NOT_FOUND]", received.toString());

			// The screen hands its unexpanded list to the manager, then asks for the expansion.
			int k = n < 629689 ? n - 629668 : n - 629669;
			// k numbers the playlists without a gap: 629668 gives 0, 629690 gives 21 and 629712
			// gives 43.
			Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
			expander.path = screen + "/playlist_" + k;
			expander.ownerClassName = "com.rentafen.fayrouz.fai_rouz." + screen;
			// Hands the built, unexpanded list to the manager's static void(Playlist) method.
			staticMethod(manager, void.class, Playlist.class).invoke(null, expander.build());
			Intent expand = new Intent(prefix + "action.EXPAND");
			// An expand cancelled before it runs reports once.
			runCancelled(manager, prefix, expand);
			String res = screen + "_track_";
			// getIdentifier returns 0 when a named array does not exist.
			expand.putExtra(EXTRA + "FILES_RES_ID", app.getResources().getIdentifier(res + "files", "array", app.getPackageName()));
			expand.putExtra(EXTRA + "TITLES_RES_ID", app.getResources().getIdentifier(res + "titles", "array", app.getPackageName()));
			expand.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", app.getResources().getIdentifier(res + "descriptions", "array", app.getPackageName()));
			expand.putExtra(EXTRA + "TRACK_TYPES_RES_ID", app.getResources().getIdentifier(res + "types", "array", app.getPackageName()));
			expand.putExtra(EXTRA + "FILENAME", screen + "_playlist.json");
			expand.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
			// An autoplay waits in the service for this list; the expanded list is the one it plays.
			service.onStartCommand(new Intent(AudioService.ACTION_PLAY)
					.putExtra(AudioService.EXTRA_PLAYLIST_ID, expander.path), 0, 1);
			run(manager, expand);
			// The expanded list holds three tracks, and the waiting play request has picked it up.
			assertEquals(screen, 3, service.getPlaylist().size());
			// The expand saved the file, so this load reports PLAYLIST_LOADED.
			run(manager, load(prefix, screen, 86400000L));

			// The no-argument static method that returns a Playlist yields the list now held.
			Playlist loaded = (Playlist) staticMethod(manager, Playlist.class).invoke(null);
			assertEquals(screen, 3, loaded.size());
			assertEquals(screen + "/playlist_" + k, loaded.folder);
			assertEquals("com.rentafen.fayrouz.fai_rouz." + screen, loaded.name);
			assertEquals(PlaylistStatus.FRESH, staticMethod(manager, PlaylistStatus.class, android.content.ContextWrapper.class).invoke(null, app));

			// Replaces the saved JSON with unparsable text, so the reload with maximum age 0
			// reports ERROR_LOADING.
			FileOutputStream out = app.openFileOutput(screen + "_playlist.json", Context.MODE_PRIVATE);
			out.write("not a playlist".getBytes("UTF-8"));
			out.close();
			run(manager, load(prefix, screen, 0L));
			// All six broadcasts for this screen in order, each added since the list was cleared.
			assertEquals(screen, "[PLAYLIST_NOT_LOADED NOT_FOUND, ERROR CANCELLED_EXPANDING, PLAYLIST_EXPANDED, "
					+ "PLAYLIST_SAVED, PLAYLIST_LOADED, PLAYLIST_NOT_LOADED ERROR_LOADING]", received.toString());
		}
	}

	@Test
	public void staleMissingAndCancelledLoads() throws Exception {
		String screen = "Audio629668";
		Class<? extends IntentService> manager = manager(screen);
		String prefix = listen(screen);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Audio629668/playlist_0", "Owner");
		new Playlist.PlaylistLoader(expander.build()).save(app, screen + "_playlist.json");
		// The 5 ms pause makes the saved file older than the 1 ms maximum age below, giving STALE.
		Thread.sleep(5);
		run(manager, load(prefix, screen, 1L));

		Intent noName = load(prefix, screen, 0L);
		// An empty file name reports ERROR ERROR_LOADING.
		noName.putExtra(EXTRA + "FILENAME", "");
		run(manager, noName);

		runCancelled(manager, prefix, load(prefix, screen, 0L));

		Intent expand = new Intent(prefix + "action.EXPAND");
		// With a null list set and no resource extras, the expand reports ERROR_EXPANDING.
		staticMethod(manager, void.class, Playlist.class).invoke(null, (Playlist) null);
		run(manager, expand);
		assertNotNull(received);
		assertEquals("[PLAYLIST_NOT_LOADED STALE, ERROR ERROR_LOADING, "
				+ "ERROR CANCELLED_LOADING, ERROR ERROR_EXPANDING]", received.toString());
	}
}
