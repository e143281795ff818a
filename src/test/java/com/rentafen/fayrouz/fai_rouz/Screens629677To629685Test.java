/*
 * Opens Audio629685 with both services unbindable and asks for dialog 3. It then checks that the
 * dialog's title and artist fields hold the two track info failure texts and that no toast was
 * shown.
 */
package com.rentafen.fayrouz.fai_rouz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * A rule found only in this group of screens: when track info is asked for with no track
 * pending, Audio629685 says so in the info dialog, where its siblings show a toast.
 */
@RunWith(RobolectricTestRunner.class)
public class Screens629677To629685Test {
    @Test
    public void audio629685ShowsTheFailureInTheInfoDialog() {
        Application app = RuntimeEnvironment.getApplication();
        // Declaring both services unbindable makes bindService fail in Robolectric, so the screen
        // never reaches either service and no track is pending when info is asked for.
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, AudioService.class));
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, AudioCacheService.class));
        ActivityController<Audio629685> controller = Robolectric.buildActivity(Audio629685.class).setup();
        Audio629685 screen = controller.get();
        // The dialog is built on the main thread; idling the main looper runs what was posted
        // meanwhile, before the dialog's text is read.
        screen.showDialog(3);
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(screen.getString(R.string.getting_track_info_failed),
                ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
        assertEquals(screen.getString(R.string.getting_track_info_failed_because_no_track),
                ((TextView) dialog.findViewById(R.id.artist_text)).getText().toString());
        // With no toast at all, the failure is reported only inside the dialog.
        assertNull(ShadowToast.getLatestToast());
        // Taking the activity through pause, stop and destroy also runs those callbacks against
        // the unbound services.
        controller.pause().stop().destroy();
    }
}
