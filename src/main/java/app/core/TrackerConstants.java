/*
 * Holds the fixed lookup data of the tracker: parallel code and name arrays for asset types and
 * reports, and HashMaps keyed by Long event codes. For each event these maps give a sentence, a
 * short label, a drawable, a color, a default limit with its unit label, a default enabled flag
 * and, for the temperature event, a range. All members are static and the class is abstract, so
 * nothing instantiates it. The maps are filled once in the static block at class load and do not
 * share one key set, so a code found in one map may be absent from another.
 */
package app.core;

import android.graphics.Color;

import java.util.HashMap;

import com.jallalin.gps.R;

public abstract class TrackerConstants {

    /**
     * Four alert timing choices, indexed 0 to 3 from "Never" to "Always".
     */
    public static final String[] alertTimings = new String[]{"Never", "Only when screen ON", "Only when screen OFF", "Always"};
    /**
     * Index-aligned with vehicleTypeNames, both ten long: index 5 pairs HVM with heavy_machine.
     */
    public static final String[] vehicleTypeCodes = new String[]{"AMB", "AUT", "BKE", "BUS", "CAR", "HVM", "RMC", "SCR", "TCR", "TRK"};
    public static final String[] vehicleTypeNames = new String[]{"ambulance", "auto", "bike", "bus", "car", "heavy_machine", "rmc", "scooter", "tractor", "truck"};
    /**
     * Index-aligned with personTypeNames: ML at index 1 pairs with person_male.
     */
    public static final String[] personTypeCodes = new String[]{"PER", "ML", "FML"};
    public static final String[] personTypeNames = new String[]{"person", "person_male", "person_female"};
    public static final String[] otherTypeCodes = new String[]{"OTH"};
    /**
     * One empty name, so the OTH group still has a name at its single index.
     */
    public static final String[] emptyTypeNames = new String[]{""};
    /**
     * Rows share their index with vehicleCategories (0 VHL, 1 PER, 2 OTH), so row 1 of either
     * group array holds the person codes or names. These arrays must stay below the arrays they
     * list, since static initializers run in textual order.
     */
    public static final String[][] vehicleTypeCodeGroups = new String[][]{vehicleTypeCodes, personTypeCodes, otherTypeCodes};
    public static final String[][] vehicleTypeNameGroups = new String[][]{vehicleTypeNames, personTypeNames, emptyTypeNames};
    public static final String[] vehicleCategories = new String[]{"VHL", "PER", "OTH"};
    /**
     * Row 0 holds display titles and row 1 the matching keys, twelve columns each; column 2 pairs
     * "Over Speeding Report" with "overspeeding".
     */
    public static final String[][] reportNames = {
            new String[]{"Detailed Report", "Distance Report", "Over Speeding Report", "Stoppage Report", "Idling Report", "Moving Report", "Working Hours Report", "Movement Report", "Fuel Report", "AC Report", "All Asset Report", "Summary Report"},
            new String[]{"detailed", "distance", "overspeeding", "stoppage", "idling", "moving", "working", "movement", "fuel", "ac", "assets", "summary"}
    };
    /**
     * Created by its own initializer, so it exists before the static block runs. The maps below
     * are final fields without initializers and must each be assigned exactly once in that block.
     * final fixes only the reference, and the contents stay open to put.
     */
    public static final HashMap<Long, String> eventNames = new HashMap();
    public static final HashMap<Long, String> eventLabels;
    public static final HashMap<Long, String> assetBatteryEventLabels;
    /**
     * eventIcons and eventColors are filled with the same 32 codes.
     */
    public static final HashMap<Long, Integer> eventIcons;
    public static final HashMap<Long, Integer> eventColors;
    /**
     * Default thresholds whose unit is given by eventLimitLabels under the same code.
     */
    public static final HashMap<Long, Integer> eventLimits;
    public static final HashMap<Long, String> eventLimitLabels;
    /**
     * Holds only TRUE values, for eleven codes; get returns null, not FALSE, for any other code.
     */
    public static final HashMap<Long, Boolean> eventEnabledFlags;
    /**
     * These four maps are keyed only by 134217728, the code eventNames calls "temperature is out
     * of defined range".
     */
    public static final HashMap<Long, Integer> temperatureLowLimits;
    public static final HashMap<Long, String> temperatureLowLabels;
    public static final HashMap<Long, Integer> temperatureHighLimits;
    public static final HashMap<Long, String> temperatureHighLabels;
    public static final String[] ignitionStatusLabels = new String[]{"Ignition On", "Engine On", "Moving", "Second Engine", "Alternator", "Movement Sensor"};
    public static final String[] ignitionSourceLabels = new String[]{"Ignition", "Engine", "Both"};
    /**
     * Index 0 is empty, so the three behaviours sit at indices 1 to 3.
     */
    public static final String[] driverBehaviorLabels = new String[]{"", "Acceleration", "Breaking", "Cornering"};

