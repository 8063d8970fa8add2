/*
 * Immutable record pairing a list item with its start and end positions.
 */
package layout;

public class ItemPlacement {
    public final float start;
    public final float end;
    public final ListItem item;

    public ItemPlacement(float start, float end, ListItem item) {
        this.start = start;
        this.end = end;
        this.item = item;
    }
}
