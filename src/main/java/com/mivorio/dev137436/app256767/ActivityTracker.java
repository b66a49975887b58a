package com.mivorio.dev137436.app256767;

import android.app.Activity;

public final class ActivityTracker
{
    /**
     * Called from each screen's onStop. When the stopped screen is the task's root and is
     * finishing, the user has left the app, and the analytics session ends.
     */
    public static void onActivityStopped(Activity activity)
    {
        if (activity.isFinishing() && activity.isTaskRoot())
        {
            Analytics.endSession();
        }
    }
}
