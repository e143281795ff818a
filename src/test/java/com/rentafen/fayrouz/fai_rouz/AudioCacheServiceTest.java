/*
 * Runs AudioCacheService end to end against a local StreamServer and records, in order, the final
 * segment of every cache broadcast it sends. setUp registers the receiver before starting the
 * service, because selectCache's load is answered with a broadcast that startCacheService waits
 * for; it then clears the list so each test sees only its own broadcasts. Robolectric does not run
 * services the cache starts, so runUntil takes them from the shadow application, creates them and
 * idles the main looper until a condition holds. tearDown clears the registered cache map so the
 * next test starts with none.
 */
package com.rentafen.fayrouz.fai_rouz;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.rentafen.fayrouz.fai_rouz.CacheItem.CacheState;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The download cache: AudioCacheService with its downloader, loader and saver services, which the
 * test starts as Robolectric records them, against the stand-in StreamServer.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * One index name is used for selectCache and for registerCacheMap, so indexSurvivesARestart
     * reopens the same index the first service wrote.
     */
    private static final String CACHE = "audio_cache.dat";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Holds arrival order, which indexSurvivesARestart relies on when it reads get(0).
     */
    private final List<String> broadcasts = new ArrayList<String>();
    private StreamServer server;
    private String url;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // For an action ending in "broadcast.DOWNLOADED", lastIndexOf('.') finds the last dot,
            // so only "DOWNLOADED" is stored.
            broadcasts.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
        }
    };

    @Before
    public void setUp() throws Exception {
        server = new StreamServer(0);
        // The url is built from the port the server reports, so it always points at this test's
        // server.
        url = "http://127.0.0.1:" + server.getPort() + "/files/track.wav";
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"DOWNLOADED", "DELETED", "ERROR", "LOADED", "SAVED"}) {
            filter.addAction("com.rentafen.fayrouz.fai_rouz.AudioCache.broadcast." + action);
        }
        // A filter rejects any intent carrying a category it does not list, so CATEGORY_DEFAULT is
        // added to match broadcasts that carry it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // Clearing after the start drops the LOADED or ERROR from the initial load, so tests count
        // only what their own calls cause.
        startCacheService();
        broadcasts.clear();
    }

    @After
    public void tearDown() {
        // LocalBroadcastManager outlives the test's application: unregister from it.
        controller.destroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        server.stop();
        AudioCacheService.registerCacheMap(CACHE, null);
    }

    private void startCacheService() {
        // create() runs only onCreate, and the controller is kept so tearDown and
        // indexSurvivesARestart can destroy this instance.
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
        service.selectCache(CACHE);
        // The load answers LOADED, or ERROR when there is no index file yet.
        runUntil(() -> !broadcasts.isEmpty());
    }

    /** Starts each service the app asked for, as Android would, until the condition holds. */
    private void runUntil(Callable<Boolean> condition) {
        // A ten-second wall-clock deadline, checked only after the condition fails, so a condition
        // that already holds returns at once.
        long end = System.currentTimeMillis() + 10000;
        try {
            while (!condition.call()) {
                assertTrue("timed out", System.currentTimeMillis() < end);
                Intent intent;
                // Every pending started-service intent is drained on each pass, and services that
                // those start are picked up on the next pass.
                while ((intent = shadowOf(app).getNextStartedService()) != null) {
                    start(intent);
                }
                shadowOf(Looper.getMainLooper()).idle();
                // The pause keeps the loop from spinning against the deadline while work outside
                // the main looper finishes.
                Thread.sleep(10);
            }
        }
        catch (Exception exception) {
            // Exceptions from the condition, the sleep or a service start fail the test; the
            // "timed out" assertion is an Error, not an Exception, so it passes through unwrapped.
            throw new AssertionError(exception);
        }
    }

    private void start(Intent intent) throws ClassNotFoundException {
        // The intent must name an explicit component, because its class is loaded from that name.
        Class<?> type = Class.forName(intent.getComponent().getClassName());
        // The cache service under test is the instance held by controller, so intents addressed to
        // it are skipped rather than handed to a second instance.
        if (type != AudioCacheService.class) {
            // Each intent gets a fresh service instance, and its onStartCommand receives flags 0
            // and start id 1.
            Robolectric.buildService(type.asSubclass(android.app.Service.class), intent)
                    .create().startCommand(0, 1);
        }
    }

    private void download() throws Exception {
        assertTrue(service.startDownload(url));
        // Waiting for SAVED as well as DOWNLOADED means the index was written, which
        // indexSurvivesARestart depends on.
        runUntil(() -> broadcasts.contains("DOWNLOADED") && broadcasts.contains("SAVED"));
    }

    @Test
    public void downloadedTrackIsPlayedFromTheCache() throws Exception {
        download();
        String path = service.getPath(url);
        assertTrue(path.startsWith(new File(app.getCacheDir(), "audio").getPath()));
        // The expected bytes come from StreamServer.tone for the stream.seconds system property,
        // or 30 seconds when it is unset.
        assertArrayEquals(StreamServer.tone(Integer.getInteger("stream.seconds", 30)),
                Files.readAllBytes(new File(path).toPath()));
        assertEquals(CacheState.DOWNLOADED, service.getItem(url).state);
        // Asking again for a cached track leaves the foreground at once.
        assertTrue(service.startDownload(url));
        assertTrue(shadowOf(service).isForegroundStopped());

        // Registers 1000 ms of duration and no prepare delay for the cached path, so the shadow
        // player can accept that path as a data source.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(1000, 0));
        // The one-element array lets the lambda hand the created shadow back to the test.
        ShadowMediaPlayer[] created = new ShadowMediaPlayer[1];
        ShadowMediaPlayer.setCreateListener((player, shadow) -> created[0] = shadow);
        AudioService audioService = Robolectric.buildService(AudioService.class).create().get();
        audioService.setPlaylist(new Playlist("p", "p", Collections.singletonList(
                new AudioItem(url, "t", "", AudioItem.TrackType.FILE))));
        audioService.play(0);
        // The player was given the cached file path, not the http url, so AudioService resolves a
        // FILE track through the cache.
        assertEquals(DataSource.toDataSource(path), created[0].getDataSource());
    }

    @Test
    public void cancelStopsTheDownload() throws Exception {
        assertTrue(service.startDownload(url));
        service.cancelDownload(url);
        // startDownload queued the downloader's intent first and cancelDownload queued the second,
        // so they are taken in that order.
        Intent download = shadowOf(app).getNextStartedService();
        Intent cancel = shadowOf(app).getNextStartedService();
        // The cancel comes while the download still waits in the downloader's queue.
        start(cancel);
        start(download);
        // Waits on the item's state rather than a broadcast, since only the state change is
        // asserted here.
        runUntil(() -> service.getItem(url).state == CacheState.CANCELLED);
        assertFalse(service.isDownloaded(url));
        assertFalse(new File(service.getPath(url)).exists());
    }

    @Test
    public void downloadFailsWhenTheServerIsGone() throws Exception {
        server.stop();
        // startDownload still returns true with the server stopped, so its result reports
        // acceptance, and the failure arrives later as ERROR.
        assertTrue(service.startDownload(url));
        runUntil(() -> broadcasts.contains("ERROR"));
        assertEquals(CacheState.ERROR, service.getItem(url).state);
        assertFalse(service.isDownloaded(url));
    }

    @Test
    public void deleteRemovesTheFile() throws Exception {
        download();
        String path = service.getPath(url);
        // The true result only accepts the delete; the file's removal is checked once DELETED
        // arrives.
        assertTrue(service.deleteFromCache(url));
        runUntil(() -> broadcasts.contains("DELETED"));
        assertFalse(new File(path).exists());
        assertFalse(service.isDownloaded(url));
    }

    @Test
    public void indexSurvivesARestart() throws Exception {
        download();
        String path = service.getPath(url);
        controller.destroy();
        // A new process starts with no maps registered.
        AudioCacheService.registerCacheMap(CACHE, null);
        broadcasts.clear();
        startCacheService();
        // LOADED rather than ERROR first shows the new service found the index file the first one
        // saved.
        assertEquals("LOADED", broadcasts.get(0));
        assertTrue(service.isDownloaded(url));
        // An identical path after the restart shows the index stores each url's file location.
        assertEquals(path, service.getPath(url));
    }
}
