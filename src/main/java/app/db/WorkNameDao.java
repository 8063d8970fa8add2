package app.db;

import java.util.List;

/**
 * Names of work in the WorkName table.
 */
public interface WorkNameDao {

    void insert(WorkName workName);

    /**
     * Returns a list, since one work spec can carry several names.
     */
    List<String> getNamesForWorkSpec(String workSpecId);
}
