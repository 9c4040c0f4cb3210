// Stand-in for com.google.android.gms.internal.measurement.zzhp (play-services-measurement-impl 17.0.0):
// the unknown-field schema (UnknownFieldSchema).
package com.google.android.gms.internal.measurement;

public abstract class zzhp {
    public abstract void zzj(Object message);
}
