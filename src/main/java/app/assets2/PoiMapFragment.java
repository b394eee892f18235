/*
 * Shows points of interest on a Google map and lets the user add, edit and delete them through a
 * bottom-sheet form. Once the camera settles and no form is open, the visible region is sent as a
 * polygon to a background fetch. The fetch results replace the drawn markers, and each marker is
 * tagged with its NamedLocation. A mode field shared by the handlers records whether the form is
 * idle (0), adding (1), editing (2) or deleting (3); map taps, marker clicks and drags, the
 * coordinate fields and the save task all branch on it. Saving copies the form into selectedPoi
 * and runs a background request chosen by mode, and collapsing the sheet drops the selection and
 * resets mode to 0.
 */
package app.assets2;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.fragment.app.Fragment;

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
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;

import app.core.JallalinApi;
import app.core.TrackerState;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import app.data.MapTypePopup;
import app.data.NamedLocation;
import app.data.VehicleSelector;

public class PoiMapFragment extends Fragment implements OnMapReadyCallback {
    private MapView mapView;
    private GoogleMap map;
    private TrackerState trackerState;
    private SharedPreferences prefs;
    private Context context;
    private BottomSheetBehavior sheetBehavior;

    private TextView titleView;
    private AppCompatEditText nameField;
    private MaterialButton searchButton;
    private AppCompatEditText latitudeField, longitudeField;
    private FloatingActionButton addButton, layersButton, deleteButton;

