// Stand-in for com.google.android.gms.internal.measurement.zzen (play-services-measurement-impl 17.0.0):
// the extension schema (ExtensionSchema).
package com.google.android.gms.internal.measurement;

public abstract class zzen {
    public abstract void zzj(Object message);
}
