package app.locationhistory;

/**
 * Immutable snapshot of a point with the bounds of its day and its account's id.
 */
public class LocationPoint extends Entity {

    private final long timestamp;
    private final double latitude;
    private final double longitude;
    private final long endDayTime;
    private final long startDayTime;
    private final String userId;

    /**
     * Parameter order differs from field order. Latitude and longitude come first, then the sample
     * time, then the bounds of its day.
     */
    public LocationPoint(double latitude,
                         double longitude,
                         long timestamp,
                         long startDayTime,
                         long endDayTime,
                         String userId) {

        this.latitude = latitude;
        this.longitude = longitude;
        this.startDayTime = startDayTime;
        this.endDayTime = endDayTime;
        this.timestamp = timestamp;
        this.userId = userId;
    }

    /**
     * Always returns null. A point never carries an address.
     */
    public String getAddress() {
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

    public long getEndDayTime() {
        return endDayTime;
    }

    public long getStartDayTime() {
        return startDayTime;
    }

    public String getUserId() {
        return userId;
    }
}
