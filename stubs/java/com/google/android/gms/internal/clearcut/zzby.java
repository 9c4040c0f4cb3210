// Stand-in for com.google.android.gms.internal.clearcut.zzby (play-services-clearcut 17.0.0):
// the extension fields of a message (FieldSet), by descriptor.
package com.google.android.gms.internal.clearcut;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public final class zzby<T> {
    private final Map<T, Object> fields = new LinkedHashMap<>();

    public Iterator<Map.Entry<T, Object>> iterator() {
        return fields.entrySet().iterator();
    }
}
