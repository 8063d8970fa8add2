/*
 * Wraps a location point with a fixed base value and a mutable scale.
 */
package layout;

import app.locationhistory.LocationPoint;

public class ListItem {

    private final LocationPoint source;
    private final float baseValue;
    /**
     * Stays 0 until setScale is called.
     */
    private float scale;

    public ListItem(LocationPoint source, float baseValue) {
        this.source = source;
        this.baseValue = baseValue;
    }

    public float getBaseValue() {
        return baseValue;
    }

    public float getScale() {
        return scale;
    }

    /**
     * Returns the start of the source point's day unchanged.
     */
    public long getDuration() {
        return source.getStartDayTime();
    }

    public void setScale(float scale) {
        this.scale = scale;
    }
}
