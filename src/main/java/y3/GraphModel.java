package y3;

import androidx.collection.LongSparseArray;

import java.util.List;

/**
 * What the graph and picker views read: the timeline points of each day, and the drawn point at
 * an x position.
 */
public interface GraphModel {

    /**
     * The timeline points of each day, keyed by a long.
     */
    LongSparseArray<List<GraphData>> getList();

    /**
     * The drawn point that belongs to horizontal position x.
     */
    GraphPoint pointAt(float x);
}
