package app.db;

/**
 * Work progress in the WorkProgress table.
 */
public interface WorkProgressDao {

    void insert(WorkProgress progress);

    /**
     * Removes one work spec's progress; deleteAll clears every row.
     */
    void deleteByWorkSpecId(String workSpecId);

    void deleteAll();
}
