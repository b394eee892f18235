package com.jallalin.gps.dauth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.google.android.material.navigation.NavigationView;
import com.jallalin.gps.AppTest;
import com.jallalin.gps.R;
import com.jallalin.gps.common.activities.FilesExplorerActivity;
import com.jallalin.gps.dauth.activities.DAuthMainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;

import app.core.JallalinApi;
import app.core.TrackerState;

public class DAuthModuleTest extends AppTest {
    @Test
    public void homeSettingsAndMisPagesLoadAndMisOpensDocuments() throws Exception {
        TrackerState.reset();
        signIn("asha@menon.example", "fleet123");
        DAuthMainActivity main = Robolectric.buildActivity(DAuthMainActivity.class).setup().get();
        String[] urls = new String[1];
        Runnable read = () -> urls[0] = Shadows.shadowOf((WebView) main.getSupportFragmentManager()
                .findFragmentById(R.id.fragment_container).getView()).getLastLoadedUrl();

        read.run();
        assertEquals("https://portal.example/dauth/android/", urls[0]);
        String session = app.getSharedPreferences("JallalinGPS", Context.MODE_PRIVATE).getString("sessionid_value", null);
        assertTrue(CookieManager.getInstance().getCookie("https://tracking.example").contains("sessionid=" + session));
        NavigationView drawer = main.findViewById(R.id.nav_view);
        drawer.getMenu().performIdentifierAction(R.id.nav_settings, 0);
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        read.run();
        assertEquals("https://portal.example/dauth/settings/android/", urls[0]);
        drawer.getMenu().performIdentifierAction(R.id.nav_mis, 0);
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        read.run();
        assertEquals("https://portal.example/dauth/mis/android/", urls[0]);

        Shadows.shadowOf(main).clickMenuItem(R.id.action_files);
        Intent files = Shadows.shadowOf(main).getNextStartedActivity();
        assertEquals(FilesExplorerActivity.class.getName(), files.getComponent().getClassName());
        assertEquals(JallalinApi.getDocumentsDir(app).getPath(), files.getStringExtra("dir_path"));
    }
}
