// Stand-in for Google Play services' FusedLocationProviderClient (device): locations come from Android's LocationManager.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.CancellationToken;
import com.google.android.gms.tasks.OnTokenCanceledListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

public class FusedLocationProviderClient {
    /** How long a request waits for a first fix before it gives null. */
    private static final long CURRENT_LOCATION_TIMEOUT_MS = 30000L;

    private final Context context;

    FusedLocationProviderClient(Context context) {
        this.context = context;
    }

    /**
     * Gives LocationManager's last known GPS, else network, location. With neither, it waits for
     * the next update of the provider the priority picks (GPS for high accuracy, else network),
     * and gives null if none comes within the timeout. Cancelling the token cancels the task.
     */
    public Task<Location> getCurrentLocation(int priority, CancellationToken token) {
        final LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        final TaskCompletionSource<Location> source = token != null ? new TaskCompletionSource<Location>(token) : new TaskCompletionSource<Location>();
        // A last known fix is returned whatever its age, whereas the Play services client reuses
        // only a recent one and otherwise asks for a fresh fix.
        Location last = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        if (last == null) {
            last = manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        }
        if (last != null) {
            source.setResult(last);
            return source.getTask();
        }
        final Handler handler = new Handler(Looper.getMainLooper());
        final LocationListener listener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                manager.removeUpdates(this);
                handler.removeCallbacksAndMessages(null);
                source.trySetResult(location);
            }
        };
        final Runnable timeout = new Runnable() {
            @Override
            public void run() {
                manager.removeUpdates(listener);
                source.trySetResult(null);
            }
        };
        String provider = priority == LocationRequest.PRIORITY_HIGH_ACCURACY ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
        manager.requestLocationUpdates(provider, 0L, 0f, listener, Looper.getMainLooper());
        handler.postDelayed(timeout, CURRENT_LOCATION_TIMEOUT_MS);
        if (token != null) {
            token.onCanceledRequested(new OnTokenCanceledListener() {
                @Override
                public void onCanceled() {
                    manager.removeUpdates(listener);
                    handler.removeCallbacksAndMessages(null);
                }
            });
        }
        return source.getTask();
    }
}
