/*
 * Exercises the geofence editor fragment against the fake server. Fences load as circles and
 * polygons on a map, a marker tap opens a bottom sheet to edit them, and a save or delete sends a
 * request whose reply collapses the sheet. The activity and map fields are set by openEditor, or
 * directly in a test, and the helpers use them, so they must be set first. Results are checked on
 * the server through fence(name) and on the map through its circles, polygons and markers.
 */
package com.jallalin.gps.alerts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.jallalin.gps.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import app.assets.GeofenceEditorFragment;

public class GeofenceTest extends AlertsTest {
    private AppCompatActivity activity;
    private GoogleMap map;

    private void openEditor() throws Exception {
        signInWithAssets();
        activity = host(new GeofenceEditorFragment());
        map = mapIn(activity.findViewById(R.id.geofenceEditorMap));
        // The fixture holds one circle fence and one polygon fence, so seeing both means the load
        // has finished.
        waitFor(() -> map != null && map.getCircles().size() == 1 && map.getPolygons().size() == 1);
    }

    private Marker markerAt(double lat, double lng) {
        for (Marker marker : map.getMarkers()) {
            // Positions are compared within 1e-6 degrees instead of exactly; a null result is how
            // tests show a marker has left the map.
            if (Math.abs(marker.getPosition().latitude - lat) < 1e-6 && Math.abs(marker.getPosition().longitude - lng) < 1e-6) {
                return marker;
            }
        }
        return null;
    }

    /** Taps the fence's marker and lets the sheet open. */
    private void select(double lat, double lng) {
        map.clickMarker(markerAt(lat, lng));
        settle();
    }

    private JSONObject fence(String name) {
        // Tests use the null returned for a missing name to show a deletion reached the server.
        return server.find("geofences", "name", name);
    }

    private void type(int field, String text) {
        ((EditText) activity.findViewById(field)).setText(text);
    }

    /** Waits until the reply to a save or delete has closed the sheet. */
    private void awaitClosedSheet() throws Exception {
        BottomSheetBehavior<View> sheet = BottomSheetBehavior.from(activity.findViewById(R.id.geofenceSheet));
        // Only the reply collapses the sheet, so its collapsed state shows the request has been
        // answered.
        settleUntil(() -> sheet.getState() == BottomSheetBehavior.STATE_COLLAPSED);
    }

    private void save() throws Exception {
        activity.findViewById(R.id.geofenceEditorSaveButton).performClick();
        awaitClosedSheet();
    }

    private void deleteSelected() throws Exception {
        activity.findViewById(R.id.geofenceEditorDeleteFab).performClick();
        confirm();
        awaitClosedSheet();
    }

    @Test
    public void fencesAreAddedByTapOrAtAVehicleThenTheNewOneIsEditedAndDeleted() throws Exception {
        openEditor();
        activity.findViewById(R.id.geofenceEditorAddFab).performClick();
        settle();
        // With adding armed, a map tap sets the new fence's center, shown in the latitude field as
        // "12.99".
        map.click(new LatLng(12.99, 77.61));
        assertEquals("12.99", ((TextView) activity.findViewById(R.id.geofenceEditorLatitude)).getText().toString());
        // Tapping the add marker by mistake keeps the add going.
        select(12.99, 77.61);
        type(R.id.geofenceEditorTitle, "Office");
        type(R.id.geofenceEditorRadius, "120");
        save();
        JSONObject office = fence("Office");
        assertEquals(120, office.getDouble("radius"), 0);
        assertEquals(12.99, office.getJSONObject("center").getDouble("lat"), 1e-9);
        // The new circle is drawn beside the fixture's, making two.
        assertEquals(2, map.getCircles().size());

        activity.findViewById(R.id.geofenceEditorAddFab).performClick();
        settle();
        activity.findViewById(R.id.geofenceEditorListButton).performClick();
        // The list button opens the vehicle list, and row 2's vehicle position becomes the center,
        // latitude 10.1076.
        tapItem(activity.findViewById(R.id.recycler_vehicles), 2);
        type(R.id.geofenceEditorTitle, "Bike stand");
        save();
        assertEquals(10.1076, fence("Bike stand").getJSONObject("center").getDouble("lat"), 1e-9);

        // The new fence is edited and deleted under the id the server gave it.
        select(12.99, 77.61);
        // Office's marker now opens the sheet in edit mode, so the map holds the fence under its
        // new server id.
        assertEquals("Edit Office", ((TextView) activity.findViewById(R.id.geofenceEditorTitleText)).getText().toString());
        type(R.id.geofenceEditorRadius, "200");
        save();
        assertEquals(200, fence("Office").getDouble("radius"), 0);
        select(12.99, 77.61);
        deleteSelected();
        assertNull(fence("Office"));
        // Bike stand and the fixture circle remain, so there are still two circles.
        assertEquals(2, map.getCircles().size());
        assertNull(markerAt(12.99, 77.61));
    }

    @Test
    public void fencesTheAppCannotReadLeaveTheMapEmpty() throws Exception {
        JSONArray fences = server.list("geofences");
        for (int i = 0; i < fences.length(); i++) {
            // With every name removed, no fence can be read.
            fences.getJSONObject(i).remove("name");
        }
        signInWithAssets();
        activity = host(new GeofenceEditorFragment());
        map = mapIn(activity.findViewById(R.id.geofenceEditorMap));
        waitFor(() -> !busy());
        // The load ends without drawing any marker.
        assertTrue(map.getMarkers().isEmpty());
    }

    @Test
    public void turningTheScreenWhileFencesLoadKeepsTheEditor() throws Exception {
        signInWithAssets();
        ActivityController<AppCompatActivity> screen = Robolectric.buildActivity(AppCompatActivity.class).setup();
        // The server answers only once the screen has turned.
        synchronized (server) {
            screen.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, new GeofenceEditorFragment()).commitNow();
            settle();
            // The activity is recreated while the request is still blocked, so the answer reaches
            // the new screen's editor.
            screen.recreate();
        }
        map = mapIn(screen.get().findViewById(R.id.geofenceEditorMap));
        // The editor in the recreated activity still draws the fixture circle once the server
        // answers.
        waitFor(() -> map.getCircles().size() == 1 && backgroundIdle());
        settle();
    }

    @Test
    public void circleAndPolygonFencesAreEditedAndADeletedPolygonLeavesTheMap() throws Exception {
        openEditor();
        // This is the circle fence's marker.
        select(12.9352, 77.6245);
        // Without a name nothing is sent.
        type(R.id.geofenceEditorTitle, "");
        int requests = server.requests.size();
        activity.findViewById(R.id.geofenceEditorSaveButton).performClick();
        settle();
        // An empty title stops the save before any request, so the request count is unchanged.
        assertEquals(requests, server.requests.size());

        select(12.975, 77.595);
        // The polygon fence hides the radius row.
        assertEquals(View.GONE, activity.findViewById(R.id.geofenceEditorRadiusRow).getVisibility());
        type(R.id.geofenceEditorTitle, "Market Yard");
        save();
        JSONObject market = fence("Market Yard");
        // The saved polygon keeps its four vertices.
        assertEquals(4, market.getJSONArray("poly_lats").length());

        select(12.975, 77.595);
        deleteSelected();
        assertNull(fence("Market Yard"));
        assertTrue(map.getPolygons().isEmpty());
        assertNull(markerAt(12.975, 77.595));
    }
}
