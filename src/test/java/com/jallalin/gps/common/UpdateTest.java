/*
 * Drives the start screen through the outcomes of an in-app update. An update offered through the
 * test's store double makes the screen send an intent-sender request, and the tests read that
 * request back from the activity's shadow. They then feed a result into onActivityResult by
 * reflection. Both helpers read the last intent-sender request, so each test first uses waitFor
 * until that request exists. Before then, updateType would fail on a null request. The result code
 * decides whether the screen finishes or goes on to LoginActivity.
 */
package com.jallalin.gps.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import androidx.appcompat.app.AlertDialog;

import com.jallalin.gps.AppTest;
import com.jallalin.gps.common.activities.LoginActivity;
import com.jallalin.gps.common.activities.StartActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.fakes.RoboIntentSender;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

public class UpdateTest extends AppTest {
    /**
     * Calls the activity's onActivityResult directly, because no real update flow runs to return a
     * result. The request code matches the one the flexible test expects the screen to send, and
     * the data intent is null.
     */
    private static void deliverUpdateResult(StartActivity start, int resultCode) {
        ReflectionHelpers.callInstanceMethod(start, "onActivityResult", ClassParameter.from(int.class, 44462),
                ClassParameter.from(int.class, resultCode), ClassParameter.from(Intent.class, null));
    }

    /**
     * Follows the last request's RoboIntentSender to its pending intent and reads the
     * "update.type" extra from the saved intent. The value is -1 when that extra is absent.
     */
    private static int updateType(StartActivity start) {
        RoboIntentSender sender = (RoboIntentSender) Shadows.shadowOf(start).getLastIntentSenderRequest().intentSender;
        return Shadows.shadowOf(sender.getPendingIntent()).getSavedIntent().getIntExtra("update.type", -1);
    }

    @Test
    public void flexibleUpdateRunsItsFlowAndTheAppGoesOn() throws Exception {
        playStore.offerUpdate(true, true, 2, 1);
        StartActivity start = startAgreed();
        waitFor(() -> Shadows.shadowOf(start).getLastIntentSenderRequest() != null);
        // Request code and type come from the request itself, so they are checked before any
        // result is delivered.
        assertEquals(44462, Shadows.shadowOf(start).getLastIntentSenderRequest().requestCode);
        // Type 0 is what the flexible offer asks for. After RESULT_OK the screen still moves on.
        assertEquals(0, updateType(start));
        deliverUpdateResult(start, Activity.RESULT_OK);
        next(start, LoginActivity.class);
    }

    @Test
    public void staleUpdateIsImmediateAndCancellingItCloses() throws Exception {
        // Only the third argument differs from the flexible test (8 instead of 2), and the
        // requested type changes from 0 to 1.
        playStore.offerUpdate(true, true, 8, 1);
        StartActivity start = startAgreed();
        waitFor(() -> Shadows.shadowOf(start).getLastIntentSenderRequest() != null);
        assertEquals(1, updateType(start));
        deliverUpdateResult(start, Activity.RESULT_CANCELED);
        // Cancelling this flow finishes the start screen instead of moving on.
        assertTrue(start.isFinishing());
        // The sleep and the idle let any delayed start run before the loop drains every started
        // activity. Each one must be an implicit intent with no component, so no screen of the app
        // opened.
        Thread.sleep(300);
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        for (Intent started; (started = Shadows.shadowOf(start).getNextStartedActivity()) != null; ) {
            assertNull(started.getComponent());
        }
    }

    @Test
    public void immediateUpdateThatFailsLetsTheAppGoOn() throws Exception {
        playStore.offerUpdate(true, true, 8, 1);
        StartActivity start = startAgreed();
        waitFor(() -> Shadows.shadowOf(start).getLastIntentSenderRequest() != null);
        // Result code 1 is neither RESULT_OK nor RESULT_CANCELED, and unlike a cancel it lets the
        // start screen go on.
        deliverUpdateResult(start, 1); // the in-app update failed
        next(start, LoginActivity.class);

        // The device cannot start the update flow.
        org.robolectric.android.controller.ActivityController<StartActivity> again = Robolectric.buildActivity(StartActivity.class);
        // Starting any intent sender now throws on this fresh StartActivity, so setup itself has
        // to cope with the failure and still reach LoginActivity.
        Shadows.shadowOf(again.get()).setThrowIntentSenderException(true);
        next(again.setup().get(), LoginActivity.class);
    }

    @Test
    public void downloadedUpdateOffersInstallAndLaterGoesOn() throws Exception {
        playStore.downloaded();
        StartActivity start = startAgreed();
        // A downloaded update shows a dialog instead of an intent-sender request. The negative
        // button passes it over and the app continues.
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        clickDialogButton(ShadowDialog.getLatestDialog(), AlertDialog.BUTTON_NEGATIVE);
        next(start, LoginActivity.class);
    }
}
