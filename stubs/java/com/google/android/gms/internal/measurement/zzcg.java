// Stand-in for com.google.android.gms.internal.measurement.zzcg (play-services-measurement-impl 17.0.0):
// a call that may be retried with the caller's identity cleared.
package com.google.android.gms.internal.measurement;

public interface zzcg<V> {
    V zzrj();
}
