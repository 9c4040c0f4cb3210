// Stand-in for com.google.android.play.core.appupdate.AppUpdateManager (Play Core 1.x).
package com.google.android.play.core.appupdate;

import android.app.Activity;
import android.content.IntentSender;

import com.google.android.play.core.tasks.Task;

public interface AppUpdateManager {
    // Asks the store about an update of the app.
    Task<AppUpdateInfo> getAppUpdateInfo();

    // Starts the store's update flow for info; false when there is no flow of that type to start.
    boolean startUpdateFlowForResult(AppUpdateInfo info, int appUpdateType, Activity activity, int requestCode)
            throws IntentSender.SendIntentException;
}
