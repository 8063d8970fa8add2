package helper;

import android.app.Activity;

import util.Logger;

/**
 * Start-up step of a screen, run once its views are set up.
 */
public class ActivityHelper {

    private final Activity activity;

    public ActivityHelper(Activity activity) {
        this.activity = activity;
    }

    /**
     * This only logs the screen's class name. Call it after the views are set up.
     */
    public void init() {
        Logger.debug("init " + activity.getClass().getSimpleName());
    }
}
