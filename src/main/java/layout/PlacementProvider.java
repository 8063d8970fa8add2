/*
 * Finds the item placement at a vertical offset and exposes long-keyed item lists.
 */
package layout;

import androidx.collection.LongSparseArray;

import java.util.List;

public interface PlacementProvider {

    ItemPlacement getPlacement(float y);

    LongSparseArray<List<ListItem>> getList();
}
