/*
 * Per-sync counts of charging, discharging and idle batteries, with assetType fixed at 6.
 */
package battery;

import app.data.AssetSummary;

public class BatteryStats extends AssetSummary {
    public int chargingCount;
    public int dischargingCount;
    public int idleCount;

    public BatteryStats() {
        assetType = 6;
    }
}
