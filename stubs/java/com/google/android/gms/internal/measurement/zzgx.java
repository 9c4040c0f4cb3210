// Stand-in for com.google.android.gms.internal.measurement.zzgx (play-services-measurement-impl 17.0.0):
// a message schema (Schema).
package com.google.android.gms.internal.measurement;

import java.io.IOException;

public interface zzgx<T> {
    T newInstance();

    void zza(T message, byte[] bytes, int position, int limit, zzdk registers) throws IOException;

    void zzj(T message);
}
