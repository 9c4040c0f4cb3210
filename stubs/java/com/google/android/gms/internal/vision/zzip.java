// Stand-in for com.google.android.gms.internal.vision.zzip (the vision library's protobuf runtime):
// the unknown fields of a message (UnknownFieldSetLite): tags and values side by side.
package com.google.android.gms.internal.vision;

public final class zzip {
    public int count;
    public int[] zzaat = new int[0];
    public Object[] zzze = new Object[0];
}
