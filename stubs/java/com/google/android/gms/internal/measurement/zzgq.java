// Stand-in for com.google.android.gms.internal.measurement.zzgq (play-services-measurement-impl 17.0.0):
// makes new message instances (NewInstanceSchema).
package com.google.android.gms.internal.measurement;

public interface zzgq {
    Object newInstance(Object defaultInstance);
}
