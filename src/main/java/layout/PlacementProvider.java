package layout;

import androidx.collection.d_2;

import java.util.List;

public interface PlacementProvider {

    /**
     * Returns the ItemPlacement for the given y value.
     */
    ItemPlacement getPlacement(float y);

    d_2<List<ListItem>> getList();
}
