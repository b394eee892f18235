// TEMPORARY shell until the real app.data.MapTypePopup (assets issue) compiles.
package app.data;

public class MapTypePopup {
    public MapTypePopup(android.app.Activity activity, com.google.android.gms.maps.GoogleMap map, android.view.View anchorView, android.content.SharedPreferences preferences) {
    }

    public void show(int mapType, boolean isTrafficEnabled) {
    }
}
