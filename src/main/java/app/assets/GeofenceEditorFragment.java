/*
 * Lets the user view, add, edit and delete geofences on a map, with a bottom sheet holding the
 * name, latitude, longitude and radius fields. Once the map is ready, FetchFencesTask loads the
 * stored fences and draws each as an icon marker whose tag is its shape. Tapping a marker selects
 * that fence for editing, while the add button starts a new fence placed by map taps or a picked
 * vehicle. The field watchers and marker drags move only the drawings. The Zone itself changes
 * only on save, before SaveFenceTask sends an add, edit or delete request chosen by the shared
 * mode field. Collapsing the sheet clears the selection and returns to mode 0, restoring or
 * removing drawings as the mode requires.
 */
package app.assets;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import app.core.ServerApi;
import app.core.TrackerState;
import app.data.MapTypePopup;
import app.data.VehicleSelector;
import app.data.Zone;

public class GeofenceEditorFragment extends Fragment implements OnMapReadyCallback {
    private MapView mapView;
    private FloatingActionButton drawFab, deleteFab, addFab;
    private GoogleMap map;
    private MapTypePopup mapTypePopup;
    private SharedPreferences preferences;
    private OnBackPressedCallback backPressedCallback;
    private BottomSheetBehavior sheetBehavior;
    private TrackerState trackerState;
    private Context context;
    // 0 idle, 1 adding, 2 editing, 3 deleting
    private int mode = 0;
    /**
     * Set while a marker drag writes the coordinate fields, so the latitude and longitude watchers
     * skip reacting to text that already matches the marker.
     */
    private boolean updatingFields=false;
    private View latitudeRow, longitudeRow, radiusRow;

    /**
     * Marker of the fence being added or edited; non-null whenever selectedFence is set by a tap,
     * a vehicle pick or a save.
     */
    private Marker selectedMarker;
    /**
     * Circle of the selected fence; stays null when the selected fence is a polygon.
     */
    private Circle selectedCircle;
    /**
     * For an edited circle this is the same object as the circle's tag, so it is changed only on
     * save, which keeps the stored values available for the revert done on collapse.
     */
    private Zone selectedFence;
    private int mapType;
    private boolean showTraffic;
    private AppCompatEditText nameInput, latitudeInput, longitudeInput, radiusInput;
    private TextView titleText;
    private MaterialButton listButton;

    /**
     * Places the new fence in add mode only; in any other mode map taps and vehicle picks do
     * nothing here.
     */
    private void updateFencePosition(LatLng center){
        if(mode == 1){
            // A fresh Zone with id 0, no name and a 50 m radius replaces the previous one on every
            // call, so each tap starts from the default radius.
            selectedFence = new Zone(0,null, center, 50);
            if(selectedMarker == null){
                // The marker and circle are created once per add session and only moved on later
                // calls.
                selectedMarker = map.addMarker(new MarkerOptions()
                        .draggable(true)
                        .position(center));
            }
            if(selectedMarker != null){
                selectedMarker.setPosition(center);
            }
            if(selectedCircle == null){
                selectedCircle = map.addCircle(new CircleOptions()
                        .center(center)
                        .radius(selectedFence.radius)
                        .fillColor(Color.parseColor("#33E2332A"))
                        .strokeColor(Color.parseColor("#E2332A"))
                        .strokeWidth(4)
                        .clickable(true));
            }
            // The circle's radius is not set here: writing "50.0" into the radius field below
            // fires its watcher, which sets the circle back to 50.
            selectedCircle.setCenter(center);
            // These writes also fire the coordinate watchers, which parse the same values and move
            // the marker to where it already is.
            latitudeInput.setText(String.valueOf(center.latitude));
            longitudeInput.setText(String.valueOf(center.longitude));
            radiusInput.setText(String.valueOf(selectedFence.radius));
        }
    }

