/*
 * Tests the login screen's three modes: password login, login with a one-time code, and password
 * change with a code. open runs the sync that the login form needs, then builds a fresh screen;
 * type and error set a field's text and read its error. otpSentTo reads the code the server stored
 * for a user, so tests can enter it without a real message. Checks that need no server, such as
 * empty or mismatched fields, show their error at once, while server replies are awaited with
 * waitFor.
 */
package com.jallalin.gps.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.jallalin.gps.AppTest;
import com.jallalin.gps.R;
import com.jallalin.gps.common.activities.LoginActivity;
import com.jallalin.gps.common.activities.MainActivity;
import com.jallalin.gps.gps.activities.GpsMainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import app.core.JallalinApi;
import app.core.TrackerState;

public class LoginTest extends AppTest {
    private LoginActivity login;

    private LoginActivity open() {
        // The start screen's sync leaves the CSRF cookie that the login form sends back.
        JallalinApi.syncCustomerWithPerms(app);
        // Each call builds a new screen and replaces the field, so one test can log in twice.
        return login = Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    private void type(int id, String text) {
        ((EditText) login.findViewById(id)).setText(text);
    }

    private CharSequence error(int id) {
        return ((EditText) login.findViewById(id)).getError();
    }

    private String otpSentTo(String username) throws Exception {
        return server.data.getJSONObject("otps").getJSONObject(username).getString("otp");
    }

    @Test
    public void passwordLoginOpensModulesOrGps() throws Exception {
        open();
        type(R.id.username, "asha@menon.example");
        type(R.id.password, "fleet123");
        login.findViewById(R.id.login_button).performClick();
        // A customer with modules lands on the module chooser, and the user's display name is
        // saved to preferences.
        next(login, MainActivity.class);
        assertEquals("Asha Menon", app.getSharedPreferences("JallalinGPS", Context.MODE_PRIVATE).getString("user_name", null));
        assertTrue(TrackerState.getInstance().hasFlag(150));

        open();
        type(R.id.username, "ravi@solo.example");
        type(R.id.password, "solo1234");
        login.findViewById(R.id.login_button).performClick();
        // An account without modules goes straight to the GPS screen.
        next(login, GpsMainActivity.class);
    }

    @Test
    public void wrongPasswordAndEmptyFieldsAreRefused() throws Exception {
        open();
        login.findViewById(R.id.login_button).performClick();
        // An empty form is refused at once, before any request, with the required-field error on
        // the username.
        assertEquals(login.getString(R.string.error_field_required), error(R.id.username));

        type(R.id.username, "asha@menon.example");
        type(R.id.password, "wrong");
        login.findViewById(R.id.login_button).performClick();
        waitFor(() -> error(R.id.password) != null);
        assertEquals(login.getString(R.string.error_incorrect_login_credentials), error(R.id.password));
        // No screen is started after the refused login.
        assertNull(org.robolectric.Shadows.shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void otpLogin() throws Exception {
        open();
        login.findViewById(R.id.otp_mode_tab).performClick();
        assertEquals(View.GONE, login.findViewById(R.id.password_layout).getVisibility());
        type(R.id.username, "nobody@example.com");
        login.findViewById(R.id.request_otp_button).performClick();
        // An unknown username gets its error on the username field once the server replies.
        waitFor(() -> error(R.id.username) != null);

        type(R.id.username, "asha@menon.example");
        login.findViewById(R.id.request_otp_button).performClick();
        waitFor(() -> login.findViewById(R.id.otp).getVisibility() == View.VISIBLE);
        // Enters a code that is sure to differ from the one sent: "111111" if the server sent
        // "000000", otherwise "000000".
        type(R.id.otp, "000000".equals(otpSentTo("asha@menon.example")) ? "111111" : "000000");
        login.findViewById(R.id.login_button).performClick();
        waitFor(() -> error(R.id.otp) != null && error(R.id.otp).toString().equals(login.getString(R.string.error_invalid_otp)));
        // A server failure shows its status on the OTP field, the one in view.
        org.json.JSONObject otps = (org.json.JSONObject) server.data.remove("otps");
        // With the otps store removed, the server cannot check the code and replies with an error
        // status. The store is put back before the valid code is tried.
        login.findViewById(R.id.login_button).performClick();
        waitFor(() -> error(R.id.otp) != null && error(R.id.otp).toString().startsWith("500: "));
        server.data.put("otps", otps);

        type(R.id.otp, otpSentTo("asha@menon.example"));
        login.findViewById(R.id.login_button).performClick();
        next(login, MainActivity.class);
    }

    @Test
    public void passwordChangeWithOtp() throws Exception {
        open();
        login.findViewById(R.id.change_password_mode_tab).performClick();
        type(R.id.username, "ravi@solo.example");
        login.findViewById(R.id.request_otp_button).performClick();
        // The submit button shows once the code has been requested.
        waitFor(() -> login.findViewById(R.id.submit_button).getVisibility() == View.VISIBLE);

        type(R.id.otp, otpSentTo("ravi@solo.example"));
        type(R.id.new_password, "newpass99");
        type(R.id.confirm_password, "newpass98");
        login.findViewById(R.id.submit_button).performClick();
        // Mismatched new passwords are caught on the screen, with no request sent.
        assertEquals(login.getString(R.string.error_passwords_dont_match), error(R.id.confirm_password));

        type(R.id.confirm_password, "newpass99");
        login.findViewById(R.id.submit_button).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        assertTrue(ShadowDialog.getLatestDialog() instanceof AlertDialog);
        // The server now holds the new password for the account.
        assertEquals("newpass99", server.find("users", "username", "ravi@solo.example").getString("password"));
        // Back in password mode, the new password signs in.
        assertEquals(View.VISIBLE, login.findViewById(R.id.password_layout).getVisibility());
        type(R.id.password, "newpass99");
        login.findViewById(R.id.login_button).performClick();
        next(login, GpsMainActivity.class);
    }
}
