/*
 * Checks the profile screen against the fake server. The profile loads into the form, an edit is
 * saved and comes back on the next open, and a password change is refused with a wrong old
 * password and accepted with the right one. The screen loads asynchronously, so open waits until
 * the initials are filled in. Each save is checked by polling for the snackbar once the server has
 * seen a new request.
 */
package com.jallalin.gps.gps;

import static org.junit.Assert.assertEquals;

import android.widget.EditText;
import android.widget.TextView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.jallalin.gps.AppTest;
import com.jallalin.gps.R;
import com.jallalin.gps.gps.activities.ProfileActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

public class ProfileTest extends AppTest {
    private ProfileActivity profile;

    private ProfileActivity open() throws Exception {
        profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        // The initials are filled in only once the profile reply has arrived, so a non-empty value
        // marks the load as done.
        waitFor(() -> text(R.id.initials).length() > 0);
        return profile;
    }

    private String text(int id) {
        return ((TextView) profile.findViewById(id)).getText().toString();
    }

    private void type(int id, String value) {
        ((EditText) profile.findViewById(id)).setText(value);
    }

    /** The text of the snackbar that shows after the request with the given count has been answered. */
    private String snackbarAfter(int requests) throws Exception {
        // The request count must pass the count taken before the click, so a snackbar left from an
        // earlier action is not taken as the reply.
        waitFor(() -> server.requests.size() > requests && profile.findViewById(com.google.android.material.R.id.snackbar_text) != null);
        return ((TextView) profile.findViewById(com.google.android.material.R.id.snackbar_text)).getText().toString();
    }

    @Test
    public void profileLoadsAndAnEditComesBack() throws Exception {
        signIn("asha@menon.example", "fleet123");
        open();
        assertEquals("AM", text(R.id.initials));
        assertEquals("Menon", text(R.id.last_name));
        assertEquals("9800000001", text(R.id.phone));

        type(R.id.last_name, "Rao");
        type(R.id.phone, "9811111111");
        int sent = server.requests.size();
        profile.findViewById(R.id.changeBtn).performClick();
        assertEquals("Success! Profile updated", snackbarAfter(sent));

        // A second open reloads from the server, so the initials AR come from the saved last name.
        open();
        assertEquals("AR", text(R.id.initials));
        assertEquals("Rao", text(R.id.last_name));
        assertEquals("9811111111", text(R.id.phone));
    }

    @Test
    public void passwordChangeNeedsTheOldPassword() throws Exception {
        signIn("ravi@solo.example", "solo1234");
        open();
        // The hint opens the bottom sheet that holds the password fields.
        profile.findViewById(R.id.hint).performClick();
        BottomSheetBehavior<?> sheet = BottomSheetBehavior.from(profile.findViewById(R.id.layout_bottom_sheet));
        waitFor(() -> sheet.getState() == BottomSheetBehavior.STATE_EXPANDED);

        type(R.id.old_password, "wrong99");
        type(R.id.new_password, "solo5678");
        type(R.id.confirm_password, "solo5678");
        int sent = server.requests.size();
        profile.findViewById(R.id.submitBtn).performClick();
        assertEquals("Error! Your old password was entered incorrectly.", snackbarAfter(sent));
        // A wrong old password leaves the stored password unchanged.
        assertEquals("solo1234", server.find("users", "username", "ravi@solo.example").getString("password"));

        type(R.id.old_password, "solo1234");
        profile.findViewById(R.id.submitBtn).performClick();
        // A successful change collapses the sheet, and the password is changed on the server.
        waitFor(() -> sheet.getState() == BottomSheetBehavior.STATE_COLLAPSED);
        assertEquals("solo5678", server.find("users", "username", "ravi@solo.example").getString("password"));
        // After success, the old-password field is emptied.
        assertEquals("", text(R.id.old_password));
    }
}
