// Stand-in for com.google.android.gms.internal.clearcut.zzdo (play-services-clearcut 17.0.0):
// a protocol message (MessageLite); zzbe() gives its default instance.
package com.google.android.gms.internal.clearcut;

public interface zzdo {
    zzdo zzbe();
}
