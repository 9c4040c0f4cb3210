// Stand-in for com.google.android.gms.internal.measurement.zzgp (play-services-measurement-impl 17.0.0):
// the lite NewInstanceSchema. Only its shape; the app makes no messages.
package com.google.android.gms.internal.measurement;

public abstract class zzgp implements zzgq {
}
