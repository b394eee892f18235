/*
 * Models one vehicle maintenance schedule and renders its values as text. fromJson builds an
 * instance from a server object and resolves the vehicle through the TrackerState singleton by the
 * aid key. toMillis scales user-entered numbers up for storage, and the text getters scale stored
 * values back down for display. The unit field picks the scale for both directions, and status
 * indexes the name and colour tables.
 */
package app.data;

import android.content.Context;

import app.R;
import app.core.AppUtils;
import app.core.TrackerState;

import org.json.JSONException;
import org.json.JSONObject;

public class MaintenanceSchedule {

    public static class TaskInfo {
        public int id;
        public String name;

        public TaskInfo() {

        }

        public TaskInfo(int _id, String _name) {
            id = _id;
            name = _name;
        }
    }

    /**
     * statusNames and statusColors are both indexed by status, so status must be 0 to 3; status 2
     * reads "Completed".
     */
    private static final String[] statusNames = new String[]{"Unknown", "Pending", "Completed", "Expired"};

    private static final int[] statusColors = new int[]{R.color.grey_6a, R.color.status_pending, R.color.status_fit,
            R.color.status_expired};

    /**
     * Indexed by unit in getUnitText; index 0 is empty text.
     */
    public static final String[] unitNames = new String[]{"", "Km", "Time(Days)", "Working Hour(Idling + Moving)"};

    public int id;
    public Booking vehicle;
    public TaskInfo task = new TaskInfo();
    public int status;
    public int unit;
    /**
     * Stored on the scale toMillis produces: unit 1 times 1000, unit 2 in milliseconds per day,
     * unit 3 in milliseconds per hour.
     */
    public long interval, threshold, last, current, nextDue;

    public MaintenanceSchedule() {

    }

    public static MaintenanceSchedule fromJson(final JSONObject json) {
        MaintenanceSchedule schedule = null;
        // A null input yields null, the same result as a parse failure.
        if (json == null) {
            return schedule;
        }
        try {
            schedule = new MaintenanceSchedule();
            schedule.id = json.getInt("id");
            schedule.vehicle = TrackerState.getInstance().getEntry(json.getInt("aid"));
            final JSONObject taskJson = json.getJSONObject("task");
            schedule.task.id = taskJson.getInt("id");
            schedule.task.name = taskJson.getString("name");
            schedule.status = json.getInt("status");
            schedule.unit = json.getInt("unit");
            schedule.interval = json.getLong("interval");
            schedule.threshold = json.getLong("threshold");
            schedule.last = json.getLong("last");
            schedule.current = json.getLong("current");
            schedule.nextDue = json.getLong("next_due");
        } catch (final JSONException e) {
            e.printStackTrace();
            // Any missing or mistyped key discards the partly filled object.
            return null;
        }
        return schedule;
    }

    public static long toMillis(int unit, String intervalText) {
        // Non-numeric text throws NumberFormatException, which is not caught here.
        long diff = Long.parseLong(intervalText);
        if (unit == 1) {
            diff *= 1000;
        } else if (unit == 2) {
            // The day factor 86,400,000 fits in an int and is multiplied into the long, so "30"
            // gives 2,592,000,000.
            diff *= 24 * 60 * 60 * 1000;
        } else if (unit == 3) {
            diff *= 60 * 60 * 1000;
        } else {
            // Any unit other than 1 to 3 gives 0 whatever the text.
            diff = 0;
        }
        return diff;
    }

    /**
     * Integer division truncates, so 90,000,000 in unit 2 gives 1 day.
     */
    private long toUnitValue(long timeMillis) {
        if (unit == 1) {
            timeMillis /= 1000;
        } else if (unit == 2) {
            timeMillis /= 24 * 60 * 60 * 1000;
        } else if (unit == 3) {
            timeMillis /= 60 * 60 * 1000;
        }
        return timeMillis;
    }

    /**
     * Unlike toUnitValue, this rounds rather than truncates: 1,500 in unit 1 gives "2". In unit 2
     * the value is treated as a timestamp and formatted as a date, and other units give empty
     * text.
     */
    private String formatValue(long value) {
        String text = "";
        if (unit == 1) {
            text = String.valueOf(Math.round(value / 1000.0));
        } else if (unit == 2) {
            text = AppUtils.formatDateWithSeparator(value, "/");
        } else if (unit == 3) {
            text = String.valueOf(Math.round(value / 3600000.0));
        }
        return text;
    }

    public String getCurrentText() {
        return formatValue(current);
    }

    public String getIntervalText() {
        return String.valueOf(toUnitValue(interval));
    }

    public String getLastText() {
        return formatValue(last);
    }

    public String getNextDueText() {
        return formatValue(nextDue);
    }

    public int getStatusColor(Context context) {
        return context.getResources().getColor(statusColors[status]);
    }

    public String getStatusText() {
        return statusNames[status];
    }

    public String getThresholdText() {
        return String.valueOf(toUnitValue(threshold));
    }

    public String getUnitText() {
        return unitNames[unit];
    }
}