    private int mapType;
    private boolean trafficEnabled;
    private MapTypePopup mapLayerManager;
    private OnBackPressedCallback backCallback;
    /**
     * POI markers drawn from the last non-empty fetch; created lazily by drawPoiMarker and
     * replaced as a whole by each fetch that returns data.
     */
    private ArrayList markers;
    /**
     * Marker the open form works on: the unsaved pin while adding, or a tagged POI marker while
     * editing or deleting; null when the sheet is collapsed.
     */
    private Marker selectedMarker;
    private NamedLocation selectedPoi;
    /**
     * Form state read by every handler: 0 browsing, 1 adding, 2 editing, 3 delete requested.
     */
    private int mode=0;
    /**
     * Time of the latest camera-idle event, compared by delayed runnables so that only the last of
     * a burst of moves triggers a fetch.
     */
    private long lastCameraIdleTime = 0;
    /**
     * Set while a marker drag writes the coordinate fields, so the text watchers don't move the
     * marker back.
     */
    private boolean suppressTextEvents=false, destroyed;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The MapView is inflated in onCreateView, so its own onCreate is forwarded here, after
        // the view exists; the other lifecycle overrides forward the matching MapView calls in the
        // same way.
        mapView.onCreate(savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The first back press collapses an open sheet. A second press disables this callback
        // before handing the press to the activity; while the callback is still enabled, the
        // dispatcher would route the press straight back here.
        backCallback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // when back pressed
                if (sheetBehavior.getState() != BottomSheetBehavior.STATE_COLLAPSED ) {
                    // collapse bottom sheet
                    sheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                }
                else {
                    // navigate back
                    setEnabled(false);
                    requireActivity().onBackPressed();
                }

            }
        };
        requireActivity().getOnBackPressedDispatcher().addCallback(this, backCallback);
        context = requireActivity();
        trackerState = TrackerState.getInstance();
        // Settings are stored per user: the stored username names a second preferences file, which
        // holds the map type (normal by default) and the traffic layer (on by default).
        SharedPreferences appPrefs = context.getSharedPreferences("JallalinGPS", Context.MODE_PRIVATE );
        String username = appPrefs.getString("username","");
        prefs = context.getSharedPreferences(username,Context.MODE_PRIVATE);
        mapType = prefs.getInt("map_type", GoogleMap.MAP_TYPE_NORMAL);
        trafficEnabled = prefs.getBoolean("map_traffic", true);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View currentView =  inflater.inflate(R.layout.fragment_poi_map, container, false);
        mapView = currentView.findViewById(R.id.map);
        mapView.getMapAsync(this);
        MapsInitializer.initialize(context);
        //setup bottom sheet
        sheetBehavior = BottomSheetBehavior.from(currentView.findViewById(R.id.formSheet));
        sheetBehavior.addBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onSlide(View view, float v) {

            }

            @Override
            public void onStateChanged(View view, int i) {
                // Collapsing ends every form session. An edited marker returns to the position
                // held by its tag, and since that tag is the same object as selectedPoi, a
                // successful save keeps the new spot while a cancelled drag snaps back. An unsaved
                // add pin or a deleted POI's marker is removed.
                if(i == BottomSheetBehavior.STATE_COLLAPSED) {
                    deleteButton.setVisibility(View.GONE);
                    addButton.setVisibility(View.VISIBLE);
                    if( mode == 2 ) {
                        NamedLocation savedPOI = (NamedLocation) selectedMarker.getTag();
                        if(savedPOI != null )
                            selectedMarker.setPosition(savedPOI.location);
                        selectedMarker.setDraggable(false);
                    }
                    else if(mode == 1 || mode == 3){
                        if( selectedMarker != null )
                            selectedMarker.remove();

                    }
                    selectedPoi = null;
                    selectedMarker = null;
                    mode = 0;
                }
                else if( i == BottomSheetBehavior.STATE_HALF_EXPANDED ||  i == BottomSheetBehavior.STATE_EXPANDED) {
                    // The add button is hidden while a form is open so a second session can't
                    // start over the current one.
                    addButton.setVisibility(View.GONE);
                }
            }
        });
        // collapse sheet on startup
        sheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);

        titleView = currentView.findViewById(R.id.sheetTitle);
        nameField = currentView.findViewById(R.id.nameField);

        VehicleSelector selector =   new VehicleSelector(context, currentView, false, false, new VehicleSelector.SelectionListener() {
            @Override
            public void onVehicleToggled(int deviceIndex) {
                // Jumps to the chosen vehicle at zoom 13; while adding, this also drops the pin
                // there through onMapTapped, as a tap would.
                LatLng deviceLatLng = TrackerState.getInstance().getEntry(deviceIndex).session.position;
                onMapTapped(deviceLatLng);
                map.moveCamera(CameraUpdateFactory.newLatLngZoom(deviceLatLng,13f));
            }

            @Override
            public void onSelectionConfirmed(ArrayList selectedDeviceList) {
            }
        });
        searchButton = currentView.findViewById(R.id.searchButton);
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selector.show();

            }
        });

        latitudeField = currentView.findViewById(R.id.latitudeField);
        latitudeField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int i, int i1, int i2) {}

            @Override
            public void onTextChanged(CharSequence s, int i, int i1, int i2) {}

            @Override
            public void afterTextChanged(Editable editable) {
                // Skipped during a drag end, which writes both fields itself.
                if(suppressTextEvents)
                    return;
                // The typed latitude is combined with the stored longitude of selectedPoi, not
                // with the longitude field, and only the marker moves. selectedPoi changes only on
                // save.
                if( selectedPoi != null ) {
                    double lat = selectedPoi.location.latitude;
                    try {
                        lat = Double.parseDouble(editable.toString());
                    }
                    catch(Exception e) {
                        // On bad input the field is reset to the stored latitude, which fires this
                        // watcher again with a parsable value.
                        Snackbar.make(titleView, "Please enter a valid value!", Snackbar.LENGTH_LONG).show();
                        latitudeField.setText(String.valueOf(lat));
                    }
                    LatLng pos = new LatLng(lat, selectedPoi.location.longitude);
                    selectedMarker.setPosition(pos);
                }

            }
        });

        longitudeField = currentView.findViewById(R.id.longitudeField);
        longitudeField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int i, int i1, int i2) {}

            @Override
            public void onTextChanged(CharSequence s, int i, int i1, int i2) {}

            @Override
            public void afterTextChanged(Editable editable) {
                if(suppressTextEvents)
                    return;
                // Same as the latitude watcher, with the roles swapped: the typed longitude is
                // paired with the stored latitude.
                if( selectedPoi != null ) {
                    double lng = selectedPoi.location.longitude;
                    try {
                        lng = Double.parseDouble(editable.toString());
                    }
                    catch(Exception e) {
                        Snackbar.make(titleView, "Please enter a valid value!", Snackbar.LENGTH_LONG).show();
                        longitudeField.setText(String.valueOf(lng));
                    }
                    LatLng pos = new LatLng(selectedPoi.location.latitude, lng);
                    selectedMarker.setPosition(pos);
                }
            }
        });


        //set-up add button
        addButton = currentView.findViewById(R.id.addButton);
        // Adding POIs requires flag 33 in the tracker state; otherwise the button is hidden and
        // never gets a listener.
        if(trackerState.hasFlag(33)) {
            addButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    titleView.setText(R.string.title_add_poi);
                    nameField.setText("");
                    latitudeField.setText("");
                    longitudeField.setText("");
                    // Mode 1 makes the next map tap or vehicle choice place the pin; the fields
                    // start empty until then.
                    mode = 1;
                    searchButton.setVisibility(View.VISIBLE);
                    sheetBehavior.setState(BottomSheetBehavior.STATE_HALF_EXPANDED);
                }
            });
        }
        else {
            addButton.setVisibility(View.GONE);
        }
        layersButton = currentView.findViewById(R.id.layersButton);
        layersButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The popup is built on first use because map is only set once onMapReady has run.
                if(mapLayerManager == null)
                    mapLayerManager = new MapTypePopup(getActivity(), map, layersButton, prefs);
                mapLayerManager.show(mapType, trafficEnabled);
            }
        });


        //setup save button
        View saveButton = currentView.findViewById(R.id.saveButton);

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //handle save
                String address;
                double lat;
                double lng;
                try {
                    // An empty name, or either coordinate failing to parse, stops the save with a
                    // message and leaves mode and the form as they are.
                    address = nameField.getText().toString();
                    if(address.isEmpty())
                        throw new Exception("Name is null");
                    lat = Double.parseDouble(latitudeField.getText().toString());
                    lng = Double.parseDouble(longitudeField.getText().toString());
                }
                catch(Exception e) {
                    e.printStackTrace();
                    Snackbar.make(titleView, "Please provide valid inputs", Snackbar.LENGTH_LONG).show();
                    return;
                }

                // selectedPoi is updated before the request is sent. It keeps these values
                // whatever the response. Typed coordinates without a map tap place it as a tap
                // would, with its marker, which the coordinate fields then move.
                if (selectedPoi == null)
                    onMapTapped(new LatLng(lat, lng));
                selectedPoi.address = address;
                selectedPoi.location = new LatLng(lat, lng);
                // The task reads mode and selectedPoi when it runs, not when it is created.
                new SavePoiTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
            }
        });

        deleteButton = currentView.findViewById(R.id.deleteButton);
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog dialog = new AlertDialog.Builder(context)
                        .setTitle("Confirm!")
                        .setMessage("Are you sure want to delete "+selectedPoi.address+"?")
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Mode 3 makes the save task send a delete for selectedPoi; the
                                // collapse that follows success then removes its marker.
                                mode = 3;
                                new SavePoiTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
                            }
                        })
                        .setNegativeButton("No", null)
                        .create();
                dialog.show();
            }
        });


        return currentView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mapView.onDestroy();
        backCallback.remove();
        // Checked by the fetch task so a response that arrives after destruction doesn't draw on a
        // dead map.
        destroyed = true;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mapView.onLowMemory();
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;
        map.setMapType(mapType);
        map.setTrafficEnabled(trafficEnabled);
        // Shows the device's location dot while hiding the default recenter button.
        map.setMyLocationEnabled(true);
        map.getUiSettings().setMyLocationButtonEnabled(false);

        map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
                onMapTapped(latLng);
            }
        });

        map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                // Editing requires flag 34. Only markers tagged with a NamedLocation, which are
                // fetched POIs, open the form; the untagged add pin is ignored.
                if(trackerState.hasFlag(34)) {
                    if( marker.getTag() instanceof NamedLocation) {
                        // Dragging is enabled for the clicked marker only; the collapse handler
                        // turns it off again.
                        marker.setDraggable(true);
                        NamedLocation poi = (NamedLocation) marker.getTag() ;
                        selectedPoi = poi;
                        selectedMarker = marker;
                        // fill form and populate data
                        if( poi != null ) {
                            titleView.setText("Edit "+poi.address);
                            nameField.setText(poi.address);
                            latitudeField.setText(String.valueOf(poi.location.latitude));
                            longitudeField.setText(String.valueOf(poi.location.longitude));
                        }
                        mode = 2;
                        addButton.setVisibility(View.GONE);
                        sheetBehavior.setState(BottomSheetBehavior.STATE_HALF_EXPANDED);
                        // The delete button additionally requires flag 35.
                        if(trackerState.hasFlag(35))
                            deleteButton.setVisibility(View.VISIBLE);
                    }
                }
                // Returning false keeps the map's default marker click behaviour, which centres
                // the camera on the marker and shows its info window.
                return false;
            }
        });

        map.setOnMarkerDragListener(new GoogleMap.OnMarkerDragListener() {
            @Override
            public void onMarkerDragStart(Marker marker) {}

            @Override
            public void onMarkerDrag(Marker marker) {

            }

            @Override
            public void onMarkerDragEnd(Marker marker) {
                // Without the flag, setting the latitude would fire its watcher, which pairs the
                // new latitude with the stored longitude and moves the marker away from where it
                // was dropped.
                suppressTextEvents = true;
                if(mode == 1 || mode == 2) {
                    latitudeField.setText(String.valueOf(marker.getPosition().latitude));
                    longitudeField.setText(String.valueOf(marker.getPosition().longitude));
                }
                suppressTextEvents = false;
            }
        });

        map.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener() {
            @Override
            public void onCameraIdle() {
                // Fetches pause while a form is open, so a camera move caused by editing doesn't
                // replace the markers the form works on.
                if(mode != 0)
                    return;
                lastCameraIdleTime = System.currentTimeMillis();

                // add delay to avoid too many request
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Debounce: with idles at 0 ms and 1500 ms, the first runnable runs at
                        // 2000 ms and sees 500 ms since the last idle, so it returns; the second
                        // runs at 3500 ms, sees 2000 ms and fetches.
                        if( System.currentTimeMillis() - lastCameraIdleTime < 2000L )
                            return;
                        LatLngBounds visibleBounds = map.getProjection().getVisibleRegion().latLngBounds;
                        loadPoisInBounds(visibleBounds);
                    }
                }, 2000L);
            }
        });

        //center map on vehicle (if any)
        ArrayList selectedList = trackerState.getDeviceList();
        // The device list holds indices into trackerState; the camera opens on the first device at
        // zoom 7 with no tilt or bearing, and keeps its default position when the list is empty.
        if(selectedList.size() > 0) {
            int deviceIndex = (int) selectedList.get(0);
            map.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(trackerState.getEntry(deviceIndex).session.position, 7, 0, 0)));
        }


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
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        mapView.onSaveInstanceState(bundle);
    }

    private void onMapTapped(LatLng latLng) {
        // Taps act only in add mode. The first tap creates a draggable pin and later taps move
        // that same pin. selectedPoi is replaced before the fields are set, so the watchers read
        // the new position.
        if( mode == 1 ) {
            selectedPoi = new NamedLocation(null, null, latLng);
            //create a marker
            if(selectedMarker == null) {
                selectedMarker = map.addMarker(new MarkerOptions().draggable(true).position(latLng));
            }
            if( selectedMarker != null )
                selectedMarker.setPosition(latLng);
            //fill input fields
            latitudeField.setText(String.valueOf(latLng.latitude));
            longitudeField.setText(String.valueOf(latLng.longitude));
        }
    }

    private void loadPoisInBounds(LatLngBounds bounds) {
        LatLng ne = bounds.northeast;
        LatLng sw = bounds.southwest;

        // The two missing corners are built from the other two: with ne (10, 20) and sw (8, 18),
        // nw is (10, 18) and se is (8, 20).
        LatLng nw = new LatLng(ne.latitude, sw.longitude);
        LatLng se = new LatLng(sw.latitude, ne.longitude);

        // Each point is written longitude first and the first corner is repeated to close the
        // ring; the example gives [[18.0,10.0],[20.0,10.0],[20.0,8.0],[18.0,8.0],[18.0,10.0]].
        String coordinate = "[["+
                nw.longitude+","+nw.latitude+"],["+
                ne.longitude+","+ne.latitude+"],["+
                se.longitude+","+se.latitude+"],["+
                sw.longitude+","+sw.latitude+"],["+
                nw.longitude+","+nw.latitude+"]]";
        new FetchPoisTask(coordinate).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }

    private void drawPoiMarker(NamedLocation poi) {
        // The label is drawn into the marker bitmap. An anchor of (0.5, 1.0) puts the bottom
        // centre of that bitmap on the POI.
        Marker marker = map.addMarker(new MarkerOptions()
                .position(poi.location)
                .icon(BitmapDescriptorFactory.fromBitmap(JallalinApi.createMarkerBitmap(context, getLayoutInflater(), poi.address,R.drawable.ic_poi_marker,Color.BLACK, 0)))
                .anchor( 0.5f, 1.0f ));
        if(marker != null) {
            if(markers == null)
                markers = new ArrayList();
            markers.add(marker);
            // The tag links the marker back to its POI for the marker click, drag and collapse
            // handlers.
            marker.setTag(poi);
        }
    }

    private class FetchPoisTask extends AsyncTask {
        String coordinates;
        public FetchPoisTask(String polygonCoordinates) {
            coordinates = polygonCoordinates;
        }
        protected JSONObject fetchPois(Void... params) {
            // Runs on a pool thread; the polygon string is fixed when the task is created.
            return JallalinApi.fetchPoisInPolygon(context, coordinates);
        }

        protected void handlePoisResponse(JSONObject result) {
            if (destroyed)
                return;
            // A missing or empty data array returns early and leaves the current markers drawn;
            // only a non-empty array clears and redraws them.
            if (!result.optBoolean("error")) {
                JSONArray pois = result.optJSONArray("data");
                if(pois == null)
                    return;
                if(pois.length() == 0) {
                    return;
                }
                // clear markers and add new ones
                if( markers != null ) {
                    for(Marker marker : (ArrayList<Marker>) markers) {
                        marker.remove();
                    }
                }
                markers = new ArrayList();
                for(int i=0;i<pois.length();i++) {
                    JSONObject poiJson = pois.optJSONObject(i);
                    if(poiJson != null) {
                        JSONObject location = poiJson.optJSONObject("location");
                        if(location == null)
                            continue;
                        // The server id becomes the first constructor argument and the label the
                        // second, which drawPoiMarker shows. Entries without a location object are
                        // skipped.
                        NamedLocation poi = new NamedLocation(poiJson.optString("id"), poiJson.optString("label"), new LatLng(location.optDouble("lat"), location.optDouble("lng")));
                        drawPoiMarker(poi);
                    }
                }

            }
            else {
                Snackbar.make(layersButton, "Error getting data!", Snackbar.LENGTH_LONG).show();
            }
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            return fetchPois((Void[]) objects);
        }

        @Override
        protected void onPostExecute(Object response) {
            handlePoisResponse((JSONObject) response);
        }
    }

    private class SavePoiTask extends AsyncTask {
        ProgressDialog progressDialog = new ProgressDialog(context);
        protected JSONObject performRequest(Void... params) {
            if(mode == 1) {
                // Mode 1 adds, mode 2 edits, and any other mode (3, set by the delete dialog)
                // deletes. Edit and delete identify the POI by selectedPoi.name, add by its
                // address and location.
                return JallalinApi.addPoi(context, selectedPoi.address, selectedPoi.location);
            }
            else if( mode == 2) {
                return JallalinApi.editPoi(context, selectedPoi.name, selectedPoi.address, selectedPoi.location);
            }

            return JallalinApi.deletePoi(context, selectedPoi.name);
        }

        protected void handleResponse(JSONObject result) {
            String message = "Success! ";
            // The success message is built from mode before the sheet collapses, because the
            // collapse handler resets mode to 0.
            if (!result.optBoolean("error")) {
                if(mode == 1) {
                    // The POIs in view load again, as after a camera move, so the new one's marker
                    // carries the id that edit and delete send.
                    loadPoisInBounds(map.getProjection().getVisibleRegion().latLngBounds);
                    message += "POI created.";
                }
                else if(mode == 2) {
                    message += "POI updated.";
                }
                else if( mode == 3) {
                    message += "POI removed.";
                }
                //collapse sheet
                sheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
            }
            else {
                // A failed delete leaves the POI in place, so the form goes back to editing it.
                if(mode == 3)
                    mode = 2;
                message = "Error! operation failed.";
            }
            progressDialog.hide();
            Snackbar.make(layersButton, message, Snackbar.LENGTH_LONG).show();
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            return performRequest((Void[]) objects);
        }

        @Override
        protected void onPostExecute(Object response) {
            handleResponse((JSONObject) response);
        }

        @Override
        protected void onPreExecute() {
            progressDialog.setMessage("Processing");
            progressDialog.show();
        }
    }
}
