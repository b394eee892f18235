/*
 * Base for the asset screens' tests. Before each test it turns on real service binding and signs
 * in with synced assets. Screens opened through open, show or track are remembered. After the
 * test, the ones still alive are paused, stopped and destroyed. The main looper is then idled so
 * unbinding runs, and the binding property is cleared. show keeps the host screen in host, which
 * subclasses use for menus and started activities.
 */
package com.jallalin.gps.gps;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import androidx.fragment.app.Fragment;
import androidx.appcompat.app.AppCompatActivity;

import com.jallalin.gps.AppTest;
import com.jallalin.gps.gps.activities.TrackActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * Base of the asset screens' tests: Asha signed in with her assets synced, services bound for
 * real, and every screen opened closed again so the services' loops end with the test.
 */
public abstract class AssetsTest extends AppTest {
    /**
     * Every controller passed to open, in opening order. closeScreens walks this list after each
     * test.
     */
    private final List<ActivityController<?>> opened = new ArrayList<>();

    @Before
    public void openGps() throws Exception {
        // Set before signing in, so any service bound from then on runs its real code.
        System.setProperty("robolectric.bindRealServices", "true");
        signInWithAssets();
    }

    @After
    public void closeScreens() {
        for (ActivityController<?> controller : opened) {
            // A test may already have destroyed a screen, so only live ones are taken through
            // pause, stop and destroy.
            if (!controller.get().isDestroyed()) {
                controller.pause().stop().destroy();
            }
        }
        // The services are unbound, and their loops end, from the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        // Cleared so tests that run later do not bind real services.
        System.clearProperty("robolectric.bindRealServices");
    }

    /** Opens the activity and closes it after the test. */
    protected <T extends Activity> ActivityController<T> open(ActivityController<T> controller) {
        opened.add(controller);
        // setup() creates, starts, resumes and shows the activity before it is returned.
        return controller.setup();
    }

    /** Shows the fragment in a plain screen, which the test then holds in host. */
    protected <T extends Fragment> T show(T fragment) {
        // Each call replaces host, so only the latest host is held here, although every host is
        // still closed after the test.
        host = open(Robolectric.buildActivity(AppCompatActivity.class));
        // commitNow adds the fragment at once, so its view exists when show returns.
        host.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        return fragment;
    }

    protected ActivityController<AppCompatActivity> host;

    /** Opens live tracking of the asset, closed after the test. */
    protected TrackActivity track(int assetId) {
        // The asset is passed to tracking in the "asset_id" extra, the same key the list's
        // tracking intent carries.
        return open(Robolectric.buildActivity(TrackActivity.class, new Intent(app, TrackActivity.class).putExtra("asset_id", assetId))).get();
    }

    /** Asha's own settings. */
    protected SharedPreferences settings() {
        return app.getSharedPreferences("asha@menon.example", Context.MODE_PRIVATE);
    }

    /** The asset's record on the server, where a test moves it as its device would. */
    protected JSONObject serverAsset(int id) {
        // Tests put fields into this record before a sync, as serverAsset(102).put("status", 4)
        // does.
        return server.find("assets", "id", id);
    }
}
