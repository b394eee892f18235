/*
 * Shows one asset on a live map. onCreate takes the asset from TrackerState by the intent's
 * asset_id and finishes at once if none is found. onStart binds TrackService with the same id, and
 * the connection then registers replyMessenger and starts tracking. showAsset rereads the same
 * Booking object on every sync notice, so new data shows only as far as that object has changed.
 * onStop unbinds, and the MapView is driven through the activity's lifecycle callbacks.
 */
package com.jallalin.gps.gps.activities;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.jallalin.gps.R;
import com.jallalin.gps.gps.services.TrackService;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import app.core.JallalinApi;
import app.core.TrackerState;
import app.data.Booking;
import app.data.LatLngInterpolator;

/**
 * Follows one asset ("asset_id") live: TrackService syncs it and reports each new position, and
 * the marker moves there. The asset's route history and Bluetooth command open from here.
 */
public class TrackActivity extends AppCompatActivity implements OnMapReadyCallback {

    private int assetId;
    /**
     * Looked up once. Later syncs are seen through this same reference.
     */
    private Booking asset;
    private MapView mapView;
    private GoogleMap map;
    /**
     * Created in onMapReady only if the asset has a position then, so an asset with none never
     * gets a marker on this screen, even if a later sync brings one.
     */
    private Marker marker;
    private TextView statusText;
    private TextView speedText;
    private TextView timeText;
    private TextView addressText;
    /**
     * Records whether bindService succeeded, so onStop unbinds only a connection that was actually
     * bound.
     */
    private boolean bound;

    /** TrackService sends 0 after each sync of the asset. */
    private final Messenger replyMessenger = new Messenger(new Handler(Looper.getMainLooper()) {
        // Handled on the main looper, so showAsset can update views directly. Other message codes
        // are ignored.
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                showAsset();
            }
        }
    });

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Wraps the bound binder so that messages go to the service's handler.
            Messenger serviceMessenger = new Messenger(service);
            // 4 registers the reply messenger, then 2 starts tracking.
            Message register = Message.obtain(null, 4);
            // replyTo is how the service learns where to send its sync notices.
            register.replyTo = replyMessenger;
            try {
                serviceMessenger.send(register);
                serviceMessenger.send(Message.obtain(null, 2));
            } catch (RemoteException e) {
                // A RemoteException here means the service side is gone. It is only printed, and
                // the screen keeps its last data.
                e.printStackTrace();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_track);
        // -1 when the intent has no asset_id.
        assetId = getIntent().getIntExtra("asset_id", -1);
        asset = TrackerState.getInstance().getEntry(assetId);
        if (asset == null) {
            // Finishing inside onCreate makes the system skip onStart and go straight to
            // onDestroy, which is why onDestroy checks mapView for null.
            finish();
            return;
        }
        setTitle(asset.name);
        statusText = findViewById(R.id.track_status);
        speedText = findViewById(R.id.track_speed);
        timeText = findViewById(R.id.track_time);
        addressText = findViewById(R.id.track_address);
        // The history screen opens for the same asset id.
        findViewById(R.id.track_history).setOnClickListener(v ->
                startActivity(new Intent(this, HistoryActivity.class).putExtra("asset_id", assetId)));
        findViewById(R.id.track_command).setOnClickListener(v -> chooseCommand());
        mapView = findViewById(R.id.track_map);
        // MapView needs the saved state and every lifecycle call passed on from the activity.
        mapView.onCreate(savedInstanceState);
        mapView.getMapAsync(this);
        // Fills the text views now. The marker part is skipped because the map and marker are not
        // ready yet.
        showAsset();
    }

    /** The device's switch is set off (command 1) or on (command 2) over Bluetooth. */
    private void chooseCommand() {
        // which is the tapped item's index, so the first item sends cmd 1 and the second cmd 2.
        // The result returns under request code 1.
        new AlertDialog.Builder(this)
                .setTitle(R.string.track_command)
                .setItems(new CharSequence[] {getString(R.string.track_command_off), getString(R.string.track_command_on)},
                        (dialog, which) -> startActivityForResult(new Intent(this, BluetoothActivity.class)
                                .putExtra("asset_id", assetId).putExtra("cmd", which + 1), 1))
                .show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK from the Bluetooth screen is reported. A cancel or a failure shows
        // nothing.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            Toast.makeText(this, R.string.track_command_done, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;
        // An asset with no known position gets no marker, and the camera stays where the map
        // starts.
        if (asset.session.position != null) {
            // Anchor 0.5, 0.75 places the position three quarters of the way down the icon. flat
            // keeps the icon lying on the map so it turns with the map's bearing.
            marker = map.addMarker(new MarkerOptions().position(asset.session.position).title(asset.name)
                    .anchor(0.5f, 0.75f).flat(true));
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(asset.session.position, 16));
        }
        // Called again now that the marker exists, so it gets its status icon at once.
        showAsset();
    }

    /** Shows the asset's latest data and slides its marker to the latest position. */
    private void showAsset() {
        Context context = this;
        statusText.setText(JallalinApi.getLocalizedLabel(context, asset.session.status));
        statusText.setTextColor(JallalinApi.getStatusColor(context, asset.session.status));
        String speed = asset.session.speed + " Km/h";
        // The maximum is added only when above 0. For example, 42 and 80 give "42 Km/h (max today
        // 80 Km/h)".
        if (asset.tracking.speed > 0) {
            speed += " (max today " + asset.tracking.speed + " Km/h)";
        }
        speedText.setText(speed);
        timeText.setText(JallalinApi.formatDateTime(asset.session.endTime));
        addressText.setText(asset.session.address);
        // The icon is rebuilt on every sync because status and heading may have changed.
        if (marker != null && asset.session.position != null) {
            marker.setIcon(BitmapDescriptorFactory.fromBitmap(JallalinApi.createMarkerBitmap(context, getLayoutInflater(),
                    asset.name, JallalinApi.getAssetIconResId(context, asset.session.status, asset.category, asset.type),
                    JallalinApi.getStatusColor(context, asset.session.status), asset.session.heading)));
            // Marker and camera both move over 1000 ms, so the map stays centred while the marker
            // slides.
            JallalinApi.animateMarkerPosition(marker, asset.session.position, 1000, new LatLngInterpolator.LinearLatLngInterpolator());
            map.animateCamera(CameraUpdateFactory.newLatLng(asset.session.position), 1000, null);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        mapView.onStart();
        // The first sync also brings the asset's highest speed today.
        Intent intent = new Intent(this, TrackService.class).putExtra("asset_id", assetId).putExtra("speed_stats", true);
        // Paired with unbindService in onStop, so tracking runs only between onStart and onStop.
        bound = bindService(intent, connection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        mapView.onResume();
    }

    @Override
    protected void onPause() {
        // The MapView is paused before the activity, the reverse of the order in onResume.
        mapView.onPause();
        super.onPause();
    }

    @Override
    protected void onStop() {
        // Unbinding ends the service's tracking loop.
        if (bound) {
            // Unbinding before the MapView stops ends the sync notices first.
            unbindService(connection);
            bound = false;
        }
        mapView.onStop();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // mapView is null only when onCreate finished early.
        if (mapView != null) {
            mapView.onDestroy();
        }
        super.onDestroy();
    }
}
