package y3;

import app.locationhistory.LocationPoint;

/**
 * One point of the timeline: its time, its distance from the day's first point, and the largest
 * total of its day, which scales the graph.
 */
public class GraphData {

    private final LocationPoint point;
    private final float distance;
    /**
     * Not final and not set by the constructor; it stays 0 until setTotal is called.
     */
    private float total;

    /**
     * The distance is fixed here; the day's total is set later.
     */
    public GraphData(LocationPoint point, float distance) {
        this.point = point;
        this.distance = distance;
    }

    /** Metres from the day's first point. */
    public float getDistance() {
        return distance;
    }

    public float getTotal() {
        return total;
    }

    public void setTotal(float total) {
        this.total = total;
    }

    /** The point's sample time. */
    public long getTime() {
        return point.getTimestamp();
    }
}
