package app.db;

import androidx.work.Data;

/**
 * The progress a piece of work last reported.
 */
public class WorkProgress {

    public String workSpecId;
    public Data progress;

    /**
     * The progress is stored under the id of its work spec.
     */
    public WorkProgress(String workSpecId, Data progress) {
        this.workSpecId = workSpecId;
        this.progress = progress;
    }
}
