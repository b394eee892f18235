/*
 * Lets the user pick a source point, which can be a tracked asset's position, the device's current
 * location or a tapped map point. It ranks the other tracked assets by distance from that point
 * and draws a route to whichever one is tapped in a horizontal list. Choosing a source sets the
 * shared fields source and sourceIndex and shows the action button. That button starts
 * DistanceMatrixTask, which builds a sorted SelectableAdapter. Tapping a list item starts
 * DirectionsTask, which places start and end markers, fits the camera and draws two stacked
 * polylines. googleMap stays null until onMapReady runs, and the MapView is driven by the fragment
 * lifecycle callbacks forwarded below.
 */
package app.assets2;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.tasks.CancellationTokenSource;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;

import app.R;
import app.core.ApiClient;
import app.core.TrackerState;
import app.adapter.SelectableAdapter;
import app.data.Booking;
import app.data.MapTypePopup;
import app.data.VehicleSelector;

import app.listener.RecyclerItemClickListener;

import app.util.PolylineDecoder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DirectionsFragment extends Fragment implements OnMapReadyCallback {
    /**
     * Set from getActivity in onCreate and shared by the dialogs, the location client and both
     * AsyncTasks.
     */
    private Context context;

    private MapView mapView;
    private GoogleMap googleMap;
    private SharedPreferences preferences;
    private TrackerState store;

    private TextView sourceLabel;
    private VehicleSelector sourcePicker;
    private ExtendedFloatingActionButton actionButton;
    private RecyclerView routeList;
    private SelectableAdapter routeData;
    private FloatingActionButton fab;
    private MapTypePopup mapTypePopup;

    /**
     * Read from preferences in onCreate, applied to the map in onMapReady and handed to
     * MapTypePopup as its starting values.
     */
    private int mapType;
    private boolean trafficEnabled;

    /**
     * Store index of the asset chosen as source. It is reset to 0 whenever a new source is
     * started, and it is passed to getDistanceMatrix and skipped in DistanceMatrixTask's device
     * loop.
     */
    private int sourceIndex;
    /**
     * Draggable marker at the chosen source. Dragging it updates source through onMarkerDragEnd.
     */
    private Marker pickedMarker;
    private LatLng source;
    /**
     * startMarker, endMarker and the two polylines show the last drawn route. DirectionsTask
     * replaces them and the action button removes them.
     */
    private Marker startMarker;
    private Marker endMarker;
    private Polyline outlineLine;
    private Polyline routeLine;
    /**
     * Gate for map taps. Only the "Choose on Map" option sets it to true.
     */
    private boolean selectingOnMap = false;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // MapView needs its lifecycle forwarded. mapView is assigned in onCreateView, which runs
        // before this callback, so it is non-null here.
        mapView.onCreate(savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getActivity();
        store = TrackerState.getInstance();

        // The preferences file is named after the "username" stored in another preferences file,
        // so map type and traffic settings are kept separately for each stored username.
        preferences = context.getSharedPreferences(context.getSharedPreferences("JallalinGPS", Context.MODE_PRIVATE).getString("username", ""), Context.MODE_PRIVATE);
        mapType = preferences.getInt("map_type", GoogleMap.MAP_TYPE_NORMAL);
        // Traffic is on unless the user has saved otherwise. The map type defaults to normal.
        trafficEnabled = preferences.getBoolean("map_traffic", true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_directions, container, false);

        // MAPS

        mapView = view.findViewById(R.id.map);
        // onMapReady is called later, and until then googleMap is null; useCurrentLocation checks
        // for that.
        mapView.getMapAsync(this);
        MapsInitializer.initialize(context);

        sourceLabel = view.findViewById(R.id.source);
        sourceLabel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Clears the previous source before a new one is chosen. Until a new source is
                // picked, source stays null and the action button's task stops with "Source
                // location not selected".
                sourceIndex = 0;
                source = null;
                if (pickedMarker != null) pickedMarker.remove();
                pickedMarker = null;
                selectingOnMap = false;

                // An option's index in this array selects the switch case below, and the label
                // shows the chosen option's text before the action runs.
                final CharSequence[] options = {"Asset Location", "Current Location", "Choose on Map"};
                new AlertDialog.Builder(context)
                        .setTitle("Select Source")
                        .setItems(options, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                sourceLabel.setText(options[which]);
                                switch (which) {
                                    case 0:
                                        // Shows the asset list. The chosen asset comes back
                                        // through onVehicleToggled.
                                        sourcePicker.show();
                                        break;
                                    case 1:
                                        useCurrentLocation();
                                        break;
                                    case 2:
                                        enableMapSelection();
                                        break;
                                }
                            }
                        })
                        .create().show();
            }
        });
        // Only onVehicleToggled changes state here. onSelectionConfirmed does nothing in this
        // fragment.
        sourcePicker = new VehicleSelector(context, view, false, false, new VehicleSelector.SelectionListener() {
            @Override
            public void onVehicleToggled(int index) {
                sourceIndex = index;
                // The chosen asset becomes the source. sourceIndex drops that asset from the
                // distance list, so it is not ranked against itself.
                source = store.getEntry(index).session.position;
                // Drops the draggable marker on the asset and centres the camera there, so the
                // user can still drag the source away from the asset.
                placePickedMarker(source);
                sourceLabel.setText(store.getEntry(index).name);
                // The action button is shown whenever a source is set and hidden again once it has
                // started a task.
                actionButton.setVisibility(View.VISIBLE);
            }

            @Override
            public void onSelectionConfirmed(ArrayList selected) {

            }
        });
        actionButton = view.findViewById(R.id.go);
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view1) {
                // The task reads source and sourceIndex, not the markers or lines, so clearing
                // the map right after starting it does not affect the request.
                new DistanceMatrixTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                actionButton.setVisibility(View.GONE);

                if (pickedMarker != null) {
                    pickedMarker.remove();
                    pickedMarker = null;
                }
                if (startMarker != null) {
                    startMarker.remove();
                    startMarker = null;
                }
                if (endMarker != null) {
                    endMarker.remove();
                    endMarker = null;
                }
                if (outlineLine != null) {
                    outlineLine.remove();
                    outlineLine = null;
                }
                if (routeLine != null) {
                    routeLine.remove();
                    routeLine = null;
                }
            }
        });

        routeList = view.findViewById(R.id.routes);
        // Horizontal list filled by DistanceMatrixTask's adapter, with nearest assets first.
        routeList.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
        routeList.addOnItemTouchListener(new RecyclerItemClickListener(context, new RecyclerItemClickListener.ItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // The list stays shown after the source is cleared, but a route needs a source.
                if (source == null) {
                    Snackbar.make(sourceLabel, "Source location not selected", Snackbar.LENGTH_LONG).show();
                    return;
                }
                // Marks the tapped row so that getSelectedDevice returns that row's Booking.
                routeData.selectPosition(position);
                // source is the origin of the route. The tapped device's Booking supplies the
                // end position.
                new DirectionsTask(source, routeData.getSelectedDevice()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }

            @Override
            public void onItemLongClick(View view, int position) {

            }
        }));

        fab = view.findViewById(R.id.types);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view1) {
                // Built on the first tap and reused afterwards. It keeps the googleMap reference
                // and preferences as they were at that tap.
                if (mapTypePopup == null)
                    mapTypePopup = new MapTypePopup(getActivity(), googleMap, fab, preferences);
                mapTypePopup.show(mapType, trafficEnabled);
            }
        });

        return view;
    }

    /**
     * Only raises the flag. The map click listener in onMapReady then sets source and the marker.
     */
    private void enableMapSelection() {
        selectingOnMap = true;
    }

    /**
     * Replaces any earlier picked marker and centres the camera on the point at zoom 13 with no
     * tilt or bearing.
     */
    private void placePickedMarker(LatLng position) {
        if (pickedMarker != null) pickedMarker.remove();
        pickedMarker = googleMap.addMarker(new MarkerOptions().position(position).draggable(true));
        googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(position, 13, 0, 0)));
    }

    private void useCurrentLocation() {
        if (googleMap == null) {
            Snackbar.make(sourceLabel, "Map not initialized", Snackbar.LENGTH_LONG).show();
            return;
        }
        try {
            LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            // Only the GPS provider is checked. When it is off, the label falls back to the
            // pick_location text, source stays null and the dialog offers the system location
            // settings screen.
            if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                sourceLabel.setText(R.string.pick_location);
                new AlertDialog.Builder(context)
                        .setTitle("Enable Location!")
                        .setMessage("Location service is disabled, please enable it.")
                        .setPositiveButton("Enable", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                context.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                            }
                        })
                        .setNegativeButton("Cancel", null)
                        .show();
                return;
            }
            FusedLocationProviderClient locationClient = LocationServices.getFusedLocationProviderClient(context);
            // One high-accuracy fix is requested. The fresh cancellation token is never cancelled
            // here, so the request runs until it completes or fails.
            locationClient.getCurrentLocation(LocationRequest.PRIORITY_HIGH_ACCURACY, new CancellationTokenSource().getToken())
                    .addOnCompleteListener(new OnCompleteListener<Location>() {
                        @Override
                        public void onComplete(Task<Location> task) {
                            // A failed request has no result; the failure listener reports it.
                            if (!task.isSuccessful()) return;
                            Location location = task.getResult();
                            if (location == null) {
                                Snackbar.make(sourceLabel, "Failed to get location", Snackbar.LENGTH_LONG).show();
                                return;
                            }
                            source = new LatLng(location.getLatitude(), location.getLongitude());
                            placePickedMarker(source);
                            actionButton.setVisibility(View.VISIBLE);
                        }
                    })
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(Exception e) {
                            Snackbar.make(sourceLabel, "Failed to get location", Snackbar.LENGTH_LONG).show();
                        }
                    });
        } catch (SecurityException ex) {
            Snackbar.make(sourceLabel, "Failed to get location", Snackbar.LENGTH_LONG).show();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mapView.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mapView.onLowMemory();
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        this.googleMap = googleMap;

        googleMap.setMapType(mapType);
        googleMap.setTrafficEnabled(trafficEnabled);
        // Shows the device-location layer on the map but hides its built-in button.
        googleMap.setMyLocationEnabled(true);
        googleMap.getUiSettings().setMyLocationButtonEnabled(false);
        googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
                // Taps only set the source after "Choose on Map" is picked. A marker is added only
                // if none exists, so later taps change source without moving that marker.
                if (selectingOnMap) {
                    source = latLng;
                    if (pickedMarker == null)
                        pickedMarker = googleMap.addMarker(new MarkerOptions().position(latLng).draggable(true));
                    actionButton.setVisibility(View.VISIBLE);
                }
            }
        });
        googleMap.setOnMarkerDragListener(new GoogleMap.OnMarkerDragListener() {
            @Override
            public void onMarkerDragStart(Marker marker) {

            }

            @Override
            public void onMarkerDrag(Marker marker) {

            }

            @Override
            public void onMarkerDragEnd(Marker marker) {
                // Dragging a picked marker moves the source with it, whether the marker came from
                // an asset, the current location or a map tap.
                source = marker.getPosition();
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        mapView.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        mapView.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mapView.onSaveInstanceState(outState);
    }

    private class DistanceMatrixTask extends AsyncTask<Void, Void, String> {
        /**
         * Created when the task object is constructed, which happens on the UI thread in the
         * action button's click handler.
         */
        ProgressDialog progressDialog = new ProgressDialog(context);

        @Override
        protected void onPreExecute() {
            progressDialog.setMessage("Processing");
            progressDialog.show();
        }

        @Override
        protected String doInBackground(Void... voids) {
            // Runs off the UI thread, so a null source is returned as an error message for
            // onPostExecute to show.
            if (source == null) return "Source location not selected";
            // The response carries "distances" and "durations" matrices. Only their first row, the
            // row for the source, is read below.
            JSONObject response = ApiClient.getDistanceMatrix(context, sourceIndex, source);
            if (!response.has("distances")) return "Could not get data";

            JSONArray distances = response.optJSONArray("distances");
            JSONArray durations = response.optJSONArray("durations");
            if (distances == null || durations == null) return "Invalid data received";

            JSONArray rowDistances = distances.optJSONArray(0);
            JSONArray rowDurations = durations.optJSONArray(0);
            ArrayList<Pair<Integer, Pair<Double, Long>>> pairList = new ArrayList<>();

            // Column 0 of the first matrix row is skipped. Each device other than sourceIndex takes
            // the next column in getDeviceList order, so that list must match the order the
            // distance matrix was built in.
            int j = 1;
            for (Integer idx : (ArrayList<Integer>) store.getDeviceList()) {
                // Example: with getDeviceList [0, 1, 2] and sourceIndex 1, device 0 reads column 1
                // and device 2 reads column 2. If sourceIndex matches no listed device, every
                // device takes a column.
                if (idx != sourceIndex) {
                    // A null column, an asset with no position, is left out.
                    if (!rowDistances.isNull(j))
                        pairList.add(new Pair<>(idx, new Pair<>(
                                rowDistances.optDouble(j),
                                rowDurations.optLong(j)
                        )));
                    j++;
                }
            }
            // Sorts in ascending order of distance, with durations carried along. Distances 1200.0
            // and 800.5 put the 800.5 entry first. Equal distances compare as 0, and
            // Collections.sort is stable, so such entries keep their list order.
            Collections.sort(pairList, new Comparator<Pair<Integer, Pair<Double, Long>>>() {
                @Override
                public int compare(Pair<Integer, Pair<Double, Long>> o1, Pair<Integer, Pair<Double, Long>> o2) {
                    return o1.second.first.doubleValue() == o2.second.first.doubleValue() ? 0 : (o1.second.first < o2.second.first ? -1 : 1);
                }
            });
            // Built here and only attached to the list in onPostExecute. On an error return the
            // list keeps its previous adapter.
            routeData = new SelectableAdapter(context, pairList);
            return null;
        }

        @Override
        protected void onPostExecute(String error) {
            // Runs on the UI thread. A non-null result is an error message shown in a snackbar,
            // and null means routeData is ready to attach.
            progressDialog.hide();
            if (error != null) {
                Snackbar.make(sourceLabel, error, Snackbar.LENGTH_LONG).show();
                return;
            }
            routeList.setAdapter(routeData);
        }
    }

    private class DirectionsTask extends AsyncTask<Void, Void, JSONObject> {
        /**
         * origin and routeInfo are captured when the task is created, so changing source while the
         * request runs does not change this route.
         */
        private final Booking routeInfo;
        private final LatLng origin;
        private final ProgressDialog progressDialog = new ProgressDialog(context);

        public DirectionsTask(LatLng origin, Booking routeInfo) {
            this.origin = origin;
            this.routeInfo = routeInfo;
        }

        @Override
        protected void onPreExecute() {
            progressDialog.setMessage("Processing");
            progressDialog.show();
        }

        @Override
        protected JSONObject doInBackground(Void... voids) {
            // Asks for a route from origin to the device's session position as it was when the
            // task was created.
            return ApiClient.getDirections(context, origin, routeInfo.session.position);
        }

        @Override
        protected void onPostExecute(JSONObject response) {
            if (startMarker != null) startMarker.remove();
            // Anchoring at horizontal centre, bottom edge puts the bottom centre of the start
            // bitmap on the origin. The end marker below is anchored three quarters of the way
            // down.
            startMarker = googleMap.addMarker(new MarkerOptions()
                    .position(origin)
                    .icon(BitmapDescriptorFactory.fromBitmap(ApiClient.createMarkerBitmap(
                            context,
                            getLayoutInflater(),
                            "Start",
                            R.drawable.vec_pin,
                            Color.BLACK,
                            0
                    )))
                    .anchor(0.5f, 1)
            );
            if (endMarker != null) endMarker.remove();
            // The end marker shows the device's name, status icon, status colour and
            // heading.
            endMarker = googleMap.addMarker(new MarkerOptions()
                    .position(routeInfo.session.position)
                    .icon(BitmapDescriptorFactory.fromBitmap(ApiClient.createMarkerBitmap(
                            context,
                            getLayoutInflater(),
                            routeInfo.name,
                            ApiClient.getAssetIconResId(context, routeInfo.session.status, routeInfo.category, routeInfo.type),
                            ApiClient.getStatusColor(context, routeInfo.session.status),
                            (float) routeInfo.session.heading
                    )))
                    .anchor(0.5f, 0.75f)
            );
            progressDialog.hide();

            // Fit the camera around the start and end markers
            double southBound = origin.latitude < 90 ? origin.latitude : 90;
            double northBound = origin.latitude > -90 ? origin.latitude : -90;
            double westBound = origin.longitude < 180 ? origin.longitude : 180;
            double eastBound = origin.longitude > -180 ? origin.longitude : -180;

            LatLng p = endMarker.getPosition();
            southBound = p.latitude < southBound ? p.latitude : southBound;
            northBound = p.latitude > northBound ? p.latitude : northBound;
            westBound = p.longitude < westBound ? p.longitude : westBound;
            eastBound = p.longitude > eastBound ? p.longitude : eastBound;
            // The box is fitted with 64 pixels of padding, so both markers stay clear of the map
            // edges.
            googleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(new LatLngBounds(
                            new LatLng(southBound, westBound),
                            new LatLng(northBound, eastBound)
                    ),
                    64
            ));

            // Old lines are removed before the response is checked. On any error the new markers
            // stay on the map without a route line.
            if (outlineLine != null) outlineLine.remove();
            if (routeLine != null) routeLine.remove();
            try {
                // An "error" flag in the response means no route data, so the method stops before
                // reading "routes".
                if (response.optBoolean("error", false)) {
                    Snackbar.make(sourceLabel, "Failed to get directions", Snackbar.LENGTH_LONG).show();
                    return;
                }
                JSONArray routes = response.getJSONArray("routes");
                if (routes.length() == 0) {
                    Snackbar.make(sourceLabel, "Invalid directions data", Snackbar.LENGTH_LONG).show();
                    return;
                }
                // Only the first route is drawn. Its "geometry" string is decoded by
                // PolylineDecoder into the LatLng points of the route.
                String encodedGeometry = routes.getJSONObject(0).getString("geometry");
                List<LatLng> geometry = PolylineDecoder.decode(encodedGeometry);
                PolylineOptions polylineOptions = new PolylineOptions()
                        .addAll(geometry)
                        .width(12)
                        .color(Color.parseColor("#1c6ed9"));
                // The 12-wide line is added first, then the same options are recoloured and
                // narrowed to 10 and added on top, so the darker line shows as a 1-pixel border on
                // each side.
                outlineLine = googleMap.addPolyline(polylineOptions);
                polylineOptions.color(Color.parseColor("#25ace6")).width(10);
                routeLine = googleMap.addPolyline(polylineOptions);

            } catch (JSONException e) {
                // Raised when "routes" or "geometry" is missing or has the wrong type. Any lines
                // drawn before the failure stay on the map.
                e.printStackTrace();
                Snackbar.make(sourceLabel, "Error parsing directions data", Snackbar.LENGTH_LONG).show();
            }
        }
    }
}
