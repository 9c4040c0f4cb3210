// Stand-in for com.google.android.gms.internal.measurement.zzgb (play-services-measurement-impl 17.0.0):
// the map-field schema (MapFieldSchema).
package com.google.android.gms.internal.measurement;

public interface zzgb {
    Object zzp(Object mapField);
}
