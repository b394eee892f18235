/*
 * Lets the user pick a tracked asset and share either its current location or a tracking link that
 * is valid for a chosen period, with optional recipient name, email, mobile and message. The asset
 * button opens the VehicleSelector sheet, whose toggle callback stores assetId, and the two tabs
 * call updateLocationType, which shows or hides the start and end rows. Each time field opens a
 * date dialog followed by a time dialog and stores the result in startTime or endTime. The share
 * button runs ShareTask, which builds key/value pairs from the form in the background, calls
 * ApiClient.generateSharedLocation, then shows a dialog with a shareable link or a snackbar with
 * an error.
 */
package com.jallalin.gps.gps.activities;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Pair;
import android.view.MenuItem;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatEditText;

import com.jallalin.gps.gps.R;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.snackbar.Snackbar;

import callbacks.TimeCallback;
import app.core.ApiClient;
import app.core.TrackerState;
import app.data.Booking;
import app.data.VehicleSelector;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ShareLocationActivity extends AppCompatActivity {

    /**
     * Set to the activity in onCreate and used by the dialogs, the selector sheet and ShareTask.
     */
    private Context context;

    /**
     * Shared TrackerState singleton; getEntry(assetId) supplies the Booking whose name labels the
     * asset button and whose name and position go into the shared link text.
     */
    private TrackerState assetStore;
    private VehicleSelector pickerSheet;

    private MaterialButton assetButton;

    // 1: share the current location, 2: share a tracking link valid for a period
    private int locationType;
    private TextView currentTab, validityTab;

    private AppCompatEditText nameInput, emailInput, mobileInput, extraInput;

    private View startRow, endRow;
    private AppCompatEditText startDateInput, endDateInput;

    /**
     * Zero or below means no asset is chosen, and the share button then refuses to run ShareTask.
     */
    private int assetId;
    /**
     * Epoch milliseconds, written only by the picker callbacks; ShareTask sends each one only when
     * its text field is non-empty.
     */
    private long startTime, endTime;

    // Parses "dd/MM/yyyy hh:mm:ss am|pm"
    private long parseDateTime(String str) {
        // Uses the device's default time zone, and the millisecond field keeps the current
        // instant's value because set leaves it untouched. Input that lacks any of the three
        // space-separated parts or the expected separators throws an index or number-format
        // exception.
        Calendar val = Calendar.getInstance();
        String[] parts = str.split(" ");
        String[] datePart = parts[0].split("/");
        int day = Integer.parseInt(datePart[0]);
        // Calendar months are zero-based, so "03" becomes 2.
        int month = Integer.parseInt(datePart[1]) - 1;
        int year = Integer.parseInt(datePart[2]);
        String[] timePart = parts[1].split(":");
        int hour = Integer.parseInt(timePart[0]);
        int minute = Integer.parseInt(timePart[1]);
        int second = Integer.parseInt(timePart[2]);
        String amPm = parts[2].toLowerCase();
        // 12 am is hour 0 and 12 pm hour 12; other "pm" hours get 12 added to reach the 24-hour
        // field Calendar.set expects.
        val.set(year, month, day, hour % 12 + (amPm.equals("pm") ? 12 : 0), minute, second);
        return val.getTimeInMillis();
    }

    /**
     * Chains two dialogs: the date dialog stores that day's local midnight in targetTime, then
     * opens the time dialog, which adds the time of day and passes the total to onSelected. The
     * one-element array gives both listeners a shared, writable value. Cancelling either dialog
     * means onSelected is never called. Both dialogs start at initVal.
     */
    private void showDateTimePicker(long initVal, TimeCallback onSelected) {
        Calendar initTime = Calendar.getInstance();
        initTime.setTimeInMillis(initVal);
        long[] targetTime = new long[1];
        // The last constructor argument false puts the time dialog in 12-hour mode, which matches
        // the am/pm text parseDateTime reads.
        TimePickerDialog timePicker = new TimePickerDialog(context, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                Calendar calendar = Calendar.getInstance();
                // This gives the chosen time on the epoch day in local time, which is offset by
                // the zone. In UTC+2, 10:00 is 28,800,000 ms; adding the 7,200,000 raw offset
                // yields 36,000,000, exactly ten hours past midnight.
                calendar.set(1970, Calendar.JANUARY, 1, hourOfDay, minute, 0);
                // Adds the time of day to the picked date's midnight
                targetTime[0] += calendar.getTimeInMillis() + initTime.getTimeZone().getRawOffset();
                onSelected.onTime(targetTime[0]);
            }
        }, initTime.get(Calendar.HOUR_OF_DAY), initTime.get(Calendar.MINUTE), false);

        DatePickerDialog datePicker = new DatePickerDialog(context, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                Calendar calendar = Calendar.getInstance();
                calendar.set(year, month, dayOfMonth, 0, 0, 0);
                targetTime[0] = calendar.getTimeInMillis();
                // The time dialog opens only after a date is set, so targetTime already holds
                // midnight when onTimeSet adds to it.
                timePicker.show();
            }
        }, initTime.get(Calendar.YEAR), initTime.get(Calendar.MONTH), initTime.get(Calendar.DAY_OF_MONTH));
        datePicker.show();
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open asset sheet and only leaves the screen when the sheet is
        // hidden.
        if (pickerSheet.isShowing()) {
            pickerSheet.hide();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share_location);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle("Share Location");
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        context = this;
        assetStore = TrackerState.getInstance();
        // Only onVehicleToggled changes assetId and the button label; onSelectionConfirmed does
        // nothing here.
        pickerSheet = new VehicleSelector(context, findViewById(android.R.id.content).getRootView(), false,
                false, new VehicleSelector.SelectionListener() {
            @Override
            public void onVehicleToggled(int asset) {
                assetId = asset;
                assetButton.setText(assetStore.getEntry(assetId).name);
            }

            @Override
            public void onSelectionConfirmed(ArrayList vehicles) {
            }
        });
        assetButton = findViewById(R.id.shareShare);
        assetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pickerSheet.show();
            }
        });

        currentTab = findViewById(R.id.shareCurrent);
        currentTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                updateLocationType(1);
            }
        });
        validityTab = findViewById(R.id.shareValidity);
        validityTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                updateLocationType(2);
            }
        });

        nameInput = findViewById(R.id.shareName);
        mobileInput = findViewById(R.id.shareMobile);
        emailInput = findViewById(R.id.shareEmail);
        extraInput = findViewById(R.id.shareMessage);

        startRow = findViewById(R.id.shareStartRow);
        startDateInput = findViewById(R.id.shareStartTime);
        startDateInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The picker starts from the field's current text, or from now if empty. The text
                // written back is read again by parseDateTime on the next click, so the ApiClient
                // format and that parser must agree.
                showDateTimePicker(getInputTimeMillis(startDateInput), new TimeCallback() {
                    @Override
                    public void onTime(Object value) {
                        Long millis = (Long) value;
                        startDateInput.setText(ApiClient.formatDateTimeWithSeparator(millis.longValue(), "/"));
                        startTime = millis;
                    }
                });
            }
        });

        endRow = findViewById(R.id.shareEndRow);
        endDateInput = findViewById(R.id.shareEndTime);
        endDateInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDateTimePicker(getInputTimeMillis(endDateInput), new TimeCallback() {
                    @Override
                    public void onTime(Object value) {
                        Long millis = (Long) value;
                        endDateInput.setText(ApiClient.formatDateTimeWithSeparator(millis.longValue(), "/"));
                        endTime = millis;
                    }
                });
            }
        });

        Intent intent = getIntent();
        // The extras preset the mode (default 1, current location) and the asset (default 0,
        // none); a positive id also labels the button.
        updateLocationType(intent.getIntExtra("location_type", 1));
        assetId = intent.getIntExtra("asset_id", 0);
        if (assetId > 0) {
            assetButton.setText(assetStore.getEntry(assetId).name);
        }

        View doShare = findViewById(R.id.shareDo);
        doShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (assetId > 0) {
                    // Runs on the shared thread pool, not the default serial executor, so repeated
                    // taps can run several requests at once.
                    new ShareTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    Snackbar.make(assetButton, "Please select an asset", Snackbar.LENGTH_LONG).show();
                }
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Any value other than 1 is treated as validity mode. ShareTask reads locationType later, so
     * only mode 2 sends start and end times.
     */
    private void updateLocationType(int type) {
        locationType = type;
        TextView selectedTab, unselectedTab;
        if (locationType == 1) {
            selectedTab = currentTab;
            unselectedTab = validityTab;
            startRow.setVisibility(View.GONE);
            endRow.setVisibility(View.GONE);
        } else {
            selectedTab = validityTab;
            unselectedTab = currentTab;
            startRow.setVisibility(View.VISIBLE);
            endRow.setVisibility(View.VISIBLE);
        }
        selectedTab.setTextColor(Color.WHITE);
        selectedTab.setBackgroundColor(getResources().getColor(R.color.primaryColor));
        unselectedTab.setTextColor(getResources().getColor(R.color.primaryColor));
        unselectedTab.setBackgroundColor(Color.WHITE);
    }

    /**
     * An empty or null field falls back to the current time, so the picker opens on today.
     */
    private long getInputTimeMillis(AppCompatEditText input) {
        return input.getText() != null && !input.getText().toString().isEmpty()
                ? parseDateTime(input.getText().toString()) : System.currentTimeMillis();
    }

    /**
     * Shows a progress dialog, builds the request off the UI thread, and hands the JSON response
     * to onShareResult on the UI thread.
     */
    private class ShareTask extends AsyncTask<Void, Void, JSONObject> {

        private final ProgressDialog progressDialog;

        private ShareTask() {
            // Built in the constructor on the UI thread, shown in onPreExecute and hidden in
            // onShareResult.
            progressDialog = new ProgressDialog(context);
        }

        @Override
        protected JSONObject doInBackground(Void... args) {
            // Pairs are added in a fixed order: validity, start, name, email, mobile, extra. For
            // example, mode 2 with an end time and only a name filled gives [validity, name].
            List<Pair<String, Object>> filters = new ArrayList<>();

            if (locationType == 2) {
                // In mode 2 the end time is required and the start time is sent only when an end
                // time is also present. With no end time, a local error object is returned and the
                // server is never called.
                if (endDateInput.getText() != null && !endDateInput.getText().toString().isEmpty()) {
                    filters.add(new Pair<String, Object>("validity", endTime));
                    if (startDateInput.getText() != null && !startDateInput.getText().toString().isEmpty()) {
                        filters.add(new Pair<String, Object>("start", startTime));
                    }
                } else {
                    try {
                        return new JSONObject().put("error", "true").put("error_msg", "Provide a valid through date");
                    } catch (JSONException e) {
                        e.printStackTrace();
                        return null;
                    }
                }
            }

            if (nameInput.getText() != null && !nameInput.getText().toString().isEmpty()) {
                filters.add(new Pair<String, Object>("name", nameInput.getText().toString()));
            }
            if (emailInput.getText() != null && !emailInput.getText().toString().isEmpty()) {
                filters.add(new Pair<String, Object>("email", emailInput.getText().toString()));
            }
            if (mobileInput.getText() != null && !mobileInput.getText().toString().isEmpty()) {
                filters.add(new Pair<String, Object>("mobile", mobileInput.getText().toString()));
            }
            if (extraInput.getText() != null && !extraInput.getText().toString().isEmpty()) {
                filters.add(new Pair<String, Object>("extra", extraInput.getText().toString()));
            }
            // The numeric mode is passed as is, so the server receives 1 or 2.
            return ApiClient.generateSharedLocation(context, assetId, locationType, filters);
        }

        @Override
        protected void onPreExecute() {
            progressDialog.setMessage("Processing");
            progressDialog.show();
        }

        @Override
        protected void onPostExecute(JSONObject o) {
            onShareResult(o);
        }

        /**
         * A null response shows "Unknown error". Otherwise the text depends on the mode, and the
         * link dialog and the snackbar are set up independently.
         */
        protected void onShareResult(JSONObject response) {
            progressDialog.hide();
            String toastMsg = null, linkMsg = null;
            if (response == null) {
                toastMsg = "Unknown error";
            } else {
                Booking booking = assetStore.getEntry(assetId);
                if (locationType == 1) {
                    // In mode 1 an error flag only prefixes a warning; the link is still built
                    // from the asset's last known latitude and longitude, not from the response.
                    String msg = response.optBoolean("error") ? "Failed to send current location link to recipient Email / Mobile.\n" : "";
                    linkMsg = msg + "Current Location link of '"
                            + booking.name + "'\nhttp://www.google.com/maps/place/" + booking.session.position.latitude
                            + "," + booking.session.position.longitude;
                } else {
                    // This also catches the local error object from doInBackground: its "error"
                    // value is the string "true", which optBoolean reads as true.
                    if (response.optBoolean("error")) {
                        toastMsg = response.optString("error_msg");
                    } else {
                        // A send_err flag still shows the link, with a note that delivery to the
                        // recipient failed.
                        String msg = response.optBoolean("send_err") ? "Sharing link is generated but failed to send it to recipient.\n" : "";
                        linkMsg = msg + "Link to track '" + booking.name
                                + "':\nhttps://tracking.example/shared/location/" + response.optString("token") + "/";
                    }
                }

                // linkMsg is set only on the success paths above, so errors skip the dialog.
                if (linkMsg != null) {
                    final String shareText = linkMsg;
                    new androidx.appcompat.app.AlertDialog.Builder(context).setTitle("Success!").setMessage(linkMsg)
                            .setPositiveButton("Share", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // A plain-text ACTION_SEND lets the user pick any app to send the link
                            // text.
                            Intent sendIntent = new Intent();
                            sendIntent.setAction(Intent.ACTION_SEND);
                            sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                            sendIntent.setType("text/plain");
                            startActivity(sendIntent);
                        }
                    }).setNegativeButton("Cancel", null).create().show();
                }
            }
            // Anchored to the asset button, as in the missing-asset message.
            if (toastMsg != null) {
                Snackbar.make(assetButton, toastMsg, Snackbar.LENGTH_LONG).show();
            }
        }
    }
}
