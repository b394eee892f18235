/*
 * Plain holder for a device's id, code, name, timestamp and active flag.
 */
package app.data;

public class DeviceInfo {
    public boolean active;
    public String code;
    public int id;
    public String name;
    public long timestamp;
}
