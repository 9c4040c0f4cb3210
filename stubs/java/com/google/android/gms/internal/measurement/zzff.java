// Stand-in for com.google.android.gms.internal.measurement.zzff (play-services-measurement-impl 17.0.0):
// a repeated field (ProtobufList).
package com.google.android.gms.internal.measurement;

import java.util.List;

public interface zzff<E> extends List<E> {
}