    /**
     * Draws a stored fence as a bottom-anchored icon marker showing its name, plus its shape from
     * Zone.getShape.
     */
    private void drawFence(Zone fence){
        Marker marker = map.addMarker(new MarkerOptions()
                .position(fence.center)
                .icon(BitmapDescriptorFactory.fromBitmap(ServerApi.createMarkerBitmap(context, getLayoutInflater(), fence.zoneName, R.drawable.ic_shield_24px, Color.BLACK, 0)))
                .anchor(0.5f,1));
        // The shape is returned as Object; the marker click handler tells a Circle from a Polygon
        // by type and reads the Zone from the shape's own tag.
        Object shape = fence.getShape(map, true, Color.parseColor("#330078AC"), Color.parseColor("#006D9D"));

        // The tag is the only link from a marker back to its fence, so an untagged marker, such as
        // the add-mode one, is ignored on click.
        if(marker!=null){
            marker.setTag(shape);
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // MapView needs each lifecycle call forwarded to it; mapView exists here because
        // onCreateView runs first.
        mapView.onCreate(savedInstanceState);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The first back press collapses an open sheet; a press on a collapsed sheet disables this
        // callback and dispatches back again so the activity's own handling runs.
        backPressedCallback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                if (sheetBehavior.getState() != BottomSheetBehavior.STATE_COLLAPSED) {
                    sheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                } else {
                    this.setEnabled(false);
                    requireActivity().onBackPressed();
                }
            }
        };
        // Registered with this fragment as lifecycle owner, so the dispatcher drops it when the
        // fragment is destroyed.
        requireActivity().getOnBackPressedDispatcher().addCallback(this, backPressedCallback);
        // context is set here because onCreateView and both tasks use it, so onCreate must run
        // before them.
        context = requireActivity();
        trackerState = TrackerState.getInstance();
        // The stored username names a second preferences file that holds per-user map settings; a
        // missing username gives the empty name.
        SharedPreferences pref = context.getSharedPreferences("JallalinGPS", Context.MODE_PRIVATE);
        String username = pref.getString("username", "");
        preferences = context.getSharedPreferences(username, Context.MODE_PRIVATE);
        // Map type and traffic are read once here and passed to the map type popup each time it is
        // shown.
        mapType = preferences.getInt("map_type", GoogleMap.MAP_TYPE_NORMAL);
        showTraffic = preferences.getBoolean("map_traffic", true);
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        // Clearing the menu hides any options other screens added while this fragment is shown.
        menu.clear();
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        final View view = inflater.inflate(R.layout.fragment_geofence_editor, container, false);
        mapView = view.findViewById(R.id.geofenceEditorMap);
        // The map arrives later in onMapReady; until then map is null, so the fence tasks and map
        // listeners start only from there.
        mapView.getMapAsync(this);
        MapsInitializer.initialize(context);

        View geofenceSheet = view.findViewById(R.id.geofenceSheet);
        sheetBehavior = BottomSheetBehavior.from(geofenceSheet);
        // Collapsing the sheet is the single exit from add, edit and delete, so all selection
        // cleanup happens in this callback.
        sheetBehavior.addBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onSlide(@NonNull View bottomSheet, float slideOffset) {}

