// Stand-in for com.google.android.play.core.appupdate.AppUpdateInfo (Play Core 1.x): what the store
// says about an update of the app.
package com.google.android.play.core.appupdate;

public abstract class AppUpdateInfo {
    // Whether the store offers an update flow of this AppUpdateType.
    public abstract boolean isUpdateTypeAllowed(int appUpdateType);
}
