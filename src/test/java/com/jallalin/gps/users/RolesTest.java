/*
 * Drives the roles screen in Robolectric against the server that AppTest provides. Each test signs
 * in, builds RolesActivity and waits until the list holds six roles: the first page of five plus
 * the one that showing the fifth asks for. The helpers act on views the way a user would, then
 * wait on busy and on the server's request count, so each assertion runs after the answer has been
 * shown. One test views, adds, edits and deletes roles and checks both the list and what the
 * server stored. The other checks that a user whose role lacks the add and delete flags sees only
 * the edit action.
 */
package com.jallalin.gps.users;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.jallalin.gps.AppTest;
import com.jallalin.gps.R;
import com.jallalin.gps.gps.activities.RolesActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

/** A screen that shows every row, so each page is asked for as the one before it shows. */
@Config(qualifiers = "w1080dp-h1920dp")
public class RolesTest extends AppTest {
    private RolesActivity screen;
    private RecyclerView list;

    private void open(String username, String password) throws Exception {
        signIn(username, password);
        // setup() runs the activity through create, start, resume and visible, so its views exist
        // for the findViewById below.
        screen = Robolectric.buildActivity(RolesActivity.class).setup().get();
        list = screen.findViewById(R.id.recycler_view);
        // The first page has five roles; showing the last of them asks for the next page.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 6 && !busy());
    }

    private View view(int id) {
        return screen.findViewById(id);
    }

    private View row(int position, int id) {
        // Lays the list out again at its own size so that rows bound since the last layout pass
        // get views; findViewByPosition returns null for a position with no laid-out view, and the
        // chained findViewById would then throw.
        list.layout(0, 0, list.getWidth(), list.getHeight());
        return list.getLayoutManager().findViewByPosition(position).findViewById(id);
    }

    private void click(View view) throws Exception {
        view.performClick();
        waitFor(() -> !busy());
    }

    private void submit() throws Exception {
        // Counted before the click, so the wait below ends only once a new request has reached the
        // server; waiting on busy alone could end before the form sent anything.
        int served = server.requests.size();
        click(view(R.id.forma_control));
        waitFor(() -> server.requests.size() > served && !busy());
    }

    /** Opens the permission picker, taps its rows and confirms. */
    private void pickPermissions(int... rows) throws Exception {
        click(view(R.id.permissions_input));
        waitFor(() -> view(R.id.selection_panel).getVisibility() == View.VISIBLE);
        for (int row : rows) {
            tapItem(screen.findViewById(R.id.list), row);
        }
        click(view(R.id.delete));
    }

    private void delete(int position) throws Exception {
        row(position, R.id.buttonDelete).performClick();
        // Taken after the delete tap and before confirm, so the wait is for the request that the
        // confirmation sends.
        int served = server.requests.size();
        confirm();
        waitFor(() -> server.requests.size() > served && !busy());
    }

    private JSONObject role(String name) {
        return server.find("roles", "name", name);
    }

    @Test
    public void rolesPageThroughShowPermissionsAndAreStored() throws Exception {
        open("asha@menon.example", "fleet123");

        // Tapping a role shows its permissions.
        tapItem(list, 2);
        waitFor(() -> !busy() && row(2, R.id.textDetails).getVisibility() == View.VISIBLE);
        // The details join the role's permission names with a comma and a space.
        assertEquals("View assets, Track assets, Route history", ((TextView) row(2, R.id.textDetails)).getText().toString());

        // Add: a taken name gets the server's field error, then the role is created.
        click(view(R.id.add_button));
        ((EditText) view(R.id.name_input)).setText("Dispatcher");
        // Picker rows 3 and 4 are the permissions that are stored below as 23 and 24.
        pickPermissions(3, 4);
        // Each picked name is followed by one space, so the field text ends with a trailing space.
        assertEquals("View users Add users ", ((EditText) view(R.id.permissions_input)).getText().toString());
        submit();
        // The role at position 2 is already named Dispatcher, so the first submit gets the
        // server's field error instead of a new role.
        assertEquals("A role with this name already exists.", ((EditText) view(R.id.name_input)).getError().toString());
        ((EditText) view(R.id.name_input)).setText("Night Shift");
        submit();
        assertEquals("[23,24]", role("Night Shift").getJSONArray("perms").toString());
        settle();
        // Seven is the six roles loaded at first plus Night Shift, once the list has been loaded
        // again.
        waitFor(() -> list.getAdapter().getItemCount() == 7 && !busy());

        // Edit the fourth role: its form shows what it holds, a new name keeps its permissions,
        // and then a permission is added.
        click(row(3, R.id.buttonEdit));
        assertEquals("Accounts", ((EditText) view(R.id.name_input)).getText().toString());
        // The form shows the role's single permission, Billing, with the same trailing space that
        // the picker writes.
        assertEquals("Billing ", ((EditText) view(R.id.permissions_input)).getText().toString());
        ((EditText) view(R.id.name_input)).setText("Accounts Team");
        submit();
        // Only the name changed, so the stored permissions stay the single id 38.
        assertEquals("[38]", role("Accounts Team").getJSONArray("perms").toString());
        settle();
        click(row(3, R.id.buttonEdit));
        // Row 0 is added to what the role already holds: 19 joins 38 rather than replacing it.
        pickPermissions(0);
        submit();
        assertEquals("[19,38]", role("Accounts Team").getJSONArray("perms").toString());
        assertEquals("Accounts Team", ((TextView) row(3, R.id.textTitle)).getText().toString());

        // A role that users hold stays; a free one is deleted.
        delete(2);
        assertNotNull(role("Dispatcher"));
        assertEquals(7, list.getAdapter().getItemCount());
        // Position 5 is Workshop, which no user holds, so it leaves the server and the list drops
        // to six rows.
        delete(5);
        assertNull(role("Workshop"));
        assertEquals(6, list.getAdapter().getItemCount());
    }

    @Test
    public void eachActionNeedsItsFlag() throws Exception {
        // Joseph's role may edit roles but not add or delete them.
        open("joseph@menon.example", "joseph12");
        // Without the add and delete flags those controls are hidden, while edit still opens a
        // form filled from row 1, Viewer.
        assertEquals(View.GONE, view(R.id.add_button).getVisibility());
        assertEquals(View.GONE, row(1, R.id.buttonDelete).getVisibility());
        click(row(1, R.id.buttonEdit));
        assertEquals("Viewer", ((EditText) view(R.id.name_input)).getText().toString());
        // Closing the editor doesn't bring back the add button.
        screen.getOnBackPressedDispatcher().onBackPressed();
        settle();
        assertEquals(BottomSheetBehavior.STATE_COLLAPSED, BottomSheetBehavior.from(view(R.id.editor_layout)).getState());
        assertEquals(View.GONE, view(R.id.add_button).getVisibility());
    }
}
