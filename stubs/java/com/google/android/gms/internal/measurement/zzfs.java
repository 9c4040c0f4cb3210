// Stand-in for com.google.android.gms.internal.measurement.zzfs (play-services-measurement-impl 17.0.0):
// the list-field schema (ListFieldSchema).
package com.google.android.gms.internal.measurement;

public abstract class zzfs {
    public abstract void zzb(Object message, long offset);
}
