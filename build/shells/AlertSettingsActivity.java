// TEMPORARY shell
package app.alerts;

/** TEMPORARY shell until the real class compiles (issue 7): the members its subclasses use. */
public abstract class AlertSettingsActivity extends androidx.appcompat.app.AppCompatActivity {
    protected app.core.TrackerState trackerState;

    protected abstract int getLayoutId();

    protected abstract void onDataLoaded();

    protected org.json.JSONArray filterSupportedAssets(org.json.JSONArray assets) throws org.json.JSONException {
        return assets;
    }

    protected void showAssetAlerts(long alertType, long filter, String name) {
    }
}
