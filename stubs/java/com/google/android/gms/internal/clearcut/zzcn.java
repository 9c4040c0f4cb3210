// Stand-in for com.google.android.gms.internal.clearcut.zzcn (play-services-clearcut 17.0.0):
// a repeated field (ProtobufList).
package com.google.android.gms.internal.clearcut;

import java.util.List;

public interface zzcn<E> extends List<E> {
}
