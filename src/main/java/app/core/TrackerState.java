/*
 * Keeps app-wide tracker data in one lazily created instance: the device, alert and report lists,
 * an id-keyed map of bookings, the status config, labels, alert counters, geocode results, options
 * and feature flags. The three lists are static fields rather than instance fields, so they are
 * not discarded with the instance on reset. getInstance and reset share the class lock, the
 * instance methods marked synchronized share the instance lock, and the rest take no lock.
 */
package app.core;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

import app.data.AssetSummary;
import app.data.Booking;
import app.data.GeocodeResult;
import battery.Battery;

public class TrackerState {

    public long timestamp;
    private static TrackerState instance;
    /**
     * Static, so shared across instances; alertList is never created here and stays null until
     * setAlertList.
     */
    private static ArrayList deviceList, alertList, reportList;
    private ConcurrentHashMap entries;
    private StatusInfo config;
    private String[] labels;
    private int alertReportCount, unseenAlertCount;
    private ArrayList geocodeResults;
    private long lastSyncTime;
    private boolean enabled = false;
    private AssetSummary options;
    private boolean[] flags;
    private boolean ready;

    /**
     * Private, so getInstance is the only way in. It replaces the static deviceList and reportList
     * with empty lists and starts with no flags and ready false.
     */
    private TrackerState() {
        deviceList = new ArrayList();
        reportList = new ArrayList();
        entries = new ConcurrentHashMap();
        geocodeResults = new ArrayList();
        lastSyncTime = 0;
        options = new AssetSummary();
        flags = new boolean[0];
        ready = false;
    }

    /**
     * Drops the instance so the next getInstance builds fresh state; reportList is then replaced
     * by that constructor, while alertList keeps its old value.
     */
    public static synchronized void reset() {
        deviceList = null;
        instance = null;
    }

    /**
     * Runs under the class lock, the same one reset takes, so concurrent first calls create a
     * single instance.
     */
    public static synchronized TrackerState getInstance() {
        if(instance == null)
            instance = new TrackerState();
        return instance;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setFlags(boolean[] flags) {
        this.flags = flags;
    }

    public void setAlertReportCount(int alertReportCount) {
        this.alertReportCount = alertReportCount;
    }

    public void setUnseenAlertCount(int unseenAlertCount) {
        this.unseenAlertCount = unseenAlertCount;
    }

    public synchronized void setReportList(ArrayList list) {
        reportList = list;
    }

    public synchronized void addGeocodeResult(GeocodeResult result) {
        geocodeResults.add(result);
    }

    public synchronized ArrayList getGeocodeResults() {
        return geocodeResults;
    }

    public synchronized ConcurrentHashMap getEntries() {
        return entries;
    }

    /**
     * The int id is boxed to Integer for the lookup. A missing id gives null, and a stored value
     * that is not a Booking makes the cast throw.
     */
    public synchronized Booking getEntry(int id) {
        return (Booking) entries.get(id);
    }

    public ArrayList getDeviceList() {
        return deviceList;
    }

    /**
     * Unlike getEntry, a value of another type yields null instead of a ClassCastException.
     */
    public Battery getRecord(int id) {
        try {
            return (Battery)entries.get(id);
        }catch (ClassCastException e){
            return null;
        }
    }

    public ArrayList getAlertList() {
        return alertList;
    }

    /**
     * The battery ids that BatteryApi.syncBatteries keeps in the alert list; empty before the
     * first sync.
     */
    public ArrayList getBatteryAssetIds() {
        // The empty list returned when none is set is new on each call, so adding to it changes no
        // state.
        return alertList == null ? new ArrayList() : alertList;
    }

    public StatusInfo getConfig() {
        return config;
    }

    public AssetSummary getOptions() {
        return options;
    }

    public String[] getLabels() {
        return labels;
    }

    public int getAlertReportCount() {
        return alertReportCount;
    }

    public int getUnseenAlertCount() {
        return unseenAlertCount;
    }

    public ArrayList getReportList() {
        return reportList;
    }

    public boolean isReady() {
        return ready;
    }

    /**
     * The length check runs first, so any flag at or past the end reads as false, including every
     * flag before setFlags is called; a negative flag still indexes the array and throws.
     */
    public boolean hasFlag(int flag) {
        return flag < flags.length && flags[flag];
    }

    public boolean isEnabled() {
        return enabled;
    }

    public synchronized void putEntry(int id, Booking booking) {
        entries.put(id, booking);
    }

    public synchronized void setDeviceList(ArrayList list) {
        deviceList = list;
    }

    public void setAlertList(ArrayList list) {
        alertList = list;
    }

    public void setConfig(StatusInfo config) {
        this.config = config;
    }

    public void setOptions(AssetSummary options) {
        this.options = options;
    }

    public void setLabels(String[] labels) {
        this.labels = labels;
    }

    public void setReady(boolean ready) {
        this.ready = ready;
    }

    public synchronized void setLastSyncTime(long lastSyncTime) {
        this.lastSyncTime = lastSyncTime;
    }
}
