/*
 * Robolectric tests of the nearest finder tab. The user picks a source: an asset, the device's
 * location, or a point tapped on the map. The Go button lists the other assets by distance, and
 * tapping a row draws a route on the map. The helpers keep the page, map and route list in fields
 * set by openFinder, and chooseSource drives the source dialog. Expected rows are built with the
 * same distance function the app uses, so the tests check rounding and order rather than fixed
 * numbers.
 */
package com.jallalin.gps.assets2;

import static org.junit.Assert.assertEquals;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.jallalin.gps.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;

import app.core.JallalinApi;

public class NearestFinderTest extends TabsTest {
    private View page;
    private GoogleMap map;
    private RecyclerView routes;

    private void openFinder() throws Exception {
        page = openTab("NEAREST FINDER").requireView();
        // mapIn gives the map inside the view; routes and markers are read from it later.
        map = mapIn(page.findViewById(R.id.map));
        settle();
        routes = page.findViewById(R.id.routes);
    }

    /** Picks the source's kind in the dialog the source label opens. */
    private void chooseSource(int which) {
        page.findViewById(R.id.source).performClick();
        // Items 0, 1 and 2 of this dialog are an asset, the current location and a point on the
        // map, as the tests use them.
        Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(which);
        settle();
    }

    private static String distance(String name, LatLng from, double lat, double lng) {
        // Meters are rounded to km with two decimals: 12345 m, divided by 10, rounds to 1235, and
        // dividing by 100 gives 12.35 KM.
        return name + " : " + Math.round(JallalinApi.distanceMeters(from.latitude, from.longitude, lat, lng) / 10d) / 100d + " KM";
    }

    /** The text of the route list's row at the position, bound as the list binds it. */
    private String route(int position) {
        // The row is bound directly through the adapter, so positions that are not on screen can
        // be read too.
        RecyclerView.ViewHolder holder = routes.getAdapter().createViewHolder(routes, 0);
        routes.getAdapter().bindViewHolder(holder, position);
        return ((android.widget.TextView) holder.itemView.findViewById(R.id.distance_text)).getText().toString();
    }

    /** J27: the other assets by distance from the asset chosen, and the route to one of them. */
    @Test
    public void nearestAssetsAndDirections() throws Exception {
        openFinder();
        chooseSource(0);
        tapItem(page.findViewById(R.id.recycler_vehicles), 0);
        LatLng truck = new LatLng(10.02, 76.31);
        assertEquals("KL-07 AB 1234", ((android.widget.TextView) page.findViewById(R.id.source)).getText().toString());
        // Go is pressed after the source asset is picked; the adapter appears once the lookup
        // finishes.
        page.findViewById(R.id.go).performClick();
        waitFor(() -> routes.getAdapter() != null);
        // KL-07 GH 3456 has no device, so no position to be near to: it is left out.
        List<String> shown = new ArrayList<>();
        // Every row is read through route(), because rows further down may not be laid out.
        for (int i = 0; i < routes.getAdapter().getItemCount(); i++) {
            shown.add(route(i));
        }
        assertEquals(Arrays.asList(distance("Excavator 3", truck, 10.05, 76.33), distance("Field Officer Anu", truck, 9.9816, 76.2999),
                distance("KL-39 EF 9012", truck, 10.1076, 76.3516), distance("KL-07 CD 5678", truck, 9.9312, 76.2673),
                distance("KL-01 IJ 7890", truck, 8.5241, 76.9366)), shown);

        tapItem(routes, 1);
        // Tapping a route row draws two polylines; the first runs straight from the source to the
        // chosen asset.
        waitFor(() -> map.getPolylines().size() == 2);
        List<LatLng> line = map.getPolylines().get(0).getPoints();
        assertEquals(2, line.size());
        assertEquals(truck.latitude, line.get(0).latitude, 1e-5);
        // Row 1 is the second-nearest asset, so the line ends at its longitude.
        assertEquals(76.2999, line.get(1).longitude, 1e-5);
        // The two markers are one for the source and one for the destination.
        assertEquals(2, map.getMarkers().size());
    }

    /** From the device's location every asset with a position is listed; with the source cleared, none is looked up. */
    @Test
    public void currentLocationAndNoSource() throws Exception {
        // Permission is granted and a GPS fix is set before the tab opens, so the current-location
        // choice has a position to use.
        Shadows.shadowOf((android.app.Application) app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        Shadows.shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(10.0);
        here.setLongitude(76.3);
        Shadows.shadowOf(locations).simulateLocation(here);
        openFinder();
        chooseSource(1);
        waitFor(() -> page.findViewById(R.id.go).getVisibility() == View.VISIBLE);
        page.findViewById(R.id.go).performClick();
        waitFor(() -> routes.getAdapter() != null);
        // With no source asset to leave out, all six assets that have positions are listed.
        assertEquals(6, routes.getAdapter().getItemCount());
        assertEquals(distance("Field Officer Anu", new LatLng(10.0, 76.3), 9.9816, 76.2999), rowText(routes, 0, R.id.distance_text));

        // A point tapped on the map is a source; opening the choice again drops it, and going
        // on without one is refused.
        chooseSource(2);
        // A map tap sets the source point while the map choice is active.
        map.click(new LatLng(9.5, 76.5));
        page.findViewById(R.id.source).performClick();
        // Opening the choice again drops the tapped point, and dismissing the dialog leaves no
        // source at all.
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        settle();
        page.findViewById(R.id.go).performClick();
        waitForSnackbar(page, "Source location not selected");
        // Nor is a route drawn from no source to an asset still listed.
        tapItem(routes, 0);
        waitForSnackbar(page, "Source location not selected");
    }
}
