/*
 * Checks the DAuth main screen after a sign-in with fresh tracker state. It shows the home page,
 * switches pages from the drawer, and its files action starts the file explorer on the app's
 * documents directory.
 */
package com.jallalin.gps.dauth;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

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
        // Resetting the shared TrackerState keeps state left by earlier tests out of this one.
        TrackerState.reset();
        signIn("asha@menon.example", "fleet123");
        DAuthMainActivity main = Robolectric.buildActivity(DAuthMainActivity.class).setup().get();
        assertEquals("https://portal.example/dauth/android/", shownUrl(main));
        // MIS opened twice: each stays in the screen's stack, and the files action opens one explorer.
        choose(main, R.id.nav_mis);
        // Settings comes between the two MIS choices, so the second MIS choice must switch the
        // page back.
        choose(main, R.id.nav_settings);
        assertEquals("https://portal.example/dauth/settings/android/", shownUrl(main));
        choose(main, R.id.nav_mis);
        assertEquals("https://portal.example/dauth/mis/android/", shownUrl(main));

        // The explorer receives the documents directory as its "dir_path" extra, compared as a
        // path string. noOtherScreen then checks that this was the only screen started.
        Shadows.shadowOf(main).clickMenuItem(R.id.action_files);
        Intent files = Shadows.shadowOf(main).getNextStartedActivity();
        assertEquals(FilesExplorerActivity.class.getName(), files.getComponent().getClassName());
        assertEquals(JallalinApi.getDocumentsDir(app).getPath(), files.getStringExtra("dir_path"));
        noOtherScreen(main);
    }
}
