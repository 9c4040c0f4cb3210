// Stand-in for com.google.android.gms.internal.measurement.zziw (play-services-measurement 17.0.0):
// the nano protocol message base (MessageNano).
package com.google.android.gms.internal.measurement;

public abstract class zziw {
}
