/*
 * Tests the alerts inbox fragment hosted in a plain activity: loading messages from the fake
 * server, opening the popup for a tapped message, sending read marks, and closing the loading
 * dialog when the screen is destroyed mid-request.
 */
package com.jallalin.gps.alerts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.jallalin.gps.R;
import com.jallalin.gps.gps.activities.AlertPopupActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.Shadows;

import app.assets.AlertsFragment;

public class AlertsInboxTest extends AlertsTest {
    private boolean read(int id) {
        // optBoolean gives false when the stored message has no read field, so such messages count
        // as unread.
        return server.find("messages", "id", id).optBoolean("read");
    }

    @Test
    public void inboxListsMessagesATapOpensThePopupAndMarkAsReadSendsTappedOnesToo() throws Exception {
        signInWithAssets();
        // The screen is locked first because the popup shows over the lock screen.
        lockScreen();
        AppCompatActivity activity = host(new AlertsFragment());
        RecyclerView list = activity.findViewById(R.id.list);
        waitFor(() -> list.getAdapter() != null);
        assertEquals(3, list.getAdapter().getItemCount());

        // The third row holds message 3.
        tapItem(list, 2);
        AlertPopupActivity popup = next(activity, AlertPopupActivity.class);
        assertEquals("New feature", ((TextView) popup.findViewById(R.id.titleTextView)).getText().toString());
        assertEquals("Geofence alerts can now be set per asset", ((TextView) popup.findViewById(R.id.subTextTextView)).getText().toString());

        // Message 3 was tapped, message 1 is still unseen: both go with "mark as read".
        Shadows.shadowOf(activity).clickMenuItem(R.id.menu_mark_as_read);
        waitFor(() -> read(1) && read(3));
        // Message 2 was already read, and message 4 stays unread after the mark.
        assertTrue(read(2));
        assertFalse(read(4));
    }

    @Test
    public void closingTheInboxWhileItLoadsClosesItsDialog() throws Exception {
        signInWithAssets();
        ActivityController<AppCompatActivity> screen = Robolectric.buildActivity(AppCompatActivity.class).setup();
        // The server answers only once the screen is gone.
        synchronized (server) {
            screen.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, new AlertsFragment()).commitNow();
            // busy is true while the loading dialog shows; destroying the screen inside the block
            // must clear it before any reply can come.
            assertTrue(busy());
            screen.pause().stop().destroy();
            assertFalse(busy());
        }
        // Leaving the block lets the late reply arrive, and waiting for idle background work lets
        // it finish against the destroyed fragment before the test ends.
        waitFor(() -> backgroundIdle());
    }
}
