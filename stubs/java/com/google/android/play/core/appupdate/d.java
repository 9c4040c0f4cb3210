// Stand-in for com.google.android.play.core.appupdate.d (Play Core 1.x): the app store's update
// service. This build has no app store beside the app, so for every package it answers "no update
// available" (UpdateAvailability.UPDATE_NOT_AVAILABLE), delivered to the listener on the calling thread.
package com.google.android.play.core.appupdate;

import android.content.Context;

import com.google.android.play.core.install.model.UpdateAvailability;
import com.google.android.play.core.tasks.OnSuccessListener;
import com.google.android.play.core.tasks.Task;

public final class d {
    public d(Context context) {
    }

    // Asks the store about an update of packageName.
    public Task<AppUpdateInfo> a(String packageName) {
        final AppUpdateInfo info = new i(UpdateAvailability.UPDATE_NOT_AVAILABLE);
        return new Task<AppUpdateInfo>() {
            @Override
            public Task<AppUpdateInfo> addOnSuccessListener(OnSuccessListener<? super AppUpdateInfo> listener) {
                listener.onSuccess(info);
                return this;
            }
        };
    }
}
