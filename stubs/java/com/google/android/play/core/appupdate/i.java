// Stand-in for com.google.android.play.core.appupdate.i (Play Core 1.x): the AppUpdateInfo the store
// answers with. c is the UpdateAvailability.
package com.google.android.play.core.appupdate;

public final class i extends AppUpdateInfo {
    public final int c;

    public i(int updateAvailability) {
        this.c = updateAvailability;
    }

    // The store hands out no update flow here, for any type.
    @Override
    public boolean isUpdateTypeAllowed(int appUpdateType) {
        return false;
    }
}
