// Stand-in for com.google.android.play.core.appupdate.AppUpdateManager (Play Core 1.x).
package com.google.android.play.core.appupdate;

import android.app.Activity;
import android.content.IntentSender;

public interface AppUpdateManager {
    // Starts the store's update flow for info; false when there is no flow of that type to start.
    boolean startUpdateFlowForResult(AppUpdateInfo info, int appUpdateType, Activity activity, int requestCode)
            throws IntentSender.SendIntentException;
}
