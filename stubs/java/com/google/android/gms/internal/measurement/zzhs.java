// Stand-in for com.google.android.gms.internal.measurement.zzhs (play-services-measurement-impl 17.0.0):
// the unknown fields of a message (UnknownFieldSetLite): tags and values side by side.
package com.google.android.gms.internal.measurement;

import java.util.Arrays;

public final class zzhs {
    public int count;
    public int[] zzalz;
    public Object[] zzakk;

    private zzhs(int count, int[] tags, Object[] values) {
        this.count = count;
        this.zzalz = tags;
        this.zzakk = values;
    }

    public static zzhs zzwr() {
        return new zzhs(0, new int[8], new Object[8]);
    }

    public void zzb(int tag, Object value) {
        if (count == zzalz.length) {
            int length = count + (count < 4 ? 8 : count >> 1);
            zzalz = Arrays.copyOf(zzalz, length);
            zzakk = Arrays.copyOf(zzakk, length);
        }
        zzalz[count] = tag;
        zzakk[count] = value;
        count++;
    }
}
