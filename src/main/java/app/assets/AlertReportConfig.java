/*
 * Supplies an alert history screen with its settings: event labels from TrackerConstants, the
 * alert settings activity to open, asset ids from the shared tracker state's report list, and an
 * alert mask of zero.
 */
package app.assets;

import com.jallalin.gps.gps.activities.GpsAlertSettingsActivity;

import app.core.TrackerConstants;
import app.core.TrackerState;
import app.history.AlertHistoryFragment;

import java.util.ArrayList;
import java.util.HashMap;

public class AlertReportConfig extends AlertHistoryFragment {

    @Override
    protected HashMap getAlertNames() {
        return TrackerConstants.eventLabels;
    }

    @Override
    protected Class getDetailActivityClass() {
        return GpsAlertSettingsActivity.class;
    }

    @Override
    protected ArrayList getAssetIds() {
        return TrackerState.getInstance().getReportList();
    }

    @Override
    protected long getAlertMask() {
        return 0;
    }

}
