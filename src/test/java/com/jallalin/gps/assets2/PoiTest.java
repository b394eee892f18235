/*
 * Drives the POI tab of the asset tabs through its map and form. openPois opens the tab, lets the
 * camera rest so the POIs in view load, and stores the page and its map in fields that every later
 * helper and check reads. Markers are found by the address of the NamedLocation in their tag, so a
 * test can follow one POI by its label across reloads. Each test acts on the form's fields and
 * buttons, then checks the snackbar text, the record the test server keeps, and the markers on the
 * map.
 */
package com.jallalin.gps.assets2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.view.View;
import android.widget.EditText;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.jallalin.gps.R;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;

import app.data.NamedLocation;

/**
 * Inherits sign-in with the customer's assets before each test, and tab opening and snackbar
 * waiting, from TabsTest.
 */
public class PoiTest extends TabsTest {
    /**
     * Set by openPois and read by poiMarker and type, so those helpers only work after openPois
     * has run.
     */
    private View page;
    private GoogleMap map;

    private void openPois() throws Exception {
        page = openTab("POI").requireView();
        map = mapIn(page.findViewById(R.id.map));
        settle();
        // The POIs in view load once the camera has rested for two seconds of the wall clock.
        Thread.sleep(2100);
        // The real sleep covers the wall-clock wait; the main looper is then advanced by two
        // seconds as well, so that work posted on it with a delay also runs.
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // A known POI's marker showing means the load has landed; the marker count is only checked
        // after this.
        waitFor(() -> poiMarker("Kochi Depot") != null);
    }

    /**
     * Scans every marker on the map and skips any whose tag is not a NamedLocation. With two equal
     * labels the first in getMarkers order wins, and null comes back on no match, which the
     * waitFor conditions rely on.
     */
    private Marker poiMarker(String label) {
        for (Marker marker : map.getMarkers()) {
            if (marker.getTag() instanceof NamedLocation && label.equals(((NamedLocation) marker.getTag()).address)) {
                return marker;
            }
        }
        return null;
    }

    /**
     * Sets the text directly, with no key events; the id must name an EditText on the page or the
     * cast throws.
     */
    private void type(int id, String text) {
        ((EditText) page.findViewById(id)).setText(text);
    }

    /** J25: the POIs in view show as markers; one is added by a map tap, one edited, and the new one deleted. */
    @Test
    public void poisAddEditDelete() throws Exception {
        openPois();
        // Exactly the two POIs the server holds in view show as markers after the load.
        assertEquals(2, map.getMarkers().size());

        // Add mode is turned on before the map tap, so that the tap fills the form's coordinate
        // fields.
        page.findViewById(R.id.addButton).performClick();
        settle();
        map.click(new LatLng(10.1076, 76.3516));
        assertEquals("10.1076", ((EditText) page.findViewById(R.id.latitudeField)).getText().toString());
        // Saving while the name is still empty is refused with the first snackbar.
        page.findViewById(R.id.saveButton).performClick();
        waitForSnackbar(page, "Please provide valid inputs");
        type(R.id.nameField, "Aluva Stand");
        page.findViewById(R.id.saveButton).performClick();
        waitForSnackbar(page, "Success! POI created.");
        waitFor(() -> poiMarker("Aluva Stand") != null);
        // The server record is found by the tapped latitude, which shows the coordinates went
        // through unchanged.
        assertEquals("Aluva Stand", server.find("pois", "lat", 10.1076).getString("label"));
        assertEquals(new LatLng(10.1076, 76.3516), poiMarker("Aluva Stand").getPosition());

        // Tapping an existing marker loads that POI into the form; the lookup below shows that
        // this POI has id 12 on the server.
        map.clickMarker(poiMarker("Thrissur Yard"));
        settle();
        assertEquals("Thrissur Yard", ((EditText) page.findViewById(R.id.nameField)).getText().toString());
        type(R.id.nameField, "Thrissur North Yard");
        type(R.id.latitudeField, "10.55");
        page.findViewById(R.id.saveButton).performClick();
        waitForSnackbar(page, "Success! POI updated.");
        // Looked up by its id, the same record now carries both the new label and the new
        // latitude.
        JSONObject yard = server.find("pois", "id", 12);
        assertEquals("Thrissur North Yard", yard.getString("label"));
        assertEquals(10.55, yard.getDouble("lat"), 1e-9);
        settle();

        // The POI added in this visit is deleted.
        Marker added = poiMarker("Aluva Stand");
        // The Marker object is kept so the last check can test that this very instance has left
        // the map, not just its label.
        map.clickMarker(added);
        settle();
        page.findViewById(R.id.deleteButton).performClick();
        confirm();
        waitForSnackbar(page, "Success! POI removed.");
        settle();
        // The server no longer finds any record with the label.
        assertNull(server.find("pois", "label", "Aluva Stand"));
        assertFalse(map.getMarkers().contains(added));
    }

