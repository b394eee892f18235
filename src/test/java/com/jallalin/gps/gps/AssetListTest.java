/*
 * Tests the asset list fragment shown in a plain host screen over the synced assets. A Geocoder
 * shadow answers address lookups from a static street, so the test decides when an address becomes
 * known. The helpers read the fragment's header counts and each row's text. A row is first
 * scrolled into view so a view holder exists for it. The tests cover the first auto-refresh sync,
 * status cards, name and tag search, opening tracking, and binding and unbinding of the update
 * service.
 */
package com.jallalin.gps.gps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.Looper;
import android.text.InputType;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;

import com.jallalin.gps.R;
import com.jallalin.gps.gps.activities.TrackActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import app.assets.AssetListFragment;

/**
 * The shadow replaces Geocoder for every test in this class, including the lookups made by the
 * fragment.
 */
@Config(shadows = AssetListTest.DeviceGeocoder.class)
public class AssetListTest extends AssetsTest {
    /** The device's geocoder: every position is on the street a test names, or nowhere known. */
    @Implements(Geocoder.class)
    public static class DeviceGeocoder {
        /**
         * Static, so one value serves every lookup and every test. A test sets it just before the
         * lookup it wants answered, and null makes every lookup find nothing.
         */
        static String street;

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            List<Address> found = new ArrayList<>();
            if (street != null) {
                Address address = new Address(Locale.ENGLISH);
                address.setAddressLine(0, street);
                found.add(address);
            }
            return found;
        }
    }

    private AssetListFragment list;
    private RecyclerView rows;

    /**
     * Reads a TextView from the fragment's own layout, not from a list row.
     */
    private String text(int id) {
        return ((TextView) list.getView().findViewById(id)).getText().toString();
    }

    /**
     * Scrolls first and idles the main looper so the RecyclerView lays out a holder for that
     * position. Without this, findViewHolderForAdapterPosition can return null for a row that is
     * off screen.
     */
    private String row(int position, int id) {
        rows.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idle();
        return ((TextView) rows.findViewHolderForAdapterPosition(position).itemView.findViewById(id)).getText().toString();
    }

    @Test
    public void listFiltersRefreshesAndOpensTracking() throws Exception {
        // Cleared so every row starts with no known address. The long press later sets a street.
        DeviceGeocoder.street = null;
        settings().edit().putBoolean("show_address", true).commit();
        // Changed on the server before the list opens. The list first counts one asset in status
        // 4, and only after the auto-refresh sync does it count two.
        serverAsset(102).put("status", 4);
        list = show(new AssetListFragment());
        rows = list.getView().findViewById(R.id.assets_device_list);
        // Seven rows before any filter.
        assertEquals(7, rows.getAdapter().getItemCount());
        assertEquals("1", text(R.id.assets_status_count_4));
        // Auto refresh: the update service syncs at once, and 102 now counts as moving.
        waitFor(() -> "Assets updated".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("2", text(R.id.assets_status_count_4));
        // Rows 5 and 6 show the status texts for an asset with no device and an asset whose
        // subscription expired.
        assertEquals("KL-07 AB 1234", row(0, R.id.name_text));
        assertEquals("NO DEVICE INSTALLED", row(5, R.id.status_text));
        assertEquals("SUBSCRIPTION EXPIRED", row(6, R.id.status_text));

        // Long press on 103, which has no address yet: the address is looked up again.
        assertEquals("", row(2, R.id.location_text));
        // Set only after the empty check, so the address can only come from the lookup the long
        // press starts.
        DeviceGeocoder.street = "Bank Junction, Aluva";
        longPressItem(rows, 2);
        // Item 0 of the long-press dialog starts the address lookup.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals("Bank Junction, Aluva", row(2, R.id.location_text));

        // The moving card, then a name search and a tag search within it.
        list.getView().findViewById(R.id.assets_status_card_4).performClick();
        // The status-4 card narrows the list to the two moving assets, and the search below works
        // within them.
        assertEquals(2, rows.getAdapter().getItemCount());
        Menu menu = optionsMenu(host.get());
        SearchView search = (SearchView) menu.findItem(R.id.config_cmd_search).getActionView();
        // The name match ignores case: "cd 56" finds KL-07 CD 5678.
        search.setQuery("cd 56", false);
        assertEquals(1, rows.getAdapter().getItemCount());
        assertEquals("KL-07 CD 5678", row(0, R.id.name_text));
        // The flag filter switches the search from names to tags, so "kochi" matches two assets.
        list.onOptionsItemSelected(menu.findItem(R.id.config_cmd_flag_filter));
        search.setQuery("kochi", false);
        assertEquals(2, rows.getAdapter().getItemCount());
        // No tag typed: each tagged asset once, 102 too with its two tags.
        search.setQuery("", false);
        assertEquals(2, rows.getAdapter().getItemCount());
        // A single tag narrows the two tagged assets to one.
        search.setQuery("Vans", false);
        assertEquals(1, rows.getAdapter().getItemCount());

        // A tap opens the asset's live tracking.
        tapItem(rows, 0);
        Intent track = shadowOf(host.get()).getNextStartedActivity();
        assertEquals(TrackActivity.class.getName(), track.getComponent().getClassName());
        assertEquals(102, track.getIntExtra("asset_id", -1));
    }

    @Test
    public void anExpiredAssetFoundInTheListShowsNoSinceLine() throws Exception {
        // With show_hl_status on, a row can show a since line, and the expired asset's since view
        // is GONE.
        settings().edit().putBoolean("show_hl_status", true).commit();
        list = show(new AssetListFragment());
        rows = list.getView().findViewById(R.id.assets_device_list);
        ((SearchView) optionsMenu(host.get()).findItem(R.id.config_cmd_search).getActionView()).setQuery("IJ 78", false);
        assertEquals("SUBSCRIPTION EXPIRED", row(0, R.id.status_text));
        assertEquals(View.GONE, rows.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.since).getVisibility());
    }

    @Test
    public void trackingAskedForAtStartOpensOnlyOnce() {
        // The arguments ask the fragment to open tracking of asset 103 as soon as it is shown.
        show(new AssetListFragment(103, true));
        assertEquals(103, shadowOf(host.get()).getNextStartedActivity().getIntExtra("asset_id", -1));
        // Back from tracking, the list starts again without reopening it.
        host.pause().stop().restart().start().resume();
        assertNull(shadowOf(host.get()).getNextStartedActivity());
    }

    @Test
    public void autoRefreshTurnedBackOnEndsWithTheScreen() throws Exception {
        list = show(new AssetListFragment());
        Menu menu = optionsMenu(host.get());
        // Auto refresh is running from the start, so the first toggle turns it off and unbinds one
        // service connection.
        list.onOptionsItemSelected(menu.findItem(R.id.config_cmd_auto_refresh));
        assertEquals(1, shadowOf((android.app.Application) app).getUnboundServiceConnections().size());
        // An interval that is no number binds nothing, so turning it off again has nothing to unbind.
        list.onOptionsItemSelected(menu.findItem(R.id.config_cmd_auto_refresh));
        EditText interval = (EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        // The field's input class is numeric, but setText bypasses the keyboard, so "ten" still
        // reaches the interval check.
        assertEquals(InputType.TYPE_CLASS_NUMBER, interval.getInputType() & InputType.TYPE_MASK_CLASS);
        interval.setText("ten");
        confirm();
        list.onOptionsItemSelected(menu.findItem(R.id.config_cmd_auto_refresh));
        // Clearing toasts here means the wait below can only match a toast from the refresh that
        // the next confirmation starts.
        ShadowToast.reset();
        list.onOptionsItemSelected(menu.findItem(R.id.config_cmd_auto_refresh));
        // Confirmed with the dialog's own text, the interval is accepted, the service is bound
        // again and it syncs.
        confirm();
        waitFor(() -> "Assets updated".equals(ShadowToast.getTextOfLatestToast()));
        // Leaving the screen unbinds the service again, which ends its update loop.
        host.pause().stop();
        assertEquals(1, shadowOf((android.app.Application) app).getUnboundServiceConnections().size());
    }
}
