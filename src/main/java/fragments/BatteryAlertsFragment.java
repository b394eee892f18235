/*
 * Fills in the battery-specific answers that AlertHistoryFragment asks for: the labels for alert
 * codes, the activity a row leads to, the battery asset ids to query and the alert mask. The class
 * keeps no state of its own, and each answer is read fresh from constants or TrackerState.
 */
package fragments;

import app.core.TrackerConstants;
import app.core.TrackerState;
import app.history.AlertHistoryFragment;

import com.jallalin.gps.bms.activities.BmsAlertSettingsActivity;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Alert history of the batteries, with the four battery alert types; its settings screen is
 * BmsAlertSettingsActivity.
 */
public class BatteryAlertsFragment extends AlertHistoryFragment {

    @Override
    protected HashMap getAlertNames() {
        return TrackerConstants.assetBatteryEventLabels;
    }

    @Override
    protected Class getDetailActivityClass() {
        return BmsAlertSettingsActivity.class;
    }

    @Override
    protected ArrayList getAssetIds() {
        return TrackerState.getInstance().getBatteryAssetIds();
    }

    @Override
    protected long getAlertMask() {
        // 0 selects every alert type, as in the GPS module.
        return 0;
    }
}
