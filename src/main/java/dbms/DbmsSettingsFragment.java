/*
 * Shows the DBMS settings page in the shared web-view screen and gives it a single toolbar action,
 * which starts the discount calculation settings activity.
 */
package dbms;

import app.history.WebViewFragment;

import android.content.Intent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.jallalin.gps.R;
import com.jallalin.gps.dbms.activities.DbmsCalcSettingsActivity;

/**
 * The DBMS settings page; its toolbar action opens the discount settings.
 */
public class DbmsSettingsFragment extends WebViewFragment {
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing first keeps items from other screens from stacking with this menu.
        menu.clear();
        inflater.inflate(R.menu.toolbar_dbms_settings, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the discount item is handled here, and returning true consumes it; every other id
        // falls through to the base fragment's handling.
        if (item.getItemId() == R.id.action_discount_settings) {
            // The context field is held by the base fragment, so the intent is built from it
            // rather than from this fragment.
            startActivity(new Intent(this.context, DbmsCalcSettingsActivity.class));
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected String getUrlPath() {
        return "/dbms/settings/android/";
    }
}
