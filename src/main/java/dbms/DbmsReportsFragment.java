/*
 * Shows the DBMS reports page through the shared web-view screen. It supplies the page path and
 * leaves the toolbar with no menu items.
 */
package dbms;

import app.history.WebViewFragment;

import android.view.Menu;
import android.view.MenuInflater;

public class DbmsReportsFragment extends WebViewFragment {
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing the menu leaves this page with no toolbar actions.
        menu.clear();
    }

    @Override
    protected String getUrlPath() {
        return "/dbms/reports/android/";
    }
}
