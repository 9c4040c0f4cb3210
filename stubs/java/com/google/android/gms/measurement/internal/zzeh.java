// Stand-in for com.google.android.gms.measurement.internal.zzeh (play-services-measurement-impl 17.0.0):
// one level of the measurement log.
package com.google.android.gms.measurement.internal;

import android.util.Log;

public class zzeh {
    private final int priority;

    public zzeh(int priority) {
        this.priority = priority;
    }

    public void zzao(String message) {
        Log.println(priority, "FA", message);
    }

    public void zza(String message, Object arg) {
        Log.println(priority, "FA", message + ": " + arg);
    }

    public void zza(String message, Object arg1, Object arg2) {
        Log.println(priority, "FA", message + ": " + arg1 + ", " + arg2);
    }
}
