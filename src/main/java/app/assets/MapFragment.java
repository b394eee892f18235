/*
 * Shows tracked assets as markers on a Google map and keeps them current from a background update
 * service. onCreate reads per-user preferences and the shared TrackerState entry map. onCreateView
 * inflates the layout and requests the map, and onMapReady configures it and builds one marker per
 * report-list entry through addMarkers. Messages from the bound service then drive updateMarkers,
 * which pairs each marker with the report-list entry at the same index. The markers list,
 * focusedAssetId, zoomLevel and animateMarkers are shared by the map callbacks, the vehicle
 * selector and the service handler. The service is bound in onStart only when auto refresh is on
 * and released in onStop or from the menu toggle.
 */
package app.assets;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import app.core.MapUtils;
import app.core.TrackerState;
import app.data.Booking;
import app.data.LatLngInterpolator;
import app.data.MapTypePopup;
import app.data.VehicleSelector;

import com.jallalin.gps.R;
import com.jallalin.gps.common.activities.LoginActivity;
import com.jallalin.gps.gps.activities.GpsMainActivity;
import com.jallalin.gps.gps.services.AssetsUpdateService;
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
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

public class MapFragment
extends Fragment
implements OnMapReadyCallback {

	TrackerState assetRepository;
	/**
	 * Maps each id from the report list to its Booking; the lookups cast values to Booking and the
	 * ids to int.
	 */
	ConcurrentHashMap assetsById;
	MapView mapView;
	GoogleMap mMap;
	Context hostContext;
	/**
	 * Filled by addMarkers in report-list order, so index i in this list and in the report list
	 * refer to the same asset.
	 */
	ArrayList markers;
	CameraPosition cameraPosition;
	/**
	 * Zoom used whenever the camera centres on the focused asset; camera moves update it only
	 * while an asset is focused.
	 */
	float zoomLevel = 16;
	/**
	 * 0 means no asset is focused, and the camera then fits every asset; restored from the saved
	 * state bundle.
	 */
	int focusedAssetId = 0;
	/**
	 * Cleared by a vehicle selection so the next update moves markers directly, then set back to
	 * true at the end of every updateMarkers call.
	 */
	boolean animateMarkers = true;
	byte[] markerStatus;
	SharedPreferences prefs;
	private int mapType;
	private boolean trafficEnabled;
	private OnBackPressedCallback backCallback;
	private VehicleSelector listController;
	Marker selectedMarker;
	FloatingActionButton locateFab;
	View detailView;
	FloatingActionButton hideFab;
	boolean autoRefresh;
	/**
	 * Interval in milliseconds, 10 000 by default, shown to the user in seconds and used to size
	 * the marker and camera animations.
	 */
	long refreshInterval;
	private Messenger serviceMessenger;
	/**
	 * Set when the connection is established and cleared by unbindAssetService; onStop and the
	 * menu toggle check it before unbinding.
	 */
	boolean serviceBound;
	Intent serviceIntent;
	private MapTypePopup popupHelper;
	ProgressBar progressBar;
	LayoutInflater inflater;

	View rootView;

	//Handler for accepting updates from the Asset Update Service
	@SuppressLint("HandlerLeak")
	class UpdateHandler extends Handler {

		@Override
		public void handleMessage(Message msg){
			// Message codes come from the update service; codes not handled here go to the default
			// Handler handling.
			switch(msg.what){
				//back to the login screen
				case -1:
					// Opens the login screen and finishes the host, which must be a
					// GpsMainActivity or the cast throws.
					startActivity(new Intent(hostContext, LoginActivity.class));
					((GpsMainActivity)hostContext).finish();
					break;
				case 1:
					Toast.makeText(hostContext,"Assets updated", Toast.LENGTH_LONG).show();
					updateMarkers();
					break;
				// Same as code 1, but the connection is also dropped, so no further messages reach
				// this fragment until it binds again.
				case 2:
					Toast.makeText(hostContext,"Assets updated", Toast.LENGTH_LONG).show();
					updateMarkers();
					unbindAssetService(mConnection);
					break;
				default:
					super.handleMessage(msg);
			}
		}
	}

	//used for receiving messages from the Asset Update Service
	final Messenger replyMessenger = new Messenger(new UpdateHandler());

	/**
	 * Both onStart and the menu dialog bind with this one connection object, so unbindAssetService
	 * can release whichever bind is active.
	 */
	private ServiceConnection mConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			serviceMessenger = new Messenger(service);
			serviceBound = true;
			// The first message carries replyTo so the service has a Messenger to send its update
			// codes back to UpdateHandler.
			Message msg = Message.obtain(null, 4);
			msg.replyTo = replyMessenger;
			try {
				serviceMessenger.send(msg);
				// The second message depends on the current auto refresh setting: code 3 when it
				// is on, code 6 when it is off.
				if(autoRefresh){
					msg = Message.obtain(null, 3);
				}
				else{
					msg = Message.obtain(null, 6);
				}
				serviceMessenger.send(msg);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
		}
	};

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// mapView is assigned in onCreateView, which runs before this callback, so the MapView
		// lifecycle call is forwarded here.
		mapView.onCreate(savedInstanceState);
		setHasOptionsMenu(true);

		// Only the focused asset is read back; it decides whether addMarkers centres on one asset
		// or fits them all.
		if(savedInstanceState != null){
			focusedAssetId = savedInstanceState.getInt("focusedAssetId");
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		hostContext = getActivity();

		// The global file supplies the logged-in username, and that name selects the preference
		// file holding this user's map and refresh settings.
		SharedPreferences globalPrefs = hostContext.getSharedPreferences("JallalinGPS", Context.MODE_PRIVATE);

		prefs = hostContext.getSharedPreferences(globalPrefs.getString("username",""), Context.MODE_PRIVATE);
		autoRefresh = prefs.getBoolean("auto_refresh", true);
		refreshInterval = prefs.getLong("auto_refresh_interval", 10 * 1000);

		assetRepository = TrackerState.getInstance();
		assetsById = assetRepository.getEntries();

		markers = new ArrayList<Marker>();

		// A first inflater taken from the activity; onCreateView replaces it with the inflater it
		// is given.
		inflater = getActivity().getLayoutInflater();

		mapType = prefs.getInt("map_type", GoogleMap.MAP_TYPE_NORMAL);
		trafficEnabled = prefs.getBoolean("map_traffic", true);

		// Enabled from the start, so while this fragment is active every back press reaches this
		// callback first.
		backCallback = new OnBackPressedCallback(true) {
			@Override
			public void handleOnBackPressed() {
				// When the vehicle list is open, back closes it and brings back the views that the
				// hide button had removed.
				if(listController.isShowing()){
					listController.hide();
					detailView.setVisibility(View.VISIBLE);
					locateFab.setVisibility(View.VISIBLE);
				}
				else {
					// Disabling the callback before re-dispatching passes this back press to the
					// next handler instead of looping back here.
					this.setEnabled(false);
					requireActivity().onBackPressed();
				}
			}
		};

		// Registered with the fragment as lifecycle owner, and also removed explicitly in
		// onDestroy.
		requireActivity().getOnBackPressedDispatcher().addCallback(this, backCallback);
	}

	//Add state adjustment items to the menu (automatic-live-update)
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Clearing first keeps items already in the menu from appearing next to the ones inflated
		// here.
		menu.clear();
		super.onCreateOptionsMenu(menu,inflater);
		inflater.inflate(R.menu.menu_map,menu);
		// The check mark mirrors the stored setting, which toggleAutoRefresh flips.
		menu.findItem(R.id.map_automatic_live_update).setChecked(prefs.getBoolean("auto_refresh", true));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		this.inflater = inflater;
		rootView = inflater.inflate(R.layout.fragment_map, container, false);
		progressBar = rootView.findViewById(R.id.progress_bar);
		mapView = rootView.findViewById(R.id.map_view);
		// onMapReady runs later, once the map is available; until then mMap stays null, and
		// addMarkers and updateMarkers return without doing anything.
		mapView.getMapAsync(this);
		MapsInitializer.initialize(getActivity());

		locateFab = rootView.findViewById(R.id.fab_locate);
		locateFab.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The popup is built lazily around the current map; onMapReady sets it back to
				// null so a new map gets its own popup.
				if(popupHelper == null){
					popupHelper = new MapTypePopup(getActivity(), mMap, locateFab, prefs);
				}

				popupHelper.show(mapType, trafficEnabled);
			}
		});

		listController = new VehicleSelector(hostContext, rootView, false, true, new VehicleSelector.SelectionListener() {
			@Override
			public void onVehicleToggled(int assetId) {
				// Picking a vehicle focuses it at zoom 16 and turns off animation for one update,
				// so its marker and the camera move straight to it.
				focusedAssetId = assetId;
				detailView.setVisibility(View.VISIBLE);
				locateFab.setVisibility(View.VISIBLE);
				zoomLevel = 16.0f;
				animateMarkers = false;
				updateMarkers();
			}
			@Override
			public void onSelectionConfirmed(ArrayList selectedIds) {
			}
		});
		hideFab = rootView.findViewById(R.id.fab_list_hide);
		hideFab.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The hide button stores itself as detailView, so the back callback can make it
				// visible again after the list closes.
				detailView = view;
				view.setVisibility(View.GONE);
				locateFab.setVisibility(View.GONE);
				listController.show();
			}
		});

		return rootView;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		mapView.onDestroy();
		// Detaches the back callback so it no longer holds this fragment.
		backCallback.remove();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		mapView.onLowMemory();
	}

	@Override
	/** Configures the map once it is ready and places the asset markers
	 @param googleMap    the provided map instance
	 */
	public void onMapReady(final GoogleMap googleMap) {
		// A view built again brings a new map: it takes the settings and markers, and a new type
		// popup, in place of the old map's.
		mMap = googleMap;
		markers.clear();
		popupHelper = null;
		mMap.setMapType(mapType);
		mMap.setTrafficEnabled(trafficEnabled);
		mMap.setMyLocationEnabled(true);
		// Shows the user's location dot but hides the built-in button that would recentre on it.
		mMap.getUiSettings().setMyLocationButtonEnabled(false);
		mMap.setOnCameraMoveListener(new GoogleMap.OnCameraMoveListener() {
			@Override
			public void onCameraMove() {
				cameraPosition = googleMap.getCameraPosition();
				// Zoom is tracked only while an asset is focused, so a manual zoom survives later
				// updates that recentre on that asset.
				if(focusedAssetId != 0 && zoomLevel != cameraPosition.zoom){
					zoomLevel = cameraPosition.zoom;
				}
			}
		});

		mMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
			@Override
			public View getInfoWindow(Marker marker) {
				// Returning null keeps the default window frame, filled with the view from
				// getInfoContents.
				return null;
			}

			@Override
			public View getInfoContents(Marker marker) {
				// Builds a layout with room for the multi-line snippet that the markers carry.
				View output = inflater.inflate(R.layout.information_box, null);
				TextView title = output.findViewById(R.id.info_title);
				TextView snippet = output.findViewById(R.id.info_snippet);
				title.setText(marker.getTitle());
				snippet.setText(marker.getSnippet());

				return output;
			}
		});

		// Markers are built only after the map is configured, because addMarkers does nothing
		// while mMap is null.
		addMarkers();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		int itemId = menuItem.getItemId();
		if(itemId == R.id.vehicle_list_btn){
			AssetListFragment listFragment = new AssetListFragment();
			FragmentManager fManager = getActivity().getSupportFragmentManager();
			// The current back stack entry is popped before the list fragment is added on a new
			// entry.
			fManager.popBackStack();
			fManager.beginTransaction().add(R.id.fragment_container, listFragment).addToBackStack(null).commit();
			return true;
		} else if (itemId == R.id.map_automatic_live_update) {
			toggleAutoRefresh(menuItem);
			return true;
		}
		return super.onOptionsItemSelected(menuItem);
	}

	@Override
	public void onPause() {
		super.onPause();
		mapView.onPause();
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu){
		super.onPrepareOptionsMenu(menu);
	}

	@SuppressLint("MissingPermission")
	@SuppressWarnings("MissingPermission")
	@Override
	public void onResume() {
		super.onResume();
		mapView.onResume();
	}

	@Override
	/** Saves the camera position and the markers of the active map
	 @param outState    the storage bundle for saved info
	 */
	public void onSaveInstanceState(Bundle outState) {
		// Camera values are saved only when a map exists, because they are read from mMap.
		if (mMap != null) {
			outState.putInt("focusedAssetId", focusedAssetId);
			cameraPosition = mMap.getCameraPosition();
			outState.putFloat("cameraPosition.bearing", cameraPosition.bearing);
			outState.putDouble("cameraPosition.lat", cameraPosition.target.latitude);
			outState.putDouble("cameraPosition.long", cameraPosition.target.longitude);
			outState.putFloat("cameraPosition.tilt", cameraPosition.tilt);
			outState.putFloat("cameraPosition.zoom", cameraPosition.zoom);
		}
		// Each marker is saved in four parallel arrays, where index i in each array describes the
		// same marker.
		if(markers.size() != 0){
			outState.putBoolean("markers_present", true);
			double [] latitudes = new double[markers.size()];
			double [] longitudes = new double[markers.size()];
			String [] titles = new String[markers.size()];
			String [] snippets = new String[markers.size()];
			for (int i = 0; i < latitudes.length; i++) {
				latitudes[i] = ((Marker) markers.get(i)).getPosition().latitude;
				longitudes[i] = ((Marker) markers.get(i)).getPosition().longitude;
				titles[i] = ((Marker) markers.get(i)).getTitle();
				snippets[i] = ((Marker) markers.get(i)).getSnippet();
			}
			outState.putDoubleArray("markers.latitudes", latitudes);
			outState.putDoubleArray("markers.longitudes", longitudes);
			outState.putStringArray("markers.titles", titles);
			outState.putStringArray("markers.snippets", snippets);
			outState.putByteArray("markers.markerStatus", markerStatus);
		}
		else{
			outState.putBoolean("markers_present", false);
		}
		// Lets the MapView save its own state into the same bundle.
		mapView.onSaveInstanceState(outState);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onStart() {
		super.onStart();

		//Start the data updates
		if(autoRefresh) {
			if(serviceIntent == null){
				serviceIntent = new Intent(hostContext, AssetsUpdateService.class);
			}
			hostContext.bindService(serviceIntent, mConnection, Context.BIND_AUTO_CREATE);
			hostContext.startService(serviceIntent);
		}
	}

	@Override
	public void onStop() {
		// Only a live binding is released and the service stopped; after a code 2 message has
		// unbound, this step is skipped.
		if(serviceBound){
			unbindAssetService(mConnection);
			hostContext.stopService(serviceIntent);
		}

		super.onStop();
	}

	private void addMarkers(){
		if(mMap != null){
			Booking thisVehicle;
			ArrayList assets = assetRepository.getReportList();
			// A null or empty report list adds no markers and leaves the camera where it is.
			if(assets != null && assets.size() > 0) {
				// These starting values lie outside the valid coordinate range, so the first asset
				// sets all four bounds; for example, assets at (10, 20) and (12, 25) give
				// south-west (10, 20) and north-east (12, 25).
				double upperLat = -200d;
				double lowerLat = 200d;
				double upperLong = -200d;
				double lowerLong = 200d;

				for (int i = 0; i < assets.size(); i++) {
					// Assumes every id in the report list has an entry in assetsById; a missing
					// entry would give a null Booking here.
					thisVehicle = (Booking) assetsById.get(assets.get(i));

					// The anchor sits below the bitmap's centre, and a flat marker lies on the map
					// and turns with it when the map rotates.
					Marker marker = mMap.addMarker(new MarkerOptions()
							.position(thisVehicle.session.position)
							.title(thisVehicle.name)
							.icon(BitmapDescriptorFactory.fromBitmap(
									MapUtils.createMarkerBitmap(
											hostContext,
											getLayoutInflater(),
											thisVehicle.name,
											MapUtils.getAssetIconResId(hostContext, thisVehicle.session.status, thisVehicle.category, thisVehicle.type),
											MapUtils.getStatusColor(hostContext, thisVehicle.session.status),
											(float) thisVehicle.session.heading
									)
							))
							.anchor(0.5f, 0.75f)
							.flat(true)
							.snippet("Address: " + thisVehicle.resolveAddress(hostContext, false)
									+ "\nStatus: " + MapUtils.getLocalizedLabel(hostContext, thisVehicle.session.status)
									+ "\nSpeed: " + thisVehicle.session.speed
									+ "\nDate-Time: " + MapUtils.formatDateTime(thisVehicle.session.endTime))
					);
					markers.add(marker);
					// The focused asset's marker becomes selectedMarker, which decides below
					// whether the camera centres on it.
					if(focusedAssetId == (int) assets.get(i)){
						selectedMarker = marker;
					}

					LatLng newPos = thisVehicle.session.position;
					if (upperLat < newPos.latitude) upperLat = newPos.latitude;
					if (lowerLat > newPos.latitude) lowerLat = newPos.latitude;
					if (upperLong < newPos.longitude) upperLong = newPos.longitude;
					if (lowerLong > newPos.longitude) lowerLong = newPos.longitude;
				}

				LatLng southwest = new LatLng(lowerLat, lowerLong);
				LatLng northeast = new LatLng(upperLat, upperLong);
				LatLngBounds vehicleBounds = new LatLngBounds(southwest, northeast);

				if (focusedAssetId == 0 || selectedMarker == null) {
					// Fits all vehicles in view, with 30 px of padding at the edges, also when the
					// focused asset is no longer listed.
					mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(vehicleBounds, 30));
				}
				else {
							/* Set the camera position to the focused asset and zoom by
					the configured amount.
					 */
					mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(selectedMarker.getPosition(), zoomLevel));
					// Opens the focused asset's info window as soon as the camera is on it.
					selectedMarker.showInfoWindow();
				}
			}
		}
	}

	/** Update the displayed locations for the stored data
	 for the mapped vehicles.
	 */
	private void updateMarkers(){
		if(mMap != null){
			Booking thisVehicle;

			ArrayList assets = assetRepository.getReportList();
			//Do nothing if no assets are listed
			if(assets != null && assets.size() > 0) {
				// The loop start time, used to shorten the animations by the time already spent
				// building icons.
				long now = System.currentTimeMillis();
				long elapsed;
				//update markers for vehicles
				for (int i = 0; i < assets.size() && i < markers.size(); i++) {
					thisVehicle = (Booking) assetsById.get(assets.get(i));

					// A new layout is inflated for each marker and drawn into a bitmap, so each
					// icon carries its own name colour and rotation.
					LinearLayout markerLayout = (LinearLayout) inflater.inflate(
							R.layout.marker_layout, null
					);
					TextView title = markerLayout.findViewById(R.id.marker_vehicle_text);
					ImageView icon = markerLayout.findViewById(R.id.marker_vehicle_icon);
					title.setText(thisVehicle.name);
					title.setTextColor(
							MapUtils.getStatusColor(hostContext, thisVehicle.session.status)
					);
					icon.setImageDrawable(
							hostContext.getDrawable(
									MapUtils.getAssetIconResId(hostContext, thisVehicle.session.status, thisVehicle.category, thisVehicle.type)
							)
					);

					Marker currentMarker = (Marker) markers.get(i);
					float angle;
					Location oldLoc = new Location("old");
					oldLoc.setLatitude(currentMarker.getPosition().latitude);
					oldLoc.setLongitude(currentMarker.getPosition().longitude);

					Location newLoc = new Location("new");
					newLoc.setLatitude(thisVehicle.session.position.latitude);
					newLoc.setLongitude(thisVehicle.session.position.longitude);

					//resolve the angle from the adjusted position to the new position
					angle = oldLoc.bearingTo(newLoc);
					//angle calculation sometimes returns 0 leaving the marker to not show a direction
					//check and use the reported direction instead if necessary
					if(angle == 0){
						angle = (float) thisVehicle.session.heading;
					}

					icon.setRotation(angle);

					// Unspecified specs let the layout take its natural size before it is drawn
					// into the drawing cache bitmap.
					markerLayout.measure(
							View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
							View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
					markerLayout.layout(0, 0, markerLayout.getMeasuredWidth(),
							markerLayout.getMeasuredHeight());
					markerLayout.setDrawingCacheEnabled(true);
					markerLayout.buildDrawingCache();

					currentMarker.setTitle(thisVehicle.name);
					currentMarker.setIcon(BitmapDescriptorFactory.fromBitmap(markerLayout.getDrawingCache()));
					currentMarker.setSnippet("Address: " + thisVehicle.resolveAddress(hostContext, false)
							+ "\nStatus: " + MapUtils.getLocalizedLabel(hostContext, thisVehicle.session.status)
							+ "\nSpeed: " + thisVehicle.session.speed
							+ "\nDate-Time: " + MapUtils.formatDateTime(thisVehicle.session.endTime));
					// Hiding and reopening an open window makes it show the new snippet text.
					if (currentMarker.isInfoWindowShown()) {
						currentMarker.hideInfoWindow();
						currentMarker.showInfoWindow();
					}

					// Example: with a 10 000 ms interval and 40 ms spent so far, the move animates
					// over 9 960 ms; if the time is used up, 1 ms is used.
					elapsed = System.currentTimeMillis() - now;
					if (animateMarkers) {
						MapUtils.animateMarkerPosition(
								currentMarker, thisVehicle.session.position, (refreshInterval - elapsed > 0) ? refreshInterval - elapsed : 1,
								new LatLngInterpolator.LinearLatLngInterpolator()
						);
					} else {
						currentMarker.setPosition(thisVehicle.session.position);
					}

					// Each update recentres the camera on the focused asset using the zoom level
					// that onCameraMove keeps.
					if (thisVehicle.bookingId == focusedAssetId) {
						/* Set the camera position to the focused asset and zoom by
						the configured amount.
						 */
						selectedMarker = currentMarker;
						selectedMarker.showInfoWindow();
						// Without animation the camera takes a fixed 2 s; a remaining time of zero
						// or less falls back to 1 ms.
						int animationDuration = animateMarkers ?
								(int) (refreshInterval - elapsed) : 2000;
						mMap.animateCamera(
								CameraUpdateFactory.newLatLngZoom(thisVehicle.session.position, zoomLevel),
								(animationDuration > 0) ? animationDuration : 1,
								null
						);
						selectedMarker.showInfoWindow();
					}
				}

				mapView.invalidate();
			}
		}
		// Reset whether or not the map existed, so one vehicle selection turns off animation for a
		// single update only.
		animateMarkers = true;
	}

	/** Perform unbinding from the Asset Update Service
	 * @param connection    the ServiceConnection for this activity
	 */
	private void unbindAssetService(ServiceConnection connection){
		// Clears the messenger and the flag so other code sees the service as unbound.
		hostContext.unbindService(connection);
		serviceMessenger = null;
		serviceBound = false;
	}

	/** Perform requested changes to using the Automatic Live Update of Vehicle positions
	 * @param item    the menu item from onCreateOptionsMenu
	 */
	private void toggleAutoRefresh(MenuItem item){
		SharedPreferences.Editor prefsEdit;
		// The new value comes from the stored setting, not from the field, so the flag and the
		// preference file stay in step.
		autoRefresh = !prefs.getBoolean("auto_refresh", true);
		prefsEdit = prefs.edit();
		prefsEdit.putBoolean("auto_refresh", autoRefresh);
		prefsEdit.apply();
		item.setChecked(autoRefresh);
		if(autoRefresh){
			final EditText input = new EditText(hostContext);
			// A number keyboard with a decimal point; the input is still checked by the pattern when
			// Set is pressed.
			input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
			// Shows the current interval in seconds; for example, 10 000 ms appears as 10.0.
			input.setText(String.valueOf(refreshInterval/1000d));
			new AlertDialog.Builder(hostContext)
					.setTitle("Refresh Interval(in seconds)")
					.setView(input)
					.setPositiveButton("Set", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							String inputText = input.getText().toString();
							// Accepts digits with an optional fraction: "2.5" becomes 2 500 ms,
							// while blank or signed input shows the error dialog and leaves the
							// interval and the service as they were.
							if(inputText.matches("\\d+(\\.\\d+)?")){
								refreshInterval = (long) (Double.parseDouble(inputText) * 1000);
								SharedPreferences.Editor editor = prefs.edit();
								editor.putLong("auto_refresh_interval", refreshInterval);
								editor.apply();
								if(serviceIntent == null){
									serviceIntent = new Intent(hostContext, AssetsUpdateService.class);
								}
								// The new interval is saved before binding, so the service starts
								// with the interval value already stored.
								hostContext.bindService(serviceIntent, mConnection, Context.BIND_AUTO_CREATE);
								hostContext.startService(serviceIntent);
							}
							else{
								new AlertDialog.Builder(hostContext)
										.setTitle("Invalid input!")
										.setMessage("Input must be a valid numeric only and should not be blank")
										.create().show();
							}
						}
					})
					.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Cancel keeps the old interval but still binds and starts the
							// service, since auto refresh is already on.
							if(serviceIntent == null){
								serviceIntent = new Intent(hostContext, AssetsUpdateService.class);
							}
							hostContext.bindService(serviceIntent, mConnection, Context.BIND_AUTO_CREATE);
							hostContext.startService(serviceIntent);
						}
					})
					.create().show();
		}
		else if(serviceBound){
			unbindAssetService(mConnection);
		}
	}
}
