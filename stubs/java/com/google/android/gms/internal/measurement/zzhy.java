// Stand-in for com.google.android.gms.internal.measurement.zzhy (play-services-measurement-impl 17.0.0):
// protobuf's Utf8 helper and its decoder.
package com.google.android.gms.internal.measurement;

public final class zzhy {
    public static final zzhz zzamz = new zzhz();
}