    /** A delete that fails, as the POI went on another device, leaves the form editing it. */
    @Test
    public void failedDeleteKeepsEditing() throws Exception {
        openPois();
        map.clickMarker(poiMarker("Thrissur Yard"));
        settle();
        // Removing the record on the server while the form still edits it makes the delete fail.
        server.remove("pois", "id", 12);
        page.findViewById(R.id.deleteButton).performClick();
        confirm();
        waitForSnackbar(page, "Error! operation failed.");
        // The form still holds the POI, so Save sends an edit for id 12, and that also fails
        // because the record is gone.
        page.findViewById(R.id.saveButton).performClick();
        waitForSnackbar(page, "Error! operation failed.");
        // The last request is the edit of id 12, which shows the form stayed on the old POI and
        // did not switch to creating one.
        assertEquals("POST /json/poi/12/edit/", server.requests.get(server.requests.size() - 1));
    }

    /** The map type chosen here holds on the next visit, on this map and the finder's. */
    @Test
    public void chosenMapTypeHoldsOnTheNextVisit() throws Exception {
        // openPois is not used here, since only the map type matters and no POI load needs waiting
        // for.
        View first = openTab("POI").requireView();
        mapIn(first.findViewById(R.id.map));
        first.findViewById(R.id.layersButton).performClick();
        // The layers button opens a popup window; the satellite choice inside it is reached
        // through the application's latest popup.
        org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.satellite).performClick();
        // openTab builds a fresh AssetTabsFragment, so the satellite type here comes back from
        // what was kept, not from the first map object.
        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, mapIn(openTab("POI").requireView().findViewById(R.id.map)).getMapType());
        // tab switches within the tabs just opened, to the other map.
        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, mapIn(tab("NEAREST FINDER").requireView().findViewById(R.id.map)).getMapType());
    }

    /** Coordinates typed in without a tap on the map make a POI too. */
    @Test
    public void typedCoordinatesWithoutATap() throws Exception {
        openPois();
        page.findViewById(R.id.addButton).performClick();
        settle();
        // A name of a single space counts as blank.
        type(R.id.nameField, " ");
        type(R.id.latitudeField, "9.59");
        type(R.id.longitudeField, "76.5222");
        page.findViewById(R.id.saveButton).performClick();
        // A blank name is refused; the name and the latitude are put right.
        waitForSnackbar(page, "Error! operation failed.");
        type(R.id.nameField, "Kottayam Bay");
        // The latitude is changed as well, so the server record can then be found by the new value
        // 9.5916.
        type(R.id.latitudeField, "9.5916");
        page.findViewById(R.id.saveButton).performClick();
        waitForSnackbar(page, "Success! POI created.");
        waitFor(() -> poiMarker("Kottayam Bay") != null);
        assertEquals("Kottayam Bay", server.find("pois", "lat", 9.5916).getString("label"));
        // The marker sits exactly on the typed coordinates.
        assertEquals(new LatLng(9.5916, 76.5222), poiMarker("Kottayam Bay").getPosition());
    }
}
