/*
 * Plain record of tracking values with preset defaults; the three id fields start at -1.
 */
package app.data;

public class TrackingState
{
    public long startTime = 0;
    public long endTime = 0;
    public double speed = 0.0;
    public double minDistance = -0.001;
    public long lastId = -1;
    public long nextId = -1;
    public long bestId = -1;

    public String status = "";


}
