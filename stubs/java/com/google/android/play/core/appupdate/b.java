// Stand-in for com.google.android.play.core.appupdate.b (Play Core 1.x): the AppUpdateManager over
// the store's update service a, for the app of context c.
package com.google.android.play.core.appupdate;

import android.app.Activity;
import android.content.Context;

public final class b implements AppUpdateManager {
    public final d a;
    public final Context c;

    public b(d service, Context context) {
        this.a = service;
        this.c = context;
    }

    @Override
    public boolean startUpdateFlowForResult(AppUpdateInfo info, int appUpdateType, Activity activity, int requestCode) {
        // The store offers no flow (see i.isUpdateTypeAllowed), so there is nothing to start.
        return false;
    }
}
