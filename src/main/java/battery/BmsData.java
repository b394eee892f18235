/*
 * Latest BMS readings for one battery, filled only from a bmsd object; both arrays stay null until
 * one is parsed.
 */
package battery;

public class BmsData {
    public int cycles;
    public double current;
    public double cellVoltage;
    public double remainingCharge;
    public int cellCount;
    public double[] cellVoltages;
    public int ntcCount;
    public double[] ntcTemperatures;
    public int stateOfCharge; // -1 if not reported
    public int stateOfHealth; // -1 if not reported
    public double powerLoss;

    public double loadCapacity;
}