            @Override
            public void onStateChanged(@NonNull View bottomSheet, int newState) {
                if (newState == BottomSheetBehavior.STATE_COLLAPSED) {
                    deleteFab.setVisibility(View.GONE);
                    addFab.setVisibility(View.VISIBLE);
                    // In edit mode the drawings are put back from the circle's tag Zone. After a
                    // successful save that Zone already holds the new values, so nothing visibly
                    // moves; after cancelling, the typed or dragged changes are undone.
                    if(mode == 2){
                        // circle fence: restore its saved position and radius
                        if(selectedFence.shapeType == 1){
                            Zone tag = (Zone) selectedCircle.getTag();
                            if(tag != null) {
                                selectedMarker.setPosition(tag.center);
                                selectedCircle.setCenter(tag.center);
                                selectedCircle.setRadius(tag.radius);
                            }
                            // Polygon fences have no circle and are never made draggable, so only
                            // circle fences need locking again.
                            selectedMarker.setDraggable(false);
                            selectedCircle.setClickable(false);
                        }
                    } else if (mode == 1 || mode == 3){
                        // In add mode these are the temporary marker and circle. After a delete,
                        // they are the deleted fence's drawings, so they come off the map, its
                        // polygon too.
                        if (selectedMarker != null) selectedMarker.remove();
                        if (selectedCircle != null) selectedCircle.remove();
                        if (mode == 3) selectedFence.removeShape();
                    }
                    // Dropping the references ends the session; drawings of stored fences stay on
                    // the map through their marker tags.
                    selectedFence = null;
                    selectedMarker = null;
                    selectedCircle = null;
                    mode = 0;
                } else if (newState == BottomSheetBehavior.STATE_HALF_EXPANDED || newState == BottomSheetBehavior.STATE_EXPANDED) {
                    // Hiding the add button while the sheet is open keeps an add from starting in
                    // the middle of an edit.
                    addFab.setVisibility(View.GONE);
                }
            }
        });
        // Starts the sheet collapsed so the editor opens showing only the map.
        sheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);

        titleText = view.findViewById(R.id.geofenceEditorTitleText);
        nameInput = view.findViewById(R.id.geofenceEditorTitle);
        latitudeRow = view.findViewById(R.id.geofenceEditorLatitudeRow);
        latitudeInput = view.findViewById(R.id.geofenceEditorLatitude);
        latitudeInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

            @Override
            public void afterTextChanged(Editable editable) {
                // Drag end writes both coordinates itself, so reacting here would only repeat the
                // move.
                if(updatingFields){
                    return;
                }
                if (selectedFence != null) {
                    // Starts from the fence's stored latitude, which is kept when parsing fails.
                    double lat = selectedFence.center.latitude;
                    try{
                        lat = Double.parseDouble(editable.toString());
                    } catch (Exception e){
                        Snackbar.make(titleText, "Please enter a valid value!",Snackbar.LENGTH_LONG).show();
                        // Writing back the stored value fires this watcher again with parseable
                        // text, so an empty or bad entry snaps back to the stored latitude.
                        latitudeInput.setText(String.valueOf(lat));
                    }
                    // Pairs the typed latitude with the stored longitude, not with a pending typed
                    // one; typing 12.5 moves the marker to (12.5, stored longitude).
                    LatLng center = new LatLng(lat, selectedFence.center.longitude);
                    selectedMarker.setPosition(center);
                    if (selectedCircle != null) selectedCircle.setCenter(center);
                }
            }
        });
        longitudeRow = view.findViewById(R.id.geofenceEditorLongitudeRow);
        longitudeInput = view.findViewById(R.id.geofenceEditorLongitude);
        longitudeInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

            @Override
            public void afterTextChanged(Editable editable) {
                if(updatingFields){
                    return;
                }
                if(selectedFence != null) {
                    // Mirrors the latitude watcher: a bad entry restores the stored longitude and
                    // the stored latitude is kept.
                    double lng = selectedFence.center.longitude;
                    try{
                        lng = Double.parseDouble(editable.toString());
                    } catch (Exception e){
                        Snackbar.make(titleText, "Please enter a valid value!",Snackbar.LENGTH_LONG).show();
                        longitudeInput.setText(String.valueOf(lng));
                    }
                    // The marker and circle move, but selectedFence.center stays unchanged until
                    // save, so a collapse can revert the move.
                    LatLng center = new LatLng(selectedFence.center.latitude, lng);
                    selectedMarker.setPosition(center);
                    if(selectedCircle!=null) selectedCircle.setCenter(center);
                }
            }
        });
        VehicleSelector vehicleSelector = new VehicleSelector(context, view, false, false, new VehicleSelector.SelectionListener() {
            @Override
            public void onVehicleToggled(int assetId) {
                // Uses the vehicle's last session position from the shared TrackerState, which
                // places the fence only in add mode and always moves the camera there.
                LatLng location = TrackerState.getInstance().getEntry(assetId).session.position;
                updateFencePosition(location);
                map.moveCamera(CameraUpdateFactory.newLatLngZoom(location, 13f));
            }

            @Override
            public void onSelectionConfirmed(ArrayList positions) {

            }
        });
        listButton = view.findViewById(R.id.geofenceEditorListButton);
        listButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The list button is shown only in add mode, so vehicle picks are meant to place a
                // new fence.
                vehicleSelector.show();
            }
        });
        radiusRow = view.findViewById(R.id.geofenceEditorRadiusRow);
        radiusInput = view.findViewById(R.id.geofenceEditorRadius);
        radiusInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

            @Override
            public void afterTextChanged(Editable editable) {
                // Unlike the coordinate watchers this one has no updatingFields check, since drags
                // never write the radius.
                if (selectedFence != null) {
                    double radius = selectedFence.radius;
                    try{
                        radius = Double.parseDouble(editable.toString());
                    } catch (Exception e){
                        Snackbar.make(titleText, "Please enter a valid value!",Snackbar.LENGTH_LONG).show();
                        // The restored value parses cleanly on the next pass, so a bad radius
                        // reverts to the stored one.
                        radiusInput.setText(String.valueOf(radius));
                    }
                    // Only the circle is resized; selectedFence.radius takes the typed value on
                    // save.
                    if (selectedCircle != null) selectedCircle.setRadius(radius);
                }
            }
        });
        addFab = view.findViewById(R.id.geofenceEditorAddFab);
        // Adding is offered only when the tracker state has flag 184; otherwise the button stays
        // hidden and has no listener.
        if(!trackerState.hasFlag(184)){
            addFab.setVisibility(View.GONE);
        } else {
            addFab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    titleText.setText(R.string.add_fence);
                    // selectedFence is null at this point, so clearing the fields does not move
                    // any drawing through the watchers.
                    nameInput.setText("");
                    latitudeInput.setText("");
                    longitudeInput.setText("");
                    radiusInput.setText("");
                    mode = 1;
                    // Vehicle picking is offered only while adding; marker selection hides it
                    // again.
                    listButton.setVisibility(View.VISIBLE);
                    sheetBehavior.setState(BottomSheetBehavior.STATE_HALF_EXPANDED);
                }
            });
        }

        drawFab = view.findViewById(R.id.geofenceEditorDrawFab);
        drawFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mapTypePopup == null) {
                    // The popup is built once on first use and reused, with the map and per-user
                    // preferences it was given then.
                    mapTypePopup = new MapTypePopup(getActivity(), map, drawFab, preferences);
                }
                mapTypePopup.show(mapType, showTraffic);
            }
        });
        view.findViewById(R.id.geofenceEditorSaveButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String name;
                double latitude, longitude, radius;
                try {
                    name = nameInput.getText().toString();
                    // An empty name is thrown so it shares the catch path and message with
                    // unparseable numbers.
                    if (name.isEmpty()) {
                        throw new Exception("Name is null");
                    }
                    latitude = Double.parseDouble(latitudeInput.getText().toString());
                    longitude = Double.parseDouble(longitudeInput.getText().toString());
                    radius = Double.parseDouble(radiusInput.getText().toString());
                } catch (Exception e) {
                    e.printStackTrace();
                    Snackbar.make(titleText, "Please provide valid inputs!", Snackbar.LENGTH_LONG).show();
                    return;
                }
                // With no fence selected, a save is accepted only in add mode, where typed
                // coordinates alone can create the fence.
                if (selectedFence == null) {
                    if (mode != 1) {
                        Snackbar.make(titleText, "Please select a geofence to change!", Snackbar.LENGTH_LONG).show();
                        return;
                    } else {
                        // Creates the fence and its drawings from the typed coordinates. It also
                        // writes 50 into the radius field, but the radius parsed above is what
                        // gets saved.
                        LatLng center = new LatLng(latitude, longitude);
                        updateFencePosition(center);
                    }
                }
                // The Zone changes only here, after validation, so a rejected save leaves the
                // stored fence as it was.
                selectedFence.zoneName = name;
                selectedFence.center = new LatLng(latitude, longitude);
                selectedFence.radius = radius;
                // Runs on the thread pool; the task reads mode and selectedFence when it runs.
                new SaveFenceTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        });
        deleteFab = view.findViewById(R.id.geofenceEditorDeleteFab);
        deleteFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only reachable after a marker click set selectedFence, since the delete button
                // is shown only then.
                AlertDialog dialog = new AlertDialog.Builder(context)
                        .setTitle("Confirm!")
                        .setMessage("Are you sure want to delete " + selectedFence.zoneName + "?")
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Mode changes to delete only on confirmation; choosing No leaves
                                // the edit in progress.
                                mode = 3;
                                new SaveFenceTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            }
                        })
                        .setNegativeButton("No", null)
                        .create();
                dialog.show();
            }
        });
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mapView.onDestroy();
        // Removal is also handled by the lifecycle owner, so this call just makes the detach
        // explicit.
        backPressedCallback.remove();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mapView.onLowMemory();
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        this.map = googleMap;
        // Shows the device location dot but hides the built-in button that centers on it.
        map.setMyLocationEnabled(true);
        map.getUiSettings().setMyLocationButtonEnabled(false);
        map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
                // Taps place the new fence only in add mode; other taps are ignored by
                // updateFencePosition.
                updateFencePosition(latLng);
            }
        });
        map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                // Selecting a fence for editing requires flag 185; without it marker clicks only
                // trigger the map's default behavior.
                if (trackerState.hasFlag(185)) {
                    Object tag = marker.getTag();
                    Zone fence = null;
                    // A circle fence becomes movable by dragging its marker and is tracked with
                    // both drawings.
                    if (tag instanceof Circle) {
                        marker.setDraggable(true);
                        Circle circle = (Circle)tag;
                        circle.setClickable(true);
                        fence = (Zone)circle.getTag();
                        selectedFence = fence;
                        selectedMarker = marker;
                        selectedCircle = circle;
                    } else if (tag instanceof Polygon){
                        Polygon polygon = (Polygon)tag;
                        fence = (Zone) polygon.getTag();
                        selectedFence = fence;
                        selectedMarker = marker;
                    }
                    if (fence != null){
                        titleText.setText("Edit " + fence.zoneName);
                        nameInput.setText(fence.zoneName);
                        latitudeInput.setText(String.valueOf(fence.center.latitude));
                        longitudeInput.setText(String.valueOf(fence.center.longitude));
                        radiusInput.setText(String.valueOf(fence.radius));
                        // Shape type 2 hides the coordinate and radius rows; their fields still
                        // hold the fence's values, which save parses and sends back.
                        if (fence.shapeType == 2) {
                            latitudeRow.setVisibility(View.GONE);
                            longitudeRow.setVisibility(View.GONE);
                            radiusRow.setVisibility(View.GONE);
                        } else {
                            latitudeRow.setVisibility(View.VISIBLE);
                            longitudeRow.setVisibility(View.VISIBLE);
                            radiusRow.setVisibility(View.VISIBLE);
                        }
                        // Only a stored fence is edited; the add marker carries no fence.
                        mode = 2;
                        listButton.setVisibility(View.GONE);
                        sheetBehavior.setState(BottomSheetBehavior.STATE_HALF_EXPANDED);
                        // Delete is shown only when flag 186 is set; the collapse callback hides
                        // it again.
                        if (trackerState.hasFlag(186)) {
                            deleteFab.setVisibility(View.VISIBLE);
                        }
                    }
                }
                // Returning false lets the map run its default marker click behavior as well.
                return false;
            }
        });
        map.setOnMarkerDragListener(new GoogleMap.OnMarkerDragListener() {
            @Override
            public void onMarkerDragStart(Marker marker) {

            }

            @Override
            public void onMarkerDrag(Marker marker) {

            }

            @Override
            public void onMarkerDragEnd(Marker marker) {
                // Set around the field writes so the coordinate watchers skip them; the circle is
                // moved directly below instead.
                updatingFields = true;
                if (mode == 1 || mode == 2) {
                    latitudeInput.setText(String.valueOf(marker.getPosition().latitude));
                    longitudeInput.setText(String.valueOf(marker.getPosition().longitude));
                    // Only circle markers are draggable, so selectedCircle is set whenever a drag
                    // can end in these modes.
                    selectedCircle.setCenter(marker.getPosition());
                }
                updatingFields = false;
            }
        });
        // Fences are fetched only after the map exists, because drawing and camera moves need it.
        new FetchFencesTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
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

    private class FetchFencesTask extends AsyncTask<Void, Void, JSONObject> {
        ProgressDialog progress;

        private FetchFencesTask() {
            // Built in the constructor, which runs on the main thread where the dialog must be
            // created.
            progress = new ProgressDialog(context);
        }

        @Override
        protected JSONObject doInBackground(Void... voids) {
            // Runs off the main thread, so the network call does not block the UI.
            return fetchFences(voids);
        }

        @Override
        protected void onPostExecute(JSONObject jsonObject) {
            // A screen turned or closed meanwhile has no map or views for the reply.
            if (isAdded()) showFences(jsonObject);
        }

        @Override
        protected void onPreExecute() {
            progress.setMessage("Fetching data");
            progress.show();
        }

        protected JSONObject fetchFences(Void... voids) {
            return ServerApi.getGeofences(context);
        }

        protected void showFences(JSONObject object) {
            // Hides the progress shown in onPreExecute before any early return below.
            progress.hide();
            // A missing "error" key counts as success. Empty or absent data, or data with no
            // readable fence, returns early, leaving the camera where it is.
            if (!object.optBoolean("error")) {
                JSONArray jsonArray = object.optJSONArray("data");
                if(jsonArray == null || jsonArray.length() == 0) return;
                double minLng, maxLng, minLat, maxLat;
                maxLat = -90f;
                maxLng = -180f; // start from the opposite extremes so the fences set the bounds
                minLat = 90f;
                minLng = 180f;
                for (int i = 0; i < jsonArray.length(); i++) {
                    Zone zone = Zone.fromJson(jsonArray.optJSONObject(i));
                    if (zone != null) {
                        drawFence(zone);
                        double lat = zone.center.latitude;
                        double lng = zone.center.longitude;
                        if (maxLat < lat) {
                            maxLat = lat;
                        }
                        if (minLat > lat) {
                            minLat = lat;
                        }
                        if (maxLng < lng) {
                            maxLng = lng;
                        }
                        if (minLng > lng) {
                            minLng = lng;
                        }
                    }
                }
                // True only when no fence was parsed, since the start values have minLat 90 above
                // maxLat -90.
                if (minLat > maxLat) return;
                LatLng southWest = new LatLng(minLat, minLng);
                LatLng northEast = new LatLng(maxLat, maxLng);
                // Fences centered at (10, 20) and (12, 18) give southwest (10, 18) and northeast
                // (12, 20), framed with 64 px padding.
                LatLngBounds bounds = new LatLngBounds(southWest, northEast);
                map.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 64));
            } else {
                Snackbar.make(drawFab, "Error getting data!", Snackbar.LENGTH_LONG).show();
            }
        }
    }

    private class SaveFenceTask extends AsyncTask<Void, Void, JSONObject> {
        /**
         * Same progress pattern as FetchFencesTask, shown while the change request runs.
         */
        ProgressDialog progress;

        private SaveFenceTask() {
            progress = new ProgressDialog(context);
        }

        @Override
        protected JSONObject doInBackground(Void... voids) {
            return requestFenceChange(voids);
        }

        @Override
        protected void onPostExecute(JSONObject jsonObject) {
            if (isAdded()) showResult(jsonObject);
        }

        @Override
        protected void onPreExecute() {
            progress.setMessage("Processing");
            progress.show();
        }

        /**
         * Picks the request from the mode at run time; any mode other than 1 or 2, including 3,
         * sends a delete.
         */
        protected JSONObject requestFenceChange(Void... voids) {
            if (mode == 1) {
                // A new fence is sent as a circle with name, center and radius; the server's id is
                // read back in showResult.
                return ServerApi.addGeofence(context, selectedFence.zoneName, selectedFence.center, selectedFence.radius);
            } else if (mode == 2) {
                // Edits send every shape field, so polygon data goes back unchanged even though
                // only the name could be edited.
                return ServerApi.editGeofence(context, selectedFence.zoneId, selectedFence.shapeType, selectedFence.zoneName, selectedFence.center, selectedFence.radius, selectedFence.polyLats, selectedFence.polyLngs, selectedFence.polyBounds);
            } else {
                return ServerApi.deleteGeofence(context, selectedFence.zoneId);
            }
        }

        protected void showResult(JSONObject object) {
            String msg;
            // A missing "error" key counts as success. On error the sheet stays open so the user
            // can retry with the same fields.
            if (object.optBoolean("error")) {
                msg = "Error! operation failed.";
            } else {
                if (mode == 1) {
                    // The persisted fence is drawn before collapsing. Collapsing then removes the
                    // temporary add-mode marker and circle through the sheet callback. It keeps the
                    // id the server gave it, for later edits and deletes.
                    selectedFence.zoneId = object.optInt("id");
                    drawFence(selectedFence);
                    msg = "Success! " + "Fence created.";
                } else if (mode == 2) {
                    msg = "Success! " + "Fence updated.";
                } else if (mode == 3) {
                    msg = "Success! " + "Fence removed.";
                }else{
                    msg = "Success! ";
                }
                // Collapsing runs the sheet callback, which resets the mode. That is why the
                // message above is chosen from the mode before this line.
                sheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
            }
            progress.hide();
            Snackbar.make(drawFab, msg, Snackbar.LENGTH_LONG).show();
        }
    }
}
