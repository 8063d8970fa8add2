package app.locationhistory;

/**
 * Every field is fixed at construction. Changing status or visibility means building a new
 * instance with a copy constructor.
 */
public class MonthlyLog extends Entity {

    private final long timestamp;
    private final float accuracy;
    private final long startTime;
    private final boolean visible;
    private final String source;
    private final long duration;
    /**
     * Defaults to -1 when the 16-argument constructor is used. Status is not final, so the
     * 17-argument constructor can overwrite it after delegating.
     */
    private int status = -1;
    private final String note;
    private final double altitude;
    private final double speed;
    private final double latitude;
    private final double longitude;
    private final int priority;
    private final long recordId;
    private final long endTime;
    private final int type;
    private final String label;

    /**
     * Same as the 16-argument form with status moved to the front. Delegation assigns every other
     * field first, then status replaces the -1 default.
     */
    public MonthlyLog(int status,
                      long recordId,
                      long timestamp,
                      long startTime,
                      float accuracy,
                      boolean visible,
                      String source,
                      int type,
                      long duration,
                      long endTime,
                      double latitude,
                      double longitude,
                      double altitude,
                      double speed,
                      String label,
                      String note,
                      int priority) {

        this(recordId, timestamp, startTime, accuracy, visible, source,
            type, duration, endTime, latitude, longitude, altitude, speed,
            label, note, priority);

        this.status = status;
    }

    /**
     * Leaves status at its -1 default.
     */
    public MonthlyLog(long recordId,
                      long timestamp,
                      long startTime,
                      float accuracy,
                      boolean visible,
                      String source,
                      int type,
                      long duration,
                      long endTime,
                      double latitude,
                      double longitude,
                      double altitude,
                      double speed,
                      String label,
                      String note,
                      int priority) {

        this.recordId = recordId;
        this.timestamp = timestamp;
        this.startTime = startTime;
        this.accuracy = accuracy;
        this.visible = visible;
        this.source = source;
        this.type = type;
        this.duration = duration;
        this.endTime = endTime;
        this.latitude = latitude;
        this.longitude = longitude;
        this.altitude = altitude;
        this.speed = speed;
        this.label = label;
        this.note = note;
        this.priority = priority;
    }

    /**
     * Copies every field of monthlyLog but replaces its status. Visibility is kept.
     */
    public MonthlyLog(MonthlyLog monthlyLog, int status) {

        this(status,

            monthlyLog.getRecordId(),
            monthlyLog.getTimestamp(),
            monthlyLog.getStartTime(),
            monthlyLog.getAccuracy(),
            monthlyLog.isVisible(),
            monthlyLog.getSource(),
            monthlyLog.getType(),
            monthlyLog.getDuration(),
            monthlyLog.getEndTime(),
            monthlyLog.getLatitude(),
            monthlyLog.getLongitude(),
            monthlyLog.getAltitude(),

            monthlyLog.getSpeed(),
            monthlyLog.getLabel(),
            monthlyLog.getNote(),
            monthlyLog.getPriority()
        );
    }

    /**
     * Copies every field of monthlyLog, including its current status, but replaces visibility. It
     * must pass status explicitly, or the copy would fall back to -1.
     */
    public MonthlyLog(MonthlyLog monthlyLog, boolean visible) {

        this(monthlyLog.getStatus(),

            monthlyLog.getRecordId(),
            monthlyLog.getTimestamp(),
            monthlyLog.getStartTime(),
            monthlyLog.getAccuracy(),
            visible,
            monthlyLog.getSource(),
            monthlyLog.getType(),
            monthlyLog.getDuration(),
            monthlyLog.getEndTime(),
            monthlyLog.getLatitude(),
            monthlyLog.getLongitude(),
            monthlyLog.getAltitude(),

            monthlyLog.getSpeed(),
            monthlyLog.getLabel(),
            monthlyLog.getNote(),
            monthlyLog.getPriority()
        );
    }

    public int getPriority() {
        return priority;
    }

    public float getAccuracy() {
        return accuracy;
    }

    public long getEndTime() {
        return endTime;
    }

    public String getLabel() {
        return label;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public long getRecordId() {
        return recordId;
    }

    public int getStatus() {
        return status;
    }

    public long getStartTime() {
        return startTime;
    }

    public int getType() {
        return type;
    }

    public long getDuration() {
        return duration;
    }

    public String getSource() {
        return source;
    }

    public String getNote() {
        return note;
    }

    public double getAltitude() {
        return altitude;
    }

    public double getSpeed() {
        return speed;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public boolean isVisible() {
        return visible;
    }
}
