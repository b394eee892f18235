/*
 * Shows a small popup menu for switching a GoogleMap between normal, terrain and satellite views
 * and toggling traffic, saving each choice in SharedPreferences under map_type and map_traffic.
 * Only the first call to show inflates the menu, wires the button listeners and sets the initial
 * highlights; every call displays it at the top end of the anchor view. Button clicks go through
 * the static handle methods to setMapType or toggleTraffic, which change the map and move the
 * highlight background. The button fields are set only inside show, so the highlight helpers need
 * show to have run first.
 */
package app.data;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.google.android.gms.maps.GoogleMap;

import app.R;
import app.core.AppUtils;

public class MapTypePopup {
    private final Activity activity;
    private final GoogleMap map;
    private ImageView satelliteButton;
    private ImageView trafficButton;
    private View menuView;
    private PopupWindow popupWindow;
    private ImageView normalButton;
    private ImageView terrainButton;
    private final View anchorView;
    private final SharedPreferences preferences;

    public MapTypePopup(Activity activity, GoogleMap map, View anchorView, SharedPreferences preferences) {
        this.activity = activity;
        this.map = map;
        this.anchorView = anchorView;
        this.preferences = preferences;
    }

    static void handleTrafficClick(MapTypePopup popup, int button) {
        popup.toggleTraffic(button);
    }

    static void handleMapTypeClick(MapTypePopup popup, int button) {
        popup.setMapType(button);
    }

    /**
     * Gives the traffic button the highlighted rounded background when traffic is on and removes
     * it when off.
     */
    private void updateTrafficHighlight(boolean traffic) {
        if (traffic) {
            this.trafficButton.setBackground(AppUtils.getDrawableById(this.activity, R.drawable.rounded_rect_highlighted));
        } else {
            this.trafficButton.setBackground(null);
        }
    }

    /**
     * All three backgrounds are cleared first so that at most one map type button stays lit.
     */
    private void updateMapTypeHighlight(int mapType) {
        this.normalButton.setBackground(null);
        this.terrainButton.setBackground(null);
        this.satelliteButton.setBackground(null);
        View currentButton = null;
        // Each button lights itself. Any other type leaves all three unlit.
        switch (mapType) {
            case GoogleMap.MAP_TYPE_NORMAL:
                currentButton = this.normalButton;
                break;
            case GoogleMap.MAP_TYPE_SATELLITE:
                currentButton = this.satelliteButton;
                break;
            case GoogleMap.MAP_TYPE_TERRAIN:
                currentButton = this.terrainButton;
                break;
        }
        if (currentButton != null) {
            currentButton.setBackground(AppUtils.getDrawableById(this.activity, R.drawable.rounded_rect_highlighted));
        }
    }

    private void toggleTraffic(int button) {
        if (this.map == null) {
            return;
        }
        // The background is cleared before the button check, so a value other than 1 leaves the
        // traffic button unlit without changing the map.
        this.trafficButton.setBackground(null);
        if (button == 1) {
            // The new state flips the map's current setting, not the stored preference.
            boolean traffic = !this.map.isTrafficEnabled();
            this.preferences.edit().putBoolean("map_traffic", traffic).apply();
            updateTrafficHighlight(traffic);
            this.map.setTrafficEnabled(traffic);
        }
    }

    private void setMapType(int type) {
        // A null map, or a tap on the type already shown, changes neither the preference nor the
        // highlight.
        if (this.map == null || this.map.getMapType() == type) {
            return;
        }
        // The preference, highlight and map are updated together so the menu and the saved value
        // follow the map.
        this.preferences.edit().putInt("map_type", type).apply();
        updateMapTypeHighlight(type);
        this.map.setMapType(type);
    }

    public void show(int mapType, boolean isTrafficEnabled) {
        // menuView doubles as the first-call guard, so the mapType and isTrafficEnabled arguments
        // only affect highlights on the first call.
        if (this.menuView == null) {
            this.menuView = this.activity.getLayoutInflater().inflate(R.layout.map_popup_menu, null);
            this.popupWindow = new PopupWindow(this.menuView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, true);
            this.popupWindow.setOutsideTouchable(true);
            this.popupWindow.setFocusable(true);
            this.popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            this.normalButton = (ImageView) this.menuView.findViewById(R.id.normal);
            this.normalButton.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    MapTypePopup.handleMapTypeClick(MapTypePopup.this, GoogleMap.MAP_TYPE_NORMAL);
                }
            });
            this.terrainButton = (ImageView) this.menuView.findViewById(R.id.terrain);
            this.terrainButton.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    MapTypePopup.handleMapTypeClick(MapTypePopup.this, GoogleMap.MAP_TYPE_TERRAIN);
                }
            });
            this.satelliteButton = (ImageView) this.menuView.findViewById(R.id.satellite);
            this.satelliteButton.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    MapTypePopup.handleMapTypeClick(MapTypePopup.this, GoogleMap.MAP_TYPE_SATELLITE);
                }
            });
            this.trafficButton = (ImageView) this.menuView.findViewById(R.id.traffic);
            this.trafficButton.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    MapTypePopup.handleTrafficClick(MapTypePopup.this, 1);
                }
            });
            updateMapTypeHighlight(mapType);
            updateTrafficHighlight(isTrafficEnabled);
        }
        // Offsets of 12dp and 92dp from the top-end corner are converted to pixels for the device
        // density.
        this.popupWindow.showAtLocation(this.anchorView, Gravity.TOP | Gravity.END, AppUtils.dpToPx(this.activity, 12), AppUtils.dpToPx(this.activity, 92));
    }
}
