package app.locationhistory;

/**
 * Only userId is final. The other fields have no setters here, so they keep their constructor
 * values.
 */
public class DayEntry extends Entity {

    private float distance;
    private long date;
    private long totalTime;
    private final String userId;
    private int locationPoints;

    /**
     * Argument order is distance, locationPoints, totalTime, date, userId. Total time and date are
     * both longs, so swapping them still compiles.
     */
    public DayEntry(float distance,
                    int locationPoints,
                    long totalTime,
                    long date,
                    String userId) {

        this.distance = distance;
        this.locationPoints = locationPoints;
        this.totalTime = totalTime;
        this.date = date;
        this.userId = userId;
    }

    public float getDistance() {
        return distance;
    }

    public int getLocationPoints() {
        return locationPoints;
    }

    public long getDate() {
        return date;
    }

    public long getTotalTime() {
        return totalTime;
    }

    public String getUserId() {
        return userId;
    }
}
