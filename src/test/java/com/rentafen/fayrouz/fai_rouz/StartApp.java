/*
 * Runs the app's launcher and one chosen screen on the JVM and dumps each as printed text and a
 * 480 by 800 PNG. start first wires the playback and cache services, so that binds reach live
 * service objects. It then clicks every launcher item, but builds only the activity whose class
 * name ends in the screen property. That screen is made visible, given two seconds of service work
 * by runServices, and passed to show. show lays out, prints and draws a screen, and print walks
 * its view tree.
 */
package com.rentafen.fayrouz.fai_rouz;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The app's start on its host, Robolectric (see README): opens the launcher, then the screen named
 * by -Dscreen, prints the text each shows and writes a PNG of each to target/screens/. The
 * stand-in stream server (stubs/test) serves the playlists' streams meanwhile, and the services
 * that the screen binds to or starts are run as a device would run them.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<AudioService> playback;
    private ServiceController<AudioCacheService> cache;

    @Test
    public void start() throws Exception {
        StreamServer server = new StreamServer();
        // Every data source set on a MediaPlayer is given a 60000 ms length and no preparation
        // delay, so players of the local streams prepare at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        // Both services are created once and reused: binds return their onBind binders, and
        // runServices sends start intents to these same instances, so bound and started use share
        // state.
        playback = Robolectric.buildService(AudioService.class).create();
        cache = Robolectric.buildService(AudioCacheService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                playback.get().onBind(null));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), cache.get().onBind(null));
        Activity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        show(launcher);
        // With no screen property the suffix is ".", which no class name ends with, so only the
        // launcher is shown.
        String screen = System.getProperty("screen", "");
        // The launcher's content must have a ListView as its first child, or this cast throws.
        ListView list = (ListView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
        for (int i = 0; i < list.getCount(); i++) {
            // Clicking item i, with position and id i, only records the intent the launcher
            // starts; it is read back here and built only when its class matches.
            list.performItemClick(null, i, i);
            Intent intent = shadowOf(launcher).getNextStartedActivity();
            if (intent.getComponent().getClassName().endsWith("." + screen)) {
                Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
                Activity activity = Robolectric.buildActivity(type, intent).setup().visible().get();
                runServices();
                show(activity);
            }
        }
        server.stop();
    }

    /** Runs the services the app starts, for two seconds. */
    private void runServices() throws Exception {
        // The loop is timed by the wall clock. Each pass hands out every start intent queued so
        // far, idles the main looper so posted callbacks run, then sleeps 10 ms so the services'
        // own threads can move on.
        long end = System.currentTimeMillis() + 2000;
        while (System.currentTimeMillis() < end) {
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                Class<?> type = Class.forName(intent.getComponent().getClassName());
                if (intent.getAction() == null) {
                    // Robolectric lists a bindService intent as started too; a bind starts nothing.
                } else if (type == AudioService.class) {
                    // Starts for the two wired services go to the instances made in start, always
                    // with flags 0 and start id 1.
                    playback.get().onStartCommand(intent, 0, 1);
                } else if (type == AudioCacheService.class) {
                    cache.get().onStartCommand(intent, 0, 1);
                } else {
                    // Any other service is created fresh for each intent and started once.
                    Robolectric.buildService(type.asSubclass(Service.class), intent).create().startCommand(0, 1);
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    private static void show(Activity activity) throws Exception {
        View root = activity.getWindow().getDecorView();
        // Measuring with EXACTLY specs and laying out by hand fixes the frame at 480 by 800
        // whatever display size Robolectric reports, so the bitmap below matches it.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        System.out.println("== " + activity.getClass().getSimpleName() + " \"" + activity.getTitle() + "\"");
        print(root);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // Pictures are named by the activity's simple name, so showing the same class twice
        // overwrites the first picture.
        File file = new File("target/screens/" + activity.getClass().getSimpleName() + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("   picture: " + file);
    }

    private static void print(View view) {
        // Walks depth first in child order and prints only shown TextViews with text; Buttons and
        // other TextView subclasses print too.
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            System.out.println("   " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
