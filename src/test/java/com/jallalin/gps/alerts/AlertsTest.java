package com.jallalin.gps.alerts;

import static org.junit.Assert.assertTrue;

import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.model.LatLng;
import com.jallalin.gps.AppTest;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

import app.core.TrackerState;
import app.data.Booking;

/**
 * Base of the alerts tests: the signed-in customer's assets as the asset sync keeps them, and a
 * plain activity that hosts a fragment, on a screen the size the row taps are laid out for.
 */
@Config(qualifiers = "w1080dp-h1920dp")
public abstract class AlertsTest extends AppTest {
    /** Signs Asha in and keeps the customer's assets (stub-data.json's alert devices) in TrackerState. */
    protected void signInWithAssets() throws Exception {
        TrackerState.reset();
        signIn("asha@menon.example", "fleet123");
        TrackerState state = TrackerState.getInstance();
        String[] names = {"KA-01 Truck", "KA-02 Van", "Bike 7"};
        LatLng[] places = {new LatLng(12.9716, 77.5946), new LatLng(12.9352, 77.6245), new LatLng(12.95, 77.6)};
        for (int i = 0; i < names.length; i++) {
            Booking asset = new Booking();
            asset.bookingId = 101 + i;
            asset.pickupText = names[i];
            asset.session.position = places[i];
            state.putEntry(asset.bookingId, asset);
        }
        state.setReportList(new ArrayList<>(Arrays.asList(101, 102, 103)));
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
