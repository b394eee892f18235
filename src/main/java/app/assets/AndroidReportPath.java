/*
 * Supplies the export fragment with a fixed reports path as its file name.
 */
package app.assets;

import app.history.FileExportFragment;

public class AndroidReportPath extends FileExportFragment {

    @Override
    protected String getFileName() {
        return "/reports/android/";
    }

}
