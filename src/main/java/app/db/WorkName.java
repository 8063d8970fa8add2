package app.db;

/**
 * A name given to a piece of work.
 */
public class WorkName {

    public String name;
    public String workSpecId;

    /**
     * One work spec may carry several names, each its own row.
     */
    public WorkName(String name, String workSpecId) {
        this.name = name;
        this.workSpecId = workSpecId;
    }
}
