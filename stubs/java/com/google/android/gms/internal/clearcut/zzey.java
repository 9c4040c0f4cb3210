// Stand-in for com.google.android.gms.internal.clearcut.zzey (play-services-clearcut 17.0.0):
// the unknown fields of a message (UnknownFieldSetLite): tags and values side by side.
package com.google.android.gms.internal.clearcut;

import java.util.Arrays;

public final class zzey {
    public int count;
    public int[] zzpa;
    public Object[] zzmj;

    private zzey(int count, int[] tags, Object[] values) {
        this.count = count;
        this.zzpa = tags;
        this.zzmj = values;
    }

    public static zzey zzeb() {
        return new zzey(0, new int[8], new Object[8]);
    }

    public void zzb(int tag, Object value) {
        if (count == zzpa.length) {
            int length = count + (count < 4 ? 8 : count >> 1);
            zzpa = Arrays.copyOf(zzpa, length);
            zzmj = Arrays.copyOf(zzmj, length);
        }
        zzpa[count] = tag;
        zzmj[count] = value;
        count++;
    }
}
