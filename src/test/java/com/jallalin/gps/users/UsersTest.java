/*
 * Drives the users screen in Robolectric against the server that AppTest provides. Each test signs
 * in, builds UsersActivity and waits until six users show: the first page of five plus the one
 * that showing the fifth asks for. Actions go through the views; save and confirmAndWait take the
 * server's request count first, so their waits end only after a new request has been answered.
 * reloaded waits for the list's reload after an add or edit. The first test takes users through
 * add, edit, password, role, assets, activation and delete, checking the server's field errors and
 * the stored records. The second checks that a role limited to activation shows only the toggle.
 */
package com.jallalin.gps.users;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.jallalin.gps.AppTest;
import com.jallalin.gps.R;
import com.jallalin.gps.gps.activities.UsersActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;


/** A screen that shows every row, so each page is asked for as the one before it shows. */
@Config(qualifiers = "w1080dp-h1920dp")
public class UsersTest extends AppTest {
    private UsersActivity screen;
    private RecyclerView list;

    private void open(String username, String password) throws Exception {
        signIn(username, password);
        screen = Robolectric.buildActivity(UsersActivity.class).setup().get();
        list = screen.findViewById(R.id.listView);
        // The first page has five users; showing the last of them asks for the next page.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 6 && !busy());
    }

    /** The list is loaded again from its first page a second after a user is added or edited. */
    private void reloaded() throws Exception {
        settle();
        // Seven is the six users first loaded plus the one the test adds, so this holds only once
        // that user exists; later edits leave the count at seven.
        waitFor(() -> list.getAdapter().getItemCount() == 7 && !busy());
    }

    private View view(int id) {
        return screen.findViewById(id);
    }

    private void type(int id, String text) {
        ((EditText) view(id)).setText(text);
    }

    private void click(int id) throws Exception {
        view(id).performClick();
        // The condition holds at once, so unlike save this waits neither for busy to clear nor for
        // the server; callers that need an answer wait for it themselves.
        waitFor(() -> true);
    }

    /** Saves the form and waits for the server's answer. */
    private void save() throws Exception {
        // Counted before the click, so the wait ends only after a request sent by this save has
        // been answered, not merely while nothing is busy yet.
        int served = server.requests.size();
        click(R.id.saveButton);
        waitFor(() -> server.requests.size() > served && !busy());
    }

    private void confirmAndWait() throws Exception {
        int served = server.requests.size();
        confirm();
        waitFor(() -> server.requests.size() > served && !busy());
    }

    /** Opens a picker through the field, once what it lists has loaded, and taps its rows. */
    private void pick(int field, int panel, int panelList, int... rows) throws Exception {
        // The picker lists what has already been loaded, so the field is tapped only once nothing
        // is loading.
        waitFor(() -> !busy());
        click(field);
        waitFor(() -> view(panel).getVisibility() == View.VISIBLE && !busy());
        // Lets the window lay the panel out before its rows are tapped.
        waitFor(() -> true);
        for (int row : rows) {
            tapItem(screen.findViewById(panelList), row);
        }
    }

    private String rowText(int position, int id) {
        // A fixed layout of 1080 by 9000 is tall enough for every row to get a view; a row beyond
        // the laid-out height has none, and findViewByPosition would return null.
        list.layout(0, 0, 1080, 9000);
        return ((TextView) list.getLayoutManager().findViewByPosition(position).findViewById(id)).getText().toString();
    }

    /** The actions on one user: shown only while a user is viewed. */
    private void userActions(int visibility) {
        for (int id : new int[] {R.id.changePasswordButton, R.id.changeRoleButton, R.id.assignAssetsButton}) {
            assertEquals(visibility, view(id).getVisibility());
        }
    }

    private JSONObject user(String username) {
        return server.find("users", "username", username);
    }

