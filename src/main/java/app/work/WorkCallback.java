package app.work;

import androidx.work.g_2;

/**
 * Both callbacks identify the work by the same workSpecId string.
 */
public interface WorkCallback {
    void onWorkStarted(String workSpecId);
    void onWorkFinished(String workSpecId, g_2 workResult);
}
