/*
 * Replays a vehicle's recorded positions for a chosen time range on a Google map, one point per
 * playDelay milliseconds. The fetch and play buttons start HistoryFetchTask, whose background
 * thread loads the range through getLocationHistory and turns the JSON into LocationPoint entries
 * with parseHistoryResponse. The same thread then stays inside runPlayback, posting showPoint for
 * one index at a time to the UI thread. That loop, the click handlers, the seek bar and the
 * lifecycle callbacks share playing, paused, resumePaused, currentIndex and locations. With the
 * route-map switch on, the whole route is drawn once after parsing; otherwise the polyline grows
 * with each shown point. onSaveInstanceState flattens the points into parallel arrays that
 * onCreate reads back, and onMapReady redraws them through rebuildRoute.
 */
package com.jallalin.gps.gps.activities;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.DatePicker;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.SwitchCompat;

import com.jallalin.gps.gps.R;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import app.core.JallalinApi;
import app.core.TrackerState;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.data.AngleInterpolator;
import app.data.Booking;
import app.data.LatLngInterpolator;
import app.data.MapTypePopup;
import app.data.VehicleState;

/**
 * Implements OnMapReadyCallback so that getMapAsync in onCreate hands the map to onMapReady; until
 * then map is null, and drawing code either checks it or waits for pendingRedraw.
 */
