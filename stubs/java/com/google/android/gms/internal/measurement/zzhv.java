// Stand-in for com.google.android.gms.internal.measurement.zzhv (play-services-measurement-impl 17.0.0):
// field access by offset (UnsafeUtil). There is no Unsafe on this side; the app reaches none of it.
package com.google.android.gms.internal.measurement;

public final class zzhv {
    public static Object zzp(Object object, long offset) {
        throw new UnsupportedOperationException("field access by offset is not available");
    }

    public static void zza(Object object, long offset, Object value) {
        throw new UnsupportedOperationException("field access by offset is not available");
    }
}
