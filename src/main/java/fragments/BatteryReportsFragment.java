/*
 * Hands FileExportFragment the portal's BMS reports path as the file name it asks for.
 */
package fragments;

import app.history.FileExportFragment;

/**
 * The BMS reports page of the portal.
 */
public class BatteryReportsFragment extends FileExportFragment {

    @Override
    protected String getFileName() {
        return "/bms/reports/android/";
    }
}
