// Stand-in for com.google.android.gms.internal.measurement.zzge (play-services-measurement-impl 17.0.0):
// the lite map-field schema. Only its shape; the app holds no map fields.
package com.google.android.gms.internal.measurement;

public abstract class zzge implements zzgb {
}
