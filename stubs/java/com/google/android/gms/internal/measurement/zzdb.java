// Stand-in for com.google.android.gms.internal.measurement.zzdb (play-services-measurement-impl 17.0.0):
// a supplier.
package com.google.android.gms.internal.measurement;

public interface zzdb<T> {
}
