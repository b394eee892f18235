/*
 * Shows a stored document through the WebViewFragment base by supplying the subclass's file name
 * as the URL path. It also adds a menu whose open_explorer item opens the app's documents
 * directory in a file explorer.
 */
package app.history;

import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import app.core.ApiClient;

public abstract class FileExportFragment extends WebViewFragment
{
    @Override
    public void onCreateOptionsMenu (Menu menu, MenuInflater inflater)
    {
        // Any items already in the menu are replaced by this one, and the superclass's menu is not
        // inflated.
        menu.clear();
        inflater.inflate(R.menu.view_demo_document, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();

        if(id == R.id.open_explorer)
            openFilesExplorer(ApiClient.getDocumentsDir(context).getPath());

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected String getUrlPath() {
        return getFileName();
    }
    protected abstract String getFileName();
}