    @Test
    public void usersPageThroughAndEachActionIsStored() throws Exception {
        open("asha@menon.example", "fleet123");

        // Add: a taken username gets the server's field error, then the user is created.
        click(R.id.addButton);
        userActions(View.GONE);
        // This username already belongs to a user, so the first save below is refused.
        type(R.id.usernameEditText, "kiran@menon.example");
        type(R.id.fnameEditText, "Anil");
        type(R.id.lnameEditText, "Das");
        type(R.id.emailEditText, "anil@menon.example");
        type(R.id.phoneEditText, "9800000008");
        type(R.id.password1EditText, "anil1234");
        type(R.id.password2EditText, "anil1234");
        // Row 2 of the role picker is Dispatcher, which is stored below as role 3.
        pick(R.id.groupsEditText, R.id.selection_panel, R.id.list, 2);
        assertEquals("Dispatcher", ((EditText) view(R.id.groupsEditText)).getText().toString());
        save();
        assertEquals("A user with that username already exists.", ((EditText) view(R.id.usernameEditText)).getError().toString());
        type(R.id.usernameEditText, "anil@menon.example");
        save();
        // The second save, with a free username, creates the user with the picked role and the
        // password as it was typed.
        assertEquals(3, user("anil@menon.example").getInt("role"));
        assertEquals("anil1234", user("anil@menon.example").getString("password"));
        reloaded();

        // Edit the third user (Kiran): profile, password, role, assets.
        tapItem(list, 2);
        // Tapping a row opens the form filled from that user; position 2 is the user whose
        // username was taken above.
        assertEquals("kiran@menon.example", ((EditText) view(R.id.usernameEditText)).getText().toString());
        type(R.id.phoneEditText, "9811111111");
        save();
        assertEquals("9811111111", user("kiran@menon.example").getString("phone"));
        reloaded();

        tapItem(list, 2);
        // Viewing an existing user shows the per-user actions that the add form hides.
        userActions(View.VISIBLE);
        click(R.id.changePasswordButton);
        type(R.id.password1EditText, "kiran");
        type(R.id.password2EditText, "kiran");
        save();
        // Five characters are refused by the server, whose error lands on the first password
        // field.
        assertEquals("The password must have at least 6 characters.", ((EditText) view(R.id.password1EditText)).getError().toString());
        type(R.id.password1EditText, "kiran999");
        type(R.id.password2EditText, "kiran999");
        save();
        assertEquals("kiran999", user("kiran@menon.example").getString("password"));

        tapItem(list, 2);
        click(R.id.changeRoleButton);
        // The role form starts from the user's current role; picker row 4 replaces it and is
        // stored as role 5.
        assertEquals("Dispatcher", ((EditText) view(R.id.groupsEditText)).getText().toString());
        pick(R.id.groupsEditText, R.id.selection_panel, R.id.list, 4);
        save();
        assertEquals(5, user("kiran@menon.example").getInt("role"));

        tapItem(list, 2);
        click(R.id.assignAssetsButton);
        // Kiran sees asset 101 already; 102 is added.
        pick(R.id.assetsEditText, R.id.vehicle_list, R.id.recycler_vehicles, 1);
        click(R.id.button_confirm);
        // The field lists the plate of the asset already assigned and then the one from row 1,
        // each followed by a space.
        assertEquals("KL-07 AB 1234 KL-07 CD 5678 ", ((EditText) view(R.id.assetsEditText)).getText().toString());
        save();
        assertEquals("[101,102]", user("kiran@menon.example").getJSONArray("assets").toString());
        // Meera's assets, saved with none picked, are not Kiran's.
        tapItem(list, 3);
        click(R.id.assignAssetsButton);
        save();
        // Saved with nothing picked, the next user's assets are stored empty, so the selection
        // made for the user at position 2 is not carried over.
        assertEquals("[]", user("meera@menon.example").getJSONArray("assets").toString());

        // Deactivate, then activate again: the row's label and the button follow.
        assertEquals("Active", rowText(2, R.id.accountStatus));
        tapItem(list, 2);
        // The toggle's label names the action, which is the opposite of the current state.
        assertEquals("Deactivate", ((TextView) view(R.id.toggleStatusButton)).getText().toString());
        click(R.id.toggleStatusButton);
        // confirmAndWait counts requests after the toggle tap, so the wait is for the request sent
        // on confirmation.
        confirmAndWait();
        // Once the answer is back, the row label shows the new state and the server stores active
        // as false.
        assertEquals("Deactivated", rowText(2, R.id.accountStatus));
        assertFalse(user("kiran@menon.example").getBoolean("active"));
        tapItem(list, 2);
        assertEquals("Activate", ((TextView) view(R.id.toggleStatusButton)).getText().toString());
        click(R.id.toggleStatusButton);
        confirmAndWait();
        assertEquals("Active", rowText(2, R.id.accountStatus));

        // Delete Meera, the fourth user.
        tapItem(list, 3);
        click(R.id.deleteButton);
        confirmAndWait();
        assertNull(user("meera@menon.example"));
        // With the user at position 3 deleted, the next user moves up into that position.
        assertEquals("joseph@menon.example", rowText(3, R.id.accountTitle));
        click(R.id.addButton);
        userActions(View.GONE);
        // A new user gets no role from the user viewed before (Meera's): the server asks for one.
        for (int id : new int[] {R.id.usernameEditText, R.id.fnameEditText, R.id.emailEditText, R.id.phoneEditText,
                R.id.password1EditText, R.id.password2EditText}) {
            // Every field gets the same text and no role is picked, so the form must not keep the
            // role of the user viewed just before.
            type(id, "nila@menon.example");
        }
        save();
        // With no role sent, the server's error lands on the role field.
        assertEquals("Select a valid role.", ((EditText) view(R.id.groupsEditText)).getError().toString());
    }

    @Test
    public void eachActionNeedsItsFlag() throws Exception {
        // Joseph's role may activate and deactivate users, and nothing else.
        open("joseph@menon.example", "joseph12");
        // Without the add flag, the add button is hidden from the start.
        assertEquals(View.GONE, view(R.id.addButton).getVisibility());
        tapItem(list, 2);
        assertEquals(View.VISIBLE, view(R.id.toggleStatusButton).getVisibility());
        // The toggle is the only action: the form panel, save, delete and the per-user actions all
        // stay hidden.
        for (int id : new int[] {R.id.contentPanel, R.id.saveButton, R.id.deleteButton, R.id.changePasswordButton,
                R.id.changeRoleButton, R.id.assignAssetsButton}) {
            assertEquals(View.GONE, view(id).getVisibility());
        }
        // Closing the sheet doesn't bring back the add button.
        screen.getOnBackPressedDispatcher().onBackPressed();
        settle();
        assertEquals(BottomSheetBehavior.STATE_COLLAPSED, BottomSheetBehavior.from(view(R.id.bottomSheetLayout)).getState());
        assertEquals(View.GONE, view(R.id.addButton).getVisibility());
    }
}
