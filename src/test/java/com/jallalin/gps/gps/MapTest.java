/*
 * Checks the assets map and the single-asset tracking screen against the fake server. It covers a
 * marker for each asset and live movement, the stored map type, focusing an asset from the list,
 * restoring after a subscription has lapsed, the live-update interval dialog, and tracking once
 * the session has ended. The map fragment is hosted through the inherited show helper, and its
 * GoogleMap is read with mapIn. Markers are found by title, and time-driven updates are forced by
 * idling the main looper for a set duration.
 */
package com.jallalin.gps.gps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.text.InputType;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.jallalin.gps.R;
import com.jallalin.gps.gps.activities.HistoryActivity;
import com.jallalin.gps.gps.activities.TrackActivity;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import app.assets.MapFragment;
import app.core.JallalinApi;

public class MapTest extends AssetsTest {
    /**
     * Returns the first marker with this title. A missing marker fails the test at once instead of
     * giving null.
     */
    private static Marker marker(GoogleMap map, String title) {
        for (Marker marker : map.getMarkers()) {
            if (title.equals(marker.getTitle())) {
                return marker;
            }
        }
        throw new AssertionError("no marker " + title);
    }

    @Test
    public void mapShowsEachAssetMovesItLiveAndKeepsTheChosenType() throws Exception {
        // 101 has moved since the last sync; the update service's first sync brings it.
        serverAsset(101).put("lat", 10.03).put("lng", 76.32);
        MapFragment fragment = show(new MapFragment());
        GoogleMap map = mapIn(fragment.getView().findViewById(R.id.map_view));
        assertEquals(5, map.getMarkers().size());
        // The map first draws the locally stored data, so 101 still shows its old latitude until
        // the sync has run.
        assertEquals(10.02, marker(map, "KL-07 AB 1234").getPosition().latitude, 1e-9);
        waitFor(() -> "Assets updated".equals(ShadowToast.getTextOfLatestToast()));
        // Idling 11 seconds of looper time lets the map's delayed refresh run after the sync.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertEquals(new LatLng(10.03, 76.32), marker(map, "KL-07 AB 1234").getPosition());

        fragment.getView().findViewById(R.id.fab_locate).performClick();
        // The locate button opens a popup of map types, found as the application's latest popup
        // window.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        View satellite = popup.getContentView().findViewById(R.id.satellite), terrain = popup.getContentView().findViewById(R.id.terrain);
        satellite.performClick();
        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, map.getMapType());
        // The chosen type is also saved under map_type so that it persists.
        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, settings().getInt("map_type", 0));
        assertNotNull(satellite.getBackground());
        terrain.performClick();
        assertEquals(GoogleMap.MAP_TYPE_TERRAIN, map.getMapType());
        // Only the selected type keeps a background, so choosing terrain clears the background of
        // satellite.
        assertNull(satellite.getBackground());
        assertNotNull(terrain.getBackground());

        // The picker focuses 102: the camera goes there and its window opens.
        fragment.getView().findViewById(R.id.fab_list_hide).performClick();
        // Position 1 in the vehicle list is asset 102.
        tapItem(fragment.getView().findViewById(R.id.recycler_vehicles), 1);
        // Three seconds of looper time let the camera move and the info window open.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(new LatLng(9.9312, 76.2673), map.getCameraPosition().target);
        assertTrue(marker(map, "KL-07 CD 5678").isInfoWindowShown());
    }

    @Test
    public void aFocusedAssetThatLeftTheListFitsAllOnRestore() throws Exception {
        MapFragment fragment = show(new MapFragment());
        // The update service's first sync ends before the server's data changes.
        waitFor(() -> "Assets updated".equals(ShadowToast.getTextOfLatestToast()));
        fragment.getView().findViewById(R.id.fab_list_hide).performClick();
        tapItem(fragment.getView().findViewById(R.id.recycler_vehicles), 4);
        // 105's subscription ends, then the screen turns.
        serverAsset(105).put("expiry", System.currentTimeMillis() - 86400000L);
        // Syncs customer info directly, so the stored list drops 105 before the recreate.
        assertEquals(200, JallalinApi.syncCustomerInfo(app));
        host.recreate();
        // The fragment after recreate is a new instance, taken from the recreated host.
        MapFragment restored = (MapFragment) host.get().getSupportFragmentManager().getFragments().get(0);
        GoogleMap map = mapIn(restored.getView().findViewById(R.id.map_view));
        // With the focused asset gone, the restored map shows the remaining four markers.
        assertEquals(4, map.getMarkers().size());
    }

    @Test
    public void liveUpdateTurnedOffAfterAnIntervalThatIsNoNumberKeepsTheMap() throws Exception {
        // Live update starts off, so nothing is bound when the fragment opens.
        settings().edit().putBoolean("auto_refresh", false).commit();
        MapFragment fragment = show(new MapFragment());
        MenuItem live = optionsMenu(host.get()).findItem(R.id.map_automatic_live_update);
        fragment.onOptionsItemSelected(live);
        EditText interval = (EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        // The masked input class shows the field accepts numbers only. setText puts "ten" in
        // anyway, bypassing that.
        assertEquals(InputType.TYPE_CLASS_NUMBER, interval.getInputType() & InputType.TYPE_MASK_CLASS);
        interval.setText("ten");
        confirm();
        // Nothing was bound, so nothing is unbound.
        fragment.onOptionsItemSelected(live);
        // Choosing live update again with nothing bound must leave no unbound service connection
        // behind.
        assertTrue(shadowOf((android.app.Application) app).getUnboundServiceConnections().isEmpty());
    }

    @Test
    public void trackingEndsWhenTheSessionHasEnded() throws Exception {
        // With no server session, tracking still requests asset 101 once, and its background work
        // must then come to an end.
        server.sessions.clear();
        track(101);
        waitFor(() -> server.requests.contains("GET /json/asset/101/"));
        waitFor(() -> backgroundIdle());
    }

    @Test
    public void trackingMovesTheAssetAndOpensItsHistory() throws Exception {
        // A speed of 58.5 is what the speed label must show once tracking has read the asset.
        serverAsset(101).put("lat", 10.03).put("lng", 76.32).put("speed", 58.5);
        TrackActivity track = track(101);
        GoogleMap map = mapIn(track.findViewById(R.id.track_map));
        TextView speed = track.findViewById(R.id.track_speed);
        waitFor(() -> speed.getText().toString().startsWith("58.5 Km/h"));
        // Two seconds of looper time let the marker and the camera move to the new position.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(new LatLng(10.03, 76.32), marker(map, "KL-07 AB 1234").getPosition());
        assertEquals(new LatLng(10.03, 76.32), map.getCameraPosition().target);

        track.findViewById(R.id.track_history).performClick();
        // The history button passes the tracked asset through asset_id. A result of -1 would mean
        // the extra was missing.
        assertEquals(101, next(track, HistoryActivity.class).getIntent().getIntExtra("asset_id", -1));
    }
}
