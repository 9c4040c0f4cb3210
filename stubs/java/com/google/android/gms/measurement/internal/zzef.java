// Stand-in for com.google.android.gms.measurement.internal.zzef (play-services-measurement-impl 17.0.0):
// the measurement log; zzki is its error level, zzkl its warning level.
package com.google.android.gms.measurement.internal;

import android.util.Log;

public class zzef {
    public final zzeh zzki = new zzeh(Log.ERROR);
    public final zzeh zzkl = new zzeh(Log.WARN);
}
