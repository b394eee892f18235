/*
 * Base for the alert tests, adding to AppTest a locked keyguard and a wait that moves the main
 * looper's clock forward between checks.
 */
package com.jallalin.gps.alerts;

import android.os.Looper;

import com.jallalin.gps.AppTest;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

/**
 * Base of the alerts tests, which mostly sign in with the customer's assets and host a fragment in
 * a plain activity, on a screen the size the row taps are laid out for.
 */
@Config(qualifiers = "w1080dp-h1920dp")
public abstract class AlertsTest extends AppTest {
    /** The device is locked, as when an alert popup shows over the lock screen. */
    protected void lockScreen() {
        // The Robolectric shadow makes KeyguardManager report the device as locked.
        Shadows.shadowOf(app.getSystemService(android.app.KeyguardManager.class)).setKeyguardLocked(true);
    }

    /** Lets the clock run on, while background work goes on, until the condition holds; fails after 10 s. */
    protected static void settleUntil(BooleanSupplier condition) throws InterruptedException {
        waitFor(() -> {
            // Each poll advances the main looper by 100 ms of simulated time, so delayed tasks
            // such as sheet animations can run before the condition is checked.
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return condition.getAsBoolean();
        });
    }
}
