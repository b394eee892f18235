package com.jallalin.gps.alerts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.jallalin.gps.AppTest;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

import app.core.JallalinApi;
import app.core.TrackerState;

/**
 * Base of the alerts tests: the signed-in customer's assets loaded by the app's asset sync, and a
 * plain activity that hosts a fragment, on a screen the size the row taps are laid out for.
 */
@Config(qualifiers = "w1080dp-h1920dp")
public abstract class AlertsTest extends AppTest {
    /** Signs Asha in and loads the customer's assets, as the GPS module's dashboard and asset list do. */
    protected void signInWithAssets() throws Exception {
        TrackerState.reset();
        signIn("asha@menon.example", "fleet123");
        assertEquals(200, JallalinApi.syncCustomerInfo(app));
    }

    protected static AppCompatActivity host(Fragment fragment) {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        settle();
        return activity;
    }

    /** The device is locked, as when an alert popup shows over the lock screen. */
    protected void lockScreen() {
        Shadows.shadowOf(app.getSystemService(android.app.KeyguardManager.class)).setKeyguardLocked(true);
    }

    /** Lets the main looper's clock run on, for layouts and animations. */
    protected static void settle() {
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** Lets the clock run on, while background work goes on, until the condition holds; fails after 10 s. */
    protected static void settleUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }
}
