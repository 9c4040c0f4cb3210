// Stand-in for com.google.android.play.core.appupdate.AppUpdateInfo (Play Core 1.x): what the store
// says about an update of the app.
package com.google.android.play.core.appupdate;

public class AppUpdateInfo {
    private final int updateAvailability;

    AppUpdateInfo(int updateAvailability) {
        this.updateAvailability = updateAvailability;
    }

    // One of UpdateAvailability's values.
    public int updateAvailability() {
        return updateAvailability;
    }

    // Whether the store offers an update flow of this AppUpdateType; the store here offers none.
    public boolean isUpdateTypeAllowed(int appUpdateType) {
        return false;
    }
}
