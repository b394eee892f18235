/*
 * WebView screen for the MIS path. Its toolbar offers a files action that opens a file explorer at
 * the app's documents directory.
 */
package app.ui;

import app.core.AppApi;
import app.history.WebViewFragment;

import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

public class MisFragment extends WebViewFragment {
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.clear();
        inflater.inflate(R.menu.toolbar_mis, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_files) {
            openFilesExplorer(AppApi.getDocumentsDir(this.context).getPath());
            return true;
        }

        // Any other item falls through to WebViewFragment's own handling.
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected String getUrlPath() {
        return "/dauth/mis/android/";
    }
}
