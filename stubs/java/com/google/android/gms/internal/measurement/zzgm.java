// Stand-in for com.google.android.gms.internal.measurement.zzgm (play-services-measurement-impl 17.0.0):
// the schema of a generated message (MessageSchema). Only its shape; the app parses no messages.
package com.google.android.gms.internal.measurement;

import java.io.IOException;

public abstract class zzgm<T> implements zzgx<T> {
    public int[] zzaks;
    public zzgi zzakn;
    public boolean zzako;
    public int zzakt;
    public int zzaku;
    public zzgq zzakv;
    public zzfs zzakw;
    public zzhp zzakx;
    public zzen zzaky;
    public zzgb zzakz;

    public abstract int zza(T message, byte[] bytes, int position, int limit, int endGroup, zzdk registers) throws IOException;

    public abstract int zzca(int fieldIndex);
}
