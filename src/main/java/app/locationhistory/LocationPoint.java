package app.locationhistory;

/**
 * Immutable snapshot of a point with its time span and title.
 */
public class LocationPoint extends Entity {

    private final long timestamp;
    private final double latitude;
    private final double longitude;
    private final long endTime;
    private final long startTime;
    private final String title;

    /**
     * Parameter order differs from field order. Latitude and longitude come first, then the sample
     * time, then the bounds of its day.
     */
    public LocationPoint(double latitude,
                         double longitude,
                         long timestamp,
                         long startTime,
                         long endTime,
                         String title) {

        this.latitude = latitude;
        this.longitude = longitude;
        this.startTime = startTime;
        this.endTime = endTime;
        this.timestamp = timestamp;
        this.title = title;
    }

    /**
     * Always returns null. A point never carries a note.
     */
    public String getNote() {
        return null;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public long getEndTime() {
        return endTime;
    }

    public long getStartTime() {
        return startTime;
    }

    public String getTitle() {
        return title;
    }
}
