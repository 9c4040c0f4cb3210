// Stand-in for com.google.android.gms.internal.measurement.zzdc (play-services-measurement-impl 17.0.0):
// a memoizing supplier around a delegate.
package com.google.android.gms.internal.measurement;

public final class zzdc<T> implements zzdb<T> {
    private final zzdb<T> delegate;

    public zzdc(zzdb<T> delegate) {
        this.delegate = delegate;
    }
}
