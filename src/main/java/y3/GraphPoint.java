package y3;

/**
 * Where a timeline point is drawn: x along the time axis, value its height, with its data.
 */
public class GraphPoint {

    /**
     * Fields are final, but data still has a settable total.
     */
    public final float x;
    public final float value;
    public final GraphData data;

    public GraphPoint(float x, float value, GraphData data) {
        this.x = x;
        this.value = value;
        this.data = data;
    }
}