public class HistoryActivity extends AppCompatActivity
  implements OnMapReadyCallback
{
  private Context context;
  /**
   * Comes from the "asset_id" intent extra, or -1 when that extra is absent, or from a saved
   * bundle; only a value of 0 or more looks up asset in TrackerState.
   */
  private int assetId;
  private GoogleMap map;
  private MapView mapView;
  /**
   * Null until a fetch or a restore fills it; doInBackground downloads only while it is null, so
   * resetHistory clearing it is what makes the next run fetch again.
   */
  private ArrayList<LocationPoint> locations;
  /**
   * Kept parallel to locations during playback: slot i holds the marker drawn for point i, with
   * the start pin in slot 0.
   */
  private ArrayList<Marker> markers;
  private Marker startMarker;
  private Marker endMarker;
  private CameraPosition cameraPosition;
  private MapTypePopup mapTypePopup;
  /**
   * Index of the next point to show; runPlayback posts showPoint(currentIndex++), so by the time
   * showPoint runs, currentIndex is one past the index it was given.
   */
  private int currentIndex;
  private int mapType;
  private boolean trafficEnabled;
  /**
   * Pixel size of the small status icons, converted from 8 dp in onCreate; markerIconSize is the
   * 32 dp size of the start and end pins.
   */
  private int iconSize;
  private int markerIconSize;
  /**
   * Indexed by a point's heading value; onCreate fills indexes 0 to 4.
   */
  private BitmapDescriptor[] statusIcons;
  /**
   * Points accumulate in these options, and every addPolyline call draws a polyline of all points
   * added so far; initPolylines replaces them so they start empty.
   */
  private PolylineOptions routeOptions;
  private PolylineOptions routeShadowOptions;
  private Polyline routePolyline;
  private Polyline routeShadowPolyline;
  /**
   * playing is true from the start of doInBackground until runPlayback ends or resetHistory clears
   * it; paused makes the loop idle; resumePaused records whether the user wants playback running,
   * so onResume and onStart can set paused from it.
   */
  private boolean playing = false;
  private boolean paused = false;
  private boolean resumePaused = true;
  /**
   * Range ends in seconds since the epoch; they are multiplied by 1000 wherever a Calendar or
   * formatDateTime needs milliseconds.
   */
  private long startTime;
  private long endTime;
  private View statsPanel;
  private View placeholderView;
  private AppCompatTextView assetNameText;
  private AppCompatTextView timeText;
  private AppCompatTextView speedText;
  private AppCompatTextView avgSpeedText;
  private AppCompatTextView maxSpeedText;
  private AppCompatTextView distanceText;
  private AppCompatTextView totalText;
  private AppCompatTextView addressText;
  private View last1HourButton;
  private View last6HoursButton;
  private View last12HoursButton;
  private View last24HoursButton;
  private View last48HoursButton;
  private View customRangeButton;
  private AppCompatTextView rangeLabel;
  private ExtendedFloatingActionButton fetchButton;
  private SeekBar seekBar;
  /**
   * Last position set on the seek bar, saved and restored with the instance state.
   */
  private int progress;
  /**
   * Milliseconds between shown points, and also the length of each marker and camera animation;
   * the speed buttons keep it between 32 and 32768.
   */
  private int playDelay = 1024;
  private AppCompatTextView zoomOutText;
  private AppCompatTextView zoomInText;
  private AppCompatTextView resetText;
  private AppCompatTextView playPauseText;
  private FloatingActionButton optionsButton;
  private SwitchCompat singleStopSwitch;
  private SwitchCompat routeMapSwitch;
  private Booking asset;
  /**
   * Taken by the playback loop while it posts a showPoint and by the seek bar while it moves
   * currentIndex and redraws.
   */
  private final Object lock = new Object();
  private boolean pendingRedraw = false;
  private HistoryFetchTask fetchTask;
  /**
   * Whole km/h values worked out in parseHistoryResponse and shown by runPlayback.
   */
  private int avgSpeed = 0;
  private int maxSpeed = 0;
  /**
   * Baselines carried from one buildSnippet call to the next, so snippets must be built in point
   * order for the durations to be measured from the right point.
   */
  long lastStopTime = 0, lastIdleTime = 0, lastMoveTime = 0;
  /**
   * Box around the parsed points, set only when a fetch returns points or a restore supplies saved
   * corners.
   */
  private LatLngBounds bounds;

  /**
   * Pin at the first point, with a snippet built without a previous point; it needs a non-empty
   * locations list and a ready map.
   */
  private Marker createStartMarker() {
    return createMarker(locations.get(0), null, "Start", R.drawable.marker_start_icon);
  }

  /**
   * Builds the text for a marker's info window. The if chain updates the three baselines so that,
   * within a run of points sharing a status, the matching duration is measured from the point
   * before the run began, while the other two baselines follow the current point and their
   * durations come out as zero. Example: a status-4 point with idleTime 300 followed by status-1
   * points with 300 and 360 gives stopDelta 0 and then 60.
   */
  private String buildSnippet(LocationPoint prevPoint, LocationPoint point) {
    // get last stop, idle and move durations
    if (prevPoint != null) {
      // Status 1: only the first point of a run resets lastStopTime, from the point before it; the
      // idle and move baselines take this point's own values.
      if (point.heading == 1) { // point status is stopped
        if (prevPoint.heading != 1) {
          lastStopTime = prevPoint.idleTime; // first stop point in sequence, reset stop time from previous point
        }
        lastIdleTime = point.duration;
        lastMoveTime = point.stopTime;
      }
      else if (point.heading == 2 || point.heading == 3) { // idle
        // Statuses 2 and 3 count as one idle run, so switching between them does not reset the
        // idle baseline.
        if (prevPoint.heading != 2 && prevPoint.heading != 3) {  // first idle point in sequence
          lastIdleTime = prevPoint.duration; // reset idle time if previous point does not have idle status
        }
        lastStopTime = point.idleTime;
        lastMoveTime = point.stopTime;
      }
      else if (point.heading == 4) {
        // Status 4: the move baseline resets on the first point of a run and then stays fixed.
        if (prevPoint.heading != 4) { // first move point in sequence
          lastMoveTime = prevPoint.stopTime; // reset move time if previous point does not have move status
        }
        lastStopTime = point.idleTime;
        lastIdleTime = point.duration;
      }
      else {
        // Any other status, like a missing previous point below, sets all three baselines to the
        // point itself, so no stoppage, idle or moving duration is shown.
        lastStopTime = point.idleTime;
        lastIdleTime = point.duration;
        lastMoveTime = point.stopTime;
      }
    }
    else {
      lastStopTime = point.idleTime;
      lastIdleTime = point.duration;
      lastMoveTime = point.stopTime;
    }

    // A non-zero delta set while merging points in parseHistoryResponse wins; only a zero delta
    // falls back to the difference from the baseline.
    long stopDelta = point.stopDelta;
    long idleDelta = point.idleDelta;
    if (stopDelta == 0)
      stopDelta = point.idleTime - lastStopTime;
    if (idleDelta == 0)
      idleDelta = point.duration - lastIdleTime;

    String snippet = "Date-Time: " + JallalinApi.formatDateTime(point.endTime);
    snippet += "\nSpeed: " + point.speed;
    snippet += "\nAddress: " + point.address;
    // latitudeDelta holds the "dis" value, and the first point's value is subtracted so the figure
    // starts at 0 for the range; for example 12500 minus 2000, divided by 1000 and rounded to
    // three places, shows 10.5 Km.
    double traveledDistance = JallalinApi.roundDouble((point.latitudeDelta - locations.get(0).latitudeDelta) / 1000, 3);
    snippet += "\nDistance Traveled: " + traveledDistance + " Km";
    // Each duration line is added only when its value is positive, so zero or negative differences
    // leave it out.
    if (stopDelta > 0) {
      snippet += "\n\nStoppage Duration: " + JallalinApi.formatDuration(stopDelta);
    }
    if (idleDelta > 0) {
      snippet += "\n\nIdle Duration: " + JallalinApi.formatDuration(idleDelta);
    }
    if (point.stopTime - lastMoveTime > 0) {
      snippet += "\n\nMoving Duration: " + JallalinApi.formatDuration(point.stopTime - lastMoveTime);
    }
    // Totals are measured from the first point of the range, and the stop and idle totals add this
    // point's merged span; e.g. a first stop value of 1000, this point's 5000 and a stopDelta of
    // 200 give 4200 before formatting.
    snippet += "\nTotal Stop Time: " + JallalinApi.formatDuration(point.idleTime - locations.get(0).idleTime + point.stopDelta);
    snippet += "\nTotal Idle Time: " + JallalinApi.formatDuration(point.duration - locations.get(0).duration + point.idleDelta);
    snippet += "\nTotal Moving Time: " + JallalinApi.formatDuration(point.stopTime - locations.get(0).stopTime);
    return snippet;
  }

  /**
   * Renders a halt marker: the layout's background is the status drawable, and its text is the
   * stop halt number for status 1 and the idle halt number otherwise. measure(0, 0) passes
   * unspecified specs so the view takes its content size, and layout must run at that size before
   * the drawing cache has anything to capture.
   */
  private Bitmap createMarkerBitmap(LocationPoint point) {
    View markerLayout = getLayoutInflater().inflate(R.layout.layout_map_icon, null);
    markerLayout.setBackground(JallalinApi.getDrawableById(context, JallalinApi.getStatusIconRes(point.heading)));

    TextView markerTextView = markerLayout.findViewById(R.id.markerTextView);
    int value = point.heading == 1 ? point.stopHaltCount : point.idleHaltCount;
    markerTextView.setText(String.valueOf(value));
    markerLayout.measure(0, 0);
    markerLayout.layout(0, 0, markerLayout.getMeasuredWidth(), markerLayout.getMeasuredHeight());
    markerLayout.setDrawingCacheEnabled(true);

    markerLayout.buildDrawingCache();
    return markerLayout.getDrawingCache();
  }

  /**
   * Wraps createMarkerIcon for the moving vehicle marker, whose drawable showPoint picks from the
   * point's status and the asset's category and type.
   */
  private BitmapDescriptor createAssetIcon(int iconResId) {
    return JallalinApi.createMarkerIcon(context, iconResId);
  }

  /**
   * Replacing the options drops every point added so far; onCreate, rebuildRoute and resetHistory
   * rely on this to start a fresh route.
   */
  private void initPolylines() {
    // Route polyline options
    routeOptions = new PolylineOptions().width(4).color(Color.argb(255, 0, 145, 207));
    // Options for the shadow of the route polyline
    routeShadowOptions = new PolylineOptions().width(3).color(Color.argb(255, 1, 179, 255));
  }

  /**
   * Shows point location_index. It fills the text panel, then on the map restyles the marker left
   * behind at the previous point, adds a vehicle marker that animates from the previous point to
   * this one, extends the route and moves the seek bar. It runs on the UI thread, posted by
   * runPlayback with currentIndex already incremented, so currentIndex equals location_index + 1
   * throughout. Indexes past the end of locations are ignored.
   */
  private void showPoint(int location_index) {
    if (locations != null && locations.size() > location_index) {
      LocationPoint point = locations.get(location_index);
      assetNameText.setText(asset.name);
      timeText.setText(JallalinApi.formatDateTime(point.endTime));
      speedText.setText(point.speed + " Km/h");
      double traveledDistance = JallalinApi.roundDouble((point.latitudeDelta - locations.get(0).latitudeDelta) / 1000, 3);
      distanceText.setText(traveledDistance + " Km");
      addressText.setText(point.address);
      if (map != null) {
        int iconResId = JallalinApi.getAssetIconResId(context, point.heading, asset.category, asset.type);
        // currentIndex 1 means location_index 0: the first point gets the start pin in slot 0, and
        // the camera zooms to 15 over 50 ms instead of following.
        if (currentIndex == 1) {
          if (startMarker == null)
            startMarker = createStartMarker();
          markers.add(0, startMarker);
          cameraPosition = CameraPosition.builder().target(point.position).zoom(15).build();
          map.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition), 50, null);
        }
        else {
          // set previous location point
          LocationPoint prevPoint = locations.get(location_index - 1);
          // The marker two slots back was the vehicle marker one step ago; its rotation is cleared
          // now that it is left behind. At location_index 1 that would be slot -1, so it is
          // skipped.
          if (location_index > 1) {
            Marker prevMarker = markers.get(location_index - 2);
            prevMarker.setRotation(0);
          }

          // Slot 0 holds the start pin, which keeps its look, so restyling starts with slot 1.
          if (location_index - 1 > 0) {
            Marker lastMarker = markers.get(location_index - 1);
            String title = asset.name;
            if (prevPoint.stopHaltCount > 0) {
              title = "STOP-" + prevPoint.stopHaltCount;
              // Halt number k maps to option k - 1, e.g. STOP-3 uses stopMarkerOptions.get(2); the
              // size check keeps the existing marker when no such option was built.
              if (stopMarkerOptions.size() > prevPoint.stopHaltCount - 1) {
                lastMarker.remove();
                markers.set(location_index - 1, map.addMarker(stopMarkerOptions.get(prevPoint.stopHaltCount - 1)));
              }
            }
            else if (prevPoint.idleHaltCount > 0) {
              title = "IDLE-" + prevPoint.idleHaltCount;
              if (idleMarkerOptions.size() > prevPoint.idleHaltCount - 1) {
                lastMarker.remove();
                markers.set(location_index - 1, map.addMarker(idleMarkerOptions.get(prevPoint.idleHaltCount - 1)));
              }
            }
            // Read again because the halt branches may have put a new marker in the slot.
            lastMarker = markers.get(location_index - 1);
            lastMarker.setTitle(title);
            // Plain points shrink to the small status icon; halts get the numbered bitmap and
            // stand upright without rotation.
            if (prevPoint.stopHaltCount <= 0 && prevPoint.idleHaltCount <= 0) {
              lastMarker.setIcon(statusIcons[prevPoint.heading]);
            }
            else {
              lastMarker.setIcon(BitmapDescriptorFactory.fromBitmap(createMarkerBitmap(prevPoint)));
              lastMarker.setFlat(false);
              lastMarker.setRotation(0);
            }
            // Centres the icon on the position, unlike the 0.75 anchor it had as the moving
            // vehicle marker.
            lastMarker.setAnchor(0.5f, 0.5f);
          }

          // currentIndex equal to the list size means location_index is the last point: the end
          // pin goes into slot location_index - 1 instead of a new vehicle marker being added.
          if (currentIndex == locations.size()) {
            // add last point
            int lastIndex = location_index - 1;
            if (endMarker == null) {
              endMarker = createEndMarker();
            }
            markers.set(lastIndex, endMarker);
            Toast.makeText(context, "History Tracking Completed", Toast.LENGTH_LONG).show();
          }
          else {
            // The vehicle marker starts at the previous point, turned to its course (stored in
            // distance), and is flat so it turns with the map.
            Marker marker = map.addMarker(new MarkerOptions()
              .position(prevPoint.position)
              .rotation((float)prevPoint.distance)
              .title(asset.name)
              .snippet(buildSnippet(prevPoint, point))
              .icon(createAssetIcon(iconResId))
              .anchor(0.5f, 0.75f)
              .flat(true));
            // Slot currentIndex - 1 is location_index; on the next call this marker has arrived at
            // this point and becomes the one restyled as the previous point.
            markers.add(currentIndex - 1, marker);
            JallalinApi.animateMarker(markers.get(currentIndex - 1), point.position, (float) point.distance,
              playDelay, new LatLngInterpolator.LinearLatLngInterpolator(), new AngleInterpolator());
          }

          // The camera follows over the same playDelay the marker animation takes, so both arrive
          // together.
          map.animateCamera(CameraUpdateFactory.newLatLng(point.position), playDelay, null);
        }
        mapView.invalidate();
        // With route-map on, parseHistoryResponse already drew the whole route; otherwise this
        // point is added and the grown options are drawn again as new polylines.
        if (!routeMapSwitch.isChecked()) {
          routePolyline = map.addPolyline(routeOptions.add(point.position));
          routeShadowPolyline = map.addPolyline(routeShadowOptions.add(point.position));
        }
        // Progress is the share of points shown, scaled to the bar's max; e.g. 25 of 100 points on
        // a bar with max 10000 gives 2500.
        progress = (int) (((double) currentIndex / locations.size()) * seekBar.getMax());
        seekBar.setProgress(progress);
        seekBar.invalidate();
      }
    }
  }

  /**
   * Switches the shared play/pause control to its play label and icon; showPauseButton below does
   * the reverse.
   */
  private void showPlayButton() {
    playPauseText.setText(getString(R.string.action_play));
    playPauseText.setCompoundDrawablesWithIntrinsicBounds(null, AppCompatResources.getDrawable(context, R.drawable.ic_baseline_play_arrow_24), null, null);
  }

  private void showPauseButton() {
    playPauseText.setText(getString(R.string.action_pause));
    playPauseText.setCompoundDrawablesWithIntrinsicBounds(null, AppCompatResources.getDrawable(context, R.drawable.ic_baseline_pause_24), null, null);
  }

  /**
   * Runs a whole session off the UI thread: onPreExecute shows a progress dialog, doInBackground
   * fetches when needed and then stays in runPlayback until playback ends, and onPostExecute
   * restores the play button. Because the task stays RUNNING for the whole playback, the fetch
   * button ignores presses until it ends or is reset.
   */
  private class HistoryFetchTask extends AsyncTask<Void, Void, Void> {
    ProgressDialog progressDialog;

    @Override
    protected void onPreExecute() {
      super.onPreExecute();
      progressDialog = new ProgressDialog(context);
      progressDialog.setMessage("Fetching history");
      progressDialog.show();
    }

    @Override
    protected Void doInBackground(Void... voids) {
      // Set before the fetch so the play control toggles pause rather than starting a second task
      // while the download runs.
      playing = true;
      // Points already in memory from a restore or an earlier run are replayed from currentIndex
      // without a new download.
      if (locations == null) {
        locations = new ArrayList<>();
        JSONObject historyJson = JallalinApi.getLocationHistory(context, assetId, startTime, endTime);
        try {
          parseHistoryResponse(historyJson);
        }
        catch (JSONException e) {
          // A parse failure stops partway; the points added before it stay in locations and are
          // played.
          e.printStackTrace();
        }
      }
      // The dialog and button belong to the UI thread, so they are changed through runOnUiThread
      // rather than from this worker.
      runOnUiThread(new Runnable() {
        public void run() {
          progressDialog.cancel();
          // In route-map mode the fetch button has already paused the session and shown the play
          // button, which is left as it is.
          if (!routeMapSwitch.isChecked()) {
            showPauseButton();
          }
        }
      });
      try {
        runPlayback();
      } catch (Exception e) {
        e.printStackTrace();
      }

      return null;
    }

    @Override
    protected void onPostExecute(Void res) {
      super.onPostExecute(res);
      // After cancel(true), AsyncTask calls onCancelled instead of this method, so a reset session
      // gets its play button from resetHistory.
      if (!playing) {
        showPlayButton();
      }
    }
  }

  /**
   * Adds to VehicleState the spans of merged stop and idle runs and each halt's 1-based number;
   * zero means the point is not a halt.
   */
  private static class LocationPoint extends VehicleState {
    public long stopDelta = 0;
    public long idleDelta = 0;
    public int stopHaltCount = 0;
    public int idleHaltCount = 0;
  }

  // Empty until a fetch fills them; after a restore showPoint marks halts without them.
  private ArrayList<MarkerOptions> stopMarkerOptions = new ArrayList<>(), idleMarkerOptions = new ArrayList<>();
  /**
   * Runs on the fetch thread and appends to locations, which must already exist. For a 200
   * response it builds a LocationPoint for each kept JSON element and tracks bounds and speed
   * stats. When single-stop is on, it merges runs of stop or idle points at one spot into a single
   * point with prebuilt halt markers. Any other code shows an error.
   */
  private void parseHistoryResponse(JSONObject historyJson) throws JSONException {
    if (historyJson == null) return;
    // getInt throws JSONException when the key is missing, which doInBackground catches.
    int response_code = historyJson.getInt("response_code");
    if (response_code == 200) {
      double lat, lng;
      // Starting each limit at the opposite extreme lets the first point set all four.
      double min_lat = 90;
      double max_lat = -90;
      double min_lng = 180;
      double max_lng = -180;
      int count = 0;
      avgSpeed = 0;
      maxSpeed = 0;
      int stopCount = 0;
      int idleCount = 0;
      stopMarkerOptions = new ArrayList<>();
      idleMarkerOptions = new ArrayList<>();
      JSONArray array = historyJson.getJSONArray("data");
      for (int i = 0; i < array.length(); i++) { // Walk through the Array.
        JSONObject positionJson = array.getJSONObject(i);
        LocationPoint point = new LocationPoint();
        JSONObject latlngJson = positionJson.getJSONObject("latlng");
        lat = latlngJson.getDouble("lat");
        lng = latlngJson.getDouble("lng");
        // Status defaults to 0, which buildSnippet handles in its catch-all branch.
        point.heading = positionJson.has("status") ? positionJson.getInt("status") : 0;
        point.position = new LatLng(lat, lng);
        point.address = positionJson.optString("address", "");
        // The timestamp arrives in seconds and is kept in milliseconds.
        point.endTime = positionJson.getLong("timestamp") * 1000;
        point.distance = positionJson.getDouble("course");
        point.speed = positionJson.getDouble("speed");
        // Absent optional keys leave these fields as the new object has them.
        if (positionJson.has("power")) point.moving = positionJson.getBoolean("power");
        if (positionJson.has("idle")) point.duration = positionJson.getLong("idle");
        if (positionJson.has("stop")) point.idleTime = positionJson.getLong("stop");
        if (positionJson.has("move")) point.stopTime = positionJson.getLong("move");
        if (positionJson.has("dis")) point.latitudeDelta = positionJson.getDouble("dis");
        locations.add(point);
        if (max_lat < lat) max_lat = lat;
        if (min_lat > lat) min_lat = lat;
        if (max_lng < lng) max_lng = lng;
        if (min_lng > lng) min_lng = lng;
        // The average counts only moving samples: speeds 0, 30 and 50 give 80 over 2, so 40.
        if (point.speed > 0) {
          avgSpeed += point.speed;
          count++;
        }
        // Stored as a truncated int, so 57.9 becomes 57.
        if (maxSpeed < point.speed) maxSpeed = (int) point.speed;

        // With route-map on, the whole route is collected here and drawn once after the loop.
        if (routeMapSwitch.isChecked()) {
          routeOptions.add(point.position);
          routeShadowOptions.add(point.position);
        }
        // Merging happens only when single-stop is on and the status is 1, 2 or 3.
        if (singleStopSwitch.isChecked() && 1 <= point.heading && point.heading <= 3) {
          // skip same STOP|IDLE points
          int j = i + 1;
          // Scans forward for the first element that breaks the run: a status other than 1 after a
          // stop, a status outside 2 to 3 after an idle, or a position that differs exactly.
          for (; j < array.length(); j++) {
            positionJson = array.getJSONObject(j);
            int status = positionJson.optInt("status", 0);
            if (point.heading < 1 || (point.heading == 1 && point.heading != status) ||
              point.heading > 3 || ((2 <= point.heading && point.heading <= 3) &&
              (status < 2 || 3 < status)) || lat != positionJson.getJSONObject("latlng").getDouble("lat") ||
              lng != positionJson.getJSONObject("latlng").getDouble("lng")) break;
          }
          // Resumes the outer loop after the run and reads the run's last element; e.g. elements 5
          // to 7 stopped at one spot and 8 moved gives j 8, so i becomes 7 and elements 6 and 7
          // add no points of their own.
          i = j - 1;
          positionJson = array.getJSONObject(i);
          // previous point
          LocationPoint prevPoint = locations.size() > 1 ? locations.get(locations.size() - 2) : null;
          // The previous point is second to last because this point was already appended.
          if (point.heading == 1) {
            // Span of the run: the last element's stop value minus the first one's; a missing key
            // gives 0.
            point.stopDelta = positionJson.optLong("stop", point.idleTime) - point.idleTime;
            // A stop becomes a numbered halt only with a positive span and not at the first point
            // of the list.
            if (point.stopDelta > 0 && locations.size() > 1) {
              point.stopHaltCount = ++stopCount;
              MarkerOptions markerOptions = new MarkerOptions()
                .title("STOP-" + point.stopHaltCount)
                .position(point.position)
                .anchor(0.5f, 1.0f)
                .snippet(buildSnippet(prevPoint, point))
                .icon(BitmapDescriptorFactory.fromBitmap(createMarkerBitmap(point)));
              stopMarkerOptions.add(markerOptions);
            }
          }
          else {
            point.idleDelta = positionJson.optLong("idle", point.duration) - point.duration;
            // An idle run needs a span above 60000 to count as a halt, and unlike a stop it can be
            // the first point.
            if (point.idleDelta > 60000) {
              point.idleHaltCount = ++idleCount;
              MarkerOptions markerOptions = new MarkerOptions()
                .title("IDLE-" + idleCount)
                .position(point.position)
                .anchor(0.5f, 1.0f)
                .snippet(buildSnippet(prevPoint, point))
                .icon(BitmapDescriptorFactory.fromBitmap(createMarkerBitmap(point)));
              idleMarkerOptions.add(markerOptions);
            }
          }
        }
      }

      // The last point gets the end pin, so a halt it added is dropped from the options and its
      // numbers are cleared; being the newest, its option is the last in its list.
      if (locations.size() > 0) {
        // remove halt options at end point
        LocationPoint endPoint = locations.get(locations.size() - 1);
        if (endPoint.stopHaltCount > 0) {
          stopMarkerOptions.remove(stopMarkerOptions.size() - 1);
        }
        if (endPoint.idleHaltCount > 0) {
          idleMarkerOptions.remove(idleMarkerOptions.size() - 1);
        }
        endPoint.stopHaltCount = endPoint.idleHaltCount = 0;
        LatLng southwest = new LatLng(min_lat, min_lng);
        LatLng northeast = new LatLng(max_lat, max_lng);
        // Kept for runPlayback, which fits the camera to it in route-map mode, and for saving with
        // the instance state.
        bounds = new LatLngBounds(southwest, northeast);
      }
      // Until this division avgSpeed holds the sum of the speeds, counted from 0 for each parse.
      if (count > 0) avgSpeed /= count;

      // Map objects are created on the UI thread, where the pins and the complete route polylines
      // are added once.
      if (routeMapSwitch.isChecked()) {
        if (map != null && locations.size() > 0) {
          runOnUiThread(new Runnable() {
            public void run() {
              startMarker = createStartMarker();
              endMarker = createEndMarker();
              routePolyline = map.addPolyline(routeOptions);
              routeShadowPolyline = map.addPolyline(routeShadowOptions);
            }
          });
        }
      }
    }
    else {
      // Code 2 gets a fixed sign-in message; any other code shows the server's error_msg, and
      // showError posts the dialog to the UI thread.
      showError(historyJson.getInt("response_code") == 2 ?
        "Authentication failed! Login again." : historyJson.getString("error_msg"));
    }
  }

  /**
   * The end pin's snippet is built against the second-to-last point, or against none for a
   * one-point route.
   */
  private Marker createEndMarker() {
    LocationPoint prevPoint = locations.size() > 1 ? locations.get(locations.size() - 2) : null;
    LocationPoint point = locations.get(locations.size() - 1);
    return createMarker(point, prevPoint, "End", R.drawable.marker_end_icon);
  }

  /**
   * Anchor 0.5, 1.0 puts the pin's bottom centre on the position.
   */
  private Marker createMarker(LocationPoint point, LocationPoint prevPoint, String title, int markerResId) {
    return map.addMarker(new MarkerOptions()
      .position(point.position).title(title)
      .snippet(buildSnippet(prevPoint, point))
      .icon(JallalinApi.createMarkerDescriptor(context, markerResId, markerIconSize, markerIconSize))
      .anchor(0.5f, 1.0f));
  }

  /**
   * Runs on the fetch thread after parsing. It waits a second, shows the range totals, then posts
   * one showPoint per playDelay until the points run out, playing is cleared or the activity is
   * destroyed, and finally clears playing.
   */
  private void runPlayback() {
    try {
      Thread.sleep(1000);
    } catch (InterruptedException e) {
      e.printStackTrace();
    }
    // An empty range ends the session at once, and onPostExecute restores the play button.
    if (locations == null || locations.size() == 0) {
      playing = false;
      return;
    }

    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        if (routeMapSwitch.isChecked()) {
          // In route-map mode the camera fits the whole route with 32 px of padding.
          map.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 32));
        }
        avgSpeedText.setText("AVG " + avgSpeed + " Km/h");
        maxSpeedText.setText("MAX " + maxSpeed + " Km/h");
        // Total distance: the last point's dis value minus the first one's, with the same km
        // conversion as the snippets.
        double traveledDistance = JallalinApi.roundDouble((locations.get(locations.size() - 1).latitudeDelta -
          locations.get(0).latitudeDelta) / 1000, 3);
        totalText.setText("TOTAL " + traveledDistance + " Km");
        statsPanel.setVisibility(View.VISIBLE);
        placeholderView.setVisibility(View.GONE);
      }
    });

    // cancel(true) only cuts a sleep short, so the loop also ends once the activity is destroyed.
    while (playing && !isDestroyed() && (currentIndex < locations.size())) {
      try {
        // While paused, the loop polls every 500 ms instead of advancing.
        if (paused) {
          Thread.sleep(500);
          continue;
        }
        // show point to map
        synchronized (lock) {
          runOnUiThread(new Runnable() {
            @Override
            public void run() {
              showPoint(currentIndex++);
            }
          });
        }
        // The sleep sets the pace; a new playDelay from the speed buttons takes effect on the next
        // step.
        Thread.sleep(playDelay);
      }
      catch (Exception e) {
        e.printStackTrace();
      }
    }
    // currentIndex ends where the loop stopped, e.g. at the list size after a full run, and the
    // next run continues from there.
    int lastIndex = currentIndex;
    if (lastIndex > 0) {
      currentIndex = lastIndex - 1;
    }
    else {
      lastIndex = 0;
    }
    currentIndex = lastIndex;
    playing = false;
  }

  /**
   * Redraws the first currentIndex points at once, for a seek or after a restore. It clears the
   * map, starts fresh polylines, places start and end pins and a static marker for each point
   * between them, then draws the route.
   */
  private void rebuildRoute() {
    // Returns when there is nothing to draw, the index is past the list, or there is no asset to
    // title the markers.
    if (locations.size() == 0 || locations.size() < currentIndex || asset == null) return;
    map.clear();
    if (routeShadowPolyline != null) {
      routeShadowPolyline.remove();
      routePolyline.remove();
    }
    if (markers != null) {
      for (Marker marker : markers)
        marker.remove();
    }
    initPolylines();
    // The end pin is placed even when the index has not reached the last point.
    startMarker = createStartMarker();
    endMarker = createEndMarker();

    markers = new ArrayList<>();
    Marker marker = null;
    LocationPoint point, prevPoint;
    // Snippets are built in order from index 0, so buildSnippet's baselines advance as they do
    // during playback.
    for (int i = 0; i < currentIndex; i++) {
      point = locations.get(i);
      prevPoint = i > 0 ? locations.get(i - 1) : null;
      if (!routeMapSwitch.isChecked()) {
        routeShadowOptions.add(point.position);
        routeOptions.add(point.position);
      }
      if (i == 0) {
        marker = startMarker;
      }
      else if (i == locations.size() - 1) {
        // The last point's slot gets the end pin, matching what showPoint does at the end of
        // playback.
        marker = endMarker;
      }
      else {
        // Non-halt points get the flat status icon; halts switch to their numbered, upright bitmap
        // below.
        marker = map.addMarker(new MarkerOptions()
          .position(point.position).title(asset.name)
          .snippet(buildSnippet(i - 1 >= 0 ? locations.get(i - 1) : null, point))
          .icon(statusIcons[point.heading])
          .anchor(0.5f, 0.5f)
          .flat(true));
        if (point.stopHaltCount > 0 || point.idleHaltCount > 0) {
          marker.setIcon(BitmapDescriptorFactory.fromBitmap(createMarkerBitmap(point)));
          marker.setFlat(false);
          marker.setRotation(0);
        }
      }
      markers.add(i, marker);
    }
    // In route-map mode the whole route is drawn, whatever the index.
    if (routeMapSwitch.isChecked()) {
      for (LocationPoint point1 : locations) {
        routeShadowOptions.add(point1.position);
        routeOptions.add(point1.position);
      }
    }
    routePolyline = map.addPolyline(routeOptions);
    routeShadowPolyline = map.addPolyline(routeShadowOptions);
    mapView.invalidate();
  }

  @Override
  protected void onCreate(Bundle bundle) {
    super.onCreate(bundle);
    setContentView(R.layout.activity_history);
    context = this;
    // Icon sizes are converted from dp once and reused for every marker.
    iconSize = JallalinApi.dpToPx(this, 8);
    markerIconSize = JallalinApi.dpToPx(context, 32);

    // Six slots, of which the loop fills indexes 0 to 4 with status drawables at iconSize.
    statusIcons = new BitmapDescriptor[6];
    for (int i = 0; i < 5; i++) {
      statusIcons[i] = JallalinApi.createMarkerDescriptor(context,
        JallalinApi.getStatusIconRes(i), iconSize, iconSize);
    }
    markers = new ArrayList<>();

    initPolylines();

    // Created PENDING so that onStart can run it for a restored session that was playing.
    fetchTask = new HistoryFetchTask();
    // View bottom sheet
    BottomSheetBehavior bottomSheetBehavior = BottomSheetBehavior.from(findViewById(R.id.bottomSheet));
    bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
    statsPanel = findViewById(R.id.statsPanel);
    assetNameText = findViewById(R.id.assetNameText);
    timeText = findViewById(R.id.timeText);
    speedText = findViewById(R.id.speedText);
    avgSpeedText = findViewById(R.id.avgSpeedText);
    maxSpeedText = findViewById(R.id.maxSpeedText);
    distanceText = findViewById(R.id.distanceText);
    totalText = findViewById(R.id.totalText);
    addressText = findViewById(R.id.addressText);
    placeholderView = findViewById(R.id.placeholderView);

    singleStopSwitch = findViewById(R.id.singleStopSwitch);
    routeMapSwitch = findViewById(R.id.routeMapSwitch);
    // Restores from the parallel arrays written by onSaveInstanceState; both sides must use the
    // same keys, some of which name fields differently (for instance locations.stopTimes holds
    // idleTime).
    if (bundle != null) {
      assetId = bundle.getInt("asset_id");
      startTime = bundle.getLong("startDateTime");
      endTime = bundle.getLong("endDateTime");
      if (bundle.getBoolean("locations_saved")) {
        locations = new ArrayList<>();
        long[] timestamps = bundle.getLongArray("locations.timestamps");
        double[] lats = bundle.getDoubleArray("locations.lats");
        double[] lngs = bundle.getDoubleArray("locations.lngs");
        int[] statuses = bundle.getIntArray("locations.statuses");
        double[] distances = bundle.getDoubleArray("locations.courses");
        boolean[] moving = bundle.getBooleanArray("locations.powers");
        double[] speeds = bundle.getDoubleArray("locations.speeds");
        String[] addresses = bundle.getStringArray("locations.addresses");
        long[] duration = bundle.getLongArray("locations.idleTimes");
        long[] idleTime = bundle.getLongArray("locations.stopTimes");
        long[] stopTime = bundle.getLongArray("locations.workingTimes");
        long[] stopDeltas = bundle.getLongArray("locations.stopTimeDeltas");
        long[] idleDelta = bundle.getLongArray("locations.idleTimeDeltas");
        int[] stopHaltCount = bundle.getIntArray("locations.stopHaltCounts");
        int[] idleHaltCount = bundle.getIntArray("locations.idleHaltCounts");
        double[] latitudeDelta = bundle.getDoubleArray("locations.distancesTraveled");
        // The timestamps array sets the count; any other array missing from the bundle gives its
        // field a zero or null default.
        for (int i = 0; i < (timestamps != null ? timestamps.length : 0); i++) {
          LocationPoint point = new LocationPoint();
          point.endTime = timestamps[i];
          point.position = new LatLng(lats != null ? lats[i] : 0.0, lngs != null ? lngs[i] : 0.0);
          point.heading = statuses != null ? statuses[i] : 0;
          point.distance = distances != null ? distances[i] : 0.0;
          point.moving = moving != null && moving[i];
          point.speed = speeds != null ? speeds[i] : 0.0;
          point.address = addresses != null ? addresses[i] : null;
          point.duration = duration != null ? duration[i] : 0;
          point.idleTime = idleTime != null ? idleTime[i] : 0;
          point.stopTime = stopTime != null ? stopTime[i] : 0;
          point.stopDelta = stopDeltas != null ? stopDeltas[i] : 0;
          point.idleDelta = idleDelta != null ? idleDelta[i] : 0;
          point.stopHaltCount = stopHaltCount != null ? stopHaltCount[i] : 0;
          point.idleHaltCount = idleHaltCount != null ? idleHaltCount[i] : 0;
          point.latitudeDelta = latitudeDelta != null ? latitudeDelta[i] : 0;
          locations.add(point);
        }
      }
      // Route-map playback moves the camera to these bounds, which only a fetch works out.
      double[] corners = bundle.getDoubleArray("bounds");
      if (corners != null) {
        // Corners are read in the order they were written: south-west lat and lng, then north-east
        // lat and lng.
        bounds = new LatLngBounds(new LatLng(corners[0], corners[1]), new LatLng(corners[2], corners[3]));
      }
      float bearing = bundle.getFloat("cameraPosition.bearing", 0);
      double lat = bundle.getDouble("cameraPosition.lat", 0);
      double lng = bundle.getDouble("cameraPosition.lng", 0);
      float tilt = bundle.getFloat("cameraPosition.tilt", 0);
      float zoom = bundle.getFloat("cameraPosition.zoom", 0);
      LatLng target = new LatLng(lat, lng);
      // Applied by onMapReady once the map exists.
      cameraPosition = CameraPosition.builder().bearing(bearing).target(target).tilt(tilt).zoom(zoom).build();
      currentIndex = bundle.getInt("current");
      playing = bundle.getBoolean("is_playing");
      resumePaused = bundle.getBoolean("resume_paused");
      progress = bundle.getInt("progress");
      playDelay = bundle.getInt("play_delay");
      avgSpeed = bundle.getInt("avgSpeed");
      maxSpeed = bundle.getInt("maxSpeed");
      singleStopSwitch.setChecked(bundle.getBoolean("singleStop"));
      routeMapSwitch.setChecked(bundle.getBoolean("routeMap"));
      // The map isn't ready yet; onMapReady runs rebuildRoute once it is, if there is a route.
      pendingRedraw = locations != null;
    }
    else {
      // A fresh start opens with both ends at now in seconds, which applyRange below replaces with
      // the last hour.
      assetId = getIntent().getIntExtra("asset_id", -1);
      startTime = System.currentTimeMillis() / 1000;
      endTime = startTime;
      progress = 0;
    }

    // An id below 0 leaves asset null.
    if (assetId >= 0) {
      asset = TrackerState.getInstance().getEntry(assetId);
    }

    last1HourButton = findViewById(R.id.last1HourButton);
    last1HourButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Each preset passes its span in seconds: 3600 for one hour, up to 172800 for 48 hours.
        applyRange(3600L, v);
      }
    });
    last6HoursButton = findViewById(R.id.last6HoursButton);
    last6HoursButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        applyRange(21600L, v);
      }
    });
    last12HoursButton = findViewById(R.id.last12HoursButton);
    last12HoursButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        applyRange(43200L, v);
      }
    });
    last24HoursButton = findViewById(R.id.last24HoursButton);
    last24HoursButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        applyRange(86400L, v);
      }
    });
    last48HoursButton = findViewById(R.id.last48HoursButton);
    last48HoursButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        applyRange(172800L, v);
      }
    });
    customRangeButton = findViewById(R.id.customRangeButton);
    customRangeButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // 0 keeps the current start and end and only relabels and highlights, before the date and
        // time pickers set them.
        applyRange(0, v);
        showDatePicker(0);
      }
    });
    rangeLabel = findViewById(R.id.rangeLabel);
    // The one-hour preset is selected on every creation, replacing any range restored above.
    applyRange(3600, last1HourButton);
    fetchButton = findViewById(R.id.fetchButton);
    fetchButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // A task still fetching or playing can't execute again; reset stops it.
        if (fetchTask != null && fetchTask.getStatus() == AsyncTask.Status.RUNNING) {
          return;
        }
        // Clears the earlier history, so the range picked now is fetched and played from its start.
        resetHistory();
        // An AsyncTask runs only once, so a finished one is replaced; the PENDING one from
        // onCreate is reused.
        if (fetchTask == null || fetchTask.getStatus() == AsyncTask.Status.FINISHED) {
          fetchTask = new HistoryFetchTask();
        }
        // Route-map mode starts paused with the play button shown, so the full route appears
        // before stepping begins.
        if (routeMapSwitch.isChecked()) {
          paused = true;
          resumePaused = false;
          showPlayButton();
        }
        // THREAD_POOL_EXECUTOR lets the task run alongside other AsyncTasks, which matters because
        // it stays busy for the whole playback.
        fetchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
      }
    });

    // Seek bar
    seekBar = findViewById(R.id.seekBar);
    seekBar.setThumb(AppCompatResources.getDrawable(context, R.drawable.ic_baseline_fiber_manual_record_24));
    // Puts back the restored position, or 0 on a fresh start.
    seekBar.setProgress(progress);
    seekBar.invalidate();
    seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
      @Override
      public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (fromUser && locations != null) {
          synchronized (lock) {
            // Maps the bar back to a point index on a 10000 scale, truncating: progress 5000 over
            // 101 points gives 100 * 5000 / 10000 = 50, and rebuildRoute then draws points 0 to
            // 49.
            currentIndex = (locations.size() - 1) * progress / 10000;
            rebuildRoute();
          }
        }
      }

      @Override
      public void onStartTrackingTouch(SeekBar seekBar) {

      }

      @Override
      public void onStopTrackingTouch(SeekBar seekBar) {

      }
    });

    // Playback button
    playPauseText = findViewById(R.id.playPauseText);
    // A restored session resumes as playing only if the user had not paused it.
    if (playing && resumePaused) {
      paused = false;
      showPauseButton();
    }
    else {
      showPlayButton();
    }
    playPauseText.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // When not playing, runs a task, which replays the points in memory or fetches when
        // locations is null.
        if (!playing) {
          if (fetchTask == null || fetchTask.getStatus() == AsyncTask.Status.FINISHED) {
            fetchTask = new HistoryFetchTask();
          }
          fetchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        else {
          // While playing, the button only toggles pause; resumePaused keeps the user's choice for
          // onResume and onStart.
          paused = !paused;
          resumePaused = !paused;
          if (paused) {
            showPlayButton();
            return;
          }
        }
        showPauseButton();
      }
    });

    // Reset button
    resetText = findViewById(R.id.resetText);
    resetText.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        resetHistory();
      }
    });

    // Halve the playback delay
    zoomOutText = findViewById(R.id.zoomOutText);
    zoomOutText.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Halving from 1024 reaches 32 after five presses and then stops; the doubling below stops
        // at 32768.
        if (playDelay > 32) {
          playDelay = playDelay >> 1;
        }
      }
    });
    // Double the playback delay
    zoomInText = findViewById(R.id.zoomInText);
    zoomInText.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (playDelay < 0x8000) {
          playDelay = playDelay << 1;
        }
      }
    });

    // The preferences file is named after the username stored in a second preferences file.
    SharedPreferences prefs = context.getSharedPreferences(context.getSharedPreferences("JallalinGPS",
      Context.MODE_PRIVATE).getString("username", ""), Context.MODE_PRIVATE);

    // Map type/traffic settings
    mapType = prefs.getInt("map_type", GoogleMap.MAP_TYPE_NORMAL);
    // Read once here; the options popup gets the same prefs.
    trafficEnabled = prefs.getBoolean("map_traffic", false);

    // Create map view
    mapView = findViewById(R.id.gMapView);
    // MapView needs each lifecycle call forwarded, starting with this onCreate; the callbacks
    // below pass on start, resume, pause, stop and saved state.
    mapView.onCreate(bundle);
    mapView.getMapAsync(this);
    MapsInitializer.initialize(context);

    optionsButton = findViewById(R.id.optionsButton);
    optionsButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (mapTypePopup == null) { // Creates the popup
          // Built on first press with whatever map holds at that moment, and reused afterwards.
          mapTypePopup = new MapTypePopup(HistoryActivity.this, map, optionsButton, prefs);
        }

        mapTypePopup.show(mapType, trafficEnabled);
      }
    });
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    super.onCreateOptionsMenu(menu);
    getMenuInflater().inflate(R.menu.menu_tracking, menu);
    return true;
  }

  @Override
  public void onMapReady(GoogleMap googleMap) {
    // Keeps an existing map if the callback comes again.
    if (map == null) map = googleMap;

    map.setMapType(mapType);
    map.setTrafficEnabled(trafficEnabled);
    // This call needs location permission to have been granted; without it the Maps library throws
    // SecurityException.
    map.setMyLocationEnabled(true);
    UiSettings uiSettings = map.getUiSettings();
    uiSettings.setMyLocationButtonEnabled(false);
    map.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
      // Use default InfoWindow frame
      @Override
      public View getInfoWindow(Marker marker) {
        // Returning null keeps the default frame and asks getInfoContents for the body.
        return null;
      }

      // Defines the contents of the InfoWindow
      @Override
      public View getInfoContents(Marker marker) {

        // Getting view from the layout file window_layout
        View v = getLayoutInflater().inflate(R.layout.window_layout, null);

        // Getting reference to the TextView to set title
        TextView note = v.findViewById(R.id.note);

        // Getting reference to the TextView to set snippet
        TextView snippet = v.findViewById(R.id.snippet);

        note.setText(marker.getTitle());
        snippet.setText(marker.getSnippet());

        // Returning the view containing InfoWindow contents
        return v;

      }
    });
    // The redraw comes before the camera move, so the saved view lands on the rebuilt route.
    if (pendingRedraw) {
      rebuildRoute();
      pendingRedraw = false;
    }
    if (map != null && cameraPosition != null) {
      map.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
    }
  }

  private void resetHistory() {
    // Cancelling interrupts the playback thread; with playing cleared below, the loop condition
    // then fails.
    if (fetchTask != null && fetchTask.getStatus() == AsyncTask.Status.RUNNING) {
      fetchTask.cancel(true);
    }
    statsPanel.setVisibility(View.GONE);
    placeholderView.setVisibility(View.VISIBLE);
    playing = false;
    paused = false;
    resumePaused = true;
    // Clearing the list makes the next task fetch the range chosen now.
    locations = null;
    currentIndex = 0;
    seekBar.setProgress(0);
    seekBar.invalidate();
    showPlayButton();

    // Map objects exist only once the map does; before onMapReady there is nothing to remove.
    if (map != null) {
      map.clear();
      if (routeShadowPolyline != null) {
        routeShadowPolyline.remove();
        routePolyline.remove();
      }
      if (startMarker != null) {
        startMarker.remove();
        startMarker = null;
      }
      if (endMarker != null) {
        endMarker.remove();
        endMarker = null;
      }
      for (Marker marker : markers) {
        marker.remove();
      }
      mapView.invalidate();
    }
    // New, empty options so the next route does not start with old points.
    initPolylines();
  }

  @Override
  protected void onPause() {
    super.onPause();
    mapView.onPause();
    // The loop idles while the activity is in the background.
    if (playing) paused = true;
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  protected void onResume() {
    super.onResume();
    mapView.onResume();
    // Returns to whatever the user last chose with the play control.
    if (playing) paused = !resumePaused;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    return super.onOptionsItemSelected(item);
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    // Saves what onCreate needs to rebuild the session, because the points and playback position
    // are lost when the activity is recreated.
    super.onSaveInstanceState(outState);
    mapView.onSaveInstanceState(outState);
    outState.putInt("asset_id", assetId);
    outState.putLong("startDateTime", startTime);
    outState.putLong("endDateTime", endTime);
    // The camera is read from the live map, so it is saved only once the map exists.
    if (map != null) {
      cameraPosition = map.getCameraPosition();
      outState.putFloat("cameraPosition.bearing", cameraPosition.bearing);
      outState.putDouble("cameraPosition.lat", cameraPosition.target.latitude);
      outState.putDouble("cameraPosition.lng", cameraPosition.target.longitude);
      outState.putFloat("cameraPosition.tilt", cameraPosition.tilt);
      outState.putFloat("cameraPosition.zoom", cameraPosition.zoom);
    }
    if (bounds != null) {
      outState.putDoubleArray("bounds", new double[] {bounds.southwest.latitude, bounds.southwest.longitude,
        bounds.northeast.latitude, bounds.northeast.longitude});
    }
    // Each point field goes into its own array, index for index, under the keys onCreate reads.
    if (locations != null) {
      long[] timestamps = new long[locations.size()];
      double[] lats = new double[locations.size()];
      double[] lngs = new double[locations.size()];
      int[] statuses = new int[locations.size()];
      double[] distances = new double[locations.size()];
      boolean[] moving = new boolean[locations.size()];
      double[] speeds = new double[locations.size()];
      String[] addresses = new String[locations.size()];
      long[] duration = new long[locations.size()];
      long[] idleTime = new long[locations.size()];
      long[] stopTime = new long[locations.size()];
      long[] stopDeltas = new long[locations.size()];
      long[] idleDelta = new long[locations.size()];
      int[] stopHaltCount = new int[locations.size()];
      int[] idleHaltCount = new int[locations.size()];
      double[] latitudeDelta = new double[locations.size()];
      for (int i = 0; i < locations.size(); i++) {
        LocationPoint point = locations.get(i);
        timestamps[i] = point.endTime;
        lats[i] = point.position.latitude;
        lngs[i] = point.position.longitude;
        statuses[i] = point.heading;
        distances[i] = point.distance;
        moving[i] = point.moving;
        speeds[i] = point.speed;
        addresses[i] = point.address;
        duration[i] = point.duration;
        idleTime[i] = point.idleTime;
        stopTime[i] = point.stopTime;
        stopDeltas[i] = point.stopDelta;
        idleDelta[i] = point.idleDelta;
        stopHaltCount[i] = point.stopHaltCount;
        idleHaltCount[i] = point.idleHaltCount;
        latitudeDelta[i] = point.latitudeDelta;
      }
      outState.putBoolean("locations_saved", true);
      outState.putLongArray("locations.timestamps", timestamps);
      outState.putDoubleArray("locations.lats", lats);
      outState.putDoubleArray("locations.lngs", lngs);
      outState.putIntArray("locations.statuses", statuses);
      outState.putDoubleArray("locations.courses", distances);
      outState.putBooleanArray("locations.powers", moving);
      outState.putDoubleArray("locations.speeds", speeds);
      outState.putStringArray("locations.addresses", addresses);
      outState.putLongArray("locations.idleTimes", duration);
      outState.putLongArray("locations.stopTimes", idleTime);
      outState.putLongArray("locations.workingTimes", stopTime);
      outState.putLongArray("locations.stopTimeDeltas", stopDeltas);
      outState.putLongArray("locations.idleTimeDeltas", idleDelta);
      outState.putIntArray("locations.stopHaltCounts", stopHaltCount);
      outState.putIntArray("locations.idleHaltCounts", idleHaltCount);
      outState.putDoubleArray("locations.distancesTraveled", latitudeDelta);
    }
    outState.putInt("current", currentIndex);
    outState.putInt("progress", progress);
    outState.putInt("play_delay", playDelay);
    outState.putInt("avgSpeed", avgSpeed);
    outState.putInt("maxSpeed", maxSpeed);
    outState.putBoolean("singleStop", singleStopSwitch.isChecked());
    outState.putBoolean("routeMap", routeMapSwitch.isChecked());
    // playing and resume_paused let onCreate and onStart decide whether to resume playback.
    outState.putBoolean("is_playing", playing);
    outState.putBoolean("resume_paused", resumePaused);
  }

  @Override
  protected void onStart() {
    super.onStart();
    mapView.onStart();
    // After a recreation the restored task is still PENDING; running it skips the fetch when
    // points were restored and resumes from the saved index.
    if (playing && fetchTask != null) {
      paused = !resumePaused;
      if (fetchTask.getStatus() == AsyncTask.Status.PENDING)
        fetchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
  }

  @Override
  protected void onStop() {
    super.onStop();
    mapView.onStop();
    // Only a RUNNING task is cancelled, and cancel(true) also keeps its onPostExecute from
    // running.
    if (fetchTask != null && fetchTask.getStatus() == AsyncTask.Status.RUNNING) {
      fetchTask.cancel(true);
    }
  }

  /**
   * which 0 picks the start date and 1 the end date; the dialog opens on the date currently stored
   * for that end.
   */
  private void showDatePicker(final int which) {
    final Calendar calendar = Calendar.getInstance();
    calendar.setTimeInMillis((which == 0 ? startTime : endTime) * 1000);
    DatePickerDialog dialog = new DatePickerDialog(context, new DatePickerDialog.OnDateSetListener() {
      @Override
      public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
        Calendar selectedCalendar = Calendar.getInstance();
        // Sets the chosen day at local midnight; Calendar months are 0-based, as the picker
        // supplies them.
        selectedCalendar.set(year, month, dayOfMonth, 0, 0, 0);
        if (which == 0) {
          startTime = selectedCalendar.getTimeInMillis() / 1000;
        }
        else if (which == 1) {
          endTime = selectedCalendar.getTimeInMillis() / 1000;
        }
        // The time picker then adds the hour and minute to that midnight.
        showTimePicker(which);
      }
    }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
    dialog.setTitle(which == 0 ? "Start Date" : "End Date");
    dialog.show();
  }

  private void showTimePicker(final int which) {
    final Calendar calendar = Calendar.getInstance();
    // Opens on the stored time, which after onDateSet is midnight, in a 12-hour layout.
    calendar.setTimeInMillis((which == 0 ? startTime : endTime) * 1000);
    TimePickerDialog dialog = new TimePickerDialog(context, new TimePickerDialog.OnTimeSetListener() {
      public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        // The offset is the time of day picked, measured from the epoch in UTC, so picking 10:15
        // adds 36900 s in any zone. Milliseconds are dropped by the division.
        Calendar selectedCalendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        selectedCalendar.set(1970, Calendar.JANUARY, 1, hourOfDay, minute, 0);
        if (which == 0) {
          // startTime holds local midnight from onDateSet, so adding the offset lands on the
          // picked local time of that day.
          startTime += selectedCalendar.getTimeInMillis() / 1000;
        }
        else if (which == 1) {
          endTime += selectedCalendar.getTimeInMillis() / 1000;
        }
        // Picking the start time goes on to the end date; the end time completes the range.
        if (which == 0) showDatePicker(1);
        else applyRange(-1L, customRangeButton);
      }
    }, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), false);
    dialog.setTitle(which == 0 ? "Start Time" : "End Time");
    dialog.show();
  }

  /**
   * Sets the range and highlights the button that chose it. A positive span ends the range now: at
   * 1,000,000 s, 3600 gives a start of 996,400 s. Zero or a negative value keeps the picked start
   * and end and only refreshes the label.
   */
  private void applyRange(long rangeSeconds, View source) {
    if (rangeSeconds > 0) {
      endTime = System.currentTimeMillis() / 1000;
      startTime = endTime - rangeSeconds;
    }
    // formatDateTime takes milliseconds, so both ends are multiplied by 1000.
    rangeLabel.setText("From " + JallalinApi.formatDateTime(startTime * 1000) + " to " + JallalinApi.formatDateTime(endTime * 1000));

    // Every range button goes back to the default background before the source is marked active.
    last1HourButton.setBackground(JallalinApi.getDrawableById(context, R.drawable.background_default));
    last6HoursButton.setBackground(JallalinApi.getDrawableById(context, R.drawable.background_default));
    last12HoursButton.setBackground(JallalinApi.getDrawableById(context, R.drawable.background_default));
    last24HoursButton.setBackground(JallalinApi.getDrawableById(context, R.drawable.background_default));
    last48HoursButton.setBackground(JallalinApi.getDrawableById(context, R.drawable.background_default));
    customRangeButton.setBackground(JallalinApi.getDrawableById(context, R.drawable.background_default));

    source.setBackground(JallalinApi.getDrawableById(context, R.drawable.background_active));
  }

  private void showError(final String msg) {
    // Posted to the UI thread because parseHistoryResponse calls it from the fetch thread.
    runOnUiThread(new Runnable() {
      public void run() {
        new AlertDialog.Builder(context).setTitle("Error").setMessage(msg).create().show();
      }
    });
  }
}
