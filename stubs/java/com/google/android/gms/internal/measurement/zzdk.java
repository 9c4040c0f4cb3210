// Stand-in for com.google.android.gms.internal.measurement.zzdk (play-services-measurement-impl 17.0.0):
// the registers the array decoders return values in.
package com.google.android.gms.internal.measurement;

public final class zzdk {
    public int zzada;
    public long zzadb;
    public Object zzadc;
}
