// Stand-in for Google Maps' MapView (renderer): a plain FrameLayout that hands out one GoogleMap keeping the app's markers, shapes and camera.
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class MapView extends FrameLayout {
    private final GoogleMap map = new GoogleMap(this);
    private boolean loaded;

    public MapView(Context context) {
        this(context, null);
    }

    public MapView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MapView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // The plain background of a map with no tiles.
        setBackgroundColor(0xffe8e4dc);
    }

    /**
     * Calls back from the main looper, as the map is ready once the current work is done. Every
     * call gets the same map, so a test can reach it this way too.
     */
    public void getMapAsync(final OnMapReadyCallback callback) {
        // This works from any thread here; the real view requires getMapAsync to be called on the
        // main thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onMapReady(map);
                if (!loaded) {
                    loaded = true;
                    map.loaded();
                }
            }
        });
    }

    // The lifecycle calls a map view must get; with no tiles, location layer or GL surface here
    // there is nothing for them to start, stop or keep.

    public void onCreate(Bundle savedInstanceState) {
    }

    public void onStart() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onStop() {
    }

    public void onDestroy() {
    }

    public void onLowMemory() {
    }

    public void onSaveInstanceState(Bundle outState) {
    }
}
