/*
 * Holds one notification record: a type code, title, timestamp, source and two free-text strings.
 * The two nested subclasses set the type code through the base constructor, 1 for the level
 * variant and 2 for the range variant, so a record's type matches the subclass that built it.
 */
package app.data;

public abstract class Alert {
    public String detail;
    public String extra;
    public String source;
    public String title;
    public int type;
    /**
     * Filled from the constructor's timestamp parameter.
     */
    public long time;

    public Alert(int type, String title, long timestamp, String source, String extra, String detail) {
        this.type = type;
        this.title = title;
        this.time = timestamp;
        this.source = source;
        this.extra = extra;
        this.detail = detail;
    }

    public static class LevelAlert extends Alert {
        /**
         * Extra integer carried only by type 1 records.
         */
        public int level;

        public LevelAlert(int level, String title, long timestamp, String source, String extra, String detail) {
            super(1, title, timestamp, source, extra, detail);
            this.level = level;
        }
    }

    public static class RangeAlert extends Alert {
        public long endTime;
        public long startTime;
        public String label;

        public RangeAlert(String label, String title, long timestamp, long startTime, long endTime, String source, String extra, String detail) {
            // Type 2 is fixed here; the label and the start and end times are extra to the base
            // fields.
            super(2, title, timestamp, source, extra, detail);
            this.label = label;
            this.startTime = startTime;
            this.endTime = endTime;
        }
    }
}
