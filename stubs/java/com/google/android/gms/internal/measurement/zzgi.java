// Stand-in for com.google.android.gms.internal.measurement.zzgi (play-services-measurement-impl 17.0.0):
// a protocol message (MessageLite); zzuh() gives its default instance.
package com.google.android.gms.internal.measurement;

public interface zzgi {
    zzgi zzuh();
}
