/*
 * Holds one battery as a Booking: its fixed specifications, plus a BmsData of latest readings,
 * both filled by BatteryApi.parseBattery.
 */
package battery;

import app.data.Booking;

public class Battery extends Booking {
    public String label;
    public String manufacturer;
    public double capacity;
    public double voltage;
    public double chargeRate;
    public String batteryType;
    public String productDate;
    public BmsData bmsData = new BmsData();
}
