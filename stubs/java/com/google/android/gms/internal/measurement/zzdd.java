// Stand-in for com.google.android.gms.internal.measurement.zzdd (play-services-measurement-impl 17.0.0):
// a serializable memoizing supplier around a delegate.
package com.google.android.gms.internal.measurement;

import java.io.Serializable;

public final class zzdd<T> implements zzdb<T>, Serializable {
    private final zzdb<T> delegate;

    public zzdd(zzdb<T> delegate) {
        this.delegate = delegate;
    }
}
