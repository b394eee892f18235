/*
 * Holds the display strings of one device row plus its id. The constructor leaves selected unset,
 * so every row starts unselected.
 */
package app.data;

/**
 * A row of EditableAdapter: a device that can be recharged, with its asset's name as the title,
 * its plan and plan details on two lines and the expiry date as the value.
 */
public class DeviceItem {
    public int id;
    public String title;
    public String firstLine;
    public String secondLine;
    public String value;
    public boolean selected;

    public DeviceItem(int id, String title, String firstLine, String secondLine, String value) {
        this.id = id;
        this.title = title;
        this.firstLine = firstLine;
        this.secondLine = secondLine;
        this.value = value;
    }
}