    static{
        // Apart from the negative alcohol code, every event code here is a distinct power of two,
        // from 1 up to 68719476736.
        eventNames.put(1L, "ignition turned ON");
        eventNames.put(2L, "ignition turned OFF");
        eventNames.put(4L, "engine turned ON");
        eventNames.put(8L, "second engine turned ON");
        eventNames.put(16L, "second engine turned OFF");
        eventNames.put(32L, "second engine running over-time");
        eventNames.put(64L, "AC turned ON");
        eventNames.put(128L, "AC turned OFF");
        eventNames.put(256L, "AC running over-time");
        eventNames.put(512L, "fuel refilled");
        eventNames.put(1024L, "fuel drainage");
        eventNames.put(2048L, "fuel is below low limit");
        eventNames.put(4096L, "entered into geofence");
        eventNames.put(8192L, "exited geofence");
        eventNames.put(16384L, "over-stay in geofence");
        eventNames.put(32768L, "over-time in ignition OFF state");
        eventNames.put(65536L, "overtime in ignition ON state");
        eventNames.put(131072L, "overtime in Engine ON state");
        // The only name that ends in "at " with a trailing space, so it reads as the start of a
        // phrase rather than a full sentence.
        eventNames.put(262144L, "over-speeding at ");
        eventNames.put(524288L, "device charging disconnected");
        eventNames.put(1048576L, "SOS alert");
        eventNames.put(2097152L, "device battery low");
        eventNames.put(4194304L, "ignition turned ON in Parking");
        eventNames.put(8388608L, "device charging disconnected in Parking");
        eventNames.put(16777216L, "asset went out of parking area");
        eventNames.put(536870912L, "door opened in Parking");
        eventNames.put(268435456L, "door opened");
        eventNames.put(134217728L, "temperature is out of defined range");
        // HashMap lookups match the exact Long value, so this entry is found only with
        // -2147483648L; the positive 2147483648L is a different key.
        eventNames.put(-2147483648L, "alcohol detected");
        // Codes from here on exceed the int range, which is why the maps use Long keys and these
        // literals need the L suffix.
        eventNames.put(4294967296L, "asset battery is low");
        eventNames.put(8589934592L, "asset battery is full charged");
        eventNames.put(17179869184L, "asset battery is charging");
        eventNames.put(34359738368L, "asset battery is discharging");
        eventNames.put(1073741824L, "harsh driving");
        eventNames.put(68719476736L, "crash detected");
        // eventLabels has 34 codes. It adds 67108864 (Asset Maintenance), which no other map here
        // holds, and leaves out the charging and discharging codes that eventNames has.
        eventLabels = new HashMap<>();
        eventLabels.put(1L, "Ignition ON");
        eventLabels.put(2L, "Ignition OFF");
        eventLabels.put(4L, "Engine ON");
        eventLabels.put(8L, "Second Engine ON");
        eventLabels.put(16L, "Second Engine OFF");
        eventLabels.put(32L, "Second Engine Overtime");
        eventLabels.put(64L, "AC ON");
        eventLabels.put(128L, "AC OFF");
        eventLabels.put(256L, "AC Overtime");
        eventLabels.put(512L, "Fuel Refilled");
        eventLabels.put(1024L, "Fuel Drainage");
        eventLabels.put(2048L, "Fuel Low");
        eventLabels.put(4096L, "Geofence In");
        eventLabels.put(8192L, "Geofence Out");
        eventLabels.put(16384L, "Geofence Overstay");
        eventLabels.put(32768L, "Ignition OFF Overtime");
        eventLabels.put(65536L, "Ignition ON Overtime");
        eventLabels.put(131072L, "Engine ON Overtime");
        eventLabels.put(262144L, "Over Speeding");
        eventLabels.put(524288L, "Power Cut");
        eventLabels.put(1048576L, "SOS");
        eventLabels.put(2097152L, "Battery Low");
        eventLabels.put(4194304L, "Parking Ignition");
        eventLabels.put(8388608L, "Parking Power Cut");
        eventLabels.put(16777216L, "Parking Geofence Out");
        eventLabels.put(536870912L, "Parking Door");
        eventLabels.put(67108864L, "Asset Maintenance");
        eventLabels.put(1073741824L, "Harsh Driving");
        eventLabels.put(68719476736L, "Crash Detection");
        eventLabels.put(268435456L, "Door");
        eventLabels.put(134217728L, "Temperature");
        eventLabels.put(-2147483648L, "Alcohol");
        eventLabels.put(4294967296L, "Asset Battery Low");
        eventLabels.put(8589934592L, "Asset Battery Full");
        // The only map that labels all four asset battery codes, charging and discharging
        // included.
        assetBatteryEventLabels = new HashMap<>();
        assetBatteryEventLabels.put(4294967296L, "Asset Battery Low");
        assetBatteryEventLabels.put(8589934592L, "Asset Battery Full");
        assetBatteryEventLabels.put(17179869184L, "Asset Battery Charging");
        assetBatteryEventLabels.put(34359738368L, "Asset Battery Discharging");
        // Codes without an entry here, such as crash detection 68719476736 or asset maintenance
        // 67108864, make get return null. Several codes share one drawable: all six overtime codes
        // use ic_event_overtime.
        eventIcons = new HashMap<>();
        eventIcons.put(1L, R.drawable.ic_event_ignition_on);
        eventIcons.put(2L, R.drawable.ic_event_ignition_off);
        eventIcons.put(4L, R.drawable.ic_event_engine_on);
        eventIcons.put(8L, R.drawable.ic_event_second_engine_on);
        eventIcons.put(16L, R.drawable.ic_event_second_engine_off);
        eventIcons.put(32L, R.drawable.ic_event_overtime);
        eventIcons.put(64L, R.drawable.ic_event_ac_on);
        eventIcons.put(128L, R.drawable.ic_event_ac_off);
        eventIcons.put(256L, R.drawable.ic_event_overtime);
        eventIcons.put(512L, R.drawable.ic_event_fuel);
        eventIcons.put(1024L, R.drawable.ic_event_fuel);
        eventIcons.put(2048L, R.drawable.ic_event_fuel);
        eventIcons.put(4096L, R.drawable.ic_event_geofence);
        eventIcons.put(8192L, R.drawable.ic_event_geofence);
        eventIcons.put(16384L, R.drawable.ic_event_overtime);
        eventIcons.put(32768L, R.drawable.ic_event_overtime);
        eventIcons.put(65536L, R.drawable.ic_event_overtime);
        eventIcons.put(131072L, R.drawable.ic_event_overtime);
        eventIcons.put(262144L, R.drawable.ic_event_overspeed);
        eventIcons.put(524288L, R.drawable.ic_event_power_cut);
        eventIcons.put(1048576L, R.drawable.ic_event_sos);
        eventIcons.put(2097152L, R.drawable.ic_event_battery_low);
        eventIcons.put(4194304L, R.drawable.ic_event_parking);
        eventIcons.put(8388608L, R.drawable.ic_event_parking);
        eventIcons.put(16777216L, R.drawable.ic_event_parking);
        eventIcons.put(536870912L, R.drawable.ic_event_parking);
        eventIcons.put(1073741824L, R.drawable.ic_event_parking);
        eventIcons.put(268435456L, R.drawable.ic_event_door);
        eventIcons.put(134217728L, R.drawable.ic_event_temperature);
        eventIcons.put(-2147483648L, R.drawable.ic_event_alcohol);
        eventIcons.put(4294967296L, R.drawable.ic_event_asset_battery_low);
        eventIcons.put(8589934592L, R.drawable.ic_event_asset_battery_full);
        // Each "#rrggbb" string is parsed once at class load into an opaque ARGB int; a malformed
        // string would throw from Color.parseColor and fail class initialization.
        eventColors = new HashMap<>();
        eventColors.put(1L, Color.parseColor("#00ff00"));
        eventColors.put(2L, Color.parseColor("#ff0000"));
        eventColors.put(4L, Color.parseColor("#0000ff"));
        eventColors.put(8L, Color.parseColor("#aa00aa"));
        eventColors.put(16L, Color.parseColor("#00aa55"));
        eventColors.put(32L, Color.parseColor("#ee3366"));
        eventColors.put(64L, Color.parseColor("#8e9888"));
        eventColors.put(128L, Color.parseColor("#ff00ff"));
        eventColors.put(256L, Color.parseColor("#81f033"));
        eventColors.put(512L, Color.parseColor("#73ff12"));
        eventColors.put(1024L, Color.parseColor("#11f7e4"));
        eventColors.put(2048L, Color.parseColor("#728363"));
        eventColors.put(4096L, Color.parseColor("#a87fb0"));
        eventColors.put(8192L, Color.parseColor("#c87c65"));
        eventColors.put(16384L, Color.parseColor("#d876ac"));
        eventColors.put(32768L, Color.parseColor("#888888"));
        eventColors.put(65536L, Color.parseColor("#cc76aa"));
        eventColors.put(131072L, Color.parseColor("#6a7fdc"));
        eventColors.put(262144L, Color.parseColor("#bec406"));
        eventColors.put(524288L, Color.parseColor("#000000"));
        eventColors.put(1048576L, Color.parseColor("#ffff22"));
        eventColors.put(2097152L, Color.parseColor("#aaaaaa"));
        eventColors.put(4194304L, Color.parseColor("#f7cbb7"));
        eventColors.put(8388608L, Color.parseColor("#45cca3"));
        eventColors.put(16777216L, Color.parseColor("#f4cd12"));
        eventColors.put(536870912L, Color.parseColor("#567fad"));
        eventColors.put(1073741824L, Color.parseColor("#daf6a8"));
        eventColors.put(268435456L, Color.parseColor("#235432"));
        eventColors.put(134217728L, Color.parseColor("#ff00dd"));
        eventColors.put(-2147483648L, Color.parseColor("#ad7a44"));
        eventColors.put(4294967296L, Color.parseColor("#fa6450"));
        eventColors.put(8589934592L, Color.parseColor("#25c12e"));
        // Worked example: code 262144 (over-speeding) defaults to 80, read with its label "Speed
        // Limit (Km/h)" as 80 km/h; code 512 (fuel refilled) defaults to 5 litres.
        eventLimits = new HashMap<>();
        eventLimits.put(32L, 60);
        eventLimits.put(256L, 60);
        eventLimits.put(512L, 5);
        eventLimits.put(1024L, 5);
        eventLimits.put(2048L, 5);
        eventLimits.put(16384L, 60);
        // 16385 and 16386 appear only in eventLimits, eventLimitLabels and eventEnabledFlags,
        // never in the name, label, icon or color maps.
        eventLimits.put(16385L, 60);
        eventLimits.put(16386L, 60);
        eventLimits.put(32768L, 60);
        eventLimits.put(65536L, 60);
        eventLimits.put(131072L, 60);
        eventLimits.put(262144L, 80);
        // Alcohol defaults to 700 mV; the two asset battery codes below default to 52 V for low
        // and 60 V for full.
        eventLimits.put(-2147483648L, 700);
        eventLimits.put(4294967296L, 52);
        eventLimits.put(8589934592L, 60);
        // Holds the same 15 codes as eventLimits, so every code with a default limit has a unit
        // label.
        eventLimitLabels = new HashMap<>();
        eventLimitLabels.put(32L, "Time Limit (Minute)");
        eventLimitLabels.put(256L, "Time Limit (Minute)");
        eventLimitLabels.put(512L, "Fuel Refill Limit (Liter)");
        eventLimitLabels.put(1024L, "Fuel Withdraw Limit (Liter)");
        eventLimitLabels.put(2048L, "Low Fuel Limit (Liter)");
        eventLimitLabels.put(16384L, "Time Limit (Minute)");
        eventLimitLabels.put(16385L, "Time Limit (Minute)");
        eventLimitLabels.put(16386L, "Time Limit (Minute)");
        eventLimitLabels.put(32768L, "Time Limit (Minute)");
        eventLimitLabels.put(65536L, "Time Limit (Minute)");
        eventLimitLabels.put(131072L, "Time Limit (Minute)");
        eventLimitLabels.put(262144L, "Speed Limit (Km/h)");
        eventLimitLabels.put(-2147483648L, "Allowed alcohol (mV)");
        eventLimitLabels.put(4294967296L, "Low Battery Limit (V)");
        eventLimitLabels.put(8589934592L, "Full Battery Limit (V)");
        eventEnabledFlags = new HashMap<>();
        eventEnabledFlags.put(32L, Boolean.TRUE);
        eventEnabledFlags.put(256L, Boolean.TRUE);
        eventEnabledFlags.put(4096L, Boolean.TRUE);
        eventEnabledFlags.put(8192L, Boolean.TRUE);
        eventEnabledFlags.put(16384L, Boolean.TRUE);
        eventEnabledFlags.put(16385L, Boolean.TRUE);
        eventEnabledFlags.put(16386L, Boolean.TRUE);
        eventEnabledFlags.put(32768L, Boolean.TRUE);
        eventEnabledFlags.put(65536L, Boolean.TRUE);
        eventEnabledFlags.put(131072L, Boolean.TRUE);
        eventEnabledFlags.put(-2147483648L, Boolean.TRUE);
        // The default range for the temperature event is -10 to 50 °C, and each end has its own
        // label map under the same code.
        temperatureLowLimits = new HashMap<>();
        temperatureLowLimits.put(134217728L, -10);
        temperatureLowLabels = new HashMap<>();
        temperatureLowLabels.put(134217728L, "Low Temperature Limit (°C)");
        temperatureHighLimits = new HashMap<>();
        temperatureHighLimits.put(134217728L, 50);
        temperatureHighLabels = new HashMap<>();
        temperatureHighLabels.put(134217728L, "High Temperature Limit (°C)");
    }
}
