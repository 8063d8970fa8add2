package app.locationhistory;

/**
 * Only name is final. The other fields have no setters here, so they keep their constructor
 * values.
 */
public class DayEntry extends Entity {

    private float accuracy;
    private long duration;
    private long time;
    private final String name;
    private int kind;

    /**
     * Argument order is accuracy, kind, time, duration, name. Time and duration are both longs, so
     * swapping them still compiles.
     */
    public DayEntry(float accuracy,
                    int kind,
                    long time,
                    long duration,
                    String name) {

        this.accuracy = accuracy;
        this.kind = kind;
        this.time = time;
        this.duration = duration;
        this.name = name;
    }

    public float getAccuracy() {
        return accuracy;
    }

    public int getKind() {
        return kind;
    }

    public long getDuration() {
        return duration;
    }

    public long getTime() {
        return time;
    }

    public String getName() {
        return name;
    }
}
